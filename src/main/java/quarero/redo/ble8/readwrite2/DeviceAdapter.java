/*
 * Shows scanned Bluetooth devices with their name, colon-free MAC and RSSI, and marks the device
 * held in mDevice as connected. update adds a device whose address is not yet listed, re-sorts the
 * whole list by RSSI, strongest first, and refreshes the view. A device already in the list keeps
 * its entry, including its first RSSI. Rows are matched to devices by address alone, both for
 * duplicates and for the connected mark.
 */
package quarero.redo.ble8.readwrite2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talberel.fitapp.R;

import java.util.ArrayList;
import java.util.List;

import quarero.redo.ble8.util.ScannedDevice;

public class DeviceAdapter extends ArrayAdapter<ScannedDevice> {
	private int mResId;
	private LayoutInflater mInflater;
	/**
	 * The same list given to the ArrayAdapter constructor, so the in-place edits in update are
	 * what getItem and getCount read.
	 */
	public List<ScannedDevice> mList;
	private static final String PREFIX_RSSI = "RSSI:";
	/**
	 * Device to show as connected, matched by address; null marks no row.
	 */
	public BluetoothDevice mDevice;
	
	public DeviceAdapter(Context context, int resId, List<ScannedDevice> objects) {
		super(context, resId, objects);
		mResId = resId;
		mList = objects;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ScannedDevice item = getItem(position);
		
		if (convertView == null) {
			convertView = mInflater.inflate(mResId, null);
		}
		
		TextView name = (TextView)convertView.findViewById(R.id.tv_name);
		if (mDevice != null && mDevice.getAddress().equals(item.getDevice().getAddress())) {
			name.setText(item.getDisplayName() + "(已连接)");
			name.setTextColor(Color.RED);
			// Text colour and background are set in both branches because rows are recycled, so a
			// reused row would otherwise keep the grey and red of a connected row.
			convertView.setBackgroundColor(Color.rgb(222, 222, 222));
		} else {
			name.setText(item.getDisplayName());
			name.setTextColor(Color.BLACK);
			convertView.setBackgroundColor(Color.rgb(255, 255, 255));
		}
		
		TextView address = (TextView)convertView.findViewById(R.id.tv_address);
		// Colons are removed, so the six hex pairs of the address show joined together.
		String deviceMac = item.getDevice().getAddress().replace(":", "");
		address.setText("mac:" + deviceMac);
		
		TextView rssi = (TextView)convertView.findViewById(R.id.tv_rssi);
		rssi.setText(PREFIX_RSSI + Integer.toString(item.getRssi()));
		
		return convertView;
	}
	
	public void update(BluetoothDevice newDevice, int rssi, byte[] scanRecord) {
		// Devices without an address are dropped, since address is the only key used for matching.
		if (newDevice == null || newDevice.getAddress() == null) return;
		
		boolean deviceFound = false;
		
		// A linear scan by address is what keeps each device listed once.
		for (ScannedDevice listDev : mList) {
			if (newDevice.getAddress().equals(listDev.getDevice().getAddress())) {
				deviceFound = true;
				break;
			}
		}
		
		if (!deviceFound) {
			mList.add(new ScannedDevice(newDevice, rssi));
			// Rebuild the list ordered by RSSI, strongest first
			List<ScannedDevice> tempList = new ArrayList<ScannedDevice>();
			// Insertion sort: each item goes before the first one with a weaker RSSI, so equal
			// values keep their order. For example, RSSIs -70, -50 and -60 give [-70], then [-50,
			// -70], then [-50, -60, -70].
			for (int i = 0; i < mList.size(); i++) {
				boolean isAdd = false;
				ScannedDevice listItem = mList.get(i);
				for (int j = 0; j < tempList.size(); j++) {
					ScannedDevice tempItem = tempList.get(j);
					if (listItem.getRssi() > tempItem.getRssi()) {
						tempList.add(j, listItem);
						isAdd = true;
						break;
					}
				}
				if (!isAdd) {
					tempList.add(listItem);
				}
			}
			// Clearing and refilling the same list keeps the object shared with ArrayAdapter,
			// where assigning a new list would leave the two apart.
			mList.clear();
			mList.addAll(tempList);
		}
		
		// Called even when the device was already listed, so every scan result triggers a redraw.
		notifyDataSetChanged();
	}
}
