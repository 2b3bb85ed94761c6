/*
 * Lets the user pick the due date, which is stored at once under the due-date key in running data,
 * the same key the calendar reads in pregnancy. Save reuses the menstruation screen's send command
 * to the band and closes the screen.
 */
package com.lanratra.ibraceletplus.smartwristband.newui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;

/**
 * The female reminder's pregnancy phase (3): the due date the home card counts down to. The pick is
 * stored; Save sends the reminder to the band.
 */
public class PregnancySetActivity extends Activity implements View.OnClickListener {

	private TextView tvDueDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pregnancy_set);
		tvDueDate = (TextView) findViewById(R.id.tvDueDate);
		tvDueDate.setText(dueDate());
		findViewById(R.id.llBack).setOnClickListener(this);
		findViewById(R.id.llDueDate).setOnClickListener(this);
		findViewById(R.id.llSave).setOnClickListener(this);
	}

	/**
	 * Reads from storage each time instead of keeping a field, so the label and the picker always
	 * match what was written.
	 */
	private String dueDate() {
		return IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "female_reminder_due_date_start", "2017-11-06");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llBack:
			finish();
			break;
		case R.id.llDueDate:
			// The stored yyyy-MM-dd is split into its parts; the picker's month is 0-based, so 1
			// is subtracted.
			String[] d = dueDate().split("-");
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int day) {
					// Adds 1 back to the month and zero-pads, so the stored string keeps the
					// yyyy-MM-dd form.
					IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "female_reminder_due_date_start",
							String.format("%1$04d-%2$02d-%3$02d", year, month + 1, day));
					// The label is redrawn from storage, not from the picker's arguments.
					tvDueDate.setText(dueDate());
				}
			}, Integer.valueOf(d[0]), Integer.valueOf(d[1]) - 1, Integer.valueOf(d[2])).show();
			break;
		case R.id.llSave:
			// The date is already stored, so Save only triggers the send and closes.
			MenstruationSetActivity.sendFemaleReminder(this);
			finish();
			break;
		}
	}
}
