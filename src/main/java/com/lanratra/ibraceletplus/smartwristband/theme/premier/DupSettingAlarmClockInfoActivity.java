/*
 * Edits one of four alarms, whose settings live under key names built from alarm_id. createList
 * rebuilds the four rows from storage after each change, and the row order it adds must match the
 * indices the click listener switches on. Every edit is written to running data straight away, and
 * the list is rebuilt to show it.
 */
package com.lanratra.ibraceletplus.smartwristband.theme.premier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;

/**
 * Edits one of the band's four alarms (extra alarm_id 1 to 4): on/off, time, repeat days and
 * smart alarm, stored under the keys DupSettingAlarmsInfoActivity names. The alarms list's Sync
 * sends them to the band.
 */
public class DupSettingAlarmClockInfoActivity extends Activity {
    /**
     * Must be 1 to 4, since title_array is indexed by alarm_id - 1.
     */
    private int alarm_id;
    /**
     * The four rows are added by createList in a fixed order; the click listener relies on that
     * order.
     */
    UITableView alarmClock;
    /**
     * The key stems built in onCreate. For alarm 2 they are "Enable_Alarm_2_Clock", "..._Hour_1",
     * "..._Minute_1", "..._Smart_Alarm_1", and "..._Period_" followed by 1 to 7 for each weekday.
     */
    private String clockEnable;
    private String clockSmart;
    private String clockHour;
    private String clockMinute;
    private String clockPeriod;

    /**
     * A helper this activity creates itself, on "ibraceletplus.db" version 5, rather than the
     * shared one in BleFragmentActivity.
     */
    private IBraceletplusSQLiteHelper iBraceletplusHelper;

    /**
     * Index i maps to period key suffix i + 1.
     */
    private int[] week_array = {R.string.setting_notify_alarm_period_1, R.string.setting_notify_alarm_period_2, R.string.setting_notify_alarm_period_3,
            R.string.setting_notify_alarm_period_4, R.string.setting_notify_alarm_period_5, R.string.setting_notify_alarm_period_6,
            R.string.setting_notify_alarm_period_7};
    private int[] title_array = {R.string.setting_alarm_clock_1, R.string.setting_alarm_clock_2, R.string.setting_alarm_clock_3,
            R.string.setting_alarm_clock_4};

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        alarm_id = getIntent().getIntExtra("alarm_id", 1);
        clockEnable = "Enable_Alarm_" + alarm_id + "_Clock";
        clockHour = clockEnable + "_Hour_1";
        clockMinute = clockEnable + "_Minute_1";
        clockSmart = clockEnable + "_Smart_Alarm_1";
        clockPeriod = clockEnable + "_Period_";

        setContentView(R.layout.activity_setting_alarm_clock);
        // Created before createList, which reads through this helper.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(DupSettingAlarmClockInfoActivity.this, "ibraceletplus.db", null, 5);

        ((TextView) findViewById(R.id.tvTitle)).setText(title_array[alarm_id - 1]);
        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        alarmClock = (UITableView) findViewById(R.id.alarm_clock);
        alarmClock.setClickListener(new FunctionSwitchClickListener());
        createList();
    }

    private String getData(String key, String def) {
        return IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, key, def);
    }

    /**
     * A missing key reads as "false"; Boolean.valueOf is true only for "true", ignoring case.
     */
    private boolean isOn(String key) {
        return Boolean.valueOf(getData(key, String.valueOf(false)));
    }

    private String onOff(String key) {
        return getString(isOn(key) ? R.string.setting_on : R.string.setting_off);
    }

    private void createList() {
        // Clears the old rows first, so repeated calls do not stack duplicates.
        alarmClock.clear();
        // Names of the ticked days, each followed by a space; it is empty when no day is ticked.
        String setPeriod = "";
        for (int i = 0; i < week_array.length; i++) {
            if (isOn(clockPeriod + (i + 1))) {
                setPeriod += getResources().getString(week_array[i]) + " ";
            }
        }
        addRow(R.string.alarm_clock_enable, onOff(clockEnable));
        // Zero-padded, so hour 7 and minute 5 show as "07:05"; with nothing stored it shows
        // "00:00".
        addRow(R.string.alarm_clock_time, String.format("%1$02d:%2$02d", Integer.valueOf(getData(clockHour, "0")), Integer.valueOf(getData(clockMinute, "0"))));
        addRow(R.string.alarm_clock_repeat, setPeriod);
        addRow(R.string.alarm_clock_smart, onOff(clockSmart));
        alarmClock.commit();
    }

    private void addRow(int title, String data) {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = (RelativeLayout) li.inflate(R.layout.setting_function_popup_view, null);
        ((TextView) view.findViewById(R.id.setting_function_title)).setText(title);
        ((TextView) view.findViewById(R.id.tvData)).setText(data);
        alarmClock.addViewItem(new ViewItem(view));
    }

    /** Rows: 0 on/off, 1 time, 2 repeat days, 3 smart alarm. Each change is stored at once. */
    private class FunctionSwitchClickListener implements UITableView.ClickListener {
        @Override
        public void onClick(int index) {
            switch (index) {
                case 0:
                    // Toggles by writing the opposite of the stored value, then rebuilds so the
                    // row shows it.
                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, clockEnable, String.valueOf(!isOn(clockEnable)));
                    createList();
                    break;
                case 1:
                    // The picker starts at the stored time and follows the phone's 12- or 24-hour
                    // setting; hour and minute are written only when it is confirmed.
                    new TimePickerDialog(DupSettingAlarmClockInfoActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, clockHour, String.valueOf(hourOfDay));
                            IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, clockMinute, String.valueOf(minute));
                            createList();
                        }
                    }, Integer.valueOf(getData(clockHour, "0")), Integer.valueOf(getData(clockMinute, "0")),
                            DateFormat.is24HourFormat(DupSettingAlarmClockInfoActivity.this)).show();
                    break;
                case 2:
                    String[] days = new String[week_array.length];
                    // A working copy of the seven flags; ticking only changes this array until OK
                    // is pressed.
                    final boolean[] checked = new boolean[week_array.length];
                    for (int i = 0; i < days.length; i++) {
                        days[i] = getString(week_array[i]);
                        checked[i] = isOn(clockPeriod + (i + 1));
                    }
                    new AlertDialog.Builder(DupSettingAlarmClockInfoActivity.this)
                            .setTitle(R.string.alarm_clock_repeat)
                            .setMultiChoiceItems(days, checked, new DialogInterface.OnMultiChoiceClickListener() {
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    checked[which] = isChecked;
                                }
                            })
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK writes all seven days, so unticked days are stored as
                                    // false too. Cancel leaves storage unchanged.
                                    for (int i = 0; i < checked.length; i++) {
                                        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, clockPeriod + (i + 1), String.valueOf(checked[i]));
                                    }
                                    createList();
                                }
                            })
                            .setNegativeButton(R.string.action_cancel, null).show();
                    break;
                case 3:
                    // Same toggle as row 0, applied to the smart-alarm key.
                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, clockSmart, String.valueOf(!isOn(clockSmart)));
                    createList();
                    break;
                default:
                    break;
            }
        }
    }
}
