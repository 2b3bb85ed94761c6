/*
 * Runs a timed outdoor GPS workout screen: a three-second countdown starts the run, then a
 * one-second tick on calcDataHandler updates time, pace and calories, while fixes from the Baidu
 * LocationClient are filtered, rebroadcast inside the app and fed back through the receiver into
 * onReceiveLocationChange. That method adds up distance, stores each point and draws the track on
 * either a Google map or a Baidu map, whichever initLocation chose. The run's state is shared
 * through fields: bRunning, bPaused, the running_* totals and the last point and time.
 * controlSport pushes time and distance to the band through MainActivity, and endRunning writes
 * the final totals and closes the screen.
 */
package com.lanratra.ibraceletplus.smartwristband.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen for one GPS sport session; it relies on BleFragmentActivity for iBraceletplusHelper, TAG,
 * bStopService and getActivity().
 */
public class GpsSportActivity extends BleFragmentActivity implements View.OnClickListener {

    private LinearLayout llPauseRunning, llEndRunning, llContinueRunning, llEndRunningPanel, llSmall, llBig;
    private TextView tvCountdown, tvRunningHeart;

    private TextView tvDistance, tvDistanceUnit, tvPace, tvPaceUnit, tvRunningCalories;
    private TextView tvDistanceSmall, tvUnitSmall, tvTimeSmall;

    private LocationClient mLocationClient;
    private MapView mMapView;

    private BaiduMap mBaiduMap;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    private int type;

    private TextView times;

    /**
     * Totals for the current session, reset in doRunning and written to the history row by
     * endRunning; distance is in whole metres and time in seconds (one tick per second).
     */
    private int running_totalcalories;
    private long running_totaltime;
    private int running_totaldistance;
    private double distanceSum; // distance before it is cut to whole metres
    private int running_totalstep;
    /**
     * Seconds per 1000 metres, truncated to an int; for example, 300 s over 1000 m gives 300.
     */
    private int running_pace;
    /**
     * Set to 1 by checkState when the distance reaches 120 m, and to 0 otherwise; endRunning opens
     * the detail screen only when it is 1.
     */
    private int running_closed;

    private long timeLastSync = 0; // 上次同步数据时的运动时长
    /**
     * State codes passed to controlSport and on to MainActivity.startSport; the periodic sync in
     * the tick handler passes a literal 1, the same value as STATE_START.
     */
    private int STATE_START = 1;
    private int STATE_END = 0;
    private int STATE_PAUSE = 2;

    /**
     * Screen density, used to turn the 4 dp track width into pixels.
     */
    private float density;
    /**
     * 0 means kilometres and 1 means miles, read in init; any other value leaves pace and distance
     * text unchanged.
     */
    private Integer distanceUnit;
    private Float weight;

    private int pathWidth;
    /**
     * Two decimals with grouping, so 1234.5 formats as "1,234.50".
     */
    DecimalFormat distanceFmt = new DecimalFormat(",##0.00");
    DecimalFormat caloriesFmt = new DecimalFormat(",##0.00");

    private int heart = 0; // 当前心率

    /**
     * Never started as a thread: it only wraps scaningBand and is posted to calcDataHandler, so
     * Thread.run delegates to scaningBand on the main thread; null means no tick chain is pending.
     */
    private Thread calcDataThread; // 计算距离线程
    /**
     * Main-thread handler for two message kinds: what == 1 is the one-second tick from
     * scaningBand, and what == 2 carries band sport data forwarded by the receiver.
     */
    private Handler calcDataHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                // Each tick counts as one second, so time stops whenever the tick chain is removed
                // (pause, destroy).
                running_totaltime++;
                times.setText(DateUtil.getTime(running_totaltime));
                tvTimeSmall.setText(DateUtil.getTime(running_totaltime));

                // Pace is only computed after some distance exists, which avoids division by zero
                // at the start.
                if (running_totaldistance > 0) {
                    running_pace = (int) (1000 * running_totaltime / running_totaldistance);
                    switch (distanceUnit) {
                        case 0:
                            // The right side is long division, so fractional seconds are dropped;
                            // for example, 300 s over 1000 m gives 300.0, shown as 05'00".
                            double pace = 1000 * running_totaltime / running_totaldistance;
                            // Paces of an hour or more get an hour field, so 4000 s shows as 01H
                            // 06'40".
                            if (pace < 3600) {
                                tvPace.setText(String.format("%1$02d'%2$02d\"", (int) (pace / 60), (int) (pace % 60)));
                            } else {
                                tvPace.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (pace / 3600), (int) ((pace % 3600) / 60), (int) (pace % 60)));
                            }
                            break;
                        case 1:
                            // Divides by the distance converted to miles (a double), so seconds
                            // per mile keep their fraction until the int casts in the format.
                            pace = 1000 * running_totaltime / (running_totaldistance * CommonAttributes.KM2MILE);
                            if (pace < 3600) {
                                tvPace.setText(String.format("%1$02d'%2$02d\"", (int) (pace / 60), (int) (pace % 60)));
                            } else {
                                tvPace.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (pace / 3600), (int) ((pace % 3600) / 60), (int) (pace % 60)));
                            }
                            break;
                    }
                }

                // Calories = km × body weight × RUNNINGCALORIEQUOTE; the text keeps two decimals,
                // while the stored total on the next line is truncated to an int.
                tvRunningCalories.setText(caloriesFmt.format(running_totaldistance / 1000.0 * weight * CommonAttributes.RUNNINGCALORIEQUOTE / 1.0));
                running_totalcalories = (int) (running_totaldistance / 1000.0 * weight * CommonAttributes.RUNNINGCALORIEQUOTE);

                // 每隔1分钟或10米同步一次运动数据
                if (((running_totaltime - timeLastSync) >= 60) || (running_totaldistance - lastDistance) > 10) {
                    controlSport(1);
                }
            } else if (msg.what == 2) {
                // Extras come straight from the ACTION_NOTIFY_SPORT_DATA broadcast; a missing key
                // reads as 0.
                final int mode = msg.getData().getInt("sportMode");
                final int count = msg.getData().getInt("sportCount");
                final int heart = msg.getData().getInt("sportHeart");
                // Data for a sport mode other than the one this screen was opened with is ignored.
                if (GpsSportActivity.this.type != mode) // 非GPS模式，退出处理
                    return;

                if (heart > 0) {
                    tvRunningHeart.setText(String.valueOf(heart));
                } else {
                    tvRunningHeart.setText("--");
                }
                // Stores the latest heart rate so onReceiveLocationChange can save it with each
                // accepted point.
                GpsSportActivity.this.heart = heart;
            }
        }

        // A stray empty statement inside the anonymous class body.
        ;
    };
    /**
     * Distance at the last controlSport call; with timeLastSync, it decides when the tick handler
     * syncs again.
     */
    private float lastDistance = 0; // 上次同步的距离
    // 每秒请求一次定位并更新计时
    private Runnable scaningBand = new Runnable() {
        @Override
        public void run() {
            // Asks the Baidu client for a fix; the result arrives later in the listener set up in
            // initLocation, not here.
            mLocationClient.requestLocation();

            Message msg2 = new Message();
            msg2.what = 1;
            calcDataHandler.sendMessage(msg2);

            // Re-posts calcDataThread, which runs this Runnable, so the tick repeats every second
            // until its callbacks are removed from the handler.
            calcDataHandler.postDelayed(calcDataThread, 1000L);
        }
    };
    /**
     * Start position from the launching intent, then overwritten by every rebroadcast fix;
     * initLocation centres the map on it.
     */
    public double latitude = 0;
    public double longitude = 0;
    /**
     * True from doRunning until endRunning; it gates drawing the track and is the value checkState
     * returns.
     */
    protected boolean bRunning = false;
    /**
     * While paused, fixes are dropped and lastPt is cleared, so the gap between the pause point
     * and the resume point never adds distance.
     */
    private boolean bPaused = false;
    private String running_id = "";
    protected String uid = ""; // 用户ID
    protected String macid = ""; // 手环MAC ID
    /**
     * Countdown seconds left; it reaches -1 when the run starts, and onKeyDown uses values above
     * -1 to block Back during the countdown.
     */
    private int iCountdown = 3;
    private Timer countdownTimer; // 倒计时定时器
    /**
     * True until the first accepted fix, which must meet a tighter accuracy limit (30 m) than
     * later ones (50 m).
     */
    private boolean bFirst = true;
    private ImageView ivGps, ivExpand;
    private boolean bExpand = false;
    /**
     * Format for start and stop times stored in history and passed to the detail screen.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    ;
    /**
     * Start time of the session, set in doRunning.
     */
    private String todayString = "";
    /**
     * Receives both the band's sport data and this screen's own rebroadcast fixes, bringing each
     * onto the main thread's handling.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("smartwristband.ACTION_NOTIFY_SPORT_DATA")) {
                // - 接收到运动数据后，发送一条消息
                android.os.Message msg = new android.os.Message();
                msg.what = 2;
                msg.setData(intent.getExtras());
                calcDataHandler.sendMessage(msg);
            }

            // 接收百度位置变化广播
            else if (action.equals("smartwristband.ACTION_NOTIFY_LOCATION_DATA")) {
                // Missing extras default to 0; a (0, 0) position is then dropped in
                // onReceiveLocationChange.
                double latitude = intent.getDoubleExtra("latitude", 0.0);
                double longitude = intent.getDoubleExtra("longitude", 0.0);
                float direction = intent.getFloatExtra("direction", 0.0f);
                double altitude = intent.getDoubleExtra("altitude", 0.0);
                int locType = intent.getIntExtra("locType", 0);
                int satelliteNumber = intent.getIntExtra("satelliteNumber", 0);
                float radius = intent.getFloatExtra("radius", 0.0f);
                float speed = intent.getFloatExtra("speed", 0.0f);

                onReceiveLocationChange(latitude, longitude, direction, altitude, locType, satelliteNumber, radius, speed);
            }
        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must be bound before init, which sets the unit labels, and before
        // initLocation, whose listener updates ivGps.
        setContentView(R.layout.activity_gps_baidu);

        initView();
        Bundle bundle = this.getIntent().getExtras();
        // The latitude and longitude must be read before initLocation, which centres the chosen
        // map on them.
        type = bundle.getInt("type");
        latitude = bundle.getDouble("latitude");
        longitude = bundle.getDouble("longitude");
        density = getResources().getDisplayMetrics().density;
        // Track line width: 4 dp in pixels, for example 12 px at density 3.0.
        pathWidth = (int) (4 * density);
        bStopService = false;
        initLocation();
        // Registers the broadcast receiver; onDestroy unregisters it.
        init();
        initLayout();
    }

    /**
     * Starts the countdown: the timer fires every second, showing 2, 1 and 0, and on the fourth
     * tick (iCountdown == -1) it cancels itself, hides the label and calls doRunning.
     */
    private void initLayout() {
        final Timer timer = new Timer();
        countdownTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The decrement runs on the timer thread, and the view work is sent to the UI
                // thread.
                iCountdown--;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (iCountdown < 0) {
                            timer.cancel();
                            tvCountdown.setVisibility(View.GONE);
                            doRunning();
                        } else {
                            tvCountdown.setText(String.valueOf(iCountdown));
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * Starts the Baidu location client and picks the map: Google Maps when Play Services is
     * available and the locale language is not Chinese, otherwise Baidu's MapView.
     */
    private void initLocation() {
        // 定位初始化
        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                String logmsg = "ll " + latitude + "," + longitude
                        + " getAddrStr " + location.getAddrStr()
                        + " getRadius " + location.getRadius()
                        + " getLocationWhere" + location.getLocationWhere()
                        + " getSpeed " + location.getSpeed()
                        + " getLocTypeDescription "
                        + location.getLocTypeDescription()
                        ;

                Log.i(TAG, logmsg);
                // Each raw fix is also appended to a log text file before any filtering.
                SysUtils.writeTxtToFile(logmsg, "/smartwristband/logs/", "gps.log");

                double radius = (double) location.getRadius();

                // 根据定位精度显示GPS信号强度
                if (radius < 0) {
                    ivGps.setImageResource(R.mipmap.icon_gps_signal1_01);
                } else if (radius < 30) {
                    ivGps.setImageResource(R.mipmap.icon_gps_signal1_02);
                } else if (radius < 50) {
                    ivGps.setImageResource(R.mipmap.icon_gps_signal1_03);
                } else {
                    ivGps.setImageResource(R.mipmap.icon_gps_signal1_04);
                }

                // Accuracy gate: for example, a 40 m radius is rejected for the first fix but
                // accepted afterwards.
                if ((bFirst && radius > 30) || (!bFirst && radius > 50)) {
                    return;
                }

                // 不合理数据不取
                if (location.getSpeed() < 0
                        || (latitude == 0.0 && longitude == 0.0)
                        || longitude > 180 || longitude < -180
                        || latitude > 90 || latitude < -90) {
                    return;
                }

                bFirst = false;

                // 保存最近一次的位置
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "latitude", String.valueOf(latitude));
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "longitude", String.valueOf(longitude));

                // Rebroadcast within this package; the receiver above turns it into an
                // onReceiveLocationChange call, which is where distance and drawing happen.
                Intent locationIntent = new Intent("smartwristband.ACTION_NOTIFY_LOCATION_DATA");
                locationIntent.setPackage(getPackageName());
                locationIntent.putExtra("latitude", location.getLatitude()); // 纬度
                locationIntent.putExtra("longitude", location.getLongitude()); // 经度
                locationIntent.putExtra("direction", location.getDirection()); // 方向
                locationIntent.putExtra("altitude", location.getAltitude()); // 海拔
                locationIntent.putExtra("locType", location.getLocType()); // 本次定位返回结果的类型
                locationIntent.putExtra("satelliteNumber", location.getSatelliteNumber()); // 获取卫星数
                locationIntent.putExtra("radius", location.getRadius()); // 精度信息radius
                locationIntent.putExtra("speed", location.getSpeed()); // 速度

                sendBroadcast(locationIntent);
            }
            ;
        });

        // 定位参数设置
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);//可选，设置定位模式，默认高精度
        // Coordinates come in GCJ-02, which onReceiveLocationChange converts for Baidu drawing and
        // distance.
        option.setCoorType("gcj02"); // 选择国测局经纬度坐标系
        mLocationClient.setLocOption(option);
        mLocationClient.start();

        // 百度地图
        mMapView = (MapView) findViewById(R.id.bmapView);

        // Google Map
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fGmap);
        // When Google is chosen, the Baidu view is hidden once the map is ready and mBaiduMap
        // stays null, so only one map is drawn on; until onMapReady runs, neither map is drawn.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS && !Locale.getDefault().getLanguage().contains("zh")) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    mMapView.setVisibility(View.GONE);
                    googleMap = map;
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new com.google.android.gms.maps.model.LatLng(latitude, longitude), 18f)); //地图移动到用户当前位置附近
                }
            });
        } else {
            // Baidu path: mBaiduMap becomes non-null here, which turns on drawing in
            // onReceiveLocationChange.
            mMapView.showZoomControls(false);
            mBaiduMap = mMapView.getMap();
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 18.0f));
        }
    }

    private void initView() {
        ivGps = (ImageView) findViewById(R.id.ivGps);
        ivExpand = (ImageView) findViewById(R.id.ivExpand);
        ivExpand.setOnClickListener(this);
        tvDistanceSmall = (TextView) findViewById(R.id.tvDistanceSmall);
        tvUnitSmall = (TextView) findViewById(R.id.tvUnitSmall);
        tvTimeSmall = (TextView) findViewById(R.id.tvTimeSmall);
        llSmall = (LinearLayout) findViewById(R.id.llSmall);
        llBig = (LinearLayout) findViewById(R.id.llBig);
        tvCountdown = (TextView) findViewById(R.id.tvCountdown);
        llPauseRunning = (LinearLayout) findViewById(R.id.llPauseRunning);
        llPauseRunning.setOnClickListener(this);

        llEndRunning = (LinearLayout) findViewById(R.id.llEndRunning);
        llEndRunning.setOnClickListener(this);

        llContinueRunning = (LinearLayout) findViewById(R.id.llContinueRunning);
        llContinueRunning.setOnClickListener(this);

        llEndRunningPanel = (LinearLayout) findViewById(R.id.llEndRunningPanel);

        tvRunningHeart = (TextView) findViewById(R.id.tvRunningHeart);

        times = (TextView) findViewById(R.id.start_walk_times);

        tvDistance = (TextView) findViewById(R.id.tvDistance);
        tvDistanceUnit = (TextView) findViewById(R.id.tvDistanceUnit);
        tvPace = (TextView) findViewById(R.id.tvPace);
        tvPaceUnit = (TextView) findViewById(R.id.tvPaceUnit);
        tvRunningCalories = (TextView) findViewById(R.id.tvRunningCalories);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Switches between the large and small stats panels; bExpand records which one is
            // shown.
            case R.id.ivExpand:
                llBig.setVisibility(bExpand ? View.GONE : View.VISIBLE);
                llSmall.setVisibility(bExpand ? View.VISIBLE : View.GONE);
                ivExpand.setImageResource(bExpand ? R.mipmap.btn_big_nor : R.mipmap.btn_narrow_nor);
                bExpand = !bExpand;
                break;
            case R.id.llContinueRunning:
                bPaused = false;
                llPauseRunning.setVisibility(View.VISIBLE);
                llEndRunningPanel.setVisibility(View.GONE);

                // Restarts the tick only if pause cleared it, so a second tap cannot start two
                // chains.
                if (calcDataThread == null) {
                    calcDataThread = new Thread(scaningBand);
                    calcDataHandler.post(calcDataThread);
                }
                controlSport(STATE_START);
                break;
            case R.id.llEndRunning://end
                // The returned flag is ignored here; only the confirm dialog matters.
                checkState();
                break;
            case R.id.llPauseRunning://pause
                llPauseRunning.setVisibility(View.GONE);
                llEndRunningPanel.setVisibility(View.VISIBLE);
                // Pause stops the clock by removing the pending tick, and bPaused makes later
                // fixes reset lastPt.
                if (calcDataThread != null) {
                    calcDataThread.interrupt();
                    calcDataThread = null;
                }
                calcDataHandler.removeCallbacksAndMessages(null);
                bPaused = true;
                controlSport(STATE_PAUSE);
                break;
        }
    }

    /**
     * Sends the current state, time and distance to the band through MainActivity, then records
     * them as the last sync point for the tick handler's 60 s / 10 m check.
     */
    private void controlSport(int state) {
        MainActivity.startSport(getActivity(), type, state, (int) running_totaltime, running_totaldistance);//控制硬件状态

        timeLastSync = running_totaltime; // 设置上次同步时间
        lastDistance = running_totaldistance; // 设置上次距离
    }

    @Override
    protected void onDestroy() {
        // Teardown order: stop the countdown and tick first so no callback touches views, then
        // stop location updates and the receiver.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        calcDataHandler.removeCallbacks(calcDataThread);
        if (calcDataThread != null) {
            calcDataThread.interrupt();
            calcDataThread = null;
        }
        mLocationClient.stop();
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed during the countdown; afterwards checkState always shows the end
        // dialog, and Back is consumed only while bRunning is true.
        if (keyCode == KeyEvent.KEYCODE_BACK && (iCountdown > -1 || checkState())) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the end-run confirmation and sets running_closed; runs under 120 m get a short-run
     * message and are stored with running_closed 0.
     */
    private boolean checkState() {
        running_closed = 1;

        int iHintText = R.string.action_switch_sport_mode_exit_prompt;
        if (running_totaldistance < 120) {
            iHintText = R.string.gps_short_hint;
            running_closed = 0;
        }

        new AlertDialog.Builder(GpsSportActivity.this).setMessage(iHintText).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                endRunning();
            }
        }).setNegativeButton(R.string.action_cancel, null).show();
        return bRunning;
    }

    private void init() {
        // User id and band address are stored with every history row and passed to controlSport
        // calls.
        uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
        BleDeviceItem btitem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        if (btitem.getBleDeviceAddress() != null)
            macid = btitem.getBleDeviceAddress();

        // 公制 0, 英制 1
        distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
        weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "60"));

        // Unit labels must match the conversions used in the tick handler and
        // onReceiveLocationChange.
        switch (distanceUnit) {
            case 0:
                tvPaceUnit.setText(R.string.running_pace_km);
                tvDistanceUnit.setText(R.string.distance_unit_km);
                tvUnitSmall.setText(R.string.distance_unit_km);
                break;
            case 1:
                tvPaceUnit.setText(R.string.running_pace_mi);
                tvDistanceUnit.setText(R.string.distance_unit_mile);
                tvUnitSmall.setText(R.string.distance_unit_mile);
                break;
        }

        // 设置广播接收者
        IntentFilter filter = new IntentFilter();
        filter.addAction("smartwristband.ACTION_NOTIFY_SPORT_DATA");
        filter.addAction("smartwristband.ACTION_NOTIFY_LOCATION_DATA");
        registerReceiver(receiver, filter);
    }

    /**
     * Writes the final totals to the history row created in doRunning, tells the band the sport
     * ended, opens the detail screen only for runs marked closed, and finishes.
     */
    protected void endRunning() {
        bRunning = false;
        llPauseRunning.setVisibility(View.VISIBLE);
        llEndRunningPanel.setVisibility(View.GONE);
        String stopTime = sdf.format(new Date());
        IBraceletplusSQLiteHelper.updateRunningHistoryGps(running_id, type, running_totaltime, running_totaldistance, running_totalstep, running_totalcalories, running_pace, running_closed, macid, uid, stopTime);
        controlSport(STATE_END);

        if (running_closed == 1) {

            Intent intentDetail = new Intent(GpsSportActivity.this, GpsDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("running_id", running_id);
            bundle.putString("starttime", todayString);
            bundle.putString("stoptime", stopTime);
            bundle.putLong("totaltime", running_totaltime);
            bundle.putLong("totaldistance", running_totaldistance);
            intentDetail.putExtras(bundle);
            startActivity(intentDetail);
        }
        finish();
    }

    /**
     * Starts a session: resets totals, creates a history row keyed by the start time in
     * milliseconds, and starts the one-second tick.
     */
    protected void doRunning() {
        Date startDate = new Date();
        todayString = sdf.format(startDate);

        running_totaltime = 0;
        running_totaldistance = 0;
        llPauseRunning.setVisibility(View.VISIBLE);
        llEndRunningPanel.setVisibility(View.GONE);

        running_totaltime = 0;
        running_totaldistance = 0;
        running_totalstep = 0;
        running_totalcalories = 0;
        running_pace = 0;
        running_closed = 0;

        // The start time in milliseconds becomes the session id that links the key-info row,
        // detail points and the final update.
        running_id = String.valueOf(startDate.getTime());
        IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(iBraceletplusHelper, running_id, todayString, type, running_totaltime, running_totaldistance, running_totalstep, running_totalcalories, running_pace, running_closed, macid, uid);

        if (calcDataThread == null) {
            calcDataThread = new Thread(scaningBand);
        }
        calcDataHandler.post(calcDataThread);
        bRunning = true;
        controlSport(STATE_START);
    }

    /**
     * Every accepted point so far, in Baidu (BD09) and Google (GCJ-02) forms, used to redraw the
     * whole track.
     */
    private ArrayList<LatLng> alBaidu = new ArrayList();
    private ArrayList<com.google.android.gms.maps.model.LatLng> alGoogle = new ArrayList();

    /**
     * Last accepted point in Baidu coordinates; null means the next point starts a new segment
     * without adding distance.
     */
    public LatLng lastPt = null;

    private long lastTimestamp = 0;

    /**
     * Handles one rebroadcast fix: drops it while paused or if it jumps too fast, adds the step
     * distance, saves the point and heart rate, and redraws the track.
     */
    private void onReceiveLocationChange(double lat, double lon, float dirc, double alt, int locType, int satNum, float acc, float speed) {
        this.latitude = lat;
        this.longitude = lon;

        Log.i(TAG, String.format("location baidu sdk [%1$f, %2$f]", this.latitude, this.longitude));

        if (this.latitude == 0 && this.longitude == 0) return;
        if (bPaused) {
            lastPt = null;
            return;
        }

        LatLng ll = new LatLng(lat, lon);
        // GCJ-02坐标转换为百度地图使用的BD09坐标，Google地图直接使用原坐标
        LatLng llBaidu = new CoordinateConverter().from(CoordinateConverter.CoordType.COMMON).coord(ll).convert();

        com.google.android.gms.maps.model.LatLng llGoogle = new com.google.android.gms.maps.model.LatLng(lat, lon);

        long timeStamp = System.currentTimeMillis();

        if (lastPt != null) {
            double distance = DistanceUtil.getDistance(llBaidu, lastPt);
            // Speed filter: 400 m in 1 s gives 400 m/s, so the point is dropped and lastPt and
            // lastTimestamp stay as they were.
            if (distance / ((timeStamp - lastTimestamp) / 1000.0) > 300) return; // 防止太大的跳点
            // Summing in a double before truncation keeps fractions: two 0.6 m steps give 1.2, so
            // 1 m, where truncating each step would give 0.
            running_totaldistance = (int) (distanceSum += distance);

            switch (distanceUnit) {
                case 0:
                    // Metres to kilometres, or in the mile case metres × KM2MILE / 1000.
                    tvDistance.setText(distanceFmt.format(running_totaldistance * 1d / 1000));
                    tvDistanceSmall.setText(distanceFmt.format(running_totaldistance * 1d / 1000));
                    break;
                case 1:
                    tvDistance.setText(distanceFmt.format(running_totaldistance * CommonAttributes.KM2MILE * 1d / 1000));
                    tvDistanceSmall.setText(distanceFmt.format(running_totaldistance * CommonAttributes.KM2MILE * 1d / 1000));
                    break;
            }
        }

        alBaidu.add(llBaidu);
        alGoogle.add(llGoogle);

        IBraceletplusSQLiteHelper.insertRunningHistoryDetailinfo(iBraceletplusHelper, running_id, ll.latitude, ll.longitude, dirc, alt, locType, acc, satNum, speed, macid, uid);
        // Heart rate is only saved alongside a point when the band has reported a positive value.
        if (heart > 0) IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(iBraceletplusHelper, heart, 0f, 2, uid, macid);
        Log.i(TAG, String.format("location %s %s %s", ll.latitude, ll.longitude, heart));

        // Updated only after a point is accepted, so the next step and speed are measured from it.
        lastPt = llBaidu;
        lastTimestamp = timeStamp;

        if (mBaiduMap != null) {
            // The Baidu map is cleared and redrawn in full on each fix: the track and start marker
            // once two points exist, then the current-position marker.
            mBaiduMap.clear();
            if (bRunning && alBaidu.size() >= 2) {
                //绘制折线
                PolylineOptions ooPolyline = new PolylineOptions()
                        .points(alBaidu)
                        .width(pathWidth)
                        .color(getResources().getColor(R.color.main_blue_bg));
                mBaiduMap.addOverlay(ooPolyline);

                mBaiduMap.addOverlay(new MarkerOptions().position(alBaidu.get(0)).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ico_map_strat_point)));//绘制起点Marker
            }

            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(llBaidu));

            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.mipmap.ico_now_positions); //定位标记
            // The anchor centres the icon on the position.
            MarkerOptions option = new MarkerOptions().position(llBaidu).icon(bitmap).anchor(0.5f, 0.5f); // 图标向左偏移50%长度，向上偏移50%宽度
            mBaiduMap.addOverlay(option);
        }

        if (googleMap != null) {
            // Nothing is cleared on the Google map, so each fix adds a new polyline and markers on
            // top of those already drawn.
            if (bRunning && alGoogle.size() >= 2) {
                com.google.android.gms.maps.model.PolylineOptions rectOptions = new com.google.android.gms.maps.model.PolylineOptions()
                        .width(pathWidth)
                        .color(getResources().getColor(R.color.main_blue_bg))
                        .addAll(alGoogle);
                googleMap.addPolyline(rectOptions);
                googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(alGoogle.get(0))
                        .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.mipmap.ico_map_strat_point))); //绘制起点Marker
            }

            // Keeps the camera on the latest fix.
            CameraUpdate center = CameraUpdateFactory.newLatLng(llGoogle);
            googleMap.animateCamera(center);

            googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(llGoogle)
                    .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.mipmap.ico_now_positions))); // 标记图标
        }
    }
}
