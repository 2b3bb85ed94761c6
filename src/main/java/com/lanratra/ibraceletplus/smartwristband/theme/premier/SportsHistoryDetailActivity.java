/*
 * Shows the summary of one past workout from values passed in the launching intent's extras: the
 * workout type, start time, count, duration and distance. onCreate reads those extras and a stored
 * detail list, sets the layout, then calls init. init reads the saved distance unit and weight,
 * wires the back and share buttons, picks the title and icon by type, and fills the value fields.
 * Types 4 and 5 show distance and pace; types 1 to 3 show a count and a per-minute rate.
 */
package com.lanratra.ibraceletplus.smartwristband.theme.premier;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.model.LatLng;
import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.RunningHistoryDetailInfoList;
import com.lanratra.ibraceletplus.smartwristband.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband.util.ScreenShot;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SportsHistoryDetailActivity extends BleFragmentActivity {

	private String TAG = "RunningHistoryActivity";
	private LinearLayout llNavBar;
	private LinearLayout llShare;
	private TextView tvDate, tvTotalDistance, tvTotalDistanceUnit, tvPace,
			tvPaceUnit, tvTotalTime, tvRunningCalories,tvSportsTitle;
	private TextView tvTotalCalories, tvTotalCaloriesUnit, tvTotalCount, tvTotalCountUnit;
	private int pathWidth;
	private float density;
	private String running_id;
	private String starttime;
	private String uid; 
	private String macid;
	private RunningHistoryDetailInfoList detailInfos;
	/**
	 * Grouped format with two decimals, e.g. 1234.5 becomes "1,234.50"; the separators follow the
	 * default locale.
	 */
	DecimalFormat distanceFmt = new DecimalFormat(",##0.00");
	DecimalFormat caloriesFmt = new DecimalFormat(",##0.00");
	private Float weight;
	private Integer distanceUnit;
	private int type,totalsteps;
	private long totaltime,totaldistance,pace;
	ArrayList<LatLng> pts;

	/**
	 * When a map snapshot is ready, hands the bitmap to the screenshot helper together with the
	 * navigation bar's current height, so llNavBar must already have been set by init.
	 */
	BaiduMap.SnapshotReadyCallback mapSnapshotCallback = new BaiduMap.SnapshotReadyCallback() {

		@Override
		public void onSnapshotReady(Bitmap snapshot) {
			int navHeight = llNavBar.getHeight();
			ScreenShot.shareWithBitmap(SportsHistoryDetailActivity.this, snapshot, "", navHeight);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView below, since Android rejects window features requested
		// after content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		bStopService = false;
		
		// density converts dp to pixels; e.g. a density of 2.0 gives a pathWidth of 8 px.
		density = this.getResources().getDisplayMetrics().density;
		pathWidth = (int) (density * 4);

		// The caller must supply extras, because a null bundle throws here. Missing int or long
		// keys read as 0, so an absent type matches no case in either switch in init and leaves
		// the layout's own texts.
		Bundle bundle = getIntent().getExtras();
		running_id = bundle.getString("running_id");
		starttime = bundle.getString("starttime");
		type=bundle.getInt("type");
		
		totalsteps = bundle.getInt("totalsteps");
		totaltime = bundle.getLong("totaltime");
		totaldistance=bundle.getLong("totaldistance");
		pace = bundle.getLong("pace");

		detailInfos = IBraceletplusSQLiteHelper.getRunningHistoryDetailinfo(
				iBraceletplusHelper, running_id);

		// The layout must be set before init, because its findViewById calls would otherwise
		// return null.
		setContentView(R.layout.activity_sports_history_detail);

		init();

	}

	private void init() {
		
		// Stored settings come back as strings with defaults "0" (the km display) and "60"; a
		// non-numeric stored value throws NumberFormatException.
		distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "60"));
		
		llNavBar = (LinearLayout) findViewById(R.id.llNavBar);

		((LinearLayout) findViewById(R.id.llBack))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		llShare = (LinearLayout) findViewById(R.id.llShare);
		llShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				ScreenShot.share(SportsHistoryDetailActivity.this, "");

			}

		});

		tvDate = (TextView) findViewById(R.id.tvDate);
		tvTotalDistance = (TextView) findViewById(R.id.tvDistance);
		tvTotalDistanceUnit = (TextView) findViewById(R.id.tvDistanceUnit);
		tvPace = (TextView) findViewById(R.id.tvPace);
		tvPaceUnit = (TextView) findViewById(R.id.tvPaceUnit);
		tvTotalTime = (TextView) findViewById(R.id.tvTotalTime);
		tvRunningCalories = (TextView) findViewById(R.id.tvRunningCalories);
        
		 tvSportsTitle = (TextView)findViewById(R.id.tvSportsTitle);
        
        // Icons get explicit bounds of 32 by 22 dp converted to pixels, because
        // setCompoundDrawables uses the drawable's own bounds and draws nothing while they are
        // empty.
        Drawable nav_up;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        final float density = dm.density;
        final int w = (int) (32 * density);
        final int h = (int) (22 * density);
        Resources res = this.getResources();
		// Type 5 has no case here, so its title keeps the layout default even though the next
		// switch shows its distance.
		switch (type) {
		case 1:
			tvSportsTitle.setText(R.string.sport_mode_jumping_rope);
			nav_up = res.getDrawable(R.mipmap.ico_otpbj_list_);
			nav_up.setBounds(0, 0,w,h);
    		tvSportsTitle.setCompoundDrawables(nav_up, null, null, null);
			break;

		case 2:
			tvSportsTitle.setText(R.string.sport_mode_jumping_jack);
			nav_up = res.getDrawable(R.mipmap.ico_otjump_list);
			nav_up.setBounds(0, 0,w,h);
    		tvSportsTitle.setCompoundDrawables(nav_up, null, null, null);
			break;
		case 3:
			tvSportsTitle.setText(R.string.sport_mode_sit_up);
			nav_up = res.getDrawable(R.mipmap.ico_otywqz_list);
			nav_up.setBounds(0, 0,w,h);
    		tvSportsTitle.setCompoundDrawables(nav_up, null, null, null);
			break;
		case 4:
			tvSportsTitle.setText(R.string.sport_mode_treadmill);
			nav_up = res.getDrawable(R.mipmap.ico_otpaobj_nor);
			nav_up.setBounds(0, 0,w,h);
    		tvSportsTitle.setCompoundDrawables(nav_up, null, null, null);
			break;

		}

		tvDate.setText(starttime);

		switch(type){
		case 4:
		case 5:
			// distance-based sports: distance and pace (seconds per km or mile)
			if(distanceUnit == 0){
				// The distance is divided by 1000 for the km display, e.g. 5000 gives "5.00".
				tvTotalDistance.setText(distanceFmt.format(1.0* totaldistance / 1000));
				tvTotalDistanceUnit.setText(R.string.running_distance_km);
				tvPaceUnit.setText(R.string.running_pace_km);
    			if(totaldistance == 0){
    				tvPace.setText("00'00\"");
    			}else if(totaldistance != 0){
    				// Pace per km, treating totaltime as seconds; the long division runs before
    				// conversion to double, so fractions are dropped. E.g. totaltime 1800 and
    				// totaldistance 5000 give 1000*1800/5000 = 360, shown as 06'00". Results of
    				// 3600 or more switch to the hours form.
    				double minute = 1000 * totaltime / totaldistance;
    				if(minute < 3600){
    					tvPace.setText(String.format("%1$02d'%2$02d\"", (int) (minute / 60), (int) (minute % 60)));
    				}else{
    					tvPace.setText(String.format("%1$02dH %2$02d'%3$02d\"",(int) (minute / 3600), (int) (minute % 3600 / 60),(int) (minute % 60)));
    				}
    			}
        	}else if(distanceUnit == 1){
        		// Same steps as the km branch, but both the shown distance and the pace divisor
        		// are scaled by CommonAttributes.KM2MILE.
        		tvTotalDistance.setText(distanceFmt.format(1.0* totaldistance * CommonAttributes.KM2MILE /1000));
				tvTotalDistanceUnit.setText(R.string.running_distance_mi);
				tvPaceUnit.setText(R.string.running_pace_mi);
    			if(totaldistance == 0){
    				tvPace.setText("00'00\"");
    			}else if(totaldistance != 0){
    				double minute = 1000 * totaltime / (totaldistance * CommonAttributes.KM2MILE);
    				if(minute < 3600){
    					tvPace.setText(String.format("%1$02d'%2$02d\"", (int) (minute / 60), (int) (minute % 60)));
    				}else{
    					tvPace.setText(String.format("%1$02dH %2$02d'%3$02d\"",(int) (minute / 3600), (int) (minute % 3600 / 60),(int) (minute % 60)));
    				}
    			}
    		}
			break;
			
		case 1:
		case 2:
		case 3:
			// count-based sports: total count and count per minute
			tvTotalDistance.setText(String.valueOf(totalsteps));
			tvTotalDistanceUnit.setText(R.string.sport_total_data_count);
			if(totaltime == 0){
				tvPace.setText("0");
			}else{
				// Counts per minute, using integer division: e.g. 300 counts over 120 seconds give
				// 60*300/120 = 150. A zero totaltime is caught above.
				tvPace.setText( String.format("%1$d",60 * totalsteps / totaltime));
			}
			tvPaceUnit.setText(R.string.running_speed);
			
			break;
			
		
		}

		tvTotalTime.setText(DateUtil.getTime(totaltime));
		// Calories are distance in km times the stored weight times
		// CommonAttributes.RUNNINGCALORIEQUOTE for every type, so a count-based workout with zero
		// distance shows 0.00. E.g. 5000 m at weight 60 gives 300 times the quote.
		tvRunningCalories.setText(caloriesFmt.format(1.0*totaldistance/1000*weight * CommonAttributes.RUNNINGCALORIEQUOTE / 1));

	}
}
