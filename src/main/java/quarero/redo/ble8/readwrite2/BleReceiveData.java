/*
 * Bundles a Receive, a String array and a BluetoothDevice into one object with public fields set
 * by the constructor.
 */
package quarero.redo.ble8.readwrite2;

import android.bluetooth.BluetoothDevice;

public class BleReceiveData {
	public Receive receive;
	public String[] rec;
	public BluetoothDevice device;

	public BleReceiveData(Receive receive, String[] rec, BluetoothDevice device) {
		this.receive = receive;
		this.rec = rec;
		this.device = device;
	}
}
