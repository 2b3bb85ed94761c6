/*
 * Shows the detail of one recorded run on a Baidu map. onCreate takes the run's id, start time,
 * total seconds and total meters from the Intent extras and loads the run's stored track points.
 * init then fills the summary labels in kilometres or miles, following the saved DistanceUnit
 * setting. When the map reports it has loaded, it is centred on the first stored point, and
 * loadRunningHistoryDetailData converts and filters the points, draws the route, marks the last
 * point and fits the view to the route. The share button takes a map snapshot and hands it on
 * together with the navigation bar height as a crop offset.
 */
package com.lanratra.ibraceletplus.smartwristband.theme.premier;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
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
import com.baidu.mapapi.utils.DistanceUtil;
import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.RunningHistoryDetailInfoItem;
import com.lanratra.ibraceletplus.smartwristband.bean.RunningHistoryDetailInfoList;
import com.lanratra.ibraceletplus.smartwristband.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband.util.ScreenShot;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * <p>跑步历史详情Activity类</p>
 * 查看某次跑步数据信息<br>
 * 此跑步信息界面UI分为地图组件和辅助信息以及分享按钮<br>
 * 当地图加载完成时，地图上绘制跑步轨迹<br>
 * 分享按钮，可截图地图界面并分享<br>
 * 跑步信息供用户选择的有 公里    英里<br>
 *
 * 跑步数据分别是 距离   配速  时间  卡路里<br>
 */
public class RunningHistoryDetailActivity extends BleFragmentActivity {

    /**
     * Map controller taken from mMapView in init; the load callback, the route drawing and the
     * share button all act on it.
     */
    private BaiduMap mBaiduMap;
    private MapView mMapView;
    private String running_id;

    private String starttime;
    private long totaltime; //seconds

    private long totaldistance; //meter

    private long pace;
    private String macid; // Bracelet 'macid'

    private String uid;
    /**
     * Converted route points that survive the filter; rebuilt from empty on each call to
     * loadRunningHistoryDetailData.
     */
    ArrayList<LatLng> pts;
    /**
     * 0 shows kilometres and 1 shows miles; any other stored value matches no case in init, so
     * distance, pace and their units keep whatever the layout shows.
     */
    private Integer distanceUnit;
    /**
     * User weight from the saved settings, 60 when none is stored; it scales the calorie figure.
     */
    private Float weight;
    /**
     * Route line width in pixels, 4 dp scaled by screen density, so 8 px at a density of 2.0.
     */
    private int pathWidth;
    private float density;

    private LinearLayout llShare;


    private TextView tvTotalDistance;
    private TextView tvTotalDistanceUnit;
    private TextView tvTotalCalories;
    private TextView tvTotalTime;
    private TextView tvPace;
    private TextView tvTotalCount;
    private TextView tvDate;
    private TextView tvTotalCaloriesUnit;
    private TextView tvTotalCountUnit;
    private TextView tvPaceUnit;
    private TextView tvRunningCalories;

    private LinearLayout llNavBar;

    /**
     * Stored track points of this run, loaded once in onCreate and read by the map-loaded callback
     * and by loadRunningHistoryDetailData.
     */
    private RunningHistoryDetailInfoList detailInfos = null;

    /**
     * Groups thousands and keeps two decimals, so 12345.678 shows as 12,345.68.
     */
    DecimalFormat distanceFmt = new DecimalFormat(",##0.00");            // 距离汇总数据格式化
    DecimalFormat caloriesFmt = new DecimalFormat(",##0.00");            // 卡路里汇总数据格式化

    /**
     * Start point: Create RunningHistoryDetailActivity
     * <p>页面初始化<p/>
     *
     * @param savedInstanceState 此页面Activity保存信息
     **/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        bStopService = false;
        density = getResources().getDisplayMetrics().density;
        pathWidth = (int) (4*density);
        // getExtras returns null when the starting Intent has no extras, and the reads below would
        // then throw, so callers must pass running_id, starttime, totaltime and totaldistance.
        Bundle extras = getIntent().getExtras();
        running_id = extras.getString("running_id");
        starttime = extras.getString("starttime");
        totaltime = extras.getLong("totaltime");
        totaldistance = extras.getLong("totaldistance");
        pace = extras.getLong("pace");

        // Loaded before init because the map-loaded callback registered there reads detailInfos.
        detailInfos = IBraceletplusSQLiteHelper.getRunningHistoryDetailinfo(iBraceletplusHelper, running_id);
        setContentView(R.layout.activity_running_history_detail);
        init();
    }

    /**
     * Start point: init
     * <p>初始化参数</p>
     **/
    private void init() {
        // Settings are stored as text; Integer.valueOf and Float.valueOf throw
        // NumberFormatException if the stored value is not a number.
        distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
        weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "60"));
        llNavBar = (LinearLayout) findViewById(R.id.llNavBar);
        LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);

        //监听页面回退事件
        llBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RunningHistoryDetailActivity.this.finish();
            }
        });

        llShare = (LinearLayout) findViewById(R.id.llShare);
        //监听页面截屏事件
        llShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The snapshot is produced asynchronously and the bitmap arrives in
                // mapSnapshotCallback.
                mBaiduMap.snapshot(mapSnapshotCallback);
            }
        });

        tvDate = (TextView) findViewById(R.id.tvDate);
        tvTotalDistance = (TextView) findViewById(R.id.tvDistance);
        tvTotalDistanceUnit = (TextView) findViewById(R.id.tvDistanceUnit);
        tvPace = (TextView) findViewById(R.id.tvPace);
        tvPaceUnit = (TextView) findViewById(R.id.tvPaceUnit);
        tvTotalTime = (TextView) findViewById(R.id.tvTotalTime);
        tvRunningCalories = (TextView) findViewById(R.id.tvRunningCalories);


        tvDate.setText(starttime);
        switch (distanceUnit) {
            case 0:
                // Meters to kilometres, so 5000 m shows as 5.00.
                tvTotalDistance.setText(distanceFmt.format(1.0 * totaldistance / 1000));
                tvTotalDistanceUnit.setText(R.string.running_distance_km);
                tvPaceUnit.setText(R.string.running_pace_km);
                //配速
                if (totaldistance == 0) {
                    tvPace.setText("00'00\"");
                } else {
                    // The division runs in long arithmetic before the result widens to double, so
                    // the pace is whole seconds per kilometre: 1800 s over 5000 m gives 1800000 /
                    // 5000 = 360, shown as 06'00".
                    double tmpPace = totaltime * 1000L / totaldistance;
                    // Paces of an hour or more switch to an hours form, so 4000 s shows as 01H
                    // 06'40".
                    if (tmpPace < 60 * 60) {
                        tvPace.setText(String.format("%1$02d'%2$02d\"", (int) (tmpPace / 60), (int) (tmpPace % 60)));
                    } else {
                        tvPace.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (tmpPace / 3600), (int) (tmpPace % 3600 / 60), (int) (tmpPace % 60)));
                    }
                }
                break;
            case 1:
                //英里数
                tvTotalDistance.setText(distanceFmt.format(totaldistance * CommonAttributes.KM2MILE * 1.0 / 1000));
                tvTotalDistanceUnit.setText(R.string.running_distance_mi);
                tvPaceUnit.setText(R.string.running_pace_mi);
                //配速
                if (totaldistance == 0) {
                    tvPace.setText("00'00\"");
                } else {
                    // Same display rule as the kilometre branch, with the meter distance scaled by
                    // KM2MILE before dividing.
                    double tmpPace = totaltime * 1000L / (totaldistance * CommonAttributes.KM2MILE);
                    if (tmpPace < 60 * 60) {
                        tvPace.setText(String.format("%1$02d'%2$02d\"", (int) (tmpPace / 60), (int) (tmpPace % 60)));
                    } else {
                        tvPace.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (tmpPace / 3600), (int) (tmpPace % 3600 / 60), (int) (tmpPace % 60)));
                    }
                }
                break;
        }
        tvTotalTime.setText(DateUtil.getTime(totaltime));
        //卡路里
        tvRunningCalories.setText( caloriesFmt.format((double) totaldistance / 1000.0 * (double) weight * CommonAttributes.RUNNINGCALORIEQUOTE));

        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        // Runs once the map has loaded: it centres on the first stored point with a marker, then
        // draws the full route.
        mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                ArrayList<RunningHistoryDetailInfoItem> runningHistoryDetailInfoItems = detailInfos.getAllItem();
                LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                // An empty run skips the centring and start marker, but
                // loadRunningHistoryDetailData still runs.
                if (runningHistoryDetailInfoItems.size() > 0) {
                    RunningHistoryDetailInfoItem item = runningHistoryDetailInfoItems.get(0);
                    LatLng myLocation = new LatLng(item.latitude, item.longitude);
                    MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(myLocation);
                    mBaiduMap.animateMapStatus(mapStatusUpdate);
                    BitmapDescriptor bd = BitmapDescriptorFactory
                            .fromResource(R.drawable.running_geo);
                    //构建MarkerOption，用于在地图上添加Marker
                    OverlayOptions option = new MarkerOptions().position(myLocation).icon(bd);
                    mBaiduMap.addOverlay(option);
                }

                loadRunningHistoryDetailData();
            }
        });

        mBaiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent event) {

            }
        });
        mMapView.showZoomControls(false);
    }

    /**
     * Start point : loadRunningHistoryDetailData
     * <p>1. 地图绘制折线</p>
     **/
    private void loadRunningHistoryDetailData() {

        // A fresh list on each call, so a repeated load does not append to an earlier route.
        pts = new ArrayList<LatLng>();
        // Removes every overlay already on the map before the route and end marker are added.
        mBaiduMap.clear();
        ArrayList<RunningHistoryDetailInfoItem> runningHistoryDetailInfoItems = detailInfos.getAllItem();
        LatLng LastLatLngMC = null;
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (int i = 0; i < runningHistoryDetailInfoItems.size(); i++) {
            RunningHistoryDetailInfoItem item = runningHistoryDetailInfoItems.get(i);
            // A point whose latitude and longitude are both exactly 0 is skipped and does not
            // become the previous point.
            if (item.latitude != 0 || item.longitude != 0) {
                LatLng ll = new LatLng(item.latitude, item.longitude);
                // Each point is converted from the COMMON coordinate type to the map's own
                // coordinates before it is measured or drawn.
                CoordinateConverter converter = new CoordinateConverter();
                converter.from(CoordinateConverter.CoordType.COMMON);
                converter.coord(ll);
                LatLng LatLngMC = converter.convert();

                // The first valid point is always kept; each later point is kept only if it lies
                // between 5 and 300 meters, both ends included, from the previous valid point.
                if (LastLatLngMC != null) {
                    double distance = DistanceUtil.getDistance(LatLngMC, LastLatLngMC);
                    // skip points too close to or too far from the previous point
                    if (!(distance < 5) && !(distance > 300)) {
                        bounds.include(LatLngMC);
                        pts.add(LatLngMC);
                    }
                } else {
                    bounds.include(LatLngMC);
                    pts.add(LatLngMC);
                }
                // The previous point advances even when this point was dropped, so each step is
                // measured from the last valid point, not the last kept one; with points 3 m
                // apart, every point after the first is dropped.
                LastLatLngMC = LatLngMC;
            }
        }

        // A polyline needs at least two points, and a route of more than 20000 kept points draws
        // no line.
        if (pts.size() >= 2 && pts.size() <= 20000) {
            //构建用户绘制折线的Option对象
            OverlayOptions polygonOption = new PolylineOptions()
                    .points(pts)
                    .color(getResources().getColor(R.color.map_route_color))
                    .width(pathWidth);
            //在地图上添加折线Option，用于显示
            mBaiduMap.addOverlay(polygonOption);
        }
        //构建Marker图标
        if (LastLatLngMC != null) {
            // LastLatLngMC is the last valid point even if the filter dropped it, so the end
            // marker may sit beyond the drawn line.
            MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(LastLatLngMC);
            mBaiduMap.animateMapStatus(mapStatusUpdate);
            BitmapDescriptor bd = BitmapDescriptorFactory
                    .fromResource(R.drawable.running_geo);
            //构建MarkerOption，用于在地图上添加Marker
            OverlayOptions option = new MarkerOptions()
                    .position(LastLatLngMC)
                    .icon(bd);
            //在地图上添加Marker，并显示
            mBaiduMap.addOverlay(option);
        }
        // Issued after the end-point animation, so the view finishes fitted to every kept point
        // rather than centred on the end.
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngBounds(bounds.build());
        mBaiduMap.animateMapStatus(mapStatusUpdate);
    }

    /**
     * Shares the map snapshot, cut below the navigation bar height.
     **/
    BaiduMap.SnapshotReadyCallback mapSnapshotCallback = new BaiduMap.SnapshotReadyCallback() {

        @Override
        public void onSnapshotReady(Bitmap s) {
            // The bar height is read when the snapshot arrives and passed to ScreenShot as the
            // crop offset, along with an empty share text.
            int cutY = llNavBar.getHeight();
            ScreenShot.shareWithBitmap(RunningHistoryDetailActivity.this, s, "", cutY);
        }
    };
}
