/*
 * Settings screen for the start date, period length and cycle length that the calendar and the
 * band reminder use. Every pick is written to running data at once through save, which then
 * redraws the three values with show. The shared helper in BleFragmentActivity is used for all
 * reads and writes. Save only asks the band service to send the reminder and closes the screen.
 */
package com.lanratra.ibraceletplus.smartwristband.newui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.wangjie.wheelview.WheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * The cycle of the female reminder's phases 1 (menstruation), 2 (trying for pregnancy) and
 * 4 (new mother), given as extra "type": the first day of the last period, its length and the
 * cycle length. Picks are stored; Save sends the reminder to the band.
 */
public class MenstruationSetActivity extends Activity implements View.OnClickListener {

	private TextView tvStart, tvLength, tvPeriod;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_menstruation_set);
		// The type only chooses the title; the three values edited are the same keys for every
		// type.
		int type = getIntent().getIntExtra("type", 1);
		((TextView) findViewById(R.id.tvTitle)).setText(type == 2 ? R.string.female_reminder_pregnant
				: type == 4 ? R.string.female_reminder_mummy : R.string.female_reminder_menstruation);
		tvStart = (TextView) findViewById(R.id.tvStart);
		tvLength = (TextView) findViewById(R.id.tvLength);
		tvPeriod = (TextView) findViewById(R.id.tvPeriod);
		findViewById(R.id.llBack).setOnClickListener(this);
		findViewById(R.id.llStart).setOnClickListener(this);
		findViewById(R.id.llLength).setOnClickListener(this);
		findViewById(R.id.llPeriod).setOnClickListener(this);
		findViewById(R.id.llSave).setOnClickListener(this);
		show();
	}

	/**
	 * Re-reads storage rather than caching values, so it always shows what was last written.
	 */
	private void show() {
		tvStart.setText(data("female_reminder_menstruation_start", "2017-11-06"));
		tvLength.setText(data("female_reminder_menstruation_length", "2"));
		tvPeriod.setText(data("female_reminder_menstruation_period", "30"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llBack:
			finish();
			break;
		case R.id.llStart:
			// The stored date is split into year, month and day. DatePicker months are 0-based, so
			// the month is lowered by 1 here and raised by 1 when written back.
			String[] d = data("female_reminder_menstruation_start", "2017-11-06").split("-");
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int day) {
					// Zero-padded, so 2017 and month index 10 with day 6 become "2017-11-06", the
					// yyyy-MM-dd form the calendar parses.
					save("female_reminder_menstruation_start", String.format("%1$04d-%2$02d-%3$02d", year, month + 1, day));
				}
			}, Integer.valueOf(d[0]), Integer.valueOf(d[1]) - 1, Integer.valueOf(d[2])).show();
			break;
		case R.id.llLength:
			// Period length is offered as 2 to 15 days.
			pickDays(R.string.female_reminder_length, "female_reminder_menstruation_length", "2", 2, 15);
			break;
		case R.id.llPeriod:
			// Cycle length is offered as 20 to 60 days.
			pickDays(R.string.female_reminder_period, "female_reminder_menstruation_period", "30", 20, 60);
			break;
		case R.id.llSave:
			sendFemaleReminder(this);
			finish();
			break;
		}
	}

	/**
	 * The wheel lists min to max, so list index = value - min. With min 20 and a stored 30, the
	 * wheel starts at index 10, and OK writes back index + min.
	 */
	private void pickDays(int title, final String key, String def, final int min, int max) {
		List<String> days = new ArrayList<String>();
		for (int i = min; i <= max; i++)
			days.add(String.valueOf(i));
		View view = LayoutInflater.from(this).inflate(R.layout.wheel_view, null);
		final WheelView wv = (WheelView) view.findViewById(R.id.wheel_view_wv);
		wv.setItems(days);
		// The stored value must lie in min..max for this index to fall inside the list.
		wv.setSeletion(Integer.valueOf(data(key, def)) - min);
		new AlertDialog.Builder(this)
				.setView(view)
				.setTitle(title)
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only OK stores the value; Cancel passes no listener, so nothing changes.
						save(key, String.valueOf(wv.getSeletedIndex() + min));
					}
				})
				.setNegativeButton(R.string.action_cancel, null).show();
	}

	/**
	 * Each pick is stored immediately, so leaving by Back still keeps it; only the send to the
	 * band waits for Save.
	 */
	private void save(String key, String value) {
		IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, key, value);
		show();
	}

	private String data(String key, String def) {
		return IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, key, def);
	}

	/** The band gets the reminder's switch, phase and cycle as stored. */
	static void sendFemaleReminder(Activity activity) {
		// The intent carries only the command name under "cmd" and no values. The method is
		// package-visible and static, so PregnancySetActivity uses it too.
		Intent intent = new Intent(activity, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "sendfemalereminder");
		intent.putExtras(bundle);
		activity.startService(intent);
	}
}
