/*
 * Shows the paired wristband's four alarm rows and opens a per-alarm editor when one is tapped.
 * onCreate maps the incoming alarm_id to the running-data keys for that alarm's enable flag, hour,
 * minute, smart flag and seven weekday flags. It then opens the database helper and builds the
 * list. createList reads those weekday flags and the stored device name, and adds rows only when a
 * device name is stored. The sync button checks the stored device address and connection state,
 * then either shows an error dialog or opens SetPersonalInfoActivity.
 */
package com.lanratra.ibraceletplus.smartwristband.theme.premier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.newui.MainActivity;

public class DupSettingAlarmsInfoActivity extends Activity {
    /**
     * Read from the "alarm_id" extra in onCreate, with 1 when the extra is absent, and used only
     * there to choose which alarm's keys are loaded.
     */
    private int alarm_id;
    UITableView alarms;
    /**
     * Key names in the running-data store, not the values themselves. They are filled by the
     * switch in onCreate.
     */
    private String clockEnable;
    private String clockSmart;
    private String clockHour;
    private String clockMinute;
    /**
     * One key per weekday. Index i pairs with week_array[i] in createList, so the two arrays must
     * keep the same order and length of seven.
     */
    private String[] clockPeriod = new String[7];

    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    private TextView tvData;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        alarm_id = getIntent().getIntExtra("alarm_id", 1);

        // The cases differ only in the digit inside each key, so alarm_id 3 yields keys such as
        // "Enable_Alarm_3_Clock_Period_1". An id outside 1 to 4 matches no case, so no key is
        // assigned.
        switch (alarm_id) {
            case 1:
                clockEnable = "Enable_Alarm_1_Clock";
                clockHour = "Enable_Alarm_1_Clock_Hour_1";
                clockMinute = "Enable_Alarm_1_Clock_Minute_1";
                clockSmart = "Enable_Alarm_1_Clock_Smart_Alarm_1";

                clockPeriod[0] = "Enable_Alarm_1_Clock_Period_1";
                clockPeriod[1] = "Enable_Alarm_1_Clock_Period_2";
                clockPeriod[2] = "Enable_Alarm_1_Clock_Period_3";
                clockPeriod[3] = "Enable_Alarm_1_Clock_Period_4";
                clockPeriod[4] = "Enable_Alarm_1_Clock_Period_5";
                clockPeriod[5] = "Enable_Alarm_1_Clock_Period_6";
                clockPeriod[6] = "Enable_Alarm_1_Clock_Period_7";
                break;
            case 2:
                clockEnable = "Enable_Alarm_2_Clock";
                clockHour = "Enable_Alarm_2_Clock_Hour_1";
                clockMinute = "Enable_Alarm_2_Clock_Minute_1";
                clockSmart = "Enable_Alarm_2_Clock_Smart_Alarm_1";

                clockPeriod[0] = "Enable_Alarm_2_Clock_Period_1";
                clockPeriod[1] = "Enable_Alarm_2_Clock_Period_2";
                clockPeriod[2] = "Enable_Alarm_2_Clock_Period_3";
                clockPeriod[3] = "Enable_Alarm_2_Clock_Period_4";
                clockPeriod[4] = "Enable_Alarm_2_Clock_Period_5";
                clockPeriod[5] = "Enable_Alarm_2_Clock_Period_6";
                clockPeriod[6] = "Enable_Alarm_2_Clock_Period_7";
                break;
            case 3:
                clockEnable = "Enable_Alarm_3_Clock";
                clockHour = "Enable_Alarm_3_Clock_Hour_1";
                clockMinute = "Enable_Alarm_3_Clock_Minute_1";
                clockSmart = "Enable_Alarm_3_Clock_Smart_Alarm_1";

                clockPeriod[0] = "Enable_Alarm_3_Clock_Period_1";
                clockPeriod[1] = "Enable_Alarm_3_Clock_Period_2";
                clockPeriod[2] = "Enable_Alarm_3_Clock_Period_3";
                clockPeriod[3] = "Enable_Alarm_3_Clock_Period_4";
                clockPeriod[4] = "Enable_Alarm_3_Clock_Period_5";
                clockPeriod[5] = "Enable_Alarm_3_Clock_Period_6";
                clockPeriod[6] = "Enable_Alarm_3_Clock_Period_7";
                break;
            case 4:
                clockEnable = "Enable_Alarm_4_Clock";
                clockHour = "Enable_Alarm_4_Clock_Hour_1";
                clockMinute = "Enable_Alarm_4_Clock_Minute_1";
                clockSmart = "Enable_Alarm_4_Clock_Smart_Alarm_1";

                clockPeriod[0] = "Enable_Alarm_4_Clock_Period_1";
                clockPeriod[1] = "Enable_Alarm_4_Clock_Period_2";
                clockPeriod[2] = "Enable_Alarm_4_Clock_Period_3";
                clockPeriod[3] = "Enable_Alarm_4_Clock_Period_4";
                clockPeriod[4] = "Enable_Alarm_4_Clock_Period_5";
                clockPeriod[5] = "Enable_Alarm_4_Clock_Period_6";
                clockPeriod[6] = "Enable_Alarm_4_Clock_Period_7";
                break;
            default:
                break;
        }

        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_setting_notify_alarms);

        alarms = (UITableView) findViewById(R.id.alarms);

        // initDb has to run before createList, because createList reads the weekday flags and
        // device info through iBraceletplusHelper.
        initDb();

        createList();

        LinearLayout linearLayout1 = (LinearLayout) findViewById(R.id.llBack);
        linearLayout1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.llSync);
        linearLayout2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Device info and state are read through the static helpers on BleFragmentActivity
                // and MainActivity, not through this activity's own helper.
                BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
                // The state is stored as text and parsed here, with "0" used when missing. A
                // non-numeric stored value makes Integer.valueOf throw NumberFormatException.
                int bleState = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));

                // A missing address and states 0 and 1 all count as unavailable. For example, a
                // stored state of "1" shows the dialog and the return skips opening the next
                // screen.
                if (bleDeviceItem.getBleDeviceAddress() == null || bleState == 0 || bleState == 1) {

                    new AlertDialog.Builder(DupSettingAlarmsInfoActivity.this)
                            .setTitle(R.string.app_info)
                            .setMessage(getResources().getString(R.string.app_device_error_not_available))
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                // OK only closes the dialog; nothing else happens.
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                    return;
                }
                // Only reached when an address is stored and the state is neither 0 nor 1.
                Intent intent = new Intent();
                intent.setClass(DupSettingAlarmsInfoActivity.this, SetPersonalInfoActivity.class);
                // 传递参数
                Bundle bundle = new Bundle();
                bundle.putInt("infoType", 2);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    private void initDb() {
        // Each call builds a new helper on "ibraceletplus.db" at schema version 5, the same name
        // and version the screen-time activity uses.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(DupSettingAlarmsInfoActivity.this, "ibraceletplus.db", null, 5);
    }

    private void createList() {
        // Clearing first lets onActivityResult call createList again without doubling the rows.
        alarms.clear();

        int[] week_array = {R.string.setting_notify_alarm_period_1, R.string.setting_notify_alarm_period_2, R.string.setting_notify_alarm_period_3,
                R.string.setting_notify_alarm_period_4, R.string.setting_notify_alarm_period_5, R.string.setting_notify_alarm_period_6,
                R.string.setting_notify_alarm_period_7};
        String setPeriod = "";

        // Builds setPeriod from the flags that read "true". For example, if only indexes 0 and 2
        // are set, setPeriod becomes the period_1 label, a space, the period_3 label and a
        // trailing space. Boolean.valueOf gives false for any text other than "true", ignoring
        // case.
        for (int i = 0; i < clockPeriod.length; i++) {
            boolean isEnable = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, clockPeriod[i], String.valueOf(false)));
            if (isEnable){
                setPeriod += getResources().getString(week_array[i]) + " ";
            }
        }

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        FunctionSwitchClickListener l = new FunctionSwitchClickListener();

        // The listener receives a row's position in insertion order. FunctionSwitchClickListener
        // depends on the rows being added as alarm 1 to 4.
        alarms.setClickListener(l);

        int bleState = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));

        BleDeviceItem deviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        // A null name means no device is stored. In that case no rows are added and commit shows
        // an empty table.
        String deviceName = deviceInfo.getBleDeviceName();

        // Both blocks test the same condition, so either all four rows appear, at indexes 0 to 3,
        // or none do.
        if (deviceName != null) {
            RelativeLayout view1 = (RelativeLayout) li.inflate(R.layout.setting_function_popup_view, null);
            TextView tvText = (TextView) view1.findViewById(R.id.setting_function_title);
            tvText.setText(getString(R.string.setting_alarm_clock_1));
            // tvData is reassigned for every row, so after createList it points at the fourth
            // row's value text. Every value text starts empty.
            tvData = (TextView) view1.findViewById(R.id.tvData);
            tvData.setText("");
            ViewItem viewItem1 = new ViewItem(view1);
            alarms.addViewItem(viewItem1);
        }

        if (deviceName != null) {
            RelativeLayout view2 = (RelativeLayout) li.inflate(R.layout.setting_function_popup_view, null);
            TextView tvText = (TextView) view2.findViewById(R.id.setting_function_title);
            tvText.setText(getString(R.string.setting_alarm_clock_2));
            tvData = (TextView) view2.findViewById(R.id.tvData);
            tvData.setText("");
            ViewItem viewItem2 = new ViewItem(view2);
            alarms.addViewItem(viewItem2);

            RelativeLayout view3 = (RelativeLayout) li.inflate(R.layout.setting_function_popup_view, null);
            TextView tvText2 = (TextView) view3.findViewById(R.id.setting_function_title);
            tvText2.setText(getString(R.string.setting_alarm_clock_3));
            tvData = (TextView) view3.findViewById(R.id.tvData);
            tvData.setText("");
            ViewItem viewItem3 = new ViewItem(view3);
            alarms.addViewItem(viewItem3);

            RelativeLayout view4 = (RelativeLayout) li.inflate(R.layout.setting_function_popup_view, null);
            TextView tvText3 = (TextView) view4.findViewById(R.id.setting_function_title);
            tvText3.setText(getString(R.string.setting_alarm_clock_4));
            tvData = (TextView) view4.findViewById(R.id.tvData);
            tvData.setText("");
            ViewItem viewItem4 = new ViewItem(view4);
            alarms.addViewItem(viewItem4);
        }

        // commit runs after all addViewItem calls so the table renders the rows added above.
        alarms.commit();
    }

    /**
     * Rebuilds the list only for request code 7 with a non-null result intent. A result with no
     * intent returns early.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null) {
            return;
        }
        if (requestCode == 7) {
            createList();
        }
    }

    /**
     * Maps a tapped row to alarm number index + 1 and opens DupSettingAlarmClockInfoActivity with
     * that alarm_id. For example, index 2 sends alarm_id 3.
     */
    private class FunctionSwitchClickListener implements UITableView.ClickListener {
        @Override
        public void onClick(int index) {

            Log.d("FunctionSetting", "item clicked: " + index);

            switch (index) {
                case 0:
                    Intent intent = new Intent();

                    intent.setClass(DupSettingAlarmsInfoActivity.this, DupSettingAlarmClockInfoActivity.class);
                    intent.putExtra("alarm_id", 1);
                    startActivity(intent);
                    break;
                case 1:
                    Intent intent2 = new Intent();
                    intent2.setClass(DupSettingAlarmsInfoActivity.this, DupSettingAlarmClockInfoActivity.class);
                    intent2.putExtra("alarm_id", 2);
                    startActivity(intent2);
                    break;
                case 2:
                    Intent intent3 = new Intent();

                    intent3.setClass(DupSettingAlarmsInfoActivity.this, DupSettingAlarmClockInfoActivity.class);
                    intent3.putExtra("alarm_id", 3);
                    startActivity(intent3);
                    break;
                case 3:
                    Intent intent4 = new Intent();

                    intent4.setClass(DupSettingAlarmsInfoActivity.this, DupSettingAlarmClockInfoActivity.class);
                    intent4.putExtra("alarm_id", 4);
                    startActivity(intent4);
                    break;
                // Indexes other than 0 to 3 do nothing.
                default:

                    break;
            }
        }
    }
}
