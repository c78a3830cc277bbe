/*
 * Bridges a Unity request for a weight reading to a BLE scale controller. Unity calls the static
 * getData, which resets the shared instance and checks the API level, BLE support and the adapter.
 * It then either asks the user to turn Bluetooth on, or builds the controller and starts scanning.
 * onLeScan takes the first device whose name contains "Scale", connects to it and stops scanning.
 * The controller then posts messages to a Handler, which binds to the device and sends a JSON
 * weight back to Unity under the stored requestId. Errors are answered with the error flag set and
 * a short code string.
 */
package syrevan.com.hk.skytreeunitynativeplugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lefuc.es.ble.BlueSingleton;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import quarero.redo.ble8.readwrite2.BleReceiveData;
import quarero.redo.ble8.readwrite2.LefuBluetoothController;

/**
 * The class implements the scan callback and the controller's command interface, and the shared
 * instance is passed to the controller in two argument positions.
 */
public class BleScale implements BluetoothAdapter.LeScanCallback, LefuBluetoothController.CommandObtian {
    /**
     * Set in initBle, first to the default adapter and then, on API 18 and up, to the
     * BluetoothManager's adapter. The controller is initialized with it, and onLeScan stops the
     * scan through it.
     */
    public BluetoothAdapter mBluetoothAdapter;
    /**
     * Built once by initBlueToothController and kept across requests, so later getData calls reuse
     * it instead of rebuilding it.
     */
    private LefuBluetoothController mBluetoothController;

    /**
     * The scale chosen in onLeScan. getData clears it, and the Handler drops every message while
     * it is null, so data reaches Unity only after a scale has been found in the current request.
     */
    private BluetoothDevice device;
    /**
     * Created lazily by getData and reused by all later calls.
     */
    public static BleScale instance;

    /**
     * Id of the latest getData call. Every later answer to Unity, including late weight data, goes
     * under this id, so a new request takes over the results of an earlier scan.
     */
    public String requestId;


    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Only STATE_ON acts. The other states are only logged, so a waiting request gets
                // no answer from this receiver until Bluetooth comes on.
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d("syrevan", "bluetooth state changed: STATE_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d("syrevan", "bluetooth state changed: STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d("syrevan", "bluetooth state changed: STATE_ON");
                        // The receiver unregisters itself before setting up, so a later off/on
                        // cycle does not trigger another setup and scan.
                        UnityPlayer.currentActivity.unregisterReceiver(mReceiver);
                        initBlueToothController();
                        scanBleScale();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d("syrevan", "bluetooth state changed: STATE_TURNING_ON");
                        break;
                }
            }
        }
    };

    public void initBlueToothController() {
        if (mBluetoothController == null) {
            // A Handler built from a Callback alone uses the calling thread's Looper, so this
            // method must run on a thread that has one.
            Handler mHandler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    // Returning false without acting leaves the message unhandled; this includes
                    // every message that arrives before a scale has been chosen.
                    if (mBluetoothController == null || device == null)
                        return false;

                    switch (msg.what) {
                        // scale found
                        case LefuBluetoothController.ACTION_GATT_SERVICES_DISCOVERED:
                            // The instanceof check skips a discovery message whose payload is not
                            // a device.
                            if (msg.obj instanceof BluetoothDevice)
                                mBluetoothController.bindToDevice((BluetoothDevice) msg.obj);
                            break;
                        // data available
                        case LefuBluetoothController.ACTION_DATA_AVAILABLE:
                            if (msg.obj instanceof BleReceiveData) {
                                BleReceiveData receiveData = (BleReceiveData) msg.obj;
                                Log.d("syrevan", "handler ACTION_DATA_AVAILABLE: " + receiveData.receive.content);
                                // parse turns the raw content into an array of strings. Each
                                // string is split on ':' and only entry 0 is used: an entry
                                // "X:72.5Kg" gives weight "72.5".
                                String[] result = mBluetoothController.parse(receiveData.receive.content);

                                JSONObject obj = new JSONObject();
                                for (int i = 0; i < result.length; i++) {
                                    Log.d("syrevan", "handler ACTION_DATA_AVAILABLE: " + result[i]);
                                    // A failure on an entry, such as one with no ':' so that s[1]
                                    // is out of range, is caught and that entry is skipped. If
                                    // entry 0 fails, an empty object "{}" is still sent.
                                    try {
                                        String[] s = result[i].split(":");
                                        switch (i) {
                                            case 0:
                                                obj.put("weight", s[1].replace("Kg",""));
                                                break;
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }


                                Log.d("syrevan", "result: " + obj);

                                // The false flag marks a result, while the error paths pass true.
                                // Each data message sends a fresh answer under the same requestId.
                                UnityCaller.FeedbackToUnity(requestId, false, obj.toString());
                            }
                            break;
                    }
                    return false;
                }

            });

            // first param is the Activity
            mBluetoothController = LefuBluetoothController.getInstance(
                    UnityPlayer.currentActivity,
                    mHandler,
                    instance,
                    instance);
            // get a BlueSingleton

            mBluetoothController.setBlueSingleton(
                    BlueSingleton.getInstance(mHandler));
            // init takes the adapter chosen in initBle, so initBle must have run before this
            // method.
            mBluetoothController.init(mBluetoothAdapter);
            mBluetoothController.setSupportBle(true);
            mBluetoothController.onResume();
        }
    }

    /**
     * Entry point from Unity. It returns without a result, and the answer arrives later through
     * UnityCaller under this requestId.
     */
    public static void getData(String requestId) {
        if (instance == null)
            instance = new BleScale();

        instance.requestId = requestId;
        instance.device = null;
        instance.initBle();
    }


    private void initBle() {
        Log.d("syrevan", "initBle");
        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        int currentapiVersion = Build.VERSION.SDK_INT;

        // This first assignment matters only below API 18, where the method returns at once.
        // Otherwise it is replaced by the BluetoothManager's adapter.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Below API 18 an error is reported and nothing more is done.
        if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.d("syrevan", "ble not supported due to version sdk version < 18");
            UnityCaller.FeedbackToUnity(requestId, true, "ble_not_supported");
            return;
        } else {

            // A device that has Bluetooth but lacks the BLE feature gets the same
            // "ble_not_supported" answer as an old API level.
            if (!UnityPlayer.currentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Log.d("syrevan", "ble not supported");
                UnityCaller.FeedbackToUnity(requestId, true, "ble_not_supported");
                return;
            }



            try {
                // Catching NoClassDefFoundError covers a runtime where BluetoothManager cannot be
                // loaded; Unity then receives "ble_class_not_found".
                final BluetoothManager bluetoothManager = (BluetoothManager) UnityPlayer.currentActivity.getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bluetoothManager.getAdapter();
            } catch (NoClassDefFoundError ex) {
                ex.printStackTrace();
                UnityCaller.FeedbackToUnity(requestId, true, "ble_class_not_found");
                return;
            }



            // Checks if Bluetooth is supported on the device.
            if (mBluetoothAdapter == null) {
                // A null adapter is answered with "ble_not_turned_on", and nothing more is done.
                Log.d("syrevan", "ble not turned on");
                UnityCaller.FeedbackToUnity(requestId, true, "ble_not_turned_on");
                return;
            }
        }

        // If Bluetooth is off, the receiver is registered before the enable prompt, so the
        // STATE_ON change is not missed. Scanning then resumes from the receiver. MainActivity
        // answers a declined request (code 31).
        if (!mBluetoothAdapter.isEnabled()) {
            Log.d("syrevan", "requesting ble permission");

            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            UnityPlayer.currentActivity.registerReceiver(mReceiver, filter);
            UnityPlayer.currentActivity.startActivityForResult(enableBtIntent, RequestCode.BleScaleRequestCode);
        }
        else
        {
            // Bluetooth is already on here. The controller must exist before scanBleScale, which
            // calls startScan on it.
            initBlueToothController();
            scanBleScale();
        }

    }

    /**
     * Needs mBluetoothController, so callers run initBlueToothController first. Unity hears
     * "StartSearchingScale" before the scan starts.
     */
    public void scanBleScale()
    {


        UnityCaller.fireEventToUnity("StartSearchingScale");


        mBluetoothController.startScan();
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
        // A device with no name cannot match and is skipped.
        if (bluetoothDevice == null || bluetoothDevice.getName() == null) return;

        // The match is a case-sensitive substring: "MyScale" matches and "scale" does not. The
        // first match wins, because the scan is stopped right after it.
        if (bluetoothDevice.getName().contains("Scale")) {
            Log.d("syrevan", "bindToDevice to bluetooth device: " + bluetoothDevice.getName());
            device = bluetoothDevice;
            // Unity is told "ScaleDidConnected" when the connect call is made, before any data
            // comes back.
            UnityCaller.fireEventToUnity("ScaleDidConnected");
            mBluetoothController.connectBluetoothDevice(bluetoothDevice);
            // Stops the scan registered with this callback object, so later results cannot pick
            // another device.
            mBluetoothAdapter.stopLeScan(this);

        }
    }

    @Override
    public String getCommand() {
        return null;
    }
}
