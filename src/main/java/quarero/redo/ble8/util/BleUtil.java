/*
 * Static helpers that ask a Context whether the device reports Bluetooth Low Energy support, and
 * fetch its Bluetooth system service.
 */
package quarero.redo.ble8.util;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class BleUtil {

    /**
     * Private, so the class only holds static helpers.
     */
    private BleUtil() {
    }

    public static boolean isBLESupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static BluetoothManager getManager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }
}
