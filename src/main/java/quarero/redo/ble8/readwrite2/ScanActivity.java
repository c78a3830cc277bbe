/*
 * Drives a Bluetooth LE scan-and-connect screen that lists nearby scale devices, connects to one,
 * sends it an 8-byte settings packet and shows the notifications it returns. Most Bluetooth work
 * goes through LefuBluetoothController, which is given mHandler and this activity; UI changes then
 * arrive as numbered messages that mHandler.handleMessage turns into button text, device-list and
 * result-list updates. A second path drives BluetoothGatt directly through connectBle and
 * mGattcallback: it connects, discovers services, writes the packet, then enables notifications.
 * Shared state such as mDevice, dataList and mDeviceAdapter.mDevice is only touched on the main
 * thread, because callbacks hop over with runOnUiThread.
 */
package quarero.redo.ble8.readwrite2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talberel.fitapp.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import quarero.redo.ble8.util.BleUtil;
import quarero.redo.ble8.util.ScannedDevice;
import quarero.redo.ble8.util.SettingUtil;
import quarero.redo.ble8.widget.XListView;

@SuppressLint("NewApi")
public class ScanActivity extends Activity implements BluetoothAdapter.LeScanCallback,LefuBluetoothController.CommandObtian{
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	/**
	 * Standard Client Characteristic Configuration descriptor; setCharacteristicNotification
	 * writes it so the peripheral starts or stops sending notifications.
	 */
	protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private String TAG = "ScanActivity";
	
	private XListView deviceListView;
	private DeviceAdapter mDeviceAdapter;
	
	private Button connectButton;
	private BluetoothAdapter mBluetoothAdapter;
	private boolean mIsScanning;
	/**
	 * Device of the current direct GATT connection: set on STATE_CONNECTED and cleared on
	 * STATE_DISCONNECTED in mGattcallback. It is null while nothing is connected, and both refresh
	 * handlers and the device-list click check it.
	 */
	private BluetoothDevice mDevice;
	private AlertDialog mDialog;
	private String mDeviceAddress;
	private Button btnSend;
	private Button btnPowerOff;
	private EditText etSendData;
	private Button btnRefresh;
	private Button setting;
	private String sendData;
	private boolean bluetooth4 = true;
	private ListView listView;
	private DataAdapter dataAdapter;
	private boolean bleflag;
	private BluetoothAdapter mBTAdapter;
	private BluetoothGatt mConnGatt;
	/**
	 * Last connection state seen by the direct GATT path; the int default 0 equals
	 * BluetoothProfile.STATE_DISCONNECTED, so the first connectBle call takes the connectGatt
	 * branch.
	 */
	private int mStatus;
	/**
	 * Characteristic 0000fff1 found during service discovery; reset to null on disconnect.
	 */
	private BluetoothGattCharacteristic writeCharacter = null;
	private final static int REQUEST_ENABLE_BT_CLICK = 31;
	private ProgressDialog progressDialog;
	private LefuBluetoothController mBluetoothController;
	/**
	 * Adapter index of the last tapped device row, i.e. the list position minus one.
	 */
	private int index;
	private static final int REQUESTCODE = 101;
	private boolean isServiceReg = false;
	
	
	private TextView tvClear;
	private TextView tvRefresh;

	/**
	 * Keeps at most one dialog in mDialog by dismissing the previous one before showing a titled
	 * dialog with a single button.
	 */
	public void showDialog(String hint){
		if(mDialog!=null){
			mDialog.dismiss();
			mDialog=null;
		}
		mDialog = new AlertDialog.Builder(this)
		.setTitle(hint)
		.setNegativeButton("确认", null)
		.show();
	}
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "ScanActivity oncreate...");
		// Must run before setContentView, or the framework throws; it makes
		// setProgressBarIndeterminateVisibility in messages 57 and 58 show a spinner.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);  
		setContentView(R.layout.activity_scan);
		// The controller gets mHandler to post its numbered messages and this activity as
		// CommandObtian, so it can pull the command text through getCommand.
		mBluetoothController = LefuBluetoothController.getInstance(this,mHandler,this,this);
	
		// init needs mBluetoothController, so it must come after the line above; initView then
		// looks up the buttons and text fields that the code below writes to.
		init();
		initView();
		/**
		 * 非首次运行时按设置生成发送数据
		 */
		SharedPreferences settings = getSharedPreferences("share", Context.MODE_PRIVATE);
		// Defaults to true when the key is missing, so on a fresh install the send field is left
		// empty.
		boolean isFirstRun = settings.getBoolean("isFirstRun", true);
		settings.edit();
		if(!isFirstRun){
			SettingUtil settingUtil = new SettingUtil(ScanActivity.this);
			// The packet is the 0xFE header, six settings values each cast to one byte, then a
			// checksum. A value above 255 keeps only its low 8 bits: 300 becomes 44 (0x2C).
			byte[] data = new byte[8];
			data[0] = (byte) 0xfe;
			data[1] = (byte) settingUtil.getNumber();
			data[2] = (byte) settingUtil.getSex();
			data[3] = (byte) settingUtil.getLevel();
			data[4] = (byte) settingUtil.getHeight();
			data[5] = (byte) settingUtil.getAge();
			data[6] = (byte) settingUtil.getUnit();
			byte tempData = 0;
			// XORs bytes 1 to 6 only, so the header is left out. Example: 01,00,02,AA,19,01 gives
			// 01, 03, A9, B0, B1, so data[7] is 0xB1.
			for (int i = 1; i < data.length - 1; i++) {
				tempData ^= data[i];
			}
			data[7] = tempData;
			String sendContent = bytesToHexString(data);

			Log.d(TAG, "onActivityResult onCreate = " + sendContent);
			etSendData.setText(sendContent);
		}
		
		
		/**
		 *判断BLE可用性 
		 */
		if(Build.VERSION.SDK_INT < 18){
			bleflag = false;
		} else{
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
				System.out.println(getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
				Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show(); 
				bleflag = false;
			} else {
				bleflag = true;
			}
			
			try{
				final BluetoothManager bluetoothManager =(BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();
			}catch(NoClassDefFoundError e){
				e.printStackTrace();
			}
			
			// Returning here skips the enable request and setSupportBle, so the controller keeps
			// whatever BLE-support value it had before.
			if(mBluetoothAdapter == null){
				Toast.makeText(this, "蓝牙未启动", Toast.LENGTH_LONG).show();
				return;
			}
				
		}
		/**
		 * 请求打开BT
		 */
		if (bleflag) {
			
			// Asks the user to turn Bluetooth on; the result comes back in onActivityResult with
			// request code REQUEST_ENABLE_BT_CLICK.
			if (!mBluetoothAdapter.isEnabled() ) {
			    Intent enableBtIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );
			    startActivityForResult( enableBtIntent, REQUEST_ENABLE_BT_CLICK );
			}
			System.out.println("hi---hi=--hi---hi=---hi");
		} else {
			Log.d("MainActivity","fuck---fuck---fuck---fuck---fuck---");
			System.out.println("fuck---fuck---fuck---fuck---fuck---");
			Toast.makeText(this, "请确保系统版本在4.3以上", Toast.LENGTH_LONG).show();
		}
		mBluetoothController.setSupportBle(bleflag);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mBluetoothController.onResume();
	}
	
	/**
	 * Formats each byte as two uppercase hex digits followed by a space, so {0xFE, 0x0A} becomes
	 * "FE 0A " with a trailing space. Null or empty input gives null, not "".
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// Masking with 0xFF turns a negative byte such as (byte)0xFE into 254 before
			// formatting, instead of the sign-extended "fffffffe".
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv.toUpperCase());
			stringBuilder.append(" ");
		}
		return stringBuilder.toString();
	}
	 @Override
	protected void onDestroy(){
		 super.onDestroy();
		    if(mDialog!=null){
				mDialog.dismiss();
				mDialog=null;
			}
		    // Stops the controller's scan using the first listed device, and only when the list is
		    // non-empty; there is no list when init closed the screen for lack of BLE.
		    if(mDeviceAdapter!=null&&mDeviceAdapter.mList.size()>0)
		    mBluetoothController.stopScan(mDeviceAdapter.mList.get(0).getDevice());
	 }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=  getMenuInflater();
		inflater.inflate(R.menu.scan, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// mIsScanning is set by handler messages 57 and 58, so only one of the two scan menu items
		// is visible at a time.
		if(mIsScanning){
			menu.findItem(R.id.menu_scan).setVisible(false);
			menu.findItem(R.id.menu_stop).setVisible(true);
		} else{
			menu.findItem(R.id.menu_scan).setVisible(true);
			menu.findItem(R.id.menu_stop).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			return true;
		case  R.id.menu_scan:
			// Scan start and stop are left to the controller; it reports them back through
			// messages 57 and 58.
			mBluetoothController.scanLeDevice(true);
			break;
		case R.id.menu_stop:
			mBluetoothController.scanLeDevice(false);

			break;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
		return true;
	}

	
	@Override
	public void onLeScan(final BluetoothDevice newDeivce, final int newRssi,
			final byte[] newScanRecord) {
		// LE scan results can arrive off the main thread, so filtering and the adapter update are
		// moved onto the UI thread, where etMacAddress and mDeviceAdapter are read.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				String searchString = etMacAddress.getText().toString();
				searchString = searchString.trim();
				searchString = searchString.replace(":", "");
	        	String deviceMac = newDeivce.getAddress();
	        	deviceMac = deviceMac.replace(":", "");
				// Drops the device if a MAC filter is typed and does not match, or if its name is
				// not "Electronic Scale" (ignoring case). Example: typing "aa:bb:cc:dd:ee:ff"
				// becomes "aabbccddeeff", and the match is case-sensitive, so it will not match an
				// address reported as "AA:BB:CC:DD:EE:FF".
				if((searchString!=null&&searchString.length()!=0&&!deviceMac.equals(searchString))||newDeivce.getName()==null||!(newDeivce.getName().equalsIgnoreCase("Electronic Scale")))
					return;
				
				mDeviceAdapter.update(newDeivce, newRssi, newScanRecord);
				
			}
		});
	}
	@SuppressLint("NewApi")
	private void init() {
		
		settingUtil = new SettingUtil(this);
		/*
		 * 如果当前设备不支持BLE,速战速决离开
		 */
		if (!BleUtil.isBLESupported(this)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		/*
		 * 获取BluetoothAdapter
		 */
		mBTAdapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothManager manager =BleUtil.getManager(this);
		
		if (manager != null) {
			mBTAdapter = manager.getAdapter();
		}
		
		/*
		 * 连蓝牙都没有，要你何用？
		 */
		if (mBTAdapter == null) {
			
			Toast.makeText(this, R.string.bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// The controller must get the adapter before any scan or connect request is made through
		// it.
		mBluetoothController.init(mBTAdapter);
		
		deviceListView = (XListView)findViewById(R.id.lv_device);  //新建可刷新的listview
		deviceListView.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				// Counts each pull-to-refresh in the "try_number" preferences file; nothing in
				// this activity reads the count back.
				SharedPreferences settings = getSharedPreferences("try_number", Context.MODE_PRIVATE);
				int number = settings.getInt("number", 0);
				number ++;
		         SharedPreferences.Editor editor = settings.edit();
		         editor.putInt("number", number);
		         editor.commit();
				List<ScannedDevice > temp = new ArrayList<ScannedDevice >();
	        	temp.addAll(mDeviceAdapter.mList);
	        	// Iterates over a copy so removing from mList cannot break the loop. It keeps only
	        	// the entry whose address matches mDevice, so with no connection the list becomes
	        	// empty.
	        	for(int i = 0;i < temp.size();i++){
	        		ScannedDevice  sDevice = temp.get(i);
	        		if(mDevice == null || mDevice != null && !mDevice.getAddress().equals(sDevice.getDevice().getAddress()))
	        			mDeviceAdapter.mList.remove(sDevice);
	        	}
	            
	        	runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mDeviceAdapter.notifyDataSetChanged();
				}
				});
				// The scan runs for about 2000 ms; message 0 then stops it, ends the refresh
				// animation and may auto-connect.
				mBluetoothController.scanLeDevice(true);
				Message  msg = mHandler.obtainMessage();
				msg.what = 0;
				 mHandler.sendMessageDelayed(msg, 2000);
			}
			
			@Override
			public void onLoadMore() {
			}
		});
		
		/*
		 * 数据集
		 */
		mDeviceAdapter =new DeviceAdapter(this, R.layout.device_list_item,new ArrayList<ScannedDevice>());
		deviceListView.setAdapter(mDeviceAdapter);   
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterview, View view,
					int position, long id) {
				// Row positions are one ahead of adapter indices, so position 1 maps to mList[0].
				ScannedDevice device = mDeviceAdapter.getItem(position-1);

				index = position - 1;
				System.out.println("position = " + 	position + "  " +deviceListView.getChildCount() + "  " +
						mDeviceAdapter.mList.size());
				// Taps only start a connection while no direct GATT device is connected and the
				// index is inside the list.
				if(mDevice == null&&mDeviceAdapter.mList.size()>index){
					
					BluetoothDevice tempDevice = mDeviceAdapter.mList.get(index).getDevice();
					String address = tempDevice.getAddress();
					setmDeviceAddress(address);
					
					mBluetoothController.connectBluetoothDevice(tempDevice);
				}

			}
		});
		listView = (ListView) findViewById(R.id.lv_data);
		dataAdapter = new DataAdapter(dataList,this);
		listView.setAdapter(dataAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				String content = dataList.get(arg2).content;
				// Only rows with at least 32 hex characters (16 bytes) that do not start with
				// "fd33" are handed to the controller's parser.
				if(!content.startsWith("fd33")&&content.length()>=32){
					showResult(mBluetoothController.parse(content));
				}
				
			}
			
		});
		// Runs right after the adapter is created with an empty list, so at that point this
		// condition is false.
		if(mDeviceAdapter!=null&&mDeviceAdapter.mList!=null&&mDeviceAdapter.mList.size()>0)
		mBluetoothController.stopScan(mDeviceAdapter.mList.get(0).getDevice());
		
	}
	
	/**
	 * 与蓝牙设备配对
	 */
	public static boolean autoBond(Class btClass, BluetoothDevice device,
			String strPin) throws Exception {
		// Calls the setPin(byte[]) method on device by reflection, passing the PIN in the platform
		// default charset. Reflection failures propagate as exceptions, and the Boolean result is
		// unboxed.
		Method autoBondMethod = btClass.getMethod("setPin",
				new Class[] { byte[].class });
		Boolean result = (Boolean) autoBondMethod.invoke(device, new Object[] { strPin.getBytes() });
		return result;
	}

	/**
	 * 与设备配对
	 */
	public static boolean createBond(Class btClass, BluetoothDevice btDevice)
			throws Exception {
		// Invokes createBond() on btDevice by reflection and unboxes the Boolean it returns;
		// lookup or invocation failures are thrown to the caller.
		Method createBondMethod = btClass.getMethod("createBond");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}
	
	private SettingUtil settingUtil;
	private ArrayList<Receive> dataList = new ArrayList<Receive>();
	private EditText etMacAddress;
	private boolean isShow=false;
	/**
	 * Looks up the buttons and text fields and attaches click handlers. etSendData and
	 * etMacAddress are assigned last, so nothing before this may read them.
	 */
	void initView(){
		setting = (Button)findViewById(R.id.btn_setting);
		setting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(ScanActivity.this, SettingActivity.class);
				startActivityForResult(intent, REQUESTCODE);
			}
		});
		connectButton = (Button)findViewById(R.id.btn_connect);
		connectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The screen's own GATT link: disconnect it, or connect the last tapped row.
				if (mDevice != null) {
					disconnectBle(mDevice);
				} else if (mDeviceAdapter.mList.size() > index) {
					connectBle(mDeviceAdapter.mList.get(index).getDevice());
				}
			}
		});
		btnSend = (Button)findViewById(R.id.btn_send);
		btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Writes the send field's hex to fff1 once the GATT link has found it.
				if (mConnGatt != null && writeCharacter != null) {
					writeCharacter.setValue(hexStringToBytes(etSendData.getText().toString().replace(" ", "")));
					mConnGatt.writeCharacteristic(writeCharacter);
				}
			}
		});
		
		btnPowerOff = (Button)findViewById(R.id.btn_power_off);
		btnPowerOff.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onClick(View arg0) {
				mBluetoothController.powerOff();
			
		}
		});
		
		btnRefresh = (Button)findViewById(R.id.btn_refresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Shows a progress dialog that message 0 dismisses after the 2000 ms delay posted
				// below.
				progressDialog = ProgressDialog.show(ScanActivity.this, null,
						"正在刷新…");
				List<ScannedDevice > temp = new ArrayList<ScannedDevice >();
	        	temp.addAll(mDeviceAdapter.mList);
	        	for(int i = 0;i < temp.size();i++){
	        		ScannedDevice  sDevice = temp.get(i);
	        		// With no connected device, every entry is removed. Otherwise only the entry
	        		// whose address equals mDevice's is kept.
	        		if(mDevice == null || mDevice != null && !mDevice.getAddress().equals(sDevice.getDevice().getAddress()))
	        			mDeviceAdapter.mList.remove(sDevice);
	        	}
	            
	        	mDeviceAdapter.notifyDataSetChanged();
				mBluetoothController.scanLeDevice(true);
				Message  msg = mHandler.obtainMessage();
				msg.what = 0;
				 mHandler.sendMessageDelayed(msg, 2000);
				
			}
		});
		
		
		tvClear = (TextView)findViewById(R.id.tv_clear);
		tvClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Empties the received-data list shared with dataAdapter, then refreshes the view.
				dataList.clear();
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						 dataAdapter.notifyDataSetChanged();
					}
				});
			
				
			}
		});
		
		
		etSendData = (EditText)findViewById(R.id.et_send_data);
		etMacAddress = (EditText)findViewById(R.id.et_mac_address);
	}
	/**
	 * Lists each result string as an item. isShow, set by message 52, returns to false when the
	 * dialog closes in any way, so new results add rows but open no new dialog until then.
	 */
	void showResult(String[] result){
		if(mDialog!=null){
			mDialog.dismiss();
			mDialog=null;
		}
		mDialog = new AlertDialog.Builder(this)
		.setTitle("信息")
		.setItems(result, null)
		.setNegativeButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				isShow=false;
				
			}
		})
		.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				isShow=false;
			}
		})
		.show();
	}
	@SuppressLint("NewApi")
	public boolean setCharacteristicNotification(final BluetoothDevice device,final UUID serviceUuid,final UUID  characteristicUuid,final boolean enable) {
		BluetoothGattCharacteristic characteristic = mConnGatt.getService(serviceUuid).getCharacteristic(characteristicUuid);
		mConnGatt.setCharacteristicNotification(characteristic, enable);  //Subscribe GATT notifications.
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
		// Disabling writes 00 00 to the descriptor, which turns both notifications and indications
		// off.
		descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : new byte[] { 0x00, 0x00 });
		return mConnGatt.writeDescriptor(descriptor);
	}
	
	@SuppressLint("NewApi")
	private  void connectBle(BluetoothDevice device){
		
		/*
		 * 如果当前设备不支持BLE
		 */
		if(!BleUtil.isBLESupported(this)){
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			return;
		} else if(mBTAdapter == null){
			Toast.makeText(this, R.string.bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			return;
		}else if(mConnGatt == null && mStatus == BluetoothProfile.STATE_DISCONNECTED) {
		
			BluetoothDevice device1 = mBTAdapter.getRemoteDevice(device.getAddress());
			// autoConnect is true, so the system connects whenever the device comes in range
			// instead of failing after a short timeout.
			mConnGatt = device1.connectGatt(this, true, mGattcallback);
			mStatus = BluetoothProfile.STATE_CONNECTING;
			
		} else if (mConnGatt != null) {
		System.out.println("22222222222"+mConnGatt.connect());
		
		}
	}
	@SuppressLint("NewApi")
	private void disconnectBle(BluetoothDevice device){
		mConnGatt.disconnect();
		
	}
	
	/**
	 * Reads two characters per byte after uppercasing: "fe0a" gives {0xFE, 0x0A}. An odd final
	 * character is ignored, and null or "" gives null.
	 */
	private byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		String upper = hexString.toUpperCase();
		int length = upper.length() / 2;
		char[] hexChars = upper.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
	}
	
	/**
	 * Maps 0-9 and A-F to 0 to 15; any other character yields -1.
	 */
	private byte charToByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}
		
	
	@SuppressLint("NewApi")
	private final BluetoothGattCallback mGattcallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState) {
			System.out.println(newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mStatus = newState;
				// Discovery must finish before onServicesDiscovered can find the fff0 service and
				// write the packet.
				mConnGatt.discoverServices();
				mDevice = gatt.getDevice();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						connectButton.setEnabled(true);
						connectButton.setText("断开");
						mDeviceAdapter.mDevice = mDevice;
						mDeviceAdapter.notifyDataSetChanged();
					}
				});
			}else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mStatus = newState;
				writeCharacter = null;
				mDevice = null;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						connectButton.setEnabled(true);
						connectButton.setText("连接");
						mDeviceAdapter.mDevice = mDevice;
						mDeviceAdapter.notifyDataSetChanged();
					}
				});
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			System.out.println("SSSSSSSSSSS");
			List<BluetoothGattService> serviceList = gatt.getServices();
			 for(BluetoothGattService service :serviceList){
				// Only service 0000fff0 is used; other services are skipped.
				if( service!=null&&service.getUuid()!=null&&"0000fff0-0000-1000-8000-00805f9b34fb".equalsIgnoreCase(service.getUuid().toString())){
				
					writeCharacter = service.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
					SettingUtil settingUtil = new SettingUtil(ScanActivity.this);
					byte[] data = new byte[8];
					data[0] = (byte) 0xfe;
					data[1] = (byte) settingUtil.getNumber();
					data[2] = (byte) settingUtil.getSex();
					data[3] = (byte) settingUtil.getLevel();
					data[4] = (byte) settingUtil.getHeight();
					data[5] = (byte) settingUtil.getAge();
					data[6] = (byte) settingUtil.getUnit();
					byte tempData = 0;
					for (int i = 1; i < data.length - 1; i++) {
						tempData ^= data[i];
					}
					data[7] = tempData;
					writeCharacter.setValue(data);
					// Sends the same 8-byte packet built in onCreate, with the XOR checksum in
					// data[7]; completion arrives in onCharacteristicWrite.
					mConnGatt.writeCharacteristic(writeCharacter) ;
				} 
			}

		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if ("0000fff4-0000-1000-8000-00805f9b34fb".equalsIgnoreCase(characteristic.getUuid().toString())) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
						}
					});
					
				} 
			}
		};

		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
			// Notifications on fff4 are enabled only after the packet write completes, which keeps
			// the two GATT operations from overlapping.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					setCharacteristicNotification(mDevice, 
							UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
							UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"), true) ;
					System.out.println("WWWWWWWWWWW");

				}
			});
		}

		
		@SuppressLint("NewApi")
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
			if ("0000fff4-0000-1000-8000-00805f9b34fb".equalsIgnoreCase(characteristic.getUuid().toString())) {
			
				final byte[] data = characteristic.getValue();
	            final StringBuilder stringBuilder = new StringBuilder("");
	            // Builds lowercase hex with no separators, so {0xCF, 0x05} becomes "cf05", the
	            // form the list click handler checks.
	            for (int i=0;i<data.length;i++) {
	            	int v = data[i] & 0xFF;
	    			String hv = Integer.toHexString(v);
	    			if (hv.length() < 2) {
	    				stringBuilder.append(0);
	    			}
	                stringBuilder.append(hv);
	            }
	            final String result = stringBuilder.toString();

				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Receive rec = new Receive();
						rec.content = result;
						rec.date = new Date();
						// Inserting at index 0 keeps the newest reading at the top.
						dataList.add(0, rec);
						dataAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	};

	/**
	 * Created on the main thread, so all branches run there and may touch views directly.
	 * Returning false always leaves the message to Handler's own handleMessage as well.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		
		
		@SuppressLint("NewApi")
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case LefuBluetoothController.ACTION_GATT_DISCONNECTED:
			case LefuBluetoothController.ACTION_POWSER_OFF:
			// Messages 50 and 60 reset the button to the unconnected label and set the adapter's
			// highlighted device from msg.obj, which may be null.
			connectButton.setText("连接");
			mDeviceAdapter.notifyDataSetChanged();
			if(msg.obj==null)
				mDeviceAdapter.mDevice=null;
			else
			mDeviceAdapter.mDevice = (BluetoothDevice)msg.obj;
			break;
			
			case LefuBluetoothController.ACTION_GATT_SERVICES_DISCOVERED:
			connectButton.setText("断开");
			mDeviceAdapter.notifyDataSetChanged();
			if(msg.obj==null)
				mDeviceAdapter.mDevice=null;
			else
				mDeviceAdapter.mDevice = (BluetoothDevice)msg.obj;
			break;
			case LefuBluetoothController.ACTION_DATA_AVAILABLE:
				connectButton.setText("断开");
				mDeviceAdapter.notifyDataSetChanged();
				// Message 52 carries a BleReceiveData: its receive item goes to the top of
				// dataList, its device is highlighted and its rec strings feed the dialog.
				BleReceiveData bleRec = (BleReceiveData) msg.obj;
				 mDeviceAdapter.notifyDataSetChanged();
				dataList.add(0, bleRec.receive);
				dataAdapter.notifyDataSetChanged();
				mDeviceAdapter.mDevice = bleRec.device;
				final String[] rec=bleRec.rec;
				// Only the first result opens a dialog and plays a sound; later ones update the
				// list silently until showResult's dialog closes and clears isShow.
				if(!isShow){
					isShow = true;
					showResult(rec);
					playSound();
					
				}

				break;
			// Message 0 is posted 2000 ms after a refresh starts; it ends the scan and, if the
			// auto setting is on, connects to the strongest listed device.
			case 0:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				mBluetoothController.scanLeDevice(false);
				deviceListView.stopRefresh();
				deviceListView.stopLoadMore();
				deviceListView.setRefreshTime("刚刚");
				if(mDeviceAdapter.mList.size()>0&&(new SettingUtil(ScanActivity.this).getAuto())){
					// Picks the highest RSSI, keeping the first on ties. Example: -80, -62, -71
					// selects index 1 (-62).
					int temp = -999;
					int ind = 0;
					for (int i = 0; i < mDeviceAdapter.mList.size(); i++) {
						if(mDeviceAdapter.mList.get(i).getRssi()>temp){
							temp = mDeviceAdapter.mList.get(i).getRssi();
							ind = i;
						}
					}
					BluetoothDevice tempDevice = mDeviceAdapter.mList.get(ind).getDevice();
					String address = tempDevice.getAddress();
					setmDeviceAddress(address);
				
				mBluetoothController.connectBluetoothDevice(tempDevice);
				}
				break;
			case LefuBluetoothController.ACTION_FOUND: {
				// Message 53 carries the RSSI in arg1 and the device in obj.
				short rssi = (short) msg.arg1;
				BluetoothDevice device = (BluetoothDevice) msg.obj;
				String search = etMacAddress.getText().toString().trim();
				search = search.replace(":", "");
				String mac = device.getAddress();
				mac = mac.replace(":", "");
				// Unlike onLeScan and message 59, this accepts any name ending in "scale",
				// ignoring case.
				if((search!=null&&search.length()!=0&&!mac.equals(search))||device.getName()==null||!device.getName().toLowerCase().endsWith("scale"))
					break;
				mDeviceAdapter.update(device, rssi, null);
				// Connects to mList[0], the first listed device, which need not be the device just
				// reported.
				if(mDeviceAdapter.mList.size()>=1){
					BluetoothDevice tempDevice = mDeviceAdapter.mList.get(0).getDevice();
					String address = tempDevice.getAddress();
					setmDeviceAddress(address);
					mBluetoothController.connectBluetoothDevice(tempDevice);
				}
				break;
			}
			case LefuBluetoothController.ACTION_BIND_DEVICE_FAILURED:
				showDialog("连接不成功");
				// 提示后继续按未连接处理
			case LefuBluetoothController.ACTION_ACL_DISCONNECTED:
				connectButton.setEnabled(true);
				connectButton.setText("连接");
				mDeviceAdapter.mDevice =  (BluetoothDevice)msg.obj;
				mDeviceAdapter.notifyDataSetChanged();
				
				break;
			// Message 55 ends with the adapter highlighting msg.obj, or nothing when obj is null;
			// the mDevice assignment above is always overwritten.
			case LefuBluetoothController.ACTION_BIND_DEVICE_SUCCESS:
				connectButton.setEnabled(true);
				connectButton.setText("断开");
				mDeviceAdapter.mDevice = mDevice;
				
				if(msg.obj==null)
					mDeviceAdapter.mDevice=null;
				else
				 mDeviceAdapter.mDevice = (BluetoothDevice)msg.obj;
				mDeviceAdapter.notifyDataSetChanged();
				break;
			case LefuBluetoothController.ACTION_START_SCAN:
				// Messages 57 and 58 track scanning for onPrepareOptionsMenu and toggle the
				// title-bar spinner.
				mIsScanning = true;
				setProgressBarIndeterminateVisibility(true);
				break;
			case LefuBluetoothController.ACTION_STOP_SCAN:
				mIsScanning = false;
				setProgressBarIndeterminateVisibility(false);
				break;
			case LefuBluetoothController.ACTION_ON_LE_SCAN:
				// Message 59 carries a scan result in a Bundle under "device", "rssi" and
				// "scanRecord", filtered the same way as onLeScan.
				Bundle bundle = msg.getData();		
				BluetoothDevice newDeivce = bundle.getParcelable("device");
				String searchString = getetMacAddress().getText().toString();
				searchString = searchString.trim();
				searchString = searchString.replace(":", "");
				System.out.println(" onLeScan , searchString = " +searchString);
	        	String deviceMac = newDeivce.getAddress();
	        	deviceMac = deviceMac.replace(":", "");
				if((searchString!=null&&searchString.length()!=0&&!deviceMac.equals(searchString))||newDeivce.getName()==null||!(newDeivce.getName().equalsIgnoreCase("Electronic Scale")))
					return false;
				int newRssi = bundle.getInt("rssi");
				byte[] newScanRecord = bundle.getByteArray("scanRecord");
				updatemDeviceAdapter(newDeivce, newRssi, newScanRecord);
				
				break;
			case LefuBluetoothController.MSG_BLUETOOTH_FAT_FAILURED:
				// Message 91 shows a one-button "fat test failed" alert.
				AlertDialog.Builder dialog = new AlertDialog.Builder(ScanActivity.this);  
				dialog.setMessage("脂肪测试失败");  
				dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
				dialog.create().show();  
				break;
			default:
				break;
			}
			return false;
		}
	});
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only resultCode is checked, so RESULT_OK from either the settings screen or the
		// enable-Bluetooth prompt rebuilds the packet.
		switch (resultCode) {
		case RESULT_OK:
			SettingUtil settingUtil = new SettingUtil(ScanActivity.this);
			byte[] data2 = new byte[8];
			data2[0] = (byte) 0xfe;
			data2[1] = (byte) settingUtil.getNumber();
			data2[2] = (byte) settingUtil.getSex();
			data2[3] = (byte) settingUtil.getLevel();
			data2[4] = (byte) settingUtil.getHeight();
			data2[5] = (byte) settingUtil.getAge();
			data2[6] = (byte) settingUtil.getUnit();
			byte tempData = 0;
			for (int i = 1; i < data2.length - 1; i++) {
				tempData ^= data2[i];
			}
			data2[7] = tempData;
			String sendContent = bytesToHexString(data2);
			
			
			Log.d(TAG, "onActivityResult sendContent = " + sendContent);
			etSendData.setText(sendContent);
		default:
			break;
		}
		
		
		
	}
	@Override
	protected void onPause() {
		
		super.onPause();
		mBluetoothController.onPause();
	}
	/**
	 * Plays the default notification sound; the Ringtone is created on each call.
	 */
	private void playSound() {  
		  
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);  
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);  
        r.play();  
    }
	
	
	/**
	 * Only stores the address; nothing in this activity reads mDeviceAddress back.
	 */
	public void setmDeviceAddress(String address) {
		this.mDeviceAddress = address;
	}
	
	public EditText getetMacAddress() {
		return etMacAddress;
	}
	/**
	 * Lets code outside the activity add or refresh a scanned device in the list adapter.
	 */
	public void updatemDeviceAdapter(BluetoothDevice newDevice, int rssi,byte[] scanRecord){
		mDeviceAdapter.update(newDevice, rssi, scanRecord);
	}
	@Override
	public String getCommand() {
		return etSendData.getText().toString().trim();
	}
	
	
}
