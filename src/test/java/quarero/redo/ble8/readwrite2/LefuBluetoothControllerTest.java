/*
 * Exercises LefuBluetoothController under Robolectric through the messages it posts to a
 * main-looper Handler. Each test drives it with shadow Bluetooth objects (a BLE GATT link, LE
 * scans, an RFCOMM socket), then checks the recorded message codes, bundles and written bytes.
 * setUp resets statics first, so getInstance builds a fresh controller with this test's handler,
 * scan callback and command supplier. Work done on background threads is awaited with waitFor,
 * which also runs the main looper between checks.
 */
package quarero.redo.ble8.readwrite2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lefuc.es.ble.BluetoothLeService;
import com.talberel.fitapp.Statics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.BluetoothGattCharacteristicBuilder;
import org.robolectric.shadows.BluetoothGattServiceBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LefuBluetoothControllerTest {
	// 0xcf: weight 0x029a, fat 0x00cd, bone 0x1e, muscle 0x0190, visceral 8, water 0x0280, BMR 0x05dc;
	// bone is 3.0 kg of 66.6 kg, and the low bytes 0x9a, 0xcd, 0x80, 0xdc only read right masked.
	private static final String FRAME = "cf1119aa029a00cd1e019008028005dc";
	/**
	 * What parse should return for FRAME, in the order it returns them.
	 */
	private static final String[] READINGS = { "体重:66.6Kg", "骨骼:4.5%", "脂肪:20.5%", "肌肉:40%", "水分:64%",
			"内脏脂肪:8", "BMR:1500kcal" };
	private static final String ADDR = "11:22:33:44:55:66";

	/**
	 * Copies of each handled message in arrival order; Message.obtain(m) copies because the looper
	 * recycles the original after dispatch.
	 */
	private final List<Message> msgs = new ArrayList<>();
	/**
	 * Does nothing; startScan must register this very object with the adapter.
	 */
	private final BluetoothAdapter.LeScanCallback leScan = (d, r, s) -> {};
	private Application app;
	private BluetoothAdapter adapter;
	private LefuBluetoothController c;

	@Before
	public void setUp() throws Exception {
		Statics.reset();
		app = RuntimeEnvironment.getApplication();
		adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		Handler h = new Handler(Looper.getMainLooper(), m -> msgs.add(Message.obtain(m)));
		// The supplier gives the text bindToDevice writes to the socket; the bind test expects it
		// as the bytes fd 01 02.
		c = LefuBluetoothController.getInstance(app, h, leScan, () -> "FD 01 02");
		c.init(adapter);
		c.setSupportBle(true);
		c.onResume();
	}

	@Test
	public void bleConnectSendsCommandEnablesNotifyPostsFrameAndPowersOff() throws Exception {
		BluetoothDevice scale = adapter.getRemoteDevice(ADDR);
		// Binding resolves to a live BluetoothLeService binder, so the controller's service
		// connection gets a real service.
		bindLeService();
		c.connectBluetoothDevice(scale);
		idle();
		// The first GATT the shadow device recorded is the one the controller opened.
		BluetoothGatt gatt = shadowOf(scale).getBluetoothGatts().get(0);
		BluetoothGattCharacteristic fff4 = chr("fff4", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		fff4.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
		// The fff0 service with a writable fff1 and a notifiable fff4 carrying a 2902 descriptor
		// is in place before the connection is reported.
		BluetoothGattService svc = BluetoothGattServiceBuilder.newBuilder().setUuid(uuid("fff0")).build();
		svc.addCharacteristic(chr("fff1", BluetoothGattCharacteristic.PROPERTY_WRITE));
		svc.addCharacteristic(fff4);
		shadowOf(gatt).addDiscoverableService(svc);
		shadowOf(gatt).allowCharacteristicNotification(fff4);
		shadowOf(gatt).notifyConnection(ADDR);

		// Message 51 carries the connected device.
		assertEquals(scale, await(51).obj);
		// The command comes from a background thread, so it is polled for rather than checked at
		// once.
		waitFor(() -> shadowOf(gatt).getLatestWrittenBytes() != null);
		assertArrayEquals(bytes("fe030100aa1901b0"), shadowOf(gatt).getLatestWrittenBytes());
		// the 2902 descriptor write follows 500 ms later
		waitFor(() -> shadowOf(gatt).getLatestWrittenBytes().length == 2);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

		// powerOff writes before returning, so its bytes are checked at once; message 60 is
		// awaited afterwards.
		c.powerOff();
		assertArrayEquals(bytes("fd35000000000035"), shadowOf(gatt).getLatestWrittenBytes());
		await(60);

		fff4.setValue(bytes(FRAME));
		// Calls the GATT callback directly, as an incoming notification would.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, fff4);
		// Message 52 carries a BleReceiveData with the raw hex in receive.content and the parsed
		// readings in rec.
		BleReceiveData data = (BleReceiveData) await(52).obj;
		assertEquals(FRAME, data.receive.content);
		assertArrayEquals(READINGS, data.rec);
	}

	@Test
	public void scanLeDevicePostsStartEachResultAndStop() {
		c.scanLeDevice(true);
		BluetoothAdapter.LeScanCallback cb = shadowOf(adapter).getSingleLeScanCallback();
		cb.onLeScan(adapter.getRemoteDevice("11:22:33:44:55:77"), -70, new byte[] { 1 });
		cb.onLeScan(adapter.getRemoteDevice(ADDR), -60, new byte[] { 2, 1, 6 });
		c.scanLeDevice(false);
		idle();
		// 57 when the scan starts, 59 once per result, 58 when it stops; index 2 is the second
		// result, from ADDR.
		assertEquals(List.of(57, 59, 59, 58), whats());
		Bundle b = msgs.get(2).getData();
		assertEquals(ADDR, ((BluetoothDevice) b.getParcelable("device")).getAddress());
		assertEquals(-60, b.getInt("rssi"));
		assertArrayEquals(new byte[] { 2, 1, 6 }, b.getByteArray("scanRecord"));
		// Stopping unregisters the controller's own scan callback.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void startScanHandsLeResultsToCallerAndStopScanPosts58() {
		c.startScan();
		// startScan registers the caller's callback itself, not one of the controller's own.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().contains(leScan));
		// stopScan is called with null here.
		c.stopScan(null);
		idle();
		assertEquals(List.of(57, 58), whats());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void gattDisconnectUnbindsOnceSoPowerOffDoesNotUnbindAgain() {
		// as on Android, unbinding does not call onServiceDisconnected
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		bindLeService();
		c.connectBluetoothDevice(adapter.getRemoteDevice(ADDR));
		idle();
		// The controller's receiver should react to this disconnect action; setPackage keeps the
		// broadcast inside this app.
		app.sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED").setPackage(app.getPackageName()));
		idle();
		c.powerOff();
		// One unbind in total: the disconnect already unbound, and powerOff must not unbind that
		// connection again.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void onPauseStopsGattEventsAndIsSafeWhenNothingRegistered() {
		// Called with nothing connected; the second call comes after a connection.
		c.onPause();
		bindLeService();
		c.connectBluetoothDevice(adapter.getRemoteDevice(ADDR));
		idle();
		c.onPause();
		app.sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED").setPackage(app.getPackageName()));
		idle();
		// No message at all: connecting posts none before the link is reported, and the disconnect
		// after onPause is not handled.
		assertTrue(msgs.isEmpty());
	}

	@Test
	public void bindToDeviceSendsCommandPostsNewFramesDropsRepeatsAndReportsDrop() throws Exception {
		BluetoothDevice dev = adapter.getRemoteDevice(ADDR);
		c.bindToDevice(dev);
		// Message 55 reports the bind and carries the device.
		assertEquals(dev, await(55).obj);
		// The shadow device hands back the same socket the controller got, so the test can read
		// its writes and feed it input.
		BluetoothSocket socket = dev.createRfcommSocketToServiceRecord(UUID.randomUUID());
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		waitFor(() -> available(sink) == 3);
		byte[] command = new byte[3];
		sink.read(command);
		assertArrayEquals(bytes("fd0102"), command);
		OutputStream feed = shadowOf(socket).getInputStreamFeeder();
		feed.write(bytes(FRAME));
		feed.flush();
		await(52);
		// The same frame sent again is a repeat, and the list checked below holds it once.
		feed.write(bytes(FRAME));
		feed.flush();
		InputStream in = socket.getInputStream();
		// Waits until the controller has consumed the repeat, so the next bytes are read on their
		// own.
		waitFor(() -> available(in) == 0);
		// the last frame comes from a thread that then ends, so the next read fails
		Thread last = new Thread(() -> {
			try {
				feed.write(bytes("fd31000000000031"));
				feed.flush();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		last.start();
		last.join();
		// Message 54 reports the dropped link and carries no object.
		assertNull(await(54).obj);
		List<String> frames = new ArrayList<>();
		for (Message m : msgs) {
			// The fd31 frame is still posted, although parse returns null for it as the last test
			// shows; the repeated FRAME is not.
			if (m.what == 52 && m.obj != null) {
				frames.add(((BleReceiveData) m.obj).receive.content);
			}
		}
		assertEquals(List.of(FRAME, "fd31000000000031"), frames);
	}

	@Test
	public void rebindKeepsNewLinkWhenOldLinkEnds() throws Exception {
		BluetoothDevice dev = adapter.getRemoteDevice(ADDR);
		// Threads alive before the bind, so the new ConnectedThread can be told apart.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		c.bindToDevice(dev);
		Thread old = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getClass().getName().endsWith("$ConnectedThread")).findFirst().get();
		BluetoothSocket first = dev.createRfcommSocketToServiceRecord(UUID.randomUUID());
		// a real device hands out a new socket for each connection
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
		// A second bind to the same device replaces the first link.
		c.bindToDevice(dev);
		BluetoothSocket second = dev.createRfcommSocketToServiceRecord(UUID.randomUUID());
		// the old link's last bytes come from a thread that then ends, so its read fails
		Thread last = new Thread(() -> {
			try {
				shadowOf(first).getInputStreamFeeder().write(1);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		last.start();
		last.join();
		old.join(5000);
		// Also waits for instances of an anonymous class inside ConnectedThread to end, so any
		// late message from the old link is in before the checks.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("$ConnectedThread$1")));
		assertTrue(second.isConnected());
		// Ending the old link must leave the new socket connected and post no 54.
		assertFalse(whats().contains(54));
	}

	/** A device whose socket cannot be made, as with Bluetooth off. */
	@Implements(BluetoothDevice.class)
	public static class NoSocketDevice extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			throw new IOException("Bluetooth is off");
		}
	}

	@Test
	@Config(shadows = NoSocketDevice.class)
	public void socketThatCannotBeMadeReportsBindFailure() {
		c.bindToDevice(adapter.getRemoteDevice(ADDR));
		idle();
		// Only 56, the bind failure, is posted; no 55 comes before it.
		assertEquals(List.of(56), whats());
	}

	@Test
	public void parseScalesWeightByFunctionNumberAndRejectsFd31() {
		String rest = "1119aa1f4000cd1e019008028005dc";
		// Here the raw weight is 0x1f40, that is 8000. cf and ce give 800, cb gives 80 and ca
		// gives 8, so the function byte picks a divisor of 10, 100 or 1000.
		assertEquals("体重:800Kg", c.parse("cf" + rest)[0]);
		assertEquals("体重:800Kg", c.parse("ce" + rest)[0]);
		assertEquals("体重:80Kg", c.parse("cb" + rest)[0]);
		assertEquals("体重:8Kg", c.parse("ca" + rest)[0]);
		assertNull(c.parse("fd31000000000031"));
	}

	private void bindLeService() {
		// Builds a real BluetoothLeService and makes binding to its component return its binder.
		BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				service.onBind(null));
	}

	private int available(InputStream in) {
		try {
			return in.available();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Integer> whats() {
		List<Integer> w = new ArrayList<>();
		for (Message m : msgs) {
			w.add(m.what);
		}
		return w;
	}

	/**
	 * Checks every 20 ms for up to 5 s of real time and runs the main looper each round, so posted
	 * messages reach msgs; it fails the test on timeout.
	 */
	private void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	/**
	 * Returns the first message with that code, waiting for it if needed.
	 */
	private Message await(int what) throws InterruptedException {
		waitFor(() -> whats().contains(what));
		return msgs.get(whats().indexOf(what));
	}

	private static UUID uuid(String u16) {
		return UUID.fromString("0000" + u16 + "-0000-1000-8000-00805f9b34fb");
	}

	private static BluetoothGattCharacteristic chr(String u16, int props) {
		return BluetoothGattCharacteristicBuilder.newBuilder().setUuid(uuid(u16)).setProperties(props).build();
	}

	/**
	 * Two hex digits per byte; values above 7f become negative bytes through the cast.
	 */
	private static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
