/*
 * Base activity that keeps the wristband link and its account checks available to the screens that
 * extend it. Nearly every device action becomes an Intent to BluetoothLeService whose "cmd" extra
 * names the action, sent with startService. Settings, login data and the device auth flag live in
 * one SQLite helper held in a static field, so every subclass shares them. Server calls for logout
 * and device auth run on a worker thread, and their replies come back through a Handler, which
 * shows dialogs, clears the user or broadcasts. Static helpers turn steps into distance and
 * calories using the shared stride, weight and unit values.
 */
package com.lanratra.ibraceletplus.smartwristband;

import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.CameraActivity;
import com.lanratra.ibraceletplus.smartwristband.util.PollingUtils;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基类，需要一直显示BLE状态图标的Activity需要继承此类。同时，如果启动了BLE链接，需要在OnDestroy中关闭BLE
 */
public class BleFragmentActivity extends BaseActivity {

	// 用户自定義保存對象的SQLite數據庫
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;

	/**
	 * Server error code to localized message, filled by initErrorCodeMap when an activity is
	 * created; it is static, so later activities overwrite the same keys with the same strings.
	 */
	public static HashMap<Integer, String> errorCodeMap = new HashMap<Integer, String>();

	/**
	 * Uses the runtime class, so log lines carry the subclass name, not BleFragmentActivity.
	 */
	public final String TAG = getClass().getSimpleName();

	/**
	 * Address of the stored band, loaded in init or set through setDeviceInfo.
	 */
	private String mDeviceAddress = null;

	public boolean sendTempToBle = false;
	/**
	 * The one error dialog shown by process_errorcode; it is kept so the next error can dismiss it
	 * first and two dialogs never stack.
	 */
	private AlertDialog showingDialog = null;

	public BluetoothAdapter mBluetoothAdapter;

	/**
	 * Request code passed with the system enable-Bluetooth prompt.
	 */
	private static final int REQUEST_ENABLE_BT = 1;

	/**
	 * Read in onDestroy: subclasses that set it to false leave BluetoothLeService running after
	 * they close.
	 */
	protected boolean bStopService = true;

	/**
	 * Time in milliseconds of the last server auth request from this instance; 0 means none has
	 * run yet, so the first startAuthDeviceThread call always contacts the server.
	 */
	private long last_auth_timestamp = 0;
	private Thread authDeviceThread;

	/**
	 * Last temperature sent by updateTemp, used to skip repeated sends of the same value.
	 */
	private int lastTemp = 0;

	private boolean bEnableRemoteControlCamera;
	private boolean bEnableVibrateMode;
	private boolean bEnableRingMode;

	/**
	 * Replaces the shared static helper with one bound to this activity, using schema version 5.
	 */
	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,
				"ibraceletplus.db", null, 5);
	}

	/**
	 * The helper is assigned before super.onCreate, so any code reached from the base class's
	 * onCreate already sees the database for this activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/* Iniitial the database */
		initDb();
		super.onCreate(savedInstanceState);

		bStopService = true;

		init();
	}

	/**
	 * Write the BLE command to update the setting of smart band
	 *            
	 * @param data
	 */
	public void writeBleCmd(byte[] data) {
		Intent intent = new Intent(this, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "send");
		bundle.putByteArray("params", data);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName result = startService(intent);
		Log.d(TAG, "writeBleCmd result=" + result.toString());
	}

	/**
	 * Loads the three feature switches from stored running data; each is kept as the text "true"
	 * or "false" and is on when unset.
	 */
	public void initSettings() {
		bEnableRemoteControlCamera = Boolean
				.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						iBraceletplusHelper, "Enable_Remote_Control_Camera",
						String.valueOf(true)));
		bEnableVibrateMode = Boolean
				.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						iBraceletplusHelper, "Enable_Vibrate_Mode",
						String.valueOf(true)));
		bEnableRingMode = Boolean
				.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						iBraceletplusHelper, "Enable_Ring_Mode",
						String.valueOf(true)));
	}

	/**
	 * Runs once per onCreate, in order: error texts, clear the disconnect flag, reset the menu,
	 * load switches, check BLE support, get the adapter, ask to enable Bluetooth, reconnect the
	 * stored band.
	 */
	private void init() {

		// Clearing the disconnect flag undoes the "true" written by finishService, so a fresh
		// start may reconnect.
		initErrorCodeMap();

		// Clear the BLE disconnect flag
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
				"ble_disconnect_mode", String.valueOf(false));

		// -1 marks that no menu item is selected yet.
		mCurMenuItem = -1;
		initSettings();
		// Use this check to determine whether BLE is supported on the device.
		// Then you can
		// selectively disable BLE-related features.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
					.show();
			// Without BLE support the method stops here, so no adapter is stored and no reconnect
			// is attempted.
			return;
		}
		// Initializes a Bluetooth adapter. For API level 18 and above, get a
		// reference to
		// BluetoothAdapter through BluetoothManager.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// The enable prompt is only started; init does not wait for the answer, so the reconnect
		// below may be sent while the radio is still off.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		BleDeviceItem ble = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(iBraceletplusHelper);
		// A null address means no band has been paired yet; then nothing is connected.
		if (ble.getBleDeviceAddress() != null) {
			mDeviceAddress = ble.getBleDeviceAddress();

			reconnectBleDevice(mDeviceAddress);
		}
	}

	/**
	 * Only the address is kept; the device name argument is not stored.
	 */
	public void setDeviceInfo(String deviceName, String deviceAddress) {
		mDeviceAddress = deviceAddress;
	}

	/**
	 * Tells the service to turn silence mode on or off; onPause sends true and onResume sends
	 * false, so it is on only while no such screen is in the foreground.
	 */
	public void enterSilenceMode(boolean enable) {
		Intent intent = new Intent(this, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "entersilencemode");
		bundle.putBoolean("enable", enable);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
	}

	@Override
	public void onResume() {
		// A failure in either the silence request or super.onResume is logged and swallowed, so
		// resuming never crashes here.
		try {
			enterSilenceMode(false);
			super.onResume();
		} catch (Exception ex) {
			Log.e(TAG, "onResume exception: " + ex.getMessage());
		}
	}

	/**
	 * With bStopService true, closing the activity also stops BluetoothLeService and ends the band
	 * connection.
	 */
	@Override
	protected void onDestroy() {
		// If bStopService is true, stop the BluetoothLeService which keeps
		// the ble connection available
		if (bStopService == true) {
			stopService(new Intent(this, BluetoothLeService.class));
		}
		super.onDestroy();
	}

	/**
	 * The sleeping flag comes from stored Sleeping_Mode (default false), which replaces the passed
	 * value before use; vibrate and ring are reread too, so the packet reflects stored settings.
	 */
	public void updateBandMode(boolean isSleepingMode) {
		isSleepingMode = Boolean.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper, "Sleeping_Mode",
						String.valueOf(false)));

		bEnableVibrateMode = Boolean
				.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						iBraceletplusHelper, "Enable_Vibrate_Mode",
						String.valueOf(true)));
		bEnableRingMode = Boolean
				.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						iBraceletplusHelper, "Enable_Ring_Mode",
						String.valueOf(true)));

		// Bits are added into one byte: sleeping gives 128, vibrate 64, ring 32. With all three,
		// (byte)128 is -128, then -64, then -32, which is 0xE0; vibrate and ring only give 96, or
		// 0x60.
		byte mode = 0;

		if (isSleepingMode)
			mode = (byte) 128;

		if (bEnableVibrateMode) {
			mode += 64;
		}

		if (bEnableRingMode) {
			mode += 32;
		}
		// Four-byte packet: opcode 0xF4, 1, then the mode byte twice.
		byte[] Data = { (byte) 244, 1, mode, mode };
		sendBleReq(Data);

		Log.d(TAG, "ble updateBandMode : ");
	}

	/**
	 * Sends only when the temperature differs from the last one sent, so repeated readings cost no
	 * BLE writes.
	 */
	public void updateTemp(int mode, int temp) {
		if (temp != lastTemp) {
			// Top bit set when temp is above zero, next bit when mode is 1. Example: mode 1, temp
			// 25 gives Flag 0xC0 and packet {0xF2, 3, 0, 0xC0, 25}.
			byte Flag = 0;

			if (temp > 0)
				Flag = (byte) 128;

			if (mode == 1) {
				Flag += 64;
			} else {
				Flag += 0;
			}

			// The cast keeps only the low 8 bits of temp, so -5 is sent as 0xFB with the top Flag
			// bit clear.
			byte[] Data = { (byte) 242, 3, 0, Flag, (byte) temp };

			sendBleReq(Data);
			Log.i(TAG, "ble updateTemp : finish");

			lastTemp = temp;
		} else {
			Log.d(TAG, "ble updateTemp : ignore");
		}

	}

	/**
	 * Opens the camera screen only when remote camera control is on, as read by initSettings.
	 */
	public void capturePicture() {
		if (!bEnableRemoteControlCamera)
			return;

		Intent intent = new Intent(this, CameraActivity.class);
		startActivity(intent);
	}

	/**
	 * Reads the stored DistanceUnit, "0" when unset; Integer.parseInt throws NumberFormatException
	 * if the stored text is not a number.
	 */
	private static int getUnit() {
		return Integer.parseInt(IBraceletplusSQLiteHelper.getRunningData(null,
				"DistanceUnit", "0"));
	}

	/**
	 * Calculate the distance.
	 * 
	 * @param step
	 * @return Return the kilometre(Centimetre) or mile(Inch) of distance
	 */
	public static float calcDistance(int step) {
		// Uses the shared stride and unit values; unit is refreshed from storage on every call.
		float distance;
		float step_size = stride;
		unit = getUnit();
		// For unit 1 the stride is cast to int, scaled by KM2MILE, then cut to a whole number,
		// since BigDecimal rounding mode 1 is ROUND_DOWN.
		if (unit == 1)
			step_size = new BigDecimal((int) stride * CommonAttributes.KM2MILE).setScale(0, 1)
					.floatValue();
		// Example in unit 0: 1000 steps with stride 70 give 1000 * 70 / 100 = 700.0.
		distance = step * step_size / 100f;
		return distance;
	}

	// formate2=Integer
	public static int calcCalorie(int step) {
		// Stride and weight are cast to int, and step, stride and weight multiply as ints before
		// CALORIEQUOTE and the division by 100000 apply; the result is cut to a whole number.
		int step_size = (int) stride;
		float calorie = step * step_size * (int) weight
				* CommonAttributes.CALORIEQUOTE / 100000f;

		return (int) calorie;

	}

	// formate2=Float
	public static float calcCalorie2(int step) {
		// Same inputs as calcCalorie but kept in float with no truncation, divided by 100 instead
		// of 100000.
		float calorie2 = step * stride * weight * CommonAttributes.CALORIEQUOTE
				/ 100f;
		return (float) calorie2;
	}

	/**
	 * Calculate the calorie of sport data.
	 * 
	 * @param step
	 * @param mode
	 * @return calorie
	 */
	public static float calcSportCalorie(int step, int mode) {
		// Modes 2, 6, 10 and 19 use weight alone: weight * 14 / 2000, so weight 60 gives 0.42.
		float calorie = 0;

		// Modes 2, 6, 10 and 19 are not counted by steps
		if (mode == 2
				|| mode == 6
				|| mode == 10
				|| mode == 19) {
			calorie = weight * (0.4f * 35 * 1) / 2000;
		} else {
			// Step-based modes: weight * steps * stride * 78 / 10,000,000. Example: weight 60,
			// 1000 steps, stride 70 gives 327,600,000 / 10,000,000 = 32.76.
			calorie = weight * (step * stride) * 78f
					/ 10000000f;
		}
		return calorie;
	}

	/**
	 * Same as calcSportCalorie, but the non-step modes scale with cTime: weight 60 and cTime 30
	 * give 60 * 420 / 2000 = 12.6. cTime 1 gives the calcSportCalorie result.
	 */
	public static float calcSportCalorie2(int step, int mode, int cTime) {
		float calorie = 0;

		if (mode == 2
				|| mode == 6
				|| mode == 10
				|| mode == 19) {
			calorie = weight * (0.4f * 35 * cTime) / 2000;
		} else {
			calorie = weight * (step * stride) * 78f
					/ 10000000f;
		}
		return calorie;
	}

	// get/set for main activity's fragment
	protected Fragment fragment;

	public Fragment getFragment() {
		return fragment;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Name of the current fragment, kept for subclasses.
	 */
	protected String mCurFragmentName;

	/**
	 * Selected menu index; init sets it to -1.
	 */
	protected Integer mCurMenuItem;

	/**
	 * Entry point used by updateBandMode and updateTemp; it forwards straight to writeBleCmd.
	 */
	public void sendBleReq(byte[] params) {
		writeBleCmd(params);
	}

	// clicked function
	public void clickedTakePhoto(View view) {
		((CameraFragment) getFragment()).takePicture();
	}

	public void clickedGallery(View view) {
		((CameraFragment) getFragment()).clickedGallery(view);
	}

	public void clickedSwitchCamera(View view) {
		((CameraFragment) getFragment()).clickedSwitchCamera(view);
	}

	public void clickedSwitchVideo(View view) {
		((CameraFragment) getFragment()).clickedSwitchVideo(view);
	}

	public void clickedFlash(View view) {
		((CameraFragment) getFragment()).clickedFlash(view);
	}

	public void clickedFocusMode(View view) {
		((CameraFragment) getFragment()).clickedFocusMode(view);
	}

	public void clickedShare(View view) {
		((CameraFragment) getFragment()).clickedShare(view);
	}

	public void clickedTrash(View view) {
		((CameraFragment) getFragment()).clickedTrash(view);
	}

	public void clickedExposure(View view) {
		((CameraFragment) getFragment()).clickedExposure(view);
	}

	public void clickedExposureLock(View view) {
		((CameraFragment) getFragment()).clickedExposureLock(view);
	}

	public void clickedSettings(View view) {
		((CameraFragment) getFragment()).clickedSettings(view);
	}

	/**
	 * Asks the service to read the band's device information; results come back through the
	 * service, not through this method.
	 */
	protected void readDeviceInfo() {
		Intent intent = new Intent(this, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "readDeviceInfo");
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
	}

	/**
	 * The userDisconnected flag tells the service whether the user chose to drop the link.
	 */
	public void disconnect(boolean disconnect) {
		Intent intent = new Intent(this, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "disconnect");
		bundle.putBoolean("userDisconnected", disconnect);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName result = startService(intent);
		Log.d(TAG, "disconnect request result=" + result.toString());
	}

	/**
	 * Marks the disconnect as deliberate in storage before stopping BluetoothLeService and
	 * KeepAliveService; init clears this mark on the next start.
	 */
	public void finishService() {
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
				"ble_disconnect_mode", String.valueOf(true));

		Intent intent = new Intent(this, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "finish");
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		boolean result = stopService(intent);
		Log.d(TAG, "finish request result=" + result);

		stopService(new Intent(this, KeepAliveService.class));
	}

	/**
	 * The service does the connecting; this only queues cmd "connect" with the target address.
	 */
	public void reconnectBleDevice(String deviceAddress) {
		Intent intent = new Intent(this, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "connect");
		bundle.putString("address", deviceAddress);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName result = startService(intent);
		Log.d(TAG, "Connect result=" + result.toString());
	}

	/**
	 * Ask the background service to sync the history data.
	 * 
	 * @param bWrite
	 */
	public void syncHistoryDataManual(boolean bWrite) {
		Intent intent = new Intent(this, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "synchistory");
		bundle.putBoolean("enable", bWrite);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName result = startService(intent);
		Log.d(TAG, "syncHistoryDataManual result=" + result.toString());
	}

	/**
	 * Starts or stops a BLE scan inside the service; scan results are handled there.
	 */
	public void scanLeDevice(boolean enable) {
		Intent intent = new Intent(this, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "scanLeDevice");
		bundle.putBoolean("enable", enable);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName result = startService(intent);
		Log.d(TAG, "scanLeDevice result=" + result.toString());
	}

	@Override
	protected void onPause() {
		// Silence mode is turned on as the screen leaves the foreground; onResume turns it off
		// again.
		enterSilenceMode(true);
		super.onPause();
	}

	/**
	 * Opens the login screen, clears stored user data, then closes this activity.
	 */
	protected void backToLogin() {

		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);

		resetLocalUserInfo();

		finish();

	}

	/**
	 * Removes login and profile keys from running data, including the update_userinfo_state flag,
	 * then deletes the cached head image.
	 */
	public void resetLocalUserInfo() {
		Log.e(TAG, "ble:resetLocalUserInfo");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"passport");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "userid");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"username");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"nickname");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Gender");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Height");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Weight");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"StepStride");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Birthday");

		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"update_userinfo_state");

		// The image folder path comes from SysUtils; an empty path means no folder, so no file
		// deletion is attempted.
		String path = SysUtils.createSDCardDir("/smartwristband/imgs");

		if (path.length() != 0) {
			String fullPath = path.concat("/headimg.jpg");
			SysUtils.deleteFile(fullPath);
		}
	}

	/**
	 * Maps each known server error code to its string resource; codes missing here fall back in
	 * getErrorCodeDesc.
	 */
	private void initErrorCodeMap() {
		errorCodeMap.put(40000, getResources().getString(R.string.error_40000));

		errorCodeMap.put(40001, getResources().getString(R.string.error_40001));

		errorCodeMap.put(40002, getResources().getString(R.string.error_40002));

		errorCodeMap.put(40003, getResources().getString(R.string.error_40003));

		errorCodeMap.put(41001, getResources().getString(R.string.error_41001));

		errorCodeMap.put(41002, getResources().getString(R.string.error_41002));

		errorCodeMap.put(41003, getResources().getString(R.string.error_41003));

		errorCodeMap.put(41004, getResources().getString(R.string.error_41004));

		errorCodeMap.put(41005, getResources().getString(R.string.error_41005));

		errorCodeMap.put(41006, getResources().getString(R.string.error_41006));

		errorCodeMap.put(41007, getResources().getString(R.string.error_41007));

		errorCodeMap.put(42001, getResources().getString(R.string.error_42001));

		errorCodeMap.put(42002, getResources().getString(R.string.error_42002));

		errorCodeMap.put(42003, getResources().getString(R.string.error_42003));

		errorCodeMap.put(42004, getResources().getString(R.string.error_42004));

		errorCodeMap.put(42005, getResources().getString(R.string.error_42005));

	}

	/**
	 * Unknown codes get the text for 40001 instead of null.
	 */
	protected String getErrorCodeDesc(int error_code) {
		String ret = getResources().getString(R.string.error_40001);

		if (errorCodeMap.containsKey(error_code)) {
			ret = errorCodeMap.get(error_code);
		}
		return ret;
	}

	/**
	 * Only 41004, 42001, 42002, 42003, 42004 and 42005 show a dialog; every other code returns
	 * with nothing shown.
	 */
	protected void process_errorcode(int error_code, JSONObject json) {
		try {

			String error_desc;

			// The message view is inflated once, then filled by the chosen case and used as the
			// dialog's content.
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View wheel_text_centered = inflater.inflate(
					R.layout.wheel_text_centered, null);
			TextView text = (TextView) wheel_text_centered.findViewById(R.id.text);
			int length = 0;

			switch (error_code) {
			// 42001: information dialog whose buttons only close it.
			case 42001:
				if (text != null)
					text.setText(getErrorCodeDesc(error_code));
				if (showingDialog != null) {
					showingDialog.dismiss();
					showingDialog = null;
				}
				showingDialog = new AlertDialog.Builder(this)
						.setView(wheel_text_centered)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								})
						.setNegativeButton(R.string.action_cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();
				break;
			// 42002: pressing OK sends the user back to login and clears the stored account.
			case 42002:
				if (text != null)
					text.setText(getErrorCodeDesc(error_code));
				if (showingDialog != null) {
					showingDialog.dismiss();
					showingDialog = null;
				}
				showingDialog = new AlertDialog.Builder(this)
						.setView(wheel_text_centered)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										backToLogin();
									}
								})
						.setNegativeButton(R.string.action_cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
				break;
			// 42003: the message is a format string filled with the bound user name from
			// body.bind_username, when present.
			case 42003:
				if (text != null) {
					error_desc = getErrorCodeDesc(error_code);
					if (!json.getJSONObject("body").isNull("bind_username")) {
						String bind_username = (String) json.getJSONObject(
								"body").get("bind_username");
						bind_username = Uri.decode(bind_username);
						length = bind_username.length();
						// Names longer than 6 keep the first and last three characters: "abcdefgh"
						// becomes "abc***fgh"; shorter names are shown whole.
						if (length > 6) {
							bind_username = bind_username.substring(0, 3)
									+ "***" + bind_username.substring(length-3);
						}

						error_desc = String.format(error_desc, bind_username);
					}
					text.setText(error_desc);
				}
				if (showingDialog != null) {
					showingDialog.dismiss();
					showingDialog = null;
				}
				showingDialog = new AlertDialog.Builder(this)
						.setView(wheel_text_centered)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										backToLogin();
									}
								})
						.setNegativeButton(R.string.action_cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();
				break;
			// 41004: information dialog whose OK also returns to login.
			case 41004:

				if (text != null)
					text.setText(getErrorCodeDesc(error_code));
				if (showingDialog != null) {
					showingDialog.dismiss();
					showingDialog = null;
				}
				showingDialog = new AlertDialog.Builder(this)
						.setView(wheel_text_centered)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										backToLogin();
									}
								})
						.setNegativeButton(R.string.action_cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();
				break;

			// 42004: uses the warning title, and both buttons only close it.
			case 42004:
				if (text != null)
					text.setText(getErrorCodeDesc(error_code));
				if (showingDialog != null) {
					showingDialog.dismiss();
					showingDialog = null;
				}
				showingDialog = new AlertDialog.Builder(this)
						.setView(wheel_text_centered)
						.setTitle(R.string.app_warning)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								})
						.setNegativeButton(R.string.action_cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();
				break;

			// 42005: same masked bound-name message as 42003, with OK returning to login.
			case 42005:
				if (text != null) {
					error_desc = getErrorCodeDesc(error_code);
					if (!json.getJSONObject("body").isNull("bind_username")) {
						String bind_username = (String) json.getJSONObject(
								"body").get("bind_username");
						bind_username = Uri.decode(bind_username);
						length = bind_username.length();
						if (length > 6) {
							bind_username = bind_username.substring(0, 3)
									+ "***" + bind_username.substring(length-3);
						}
						error_desc = String.format(error_desc, bind_username);
					}
					text.setText(error_desc);
				}
				if (showingDialog != null) {
					showingDialog.dismiss();
					showingDialog = null;
				}
				showingDialog = new AlertDialog.Builder(this)
						.setView(wheel_text_centered)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										backToLogin();
									}
								})
						.setNegativeButton(R.string.action_cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Store the auth flag returned by the server and act on it.
	 */
	public void process_authflag(JSONObject json) {
		try {
			int auth_flag;

			// Nothing happens unless body.auth_flag is present and not null.
			if (!json.getJSONObject("body").isNull("auth_flag")) {
				auth_flag = (Integer) json.getJSONObject("body").get(
						"auth_flag");

				// error_code is expected as a string holding digits; other text ends in
				// NumberFormatException, which is caught and logged.
				int error_code = Integer.valueOf((String) json.get("error_code"));
				Log.w(TAG, "addUserInfo result : " + error_code);

				// The flag is stored so startAuthDeviceThread can reuse it without asking the
				// server for a day.
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
						"Gear_Auth_Flag", String.valueOf(auth_flag));

				// Flag 0 shows no dialog; any other value shows the error dialog for the reply's
				// code before the flag action runs.
				if (auth_flag != 0) {
					process_errorcode(error_code, json);
				}

				doAuthFlagAction(auth_flag);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flag 1 disconnects and then ends the whole process with System.exit; flag 2 only
	 * disconnects; other values do nothing.
	 */
	protected void doAuthFlagAction(int auth_flag) {
		switch (auth_flag) {
		case 1:
			disconnect(true);
			System.exit(0);
			break;
		case 2:
			disconnect(true);
			break;
		}
	}

	/**
	 * Asks the service to send the stored personal profile to the band.
	 */
	public void setPersonalInfo() {
		Intent intent = new Intent(this, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "setpersonalinfo");
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName result = startService(intent);
		Log.d(TAG, "writeBleCmd result=" + result.toString());
	}

	/**
	 * Worker thread for the logout request; a new one is started on each call.
	 */
	protected Thread logoutThread;

	/**
	 * Starts the logout flow: logoutRunnable posts to the server off the main thread, and
	 * logoutHandler handles the reply.
	 */
	public void startLogouThread() {

		logoutThread = new Thread(logoutRunnable);
		logoutThread.start();
	}

	/**
	 * Created with the activity, so it runs on the main thread's Looper and can touch UI and send
	 * broadcasts.
	 */
	Handler logoutHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			String result = msg.getData().getString("result");
			Log.i(TAG, "logout result:" + result);
			// An empty or bad reply only logs an exception; the finally block still clears local
			// data and broadcasts the logout, so the app logs out even when the server call fails.
			try {
				JSONObject json = new JSONObject(result);
				int error_code = Integer.valueOf((String) json.get("error_code"));
				Log.w(TAG, "ble logout result : " + error_code);

			} catch (JSONException e) {

				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				resetLocalUserInfo();
				Intent intent = new Intent("smartwristband.ACTION_APP_LOGOUT");

				sendBroadcast(intent);
			}
			return true;
		}
	});

	/**
	 * Runs on logoutThread; the reply string, or "" on failure, goes to logoutHandler in a Message
	 * bundle under "result".
	 */
	Runnable logoutRunnable = new Runnable() {
		public void run() {

			String result = logout();

			Message msg = new Message();
			Bundle b = new Bundle();// 存放数据
			b.putString("result", result);
			msg.setData(b);
			logoutHandler.sendMessage(msg);

		}
	};

	/**
	 * Posts the logout JSON and returns the response body; any exception is printed and "" is
	 * returned.
	 */
	private String logout() {

		HttpPost httpRequest = new HttpPost("http://api.wristband-cloud.example:8081/ronaldo-member");
		// Post的参数

		JSONObject jObject = new JSONObject();
		String json_msg = "";

		try {
			// Envelope fields: command, a seq_id from the current time, API version and source;
			// request details go in "body".
			jObject.put("action_cmd", "logout");
			jObject.put("seq_id", String.valueOf(System.currentTimeMillis()));
			jObject.put("version", SysUtils.getApiVersion());
			jObject.put("source", "origin");

			JSONObject body = new JSONObject();
			// The stored passport is sent as tid, "" when absent.
			String tid = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "passport", "");
			body.put("tid", tid);

			String vid = SysUtils.getVID();
			body.put("vid", vid);

			String phoneid = SysUtils.getPhoneId(this);

			body.put("phone_id", phoneid);
			body.put("phone_name", SysUtils.getPhoneName());

			body.put("phone_os", SysUtils.getPhoneOS(this));
			body.put("app_version", SysUtils.getAppVersion(this));
			body.put("phone_type", android.os.Build.MODEL);

			String syslang = this.getResources().getConfiguration().locale
					.getLanguage();

			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			// Nation is the SIM's country code in upper case.
			String nation = tm.getSimCountryIso().toUpperCase();
			String nation_code = SysUtils.get_nation_code(this);

			body.put("nation_code", nation_code);
			body.put("nation", nation);

			String app_lang = this.getResources().getString(R.string.app_lang);
			// app_lang is URL-encoded as UTF-8 before being added.
			app_lang = URLEncoder.encode(app_lang, "utf-8");
			body.put("app_lang", app_lang);
			body.put("sys_lang", syslang);

			BleDeviceItem ble = IBraceletplusSQLiteHelper
					.getBleDeviceInfo(iBraceletplusHelper);
			String device_name = "";
			// The device name is sent only when a band address is stored; otherwise an empty name
			// is encoded.
			if (ble.getBleDeviceAddress() != null) {
				device_name = ble.getBleDeviceName();
			}
			device_name = Uri.encode(device_name, "utf-8");
			body.put("device_name", device_name);

			jObject.put("body", body);
			Log.i(TAG, "updateUserInfo request:" + jObject.toString());

			json_msg = jObject.toString();

			httpRequest.setEntity(new StringEntity(json_msg));
			HttpClient httpclient = new DefaultHttpClient();

			HttpResponse httpResponse = httpclient.execute(httpRequest);
			HttpEntity entity = httpResponse.getEntity();
			return EntityUtils.toString(entity);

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
		return "";
	}

	/**
	 * Example: if the last server check was 3 hours ago, the stored Gear_Auth_Flag (0 when unset)
	 * is acted on at once; after 24 hours (86,400,000 ms) a new request thread starts.
	 */
	public void startAuthDeviceThread() {

		long now_timestamp = System.currentTimeMillis();

		// Ask the server at most once a day, otherwise reuse the stored flag
		if (now_timestamp - last_auth_timestamp < 86400000L) {
			int gear_auth_flag = Integer.valueOf(IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper, "Gear_Auth_Flag",
							String.valueOf(0)));
			doAuthFlagAction(gear_auth_flag);
		} else {

			authDeviceThread = new Thread(authRunnable);
			authDeviceThread.start();
			// The timestamp is set when the thread starts, not when a reply arrives, so a failed
			// request still blocks a new one for a day.
			last_auth_timestamp = now_timestamp;
		}

	}

	/**
	 * Runs on the main thread; it broadcasts ACTION_NOTIFY_AUTH_DEVICE with the code, then stores
	 * and acts on the auth flag.
	 */
	Handler authHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			String result = msg.getData().getString("result");

			Log.i(TAG, "auth result:" + result);
			// An empty result from a failed request fails to parse here, so nothing is broadcast
			// and no flag changes.
			try {
				JSONObject json = new JSONObject(result);
				int error_code = Integer.valueOf((String) json.get("error_code"));
				Log.w(TAG, "ble auth result : " + error_code);
				// Broadcast the auth result
				Intent intent = new Intent(
						"smartwristband.ACTION_NOTIFY_AUTH_DEVICE");
				intent.putExtra("error_code", error_code);
				sendBroadcast(intent);
				process_authflag(json);

			} catch (JSONException e) {

				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	});

	/**
	 * Runs on authDeviceThread; with no stored band address it sends no request and no message.
	 */
	Runnable authRunnable = new Runnable() {
		public void run() {

			BleDeviceItem ble = IBraceletplusSQLiteHelper
					.getBleDeviceInfo(iBraceletplusHelper);
			if (ble.getBleDeviceAddress() != null) {
				String name = ble.getBleDeviceName();
				String mac = ble.getBleDeviceAddress();
				String result = auth(name, mac);

				Message msg = new Message();
				Bundle b = new Bundle();// 存放数据
				b.putString("result", result);
				// The MAC goes into the bundle as well, though authHandler reads only "result".
				b.putString("mac", mac);
				msg.setData(b);
				authHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * Posts a gear_auth request for the given band with the same envelope as logout; returns the
	 * response body or "" on any exception.
	 */
	private String auth(String name, String mac_id) {

		HttpPost httpRequest = new HttpPost("http://api.wristband-cloud.example:8081/ronaldo-gearcenter");
		// Post的参数

		JSONObject jObject = new JSONObject();
		String json_msg = "";

		try {
			jObject.put("action_cmd", "gear_auth");
			jObject.put("seq_id", String.valueOf(System.currentTimeMillis()));
			jObject.put("version", SysUtils.getApiVersion());
			jObject.put("source", "origin");
			JSONObject body = new JSONObject();
			String tid = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "passport", "");
			body.put("tid", tid);
			body.put("mac_id", mac_id);
			// Device name is URI-encoded.
			body.put("device_name", Uri.encode(name, "utf-8"));
			String vid = SysUtils.getVID();
			body.put("vid", vid);

			String syslang = this.getResources().getConfiguration().locale
					.getLanguage();

			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String nation = tm.getSimCountryIso().toUpperCase();
			String nation_code = SysUtils.get_nation_code(this);

			body.put("nation_code", nation_code);
			body.put("nation", nation);

			String app_lang = this.getResources().getString(R.string.app_lang);
			app_lang = URLEncoder.encode(app_lang, "utf-8");
			body.put("app_lang", app_lang);
			body.put("sys_lang", syslang);

			body.put("phone_id", SysUtils.getPhoneId(this));
			body.put("phone_name", SysUtils.getPhoneName());

			body.put("phone_os", SysUtils.getPhoneOS(this));
			body.put("app_version", SysUtils.getAppVersion(this));

			jObject.put("body", body);

			Log.i(TAG, "auth request:" + jObject.toString());
			json_msg = jObject.toString();

			httpRequest.setEntity(new StringEntity(json_msg));
			HttpClient httpclient = new DefaultHttpClient();

			HttpResponse httpResponse = httpclient.execute(httpRequest);
			HttpEntity entity = httpResponse.getEntity();
			return EntityUtils.toString(entity);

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

		return "";
	}

	/**
	 * Turns the repeating location-update broadcast to BluetoothLeService on or off via
	 * PollingUtils, with an interval argument of 1, then sends the start flag with cmd
	 * "startLocation".
	 */
	public void startLocation(boolean enable) {

		if (enable) {
			System.out.println("Start polling service...");
			PollingUtils.startPollingService(
					this,
					1,
					BluetoothLeService.class,
					"smartwristband.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");
		} else {
			System.out.println("Stop polling service...");
			PollingUtils.stopPollingService(this, BluetoothLeService.class,
					"smartwristband.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");
		}

		Intent intent = new Intent(this, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "startLocation");
		bundle.putBoolean("start", enable);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);

	}

	/**
	 * Sends cmd "setparams" with no other data.
	 */
	public void setParams() {

		Intent intent = new Intent(this.getActivity(),
				BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "setparams");
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);

	}

	
	/**
	 * Sends cmd "SendFF"; command names must match BluetoothLeService's case exactly.
	 */
	public void sendFF() {

		Intent intent = new Intent(this.getActivity(),
				BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "SendFF");
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);

	}

	/**
	 * Returns this activity, so setParams and sendFF build their Intents with the activity as
	 * Context.
	 */
	@Override
	public Context getActivity() {
		return this;
	}

}
