/*
 * Lets the user pick which items the wristband shows, stores each checkbox change in running data
 * and asks BluetoothLeService to apply the choice on save. onCreate binds the views and loads the
 * stored states in initView, then initData wires the save button, registers the result receiver
 * and hides rows the device version does not support. The receiver closes the loading dialog
 * opened by save and shows a success or error message. onResume rebuilds the sport summary from
 * the "Customize_Ui_sport" entry, and onDestroy unregisters the receiver that initData registered.
 */
package com.lanratra.ibraceletplus.smartwristband.newui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.SportAttr;
import com.lanratra.ibraceletplus.smartwristband.fragment.GpsSelectActivity;
import com.lanratra.ibraceletplus.smartwristband.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband.widget.LoadingDialog;

public class CustomizeUiActivity extends BleFragmentActivity implements
		android.widget.CompoundButton.OnCheckedChangeListener {
	/**
	 * Created on each save click and set to null by the receiver, so a non-null value means a save
	 * is still waiting for its result broadcast.
	 */
	protected LoadingDialog operatingDialog;
	private CheckBox box_step, box_heart, box_time, box_bicycle,
			box_bloodpressure, box_cal, box_distance, boxStopwatch;
	private TextView tvSportName;
	private CheckBox cbSport;
	private LinearLayout ll_bloodpress, ll_gps, llCalorie, llDistance,
			llRide,llStopwatch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.customize_ui_activity);
		// initView must run first: initData reads the views it binds, and the checkbox listeners
		// it attaches make the later unchecking of hidden rows get stored.
		initView();
		initData();
	}

	private void initData() {
		bStopService = false;
		findViewById(R.id.save_layout).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						Intent mServiceIntent = new Intent(
								CustomizeUiActivity.this,
								BluetoothLeService.class);
						Bundle mBundle = new Bundle();
						// Only the command name goes to the service; the outcome comes back as one
						// of the two broadcasts registered below.
						mBundle.putString("cmd", "setcustomize");
						mServiceIntent.putExtras(mBundle);
						mServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startService(mServiceIntent);
						// The dialog cannot be closed by touching outside it, so it stays up until
						// the receiver handles a result broadcast.
						operatingDialog = new LoadingDialog(
								CustomizeUiActivity.this);
						operatingDialog.setTips(getResources().getString(
								R.string.customize_ui_setting));
						operatingDialog.setCanceledOnTouchOutside(false);
						operatingDialog.show();
					}
				});
		IntentFilter filter_dynamic = new IntentFilter();
		filter_dynamic.addAction("smartwristband.ACTION_NOTIFY_SAVE_UPDATE_customize_UI_SUCCESS");
		filter_dynamic.addAction("smartwristband.ACTION_NOTIFY_SAVE_UPDATE_customize_UI_ERROR");
		// Registered here and unregistered in onDestroy, so results are only handled while this
		// screen exists.
		registerReceiver(receiver, filter_dynamic);

		String deviceversion = MainActivity.getdeviceVersion();
		// The version arrives as a hex string and is turned into text; only a text of exactly 12
		// characters is used to choose rows, and any other length hides every optional row.
		deviceversion = SysUtils.hexStr2Str(deviceversion);
		
		if (deviceversion.length() != 12) {
			ll_bloodpress.setVisibility(View.GONE);
			ll_gps.setVisibility(View.GONE);
			llCalorie.setVisibility(View.GONE);
			llDistance.setVisibility(View.GONE);
			llRide.setVisibility(View.GONE);
			llStopwatch.setVisibility(View.GONE);
		} else {
			// Takes characters 4 to 7, so "ABCDEFGHIJKL" gives "EFGH", the key passed to each
			// MatchUtil check.
			String typeS = deviceversion.substring(4, 8);
			ll_bloodpress
					.setVisibility(MatchUtil.isShowBloodpressTest(typeS) ? View.VISIBLE
							: View.GONE);
			// Devices with GPS show the GPS row in place of the calorie, distance and ride rows.
			if(MatchUtil.supportGps(typeS)){
				ll_gps.setVisibility(View.VISIBLE);
				llCalorie.setVisibility(View.GONE);
				llDistance.setVisibility(View.GONE);
				llRide.setVisibility(View.GONE);
			} else {
				ll_gps.setVisibility(View.GONE);
				llCalorie.setVisibility(View.VISIBLE);
				llDistance.setVisibility(View.VISIBLE);
				llRide.setVisibility(View.VISIBLE);
			}
			llStopwatch.setVisibility(MatchUtil.supportStopwatch(typeS)?View.VISIBLE:View.GONE);
		}
		// Hidden items are switched off
		if (llRide.getVisibility() == View.GONE) {
			// The listeners are already attached, so each of these calls also stores "false" for
			// that item through onCheckedChanged.
			box_bicycle.setChecked(false);
		}
		if (ll_bloodpress.getVisibility() == View.GONE) {
			box_bloodpressure.setChecked(false);
		}
		if (llCalorie.getVisibility() == View.GONE) {
			box_cal.setChecked(false);
		}
		if (llDistance.getVisibility() == View.GONE) {
			box_distance.setChecked(false);
		}
		if(llStopwatch.getVisibility() == View.GONE){
			boxStopwatch.setChecked(false);
		}
	}

	/**
	 * Handles the result of a save started by the save button.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action
					.equals("smartwristband.ACTION_NOTIFY_SAVE_UPDATE_customize_UI_SUCCESS")) {
				// With no save pending the dialog is null, so a stray or repeated broadcast shows
				// nothing.
				if (operatingDialog != null) {
					operatingDialog.hide();
					operatingDialog.dismiss();
					operatingDialog = null;
					new AlertDialog.Builder(CustomizeUiActivity.this)
							.setMessage(
									getResources().getString(
											R.string.customize_ui_setting_success))
							.setPositiveButton(R.string.action_ok,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).show();
				}
			} else if (action
					.equals("smartwristband.ACTION_NOTIFY_SAVE_UPDATE_customize_UI_ERROR")) {
				if (operatingDialog != null) {
					operatingDialog.hide();
					operatingDialog.dismiss();
					operatingDialog = null;
					new AlertDialog.Builder(CustomizeUiActivity.this)
							.setMessage(
									getResources().getString(
											R.string.customize_ui_setting_error))
							.setPositiveButton(R.string.action_ok,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).show();

				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		
		// Pairs with the registerReceiver call in initData.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void initView() {
		tvSportName = (TextView) findViewById(R.id.tvSportName);
		ll_bloodpress = (LinearLayout) findViewById(R.id.ll_bloodpress);
		ll_gps = (LinearLayout) findViewById(R.id.ll_gps);
		box_time = (CheckBox) findViewById(R.id.box_time);
		box_step = (CheckBox) findViewById(R.id.box_step);

		box_bicycle = (CheckBox) findViewById(R.id.box_bicycle);
		box_heart = (CheckBox) findViewById(R.id.box_heart);
		box_bloodpressure = (CheckBox) findViewById(R.id.box_bloodpressure);
		box_cal = (CheckBox) findViewById(R.id.box_cal);
		box_distance = (CheckBox) findViewById(R.id.box_distance);
		((LinearLayout)findViewById(R.id.llBack)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		cbSport = (CheckBox) findViewById(R.id.cbSport);
		llCalorie = (LinearLayout) findViewById(R.id.llCalorie);
		llDistance = (LinearLayout) findViewById(R.id.llDistance);
		llRide = (LinearLayout) findViewById(R.id.llRide);
		
		boxStopwatch = (CheckBox) findViewById(R.id.box_stopwatch);
		llStopwatch = (LinearLayout) findViewById(R.id.llStopwatch);
		
		// Step is written as true before it is read, and onCheckedChanged has no case for it, so
		// the step box always starts checked.
		IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Customize_Ui_step",
				String.valueOf(true));
		// A missing entry counts as checked; distance below is the one item whose default is
		// "false".
		box_step.setChecked(Boolean
				.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
						"Customize_Ui_step", "true")));
		box_bicycle
				.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
						"Customize_Ui_bicycle", "true")));
		box_heart
				.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
						"Customize_Ui_heart", "true")));
		box_bloodpressure.setChecked(Boolean
				.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
						"Customize_Ui_bloodpressure", "true")));
		box_cal.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
				"Customize_Ui_cal", "true")));
		box_distance
				.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
						"Customize_Ui_distance", "false")));
		boxStopwatch.setChecked(Boolean
				.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
						"Customize_Ui_Stopwatch", "true")));
		// Time is always shown: it is forced on, cannot be clicked and gets no listener.
		box_time.setChecked(true);
		box_time.setClickable(false);
		// The listeners are attached after the stored states are loaded, so loading them writes
		// nothing back.
		box_step.setOnCheckedChangeListener(this);
		box_bicycle.setOnCheckedChangeListener(this);
		box_heart.setOnCheckedChangeListener(this);
		box_bloodpressure.setOnCheckedChangeListener(this);
		box_cal.setOnCheckedChangeListener(this);
		box_distance.setOnCheckedChangeListener(this);
		boxStopwatch.setOnCheckedChangeListener(this);
		ll_gps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getActivity(),
						GpsSelectActivity.class));
			}
		});
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each handled box stores "true" or "false" under its own key; step and time fall to the
		// default case and store nothing.
		switch (buttonView.getId()) {

		case R.id.box_bicycle:
			IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper,
					"Customize_Ui_bicycle", String.valueOf(isChecked));
			break;
		case R.id.box_bloodpressure:
			IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper,
					"Customize_Ui_bloodpressure", String.valueOf(isChecked));
			break;
		case R.id.box_cal:
			IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper,
					"Customize_Ui_cal", String.valueOf(isChecked));
			break;
		case R.id.box_distance:
			IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper,
					"Customize_Ui_distance", String.valueOf(isChecked));
			break;
		case R.id.box_heart:
			IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper,
					"Customize_Ui_heart", String.valueOf(isChecked));
			break;
		case R.id.box_stopwatch:
			IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper,
					"Customize_Ui_Stopwatch", String.valueOf(isChecked));
			break;
		default:
			break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// The value is a list of numbers each followed by "_", and the default "67_" stands for
		// one sport.
		String runData = IBraceletplusSQLiteHelper.getRunningData(null, "Customize_Ui_sport",
				"67_");
		// With no underscore the value is treated as no sport chosen, so the summary is cleared
		// and the box unchecked.
		if (runData.contains("_")) {
			String[] datas = runData.split("_");
			String text = "";
			for (int i = 0; i < datas.length; i++) {
				// Skips empty pieces, such as a trailing "_" or two in a row.
				if (!datas[i].equals("")) {
					int value = Integer.parseInt(datas[i]);
					String str = "";
					// Values from 128 map past the first four texts, values from 64 map from the start
					if (value >= 128) {
						// For example, 67 gives index 3 and 130 gives index 130 - 128 + 4 = 6; a
						// value below 64 adds only an empty name.
						str = getString(SportAttr.iaUiText[value - 128 + 4]);
					} else if (value >= 64) {
						str = getString(SportAttr.iaUiText[value - 64]);
					}
					// Names are joined with single spaces, so "67_130_" shows the text at index 3
					// and the text at index 6.
					text += (i == 0 ? "" : " ") + str;

				}
			}
			tvSportName.setText(text);
			// Checked whenever a sport list is stored, even if no name in it resolved.
			cbSport.setChecked(true);
		} else {
			tvSportName.setText("");
			cbSport.setChecked(false);
		}

	}
}
