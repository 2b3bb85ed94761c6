/*
 * Drives the wristband app's home screen, with step, sleep, heart-rate and blood-pressure tabs, a
 * weight chart and a per-sport calorie list, all read from the shared IBraceletplusSQLiteHelper
 * store held by BleFragmentActivity. onCreateView binds the views, starts the loaders and
 * registers the broadcast receiver, which onDetach unregisters. The loaders query on worker
 * threads and post their results to mhandle; each posted runnable first checks that the fragment
 * is still attached. The firmware string from getdeviceVersion decides which features appear,
 * through the support flags that refreshTab reads. Pull-to-refresh, the receiver and
 * initIsSynchronous can start a device sync, which runs when the last recorded sync is more than
 * ten minutes old.
 */
package com.lanratra.ibraceletplus.smartwristband.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaeger.library.StatusBarUtil;
import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.NLService;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.SyncDataActivity;
import com.lanratra.ibraceletplus.smartwristband.adapter.ListSportViewAdapter;
import com.lanratra.ibraceletplus.smartwristband.bean.Bar;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.smartwristband.bean.SportAttr;
import com.lanratra.ibraceletplus.smartwristband.bean.SportHistory;
import com.lanratra.ibraceletplus.smartwristband.bean.SportHistoryItem;
import com.lanratra.ibraceletplus.smartwristband.bean.SportInfo;
import com.lanratra.ibraceletplus.smartwristband.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.HtmlContentActivity;
import com.lanratra.ibraceletplus.smartwristband.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband.widget.BloodPressureColumnarView;
import com.lanratra.ibraceletplus.smartwristband.widget.DupSportTasksView;
import com.lanratra.ibraceletplus.smartwristband.widget.HeartCurveView;
import com.lanratra.ibraceletplus.smartwristband.widget.SleepBarView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.imid.view.PullScrollView;
import me.imid.view.RoundGeneralBbView;
import me.imid.view.StepHistogramView;
import me.imid.view.WeightChartView2;
import me.imid.view.WeightItem;

public class MainFragment extends Fragment implements View.OnClickListener{

    /**
     * Intent extra keys read by MainHistoryActivity. The more-layout value picks the history page:
     * onClick sends 1, 2, 3 or 6, and the sport list sends 5 together with the sport type.
     */
    public static String MainFragment_MORE_LAYOUT = "mainfragment_more_layout";
    public static String MainFragment_SPORT_TYPE = "MainFragment_SPORT_TYPE";
    private LinearLayout weight_history_layout;
    private LinearLayout step_history_layout;
    private LinearLayout sleep_history_layout;
    private LinearLayout heart_history_layout;
    private LinearLayout ll_user_help_tip;
    private String uid = "";
    private String macid = "";
    private WeightChartView2 wc_weight;
    private Typeface typeFace;
    private float curent_weight;
    /**
     * Static, so it is shared by every instance. It holds the day being shown as "yyyy-MM-dd".
     * onCreateView sets it, and OnNotifyRunningData moves it forward when the calendar day
     * changes; initLGV_heart and initSleepData build their query ranges from it.
     */
    private static String mainShowDate;
    private StepHistogramView step_layout;

    private TextView main_day3;
    private TextView main_day2;
    private TextView main_day1;
    private TextView step_text;
    private TextView step_text_goal;
    private TextView tv_weight_value;
    private TextView tv_weight_unit;
    private TextView sleep_time_text;
    private TextView heart_text;
    private TextView blood_text;
    private TextView blood_pressure_text;
    private TextView sleep_time;
    private TextView sleep_rate;
    private TextView sleep_time_start;
    private TextView sleep_time_end;
    private TextView max_heart_text;

    private SleepBarView sleep_bar_view;
    private HeartCurveView heart_layout;
    private BloodPressureColumnarView blood_pressure_layout;
    private final static int REQUEST_ENABLE_BT = 1;
    public BluetoothAdapter mBluetoothAdapter;
    private DupSportTasksView mSportTasksView;
    /**
     * Chooses which daily target OnNotifyRunningData draws on mSportTasksView: steps, distance or
     * calories. In the shown code it stays at the step flag.
     */
    protected Integer curSportFlag = SportAttr.SPORT_FLAG_STEP;
    private RoundGeneralBbView RoundGeneralBbView_heart;
    private RoundGeneralBbView RoundGeneralBbView_blood;
    private RelativeLayout step_relativeLayout;
    private RelativeLayout sleep_relativeLayout;
    private RelativeLayout heart_relativeLayout;
    private RelativeLayout blood_relativeLayout;

    private TextView main_fragment_tab_text_step;
    private TextView main_fragment_tab_text_sleep;
    private TextView main_fragment_tab_text_heart;
    private TextView main_fragment_tab_text_blood;

    private ImageView main_fragment_tab_Image_step;
    private ImageView main_fragment_tab_Image_sleep;
    private ImageView main_fragment_tab_Image_heart;
    private ImageView main_fragment_tab_Image_blood;

    private LinearLayout main_tab_bg;

    private RelativeLayout step_round_relativeLayout;
    private RelativeLayout sleep_round_relativeLayout;
    private RelativeLayout heart_round_relativeLayout;
    private RelativeLayout blood_round_relativeLayout;
    /**
     * Selected tab: 1 step, 2 sleep, 3 heart, 4 blood pressure. refreshTab turns everything off
     * and then turns on only the views for this value, so any other value leaves all tab content
     * hidden.
     */
    private int currentTab = 1;
    /**
     * Daily targets read from running data by reloadGoalsInfo, with defaults of 10000 steps, 2000
     * distance and 300 calories. The step and calorie targets are used as integer divisors in
     * percentage math, so each must be nonzero for that math to work.
     */
    private int goalStep;
    private int goalCalorie;
    private int goalDistance;
    private ImageView iv_close_help;
    private Handler handler;
    private PullScrollView PullScrollView;
    private ImageView arrowImg;
    private TextView tipsTxt;

    /**
     * Feature switches taken from the firmware model by ininHeartView and OneMinuteData.
     * refreshTab reads them to decide whether the heart history, blood history and sport list may
     * become visible, so they must be set before refreshTab runs.
     */
    private boolean supportHeart = false;
    private boolean supportMoreSport = false;
    private boolean supportBlood = false;

    private String TAG = getClass().getSimpleName();
    /**
     * Main-thread handler shared by the background loaders. The first init call creates it, and
     * those calls come from onCreateView or the receiver, so it binds to the main looper. The
     * worker threads use it only to post UI updates.
     */
    private Handler mhandle;
    private LinearLayout blood_history_layout;
    private MainActivity mainActivity;

    public MainFragment() {
    }

    /**
     * Preference file that holds the "isFirstTip" flag. The help banner is shown while the flag is
     * missing or true, and closing the banner writes false.
     */
    private static final String SHAREDPREFERENCES_NAME = "first_drop_down_layout";
    /**
     * This one string is used both as the preference file name and as the boolean key inside that
     * file.
     */
    private final String AbnormalExit_SHAREDPREFERENCES_NAME = "Abnormal_Exit";
    /**
     * Keeps initSport from overlapping itself. The method exits at once while this is false, and
     * only the posted UI runnable sets it back to true, after the attachment check passes.
     */
    private boolean mLoadComplete = true;
    /**
     * Per-sport visibility flags. They start true. In the loader loop a record of a sport only
     * ever sets its flag to true; the only place that sets one to false is the swim check in
     * initSport's UI runnable.
     */
    private boolean runningExist = true;
    private boolean bycicleExist = true;
    private boolean SwimmingExist = true;
    private boolean pingpongExist = true;
    private boolean badmintonExist = true;
    /**
     * Backing list of sportViewAdapter. initSport clears it on the calling thread and refills it
     * inside the posted runnable, then calls notifyDataSetChanged, so the adapter always sees this
     * same list instance.
     */
    private ArrayList<SportInfo> SportInfoList;
    private ListSportViewAdapter sportViewAdapter;
    private ListView listView_sport;
    private String chartShowDate;
    /**
     * Sleep records split into runs whose keys are ten minutes apart. initSleepData rebuilds it on
     * its worker thread each time it runs.
     */
    private ArrayList<ArrayList<SportHistoryItem>> arrSleepItems = new ArrayList<ArrayList<SportHistoryItem>>();
    /**
     * The sleep records from the most recent initSleepData query. The worker thread assigns it,
     * and the posted runnable then hands it to sleep_bar_view.setParams.
     */
    private HashMap<String, SportHistoryItem> hmapHistory;

    private MainFragment fragment;
    /**
     * Result lists from initLGV_heart's worker threads. Each run clears the previous list and then
     * replaces the field with a new query result.
     */
    private ArrayList<HealthDataHistoryInfoItem> healthDataarrayList_heart;
    private ArrayList<HealthDataHistoryInfoItem> healthDataarrayList_blood;
    private ArrayList<HealthDataHistoryInfoItem> healthDataarrayList_heart_Recent;
    private ArrayList<HealthDataHistoryInfoItem> healthDataarrayList_blood_Recent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host activity must be a MainActivity. Its flags (firstIn, top_right_type), its title
        // colouring and its sync call are all used below.
        mainActivity = (MainActivity)getActivity();

        fragment = new MainFragment();
        // Clears the sync marker and reloads the goals before any view shows progress, because
        // initData and the step chart divide by these goals.
        this.isSynchronous = false;
        reloadGoalsInfo();
        // Today's date becomes the day shown by the heart, blood and sleep loaders that run below.
        mainShowDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        View view = inflater.inflate(R.layout.main_fragment, container,
                false);

        typeFace = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/din_cond_bold.otf");
        step_layout = (StepHistogramView) view.findViewById(R.id.step_layout);
        sleep_bar_view = (SleepBarView) view.findViewById(R.id.sleep_bar_view);
        heart_layout = (HeartCurveView) view.findViewById(R.id.heart_layout);
        step_text = (TextView) view.findViewById(R.id.step_text);
        step_text_goal = (TextView)view.findViewById(R.id.step_text_goal);
        step_text.setTypeface(typeFace);

        listView_sport = (ListView)view.findViewById(R.id.listView_sport);
        SportInfoList = new ArrayList<SportInfo>();
        // The adapter wraps SportInfoList itself, so later changes to that list only need
        // notifyDataSetChanged.
        this.sportViewAdapter = new ListSportViewAdapter(mainActivity, SportInfoList);
        listView_sport.setAdapter(sportViewAdapter);
        sportViewAdapter.notifyDataSetChanged();
        // A tap on a sport row opens the history page with layout 5 and that row's sport type, for
        // example 10 for swimming, which matches the type codes used in initSport.
        listView_sport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
             SportInfo info = SportInfoList.get(i);
            int sport_type = info.getType();
            Intent intent = new Intent(mainActivity, MainHistoryActivity.class);
            intent.putExtra(MainFragment_MORE_LAYOUT, 5);
            intent.putExtra(MainFragment_SPORT_TYPE,sport_type);
            startActivity(intent);
            }
        });
        listView_sport.setFocusable(false);
        ll_user_help_tip = (LinearLayout)view.findViewById(R.id.ll_user_help_tip);
        iv_close_help = (ImageView)view.findViewById(R.id.iv_close_help);
        // The help banner stays visible until the close icon stores false under "isFirstTip"; with
        // no stored value the default is true, so the banner shows on first use.
        SharedPreferences prefs = getActivity().getSharedPreferences(SHAREDPREFERENCES_NAME, mainActivity.MODE_PRIVATE);
        // 取得相应的值，如果没有该值，说明还未写入，用true作为默认值
        boolean isFirstIn = prefs.getBoolean("isFirstTip", true);
        if (isFirstIn){
            ll_user_help_tip.setVisibility(View.VISIBLE);
        }else {
            ll_user_help_tip.setVisibility(View.GONE);
        }
        // Tapping the banner opens the help page, content type 0, only when a device name is
        // stored; otherwise it shows the disconnected toast.
        ll_user_help_tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String BleName = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper).getBleDeviceName();
                if (BleName != null){
                    Intent intent = new Intent(mainActivity, HtmlContentActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("title_name", getResources().getString(R.string.setting_help));
                    bundle.putInt("type", 0);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    Toast.makeText(mainActivity, getResources().getString(R.string.app_device_disconnected), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Uses commit, which writes synchronously, so the flag is stored before the banner hides.
        iv_close_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences prefs = getActivity().getSharedPreferences(SHAREDPREFERENCES_NAME, mainActivity.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isFirstTip", false);
                editor.commit();
                ll_user_help_tip.setVisibility(View.GONE);
            }
        });

        weight_history_layout = (LinearLayout)view.findViewById(R.id.weight_history_layout);
        step_history_layout = (LinearLayout)view.findViewById(R.id.step_history_layout);
        sleep_history_layout = (LinearLayout)view.findViewById(R.id.sleep_history_layout);
        heart_history_layout = (LinearLayout)view.findViewById(R.id.heart_history_layout);
        blood_history_layout = (LinearLayout)view.findViewById(R.id.blood_history_layout);
        // All history panels and tab headers share this fragment's onClick, which switches on the
        // view id.
        step_history_layout.setOnClickListener(this);
        sleep_history_layout.setOnClickListener(this);
        heart_history_layout.setOnClickListener(this);
        blood_history_layout.setOnClickListener(this);

        main_day3 = (TextView)view.findViewById(R.id.main_day3);
        main_day2 = (TextView)view.findViewById(R.id.main_day2);
        main_day1 = (TextView)view.findViewById(R.id.main_day1);
        sleep_rate = (TextView)view.findViewById(R.id.sleep_rate);
        sleep_time = (TextView)view.findViewById(R.id.sleep_time);
        max_heart_text = (TextView)view.findViewById(R.id.max_heart_text);
        sleep_time.setTypeface(typeFace);
        max_heart_text.setTypeface(typeFace);
        // All three date labels start with today's date; initSleepData later replaces main_day2
        // with the sleep start and end times.
        main_day1.setText(mainShowDate);
        main_day2.setText(mainShowDate);
        main_day3.setText(mainShowDate);
        // The user id and the device address with its colons removed (macid) are the keys for
        // every history query. With no stored address, macid stays empty.
        uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");

        BleDeviceItem bde =  IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
        if (bde.getBleDeviceAddress()!=null){
            macid = bde.getBleDeviceAddress().replaceAll(":","");
        }
        // The stored goal must parse as an int; otherwise Integer.valueOf throws here and view
        // creation fails.
        goalStep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_step", String.valueOf(10000)));
        mSportTasksView = (DupSportTasksView) view.findViewById(R.id.sport_tasks_view);
        step_relativeLayout = (RelativeLayout)view.findViewById(R.id.step_relativeLayout);
        sleep_relativeLayout = (RelativeLayout)view.findViewById(R.id.sleep_relativeLayout);
        heart_relativeLayout = (RelativeLayout)view.findViewById(R.id.heart_relativeLayout);
        blood_relativeLayout = (RelativeLayout)view.findViewById(R.id.blood_relativeLayout);

        main_fragment_tab_text_step = (TextView)view.findViewById(R.id.main_fragment_tab_text_step);
        main_fragment_tab_text_sleep = (TextView)view.findViewById(R.id.main_fragment_tab_text_sleep);
        main_fragment_tab_text_heart = (TextView)view.findViewById(R.id.main_fragment_tab_text_heart);
        main_fragment_tab_text_blood = (TextView)view.findViewById(R.id.main_fragment_tab_text_blood);

        main_fragment_tab_Image_step = (ImageView)view.findViewById(R.id.main_fragment_tab_Image_step);
        main_fragment_tab_Image_sleep = (ImageView)view.findViewById(R.id.main_fragment_tab_Image_sleep);
        main_fragment_tab_Image_heart = (ImageView)view.findViewById(R.id.main_fragment_tab_Image_heart);
        main_fragment_tab_Image_blood = (ImageView)view.findViewById(R.id.main_fragment_tab_Image_blood);

        // The tab headers and the two round gauges also route to onClick: the headers change
        // currentTab, and the gauges start a heart or blood measurement.
        step_relativeLayout.setOnClickListener(this);
        sleep_relativeLayout.setOnClickListener(this);
        heart_relativeLayout.setOnClickListener(this);
        blood_relativeLayout.setOnClickListener(this);


        main_tab_bg = (LinearLayout) view.findViewById(R.id.main_tab_bg);

        step_round_relativeLayout = (RelativeLayout)view.findViewById(R.id.step_round_relativeLayout);
        sleep_round_relativeLayout = (RelativeLayout)view.findViewById(R.id.sleep_round_relativeLayout);
        sleep_time_text = (TextView) view.findViewById(R.id.sleep_time_text);
        sleep_time_start = (TextView) view.findViewById(R.id.sleep_time_start);
        sleep_time_end = (TextView) view.findViewById(R.id.sleep_time_end);
        sleep_time_text.setTypeface(typeFace);
        heart_round_relativeLayout = (RelativeLayout)view.findViewById(R.id.heart_round_relativeLayout);
        heart_text = (TextView)view.findViewById(R.id.heart_text);
        heart_text.setTypeface(typeFace);
        blood_round_relativeLayout = (RelativeLayout)view.findViewById(R.id.blood_round_relativeLayout);
        blood_pressure_text = (TextView) view.findViewById(R.id.blood_pressure_text);
        blood_text = (TextView) view.findViewById(R.id.blood_text);
        blood_text.setTypeface(typeFace);
        blood_pressure_text.setTypeface(typeFace);
        blood_pressure_layout = (BloodPressureColumnarView) view.findViewById(R.id.blood_pressure_layout);

        RoundGeneralBbView_blood = (RoundGeneralBbView) view.findViewById(R.id.RoundGeneralBbView_blood);
        RoundGeneralBbView_heart = (RoundGeneralBbView) view.findViewById(R.id.RoundGeneralBbView_heart);
        RoundGeneralBbView_blood.setOnClickListener(this);
        RoundGeneralBbView_heart.setOnClickListener(this);

        // Each loader only starts a worker thread, so this catch covers failures during setup;
        // exceptions thrown later on those threads are not caught here.
        try {
            initStepChart();
            initSleepData();
            initLGV_heart();
            initSport();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //registrazione ricevitore
        IntentFilter rfilter = new IntentFilter();
        // Registers every action the receiver might get. Only some of them have branches in
        // onReceive; the others arrive and do nothing.
        rfilter.addAction("smartwristband.RUNNINGDATA_BROADCAST");
        rfilter.addAction("smartwristband.BATTERYDATA_BROADCAST");
        rfilter.addAction("smartwristband.BLESTATECHANGED_BROADCAST");
        rfilter.addAction("smartwristband.SETTINGUPDATE_BROADCAST");
        rfilter.addAction("smartwristband.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH");
        rfilter.addAction("smartwristband.HISTORY_GOAL_BACK");
        rfilter.addAction("smartwristband.RSSIDATA_BROADCAST");
        rfilter.addAction("smartwristband.ACTION_NOTIFY_AUTH_DEVICE");
        rfilter.addAction("smartwristband.ACTION_NOTIFY_BLE_CLEAR_DATA_SUCCESS");
        rfilter.addAction("smartwristband.ACTION_NOTIFY_BLE_CLEAR_DATA_ERROR");
        rfilter.addAction("smartwristband.ACTION_NOTIFY_LOCATION_DATA");
        rfilter.addAction("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
        rfilter.addAction("smartwristband.ACTION_NOTIFY_GET_DEVICEVERSION");
        rfilter.addAction("sendmsgFinishSyncData");
        rfilter.addAction("mainFragmentOnShow");
        rfilter.addAction("smartwristband.ACTION_NOTIFY_REFRESH_BLOODPRESSURE");
        rfilter.addAction("smartwristband.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_ONE_MINUTE");
        rfilter.addAction("smartwristband.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS");
        rfilter.addAction("smartwristband.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR");

        // Registered on the activity and unregistered in onDetach; the two calls must stay paired,
        // or the receiver stays registered with the activity.
        mainActivity.registerReceiver(receiver, rfilter);
        // Shows today's step progress at once from stored data, before any live broadcast arrives.
        initData();

        // Must run before refreshTab, because refreshTab paints PullScrollView, which is only
        // looked up here.
        initPullScrollview(view);
        // These set supportHeart, supportBlood and supportMoreSport from the firmware model, so
        // refreshTab below sees the right feature set.
        this.ininHeartView();
        this.OneMinuteData();
        // The notification-listener check runs once per MainActivity, gated by its firstIn
        // counter.
        if (mainActivity.firstIn == 0){
            checkNLService();
            mainActivity.firstIn = 1;
        }
        refreshTab();

        wc_weight = (WeightChartView2) view.findViewById(R.id.wc_weight);

        tv_weight_value = (TextView) view.findViewById(R.id.tv_weight_value);
        tv_weight_value.setTypeface(typeFace);
        tv_weight_unit = (TextView) view.findViewById(R.id.tv_weight_unit);

        // Runs only after wc_weight and the weight text views are looked up above; onResume calls
        // it again to pick up new weights.
        initWeightView();

        return view;
    }

    /**
     * Loads the weight history and draws it. The whole body is inside a catch that ignores
     * failures, so a bad stored value leaves the weight views as they were.
     */
    private void initWeightView() {

        try {
            int unit =  Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
            // DistanceUnit 0 gives a kilogram label and 1 a pound label; any other value leaves
            // the label unchanged.
            switch (unit) {
                case 0:
                    tv_weight_unit.setText(getResources().getString(R.string.weight_unit_kg));
                    break;
                case 1:
                    tv_weight_unit.setText(getResources().getString(R.string.weight_unit_lb));
                    break;
            }
            weight_history_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getActivity(), WeightDetialActivity.class));
                }
            });
            // Fetches up to 20 weight records for this user.
            ArrayList<Bar> bars = IBraceletplusSQLiteHelper.getWeightDataHistoryInfos(BleFragmentActivity.iBraceletplusHelper, 20, uid);
            // With no history, one record is inserted from the profile weight, with a comma turned
            // into a dot so that "72,5" parses as 72.5 (default 60). The local list is not
            // re-read, so the chart for this call stays empty and a later call shows the new
            // record.
            if (bars.size() == 0) {
                try {
                    float value = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Weight", "60").replace(",", "."));
                    IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByUserWeight(BleFragmentActivity.iBraceletplusHelper, value, 0f, System.currentTimeMillis(), 20, uid);
                } catch (Exception e) {
                    float value = Float.valueOf("60".replace(",", "."));
                    IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByUserWeight(BleFragmentActivity.iBraceletplusHelper, value, 0f, System.currentTimeMillis(), 20, uid);
                }
            }
            List<WeightItem> weightItems = new ArrayList<>();
            // Walks the records from the last index down to 0, so the chart gets them in reverse
            // order. Index 0 supplies the current weight, which is shown through
            // SysUtils.changeUnitValue.
            for (int i = bars.size()-1; i >= 0; i--) {
                Bar bar = bars.get(i);
                if (i == 0) {
                    curent_weight = bar.getValue();
                    tv_weight_value.setText(""+SysUtils.changeUnitValue(curent_weight));
                }
               weightItems.add(new WeightItem(bar.getStartTime(),bar.getValue()));
            }
            // 100f is passed to the chart together with the points.
            wc_weight.setData(weightItems,100f);
        } catch (Exception e) {
        }

    }

    //metodo che permette all'utente di aprire le attività relative alla misura frequenza cardiaca e pressione sanguigna
    private void doSensor(int type){
        // The stored BLE state defaults to disconnected. A measurement screen opens only when a
        // device address is stored and the state equals STATE_CONNECTED; otherwise an alert is
        // shown.
        int curBleState = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(BluetoothProfile.STATE_DISCONNECTED)));

        String address = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper).getBleDeviceAddress();
        if (address != null && curBleState == BluetoothProfile.STATE_CONNECTED) {

            // Type 1 opens the heart screen with extra type 1, and any other type opens the
            // blood-pressure screen. Both use request code 1, which onActivityResult answers by
            // reloading the heart and blood data.
            if(type == 1){
                Intent intent = new Intent(mainActivity, HeartActivity.class);
                Bundle mybundle2 = new Bundle();
                mybundle2.putInt("type", 1);
                intent.putExtras(mybundle2);
                startActivityForResult(intent, REQUEST_ENABLE_BT);
            }else{
                Intent intent = new Intent(mainActivity, BloodPressureActivity.class);
                startActivityForResult(intent, REQUEST_ENABLE_BT);

            }

        } else {
            new AlertDialog.Builder(mainActivity).setMessage(getResources().getString(R.string.app_device_error_not_available))
                    .setPositiveButton(R.string.action_ok, null)
                    .show();
        }
    }

    /**
     * Handles taps on tab headers, history panels and gauges. Each header sets currentTab and
     * calls refreshTab; each history panel opens MainHistoryActivity with its layout code.
     */
    @Override
    public void onClick(View view) {
        // One intent is built for every click; only the history cases add the layout extra and
        // start it.
        Intent intent = new Intent(mainActivity,MainHistoryActivity.class);
        switch (view.getId()){
            case R.id.step_relativeLayout:
                currentTab = 1;
                refreshTab();
                break;
            case R.id.step_history_layout:
                intent.putExtra(MainFragment_MORE_LAYOUT,1);
                startActivity(intent);
                break;
            case R.id.sleep_relativeLayout:
                currentTab = 2;
                refreshTab();
                break;
            case R.id.sleep_history_layout:
                intent.putExtra(MainFragment_MORE_LAYOUT,2);
                startActivity(intent);
                break;

            case R.id.heart_relativeLayout:
            currentTab = 3;
            refreshTab();
            break;
            case R.id.heart_history_layout:
                intent.putExtra(MainFragment_MORE_LAYOUT,3);
                startActivity(intent);
                break;
            case R.id.blood_relativeLayout:
                currentTab = 4;
                refreshTab();
                break;
            case R.id.RoundGeneralBbView_heart:
                this.doSensor(1);
                break;
            case R.id.RoundGeneralBbView_blood:
                this.doSensor(2);
                break;
            case R.id.blood_history_layout:
                intent.putExtra(MainFragment_MORE_LAYOUT,6);
                startActivity(intent);
                break;
        }

    }

    /**
     * Redraws the tab strip. It first greys every header, hides every indicator, history panel,
     * gauge and the sport list, then turns on the views for currentTab. The order matters:
     * skipping the reset would leave a previous tab's content showing.
     */
    private void refreshTab(){
        main_fragment_tab_text_step.setTextColor(getResources().getColor(R.color.white_60));
        main_fragment_tab_text_sleep.setTextColor(getResources().getColor(R.color.white_60));
        main_fragment_tab_text_heart.setTextColor(getResources().getColor(R.color.white_60));
        main_fragment_tab_text_blood.setTextColor(getResources().getColor(R.color.white_60));

        main_fragment_tab_Image_step.setVisibility(View.INVISIBLE);
        main_fragment_tab_Image_sleep.setVisibility(View.INVISIBLE);
        main_fragment_tab_Image_heart.setVisibility(View.INVISIBLE);
        main_fragment_tab_Image_blood.setVisibility(View.INVISIBLE);

        // The weight panel is reset along with the history panels because it only belongs to the
        // step tab.
        step_history_layout.setVisibility(View.GONE);
        weight_history_layout.setVisibility(View.GONE);
        sleep_history_layout.setVisibility(View.GONE);
        heart_history_layout.setVisibility(View.GONE);
        blood_history_layout.setVisibility(View.GONE);
        listView_sport.setVisibility(View.GONE);

        step_round_relativeLayout.setVisibility(View.GONE);
        sleep_round_relativeLayout.setVisibility(View.GONE);
        heart_round_relativeLayout.setVisibility(View.GONE);
        blood_round_relativeLayout.setVisibility(View.GONE);

        // Each tab sets MainActivity.top_right_type (1, 5, 6 or 7), then colours the status bar,
        // the activity title, the scroll view and the tab background with that tab's colour.
        switch (currentTab){
            case 1:
                mainActivity.top_right_type = 1;
                step_round_relativeLayout.setVisibility(View.VISIBLE);
                StatusBarUtil.setColor(getActivity(),getResources().getColor(R.color.main_fragment_step_top));
                mainActivity.setTitleBg(R.color.main_fragment_step_top,true);
                PullScrollView.setBackgroundColor(getResources().getColor(R.color.main_fragment_step_top));
                main_tab_bg.setBackground(getResources().getDrawable(R.drawable.main_fragment_step_bg));
                main_fragment_tab_text_step.setTextColor(getResources().getColor(R.color.white));
                main_fragment_tab_Image_step.setVisibility(View.VISIBLE);

                step_history_layout.setVisibility(View.VISIBLE);
                weight_history_layout.setVisibility(View.VISIBLE);
                // The sport list appears on the step tab only when OneMinuteData found firmware
                // that supports more sports.
                if(supportMoreSport){
                listView_sport.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                mainActivity.top_right_type = 5;
                sleep_round_relativeLayout.setVisibility(View.VISIBLE);
                StatusBarUtil.setColor(getActivity(),getResources().getColor(R.color.main_fragment_sleep_top));
                mainActivity.setTitleBg(R.color.main_fragment_sleep_top,true);
                PullScrollView.setBackgroundColor(getResources().getColor(R.color.main_fragment_sleep_top));
                main_tab_bg.setBackground(getResources().getDrawable(R.drawable.main_fragment_sleep_bg));

                main_fragment_tab_text_sleep.setTextColor(getResources().getColor(R.color.white));
                main_fragment_tab_Image_sleep.setVisibility(View.VISIBLE);
                sleep_history_layout.setVisibility(View.VISIBLE);
                break;
            case 3:
                mainActivity.top_right_type = 6;
                heart_round_relativeLayout.setVisibility(View.VISIBLE);
                StatusBarUtil.setColor(getActivity(),getResources().getColor(R.color.main_fragment_heart_top));
                mainActivity.setTitleBg(R.color.main_fragment_heart_top,true);
                PullScrollView.setBackgroundColor(getResources().getColor(R.color.main_fragment_heart_top));
                main_tab_bg.setBackground(getResources().getDrawable(R.drawable.main_fragment_heart_bg));

                main_fragment_tab_text_heart.setTextColor(getResources().getColor(R.color.white));
                main_fragment_tab_Image_heart.setVisibility(View.VISIBLE);
                // The heart and blood tabs always show their gauges, but their history panels
                // appear only if ininHeartView enabled the matching support flag.
                if(supportHeart){
                heart_history_layout.setVisibility(View.VISIBLE);
                }
                break;

            case 4:
                mainActivity.top_right_type = 7;
                blood_round_relativeLayout.setVisibility(View.VISIBLE);
                StatusBarUtil.setColor(getActivity(),getResources().getColor(R.color.main_fragment_blood_top));
                mainActivity.setTitleBg(R.color.main_fragment_blood_top,true);
                PullScrollView.setBackgroundColor(getResources().getColor(R.color.main_fragment_blood_top));
                main_tab_bg.setBackground(getResources().getDrawable(R.drawable.main_fragment_blood_bg));

                main_fragment_tab_text_blood.setTextColor(getResources().getColor(R.color.white));
                main_fragment_tab_Image_blood.setVisibility(View.VISIBLE);
                if(supportBlood){
                blood_history_layout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    // Shows a hint dialog unless a BOOT_COMPLETED receiver of this app is found
    private void initBOOT_COMPLETED(){
        // Lists BOOT_COMPLETED receivers, including disabled ones, and looks for a class name that
        // starts with this app's package name.
        PackageManager packageManager = mainActivity.getPackageManager();
        Intent intent = new Intent() ;
        intent.setAction("android.intent.action.BOOT_COMPLETED");
        List<ResolveInfo> resolves = packageManager.queryBroadcastReceivers(intent, PackageManager.GET_DISABLED_COMPONENTS);
        boolean boot_completed_show = true;
        for(int k = 0 ; k < resolves.size() ; k ++) {
            ResolveInfo ri=resolves.get(k);
            // The first match is enough to suppress the hint, so the loop stops there.
            if (ri.activityInfo.name.startsWith(mainActivity.getPackageName())){
                boot_completed_show = false;
                break;
            }

        }
        if (boot_completed_show){
            dialogShow(R.string.description_message_boot);
        }

    }

    /**
     * Shows the abnormal-exit hint when the flag is already true, then stores true. This method
     * only ever writes true, so it never clears the flag.
     */
    private void initAbnormalExit(){

       SharedPreferences prefs = mainActivity.getSharedPreferences(AbnormalExit_SHAREDPREFERENCES_NAME, mainActivity.MODE_PRIVATE);

        boolean Abnormal_Exit = prefs.getBoolean(AbnormalExit_SHAREDPREFERENCES_NAME, false);
        if (Abnormal_Exit){
            dialogShow(R.string.description_message);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(AbnormalExit_SHAREDPREFERENCES_NAME, true);
        editor.commit();
    }

    /**
     * Builds a bottom-anchored dialog from description_layout. Cancel closes it, the settings
     * button opens the system Settings screen and then closes it, and the message text ends with a
     * tappable link to the help page.
     */
    private void dialogShow(int text){
        View layout = LayoutInflater.from(mainActivity)
                .inflate(R.layout.description_layout, null);
        TextView cancel_text = (TextView) layout
                .findViewById(R.id.cancel_text);
        TextView settings_text = (TextView) layout
                .findViewById(R.id.settings_text);
        TextView content_text = (TextView) layout
                .findViewById(R.id.content_text);

        final Dialog dialograssi = new Dialog(mainActivity, R.style.Dialog_FS);
        dialograssi.setTitle("");
        dialograssi.setContentView(layout);
        dialograssi.getWindow().setGravity(Gravity.BOTTOM);
        cancel_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialograssi.dismiss();
            }
        });

        settings_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent_permissions = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent_permissions);
                dialograssi.dismiss();
            }
        });

        String helper_text = getResources().getString(R.string.description_understand_more_message);
        content_text.setText(getResources().getText(text));
        // The link span covers the whole help string; tapping it opens the help page with content
        // type 1, while drawing uses the blue text colour with an underline.
        SpannableString sp = new SpannableString(helper_text);
        sp.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.main_blue_text));
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mainActivity, HtmlContentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title_name", getResources().getString(R.string.setting_help));
                bundle.putInt("type", 1);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }, 0, helper_text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        content_text.append(sp);
        // LinkMovementMethod is what lets the TextView deliver taps to the ClickableSpan; without
        // it the link is drawn but does nothing.
        content_text.setMovementMethod(LinkMovementMethod.getInstance());
        dialograssi.show();

    }

    /**
     * Both calls pass DONT_KILL_APP, so the app keeps running while NLService is switched off and
     * back on, which prompts the system to rebind the listener.
     */
    private void toggleNotificationListenerService() {
        // Disables and re-enables the notification listener component
        PackageManager pm = mainActivity.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(mainActivity, NLService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(mainActivity, NLService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Reads the secure setting that lists the enabled notification listeners as flattened
     * component names separated by colons, and returns true if any of them belongs to this
     * package.
     */
    private boolean isEnabledNotificationListener(){
        String pkgName = mainActivity.getPackageName();
        final String flat = Settings.Secure.getString(mainActivity.getContentResolver(),
                "enabled_notification_listeners");
        // A null or empty setting yields no names and the method returns false; entries that
        // ComponentName cannot parse are skipped.
        final String[] names = (flat != null && flat.length() > 0) ? flat.split(":") : null;
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * If access is already granted, the listener is rebound; otherwise the user is asked to grant
     * it.
     */
    private void checkNLService(){
        if (isEnabledNotificationListener()){
            toggleNotificationListenerService();
        }else{
            dialogShowMain(R.string.action_opennotification);
        }
    }

    /**
     * Reuses dialog_layout with new button labels. The second button closes the dialog and opens
     * the notification-listener settings, and the remember-choice row is hidden.
     */
    private void dialogShowMain(int text){
        View layout = LayoutInflater.from(mainActivity)
                .inflate(R.layout.dialog_layout, null);
        TextView cancel_text = (TextView) layout
                .findViewById(R.id.tv_backtobackground);
        TextView settings_text = (TextView) layout
                .findViewById(R.id.tv_exit);
        TextView content_text = (TextView) layout
                .findViewById(R.id.content_text);
        CheckBox cb_remember = (CheckBox) layout.findViewById(R.id.cb_remember);

        final Dialog dialograssi = new Dialog(mainActivity, R.style.Dialog_FS);
        dialograssi.setTitle("");
        dialograssi.setContentView(layout);
        dialograssi.getWindow().setGravity(Gravity.BOTTOM);
        cancel_text.setText(getResources().getString(R.string.action_cancel));
        settings_text.setText(getResources().getString(R.string.setting_alarm));
        cancel_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialograssi.dismiss();
            }
        });

        // The dialog is closed before the settings screen starts, so it is not left open behind
        // the new activity.
        settings_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialograssi.dismiss();
                Intent intent_permissions = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                startActivity(intent_permissions);
            }
        });

        View ll_remember = layout.findViewById(R.id.ll_remember);
        ll_remember.setVisibility(View.GONE);
        content_text.setText(getResources().getText(text));
        dialograssi.show();

    }

    /**
     * Wires pull-to-refresh. Each pull runs onRefresh straight away and schedules stopRefresh 300
     * ms later on a main-thread handler, so the refresh indicator closes whatever onRefresh did.
     */
    private void initPullScrollview(View view) {
        handler = new Handler();
        arrowImg = (ImageView)view.findViewById(R.id.head_arrowImageView);
        tipsTxt = (TextView)view.findViewById(R.id.head_tipsTextView);
        PullScrollView = (PullScrollView)view.findViewById(R.id.PullScrollView);
        PullScrollView.setParameter(arrowImg, tipsTxt);
        PullScrollView.setOnRefreshListener(new PullScrollView.onRefreshListener() {
            @Override
            public void refresh() {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                           PullScrollView.stopRefresh();
                    }
                }, 300);
                onRefresh();
            }
        });
        PullScrollView.setBackgroundColor(getResources().getColor(R.color.main_fragment_step_top));
    }

    /**
     * The stored goals must be integer strings; defaults are 10000 steps, 2000 distance and 300
     * calories.
     */
    private void reloadGoalsInfo() {
        goalStep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_step", String.valueOf(10000)));
        goalDistance = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_distance", String.valueOf(2000)));
        goalCalorie = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_calorie", String.valueOf(300)));
    }

    /**
     * Builds today's hourly step chart on a worker thread and posts the drawing to mhandle, with a
     * guard in case the fragment has detached.
     */
    private void initStepChart() {
        if(mhandle == null)
            mhandle = new Handler();
        new Thread(new Runnable() {
            public void run() {
                final String[] strXRawDatas = new String[25];
                for (int i = 0; i < 25; i++) {
                    if (i < 10) {
                        strXRawDatas[i] = "0"+i+":00";
                    } else {
                        strXRawDatas[i] = i+":" + "00";
                    }
                }
                // Twenty-four hourly buckets, indexed by the hour in each history key.
                final int[] step_result = new int[24];
                for (int i = 0; i < 24; i++)
                    step_result[i] = 0;

                // The range runs from today's date to the next day's date. The end is formed by
                // parsing today's midnight and adding 24 hours, then formatting again.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                Date StartTimeDate = new Date();
                chartShowDate = format.format(StartTimeDate);
                SimpleDateFormat formatStart = new SimpleDateFormat("yyyy-MM-dd");
                ParsePosition positionStart = new ParsePosition(0);
                StartTimeDate = formatStart.parse(chartShowDate, positionStart);
                StartTimeDate = new Date(StartTimeDate.getTime() + 24 * 60 * 60 * 1000);
                SimpleDateFormat formatend = new SimpleDateFormat("yyyy-MM-dd");
                String EndTime = formatend.format(StartTimeDate);
                SportHistory sh = IBraceletplusSQLiteHelper.getSportHistory(BleFragmentActivity.iBraceletplusHelper,
                        "sport_history_statistic_hour", uid, macid, 0, chartShowDate, EndTime);

                // The hourly statistic table returns keys of the form "<date> HH". The number
                // after the space is used directly as the bucket index, so a key ending "07" fills
                // step_result[7].
                HashMap<String, SportHistoryItem> hmapHistory = sh.getAlHistoryItem();

                final int[] tempmax = {0};
                final int[] tempstep = {0};

                // keys are "date hour"; store the step count per hour
                for (Map.Entry<String, SportHistoryItem> entry : hmapHistory.entrySet()) {
                    String addDate = entry.getKey();
                    SportHistoryItem item = entry.getValue();
                    String[] temp = addDate.split(" ");
                    int step = item.getStep();
                    step_result[Integer.valueOf(temp[1])] = step;
                }
                // The peak is taken over hours 1 to 23, while the total below adds up all 24
                // hours.
                for (int i = 1; i < 24; i++) {
                    if (step_result[i] > tempmax[0])
                        tempmax[0] = step_result[i];
                }
                for (int i = 0; i < 24; i++) {
                    tempstep[0] += step_result[i];
                }
                final int max = tempmax[0];
                final int step_total = tempstep[0];
                // The posted runnable returns early if the fragment is no longer attached, because
                // getResources and the views need a live activity.
                mhandle.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!isAdded() || getActivity() == null) {
                            Log.i("isAdded", " activity is not attached ");
                            return;
                        }
                        // mformatter starts with a whole-number pattern that applyPattern switches
                        // to two decimals. It uses the default half-even rounding, so 123.456
                        // shows as "123.46".
                        DecimalFormat formatter = new DecimalFormat(",##0.00");
                        DecimalFormat mformatter = new DecimalFormat(",##0");
                        mformatter.applyPattern(",##0.00");

                        // When some hour from 1 to 23 has steps, step_text shows the calorie value
                        // from calcCalorie2 divided by 1000, with two decimals.
                        if (max != 0) {

                            float distance = BleFragmentActivity.calcDistance(step_total);
                            float calorie = BleFragmentActivity.calcCalorie2(step_total) / 1000.0F;

                            formatter.setRoundingMode(RoundingMode.DOWN);
                            String dis = BigDecimal.ZERO.toString();
                            String cal = BigDecimal.ZERO.toString();
                            int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
                            switch (unit) {
                                case 0:
                                    dis = formatter.format(distance * 1.0 / 1000);
                                    cal = getResources().getString(R.string.distance_unit_km);
                                    break;
                                case 1:
                                    dis = formatter.format(distance * 1.0 / 1000);
                                    cal = getResources().getString(R.string.distance_unit_mile);
                                    break;
                            }
                            step_text.setText(mformatter.format(calorie));
                        } else {
                            int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
                            switch (unit) {
                                case 0:
                                    getResources().getString(R.string.distance_unit_km);
                                    break;
                                case 1:
                                    getResources().getString(R.string.distance_unit_mile);
                                    break;
                            }
                        }

                        // Integer percentage of the step goal, for example 2500 steps with a 10000
                        // goal gives "25%"; goalStep must not be zero.
                        step_text_goal.setText(getResources().getString(R.string.main_person_day_gola)+step_total * 100 / goalStep + "%");

                        // Each hourly bar is drawn as the calorie value from calcCalorie2 for that
                        // hour's steps, scaled against the calorie value of the peak hour.
                        float[] newseries2 = new float[24];
                        for (int i = 0; i < 24; i++) {
                            newseries2[i] = BleFragmentActivity.calcCalorie2(step_result[i]);
                        }
                        step_layout.start(newseries2, BleFragmentActivity.calcCalorie2(max), 2, R.color.StepHistogramView, null, null);

                        // The live step count from the device is used only when a device address
                        // is stored; otherwise it stays 0 and the history alone is drawn.
                        int t_step = 0;
                        if (IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper).getBleDeviceAddress() != null) {
                            t_step = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "temp_running_data_step", String.valueOf(0)));
                        }
                        // live step count is ahead of the history: add the difference to the current hour
                        if (t_step > step_total) {
                            int temp = t_step - step_total;

                            Time nowtime = new Time();
                            nowtime.setToNow();

                            // In the first five minutes of an hour (after midnight), the extra
                            // steps go to the previous hour. At 14:03, with 4000 steps in the
                            // history and 4300 live, the 300 are added to hour 13.
                            int h_temp = nowtime.hour;
                            int m_temp = nowtime.minute;
                            if (m_temp < 5 && h_temp > 0) { h_temp = h_temp - 1; }

                            // After adding, the goal text uses the live count, and the peak is
                            // recomputed over all 24 hours before the chart is redrawn.
                            step_result[h_temp] = step_result[h_temp] + temp;
                            step_text_goal.setText(getResources().getString(R.string.main_person_day_gola)+t_step * 100 / goalStep + "%");

                            int max = 0;
                            float[] newseries3 = new float[24];
                            for (int i = 0; i < 24; i++) {
                                newseries3[i] = BleFragmentActivity.calcCalorie2(step_result[i]);
                                if (step_result[i] > max)
                                    max = step_result[i];
                            }
                            step_layout.start(newseries3, BleFragmentActivity.calcCalorie2(max), 2, R.color.StepHistogramView, null, null);
                            float distance = BleFragmentActivity.calcDistance(t_step);
                            float calorie = BleFragmentActivity.calcCalorie2(t_step) / 1000.0F;

                            String dis = BigDecimal.ZERO.toString();
                            String cal = BigDecimal.ZERO.toString();
                            int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
                            switch (unit) {
                                case 0:
                                    dis = formatter.format(distance * 1.0 / 1000);
                                    cal = getResources().getString(R.string.distance_unit_km);
                                    break;
                                case 1:
                                    dis = formatter.format(distance * 1.0 / 1000);
                                    cal = getResources().getString(R.string.distance_unit_mile);
                                    break;
                            }
                            step_text.setText(mformatter.format(calorie));
                        }
                    }
                });
            }
        }).

                start();


    }

    /**
     * Starts two worker threads. The first fills today's per-minute heart curve, daily maximum and
     * latest reading; the second fills today's hourly blood-pressure columns and latest reading.
     * Each posts its UI update to mhandle.
     */
    private void initLGV_heart() {
        if(mhandle == null)
            mhandle = new Handler();

        // Minute-precision bounds for the heart queries. The second thread also reuses them for
        // its latest blood-pressure query.
        final String startDate = mainShowDate+" 00:00";
        final String endDate = mainShowDate+" 23:59";

        new Thread(new Runnable() {
            public void run() {

                final ArrayList<String> strXRawDatas = new ArrayList<>();
                final ArrayList<Double> dataSeries_heart = new ArrayList<>();

                // 1440 slots, one per minute of the day, all starting at 0 so that minutes with no
                // reading draw as zero.
                for (int i = 0; i < 1440; i++) {
                    strXRawDatas.add("0");
                    dataSeries_heart.add(0d);
                }

                final String uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
                String macid = "";
                BleDeviceItem bde =  IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
                if (bde.getBleDeviceAddress()!=null){
                    macid = bde.getBleDeviceAddress().replaceAll(":", "");
                }
                // The earlier list is emptied before the field is replaced, so other holders of
                // that list no longer see the old readings.
                if(healthDataarrayList_heart != null){
                    healthDataarrayList_heart.clear();
                }

                healthDataarrayList_heart = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDate(BleFragmentActivity.iBraceletplusHelper, 1,
                        uid, macid,
                        startDate, endDate);
                try {
                    // one slot per minute of the day
                    for (int i = 0; i < healthDataarrayList_heart.size(); i++) {

                        HealthDataHistoryInfoItem healthItem = healthDataarrayList_heart.get(i);
                        if (healthItem != null) {
                            String addDate = healthItem.addDate;
                            float value = healthItem.value;
                            String[] temp = addDate.split(" ");
                            String[] temptime = temp[1].split(":");
                            // The slot is hour*60+minute, so a reading at 08:30 lands in slot 510.
                            // A malformed date jumps to the empty catch and leaves the remaining
                            // readings out of the curve.
                            dataSeries_heart.set(Integer.parseInt(temptime[0]) * 60 + Integer.parseInt(temptime[1]), Double.valueOf(value));
                        }
                    }
                } catch (Exception E) {

                }

                String startDatemax = mainShowDate+" 00:00:00";
                String endDatemax = mainShowDate+" 23:59:59";
                // The daily maximum comes from a separate by-day query with second-precision
                // bounds, and its max field is used as the value.
                final int maxHeart_result = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDay(BleFragmentActivity.iBraceletplusHelper, 1,
                        uid, macid,
                        startDatemax, endDatemax).max;
                // The last item of the recent list is treated as the latest heart reading; an
                // empty list or a null item gives 0.
                healthDataarrayList_heart_Recent = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosRecent(BleFragmentActivity.iBraceletplusHelper, 1,
                        uid, macid,
                        startDate, endDate);

                final int recentHeart_result;
                if (healthDataarrayList_heart_Recent.size() > 0) {
                    HealthDataHistoryInfoItem recentHdhi = healthDataarrayList_heart_Recent.get(healthDataarrayList_heart_Recent.size() - 1);
                    if (recentHdhi != null) {
                        recentHeart_result = (int) recentHdhi.value;
                    } else {
                        recentHeart_result = 0;
                    }
                } else {
                    recentHeart_result = 0;
                }

                mhandle.post(new Runnable() {
                    @Override
                    public void run() {

                        if (!isAdded() || getActivity() == null) {
                            Log.i("isAdded", " activity is not attached ");
                            return;
                        }
                        if (heart_layout == null || max_heart_text == null)
                            return;
                        // The curve data is set, then ShowX(true) is applied and the same data is
                        // set again; 240 and 60 are passed as the chart's upper and lower values.
                        // A zero maximum or zero latest reading leaves the earlier text in place.
                        heart_layout.setData(dataSeries_heart, strXRawDatas, 240, 60);
                        if (maxHeart_result != 0) {
                            max_heart_text.setText(maxHeart_result + "");
                        }
                        if (recentHeart_result != 0) {
                            heart_text.setText(recentHeart_result + "");
                        }

                        heart_layout.ShowX(true);
                        heart_layout.setData(dataSeries_heart, strXRawDatas, 240, 60);

                    }
                });
            }
        }).

                start();


        final String start_point = mainShowDate+" 00";
        final String end_point = mainShowDate+" 23";
        // The blood-pressure thread uses hour-only bounds "<date> 00" to "<date> 23" for its
        // column query.
        new Thread(new Runnable() {
            public void run() {

                final ArrayList<String> strXRawDatas = new ArrayList<>();
                final ArrayList<String> dataSeries = new ArrayList<String>();

                // Twenty-four hourly labels "00" to "23", each paired with a "value,shrinkvalue"
                // string that starts as "0,0".
                for (int i = 0; i < 24; i++) {
                    if (i < 10) {
                        strXRawDatas.add("0" + i);
                    } else {
                        strXRawDatas.add(i + "");
                    }
                    dataSeries.add(0 + "," + 0);
                }
                final String uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
                BleDeviceItem bde =  IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
                String macid = "";
                if (bde.getBleDeviceAddress()!=null){
                    macid = bde.getBleDeviceAddress().replaceAll(":", "");
                }

                if(healthDataarrayList_blood != null){
                    healthDataarrayList_blood.clear();
                }
                healthDataarrayList_blood = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDateBloodPrssure(BleFragmentActivity.iBraceletplusHelper, 4,
                        uid, macid,
                        start_point, end_point);

                // one "value,shrinkvalue" entry per hour
                for (int i = 0; i < healthDataarrayList_blood.size(); i++) {

                    HealthDataHistoryInfoItem healthItem = healthDataarrayList_blood.get(i);
                    if (healthItem != null) {
                        String addDate = healthItem.addDate;
                        int value = (int) healthItem.value;
                        int shrinkvalue = (int) healthItem.shrinkvalue;
                        String[] temp = addDate.split(" ");
                        String[] temptime = temp[1].split(":");
                        // Only the hour of each reading picks its column, so a later reading in
                        // the same hour overwrites an earlier one.
                        dataSeries.set(Integer.parseInt(temptime[0]), value + "," + shrinkvalue);
                    }
                }
                if(healthDataarrayList_blood_Recent != null){
                    healthDataarrayList_blood_Recent.clear();
                }
                // The latest reading comes from the last item of this list; value and shrinkvalue
                // are shown as "value/shrinkvalue", and both become 0 when the list is empty or
                // that item is null.
                healthDataarrayList_blood_Recent = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosRecent(BleFragmentActivity.iBraceletplusHelper, 4,
                        uid, macid,
                        startDate, endDate);

                final int value_max;
                final int value_min;
                if (healthDataarrayList_blood_Recent.size() > 0) {
                    HealthDataHistoryInfoItem recentHdhi = healthDataarrayList_blood_Recent.get(healthDataarrayList_blood_Recent.size() - 1);
                    if (recentHdhi != null) {
                        value_max = (int) recentHdhi.value;
                        value_min = (int) recentHdhi.shrinkvalue;
                    } else {
                        value_max = 0;
                        value_min = 0;
                    }
                } else {
                    value_max = 0;
                    value_min = 0;
                }

                mhandle.post(new Runnable() {
                    @Override
                    public void run() {

                        if (!isAdded() || getActivity() == null) {
                            Log.i("isAdded", " activity is not attached ");
                            return;
                        }
                        if (blood_pressure_text == null) return;
                        // Both text views are updated only for a nonzero value; the columns are
                        // redrawn in any case with the same 240 and 60 bounds as the heart curve.
                        if (value_max != 0) {
                            blood_pressure_text.setText(value_max + "/" + value_min);
                            blood_text.setText(value_max + "/" + value_min);

                        }
                        blood_pressure_layout.ShowX(true);
                        blood_pressure_layout.setData(dataSeries, strXRawDatas, 240, 60);

                    }
                });
            }
        }).start();


    }
    /**
     * Builds the per-sport calorie rows for today. A worker thread sums calories into 96
     * quarter-hour slots per sport, and the posted runnable turns each sport whose flag is set
     * into a SportInfo row.
     */
    private void initSport() {

        if(!mLoadComplete) return;
        mLoadComplete = false;
        // Clearing here, before the thread starts, means the list is empty until the new rows are
        // added in the posted runnable.
        if(SportInfoList != null){
            SportInfoList.clear();
        }

        if(mhandle == null)
            mhandle = new Handler();
        new Thread(new Runnable() {
            public void run() {
                // Five arrays of 96 slots, four per hour, one array per sport: running, cycling,
                // swimming, ping-pong and badminton.
                final float[] progress_running = new float[96];
                for (int i = 0; i < 96; i++) {
                    progress_running[i] = 0;
                }
                final float[] progress_bycicle = new float[96];
                for (int i = 0; i < 96; i++) {
                    progress_bycicle[i] = 0;
                }
                final float[] progress_Swimming = new float[96];
                for (int i = 0; i < 96; i++) {
                    progress_Swimming[i] = 0;
                }
                final float[] progress_pingpong = new float[96];
                for (int i = 0; i < 96; i++) {
                    progress_pingpong[i] = 0;
                }
                final float[] progress_badminton = new float[96];
                for (int i = 0; i < 96; i++) {
                    progress_badminton[i] = 0;
                }

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                Date StartTimeDate = new Date();
                chartShowDate = format.format(StartTimeDate);
                SimpleDateFormat formatStart = new SimpleDateFormat("yyyy-MM-dd");
                ParsePosition positionStart = new ParsePosition(0);
                StartTimeDate = formatStart.parse(chartShowDate, positionStart);
                StartTimeDate = new Date(StartTimeDate.getTime() + 24 * 60 * 60 * 1000);
                SimpleDateFormat formatend = new SimpleDateFormat("yyyy-MM-dd");
                String EndTime = formatend.format(StartTimeDate);

                // One query covers the sport types 1, 2, 10, 16 and 17 for today; each record's
                // steps are turned into calories by calcSportCalorie for its type.
                SportHistory sh = IBraceletplusSQLiteHelper.getSportHistory(BleFragmentActivity.iBraceletplusHelper,
                        "sport_history", uid, macid, 1, 2, 10,
                        16, 17, chartShowDate, EndTime);

                HashMap<String, SportHistoryItem> hmapHistory = sh.getAlHistoryItem();

                for (Map.Entry<String, SportHistoryItem> entry : hmapHistory.entrySet()) {
                    String addDate = entry.getKey();

                    int type = entry.getValue().getType();
                    float sportCalorie = BleFragmentActivity.calcSportCalorie(entry.getValue().getStep(),type);
                    String[] temp = addDate.split(" ");
                    // The time part must start with "HH:mm"; characters 0-1 give the hour and 3-4
                    // the minute.
                    int h = Integer.valueOf(temp[1].substring(0, 2));
                    int m = Integer.valueOf(temp[1].substring(3, 5));
                    // quarter of the hour, giving 96 slots per day
                    int asks = 0;
                    // Minutes 0-14, 15-29, 30-44 and 45-59 map to quarters 0 to 3, and the slot is
                    // hour*4+quarter, so a record at 09:37 goes to slot 38.
                    if (m <= 14) {
                        asks = 0;
                    } else if (m <= 29) {
                        asks = 1;
                    } else if (m <= 44) {
                        asks = 2;
                    } else {
                        asks = 3;
                    }
                    // Type codes 1, 2, 10, 16 and 17 select the sport array; a record of any other
                    // type is ignored.
                    switch (type){
                        case 1:
                            progress_running[h * 4 + asks] += sportCalorie;
                            if (!runningExist) {runningExist = true;}
                            break;
                        case 2:
                            progress_bycicle[h * 4 + asks] += sportCalorie;
                            if (!bycicleExist) {bycicleExist = true;}
                            break;
                        case 10:
                            progress_Swimming[h * 4 + asks] += sportCalorie;
                            if (!SwimmingExist) {SwimmingExist = true;}
                            break;
                        case 16:
                            progress_pingpong[h * 4 + asks] += sportCalorie;
                            if (!pingpongExist) {pingpongExist = true;}
                            break;
                        case 17:
                            progress_badminton[h * 4 + asks] += sportCalorie;
                            if (!badmintonExist) {badmintonExist = true;}
                            break;
                    }

                }

                // The peak and total for each sport run over slots 1 to 95 and are skipped when
                // that sport's flag is false.
                float max_running = 0;float total_running = 0;
                if (runningExist){
                    for (int i = 1; i < 96; i++) {
                        if (progress_running[i] > max_running)
                            max_running = progress_running[i];
                        total_running += progress_running[i];
                    }
                }

                float max_bycicle = 0;float total_bycicle = 0;
                if (bycicleExist){
                    for (int i = 1; i < 96; i++) {
                        if (progress_bycicle[i] > max_bycicle)
                            max_bycicle = progress_bycicle[i];
                        total_bycicle += progress_bycicle[i];
                    }
                }

                float max_Swimming = 0;float total_Swimming = 0;
                if (SwimmingExist){
                    for (int i = 1; i < 96; i++) {
                        if (progress_Swimming[i] > max_Swimming)
                            max_Swimming = progress_Swimming[i];
                        total_Swimming += progress_Swimming[i];
                    }
                }

                float max_pingpong = 0;float total_pingpong = 0;
                if (pingpongExist){
                    for (int i = 1; i < 96; i++) {
                        if (progress_pingpong[i] > max_pingpong)
                            max_pingpong = progress_pingpong[i];
                        total_pingpong += progress_pingpong[i];
                    }
                }

                float max_badminton = 0;float total_badminton = 0;
                if (badmintonExist){
                    for (int i = 1; i < 96; i++) {
                        if (progress_badminton[i] > max_badminton)
                            max_badminton = progress_badminton[i];
                        total_badminton += progress_badminton[i];
                    }
                }
                final float maxRunning = max_running;
                final float maxBycicle = max_bycicle;
                final float maxSwimming = max_Swimming;
                final float maxpingpong = max_pingpong;
                final float maxbadminton = max_badminton;

                final float totalRunning = total_running;
                final float totalBycicle = total_bycicle;
                final float totalSwimming = total_Swimming;
                final float totalpingpong = total_pingpong;
                final float totalbadminton = total_badminton;

                mhandle.post(new Runnable() {
                    @Override
                    public void run() {

                        if (!isAdded() || getActivity() == null) {
                            Log.i("isAdded", " activity is not attached ");
                            return;
                        }
                        // Swimming stays listed only when the 12-character firmware string has a
                        // model, characters 4 to 8, that MatchUtil.supportSwim accepts; otherwise
                        // its flag becomes false until a later run finds a type-10 record.
                        String version = SysUtils.hexStr2Str(getdeviceVersion());
                        if (version!=null && version.length() == 12){
                            String model = version.substring(4, 8);
                            if(MatchUtil.supportSwim(model)){}else{SwimmingExist = false;}
                        }else{SwimmingExist = false;}

                        String unit =  getResources().getString(R.string.calorie_unit);

                        // Rows are added in a fixed order (running, cycling, swimming, ping-pong,
                        // badminton), each with its type code, icon, colour, total, slot array,
                        // title, calorie unit and peak.
                        if (runningExist){
                        SportInfo sportInfo1 = new SportInfo(1, 3, R.drawable.device_sport_running, totalRunning, progress_running, getResources().getString(R.string.sport_mode_running), R.color.device_sport_running_color,unit, maxRunning);
                        SportInfoList.add(sportInfo1);
                        }
                        if (bycicleExist){
                        SportInfo sportInfo2 = new SportInfo(2, 3, R.drawable.device_sport_bycicle, totalBycicle, progress_bycicle, getResources().getString(R.string.device_sport_mode_bicycle), R.color.device_sport_bycicle_color,unit, maxBycicle);
                        SportInfoList.add(sportInfo2);
                        }
                        if (SwimmingExist){
                        SportInfo sportInfo3 = new SportInfo(10, 3, R.drawable.device_sport_swimming, totalSwimming, progress_Swimming, getResources().getString(R.string.device_sport_mode_swimming), R.color.device_sport_swimming_color,unit, maxSwimming);
                        SportInfoList.add(sportInfo3);
                        }
                        if (pingpongExist){
                        SportInfo sportInfo4 = new SportInfo(16, 3, R.drawable.device_sport_pingpong, totalpingpong, progress_pingpong, getResources().getString(R.string.device_sport_mode_pingpong), R.color.device_sport_pingpong_color,unit, maxpingpong);
                        SportInfoList.add(sportInfo4);
                        }
                        if (badmintonExist){
                        SportInfo sportInfo5 = new SportInfo(17, 3, R.drawable.device_sport_badminton,totalbadminton, progress_badminton, getResources().getString(R.string.device_sport_mode_badminton), R.color.device_sport_badminton_color,unit, maxbadminton);
                        SportInfoList.add(sportInfo5);
                        }
                        // The list is resized to fit all its rows before the adapter is notified.
                        setListViewHeightBasedOnChildren(listView_sport);
                        sportViewAdapter.notifyDataSetChanged();

                        // Set only here, after the attachment check, so a run whose runnable
                        // returned early leaves initSport blocked.
                        mLoadComplete = true;
                    }
                });
            }

        }).

                start();
    }

    /**
     * Sets the ListView's height to the sum of its rows' natural heights plus the dividers between
     * them. For example, three 100 px rows with 2 px dividers give 304.
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
            // natural size.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // One divider fewer than the number of rows, because dividers sit only between rows.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

    /**
     * Loads one night's sleep on a worker thread. It sorts the records by time, counts deep, light
     * and awake records, finds the start and end times, groups the records into runs, and posts
     * the totals and bar data to the UI.
     */
    private void initSleepData() {
        if(mhandle == null)
            mhandle = new Handler();
        new Thread(new Runnable() {
            public void run() {

                final String uid = IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "userid", "");
                BleDeviceItem bde =  IBraceletplusSQLiteHelper.getBleDeviceInfo(MainActivity.iBraceletplusHelper);
                String macid = "";
                if (bde.getBleDeviceAddress()!=null){
                    macid = bde.getBleDeviceAddress().replaceAll(":", "");
                }

                // Cleared on the worker thread, so the runs are rebuilt from nothing on every
                // call.
                arrSleepItems.clear();

                String StartTime = mainShowDate;
                SimpleDateFormat formatStart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                ParsePosition positionStart = new ParsePosition(0);
                // The window is the previous day at 17:59:59 to the shown day at 17:59:59. For a
                // shown day D the query covers "D-1 17:59:59" to "D 17:59:59", so one
                // evening-to-evening night is counted.
                Date StartTimeDate = formatStart.parse(StartTime+" 17:59:59", positionStart);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(StartTimeDate);
                calendar.add(Calendar.DATE, -1); //把日期往前减一天
                Date sta = calendar.getTime();
                StartTime = formatStart.format(sta);
                long pretime = sta.getTime() + 24 * 60 * 60 * 1000;
                Date preDate = new Date(pretime);
                calendar.setTime(preDate);
                String EndTime = formatStart.format(preDate);

                SportHistory sh = IBraceletplusSQLiteHelper.getSportHistory(MainActivity.iBraceletplusHelper,
                        "sport_history", uid, macid, 12, StartTime, EndTime);

                hmapHistory = sh.getAlHistoryItem();

                ArrayList<SportHistoryItem> allHistoryItems = new ArrayList<>();

                String sleep_start_time = "--", sleep_end_time = "--";
                boolean isFirst = false;
                int deep_sleep_minute = 0;
                int shallow_sleep_minute = 0;
                int unsleep_minint = 0;
                int index = 0;
                int beforekey = -1;
                // The keys are "yyyy-MM-dd HH:mm" strings, so sorting them as strings puts them in
                // time order.
                Object[] arr = hmapHistory.keySet().toArray();
                Arrays.sort(arr);
                for (final Object key : arr) {
                    Integer s = hmapHistory.get(key).getStep();
                    // A step value above 30 counts as deep sleep, 11 to 30 as light sleep, and 10
                    // or below as awake.
                    if (s > 30) {
                        deep_sleep_minute = deep_sleep_minute + 1;
                    } else if (s > 10) {
                        shallow_sleep_minute = shallow_sleep_minute + 1;
                    } else {
                        unsleep_minint = unsleep_minint + 1;
                    }
                    SportHistoryItem sleepitem=hmapHistory.get(key);
                    String addDate = (String)key;
                    String[] temptime = addDate.split(" ")[1].split(":");
                    // The minute of the day, hour*60+minute, used below to check that records are
                    // ten minutes apart.
                    int keytime = Integer.parseInt(temptime[0]) * 60 + Integer.parseInt(temptime[1]);
                    // The first record gives the sleep start time. The formatted strings are built
                    // only while the fragment is attached; otherwise they stay "--".
                    if(index == 0){
                        if(isAdded()){
                        sleep_start_time =String.format(getResources().getString(R.string.degital_panel_sleep_detail_clock_fmt), Integer.parseInt(temptime[0]),  Integer.parseInt(temptime[1]));
                        }
                    }
                    // The end time is the last record plus ten minutes, so a last record at 06:50
                    // shows an end of 07:00.
                    if(index == (arr.length - 1)){

                        SimpleDateFormat formatDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        ParsePosition positionDateTime = new ParsePosition(0);
                        Date date = formatDateTime.parse(addDate, positionDateTime);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        cal.add(Calendar.MINUTE, 10);
                        Date s_date= cal.getTime();

                        formatDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        String dateString = formatDateTime.format(s_date);
                        String[] timeStrings = dateString.split(" ")[1].split(":");
                        if(isAdded()){
                        sleep_end_time = String.format(getResources().getString(R.string.degital_panel_sleep_detail_clock_fmt),Integer.parseInt(timeStrings[0]),  Integer.parseInt(timeStrings[1]));
                        }
                    }
                    index++;
                    // items 10 minutes apart belong to the same sleep segment
                    if (beforekey >= 0) {
                        // A gap other than exactly ten minutes closes the current run and starts a
                        // new one with this record. After a break, the next record joins the new
                        // run without a gap check. Going past midnight, for example 23:55 to
                        // 00:05, gives 1435 versus 5, which counts as a break.
                        if (Math.abs(keytime - beforekey) != 10) {
                            arrSleepItems.add(allHistoryItems);
                            allHistoryItems = new ArrayList<>();
                            allHistoryItems.add(sleepitem);
                            beforekey=-1;
                        } else {
                            allHistoryItems.add(sleepitem);
                            beforekey=keytime;
                        }
                    } else {
                        // The first record starts the first run and sets isFirst, so the final run
                        // is added after the loop.
                        allHistoryItems.add(sleepitem);
                        isFirst = true;
                        beforekey=keytime;
                    }
                }


                if (isFirst) {
                    arrSleepItems.add(allHistoryItems);
                }
                // Each record counts as ten minutes, or as one minute when MatchUtil.IsOneMinute
                // accepts the 12-character firmware string.
                int minuit_count = 10;
                String version = SysUtils.hexStr2Str(getdeviceVersion());
                if (version!=null && version.length() == 12){
                    if(MatchUtil.IsOneMinute(version)){
                        minuit_count = 1;
                    }
                }
                deep_sleep_minute = deep_sleep_minute * minuit_count;
                shallow_sleep_minute = shallow_sleep_minute * minuit_count;
                unsleep_minint = unsleep_minint * minuit_count;
                int sleep_time_goal = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_sleep", String.valueOf(8 * 60)));
                int sleepmins = deep_sleep_minute + shallow_sleep_minute + unsleep_minint;
                // The rate is total sleep minutes times 100 divided by the goal, which defaults to
                // 480 minutes; 48 ten-minute records give 480 minutes and 100%. A stored goal of 0
                // would make this integer division throw.
                final int sleepRate = sleepmins * 100 / sleep_time_goal;


                int t_sleep_hours = sleepmins / 60;
                int t_sleep_minutes = sleepmins % 60;

                // The total is shown as zero-padded hours and minutes, so 485 minutes shows as
                // "08:05".
                final String time = String.format("%1$02d:%2$02d", t_sleep_hours, t_sleep_minutes);
                final String sleep_start_time_final = sleep_start_time;
                final String sleep_end_time_final = sleep_end_time;
                final int minuit_count_final = minuit_count;

                mhandle.post(new Runnable() {
                    @Override
                    public void run() {

                        if (!isAdded() || getActivity() == null) {
                            Log.i("isAdded", " activity is not attached ");
                            return;
                        }
                        sleep_time.setText(time);
                        sleep_rate.setText(sleepRate+"%" );
                        main_day2.setText(sleep_start_time_final + "~" + sleep_end_time_final);

                        sleep_time_text.setText(time);
                        sleep_time_start.setText(getResources().getString(R.string.setting_auto_sleep_starttime) + ":" + sleep_start_time_final);
                        // The bar view is given the end-time TextView and the raw record map,
                        // along with the minutes each record stands for.
                        sleep_bar_view.SetEndSleeptime(sleep_time_end);
                        sleep_bar_view.setParams(hmapHistory, minuit_count_final);

                    }
                });
            }
        }).start();
    }

    /**
     * Marks the screen as hidden, which stops initIsSynchronous and onRefresh from starting a sync
     * while paused.
     */
    @Override
    public void onPause() {
        isOnshow = false;
        Log.i("isOnshow", "onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Drops any runnables still queued on mhandle. A worker thread that finishes later can
        // still post, and its attachment check then stops the update.
        if (mhandle != null) {
            mhandle.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Redraws the daily target ring. The values come from stored running data, not from the
     * arguments. The method reads the live step count, converts it to distance and calories, and
     * shows progress for the target chosen by curSportFlag. Any exception is swallowed.
     */
    public  void OnNotifyRunningData(int step,int distance,int calorie){

        float t_distance = 0;
        int t_step;
        int t_calorie = 0;
        String show_distance = "";
        String show_calorie = "";
        String goal_calorie = "";
        try {
            // When the calendar day has changed, the shown day moves to today, so the next loads
            // query the new day.
            String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
            if (!mainShowDate.equalsIgnoreCase(today)) {
                mainShowDate = today;
                SimpleDateFormat   sf1 = new SimpleDateFormat("MMM dd, yyyy EEE", Locale.getDefault());
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")){
                    sf1= new SimpleDateFormat("yyyy年MMMdd日 EEE", Locale.getDefault());
                }
            }
            // The live step count is used only when a device address is stored; otherwise steps
            // are 0.
            uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
            if (IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper).getBleDeviceAddress() != null) {
                t_step = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "temp_running_data_step", String.valueOf(0)));
            } else {
                t_step = 0;
            }
            t_distance = BleFragmentActivity.calcDistance(t_step);
            t_calorie = BleFragmentActivity.calcCalorie(t_step);
            // The distance is divided by 1000 and rounded down to two decimals, so 1234.9 shows as
            // "1.23". The goal text is formatted separately.
            DecimalFormat formatter = new DecimalFormat(",##0.00");
            formatter.setRoundingMode(RoundingMode.DOWN);
            int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
            switch (unit) {
                case 0:
                    show_distance = formatter.format(t_distance * 1.0 / 1000);
                    show_calorie = getResources().getString(R.string.distance_unit_km);
                    // The goal uses BigDecimal with ROUND_DOWN and then doubleValue, so a 2000
                    // goal becomes "2.0".
                    goal_calorie = String.valueOf(new BigDecimal(goalDistance * 1.0 / 1000).setScale(2, BigDecimal.ROUND_DOWN).doubleValue());
                    break;
                case 1:
                    show_distance = formatter.format(t_distance * 1.0 / 1000);
                    show_calorie = getResources().getString(R.string.distance_unit_mile);
                    goal_calorie = String.valueOf(new BigDecimal(goalDistance * 1.0 / 1000).setScale(2, BigDecimal.ROUND_DOWN).doubleValue());
                    break;
            }
            formatter.applyPattern(",###");


            // Only the branch matching curSportFlag runs; each one calls setProgress on the tasks
            // view, if it exists, with the percentage, the current value, labels and the goal.
            if (curSportFlag == SportAttr.SPORT_FLAG_STEP) {
                int progress = 0;
                int p_step = t_step;
                // Steps are capped at the goal, so the step percentage never goes above 100; 12000
                // steps against 10000 gives 100.
                if (p_step > goalStep) {
                    p_step = goalStep;
                }
                progress = p_step * 100 / goalStep;
                if (mSportTasksView != null) {
                    mSportTasksView.setProgress(progress, String.valueOf(t_step), getString(R.string.step_completed), getString(R.string.calorie_completed_rate), String.valueOf(goalStep));
                }
            }else if(curSportFlag == SportAttr.SPORT_FLAG_DISTANCE){

                int progress = 0;
                // Distance progress is float math then truncation: 1500 of a 2000 goal gives 75.
                float fprogress = t_distance * 100;
                try {
                    progress = (int) (fprogress / goalDistance);
                }catch (Exception e){}
                if (mSportTasksView != null) {
                    mSportTasksView.setProgress(progress, show_distance, show_calorie, getString(R.string.distance_completed_rate), goal_calorie);
                }

            }else if(curSportFlag == SportAttr.SPORT_FLAG_CALORIE){
                int progress = 0;
                // Integer division by goalCalorie; a zero goal throws, and the outer catch
                // swallows it.
                progress  = t_calorie * 100 / goalCalorie;
                if (mSportTasksView != null) {
                    mSportTasksView.setProgress(progress, String.valueOf(t_calorie), getString(R.string.daily_calorie), getString(R.string.calorie_completed_rate),String.valueOf(goalCalorie));
                }
            }

        }catch (Exception e){

        }

    }

    /**
     * Runs on the main thread, because it was registered without a handler, so its branches can
     * touch views and call the loaders directly.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Live running data only triggers a redraw; OnNotifyRunningData reads its values from
            // storage.
            if (action.equals("smartwristband.RUNNINGDATA_BROADCAST")) {
                int step = intent.getIntExtra("stepCount", 0);
                int distance = intent.getIntExtra("distanceCount", 0);
                int calorie = intent.getIntExtra("calorieCount", 0);

               OnNotifyRunningData(step,distance,calorie);



            } else if (action.equals("smartwristband.BLESTATECHANGED_BROADCAST")) {
                int state = intent.getIntExtra("state", BluetoothProfile.STATE_DISCONNECTED);

            }else if(action.equals("sendmsgFinishSyncData")){
                // When a sync finishes, the time is stored under the per-user, per-device key that
                // initIsSynchronous checks, and the step, sleep and heart loaders run again.
                BleDeviceItem bi = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
                uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");

                if (bi.getBleDeviceAddress()!=null){
                    macid = bi.getBleDeviceAddress().replaceAll(":","");
                }
                // The key has the form "User_<uid>_Mac_<macid>_Last_auto_sync_time" and holds
                // epoch milliseconds as a string.
                IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, String.format("User_%1$s_Mac_%2$s_Last_auto_sync_time", uid,macid), String.valueOf(System.currentTimeMillis()));
                isSynchronous = true;
                if(fragment != null){
                    try{
                        initStepChart();
                        initSleepData();
                        initLGV_heart();}catch (Exception e){}
                }

            }else if(action.equals("smartwristband.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_ONE_MINUTE")){
                // A one-minute data sync only reloads the sport rows; initSport's own flag stops
                // it from overlapping a load already running.
                try{
                    if(fragment != null){
                        initSport();}}catch (Exception e){}

            }else if(action.equals("smartwristband.ACTION_NOTIFY_GET_DEVICEVERSION")){

            }else if(action.equals("smartwristband.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS")){
                // After the device settings are saved, whether it worked or failed, the feature
                // flags are read again from the firmware, an auto sync may start, and the tabs are
                // redrawn with the new flags.
                ininHeartView();
                OneMinuteData();
                initIsSynchronous();
                refreshTab();
            }else if(action.equals("smartwristband.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR")){
                ininHeartView();
                OneMinuteData();
                initIsSynchronous();
                refreshTab();
            }else if(action.equals("mainFragmentOnShow")){
                IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper).getBleDeviceAddress();
            }else if(action.equals("smartwristband.ACTION_NOTIFY_REFRESH_BLOODPRESSURE") && fragment != null){
                initLGV_heart();
            }

        }
    };

    /**
     * Hides the sport list and clears supportMoreSport. It then turns both on only if the
     * 12-character firmware string has a model, characters 4 to 8, that MatchUtil.supportMoreSport
     * accepts.
     */
    private void OneMinuteData(){
        listView_sport.setVisibility(View.GONE);
        supportMoreSport = false;
        String version = SysUtils.hexStr2Str(getdeviceVersion());
        if (version!=null && version.length() == 12){
            String model = version.substring(4, 8);
            if(MatchUtil.supportMoreSport(model)){
                listView_sport.setVisibility(View.VISIBLE);
                supportMoreSport = true;
            }
        }
    }

    /**
     * Request code 1 comes from doSensor's measurement screens, so returning from either one
     * reloads the heart and blood data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 1:
                initLGV_heart();
                break;
            case 1001:
                IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper).getBleDeviceAddress();
                break;

        }
    }

    /**
     * Works out today's step count for the first draw and passes it to OnNotifyRunningData.
     */
    private void initData(){
        String uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
        String macid = "";
        BleDeviceItem bi =  IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
        if (bi.getBleDeviceAddress()!=null){
            macid = bi.getBleDeviceAddress().replaceAll(":", "");
        }
        int t_step = 0;
        int distance =  0;
        int calorie = 0;
        // The timestamp of the last live reading, with an epoch default, reduced to its date part.
        // If parsing fails, the full string is kept and passed on.
        String recDate = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "temp_running_data_timestamp", "1970-01-01 00:00:00");
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            recDate = formatDate.format(format.parse(recDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // If the live reading is from today, its step count is used. Otherwise today's step total
        // is taken from the type-0 sport history.
        boolean isToday = SysUtils.isToday(recDate);
        if (isToday) {
            t_step = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "temp_running_data_step", String.valueOf(0)));
        }else{
            Date date = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            String StartTime = formatDate.format(date);
            SportHistoryItem sportHistoryItem = IBraceletplusSQLiteHelper.getSportHistoryByDate(BleFragmentActivity.iBraceletplusHelper, uid, macid, StartTime, 0);
            t_step = sportHistoryItem.getStep();
        }
        distance = (int)BleFragmentActivity.calcDistance(t_step);
        calorie = (int)BleFragmentActivity.calcCalorie(t_step);
        // The distance and calories are passed in, but OnNotifyRunningData draws from stored data
        // again.
        OnNotifyRunningData(t_step,distance,calorie);

    }

    /**
     * Unregisters the receiver that onCreateView registered on the same activity.
     */
    @Override
    public void onDetach() {
        mainActivity = (MainActivity)getActivity();
        mainActivity.unregisterReceiver(receiver);
        super.onDetach();
    }

    /**
     * Manual sync from pull-to-refresh. It needs Gear_Auth_Flag equal to 0 and a connected device.
     * It syncs only for a device whose name matches "power watch", or when the initialisation
     * command is stored as true and a firmware string exists; each failing check shows its own
     * message.
     */
    private void onRefresh(){
        int isAuth = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Gear_Auth_Flag", String.valueOf(0)));
        if(isAuth == 0){
            if ( MainActivity.isBleStateConnected()) {

                String version = SysUtils.hexStr2Str(getdeviceVersion());
                String curBleName = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper).getBleDeviceName();

                // Because && binds tighter than ||, this reads as (name present and a power watch)
                // or (initialisation done and version not empty).
                if (curBleName != null && SysUtils.isDeviceName(curBleName, "power watch")
                        || (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "smartwristband.initializationCommand", String.valueOf(false))) && version.length() != 0)) {

                    // The sync runs only while the screen is visible. Its time is stored first, so
                    // initIsSynchronous does not start another sync within ten minutes.
                    if (isOnshow){
                        IBraceletplusSQLiteHelper.addRunningData(null, String.format("User_%1$s_Mac_%2$s_Last_auto_sync_time", uid, macid), String.valueOf(System.currentTimeMillis()));

                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.setClass(mainActivity, SyncDataActivity.class);
                        // SyncDataActivity is brought to the front, or started, with request code
                        // 6, and MainActivity is told to start the manual history sync.
                        startActivityForResult(intent, 6);
                        mainActivity.syncHistoryDataManual(true);
                    }
                } else {
                    Toast.makeText(mainActivity, getResources().getString(R.string.get_device_version), Toast.LENGTH_SHORT).show();
                    return;
                }

            } else {
                // When the device is not connected, an alert with the disconnected message and an
                // OK button is shown.
                LayoutInflater layoutInflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View textview = layoutInflater.inflate(R.layout.wheel_text_centered, null);
                TextView textViewV = (TextView) textview.findViewById(R.id.text);
                textViewV.setText(getResources().getString(R.string.app_device_disconnected));
                new AlertDialog.Builder(mainActivity)
                        .setMessage(R.string.app_device_disconnected)
                        .setPositiveButton(getResources().getString(R.string.action_ok),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                })
                        .show();
            }
        } else {
            // Any nonzero auth flag shows a warning dialog with the auth error text instead of
            // syncing.
            LayoutInflater layoutInflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View textview = layoutInflater.inflate(R.layout.wheel_text_centered, null);
            TextView textViewV = (TextView) textview.findViewById(R.id.text);
            textViewV.setText(getResources().getString(R.string.app_auth_error_499));

            new AlertDialog.Builder(mainActivity).setView(textview)
                    .setTitle(getResources().getString(R.string.app_warning))
                    .setPositiveButton(getResources().getString(R.string.action_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
        }
    }
    private boolean isSynchronous = false;
    private Handler mAutosyncCurDataHandler = null;
    /**
     * Starts the auto sync by sending message 2 to mAutoDataHandler.
     */
    Runnable mAutosyncCurDataRunnable = new Runnable() {
        @Override
        public void run() {
            Message message = Message.obtain();
            message.what = 2;
            mAutoDataHandler.sendMessage(message);
        }
    };

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds the fragment. Message 2 records the sync time, clears
     * MainActivity.FirstStartAppByDevice and runs onRefresh; message 1 does nothing.
     */
    private Handler mAutoDataHandler = new Handler(){

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:

                    break;
                case 2:
                    IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, String.format("User_%1$s_Mac_%2$s_Last_auto_sync_time", uid, macid), String.valueOf(System.currentTimeMillis()));
                    MainActivity.FirstStartAppByDevice = false;
                    onRefresh();

                    break;
            }
        };
    };

    /**
     * Decides whether to start an automatic sync. Each guard returns early: the screen is hidden,
     * the device is not connected, it is a "power watch", there is no firmware string, or the
     * initialisation command is not stored as true.
     */
    private void initIsSynchronous(){
        if(!isOnshow) return;
        if(mainActivity == null){
            mainActivity = (MainActivity)getActivity();
        }
        // The adapter is looked up from the Bluetooth system service on every call.
        mBluetoothAdapter = ((BluetoothManager) mainActivity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        }
        if (!MainActivity.isBleStateConnected()) {
            return;
        }
        // Read before the device-name check, but only its length is used, at the empty-version
        // guard.
        String version = SysUtils.hexStr2Str(getdeviceVersion());
        BleDeviceItem bi = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
        String curBleName = bi.getBleDeviceName();
        if (curBleName != null && SysUtils.isDeviceName(curBleName, "power watch")) {
            return;
        }
        if (version.length() == 0) {
            return;
        }
        if (!Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "smartwristband.initializationCommand", String.valueOf(false)))) {
            return;
        }
        uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
        if (bi.getBleDeviceAddress()!=null){
            macid = bi.getBleDeviceAddress().replaceAll(":","");
        }
        long sync_time = System.currentTimeMillis();
        // The last sync time defaults to "0", so a first run always counts as overdue.
        String lastTime = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, String.format("User_%1$s_Mac_%2$s_Last_auto_sync_time", uid,macid), "0");

        // auto sync when the last one is more than 10 minutes ago
        if(sync_time - Long.parseLong(lastTime) > 600*1000  || MainActivity.FirstStartAppByDevice){
            Log.i("tttt",(sync_time - Long.parseLong(lastTime))+" "+MainActivity.FirstStartAppByDevice);
            // A sync starts when more than 600000 ms (ten minutes) have passed since the stored
            // time, or on MainActivity's first start by device; nine minutes after the last sync,
            // nothing happens unless that flag is set. The runnable is posted with a 1 ms delay.
            mAutosyncCurDataHandler = new Handler();
            mAutosyncCurDataHandler.removeCallbacks(mAutosyncCurDataRunnable);
            mAutosyncCurDataHandler.postDelayed(mAutosyncCurDataRunnable, 1);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Tracks visibility when the fragment is shown or hidden. On showing, refreshTab paints
        // the activity's status bar and title in this tab's colour again.
        isOnshow = !hidden;
        if(!hidden){
            refreshTab();
        }

    }
    private boolean isOnshow = true;

    @Override
    public void onResume() {
        Log.i("isOnshow", "onResume");
        isOnshow = true;
        // Each resume can start an auto sync and reloads the weight chart.
        initIsSynchronous();
        initWeightView();
        super.onResume();
    }

    /**
     * Hides the heart and blood tabs and clears both flags, then turns them on from the firmware
     * model in characters 4 to 8 of the 12-character version string.
     */
    private void ininHeartView(){
        supportBlood = false;
        supportHeart = false;
        heart_relativeLayout.setVisibility(View.GONE);
        blood_relativeLayout.setVisibility(View.GONE);
        String version = SysUtils.hexStr2Str(getdeviceVersion());
        if (version!=null && version.length() == 12){
            String model = version.substring(4, 8);
            if (MatchUtil.isShowHeartTest(model)){
                heart_relativeLayout.setVisibility(View.VISIBLE);
                supportHeart = true;
            }
            // Support for blood pressure also turns on the heart tab and supportHeart.
            if (MatchUtil.isShowBloodpressTest(model)){
                heart_relativeLayout.setVisibility(View.VISIBLE);
                blood_relativeLayout.setVisibility(View.VISIBLE);
                supportHeart = true;
                supportBlood = true;
            }
        }
    }

    private String deviceVersion = "";
    /**
     * Returns the stored firmware string for the current device, stored under "device_fw_" plus
     * the address with colons removed. The deviceVersion field is the default. Callers convert it
     * with SysUtils.hexStr2Str and use it only when the result is 12 characters long.
     */
    public String getdeviceVersion(){
        BleDeviceItem bi = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
        String deviceMac = "";
        if (bi.getBleDeviceAddress()!=null){
            deviceMac = bi.getBleDeviceAddress().replaceAll(":","");
        }
        String firmware = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "device_fw_" + deviceMac, deviceVersion);
        return firmware;
    }
}
