/*
 * Drives the wristband settings screen: it shows which features fit the paired band, stores the
 * call and SMS alert switches, and opens the sub-screens for each setting. Each refresh reads the
 * stored device record from the shared SQLite helper, and HiddenOrShow turns that record into view
 * visibility, name, firmware and MAC text. A broadcast receiver registered on the host activity
 * repaints the screen when a firmware version arrives and enables or disables the band-search
 * control as the BLE link state changes. Band search runs through callBand, guarded by the calling
 * flag, with one Handler driving a three-second auto-stop and another cycling the search icon.
 */
package com.lanratra.ibraceletplus.smartwristband.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.newui.AppShowNotificationActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.ConnectDeviceNewActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.ControlThePhoneActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.MoreSettingsActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.CalendarActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.DupSettingAlarmIdleInfoActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.DupSettingAlarmsInfoActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.HtmlContentActivity;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;

import me.imid.view.SwitchButton;

/**
 * Works only inside MainActivity, because onCreateView casts the host activity to it and uses that
 * activity to register broadcasts, send BLE requests and disconnect.
 */
public class SettingFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity, set in onCreateView; the receiver, the dialogs and the BLE commands all go
     * through it.
     */
    private MainActivity mainActivity;
    private LinearLayout control_phone,idle_layout,search_layout,noDevice_layout,
            message_push_layout,title_layout,alarm_layout,calendar_layout,more_settings_layout,phone_layout;
    private SwitchButton phone_SwitchButton,sms_SwitchButton;
    private ImageView btCallBand;
    private TextView name_text,fw_text,mac_text,delete_or_add_device_text;
    /**
     * Fallback firmware value for getdeviceVersion when no version is stored under the device's
     * key.
     */
    private String deviceVersion = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initview must run before HiddenOrShow, because HiddenOrShow writes to the view fields
        // that initview fills in.
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);

        mainActivity = (MainActivity) getActivity();
        initview(rootView);
        HiddenOrShow();

        IntentFilter filter = new IntentFilter();
        filter.addAction("smartwristband.ACTION_NOTIFY_GET_DEVICEVERSION");//获取设备固件版本应答
        filter.addAction("smartwristband.ACTION_NOTIFY_BLE_CLEAR_DATA_SUCCESS");
        filter.addAction("smartwristband.BLESTATECHANGED_BROADCAST");//ble状态
        // Registered on the activity rather than the fragment, so it must be undone in onDestroy
        // with the same activity and receiver object.
        mainActivity.registerReceiver(receiver, filter);
        return rootView;
    }


    /**
     * Attaches click handling for every row that onClick switches on, keeps the views HiddenOrShow
     * and the search code change, then loads the switch states.
     */
    private void initview(View rootView) {
        rootView.findViewById(R.id.idle_layout).setOnClickListener(this);
        rootView.findViewById(R.id.alarm_layout).setOnClickListener(this);
        rootView.findViewById(R.id.calendar_layout).setOnClickListener(this);
        rootView.findViewById(R.id.user_manual_layout).setOnClickListener(this);
        rootView.findViewById(R.id.more_settings_layout).setOnClickListener(this);
        rootView.findViewById(R.id.delete_device_layout).setOnClickListener(this);

        phone_SwitchButton = rootView.findViewById(R.id.phone_SwitchButton);
        sms_SwitchButton = rootView.findViewById(R.id.sms_SwitchButton);
        name_text = rootView.findViewById(R.id.name_text);
        fw_text = rootView.findViewById(R.id.fw_text);
        mac_text = rootView.findViewById(R.id.mac_text);
        delete_or_add_device_text = rootView.findViewById(R.id.delete_or_add_device_text);
        btCallBand = rootView.findViewById(R.id.btCallBand);
        btCallBand.setOnClickListener(this);
        control_phone = rootView.findViewById(R.id.control_phone);
        search_layout = rootView.findViewById(R.id.search_layout);
        message_push_layout = rootView.findViewById(R.id.message_push_layout);
        more_settings_layout = rootView.findViewById(R.id.more_settings_layout);
        title_layout = rootView.findViewById(R.id.title_layout);
        noDevice_layout = rootView.findViewById(R.id.noDevice_layout);
        idle_layout = rootView.findViewById(R.id.idle_layout);
        alarm_layout = rootView.findViewById(R.id.alarm_layout);
        calendar_layout = rootView.findViewById(R.id.calendar_layout);
        phone_layout = rootView.findViewById(R.id.phone_layout);

        // These three rows are looked up into fields because HiddenOrShow and onNotifyBleState
        // change their visibility or clickability later.
        control_phone.setOnClickListener(this);
        message_push_layout.setOnClickListener(this);
        search_layout.setOnClickListener(this);
        initdefault();
    }

    /**
     * Each switch is set from storage before its listener is attached, so filling in the stored
     * value does not write it straight back.
     */
    private void initdefault() {
        // The default is "true", so with nothing stored the switch starts on; Boolean.valueOf
        // gives true only for the text "true" in any case, so any other stored text shows as off.
        phone_SwitchButton.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Enable_New_Call", String.valueOf(true))));//来电
        phone_SwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle writes through at once, so the stored flag always follows the
                // switch.
                IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Enable_New_Call", String.valueOf(isChecked));
            }
        });

        sms_SwitchButton.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Enable_New_Sms", String.valueOf(true))));//短信
        sms_SwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Enable_New_Sms", String.valueOf(isChecked));
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Device info is read fresh on every click, so the checks below follow whatever was last
        // saved, for example just after the device was deleted.
        Intent intent = new Intent();
        BleDeviceItem ble = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
        // Despite its name, deviceAddress holds the stored device name; null means no band is
        // paired, and the rows below use that to choose between opening a screen and showing a
        // message.
        String deviceAddress = ble.getBleDeviceName();
        switch (v.getId()) {
            case R.id.control_phone:// 控制手机
                intent.setClass(mainActivity, ControlThePhoneActivity.class);
                // Request code 102 makes onActivityResult refresh this screen and the activity's
                // settings when the child screen closes.
                startActivityForResult(intent, 102);
                break;
            case R.id.idle_layout:// 久坐提醒
                intent.setClass(mainActivity, DupSettingAlarmIdleInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.btCallBand:
            case R.id.search_layout:// 寻找手环
                // The same handler serves the icon and the row. It toggles the search state, and
                // when a search starts it toggles it again after 3000 ms, so a started search ends
                // by itself after three seconds.
                callBandHandler.removeCallbacks(callBandRunnable);
                // callBand acts only when its argument differs from calling, so passing !calling
                // always flips the state, and calling is read again afterwards to see whether a
                // search has just started.
                callBand(!calling);
                if (calling) {
                    callBandHandler.postDelayed(callBandRunnable, 3000);
                }
                break;
            case R.id.message_push_layout:// 消息推送
                intent.setClass(mainActivity, AppShowNotificationActivity.class);
                startActivityForResult(intent, 102);
                break;
            case R.id.alarm_layout:// 闹钟提醒
                intent.setClass(mainActivity, DupSettingAlarmsInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.calendar_layout:// 日历提醒
                intent.setClass(mainActivity, CalendarActivity.class);
                startActivity(intent);
                break;

            case R.id.more_settings_layout:// 更多设置
                // More settings need a paired band; without one the user gets a long "device
                // disconnected" message instead.
                if (deviceAddress != null) {
                    intent.setClass(mainActivity, MoreSettingsActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.app_device_disconnected, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.delete_device_layout:// 删除或添加设备
                // With a band paired this row deletes it after a confirmation; with none it opens
                // the pairing screen, which is why HiddenOrShow swaps this row's label.
                if (deviceAddress != null) {
                    new AlertDialog.Builder(mainActivity)
                            .setMessage(getResources().getString(R.string.delete_device_Dialog))
                            .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                // Confirm wipes the stored device record, drops the BLE link,
                                // clears the activity's device info, then repaints so the
                                // no-device layout shows, and finally sets the first-start flag on
                                // MainActivity.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    IBraceletplusSQLiteHelper.deleteDeviceInfoData(MainActivity.iBraceletplusHelper, "");
                                    mainActivity.disconnect(true);
                                    mainActivity.setDeviceInfo("","");
                                    HiddenOrShow();
                                    MainActivity.FirstStartAppByDevice = true;
                                }
                            })
                            .show();
                } else {
                    intent.setClass(mainActivity, ConnectDeviceNewActivity.class);
                    startActivityForResult(intent, 102);
                }
                break;
            case R.id.user_manual_layout:
                // The user manual opens only with a paired band; type 0 and the title go to the
                // HTML screen as extras.
                if (deviceAddress != null) {
                    Intent userGuide = new Intent(mainActivity, HtmlContentActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("title_name", getResources().getString(R.string.user_manual));
                    bundle.putInt("type", 0);
                    userGuide.putExtras(bundle);
                    startActivity(userGuide);
                } else {
                    Toast.makeText(mainActivity, getResources().getString(R.string.app_device_disconnected), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 重置本地用户资料
     */
    public void resetLocalUserInfo() {
        IBraceletplusSQLiteHelper.delRunningData(MainActivity.iBraceletplusHelper, "passport");
        IBraceletplusSQLiteHelper.delRunningData(MainActivity.iBraceletplusHelper, "userid");
        IBraceletplusSQLiteHelper.delRunningData(MainActivity.iBraceletplusHelper, "username");
        IBraceletplusSQLiteHelper.delRunningData(MainActivity.iBraceletplusHelper, "nickname");
        IBraceletplusSQLiteHelper.delRunningData(MainActivity.iBraceletplusHelper, "Gender");
        IBraceletplusSQLiteHelper.delRunningData(MainActivity.iBraceletplusHelper, "Height");
        IBraceletplusSQLiteHelper.delRunningData(MainActivity.iBraceletplusHelper, "Weight");
        IBraceletplusSQLiteHelper.delRunningData(MainActivity.iBraceletplusHelper, "StepStride");
        IBraceletplusSQLiteHelper.delRunningData(MainActivity.iBraceletplusHelper, "Birthday");
        IBraceletplusSQLiteHelper.delRunningData(MainActivity.iBraceletplusHelper, "update_userinfo_state");
        // 删除sd头像
        String path = SysUtils.createSDCardDir("/smartwristband/imgs");
        // An empty path means the image folder could not be set up, so deleting the image is
        // skipped.
        if (path.length() != 0) {
            SysUtils.deleteFile(path+"/headimg.jpg");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 102, used by the screens opened from this fragment, triggers a
        // refresh; other results are ignored.
        switch (requestCode) {
            case 102:// 从子界面返回后刷新
                HiddenOrShow();
                mainActivity.initSettings();
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the firmware version stored for the current band under a key made from its MAC
     * without colons, e.g. address AA:BB:CC:DD:EE:FF gives key device_fw_AABBCCDDEEFF; with a null
     * address the key is just device_fw_, and a missing entry returns deviceVersion.
     */
    public String getdeviceVersion(){
        String temp = "";
        BleDeviceItem ble = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
        String deviceAddress = ble.getBleDeviceAddress();
        if (deviceAddress != null) {
            temp = deviceAddress.replaceAll(":", "");
        }
        String deviceVersionTemp = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "device_fw_" + temp, deviceVersion);
        return deviceVersionTemp;
    }
    /**
     * Sets every row to the no-device defaults first, then overrides them only when a band name is
     * stored, so the screen is fully reset on each call, including after a delete.
     */
    private void HiddenOrShow() {
        BleDeviceItem ble = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
        String deviceAddress = ble.getBleDeviceName();

        String deviceVersionTemp = getdeviceVersion();
        // The stored version is a hex string; it is decoded to text before its length and parts
        // are checked below.
        deviceVersionTemp = SysUtils.hexStr2Str(deviceVersionTemp);

        //先设置默认显示状态
        control_phone.setVisibility(View.VISIBLE);
        search_layout.setVisibility(View.VISIBLE);
        message_push_layout.setVisibility(View.GONE);
        idle_layout.setVisibility(View.GONE);
        calendar_layout.setVisibility(View.GONE);
        alarm_layout.setVisibility(View.VISIBLE);
        phone_layout.setVisibility(View.VISIBLE);
        more_settings_layout.setVisibility(View.VISIBLE);

        // Search starts disabled and is re-enabled below only when a band is paired; after that
        // onNotifyBleState keeps it in step with the link state.
        btCallBand.setImageResource(R.drawable.searchband_disable);
        btCallBand.setClickable(false);
        search_layout.setClickable(false);

        if (deviceAddress != null) {
            control_phone.setVisibility(View.VISIBLE);
            search_layout.setVisibility(View.VISIBLE);
            message_push_layout.setVisibility(View.VISIBLE);
            idle_layout.setVisibility(View.VISIBLE);
            calendar_layout.setVisibility(View.VISIBLE);
            alarm_layout.setVisibility(View.VISIBLE);
            phone_layout.setVisibility(View.VISIBLE);
            more_settings_layout.setVisibility(View.VISIBLE);

            title_layout.setVisibility(View.VISIBLE);
            noDevice_layout.setVisibility(View.GONE);

            // Needs an address with at least six colon-separated parts, because the last two are
            // used as a name suffix.
            String[] s = ble.getBleDeviceAddress().split(":");
            // A name without "(" gets the last two MAC octets appended, e.g. name Band with
            // address AA:BB:CC:DD:EE:FF shows as Band(EEFF); a name that already contains "(" is
            // shown unchanged.
            if (!ble.getBleDeviceName().contains("(")) {
                name_text.setText(deviceAddress + "(" + s[4] + s[5] + ")");
            } else {
                name_text.setText(deviceAddress);
            }

            // Only a decoded version exactly 12 characters long is split: characters 4 to 7 are a
            // vendor tag and 8 to 11 the version number, e.g. abcdWXYZ1234 gives tag WXYZ and
            // version 1234; any other length shows just the label.
            if (deviceVersionTemp.length() == 12) {
                String sIcVendorName = deviceVersionTemp.substring(4, 8);

                // The plain label plus version is set first, and the tag checks below replace it
                // with a labelled variant only for the three tags they compare, ignoring case.
                fw_text.setText(getResources().getString(R.string.firmware_version) + deviceVersionTemp.substring(8, 12));
                if (sIcVendorName.equalsIgnoreCase("S1A_")) {
                    fw_text.setText(getResources().getString(R.string.firmware_version) + "GULAKI " + deviceVersionTemp.substring(8, 12));
                } else if (sIcVendorName.equalsIgnoreCase("S3D_") ||
                        sIcVendorName.equalsIgnoreCase("S3+D")) {
                    fw_text.setText(getResources().getString(R.string.firmware_version) + "WOWGO " + deviceVersionTemp.substring(8, 12));
                }
            } else {
                fw_text.setText("" + getResources().getString(R.string.firmware_version));
            }
            mac_text.setText(getResources().getString(R.string.my_device_mac) + ":" + ble.getBleDeviceAddress());

            delete_or_add_device_text.setText(getResources().getString(R.string.delete_device));

            btCallBand.setImageResource(R.drawable.searchband);
            btCallBand.setClickable(true);
            search_layout.setClickable(true);

            if (deviceAddress != null) {
                // Bands whose name matches "power watch" hide idle alerts, message push and phone
                // control, overriding the visible state set above.
                if (SysUtils.isDeviceName(deviceAddress, "power watch")) {// power watch 隐藏这些功能
                    idle_layout.setVisibility(View.GONE);
                    message_push_layout.setVisibility(View.GONE);
                    control_phone.setVisibility(View.GONE);
                }
            }
        } else {
            // No band: the device header is hidden, the empty-state panel is shown, and the delete
            // row reads as "add a new band".
            title_layout.setVisibility(View.GONE);
            noDevice_layout.setVisibility(View.VISIBLE);
            delete_or_add_device_text.setText(getResources().getString(R.string.setting_new_band));
        }

    }

    /**
     * Acts on two actions: a firmware-version notice repaints the whole screen, and a BLE state
     * change only updates the search control.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("smartwristband.ACTION_NOTIFY_GET_DEVICEVERSION")) {
                HiddenOrShow();
            } else if (action.equals("smartwristband.BLESTATECHANGED_BROADCAST")) {
                // A missing state extra reads as 0, which onNotifyBleState treats as disabled.
                int state = intent.getIntExtra("state", 0);
                onNotifyBleState(state);
            }
        }
    };

    /**
     * Enables the search icon and row only for state 2; states 0, 1, 3, 4 and 5 disable them and
     * show the disabled icon, and any other value leaves them unchanged.
     */
    public void onNotifyBleState(int value) {
        // The receiver can fire before initview has run, so this returns early while the icon view
        // is not yet set up.
        if (btCallBand == null) return;
        // 仅状态 2 时允许寻找手环
        switch (value) {
            case 0:
                btCallBand.setClickable(false);
                search_layout.setClickable(false);
                btCallBand.setImageResource(R.drawable.searchband_disable);
                break;
            case 1:
                btCallBand.setClickable(false);
                search_layout.setClickable(false);
                btCallBand.setImageResource(R.drawable.searchband_disable);
                break;
            case 3:
                btCallBand.setClickable(false);
                search_layout.setClickable(false);
                btCallBand.setImageResource(R.drawable.searchband_disable);
                break;
            case 4:
                btCallBand.setClickable(false);
                search_layout.setClickable(false);
                btCallBand.setImageResource(R.drawable.searchband_disable);
                break;
            case 2:
                btCallBand.setClickable(true);
                search_layout.setClickable(true);
                btCallBand.setImageResource(R.drawable.searchband);
                break;
            case 5:
                btCallBand.setClickable(false);
                search_layout.setClickable(false);
                btCallBand.setImageResource(R.drawable.searchband_disable);
                break;
            default:
                break;
        }
    }

    /**
     * Description: 寻找手环与取消寻找
     */
    protected boolean calling = false;

    /**
     * Changes state only when the requested state differs from calling: start sets the flag,
     * starts the icon animation after 200 ms and sends a four-byte command; stop clears the flag,
     * ends the animation, restores the normal icon and sends a four-byte command with different
     * last two bytes.
     */
    private void callBand(boolean call) {
        byte[] cmd = new byte[4];
        cmd[0] = (byte)0xf3;
        cmd[1] = (byte)0x01;
        if (!calling) {
            if (call) {
                cmd[2] = 0x01;
                cmd[3] = 0x01;
                calling = true;
                searchingBandHandle.postDelayed(searchingBand, 200);
                mainActivity.sendBleReq(cmd);
            }
        } else {
            if (!call) {
                cmd[2] = (byte)0xa1;
                cmd[3] = (byte)0xa1;
                calling = false;
                // Clearing every pending message stops the repeating icon runnable, which would
                // otherwise keep posting itself every 200 ms.
                searchingBandHandle.removeCallbacksAndMessages(null);
                btCallBand.setImageResource(R.drawable.searchband);
                mainActivity.sendBleReq(cmd);
            }
        }
    }

    /**
     * Frames for the search animation, shown in order and then starting again from the first.
     */
    private int[] searching_band_icon_set = new int[] {R.drawable.searchband,
            R.drawable.searchband01, R.drawable.searchband02, R.drawable.searchband03};
    private Handler callBandHandler = new Handler();
    /**
     * Posted 3000 ms after a search starts; since calling is then true, its flip sends the stop
     * command.
     */
    Runnable callBandRunnable = new Runnable() {
        @Override
        public void run() {
            callBand(!calling);
        }
    };
    private Handler searchingBandHandle = new Handler();
    /**
     * Shows one frame, moves the index 0, 1, 2, 3, then back to 0, and posts itself again 200 ms
     * later, so one full cycle takes 800 ms; the index lives in the runnable, so a new search
     * resumes at the last frame shown.
     */
    Runnable searchingBand = new Runnable() {
        private int iconIndex = 0;
        @Override
        public void run() {
            btCallBand.setImageResource(searching_band_icon_set[iconIndex]);
            if (iconIndex < searching_band_icon_set.length - 1) {
                iconIndex++;
            } else {
                iconIndex = 0;
            }
            searchingBandHandle.postDelayed(this, 200);
        }
    };

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateView, done on the same activity with the same
        // receiver object.
        mainActivity.unregisterReceiver(receiver);
        super.onDestroy();
    }

}
