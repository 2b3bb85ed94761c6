/*
 * Runs a GPS-tracked workout screen. A Baidu LocationClient listener converts each fix from GCJ-02
 * to WGS-84 where its region rules say so, saves it, and rebroadcasts it inside the app. The
 * receiver passes each fix to onReceiveLocationChange, which filters jitter and jumps, adds
 * distance, writes a detail row and redraws the route on a Google map. A main-thread Handler ticks
 * once per second during an active run, counting seconds and deriving pace and calories from the
 * distance. doRunning(true) must run first: it creates the history row and starts the ticker. A
 * two-second press pauses the run, and endRunning closes the row with the final totals and
 * finishes the activity.
 */
package com.lanratra.ibraceletplus.smartwristband.theme.premier;

import android.animation.TimeInterpolator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.WorkoutItem;
import com.lanratra.ibraceletplus.smartwristband.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband.util.GPSUtil;
import com.lanratra.ibraceletplus.smartwristband.util.PollingUtils;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband.widget.LineChartView;
import com.lanratra.ibraceletplus.smartwristband.widget.LoadingDialog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class RunningGMapActivity extends BleFragmentActivity implements OnMapReadyCallback {

    /**
     * Chart capacity: lineLabels holds MAX_ITEM labels and lineValues holds two series of MAX_ITEM
     * points each.
     */
    private static final int MAX_ITEM = 10;
    private static final int LINE_MIN = 0;
    private static final int LINE_MAX = 5;
    private static final String[] lineLabels = new String[MAX_ITEM];
    private static final float[][] lineValues = new float[2][MAX_ITEM];

    private static LineChartView mLineChart;
    private static ImageButton mPlayBtn;
    private static ImageButton mEnterBtn;
    private static ImageButton mAlphaBtn;
    private static ImageButton mEaseBtn;
    private static ImageButton mOrderBtn;

    /**
     * Fixed seven-element index orders: ascending, centre-outward starting from index 3, and
     * descending.
     */
    private static final int[] beginOrder = {0, 1, 2, 3, 4, 5, 6};
    private static final int[] middleOrder = {3, 2, 4, 1, 5, 0, 6};
    private static final int[] endOrder = {6, 5, 4, 3, 2, 1, 0};
    /**
     * Old and current pairs for overlap factor, order, start position and alpha; mExitEndAction
     * copies each current value into its old counterpart, so after it runs the two sets match.
     */
    private static float mOldOverlapFactor;
    private static int[] mOldOverlapOrder;
    private static float mOldStartX;
    private static float mOldStartY;
    private static int mOldAlpha;
    private static float mCurrOverlapFactor;
    private static int[] mCurrOverlapOrder;
    private static float mCurrStartX;
    private static float mCurrStartY;
    private static int mCurrAlpha;

    private double dCurBatteryProgress;
    /**
     * Accepted route points in arrival order, drawn as one polyline. The list is cleared when a
     * run starts and after every fix that arrives while no run is active.
     */
    private ArrayList<LatLng> pts;                    //轨迹点
    private TextView times;
    private TextView tvDistance;
    private TextView tvDistanceUnit;
    private TextView tvGpsSignal;
    private TextView tvPace;
    private TextView tvPaceUnit;
    private TextView tvRunningCalories;
    private float density;
    private int pathWidth;
    private int index = 0;
    private int lastSavingSteps = 0;
    // 表示主界面步数，用来计算与表示子界面的分段步数（非总步数）
    private int stpesstart = 0;
    /**
     * True until the first step broadcast is handled; that first message only resets the baseline
     * and shows lastSavingSteps instead of computing a step total.
     */
    private boolean firstStepCount = true;
    protected int steps;
    private int sport_mode;
    private TextView tvStartRunning;
    private LinearLayout llStartRunning;
    private ImageView ivPauseRunningAnim;
    private LinearLayout llEndRunning;
    private LinearLayout llEndRunningPanel;
    private LinearLayout llContinueRunning;
    private RelativeLayout mLineTooltip;
    private TextView tvSportCountTitle;
    private TextView tvSportCount;
    private TextView tvSportPlay;
    private TextView tvSportType;
    private TextView tvSportMoves;
    private TextView tvSportSpeed;
    private TextView tvSportSpeedTitle;
    private TextView tvSportBenefit;
    private ImageView ivSportMode;
    private AnimationDrawable animationDrawable;
    private Paint mLineGridPaint;
    private Thread calcDataThread;
    private Handler mHandler;

    private float distance = 0f;            //路程
    private float heat = 0;                    //热量
    /**
     * Tracks whether the sport mode is on. A switch-success broadcast with this true stops the
     * ticker; with it false, the broadcast starts the ticker. The value then flips. doRunning's
     * parameter of the same name shadows it.
     */
    private boolean bStart = false;            //是否开始计时
    /**
     * The per-second tick increments the time and refreshes pace only while this is true; it
     * starts true.
     */
    private boolean flag = true;

    /**
     * Set true only at the end of doRunning(true) and false in endRunning. It gates the back-key
     * confirmation, the polling in onPause and onResume, and the long-press pause.
     */
    protected boolean bRunning = false;
    /**
     * Set by the long press and cleared by continue. While it is set, location fixes are dropped
     * and lastPt is reset.
     */
    private boolean bPaused = false;
    private MapFragment gmapView;
    private int athletics_type;
    private GoogleMap mGoogleMap;
    protected String macid;                    //蓝牙地址
    protected String uid;                    //用户id
    /**
     * 0 selects kilometres and 1 selects miles. init reads it once from stored running data, with
     * "0" as the default.
     */
    private Integer distanceUnit;
    // running history
    private Float weight;
    /**
     * Start time in epoch milliseconds as text; it keys both the history row and every detail row
     * written during the run.
     */
    private String running_id = "";                    //运动id
    /**
     * Totals written to the history row: elapsed seconds, steps, whole metres, calories, and pace
     * in seconds per kilometre.
     */
    private long running_totaltime;                            //运动《总时间|总步数|总距离|总热量|速度》
    private int running_totalstep;
    private int running_totaldistance;
    private double distanceSum; // distance before it is cut to whole metres
    private int running_totalcalories;
    private int running_pace;
    /**
     * 0 while the history row is open; endRunning writes 1.
     */
    private int running_closed;                        //是否已经结束
    /**
     * All three patterns group thousands and keep two decimals, so 1234.5 formats as "1,234.50" in
     * an English locale.
     */
    DecimalFormat radiusFmt = new DecimalFormat(",##0.00");
    DecimalFormat distanceFmt = new DecimalFormat(",##0.00");
    DecimalFormat caloriesFmt = new DecimalFormat(",##0.00");

    private Queue<WorkoutItem> queueWorkoutItem = new LinkedList<WorkoutItem>();
    protected int lastCount = 0;
    /**
     * Holds the pending pause runnable posted on touch down. Removing it on touch up cancels any
     * press shorter than two seconds.
     */
    private Handler longPressHandle;
    private Runnable mLongPressRunnable;
    /**
     * Set on the first ACTION_DOWN and cleared on ACTION_UP, so a repeated down event does not
     * post a second pause timer or restart the animation.
     */
    protected boolean hitTestLongPress = false;
    /**
     * Set when the pause runnable fires. It makes the following ACTION_UP return true, so the
     * press is not also handled as a click.
     */
    protected boolean isLongPress = false;
    private String TAG = "RunningGMapActivity";
    /**
     * Created by startExcercise; the switch-mode success and error broadcasts act only while this
     * is non-null.
     */
    private LoadingDialog operatingDialog;

    private final View.OnClickListener lineClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };
    /**
     * Entry uses a decelerating curve with factor 1.5, and exit uses a plain accelerating curve.
     */
    private final TimeInterpolator enterInterpolator = new DecelerateInterpolator(1.5f);
    private final TimeInterpolator exitInterpolator = new AccelerateInterpolator();
    private final Runnable mEnterEndAction = new Runnable() {
        @Override
        public void run() {


        }
    };

    /**
     * Waits 500 ms on mHandler, then makes every old overlap value equal to its current value.
     */
    private final Runnable mExitEndAction = new Runnable() {

        @Override
        public void run() {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mOldOverlapFactor = mCurrOverlapFactor;
                    mOldOverlapOrder = mCurrOverlapOrder;
                    mOldStartX = mCurrStartX;
                    mOldStartY = mCurrStartY;
                    mOldAlpha = mCurrAlpha;
                }
            }, 500);


        }
    };

    /**
     * Reads the workout type and the start coordinates from the launching intent's extras, which
     * must be present; missing keys read as 0. The window feature is requested before
     * setContentView, as Android requires. Receiver callbacks run on the main thread only after
     * onCreate returns, so mLocationClient is already assigned when the state broadcast uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        //运动类型
        athletics_type = extras.getInt("type");
        latitude = extras.getDouble("latitude");
        longitude = extras.getDouble("longitude");
        density = getResources().getDisplayMetrics().density;
        // Four density-independent pixels; on a screen with density 2.0 this gives an 8 px route
        // line.
        pathWidth = (int) (density * 4); //线宽
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        bStopService = false;
        setContentView(R.layout.activity_running_gmap);
        initText();
        init();

        // The client is built after init; InitLocationBaidu only configures it, and starting it is
        // left to the location-state broadcast handling.
        mLocationClient = new LocationClient(getApplicationContext());     //声明LocationClient类
        mMyLocationListener = new MyLocationListener();
        mLocationClient.registerLocationListener(mMyLocationListener);    //注册监听函数
        InitLocationBaidu();
    }

    /**
     * Binds the coordinate debug text views. The button toggles isswitch, which decides whether
     * fixes in the matched region are converted to WGS-84, and relabels itself on each tap.
     */
    private void initText() {
        city_text = (TextView) findViewById(R.id.city_text);
        latLon02_text = (TextView) findViewById(R.id.latLon02_text);
        latLon84_text = (TextView) findViewById(R.id.latLon84_text);
        LocationWhere_text = (TextView) findViewById(R.id.LocationWhere_text);
        CoorType_text = (TextView) findViewById(R.id.CoorType_text);
        switch_text = (Button) findViewById(R.id.switch_text);
        switch_text.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isswitch) {
                    isswitch = false;
                    switch_text.setText("坐标转换");
                } else {
                    isswitch = true;
                    switch_text.setText("取消坐标转换");
                }
            }
        });
    }

    /**
     * Requests high-accuracy fixes with GPS enabled, every 2000 ms, in GCJ-02 coordinates, with
     * address data included. The listener needs that address data to derive adressID.
     */
    private void InitLocationBaidu() {
        option = new LocationClientOption();
        option.setOpenGps(true);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("gcj02");
        int span = 2000;
        option.setScanSpan(span);
        option.setIsNeedAddress(true);
        option.setIgnoreKillProcess(true);
        mLocationClient.setLocOption(option);
    }

    /**
     * Stops the tick by removing its pending post and stops location updates. If a run is still
     * active, it also cancels the polling started in onPause. Finally it unregisters the receiver
     * registered in init.
     */
    @Override
    protected void onDestroy() {
        calcDataHandler.removeCallbacks(calcDataThread);
        if (calcDataThread != null) {
            calcDataThread.interrupt();
            calcDataThread = null;
        }

        mLocationClient.stop();
        startLocation(false);
        if (bRunning) {
            PollingUtils.stopPollingService(this, BluetoothLeService.class, "smartwristband.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");
        }

        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Pairs with onPause: during an active run, it cancels the location-update polling that
     * onPause started.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (bRunning) {
            System.out.println("Stop polling service...");
            PollingUtils.stopPollingService(this, BluetoothLeService.class, "smartwristband.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");
        }
    }

    /**
     * During an active run, starts polling BluetoothLeService with the request-location-update
     * action at interval 2 while the screen is not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (bRunning) {
            System.out.println("Start polling service...");
            PollingUtils.startPollingService(this, 2, BluetoothLeService.class, "smartwristband.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");
        }
    }

    /**
     * When checkState reports an active run, the back key is neither consumed nor passed to super.
     * The activity stays open and the confirmation dialog decides. Otherwise default back handling
     * closes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (checkState())
                return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Picks the prompt by athletics_type: 7 uses the bicycle prompt, while 6 and every other value
     * use the running prompt. Only during a run does it show a dialog whose OK ends the run; it
     * returns bRunning either way.
     */
    private boolean checkState() {
        int msgId = R.string.exit_running_prompt;
        switch (athletics_type) {
            case 6:
                msgId = R.string.exit_running_prompt;
                break;

            case 7:
                msgId = R.string.exit_bicycle_prompt;
                break;

            default:
                break;
        }
        if (bRunning) {
            new AlertDialog.Builder(this).setTitle(R.string.app_info).setMessage(msgId)
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            endRunning();
                        }
                    }).setNegativeButton(R.string.action_cancel, null).show();
        }

        return bRunning;
    }

    /**
     * Loads the unit and weight settings and binds the views. It wires the start, long-press
     * pause, continue and end controls, sets up the map, and prompts when GPS is off. It registers
     * the receiver last. Integer.valueOf and Float.valueOf throw NumberFormatException if a stored
     * setting is not numeric.
     */
    private void init() {
        distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
        weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "60"));
        pts = new ArrayList<LatLng>();
        times = (TextView) findViewById(R.id.start_walk_times);
        tvDistance = (TextView) findViewById(R.id.tvDistance);
        tvDistanceUnit = (TextView) findViewById(R.id.tvDistanceUnit);
        tvGpsSignal = (TextView) findViewById(R.id.tvGpsSignal);
        tvGpsSignal.setText(String.format(getResources().getString(R.string.running_gps_signal_fmt), getResources().getString(R.string.running_gps_signal_unknown)));
        tvPace = (TextView) findViewById(R.id.tvPace);
        tvPaceUnit = (TextView) findViewById(R.id.tvPaceUnit);
        tvRunningCalories = (TextView) findViewById(R.id.tvRunningCalories);

        // A unit value other than 0 or 1 leaves the unit labels as the layout defines them; pace
        // and distance text then also stay unchanged.
        switch (distanceUnit) {
            case 0: {
                tvPaceUnit.setText(R.string.running_pace_km);
                tvDistanceUnit.setText(R.string.distance_unit_km);
            }
            break;
            case 1: {
                tvPaceUnit.setText(R.string.running_pace_mi);
                tvDistanceUnit.setText(R.string.distance_unit_mile);
            }
            break;

            default:
                break;
        }

        LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        longPressHandle = new Handler();
        // Runs two seconds after a press during a run. It marks the press as long, pauses, swaps
        // the pause button for the end/continue panel, and removes the tick's queued posts. The
        // Thread object is only ever posted to calcDataHandler, never started, so removing the
        // posts is what stops the count.
        mLongPressRunnable = new Runnable() {
            @Override
            public void run() {
                isLongPress = true;
                bPaused = true;
                llStartRunning.setVisibility(View.GONE);
                llEndRunningPanel.setVisibility(View.VISIBLE);

                if (calcDataThread != null) {
                    calcDataThread.interrupt();
                    calcDataThread = null;
                }
                calcDataHandler.removeCallbacksAndMessages(null);
                ivPauseRunningAnim.clearAnimation();
                ivPauseRunningAnim.setVisibility(View.INVISIBLE);
            }
        };
        ivPauseRunningAnim = (ImageView) findViewById(R.id.ivPauseRunningAnim);
        tvStartRunning = (TextView) findViewById(R.id.tvStartRunning);
        llStartRunning = (LinearLayout) findViewById(R.id.llPauseRunning);
        // A short tap only starts a run; during a run, taps do nothing and pausing needs the
        // two-second press.
        llStartRunning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!bRunning)
                    doRunning(true);
            }
        });
        // Returns false except on the up event that ends a long press, so ordinary taps still
        // reach the click listener above.
        llStartRunning.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!hitTestLongPress) {
                            if (bRunning) {
                                // The two-second delay matches the 2000 ms rotation, so the ring
                                // completes its first turn as the pause fires.
                                longPressHandle.postDelayed(mLongPressRunnable, 2000);

                                ivPauseRunningAnim.setVisibility(View.VISIBLE);
                                RotateAnimation rotateAnimation = new RotateAnimation(
                                        0,
                                        360,
                                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                                rotateAnimation.setInterpolator(new LinearInterpolator());
                                // A repeat count of 1 plays the turn twice; fill-after keeps the
                                // last frame until clearAnimation runs on release.
                                rotateAnimation.setRepeatCount(1);
                                rotateAnimation.setFillAfter(true);
                                rotateAnimation.setDuration(2000);
                                ivPauseRunningAnim.startAnimation(rotateAnimation);

                            }
                        }
                        hitTestLongPress = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        hitTestLongPress = false;
                        ivPauseRunningAnim.clearAnimation();
                        longPressHandle.removeCallbacks(mLongPressRunnable);
                        ivPauseRunningAnim.setVisibility(View.INVISIBLE);
                        // Returning true consumes the up event, so the view does not perform a
                        // click after a completed long press and start logic is skipped.
                        if (isLongPress) {
                            return true;
                        } else {
                            isLongPress = false;
                        }
                        break;
                    default:
                        break;
                }

                return false;
            }
        });
        llEndRunningPanel = (LinearLayout) findViewById(R.id.llEndRunningPanel);
        llEndRunning = (LinearLayout) findViewById(R.id.llEndRunning);
        llEndRunning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endRunning();
            }
        });
        llContinueRunning = (LinearLayout) findViewById(R.id.llContinueRunning);
        // Clears the pause and restarts the tick only if it was stopped. running_totaltime is not
        // reset, so elapsed time continues from where the pause froze it. The new Thread wrapper
        // is posted, not started; its run() delegates to scaningBand.
        llContinueRunning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bPaused = false;
                llStartRunning.setVisibility(View.VISIBLE);
                llEndRunningPanel.setVisibility(View.GONE);

                if (calcDataThread == null) {
                    calcDataThread = new Thread(scaningBand);
                    calcDataHandler.post(calcDataThread);
                }
            }
        });
        // The first callback stores the map and places the camera at zoom 16 on the intent's
        // coordinates. The class's own onMapReady is registered too. Until the map arrives, fixes
        // that would begin a track are dropped in onReceiveLocationChange.
        gmapView = (MapFragment) getFragmentManager().findFragmentById(
                R.id.gmapView);
        gmapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
                        new LatLng(latitude, longitude),
                        16f);
                mGoogleMap = googleMap;
                mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
                mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
                mGoogleMap.moveCamera(cu);
            }
        });
        gmapView.getMapAsync(this);

        // 判断GPS模块是否开启，如果没有则提示开启
        if (!GPSUtil.isOPen(this, LocationManager.GPS_PROVIDER)) {
            // Shown when the GPS provider is off; cancel just closes the dialog, and fixes then
            // depend on other location sources.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_access_gps_title)
                    .setMessage(R.string.app_access_gps_message)
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 跳转到手机设置界面
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Tries the location settings screen first. If no activity handles
                            // that action, it falls back to the general settings screen; a second
                            // failure is ignored.
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                intent.setAction(android.provider.Settings.ACTION_SETTINGS);
                                try {
                                    startActivity(intent);
                                } catch (Exception ee) {
                                }
                            }
                        }

                    })
                    .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();

        }

        startLocation(true);

        // Covers every action the receiver below handles: sport-mode switch results, step counts,
        // fixes from MyLocationListener, and location-client start/stop requests.
        IntentFilter filter = new IntentFilter();
        filter.addAction("smartwristband.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS");
        filter.addAction("smartwristband.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR");
        filter.addAction("smartwristband.ACTION_NOTIFY_SPORT_DATA");
        filter.addAction("smartwristband.ACTION_NOTIFY_LOCATION_DATA");
        filter.addAction("smartwristband.ACTION_NOTIFY_LOCATIONCLIENT_STATE");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // cannot reach it. The location broadcast from MyLocationListener is limited to this
        // package.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Marks the run over, restores the start button and logs the end. It writes the final totals
     * and running_closed = 1 into the row keyed by running_id, then finishes. It is reached from
     * the back-confirmation dialog and the end button, both shown only during a run, so doRunning
     * has already set running_id.
     */
    protected void endRunning() {
        bRunning = false;
        llStartRunning.setVisibility(View.VISIBLE);
        llEndRunningPanel.setVisibility(View.GONE);

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startTime = df.format(new Date());

        llStartRunning.setBackgroundResource(R.drawable.btn_running_bg_small);
        tvStartRunning.setText(R.string.running_start);

        SysUtils.writeTxtToFile(
                "\n============================ end gps running   ============================\n",
                "/smartwristband/logs/", "gps_running.log");
        String startMessage = String.format("start running at time: [%1$s]", startTime);
        Log.i("doRunning", startMessage);
        SysUtils.writeTxtToFile(startMessage, "/smartwristband/logs/", "gps_running.log");

        running_closed = 1;
        IBraceletplusSQLiteHelper.updateRunningHistoryKeyinfo(iBraceletplusHelper, running_id, athletics_type, running_totaltime, running_totaldistance, running_totalstep, running_totalcalories, running_pace, running_closed, macid, uid);

        finish();
    }

    /**
     * With true, zeroes the totals and route, gives the button its pause look, and inserts an open
     * history row. It starts the per-second tick if none is scheduled and sets bRunning last. A
     * false argument does nothing.
     */
    protected void doRunning(boolean bStart) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date nowDate = new Date();
        String startTime = df.format(nowDate);
        if (bStart) {
            running_totaltime = 0;
            running_totaldistance = 0;
            distanceSum = 0;
            pts.clear();
            llStartRunning.setVisibility(View.VISIBLE);
            llEndRunningPanel.setVisibility(View.GONE);

            llStartRunning.setBackgroundResource(R.drawable.btn_running_bg_small_grey);
            tvStartRunning.setText(R.string.running_pause);

            SysUtils.writeTxtToFile(
                    "\n============================ start gps running ============================\n",
                    "/smartwristband/logs/", "gps_running.log");
            String startMessage = String.format("start running at time: [%1$s]", startTime);
            Log.i("doRunning", startMessage);
            SysUtils.writeTxtToFile(startMessage, "/smartwristband/logs/", "gps_running.log");

            // 开始运动历史记录

            running_totaltime = 0;
            running_totaldistance = 0;
            running_totalstep = 0;
            running_totalcalories = 0;
            running_pace = 0;
            running_closed = 0;

            uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");

            // Stays empty unless a stored device address exists, so the history row always gets a
            // non-null macid.
            macid = "";
            BleDeviceItem mBleDeviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
            if (mBleDeviceInfo.getBleDeviceAddress() != null) {
                macid = mBleDeviceInfo.getBleDeviceAddress();
            }
            // The same Date supplies both the row id in epoch milliseconds and the formatted start
            // time stored with it.
            running_id = String.valueOf(nowDate.getTime());
            IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(iBraceletplusHelper, running_id, startTime, athletics_type, running_totaltime, running_totaldistance, running_totalstep, running_totalcalories, running_pace, running_closed, macid, uid);

            // The null check keeps a second scheduling chain from being posted, which would double
            // the tick rate.
            if (calcDataThread == null) {
                calcDataThread = new Thread(scaningBand);
                calcDataHandler.post(calcDataThread);
            }
            bRunning = bStart;
        }
    }

    /**
     * Calls MainActivity.startSport with 1 to start or 0 to stop the given sport mode. It then
     * shows a loading dialog that touching outside cannot dismiss; the receiver dismisses it on
     * the success or error broadcast.
     */
    protected void startExcercise(int sportMode, boolean isStart) {
        MainActivity.startSport(getActivity(), sportMode, isStart ? 1 : 0);

        operatingDialog = new LoadingDialog(this);
        operatingDialog.setTips(getResources().getString(R.string.action_switch_sport_mode_prepaire));
        operatingDialog.setCanceledOnTouchOutside(false);
        operatingDialog.show();
    }

    /**
     * Main-thread handler for two message kinds: what 1 is the one-second tick from scaningBand,
     * and what 2 carries a step count from the sport-data broadcast.
     */
    private Handler calcDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (flag) {
                    // One increment per tick, so running_totaltime counts seconds of active,
                    // unpaused time since doRunning zeroed it.
                    running_totaltime++;
                    times.setText(DateUtil.getTime(running_totaltime));

                    // 配速
                    if (running_totaldistance > 30 && running_totaltime > 10) {
                        // Pace waits for more than 30 m and more than 10 s. Both operands are
                        // integral, so the division truncates to whole seconds per kilometre: 600
                        // s over 2000 m gives 300, shown as 05'00".
                        running_pace = (int) (running_totaltime * 1000 / running_totaldistance);
                        switch (distanceUnit) {
                            case 0: {
                                double avgspeed = running_totaltime * 1000 / running_totaldistance;

                                if (avgspeed < 3600) {
                                    tvPace.setText(String.format("%1$02d'%2$02d\"", (int) (avgspeed / 60), (int) (avgspeed % 60)));
                                } else {
                                    // At an hour or more per unit the hours are shown as well:
                                    // 3900 becomes 01H 05'00".
                                    tvPace.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (avgspeed / 3600), (int) (avgspeed % 3600 / 60), (int) (avgspeed % 60)));
                                }
                            }
                            break;
                            case 1: {
                                // Scales the distance by KM2MILE before dividing, giving the mile
                                // pace for display; running_pace, which is stored, stays per
                                // kilometre.
                                double avgspeed = running_totaltime * 1000 / (running_totaldistance * CommonAttributes.KM2MILE);

                                if (avgspeed < 3600) {
                                    tvPace.setText(String.format("%1$02d'%2$02d\"", (int) (avgspeed / 60), (int) (avgspeed % 60)));
                                } else {
                                    tvPace.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (avgspeed / 3600), (int) (avgspeed % 3600 / 60), (int) (avgspeed % 60)));
                                }
                            }
                            break;

                            default:
                                break;
                        }
                        // Calories are distance in kilometres times weight times
                        // RUNNINGCALORIEQUOTE. The label keeps two decimals, while the stored
                        // total is truncated to an int. Both refresh only together with pace,
                        // after 30 m and 10 s.
                        double runningDistance = running_totaldistance;
                        double runningWeight = weight.floatValue();
                        tvRunningCalories.setText(caloriesFmt.format(runningDistance / 1000.0 * runningWeight * CommonAttributes.RUNNINGCALORIEQUOTE / 1.0));
                        running_totalcalories = (int) (runningDistance / 1000.0 * runningWeight * CommonAttributes.RUNNINGCALORIEQUOTE);
                    }
                }
            } else if (msg.what == 2) {
                // Step message from the sport-data broadcast; obj holds the raw count boxed as an
                // Integer.
                int sportCount = (Integer) msg.obj;

                // The first count only resets the baselines and shows lastSavingSteps. Later
                // counts give steps = sportCount - stpesstart + lastSavingSteps, for example 150 -
                // 0 + 0 = 150 with the baselines as set here.
                if (firstStepCount) {
                    firstStepCount = false;
                    stpesstart = 0;
                    lastCount = 0;
                    if (tvSportCount != null)
                        tvSportCount.setText(String.valueOf(lastSavingSteps));
                } else {
                    steps = sportCount - stpesstart + lastSavingSteps;
                    DecimalFormat df = new DecimalFormat(",###");

                    // Modes 1 to 3 show elapsed seconds in the count view, and modes 4 and 5 show
                    // a distance derived from steps. Any other mode leaves the view unchanged.
                    switch (sport_mode) {
                        case 1:
                        case 2:
                        case 3:
                            if (tvSportCount != null)
                                tvSportCount.setText(String.valueOf(running_totaltime));
                            break;

                        case 4:
                        case 5:
                            String unit = "";
                            String distspeed = "";

                            float distance = calcDistance(steps);
                            // The unit is re-read from storage on every count, unlike
                            // distanceUnit, which init reads once.
                            int unitType = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));

                            switch (unitType) {
                                case 0: {
                                    // For the kilometre setting, distances under 1000 show as
                                    // whole metres, such as 850 m. Otherwise they show as
                                    // kilometres with three decimals, so 1234 becomes 1.234 km.
                                    if (distance < 1000) {
                                        unit = getResources().getString(R.string.distance_unit_m);
                                        df.applyPattern(",##0");
                                        distspeed = df.format(distance);
                                    } else {
                                        unit = getResources().getString(R.string.distance_unit_km);
                                        df.applyPattern(",##0.000");
                                        distspeed = df.format(distance / 1000.0);
                                    }
                                }
                                break;

                                // Formats the same distance / 1000 value as the kilometre branch,
                                // with three decimals, under the mile label.
                                case 1: {
                                    unit = getResources().getString(R.string.distance_unit_mile);
                                    df.applyPattern(",##0.000");
                                    distspeed = df.format(distance / 1000.0);
                                }
                                break;

                                default:
                                    break;
                            }

                            if (tvSportCount != null)
                                tvSportCount.setText(distspeed + " " + unit);
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * Each run sends one tick message and re-posts calcDataThread a second later, so the chain
     * repeats until its pending post is removed. Each delay starts after the previous run, so
     * ticks can take slightly more than one second.
     */
    Runnable scaningBand = new Runnable() {

        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            calcDataHandler.sendMessage(msg);
            calcDataHandler.postDelayed(calcDataThread, 1000L);
        }
    };

    /**
     * True by default, so fixes in the matched region are converted to WGS-84 unless the debug
     * button turns this off.
     */
    private boolean isswitch = true;
    /**
     * Dispatches on the action string; every handled action is listed in the filter registered in
     * init.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Acts only while a switch dialog is pending. If bStart is true, the tick stops and
            // the button shows start. Otherwise the tick restarts when absent and the frame
            // animation runs. bStart then flips.
            if (action.equals("smartwristband.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS")) {
                if (operatingDialog != null) {
                    operatingDialog.hide();
                    operatingDialog.dismiss();

                    if (bStart) {
                        if (calcDataThread != null) {
                            calcDataThread.interrupt();
                            calcDataThread = null;
                        }
                        calcDataHandler.removeCallbacksAndMessages(null);

                        tvSportPlay.setBackgroundResource(R.drawable.sport_start);
                        tvSportPlay.setText(R.string.sport_start);
                        animationDrawable.stop();
                    } else {
                        if (calcDataThread == null) {
                            calcDataThread = new Thread(scaningBand);
                            calcDataHandler.post(calcDataThread);
                        }

                        tvSportPlay.setBackgroundResource(R.drawable.sport_stop);
                        tvSportPlay.setText(R.string.sport_stop);
                        animationDrawable.start();
                    }
                    bStart = !bStart;
                }
            } else if (action.equals("smartwristband.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR")) {
                // Acts only while a switch dialog is pending. OK retries with sport_mode and start
                // = true, which opens a new loading dialog for the next result.
                if (operatingDialog != null) {
                    operatingDialog.hide();
                    operatingDialog.dismiss();
                    new AlertDialog.Builder(RunningGMapActivity.this).setTitle(R.string.app_info)
                            .setMessage(getResources().getString(R.string.action_switch_sport_mode_error))
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    tvSportPlay.setBackgroundResource(R.drawable.sport_stop);
                                    startExcercise(sport_mode, true);
                                }
                            }).show();
                }
            } else if (action.equals("smartwristband.ACTION_NOTIFY_SPORT_DATA")) {
                intent.getIntExtra("sportMode", 0);
                // The count goes to the handler as message 2, so the step display updates through
                // the same handler as the tick.
                int count = intent.getIntExtra("sportCount", 0);

                Message msg = Message.obtain();
                msg.obj = count;
                msg.what = 2;
                calcDataHandler.sendMessage(msg);
            } else if (action.equals("smartwristband.ACTION_NOTIFY_LOCATION_DATA")) {
                //接收GPS返回坐标
                double latitude = intent.getDoubleExtra("latitude", 0.);
                double longitude = intent.getDoubleExtra("longitude", 0.);
                float direction = intent.getFloatExtra("direction", 0.f);
                double altitude = intent.getDoubleExtra("altitude", 0.);
                int locType = intent.getIntExtra("locType", 0);
                int satelliteNumber = intent.getIntExtra("satelliteNumber", 0);
                float radius = intent.getFloatExtra("radius", 0.f);
                float speed = intent.getFloatExtra("speed", 0.f);
                // Extras missing from the intent read as zero; a zero latitude and longitude is
                // then ignored apart from the signal label.
                onReceiveLocationChange(latitude, longitude, direction, altitude, locType, satelliteNumber, radius, speed);
            } else if (action.equals("smartwristband.ACTION_NOTIFY_LOCATIONCLIENT_STATE")) {
                Bundle bundle = intent.getExtras();
                String locObj = bundle.getString("type");
                boolean locState = bundle.getBoolean("start");
                // startLocation starts or stops the client unconditionally. requestLocationUpdate
                // checks for null and changes the client only when its state differs.
                if ("startLocation".equals(locObj)) {
                    if (locState) {
                        mLocationClient.start();
                    } else {
                        mLocationClient.stop();
                    }
                } else if ("requestLocationUpdate".equals(locObj)) {
                    if (locState) {
                        if (mLocationClient != null && !mLocationClient.isStarted()) {
                            mLocationClient.start();
                        }
                    } else {
                        if (mLocationClient != null && mLocationClient.isStarted()) {
                            mLocationClient.stop();
                        }
                    }

                }
            }
        }
    };

    /**
     * Last received coordinates: first from the launching intent for the initial camera, then
     * replaced by each fix, including rejected ones.
     */
    public double latitude = 0;
    public double longitude = 0;

    public LocationClient mLocationClient;
    private TextView city_text;

    private TextView latLon84_text;
    private TextView latLon02_text;
    private TextView LocationWhere_text;
    private TextView CoorType_text;
    private Button switch_text;
    private LocationClientOption option;
    public MyLocationListener mMyLocationListener;
    /**
     * Province or city code from the last fix that carried an address. It starts empty, so the
     * region match fails until an address arrives.
     */
    private String adressID = "";

    /**
     * Grades the signal by accuracy radius and drops (0,0) fixes and paused fixes. It tests each
     * new point against the last accepted one, then stores, draws and centres on it.
     */
    private void onReceiveLocationChange(double latitude, double longitude, float direction, double altitude, int locType, int satelliteNumber, float radius, float speed) {
        this.latitude = latitude;
        this.longitude = longitude;
        // Thresholds by radius: 20 shows strong, 40 medium, and 60 weak.
        if (radius < 30) {
            tvGpsSignal.setText(String.format(getResources().getString(R.string.running_gps_signal_fmt), getResources().getString(R.string.running_gps_signal_strong)));
        } else if (radius < 50) {
            tvGpsSignal.setText(String.format(getResources().getString(R.string.running_gps_signal_fmt), getResources().getString(R.string.running_gps_signal_medium)));
        } else {
            tvGpsSignal.setText(String.format(getResources().getString(R.string.running_gps_signal_fmt), getResources().getString(R.string.running_gps_signal_weak)));
        }

        Log.i(TAG, String.format("location baidu sdk [%1$f, %2$f]", this.latitude, this.longitude));

        // A fix at exactly (0,0) counts as no fix; only the signal label and stored coordinates
        // change.
        if (this.latitude == 0.f && this.longitude == 0.f)
            return;

        // Clearing lastPt while paused makes the first fix after continuing start a new segment,
        // so the distance covered during the pause is not added.
        if (bPaused) {
            lastPt = null;
            return;
        }

        LatLng pt = new LatLng(latitude, longitude);

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date nowDate = new Date();
        String startTime = df.format(nowDate);
        String message = String
                .format("receive gps at time: [%1$s], [%2$f, %3$f, %4$d, %5$f, %6$d, %7$f]",
                        startTime, pt.longitude, pt.latitude, locType,
                        radius, satelliteNumber, speed);
        Log.i(TAG, message);
        SysUtils.writeTxtToFile(message, "/smartwristband/logs/",
                "gps_running.log");

        long currentTimestamp = Calendar.getInstance().getTimeInMillis();
        com.baidu.mapapi.model.LatLng thisPoint = new com.baidu.mapapi.model.LatLng(this.latitude, this.longitude);
        // With a previous point, the new one must pass both filters to be kept. lastPt and
        // lastTimestamp move only on accepted points, so each test measures from the last kept
        // fix.
        if (lastPt != null) {
            double distance = DistanceUtil.getDistance(thisPoint, new com.baidu.mapapi.model.LatLng(lastPt.latitude, lastPt.longitude));
            // Jump test examples: 40 m after 10 s is 4 m/s and is kept, while 1000 m after 2 s is
            // 500 m/s and is dropped. The offset is truncated to whole seconds; when it is 0, the
            // double division gives infinity and the point is dropped.
            long timeOffset = (currentTimestamp - lastTimestamp) / 1000;

            // 移动距离过小，忽略该点
            if (distance < 5.0f) {
                return;
            }

            // 速度异常（跳点），忽略该点
            if ((distance / (double) timeOffset) > 300.0f) {
                return;
            }

            // The distance is summed as a double and the int total takes its whole metres.
            running_totaldistance = (int) (distanceSum += distance);

            // Summing in a double matters here: steps of 7.6 m and 8.7 m give 16.3 m and a total
            // of 16, where adding truncated ints would give 15. The label shows kilometres or
            // miles with two decimals.
            switch (distanceUnit) {
                case 0: {
                    tvDistance.setText(distanceFmt.format(running_totaldistance * 1.0 / 1000.0));
                }
                break;
                case 1: {
                    tvDistance.setText(distanceFmt.format(running_totaldistance * CommonAttributes.KM2MILE * 1.0 / 1000.0));
                }
                break;

                default:
                    break;
            }
        } else {
            // A fix with no previous point may start the track. It is dropped until the map is
            // ready, so the track cannot begin before then.
            if (mGoogleMap == null) {
                return;
            }
            // A radius of 50 or more only moves the marker and camera, so a track starts only from
            // a fix with radius under 50.
            if (radius >= 50.0f) {
                mGoogleMap.clear();

                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(pt, 16f);
                mGoogleMap.moveCamera(cu);

                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.running_geo);
                MarkerOptions markerOptions = new MarkerOptions().position(pt).icon(icon);
                mGoogleMap.addMarker(markerOptions);
                return;
            }
        }

        // Every accepted fix is stored under the current running_id. The map is then cleared and
        // redrawn from the full point list, leaving one line and one marker.
        IBraceletplusSQLiteHelper.insertRunningHistoryDetailinfo(iBraceletplusHelper, running_id,
                pt.latitude, pt.longitude, direction, altitude, locType, radius, satelliteNumber, speed,
                macid, uid);

        pts.add(pt);              //轨迹点集合

        mGoogleMap.clear();
        // A line needs at least two points; above 20000 points the line is no longer drawn and
        // only the marker remains.
        if (pts.size() >= 2 && pts.size() <= 20000) {
            PolylineOptions polyline = new PolylineOptions().addAll(pts).color(getResources().getColor(R.color.map_route_color)).width(pathWidth);                  //启动路线绘制，和当前标记添加
            mGoogleMap.addPolyline(polyline);
        }
        lastPt = pt;

        lastTimestamp = currentTimestamp;

        Log.i(TAG, String.format("accept location baidu sdk [%1$f, %2$f]", this.latitude, this.longitude));

        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(pt, 16f);
        mGoogleMap.moveCamera(cu);

        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.running_geo);
        MarkerOptions markerOptions = new MarkerOptions().position(pt).icon(icon);
        mGoogleMap.addMarker(markerOptions);

        // Before start and after end, each fix only moves the marker. The list and lastPt are
        // reset, so no distance accumulates and every fix is treated as a first point.
        if (!bRunning) {
            pts.clear();
            lastPt = null;
        }
    }

    /**
     * Receives Baidu fixes at the two-second span set in InitLocationBaidu, logs them and fills
     * the debug views. It converts GCJ-02 to WGS-84 when its rules say so and saves the result as
     * the last known position. It then rebroadcasts the fix within this package, where the
     * receiver passes it to onReceiveLocationChange.
     */
    class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            double baiduLat = location.getLatitude();// 纬度
            double baiduLon = location.getLongitude();// 经度

            final String msg = "latitude =" + baiduLat + "longitude=" + baiduLon + "  getAddrStr" + location.getAddrStr() + "  getCity" + location.getCity() + "  getCityCode" + location.getCityCode()
                    + "  getAddress" + location.getAddress() + " getDirection" + location.getDirection() + "  getProvince" + location.getProvince()
                    + "  location.getLocationWhere()" + location.getLocationWhere() + "   adressID" + adressID;
            Log.i("test", msg);
            SysUtils.writeTxtToFile(msg, "/smartwristband/logs/",
                    "gps.log");
            Log.i("testG", location.getLocationWhere() + "  addr=" + location.getAddrStr() + "  " + location.getCity() + "  " + location.getCityCode() + "  " + location.getAddress() + " "
                    + location.getDirection() + "  " + location.getProvince() + "   " + adressID);
            city_text.setText("adressID:" + adressID + "  addr=" + location.getAddrStr() + "  CityCode=" + location.getCityCode());
            CoorType_text.setText("类型:" + location.getCoorType());
            latLon02_text.setText("经纬度:" + baiduLat + "  lon=" + baiduLon);
            LocationWhere_text.setText("LocationWhere=" + location.getLocationWhere());
            // adressID changes only when the fix carries both an address and a province. A
            // province equal to the listed string is used itself, otherwise the city code if
            // present; in every other case the previous value remains.
            if (location.getAddrStr() != null && location.getAddrStr().length() > 0) {
                if (location.getProvince() != null) {
                    if (location.getProvince().equalsIgnoreCase("台湾省")) {
                        adressID = location.getProvince();
                    } else if (location.getCityCode() != null) {
                        adressID = location.getCityCode();
                    }
                }
            }
            // When getLocationWhere() returns 1, conversion happens only for the three listed
            // adressID values and only while isswitch is on; other values keep GCJ-02 coordinates.
            // Any other return value always converts.
            if (location.getLocationWhere() == 1) {
                if (adressID.equalsIgnoreCase("台湾省") || adressID.equalsIgnoreCase("2912") || adressID.equalsIgnoreCase("2911")) {

                    double[] gps84 = GPSUtil.gcj02_To_Gps84(baiduLat, baiduLon);
                    if (isswitch) {
                        baiduLat = gps84[0];
                        baiduLon = gps84[1];
                        latLon84_text.setText("转换后:" + baiduLat + "  lon=" + baiduLon);
                    } else {
                        latLon84_text.setText("已取消转换");
                    }

                }
            } else {
                double[] gps84 = GPSUtil.gcj02_To_Gps84(baiduLat, baiduLon);// GCJ-02 转 WGS-84
                baiduLat = gps84[0];
                baiduLon = gps84[1];
            }

            // Saves the coordinates as text in running data, in whichever system the branches
            // above produced.
            IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "latitude", String.valueOf(baiduLat));
            IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "longitude", String.valueOf(baiduLon));

            Intent intent = new Intent("smartwristband.ACTION_NOTIFY_LOCATION_DATA");
            intent.putExtra("latitude", baiduLat);
            intent.putExtra("longitude", baiduLon);
            intent.putExtra("direction", location.getDirection());
            intent.putExtra("altitude", location.getAltitude());
            intent.putExtra("locType", location.getLocType());
            intent.putExtra("satelliteNumber", location.getSatelliteNumber());
            intent.putExtra("radius", location.getRadius());
            intent.putExtra("speed", location.getSpeed());
            // Limiting the broadcast to this package matches the not-exported receiver
            // registration, so the fix reaches this app's receiver.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }

    /**
     * Last accepted route point. It is null before the first fix, while paused, and whenever no
     * run is active, which makes the next fix a track start.
     */
    public LatLng lastPt = null;                //上次坐标
    /**
     * Wall-clock milliseconds of the last accepted fix, used as the start of the jump filter's
     * time span.
     */
    private long lastTimestamp = 0;

    /**
     * Registered through getMapAsync(this); the map is stored and positioned by the anonymous
     * callback in init instead.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
    }


}
