/*
 * Shows the progress of sending a settings update to the wristband. On creation it reads the info
 * kind (personal, alarm or sedentary) from the launching intent, registers a receiver for
 * BluetoothLeService broadcasts, shows a "starting" message and asks the service to run the
 * "setpersonalinfo" command. Results come back only as broadcasts. A success or error broadcast
 * replaces the status text and reveals the close control. A BLE state broadcast updates the text,
 * and on reconnect it sends the command again. The receiver registered in init is released in
 * onDestroy, so those two calls must stay paired.
 */
package com.lanratra.ibraceletplus.smartwristband.theme.premier;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;

public class SetPersonalInfoActivity extends Activity {
    private static final String TAG = "SetPersonalInfoActivity";
    private TextView tvState;
    private LinearLayout llClose;
    /**
     * Static and reassigned by initDb on every onCreate, so each new instance of this screen
     * replaces the helper that any other reader of this field sees.
     */
    public static IBraceletplusSQLiteHelper iBraceletplusHelper;
    public static final int INFO_PERSONAL = 1;
    public static final int INFO_ALARM = 2;
    public static final int INFO_SEDENTARY = 3;
    public static final int STATE_START = 1;
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_FAILED = 3;

    /**
     * Stays INFO_PERSONAL when the launching intent has no extras or lacks the infoType key.
     */
    private int infoType = INFO_PERSONAL;
    public static final String infoTypeKey = "infoType";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setpersonalinfo);

        // getExtras returns null when the intent was started without extras, so both checks are
        // needed before reading the key.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey(infoTypeKey)) {
                infoType = bundle.getInt(infoTypeKey);
            }
        }
        init();
    }

    /**
     * Picks a string first by infoType, then by state. For example, infoType 2 with state 3 gives
     * app_set_alarm_info_error. An infoType or state outside the defined constants returns the
     * empty string, which blanks the status text.
     */
    private String getStateDesc(int state) {
        String desc = "";
        switch (infoType) {
        case INFO_PERSONAL:
            if (state == STATE_START) {
                desc = getResources().getString(R.string.app_set_personal_info_starting);
            } else if (state == STATE_SUCCESS) {
                desc = getResources().getString(R.string.app_set_personal_info_success);
            } else if (state == STATE_FAILED) {
                desc = getResources().getString(R.string.app_set_personal_info_error);
            }
            break;
        case INFO_ALARM:
            if (state == STATE_START) {
                desc = getResources().getString(R.string.app_set_alarm_info_starting);
            } else if (state == STATE_SUCCESS) {
                desc = getResources().getString(R.string.app_set_alarm_info_success);
            } else if (state == STATE_FAILED) {
                desc = getResources().getString(R.string.app_set_alarm_info_error);
            }
            break;
        case INFO_SEDENTARY:
            if (state == STATE_START) {
                desc = getResources().getString(R.string.app_set_sedentary_info_starting);
            } else if (state == STATE_SUCCESS) {
                desc = getResources().getString(R.string.app_set_sedentary_info_success);
            } else if (state == STATE_FAILED) {
                desc = getResources().getString(R.string.app_set_sedentary_info_error);
            }
            break;
        default:
            break;
        }
        return desc;
    }

    /**
     * The database helper is created first. The receiver is then registered before setPersonalInfo
     * sends the command, so a result broadcast has a receiver to reach.
     */
    private void init() {
        initDb();

        IntentFilter filter = new IntentFilter();
        filter.addAction("smartwristband.BLESTATECHANGED_BROADCAST");
        filter.addAction("smartwristband.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS");
        filter.addAction("smartwristband.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR");
        filter.addAction("smartwristband.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR");
        filter.addAction("smartwristband.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT");
        registerReceiver(receiver, filter);

        tvState = (TextView) findViewById(R.id.tvState);
        tvState.setText(getStateDesc(STATE_START));
        llClose = (LinearLayout) findViewById(R.id.llClose);
        // Kept hidden until a success or error broadcast arrives, so the user cannot close the
        // screen while the first attempt is still in progress.
        llClose.setVisibility(View.INVISIBLE);
        llClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setPersonalInfo();
        Log.i(TAG, "init finish.");
    }

    /**
     * Passes schema version 5 to the helper. Any other place that opens this database should use
     * the same name and version.
     */
    private void initDb() {
        // Opens (or creates) the app database
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null,
                5);
    }

    /**
     * Reads the stored device from the database and asks the service to connect only when an
     * address is present. A true result means the service start was requested, not that the link
     * is up.
     */
    private boolean connectDevice() {
        BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        if (bleDeviceItem.getBleDeviceAddress() != null) {
            String deviceAddress = bleDeviceItem.getBleDeviceAddress();
            Intent intent = new Intent(this, BluetoothLeService.class);
            Bundle bundle = new Bundle();
            bundle.putString("cmd", "connect");
            bundle.putString("address", deviceAddress);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName result = startService(intent);
            Log.d(TAG, "writeBleCmd result=" + result.toString());
            return true;
        } else {
            return false;
        }
    }

    /**
     * The intent carries only the command name. No settings values are passed from this activity.
     */
    private void setPersonalInfo() {
        Intent intent = new Intent(this, BluetoothLeService.class);
        Bundle bundle = new Bundle();
        bundle.putString("cmd", "setpersonalinfo");
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Maps the service's numeric BLE states to status text. Values other than 2 to 5, including
     * the default 0 from a missing extra, change nothing.
     */
    public void onNotifyBleState(int state) {
        Resources res = getResources();
        switch (state) {
        case 2: // connected
            if (tvState != null) {
                // This text is immediately replaced by the starting message two lines later, so
                // the user sees the starting text while the command is resent.
                tvState.setText(res.getString(R.string.state_connected));
                setPersonalInfo();
                tvState.setText(getStateDesc(STATE_START));
            }
            break;
        case 3: // connection completed
            if (tvState != null) {
                tvState.setText(res.getString(R.string.state_connected_completed));

            }
            break;
        case 4: // connection failed
            if (tvState != null) {
                tvState.setText(res.getString(R.string.state_connected_failed));

            }
            break;
        case 5: // sending data failed
            if (tvState != null) {
                tvState.setText(res.getString(R.string.state_send_data_failed));
            }
            break;
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread. That is what makes the
     * direct view updates here possible.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int state;

            String action = intent.getAction();
            if (action.equals("smartwristband.BLESTATECHANGED_BROADCAST")) {
                state = intent.getIntExtra("state", 0);
                onNotifyBleState(state);
            } else if (action.equals("smartwristband.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS")) {
                // tvState and llClose are set in init before the command is sent, so both are
                // assigned by the time a result broadcast arrives.
                tvState.setText(getStateDesc(STATE_SUCCESS));
                llClose.setVisibility(View.VISIBLE);
            } else if (action.equals("smartwristband.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR")) {
                tvState.setText(getStateDesc(STATE_FAILED));
                llClose.setVisibility(View.VISIBLE);
            } else if (action.equals("smartwristband.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR")) {

            } else if (action.equals("smartwristband.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT")) {

            }
        }
    };

    @Override
    protected void onDestroy() {
        // Matches the registerReceiver call in init. Removing it would leave the receiver
        // registered after the activity is destroyed.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
