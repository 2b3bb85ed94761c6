/*
 * Drives the main dashboard of the wristband app. It has four tabs (steps, sleep, heart rate,
 * blood pressure), a weight chart and a list of calories per sport, all filled from
 * IBraceletplusSQLiteHelper. onCreateView binds the views, then starts initZZT, initLGV,
 * initLGV_heart and initSport; each queries one day of history on a worker thread and posts its
 * results to the main thread through mhandle. A broadcast receiver reruns those loaders when new
 * data is reported, and the firmware model code stored for the bound device sets the flags that
 * decide which tabs and panels refreshTab shows. A sync starts from pull-to-refresh, or on resume
 * when the recorded last sync is more than ten minutes old; both paths end in onRefresh.
 */
package com.lanratra.ibraceletplus.smartwristband.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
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
import android.text.SpannableString;
import android.text.Spanned;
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.NLService;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.SyncDataActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.BloodPressureActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.BloodPressureColumnarView;
import com.lanratra.ibraceletplus.smartwristband.newui.HeartCurveView;
import com.lanratra.ibraceletplus.smartwristband.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.MainHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.SleepBarView;
import com.lanratra.ibraceletplus.smartwristband.newui.SportInfo;
import com.lanratra.ibraceletplus.smartwristband.newui.WeightDetialActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.DupSportTasksView;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.HeartActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.HtmlContentActivity;
import com.lanratra.ibraceletplus.smartwristband.utils.Bar;
import com.lanratra.ibraceletplus.smartwristband.utils.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.smartwristband.utils.SportHistory;
import com.lanratra.ibraceletplus.smartwristband.utils.SportHistoryItem;
import com.lanratra.ibraceletplus.smartwristband.utils.SysUtils;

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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.imid.view.PullScrollView;
import me.imid.view.RoundGeneralBbView;
import me.imid.view.StepHistogramView;
import me.imid.view.WeightChartView2;
import me.imid.view.WeightItem;

/**
 * The fragment is its own click listener for the four tab headers, the history panels and the two
 * measurement dials, and onClick dispatches on the view id.
 */
@SuppressLint("SimpleDateFormat")
public class MainFragment extends Fragment implements View.OnClickListener {
	/**
	 * Request code for the system Bluetooth-enable dialog. The sensor screens in doSensor also use
	 * 1, so onActivityResult reloads the heart and blood charts after either of them returns.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Kept per fragment instance only, so a newly created MainFragment may show the enable dialog
	 * again even if an earlier instance already did.
	 */
	private boolean mBtEnableRequested = false;
	/**
	 * uid and macid are the user id and the device address with its colons removed. initZZT and
	 * initSport use them in their queries, and they form the last-auto-sync key;
	 * sendmsgFinishSyncData and initIsSynchronous refresh them.
	 */
	private String uid = "";
	private String macid = "";
	/**
	 * Chooses what the progress ring in OnNotifyRunningData shows: steps, distance or calories. It
	 * starts at steps.
	 */
	protected Integer curSportFlag = SportAttr.SPORT_FLAG_STEP;
	/**
	 * Day shown by the charts, as yyyy-MM-dd. It is static and so shared by every instance.
	 * onCreateView sets it to today and OnNotifyRunningData moves it forward when the date
	 * changes; initLGV and initLGV_heart read it.
	 */
	private static String mainShowDate;
	/**
	 * Rows of the sport list. The adapter reads this list directly; initSport clears it on the
	 * calling thread and refills it on the main thread.
	 */
	private List<SportInfo> SportInfoList;
	private listSportViewAdapter sportViewAdapter;
	public BluetoothAdapter mBluetoothAdapter;
	private PullScrollView PullScrollView;
	private ImageView iv_close_help; // Button关闭使用说明
	private LinearLayout ll_user_help_tip; // 使用说明
	private ImageView arrowImg;
	private TextView tipsTxt;
	/**
	 * Used only to stop the pull-to-refresh animation a short time after a refresh starts.
	 */
	private Handler handler;
	/**
	 * Name of the preferences file holding the isFirstTip flag, which decides whether the help tip
	 * banner appears.
	 */
	@SuppressLint("InflateParams")
	private static final String SHAREDPREFERENCES_NAME = "first_drop_down_layout";

	/**
	 * Capability flags recomputed by ininHeartView and OneMinuteData from the firmware model code.
	 * refreshTab reads them to decide whether the heart and blood history panels and the sport
	 * list appear.
	 */
	private boolean supportHeart = false;
	private boolean supportMoreSport = false;
	private boolean supportBlood = false;

	private ListView listView_sport;

	private RelativeLayout step_relativeLayout, sleep_relativeLayout, heart_relativeLayout, blood_relativeLayout;
	private TextView main_fragment_tab_text_step, main_fragment_tab_text_sleep, main_fragment_tab_text_heart,
			main_fragment_tab_text_blood;
	private ImageView main_fragment_tab_Image_step, main_fragment_tab_Image_sleep, main_fragment_tab_Image_heart,
			main_fragment_tab_Image_blood;
	private LinearLayout main_tab_bg;
	private RelativeLayout step_round_relativeLayout, sleep_round_relativeLayout, heart_round_relativeLayout,
			blood_round_relativeLayout;

	// 睡眠
	private TextView sleep_rate, sleep_time, sleep_time_text, sleep_time_start, sleep_time_end;
	// 心率
	private TextView max_heart_text, heart_text;
	// 血压
	private TextView blood_pressure_text, blood_text;

	public static String MainFragment_SPORT_TYPE = "MainFragment_SPORT_TYPE";

	/**
	 * Daily goals read by reloadGoalsInfo. When nothing is stored they default to 4000 steps, 2000
	 * for distance and 300 calories; the step and calorie percentages divide by them.
	 */
	private int goalStep, goalDistance, goalCalorie;

	/**
	 * Fallback that getdeviceVersion returns when no firmware string is stored for the current
	 * device.
	 */
	private String deviceVersion = "";
	private MainActivity mainActivity;
	/**
	 * Given a new instance in onCreateView. The receiver only tests it against null before
	 * reloading charts, so once onCreateView has run those reloads go ahead.
	 */
	private MainFragment fragment;
	/**
	 * Handler made lazily by whichever loader first runs on the UI thread. It carries each worker
	 * thread's results back to the views, and onDestroy drops whatever it still has queued.
	 */
	private Handler mhandle;

	public static String MainFragment_MORE_LAYOUT = "mainfragment_more_layout";

	/**
	 * Today's date, written by the initZZT and initSport worker threads just before they run their
	 * queries.
	 */
	private String chartShowDate;

	/**
	 * Selected tab: 1 steps, 2 sleep, 3 heart rate, 4 blood pressure. onClick sets it and
	 * refreshTab reads it.
	 */
	private int currentTab = 1;
	private Typeface typeFace;

	// 体重
	private TextView tv_weight_value, tv_weight_unit;
	private WeightChartView2 wc_weight;
	/**
	 * Latest weight shown in tv_weight_value, taken from the record at index 0 of the fetched
	 * weight history.
	 */
	private float curent_weight;

	private LinearLayout step_history_layout, weight_history_layout, sleep_history_layout, heart_history_layout,
			blood_history_layout;
	private StepHistogramView step_layout;
	private SleepBarView sleep_bar_view;
	private HeartCurveView heart_layout;

	// 显示指定天数
	private TextView main_day1, main_day2, main_day3;
	private TextView step_text, step_text_goal;
	private final String AbnormalExit_SHAREDPREFERENCES_NAME = "Abnormal_Exit";

	/**
	 * Keeps initSport from running two loads at once. It is cleared when a load starts and set
	 * again only at the end of the load's main-thread part.
	 */
	private boolean mLoadComplete = true;

	/**
	 * Each flag decides whether its sport row is added to the list. All five start true and the
	 * loader only ever sets them to true; SwimmingExist is the only one cleared, depending on the
	 * firmware model.
	 */
	private boolean runningExist = true;
	private boolean bycicleExist = true;
	private boolean SwimmingExist = true;
	private boolean pingpongExist = true;
	private boolean badmintonExist = true;

	private DupSportTasksView mSportTasksView;
	/**
	 * Sleep records split into runs of readings ten minutes apart. initLGV rebuilds this on its
	 * worker thread.
	 */
	private ArrayList<ArrayList<SportHistoryItem>> arrSleepItems = new ArrayList<ArrayList<SportHistoryItem>>();
	/**
	 * Sleep history of the current window, kept in a field so the main-thread part of initLGV can
	 * hand it to sleep_bar_view.
	 */
	private HashMap<String, SportHistoryItem> hmapHistory;

	/**
	 * Dials that open the blood pressure and heart rate measurement screens through doSensor.
	 */
	private RoundGeneralBbView RoundGeneralBbView_blood, RoundGeneralBbView_heart;
	private BloodPressureColumnarView blood_pressure_layout;

	/**
	 * Latest query results of initLGV_heart. Each load clears the old list before it assigns the
	 * new one.
	 */
	private ArrayList<HealthDataHistoryInfoItem> healthDataarrayList_heart;
	private ArrayList<HealthDataHistoryInfoItem> healthDataarrayList_blood;

	private ArrayList<HealthDataHistoryInfoItem> healthDataarrayList_heart_Recent;
	private ArrayList<HealthDataHistoryInfoItem> healthDataarrayList_blood_Recent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The host must be MainActivity: this class reads and writes its firstIn and
		// top_right_type fields and calls setTitleBg and syncHistoryDataManual on it.
		mainActivity = (MainActivity) getActivity();

		fragment = new MainFragment();

		this.isSynchronous = false;

		// Goals are read before any loader starts, because initZZT and OnNotifyRunningData divide
		// by them.
		reloadGoalsInfo();
		// The charts always open on today, whatever day an earlier instance was showing, since
		// mainShowDate is static.
		mainShowDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		View mainView = inflater.inflate(R.layout.main_fragment, container, false);
		// 设置字体
		typeFace = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/din_cond_bold.otf");
		step_layout = (StepHistogramView) mainView.findViewById(R.id.step_layout);
		sleep_bar_view = (SleepBarView) mainView.findViewById(R.id.sleep_bar_view);
		heart_layout = (HeartCurveView) mainView.findViewById(R.id.heart_layout);

		step_text = (TextView) mainView.findViewById(R.id.step_text);
		step_text_goal = (TextView) mainView.findViewById(R.id.step_text_goal);
		step_text.setTypeface(typeFace);

		listView_sport = (ListView) mainView.findViewById(R.id.listView_sport);

		SportInfoList = new ArrayList<SportInfo>();

		// The adapter's getCount reads SportInfoList, so the list is created before the adapter is
		// attached.
		sportViewAdapter = new listSportViewAdapter(mainActivity);
		listView_sport.setAdapter(sportViewAdapter);
		sportViewAdapter.notifyDataSetChanged();
		listView_sport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a sport row opens the history screen in mode 5 with that row's sport
				// type code (1, 2, 10, 16 or 17), which initSport set when it built the row.
				int nType = SportInfoList.get(position).getType();
				Intent mainLocationAndSportIntent = new Intent(mainActivity, MainHistoryActivity.class);
				mainLocationAndSportIntent.putExtra(MainFragment_MORE_LAYOUT, 5);
				mainLocationAndSportIntent.putExtra(MainFragment_SPORT_TYPE, nType);
				startActivity(mainLocationAndSportIntent);
			}
		});

		listView_sport.setFocusable(false);

		// 使用说明
		ll_user_help_tip = (LinearLayout) mainView.findViewById(R.id.ll_user_help_tip);
		iv_close_help = (ImageView) mainView.findViewById(R.id.iv_close_help); // 关闭使用说明按钮

		// The banner shows as long as isFirstTip is unset, because it defaults to true; the close
		// button stores false, so the banner stays hidden from then on.
		if (getActivity().getSharedPreferences(SHAREDPREFERENCES_NAME, 0).getBoolean("isFirstTip", true)) { // 第一次显示提示的时候
			ll_user_help_tip.setVisibility(View.VISIBLE);
		} else {
			ll_user_help_tip.setVisibility(View.GONE);
		}

		// 点击使用说明跳转
		ll_user_help_tip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// The help page, with type 0, opens only when the stored device name matches one
				// of the listed names; a null or unlisted name shows the disconnected toast
				// instead.
				String deviceName = IBraceletplusSQLiteHelper
						.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper).getBleDeviceName();
				if (deviceName != null
						&& (SysUtils.isDeviceName(deviceName, "power watch")
						|| SysUtils.isDeviceName(deviceName, "power watch+")
						|| SysUtils.isDeviceName(deviceName, "power watch2")
						|| SysUtils.isDeviceName(deviceName, "PL-3330")
						|| SysUtils.isDeviceName(deviceName, "BTD0176")
						|| SysUtils.isDeviceName(deviceName, "TOUCHGO2.5")
						|| SysUtils.isDeviceName(deviceName, "Smart Watch")
						|| SysUtils.isDeviceName(deviceName, "CA2105")
						|| SysUtils.isDeviceName(deviceName, "AQ134"))) {
					Intent instructintent = new Intent(mainActivity, HtmlContentActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("title_name", getResources().getString(R.string.setting_help));
					bundle.putInt("type", 0);
					instructintent.putExtras(bundle);
					startActivity(instructintent);

				} else {
					Toast.makeText(mainActivity, getResources().getString(R.string.app_device_disconnected),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 关闭使用说明，下次不在显示
		iv_close_help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// commit writes synchronously, so the flag is saved before the banner is hidden.
				SharedPreferences.Editor editor = getActivity().getSharedPreferences(SHAREDPREFERENCES_NAME, 0).edit();
				editor.putBoolean("isFirstTip", false);
				editor.commit();
				ll_user_help_tip.setVisibility(View.GONE);
			}
		});

		// 点击历史记录
		weight_history_layout = (LinearLayout) mainView.findViewById(R.id.weight_history_layout);
		step_history_layout = (LinearLayout) mainView.findViewById(R.id.step_history_layout);
		sleep_history_layout = (LinearLayout) mainView.findViewById(R.id.sleep_history_layout);
		heart_history_layout = (LinearLayout) mainView.findViewById(R.id.heart_history_layout);
		blood_history_layout = (LinearLayout) mainView.findViewById(R.id.blood_history_layout);
		// The step, sleep, heart and blood history panels all route to onClick; initWeightView
		// gives the weight panel its own listener.
		step_history_layout.setOnClickListener(this);
		sleep_history_layout.setOnClickListener(this);
		heart_history_layout.setOnClickListener(this);
		blood_history_layout.setOnClickListener(this);

		// 显示自定义天数
		main_day3 = (TextView) mainView.findViewById(R.id.main_day3);
		main_day2 = (TextView) mainView.findViewById(R.id.main_day2);
		main_day1 = (TextView) mainView.findViewById(R.id.main_day1);

		// 睡眠
		sleep_rate = (TextView) mainView.findViewById(R.id.sleep_rate);
		sleep_time = (TextView) mainView.findViewById(R.id.sleep_time);
		max_heart_text = (TextView) mainView.findViewById(R.id.max_heart_text);

		// 设置字体
		sleep_time.setTypeface(typeFace);
		max_heart_text.setTypeface(typeFace);

		// All three day labels start as today's date. initLGV later replaces main_day2 with the
		// sleep start and end times.
		main_day1.setText(mainShowDate);
		main_day2.setText(mainShowDate);
		main_day3.setText(mainShowDate);

		// uid and macid are fixed here for the loaders that read the fields. When no device is
		// bound, macid keeps its earlier value.
		uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		if (bleDeviceItem.getBleDeviceAddress() != null) {
			macid = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
		}

		goalStep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
				"goal_step", String.valueOf(4000)));

		mSportTasksView = (DupSportTasksView) mainView.findViewById(R.id.sport_tasks_view);

		step_relativeLayout = (RelativeLayout) mainView.findViewById(R.id.step_relativeLayout);
		sleep_relativeLayout = (RelativeLayout) mainView.findViewById(R.id.sleep_relativeLayout);
		heart_relativeLayout = (RelativeLayout) mainView.findViewById(R.id.heart_relativeLayout);
		blood_relativeLayout = (RelativeLayout) mainView.findViewById(R.id.blood_relativeLayout);
		main_fragment_tab_text_step = (TextView) mainView.findViewById(R.id.main_fragment_tab_text_step);
		main_fragment_tab_text_sleep = (TextView) mainView.findViewById(R.id.main_fragment_tab_text_sleep);
		main_fragment_tab_text_heart = (TextView) mainView.findViewById(R.id.main_fragment_tab_text_heart);
		main_fragment_tab_text_blood = (TextView) mainView.findViewById(R.id.main_fragment_tab_text_blood);
		main_fragment_tab_Image_step = (ImageView) mainView.findViewById(R.id.main_fragment_tab_Image_step);
		main_fragment_tab_Image_sleep = (ImageView) mainView.findViewById(R.id.main_fragment_tab_Image_sleep);
		main_fragment_tab_Image_heart = (ImageView) mainView.findViewById(R.id.main_fragment_tab_Image_heart);
		main_fragment_tab_Image_blood = (ImageView) mainView.findViewById(R.id.main_fragment_tab_Image_blood);

		step_relativeLayout.setOnClickListener(this);
		sleep_relativeLayout.setOnClickListener(this);
		heart_relativeLayout.setOnClickListener(this);
		blood_relativeLayout.setOnClickListener(this);

		main_tab_bg = (LinearLayout) mainView.findViewById(R.id.main_tab_bg);
		step_round_relativeLayout = (RelativeLayout) mainView.findViewById(R.id.step_round_relativeLayout);
		sleep_round_relativeLayout = (RelativeLayout) mainView.findViewById(R.id.sleep_round_relativeLayout);
		sleep_time_text = (TextView) mainView.findViewById(R.id.sleep_time_text);
		sleep_time_start = (TextView) mainView.findViewById(R.id.sleep_time_start);
		sleep_time_end = (TextView) mainView.findViewById(R.id.sleep_time_end);
		// 设置字体
		sleep_time_text.setTypeface(typeFace);
		heart_round_relativeLayout = (RelativeLayout) mainView.findViewById(R.id.heart_round_relativeLayout);
		heart_text = (TextView) mainView.findViewById(R.id.heart_text);
		// 设置字体
		heart_text.setTypeface(typeFace);
		blood_round_relativeLayout = (RelativeLayout) mainView.findViewById(R.id.blood_round_relativeLayout);
		blood_pressure_text = (TextView) mainView.findViewById(R.id.blood_pressure_text);
		blood_text = (TextView) mainView.findViewById(R.id.blood_text);
		// 设置字体
		blood_text.setTypeface(typeFace);
		blood_pressure_text.setTypeface(typeFace);

		blood_pressure_layout = (BloodPressureColumnarView) mainView.findViewById(R.id.blood_pressure_layout);

		RoundGeneralBbView_blood = (RoundGeneralBbView) mainView.findViewById(R.id.RoundGeneralBbView_blood);
		RoundGeneralBbView_heart = (RoundGeneralBbView) mainView.findViewById(R.id.RoundGeneralBbView_heart);

		RoundGeneralBbView_blood.setOnClickListener(this);
		RoundGeneralBbView_heart.setOnClickListener(this);

		// 初始化数据
		try {
			// The loaders run on their own threads and post back. This try only catches errors
			// raised while they are being started, not errors inside the threads.
			initZZT();
			initLGV();
			initLGV_heart();
			initSport();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The receiver is registered on the activity and onDetach unregisters it. Actions that
		// have no branch in onReceive are received and ignored.
		IntentFilter filter = new IntentFilter();
		filter.addAction("smartwristband.RUNNINGDATA_BROADCAST");
		filter.addAction("smartwristband.BATTERYDATA_BROADCAST");
		filter.addAction("smartwristband.BLESTATECHANGED_BROADCAST");
		filter.addAction("smartwristband.SETTINGUPDATE_BROADCAST");
		filter.addAction("smartwristband.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH");
		filter.addAction("smartwristband.HISTORY_GOAL_BACK");
		filter.addAction("smartwristband.RSSIDATA_BROADCAST");
		filter.addAction("smartwristband.ACTION_NOTIFY_AUTH_DEVICE");
		filter.addAction("smartwristband.ACTION_NOTIFY_BLE_CLEAR_DATA_SUCCESS");
		filter.addAction("smartwristband.ACTION_NOTIFY_BLE_CLEAR_DATA_ERROR");
		filter.addAction("smartwristband.ACTION_NOTIFY_LOCATION_DATA");
		filter.addAction("smartwristband.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
		filter.addAction("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
		filter.addAction("INTEXFITRIST.ACTION_NOTIFY_GET_DEVICEVERSION");
		filter.addAction("sendmsgFinishSyncData");
		filter.addAction("mainFragmentOnShow");

		filter.addAction("smartwristband.ACTION_NOTIFY_REFRESH_BLOODPRESSURE");

		filter.addAction("ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_ONE_MINUTE");

		filter.addAction("smartwristband.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS");
		filter.addAction("smartwristband.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR");
		mainActivity.registerReceiver(receiver, filter);

		// Pushes today's step total to the progress ring once at start, before any broadcast
		// arrives.
		initData();

		/** 同步当前数据的定时 */
		syncCurDataHandler = new Handler();

		/** 初始化PullScrollView */
		initPullScrollview(mainView);
		/* 初始化心跳 */
		ininHeartView();

		OneMinuteData();

		// The notification-access check runs only while the activity's firstIn is 0; it is then
		// set to 1, so later views created in the same activity skip it.
		if (mainActivity.firstIn == 0) {
			checkNLService();
			mainActivity.firstIn = 1;
		}
		refreshTab();
		// 体重曲线
		wc_weight = (WeightChartView2) mainView.findViewById(R.id.wc_weight);
		tv_weight_value = (TextView) mainView.findViewById(R.id.tv_weight_value);
		// 设置字体
		tv_weight_value.setTypeface(typeFace);
		tv_weight_unit = (TextView) mainView.findViewById(R.id.tv_weight_unit);
		initWeightView();
		return mainView;
	}

	// 初始化 体重数据
	private void initWeightView() {
		try {
			// The DistanceUnit setting also picks the weight unit label: 0 gives kg, 1 gives lb,
			// and any other value leaves the label as it is.
			int weigh_unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
					BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
			switch (weigh_unit) {
			case 0:
				tv_weight_unit.setText(getResources().getString(R.string.weight_unit_kg));
				break;
			case 1:
				tv_weight_unit.setText(getResources().getString(R.string.weight_unit_lb));
				break;
			default:
				break;
			}
			weight_history_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), WeightDetialActivity.class);
					startActivity(intent);
				}
			});
			ArrayList<Bar> arrayList_weight = null;
			arrayList_weight = IBraceletplusSQLiteHelper.getWeightDataHistoryInfos(
					BleFragmentActivity.iBraceletplusHelper, 20, this.uid);
			// When there is no weight history, the stored profile weight (default 60) is written
			// as a first record; a comma becomes a dot, so "72,5" parses as 72.5. The list fetched
			// above stays empty, so the chart only gets that record on the next call, which
			// onResume makes.
			if (arrayList_weight.size() == 0) {
				try {
					float temp = Float.valueOf(IBraceletplusSQLiteHelper
							.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Weight", "60").replace(",", "."))
							.floatValue();
					IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByUserWeight(
							BleFragmentActivity.iBraceletplusHelper, temp, 0f, System.currentTimeMillis(),
							20, uid);
				} catch (Exception e) {
					// If the stored weight cannot be parsed, a weight of 60 is stored instead.
					float temp = Float.valueOf("60".replace(",", "."));
					IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByUserWeight(
							BleFragmentActivity.iBraceletplusHelper, temp, 0f, System.currentTimeMillis(),
							20, uid);
				}
			}
			List<WeightItem> dataList = new ArrayList<WeightItem>();
			// Walks the list from last to first, so dataList is in reverse query order. Element 0
			// is visited last and supplies the current weight shown in the label.
			for (int i = arrayList_weight.size() - 1; i >= 0; i--) {
				Bar bar = arrayList_weight.get(i);
				if (i == 0) {
					curent_weight = bar.getValue();
					tv_weight_value.setText(SysUtils.changeUnitValue(curent_weight) + "");
				}
				dataList.add(new WeightItem((bar.getStartTime()), bar.getValue()));
			}
			// Any failure in this method is caught and dropped, so the weight views keep whatever
			// they showed before.
			wc_weight.setData(dataList, 100f);
		} catch (Exception e) {
		}
	}

	/**
	 * 心率、血压等传感器需要检测相关数据将调用此方法
	 * 
	 * @param type
	 *            检测数据类型 1、心率 ； 其他、血压
	 * */
	private void doSensor(int type) {
		// A cur_ble_state of 0 or 1, or no bound device address, counts as unavailable and only
		// shows the dialog. Any other state opens the measurement screen.
		int curBleState = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				MainActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));
		BleDeviceItem bleDeviceInfo = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);

		if (bleDeviceInfo.getBleDeviceAddress() == null
				|| curBleState == 0
				|| curBleState == 1) {
			new AlertDialog.Builder(mainActivity)
					.setTitle(R.string.app_info)
					.setMessage(getResources().getString(R.string.app_device_error_not_available))
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		} else {
			// Both screens are started with request code 1, which onActivityResult answers by
			// reloading the heart and blood charts.
			if (type == 1) {
				Intent intent = new Intent(mainActivity, HeartActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("type", 1);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
			} else {
				// 血压页面
				Intent intent = new Intent(mainActivity, BloodPressureActivity.class);
				startActivityForResult(intent, 1);
			}
		}

	}

	@Override
	public void onClick(View v) {
		// The history intent is built before the switch, but only the history-panel cases start
		// it.
		Intent tabIntent;
		tabIntent = new Intent(mainActivity, MainHistoryActivity.class);
		switch (v.getId()) {
		// 切换到步数的曲线
		case R.id.step_relativeLayout:
			// Switching tabs only changes currentTab and repaints through refreshTab; no data is
			// reloaded.
			currentTab = 1;
			refreshTab();
			break;
		// 切换到睡眠的曲线
		case R.id.sleep_relativeLayout:
			currentTab = 2;
			refreshTab();
			break;
		// 切换到心率的曲线
		case R.id.heart_relativeLayout:
			currentTab = 3;
			refreshTab();
			break;
		// 切换到血压的曲线
		case R.id.blood_relativeLayout:
			currentTab = 4;
			refreshTab();
			break;

		case R.id.step_history_layout:
			// The history screen mode is passed as an extra: 1 steps, 2 sleep, 3 heart rate, 6
			// blood pressure; sport rows use 5.
			tabIntent.putExtra(MainFragment_MORE_LAYOUT, 1);
			startActivity(tabIntent);
			break;
		case R.id.sleep_history_layout:

			tabIntent.putExtra(MainFragment_MORE_LAYOUT, 2);
			startActivity(tabIntent);
			break;
		case R.id.heart_history_layout:
			tabIntent.putExtra(MainFragment_MORE_LAYOUT, 3);
			startActivity(tabIntent);
			break;
		case R.id.blood_history_layout:
			tabIntent.putExtra(MainFragment_MORE_LAYOUT, 6);
			startActivity(tabIntent);
			break;
		case R.id.RoundGeneralBbView_blood:
			// 点击血压
			doSensor(2);
			break;
		case R.id.RoundGeneralBbView_heart:
			// 点击心率
			doSensor(1);
			break;
		default:
			break;
		}
	}

	// 刷新tab的背景色和字体颜色
	private void refreshTab() {
		// Every tab header, history panel, dial area and the sport list is first reset to its
		// inactive or hidden state, then the switch turns on only the pieces of the selected tab.
		// Each call therefore leaves a single tab highlighted.
		main_fragment_tab_text_step.setTextColor(getResources().getColor(R.color.white_60));
		main_fragment_tab_text_sleep.setTextColor(getResources().getColor(R.color.white_60));
		main_fragment_tab_text_heart.setTextColor(getResources().getColor(R.color.white_60));
		main_fragment_tab_text_blood.setTextColor(getResources().getColor(R.color.white_60));

		main_fragment_tab_Image_step.setVisibility(View.INVISIBLE);
		main_fragment_tab_Image_sleep.setVisibility(View.INVISIBLE);
		main_fragment_tab_Image_heart.setVisibility(View.INVISIBLE);
		main_fragment_tab_Image_blood.setVisibility(View.INVISIBLE);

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

		switch (currentTab) {
		case 1:
			// 步行目标
			mainActivity.top_right_type = 1;
			step_round_relativeLayout.setVisibility(View.VISIBLE);
			mainActivity.setTitleBg(R.color.main_fragment_step_top, true);
			PullScrollView.setBackgroundColor(getResources().getColor(R.color.main_fragment_step_top));
			main_tab_bg.setBackground(getResources().getDrawable(R.drawable.main_fragment_step_bg));
			main_fragment_tab_text_step.setTextColor(getResources().getColor(R.color.white));
			main_fragment_tab_Image_step.setVisibility(View.VISIBLE);

			step_history_layout.setVisibility(View.VISIBLE);
			// The weight history panel belongs to the step tab and appears together with the step
			// history.
			weight_history_layout.setVisibility(View.VISIBLE);

			// The sport list appears only for models that OneMinuteData accepted.
			if (supportMoreSport) {
				listView_sport.setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			mainActivity.top_right_type = 5;
			// 睡眠目标
			sleep_round_relativeLayout.setVisibility(View.VISIBLE);
			mainActivity.setTitleBg(R.color.main_fragment_sleep_top, true);
			PullScrollView.setBackgroundColor(getResources().getColor(R.color.main_fragment_sleep_top));
			main_tab_bg.setBackground(getResources().getDrawable(R.drawable.main_fragment_sleep_bg));
			main_fragment_tab_text_sleep.setTextColor(getResources().getColor(R.color.white));
			main_fragment_tab_Image_sleep.setVisibility(View.VISIBLE);

			sleep_history_layout.setVisibility(View.VISIBLE);
			break;
		case 3:
			mainActivity.top_right_type = 6;
			// 心率目标
			heart_round_relativeLayout.setVisibility(View.VISIBLE);
			mainActivity.setTitleBg(R.color.main_fragment_heart_top, true);
			PullScrollView.setBackgroundColor(getResources().getColor(R.color.main_fragment_heart_top));
			main_tab_bg.setBackground(getResources().getDrawable(R.drawable.main_fragment_heart_bg));
			main_fragment_tab_text_heart.setTextColor(getResources().getColor(R.color.white));
			main_fragment_tab_Image_heart.setVisibility(View.VISIBLE);
			// The heart and blood history panels appear only when ininHeartView found the device
			// supports them, even though the tab itself is selected.
			if (supportHeart)
				heart_history_layout.setVisibility(View.VISIBLE);
			break;
		case 4:
			mainActivity.top_right_type = 7;
			blood_round_relativeLayout.setVisibility(View.VISIBLE);
			mainActivity.setTitleBg(R.color.main_fragment_blood_top, true);
			PullScrollView.setBackgroundColor(getResources().getColor(R.color.main_fragment_blood_top));
			main_tab_bg.setBackground(getResources().getDrawable(R.drawable.main_fragment_blood_bg));
			main_fragment_tab_text_blood.setTextColor(getResources().getColor(R.color.white));
			main_fragment_tab_Image_blood.setVisibility(View.VISIBLE);
			if (supportBlood)
				blood_history_layout.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void initBOOT_COMPLETED() {
		PackageManager pm = this.mainActivity.getPackageManager();
		Intent actionRebootIntent = new Intent();
		actionRebootIntent.setAction("android.intent.action.BOOT_COMPLETED");
		final List<ResolveInfo> list = pm.queryBroadcastReceivers(actionRebootIntent,
				PackageManager.GET_DISABLED_COMPONENTS);
		boolean foundNot = true;
		for (int n = 0, maxn = list.size(); n < maxn; ++n) {
			ResolveInfo info = list.get(n);
			if (info.activityInfo.name.startsWith(this.mainActivity.getPackageName())) {
				foundNot = false;
				break;
			}
		}
		if (foundNot == true) {
			dialogShow(R.string.description_message_boot);
		}
	}

	private void initAbnormalExit() {
		SharedPreferences sharedPreferences = this.mainActivity
				.getSharedPreferences(AbnormalExit_SHAREDPREFERENCES_NAME, 0);
		boolean bAbnormalExit = sharedPreferences.getBoolean(AbnormalExit_SHAREDPREFERENCES_NAME, false);
		if (bAbnormalExit == true) {
			dialogShow(R.string.description_message);
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(AbnormalExit_SHAREDPREFERENCES_NAME, true);
		editor.commit();
	}

	private void dialogShow(final int dialogTipsStringId) {
		View backgroundView = LayoutInflater.from(this.mainActivity).inflate(R.layout.description_layout, null);
		TextView tvCancel = (TextView) backgroundView.findViewById(R.id.cancel_text);
		TextView tvSettings = (TextView) backgroundView.findViewById(R.id.settings_text);
		TextView tvContent = (TextView) backgroundView.findViewById(R.id.content_text);
		final Dialog dialograssi = new Dialog(this.mainActivity, R.style.Dialog_FS);
		dialograssi.setTitle("");
		dialograssi.setContentView(backgroundView);
		Window window = dialograssi.getWindow();
		window.setGravity(Gravity.BOTTOM);
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialograssi.dismiss();
			}
		});
		tvSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				startActivity(intent);
				dialograssi.dismiss();
			}
		});
		String s = getResources().getString(R.string.description_understand_more_message);
		tvContent.setText(getResources().getText(dialogTipsStringId));
		SpannableString sps = new SpannableString(s);
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(getResources().getColor(R.color.main_blue_text));
				ds.setUnderlineText(true);
			}

			@Override
			public void onClick(View widget) {
				Intent instructintent = new Intent(mainActivity, HtmlContentActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title_name", getResources().getString(R.string.setting_help));
				bundle.putInt("type", 1);
				instructintent.putExtras(bundle);
				startActivity(instructintent);
			}
		};
		sps.setSpan(clickableSpan, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvContent.append(sps);
		tvContent.setMovementMethod(LinkMovementMethod.getInstance());
		dialograssi.show();
	}

	private void toggleNotificationListenerService() {
		PackageManager pm = mainActivity.getPackageManager();
		// Sets the NLService component to disabled and then to enabled without killing the app, so
		// it ends up enabled.
		pm.setComponentEnabledSetting(new ComponentName(mainActivity, NLService.class),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

		pm.setComponentEnabledSetting(new ComponentName(mainActivity, NLService.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	private boolean isEnabledNotificationListener() {
		String pkgName = mainActivity.getPackageName();
		// The secure setting holds colon-separated flattened component names. Any entry whose
		// package is this app counts as enabled; a null or empty setting returns false.
		String flat = Settings.Secure.getString(mainActivity.getContentResolver(), "enabled_notification_listeners");
		String[] names = null;
		if (flat != null && flat.length() > 0) {
			names = flat.split(":");
		}
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				ComponentName cn = ComponentName.unflattenFromString(names[i]);
				if (cn != null)
					if (TextUtils.equals(pkgName, cn.getPackageName())) {
						return true;
					}
			}
		}
		return false;
	}

	private void checkNLService() {
		// When notification access is already granted, the listener component is toggled;
		// otherwise the user is asked to open the access settings.
		if (isEnabledNotificationListener()) {
			toggleNotificationListenerService();
		} else {
			dialogShowMain(R.string.action_opennotification);
		}
	}

	private void dialogShowMain(final int dialogTipsStringId) {
		// Builds a bottom-anchored dialog. Cancel just dismisses it; the other button dismisses it
		// and opens the system notification listener settings. The remember row is hidden.
		View backgroundView = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_layout, null);
		TextView tvCancel = (TextView) backgroundView.findViewById(R.id.tv_backtobackground);
		TextView tvExit = (TextView) backgroundView.findViewById(R.id.tv_exit);
		TextView tvContent = (TextView) backgroundView.findViewById(R.id.content_text);
		CheckBox cbRemember = (CheckBox) backgroundView.findViewById(R.id.cb_remember);
		final Dialog dialograssi = new Dialog(mainActivity, R.style.Dialog_FS);
		dialograssi.setTitle("");
		dialograssi.setContentView(backgroundView);
		Window window = dialograssi.getWindow();
		window.setGravity(Gravity.BOTTOM);
		tvCancel.setText(getResources().getString(R.string.action_cancel));
		tvExit.setText(getResources().getString(R.string.setting_alarm));
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialograssi.dismiss();
			}
		});
		tvExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialograssi.dismiss();
				Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
				startActivity(intent);
			}
		});
		backgroundView.findViewById(R.id.ll_remember).setVisibility(View.GONE);
		tvContent.setText(getResources().getText(dialogTipsStringId));
		dialograssi.show();
	}

	@SuppressLint("DefaultLocale")
	private void OneMinuteData() {
		// Starts each call from "unsupported", so a device whose model no longer matches turns the
		// sport list off again.
		listView_sport.setVisibility(View.GONE);
		supportMoreSport = false;
		// The stored firmware version is hex-encoded text. After decoding it must have the
		// twelve-character length of the template, and characters 4 to 7 form the model code
		// compared below without regard to case; for the template itself, substring(4, 8) gives
		// "E08_".
		String deviceVersion = SysUtils.hexStr2Str(getdeviceVersion());
		if (deviceVersion != null && deviceVersion.length() == "XXXXE08_V000".length()) {
			String mode = deviceVersion.substring(4, 8);
			if (mode.toUpperCase().startsWith("E09") || mode.toUpperCase().startsWith("S1+_")
					|| mode.toUpperCase().startsWith("S1+A") || mode.toUpperCase().startsWith("S1+B")
					|| mode.toUpperCase().startsWith("S1+C") || mode.toUpperCase().startsWith("S1+E")
					|| mode.toUpperCase().startsWith("S1+D") || mode.toUpperCase().startsWith("S3+_")
					|| mode.toUpperCase().startsWith("S3+A") || mode.toUpperCase().startsWith("S3+B")
					|| mode.toUpperCase().startsWith("S3+C") || mode.toUpperCase().startsWith("S3+D")
					|| mode.toUpperCase().startsWith("S3+E") || mode.toUpperCase().startsWith("S3+G")
					|| mode.toUpperCase().startsWith("S3+H") || mode.toUpperCase().startsWith("S3+I")
					|| mode.toUpperCase().startsWith("S3+J") || mode.toUpperCase().startsWith("S3+K")
					|| mode.toUpperCase().startsWith("S3+L") || mode.toUpperCase().startsWith("S4__")
					|| mode.toUpperCase().startsWith("S4A_") || mode.toUpperCase().startsWith("S7__")
					|| mode.toUpperCase().startsWith("S7A_") || mode.toUpperCase().startsWith("S8__")
					|| mode.toUpperCase().startsWith("S8A_") || mode.toUpperCase().startsWith("S2B+")
					|| mode.toUpperCase().startsWith("S5+_") || mode.toUpperCase().startsWith("S6__")
					|| mode.toUpperCase().startsWith("S6A_") || mode.toUpperCase().startsWith("S6B_")
					|| mode.toUpperCase().startsWith("S5+A")

			) {

				listView_sport.setVisibility(View.VISIBLE);
				supportMoreSport = true;
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is shared by the sensor screens and REQUEST_ENABLE_BT, so returning from
		// either reloads the heart and blood charts.
		switch (requestCode) {
		case 1:
			initLGV_heart();

			break;

		case 1001:
			BleDeviceItem item = IBraceletplusSQLiteHelper
					.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
			String address = item.getBleDeviceAddress();
			break;
		default:
			break;
		}
	}

	// ==========================================================
	// PullScrollview

	private void initPullScrollview(View view) {
		handler = new Handler();

		arrowImg = (ImageView) view.findViewById(R.id.head_arrowImageView);
		tipsTxt = (TextView) view.findViewById(R.id.head_tipsTextView);

		PullScrollView = (PullScrollView) view.findViewById(R.id.PullScrollView);
		PullScrollView.setParameter(arrowImg, tipsTxt);
		PullScrollView.setOnRefreshListener(new PullScrollView.onRefreshListener() {

			@Override
			public void refresh() {
				// The spinner is stopped 300 ms later whatever onRefresh does, while onRefresh
				// itself runs immediately on this thread.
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

	// ------------------------------------------------------------------
	// 提前获取配置数据以便使用
	private void reloadGoalsInfo() {
		// Stored goals are text; Integer.valueOf turns them into numbers, and the defaults are
		// used when nothing is stored.
		goalStep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "goal_step", String.valueOf(4000)));
		goalDistance = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "goal_distance", String.valueOf(2000)));
		goalCalorie = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "goal_calorie", String.valueOf(300)));
	}

	/* 初始化按小时的柱状图 */
	@SuppressLint("SimpleDateFormat")
	private void initZZT() {

		if (mhandle == null) {
			mhandle = new Handler();
		}
		// The worker thread reads today's hourly step table ("sport_history_statistic_hour", from
		// today's date to tomorrow's) into 24 slots. The posted part turns those steps into
		// calories for the bar chart and the label, and fills the goal percentage.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] xRawDatas = new String[25];
				final int cHour = 25;
				for (int i = 0; i < cHour; i++) {
					if (i < 10) {
						xRawDatas[i] = "0" + i + ":00";
					} else {
						xRawDatas[i] = "" + i + ":00";
					}
				}
				// One slot per hour of the day, indexed by hour, starting at zero steps.
				final int progress[] = new int[cHour - 1];
				for (int i = 0; i < cHour - 1; i++) {
					progress[i] = 0;
				}

				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				Date date = new Date();
				chartShowDate = df.format(date);
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				ParsePosition pos = new ParsePosition(0);
				Date beginData = formatter.parse(chartShowDate, pos);
				// The end is the start plus 86,400,000 ms, formatted as the next day's date, so
				// the query covers the whole day.
				Date endDate = new Date(beginData.getTime() + (1000 * 60 * 60 * 24));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String strDate = sdf.format(endDate);

				SportHistory sportHistory = IBraceletplusSQLiteHelper.getSportHistory(
						BleFragmentActivity.iBraceletplusHelper, "sport_history_statistic_hour", uid, macid,
						0, chartShowDate, strDate);
				HashMap<String, SportHistoryItem> hmapHistory = sportHistory.getAlHistoryItem();

				for (Iterator iter = hmapHistory.entrySet().iterator(); iter.hasNext();) {
					Map.Entry entry = (Map.Entry) iter.next();
					String key = (String) entry.getKey();
					int value = ((SportHistoryItem) entry.getValue()).getStep();
					String[] tmp = key.split(" ");
					// The second space-separated part of each key must be a bare hour. A key
					// ending in "10" fills slot 10, and a repeated hour overwrites the earlier
					// value.
					int iHour = Integer.valueOf(tmp[1]);
					progress[iHour] = value;
				}

				int tempMax = 0, total_progress_account = 0;
				// The maximum scan starts at index 1, so hour 0 never sets the maximum, while the
				// total below includes it. Steps only in hour 0 leave max at 0, and the posted
				// code then takes its zero branch.
				for (int i = 1; i < cHour - 1; i++) {
					if (progress[i] > tempMax) {
						tempMax = progress[i];
					}
				}

				for (int i = 0; i < cHour - 1; i++) {
					total_progress_account += progress[i];
				}

				final int max = tempMax;
				final int total_progress = total_progress_account;

				mhandle.post(new Runnable() {
					@Override
					public void run() {
						// fragment 未附加到 Activity 时不更新界面
						if (!MainFragment.this.isAdded()) {
							Log.i("isAdded", " activity is not attached ");
							return;
						}

						java.text.DecimalFormat df = new java.text.DecimalFormat(",##0.00");
						java.text.DecimalFormat df0 = new java.text.DecimalFormat(",##0");
						df0.applyPattern(",##0.00");

						int tempMax = 0;
						float distance = 0;
						float calorie = 0;
						String stepUnit = "";

						// With a zero maximum the calorie label is left unchanged and the chart is
						// drawn against a maximum of calcCalorie2(0).
						if (max != 0) {
							tempMax = max;
							distance = BleFragmentActivity.calcDistance(total_progress);
							// Calories from calcCalorie2 are divided by 1000 and printed with two
							// decimals and grouping, so 12340 becomes "12.34" and 1234500 becomes
							// "1,234.50".
							calorie = BleFragmentActivity.calcCalorie2(total_progress) / 1000f;
							df.setRoundingMode(RoundingMode.DOWN);

							int nDistanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
									BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
							switch (nDistanceUnit) {
							case 0:
								stepUnit = df.format(distance * 1.0d / 1000d);
								stepUnit = getResources().getString(R.string.distance_unit_km);
								break;
							case 1:
								stepUnit = df.format(distance * 1.0d / 1000d);
								stepUnit = getResources().getString(R.string.distance_unit_mile);
								break;
							default:
								break;
							}
							step_text.setText(df0.format(calorie) + "");
						} else {
							int nDistanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
									BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
							switch (nDistanceUnit) {
							case 0:
								stepUnit = getResources().getString(R.string.distance_unit_km);
								break;
							case 1:
								stepUnit = getResources().getString(R.string.distance_unit_mile);
								break;
							default:
								break;
							}
							tempMax = 0;
						}

						// Integer percentage of the goal: 3000 steps against a goal of 4000 gives
						// 3000*100/4000 = 75. It is not capped, so 6000 steps shows 150.
						step_text_goal.setText(getResources().getString(R.string.main_person_day_gola)
								+ (total_progress * 100 / goalStep) + "%");
						// Each hour's steps become calories for the bars, and the chart's maximum
						// is the calories of the busiest hour found above.
						final float progress_per_minute[] = new float[24];
						for (int tmp = 0; tmp < progress_per_minute.length; tmp++) {
							progress_per_minute[tmp] = BleFragmentActivity.calcCalorie2(progress[tmp]);
						}

						step_layout.start(progress_per_minute, BleFragmentActivity.calcCalorie2(tempMax),
								2, R.color.StepHistogramView, null, null);
						int temp_running_data_step_today = 0;
						// The live step counter is read only when a device is bound; otherwise it
						// stays 0 and no overlay happens.
						if (IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper)
								.getBleDeviceAddress() != null)
							temp_running_data_step_today = Integer.valueOf(IBraceletplusSQLiteHelper
									.getRunningData(BleFragmentActivity.iBraceletplusHelper,
											"temp_running_data_step", String.valueOf(0)));

						// Adds the live steps not yet saved in the hourly table to an hour. At
						// 10:03 with a live count of 5200 and a stored total of 5000, 200 steps go
						// to hour 9; at 00:03 they stay in hour 0.
						if (temp_running_data_step_today > total_progress) {
							// 把未入库的实时步数叠加到当前小时
							int curtempStep = temp_running_data_step_today - total_progress;
							Time mTime = new Time();
							mTime.setToNow();
							int hourTemp = mTime.hour;
							if (mTime.minute < 5) { // 5分钟内默认是上一小时
								if (hourTemp > 0) { // 如果是0点也没有办法只能不叠加
									hourTemp = hourTemp - 1;
								}
							}
							progress[hourTemp] = progress[hourTemp] + curtempStep;
							step_text_goal.setText(getResources().getString(R.string.main_person_day_gola)
									+ (temp_running_data_step_today * 100 / goalStep) + "%");
							float progress_per_minute_cur[] = new float[24];
							// Here the maximum is recomputed over all 24 hours, including hour 0,
							// after the overlay.
							int tempMax2 = 0;
							for (int tmp = 0; tmp < progress_per_minute_cur.length; tmp++) {
								progress_per_minute_cur[tmp] = BleFragmentActivity.calcCalorie2(progress[tmp]);
								if (progress[tmp] > tempMax2) {
									tempMax2 = progress[tmp];
								}
							}

							step_layout.start(progress_per_minute_cur, BleFragmentActivity.calcCalorie2(tempMax2),
									2, R.color.StepHistogramView, null, null);

							distance = BleFragmentActivity.calcDistance(temp_running_data_step_today);
							// After the overlay the label and goal percentage use the live total
							// instead of the stored one.
							calorie = BleFragmentActivity.calcCalorie2(temp_running_data_step_today) / 1000f;

							int nDistanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
									BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
							switch (nDistanceUnit) {
							case 0:
								stepUnit = df.format(distance * 1.0d / 1000d);
								stepUnit = getResources().getString(R.string.distance_unit_km);
								break;
							case 1:
								stepUnit = df.format(distance * 1.0d / 1000d);
								stepUnit = getResources().getString(R.string.distance_unit_mile);
								break;
							default:
								break;
							}

							step_text.setText(df0.format(calorie) + "");
						}
					}
				});

			}

		}).start();
	}

	/** 心率的曲线和血压的曲线 */
	private void initLGV_heart() {

		// 心率的曲线
		if (mhandle == null) {
			mhandle = new Handler();
		}
		// Both threads below capture mainShowDate at the moment of the call, so a later date
		// change does not affect a load already running.
		final String chartDate = mainShowDate;
		String startTime = chartDate + " 00:00";
		String endTime = chartDate + " 23:59";
		final String startDate = startTime;
		final String endDate = endTime;

		new Thread(new Runnable() {
			@Override
			public void run() {

				// 1440 per-minute slots for the curve; 0 means no reading in that minute.
				final ArrayList<String> xRawDatas = new ArrayList<String>();
				final ArrayList<Double> yList = new ArrayList<Double>();

				for (int i = 0; i < 24 * 60; i++) {
					xRawDatas.add("0");
					yList.add(0d);

				}

				String uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
						"userid", "");
				BleDeviceItem item = IBraceletplusSQLiteHelper
						.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
				String address = "";
				if (item.getBleDeviceAddress() != null) {
					address = item.getBleDeviceAddress().replaceAll(":", "");
				}

				if (healthDataarrayList_heart != null) {
					healthDataarrayList_heart.clear();
				}

				// Type 1 selects the readings that doSensor's type 1 measures, between 00:00 and
				// 23:59 of the shown day.
				healthDataarrayList_heart = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDate(
						BleFragmentActivity.iBraceletplusHelper, 1, uid, address,
						startDate, endDate);

				try {

					for (int j = 0; j < healthDataarrayList_heart.size(); j++) {

						HealthDataHistoryInfoItem info = healthDataarrayList_heart.get(j);
						if (info != null) {
							String time = info.addDate.split(" ")[1];
							float value = info.value;
							// The slot is hour*60+minute of the reading, so "08:15" goes to 495. A
							// later reading in the same minute overwrites an earlier one, and any
							// parse failure ends the loop, keeping the slots filled so far.
							yList.set(Integer.parseInt(time.split(":")[0]) * 60 + Integer.parseInt(time.split(":")[1]),
									(double) value);
						}

					}

				} catch (Exception e) {

				}

				// 获取今天最大心率
				final int maxHeart_result = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDay(
						BleFragmentActivity.iBraceletplusHelper, 1, uid, address,
						mainShowDate + " 00:00:00", mainShowDate + " 23:59:59").max;

				// 取当天最近一个心率值
				healthDataarrayList_heart_Recent = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosRecent(
						BleFragmentActivity.iBraceletplusHelper, 1, uid, address,
						startDate, endDate);

				int recentHeart_value = 0;
				// The first element of the recent list is shown as the latest value. An empty list
				// or a null first element leaves 0, which keeps heart_text unchanged.
				if (healthDataarrayList_heart_Recent.size() > 0) {
					HealthDataHistoryInfoItem recentItem = healthDataarrayList_heart_Recent.get(0);
					if (recentItem != null) {
						recentHeart_value = (int) recentItem.value;
					}

				}
				final int recentHeart_result = recentHeart_value;

				mhandle.post(new Runnable() {
					@Override
					public void run() {
						// fragment 未附加到 Activity 时不更新界面
						if (!MainFragment.this.isAdded()) {
							Log.i("isAdded", " activity is not attached ");
							return;
						}

						// The views may not exist if the fragment's view was never built, so
						// nothing is drawn in that case.
						if (heart_layout == null || max_heart_text == null) {
							return;
						}
						heart_layout.setData(yList, xRawDatas, 240, 60);

						if (maxHeart_result != 0) {
							max_heart_text.setText(maxHeart_result + "");
						}

						if (recentHeart_result != 0) {
							heart_text.setText(recentHeart_result + "");
						}

						heart_layout.ShowX(true);
						heart_layout.setData(yList, xRawDatas, 240, 60);
					}
				});
			}
		}).start();

		final String chartDate2 = mainShowDate;
		// The blood chart uses hour-precision bounds, "yyyy-MM-dd 00" to "yyyy-MM-dd 23", unlike
		// the minute bounds of the heart curve.
		String startTime2 = chartDate2 + " 00";
		String endTime2 = chartDate2 + " 23";
		final String startDate2 = startTime2;
		final String endDate2 = endTime2;

		new Thread(new Runnable() {

			@Override
			public void run() {

				final ArrayList<String> xRawDatas = new ArrayList<String>();
				final ArrayList<String> yList = new ArrayList<String>();

				// Each of the 24 hourly slots holds "value,shrinkvalue" as text; "0,0" marks an
				// hour without a reading.
				for (int i = 0; i < 24; i++) {
					if (i < 10) {
						xRawDatas.add("0" + i);
					} else {
						xRawDatas.add(i + "");
					}
					yList.add("0,0");

				}

				String uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
						"userid", "");
				BleDeviceItem item = IBraceletplusSQLiteHelper
						.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
				String address = "";
				if (item.getBleDeviceAddress() != null) {
					address = item.getBleDeviceAddress().replaceAll(":", "");
				}

				if (healthDataarrayList_blood != null) {
					healthDataarrayList_blood.clear();
				}

				healthDataarrayList_blood = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDateBloodPrssure(
						BleFragmentActivity.iBraceletplusHelper, 4, uid,
						address, startDate2, endDate2);

				for (int j = 0; j < healthDataarrayList_blood.size(); j++) {
					HealthDataHistoryInfoItem info = healthDataarrayList_blood.get(j);

					if (info != null) {
						String time = info.addDate.split(" ")[1];
						int valueMax = (int) info.value;
						int valuemin = (int) info.shrinkvalue;
						// The hour is the part of the reading's time before the first colon, so a
						// reading at "14:30" with values 120 and 80 stores "120,80" in slot 14.
						// Later readings in the same hour overwrite earlier ones.
						yList.set(Integer.parseInt(time.split(":")[0]), valueMax + "," + valuemin);

					}

				}

				// 取当天最近一个血压值
				int recentBlood_result_shrinkvalue = 0;
				int recentBlood_result_value = 0;

				if (healthDataarrayList_blood_Recent != null) {
					healthDataarrayList_blood_Recent.clear();
				}

				// The latest blood reading is searched with the minute-precision startDate and
				// endDate of the heart curve, not the hour range above.
				healthDataarrayList_blood_Recent = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosRecent(
						BleFragmentActivity.iBraceletplusHelper, 4, uid,
						address, startDate, endDate);

				if (healthDataarrayList_blood_Recent.size() > 0) {
					HealthDataHistoryInfoItem recentItem = healthDataarrayList_blood_Recent.get(0);
					if (recentItem != null) {
						recentBlood_result_value = (int) recentItem.value;
						recentBlood_result_shrinkvalue = (int) recentItem.shrinkvalue;
					}

				}

				final int valueMax = recentBlood_result_value;
				final int valuemin = recentBlood_result_shrinkvalue;

				mhandle.post(new Runnable() {
					@Override
					public void run() {
						// fragment 未附加到 Activity 时不更新界面
						if (!MainFragment.this.isAdded()) {
							Log.i("isAdded", " activity is not attached ");
							return;
						}

						if (blood_pressure_text == null) {
							return;
						}

						// Shown as "value/shrinkvalue", for example "120/80", on both the dial and
						// the tab. A zero value leaves both labels unchanged.
						if (valueMax != 0) {
							blood_pressure_text.setText(valueMax + "/" + valuemin);
							blood_text.setText(valueMax + "/" + valuemin);
						}

						blood_pressure_layout.ShowX(true);
						blood_pressure_layout.setData(yList, xRawDatas, 240, 60);

					}
				});

			}
		}).start();

	}

	/** 初始化运动模式 */
	private void initSport() {

		// If a load is still running, this call returns without effect and the list keeps the rows
		// of the running load.
		if (!mLoadComplete) {
			return;
		}

		mLoadComplete = false;

		if (SportInfoList != null) {
			// The list is emptied right away on the calling thread, so the adapter sees no rows
			// until the main-thread part refills it.
			SportInfoList.clear();
		}

		if (mhandle == null) {
			mhandle = new Handler();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {

				/** 跑步 */
				// 每个运动按24小时、每15分钟一格统计
				final float progress_running[] = new float[24 * 4];
				for (int i = 0; i < 24 * 4; i++) {
					progress_running[i] = 0;
				}

				/** 自行车 */
				final float progress_bycicle[] = new float[24 * 4];
				for (int i = 0; i < 24 * 4; i++) {
					progress_bycicle[i] = 0;
				}
				/** 游泳 */
				final float progress_Swimming[] = new float[24 * 4];
				for (int i = 0; i < 24 * 4; i++) {
					progress_Swimming[i] = 0;
				}

				/** 乒乓球 */
				final float progress_pingpong[] = new float[24 * 4];
				for (int i = 0; i < 24 * 4; i++) {
					progress_pingpong[i] = 0;
				}

				/** 羽毛球 */
				final float progress_badminton[] = new float[24 * 4];
				for (int i = 0; i < 24 * 4; i++) {
					progress_badminton[i] = 0;
				}

				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				Date date = new Date();
				chartShowDate = df.format(date);

				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				ParsePosition pos = new ParsePosition(0);
				Date beginData = formatter.parse(chartShowDate, pos);
				Date endDate = new Date(beginData.getTime() + (1000 * 60 * 60 * 24));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String strDate = sdf.format(endDate);

				// The query asks for sport types 1, 2, 10, 16 and 17, the same codes the switch
				// below sorts into five arrays.
				SportHistory sportHistory = IBraceletplusSQLiteHelper.getSportHistory(
						BleFragmentActivity.iBraceletplusHelper, "sport_history", uid, macid, 1,
						2, 10, 16, 17, chartShowDate, strDate);
				HashMap<String, SportHistoryItem> hmapHistory = sportHistory.getAlHistoryItem();

				for (Iterator iter = hmapHistory.entrySet().iterator(); iter.hasNext();) {
					Map.Entry entry = (Map.Entry) iter.next();
					String key = (String) entry.getKey();
					int type = ((SportHistoryItem) entry.getValue()).getType();
					float value = BleFragmentActivity
							.calcSportCalorie(((SportHistoryItem) entry.getValue()).getStep(), type);
					String tmp[] = key.split(" ");
					// 小时
					int iHour = Integer.valueOf(tmp[1].substring(0, 2));
					// 每15分钟 0,1,2,3
					int min = Integer.valueOf(tmp[1].substring(3, 5));
					int i15Minute = 0;
					if (min <= 14) {
						i15Minute = 0;
					} else if (min <= 29) {
						i15Minute = 1;
					} else if (min <= 44) {
						i15Minute = 2;
					} else {
						i15Minute = 3;
					}
					// Calories from calcSportCalorie are added to the bucket of the matching
					// sport; any other type is ignored.
					switch (type) {

					case 1:
						progress_running[iHour * 4 + i15Minute] += value;
						if (!runningExist) {
							runningExist = true;
						}
						break;

					case 2:
						progress_bycicle[iHour * 4 + i15Minute] += value;
						if (!bycicleExist) {
							bycicleExist = true;
						}
						break;

					case 10:
						progress_Swimming[iHour * 4 + i15Minute] += value;
						if (!SwimmingExist) {
							SwimmingExist = true;
						}
						break;

					case 16:
						progress_pingpong[iHour * 4 + i15Minute] += value;
						if (!pingpongExist) {
							pingpongExist = true;
						}
						break;

					case 17:
						progress_badminton[iHour * 4 + i15Minute] += value;
						if (!badmintonExist) {
							badmintonExist = true;
						}
						break;

					default:
						break;
					}
				}

				float sum = 0;
				float max = 0;
				if (runningExist) {
					// Sums and maxima start at index 1, so the first quarter hour, 00:00 to 00:14,
					// is left out of each total and maximum.
					for (int i = 1; i < progress_running.length; i++) {
						if (progress_running[i] > max) {
							max = progress_running[i];
						}
						sum += progress_running[i];
					}
				}

				float sumbycicle = 0;
				float maxbycicle = 0;
				if (bycicleExist) {

					for (int i = 1; i < progress_bycicle.length; i++) {
						if (progress_bycicle[i] > maxbycicle) {
							maxbycicle = progress_bycicle[i];
						}
						sumbycicle += progress_bycicle[i];
					}
				}

				float sumSwimming = 0;
				float maxSwimming = 0;
				if (SwimmingExist) {

					for (int i = 1; i < progress_Swimming.length; i++) {
						if (progress_Swimming[i] > maxSwimming) {
							maxSwimming = progress_Swimming[i];
						}
						sumSwimming += progress_Swimming[i];
					}
				}

				float sumpingpong = 0;
				float maxpingpong = 0;
				if (pingpongExist) {

					for (int i = 1; i < progress_pingpong.length; i++) {
						if (progress_pingpong[i] > maxpingpong) {
							maxpingpong = progress_pingpong[i];
						}
						sumpingpong += progress_pingpong[i];
					}
				}

				float sumbadminton = 0;
				float maxbadminton = 0;
				if (badmintonExist) {

					for (int i = 1; i < progress_badminton.length; i++) {
						if (progress_badminton[i] > maxbadminton) {
							maxbadminton = progress_badminton[i];
						}
						sumbadminton += progress_badminton[i];
					}
				}

				final float RunningTotal = sum;
				final float Runningmax = max;

				final float bycicleTotal = sumbycicle;
				final float byciclemax = maxbycicle;

				final float SwimmingTotal = sumSwimming;
				final float Swimmingmax = maxSwimming;

				final float pingpongTotal = sumpingpong;
				final float pingpongmax = maxpingpong;

				final float badmintonTotal = sumbadminton;
				final float badmintonmax = maxbadminton;

				mhandle.post(new Runnable() {
					@SuppressLint("DefaultLocale")
					@Override
					public void run() {
						// fragment 未附加到 Activity 时不更新界面
						if (!MainFragment.this.isAdded()) {
							Log.i("isAdded", " activity is not attached ");
							return;
						}

						// Swimming is removed for the listed models, and for any firmware string
						// that is not twelve characters long, including when none is stored. Only
						// the remaining twelve-character models keep the swimming row.
						String deviceVersion = SysUtils.hexStr2Str(getdeviceVersion());
						if (deviceVersion != null && deviceVersion.length() == "XXXXE08_V000".length()) {
							String mode = deviceVersion.substring(4, 8);
							if (mode.toUpperCase().startsWith("S1+_") || mode.toUpperCase().startsWith("S1+A")
									|| mode.toUpperCase().startsWith("S1+B")
									|| mode.toUpperCase().startsWith("S1+C")
									|| mode.toUpperCase().startsWith("S1+E")
									|| mode.toUpperCase().startsWith("S1+D")
									|| mode.toUpperCase().startsWith("S3+_")
									|| mode.toUpperCase().startsWith("S3+A")
									|| mode.toUpperCase().startsWith("S3+B")
									|| mode.toUpperCase().startsWith("S3+C")
									|| mode.toUpperCase().startsWith("S3+D")
									|| mode.toUpperCase().startsWith("S3+E")
									|| mode.toUpperCase().startsWith("S3+G")
									|| mode.toUpperCase().startsWith("S3+H")
									|| mode.toUpperCase().startsWith("S3+I")
									|| mode.toUpperCase().startsWith("S3+J")
									|| mode.toUpperCase().startsWith("S3+K")
									|| mode.toUpperCase().startsWith("S3+L")
									|| mode.toUpperCase().startsWith("S4__")
									|| mode.toUpperCase().startsWith("S4A_")
									|| mode.toUpperCase().startsWith("S7__")
									|| mode.toUpperCase().startsWith("S7A_")
									|| mode.toUpperCase().startsWith("S8__")
									|| mode.toUpperCase().startsWith("S8A_")
									|| mode.toUpperCase().startsWith("S2B+")
									|| mode.toUpperCase().startsWith("S5+_") ||

									mode.toUpperCase().startsWith("S6__") || mode.toUpperCase().startsWith("S6A_")
									|| mode.toUpperCase().startsWith("S6B_")
									|| mode.toUpperCase().startsWith("S5+A")

							) {

								SwimmingExist = false;

							}
						} else {
							SwimmingExist = false;
						}

						if (runningExist) {

							// Each row takes its sport type code, the value 3, icon, total
							// calories, the 96-bucket array, title, colour, unit and maximum, in
							// that order.
							SportInfo item = new SportInfo(1, 3,
									R.drawable.device_sport_running, RunningTotal, progress_running,
									getResources().getString(R.string.sport_mode_running),
									R.color.device_sport_running_color,
									getResources().getString(R.string.calorie_unit), Runningmax);
							SportInfoList.add(item);
						}

						if (bycicleExist) {
							SportInfo item1 = new SportInfo(2, 3,
									R.drawable.device_sport_bycicle, bycicleTotal, progress_bycicle,
									getResources().getString(R.string.device_sport_mode_bicycle),
									R.color.device_sport_bycicle_color,
									getResources().getString(R.string.calorie_unit), byciclemax);
							SportInfoList.add(item1);
						}

						if (SwimmingExist) {
							SportInfo item2 = new SportInfo(10, 3,
									R.drawable.device_sport_swimming, SwimmingTotal, progress_Swimming,
									getResources().getString(R.string.device_sport_mode_swimming),
									R.color.device_sport_swimming_color,
									getResources().getString(R.string.calorie_unit), Swimmingmax);
							SportInfoList.add(item2);
						}

						if (pingpongExist) {
							SportInfo item3 = new SportInfo(16, 3,
									R.drawable.device_sport_pingpong, pingpongTotal, progress_pingpong,
									getResources().getString(R.string.device_sport_mode_pingpong),
									R.color.device_sport_pingpong_color,
									getResources().getString(R.string.calorie_unit), pingpongmax);
							SportInfoList.add(item3);
						}

						if (badmintonExist) {
							SportInfo item4 = new SportInfo(17, 3,
									R.drawable.device_sport_badminton, badmintonTotal, progress_badminton,
									getResources().getString(R.string.device_sport_mode_badminton),
									R.color.device_sport_badminton_color,
									getResources().getString(R.string.calorie_unit), badmintonmax);
							SportInfoList.add(item4);
						}

						// The list sits inside a scroll view, so its height is set to fit every
						// row before the adapter is told the data changed.
						setListViewHeightBasedOnChildren(listView_sport);

						sportViewAdapter.notifyDataSetChanged();

						mLoadComplete = true;
					}
				});

			}

		}).start();
	}

	private void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		// Each row is built and measured with unspecified size. Three rows of 120 px with a 2 px
		// divider give 3*120 + 2*2 = 364.
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) {// listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);// 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight();// 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	@SuppressLint("DefaultLocale")
	private void initLGV() {

		if (mhandle == null) {
			mhandle = new Handler();
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				String uid = IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "userid", "");
				BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(MainActivity.iBraceletplusHelper);
				String address = "";
				if (item.getBleDeviceAddress() != null) {
					address = item.getBleDeviceAddress().replaceAll(":", "");
				}
				// The runs are cleared on the worker thread before the new window is read.
				arrSleepItems.clear();

				String chartDate = mainShowDate;

				// 取前一天下午六点到当天下午六点的数据
				SimpleDateFormat formatterTmep = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				ParsePosition posChart = new ParsePosition(0);
				Date beginDataChart = new Date();
				// For a shown day D the window starts at 17:59:59 on the day before D; the end
				// below adds 86,400,000 ms, giving 17:59:59 on D.
				beginDataChart = formatterTmep.parse(chartDate + " 17:59:59", posChart);

				Calendar mCalendar = Calendar.getInstance();
				mCalendar.setTime(beginDataChart);
				mCalendar.add(Calendar.DAY_OF_MONTH, -1);
				beginDataChart = mCalendar.getTime();
				String start_date_String = formatterTmep.format(beginDataChart);

				mCalendar.setTime(new Date(beginDataChart.getTime() + (1000 * 60 * 60 * 24)));
				String end_date_String = formatterTmep.format(mCalendar.getTime());
				// Type 12 is the sleep record type queried for this window; each key is a
				// "yyyy-MM-dd HH:mm" time, as the end-time parse below relies on.
				SportHistory sportHistory = IBraceletplusSQLiteHelper.getSportHistory(
						MainActivity.iBraceletplusHelper, "sport_history", uid, address, 12,
						start_date_String, end_date_String);
				hmapHistory = sportHistory.getAlHistoryItem();
				Object[] keyArray = hmapHistory.keySet().toArray();
				ArrayList<SportHistoryItem> arrItems = null;
				arrItems = new ArrayList<SportHistoryItem>();
				// 排序
				Arrays.sort(keyArray);
				int deep_Sleep_Min = 0;
				int light_Sleep_Min = 0;
				int wide_awake_Min = 0;
				boolean isFirst = true;
				int lastTimeMin = -1;
				String start_time = "--";
				String end_time = "--";
				int cool = 0;
				for (Object key : keyArray) {
					Integer sleepStatus = hmapHistory.get(key).getStep();
					// Each record's value puts it in a bucket: above 30 is deep sleep, 11 to 30 is
					// light sleep, and 10 or below is awake.
					if (sleepStatus > 30) {
						deep_Sleep_Min = deep_Sleep_Min + 1;
					} else if (sleepStatus > 10) {
						light_Sleep_Min = light_Sleep_Min + 1;
					} else {
						wide_awake_Min = wide_awake_Min + 1;
					}
					SportHistoryItem item1 = hmapHistory.get(key);
					String key1 = (String) key;
					String tmp[] = key1.split(" ")[1].split(":");
					int iHour = Integer.valueOf(tmp[0]);
					int minute = Integer.valueOf(tmp[1]);
					int newTimeMin = iHour * 60 + minute;
					if (isFirst) {
						if (isAdded()) {
							start_time = String.format(
									getResources().getString(R.string.degital_panel_sleep_detail_clock_fmt), iHour,
									minute);
						}
					}

					// The end time is the last record's time plus 10 minutes, so a last record at
					// 06:50 shows 07:00. Like the start time, it is formatted only while the
					// fragment is attached.
					if (cool == keyArray.length - 1) {
						SimpleDateFormat formatterTmep1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						ParsePosition posChart1 = new ParsePosition(0);
						Date beginDataChart1 = new Date();
						beginDataChart1 = formatterTmep1.parse(key1, posChart1);

						// 结束时间为最后一条记录再加10分钟
						Calendar mCalendar1 = Calendar.getInstance();
						mCalendar1.setTime(beginDataChart1);
						mCalendar1.add(Calendar.MINUTE, 10);
						beginDataChart1 = mCalendar1.getTime();
						String[] endtimes = formatterTmep.format(beginDataChart1).split(" ")[1].split(":");
						iHour = Integer.valueOf(endtimes[0]);
						minute = Integer.valueOf(endtimes[1]);
						if (isAdded()) {
							end_time = String.format(
									getResources().getString(R.string.degital_panel_sleep_detail_clock_fmt), iHour,
									minute);
						}
					}

					isFirst = false;
					cool++;

					// A record exactly 10 minutes after the reference time joins the current run.
					// Any other gap closes the run and starts a new one, and the record after the
					// break then joins without a gap check. Passing midnight, 23:50 (1430) to
					// 00:00 (0) differs by 1430, so it also closes a run.
					if (lastTimeMin >= 0) {
						if (Math.abs(newTimeMin - lastTimeMin) == 10) {
							lastTimeMin = newTimeMin;
							arrItems.add(item1);
						} else {

							lastTimeMin = -1;
							arrSleepItems.add(arrItems);
							arrItems = new ArrayList<SportHistoryItem>();
							arrItems.add(item1);

						}
					} else {
						lastTimeMin = newTimeMin;
						arrItems.add(item1);
						isFirst = false;
					}

				}
				// The last open run is added only if at least one record was read.
				if (!isFirst)
					arrSleepItems.add(arrItems);

				// Each record stands for ten minutes by default, so 12 deep records count as 120
				// minutes.
				int deep_Sleep_Value = deep_Sleep_Min * 10;
				int light_Sleep_Value = light_Sleep_Min * 10;
				int wide_awake_Value = wide_awake_Min * 10;

				final String sleep_start_time = start_time;
				final String sleep_end_time = end_time;

				int minutePieceResutl = 10;
				// 判断是否为一分钟版本
				String deviceVersion = SysUtils.hexStr2Str(getdeviceVersion());
				// A twelve-character firmware that SysUtils.IsOneMinute accepts counts each record
				// as one minute and tells the sleep bar that records are one minute apart.
				if (deviceVersion.length() == "JJT_E09_V001".length()) {
					if (SysUtils.IsOneMinute(deviceVersion)) {
						deep_Sleep_Value = deep_Sleep_Min * 1;
						light_Sleep_Value = light_Sleep_Min * 1;
						wide_awake_Value = wide_awake_Min * 1;

						minutePieceResutl = 1;
					}
				}

				final int versionInf = minutePieceResutl;

				// 实睡眠值
				final int sleep_time_value = deep_Sleep_Value + light_Sleep_Value + wide_awake_Value;
				// 睡眠达标率
				final int sleep_rate_value = sleep_time_value * 100
						/ Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
								"goal_sleep", String.valueOf(480)));

				final int hour = sleep_time_value / 60;
				final int min = sleep_time_value % 60;
				// Total minutes shown as hours and minutes, so 450 becomes "07:30".
				final String time = String.format("%1$02d:%2$02d", hour, min);

				mhandle.post(new Runnable() {
					@Override
					public void run() {
						// fragment 未附加到 Activity 时不更新界面
						if (!MainFragment.this.isAdded()) {
							Log.i("isAdded", " activity is not attached ");
							return;
						}

						sleep_time.setText(time);
						sleep_rate.setText(sleep_rate_value + "%");
						main_day2.setText(sleep_start_time + "~" + sleep_end_time);
						sleep_time_text.setText(time);
						sleep_time_start
								.setText(getResources().getString(R.string.setting_auto_sleep_starttime) + ":" + sleep_start_time);
						// The end-time label is handed to the bar view instead of being set here,
						// and the bar view gets the whole history map and the minutes per record.
						sleep_bar_view.SetEndSleeptime(sleep_time_end);
						sleep_bar_view.setParams(hmapHistory, versionInf);
					}
				});

			}
		}).start();

	}

	@Override
	public void onPause() {
		// Stops the four-second current-data polling. Clearing isOnshow blocks onRefresh's sync
		// start and the automatic sync until the fragment shows again.
		if (syncCurDataHandler != null) {
			syncCurDataHandler.removeCallbacksAndMessages(null);
		}
		isOnshow = false;
		Log.i("isOnshow", "onPause");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Drops any results still queued from the loaders so they do not run after the fragment is
		// destroyed.
		if (mhandle != null) {
			mhandle.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	private LinearLayout drop_down_layout;

	private void IsShowDropDownLayout() {
		SharedPreferences mSharedPreferences = mainActivity.getSharedPreferences(SHAREDPREFERENCES_NAME, 0);
		if (mSharedPreferences.getBoolean("isFirstIn", true)) {
			drop_down_layout.setVisibility(View.VISIBLE);
		} else {
			drop_down_layout.setVisibility(View.INVISIBLE);
		}
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean("isFirstIn", false);
		editor.commit();
	}

	/**
	 * The three arguments are not used. The step total comes from the stored live counter, and
	 * distance and calories are recomputed from it.
	 */
	public void OnNotifyRunningData(int stepCount, int distanceCount, int calorieCount) {
		try {
			Calendar mCalendar = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			String simpleDate = df.format(mCalendar.getTime());
			// At a day change, mainShowDate moves to the new day, so the next chart loads use it.
			if (!mainShowDate.equalsIgnoreCase(simpleDate)) {
				mainShowDate = simpleDate;
				SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy EEE", Locale.getDefault());
				String language = Locale.getDefault().getLanguage();
				if (language.equalsIgnoreCase("zh")) {
					formatter = new SimpleDateFormat("yyyy" + "\u5e74" + "MMMdd" + "\u65e5" + " EEE",
							Locale.getDefault());
				}

			}

			String uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid",
					"");
			Iterator it = IBraceletplusSQLiteHelper.getBindedDevices(BleFragmentActivity.iBraceletplusHelper)
					.getAllItems().entrySet().iterator();
			int totalStep = 0;
			BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper
					.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
			// With no bound device the total stays 0 and the ring shows zero progress.
			if (bleDeviceItem.getBleDeviceAddress() != null) {
				totalStep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						BleFragmentActivity.iBraceletplusHelper, "temp_running_data_step", String.valueOf(0)));
			}

			float distance = BleFragmentActivity.calcDistance(totalStep);
			int calorie = (int) (BleFragmentActivity.calcCalorie(totalStep));
			int goalStep = this.goalStep;
			int goalCalorie = this.goalCalorie;
			String distanceUnit = "";
			String mileageText = "";
			String mileageGola = "";

			DecimalFormat df1 = new DecimalFormat(",##0.00");
			df1.setRoundingMode(RoundingMode.DOWN);
			int nDistanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
					BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
			switch (nDistanceUnit) {
			case 0:
				distanceUnit = getResources().getString(R.string.distance_unit_km);
				// Both unit cases divide the distance by 1000 and show two decimals rounded down,
				// so 1234 becomes "1.23"; only the unit label differs between them.
				BigDecimal db = new BigDecimal(distance / 1000d);
				mileageText = df1.format(distance / 1000d);

				BigDecimal db1 = new BigDecimal(goalDistance / 1000d);
				// The goal is divided by 1000, cut to two decimals and printed as a double, so
				// 2000 becomes "2.0".
				mileageGola = String.valueOf(db1.setScale(2, BigDecimal.ROUND_DOWN).doubleValue());
				break;
			case 1:
				distanceUnit = getResources().getString(R.string.distance_unit_mile);
				BigDecimal db2 = new BigDecimal(distance / 1000d);
				mileageText = df1.format(distance / 1000d);

				BigDecimal db3 = new BigDecimal(goalDistance / 1000d);
				mileageGola = String.valueOf(db3.setScale(2, BigDecimal.ROUND_DOWN).doubleValue());

				break;
			default:
				break;
			}
			df1.applyPattern(",###");

			if (curSportFlag == SportAttr.SPORT_FLAG_STEP) { // 展示步数
				int percent = 0;
				if (mSportTasksView != null) {
					// Steps are capped at the goal, so 5000 steps against a goal of 4000 gives
					// 4000*100/4000 = 100.
					percent = totalStep > goalStep ? goalStep : totalStep;
					mSportTasksView.setProgress(percent * 100 / goalStep, String.valueOf(totalStep),
							getString(R.string.step_completed), getString(R.string.calorie_completed_rate),
							String.valueOf(goalStep));
				}
			} else if (curSportFlag == SportAttr.SPORT_FLAG_DISTANCE) {
				float tmp_distance = distance * 100;
				int percent = 0;
				try {
					// Distance progress is distance*100/goalDistance, so 1500 against 2000 gives
					// 75; it is not capped.
					percent = (int) (tmp_distance / goalDistance);
				} catch (Exception e) {
				}
				if (mSportTasksView != null) {
					mSportTasksView.setProgress(percent, mileageText, distanceUnit,
							getString(R.string.distance_completed_rate), mileageGola);
				}
			} else if (curSportFlag == SportAttr.SPORT_FLAG_CALORIE) {
				if (mSportTasksView != null) {
					// Calorie progress is not capped: 450 against a goal of 300 gives 150.
					mSportTasksView.setProgress(calorie * 100 / goalCalorie, String.valueOf(calorie),
							getString(R.string.daily_calorie), getString(R.string.calorie_completed_rate),
							String.valueOf(goalCalorie));
				}
			}

		} catch (Exception e) {
		}

	}

	private void initData() {
		String uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
		String address = "";
		BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		if (item.getBleDeviceAddress() != null) {
			address = item.getBleDeviceAddress().replaceAll(":", "");
		}

		// With no stored timestamp the default lies in 1970, so the history branch below is taken.
		// If parsing fails the raw string is kept and passed to isToday as it is.
		String SyncTimeStampString = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
				"temp_running_data_timestamp", "1970-01-01 00:00:00");
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat formatterTemp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			SyncTimeStampString = formatter.format(formatterTemp.parse(SyncTimeStampString));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		int totalStep = 0;
		// When the last live reading is from today, the live counter is used; otherwise today's
		// total comes from the day's history record.
		if (SysUtils.isToday(SyncTimeStampString)) {
			totalStep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
					BleFragmentActivity.iBraceletplusHelper, "temp_running_data_step", String.valueOf(0)));
		} else {
			Date date = new Date();
			Calendar mCalendar = Calendar.getInstance();
			mCalendar.setTime(date);
			String myDate = formatter.format(date);
			SportHistoryItem sportHistoryBody = IBraceletplusSQLiteHelper.getSportHistoryByDate(
					BleFragmentActivity.iBraceletplusHelper, uid, address, myDate, 0);
			totalStep = sportHistoryBody.getStep();
		}
		OnNotifyRunningData(totalStep, BleFragmentActivity.calcDistance(totalStep),
				BleFragmentActivity.calcCalorie(totalStep));
	}

	@Override
	public void onDetach() {
		// Undoes the registration made in onCreateView on the same activity.
		mainActivity = (MainActivity) getActivity();
		mainActivity.unregisterReceiver(receiver);
		super.onDetach();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("smartwristband.RUNNINGDATA_BROADCAST")) {
				int stepCount = intent.getIntExtra("stepCount", 0);
				int distanceCount = intent.getIntExtra("distanceCount", 0);
				int calorieCount = intent.getIntExtra("calorieCount", 0);
				// Live running data only refreshes the progress ring; the charts are not reloaded
				// here.
				OnNotifyRunningData(stepCount, distanceCount, calorieCount);
			} else if (action.equals("smartwristband.BLESTATECHANGED_BROADCAST")) {
				intent.getIntExtra("state", 0);
			} else if (action.equals("sendmsgFinishSyncData")) {

				BleDeviceItem item = IBraceletplusSQLiteHelper
						.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);

				uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
				if (item.getBleDeviceAddress() != null) {
					macid = item.getBleDeviceAddress().replaceAll(":", "");
				}

				long mSyncSuccessTime = System.currentTimeMillis();

				// Stores the finish time under the same key that initIsSynchronous reads, so a
				// finished sync delays the next automatic one by ten minutes.
				IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper,
						String.format("User_%1$s_Mac_%2$s_Last_auto_sync_time", uid, macid),
						String.valueOf(mSyncSuccessTime));

				isSynchronous = true;
				if (fragment != null) {
					try {
						// After a full sync the step, sleep, heart and blood charts reload; the
						// sport list is reloaded by the one-minute broadcast instead.
						initZZT();
						initLGV();
						initLGV_heart();
					} catch (Exception e) {
					}

				}

			} else if (action.equals("INTEXFITRIST.ACTION_NOTIFY_GET_DEVICEVERSION")) {

			} else if (action.equals("smartwristband.ACTION_NOTIFY_REFRESH_BLOODPRESSURE")) {
				if (fragment != null) {
					initLGV_heart();
				}
			}

			// 每隔1分钟数据更新时调用
			else if (action.equals("ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_ONE_MINUTE")) {
				try {
					if (fragment != null) {
						// The one-minute update reloads only the sport list, and the guard in
						// initSport drops it if a load is still running.
						initSport();
					}
				} catch (Exception e) {
				}

			} else if (action.equals("smartwristband.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS")) {
				// 根据设备刷新支持的功能
				ininHeartView();
				OneMinuteData();
				initIsSynchronous();
				refreshTab();

			} else if (action.equals("smartwristband.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR")) {
				// 根据设备刷新支持的功能
				ininHeartView();
				OneMinuteData();
				initIsSynchronous();
				refreshTab();
			} else if (action.equals("mainFragmentOnShow")) {

				BleDeviceItem item1 = IBraceletplusSQLiteHelper
						.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);

				String macid1 = "";
				if (item1.getBleDeviceAddress() != null) {
					macid1 = item1.getBleDeviceAddress();

				}

			}

		}
	};

	@SuppressLint("InflateParams")
	private boolean isSynchronous = false;
	private Handler syncCurDataHandler = null;

	@SuppressLint("InflateParams")
	private void onRefresh() {
		AlertDialog alertDialog;
		// A non-zero Gear_Auth_Flag only shows the warning dialog; a sync can start only while the
		// flag is 0.
		int Gear_Auth_Flag = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "Gear_Auth_Flag", String.valueOf(0)));
		if (Gear_Auth_Flag == 0) {
			if (!MainActivity.isBleStateConnected()) {
				LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.wheel_text_centered, null);
				TextView mTextViewContent = (TextView) layout.findViewById(R.id.text);
				// When the device is not connected, only a message dialog appears and no sync
				// starts.
				mTextViewContent.setText(getResources().getString(R.string.app_device_disconnected));
				alertDialog = new AlertDialog.Builder(mainActivity).setMessage(R.string.app_device_disconnected)
						.setPositiveButton(getResources().getString(R.string.action_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).show();
			} else {
				String deviceVersion = SysUtils.hexStr2Str(getdeviceVersion());
				BleDeviceItem item = IBraceletplusSQLiteHelper
						.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
				String deviceName = item.getBleDeviceName();
				// For this device name a sync starts without the version and initialization checks
				// below, but only while the fragment is shown.
				if (deviceName != null && SysUtils.isDeviceName(deviceName, "power watch")) {
					if (!isOnshow) {
						return;
					}

					// 点击同步
					Intent mIntent = new Intent();
					mIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					mIntent.setClass(mainActivity, SyncDataActivity.class);
					// Opens the sync screen with request code 6, reordering an existing one to the
					// front, then asks MainActivity for a manual history sync.
					startActivityForResult(mIntent, 6);
					mainActivity.syncHistoryDataManual(true);
					return;
				}
				boolean blnGetFlag = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(null,
						"smartwristband.initializationCommand", String.valueOf(false)));
				// && binds tighter than ||, so this reads as (initialized and version known) or
				// the device-name match.
				if (blnGetFlag && deviceVersion.length() != 0 || deviceName != null
						&& SysUtils.isDeviceName(deviceName, "power watch")) {
					if (!isOnshow) {
						return;
					}

					// 点击同步
					Intent mIntent = new Intent();
					mIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					mIntent.setClass(mainActivity, SyncDataActivity.class);
					startActivityForResult(mIntent, 6);
					mainActivity.syncHistoryDataManual(true);
				} else {
					// Otherwise, a toast asks for the device version.
					Toast.makeText(mainActivity, getResources().getString(R.string.get_device_version),
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.wheel_text_centered, null);
			TextView mTextViewContent = (TextView) layout.findViewById(R.id.text);
			mTextViewContent.setText(getResources().getString(R.string.app_auth_error_499));
			alertDialog = new AlertDialog.Builder(mainActivity).setView(layout)
					.setTitle(getResources().getString(R.string.app_warning))
					.setPositiveButton(getResources().getString(R.string.action_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).show();
		}

	}

	private void initIsSynchronous() {

		// Runs only while the fragment is visible, so a hidden fragment never schedules an
		// automatic sync.
		if (!this.isOnshow) {
			return;
		}

		if(mainActivity == null)
			mainActivity = (MainActivity)this.getActivity();
		
		final BluetoothManager bluetoothManager = (BluetoothManager) mainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // When Bluetooth is off, the user is asked once to enable it, and no automatic sync is
        // tried this time. The request is not repeated until Bluetooth has been seen on again.
        if (!mBluetoothAdapter.isEnabled()) {
        	if (!mBtEnableRequested) {
        		mBtEnableRequested = true;
        		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        		this.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        	}
        	return;
        }
        mBtEnableRequested = false;
        
		// Bluetooth on is not enough; the device must also be connected.
		if (!MainActivity.isBleStateConnected()) {
			return;
		}
		
		String deviceVersion = SysUtils.hexStr2Str(getdeviceVersion());
		BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		String deviceName = item.getBleDeviceName();
		// Devices with this name are never synced automatically. The others need a known firmware
		// version and the initialization flag before a sync is scheduled.
		if (deviceName != null && SysUtils.isDeviceName(deviceName, "power watch")) {
			return;
		}
		if (deviceVersion.length() == 0) {
			return;
		}
		boolean blnGetFlag = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "smartwristband.initializationCommand", String.valueOf(false)));
		if (blnGetFlag == false) {
			return;
		}
		uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
		if (item.getBleDeviceAddress() != null) {
			macid = item.getBleDeviceAddress().replaceAll(":", "");
		}

		long currentTime = System.currentTimeMillis();
		// With no stored time the default "0" gives a difference of the whole epoch time, so the
		// first check for a user and device always schedules a sync.
		String lastTime = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
				String.format("User_%1$s_Mac_%2$s_Last_auto_sync_time", uid, macid), "0");
		// 自动同步：距上次同步超过10分钟或首次启动时同步
		if (currentTime - Long.parseLong(lastTime) > 600000 || MainActivity.FirstStartAppByDevice == true) {

			Log.i("tttt", (currentTime - Long.parseLong(lastTime)) + "    " + MainActivity.FirstStartAppByDevice);
			// A last sync 11 minutes ago gives 660000 > 600000 and schedules one; 9 minutes ago
			// does not unless the first-start flag is set.
			mAutosyncCurDataHandler = new Handler();
			mAutosyncCurDataHandler.removeCallbacks(mAutosyncCurDataRunnable);
			mAutosyncCurDataHandler.postDelayed(mAutosyncCurDataRunnable, 1);
		}
	}

	@Override
	public void onHiddenChanged(boolean isHiddenCurrent) {

		super.onHiddenChanged(isHiddenCurrent);
		// Visibility drives isOnshow, which onRefresh and initIsSynchronous check before starting
		// a sync.
		isOnshow = (!isHiddenCurrent);
		if (isOnshow == true) {

			// 从后台切换到前台的时候更新UI。
			refreshTab();
			
			
		}
	}

	private Handler mAutosyncCurDataHandler = null;
	/**
	 * Sends message 2 so that mAutoDataHandler records the time and starts the refresh on the main
	 * thread.
	 */
	Runnable mAutosyncCurDataRunnable = new Runnable() {
		@Override
		public void run() {
			Message message = Message.obtain();
			message.what = 2;
			mAutoDataHandler.sendMessage(message);
		}
	};

	Runnable syncCurDataRunnable = new Runnable() {
		@Override
		public void run() {
			// Sends the syncCurData command to BluetoothLeService and reposts itself every 4000 ms
			// for as long as the handler exists; onPause removes it.
			Intent bleintent = new Intent(mainActivity, BluetoothLeService.class);
			Bundle bundle = new Bundle();
			bundle.putString("cmd", "syncCurData");
			bleintent.putExtras(bundle);
			bleintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainActivity.startService(bleintent);
			if (syncCurDataHandler != null) {
				syncCurDataHandler.postDelayed(syncCurDataRunnable, 4000);
			}
		}
	};

	/**
	 * Created with the fragment on the main thread. Message 1 does nothing. Message 2 saves the
	 * sync time before calling onRefresh, so the ten-minute window restarts even if onRefresh only
	 * shows a dialog.
	 */
	private Handler mAutoDataHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (message.what == 1) {

			} else if (message.what == 2) {
				long mSyncSuccessTime = System.currentTimeMillis();
				IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper,
						String.format("User_%1$s_Mac_%2$s_Last_auto_sync_time", uid, macid),
						String.valueOf(mSyncSuccessTime));
				MainActivity.FirstStartAppByDevice = false;
				onRefresh();
			}
		}
	};

	/**
	 * Looks up the firmware string stored under "device_fw_" plus the colon-free address. With no
	 * bound device the key ends right after the prefix, and the deviceVersion field is the
	 * fallback.
	 */
	public String getdeviceVersion() {
		BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		String address = "";
		if (item.getBleDeviceAddress() != null) {
			address = item.getBleDeviceAddress().replaceAll(":", "");
		}
		String deviceVersion = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "device_fw_" + address,
				this.deviceVersion);
		return deviceVersion;
	}

	/**
	 * Starts true so the first onRefresh and initIsSynchronous calls after creation can proceed.
	 */
	private boolean isOnshow = true;

	@Override
	public void onResume() {
		Log.i("isOnshow", "onResume");
		isOnshow = true;
		// Removing the runnable before posting it keeps a single polling chain when the fragment
		// resumes more than once.
		if (syncCurDataHandler != null) {
			syncCurDataHandler.removeCallbacks(syncCurDataRunnable);
			syncCurDataHandler.postDelayed(syncCurDataRunnable, 4000);
		}
		// Every resume checks whether an automatic sync is due and reloads the weight chart, which
		// picks up a record written on the previous call.
		initIsSynchronous();
		initWeightView();
		super.onResume();
	}

	// 初始化是否有心跳，和血压
	@SuppressLint("DefaultLocale")
	private void ininHeartView() {

		// Both tabs are hidden first, so a device that no longer matches loses them. Blood
		// pressure support also turns on the heart tab.
		supportHeart = false;
		supportBlood = false;
		heart_relativeLayout.setVisibility(View.GONE);
		blood_relativeLayout.setVisibility(View.GONE);
		String deviceVersion = SysUtils.hexStr2Str(getdeviceVersion());
		if (deviceVersion != null && deviceVersion.length() == "XXXXE08_V000".length()) {

			String mode = deviceVersion.substring(4, 8);
			if (SysUtils.isShowHeartTest(mode)) {

				heart_relativeLayout.setVisibility(View.VISIBLE);
				supportHeart = true;
			}

			if (SysUtils.isShowBloodpressTest(mode)) {

				heart_relativeLayout.setVisibility(View.VISIBLE);
				blood_relativeLayout.setVisibility(View.VISIBLE);
				supportHeart = true;
				supportBlood = true;
			}

		}

	}

	/**
	 * Builds one row per SportInfoList entry, each with an icon, a title, a calorie total and a
	 * small histogram.
	 */
	private class listSportViewAdapter extends BaseAdapter
			implements it.sephiroth.android.library.widget.AdapterView.OnItemSelectedListener {

		Context local_context;

		private LayoutInflater mInflater;
		int count = 0;

		public listSportViewAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			local_context = context;
		}

		@Override
		public int getCount() {
			// Reads the shared list live, so the count changes as soon as initSport clears or
			// refills it.
			return SportInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself instead of an element; click handling reads
			// SportInfoList by position directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			int type;
			TextView icon, title, step_text, unit_text;
			StepHistogramView step_layout;
			int pos;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final SportInfo sportInfoItem = (SportInfo) SportInfoList.get(position);
			final int tag = sportInfoItem.getType();

			// A new row is inflated on every call and convertView is not reused, so each row is
			// fully rebuilt from its SportInfo.
			convertView = mInflater.inflate(R.layout.list_sport_base, null);

			final ViewHolder holder;

			holder = new ViewHolder();

			holder.icon = (TextView) convertView.findViewById(R.id.icon);
			holder.icon.setBackground(getResources().getDrawable(sportInfoItem.getIcon()));

			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.title.setText(sportInfoItem.getTitle());
			holder.title.setTextColor(getResources().getColor(sportInfoItem.getTitleColor()));

			holder.unit_text = (TextView) convertView.findViewById(R.id.unit_text);
			holder.unit_text.setText(sportInfoItem.getUnit());
			holder.unit_text.setTextColor(getResources().getColor(sportInfoItem.getTitleColor()));

			java.text.DecimalFormat df0 = new java.text.DecimalFormat(",##0");
			// The pattern is replaced right away, so totals print with grouping and two decimals,
			// for example 1234.5 as "1,234.50".
			df0.applyPattern(",##0.00");

			holder.step_text = (TextView) convertView.findViewById(R.id.step_text);
			holder.step_text.setText("" + df0.format(sportInfoItem.getTotalCalories()));
			holder.step_text.setTextColor(getResources().getColor(sportInfoItem.getTitleColor()));
			// 设置字体
			holder.step_text.setTypeface(typeFace);
			holder.step_layout = (StepHistogramView) convertView.findViewById(R.id.step_layout);
			// The histogram draws the row's 96 quarter-hour calorie buckets against that sport's
			// maximum, in the sport's colour.
			holder.step_layout.start(sportInfoItem.getProgress(), sportInfoItem.getMaxCalories(),
					sportInfoItem.getViewMode(), sportInfoItem.getTitleColor(), null, null);
			holder.pos = position;
			convertView.setTag(holder);
			holder.icon.setTag(holder);

			holder.type = tag;
			return convertView;

		}

		@Override
		public void onItemSelected(it.sephiroth.android.library.widget.AdapterView<?> parent, View view,
				int position, long id) {
		}

		@Override
		public void onNothingSelected(it.sephiroth.android.library.widget.AdapterView<?> parent) {
		}

	}

}
