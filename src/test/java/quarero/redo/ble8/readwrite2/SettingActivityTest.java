/*
 * Drives SettingActivity under Robolectric to check three things: it shows values stored through
 * SettingUtil, it writes edited fields and radio choices back through SettingUtil, and it takes
 * the date, scale type and auto mode from dialogs. Each test starts from Statics.reset() and a new
 * SettingUtil. open() then builds a fresh activity, so values meant to be shown must be stored
 * before open(). The helpers find views by id and click them. They confirm a dialog by pressing
 * its positive button and then idling the main looper, so posted work has run before the
 * assertions.
 */
package quarero.redo.ble8.readwrite2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talberel.fitapp.R;
import com.talberel.fitapp.Statics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import quarero.redo.ble8.util.SettingUtil;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	/**
	 * View ids shared by several tests; radio button ids are written inline where they are used.
	 */
	private static final int NUMBER = R.id.et_number, HEIGHT = R.id.et_height,
			AGE = R.id.btn_age, TYPE = R.id.btn_type,
			AUTO = R.id.btn_auto, SAVE = R.id.btn_save;
	private SettingUtil su;
	private SettingActivity a;

	@Before
	public void setUp() throws Exception {
		Statics.reset();
		su = new SettingUtil(RuntimeEnvironment.getApplication());
	}

	@Test
	public void showsStoredSettings() {
		// Everything is stored before open(), so the freshly built activity starts from these
		// values.
		su.setNumber(3);
		su.setSex(1);
		su.setAge("1995-6-7");
		su.setHeight(170);
		su.setLevel(2);
		su.setType(3);
		su.setAuto(true);
		su.setUnit(2);
		open();
		assertEquals("3", text(NUMBER));
		// Sex 1 checks rb_man, and unit 2 is shown as "LB".
		assertTrue(radio(R.id.rb_man).isChecked());
		assertEquals("LB", text(R.id.et_unit));
		assertEquals("1995-6-7", text(AGE));
		assertEquals("170", text(HEIGHT));
		// Stored level 2 checks rb_l3. The save test shows the same offset the other way: checking
		// rb_l2 stores level 1.
		assertTrue(radio(R.id.rb_l3).isChecked());
		// Stored type 3 is shown with this label, and auto true with "是".
		assertEquals("婴儿秤", text(TYPE));
		assertEquals("是", text(AUTO));
	}

	@Test
	public void cancelClosesWithoutResult() {
		open();
		click(R.id.btn_cancel);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	@Test
	public void saveStoresFieldsAndRadioChoicesAndReturnsOk() {
		open();
		((TextView) a.findViewById(NUMBER)).setText("7");
		((TextView) a.findViewById(HEIGHT)).setText("180");
		radio(R.id.rb_man).setChecked(true);
		radio(R.id.rb_l2).setChecked(true);
		click(SAVE);
		assertEquals(7, su.getNumber());
		assertEquals(180, su.getHeight());
		assertEquals(1, su.getSex());
		assertEquals(1, su.getLevel());
		// "isFirstRun" reads as true when absent, so false here proves saving wrote it.
		assertFalse(a.getSharedPreferences("share", 0).getBoolean("isFirstRun", true));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	@Test
	public void dialogChoicesChangeButtonsAndAreSaved() {
		open();
		click(AGE);
		DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// DatePicker months are zero-based, so month 2 becomes the "3" in "2000-3-5". The day and
		// month carry no zero padding.
		date.updateDate(2000, 2, 5);
		confirm(date);
		assertEquals("2000-3-5", text(AGE));
		// Item 1 of the type list is shown as "人体秤" and saved as type 2, one above the item index.
		choose(TYPE, 1);
		assertEquals("人体秤", text(TYPE));
		// Item 0 of the auto list shows "是" and saves getAuto() as true.
		choose(AUTO, 0);
		assertEquals("是", text(AUTO));
		click(SAVE);
		assertEquals("2000-3-5", su.getAgeString());
		assertEquals(2, su.getType());
		assertTrue(su.getAuto());
	}

	@Test
	public void confirmingDialogsWithoutTappingKeepsShownChoice() {
		su.setType(3);
		open();
		click(TYPE);
		// Confirming without picking an item keeps the stored type 3 label.
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("婴儿秤", text(TYPE));
		click(AUTO);
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		// No auto value was stored, so the untouched dialog confirms the "否" label.
		assertEquals("否", text(AUTO));
	}

	@Test
	public void saveWithEmptyNumberStaysOpenAndStoresNothing() {
		open();
		((TextView) a.findViewById(NUMBER)).setText("");
		// With an empty number, save neither finishes the activity nor clears "isFirstRun".
		click(SAVE);
		assertFalse(a.isFinishing());
		assertTrue(a.getSharedPreferences("share", 0).getBoolean("isFirstRun", true));
	}

	private void open() {
		// setup() runs create, start and resume, so views and stored values are in place before
		// any lookup.
		a = Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private void choose(int button, int item) {
		click(button);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Selects the list row the same way a tap would, before the positive button confirms it.
		shadowOf(d).clickOnItem(item);
		confirm(d);
	}

	private void confirm(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the button click posted, such as label updates, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private RadioButton radio(int id) {
		return a.findViewById(id);
	}

	private void click(int id) {
		a.findViewById(id).performClick();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
