/*
 * Shows the progress of a wristband data sync that the Bluetooth service drives through
 * broadcasts, then uploads the results and closes. On create it opens the local database and
 * registers a receiver for the sync, error and sports-history actions. It also shows a start time
 * derived from a stored last-read timestamp kept per user and device. Progress broadcasts only
 * move the bar forward, and finish broadcasts call uploadDataToServer. That method starts a
 * background profile-update POST, whose reply reaches updateUserInfoHandler, and may upload unsent
 * records through ServerDataUpload. Error and cancel broadcasts show a message and reveal the
 * close button.
 */
package com.lanratra.ibraceletplus.smartwristband;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.UploadSport;
import com.lanratra.ibraceletplus.smartwristband.util.HttpDownload;
import com.lanratra.ibraceletplus.smartwristband.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;
import com.cyrovan.serverdataload.ServerDataUpload;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDataActivity extends BaseActivity {

	private LinearLayout llClose;

	private TextView tvLastSyncDatetime;
	private ProgressBar pbSyncState;
	private TextView tvState;
	private TextView process_text;

	/**
	 * Static, so it is shared by every instance and replaced by initDb on each onCreate; the
	 * upload code reads BleFragmentActivity.iBraceletplusHelper instead.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;

	/**
	 * Parses the "datetime" extra of progress broadcasts, so that text must match this pattern; on
	 * a mismatch, parse with a ParsePosition returns null instead of throwing.
	 */
	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	/**
	 * Reused by the receiver for each progress broadcast rather than allocated per message.
	 */
	private Calendar c = Calendar.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syncdata);
		init();
	}

	private void init() {

		initDb();

		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction("smartwristband.BLESTATECHANGED_BROADCAST");
		localIntentFilter.addAction("smartwristband.ACTION_NOTIFY_BLE_SYNC_DATETIME");
		localIntentFilter.addAction("smartwristband.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH");
		localIntentFilter.addAction("smartwristband.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_NO_E07");
		localIntentFilter.addAction("smartwristband.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_ONE_MINUTE");
		localIntentFilter.addAction("smartwristband.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_CANCELING");
		localIntentFilter.addAction("smartwristband.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL");
		localIntentFilter.addAction("smartwristband.ACTION_NOTIFY_BLE_SYNC_DATA_UPDATE_PERSONAL_ERROR");
		localIntentFilter.addAction("smartwristband.ACTION_NOTIFY_BLE_SYNC_DATA_ERROR");
		localIntentFilter.addAction("smartwristband.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR");
		localIntentFilter.addAction("smartwristband.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT");

		localIntentFilter.addAction("smartwristband.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_FINISH");
		localIntentFilter.addAction("smartwristband.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_ERROR");
		localIntentFilter.addAction("smartwristband.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_TIMEOUT");

		// Every action dispatched in onReceive must also be added above, or it is never delivered;
		// onDestroy unregisters this receiver.
		registerReceiver(this.receiver, localIntentFilter);

		tvLastSyncDatetime = (TextView) findViewById(R.id.tvLastSyncDatetime);
		process_text = (TextView) findViewById(R.id.process_text);
		pbSyncState = (ProgressBar) findViewById(R.id.pbSyncState);
		tvState = (TextView) findViewById(R.id.tvState);
		llClose = (LinearLayout) findViewById(R.id.llClose);

		llClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		/**
		 * 初始化同步进度；
		 */

		String userId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");

		IBraceletplusSQLiteHelper.getBindedDevices(iBraceletplusHelper).getAllItems().entrySet().iterator();

		String macAddress = "";

		BleDeviceItem bi = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);

		if (bi.getBleDeviceAddress() != null) {
			// Colons are stripped so the key below matches the one built in updateUserInfo.
			macAddress = bi.getBleDeviceAddress().replaceAll(":", "");
		}

		// For user "42" and address "AA:BB:CC:DD:EE:FF" the key is
		// "User_42_Mac_AABBCCDDEEFF_Last_Read_Band_Data_Time"; updateUserInfo builds the same
		// string, so both formats must stay identical.
		String key = String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", userId, macAddress);

		// Defaults to "0" when nothing was ever read; a stored value that is not a number makes
		// Long.valueOf throw.
		String strMiss = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, key, String.valueOf(0));

		long missdate = Long.valueOf(strMiss);

		Date date = new Date(missdate);
		Calendar cur = Calendar.getInstance();
		long requestTime = cur.getTimeInMillis();
		// Whole hours since the last read, truncated by integer division; a missdate of 0 always
		// gives far more than 7 * 24.
		long requestHours = (requestTime - missdate) / (1000 * 60 * 60);
		// 超过7*24小时
		if (requestHours > 7 * 24) {
			// Never read before means the start is yesterday at midnight, while an older read is
			// shown as midnight six days ago. For example, at 14:00 on day 10 with a read on day
			// 1, the start becomes day 4 at 00:00:00; milliseconds are left as they are but are
			// not printed.
			if (missdate == 0) {
				cur.add(Calendar.DAY_OF_MONTH, -1);
			} else {
				cur.add(Calendar.DAY_OF_MONTH, -6);
			}
			// 同步的开始时间默认从最近一周开始
			cur.set(Calendar.HOUR_OF_DAY, 0);
			cur.set(Calendar.MINUTE, 0);
			cur.set(Calendar.SECOND, 0);
			missdate = cur.getTimeInMillis();
			date = new Date(missdate);
		}

		// Uses the default locale, like the formatter field.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strLastSyncDatetime = sdf.format(date);

		tvLastSyncDatetime.setText(strLastSyncDatetime);

		Log.i("BLE service", "ble SyncDataActivity init finish.");
	}

	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(SyncDataActivity.this, "ibraceletplus.db", null, 5);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();

			// Dispatches on the action string; one branch runs per broadcast.
			if(strAction.equals("smartwristband.BLESTATECHANGED_BROADCAST")) {
				// The default 0 matches no case in onNotifyBleState, so a missing extra leaves the
				// text unchanged.
				int curBleState = intent.getIntExtra("state"
						,0);
				onNotifyBleState(curBleState);
			}
			else if (strAction.equals("smartwristband.ACTION_NOTIFY_BLE_SYNC_DATETIME")) {
				tvState.setText(getResources().getString(
						R.string.app_history_data_title));
				String strDatetime = intent.getStringExtra("datetime");
				// startdatetime is in milliseconds and expiredhour is the length of the span to
				// sync, in hours.
				long startTime = intent.getLongExtra("startdatetime", 0);
				long tHour = intent.getLongExtra("expiredhour", 0);

				int nProcess = 0;
				ParsePosition pos = new ParsePosition(0);
				Date strtodate = formatter.parse(strDatetime, pos);
				c.setTime(strtodate);

				// Progress is the time from startTime to the current record, as a percentage of
				// the span. Example: a record 6 h after start with tHour 24 gives (6h*100)/24h =
				// 25. A span of 0 means there is nothing left to read, so the bar is full.
				if (tHour != 0) {
					long nCurTime = c.getTimeInMillis();
					long nSeconds = (tHour * 3600 * 1000);
					// Multiplying by 100 before dividing keeps precision in long arithmetic before
					// the int cast.
					nProcess = (int) (((nCurTime - startTime) * 100) / nSeconds);
				} else {
					nProcess = 100;
				}

				if (nProcess < 0) {
					nProcess = 0;
				}

				// Keeps the bar from moving backward when a later broadcast carries an earlier
				// record time.
				if (nProcess < pbSyncState.getProgress()) {
					nProcess = pbSyncState.getProgress();
				}

				pbSyncState.setProgress(nProcess);

				tvLastSyncDatetime.setText(strDatetime);
				// The text caps at 100 even when the computed value overshoots the span.
				int step = nProcess > 99 ? 100 : nProcess;
				process_text.setText(String.valueOf(step) + "%");

			} else if (strAction.equals("smartwristband.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH")) {

				// Uploads before filling the bar. Devices whose name MatchUtil.equalNameE07
				// accepts then request sports history and stay open until a SPORTS_HISTORY
				// broadcast arrives; the others notify and close at once.
				uploadDataToServer();

				pbSyncState.setProgress(100);

				int step = 100;
				process_text.setText(String.valueOf(step) + "%");

				String strBleName = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceName();
				if ((strBleName != null)
						&& MatchUtil.equalNameE07(strBleName)) {
					// 如果同步完手环里面数据之后，获取运动历史数据；
					syncSportsHistory(context);
				} else {
					sendmsgFinishSyncData();
					finish();
				}
			} else if (strAction.equals("smartwristband.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_NO_E07")) {
				// Same ending as a plain finish, but with no sports-history step and with the
				// finish broadcast sent before the upload.
				sendmsgFinishSyncData();

				pbSyncState.setProgress(100);
				int step = 100;
				process_text.setText(String.valueOf(step) + "%");

				uploadDataToServer();
				finish();
			} else if (strAction.equals("smartwristband.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_ONE_MINUTE")) {
				sendmsgFinishSyncData();

				pbSyncState.setProgress(100);
				int step = 100;
				process_text.setText(String.valueOf(step) + "%");

				uploadDataToServer();
				finish();
			} else if (strAction.equals("smartwristband.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_FINISH")) {
				// All three sports-history outcomes end the same way, because the main data was
				// already uploaded in the DATA_FINISH branch.
				sendmsgFinishSyncData();
				finish();
			} else if (strAction.equals("smartwristband.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_ERROR")) {
				sendmsgFinishSyncData();
				finish();
			} else if (strAction.equals("smartwristband.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_TIMEOUT")) {
				sendmsgFinishSyncData();
				finish();
			} else if (strAction.equals("smartwristband.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL")) {
				// Cancel and error branches keep the activity open and only reveal the close
				// button, so the user reads the message before dismissing it.
				tvState.setText(getResources().getString(R.string.app_history_data_canceled));

				llClose.setVisibility(View.VISIBLE);
			} else if (strAction.equals("smartwristband.ACTION_NOTIFY_BLE_SYNC_DATA_UPDATE_PERSONAL_ERROR")) {
				tvState.setText(getResources().getString(R.string.app_history_data_update_personal_info_error));
				llClose.setVisibility(View.VISIBLE);
			} else if (strAction.equals("smartwristband.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR")) {
				tvState.setText(getResources().getString(R.string.state_connected_failed));
				llClose.setVisibility(View.VISIBLE);
			} else if (strAction.equals("smartwristband.ACTION_NOTIFY_BLE_SYNC_DATA_ERROR")
					|| strAction.equals("smartwristband.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT")) {
				tvState.setText(getResources().getString(R.string.state_send_data_failed));
				llClose.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Maps state codes 2 to 5 to status strings and ignores every other code. The null checks
	 * cover calls made before init has bound tvState.
	 */
	public void onNotifyBleState(int state) {
		Resources res = getResources();
		switch(state)
		{
		case 2:
			if (tvState != null) {
				tvState.setText(res.getString(R.string.state_connected));
			}
			break;
		case 4:
			if (tvState != null) {
				tvState.setText(res.getString(R.string.state_connected_failed));
			}
			break;
		case 3:
			if (tvState != null) {
				tvState.setText(res.getString(R.string.state_connected_completed));
			}
			break;
		case 5:
			if (tvState != null) {
				tvState.setText(res.getString(R.string.state_send_data_failed));
			}

			break;
		}
	};

	private boolean bSyncSportsHistory = false;
	private int isuploadOnce = 1;

	// 同步运动历史数据；
	private void syncSportsHistory(Context context) {
		// Only written here; the service answers with the SPORTS_HISTORY broadcasts handled in the
		// receiver.
		bSyncSportsHistory = true;
		Intent msgIntent = new Intent(context, BluetoothLeService.class);
		Bundle msgData = new Bundle();

		// BluetoothLeService reads the "cmd" extra to pick the operation.
		msgData.putString("cmd", "syncSportsHistory");
		msgIntent.putExtras(msgData);
		msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startService(msgIntent);
	}

	@Override
	protected void onDestroy() {

		// Requests health data only when the decoded version text has exactly 12 characters and
		// MatchUtil.supportHealth accepts characters 4 to 7. Day index 0 is requested.
		String version = SysUtils.hexStr2Str(getDeviceVersion());
		if (version.length() == 12 && MatchUtil.supportHealth(version.substring(4, 8))) {
			getHealth(0);
		}

		// Pairs with registerReceiver in init; it runs after the health request because that
		// request goes to the service, not to this receiver.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Asks BluetoothLeService for health data of the day at index; onDestroy passes 0.
	 */
	public void getHealth(int index) {
		Intent msgIntent = new Intent(SyncDataActivity.this,
				BluetoothLeService.class);
		msgIntent.putExtra("cmd", "getHealth");
		msgIntent.putExtra("day", index);
		msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(msgIntent);
	}

	/**
	 * Reads "cur_ble_state" from the running data; 0, 1 or a missing value counts as not connected
	 * and every other code as connected.
	 */
	public boolean isBleStateConnected() {
		String strState = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "cur_ble_state", String.valueOf(0));
		int nState = Integer.valueOf(strState).intValue();
		if ((nState == 0) || (nState == 1)) {
			return false;
		}

		return true;
	}

	/**
	 * Holds the thread most recently started by uploadDataToServer; each call replaces it.
	 */
	protected Thread updateUserInfoThread;

	private void sendmsgFinishSyncData() {
		// A bare broadcast with no extras, sent on every path that ends the sync successfully or
		// after sports history.
		Intent intentSyncFinish = new Intent("sendmsgFinishSyncData");
		sendBroadcast(intentSyncFinish);
	}

	/**
	 * Built during activity construction, so it is bound to the main thread's looper and
	 * handleMessage runs there. It parses the server reply and logs error_code, which it expects
	 * as a JSON string. An empty reply or a numeric code throws inside the try, and the exception
	 * is only printed.
	 */
	Handler updateUserInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			String result = data.getString("result");
			boolean logout = data.getBoolean("logout");
			Log.i(TAG, "result:" + result);

			try {
				try {
					JSONObject jo = new JSONObject(result);
					Object error_code = jo.get("error_code");
					int code = Integer.valueOf((String) error_code);
					Log.w(TAG, "ble login result : " + code);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Throwable t) {
				throw t;
			}

		}
	};

	/**
	 * Runs the blocking updateUserInfo call off the main thread and hands the reply, with the
	 * logout flag, to updateUserInfoHandler in a Bundle.
	 */
	class updateUserInfoRunnable implements Runnable {
		boolean logout = false;

		public updateUserInfoRunnable(boolean logout) {
			this.logout = logout;
		}

		@Override
		public void run() {

			String result = updateUserInfo();

			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			data.putBoolean("logout", logout);
			msg.setData(data);
			updateUserInfoHandler.sendMessage(msg);

		}
	}
 
	/**
	 * Collects the ids of the records placed in the upload payload. upload appends to it on the
	 * calling thread, and the thread started by afterUpload marks and clears it.
	 */
	private List<String> listId = new ArrayList<>();

	private void uploadDataToServer() {
		isuploadOnce = 2;

		// Reads from BleFragmentActivity's helper rather than the static helper of this class.
		String uid = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "userid", "");
		BleDeviceItem bi = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		String macid = "";
		if (bi.getBleDeviceAddress() != null) {
			macid = bi.getBleDeviceAddress().replace(":", "");
		}

		// With no logged-in user id, neither the profile update nor the record upload runs.
		if("".equals(uid)){
			return;
		}

		// The profile update runs on every call with a user id, whether or not there are records
		// to upload.
		updateUserInfoThread = new Thread(new updateUserInfoRunnable(false));
		updateUserInfoThread.start();

		// 同步数据
		ArrayList<UploadSport> arrayList = IBraceletplusSQLiteHelper.getNoUploadData(uid, macid);

		// Uploads only a non-empty list, and only when HttpDownload.isWifi returns true.
		if (arrayList != null && arrayList.size() > 0
				&& HttpDownload.isWifi(this)) {
			// 同步数据
			Log.i("test", "arrayList.size() > 0=" + arrayList.size());
			upload(this, macid, uid, arrayList);
		}
	}

	private void upload(Context con, final String macid, final String uid,
						ArrayList<UploadSport> arrayList) {

		Log.i("test", "uid and macid = " + uid + " " + macid);

		ServerDataUpload serverDataUpload = new ServerDataUpload(con);
		serverDataUpload.setOnUploadListener(new ServerDataUpload.OnUploadListener() {

			@Override
			public void onUpload(List<String> keys, int type) {

				// Records the uploaded type for this user through insertServerDataKey.
				IBraceletplusSQLiteHelper.insertServerDataKey(
						BleFragmentActivity.iBraceletplusHelper, uid, type);
			}

			@Override
			public void beforeUpload() {
			}

			@Override
			public void afterUpload(int code, final JSONObject jo) {
				Log.i(TAG, "afterUpload=" + jo.toString());

				/**
				 * 数据要标记为已上传
				 */
				if (code != 200)
					return;

				// Marks each collected id with 1 in sport_history inside one transaction on a
				// background thread, then empties listId for the next upload.
				new Thread(new Runnable() {

					@Override
					public void run() {
						IBraceletplusSQLiteHelper.getInstance().beginTransaction();
						for (int i = 0; i < listId.size(); i++) {
							IBraceletplusSQLiteHelper.updateSportHistoryId(BleFragmentActivity.iBraceletplusHelper, "sport_history", Integer.valueOf(listId.get(i)), 1);
						}
						IBraceletplusSQLiteHelper.getInstance().setTransactionSuccessful();
						IBraceletplusSQLiteHelper.getInstance().endTransaction();
						listId.clear();
					}
				}).start();

			}
		});

		// Builds the payload: shared identity fields first, then one datalist entry per record.
		JSONObject jo = new JSONObject();
		try {
			// 公用
			String passport = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "passport", "");
			String did = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "DID", "");
			// DID is generated once from the phone id plus the current milliseconds, then stored
			// and reused, so later uploads send the same value.
			if (did.length() <= 0) {// 固定不会变化的设备标识
				long curTime = System.currentTimeMillis();
				did = SysUtils.getPhoneId(this) + curTime;
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
						"DID", did);
			}

			jo.put("tid", passport);
			jo.put("vid", "000010001002");
			jo.put("uid", uid);
			jo.put("did", did);
			// Pattern "Z" gives the offset as sign, hours and minutes, such as "+0800"; every
			// entry repeats it.
			String timezone = new SimpleDateFormat("Z").format(new Date());
			jo.put("timezone", timezone);

			jo.put("data_type", "fitness");

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
					Locale.getDefault());

			JSONArray ja = new JSONArray();
			for (int i = 0; i < arrayList.size(); i++) {
				JSONObject joo = new JSONObject();
				UploadSport us = new UploadSport();
				us = arrayList.get(i);
				joo.put("id", "");
				// Ids are collected while the payload is built, so listId matches exactly the
				// records sent.
				listId.add(String.valueOf(us.getId()));
				joo.put("mac_id", macid);
				joo.put("timezone", timezone);
				// An adddate of form "yyyy-MM-dd HH:mm" becomes "yyyy-MM-ddTHH:mm:00".
				joo.put("datetime",us.getAdddate().replace(" ", "T") + ":00");

				joo.put("timestamp", us.getTimestamp() + "");
				joo.put("step", us.getStep());
				joo.put("calories", us.getCalorie());
				joo.put("heartrate", us.getHeartrate());
				joo.put("distance", us.getDistance());
				// SysUtils.getServerId maps the local record type to the server's mode value.
				joo.put("mode", SysUtils.getServerId(us.getType()));

				ja.put(joo);
			}

			jo.put("datalist", ja);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// On a JSONException the partly built object is still sent.
		serverDataUpload.setUploadParam(jo);
		// Results come back through the listener set above.
		serverDataUpload.uploadFitness();
	}

	/**
	 * Posts a "user_update" request whose body holds profile values from the running data, with
	 * defaults when unset (Gender 1, Height 172, Weight 60, StepStride 45). The body also carries
	 * the last-read time of the current device. The call blocks on the network and runs only from
	 * updateUserInfoRunnable. It returns the response body, or "" when any step throws.
	 */
	private String updateUserInfo() {
		String url = "http://api.wristband.example:8081/ronaldo-member"; // POST传参请求
		HttpPost httpPost = new HttpPost(url);
		String sResult = "";
		JSONObject jo = new JSONObject();
		try {
			jo.put("action_cmd", "user_update");
			jo.put("seq_id", String.valueOf(System.currentTimeMillis()));
			jo.put("version", SysUtils.getApiVersion());
			jo.put("source", "origin");

			JSONObject body = new JSONObject();

			String passport = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "passport", "");
			body.put("tid", passport);

			String userid = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "userid", "");
			body.put("uid", userid);
			body.put("vid", SysUtils.getVID());
			String nickname = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "nickname", "");
			// The nickname is URL-encoded so the request body stays ASCII.
			body.put("name", URLEncoder.encode(nickname, "utf-8"));
			// 昵称
			int gender = Integer.valueOf(IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper, "Gender", "1"));
			body.put("gender", gender);
			String height = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "Height", "172");
			body.put("height", height);
			String weight = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "Weight", "60");
			body.put("weight", weight);
			String stride = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "StepStride", "45");
			body.put("stride", stride);
			String birth = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "Birthday", "1980-01-01"); //格式YYYY-mm-dd
			body.put("birth", birth);

			// 这个字段是同步数据时更新服务器上的最后同步数据时间
			// LT_macid - 最后同步时间，数值，long型时间值精确到秒（注意不是ms精度）

			BleDeviceItem bi = IBraceletplusSQLiteHelper
					.getBleDeviceInfo(iBraceletplusHelper);
			if (bi.getBleDeviceAddress() != null) {
				String macAddress = bi.getBleDeviceAddress().replaceAll(":", "");
				String key = String.format(
						"User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", userid,
						macAddress);
				String strMiss = IBraceletplusSQLiteHelper.getRunningData(
						iBraceletplusHelper, key, String.valueOf(0));
				// Converts milliseconds to whole seconds as the server field requires; for
				// example, 5500 ms becomes 5.
				long LT = Long.valueOf(strMiss) / 1000;
				body.put("LT_" + macAddress, LT);
			}

			jo.put("body", body);
			Log.i(TAG, "updateUserInfo request:" + jo.optString("action_cmd"));
			StringEntity se = new StringEntity(jo.toString());
			httpPost.setEntity(se);
			// Each call creates a new DefaultHttpClient and reads the whole response as a string.
			sResult = EntityUtils.toString(new DefaultHttpClient()
					.execute(httpPost).getEntity());
			return sResult;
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

		return sResult;
	}

}
