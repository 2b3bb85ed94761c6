/*
 * Displays one recorded run. onCreate reads the run's id, start and stop times, total seconds and
 * total metres from the intent extras, and loads the run's GPS points and the stored user
 * settings. It then fills a summary panel and a detail panel with distance, pace, speed, cadence,
 * stride and calories, in kilometres or miles. The route is drawn on a Google map when Play
 * services are available and the locale is not Chinese, and on a Baidu map otherwise. A heart-rate
 * chart is built from health records between start and stop, and iShow (the selected tab) decides
 * what the share button captures.
 */
package com.lanratra.ibraceletplus.smartwristband.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.smartwristband.bean.RunningHistoryDetailInfoItem;
import com.lanratra.ibraceletplus.smartwristband.bean.RunningHistoryDetailInfoList;
import com.lanratra.ibraceletplus.smartwristband.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband.util.ScreenShot;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class GpsDetailActivity extends BleFragmentActivity {
    /**
     * Groups thousands and keeps two decimals, so 12345.678 prints as "12,345.68".
     */
    DecimalFormat distanceFmt = new DecimalFormat(",##0.00");

    private MapView mMapView;


    private String running_id;
    private String startTime;
    private String stopTime;
    private long totaltime;
    private long totaldistance;

    private TextView tvDate;
    private TextView tvTotalDistance;
    private TextView tvTotalDistanceUnit;
    private TextView tvPace;
    private TextView tvPaceUnit;
    private TextView tvTotalTime;
    private TextView tvRunningCalories;
    private LineChartView lcvHeart;

    private TextView tvDateD;
    private TextView tvDistanceD;
    private TextView tvDistanceUnitD;
    private TextView tvTime;
    private TextView tvPaceD;
    private TextView tvPaceUnitD;
    private TextView tvCalor;
    private TextView tvSpeed;
    private TextView tvSpeedUnit;
    private TextView tvStep;
    private TextView tvStride;
    private TextView tvStrideUnit;
    private LinearLayout llNavBar;
    private LinearLayout llShare;
    private LinearLayout llShow;
    private LinearLayout llTrace;
    private LinearLayout llDetail;
    private LinearLayout llHeart;
    private TextView tvHeartAvg;
    private TextView tvHeartMax;

    private Integer distanceUnit;
    private Float weight;
    private BaiduMap mBaiduMap;

    private GoogleMap googleMap;

    private String uid = "";
    private String macid = "";
    /**
     * Loaded once in onCreate, before either map exists, and read later by whichever map-ready
     * callback fires.
     */
    private RunningHistoryDetailInfoList detailInfos;

    /**
     * Filled only by the Baidu path with converted points; the Google path builds its own local
     * list.
     */
    ArrayList<LatLng> pts = new ArrayList<LatLng>();
    DecimalFormat caloriesFmt = new DecimalFormat(",##0.00");

    private float density;
    /**
     * The route line width in pixels, 4 dp scaled by screen density, so a density of 2.0 gives 8
     * px.
     */
    private int pathWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bStopService = false;

        density = getResources().getDisplayMetrics().density;
        pathWidth = (int) (4 * density);//绘制线的宽度

        // The extras must be present, because every value below is read from them without a null
        // check.
        Bundle b = getIntent().getExtras();
        running_id = b.getString("running_id");
        startTime = b.getString("starttime");

        totaltime = b.getLong("totaltime");
        totaldistance = b.getLong("totaldistance");
        stopTime = b.getString("stoptime");
        detailInfos = IBraceletplusSQLiteHelper
                .getRunningHistoryDetailinfo(null, running_id);
        // The layout must be inflated before initView looks up views, and init writes into those
        // views, so these three calls must stay in this order.
        setContentView(R.layout.activity_gps_detail);
        initView();

        init();
    }

    private void initView() {
        llNavBar = (LinearLayout) findViewById(R.id.llNavBar);
        ((LinearLayout) findViewById(R.id.llBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        llShare = (LinearLayout) findViewById(R.id.llShare);
        llShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab 0 is the route tab, so the share button captures the map that is showing;
                // Google is preferred whenever its map has been delivered.
                if (iShow == 0 && googleMap != null) {
                    // The Google snapshot is passed to the same handler the Baidu map uses, so
                    // both maps share identically.
                    googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap bitmap) {
                            mapSnapshotCallback.onSnapshotReady(bitmap);
                        }
                    });
                } else if (iShow == 0) {
                    mBaiduMap.snapshot(mapSnapshotCallback);
                } else {
                    // On the detail tab the whole activity window is captured instead, and the nav
                    // bar height is passed along with it.
                    Bitmap bitmap = ScreenShot.takeScreenShot(GpsDetailActivity.this);
                    int h = llNavBar.getHeight();
                    ScreenShot.shareWithBitmap(GpsDetailActivity.this, bitmap, "", h);
                }
            }
        });
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvTotalDistance = (TextView) findViewById(R.id.tvDistance);
        tvTotalDistanceUnit = (TextView) findViewById(R.id.tvDistanceUnit);
        tvPace = (TextView) findViewById(R.id.tvPace);
        tvPaceUnit = (TextView) findViewById(R.id.tvPaceUnit);
        tvTotalTime = (TextView) findViewById(R.id.tvTotalTime);
        tvRunningCalories = (TextView) findViewById(R.id.tvRunningCalories);
        lcvHeart = (LineChartView) findViewById(R.id.lcvHeart);

        llShow = (LinearLayout) findViewById(R.id.llShow);
        llTrace = (LinearLayout) findViewById(R.id.llTrace);
        llDetail = (LinearLayout) findViewById(R.id.llDetail);
        // Each child of llShow is a RelativeLayout whose child 0 is the label and child 1 is the
        // selection marker; the listener depends on that structure.
        for (int i = 0; i < llShow.getChildCount(); i++) {
            final int index = i;
            llShow.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the tab that is already selected does nothing, which keeps the old
                    // and new highlight from being the same view.
                    if (index == iShow) {
                        return;
                    }
                    RelativeLayout rl = (RelativeLayout) llShow.getChildAt(index);
                    rl.getChildAt(1).setVisibility(View.VISIBLE);
                    ((TextView) rl.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
                    // Clears the highlight of the previously selected tab, found through iShow,
                    // before iShow is overwritten.
                    rl = (RelativeLayout) llShow.getChildAt(iShow);
                    rl.getChildAt(1).setVisibility(View.INVISIBLE);
                    ((TextView) rl.getChildAt(0)).setTextColor(getResources().getColor(R.color.white_60));
                    iShow = index;
                    // Only tabs 0 and 1 switch panels; any further child would move the highlight
                    // without changing what is shown.
                    if (index == 0) {
                        llTrace.setVisibility(View.VISIBLE);
                        llDetail.setVisibility(View.GONE);
                    }
                    if (index == 1) {
                        llTrace.setVisibility(View.GONE);
                        llDetail.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        tvDateD = (TextView) findViewById(R.id.tvDateD);
        tvDistanceD = (TextView) findViewById(R.id.tvDistanceD);
        tvDistanceUnitD = (TextView) findViewById(R.id.tvDistanceUnitD);
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvPaceD = (TextView) findViewById(R.id.tvPaceD);
        tvPaceUnitD = (TextView) findViewById(R.id.tvPaceUnitD);
        tvCalor = (TextView) findViewById(R.id.tvCalor);
        tvSpeed = (TextView) findViewById(R.id.tvSpeed);
        tvSpeedUnit = (TextView) findViewById(R.id.tvSpeedUnit);
        tvStep = (TextView) findViewById(R.id.tvStep);
        tvStride = (TextView) findViewById(R.id.tvStride);
        tvStrideUnit = (TextView) findViewById(R.id.tvStrideUnit);
        mMapView = (MapView) findViewById(R.id.bmapView);

        tvHeartAvg = (TextView) findViewById(R.id.tvHeartAvg);
        tvHeartMax = (TextView) findViewById(R.id.tvHeartMax);
        llHeart = (LinearLayout) findViewById(R.id.llHeart);
    }

    private void init() {

        // The user id and device MAC address filter the heart-rate query further down; macid stays
        // empty when no device address is stored.
        uid = IBraceletplusSQLiteHelper
                .getRunningData(BleFragmentActivity.iBraceletplusHelper,
                        "userid", "");

        BleDeviceItem deviceItem = IBraceletplusSQLiteHelper
                .getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
        if (deviceItem.getBleDeviceAddress() != null) {
            macid = deviceItem.getBleDeviceAddress();
        }

        // 0 selects kilometres and 1 selects miles; a stored value that is not numeric makes
        // Integer.valueOf throw.
        distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper
                .getRunningData(BleFragmentActivity.iBraceletplusHelper,
                        "DistanceUnit", "0"));

        weight = Float.valueOf(IBraceletplusSQLiteHelper
                .getRunningData(iBraceletplusHelper, "Weight", "60"));

        tvDate.setText(startTime);
        tvDateD.setText(startTime);
        double pace = 0;
        double calories = 0;

        // Stride in centimetres, with 45 as the fallback.
        String stepstride = IBraceletplusSQLiteHelper.getRunningData(null,
                "StepStride", "45");//默认0.45m
        float step = 0;
        float spd = 0;//速度:km/h

        // Metres per second times 3.6 gives km/h; for example, 5000 m in 1500 s gives 12.0.
        spd = totaldistance * 3.6f / totaltime;
        switch (distanceUnit) {
            case 0://km、min
            {
                tvTotalDistance
                        .setText(distanceFmt.format(totaldistance * 1.0 / 1000));
                tvDistanceD
                        .setText(distanceFmt.format(totaldistance * 1.0 / 1000));
                tvTotalDistanceUnit.setText(R.string.distance_unit_km);
                tvDistanceUnitD.setText(R.string.distance_unit_km);
                tvSpeedUnit.setText(R.string.gps_speed_km);
                tvStrideUnit.setText(R.string.stride_unit_cm);

                if (totaldistance == 0) {
                    tvPace.setText("00'00\"");
                    tvPaceD.setText("00'00\"");
                } else {
                    // Whole seconds per kilometre from long division, so 1500 s over 5000 m gives
                    // 300, shown as 05'00". Fractions of a second are dropped before the value
                    // reaches the double.
                    pace = totaltime * 1000l / totaldistance;//ms/m->s/km
                    tvPace.setText(String.format("%1$02d'%2$02d\"",
                            (int) (pace / 60), (int) (pace % 60)));
                    tvPaceD.setText(String.format("%1$02d'%2$02d\"",
                            (int) (pace / 60), (int) (pace % 60)));

                }
                tvStride.setText(stepstride);//默认45 45cm
                tvSpeed.setText(distanceFmt.format(spd));
            }
            break;
            case 1://mile、min
                if (totaldistance == 0) {
                    tvPace.setText("00'00\"");
                    tvPaceD.setText("00'00\"");
                } else {
                    // Divides by the distance scaled with KM2MILE, so the result is seconds per
                    // mile, not per kilometre.
                    pace = totaltime * 1000l / (totaldistance * CommonAttributes.KM2MILE);
                    tvPace.setText(String.format("%1$02d'%2$02d\"",
                            (int) (pace / 60), (int) (pace % 60)));
                    tvPaceD.setText(String.format("%1$02d'%2$02d\"",
                            (int) (pace / 60), (int) (pace % 60)));
                }
                tvTotalDistance.setText(distanceFmt.format(totaldistance
                        * CommonAttributes.KM2MILE * 1.0 / 1000));
                tvDistanceD.setText(distanceFmt.format(totaldistance
                        * CommonAttributes.KM2MILE * 1.0 / 1000));
                tvTotalDistanceUnit.setText(R.string.distance_unit_mile);
                tvDistanceUnitD.setText(R.string.distance_unit_mile);
                tvSpeedUnit.setText(R.string.gps_speed_mi);
                tvStrideUnit.setText(R.string.stride_unit_inch);

                // Converts the stride from centimetres to inches and truncates it to a whole
                // number.
                tvStride.setText(""
                        + (int) (Float.parseFloat(stepstride) * CommonAttributes.CM2INCH));
                tvSpeed.setText(distanceFmt.format(spd * CommonAttributes.KM2MILE));

                break;
        }
        float aaa = Float.parseFloat(stepstride);
        // Distance in centimetres divided by the stride gives the step count, and the factor of 60
        // makes the next line's division by seconds give steps per minute: 5000 m with a 45 cm
        // stride is about 11111 steps, which over 1500 s is 444 per minute.
        step = totaldistance * 100L * 60L / aaa;
        tvStep.setText(String.valueOf((int) ((step / totaltime))));
        tvTotalTime.setText(DateUtil.getTime(Long.valueOf(totaltime)));
        tvTime.setText(DateUtil.getTime(Long.valueOf(totaltime)));
        // Distance in kilometres times body weight times a fixed quote; the result does not depend
        // on the distance unit.
        calories = totaldistance / 1000.0 * weight * CommonAttributes.RUNNINGCALORIEQUOTE;
        tvRunningCalories.setText(caloriesFmt.format(calories));
        tvCalor.setText(caloriesFmt.format(calories));
        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fGmap);
        // Both conditions must hold for Google Maps: Play services must report SUCCESS and the
        // default language must not contain "zh".
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS && !(Locale.getDefault().getLanguage().contains("zh"))) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // The Baidu view stays visible until the Google map is ready, and it is hidden
                    // only then.
                    mMapView.setVisibility(View.GONE);
                    GpsDetailActivity.this.googleMap = googleMap;
                    loadGoogle();
                }
            });

        } else {
            mMapView.showZoomControls(false);//隐藏缩放工具
            mBaiduMap = mMapView.getMap();

            // Route drawing waits until the Baidu map reports it has loaded, so overlays are not
            // added to a map that is not ready.
            mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    loadRunningHistoryDetailData();
                }
            });
        }
        // Falls back to totaltime when either stored timestamp fails to parse in the yyyy-MM-dd
        // HH:mm:ss pattern.
        long time = totaltime;
        try {
            time = (simpleDateFormat.parse(stopTime).getTime() - simpleDateFormat.parse(startTime).getTime()) / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // heart rate per second since the start of the run
        int[] heartBySecond = new int[(int) time];
        int sumHeart = 0;
        int maxHeart = 0;
        Log.i(TAG, uid + " " + macid + " " + startTime + " " + stopTime);
        // Sum, maximum and count cover every returned record, including any whose timestamp falls
        // outside the per-second array.
        ArrayList<HealthDataHistoryInfoItem> list = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosRecent(null, 2, uid, macid, startTime, stopTime);
        for (int i = 0; i < list.size(); i++) {
            int h = (int) list.get(i).value;
            sumHeart += h;
            maxHeart = h > maxHeart ? h : maxHeart;
            try {
                // A record's offset in whole seconds from the start picks its slot. Offsets that
                // are negative or past the end are skipped, and a later record in the same second
                // overwrites an earlier one.
                time = (simpleDateFormat.parse(list.get(i).addDate).getTime() - simpleDateFormat.parse(startTime).getTime()) / 1000;
                if (time < 0 || time >= heartBySecond.length) {
                    continue;
                }
                heartBySecond[(int) time] = h;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (list.size() > 0) {
            // The average uses integer division, so it is truncated, for example 431 / 3 gives
            // 143.
            tvHeartAvg.setText(String.valueOf(sumHeart / list.size()));
            tvHeartMax.setText(String.valueOf(maxHeart));
            setLineChartView(heartBySecond);
        } else {
            // With no heart records at all, the whole heart section is hidden and no chart is
            // built.
            llHeart.setVisibility(View.GONE);
        }
    }

    /**
     * Plots one point for each second that has a reading, and an x-axis label for every second
     * from the first reading to the end of the run.
     */
    private void setLineChartView(int[] heartByS) {
        // 线的集合
        LineChartData data = new LineChartData();
        ArrayList<PointValue> values = new ArrayList<PointValue>();
        ArrayList<AxisValue> axisValues = new ArrayList<AxisValue>();
        int dataSize = heartByS.length;
        boolean has = false;
        int iPre = 0;
        for (int i = 0; i < dataSize; i++) {
            // Nothing is emitted before the first nonzero reading, so the axis starts where data
            // starts.
            if (heartByS[i] > 0) {
                iPre = heartByS[i];
                has = true;
            }
            if (has) {
                PointValue tempV = new PointValue(i, iPre);
                // Only seconds with a real reading become points, so gaps are bridged by the line
                // joining the readings on either side.
                if (heartByS[i] > 0) {
                    values.add(tempV);
                }
                String hour = "";
                try {
                    // Adds i seconds to the start time, formats the result and keeps the part
                    // after the space, giving a label such as "08:15:42".
                    hour = "" + simpleDateFormat.format(new Date(simpleDateFormat.parse(startTime).getTime() + i * 1000)).split(" ")[1];
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                axisValues.add(new AxisValue(i).setLabel(hour));
            }

        }
        ArrayList<Line> lines = new ArrayList<Line>();
        Line line = new Line(values).setHasPoints(false);
        line.setColor(getResources().getColor(R.color.share_bg_color_heart_start));
        lines.add(line);
        data.setLines(lines);
        // Labels are limited to 6 characters of width.
        data.setAxisXBottom(new Axis(axisValues).setMaxLabelChars(6));
        data.setAxisYLeft(new Axis().setHasLines(true));
        lcvHeart.setLineChartData(data);
        Viewport v = lcvHeart.getCurrentViewport();
        // Raises the top by 20% over the data maximum as headroom, pins the bottom at zero, and
        // stretches the right edge to cover the whole run even after the last reading.
        v.top = v.top * 1.2f;

        v.bottom = 0;
        v.right = dataSize;
        lcvHeart.setMaximumViewport(v);
    }


    /**
     * Draws the Baidu route from the stored GPS points, with a start and an end marker, and
     * centres on the last point.
     */
    private void loadRunningHistoryDetailData() {
        ArrayList<RunningHistoryDetailInfoItem> list = detailInfos
                .getAllItem();
        mBaiduMap.clear();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLng point = null;
        for (int i = 0; i < list.size(); i++) {
            RunningHistoryDetailInfoItem gpsItem = list.get(i);
            // A point whose latitude and longitude are both zero counts as having no fix and is
            // skipped.
            if (gpsItem.latitude != 0 || gpsItem.longitude != 0) {
                LatLng sourceLatLng = new LatLng(gpsItem.latitude, gpsItem.longitude);
                CoordinateConverter converter = new CoordinateConverter();
                // Each stored coordinate is treated as a common GPS coordinate and converted into
                // Baidu's coordinate system before it is drawn; the Google path uses the raw
                // values.
                converter.from(CoordinateConverter.CoordType.COMMON);
                converter.coord(sourceLatLng);
                LatLng desLatLng = converter.convert();
                builder.include(desLatLng);

                point = desLatLng;
                pts.add(point);
            }
        }
        // A line needs at least two points, so a route with a single fix gets only the end marker.
        if (pts.size() >= 2) {
            OverlayOptions ooPolyline = new PolylineOptions().points(pts).color(getResources().getColor(R.color.main_blue_bg)).width(pathWidth);
            mBaiduMap.addOverlay(ooPolyline);
            OverlayOptions markerStart = new MarkerOptions().position(pts.get(0))
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.mipmap.ico_map_strat_point));
            mBaiduMap.addOverlay(markerStart);
        }
        // point holds the last valid fix, so the end marker and the zoom-18 camera move use the
        // final position.
        if (point != null) {
            BitmapDescriptor stopbdstart = BitmapDescriptorFactory
                    .fromResource(R.mipmap.ico_map_end_point);
            OverlayOptions stopoptionsend = new MarkerOptions().position(point)
                    .icon(stopbdstart);
            mBaiduMap.addOverlay(stopoptionsend);
            //移动到某经纬度
            MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(point, 18);
            mBaiduMap.animateMapStatus(update);
        }
    }

    /**
     * Shared pattern for the run's start and stop strings and for the health records' addDate
     * values; all of them must match it to be parsed.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Index of the selected tab, 0 for the route and 1 for the details, and read by the share
     * button.
     */
    private int iShow = 0;

    /**
     * Google counterpart of loadRunningHistoryDetailData: the same filtering, markers and zoom,
     * but the coordinates are not converted.
     */
    private void loadGoogle() {
        ArrayList<RunningHistoryDetailInfoItem> list = detailInfos.getAllItem();
        googleMap.clear();
        // This local list shadows the field pts, so the Baidu list is left untouched.
        ArrayList<com.google.android.gms.maps.model.LatLng> pts = new ArrayList<com.google.android.gms.maps.model.LatLng>();
        com.google.android.gms.maps.model.LatLng point = null;
        for (int i = 0; i < list.size(); i++) {
            RunningHistoryDetailInfoItem hisItem = list.get(i);
            if (hisItem.latitude != 0 || hisItem.longitude != 0) {
                point = new com.google.android.gms.maps.model.LatLng(hisItem.latitude, hisItem.longitude);
                pts.add(point);
            }
        }
        if (pts.size() >= 2) {
            com.google.android.gms.maps.model.PolylineOptions polylineOptions = new com.google.android.gms.maps.model.PolylineOptions()
                    .width(pathWidth)
                    .color(getResources().getColor(R.color.main_blue_bg))
                    .addAll(pts);
            googleMap.addPolyline(polylineOptions);

            com.google.android.gms.maps.model.MarkerOptions markerStart = new com.google.android.gms.maps.model.MarkerOptions()
                    .position(pts.get(0))
                    .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory
                            .fromResource(R.mipmap.ico_map_strat_point));
            googleMap.addMarker(markerStart);
        }
        if (point != null) {
            com.google.android.gms.maps.model.MarkerOptions stopMarker = new com.google.android.gms.maps.model.MarkerOptions()
                    .position(point)
                    .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.mipmap.ico_map_end_point));
            googleMap.addMarker(stopMarker);
            googleMap.
                    animateCamera(CameraUpdateFactory
                            .newLatLngZoom(point, 18.0F));
        }
    }

    /**
     * Shares a map snapshot together with the nav bar height; both map types end up here.
     */
    BaiduMap.SnapshotReadyCallback mapSnapshotCallback = new BaiduMap.SnapshotReadyCallback() {
        @Override
        public void onSnapshotReady(Bitmap bitmap) {
            int h = llNavBar.getHeight();
            ScreenShot.shareWithBitmap(GpsDetailActivity.this, bitmap, "", h);
        }
    };
}
