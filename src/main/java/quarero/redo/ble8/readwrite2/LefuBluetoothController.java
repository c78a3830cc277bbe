/*
 * Talks to a measuring device over Bluetooth along two paths. The BLE path uses a bound
 * BluetoothLeService, whose GATT broadcasts reach mGattUpdateReceiver; the classic path uses an
 * RFCOMM socket read by ConnectedThread. Both turn received bytes into lowercase hex, decode
 * frames of at least 16 bytes with parse into seven labelled readings, and post them to the
 * caller's Handler with the ACTION_* codes as Message.what. The BLE path needs setSupportBle and
 * onResume first, which set the adapter and BlueSingleton; connectBluetoothDevice then registers
 * the receiver and binds the service, and onServiceConnected starts the connection. The classic
 * path needs init with an adapter, then startScan, then stopScan or bindToDevice with a chosen
 * device.
 */
package quarero.redo.ble8.readwrite2;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.lefuc.es.ble.BlueSingleton;
import com.lefuc.es.ble.BluetoothLeService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import quarero.redo.ble8.util.ScannedDevice;

@SuppressLint("NewApi") public class LefuBluetoothController {
	public String TAG = "LefuBluetoothController";

	/**
	 * Single shared instance created by getInstance; it keeps the Context, Handler, scan callback
	 * and command source from the first call.
	 */
	private static LefuBluetoothController mLefuBluetoothController = null;
	private int mStatus;

	/**
	 * Message.what codes posted to the caller's Handler; for device events msg.obj carries a
	 * BluetoothDevice, or null after the device was cleared.
	 */
	public static final int ACTION_GATT_DISCONNECTED = 50; // 0x32
	public static final int ACTION_GATT_SERVICES_DISCOVERED = 51; // 0x33
	public static final int ACTION_DATA_AVAILABLE = 52; // 0x34
	public static final int ACTION_FOUND = 53; // 0x35
	public static final int ACTION_ACL_DISCONNECTED = 54; // 0x36
	public static final int ACTION_BIND_DEVICE_SUCCESS = 55; // 0x37
	public static final int ACTION_BIND_DEVICE_FAILURED = 56; // 0x38
	public static final int ACTION_START_SCAN = 57; // 0x39
	public static final int ACTION_STOP_SCAN = 58; // 0x3a
	public static final int MSG_BLUETOOTH_FAT_FAILURED = 91;
	public static final int ACTION_ON_LE_SCAN = 59;

	public final static int ACTION_POWSER_OFF = 60;

	/**
	 * Set by setSupportBle; onResume only fetches the BlueSingleton when it is true, and the BLE
	 * receiver and scanLeDevice dereference that singleton.
	 */
	private boolean bleflag;

	private BlueSingleton singleton;

	/**
	 * 搜索到的设备
	 */
	public List<ScannedDevice> mList;

	/** 蓝牙连接上的设备 */
	private BluetoothDevice mDevice;

	BluetoothAdapter mBTAdapter;

	/** true: 正在搜索 */
	private boolean mIsScanning;

	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected; the GATT write,
	 * notification and power-off steps all go through it.
	 */
	private BluetoothLeService mBluetoothLeService;
	/**
	 * Stored by connectBluetoothChen; onServiceConnected connects to it, and the
	 * services-discovered branch turns it back into a BluetoothDevice.
	 */
	private String mDeviceAddress;
	/**
	 * Becomes true only after the service initialized and connect was called, and gates the
	 * unbindService calls.
	 */
	private boolean isServiceReg = false;
	BluetoothAdapter mBluetoothAdapter;

	/**
	 * Static, so it is shared by every controller; true means mGattUpdateReceiver is not
	 * registered, and connectBluetoothDevice and onPause flip it to avoid a double register or
	 * unregister.
	 */
	private static boolean receiverReleased = true;

	private Context mContext;
	private Handler mHandler;
	BluetoothAdapter.LeScanCallback mLeScanCallback;

	/**
	 * Picks the BLE GATT path when true and the classic RFCOMM socket path when false; it starts
	 * true.
	 */
	private boolean bluetooth4 = true;

	/**
	 * Formats readings with at most one decimal place, e.g. 66.64 becomes "66.6" and 70.0 becomes
	 * "70".
	 */
	private DecimalFormat dfc = new DecimalFormat("#.#");

	/**
	 * Supplies the command sent after a classic socket connects, as hex text; spaces are stripped
	 * before conversion, e.g. "FD 01" becomes {0xFD, 0x01}.
	 */
	public interface CommandObtian {
		public abstract String getCommand();

	}

	private LefuBluetoothController(Context context, Handler handler, BluetoothAdapter.LeScanCallback leScanCallback,
			CommandObtian comandobtian) {
		super();
		this.mLeScanCallback = leScanCallback;
		this.mContext = context;
		this.mHandler = handler;
		this.mComandobtian = comandobtian;
	}

	/**
	 * Returns the existing controller when there is one, so the arguments of every later call are
	 * ignored.
	 */
	public static LefuBluetoothController getInstance(Context context, Handler handler,
			BluetoothAdapter.LeScanCallback leScanCallback, CommandObtian comandobtian) {
		if (mLefuBluetoothController == null) {
			mLefuBluetoothController = new LefuBluetoothController(context, handler, leScanCallback, comandobtian);
		}
		return mLefuBluetoothController;
	}

	/**
	 * Also caches the adapter from the system BluetoothManager, which the services-discovered
	 * branch needs to rebuild mDevice from mDeviceAddress.
	 */
	public void setSupportBle(boolean flag) {
		this.bleflag = flag;
		final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getApplicationContext()
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
	}

	/**
	 * 连接蓝牙设备
	 */
	public void connectBluetoothChen(String acddress) {
		// Stored before binding because the actual connect happens later, in onServiceConnected.
		mDeviceAddress = acddress;
		Intent gattServiceIntent = new Intent(mContext.getApplicationContext(), BluetoothLeService.class);
		// BIND_AUTO_CREATE starts the service if needed; the result only says whether the bind was
		// accepted and is just printed.
		boolean bound = mContext.getApplicationContext().bindService(gattServiceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
		if (bound) {
			System.out.println("---------------");
		} else {
			System.out.println("===============");
		}
	}

	public void powerOff() {
		// BLE path: writes the 8-byte command to characteristic fff1, marks the singleton
		// disconnected, posts ACTION_POWSER_OFF and unbinds; nothing happens when the service is
		// not bound.
		if (bluetooth4) {
			if (mBluetoothLeService != null) {
				BluetoothGattCharacteristic characteristic = mBluetoothLeService.getCharacteristic(
						mBluetoothLeService.getSupportedGattServices(), "fff1");

				if (characteristic != null) {
					byte[] command = new byte[8];
					command[0] = (byte) 0xfd;
					command[1] = 0x35;
					command[2] = 0x00;
					command[3] = 0x00;
					command[4] = 0x00;
					command[5] = 0x00;
					command[6] = 0x00;
					command[7] = 0x35;

					characteristic.setValue(command);

					mBluetoothLeService.wirteCharacteristic(characteristic);
				}
				if (singleton.getmConnected()) {
					singleton.setmConnected(false);
				}

				// Cleared before the message is built, so msg.obj for ACTION_POWSER_OFF is always
				// null.
				mDevice = null;

				Message msg = mHandler.obtainMessage(ACTION_POWSER_OFF);
				msg.obj = mDevice;
				mHandler.sendMessage(msg);

				// Blocks the calling thread for one second between queuing the write and unbinding
				// the service.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (isServiceReg) {
					mContext.getApplicationContext().unbindService(mServiceConnection);
					isServiceReg = false;
				}
			}
		} else {
			// Classic path: writes the same command to the socket; a missing ConnectedThread
			// raises an exception that the empty catch absorbs.
			try {
				ConnectedThread r;
				// Synchronize a copy of the ConnectedThread
				synchronized (LefuBluetoothController.this) {
					r = mConnectedThread;
				}

				byte[] command = new byte[8];
				command[0] = (byte) 0xfd;
				command[1] = 0x35;
				command[2] = 0x00;
				command[3] = 0x00;
				command[4] = 0x00;
				command[5] = 0x00;
				command[6] = 0x00;
				command[7] = 0x35;

				r.write(command);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * This or setBlueSingleton must run before any BLE call that touches singleton, since only they
	 * assign it, and this one only after setSupportBle(true).
	 */
	public void onResume() {
		if (bleflag)
			singleton = BlueSingleton.getInstance(mHandler);
	}

	/**
	 * Adapter used by startScan and stopScan; while it is null both skip their adapter work.
	 */
	public void init(BluetoothAdapter btAdapter) {
		this.mBTAdapter = btAdapter;
	}

	public void setBlueSingleton(BlueSingleton blue) {
		singleton = blue;
	}

	/**
	 * Handles the BluetoothLeService broadcasts registered in connectBluetoothDevice; each branch
	 * matches one action string and updates singleton state, mStatus and mDevice before posting to
	 * mHandler.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			System.out.println("action = " + action);
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				singleton.setmConnected(true);
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {

				if (singleton.getmConnected()) {
					singleton.setmConnected(false);
				}

				mStatus = BluetoothProfile.STATE_DISCONNECTED;

				// mDevice is nulled first, so the ACTION_GATT_DISCONNECTED message carries null.
				mDevice = null;
				System.out.println("!!!!!!!!!!!!!!!");
				Message msg = mHandler.obtainMessage(ACTION_GATT_DISCONNECTED);
				msg.obj = mDevice;
				mHandler.sendMessage(msg);

				if (isServiceReg) {
					mContext.getApplicationContext().unbindService(mServiceConnection);
					isServiceReg = false;
				}
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				mStatus = BluetoothProfile.STATE_CONNECTED;

				// Rebuilds the device from the stored address using the adapter cached by
				// setSupportBle.
				mDevice = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);

				Message msg = mHandler.obtainMessage(ACTION_GATT_SERVICES_DISCOVERED);
				msg.obj = mDevice;

				mHandler.sendMessage(msg);
				System.out.println("ACTION_GATT_SERVICES_DISCOVERED");

				// Runs off the main thread because it sleeps; the loop body runs at most once,
				// since every path ends in break, and not at all when the singleton is not
				// connected.
				Thread thread = new Thread(new Runnable() {
					boolean flag = true;

					@Override
					public void run() {

						while (singleton.getmConnected()) {

							if (mBluetoothLeService == null) {
								System.out.println("mBluetoothLeService null");
								break;
							}

							// Fixed command sent once services are known; spaces are removed below
							// before hex conversion.
							String strData = "FE 03 01 00 AA 19 01 B0";

							Log.d(TAG, "  ACTION_GATT_SERVICES_DISCOVERED , strData = " + strData);
							strData = strData.replace(" ", "");
							if (!flag) {
								continue;
							}
							BluetoothGattCharacteristic characteristic = mBluetoothLeService
									.getCharacteristic(mBluetoothLeService.getSupportedGattServices(), "fff1");
							if (characteristic != null && strData != null) {
								byte[] mByte = hexStringToBytes(strData);
								characteristic.setValue(mByte);
								mBluetoothLeService.wirteCharacteristic(characteristic);
								flag = false;
								System.out.println("FUCK OFF" + characteristic.getProperties());
							}
							// Waits 500 ms between the write on fff1 and enabling notifications on
							// fff4, so the two GATT requests go out one after the other.
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							BluetoothGattCharacteristic characteristic2 = mBluetoothLeService
									.getCharacteristic(mBluetoothLeService.getSupportedGattServices(), "fff4");
							mBluetoothLeService.setCharacteristicNotification(characteristic2, true);
							break;

						}
					}
				});
				thread.start();

			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				System.out.println("RRRRRRRRRRRRRR");
				byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");

				// Turns each byte into two lowercase hex digits, e.g. 0x05 becomes "05" and 0xFD
				// becomes "fd", which is why the prefix check below uses lowercase.
				StringBuilder stringBuilder = new StringBuilder("");
				for (int i = 0; i < data.length; i++) {
					int v = data[i] & 0xFF;
					String hv = Integer.toHexString(v);
					if (hv.length() < 2) {
						stringBuilder.append(0);
					}
					stringBuilder.append(hv);
				}
				String result = stringBuilder.toString();
				String[] datas = null;
				mDevice = null;
				Receive cc = new Receive();
				cc.content = result;
				cc.date = new Date();

				// 32 hex digits means at least 16 bytes, the count parse reads (indexes 0 to 15);
				// frames starting with fd33 are posted with datas left null.
				if (!result.startsWith("fd33") && result.length() >= 32) {
					datas = parse(result);
				}

				// After one reading the connection state is cleared and the service unbound, so
				// each BLE connection delivers a single frame to the Handler.
				if (singleton.getmConnected()) {
					singleton.setmConnected(false);
				}
				BleReceiveData badata = new BleReceiveData(cc, datas, mDevice);
				Message msg = mHandler.obtainMessage(ACTION_DATA_AVAILABLE);

				msg.obj = badata;
				mHandler.sendMessage(msg);

				try {
					if (isServiceReg) {
						mContext.getApplicationContext().unbindService(mServiceConnection);
						isServiceReg = false;
					}
				} catch (Exception e) {
					Log.e(TAG, " error : " + e.getMessage());
				}

			}
		}
	};

	/**
	 * Links bindService to the GATT connection: once bound it initializes the service and connects
	 * to mDeviceAddress; if initialize fails nothing connects and isServiceReg stays false.
	 */
	public final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			System.out.println("init mBluetoothLeService999999999999999");
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				System.out.println("Unable to initialize Bluetooth");
			} else {
				
				System.out.println("CCCCCCCCCCCCCC1" + mBluetoothLeService.connect(mDeviceAddress));
				isServiceReg = true;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Called when the service is lost unexpectedly; dropping the reference makes the BLE
			// paths treat the service as unbound.
			mBluetoothLeService = null;
			isServiceReg = false;
			System.out.println("onServiceDisconnected!!!!!!!!!!!!!!!!!!!");
		}
	};

	/**
	 * Delegates to the BlueSingleton and only forwards a change, so asking for the current
	 * scanning state does nothing.
	 */
	public void scanLeDevice(final boolean enable) {
		if (enable) {
			if (!singleton.getmScanning()) {

				singleton.scanLeDevice(true, mContext, mServiceConnection);
			}
		} else {
			if (singleton.getmScanning()) {
				singleton.scanLeDevice(false, mContext, mServiceConnection);
			}
		}
	}

	/**
	 * Decodes one frame: byte 0 selects the weight scale, byte 1 holds type and model nibbles,
	 * byte 2 sex (top bit) and age (low 7 bits), byte 3 height, the rest big-endian measurements;
	 * returns seven label strings, or null for the fd31 frame.
	 */
	public String[] parse(String msg) {
		String[] array = null;
		if (msg.compareToIgnoreCase("fd31000000000031") == 0) {
			mHandler.sendEmptyMessage(ACTION_DATA_AVAILABLE);
		} else {
			byte[] buf = hexStringToBytes(msg);

			int functionNo = buf[0] & 0xFF; // 功能号
			int deviceType = buf[1] >> 4 & 0x0F; // 设备类型
			int devicePro = buf[1] & 0x0F; // 设备型号

			int sex = buf[2] >> 7 & 0x01; // 性别
			int age = buf[2] & 0x7F; // 年龄

			int shengao = buf[3] & 0xFF;// 身高

			// The high byte keeps its sign while the low byte is masked, e.g. 0x02, 0x9A give 666,
			// which is 66.6 kg for function 0xcf or 0xce, 6.66 for 0xcb and 0.666 for 0xca; a high
			// byte of 0x80 or more gives a negative value, made positive below.
			int tizhong = (buf[4] << 8 | buf[5] & 0xFF);
			float txTizhong = tizhong * 0.1f; // 体重(kg)
			if (functionNo == 0xcf || functionNo == 0xce) {
				txTizhong = tizhong * 0.1f;
			} else if (functionNo == 0xcb) {
				txTizhong = tizhong * 0.01f;
			} else if (functionNo == 0xca) {
				txTizhong = tizhong * 0.001f;
			}

			if (txTizhong < 0)
				txTizhong *= -1;

			int zhifang = buf[6] << 8 | buf[7] & 0xFF; // 脂肪
			float txZhifang = (float) (zhifang * 0.1); // 脂肪(%)

			int guge = buf[8] & 0xFF;// 骨骼
			// Bone mass becomes a percent of weight, e.g. guge 30 at 60 kg gives 3.0 / 60 * 100 =
			// 5%.
			float txGuge = (float) (guge * 0.1 / txTizhong) * 100; // 骨骼(%)

			int jirou = buf[9] << 8 | buf[10] & 0xFF;// 肌肉
			float txJirou = (float) (jirou * 0.1); // 肌肉(%)

			int neizang = buf[11] & 0xFF;// 内脏(级)

			int shuifen = buf[12] << 8 | buf[13] & 0xFF;// 水分
			float txShuifen = (float) (shuifen * 0.1); // 水分(%)

			int bmr = buf[14] << 8 | buf[15] & 0XFF; // 基础代谢(大卡)

			array = new String[7];

			// Every value is printed as its absolute value, so a sign-extended negative field
			// still shows as positive.
			array[0] = "体重:" + dfc.format(txTizhong < 0 ? -txTizhong : txTizhong)
					+ "Kg";
			array[1] = "骨骼:" + dfc.format(txGuge < 0 ? -txGuge : txGuge)
					+ "%";
			array[2] = "脂肪:"
					+ dfc.format(txZhifang < 0 ? -txZhifang : txZhifang) + "%";
			array[3] = "肌肉:" + dfc.format(txJirou < 0 ? -txJirou : txJirou)
					+ "%";
			array[4] = "水分:"
					+ dfc.format(txShuifen < 0 ? -txShuifen : txShuifen) + "%";
			array[5] = "内脏脂肪:"
					+ dfc.format(neizang < 0 ? -neizang : neizang);
			array[6] = "BMR:" + dfc.format(bmr < 0 ? -bmr : bmr)
					+ "kcal";

		}
		return array;
	}

	/**
	 * The BLE path registers the GATT receiver once, tracked by receiverReleased, before binding
	 * the service; the classic path connects the RFCOMM socket synchronously on the calling
	 * thread.
	 */
	public void connectBluetoothDevice(final BluetoothDevice device) {
		if (bluetooth4) {
			if (receiverReleased) {

				registerAppReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
				receiverReleased = false;
			}
			String address = device.getAddress();
			connectBluetoothChen(address);
		} else {
			bindToDevice(device);
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the receiver is registered as not exported, so only broadcasts from within
		// the app reach it; older releases lack the flag and use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Unregisters only if connectBluetoothDevice registered the receiver; Android throws
	 * IllegalArgumentException for unregistering a receiver that is not registered.
	 */
	public void onPause() {
		if (!receiverReleased) {
			receiverReleased = true;

			mContext.unregisterReceiver(mGattUpdateReceiver);
			System.out.println("release register");
		} else
			System.out.println("onpause   " + receiverReleased);
	}

	public void startScan() {

		// Does nothing until init supplied an adapter, or while mIsScanning is true; BLE results
		// go to mLeScanCallback, classic ones to ActionFoundReceiver.
		if (mBTAdapter != null && !mIsScanning) {
			if (bluetooth4) {
				mBTAdapter.startLeScan(mLeScanCallback);
				System.out.println("IIIIIIIIIIIIIIIII");
			} else {
				mContext.registerReceiver(ActionFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
				mBTAdapter.startDiscovery();
			}

			mHandler.sendEmptyMessage(LefuBluetoothController.ACTION_START_SCAN);
		}
	}

	/**
	 * 停止扫描
	 * 
	 */
	public void stopScan(BluetoothDevice device) {
		// In classic mode discovery is cancelled before connecting, and the chosen device is bound
		// at once; in BLE mode the LE scan that startScan began is stopped.
		if (mBTAdapter != null && !bluetooth4) {
			mBTAdapter.cancelDiscovery();
			bindToDevice(device);
			mHandler.sendEmptyMessage(ACTION_STOP_SCAN);
		} else if (mBTAdapter != null) {
			mBTAdapter.stopLeScan(mLeScanCallback);
		}
		mHandler.sendEmptyMessage(ACTION_STOP_SCAN);
	}

	private BluetoothSocket socket;
	private ConnectedThread mConnectedThread;

	/**
	 * Bonded and unbonded devices take the same steps: close any old socket, open an RFCOMM socket
	 * with the fixed UUID, connect, post success, replace the ConnectedThread and send the command
	 * from mComandobtian.
	 */
	public void bindToDevice(BluetoothDevice device) {
		if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
			try {
				UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
				if (socket != null) {
					socket.close();
					socket = null;
				}
				socket = device.createRfcommSocketToServiceRecord(MY_UUID);
				// connect blocks until the link is up or fails; a failure lands in the catch,
				// which posts ACTION_BIND_DEVICE_FAILURED with a null obj.
				socket.connect();
				mDevice = device;

				Message msg = mHandler.obtainMessage(ACTION_BIND_DEVICE_SUCCESS);
				msg.obj = mDevice;
				mHandler.sendMessage(msg);

				// Cancelling closes the old thread's socket, which ends its blocking read.
				if (mConnectedThread != null) {
					mConnectedThread.cancel();
					mConnectedThread = null;
				}

				/* Start the thread to manage the connection and perform transmissions */
				mConnectedThread = new ConnectedThread(socket, "");
				mConnectedThread.start();
				autoWriteData();

			} catch (Exception e) {
				try {
					if (socket != null)
						socket.close();
				} catch (IOException e1) {
				}
				socket = null;
				mDevice = null;

				Message msg = mHandler.obtainMessage(ACTION_BIND_DEVICE_FAILURED);
				msg.obj = mDevice;
				mHandler.sendMessage(msg);
			}
		} else {
			try {
				UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
				if (socket != null) {
					socket.close();
					socket = null;
				}
				socket = device.createRfcommSocketToServiceRecord(MY_UUID);
				socket.connect();
				mDevice = device;

				Message msg = mHandler.obtainMessage(ACTION_BIND_DEVICE_SUCCESS);
				msg.obj = mDevice;
				mHandler.sendMessage(msg);

				if (mConnectedThread != null) {
					mConnectedThread.cancel();
					mConnectedThread = null;
				}

				/* Start the thread to manage the connection and perform transmissions */
				mConnectedThread = new ConnectedThread(socket, "");
				mConnectedThread.start();
				autoWriteData();
			} catch (Exception e) {
				try {
					if (socket != null)
						socket.close();
				} catch (IOException e1) {
				}
				socket = null;
				mDevice = null;

				Message msg = mHandler.obtainMessage(ACTION_BIND_DEVICE_FAILURED);
				msg.obj = mDevice;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Source of the command autoWriteData sends; set once by the constructor.
	 */
	CommandObtian mComandobtian;

	/**
	 * Sends the caller's command over the ConnectedThread that bindToDevice started; a command
	 * that is empty after removing spaces sends nothing, and write errors are swallowed.
	 */
	private void autoWriteData() {

		String strData = mComandobtian.getCommand();

		strData = strData.replace(" ", "");

		if (mConnectedThread != null) {
			try {
				ConnectedThread r;
				// Synchronize a copy of the ConnectedThread
				synchronized (LefuBluetoothController.this) {
					r = mConnectedThread;
				}

				if (strData.length() > 0) {
					byte[] mByte = hexStringToBytes(strData);
					r.write(mByte);
				}

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads pairs of hex digits into bytes, e.g. "FE03" gives {0xFE, 0x03}; null or empty input
	 * returns null, and an odd trailing digit is dropped because the length is halved.
	 */
	private byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		// Upper-casing is needed because charToByte only finds digits in "0123456789ABCDEF".
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
	}

	private byte charToByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	/**
	 * Arrival time and hex text of the last socket read, which ConnectedThread uses to drop
	 * repeated frames; they persist across connections.
	 */
	private long time = System.currentTimeMillis();
	private String ret = "";

	/**
	 * Owns one RFCOMM socket: run blocks reading it and posts each decoded frame, write sends
	 * commands, and cancel closes the socket to stop the loop.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket, String socketType) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the BluetoothSocket input and output streams
			try {
				// If either stream cannot be obtained it stays null, and write then does nothing.
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			int bytes;

			// Keep listening to the InputStream while connected
			while (true) {
				try {
					// Read from the InputStream
					if (mmInStream != null) {

						// Blocks until bytes arrive; only the first bytes entries of the buffer
						// are valid for this read.
						bytes = mmInStream.read(buffer);

						StringBuilder stringBuilder = new StringBuilder("");
						for (int i = 0; i < bytes; i++) {
							int v = buffer[i] & 0xFF;
							String hv = Integer.toHexString(v);
							if (hv.length() < 2) {
								stringBuilder.append(0);
							}
							stringBuilder.append(hv);
						}

						// Send the obtained bytes to the UI Activity
						String result = stringBuilder.toString();

						long now = System.currentTimeMillis();

						// A frame that differs from the previous read is posted at once; an
						// identical one only after two whole seconds, since the division
						// truncates: previous at 10,000 ms and repeat at 11,900 ms gives 1 and is
						// dropped, while a repeat at 12,000 ms gives 2 and is posted.
						if (!ret.equals(result)) {
							String[] datas = null;
							Receive cc = new Receive();
							cc.content = result;
							cc.date = new Date();

							if (!result.startsWith("fd33") && result.length() >= 32) {
								datas = parse(result);
							}

							BleReceiveData badata = new BleReceiveData(cc, datas, mDevice);
							Message msg = mHandler.obtainMessage(ACTION_DATA_AVAILABLE);

							msg.obj = badata;
							mHandler.sendMessage(msg);

						} else {
							// Seconds elapsed since the previous identical frame
							long seconds = (now - time) / 1000;

							if (seconds > 1) {
								String[] datas = null;
								Receive cc = new Receive();
								cc.content = result;
								cc.date = new Date();

								if (!result.startsWith("fd33") && result.length() >= 32) {
									datas = parse(result);
								}
								BleReceiveData badata = new BleReceiveData(cc, datas, mDevice);
								Message msg = mHandler.obtainMessage(ACTION_DATA_AVAILABLE);

								msg.obj = badata;
								mHandler.sendMessage(msg);
							}
						}

						// Updated on every read, posted or not, so identical frames arriving less
						// than two seconds apart stay suppressed.
						time = now;
						ret = result;
					}
				} catch (IOException e) {
					// On a read failure all three resources are closed, each in its own try so one
					// failure does not skip the rest; the loop then ends.
					try {
						if (mmInStream != null) {
							mmInStream.close();
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					try {
						if (mmOutStream != null) {
							mmOutStream.close();
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}

					try {
						if (mmSocket != null) {
							mmSocket.close();
						}
					} catch (Exception e3) {
						e3.printStackTrace();
					}
					(new Thread() {

						// On a separate thread, clears the controller's device and socket and
						// posts ACTION_ACL_DISCONNECTED with a null obj, unless bindToDevice has
						// already replaced this link's socket with a new one.
						@Override
						public void run() {
							if (socket != mmSocket)
								return;

							mDevice = null;

							if (socket != null) {
								try {
									socket.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								socket = null;
							}
							Message msg = mHandler.obtainMessage(ACTION_ACL_DISCONNECTED);
							msg.obj = mDevice;
							mHandler.sendMessage(msg);
						}

					}).start();
					break;
				}
			}
		}

		/**
		 * Write to the connected OutStream.
		 * 
		 * @param buffer
		 *            The bytes to write
		 */
		public void write(byte[] buffer) {
			// Errors are swallowed, so callers cannot tell whether the bytes were sent.
			try {
				if (mmOutStream != null) {
					mmOutStream.write(buffer);
				}
			} catch (IOException e) {
			}
		}

		/**
		 * Closing the socket makes the blocking read in run throw, which runs the disconnect
		 * cleanup there.
		 */
		public void cancel() {
			try {
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Registered by startScan for classic discovery; forwards each found device with its RSSI in
	 * arg1, or Short.MIN_VALUE when the intent has none.
	 */
	private final BroadcastReceiver ActionFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {

				// 获得已经搜索到的蓝牙设备
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

				Message msg = mHandler.obtainMessage(ACTION_FOUND);
				msg.arg1 = rssi;
				msg.obj = device;
				mHandler.sendMessage(msg);

			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// Only a disconnect of the current device clears the socket and notifies the
				// Handler; other devices are ignored.
				if (mDevice == device) {
					mDevice = null;

					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						socket = null;
					}
					Message msg = mHandler.obtainMessage(ACTION_ACL_DISCONNECTED);
					msg.obj = mDevice;
					mHandler.sendMessage(msg);
				}
			}
		}
	};

}
