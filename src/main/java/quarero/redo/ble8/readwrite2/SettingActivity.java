/*
 * Edits the stored user and scale settings: serial number, sex, level, birth date, height, device
 * type and an auto flag. onCreate finds the widgets, then loads each value from SettingUtil into
 * both the widgets and matching fields. After that, radio buttons and the date and choice dialogs
 * change only those fields. Save parses number and height, marks the first run as done, writes the
 * fields back through SettingUtil and finishes with RESULT_OK, while Cancel finishes without
 * writing. The unit is shown from storage but is never read back or saved.
 */
package quarero.redo.ble8.readwrite2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.talberel.fitapp.R;

import java.util.Calendar;

import quarero.redo.ble8.util.SettingUtil;

public class SettingActivity extends Activity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {

	private EditText etNumber, etUnit,etHeight;
	private RadioGroup radioGroupSex, radioGroupLevel;
	private RadioButton rbMan, rbWoman, rbL1, rbL2, rbL3;
	private Button btnAge, btnType, btnAuto, btnCancel, btnSave;
	/**
	 * Position 0, 1 or 2 stands for type value 1, 2 or 3.
	 */
	private String[] arrayType = new String[] { "脂肪秤", "人体秤", "婴儿秤" };
	private String[] arrayAuto = new String[] { "是", "否" };
	private SettingUtil settingUtil;
	/**
	 * sex is 1 for man and 0 otherwise, level is 0 to 2 for the three level buttons, and type and
	 * unit run from 1 to 3.
	 */
	private int sex, level, number, unit, type,height;
	/**
	 * Birth date as "yyyy-M-d", or empty when none is stored.
	 */
	private String age;
	private boolean auto;
	/**
	 * Hold a dialog's current choice until its confirm button turns it into type or auto.
	 */
	private int typeIndex, autoIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// initData uses every widget, so the views must be found first.
		initView();
		initData();
	}

	void initView() {
		etNumber = (EditText) findViewById(R.id.et_number);
		etUnit = (EditText) findViewById(R.id.et_unit);
		etHeight = (EditText) findViewById(R.id.et_height);
		radioGroupSex = (RadioGroup) findViewById(R.id.rg_sex);
		radioGroupLevel = (RadioGroup) findViewById(R.id.rg_level);
		rbMan = (RadioButton) findViewById(R.id.rb_man);
		rbWoman = (RadioButton) findViewById(R.id.rb_woman);
		rbL1 = (RadioButton) findViewById(R.id.rb_l1);
		rbL2 = (RadioButton) findViewById(R.id.rb_l2);
		rbL3 = (RadioButton) findViewById(R.id.rb_l3);
		btnAge = (Button) findViewById(R.id.btn_age);
		btnType = (Button) findViewById(R.id.btn_type);
		btnAuto = (Button) findViewById(R.id.btn_auto);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnSave = (Button) findViewById(R.id.btn_save);
	}

	void initData() {
		// Listeners are attached before the stored values are checked below, so those setChecked
		// calls can fire onCheckedChanged and reset sex or level from the button chosen.
		radioGroupSex.setOnCheckedChangeListener(this);
		radioGroupLevel.setOnCheckedChangeListener(this);
		btnAge.setOnClickListener(this);
		btnType.setOnClickListener(this);
		btnAuto.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		settingUtil = new SettingUtil(this);

		number = settingUtil.getNumber();
		etNumber.setText(String.valueOf(number));
		sex = settingUtil.getSex();
		if (sex == 1) {
			rbMan.setChecked(true);
			rbWoman.setChecked(false);
		} else {
			rbMan.setChecked(false);
			rbWoman.setChecked(true);
		}
		unit = settingUtil.getUnit();
		String us = "KG";
		// Any unit other than 2 or 3 shows as KG.
		if (unit == 1) {
			us = "KG";
		} else if (unit == 2) {
			us = "LB";
		} else if (unit == 3) {
			us = "ST:LB";
		}
		etUnit.setText(us);
		age = settingUtil.getAgeString();
		btnAge.setText(age);
		height = settingUtil.getHeight();
		etHeight.setText(String.valueOf(height));
		level = settingUtil.getLevel();
		// Stored level 2 checks the third button, 1 the second, and anything else the first.
		if (level == 2) {
			rbL1.setChecked(false);
			rbL2.setChecked(false);
			rbL3.setChecked(true);
		} else if (level == 1) {
			rbL1.setChecked(false);
			rbL3.setChecked(false);
			rbL2.setChecked(true);
		} else {
			rbL3.setChecked(false);
			rbL2.setChecked(false);
			rbL1.setChecked(true);
		}

		type = settingUtil.getType();
		String tp = "脂肪秤";
		// Type 3 and 2 get their own labels, and any other value shows the first label.
		if (type == 3) {
			tp = "婴儿秤";
		} else if (type == 2) {
			tp = "人体秤";
		}

		btnType.setText(tp);
		auto = settingUtil.getAuto();
		btnAuto.setText(auto ? "是" : "否");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_age:
			editAge();
			break;
		case R.id.btn_auto:
			editAuto();
			break;
		case R.id.btn_type:
			editType();
			break;
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_save:
			// Both fields must hold plain integers. Empty or non-numeric text keeps the screen
			// open and stores nothing, not even the first-run flag.
			try {
				number = Integer.parseInt(etNumber.getText().toString().trim());
				height=Integer.parseInt(etHeight.getText().toString().trim());
			} catch (NumberFormatException e) {
				Toast.makeText(this, "请输入编号和身高", Toast.LENGTH_SHORT).show();
				// Leaves the switch, so nothing below runs and the screen stays open.
				break;
			}
			SharedPreferences sharedPreferences = getSharedPreferences(
					"share", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("isFirstRun", false);
			// commit writes synchronously, so the flag is stored before the activity finishes.
			editor.commit();

			settingUtil.setSex(sex);
			settingUtil.setLevel(level);
			settingUtil.setNumber(number);
			settingUtil.setAge(age);
			settingUtil.setHeight(height);
			settingUtil.setType(type);
			settingUtil.setAuto(auto);

			Intent intent = new Intent();
			intent.setClass(this, ScanActivity.class);
			// The result is set before finish so the caller receives RESULT_OK with this intent.
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (group.getId()) {
		case R.id.rg_sex:
			// Any checked id other than the man button, including none, gives 0.
			if (checkedId == R.id.rb_man) {
				sex = 1;
			} else {
				sex = 0;
			}
			break;
		case R.id.rg_level:
			// An id matching none of the three buttons leaves level unchanged.
			if (checkedId == R.id.rb_l1) {
				level = 0;
			} else if (checkedId == R.id.rb_l2) {
				level = 1;
			} else if (checkedId == R.id.rb_l3) {
				level = 2;
			}
			break;
		}
	}

	void editAge() {
		// Today's date is the picker's default when no birth date is stored.
		Calendar c = Calendar.getInstance();
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH);
		int d = c.get(Calendar.DATE);
		if (!age.equals("")) {
			c.get(Calendar.YEAR);
			// Stored age is a birth date in "yyyy-M-d" form
			String[] aStrings = age.split("\\-");
			y = Integer.parseInt(aStrings[0]);
			// DatePickerDialog counts months from 0, so a stored month 3 becomes 2.
			m = Integer.parseInt(aStrings[1]) - 1;
			d = Integer.parseInt(aStrings[2]);
		}

		DatePickerDialog datePickerDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// Adds the month offset back and writes no zero padding, giving the same
						// form that editAge parses. The value stays in memory until Save.
						age = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
						btnAge.setText(age);
					}
				}, y, m, d);
		datePickerDialog.show();
	}

	void editType() {
		int index;
		// Type 1 preselects position 0 and type 2 position 1; any other value preselects position
		// 2.
		if (type == 1) {
			index = 0;
		} else if (type == 2) {
			index = 1;
		} else {
			index = 2;
		}
		typeIndex = index;

		Dialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("设备类型")
				.setSingleChoiceItems(arrayType, index,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Tapping an item only records it, and type changes only on
								// confirm.
								typeIndex = which;
							}
						})
				.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Confirm applies the last item tapped, or the preselected one
								// when none was tapped.
								if (typeIndex == 0) {
									type = 1;
								} else if (typeIndex == 1) {
									type = 2;
								} else if (typeIndex == 2) {
									type = 3;
								}
								// Rebuilds the button label with the same mapping used in
								// initData.
								String tp = "脂肪秤";
								if (type == 3) {
									tp = "婴儿秤";
								} else if (type == 2) {
									tp = "人体秤";
								}
								btnType.setText(tp);
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							// Cancel leaves type and the button label unchanged.
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
		alertDialog.show();
	}

	void editAuto() {
		int index;
		// auto true preselects position 0 (yes), false position 1 (no).
		if (auto) {
			index = 0;
		} else {
			index = 1;
		}
		autoIndex = index;
		Dialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("是否自动")
				.setSingleChoiceItems(arrayAuto, index,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								autoIndex = which;
							}
						})
				.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Position 0 means yes (auto on), and position 1 means no.
								// autoIndex starts at the preselected position like typeIndex.
								if (autoIndex == 0) {
									auto = true;
								} else if (autoIndex == 1) {
									auto = false;
								}
								// The label follows auto, so it shows the yes or no text that was
								// confirmed.
								btnAuto.setText(auto ? "是" : "否");
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							// Cancel leaves auto and its label unchanged.
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
		alertDialog.show();
	}
}
