/*
 * Shows the band's sedentary-reminder settings as a four-row table built from the app's running
 * data, and lets the user change them. createList reads each stored value with its default and
 * rebuilds every row. A tap on a row reaches FunctionSwitchClickListener by row index, which
 * either flips the on/off value or opens chooseValue's wheel dialog. Each change is written to
 * running data first and the table is rebuilt after, so the rows show what is stored. The Sync
 * button checks that a band is bound and that its stored state allows it before opening
 * SetPersonalInfoActivity.
 */
package com.lanratra.ibraceletplus.smartwristband.theme.premier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.wangjie.wheelview.WheelView;

import java.util.Arrays;

/**
 * Sedentary reminder: the band reminds the user to move after Sedentary_Interval minutes without
 * moving, between the hours Sedentary_Start_Hour and Sedentary_End_Hour, while Enable_Sedentary is
 * "true". Values are stored as they are chosen; Sync sends them to the band through
 * SetPersonalInfoActivity (infoType 3).
 */
public class DupSettingAlarmIdleInfoActivity extends Activity {
    UITableView alarmIdle;
    private IBraceletplusSQLiteHelper iBraceletplusHelper;

    /**
     * The stored hour is matched against these strings with indexOf, so values must stay in this
     * form: "9" matches, but "09" would not.
     */
    private static final String[] HOURS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14",
            "15", "16", "17", "18", "19", "20", "21", "22", "23"};
    /**
     * The interval default "60" is one of these items, so the wheel finds it on first use.
     */
    private static final String[] MINUTES = {"30", "60", "90", "120"};

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting_alarm_idle);
        // Each screen instance opens its own helper on "ibraceletplus.db" at version 5; all reads
        // and writes below go through it.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(DupSettingAlarmIdleInfoActivity.this, "ibraceletplus.db", null, 5);

        alarmIdle = (UITableView) findViewById(R.id.alarm_idle);
        // The listener's switch indexes rows by the order createList adds them, so both must
        // change together.
        alarmIdle.setClickListener(new FunctionSwitchClickListener());
        createList();

        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.llSync).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // As the alarms' Sync: only with a bound band that is connected
                BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
                // The state is kept as text in running data; with nothing stored it reads as 0.
                // Non-numeric text would make Integer.valueOf throw.
                int bleState = Integer.valueOf(getData("cur_ble_state", String.valueOf(0)));
                // A null address means no band is bound; states 0 and 1 also stop the sync, so
                // only other state values get through.
                if (bleDeviceItem.getBleDeviceAddress() == null || bleState == 0 || bleState == 1) {
                    new AlertDialog.Builder(DupSettingAlarmIdleInfoActivity.this)
                            .setTitle(R.string.app_info)
                            .setMessage(getResources().getString(R.string.app_device_error_not_available))
                            .setPositiveButton(R.string.action_ok, null).show();
                    return;
                }
                Intent intent = new Intent(DupSettingAlarmIdleInfoActivity.this, SetPersonalInfoActivity.class);
                // Only the values already stored are sent; this screen never talks to the band
                // itself.
                intent.putExtra(SetPersonalInfoActivity.infoTypeKey, SetPersonalInfoActivity.INFO_SEDENTARY);
                startActivity(intent);
            }
        });
    }

    private String getData(String key, String def) {
        return IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, key, def);
    }

    private void createList() {
        // Clearing first keeps rows from piling up, since createList runs again after every
        // change.
        alarmIdle.clear();
        // Boolean.valueOf gives true only for "true" in any case; anything else shows as off.
        boolean enable = Boolean.valueOf(getData("Enable_Sedentary", String.valueOf(false)));
        addRow(R.string.sedentary_reminder, getString(enable ? R.string.setting_on : R.string.setting_off));
        // Hours are stored without minutes, so "9" shows as "9:00".
        addRow(R.string.sedentary_start, getData("Sedentary_Start_Hour", "9") + ":00");
        addRow(R.string.sedentary_end, getData("Sedentary_End_Hour", "18") + ":00");
        // The stored text is parsed to an Integer for the format argument; for example, "90" fills
        // the resource's number with 90.
        addRow(R.string.sedentary_interval, getString(R.string.sedentary_minutes, Integer.valueOf(getData("Sedentary_Interval", "60"))));
        alarmIdle.commit();
    }

    private void addRow(int title, String data) {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = (RelativeLayout) li.inflate(R.layout.setting_function_popup_view, null);
        ((TextView) view.findViewById(R.id.setting_function_title)).setText(title);
        ((TextView) view.findViewById(R.id.tvData)).setText(data);
        alarmIdle.addViewItem(new ViewItem(view));
    }

    /** A wheel of the items; OK stores the chosen one under the key. */
    private void chooseValue(final String key, String def, int title, final String[] items) {
        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mLayoutView = mLayoutInflater.inflate(R.layout.wheel_view, null);
        final WheelView wv = (WheelView) mLayoutView.findViewById(R.id.wheel_view_wv);
        wv.setItems(Arrays.asList(items));
        // A stored value that is not among items gives index -1 here.
        wv.setSeletion(Arrays.asList(items).indexOf(getData(key, def)));
        new AlertDialog.Builder(DupSettingAlarmIdleInfoActivity.this)
                .setView(mLayoutView)
                .setTitle(title)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen item's own string is stored, keeping the form that createList
                        // shows and indexOf finds; the table is rebuilt afterwards.
                        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, key, items[wv.getSeletedIndex()]);
                        createList();
                    }
                })
                .setNegativeButton(R.string.action_cancel, null).show();
    }

    /** Rows: 0 on/off, 1 from, 2 until, 3 minutes without moving. */
    private class FunctionSwitchClickListener implements UITableView.ClickListener {
        @Override
        public void onClick(int index) {
            switch (index) {
                case 0:
                    // Reads the current value and stores its negation; when nothing is stored yet,
                    // the default false makes the first tap store "true".
                    boolean enable = Boolean.valueOf(getData("Enable_Sedentary", String.valueOf(false)));
                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Sedentary", String.valueOf(!enable));
                    createList();
                    break;
                case 1:
                    // Start and end are chosen independently; nothing here keeps the end after the
                    // start.
                    chooseValue("Sedentary_Start_Hour", "9", R.string.sedentary_start, HOURS);
                    break;
                case 2:
                    chooseValue("Sedentary_End_Hour", "18", R.string.sedentary_end, HOURS);
                    break;
                case 3:
                    chooseValue("Sedentary_Interval", "60", R.string.sedentary_interval, MINUTES);
                    break;
                default:
                    break;
            }
        }
    }
}
