/*
 * Runs the scan screen under Robolectric to print it rather than to check it. It turns on the BLE
 * feature and the Bluetooth adapter, launches ScanActivity with a launcher intent, then prints the
 * title and walks the content view tree.
 */
package quarero.redo.ble8.readwrite2;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start command (README), not a test: opens the scan screen as the launcher does, on a device
 * with BLE and Bluetooth on, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanScreenStart {
	@Test
	public void start() {
		// Both switches are set before the launch: ScanActivityTest shows that without the feature
		// the screen finishes, and with Bluetooth off it asks to enable it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ScanActivity activity = Robolectric.buildActivity(ScanActivity.class, launch).setup().get();
		System.out.println("== " + activity.getTitle() + " ==");
		print(activity.findViewById(android.R.id.content));
	}

	/**
	 * Walks the tree depth first and prints children in order. EditText is tested first because it
	 * is itself a TextView, so it prints with its hint even when hidden. Other TextViews print
	 * only when shown, and other views print nothing.
	 */
	private static void print(View view) {
		if (view instanceof EditText) {
			EditText edit = (EditText) view;
			System.out.println("[" + edit.getText() + "] (" + edit.getHint() + ")");
		} else if (view instanceof TextView && view.isShown()) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
