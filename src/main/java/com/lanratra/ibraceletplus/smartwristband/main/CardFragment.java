/*
 * Drives a wristband dashboard: one large panel shows the metric whose mode digit leads the queue
 * string, and a grid below holds one summary card for each later digit. setAllData rebuilds the
 * summary strings for all seven modes into saCardData. switchData re-lays out the shared panel
 * views and calls the matching set*Data method to fill them. queue is persisted, trimmed or
 * extended to the modes the connected device's version supports, and reordered by dragging cards
 * over each other or onto the panel. Bluetooth broadcasts, activity results and resume all lead
 * back to setAllData plus switchData; initCommon must set uid, macid, unit, height, stepGoal and
 * mainShowDate before any data method runs.
 */
package com.lanratra.ibraceletplus.smartwristband.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jaeger.library.StatusBarUtil;
import com.lanratra.ibraceletplus.smartwristband.BaseActivity;
import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.NLService;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.SyncDataActivity;
import com.lanratra.ibraceletplus.smartwristband.adapter.SportCardAdapter;
import com.lanratra.ibraceletplus.smartwristband.bean.Bar;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.smartwristband.bean.SportAttr;
import com.lanratra.ibraceletplus.smartwristband.bean.SportHistoryItem;
import com.lanratra.ibraceletplus.smartwristband.bean.heartMaxMinItem;
import com.lanratra.ibraceletplus.smartwristband.newui.FemaleReminderCalendarActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.HtmlContentActivity;
import com.lanratra.ibraceletplus.smartwristband.util.ConvertUtil;
import com.lanratra.ibraceletplus.smartwristband.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband.util.ShareUtil;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import me.imid.view.WalkProgressBar;

/**
 * The host activity is cast to MainActivity in syncData and to BaseActivity in setAllData and
 * setHealthData, so it must be both.
 */
public class CardFragment extends Fragment implements View.OnClickListener {

    private View view;
    /**
     * False between onPause and onResume; while it is false syncData does not open the sync
     * screen.
     */
    private boolean isOnshow = true;
    private GridView gvCard;
    private LinearLayout llData, llValue, llValue1, llValue2, llFemale;
    private RecyclerView rvSport;
    private TextView tvTitle, tvSub, tvValue, tvUnit, tvGoalTitle, tvGoalValue, tvTitle11, tvValue11, tvUnit11, tvTitle12, tvValue12, tvUnit12, tvTitle13, tvValue13, tvUnit13, tvTitle21, tvValue21, tvUnit21, tvTitle22, tvValue22, tvUnit22, tvDragHint, tvTest, tvFemale;
    private ImageView ivLast, ivState, ivShare, iv_close_help, ivFemale;
    private LinearLayout ll_user_help_tip;
    /**
     * The title, icon, unit, background, subtitle and status-bar colour arrays are all indexed by
     * the MODE_* constants. Each must keep exactly seven entries in mode order 0 to 6, so adding a
     * mode means extending every one of them and saCardData.
     */
    private int[] iaCardTitle = {
            R.string.customize_ui_step,//步数(total steps &time)
            R.string.dup_main_chart_sleep,//睡眠(total sleep time)

            R.string.weight,//体重(current weight)
            R.string.premier_slide_menu_moresports,//运动(CALORIE)
            R.string.heart_rate,//心率
            R.string.blood_pressure_title,//血压
            R.string.health_index//体征监测
    };
    private LinearLayout rlValue13;
    private int[] iaCardIcon = {
            R.mipmap.ico_in_step,
            R.mipmap.ico_in_sleep,

            R.mipmap.ico_in_weight,
            R.mipmap.ico_in_kcal,
            R.mipmap.ico_in_haterate,
            R.mipmap.ico_in_blood,
            R.mipmap.ico_in_health_pric
    };
    /**
     * setAllData overwrites entry 2 with the kilogram or pound unit, so this array is shared
     * mutable state that putCard and switchData read later.
     */
    private int[] iaCardUnit = {
            R.string.step_unit,//步数(total steps &time)
            R.string.empty,//睡眠(total sleep time)

            R.string.weight_unit_kg,//体重(current weight)
            R.string.calorie_unit,//运动(CALORIE)
            R.string.heart_history_unit,//心率
            R.string.empty,//血压
            R.string.empty//体征
    };
    /**
     * Drawable shown behind the top panel for each mode; heart and blood share one background.
     */
    private int[] iaCardBack = {
            R.mipmap.bg_in_step_content,
            R.mipmap.bg_in_sleep_content,
            R.mipmap.bg_in_weghit_content,
            R.mipmap.bg_in_kcal_content,
            R.mipmap.bg_in_heart_content,
            R.mipmap.bg_in_heart_content,
            R.mipmap.bg_in_health_pric_content,
    };
    private int[] iaCardSub = {
            R.string.today_step,//步数(total steps &time)
            R.string.daily_sleep,//睡眠(total sleep time)
            R.string.weight,//体重(current weight)
            R.string.moresport_history_the_day_cal,//运动(CALORIE)
            R.string.share_heart,//心率
            R.string.share_heart,//血压
            R.string.empty//体征
    };
    /**
     * switchData passes these to Color.parseColor to tint the status bar for the top mode.
     */
    private String[] iaCardBg = {
            "#ee6234",
            "#1b2870",
            "#75c09c",
            "#f0824d",
            "#ed6b6d",
            "#ed6b6d",
            "#3c7bf6"
    };


    /**
     * One map per grid card, in the same order as queue characters 1 onward, so card index i shows
     * the mode at queue position i + 1.
     */
    private ArrayList<HashMap<String, Object>> alCard = new ArrayList<>();
    private SimpleAdapter simpleAdapter;
    /**
     * Each character is a single mode digit: character 0 is the mode in the top panel and the rest
     * are the grid cards. Parsing one character at a time only works while every mode id is a
     * single digit. Example: "0123" shows steps on top with sleep, weight and sport cards below.
     */
    private String queue = "0123456";
    public static final int MODE_STEP = 0;
    public static final int MODE_SLEEP = 1;
    public static final int MODE_WEIGHT = 2;
    public static final int MODE_SPORT = 3;
    public static final int MODE_HEART = 4;
    public static final int MODE_BLOOD = 5;
    public static final int MODE_HEALTH = 6;
    /**
     * Queue index, not grid index, of the card being dragged; grid child dragPosition - 1 is that
     * card.
     */
    private int dragPosition;
    private WalkProgressBar wpbStep;
    private SportCardAdapter sportCardAdapter;
    /**
     * Rows for the horizontal sport list, each with "tvName" and "tvValue"; setSportData rebuilds
     * them.
     */
    private ArrayList<HashMap<String, String>> alSport = new ArrayList<>();
    /**
     * initQueue first stores the decoded device version here, then only the four-character slice
     * passed to MatchUtil.
     */
    private String version = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_card, container, false);
        initView();
        initData();
        initLayout();
        return view;
    }

    /**
     * Looks up every view in the inflated layout and routes the panel, test button, share button
     * and status icon to this fragment's onClick.
     */
    private void initView() {
        llData = (LinearLayout) view.findViewById(R.id.llData);
        gvCard = (GridView) view.findViewById(R.id.gvCard);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvSub = (TextView) view.findViewById(R.id.tvSub);
        tvValue = (TextView) view.findViewById(R.id.tvValue);
        tvUnit = (TextView) view.findViewById(R.id.tvUnit);
        tvGoalTitle = (TextView) view.findViewById(R.id.tvGoalTitle);
        tvGoalValue = (TextView) view.findViewById(R.id.tvGoalValue);
        tvTitle11 = (TextView) view.findViewById(R.id.tvTitle11);
        tvValue11 = (TextView) view.findViewById(R.id.tvValue11);
        ivLast = (ImageView) view.findViewById(R.id.ivLast);
        tvUnit11 = (TextView) view.findViewById(R.id.tvUnit11);
        tvTitle12 = (TextView) view.findViewById(R.id.tvTitle12);
        tvValue12 = (TextView) view.findViewById(R.id.tvValue12);
        tvUnit12 = (TextView) view.findViewById(R.id.tvUnit12);
        tvTitle13 = (TextView) view.findViewById(R.id.tvTitle13);
        tvValue13 = (TextView) view.findViewById(R.id.tvValue13);
        tvUnit13 = (TextView) view.findViewById(R.id.tvUnit13);
        llValue1 = (LinearLayout) view.findViewById(R.id.llValue1);
        tvTitle21 = (TextView) view.findViewById(R.id.tvTitle21);
        tvValue21 = (TextView) view.findViewById(R.id.tvValue21);
        tvUnit21 = (TextView) view.findViewById(R.id.tvUnit21);
        tvTitle22 = (TextView) view.findViewById(R.id.tvTitle22);
        tvValue22 = (TextView) view.findViewById(R.id.tvValue22);
        tvUnit22 = (TextView) view.findViewById(R.id.tvUnit22);
        llValue2 = (LinearLayout) view.findViewById(R.id.llValue2);
        rlValue13 = (LinearLayout) view.findViewById(R.id.rlValue13);
        tvTest = (TextView) view.findViewById(R.id.tvTest);
        ivState = (ImageView) view.findViewById(R.id.ivState);
        ivState.setOnClickListener(this);
        ivShare = (ImageView) view.findViewById(R.id.ivShare);
        ivShare.setOnClickListener(this);
        tvDragHint = (TextView) view.findViewById(R.id.tvDragHint);
        wpbStep = (WalkProgressBar) view.findViewById(R.id.wpbStep);
        llValue = (LinearLayout) view.findViewById(R.id.llValue);
        llValue.setOnClickListener(this);
        tvTest.setOnClickListener(this);
        srlSync = (SwipeRefreshLayout) view.findViewById(R.id.srlSync);
        rvSport = (RecyclerView) view.findViewById(R.id.rvSport);
        ivFemale = (ImageView) view.findViewById(R.id.ivFemale);
        tvFemale = (TextView) view.findViewById(R.id.tvFemale);
        llFemale = (LinearLayout) view.findViewById(R.id.llFemale);
        ll_user_help_tip = (LinearLayout) view.findViewById(R.id.ll_user_help_tip);
        iv_close_help = (ImageView) view.findViewById(R.id.iv_close_help);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llValue:
                clickMode(Integer.parseInt(queue.substring(0, 1)));
                break;
            case R.id.tvTest:
                // Only heart and blood react to the test button; switchData hides it for every
                // other mode.
                int mode = Integer.parseInt(queue.substring(0, 1));
                switch (mode) {
                    case MODE_HEART:
                        doSensor(1);
                        break;
                    case MODE_BLOOD:
                        doSensor(2);
                        break;
                }
                break;
            case R.id.ivShare:
                // The share screen gets the texts the panel currently displays, not fresh database
                // values. It therefore depends on switchData having filled the views for the same
                // mode.
                Intent intent = new Intent(getActivity(), AppDataShareActivity.class);
                // The date is sent as yyyy-MM-dd through the shared sdf1 formatter.
                intent.putExtra("date", sdf1.format(new Date()));

                mode = Integer.parseInt(String.valueOf(queue.charAt(0)));
                intent.putExtra("type", mode);

                switch (mode) {
                    case MODE_STEP:
                        intent.putExtra("step", tvValue.getText().toString());
                        intent.putExtra("calorie", tvValue21.getText().toString());
                        intent.putExtra("distance", tvValue22.getText().toString());
                        intent.putExtra("unit", tvUnit22.getText().toString());
                        break;
                    case MODE_SLEEP:
                        intent.putExtra("sleep", tvValue.getText().toString());
                        intent.putExtra("deep", tvValue11.getText().toString());
                        intent.putExtra("light", tvValue12.getText().toString());
                        intent.putExtra("wake", tvValue13.getText().toString());
                        break;
                    case MODE_WEIGHT:
                        intent.putExtra("weight", tvValue.getText().toString());
                        intent.putExtra("change", tvValue21.getText().toString());
                        intent.putExtra("state", tvValue22.getText().toString());
                        intent.putExtra("unit", tvUnit.getText().toString());
                        // weightCompare is the raw kilogram difference from setWeightData and
                        // keeps its sign, while the "change" text holds an absolute value.
                        intent.putExtra("compare", weightCompare);
                        break;
                    case MODE_SPORT:
                        intent.putExtra("calorie", tvValue.getText().toString());
                        break;
                    case MODE_HEART:
                        intent.putExtra("ave", tvValue.getText().toString());
                        intent.putExtra("min", tvValue21.getText().toString());
                        intent.putExtra("max", tvValue22.getText().toString());
                        break;
                    case MODE_BLOOD:
                        intent.putExtra("max", tvValue21.getText().toString());
                        intent.putExtra("min", tvValue22.getText().toString());
                        break;
                    case MODE_HEALTH:
                        intent.putExtra("health", tvValue.getText().toString());
                        intent.putExtra("sport", tvValue21.getText().toString());
                        intent.putExtra("sleep", tvValue22.getText().toString());
                        break;
                }
                startActivity(intent);
                break;
        }
    }

    /**
     * Maps a mode to its detail screen. Heart goes through doSensor, so it opens only with a
     * connected band. Weight uses request code 20, so onActivityResult refreshes the data
     * afterwards.
     */
    private void clickMode(int mode) {
        switch (mode) {
            case MODE_STEP:
                Intent intent = new Intent(getActivity(), MainHistoryActivity.class);
                // The MainFragment_MORE_LAYOUT extra chooses the page MainHistoryActivity opens: 1
                // for steps, 2 for sleep and 6 for blood pressure here.
                intent.putExtra(MainFragment.MainFragment_MORE_LAYOUT, 1);
                startActivity(intent);
                break;
            case MODE_SLEEP:
                intent = new Intent(getActivity(), MainHistoryActivity.class);
                intent.putExtra(MainFragment.MainFragment_MORE_LAYOUT, 2);
                startActivity(intent);
                break;
            case MODE_WEIGHT:
                intent = new Intent(getActivity(), WeightDetialActivity.class);
                startActivityForResult(intent, 20);
                break;
            case MODE_SPORT:
                intent = new Intent(getActivity(), CalorieActivity.class);
                startActivity(intent);
                break;
            case MODE_HEART:
                doSensor(1);
                break;
            case MODE_BLOOD:
                intent = new Intent(getActivity(), MainHistoryActivity.class);
                intent.putExtra(MainFragment.MainFragment_MORE_LAYOUT, 6);
                startActivity(intent);
                break;
            case MODE_HEALTH:
                intent = new Intent(getActivity(), HealthActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                setAllData();
                switchData(Integer.parseInt(queue.substring(0, 1)));
                break;
            case 2:
                setAllData();
                // After a blood-pressure measurement the panel switches straight to the blood
                // layout instead of reading the top mode from queue.
                switchData(MODE_BLOOD);
                break;
            case 6:
                setAllData();
                switchData(Integer.parseInt(queue.substring(0, 1)));
                break;
            case 20:
                setAllData();
                switchData(Integer.parseInt(queue.substring(0, 1)));
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isOnshow = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isOnshow = true;
        initCommon();
        initQueue();
        syncAuto();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in initData on the same activity.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    private String TAG = getClass().getSimpleName();
    private SwipeRefreshLayout srlSync;

    /**
     * Reads the last auto-sync time that syncData stores under a key built from user and device.
     * The default "0" makes the first check always due. Example: a sync 11 minutes ago gives
     * 660000 ms, which is above 600000, so syncData runs.
     */
    private void syncAuto() {
        long bootTime = Long.parseLong(IBraceletplusSQLiteHelper.getRunningData(null, String.format("User_%1$s_Mac_%2$s_Last_auto_sync_time", uid, macid), "0"));
        long currTime = System.currentTimeMillis();
        if ((currTime - bootTime) > 10 * 60 * 1000) {
            syncData();
        }
    }

    /**
     * type is both the request code and the extra: 1 opens the heart screen and 2 the
     * blood-pressure screen. The stored connection state must equal
     * BluetoothProfile.STATE_CONNECTED and a device address must exist; otherwise only an error
     * dialog appears.
     */
    private void doSensor(int type) {
        int bleStatus = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));

        String addr = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper).getBleDeviceAddress();
        if (addr != null && bleStatus == BluetoothProfile.STATE_CONNECTED) {
            Intent intent1 = new Intent(getActivity(), HeartActivity.class);
            if (type == 2) {
                intent1 = new Intent(getActivity(), BloodPressureActivity.class);
            }
            intent1.putExtra("type", type);
            startActivityForResult(intent1, type);
        } else {
            new android.app.AlertDialog.Builder(getActivity())
                    .setMessage(getResources().getString(R.string.app_device_error_not_available))
                    .setPositiveButton(R.string.action_ok, null)
                    .show();
        }
    }

    /**
     * Order is required: initCommon sets uid and macid for the queries, and initQueue builds
     * alCard before setAllData indexes into it. The receiver is registered only after the grid
     * maps exist.
     */
    private void initData() {
        initCommon();

        rvSport.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        sportCardAdapter = new SportCardAdapter(getActivity(), alSport);
        rvSport.setAdapter(sportCardAdapter);

        // The stored order is the user's last drag arrangement, and initQueue can still add or
        // remove device-specific modes.
        queue = IBraceletplusSQLiteHelper.getRunningData(null, "MAIN_CARD_QUEUE", "0123456");

        // Binds the card map keys to the item layout's view ids. The extra "mode" key in each map
        // is not bound; only the item click listener reads it.
        simpleAdapter = new SimpleAdapter(getActivity(), alCard, R.layout.item_gridview_card,
                new String[]{"tvTitle", "ivIcon", "tvUnit", "tvData"},
                new int[]{R.id.tvTitle, R.id.ivIcon, R.id.tvUnit, R.id.tvData});
        gvCard.setAdapter(simpleAdapter);
        initQueue();
        setAllData();

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("smartwristband.BLESTATECHANGED_BROADCAST");
        mIntentFilter.addAction("smartwristband.RUNNINGDATA_BROADCAST");
        mIntentFilter.addAction("smartwristband.ACTION_NOTIFY_HEALTH");
        mIntentFilter.addAction("smartwristband.ACTION_NOTIFY_GET_DEVICEVERSION");
        mIntentFilter.addAction("smartwristband.ACTION_NOTIFY_PARAM_FINISH");
        mIntentFilter.addAction("smartwristband.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH");
        mIntentFilter.addAction("smartwristband.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_FINISH");
        mIntentFilter.addAction("smartwristband.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_NO_E07");
        mIntentFilter.addAction("smartwristband.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_ONE_MINUTE");
        getActivity().registerReceiver(broadcastReceiver, mIntentFilter);

        // Sets the connection icon from the stored state; later changes arrive through
        // BLESTATECHANGED_BROADCAST.
        int bleStatus = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "cur_ble_state", String.valueOf(0)));
        ivState.setImageResource(bleStatus == BluetoothProfile.STATE_CONNECTED ? R.mipmap.ico_w_connect : R.mipmap.ico_w_unconnect);

        // The help tip stays visible until its close icon stores isFirstTip as false.
        boolean isShow = (boolean) ShareUtil.getValue("isFirstTip", true);
        ll_user_help_tip.setVisibility(isShow ? View.VISIBLE : View.GONE);
        ll_user_help_tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The help page opens only when the stored device info has a name; otherwise a
                // disconnected toast appears.
                String addr = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper).getBleDeviceName();
                if (addr != null) {
                    Intent intent = new Intent(getActivity(), HtmlContentActivity.class);
                    Bundle b = new Bundle();
                    b.putString("title_name", getResources().getString(R.string.setting_help));
                    b.putInt("type", 0);
                    intent.putExtras(b);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.app_device_disconnected), Toast.LENGTH_SHORT).show();
                }
            }
        });
        iv_close_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareUtil.setValue("isFirstTip", false);
                ll_user_help_tip.setVisibility(View.GONE);
            }
        });

        // This runs on every view creation, so the prompt comes back each time until notification
        // listening is enabled.
        checkNLService();
    }

    /**
     * Fits queue to the device, shows the top mode and rebuilds alCard from scratch. The decoded
     * version must be exactly 12 characters long; characters 4 to 7 then decide whether heart,
     * blood and health are offered, and any other length removes all three. Example: queue
     * "0123456" with a short version becomes "0123", so the grid gets three cards.
     */
    private void initQueue() {
        version = MainActivity.getDeviceVersion();
        version = SysUtils.hexStr2Str(version);
        if (version.length() == 12) {
            version = version.substring(4, 8);
            matchMode(MatchUtil.isShowHeartTest(version), MODE_HEART);
            matchMode(MatchUtil.isShowBloodpressTest(version), MODE_BLOOD);
            matchMode(MatchUtil.supportHealth(version), MODE_HEALTH);
        } else {
            matchMode(false, MODE_HEART);
            matchMode(false, MODE_BLOOD);
            matchMode(false, MODE_HEALTH);
        }
        // With an empty queue the panel is not updated, and the loop below adds no cards.
        if (queue.length() > 0)
            switchData(Integer.parseInt(String.valueOf(queue.charAt(0))));
        alCard.clear();
        // The loop starts at 1 because character 0 belongs to the top panel, not the grid.
        for (int i = 1; i < queue.length(); i++) {
            int mode = Integer.parseInt(String.valueOf(queue.charAt(i)));
            HashMap<String, Object> card = new HashMap<>();
            putCard(card, mode);
            alCard.add(card);
        }
        simpleAdapter.notifyDataSetChanged();
    }

    /**
     * A supported mode that is missing is appended, and an unsupported one is removed wherever it
     * stands, so a re-enabled mode always comes back as the last card. Example: "0123" with heart
     * supported becomes "01234".
     */
    private void matchMode(boolean b, int mode) {
        if (b && !queue.contains(String.valueOf(mode))) {
            queue += String.valueOf(mode);
        }
        if (!b && queue.contains(String.valueOf(mode))) {
            queue = queue.replace(String.valueOf(mode), "");
        }
    }

    /**
     * Loads the settings every data method reads. unit "0" selects kilograms and kilometres; any
     * other value selects pounds and miles. macid is the device address without colons, or empty
     * when none is stored, and step code then shows 0. Height accepts a comma decimal separator
     * and falls back to 172 when it cannot be parsed.
     */
    private void initCommon() {
        unit = IBraceletplusSQLiteHelper.getRunningData(null, "DistanceUnit", "0");
        uid = IBraceletplusSQLiteHelper.getRunningData(null, "userid", "");
        BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(null);
        macid = "";
        if (bleDeviceItem.getBleDeviceAddress() != null)
            macid = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
        try {
            height = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "Height", "172").replace(",", "."));
        } catch (Exception e) {
            height = Float.valueOf("172");
        }
        mainShowDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // Falls back to a goal of 10000 steps when none is stored.
        stepGoal = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "goal_step", String.valueOf(10000)));
    }

    /**
     * Recomputes the summary text for all seven modes into saCardData, whichever is on top, then
     * refills every grid card. alCard must already hold one map per queue character after the
     * first.
     */
    private void setAllData() {
        String step = IBraceletplusSQLiteHelper.getRunningData(null, "temp_running_data_step", String.valueOf(0));
        // Without a device address the step card shows 0, whatever count is stored.
        saCardData[0] = macid.isEmpty() ? "0" : step;
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String todayStr = sdf1.format(new Date());
        // Sleep is counted over the window that ends at 17:59:59 today and starts at the same time
        // the day before, using sport history records of type 12. DateUtil.getHM formats the
        // number of records found.
        Date tomorrowD1 = sdf2.parse(todayStr + " 17:59:59", new ParsePosition(0));
        String tomorrowStr1 = sdf2.format(tomorrowD1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(tomorrowD1);
        calendar2.add(Calendar.DAY_OF_MONTH, -1);
        String yesStr1 = sdf2.format(calendar2.getTime());
        HashMap<String, SportHistoryItem> hashMap1 = IBraceletplusSQLiteHelper.getSportHistory(null, "sport_history", uid, macid, 12, yesStr1, tomorrowStr1).getAlHistoryItem();
        saCardData[1] = DateUtil.getHM(hashMap1.size());


        ArrayList<Bar> bars = IBraceletplusSQLiteHelper.getWeightDataHistoryInfos(null, 20, uid);
        float weight = Float.valueOf("60");//default 60 kg
        // With no weight history, the profile weight (default 60, comma decimal accepted) is used
        // and written into weight history with the current time.
        if (bars.size() == 0) {
            String defWeight = IBraceletplusSQLiteHelper.getRunningData(null, "Weight", "60").replace(",", ".");
            try {
                weight = Float.valueOf(defWeight);
            } catch (Exception e) {
                e.printStackTrace();
            }
            IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByUserWeight(null, weight, 0f, System.currentTimeMillis(), 20, uid);
        } else {
            weight = bars.get(0).getValue();
        }
        // Stored weights are kilograms; any unit other than "0" converts them with
        // CommonAttributes.KG2LB and switches the card unit to pounds.
        if (unit.equals("0")) {
            saCardData[2] = "" + decimalFormat1.format(weight);
            iaCardUnit[2] = R.string.weight_unit_kg;
        } else {
            saCardData[2] = "" + decimalFormat1.format(weight * CommonAttributes.KG2LB);
            iaCardUnit[2] = R.string.weight_unit_lb;
        }

        String calorie = "0";
        todayStr = sdf1.format(new Date());
        Date todayD = sdf1.parse(todayStr, new ParsePosition(0));
        // Tomorrow is today's midnight plus 86400000 ms. An empty type array is passed here
        // instead of the single sleep type used above.
        Date tomorrow = new Date(todayD.getTime() + 24 * 60 * 60 * 1000);
        String tomorrowStr = sdf1.format(tomorrow);
        hashMap1 = IBraceletplusSQLiteHelper.getSportHistory(null, "sport_history", uid, macid, new int[]{}, todayStr, tomorrowStr).getAlHistoryItem();
        float f = 0;
        // Daily calories are the sum of calcSportCalorie over every record, using each record's
        // own step count and type, formatted to two decimals.
        for (String key : hashMap1.keySet()) {
            int sportStep = hashMap1.get(key).getStep();
            int type = hashMap1.get(key).getType();
            f += BleFragmentActivity.calcSportCalorie(sportStep, type);
        }
        calorie = ConvertUtil.decimalFormat(f, 2);
        saCardData[3] = calorie;

        heartMaxMinItem bloodPressureItem = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDay(null, 1, uid, macid, mainShowDate + " 00:00:00", mainShowDate + " 23:59:59");
        // An average that is not positive shows "--", so an empty day does not read as zero.
        saCardData[4] = bloodPressureItem.average > 0 ? bloodPressureItem.average + "" : "--";

        ArrayList<HealthDataHistoryInfoItem> quartList = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosRecent(null, 4, uid, macid, mainShowDate + " 00:00:00", mainShowDate + " 23:59:59");
        // The last item of the recent type-4 list supplies the pressure pair; both values must be
        // positive or the card shows "--/--". Example: value 118.6 and shrinkvalue 76.2 display as
        // "118/76" because each is cast to int.
        if (quartList.size() > 0) {
            HealthDataHistoryInfoItem healthDataHistoryInfoItem = quartList.get(quartList.size() - 1);
            saCardData[5] = healthDataHistoryInfoItem.value > 0 && healthDataHistoryInfoItem.shrinkvalue > 0 ? (int) healthDataHistoryInfoItem.value + "/" + (int) healthDataHistoryInfoItem.shrinkvalue : "--/--";
        } else saCardData[5] = "--/--";

        BaseActivity baseActivity = (BaseActivity) getActivity();
        int hv = (int) baseActivity.getLastHealth(0, uid, macid, 102, false);
        int lv = (int) baseActivity.getLastHealth(0, uid, macid, 102, true);
        // When neither value is positive, saCardData[6] keeps its previous text, initially "- |
        // -".
        if (hv > 0 || lv > 0) {saCardData[6] = hv + " | " + lv;
        }


        // The existing card maps are kept and only their contents are overwritten, so grid order
        // stays as queue gives it.
        for (int i = 1; i < queue.length(); i++) {
            int mode = Integer.parseInt(String.valueOf(queue.charAt(i)));
            HashMap<String, Object> card = alCard.get(i - 1);
            putCard(card, mode);
        }
        simpleAdapter.notifyDataSetChanged();
    }

    /**
     * Fills the step panel from the stored running step count. Calories and distance come from
     * BleFragmentActivity's helpers and are shown divided by 1000. Example: 5000 steps with
     * stepGoal 10000 sets progress to 50, and a calorie result of 12345 shows as "12.34" because
     * rounding is DOWN. A stepGoal of 0 leaves the bar untouched instead of dividing by zero.
     */
    private void setStepData() {
        tvSub.setText(R.string.today_step);
        tvTitle21.setText(R.string.moresport_history_the_day_cal);
        tvUnit21.setText(R.string.calorie_unit);
        tvTitle22.setText(R.string.distance);
        tvUnit22.setText(R.string.distance_unit_km);
        int step = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "temp_running_data_step", String.valueOf(0)));
        if (macid.isEmpty()) step = 0;
        float distanceCount = BleFragmentActivity.calcDistance(step);
        float calorieCount = BleFragmentActivity.calcCalorie2(step);

        tvValue.setText("" + step);
        tvGoalValue.setText(stepGoal + "");
        if (stepGoal > 0) {
            wpbStep.setProgress(step * 100.0F / stepGoal);
        }
        // The rounding mode is set on the shared formatter, so it also applies to its later use in
        // the broadcast receiver.
        decimalFormat2.setRoundingMode(RoundingMode.DOWN);
        tvValue21.setText(decimalFormat2.format(calorieCount / 1000));
        tvValue22.setText(decimalFormat2.format(distanceCount / 1000));
        if (!unit.equals("0")) tvUnit22.setText(R.string.distance_unit_mile);

        // Keeps the card text equal to the panel, so swapping this mode into the grid shows the
        // same number.
        saCardData[0] = tvValue.getText().toString();
    }

    /**
     * Uses the same 18:00-to-18:00 window as setAllData, but anchored on mainShowDate, and splits
     * the records by their step value.
     */
    private void setSleepData() {
        tvSub.setText(R.string.daily_sleep);
        tvTitle11.setText(R.string.sleep_deep);
        tvTitle12.setText(R.string.sleep_light);
        tvTitle13.setText(R.string.sleep_awake);

        SimpleDateFormat sdf1 = sdf2;
        String todayStr = mainShowDate + " 17:59:59";
        Date tomorrowD = sdf1.parse(todayStr, new ParsePosition(0));
        String tomorrowStr = sdf2.format(tomorrowD);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(tomorrowD);
        calendar2.add(Calendar.DAY_OF_MONTH, -1);
        String yesStr = sdf2.format(calendar2.getTime());

        int deep = 0, normal = 0, tire = 0;
        HashMap<String, SportHistoryItem> hashMap = IBraceletplusSQLiteHelper.getSportHistory(null, "sport_history", uid, macid, 12, yesStr, tomorrowStr).getAlHistoryItem();
        for (Iterator<String> iterator = hashMap.keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            int step = hashMap.get(key).getStep();
            // Records with more than 30 steps count as awake, 11 to 30 as light, and 10 or fewer
            // as deep. Example: records with 5, 20 and 40 steps add one record each to deep, light
            // and awake, and each total goes through DateUtil.getHM.
            if (step > 30) tire++;
            else if (step > 10) normal++;
            else deep++;
        }

        tvValue.setText(DateUtil.getHM(hashMap.size()));
        tvValue11.setText(DateUtil.getHM(deep));
        tvValue12.setText(DateUtil.getHM(normal));
        tvValue13.setText(DateUtil.getHM(tire));
    }

    /**
     * Latest weight minus the previous one, in kilograms; it is 0 when fewer than two records
     * exist.
     */
    private float weightCompare = 0;

    /**
     * Runs only when weight is the top mode. The first two weight history entries are taken as
     * latest and previous. With no entries the latest defaults to 60; with one entry the change is
     * 0.
     */
    private void setWeightData() {
        if (!queue.substring(0, 1).equals(String.valueOf(MODE_WEIGHT)))
            return;
        tvTitle21.setText(R.string.weight_compare_last);
        tvTitle22.setText(R.string.weight_state);

        ArrayList<Bar> data = IBraceletplusSQLiteHelper.getWeightDataHistoryInfos(null, 20, uid);

        float val = Float.parseFloat("60");
        if (data.size() > 0) val = data.get(0).getValue();
        float valLast = val;
        if (data.size() > 1) valLast = data.get(1).getValue();
        weightCompare = val - valLast;
        // A zero change shows the down arrow, because only a positive difference selects the up
        // arrow.
        ivLast.setImageResource(weightCompare > 0 ? R.mipmap.ico_in_add_arr : R.mipmap.ico_in_sub_arr);
        if (unit.equals("0")) {
            tvValue.setText(decimalFormat1.format(val));
            tvUnit.setText(R.string.weight_unit_kg);
            tvValue21.setText(decimalFormat1.format(Math.abs(weightCompare)));
            tvUnit21.setText(R.string.weight_unit_kg);
        } else {
            tvValue.setText(decimalFormat1.format(val * CommonAttributes.KG2LB));
            tvUnit.setText(R.string.weight_unit_lb);
            tvValue21.setText(decimalFormat1.format(Math.abs(weightCompare * CommonAttributes.KG2LB)));
            tvUnit21.setText(R.string.weight_unit_lb);
        }
        // BMI uses the kilogram value and height in centimetres. Example: 70 kg at 175 cm gives 70
        // / (1.75 × 1.75) ≈ 22.9, which is at most 23.9 and so selects weight_lv2.
        double bmi = val / (height / 100 * (height / 100));
        if (bmi <= 18.4)
            tvValue22.setText(R.string.weight_lv1);
        else if (bmi <= 23.9)
            tvValue22.setText(R.string.weight_lv2);
        else if (bmi <= 27.9)
            tvValue22.setText(R.string.weight_lv3);
        else
            tvValue22.setText(R.string.weight_lv4);
        saCardData[2] = tvValue.getText().toString();
    }

    /**
     * Groups today's sport history by type and sums calories per type. The types are listed
     * largest first in the horizontal list, and the overall total goes in the panel.
     */
    private void setSportData() {
        String todayStr = sdf1.format(new Date());
        Date todayD = sdf1.parse(todayStr, new ParsePosition(0));
        Date tomorrow = new Date(todayD.getTime() + 24 * 60 * 60 * 1000);
        String tomorrowStr = sdf1.format(tomorrow);
        HashMap<String, SportHistoryItem> hashMap = IBraceletplusSQLiteHelper.getSportHistory(null, "sport_history", uid, macid, new int[]{}, todayStr, tomorrowStr).getAlHistoryItem();

        final Map<Integer, Float> hashMap2 = new HashMap<>();
        // Each default type in SportAttr.alDef starts at 0, so it is listed even on a day without
        // records; other types are added when they appear.
        for (int i = 0; i < SportAttr.alDef.size(); i++) hashMap2.put(SportAttr.alDef.get(i), 0f);
        float all = 0;
        for (Iterator<String> iterator = hashMap.keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            SportHistoryItem sportHistoryItem = hashMap.get(key);
            int sportType = sportHistoryItem.getType();
            float sportCalorie = BleFragmentActivity.calcSportCalorie(sportHistoryItem.getStep(), sportType);
            // Types outside the default set get their own entry on first sight.
            if (hashMap2.containsKey(sportType))
                hashMap2.put(sportType, hashMap2.get(sportType) + sportCalorie);
            else
                hashMap2.put(sportType, sportCalorie);
        }

        ArrayList<Integer> alSportSort = new ArrayList<>(hashMap2.keySet());
        // Orders the type ids by their calorie totals, largest first.
        Collections.sort(alSportSort, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                float f = hashMap2.get(rhs) - hashMap2.get(lhs);
                if (f > 0)
                    return 1;
                return -1;
            }
        });

        alSport.clear();
        for (int i = 0; i < alSportSort.size(); i++) {
            int sportType = alSportSort.get(i);
            HashMap<String, String> item = new HashMap<>();
            // SportAttr.iaMainText is indexed by the type id itself, so it needs an entry for
            // every type that can appear in history.
            item.put("tvName", getString(SportAttr.iaMainText[sportType]));
            float calorie = hashMap2.get(sportType);
            item.put("tvValue", ConvertUtil.decimalFormat(calorie, 2));
            all += calorie;
            alSport.add(item);
        }
        sportCardAdapter.notifyDataSetChanged();
        tvValue.setText(ConvertUtil.decimalFormat(all, 2));
    }

    /**
     * Runs only when heart is the top mode. Today's type-1 health data supplies average, minimum
     * and maximum; each shows "--" when it is not positive.
     */
    private void setHeartData() {
        if (!queue.substring(0, 1).equals(String.valueOf(MODE_HEART)))
            return;
        tvTitle21.setText(R.string.heart_Alarm_text_min);
        tvTitle22.setText(R.string.heart_Alarm_text);
        tvUnit21.setText(R.string.heart_history_unit);
        tvUnit22.setText(R.string.heart_history_unit);
        heartMaxMinItem maxMinItem = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDay(null, 1, uid, macid, mainShowDate + " 00:00:00", mainShowDate + " 23:59:59");
        String val = maxMinItem.average > 0 ? maxMinItem.average + "" : "--";
        tvValue.setText(val);
        tvValue21.setText(maxMinItem.min > 0 ? maxMinItem.min + "" : "--");
        tvValue22.setText(maxMinItem.max > 0 ? maxMinItem.max + "" : "--");

        saCardData[4] = tvValue.getText().toString();
    }

    /**
     * Runs only when blood is the top mode. The main number reuses today's type-1 average. The two
     * side values come from the last record of the recent type-4 list, and each is replaced by
     * "--" when it is not positive.
     */
    private void setBloodData() {
        if (!queue.substring(0, 1).equals(String.valueOf(MODE_BLOOD)))
            return;
        tvTitle21.setText(R.string.blood_systolic);
        tvTitle22.setText(R.string.blood_diastolic);

        heartMaxMinItem bloodPressureItem = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDay(null, 1, uid, macid, mainShowDate + " 00:00:00", mainShowDate + " 23:59:59");
        tvValue.setText(bloodPressureItem.average > 0 ? bloodPressureItem.average + "" : "--");

        ArrayList<HealthDataHistoryInfoItem> quartList = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosRecent(null, 4, uid, macid, mainShowDate + " 00:00:00", mainShowDate + " 23:59:59");
        if (quartList.size() > 0) {
            HealthDataHistoryInfoItem healthDataHistoryInfoItem = quartList.get(quartList.size() - 1);
            tvValue21.setText(healthDataHistoryInfoItem.value > 0 ? (int) healthDataHistoryInfoItem.value + "" : "--");
            tvValue22.setText(healthDataHistoryInfoItem.shrinkvalue > 0 ? (int) healthDataHistoryInfoItem.shrinkvalue + "" : "--");
        } else {
            tvValue21.setText("--");
            tvValue22.setText("--");
        }

        // Joins the two side texts so the grid card matches the panel, for example "118/76" or
        // "--/--".
        saCardData[5] = tvValue21.getText().toString() + "/" + tvValue22.getText().toString();
    }

    /**
     * Runs only when health is the top mode. A default hint and "-" placeholders stay until
     * getLastHealth reports a positive value for either reading. BaseActivity.getHealthHint then
     * builds the hint from both readings plus two more getLastHealth values.
     */
    private void setHealthData() {
        if (!queue.substring(0, 1).equals(String.valueOf(MODE_HEALTH)))
            return;

        tvTitle21.setText(R.string.health_sport);
        tvTitle22.setText(R.string.health_sleep);

        tvValue.setText(R.string.health_hint_defult);
        tvValue21.setText("-");
        tvValue22.setText("-");
        BaseActivity baseActivity = (BaseActivity) getActivity();
        int hv = (int) baseActivity.getLastHealth(0, uid, macid, 102, false);
        int lv = (int) baseActivity.getLastHealth(0, uid, macid, 102, true);
        if (hv > 0 || lv > 0) {
            tvValue21.setText(String.valueOf(hv));
            tvValue22.setText(String.valueOf(lv));
            int sleep = (int) baseActivity.getLastHealth(0, uid, macid, 105, false);
            // The cast applies to the getLastHealth result before the integer scaling. Example:
            // 59.9 becomes 59, then 59 * 100 / 120 = 49.
            int activity = (int) baseActivity.getLastHealth(0, uid, macid, 103, false) * 100 / 120;
            String h = baseActivity.getHealthHint(lv, sleep, activity, hv);
            tvValue.setText(h);


        }
        saCardData[6] = tvValue21.getText().toString() + " | " + tvValue22.getText().toString();
    }

    /**
     * The panel views are shared by all modes, so each call first restores the default visibility
     * and text size, then hides what this mode does not use and lets its set*Data method fill the
     * rest. Without the reset, views hidden by the previous mode would stay hidden. mode must be 0
     * to 6 because it indexes the card arrays directly.
     */
    private void switchData(int mode) {
        llData.setBackground(getResources().getDrawable(iaCardBack[mode]));
        // The status bar takes the same colour as the mode so it matches the panel.
        StatusBarUtil.setColor(getActivity(), Color.parseColor(iaCardBg[mode]));
        tvTitle.setText(getString(iaCardTitle[mode]));
        tvUnit.setText(getString(iaCardUnit[mode]));
        tvSub.setText(getString(iaCardSub[mode]));

        tvUnit.setVisibility(View.VISIBLE);
        wpbStep.setVisibility(View.GONE);
        tvTest.setVisibility(View.VISIBLE);
        tvGoalTitle.setVisibility(View.VISIBLE);
        tvGoalValue.setVisibility(View.VISIBLE);
        llValue1.setVisibility(View.VISIBLE);
        tvUnit11.setVisibility(View.VISIBLE);
        tvUnit12.setVisibility(View.VISIBLE);
        rlValue13.setVisibility(View.VISIBLE);
        tvUnit13.setVisibility(View.VISIBLE);
        tvUnit21.setVisibility(View.VISIBLE);
        tvUnit22.setVisibility(View.VISIBLE);
        llValue2.setVisibility(View.VISIBLE);
        ivLast.setVisibility(View.VISIBLE);
        ((LinearLayout) rvSport.getParent()).setVisibility(View.GONE);

        // The health case below lowers this to 32 dip; every other mode keeps 44.
        tvValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 44);
        switch (mode) {
            case MODE_STEP:
                tvTest.setVisibility(View.GONE);
                llValue1.setVisibility(View.GONE);
                ivLast.setVisibility(View.GONE);
                wpbStep.setVisibility(View.VISIBLE);
                setStepData();
                break;
            case MODE_SLEEP:
                tvUnit.setVisibility(View.GONE);
                tvTest.setVisibility(View.GONE);
                tvGoalTitle.setVisibility(View.INVISIBLE);
                tvGoalValue.setVisibility(View.INVISIBLE);
                llValue2.setVisibility(View.GONE);
                tvUnit11.setVisibility(View.GONE);
                tvUnit12.setVisibility(View.GONE);
                tvUnit13.setVisibility(View.GONE);
                setSleepData();
                break;
            case MODE_WEIGHT:
                tvTest.setVisibility(View.GONE);
                tvGoalTitle.setVisibility(View.INVISIBLE);
                tvGoalValue.setVisibility(View.INVISIBLE);
                llValue1.setVisibility(View.GONE);
                tvUnit22.setVisibility(View.GONE);
                setWeightData();
                break;
            case MODE_SPORT:
                tvTest.setVisibility(View.GONE);
                tvGoalTitle.setVisibility(View.GONE);
                tvGoalValue.setVisibility(View.GONE);
                rlValue13.setVisibility(View.GONE);
                ivLast.setVisibility(View.GONE);
                llValue1.setVisibility(View.GONE);
                llValue2.setVisibility(View.GONE);
                ((LinearLayout) rvSport.getParent()).setVisibility(View.VISIBLE);
                setSportData();
                break;
            case MODE_HEART:
                tvGoalTitle.setVisibility(View.GONE);
                tvGoalValue.setVisibility(View.GONE);
                llValue1.setVisibility(View.GONE);
                ivLast.setVisibility(View.GONE);
                setHeartData();
                break;
            case MODE_BLOOD:
                tvGoalTitle.setVisibility(View.GONE);
                tvGoalValue.setVisibility(View.GONE);
                llValue1.setVisibility(View.GONE);
                ivLast.setVisibility(View.GONE);
                tvUnit21.setVisibility(View.GONE);
                tvUnit22.setVisibility(View.GONE);
                setBloodData();
                break;
            case MODE_HEALTH:
                tvTest.setVisibility(View.GONE);
                tvGoalTitle.setVisibility(View.GONE);
                tvGoalValue.setVisibility(View.GONE);
                llValue1.setVisibility(View.GONE);
                ivLast.setVisibility(View.GONE);
                tvUnit21.setVisibility(View.GONE);
                tvUnit22.setVisibility(View.GONE);
                tvValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);

                setHealthData();
                break;
        }
    }

    /**
     * Wires pull-to-refresh, drag-to-reorder and card clicks, then sets up the optional female
     * reminder row.
     */
    private void initLayout() {
        //刷新
        srlSync.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner clears after a fixed 3 seconds, whether or not the sync has
                // finished.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        srlSync.setRefreshing(false);
                    }
                }, 3000);
                syncData();

            }
        });

        //拖动
        gvCard.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Drag listeners are attached once all card views exist, which is detected when
                // the child count reaches alCard.size(). Each listener captures its own child
                // index.
                if (gvCard.getChildCount() == alCard.size()) {
                    for (int i = 0; i < gvCard.getChildCount(); i++) {
                        final int index = i;
                        gvCard.getChildAt(i).setOnDragListener(new View.OnDragListener() {
                            @Override
                            public boolean onDrag(View view, DragEvent dragEvent) {
                                int dragEvt = dragEvent.getAction();
                                if (dragEvt == DragEvent.ACTION_DRAG_ENTERED) {
                                    // Entering another card swaps the dragged card with it, and
                                    // dragPosition then follows the dragged mode to its new queue
                                    // index. Example: with "0123", dragging the weight card (queue
                                    // index 2) over child 0 swaps it with sleep and sets
                                    // dragPosition to 1.
                                    changePosition(dragPosition, index + 1);
                                    dragPosition = index + 1;
                                }
                                return true;
                            }
                        });
                    }
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {

            }
        });
        //数据也选择
        gvCard.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The mode is read from the clicked card's map, not from its position, so clicks
                // stay correct after reordering.
                int mode = (Integer) alCard.get(i).get("mode");
                clickMode(mode);
            }
        });

        //拖动
        gvCard.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Hides the pressed card so only the drag shadow is seen, dims the grid and
                // records the card's queue index, which is its grid position plus 1.
                view.setVisibility(View.INVISIBLE);
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                view.startDrag(data, shadowBuilder, null, 0);
                shadowBuilder.getView().setVisibility(View.VISIBLE);

                tvDragHint.setVisibility(View.VISIBLE);
                gvCard.setAlpha(0.5f);
                dragPosition = i + 1;
                return true;
            }
        });
        // Entering the top panel swaps the dragged card with the panel mode once per drag; bEnter
        // blocks repeat swaps from further enter events. When the drag ends, visibility, hint and
        // alpha are restored and the current queue is stored as the new card order. Events are
        // ignored while no grid child exists at dragPosition - 1.
        llData.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                if (gvCard != null && gvCard.getChildAt(dragPosition - 1) != null) {
                    int dragEvt = dragEvent.getAction();
                    switch (dragEvt) {
                        case DragEvent.ACTION_DRAG_ENTERED:
                            if (!bEnter) {
                                changePosition(dragPosition, 0);
                                gvCard.getChildAt(dragPosition - 1).setVisibility(View.INVISIBLE);
                            }
                            bEnter = true;
                            break;
                        case DragEvent.ACTION_DRAG_ENDED:
                            gvCard.getChildAt(dragPosition - 1).setVisibility(View.VISIBLE);
                            tvDragHint.setVisibility(View.GONE);
                            gvCard.setAlpha(1f);
                            bEnter = false;

                            IBraceletplusSQLiteHelper.addRunningData(null, "MAIN_CARD_QUEUE", queue);

                            break;
                    }
                }

                return true;
            }
        });

        initFemale();
    }

    private void initFemale() {
        llFemale.setVisibility(View.GONE);

        String deviceVersion = MatchUtil.getDeviceVersion();
        deviceVersion = SysUtils.hexStr2Str(deviceVersion);
        if (deviceVersion.length() == 12) {
            // Only a decoded version of exactly 12 characters whose slice passes
            // MatchUtil.supportFemale continues; otherwise the row stays hidden and gets no click
            // listener.
            if (!MatchUtil.supportFemale(deviceVersion.substring(4, 8)))
                return;
        } else return;

        // The row is shown only when the reminder is enabled in settings. The text and icon below
        // are still computed either way.
        if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Enable_female_remider", String.valueOf(false))))
            llFemale.setVisibility(View.VISIBLE);

        int state = Integer.parseInt(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "female_reminder_State", String.valueOf(1)));
        int len = Integer.parseInt(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "female_reminder_menstruation_length", "2"));
        int period = Integer.parseInt(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "female_reminder_menstruation_period", "30"));
        String menstruationStart = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "female_reminder_menstruation_start", "2017-11-06");
        String duedateStart = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "female_reminder_due_date_start", "2017-11-06");

        Date currDate = new Date();
        // State 3 counts whole days from now to the stored due date, truncated, and displays that
        // count plus one, or 0 once the date has passed. Example: a due date 36 hours ahead gives
        // 1, which displays as 2.
        if (state == 3) {//待产期
            Date dueDate=new Date();
            try {
                // If the date fails to parse, the current time stays in place, so the count starts
                // from now.
                dueDate = sdf1.parse(duedateStart);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            int day = (int) ((dueDate.getTime() - currDate.getTime()) / (1000 * 60 * 60 * 24));
            ivFemale.setImageResource(R.mipmap.ico_in_yq);
            if (day < 0) {
                tvFemale.setText(getString(R.string.distance) + "0" + getString(R.string.female_reminder_child_born_day));
            } else {
                tvFemale.setText(getString(R.string.distance) + (day + 1) + getString(R.string.female_reminder_child_born_day));
            }

        } else {// 普通 备孕 怀孕
            Date menstruationStartDate=new Date();
            try {
                menstruationStartDate = sdf1.parse(menstruationStart);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // svd is the day offset within the current cycle: days since the stored start, reduced
            // modulo period and shifted into 0 to period - 1 when the start lies in the future.
            int svd = (int) ((currDate.getTime() - menstruationStartDate.getTime()) / (1000 * 60 * 60 * 24));
            svd = svd % period;
            if(svd < 0)svd += period;
            if (svd < len) {
                ivFemale.setImageResource(R.mipmap.ico_in_jq);
                tvFemale.setText((svd + 1) + getString(R.string.female_reminder_child_born_day));
            }
            // With period 30 the window runs from day 11 to day 20. The four checks run in order
            // and the last one that matches wins. Example with len 2: svd 0 shows day 1 of the
            // first phase, svd 15 shows 5 in the window, svd 5 shows 4 before it, and svd 25 shows
            // 5 after it.
            int ovulationstart = period - 19;
            int ovulationend = period - 10;
            if (ovulationstart <= svd && svd <= ovulationend) {
                ivFemale.setImageResource(R.mipmap.ico_in_pl);
                tvFemale.setText((svd - ovulationstart + 1) + getString(R.string.female_reminder_child_born_day));
            }
            if (len <= svd && svd < ovulationstart) {
                ivFemale.setImageResource(R.mipmap.ico_in_aq);
                tvFemale.setText((svd - len + 1) + getString(R.string.female_reminder_child_born_day));
            }
            if (ovulationend < svd) {
                ivFemale.setImageResource(R.mipmap.ico_in_aq);
                tvFemale.setText((svd- ovulationend) + getString(R.string.female_reminder_child_born_day));
            }

        }

        llFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), FemaleReminderCalendarActivity.class));
            }
        });
    }

    /**
     * Starts a manual history sync only when Gear_Auth_Flag is 0, the band is connected, this
     * fragment is shown and a device version is known; a non-zero flag shows an authorisation
     * error toast instead. The result comes back as request code 6.
     */
    private void syncData() {
        MainActivity activity = (MainActivity) getActivity();
        if (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Gear_Auth_Flag", String.valueOf(0))) == 0) {
            if (MainActivity.isBleStateConnected()) {
                String deviceVersion = MatchUtil.getDeviceVersion();
                if (isOnshow && !deviceVersion.isEmpty()) {
                    Intent intent = new Intent(activity, SyncDataActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivityForResult(intent, 6);
                    // Besides opening the sync screen, this asks MainActivity directly for a
                    // history sync.
                    activity.syncHistoryDataManual(true);
                    // Stores the start time under the same key syncAuto reads, which resets its
                    // ten-minute wait.
                    IBraceletplusSQLiteHelper.addRunningData(null, String.format("User_%1$s_Mac_%2$s_Last_auto_sync_time", uid, macid), String.valueOf(System.currentTimeMillis()));
                }
            }
        } else {
            Toast.makeText(getActivity(), R.string.app_auth_error_499, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * These are defaults only; initCommon replaces height, uid, macid, stepGoal, unit and
     * mainShowDate before any data is read.
     */
    private float height = 170f;//cm
    private String mainShowDate = "";
    private String uid = "", macid = "";
    private int stepGoal = 0;
    private String unit = "0";
    /**
     * Card summary text indexed by mode; these placeholders show until setAllData or a set*Data
     * method replaces them.
     */
    private String[] saCardData = {"0", "00:00", "60", "0", "--", "--/--", "- | -"};
    private DecimalFormat decimalFormat1 = new DecimalFormat("##0.0");
    private DecimalFormat decimalFormat2 = new DecimalFormat("##0.00");
    /**
     * Shared formatters: sdf1 handles plain dates, and sdf2 adds the time for the sleep window.
     */
    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Keeps the screen current. Health and sync-finish broadcasts rebuild all data and redraw the
     * top mode. Step broadcasts patch only step values, connection broadcasts swap the status
     * icon, and parameter broadcasts check the queue against the device again.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "smartwristband.ACTION_NOTIFY_HEALTH":
                    setAllData();
                    switchData(Integer.parseInt(queue.substring(0, 1)));
                    break;
                case "smartwristband.RUNNINGDATA_BROADCAST"://步数
                    int runningDataStep = intent.getIntExtra("stepCount", 0);
                    float distanceCount = BleFragmentActivity.calcDistance(runningDataStep);
                    float calorieCount = BleFragmentActivity.calcCalorie2(runningDataStep);

                    // The panel is updated only when steps are on top; otherwise the step card is
                    // found at its queue index minus 1 and given the new count.
                    saCardData[0] = "" + runningDataStep;
                    if (queue.substring(0, 1).equals(String.valueOf(MODE_STEP))) {
                        tvValue.setText("" + runningDataStep);
                        if (stepGoal > 0) {
                            wpbStep.setProgress(runningDataStep * 100.0F / stepGoal);
                        }
                        tvValue21.setText(decimalFormat2.format(calorieCount / 1000));
                        tvValue22.setText(decimalFormat2.format(distanceCount / 1000));
                    } else {
                        int index = queue.indexOf(String.valueOf(MODE_STEP)) - 1;
                        HashMap<String, Object> card = alCard.get(index);
                        card.put("tvData", String.valueOf(runningDataStep));
                        simpleAdapter.notifyDataSetChanged();
                    }
                    break;
                case "smartwristband.BLESTATECHANGED_BROADCAST":
                    int status = intent.getIntExtra("state", 0);
                    ivState.setImageResource(status == BluetoothProfile.STATE_CONNECTED ? R.mipmap.ico_w_connect : R.mipmap.ico_w_unconnect);
                    break;
                case "smartwristband.ACTION_NOTIFY_PARAM_FINISH":
                    // Device parameters may have changed, so mode support and the auto sync are
                    // evaluated again.
                    initQueue();
                    syncAuto();
                    break;
                case "smartwristband.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH":
                case "smartwristband.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_NO_E07":
                case "smartwristband.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_ONE_MINUTE":
                    setAllData();
                    int dataMode = Integer.parseInt(queue.substring(0, 1));
                    switchData(dataMode);
                    break;
                case "smartwristband.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_FINISH":
                    setAllData();
                    dataMode = Integer.parseInt(queue.substring(0, 1));
                    switchData(dataMode);
                    break;
            }
        }
    };

    /**
     * The first four keys match the SimpleAdapter binding, and "mode" lets the click listener open
     * the right screen. Values come from the current saCardData and iaCardUnit, whose weight entry
     * setAllData may have changed.
     */
    private void putCard(HashMap<String, Object> card, int mode) {
        card.put("tvTitle", getString(iaCardTitle[mode]));
        card.put("ivIcon", iaCardIcon[mode]);
        card.put("tvUnit", getString(iaCardUnit[mode]));
        card.put("tvData", saCardData[mode]);
        card.put("mode", mode);
    }

    /**
     * Both arguments are queue indexes, and pos1 is always a grid card, so it is at least 1. The
     * card at pos1 takes the mode at pos2 and is shown again, then queue is rewritten by
     * ConvertUtil.exchange with the same two positions. If pos2 is a card, it takes pos1's old
     * mode and is hidden as the dragged card's new place; if pos2 is 0, switchData sends that mode
     * to the top panel.
     */
    private void changePosition(int pos1, int pos2) {
        final int mode2 = Integer.parseInt(String.valueOf(queue.charAt(pos2)));
        HashMap<String, Object> card = alCard.get(pos1 - 1);
        putCard(card, mode2);
        gvCard.getChildAt(pos1 - 1).setVisibility(View.VISIBLE);

        int mode = Integer.parseInt(String.valueOf(queue.charAt(pos1)));
        queue = ConvertUtil.exchange(queue, pos1, pos2);
        if (pos2 > 0) {
            card = alCard.get(pos2 - 1);
            putCard(card, mode);
            gvCard.getChildAt(pos2 - 1).setVisibility(View.INVISIBLE);
        } else
            switchData(mode);
        simpleAdapter.notifyDataSetChanged();
    }

    /**
     * Set once the drag has entered the top panel and cleared when the drag ends.
     */
    private boolean bEnter = false;

    /**
     * 判断是否开启通知监听权限
     */
    private void checkNLService() {
        //判断App是否开启通知监听权限
        if (isEnabledNotificationListener()) {
            // Runs when the app is already listed as a notification listener; otherwise a dialog
            // offers the listener settings.
            toggleNotificationListenerService();
        } else {
            dialogShowMain(R.string.action_opennotification);


        }

    }

    /**
     * Disables and then re-enables the NLService component, leaving it enabled; DONT_KILL_APP
     * keeps the app process running through both changes.
     */
    private void toggleNotificationListenerService() {

        PackageManager pm = getActivity().getPackageManager();

        pm.setComponentEnabledSetting(new ComponentName(getActivity(), NLService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(new ComponentName(getActivity(), NLService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * 判断App是否开启通知监听权限
     *
     * @return true 有 ，false 没有
     */
    private boolean isEnabledNotificationListener() {
        String pkgName = getActivity().getPackageName();
        // The secure setting holds flattened component names separated by colons, and the app
        // counts as enabled when any entry's package equals this one. A null or empty setting
        // gives false.
        final String flat = Settings.Secure.getString(getActivity().getContentResolver(), "enabled_notification_listeners");
        String[] names = null;
        if (flat != null && flat.length() > 0) {
            names = flat.split(":");
        }
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                final ComponentName name = ComponentName.unflattenFromString(names[i]);
                if (name != null) {
                    if (TextUtils.equals(pkgName, name.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Shows a bottom dialog with the given message: the cancel text only dismisses it, and the
     * other text opens the system notification listener settings. The remember checkbox row is
     * hidden, so cbRemember is never shown.
     */
    private void dialogShowMain(int messageID) {

        final View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_layout, null);
        final CheckBox cbRemember = (CheckBox) contentView.findViewById(R.id.cb_remember);
        final TextView tvCancel = (TextView) contentView.findViewById(R.id.tv_backtobackground);
        final TextView tvIgnore = (TextView) contentView.findViewById(R.id.tv_exit);
        final TextView textView = (TextView) contentView.findViewById(R.id.content_text);
        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog_FS);
        dialog.setTitle("");
        dialog.setContentView(contentView);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        tvCancel.setText(getResources().getString(R.string.action_cancel));
        tvIgnore.setText(getResources().getString(R.string.setting_alarm));

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tvIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));

            }
        });
        contentView.findViewById(R.id.ll_remember).setVisibility(View.GONE);
        textView.setText(getResources().getText(messageID));
        dialog.show();
    }
}
