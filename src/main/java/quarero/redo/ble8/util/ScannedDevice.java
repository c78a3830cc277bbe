package quarero.redo.ble8.util;

import android.bluetooth.BluetoothDevice;

/**
 * One scan result as DeviceAdapter lists it: the device and the signal strength it was first
 * seen with.
 */
public class ScannedDevice {
    private static final String UNKNOWN = "未知设备";
    private BluetoothDevice mDevice;
    private int mRssi;

    public ScannedDevice(BluetoothDevice device, int rssi) {
        mDevice = device;
        mRssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public int getRssi() {
        return mRssi;
    }

    /**
     * The advertised name, or a placeholder for a device that has none.
     */
    public String getDisplayName() {
        String name = mDevice.getName();
        return name == null || name.length() == 0 ? UNKNOWN : name;
    }
}
