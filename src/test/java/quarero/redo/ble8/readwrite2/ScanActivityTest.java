/*
 * Drives ScanActivity under Robolectric on a device that has BLE, with Bluetooth on and
 * BluetoothLeService bindable in every test. Tests act through the screen's views, menu and
 * activity results, and feed scan results and GATT events through the shadows. They check list
 * rows, dialogs, toasts, written characteristic values and started activities. The helpers build
 * on each other: open launches the screen, menuScan starts a scan and returns its callback, and
 * found reports one device. connectRow or gattLink then take a scanned row to a connected GATT
 * that has fff1 and fff4.
 */
package quarero.redo.ble8.readwrite2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.*;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.lefuc.es.ble.BluetoothLeService;
import com.talberel.fitapp.R;
import com.talberel.fitapp.Statics;

import java.time.Duration;
import java.util.Calendar;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

import quarero.redo.ble8.util.SettingUtil;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
	private static final String A = "AA:BB:CC:DD:EE:01", B = "AA:BB:CC:DD:EE:02", SCALE = "Electronic Scale";
	private static final String FRAME = "cf019eaf029a00c81e01f405028005dc";
	// number 3, sex 1, level 0, height 170, age 25, unit 1; the XOR of bytes 1-6 leaves the FE header out
	private static final String PACKET = "FE 03 01 00 AA 19 01 B0 ";
	private static final int CONNECT = R.id.btn_connect;
	private Application app;
	private BluetoothAdapter adapter;
	private ScanActivity activity;
	private RoboMenu menu;
	/**
	 * Set by up(); asserts later read what the screen wrote into them.
	 */
	private BluetoothGattCharacteristic fff1, fff4;
	private BluetoothGattDescriptor cccd;

	@Before
	public void setUp() throws Exception {
		Statics.reset();
		app = RuntimeEnvironment.getApplication();
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Every test starts with BLE, Bluetooth on and the service bindable; a test that needs
		// otherwise overrides this before open.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter).setEnabled(true);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				Robolectric.buildService(BluetoothLeService.class).create().get().onBind(null));
	}

	@Test
	public void withoutBleTheScreenSaysSoAndFinishes() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		// destroy runs right after setup, so teardown is checked on a screen that finished early.
		activity = Robolectric.buildActivity(ScanActivity.class).setup().destroy().get();
		assertTrue(ShadowToast.showedToast("此设备不支持BLE"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bluetoothOffAsksToEnableIt() {
		shadowOf(adapter).setEnabled(false);
		open();
		ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, r.intent.getAction());
		// 31 is the request code the screen uses for the enable prompt.
		assertEquals(31, r.requestCode);
		assertEquals("", text(R.id.et_send_data));
	}

	@Test
	public void afterFirstSaveSendFieldHoldsSettingsPacket() {
		saveSettings();
		// Marks the first run as over; with settings saved, open then fills the send field with
		// PACKET.
		app.getSharedPreferences("share", 0).edit().putBoolean("isFirstRun", false).commit();
		open();
		assertEquals(PACKET, text(R.id.et_send_data));
	}

	@Test
	public void menuScanListsScalesStrongestFirst() {
		open();
		LeScanCallback cb = menuScan();
		// The menu is prepared again by hand, so the item visibility reflects the running scan.
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_stop).isVisible());
		found(cb, A, SCALE, -70);
		found(cb, "AA:BB:CC:DD:EE:03", "Phone", -30);
		found(cb, B, SCALE, -50);
		// Position 0 is the list header, so the count of 3 is the header plus two scales: the
		// Phone device is left out.
		assertEquals(3, count(devices()));
		// B at -50 sorts ahead of A at -70.
		assertEquals("Electronic Scale|mac:AABBCCDDEE02|RSSI:-50|", row(devices(), 1));
		assertEquals("Electronic Scale|mac:AABBCCDDEE01|RSSI:-70|", row(devices(), 2));
	}

	@Test
	public void pullDownScansTwoSecondsThenAutoConnectsStrongest() {
		new SettingUtil(app).setAuto(true);
		open();
		// Down at y 10, a move to 600, then up: 590 px divided by XListView's 1.8 gives a header
		// of 327 px. That is past its 60 dp height at the default density, so the release starts a
		// refresh.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
			devices().dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
		}
		idle();
		scanEndsAndConnectsStrongest();
	}

	@Test
	public void refreshEmptiesListScansAndAutoConnects() {
		new SettingUtil(app).setAuto(true);
		open();
		found(menuScan(), "AA:BB:CC:DD:EE:09", SCALE, -20);
		// Stops the menu scan, so the refresh starts a new one.
		activity.onMenuItemSelected(0, menu.findItem(R.id.menu_stop));
		click(R.id.btn_refresh);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The refresh empties the list down to its header, so the count is 1 while the progress
		// dialog shows.
		assertEquals(1, count(devices()));
		idle();
		scanEndsAndConnectsStrongest();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void tappedScaleConnectsAndItsFrameShowsReadings() throws Exception {
		// a notification sound that can be played
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		BluetoothGatt gatt = connectRow();
		// the controller's fixed command, not the (default) settings
		assertEquals("FE 03 01 00 AA 19 01 B0 ", ScanActivity.bytesToHexString(fff1.getValue()));
		// The connected row gains the connected suffix after the name.
		assertEquals("Electronic Scale(已连接)|mac:AABBCCDDEE01|RSSI:-60|", row(devices(), 1));
		notifyFrame(gatt);
		// A data row holds the frame hex, then an HH:mm:ss time.
		assertTrue(row(data(), 0).matches(FRAME + "\\|\\d\\d:\\d\\d:\\d\\d\\|"));
		assertReadingsDialog();
		// closed with the back key, the next reading opens a dialog again
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		notifyFrame(gatt);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void powerOffWritesCommandAndResetsButton() throws Exception {
		BluetoothGatt gatt = connectRow();
		click(R.id.btn_power_off);
		idle();
		assertEquals("FD 35 00 00 00 00 00 35 ", ScanActivity.bytesToHexString(shadowOf(gatt).getLatestWrittenBytes()));
		// The button label returns to its connect text.
		assertEquals("连接", text(CONNECT));
	}

	@Test
	public void connectButtonLinksTappedRowWritesSettingsAndDisconnects() {
		BluetoothGatt gatt = gattLink();
		assertEquals("断开", text(CONNECT));
		// On this path fff1 gets the saved settings packet, unlike the controller's fixed command
		// in connectRow.
		assertEquals(PACKET, ScanActivity.bytesToHexString(fff1.getValue()));
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());
		notifyFrame(gatt);
		assertTrue(row(data(), 0).startsWith(FRAME));
		click(CONNECT);
		assertEquals("连接", text(CONNECT));
	}

	@Test
	public void sendButtonWritesSendField() {
		gattLink();
		type(R.id.et_send_data, "FD 01 02");
		// Cleared first, so the check after the send shows a fresh write.
		cccd.setValue(null);
		click(R.id.btn_send);
		assertEquals("FD 01 02 ", ScanActivity.bytesToHexString(fff1.getValue()));
		// written: its callback subscribed again
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());
	}

	@Test
	public void clearEmptiesDataList() {
		notifyFrame(gattLink());
		click(R.id.tv_clear);
		assertEquals(0, count(data()));
	}

	@Test
	public void tappedDataRowShowsReadings() {
		notifyFrame(gattLink());
		// Position 0 here, since the data list has no header.
		data().performItemClick(null, 0, 0);
		assertReadingsDialog();
	}

	@Test
	public void settingsButtonOpensSettingsAndItsResultRebuildsSendField() {
		open();
		click(R.id.btn_setting);
		ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SettingActivity.class.getName(), r.intent.getComponent().getClassName());
		saveSettings();
		// The result comes back after the settings were saved, and the send field is rebuilt from
		// them.
		shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, null);
		assertEquals(PACKET, text(R.id.et_send_data));
	}

	@Test
	public void bondHelpersPairThroughReflection() throws Exception {
		BluetoothDevice d = adapter.getRemoteDevice(A);
		shadowOf(d).setCreatedBond(true);
		// createBond and autoBond are static helpers given the class whose bond methods they call.
		assertTrue(ScanActivity.createBond(BluetoothDevice.class, d));
		assertEquals(BluetoothDevice.BOND_BONDED, d.getBondState());
		assertTrue(ScanActivity.autoBond(BluetoothDevice.class, d, "1234"));
		assertArrayEquals("1234".getBytes(), shadowOf(d).getPin());
	}

	@Test
	public void deviceListKeepsFirstSightingAndArrivalOrderOnTies() {
		open();
		LeScanCallback cb = menuScan();
		found(cb, A, SCALE, -70);
		found(cb, B, SCALE, -70);
		// A seen again, stronger at -40, keeps its first -70 and its place; the tie between A and
		// B stays in arrival order.
		found(cb, A, SCALE, -40);
		assertEquals(3, count(devices()));
		assertTrue(row(devices(), 1).endsWith("EE01|RSSI:-70|"));
		assertTrue(row(devices(), 2).endsWith("EE02|RSSI:-70|"));
	}

	@Test
	public void typedMacFilterKeepsOnlyThatScaleWhateverNameCase() {
		open();
		// The surrounding spaces must be ignored; count 2 is the header plus B alone.
		type(R.id.et_mac_address, " AA:BB:CC:DD:EE:02 ");
		LeScanCallback cb = menuScan();
		found(cb, A, SCALE, -40);
		found(cb, B, "ELECTRONIC SCALE", -60);
		assertEquals(2, count(devices()));
		assertTrue(row(devices(), 1).contains("EE02"));
	}

	@Test
	public void ageCountsBirthdaysPassedAndUnparsableIsZero() {
		SettingUtil su = new SettingUtil(app);
		Calendar birth = Calendar.getInstance();
		birth.add(Calendar.YEAR, -30);
		// Born January 1st thirty years back, so this year's birthday is reached and the age is
		// 30.
		su.setAge(birth.get(Calendar.YEAR) + "-1-1");
		assertEquals(30, su.getAge());
		// the 30th birthday is tomorrow
		birth.add(Calendar.DATE, 1);
		// One is added to the month because Calendar months count from zero.
		su.setAge(birth.get(Calendar.YEAR) + "-" + (birth.get(Calendar.MONTH) + 1) + "-" + birth.get(Calendar.DATE));
		assertEquals(29, su.getAge());
		su.setAge("abc");
		// A date that cannot be parsed gives 0.
		assertEquals(0, su.getAge());
	}

	private void open() {
		activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
	}

	private void saveSettings() {
		SettingUtil su = new SettingUtil(app);
		su.setNumber(3);
		su.setSex(1);
		su.setHeight(170);
		// January 1st twenty-five years back, so the age is 25 whenever the test runs.
		su.setAge((Calendar.getInstance().get(Calendar.YEAR) - 25) + "-01-01");
	}

	private LeScanCallback menuScan() {
		menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onMenuItemSelected(0, menu.findItem(R.id.menu_scan));
		idle();
		return shadowOf(adapter).getSingleLeScanCallback();
	}

	private BluetoothDevice found(LeScanCallback cb, String addr, String name, int rssi) {
		BluetoothDevice d = adapter.getRemoteDevice(addr);
		shadowOf(d).setName(name);
		// Each sighting has an empty scan record.
		cb.onLeScan(d, rssi, new byte[0]);
		idle();
		return d;
	}

	private void scanEndsAndConnectsStrongest() {
		LeScanCallback cb = shadowOf(adapter).getSingleLeScanCallback();
		BluetoothDevice weak = found(cb, A, SCALE, -70), strong = found(cb, B, SCALE, -50);
		// idleFor moves the looper clock 2 s on, which runs the screen's delayed stop.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertEquals(1, shadowOf(strong).getBluetoothGatts().size());
		assertTrue(shadowOf(weak).getBluetoothGatts().isEmpty());
	}

	/** Taps row 1; the service link comes up and its thread writes and subscribes. */
	private BluetoothGatt connectRow() throws InterruptedException {
		open();
		found(menuScan(), A, SCALE, -60);
		// Position 1 is the first device under the header.
		devices().performItemClick(null, 1, 0);
		idle();
		BluetoothGatt gatt = up(shadowOf(adapter.getRemoteDevice(A)).getBluetoothGatts().get(0));
		assertEquals("断开", text(CONNECT));
		// Waits up to about 5 s of real time for the background thread to write the descriptor.
		for (int i = 0; cccd.getValue() == null && i < 250; i++) {
			Thread.sleep(20);
		}
		return gatt;
	}

	/** Taps row 2, then links it over the screen's own GATT path. */
	private BluetoothGatt gattLink() {
		saveSettings();
		open();
		LeScanCallback cb = menuScan();
		found(cb, A, SCALE, -40);
		found(cb, B, SCALE, -60);
		devices().performItemClick(null, 2, 0);
		idle();
		click(CONNECT);
		// get(1) because tapping the row already opened one GATT for B, and the connect button
		// opens a second.
		return up(shadowOf(adapter.getRemoteDevice(B)).getBluetoothGatts().get(1));
	}

	/**
	 * Gives the GATT an fff0 service with a writable fff1 and a notifiable fff4 with its 2902
	 * descriptor, reports it connected, then runs the looper so the screen's callbacks run.
	 */
	private BluetoothGatt up(BluetoothGatt gatt) {
		fff1 = chr("fff1", BluetoothGattCharacteristic.PROPERTY_WRITE);
		fff4 = chr("fff4", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		fff4.addDescriptor(cccd = new BluetoothGattDescriptor(uuid("2902"), 0));
		BluetoothGattService svc = BluetoothGattServiceBuilder.newBuilder().setUuid(uuid("fff0")).build();
		svc.addCharacteristic(fff1);
		svc.addCharacteristic(fff4);
		shadowOf(gatt).addDiscoverableService(svc);
		shadowOf(gatt).allowCharacteristicNotification(fff4);
		shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
		idle();
		return gatt;
	}

	private void notifyFrame(BluetoothGatt gatt) {
		// The same two-digits-per-byte decoding as PACKET checks use in reverse.
		byte[] v = new byte[FRAME.length() / 2];
		for (int i = 0; i < v.length; i++) {
			v[i] = (byte) Integer.parseInt(FRAME.substring(2 * i, 2 * i + 2), 16);
		}
		fff4.setValue(v);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, fff4);
		idle();
	}

	private void assertReadingsDialog() {
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		// Seven readings, in parse order.
		assertEquals(7, items.length);
		assertEquals("体重:66.6Kg", items[0]);
	}

	private ListView devices() {
		return activity.findViewById(R.id.lv_device);
	}

	private ListView data() {
		return activity.findViewById(R.id.lv_data);
	}

	private static int count(ListView list) {
		return list.getAdapter().getCount();
	}

	private static String row(ListView list, int pos) {
		// Builds the row fresh through the adapter, header positions included, and joins each
		// child's text with '|'; every child must be a TextView.
		ViewGroup g = (ViewGroup) list.getAdapter().getView(pos, null, list);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < g.getChildCount(); i++) {
			s.append(((TextView) g.getChildAt(i)).getText()).append('|');
		}
		return s.toString();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void type(int id, String s) {
		((TextView) activity.findViewById(id)).setText(s);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static BluetoothGattCharacteristic chr(String u16, int props) {
		return BluetoothGattCharacteristicBuilder.newBuilder().setUuid(uuid(u16)).setProperties(props).build();
	}

	private static UUID uuid(String u16) {
		return UUID.fromString("0000" + u16 + "-0000-1000-8000-00805f9b34fb");
	}
}
