/*
 * Lets the user pick how many seconds the band's screen stays on, between 5 and 30, store that
 * value locally and push it to the band. createList shows one row with the stored
 * "Screen_Show_Time", defaulting to 5. Tapping the row opens a wheel dialog whose OK stores the
 * choice and rebuilds the row. The sync button asks BluetoothLeService to run "setparams" and
 * shows a loading dialog. The receiver registered in init closes that dialog on a success or error
 * broadcast and reports the outcome, and onDestroy unregisters it.
 */
package com.lanratra.ibraceletplus.smartwristband.theme.premier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.lanratra.ibraceletplus.smartwristband.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.widget.LoadingDialog;
import com.wangjie.wheelview.WheelView;

import java.util.Arrays;

public class DupSettingScreenShowTimeActivity extends Activity {
    /**
     * Log tag used by writeBleCmd.
     */
    private static final String TAG = "DupSettingScreenShowTimeActivity";
    UITableView functionScreenShowTime;
    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    /**
     * Value text of the single row. It is reassigned on every createList call.
     */
    private TextView tvData;

    // 数据加载
    protected LoadingDialog operatingDialog;

    /**
     * Both branches close the loading dialog the same way and differ only in the message shown.
     * Which actions arrive is set by the filter in init.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("smartwristband.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS")) {
                // With no pending dialog the broadcast is ignored. Setting the field to null makes
                // a repeat broadcast for the same save do nothing.
                if (operatingDialog != null) {
                    operatingDialog.hide();
                    operatingDialog.dismiss();
                    operatingDialog = null;
                    new AlertDialog.Builder(DupSettingScreenShowTimeActivity.this)
                            .setTitle(R.string.app_info)
                            .setMessage(getResources().getString(R.string.action_save_screen_show_time_success))
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
            } else if (action.equals("smartwristband.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR")) {
                if (operatingDialog != null) {
                    operatingDialog.hide();
                    operatingDialog.dismiss();
                    operatingDialog = null;
                    new AlertDialog.Builder(DupSettingScreenShowTimeActivity.this)
                            .setTitle(R.string.app_info)
                            .setMessage(getResources().getString(R.string.action_save_screen_show_time_error))
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_setting_screen_show_time);

        initDb();

        functionScreenShowTime = (UITableView) findViewById(R.id.function_screenshowtime);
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
                // Only the command name goes into the extras; no value from this screen is passed
                // to the service.
                Intent startIntent = new Intent(DupSettingScreenShowTimeActivity.this, BluetoothLeService.class);
                Bundle bundle = new Bundle();
                bundle.putString("cmd", "setparams");
                startIntent.putExtras(bundle);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(startIntent);

                // The dialog is created after startService, and touching outside it does not close
                // it. It stays up until one of the two broadcasts arrives.
                operatingDialog = new LoadingDialog(DupSettingScreenShowTimeActivity.this);
                operatingDialog.setTips(getResources().getString(R.string.action_save_screen_show_time));
                operatingDialog.setCanceledOnTouchOutside(false);
                operatingDialog.show();
            }
        });

        // Registered once the UI is built. This pairs with the unregisterReceiver call in
        // onDestroy.
        init();
    }

    private void init() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("smartwristband.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS");
        intentFilter.addAction("smartwristband.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR");
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps the registration from outliving the activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Sends raw bytes to BluetoothLeService with cmd "send" and logs the ComponentName returned by
     * startService.
     */
    private void writeBleCmd(byte[] params) {
        Intent startIntent = new Intent(DupSettingScreenShowTimeActivity.this, BluetoothLeService.class);
        Bundle bundle = new Bundle();
        bundle.putString("cmd", "send");
        bundle.putByteArray("params", params);
        startIntent.putExtras(bundle);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName result = startService(startIntent);
        Log.d(TAG, "writeBleCmd result=" + result.toString());
    }

    private void initDb() {
        // Uses the same database name and version 5 as the alarm list activity.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(DupSettingScreenShowTimeActivity.this, "ibraceletplus.db", null, 5);
    }

    private void createList() {
        // Clearing first lets the OK handler and onActivityResult rebuild the row without
        // duplicating it.
        functionScreenShowTime.clear();

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        FunctionSwitchClickListener l = new FunctionSwitchClickListener();

        functionScreenShowTime.setClickListener(l);

        RelativeLayout view1 = (RelativeLayout) li.inflate(R.layout.setting_function_popup_view_nonsubtitle, null);
        TextView tvText = (TextView) view1.findViewById(R.id.setting_function_title);
        tvText.setText(getString(R.string.setting_screen_showtime));
        // The value is stored as text. For example, "12" is shown as 12 followed by the tips
        // string, and a missing value shows 5.
        String playTime = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Screen_Show_Time", "5");
        tvData = (TextView) view1.findViewById(R.id.tvData);
        // An empty stored string leaves the value text blank rather than reaching Integer.valueOf,
        // which would throw on "".
        if (playTime.length() > 0) {
            // %1$d needs an integer argument, hence the parse.
            tvData.setText(String.format("%1$d %2$s", Integer.valueOf(playTime), getResources().getString(R.string.setting_screen_showtime_Tips)));
        }
        ViewItem viewItem1 = new ViewItem(view1);
        functionScreenShowTime.addViewItem(viewItem1);

        functionScreenShowTime.commit();
    }

    /**
     * Rebuilds the row only for request code 7 with a non-null result intent.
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
     * The table has one row, so only index 0 is handled.
     */
    private class FunctionSwitchClickListener implements UITableView.ClickListener {
        @Override
        public void onClick(int index) {

            Log.d("FunctionSetting", "item clicked: " + index);

            switch (index) {
                case 0:
                    // wheel entries are the seconds 5..30
                    String[] items = new String[26];
                    // i walks the seconds 5 to 30 while j walks the array slots 0 to 25, so items
                    // holds exactly 26 entries.
                    int j = 0;
                    for (int i = 5; i <= 30; i++) {
                        items[j] = String.valueOf(i);
                        j++;
                    }

                    LayoutInflater mLayoutInflater = (LayoutInflater)DupSettingScreenShowTimeActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View mLayoutView = mLayoutInflater.inflate(R.layout.wheel_view, null);
                    final WheelView wv = (WheelView)mLayoutView.findViewById(R.id.wheel_view_wv);
                    wv.setItems(Arrays.asList(items));
                    // Converts stored seconds to a wheel position by subtracting 5. For example, a
                    // stored 12 selects index 7.
                    wv.setSeletion(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Screen_Show_Time", "5")) - 5);
                    // The listener is empty; the choice is read only when OK is pressed.
                    wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                        @Override
                        public void onSelected(int selectedIndex, String item) {
                        }
                    });
                    // The dialog shows the wheel. Cancel has no listener, so it closes the dialog
                    // without storing anything.
                    new AlertDialog.Builder(DupSettingScreenShowTimeActivity.this)
                            .setView(mLayoutView)
                            .setTitle(getResources().getString(R.string.setting_screen_showtime))
                            .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reverses the offset used when opening the wheel, so index 7
                                    // is saved as 12 seconds.
                                    int seconds = wv.getSeletedIndex() + 5;
                                    // This only stores the value locally. Sending it to the band
                                    // needs the sync button.
                                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Screen_Show_Time", String.valueOf(seconds));
                                    // Rebuilds the row so it shows the new value.
                                    createList();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.action_cancel), null).show();
                    break;
            }
        }
    }
}
