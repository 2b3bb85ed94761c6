/*
 * Shows the detail of one recorded run on a Google map, with the same summary labels, unit switch,
 * pace and calorie arithmetic as the Baidu-map detail screen. onCreate reads the run's id, start
 * time, seconds and meters from the Intent extras and loads its stored points before init fills
 * the labels. init asks the map fragment for the map twice. The first callback keeps the map in
 * mGoogleMap and hides its zoom and my-location buttons. The second, this activity's onMapReady,
 * centres on the first point, marks it and calls loadRunningHistoryDetailData to filter the
 * points, draw the route and fit the camera.
 */
package com.lanratra.ibraceletplus.smartwristband.theme.premier;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.utils.DistanceUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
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

public class RunningHistoryDetailGMapActivity extends BleFragmentActivity implements OnMapReadyCallback{

    private String TAG = "RunningHistoryActivity";

    private MapFragment gmapView;
    /**
     * Set only by the first getMapAsync callback; the share button checks it for null, while
     * loadRunningHistoryDetailData uses it without a check.
     */
    private GoogleMap mGoogleMap;

    private String running_id;

    private String starttime;
    private long totaltime;

    private long totaldistance;

    private long pace;
    private String macid; // Bracelet 'macid'

    private String uid;
    /**
     * Route points that survive the filter, kept in raw stored coordinates; the Google map takes
     * them without conversion.
     */
    ArrayList<LatLng> pts;
    private Integer distanceUnit;
    private Float weight;
    /**
     * 4 dp converted to pixels, so 12 px at a density of 3.0.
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

    private RunningHistoryDetailInfoList detailInfos = null;

    DecimalFormat distanceFmt = new DecimalFormat(",##0.00");
    DecimalFormat caloriesFmt = new DecimalFormat(",##0.00");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        bStopService = false;
        density = getResources().getDisplayMetrics().density;
        pathWidth = (int) (4*density);
        Bundle extras = getIntent().getExtras();
        running_id = extras.getString("running_id");
        starttime = extras.getString("starttime");
        totaltime = extras.getLong("totaltime");
        totaldistance = extras.getLong("totaldistance");
        pace = extras.getLong("pace");



        // Loaded before init because onMapReady, which init registers, reads detailInfos.
        detailInfos = IBraceletplusSQLiteHelper.getRunningHistoryDetailinfo(iBraceletplusHelper, running_id);
        setContentView(R.layout.activity_running_history_detail_gmap);
        init();
    }

    private void init() {

        distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
        weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "60"));
        llNavBar = (LinearLayout) findViewById(R.id.llNavBar);
        LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);


        llBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RunningHistoryDetailGMapActivity.this.finish();
            }
        });

        llShare = (LinearLayout) findViewById(R.id.llShare);

        llShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // mGoogleMap stays null until the first map callback has run, so a tap before then
                // does nothing.
                if (mGoogleMap != null) {
                    mGoogleMap.snapshot(mapSnapshotCallback);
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


        tvDate.setText(starttime);
        // Only 0 (kilometres) and 1 (miles) are handled; any other value leaves distance, pace and
        // their units as the layout shows them.
        switch (distanceUnit) {
            case 0:

                tvTotalDistance.setText(distanceFmt.format(1.0 * totaldistance / 1000));
                tvTotalDistanceUnit.setText(R.string.running_distance_km);
                tvPaceUnit.setText(R.string.running_pace_km);

                // A zero distance shows a zero pace instead of dividing by zero.
                if (totaldistance == 0) {
                    tvPace.setText("00'00\"");
                } else {
                    // The long division happens before the widening to double, so the pace is
                    // truncated to whole seconds: 3000 s over 10000 m gives 300, shown as 05'00".
                    double tmpPace = totaltime * 1000L / totaldistance;
                    if (tmpPace < 60 * 60) {
                        tvPace.setText(String.format("%1$02d'%2$02d\"", (int) (tmpPace / 60), (int) (tmpPace % 60)));
                    } else {
                        // Paces of an hour or more use the hours form, so 3725 s shows as 01H
                        // 02'05".
                        tvPace.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (tmpPace / 3600), (int) (tmpPace % 3600 / 60), (int) (tmpPace % 60)));
                    }
                }
                break;
            case 1:

                tvTotalDistance.setText(distanceFmt.format(totaldistance * CommonAttributes.KM2MILE * 1.0 / 1000));
                tvTotalDistanceUnit.setText(R.string.running_distance_mi);
                tvPaceUnit.setText(R.string.running_pace_mi);

                if (totaldistance == 0) {
                    tvPace.setText("00'00\"");
                } else {
                    // The mile pace divides by the meter distance scaled by KM2MILE and uses the
                    // same display rule.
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

        // Kilometres times weight times RUNNINGCALORIEQUOTE, so a 3000 m run at 70 kg gives 3 × 70
        // = 210 times that factor.
        tvRunningCalories.setText( caloriesFmt.format((double) totaldistance / 1000.0 * (double) weight * CommonAttributes.RUNNINGCALORIEQUOTE / 1.0 ));

        gmapView = (MapFragment) getFragmentManager().findFragmentById(R.id.gmapView);
        // This is the first of two registrations on the same fragment. It keeps the map reference
        // and hides the zoom and my-location buttons.
        gmapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;
                mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
                mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);

            }
        });

        // This is the second registration; onMapReady below draws the start marker and the route.
        gmapView.getMapAsync(this);
    }


    private void loadRunningHistoryDetailData() {


        pts = new ArrayList<LatLng>();
        ArrayList<RunningHistoryDetailInfoItem> runningHistoryDetailInfoItems = detailInfos.getAllItem();
        // The last point with a nonzero coordinate, whether or not the distance filter kept it.
        LatLng LastLatLng = null;

        com.google.android.gms.maps.model.LatLngBounds.Builder bounds = new com.google.android.gms.maps.model.LatLngBounds.Builder();
        for (int i = 0; i < runningHistoryDetailInfoItems.size(); i++) {
            RunningHistoryDetailInfoItem item = runningHistoryDetailInfoItems.get(i);
            // Points whose coordinates are both exactly 0 are skipped and do not update
            // LastLatLng.
            if (item.latitude != 0 || item.longitude != 0) {
                LatLng ll = new LatLng(item.latitude, item.longitude);

                if (LastLatLng != null) {
                    // Distances come from Baidu's DistanceUtil, so both points are copied into
                    // Baidu LatLng objects with the same raw numbers. A point is kept only when it
                    // lies between 5 and 300 meters from the previous valid point.
                    double distance = DistanceUtil.getDistance(new com.baidu.mapapi.model.LatLng(item.latitude, item.longitude), new com.baidu.mapapi.model.LatLng(LastLatLng.latitude, LastLatLng.longitude));
                    // skip points too close to or too far from the previous point
                    if (!(distance < 5) && !(distance > 300)) {
                        bounds.include(ll);
                        pts.add(ll);
                    }
                } else {
                    bounds.include(ll);
                    pts.add(ll);
                }
                // Updated even for dropped points, so in a run of points 2 m apart only the first
                // is kept.
                LastLatLng = ll;

            }
        }

        // A line needs at least two points, and more than 20000 kept points draws no line.
        if (pts.size() >= 2 && pts.size() <= 20000) {

            PolylineOptions polylineOption = new PolylineOptions()
                    .addAll(pts)
                    .color(getResources().getColor(R.color.map_route_color)).width(pathWidth);

            mGoogleMap.addPolyline(polylineOption);
        }

        // LatLngBounds.Builder.build throws IllegalStateException when no point was included, as
        // for an empty run or one whose points are all 0,0. The catch leaves the camera where
        // onMapReady put it.
        try {
            // 50 is the padding in pixels kept between the route and the map edges.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds.build(), 50);
            mGoogleMap.animateCamera(cameraUpdate);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    GoogleMap.SnapshotReadyCallback mapSnapshotCallback = new GoogleMap.SnapshotReadyCallback() {

        @Override
        public void onSnapshotReady(Bitmap s) {


            // The nav bar height is handed to ScreenShot as the crop offset for the shared bitmap,
            // and the share text is empty.
            int cutY = llNavBar.getHeight();
            ScreenShot.shareWithBitmap(RunningHistoryDetailGMapActivity.this, s, "", cutY);
        }
    };

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Called through getMapAsync(this) in init. It uses the googleMap argument directly for
        // the start camera and marker, while loadRunningHistoryDetailData draws through
        // mGoogleMap.
        ArrayList<RunningHistoryDetailInfoItem> runningHistoryDetailInfoItems = detailInfos.getAllItem();
        com.google.android.gms.maps.model.LatLngBounds.Builder bounds = new com.google.android.gms.maps.model.LatLngBounds.Builder();
        // An empty run gets no start marker, but the route load still runs.
        if (runningHistoryDetailInfoItems.size() > 0) {
            RunningHistoryDetailInfoItem item = runningHistoryDetailInfoItems.get(0);
            LatLng myLocation = new LatLng(item.latitude, item.longitude);
            // Jumps without animation to the first stored point at zoom 16, before the bounds
            // animation in loadRunningHistoryDetailData moves the camera again.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(myLocation, 16);
            googleMap.moveCamera(cameraUpdate);


            BitmapDescriptor bd = BitmapDescriptorFactory
                    .fromResource(R.drawable.running_geo);

            MarkerOptions option = new MarkerOptions()
                    .position(myLocation)
                    .icon(bd);

            googleMap.addMarker(option);
        }

        loadRunningHistoryDetailData();

    }
}
