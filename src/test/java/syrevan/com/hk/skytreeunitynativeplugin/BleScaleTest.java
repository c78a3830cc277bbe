/*
 * Exercises BleScale.getData on a MainActivity under Robolectric in three cases: no BLE support,
 * the full scan, connect and read path, and the request to turn Bluetooth on. Replies and events
 * reach Unity as log lines. The unity and reply helpers from MainActivityTest parse those lines,
 * counting them in order from the start of each test. The read path needs the BLE feature, an
 * enabled adapter and a bound BluetoothLeService, all set up before getData. The test then acts as
 * the device: it reports a scan hit, exposes GATT services, connects and pushes one notification.
 */
package syrevan.com.hk.skytreeunitynativeplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static syrevan.com.hk.skytreeunitynativeplugin.MainActivityTest.reply;
import static syrevan.com.hk.skytreeunitynativeplugin.MainActivityTest.unity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lefuc.es.ble.BluetoothLeService;
import com.talberel.fitapp.Statics;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.BluetoothGattCharacteristicBuilder;
import org.robolectric.shadows.BluetoothGattServiceBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class BleScaleTest {
    private MainActivity a;
    /**
     * The default adapter, whose shadow each test switches on or off and whose scan callbacks it
     * reads.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static UUID uuid(String s) {
        // Expands a 16-bit Bluetooth short id with the standard base UUID; for example, "fff0"
        // becomes "0000fff0-0000-1000-8000-00805f9b34fb".
        return UUID.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb");
    }

    @Test
    public void weightOnlyWithBle() throws Exception {
        // The BLE feature is not yet declared, so this call is answered at once with an error as
        // message 1.
        BleScale.getData("n");
        assertEquals("ble_not_supported", reply(1, "n", true));
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        // Binding to BluetoothLeService hands back the binder of a real service built by
        // Robolectric, so the plugin talks to actual service code.
        shadowOf(a.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(a,
                BluetoothLeService.class), Robolectric.setupService(BluetoothLeService.class).onBind(null));
        // As on a device, unbinding does not call onServiceDisconnected.
        shadowOf(a.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        BleScale.getData("w");
        // Message 2, because message 1 was the earlier error reply.
        assertEquals("StartSearchingScale", unity(2, "fireEvent").getString("eventName"));
        var scale = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(scale).setName("Electronic Scale");
        // Calls the only registered scan callback as if the named device were seen at -50 dBm with
        // an empty scan record. The connect event follows as message 3.
        shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(scale, -50, new byte[0]);
        assertEquals("ScaleDidConnected", unity(3, "fireEvent").getString("eventName"));
        // Runs posted work, which opens the GATT connection the next line reads.
        shadowOf(Looper.getMainLooper()).idle();
        var gatt = shadowOf(scale).getBluetoothGatts().get(0);
        // Builds service fff0 holding characteristics fff1 and fff4, then lets fff4 send
        // notifications.
        var fff0 = BluetoothGattServiceBuilder.newBuilder().setUuid(uuid("fff0")).build();
        var fff4 = BluetoothGattCharacteristicBuilder.newBuilder().setUuid(uuid("fff4")).build();
        fff0.addCharacteristic(BluetoothGattCharacteristicBuilder.newBuilder().setUuid(uuid("fff1")).build());
        fff0.addCharacteristic(fff4);
        shadowOf(gatt).addDiscoverableService(fff0);
        shadowOf(gatt).allowCharacteristicNotification(fff4);
        // Reports the link as connected, which starts service discovery on the callback.
        shadowOf(gatt).notifyConnection(scale.getAddress());
        // One notification packet; the reply below holds the weight the plugin derives from it.
        fff4.setValue(new byte[] {(byte) 0xcf, 1, (byte) 0x9e, (byte) 0xaf, 2, (byte) 0x9a, 0, (byte) 0xc8,
                0x1e, 1, (byte) 0xf4, 5, 2, (byte) 0x80, 5, (byte) 0xdc});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, fff4);
        // The weight comes back as message 4 without error, under the "w" request id.
        assertEquals("{\"weight\":\"66.6\"}", reply(4, "w", false));
    }

    @Test
    public void bluetoothOffAsksToEnableThenScans() throws Exception {
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BleScale.getData("o");
        // Bluetooth is still off, so getData starts the enable request with request code 31
        // instead of scanning.
        IntentForResult enable = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(31, enable.requestCode);
        // Turned on: nothing is answered until STATE_ON starts the scan.
        shadowOf(a).receiveResult(enable.intent, Activity.RESULT_OK, null);
        // Both the adapter state and the STATE_ON broadcast are set, since the scan starts from
        // the broadcast.
        shadowOf(adapter).setEnabled(true);
        a.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals("StartSearchingScale", unity(1, "fireEvent").getString("eventName"));
        // Exactly one scan is running after the state change.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void declinedEnableAnswersNotTurnedOn() throws Exception {
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BleScale.getData("scale-0");
        IntentForResult enable = shadowOf(a).getNextStartedActivityForResult();
        // Declining the enable request is answered as the first message, with an error.
        shadowOf(a).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertEquals("ble_not_turned_on", reply(1, "scale-0", true));
    }
}
