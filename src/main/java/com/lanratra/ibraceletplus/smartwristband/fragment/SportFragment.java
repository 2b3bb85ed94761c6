/*
 * Runs the sports screen inside MainActivity. It shows tiles for heart-rate and blood-pressure
 * tests, tiles for indoor exercises, and a two-page pager for GPS running and cycling with a
 * total-distance readout. Each click goes through onClick to doSensor, doExcercise or doRunning,
 * which check stored device state and then either show an alert or start another activity, passing
 * mode numbers in a Bundle. The selected pager page (currentPager) picks history type 6 or 7, both
 * for the distance total and for the GPS activity that is launched. A broadcast receiver is
 * registered in onCreateView and unregistered in onDestroy; it re-checks tile visibility when the
 * device version arrives.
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
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.adapter.MyPageAdapter;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.RunningHistoryKeyInfoItem;
import com.lanratra.ibraceletplus.smartwristband.main.BloodPressureActivity;
import com.lanratra.ibraceletplus.smartwristband.main.HeartActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.RunningGMapActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.SportActivity;
import com.lanratra.ibraceletplus.smartwristband.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class SportFragment extends Fragment implements View.OnClickListener {
	private final String TAG = this.getClass().getSimpleName();
	private MainActivity mainActivity;

	private LinearLayout heart_test_layout;
	private LinearLayout bloodpressure_layout;
	private LinearLayout jumping_rope_layout;
	private LinearLayout treadmill_layout;
	private LinearLayout jumping_jack_layout;
	private LinearLayout sit_up_layout;
	private LinearLayout swimming_layout;

	private LinearLayout nav_sports_layout1;
	private LinearLayout nav_sports_layout2;

	private TextView start_gps_sport_tv;
	private TextView tvTotalDistance;
	private TextView tvTotalDistanceUnit;

	/**
	 * Sum of totaldistance over the stored history items of one type. It is reset to zero on every
	 * initGPSSportDistance call and divided by 1000 for display.
	 */
	private int totalDistance = 0;
	/**
	 * Grouping separator and exactly two decimals, so 12345.678 is shown as "12,345.68".
	 */
	DecimalFormat distanceFmt = new DecimalFormat(",##0.00");
	DecimalFormat countFmt = new DecimalFormat(",##0");
	/**
	 * Reacts only to the device-version action and redraws the heart and blood-pressure tiles. The
	 * null check skips the redraw when the layouts are not bound.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"smartwristband.ACTION_NOTIFY_GET_DEVICEVERSION")) {
				if(heart_test_layout!=null){
					ininHeartView();
				}
			}
		}

	};

	/**
	 * Fallback value passed to getRunningData when no firmware entry is stored for the current
	 * device.
	 */
	private String deviceVersion = "";
	private View pager_gps_running;
	private View pager_gps_bicycle;
	private ViewPager pager;
	/**
	 * Pager pages in index order: 0 is the running card and 1 is the bicycle card. This order
	 * matches the values of currentPager.
	 */
	private ArrayList<View> CardViewList;
	private ImageView gps_current_iv;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// This cast only succeeds when the host activity is a MainActivity; all later dialogs,
		// launches and receiver calls use this reference.
		mainActivity = (MainActivity) this.getActivity();

		View view = inflater.inflate(R.layout.fragment_sport, container, false);

		heart_test_layout = (LinearLayout) view
				.findViewById(R.id.heart_test_layout);
		bloodpressure_layout = (LinearLayout) view
				.findViewById(R.id.bloodpressure_layout);
		jumping_rope_layout = (LinearLayout) view
				.findViewById(R.id.jumping_rope_layout);
		treadmill_layout = (LinearLayout) view
				.findViewById(R.id.treadmill_layout);
		jumping_jack_layout = (LinearLayout) view
				.findViewById(R.id.jumping_jack_layout);
		sit_up_layout = (LinearLayout) view.findViewById(R.id.sit_up_layout);
		swimming_layout = (LinearLayout) view
				.findViewById(R.id.swimming_layout);

		nav_sports_layout2 = (LinearLayout) view.findViewById(R.id.nav_sports_layout2);

		gps_current_iv = (ImageView) view.findViewById(R.id.gps_current_iv);
		start_gps_sport_tv = (TextView) view
				.findViewById(R.id.start_gps_sport_tv);
		tvTotalDistance = (TextView) view.findViewById(R.id.tvDistance);
		tvTotalDistanceUnit = (TextView) view.findViewById(R.id.tvDistanceUnit);
		// Every tile and the GPS start label share one listener, and onClick tells them apart by
		// view id.
		heart_test_layout.setOnClickListener(this);
		bloodpressure_layout.setOnClickListener(this);
		jumping_rope_layout.setOnClickListener(this);
		treadmill_layout.setOnClickListener(this);
		jumping_jack_layout.setOnClickListener(this);
		sit_up_layout.setOnClickListener(this);
		swimming_layout.setOnClickListener(this);
		start_gps_sport_tv.setOnClickListener(this);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("smartwristband.ACTION_NOTIFY_GET_DEVICEVERSION");
		// The receiver is registered on the activity, not the fragment, so onDestroy must
		// unregister it on the same activity. The ininHeartView call right after sets the tiles
		// from the version already stored.
		mainActivity.registerReceiver(receiver, intentFilter);
		ininHeartView();
		String bleDeviceName = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper)
				.getBleDeviceName();
		// Devices whose stored name matches "power watch" hide the second row of sport tiles.
		if (bleDeviceName != null && SysUtils.isDeviceName(bleDeviceName, "power watch")) {
			nav_sports_layout2.setVisibility(View.GONE);
		}
		initPager(view);
		return view;
	}

	/**
	 * Index of the selected GPS page: 0 maps to history and running type 6, and 1 maps to type 7.
	 * initPager restores the pager to this page.
	 */
	private int currentPager = 0;

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");

				// Recomputes the total from the database on every resume, so the readout matches
				// the stored history when the screen is shown again.
				switch (currentPager){

					case 0:
						initGPSSportDistance(6);
						break;
					case 1:
						initGPSSportDistance(7);
						break;
				}

		super.onResume();

	}

	/**
	 * Loads the history summaries for this type, device address and user id, then adds up their
	 * distances and shows the total in the stored unit. Example: 5230 with unit 0 gives 5.23,
	 * shown as "5.23" with the km label. Any unit value other than 0 or 1 leaves both text views
	 * unchanged.
	 */
	private void initGPSSportDistance(int type) {
		Log.i("mytest"," sportfragment type: " + type + " , currentpage :"+currentPager);
		totalDistance = 0;
		String strUserId = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "userid", "");

		BleDeviceItem currentDevice = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		String strDeviceCode = "";
		// With no saved address, the query uses an empty device code.
		if (currentDevice.getBleDeviceAddress() != null)
			strDeviceCode = currentDevice.getBleDeviceAddress();

		// The stored unit is parsed with Integer.valueOf, which throws NumberFormatException on a
		// non-numeric value; the default is "0" (kilometres).
		int NDistanceUnit = Integer
				.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
		double dTotalDistance;
		HashMap<String, RunningHistoryKeyInfoItem> items = IBraceletplusSQLiteHelper
				.getRunningHistoryKeyinfos(
						BleFragmentActivity.iBraceletplusHelper,type ,strDeviceCode,
						strUserId).getAllItem();
		items.entrySet().iterator();
		// The keys are sorted before the loop, but an integer sum gives the same result in any
		// order.
		Object[] obj = items.keySet().toArray();
		Arrays.sort(obj);
		for (Object key : obj) {
			RunningHistoryKeyInfoItem item = (RunningHistoryKeyInfoItem) items
					.get((String) key);
			totalDistance += item.totaldistance;

		}

		// 0 = kilometres, 1 = miles
		switch (NDistanceUnit) {
			case 0:
				dTotalDistance = totalDistance * 1.0 / 1000;
				tvTotalDistance.setText(distanceFmt.format(dTotalDistance));
				tvTotalDistanceUnit.setText(R.string.distance_unit_km);
				break;
			case 1:
				dTotalDistance = totalDistance * CommonAttributes.KM2MILE * 1.0 / 1000;
				tvTotalDistance.setText(distanceFmt.format(dTotalDistance));
				tvTotalDistanceUnit.setText(R.string.distance_unit_mile);
				break;
			default:
				break;
		}

	}



	/**
	 * Hides both test tiles, then decodes the stored hex firmware string. Only a decoded string of
	 * exactly 12 characters is used, and characters 4 to 7 form the project code that MatchUtil
	 * checks. A device that supports blood pressure also gets the heart tile.
	 */
	private void ininHeartView() {
		heart_test_layout.setVisibility(View.INVISIBLE);
		bloodpressure_layout.setVisibility(View.INVISIBLE);
		String deviceVersion=SysUtils.hexStr2Str(getdeviceVersion());
		if(deviceVersion!=null&&deviceVersion.length()==12){
			String projectCode = deviceVersion.substring(4,8);
			if(MatchUtil.isShowHeartTest(projectCode)){
				heart_test_layout.setVisibility(View.VISIBLE);
			}
			if(MatchUtil.isShowBloodpressTest(projectCode)){
				bloodpressure_layout.setVisibility(View.VISIBLE);
				heart_test_layout.setVisibility(View.VISIBLE);
			}
		}else{
			heart_test_layout.setVisibility(View.INVISIBLE);
			bloodpressure_layout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Exercise tiles pass fixed sport_mode numbers: rope 1, jumping jack 2, sit-up 3, treadmill 4,
	 * swimming 5. The GPS label starts running (6) or cycling (7), depending on the current page.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.heart_test_layout:
			doSensor(1);
			break;
		case R.id.bloodpressure_layout:
			doSensor(2);
			break;
		case R.id.jumping_rope_layout:
			doExcercise(1);
			break;

		case R.id.treadmill_layout:
			doExcercise(4);
			break;

		case R.id.jumping_jack_layout:
			doExcercise(2);
			break;

		case R.id.sit_up_layout:
			doExcercise(3);
			break;

		case R.id.swimming_layout:
			doExcercise(5);
			break;

		case R.id.start_gps_sport_tv:
			switch (currentPager){
				case 0:
					doRunning(6);
					break;
				case 1:
					doRunning(7);
					break;
			}
			break;
		}
	}

	/**
	 * Refuses to start when no device address is saved or the stored cur_ble_state is 0 or 1; the
	 * state defaults to 0 when absent. Type 1 opens HeartActivity with a "type" extra of 1. Any
	 * other type opens BloodPressureActivity with no extras.
	 */
	private void doSensor(int type) {
		int ble_state = Integer.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(MainActivity.iBraceletplusHelper,
						"cur_ble_state", String.valueOf(0)));
		if (IBraceletplusSQLiteHelper
				.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper)
				.getBleDeviceAddress() == null
				|| ble_state == 0|| ble_state == 1) {
			new AlertDialog.Builder(mainActivity)
					.setTitle(R.string.app_info)
					.setMessage(
							getResources().getString(
									R.string.app_device_error_not_available))
					.setPositiveButton(R.string.action_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
		} else {
			Intent intent;
            if (type == 1) {
				intent = new Intent(mainActivity,
						HeartActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("type", 1);
				intent.putExtras(bundle);

            } else {
				intent = new Intent(mainActivity,
						BloodPressureActivity.class);
            }
            startActivity(intent);
		}

	}

	/**
	 * Requires a live connection according to MainActivity and a stored device name. Failing the
	 * first check shows "device unavailable", and failing the second shows "no function".
	 */
	protected void doExcercise(int type) {
		if (!MainActivity.isBleStateConnected()) {
			new AlertDialog.Builder(mainActivity)
					.setMessage(
							getResources().getString(R.string.device_unavailable))
					.setPositiveButton(R.string.action_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
			return;
		}
		
		BleDeviceItem currentDevice = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);

		Intent intent;
		if (currentDevice.getBleDeviceName() != null
				) {
			{
				intent = new Intent(mainActivity, SportActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("sport_mode", type);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		} else {
			new AlertDialog.Builder(mainActivity)
					.setMessage(
							getResources().getString(R.string.device_nofunction))
					.setPositiveButton(R.string.action_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
		}

	}

	/**
	 * Starts GPS tracking centred on the last stored coordinates, with fixed fallback values when
	 * none are saved. The Google Maps screen is used only when Play Services reports SUCCESS and
	 * the locale country is not CN; otherwise GpsSportActivity is used. Request code 9 identifies
	 * the result.
	 */
	protected void doRunning(int type) {
		Intent intent;

		Double latitude = Double.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(MainActivity.iBraceletplusHelper, "latitude",
						"22.5548740000"));
		Double longitude = Double.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(MainActivity.iBraceletplusHelper, "longitude",
						"113.9556200000"));

		boolean supportsGooglePlay = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(mainActivity) == ConnectionResult.SUCCESS;
		String strCountry = getResources().getConfiguration().locale
				.getCountry();
		if (supportsGooglePlay && !strCountry.equalsIgnoreCase("CN")) {
			intent = new Intent(mainActivity, RunningGMapActivity.class);
		} else {
			intent = new Intent(mainActivity, GpsSportActivity.class);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putDouble("latitude", latitude);
		bundle.putDouble("longitude", longitude);
		intent.putExtras(bundle);
		startActivityForResult(intent, 9);
	}



	/**
	 * Pairs with the registerReceiver call in onCreateView, using the same activity reference.
	 */
	public void onDestroy() {
		mainActivity.unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Looks up the firmware string stored under "device_fw_" plus the device address with colons
	 * removed, so a six-octet address gives a 12-character suffix. With no address, the key is
	 * just "device_fw_".
	 */
	public String getdeviceVersion() {
		BleDeviceItem currentDevice = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		String bleDeviceAddress = "";
		if (currentDevice.getBleDeviceAddress() != null)
			bleDeviceAddress = currentDevice.getBleDeviceAddress()
					.replaceAll(":", "");
		return IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
				"device_fw_" + bleDeviceAddress,deviceVersion);
	}

	/**
	 * Pages are inflated without a parent so that MyPageAdapter can attach them. A page change
	 * updates currentPager, the indicator image and the distance total, in that order.
	 */
	private void initPager(View view){
		CardViewList = new ArrayList<View>();
		pager = (ViewPager) view
				.findViewById(R.id.gps_pager);
		LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pager_gps_running = inflater.inflate(R.layout.pager_gps_running, null);
		pager_gps_bicycle = inflater.inflate(R.layout.pager_gps_bicycle, null);
		CardViewList.add(pager_gps_running);
		CardViewList.add(pager_gps_bicycle);
		pager.setAdapter(new MyPageAdapter(CardViewList));
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentPager = position;
				refreshBottomView(currentPager);
				switch (position) {
					case 0:
						initGPSSportDistance(6);
						break;
					case 1:
						initGPSSportDistance(7);
						break;
				}

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Restores the page saved in currentPager. Calling refreshBottomView directly sets the
		// indicator without relying on the listener firing.
		pager.setCurrentItem(currentPager);

		refreshBottomView(currentPager);
	}

	/**
	 * Sets the indicator image for page 0 or page 1; any other index leaves the current background
	 * unchanged.
	 */
	private void refreshBottomView(int i ){
		switch (i){
			case 0:
				gps_current_iv
						.setBackground(getResources().getDrawable(
								R.drawable.training_gps_1));
				break;
			case 1:
				gps_current_iv
						.setBackground(getResources().getDrawable(
								R.drawable.training_gps_2));
				break;
		}
	}

}
