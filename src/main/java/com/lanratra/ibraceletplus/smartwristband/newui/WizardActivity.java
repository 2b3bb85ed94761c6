/*
 * Runs a first-use setup wizard of eight fixed pages: a Bluetooth scan start page, a list of
 * nearby wristbands, then stride and unit, gender, height, birth year, weight, and daily step and
 * sleep goals. A broadcast receiver fills the nearby list from scan results, and tapping a row
 * binds that device and jumps ahead to the stride page. Each picker is a scrolling ruler whose
 * scroll listener posts the centred row to a main-thread Handler, which updates the label and
 * writes the value into the app's running-data store. Unit choice (metric 0, US 1) is shared state
 * read by the stride, height and weight handlers and by the ruler adapters. When the activity is
 * destroyed it saves a weight history entry and, if a passport is stored, posts the profile to a
 * server on a background thread.
 */
package com.lanratra.ibraceletplus.smartwristband.newui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItems;
import com.lanratra.ibraceletplus.smartwristband.bean.ComparatorBleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband.widget.NoScrollViewPager;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Navigation goes only through the Prev/Next/Search buttons and through code calling
 * setCurrentItem. iBraceletplusHelper, scanLeDevice, disconnect, reconnectBleDevice,
 * process_authflag and bStopService are not declared here and come through BleFragmentActivity.
 */
public class WizardActivity extends BleFragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener{
	/**
	 * Main-thread handler that runs NextingBand 3 seconds after each press of the search button.
	 */
	protected Handler NextBandHandle = new Handler();
	private View start_scan;
	private View step_stride;
	private View gender;
	private View height;
	private View birthday;
	private View weight;
	private View goal;
	private TextView start_search_tx;
	private TextView pager_title;
	private TextView prev_tx;
	private TextView next_tx;
	private NoScrollViewPager pager;
	private List<View> CardViewList;
	private View device_list;
	private List<BleDeviceItem> BleDeviceConnectedItemList;
	private List<BleDeviceItem> BleDeviceNearbyItemList;
	/**
	 * Index of the shown page, from 0 to 7, matching the order of CardViewList. onPageSelected
	 * keeps it in sync, and the button handlers change it just before calling setCurrentItem.
	 */
	private int currentPager=0;
	private ImageView ivScan;
	private ImageView ivBleScan;
	private static final int MSG_SCANING = 0;
	private Animation operatingAnim;
	private Thread mScanningThread;
	/**
	 * Animation frames picked by index. The last drawable appears twice, so in the 0 to 4 cycle
	 * that frame stays on screen for two 200 ms ticks.
	 */
	private int[] scaning_band_icon_set={
			R.drawable.ble_searching_1,
			R.drawable.ble_searching_2,
			R.drawable.ble_searching_3,
			R.drawable.ble_searching_4,
			R.drawable.ble_searching_4
	};
	/**
	 * Written on the main thread and polled by the scaningBand loop on a worker thread. When it is
	 * false, that loop ends.
	 */
	protected boolean scaning=false;
	private listDeviceViewAdapter nearbyListAdapter=null;
	protected Handler scaningBandHandle = new Handler();
	/**
	 * Stops the scan and moves to the device list page (index 1), whether or not any device was
	 * found.
	 */
	Runnable NextingBand=new Runnable() {
		@Override
		public void run() {
			scanDevices(false);
			currentPager=1;
			pager.setCurrentItem(currentPager);
		}
	};
	
	/**
	 * Posted for 15 seconds after a scan starts, so a scan the user leaves running still ends.
	 */
	Runnable abortSearchingBand=new Runnable() {
		@Override
		public void run() {
			scanDevices(false);
		}
	};
	
	/**
	 * Handles the scan-result broadcast by merging each advertised device into the nearby or
	 * connected list by MAC address, compared ignoring case. The other registered actions are
	 * matched here, but their branches change no state.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("smartwristband.BLESTATECHANGED_BROADCAST")) {
				intent.getIntExtra("state", 0);
			} else if (action.equals("smartwristband.SCANDEVICEDATA_BROADCAST")) {

				String mBleDeviceName = intent.getStringExtra("device_name");
				String mBleDeviceAddress = intent
						.getStringExtra("device_mac_address");
				int mRssi = intent.getIntExtra("device_rssi", 0);
				String mNickname = "";
				// A scan result without a device name is dropped before trimming, which would
				// otherwise throw a NullPointerException.
				if(mBleDeviceName==null){
					return ;
				}
				mBleDeviceName = mBleDeviceName.trim();
				// Only names whose key name SysUtils reports as supported get into the list. Every
				// other advertiser is ignored.
				String deviceKeyName = SysUtils.getDeviceKeyName(mBleDeviceName);
				if(!SysUtils.isSupportDeviceKeyName(deviceKeyName)){
					return ;
				}
				// If a stored device item has the same address, its nickname is picked up. If
				// several match, the last one wins.
				if (items != null) {
					Set<Map.Entry<Integer, BleDeviceItem>> entrys = items
							.getAllItems().entrySet();
					for (Map.Entry<Integer, BleDeviceItem> entry : entrys) {
						BleDeviceItem item = entry.getValue();
						if (item.getBleDeviceAddress().equalsIgnoreCase(
								mBleDeviceAddress)) {
							mNickname = item.getNickname();
						}
					}
				}
				

				// exist becomes true if the address is already in either list. In that case only
				// the RSSI is refreshed, so repeated scan results never add duplicate rows.
				boolean exist = false;
				
				Iterator<BleDeviceItem> anItr = BleDeviceNearbyItemList.iterator();
				while (anItr.hasNext()) {
					BleDeviceItem tmpItem = anItr.next();
					if (tmpItem.getBleDeviceAddress().equalsIgnoreCase(mBleDeviceAddress)) {
						tmpItem.setRssi(mRssi);
						exist = true;
						break;
					}
				}
				// The connected list is checked too, so the device that is already bound is not
				// added again as a nearby entry.
				for (BleDeviceItem item : BleDeviceConnectedItemList) {
					if (item.getBleDeviceAddress().equalsIgnoreCase(
							mBleDeviceAddress)) {
						item.setRssi(mRssi);
						exist = true;
						break;
					}
				}
				if (!exist) {
					BleDeviceItem newItem = null;
					// A known nickname is used as the display name. Otherwise the trimmed
					// advertised name is used, and the nickname argument is then the empty string.
					if(mNickname.length()>0){
						newItem = new BleDeviceItem(mNickname, mBleDeviceAddress,
								mNickname, "", mRssi, "power watch");
					}else{
						newItem = new BleDeviceItem(mBleDeviceName, mBleDeviceAddress,
								mNickname, "", mRssi, "power watch");
					}
					
					BleDeviceNearbyItemList.add(newItem);
					// The list is re-sorted on every insert using ComparatorBleDeviceItem, and
					// then the adapter is told to redraw. RSSI updates to existing rows don't
					// re-sort or notify.
					Collections.sort(BleDeviceNearbyItemList, new ComparatorBleDeviceItem());
					nearbyListAdapter.notifyDataSetChanged();
				}

			} else if (action
					.equals("com.lanratra.ibraceletplus.smartwristband.bluetooth.le.ACTION_GATT_STACK_ERROR")) {
				String msg = getResources().getString(
						R.string.state_ble_stack_error);
			} else if (action
					.equals("smartwristband.ACTION_NOTIFY_AUTH_DEVICE")) {
				intent.getIntExtra("error_code", 200);
			} else if (action
					.equals("smartwristband.ACTION_NOTIFY_UPDATED_BINDED_DEVICE")) {
			}
		}
	};
	private ImageView male_image;
	private ImageView female_image;
	private TextView male_text;
	private TextView female_text;
	private TextView height_tx;
	private ListView lvheight;
	private TextView height_tx_unit;
	private ListView lvstride;
	private HListView lvstep;
	private ViewAdapter strideListAdapter;
	private ViewAdapter heightListAdapter;
	private StepViewAdapter stepListAdapter;
	private ArrayList<String> strideItemList;
	private TextView stride_tx;
	private TextView stride_unit;
	private HViewAdapter weightListAdapter;
	private TextView weight_tx;
	private HListView lvweight;
	private ArrayList<String> weightItemList;
	private ArrayList<String> birthdayItemList;
	private HViewAdapter birthdayListAdapter;
	private HListView lvbirthday;
	private TextView birthday_tx;
	private ArrayList<String> heightItemList;
	private BleDeviceItems items;
	/**
	 * All six *_CHANGED constants equal 0, so each handler's switch case matches any message built
	 * with what 0. sleepHandler matching on step_CHANGED therefore still works.
	 */
	public static final int step_CHANGED=0;
	public static final int sleep_CHANGED=0;
	public static final int weight_CHANGED=0;
	public static final int birthday_CHANGED=0;
	public static final int height_CHANGED=0;
	public static final int Stride_CHANGED=0;
	private ArrayList<String> stepItemList;
	private TextView step_tx;
	private TextView weight_unit_text;
	private TextView unit_metric;
	private TextView unit_us;
	private ArrayList<String> sleepItemList;
	private HListView lvsleep;
	private TextView sleep_tx;
	private SleepViewAdapter sleepListAdapter;
	/**
	 * 0 means metric and 1 means US units. refreshUnit sets it from the stored DistanceUnit value,
	 * and the stride, height and weight handlers read it on every scroll message.
	 */
	private int unit=0;
	/**
	 * Receives the centred stride row from lvstride's scroll listener, shows it in the current
	 * unit and stores StepStride. Positive values are stored. Row 0 is not.
	 */
	Handler strideHandler=new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case Stride_CHANGED:
				String stride = data.getString("stride");
				if(unit==0){
					stride_tx.setText(stride);
					stride_unit.setVisibility(View.VISIBLE);
					stride_unit.setText(getResources().getString(R.string.setting_user_info_stepstride_tip2));
				}else{
					// For US units the row index counts inches and is shown as feet and inches.
					// For example, row 30 gives 30/12 = 2 feet and 30%12 = 6 inches.
					stride_tx.setText(Integer.parseInt(stride)/12+getResources().getString(R.string.height_unit_feet)+Integer.parseInt(stride)%12+getResources().getString(R.string.height_unit_inch));
					stride_unit.setVisibility(View.INVISIBLE);
					float strides = 0;
					try{
						// The inch value is divided by CommonAttributes.CM2INCH and rounded
						// half-up to one decimal, so the stored StepStride value is in the metric
						// unit in either mode.
						strides = Float.valueOf(stride)/CommonAttributes.CM2INCH;
						stride = String.valueOf((new BigDecimal(strides).setScale(1,BigDecimal.ROUND_HALF_UP)).doubleValue());
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
				}
				// In metric mode the raw row string is parsed here. If the US conversion failed,
				// the unconverted string is parsed and stored instead.
				float ststrides = Float.parseFloat(stride);
				if(ststrides>0){
					Log.i("mytest", "select stride :"+stride);
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "StepStride", stride);
				}
				break;
			}
			return true;
		}
	});
	/**
	 * Same flow as strideHandler, but for lvheight rows, storing Height. The first setText is
	 * overwritten by either branch below.
	 */
	Handler heightHandler=new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle data = msg.getData();
			String height="";
			switch (msg.what) {
			case height_CHANGED:
				height = data.getString("height");
				height_tx.setText(height);
				
				if(unit==0){
					height_tx.setText(height);
					height_tx_unit.setVisibility(View.VISIBLE);
					height_tx_unit.setText(getResources().getString(R.string.setting_user_info_stepstride_tip2));
				}else{
					// For example, row 68 in US mode shows 5 feet 8 inches. It is then divided by
					// CM2INCH and rounded to one decimal before storing.
					height_tx.setText(Integer.parseInt(height)/12+getResources().getString(R.string.height_unit_feet)+Integer.parseInt(height)%12+getResources().getString(R.string.height_unit_inch));
					height_tx_unit.setVisibility(View.INVISIBLE);
					float heights = Float.valueOf(height)/CommonAttributes.CM2INCH;
					height = String.valueOf((new BigDecimal(heights).setScale(1,BigDecimal.ROUND_HALF_UP)).doubleValue());
				}
				
				float stheight = Float.valueOf(height);
				if(stheight>0){
					Log.i("mytest", "select height :"+height);
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Height", height);
				}
				break;
			}
			return true;
		}
	});
	/**
	 * Only remembers the chosen year in birthDay. It is written to the store later, when the
	 * weight page (index 6) is shown.
	 */
	Handler birthdayHandler=new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case birthday_CHANGED:
				String birthday = data.getString("birthday");
				birthday_tx.setText(birthday);
				// The format reorders its arguments to year-month-day, and month and day are fixed
				// at 1. For example, 1985 becomes "1985-01-01".
				String ymd=String.format("%3$04d-%2$02d-%1$02d", 1, 1, Integer.parseInt(birthday));
				birthDay=String.valueOf(ymd);
				Log.i("mytest", "select birthday :"+birthDay);
				break;
			}
			return true;
		}
	});
	private String birthDay;
	Handler weightHandler=new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case weight_CHANGED:
				String weight = data.getString("weight");
				
				weight_tx.setText(weight);
				if(unit==0){
					weight_unit_text.setText(getResources().getString(R.string.weight_unit_kg));
				}else{
					weight_unit_text.setText(getResources().getString(R.string.weight_unit_lb));
					// In US mode the row is read as pounds, divided by CommonAttributes.KG2LB and
					// rounded half-up to one decimal. If parsing fails, weights stays 0, and
					// 0/KG2LB is 0, so nothing is stored.
					float weights = 0;
					try{
						weights = Float.valueOf(weight);
					}catch(Exception e){
						e.printStackTrace();
					}
					weights = weights/CommonAttributes.KG2LB;
					weight = String.valueOf((new BigDecimal(weights).setScale(1,BigDecimal.ROUND_HALF_UP)).doubleValue());
				}
				float stweight = Float.parseFloat(weight);
				if(stweight>0){
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Weight", weight);
					Log.i("mytest", "select weight :"+weight);
				}
				break;
			}
			return true;
		}
	});
	/**
	 * The step row index arrives already multiplied by 500, so the stored goal_step is a multiple
	 * of 500. Zero is shown but not stored.
	 */
	Handler stepHandler=new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case step_CHANGED:
				String step = data.getString("step");
				
				step_tx.setText(step);
				int step_int=Integer.parseInt(step);
				if(step_int >=1){
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "goal_step", step);
				}
				break;
			}
			return true;
		}
	});
	/**
	 * Each sleep row stands for 10 minutes. It is shown as hours and minutes and stored as total
	 * minutes in goal_sleep.
	 */
	Handler sleepHandler=new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case step_CHANGED:
				String sleep = data.getString("sleep");
				// Row 45 gives 45/6 = 7 hours and 45%6*10 = 30 minutes, and it is stored as 450.
				// Row 0 is not stored.
				String hour=Integer.parseInt(sleep)/6+"";
				String min=Integer.parseInt(sleep)%6*10+"";
				sleep_tx.setText(hour+getResources().getString(R.string.sleep_hour)+min+getResources().getString(R.string.sleep_min));
				int slp_int=Integer.parseInt(sleep);
				if(slp_int >=1){
					Log.i("mytest", "select P_GOAL_SLEEP :"+String.valueOf(Integer.parseInt(sleep)*10));
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "goal_sleep", String.valueOf(Integer.parseInt(sleep)*10));
				}
				break;
			}
			return true;
		}
	});
	protected Thread updateUserInfoThread;
	/**
	 * Runs on the main thread with the server reply from updateUserInfoRunnable. A non-200
	 * error_code goes to process_authflag, and a 200 reply causes no further action.
	 */
	Handler updateUserInfoHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle extra = msg.getData();
			String content = extra.getString("result");
			boolean logout = extra.getBoolean("logout");			
			Log.i("test", "wizard result:"+content);
			try {
				JSONObject json = new JSONObject(content);
				// error_code is cast to String, so it must come back as a JSON string. A numeric
				// value or an empty or invalid reply ends in one of the catch blocks and is only
				// logged.
				int error_code=Integer.valueOf((String) json.get("error_code"));
				
				Log.w("test", "ble wizard result : " + error_code);
				if(error_code != 200 ){
					process_authflag(json);
					return;
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wizardactivity);
		bStopService=false;
		initView();
		initpager();
		// The permission check is posted one second later, so the dialog and request come after
		// the first layout rather than during onCreate.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				checkAllPermission();
			}
		}, 1000);
	}
	/**
	 * If location is off, on the device versions SysUtils.checkAndroid6 accepts, it offers to open
	 * location settings. Then, on API 23 and above, it requests whichever of fine and coarse
	 * location is not yet granted. The request is skipped when both are already granted.
	 */
	private void checkAllPermission() {
		if(!SysUtils.gpsIsOpen(this)){
			if(SysUtils.checkAndroid6()){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.android_6_needs_location_message);
				builder.setNegativeButton(R.string.action_cancel, null);
				builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int i) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
						// Some devices have no activity for the location settings action, so the
						// same intent is retried with the general settings screen. A second
						// failure is only logged.
						intent.setAction(Settings.ACTION_SETTINGS);

						try {
							startActivity(intent);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
			});
				builder.show();
			}
		}
		String[] permissions={Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};
		if (Build.VERSION.SDK_INT >= 23) {

			ArrayList<String> mPermissionList=new ArrayList<>();

			for (int i = 0; i < permissions.length; i++) {

				boolean state = checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_GRANTED;

				boolean flag=shouldShowRequestPermissionRationale(permissions[i]);

				if (!state) {

					mPermissionList.add(permissions[i]);

				}


			}
			if (mPermissionList.size() > 0) {

				// Request code 0. The outcome is not handled in this class, so a refusal simply
				// leaves the permissions ungranted.
				requestPermissions(mPermissionList.toArray(new String[mPermissionList.size()]), 0);

			}

		}
	}
	
	private void initView() {
		pager_title = (TextView) findViewById(R.id.pager_title);
		start_search_tx= (TextView) findViewById(R.id.start_search_tx);
		prev_tx= (TextView) findViewById(R.id.prev_tx);
		next_tx= (TextView) findViewById(R.id.next_tx);
		start_search_tx.setOnClickListener(this);
		prev_tx.setOnClickListener(this);
		next_tx.setOnClickListener(this);
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
        operatingAnim.setInterpolator(new LinearInterpolator());
	}
	/**
	 * Sets the page title and the Prev button text for page pos (0 to 7), then toggles the button
	 * set through refreshView. Called once from initpager and on every page change.
	 */
	private void refreshBottomView(int pos) {
		switch(pos){
		case 0:
			pager_title.setText(getResources().getString(R.string.wizard_add_device));
			break;
		case 1:
			pager_title.setText(getResources().getString(R.string.wizard_add_device));
			break;
		case 2:
			pager_title.setText(getResources().getString(R.string.user_profile_stride_title));
			break;
		case 3:
			pager_title.setText(getResources().getString(R.string.setting_user_info_gender));
			break;
		case 4:
			pager_title.setText(getResources().getString(R.string.user_profile_height_title));
			break;
		case 5:
			pager_title.setText(getResources().getString(R.string.user_profile_birthday_title));
			break;
		case 6:
			pager_title.setText(getResources().getString(R.string.user_profile_weight_title));
			// The birth year is persisted here, once the user moves on from the birthday page to
			// the weight page. If the user never reaches page 6, Birthday keeps its stored or
			// default value.
			if(birthDay!=null){
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Birthday", String.valueOf(birthDay));
				Log.i("mytest", "add birthday :"+birthDay);
			}
			break;
		case 7:
			pager_title.setText(getResources().getString(R.string.goal_set));
			break;
		default:
			break;
		}
		
		// On the device list page, the Prev button is relabelled as "search again". It still only
		// steps back to page 0.
		if(pos==1){
			prev_tx.setText(getResources().getString(R.string.wizard_start_search_again));
		}else{
			prev_tx.setText(getResources().getString(R.string.prev));
		}
		refreshView(pos);
	}
	/**
	 * Page 0 shows only the search button. Every other page shows only Prev and Next.
	 */
	private void refreshView(int pos) {
		if(pos!=0){
			start_search_tx.setVisibility(View.GONE);
			prev_tx.setVisibility(View.VISIBLE);
			next_tx.setVisibility(View.VISIBLE);
		}else{
			start_search_tx.setVisibility(View.VISIBLE);
			prev_tx.setVisibility(View.GONE);
			next_tx.setVisibility(View.GONE);
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.start_search_tx:
			// Starting a scan empties the nearby list and arms the 15-second stop. Pressing again
			// cancels every pending callback on scaningBandHandle and resets the scan icon to its
			// first frame.
			if(scaning==false){
				BleDeviceNearbyItemList.clear();
				nearbyListAdapter.notifyDataSetChanged();
				scaning=true;
				scaningBandHandle.postDelayed(abortSearchingBand, 15000);
			}else{
				scaning=false;
				scaningBandHandle.removeCallbacksAndMessages(null);
				ivBleScan.setImageResource(R.drawable.ble_searching_1);
			}
			scanDevices(scaning);
			// Posted on both the start and the stop press. Each press queues another move to page
			// 1 after 3 seconds, even after the scan was stopped by hand.
			NextBandHandle.postDelayed(NextingBand, 3000);
			break;
		case R.id.prev_tx:
			if(currentPager>0)
				pager.setCurrentItem(--currentPager);
			break;
		case R.id.next_tx:
			if(currentPager==7)
				finish();
			else
				pager.setCurrentItem(++currentPager);
			break;
		default:
			break;
		}
	}
	/**
	 * Inflates the eight page views and wires each one before listing them in page order, so
	 * CardViewList index equals page index. init_start_scan registers the broadcast receiver here,
	 * so scan results can arrive as soon as onCreate ends.
	 */
	private void initpager() {
		CardViewList=new ArrayList<View>();
		pager = (NoScrollViewPager) findViewById(R.id.wizard_pager);
		pager.setNoScroll(true);
		
		LayoutInflater inflater = (LayoutInflater) 
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		start_scan = inflater.inflate(R.layout.pager_start_scan, null);
		device_list = inflater.inflate(R.layout.pager_device_list, null);
		step_stride = inflater.inflate(R.layout.pager_step_stride, null);
		gender = inflater.inflate(R.layout.pager_gender, null);
		height = inflater.inflate(R.layout.pager_height, null);
		birthday = inflater.inflate(R.layout.pager_birthday, null);
		weight = inflater.inflate(R.layout.pager_weight, null);
		goal = inflater.inflate(R.layout.pager_goal, null);
		
		init_start_scan(start_scan);
		init_device_list(device_list);
		init_step_stride(step_stride);
		init_gender(gender);
		init_height(height);
		init_birthday(birthday);
		init_weight(weight);
		init_goal(goal);
		
		CardViewList.add(start_scan);
		CardViewList.add(device_list);
		CardViewList.add(step_stride);
		CardViewList.add(gender);
		CardViewList.add(height);
		CardViewList.add(birthday);
		CardViewList.add(weight);
		CardViewList.add(goal);
		// The adapter reads CardViewList live, so the list must be complete before setAdapter is
		// called.
		pager.setAdapter(new MyPageAdapter());
		pager.setOnPageChangeListener(this);
		pager.setCurrentItem(currentPager);
		refreshBottomView(currentPager);
		// ivScan is set last. scanDevices uses it, and scanDevices is only reached through later
		// button presses or posted runnables.
		ivScan = (ImageView) start_scan.findViewById(R.id.ivScan);
	}
	/**
	 * Both device lists are created here, so the receiver and the click handler depend on this
	 * running in onCreate first. The adapter holds the nearby list itself, not a copy.
	 */
	private void init_device_list(View v) {
		ListView device_listView= (ListView) v.findViewById(R.id.pager_nearby_device_listView);
		BleDeviceConnectedItemList=new ArrayList<BleDeviceItem>();
		BleDeviceNearbyItemList=new ArrayList<BleDeviceItem>();
		nearbyListAdapter= new listDeviceViewAdapter(this, BleDeviceNearbyItemList);
		nearbyListAdapter.setType(listDeviceViewAdapter.DEVICE_NEARBY);
		device_listView.setAdapter(nearbyListAdapter);
		device_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					ViewHolder carder=(ViewHolder) view.getTag();
					Iterator<BleDeviceItem> anItr = null;
					BleDeviceItem anItem = null;
					String mac=carder.mac;
					BleDeviceItem connectItem=null;
					// Before a new device is chosen, the device bound before it goes back into the
					// nearby list, so it can be picked again later.
					if(BleDeviceConnectedItemList.size()==1){
						BleDeviceItem BleDeviceConnectedItem=BleDeviceConnectedItemList.get(0);
						BleDeviceNearbyItemList.add(BleDeviceConnectedItem);
					}
					
						// The tapped row's MAC (from its ViewHolder tag) is looked up ignoring
						// case, moved to the connected list and removed through the iterator, so
						// the list is never changed during a for-each loop.
						anItr = BleDeviceNearbyItemList.iterator();
						while (anItr.hasNext()) {
							anItem = anItr.next();
							if(anItem.getBleDeviceAddress().equalsIgnoreCase(mac)){
								connectItem=anItem;
								BleDeviceConnectedItemList.clear();
								BleDeviceConnectedItemList.add(anItem);
								anItr.remove();
								break;
							}
						}
						// If the tapped MAC is no longer in the nearby list, nothing is bound and
						// the page does not change.
						if(connectItem==null){
							Log.w("BLE service","connect item is null");
							return ;
						}
						BleDeviceItem bdi=connectItem;
						// The current connection is dropped before the new device is saved and
						// reconnected. An exception anywhere in this handler is caught and only
						// logged.
						disconnect(true);
						
						IBraceletplusSQLiteHelper.insertDeviceInfoData(
								iBraceletplusHelper, bdi.getBleDeviceName(),
								bdi.getBleDeviceAddress(), "power watch");
						reconnectBleDevice(bdi.getBleDeviceAddress());
					nearbyListAdapter.notifyDataSetChanged();
					
					// A successful bind jumps straight to the stride page, index 2.
					currentPager=2;
					pager.setCurrentItem(currentPager);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("BLE service","ble connect ble device: excption");
				}
				
			}
		});
	}
	/**
	 * Registers the activity-lifetime receiver. onDestroy unregisters it, so these two calls must
	 * stay paired.
	 */
	private void init_start_scan(View v) {
		IntentFilter filterBle = new IntentFilter();
		filterBle.addAction("smartwristband.BLESTATECHANGED_BROADCAST");
		filterBle.addAction("smartwristband.SCANDEVICEDATA_BROADCAST");
		filterBle.addAction("com.lanratra.ibraceletplus.smartwristband.bluetooth.le.ACTION_GATT_STACK_ERROR");
		filterBle.addAction("smartwristband.ACTION_NOTIFY_AUTH_DEVICE");
		filterBle.addAction("smartwristband.ACTION_NOTIFY_UPDATED_BINDED_DEVICE");
		registerReceiver(receiver, filterBle);
		ivBleScan=(ImageView) v.findViewById(R.id.pager_ivBleScan);
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}
	@Override
	public void onPageSelected(int arg0) {
		currentPager=arg0;
		refreshBottomView(arg0);
	}
	/**
	 * Starts or stops the BLE scan, together with the spin animation on ivScan and the
	 * frame-cycling worker thread. It is left holding scaning equal to enable.
	 */
	private void scanDevices(boolean enable) {
		scanLeDevice(enable);
		if (enable) {
			// At most one animation thread exists. It is started only when none is recorded, and
			// cleared when scanning is disabled.
			if(mScanningThread==null){
				mScanningThread = new Thread(scaningBand);
				mScanningThread.start();
			}
			ivScan.startAnimation(operatingAnim);
		} else {
			if(mScanningThread!=null){
				mScanningThread.interrupt();
				mScanningThread=null;
			}
			ivScan.clearAnimation();
		}
		// Because scaning is assigned only after the worker thread starts, the new thread may read
		// it as false and exit at once, unless onClick already set it true.
		scaning=enable;
	}
	/**
	 * Serves the eight prebuilt page views by position instead of creating new ones.
	 */
	class MyPageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return CardViewList.size();
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			// A page view may still be attached from an earlier instantiate, and a view may have
			// only one parent, so it is detached before being added again.
			ViewGroup parent = (ViewGroup) CardViewList.get(arg1).getParent();
    		if(parent!=null) parent.removeView(CardViewList.get(arg1));// detach from a previous parent first, a view can only have one parent
    		((ViewPager) arg0).addView(CardViewList.get(arg1));// re-attach to the pager when shown
			return CardViewList.get(arg1);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(CardViewList.get(position));
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}
	/**
	 * Builds the rows of the nearby-device list: display name, MAC, raw RSSI and a signal-strength
	 * icon. A fresh row is inflated on every call, and convertView is not reused.
	 */
	class listDeviceViewAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
		private static final int DEVICE_NEARBY = 0;
		Context local_context;
		private List<BleDeviceItem> itemList;
		private LayoutInflater layoutInflater;
		protected AnimationDrawable adCallBand;

		private int type;
		int count = 0;
		float xDown = 0, yDown = 0, xUp = 0, yUp = 0;

		public listDeviceViewAdapter(Context context, List<BleDeviceItem> strlst) {

			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.local_context = context;
			itemList = strlst;

		}

		// count
		@Override
		public int getCount() {

			return itemList.size();
		}

		// getItem
		@Override
		public Object getItem(int position) {
			// Returns the position, not the device item. Callers use the ViewHolder tag to
			// identify the device instead.
			return position;
		}

		// getItemId
		@Override
		public long getItemId(int position) {
			return position;
		}

		// getView
		@Override
		public View getView(final int position, View convertView, ViewGroup pa) {

			View view = null;

			final BleDeviceItem bi = itemList.get(position);
			view = layoutInflater.inflate(R.layout.fragment_device_listitem_text, null);

			ViewHolder carder = new ViewHolder();
			view.setTag(carder);
			carder.name = (TextView) view.findViewById(R.id.ItemTitle);
			carder.address = (TextView) view.findViewById(R.id.ItemDate);
			carder.rssi = (TextView) view.findViewById(R.id.ItemRssi);
			carder.signal = (ImageView) view.findViewById(R.id.ivSignal);
			ImageView btConnect = (ImageView) view.findViewById(R.id.btConnect);
			btConnect.setTag(carder);
			// get existed nickname
			String nickname = bi.getNickname();
			// Without a nickname, the last two MAC octets are appended to the name, unless it
			// already contains "(". For example, name "Band" with address 11:22:33:44:55:66 shows
			// as "Band(5566)". The address must have at least six colon-separated parts.
			if (nickname == null || nickname.isEmpty()) {
				String deviceName = bi.getBleDeviceName();
				String addr = bi.getBleDeviceAddress();
				String[] addrParts = addr.split(":");
				String deviceNamePre;
				if (!deviceName.contains("(")) {
					deviceNamePre = deviceName + "("
							+ addrParts[4] + addrParts[5]
									+ ")";
				} else {
					deviceNamePre = deviceName;
				}
				carder.name.setText(deviceNamePre);
			} else {
				carder.name.setText(nickname);
			}
			carder.address.setText(bi.getBleDeviceAddress());
      int rssi = bi.getRssi();
      carder.rssi.setText(String.valueOf(rssi));
      int signalIcon = R.drawable.icon_signal4;
      // RSSI buckets: above -50 gives 4 bars, above -65 gives 3, above -80 gives 2, above -95
      // gives 1, and anything else gives 0. For example, -70 shows 2 bars and -100 shows none.
      if (rssi > -50)
        signalIcon = R.drawable.icon_signal4;
      else if (rssi > -65)
        signalIcon = R.drawable.icon_signal3;
      else if (rssi > -80)
        signalIcon = R.drawable.icon_signal2;
			else if (rssi > -95)
        signalIcon = R.drawable.icon_signal1;
			else
			  signalIcon = R.drawable.icon_signal0;
      carder.signal.setImageResource(signalIcon);
			// The row's MAC is kept on the holder, so the item click listener can find the device
			// after the list has been re-sorted.
			carder.mac=bi.getBleDeviceAddress();
			return view;

		}

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;

		}

	}

	/**
	 * Tag attached to each device row. mac is the key the click listener uses.
	 */
	private class ViewHolder {
		TextView name, address, rssi;
		ImageView signal;
		String mac;

	}
	/**
	 * Runs on the worker thread from scanDevices. Every 200 ms it sends the next frame index to
	 * the main-thread handler until scaning turns false. i lives in the Runnable, so a restarted
	 * scan resumes the cycle where it left off.
	 */
	private Runnable scaningBand=new Runnable() {
		private int i=0;
		@Override
		public void run() {
			while(scaning){
				scaningDeviceAnimationHandler.obtainMessage(MSG_SCANING, i).sendToTarget();
				// Indices run 0, 1, 2, 3, 4 and then back to 0, always staying inside
				// scaning_band_icon_set.
				if(i<scaning_band_icon_set.length-1){
					i++;
				}else{
					i=0;
				}
				try {
					// An interrupt from scanDevices(false) only cuts the sleep short. The loop
					// ends because scaning is false by then.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Sets the scan image on the main thread, since the worker thread may not touch views.
	 */
	private Handler scaningDeviceAnimationHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SCANING:
				int i = (Integer) msg.obj;
				ivBleScan.setImageResource(scaning_band_icon_set[i]);
				break;
			}
			return true;
		}
	});
	/**
	 * 1 selects male and 0 selects female. It decides which image shows as pressed and which value
	 * is written to Gender.
	 */
	private int genderDefult=1;
	/**
	 * Each tap stores the gender at once. Before any tap, only the male view is highlighted, and
	 * nothing is stored.
	 */
	private void init_gender(View v) {
		male_image= (ImageView) v.findViewById(R.id.male_image);
		female_image= (ImageView) v.findViewById(R.id.female_image);
		male_text= (TextView) v.findViewById(R.id.male_text);
		female_text= (TextView) v.findViewById(R.id.female_text);
		male_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				genderDefult=1;
				refreshGenderView();
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Gender", "1");
			}
		});
		female_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				genderDefult=0;
				refreshGenderView();
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Gender", String.valueOf(genderDefult));
			}
		});
		refreshGenderView();
	}
	private void refreshGenderView() {
		if(genderDefult!=1){
			male_image.setBackground(getResources().getDrawable(R.drawable.male_nopress));
			female_image.setBackground(getResources().getDrawable(R.drawable.female_press));
			male_text.setTextColor(getResources().getColor(R.color.main_gray_text));
			female_text.setTextColor(getResources().getColor(R.color.title_bar_bg_premier));
		}else{
			male_image.setBackground(getResources().getDrawable(R.drawable.male_press));
			female_image.setBackground(getResources().getDrawable(R.drawable.female_nopress));
			male_text.setTextColor(getResources().getColor(R.color.title_bar_bg_premier));
			female_text.setTextColor(getResources().getColor(R.color.main_gray_text));
		}
	}
	/**
	 * The stride ruler has rows 0 to 111, where each row is one unit of the active system. The
	 * metric/US toggles live on this page too.
	 */
	private void init_step_stride(View v) {
		lvstride = (ListView) v.findViewById(R.id.lvstride);
		stride_tx = (TextView) v.findViewById(R.id.stride_tx);
		stride_unit = (TextView) v.findViewById(R.id.stride_unit);
		
		int lvstrideHeight = lvstride.getHeight();
		
		Resources resource = getResources();
		DisplayMetrics dm = resource.getDisplayMetrics();
		float density = dm.density;
		
		strideItemList = new ArrayList<String>();
		for(int i=0;i<112;i++){
			strideItemList.add(""+i);
		}
		lvstride.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem,
					int heightVisibleItemCount, int visibleItemCount) {
				// The row under the middle of the visible rows is the chosen value: first visible
				// row plus half the visible count, given in the third parameter. For example,
				// first row 35 with 20 rows visible selects row 45.
				String select = strideItemList.get(heightVisibleItemCount/2+firstVisibleItem);
				Message msg = new Message();
				msg.what = Stride_CHANGED;
				Bundle bundle = new Bundle();
				bundle.putString("stride", select);
				msg.setData(bundle);
				strideHandler.sendMessage(msg);
			}
		});
		// The adapter is built with the unit current at creation. refreshUnit replaces it whenever
		// the unit changes.
		strideListAdapter = new ViewAdapter(this, strideItemList, unit);
		lvstride.setAdapter(strideListAdapter);
		 
		unit_metric = (TextView) v.findViewById(R.id.unit_metric);
		unit_us = (TextView) v.findViewById(R.id.unit_us);
		unit_metric.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshUnit(0);
			}
		});
		unit_us.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshUnit(1);
			}
		});
		refreshUnitView();
	}
	/**
	 * Saves the unit, reads it back as the source of truth, then rebuilds the stride and height
	 * rulers so their tick spacing matches. Requires lvheight and weight_unit_text, so it is only
	 * safe after initpager has finished.
	 */
	private void refreshUnit(int u) {
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "DistanceUnit", String.valueOf(u));
		unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		refreshUnitView();
		strideListAdapter = new ViewAdapter(this, strideItemList, unit);
		lvstride.setAdapter(strideListAdapter);
		// The selection goes 10 rows before the default (45 for stride, 172 for height, converted
		// by CM2INCH in US mode), so the default lands near the middle of the ruler.
		lvstride.setSelection(Math.round(unit==0?45:45*CommonAttributes.CM2INCH)-10);
		heightListAdapter = new ViewAdapter(this, heightItemList, unit);
		lvheight.setAdapter(heightListAdapter);
		lvheight.setSelection(Math.round(unit==0?172:172*CommonAttributes.CM2INCH)-10);
		if(unit==0){		
			weight_unit_text.setText(getResources().getString(R.string.weight_unit_kg));
		}else{
			weight_unit_text.setText(getResources().getString(R.string.weight_unit_lb));
		}
	}
	/**
	 * Colours the active unit label. The stride ruler is then reset to first row 35 (45 minus 10),
	 * and refreshUnit moves it again to the unit-specific position.
	 */
	private void refreshUnitView() {
		switch(unit){
		case 0:
			unit_metric.setTextColor(getResources().getColor(R.color.title_bar_bg_premier));
			unit_us.setTextColor(getResources().getColor(R.color.main_gray_text));
			
			break;
		case 1:
			unit_metric.setTextColor(getResources().getColor(R.color.main_gray_text));
			unit_us.setTextColor(getResources().getColor(R.color.title_bar_bg_premier));
			break;
		}
		lvstride.setSelection(Integer.parseInt("45")-10);
	}
	
	/**
	 * The height ruler has rows 0 to 231. Its scroll listener feeds heightHandler the same way the
	 * stride ruler feeds strideHandler.
	 */
	private void init_height(View v) {
		lvheight = (ListView) v.findViewById(R.id.lvheight);
		height_tx = (TextView) v.findViewById(R.id.height_tx);
		height_tx_unit = (TextView) v.findViewById(R.id.height_tx_unit);
		heightItemList = new ArrayList<String>();
		for(int i=0;i<232;i++){
			heightItemList.add(""+i);
		}
		lvheight.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem,
					int heightVisibleItemCount, int visibleItemCount) {
				String select = heightItemList.get(heightVisibleItemCount/2+firstVisibleItem);
				Message msg = new Message();
				msg.what = height_CHANGED;
				Bundle bundle = new Bundle();
				bundle.putString("height", select);
				msg.setData(bundle);
				heightHandler.sendMessage(msg);
			}
		});
		heightListAdapter = new ViewAdapter(this, heightItemList, unit);
		lvheight.setAdapter(heightListAdapter);
		// First visible row 162, so a row near 172 sits mid-list. The exact centre depends on how
		// many rows fit.
		lvheight.setSelection(Integer.parseInt("172")-10);
	}
	
	
	/**
	 * The birth-year ruler has rows 0 to 157, each row standing for year 1900 plus the index, so
	 * the range is 1900 to 2057.
	 */
	private void init_birthday(View v) {
		lvbirthday = (HListView) v.findViewById(R.id.lvbirthday);
		birthday_tx = (TextView) v.findViewById(R.id.birthday_tx);
		birthdayItemList = new ArrayList<String>();
		for (int i = 0; i < 158; i++) {
			birthdayItemList.add("" + i);
		}
		lvbirthday.setOnScrollListener(new AbsHListView.OnScrollListener() {
			public void onScrollStateChanged(AbsHListView view, int scrollState) {
			}
			public void onScroll(AbsHListView view, int firstVisibleItem,
					int heightVisibleItemCount, int visibleItemCount) {
				String select = birthdayItemList.get(firstVisibleItem
						+ heightVisibleItemCount / 2);
				Message msg = new Message();
				msg.what = birthday_CHANGED;
				Bundle bundle = new Bundle();
				// The offset added here matches the 1900 startPoint given to HViewAdapter, so the
				// label on each tick and the reported year agree.
				bundle.putString("birthday", (Integer.parseInt(select)+1900)+"");
				msg.setData(bundle);
				birthdayHandler.sendMessage(msg);
			}
		});
		lvbirthday.setHeaderDividersEnabled(true);
		lvbirthday.setFooterDividersEnabled(true);

		birthdayListAdapter = new HViewAdapter(this, birthdayItemList, 1900);
		lvbirthday.setAdapter(birthdayListAdapter);
		// First visible row 83, which is 1983. The centred year depends on how many rows fit.
		lvbirthday.setSelection(Integer.parseInt("83"));
	}
	/**
	 * The weight ruler has rows 0 to 197, and the row index is the value in the current unit. The
	 * offset is 0, matching startPoint 0 in the adapter.
	 */
	private void init_weight(View v) {
		lvweight = (HListView) v.findViewById(R.id.lvweight);
		weight_tx = (TextView) v.findViewById(R.id.weight_tx);
		weight_unit_text = (TextView) v.findViewById(R.id.weight_unit_text);
		weightItemList = new ArrayList<String>();
		for (int i = 0; i < 198; i++) {
			weightItemList.add("" + i);
		}
		lvweight.setOnScrollListener(new AbsHListView.OnScrollListener() {
			public void onScrollStateChanged(AbsHListView view, int scrollState) {
			}
			public void onScroll(AbsHListView view, int firstVisibleItem,
					int heightVisibleItemCount, int visibleItemCount) {
				String select = weightItemList.get(firstVisibleItem
						+ heightVisibleItemCount / 2);
				Message msg = new Message();
				msg.what = weight_CHANGED;
				Bundle bundle = new Bundle();
				bundle.putString("weight", (Integer.parseInt(select)+0)+"");
				msg.setData(bundle);
				weightHandler.sendMessage(msg);
			}
		});
		lvweight.setHeaderDividersEnabled(true);
		lvweight.setFooterDividersEnabled(true);
		weightListAdapter = new HViewAdapter(this, weightItemList, 0);
		lvweight.setAdapter(weightListAdapter);
		// First visible row 53 (60 − 6 − 1), so a row near 60 sits mid-ruler.
		lvweight.setSelection(Integer.parseInt("60")-6-1);
	}
	/**
	 * Writes a final weight (60 if none or zero is stored) and a weight history record, releases
	 * the receiver and the scan, then starts the profile upload only when a passport exists.
	 */
	@Override
	public void onDestroy() {
		float mWeight = Float.parseFloat(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "60"));
		// A stored 0 is replaced by 60, so the history entry never holds a zero weight.
		mWeight = (mWeight==0f?Float.parseFloat("60"):mWeight);
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Weight", String.valueOf(mWeight));
		String userid=IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByUserWeight(iBraceletplusHelper, mWeight, 0, System.currentTimeMillis(),20, userid);
		unregisterReceiver(receiver);
		scanDevices(false);
		String passport=IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");
		// The upload thread runs on after the activity is gone. Its reply goes to
		// updateUserInfoHandler.
		if(passport.length()>0){
			updateUserInfoThread=new Thread(new updateUserInfoRunnable(false));
			updateUserInfoThread.start();
		}
		
		super.onDestroy();
	}
	/**
	 * Builds two rulers on the goal page. Steps are in 500-step increments (rows 0 to 99, up to
	 * 49,500). Sleep is in 10-minute increments (rows 0 to 151).
	 */
	private void init_goal(View v) {
		//step
		lvstep = (HListView) v.findViewById(R.id.lvstep);
		step_tx = (TextView) v.findViewById(R.id.step_tx);
		stepItemList = new ArrayList<String>();
		for (int i = 0; i < 100; i++) {
			stepItemList.add("" + i);
		}
		lvstep.setOnScrollListener(new AbsHListView.OnScrollListener() {
			public void onScrollStateChanged(AbsHListView view, int scrollState) {
			}
			public void onScroll(AbsHListView view, int firstVisibleItem,
					int heightVisibleItemCount, int visibleItemCount) {
				String select = stepItemList.get(firstVisibleItem+heightVisibleItemCount/2);
				Message msg = new Message();
				msg.what = step_CHANGED;
				Bundle bundle = new Bundle();
				// For example, centred row 16 sends 8000. The conversion happens here, so
				// stepHandler receives the goal itself.
				bundle.putString("step", Integer.parseInt(select)*500+"");
				msg.setData(bundle);
				stepHandler.sendMessage(msg);
			}
		});
		lvstep.setHeaderDividersEnabled(true);
		lvstep.setFooterDividersEnabled(true);
		stepListAdapter = new StepViewAdapter(this, stepItemList, 0);
		lvstep.setAdapter(stepListAdapter);
		// First visible row 14, which is 7000 steps. The centred goal depends on the visible row
		// count.
		lvstep.setSelection(Integer.parseInt("14"));
		//sleep
		lvsleep = (HListView) v.findViewById(R.id.lvsleep);
		sleep_tx = (TextView) v.findViewById(R.id.sleep_tx);
		sleepItemList = new ArrayList<String>();
		for (int i = 0; i < 152; i++) {
			sleepItemList.add("" + i);
		}
		lvsleep.setOnScrollListener(new AbsHListView.OnScrollListener() {
			public void onScrollStateChanged(AbsHListView view, int scrollState) {
			}
			public void onScroll(AbsHListView view, int firstVisibleItem,
					int heightVisibleItemCount, int visibleItemCount) {
				String select = sleepItemList.get(firstVisibleItem+heightVisibleItemCount/2);
				Message msg = new Message();
				msg.what = step_CHANGED;
				Bundle bundle = new Bundle();
				// The sleep row is sent unconverted, and sleepHandler turns it into hours, minutes
				// and a minute total.
				bundle.putString("sleep", Integer.parseInt(select)+"");
				msg.setData(bundle);
				sleepHandler.sendMessage(msg);
			}
		});
		lvsleep.setHeaderDividersEnabled(true);
		lvsleep.setFooterDividersEnabled(true);
		sleepListAdapter = new SleepViewAdapter(this, sleepItemList, 0);
		lvsleep.setAdapter(sleepListAdapter);
		// First visible row 42, which is 7 hours 0 minutes (420 minutes).
		lvsleep.setSelection(Integer.parseInt("42"));
	}
	/**
	 * Carries the logout flag through to the reply bundle. Nothing in this class reads it after
	 * that.
	 */
	class updateUserInfoRunnable implements Runnable{
		boolean logout;
		public updateUserInfoRunnable(boolean logout){
			this.logout=logout;
		}
		@Override
		public void run() {
			// A blocking network call, so it must stay off the main thread. The result goes back
			// through the Handler, never by touching views here.
			String content=updateUserInfo();
			Message mgsuUserInfo = new Message();
			Bundle ud = new Bundle();
			ud.putString("result", content);
			ud.putBoolean("logout", logout);
			mgsuUserInfo.setData(ud);

			updateUserInfoHandler.sendMessage(mgsuUserInfo);
		}
		
	}
	/**
	 * POSTs a user_update JSON command built from stored running data, falling back to defaults
	 * for missing keys. Returns the response body, or the empty string if any step throws.
	 */
	private static String updateUserInfo() {
		String result = "";
		HttpPost request  = new HttpPost("http://api.member-service.example:8081/ronaldo-member");
    	JSONObject json = new JSONObject();
    	
    	try {
			json.put("action_cmd", "user_update");
			// The current time in milliseconds serves as the request sequence id.
			json.put("seq_id", String.valueOf(System.currentTimeMillis()));
			json.put("version", SysUtils.getApiVersion());
			json.put("source", "origin");
			JSONObject userbody=new JSONObject();
			userbody.put("tid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", ""));
			userbody.put("uid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", ""));
			userbody.put("vid", SysUtils.getVID());
			// The nickname is URL-encoded as UTF-8 before it goes into the JSON body.
			userbody.put("name", URLEncoder.encode(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "nickname", ""), "utf-8"));
			// Gender is sent as a number and all other profile fields as strings. A non-numeric
			// stored Gender throws, which the final catch turns into an empty result.
			userbody.put("gender", Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", "1")).intValue());
			userbody.put("height", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height", "172"));
			userbody.put("weight", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "60"));
			userbody.put("stride", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", "45"));
			userbody.put("birth", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01"));
			json.put("body", userbody);
	    	request.setEntity(new StringEntity(json.toString()));
	    	DefaultHttpClient httpClient = new DefaultHttpClient();
	    	HttpResponse response;
	        response = httpClient.execute(request);
	        HttpEntity entity = response.getEntity();
	        // The whole body is read as a string. Any non-2xx status is returned just the same,
	        // for the handler to inspect.
	        result = EntityUtils.toString(entity); 
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty string here makes the handler's JSONObject constructor throw, so a failed
		// request is only logged.
		return result;
	}
	
	/**
	 * Draws the sleep ruler ticks. Every 6th row (one hour) gets a long tick labelled with the
	 * hour count. Every 3rd row (half hour) gets a short tick.
	 */
	class SleepViewAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
		Context local_context;
		private List<String> itemList;
		private LayoutInflater layoutInflater;
		protected AnimationDrawable adCallBand;

		private int startPoint;
		int count = 0;
		float xDown = 0, yDown = 0, xUp = 0, yUp = 0;

		public SleepViewAdapter(Context context, List<String> strlst, int startPoint) {

			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.local_context = context;
			itemList = strlst;
			this.startPoint = startPoint;

		}

		// count
		@Override
		public int getCount() {
			return itemList.size();
		}

		// getItem
		@Override
		public Object getItem(int position) {
			return position;
		}

		// getItemId
		@Override
		public long getItemId(int position) {
			return position;
		}

		// getView
		@Override
		public View getView(final int position, View convertView, ViewGroup pa) {

			View view = null;
			// For example, row 42 is long with label 7, row 45 is short, and row 44 is a plain
			// tick. Row 0 is long with label 0.
			if (position%6==0) {
				view = layoutInflater.inflate(R.layout.goal_scale_long, null);
				strideHolder stridecarder = new strideHolder();
				stridecarder.stride_listitem_long_tx = (TextView) view.findViewById(R.id.stride_listitem_long_tx);
				stridecarder.stride_listitem_long_tx.setText(""+position/6);
			}else if(position%3==0){
				view = layoutInflater.inflate(R.layout.goal_scale_short, null);
			}else{
				view = layoutInflater.inflate(R.layout.goal_scale, null);
			}

			return view;

		}

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
		private class strideHolder {
			TextView stride_listitem_long_tx;
		}
	}
	/**
	 * Draws the step-goal ruler. Every 10th row gets a long tick labelled with its step value, and
	 * every 5th a short tick.
	 */
	class StepViewAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
		Context local_context;
		private List<String> itemList;
		private LayoutInflater layoutInflater;
		protected AnimationDrawable adCallBand;

		private int startPoint;
		int count = 0;
		float xDown = 0, yDown = 0, xUp = 0, yUp = 0;

		public StepViewAdapter(Context context, List<String> strlst, int startPoint) {

			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.local_context = context;
			itemList = strlst;
			this.startPoint = startPoint;


		}

		// count
		@Override
		public int getCount() {

			return itemList.size();
		}


		// getItem
		@Override
		public Object getItem(int position) {
			return position;
		}

		// getItemId
		@Override
		public long getItemId(int position) {
			return position;
		}

		// getView
		@Override
		public View getView(final int position, View convertView, ViewGroup pa) {

			View view = null;
			if (position%10==0) {
				view = layoutInflater.inflate(R.layout.goal_scale_long, null);
				strideHolder stridecarder = new strideHolder();
				stridecarder.stride_listitem_long_tx = (TextView) view.findViewById(R.id.stride_listitem_long_tx);
				// The label is position × 500 plus startPoint, matching the value the scroll
				// listener sends. For example, row 20 reads 10000 with startPoint 0.
				stridecarder.stride_listitem_long_tx.setText(""+(position*500+startPoint));
			}else if(position%5==0){
				view = layoutInflater.inflate(R.layout.goal_scale_short, null);
			}else{
				view = layoutInflater.inflate(R.layout.goal_scale, null);
			}

			return view;

		}

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
		private class strideHolder {
			TextView stride_listitem_long_tx;
		}
	}
	/**
	 * Tick ruler shared by the birth-year and weight pickers. Every 10th row is long and labelled
	 * position + startPoint, and every 5th row is short.
	 */
	class HViewAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
		Context local_context;
		private List<String> itemList;
		private LayoutInflater layoutInflater;
		protected AnimationDrawable adCallBand;

		private int startPoint;
		int count = 0;
		float xDown = 0, yDown = 0, xUp = 0, yUp = 0;

		public HViewAdapter(Context context, List<String> strlst, int startPoint) {

			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.local_context = context;
			itemList = strlst;
			this.startPoint = startPoint;

		}

		// count
		@Override
		public int getCount() {

			return itemList.size();
		}

		// getItem
		@Override
		public Object getItem(int position) {
			return position;
		}

		// getItemId
		@Override
		public long getItemId(int position) {
			return position;
		}

		// getView
		@Override
		public View getView(final int position, View convertView, ViewGroup pa) {

			View view = null;
			if (position%10==0) {
				view = layoutInflater.inflate(R.layout.listitem_scale_long, null);
				strideHolder stridecarder = new strideHolder();
				stridecarder.stride_listitem_long_tx = (TextView) view.findViewById(R.id.stride_listitem_long_tx);
				// With startPoint 1900, row 80 reads 1980. With startPoint 0 for weight, row 60
				// reads 60.
				stridecarder.stride_listitem_long_tx.setText(""+(position+startPoint));
			}else if(position%5==0){
				view = layoutInflater.inflate(R.layout.listitem_scale_short, null);
			}else{
				view = layoutInflater.inflate(R.layout.listitem_scale, null);
			}

			return view;

		}

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
		private class strideHolder {
			TextView stride_listitem_long_tx;
		}
	}
	/**
	 * Vertical ruler for stride and height, whose tick spacing follows the unit: long ticks every
	 * 10 rows in metric, every 12 rows (one foot) in US, and short ticks halfway between.
	 */
	class ViewAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
		Context local_context;
		private List<String> itemList;
		private LayoutInflater layoutInflater;
		protected AnimationDrawable adCallBand;

		private int unit;
		int count = 0;
		float xDown = 0, yDown = 0, xUp = 0, yUp = 0;
		private int Denominator;

		public ViewAdapter(Context context, List<String> strlst, int u) {

			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.local_context = context;
			itemList = strlst;
			this.unit = u;
			// u must be 0 or 1. Any other value leaves Denominator at 0, and the modulo in getView
			// would throw ArithmeticException.
			switch(unit){
			case 0:
				Denominator=10;
				break;
			case 1:
				Denominator=12;		
				break;
			}
		}

		// count
		@Override
		public int getCount() {

			return itemList.size();
		}


		// getItem
		@Override
		public Object getItem(int position) {
			return position;
		}

		// getItemId
		@Override
		public long getItemId(int position) {
			return position;
		}

		// getView
		@Override
		public View getView(final int position, View convertView, ViewGroup pa) {

			View view = null;
			// The label is the raw row index in either unit. For example, in US mode row 24 gets a
			// long tick reading 24, and row 30 gets a short one.
			if (position%Denominator==0) {
				view = layoutInflater.inflate(R.layout.stride_listitem_long, null);
				strideHolder stridecarder = new strideHolder();
				stridecarder.stride_listitem_long_tx = (TextView) view.findViewById(R.id.stride_listitem_long_tx);
				stridecarder.stride_listitem_long_tx.setText(""+position);
			}else if(position%(Denominator/2)==0){
				view = layoutInflater.inflate(R.layout.stride_listitem_short, null);
			}else{
				view = layoutInflater.inflate(R.layout.stride_listitem_scale, null);
			}

			return view;

		}

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
		private class strideHolder {
			TextView stride_listitem_long_tx;
		}
		
	}
}
