package com.lanratra.ibraceletplus.smartwristband;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanratra.ibraceletplus.smartwristband.bean.AlarmInfoItem;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps the link with the band over Bluetooth LE. Screens drive it with start intents whose
 * "cmd" extra names a command; it answers with broadcasts and with running data and history
 * rows stored through IBraceletplusSQLiteHelper.
 *
 * Link states broadcast as BLESTATECHANGED_BROADCAST "state": 0 disconnected, 1 connecting,
 * 3 link up (services being discovered, band being set up), 2 connected and ready for commands,
 * 4 connection failed, 5 sending failed. Running data "cur_ble_state" holds the link state
 * (0, 1 or 2).
 *
 * Wire format. The band has one GATT service (fff0) with a write characteristic (fff2) for the
 * phone's commands and a notify characteristic (fff1) for the band's answers and reports. Each
 * write or notification is one frame:
 *
 *     op  n  d1 ... dn
 *
 * op is the command code and n the number of data bytes. Bytes after the data are not read
 * (find band and band mode repeat their data byte there). Numbers of more than one byte are
 * big-endian, times are seconds since 1970. A setting marked "ack" is answered "op 01 status",
 * status 0 when done.
 *
 *   F0 00                    read device info; answer F0 0C and 12 ASCII chars ("JJT_S1A_V001")
 *   F1 07 yy MM dd hh mm ss wd   set the time (yy = year - 2000, wd 1 = Monday)          ack
 *   F2 03 00 flag temp       weather temperature (flag 80 above zero, 40 Fahrenheit)
 *   F3 01 01 01 | F3 01 A1 A1    find band on | off
 *   F4 01 mode mode          band mode (80 sleeping, 40 vibrate, 20 ring)
 *   F5 06 sex height weight stride age unit   personal info                              ack
 *   F6 04 screen unit goal(2)    screen-on seconds, distance unit, step goal              ack
 *   F7 01 mask               screens shown: step, bicycle, heart, blood pressure, calorie,
 *                            distance, stopwatch (bits 0 to 6)                           ack
 *   F8 07 on state yy MM dd length period     female reminder (date: the last period's start, or
 *                            the due date when pregnant, state 3)                       ack
 *   F9 06 n on hh mm days smart   alarm n (days: bit 0 Monday ... bit 6 Sunday)          ack
 *   FA 00 | FA 06 n yy MM dd hh mm   forget calendar reminders | set reminder n          ack
 *   FB n kind text           alert: kind 1 call, 2 SMS, 3 app notification; text UTF-8
 *   FC 00                    read today's counts; answer FC 0A step(3) distance(3) calorie(3) battery
 *   FD 05 what since(4)      read records: what 0 steps, sleep, heart rate and blood pressure
 *                            from since on; 1 sport modes from since on; 2 health of the day
 *                            that begins at since. Answers FD 0C type time(4) step(2) distance(2)
 *                            calorie(2) heart per sport row (type 0 steps, 12 sleep with step =
 *                            sleep level, others sport modes), FE 09 type time(4) value(2)
 *                            shrink(2) per health row (1 heart rate, 4 blood pressure), then FD 00
 *   FF 00                    clear the band's records                                    ack
 *   E0 01 on                 app in background (1) or foreground (0)
 *   E1 02 mode on            start/stop the heart-rate (1) or blood-pressure (2) test     ack;
 *                            the band then reports E2 05 mode value(2) min(2)
 *   E3 08 mode state seconds(3) distance(3)   band sport mode, state 1 start, 0 end, 2 pause  ack;
 *                            the band then reports E4 05 mode count(3) heart
 *   E5 00                    (from the band) camera key pressed
 *   E6 04 on from until minutes   sedentary reminder: after minutes without moving, between the
 *                            hours from and until                                        ack
 */
public class BluetoothLeService extends Service {

	private static final String TAG = "BluetoothLeService";

	public static final UUID UUID_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * All four times are in milliseconds.
	 */
	private static final long SCAN_PERIOD = 15000;
	private static final long CONNECT_TIMEOUT = 20000;
	private static final long ANSWER_TIMEOUT = 10000;
	private static final long RECONNECT_DELAY = 5000;

	private static final String P = "smartwristband.";

	private IBraceletplusSQLiteHelper mHelper;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mGatt;
	private BluetoothGattCharacteristic mWriteChar;
	private String mAddress;
	private int mState = 0;
	private boolean mUserDisconnected = false;
	private boolean mScanning = false;
	private boolean mLinked = false;

	/**
	 * Every GATT and scan callback is posted to this main-thread handler, so the fields below are
	 * read and written on one thread only.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * The head is the frame being written. It leaves the queue only when its write callback
	 * arrives, so at most one write is in flight at a time.
	 */
	private final LinkedList<byte[]> mWriteQueue = new LinkedList<byte[]>();
	/**
	 * This is also true while the notify descriptor is being written, which holds back frames
	 * queued during setup.
	 */
	private boolean mWriting = false;
	// op of each command awaiting the band's answer -> error broadcast when it does not come
	private final HashMap<Integer, String> mAwaiting = new HashMap<Integer, String>();

	private boolean mSyncAfterPersonal = false;
	private int mSyncWhat = 0;
	private long mSyncSince = 0;
	private long mSyncNewest = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		mHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 5);
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null)
			mBluetoothAdapter = bluetoothManager.getAdapter();
		setState(0);

		IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		filter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		// The flag argument to registerReceiver exists from API 33.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mPhoneReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(mPhoneReceiver, filter);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mPhoneReceiver);
		scanLeDevice(false);
		mUserDisconnected = true;
		mHandler.removeCallbacksAndMessages(null);
		closeGatt();
		setState(0);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A START_STICKY service is restarted with a null intent.
		if (intent == null) {
			// restarted by the system: link the bound band again unless the user let it go
			String bound = IBraceletplusSQLiteHelper.getBleDeviceInfo(mHelper).getBleDeviceAddress();
			if (bound != null && !dataBool("ble_disconnect_mode", false))
				connect(bound);
			return START_STICKY;
		}
		if ("smartwristband.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE".equals(intent.getAction())) {
			notifyLocationClient("requestLocationUpdate", true);
			return START_STICKY;
		}
		Bundle b = intent.getExtras();
		String cmd = b == null ? null : b.getString("cmd");
		if (cmd == null)
			return START_STICKY;
		Log.d(TAG, "cmd " + cmd);

		if (cmd.equals("connect")) {
			connect(b.getString("address"));
		} else if (cmd.equals("disconnect")) {
			disconnect(b.getBoolean("userDisconnected"));
		} else if (cmd.equals("scanLeDevice")) {
			scanLeDevice(b.getBoolean("enable"));
		} else if (cmd.equals("entersilencemode")) {
			// This frame gets no answer, so it is written without a timeout.
			if (mState == 2)
				write(new byte[] { (byte) 0xE0, 1, (byte) (b.getBoolean("enable") ? 1 : 0) });
		} else if (cmd.equals("readDeviceInfo")) {
			if (ready(null))
				send(new byte[] { (byte) 0xF0, 0 }, 0xF0, null);
		} else if (cmd.equals("send")) {
			// The screen's frame is written as given, and no answer is awaited.
			if (mState == 2) {
				write(b.getByteArray("params"));
			} else {
				broadcastState(5);
				broadcast(P + "ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR");
			}
		} else if (cmd.equals("SendFF")) {
			if (ready("ACTION_NOTIFY_BLE_CLEAR_DATA_ERROR"))
				send(new byte[] { (byte) 0xFF, 0 }, 0xFF, "ACTION_NOTIFY_BLE_CLEAR_DATA_ERROR");
		} else if (cmd.equals("synchistory")) {
			syncHistory(b.getBoolean("enable"));
		} else if (cmd.equals("syncCurData")) {
			if (mState == 2)
				write(new byte[] { (byte) 0xFC, 0 });
		} else if (cmd.equals("syncSportsHistory")) {
			if (ready("ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_ERROR")) {
				// A sports sync reuses the start of the last history sync. It computes its own
				// start only if none has run since the service started.
				if (mSyncSince == 0)
					mSyncSince = syncStart();
				requestRecords(1, mSyncSince, "ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_TIMEOUT");
			}
		} else if (cmd.equals("getHealth")) {
			if (ready(null)) {
				// The request starts at midnight of the chosen day. The milliseconds left over
				// from now are dropped when requestRecords divides by 1000.
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DAY_OF_MONTH, -b.getInt("day"));
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				requestRecords(2, c.getTimeInMillis(), null);
			}
		} else if (cmd.equals("setpersonalinfo")) {
			if (ready("ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR")) {
				// Clearing the flag makes the F5 answer raise the settings broadcasts instead of
				// starting a record sync.
				mSyncAfterPersonal = false;
				sendPersonalInfo("ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR");
			}
		} else if (cmd.equals("setparams")) {
			if (ready("ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR"))
				sendParams();
		} else if (cmd.equals("setcustomize")) {
			if (ready("ACTION_NOTIFY_SAVE_UPDATE_customize_UI_ERROR"))
				sendCustomize();
		} else if (cmd.equals("sendfemalereminder")) {
			if (mState == 2)
				sendFemaleReminder();
		} else if (cmd.equals("checkReminder")) {
			if (mState == 2)
				sendReminders();
		} else if (cmd.equals("notify")) {
			if (mState == 2)
				alert(b.getInt("type"), b.getString("text"));
		} else if (cmd.equals("startTestSensor")) {
			if (ready("ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR"))
				send(new byte[] { (byte) 0xE1, 2, (byte) b.getInt("mode"), (byte) (b.getBoolean("bStart") ? 1 : 0) },
						0xE1, "ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR");
		} else if (cmd.equals("startSport")) {
			if (ready("ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR")) {
				// Each value is sent in 3 bytes, which allows 0 to 16777215. For example, 3661 s
				// goes out as 00 0E 4D.
				int seconds = b.getInt("seconds"), distance = b.getInt("distance");
				send(new byte[] { (byte) 0xE3, 8, (byte) b.getInt("sportMode"), (byte) b.getInt("state"),
						(byte) (seconds >> 16), (byte) (seconds >> 8), (byte) seconds,
						(byte) (distance >> 16), (byte) (distance >> 8), (byte) distance },
						0xE3, "ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR");
			}
		} else if (cmd.equals("startLocation")) {
			notifyLocationClient("startLocation", b.getBoolean("start"));
		}
		return START_STICKY;
	}

	/* ---------------------------------------------------------------- link */

	private void connect(String address) {
		if (address == null)
			return;
		// A repeated request for the same band while connecting or connected does not relink.
		if (address.equals(mAddress) && (mState == 1 || mState == 2) && mGatt != null) {
			// A screen asks again for the band it is linked to: tell it the state
			broadcastState(mState);
			return;
		}
		// After closeGatt the old gatt no longer equals mGatt, so its late callbacks are ignored.
		closeGatt();
		mHandler.removeCallbacks(mReconnect);
		mUserDisconnected = false;
		mAddress = address;
		setState(1);
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()
				|| !BluetoothAdapter.checkBluetoothAddress(address)) {
			setState(0);
			broadcastState(4);
			return;
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// A direct connect (autoConnect false). CONNECT_TIMEOUT bounds the attempt and the band
		// setup after it.
		mGatt = device.connectGatt(this, false, mGattCallback);
		mHandler.postDelayed(mConnectTimeout, CONNECT_TIMEOUT);
	}

	private void disconnect(boolean userDisconnected) {
		mUserDisconnected = userDisconnected;
		mHandler.removeCallbacks(mReconnect);
		// A disconnect callback comes only for a link that is up. Otherwise the link is taken down
		// here.
		if (mGatt != null && mLinked) {
			// the link-down callback finishes the job
			mGatt.disconnect();
			return;
		}
		linkDown(false);
	}

	/**
	 * This clears everything tied to one link. mState and a pending reconnect are left to the
	 * caller.
	 */
	private void closeGatt() {
		mHandler.removeCallbacks(mConnectTimeout);
		mHandler.removeCallbacks(mAnswerTimeout);
		mWriteQueue.clear();
		mWriting = false;
		mAwaiting.clear();
		mWriteChar = null;
		mLinked = false;
		if (mGatt != null) {
			mGatt.close();
			mGatt = null;
		}
	}

	/** The link went down or could not be made; reconnects a bound band the user did not let go. */
	private void linkDown(boolean failed) {
		closeGatt();
		// Stays false until the band answers the params during setup.
		IBraceletplusSQLiteHelper.addRunningData(mHelper, "smartwristband.initializationCommand", String.valueOf(false));
		setState(0);
		if (failed)
			broadcastState(4);
		BleDeviceItem bound = IBraceletplusSQLiteHelper.getBleDeviceInfo(mHelper);
		// The stored ble_disconnect_mode also stops the reconnect, just as a user disconnect does.
		boolean leftByUser = mUserDisconnected || dataBool("ble_disconnect_mode", false);
		// Only the bound band is relinked, with the address compared case-insensitively. A band
		// that was only tried is not.
		if (!leftByUser && mAddress != null && mAddress.equalsIgnoreCase(bound.getBleDeviceAddress()))
			mHandler.postDelayed(mReconnect, RECONNECT_DELAY);
	}

	private final Runnable mReconnect = new Runnable() {
		public void run() {
			connect(mAddress);
		}
	};

	private final Runnable mConnectTimeout = new Runnable() {
		public void run() {
			Log.w(TAG, "connect timeout");
			linkDown(true);
		}
	};

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			mHandler.post(new Runnable() {
				public void run() {
					if (gatt != mGatt)
						return;
					if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
						mLinked = true;
						// Only broadcast: mState stays 1 during setup, so ready() refuses screen
						// commands until the F6 answer.
						broadcastState(3);
						if (!gatt.discoverServices())
							linkDown(true);
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
						// Status 133 is broadcast as a stack error before the usual link-down.
						if (status == 133)
							broadcast("com.lanratra.ibraceletplus.smartwristband.bluetooth.le.ACTION_GATT_STACK_ERROR");
						// A drop before setup finished (mState still 1) counts as a failed
						// connection. A drop after the link was ready only broadcasts 0.
						linkDown(mState == 1);
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			mHandler.post(new Runnable() {
				public void run() {
					if (gatt != mGatt)
						return;
					BluetoothGattService service = gatt.getService(UUID_SERVICE);
					BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(UUID_NOTIFY);
					mWriteChar = service == null ? null : service.getCharacteristic(UUID_WRITE);
					BluetoothGattDescriptor ccc = notify == null ? null : notify.getDescriptor(UUID_CCC);
					// If any piece is missing, the link is dropped, and the disconnect callback
					// then runs linkDown.
					if (status != BluetoothGatt.GATT_SUCCESS || mWriteChar == null || ccc == null
							|| !gatt.setCharacteristicNotification(notify, true)) {
						gatt.disconnect();
						return;
					}
					ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					// This holds the write queue until the descriptor write is answered.
					mWriting = true;
					if (!gatt.writeDescriptor(ccc))
						gatt.disconnect();
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
			mHandler.post(new Runnable() {
				public void run() {
					if (gatt != mGatt)
						return;
					mWriting = false;
					if (status != BluetoothGatt.GATT_SUCCESS) {
						gatt.disconnect();
						return;
					}
					// set the band up: clock, firmware version, params; ready on the params' answer
					write(timeFrame());
					send(new byte[] { (byte) 0xF0, 0 }, 0xF0, null);
					sendParams();
				}
			});
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
			mHandler.post(new Runnable() {
				public void run() {
					if (gatt != mGatt)
						return;
					// Removes the frame that has just been written.
					mWriteQueue.poll();
					mWriting = false;
					// A failed write is reported, but the rest of the queue is still sent.
					if (status != BluetoothGatt.GATT_SUCCESS)
						broadcastState(5);
					writeNext();
				}
			});
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// The characteristic's value can change with the next notification before the posted
			// runnable runs, so a copy is taken.
			final byte[] frame = characteristic.getValue().clone();
			mHandler.post(new Runnable() {
				public void run() {
					if (gatt == mGatt)
						onFrame(frame);
				}
			});
		}
	};

	private void write(byte[] frame) {
		mWriteQueue.add(frame);
		if (!mWriting)
			writeNext();
	}

	private void writeNext() {
		byte[] frame = mWriteQueue.peek();
		// Without a link the frame stays queued, and closeGatt drops it later.
		if (frame == null || mGatt == null || mWriteChar == null)
			return;
		mWriting = true;
		mWriteChar.setValue(frame);
		// If a write cannot be started, every queued frame is dropped.
		if (!mGatt.writeCharacteristic(mWriteChar)) {
			mWriteQueue.clear();
			mWriting = false;
			broadcastState(5);
		}
	}

	/** Writes a command whose answer is awaited; without it, errorAction is broadcast. */
	private void send(byte[] frame, int op, String errorAction) {
		// One timer serves every awaited op. Each send restarts it, so it fires ANSWER_TIMEOUT
		// after the latest send.
		mAwaiting.put(op, errorAction);
		mHandler.removeCallbacks(mAnswerTimeout);
		mHandler.postDelayed(mAnswerTimeout, ANSWER_TIMEOUT);
		write(frame);
	}

	private void answered(int op) {
		mAwaiting.remove(op);
		// The timer is stopped only when no answer is awaited any more.
		if (mAwaiting.isEmpty())
			mHandler.removeCallbacks(mAnswerTimeout);
	}

	private final Runnable mAnswerTimeout = new Runnable() {
		public void run() {
			Log.w(TAG, "band did not answer " + mAwaiting.keySet());
			for (String action : mAwaiting.values()) {
				if (action != null)
					broadcast(P + action);
			}
			mAwaiting.clear();
			broadcast(P + "ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT");
			// An unanswered command during setup drops the link.
			if (mState != 2 && mGatt != null)
				mGatt.disconnect();
		}
	};

	/** True when the band is ready; otherwise broadcasts the command's error. */
	private boolean ready(String errorAction) {
		if (mState == 2)
			return true;
		if (errorAction != null)
			broadcast(P + errorAction);
		broadcast(P + "ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR");
		return false;
	}

	/**
	 * setState stores and broadcasts the state. broadcastState alone leaves mState and
	 * cur_ble_state unchanged.
	 */
	private void setState(int state) {
		mState = state;
		IBraceletplusSQLiteHelper.addRunningData(mHelper, "cur_ble_state", String.valueOf(state));
		broadcastState(state);
	}

	private void broadcastState(int state) {
		Intent intent = new Intent(P + "BLESTATECHANGED_BROADCAST");
		intent.putExtra("state", state);
		sendBroadcast(intent);
	}

	private void broadcast(String action) {
		sendBroadcast(new Intent(action));
	}

	/* ---------------------------------------------------------------- scan */

	private void scanLeDevice(boolean enable) {
		mHandler.removeCallbacks(mScanTimeout);
		if (mBluetoothAdapter == null)
			return;
		if (enable) {
			// Every enable restarts the SCAN_PERIOD window, even when a scan is already running.
			if (!mScanning)
				mScanning = mBluetoothAdapter.startLeScan(mLeScanCallback);
			mHandler.postDelayed(mScanTimeout, SCAN_PERIOD);
		} else if (mScanning) {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	private final Runnable mScanTimeout = new Runnable() {
		public void run() {
			scanLeDevice(false);
			broadcast(P + "ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT");
		}
	};

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			mHandler.post(new Runnable() {
				public void run() {
					Intent intent = new Intent(P + "SCANDEVICEDATA_BROADCAST");
					intent.putExtra("device_name", device.getName());
					intent.putExtra("device_mac_address", device.getAddress());
					intent.putExtra("device_rssi", rssi);
					sendBroadcast(intent);
				}
			});
		}
	};

	/* ---------------------------------------------------------------- the band's frames */

	private void onFrame(byte[] f) {
		if (f.length < 2)
			return;
		// op and n are read unsigned.
		int op = f[0] & 0xff, n = f[1] & 0xff;
		// The ack form is "op 01 00".
		boolean ok = n == 1 && f.length > 2 && f[2] == 0;
		switch (op) {
		case 0xF0:
			answered(op);
			// The length is capped so a frame shorter than n does not overrun the buffer.
			onDeviceVersion(new String(f, 2, Math.min(n, f.length - 2), Charset.forName("US-ASCII")));
			break;
		case 0xF5:
			answered(op);
			if (mSyncAfterPersonal) {
				mSyncAfterPersonal = false;
				if (ok)
					requestRecords(0, mSyncSince, "ACTION_NOTIFY_BLE_SYNC_DATA_ERROR");
				else
					broadcast(P + "ACTION_NOTIFY_BLE_SYNC_DATA_UPDATE_PERSONAL_ERROR");
			} else {
				broadcast(P + (ok ? "ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS" : "ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR"));
			}
			break;
		case 0xF6:
			answered(op);
			// The first F6 answer ends setup whatever its status. Later answers only raise the
			// broadcasts below.
			if (mState != 2) {
				IBraceletplusSQLiteHelper.addRunningData(mHelper, "smartwristband.initializationCommand", String.valueOf(true));
				mHandler.removeCallbacks(mConnectTimeout);
				setState(2);
			}
			broadcast(P + (ok ? "ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS" : "ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR"));
			broadcast(P + "ACTION_NOTIFY_PARAM_FINISH");
			break;
		case 0xF7:
			answered(op);
			broadcast(P + (ok ? "ACTION_NOTIFY_SAVE_UPDATE_customize_UI_SUCCESS" : "ACTION_NOTIFY_SAVE_UPDATE_customize_UI_ERROR"));
			break;
		case 0xFC:
			if (n >= 10)
				onRunningData(num(f, 2, 3), num(f, 5, 3), num(f, 8, 3), f[11] & 0xff);
			break;
		case 0xFD:
			if (n == 0)
				onRecordsEnd();
			else if (n >= 12)
				onSportRecord(f[2] & 0xff, num(f, 3, 4), num(f, 7, 2), num(f, 9, 2), num(f, 11, 2), f[13] & 0xff);
			break;
		case 0xFE:
			if (n >= 9)
				onHealthRecord(f[2] & 0xff, num(f, 3, 4), num(f, 7, 2), num(f, 9, 2));
			break;
		case 0xFF:
			answered(op);
			broadcast(P + (ok ? "ACTION_NOTIFY_BLE_CLEAR_DATA_SUCCESS" : "ACTION_NOTIFY_BLE_CLEAR_DATA_ERROR"));
			break;
		case 0xE1:
			answered(op);
			broadcast(P + (ok ? "ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS" : "ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR"));
			break;
		case 0xE2:
			if (n >= 5) {
				Intent intent = new Intent(P + "ACTION_NOTIFY_SENSOR_DATA");
				intent.putExtra("sensorType", f[2] & 0xff);
				intent.putExtra("sensorData", (int) num(f, 3, 2));
				intent.putExtra("sensorDataMin", (int) num(f, 5, 2));
				sendBroadcast(intent);
			}
			break;
		case 0xE3:
			answered(op);
			broadcast(P + (ok ? "ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS" : "ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR"));
			break;
		case 0xE4:
			if (n >= 5) {
				Intent intent = new Intent(P + "ACTION_NOTIFY_SPORT_DATA");
				intent.putExtra("sportMode", f[2] & 0xff);
				intent.putExtra("sportCount", (int) num(f, 3, 3));
				intent.putExtra("sportHeart", f[6] & 0xff);
				sendBroadcast(intent);
			}
			break;
		case 0xE5:
			broadcast(P + "ACTION_NOTIFY_TAKE_PHOTO");
			break;
		default:
			break;
		}
	}

	/**
	 * Reads big-endian and skips bytes past the end of the frame. For example, 00 27 10 gives
	 * 10000.
	 */
	private static long num(byte[] f, int at, int len) {
		long v = 0;
		for (int i = at; i < at + len && i < f.length; i++)
			v = (v << 8) | (f[i] & 0xff);
		return v;
	}

	/**
	 * The address without colons is the band's key in the stored rows.
	 */
	private String mac() {
		return mAddress == null ? "" : mAddress.replaceAll(":", "");
	}

	private String uid() {
		return IBraceletplusSQLiteHelper.getRunningData(mHelper, "userid", "");
	}

	/**
	 * For example, "JJT" is stored as "4A4A54".
	 */
	private void onDeviceVersion(String version) {
		StringBuilder hex = new StringBuilder();
		for (byte c : version.getBytes(Charset.forName("US-ASCII")))
			hex.append(String.format("%02X", c & 0xff));
		IBraceletplusSQLiteHelper.addRunningData(mHelper, "device_fw_" + mac(), hex.toString());
		Intent intent = new Intent(P + "ACTION_NOTIFY_GET_DEVICEVERSION");
		intent.putExtra("deviceVersion", hex.toString());
		sendBroadcast(intent);
	}

	private void onRunningData(long step, long distance, long calorie, int battery) {
		IBraceletplusSQLiteHelper.addRunningData(mHelper, "temp_running_data_step", String.valueOf(step));
		IBraceletplusSQLiteHelper.addRunningData(mHelper, "temp_running_data_timestamp",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		IBraceletplusSQLiteHelper.addRunningData(mHelper, "temp_battery_value", String.valueOf(battery));
		Intent intent = new Intent(P + "RUNNINGDATA_BROADCAST");
		intent.putExtra("stepCount", (int) step);
		intent.putExtra("distanceCount", (int) distance);
		intent.putExtra("calorieCount", (int) calorie);
		sendBroadcast(intent);
	}

	/* ---------------------------------------------------------------- history */

	/** Where a sync starts: the last read time, or at most a week back (as SyncDataActivity shows it). */
	private long syncStart() {
		// The key holds one value for each user and band pair.
		String key = String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", uid(), mac());
		long last = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(mHelper, key, String.valueOf(0)));
		Calendar cur = Calendar.getInstance();
		// If the last read is more than 7 × 24 hours old, or there never was one (0), the sync
		// starts at midnight: 6 days back, or yesterday when there was none.
		if ((cur.getTimeInMillis() - last) / (1000 * 60 * 60) > 7 * 24) {
			cur.add(Calendar.DAY_OF_MONTH, last == 0 ? -1 : -6);
			cur.set(Calendar.HOUR_OF_DAY, 0);
			cur.set(Calendar.MINUTE, 0);
			cur.set(Calendar.SECOND, 0);
			cur.set(Calendar.MILLISECOND, 0);
			last = cur.getTimeInMillis();
		}
		return last;
	}

	private void syncHistory(boolean updatePersonal) {
		if (!ready("ACTION_NOTIFY_BLE_SYNC_DATA_ERROR"))
			return;
		mSyncSince = syncStart();
		if (updatePersonal) {
			// the band counts calories and distance with the user's data: give it first
			mSyncAfterPersonal = true;
			write(timeFrame());
			sendPersonalInfo("ACTION_NOTIFY_BLE_SYNC_DATA_UPDATE_PERSONAL_ERROR");
		} else {
			requestRecords(0, mSyncSince, "ACTION_NOTIFY_BLE_SYNC_DATA_ERROR");
		}
	}

	private void requestRecords(int what, long sinceMs, String errorAction) {
		// The band takes the time as a 4-byte count of seconds.
		long s = sinceMs / 1000;
		mSyncWhat = what;
		// Reset so the newest time counts only this request's records.
		mSyncNewest = 0;
		send(new byte[] { (byte) 0xFD, 5, (byte) what, (byte) (s >> 24), (byte) (s >> 16), (byte) (s >> 8), (byte) s },
				0xFD, errorAction);
	}

	private void onSportRecord(int type, long time, long step, long distance, long calorie, int heart) {
		IBraceletplusSQLiteHelper.insertSportHistory(mHelper, uid(), mac(), type, time, (int) step, (int) distance,
				(int) calorie, heart);
		onRecord(time);
	}

	private void onHealthRecord(int type, long time, long value, long shrink) {
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(mHelper, (int) value, (float) shrink, type, uid(), mac(),
				time * 1000);
		onRecord(time);
	}

	private void onRecord(long time) {
		// Each record restarts the timer, so a long transfer does not time out while records keep
		// arriving.
		mHandler.removeCallbacks(mAnswerTimeout);
		mHandler.postDelayed(mAnswerTimeout, ANSWER_TIMEOUT);
		// The band's seconds are converted to milliseconds.
		mSyncNewest = Math.max(mSyncNewest, time * 1000);
		if (mSyncWhat == 0) {
			long now = System.currentTimeMillis();
			Intent intent = new Intent(P + "ACTION_NOTIFY_BLE_SYNC_DATETIME");
			intent.putExtra("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(mSyncNewest)));
			intent.putExtra("startdatetime", mSyncSince);
			// The hours elapsed since the sync's start time.
			intent.putExtra("expiredhour", (now - mSyncSince) / (1000 * 60 * 60));
			sendBroadcast(intent);
		}
	}

	private void onRecordsEnd() {
		answered(0xFD);
		if (mSyncWhat == 0) {
			if (mSyncNewest > 0) {
				String key = String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", uid(), mac());
				// The next sync starts one second after the newest record, because the band sends
				// records from "since" on, inclusive.
				IBraceletplusSQLiteHelper.addRunningData(mHelper, key, String.valueOf(mSyncNewest + 1000));
			}
			// and today's counts, which the home screen shows
			write(new byte[] { (byte) 0xFC, 0 });
			broadcast(P + "ACTION_NOTIFY_BLE_SYNC_DATA_FINISH");
		} else if (mSyncWhat == 1) {
			broadcast(P + "ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_FINISH");
		} else {
			broadcast(P + "ACTION_NOTIFY_HEALTH");
		}
	}

	/* ---------------------------------------------------------------- settings */

	private String data(String key, String def) {
		return IBraceletplusSQLiteHelper.getRunningData(mHelper, key, def);
	}

	private int dataInt(String key, String def) {
		try {
			// A decimal comma is accepted and the value is rounded. For example, "172,5" gives
			// 173.
			return Math.round(Float.valueOf(data(key, def).replace(",", ".")));
		} catch (NumberFormatException e) {
			// A stored value that cannot be read falls back to the default.
			return Math.round(Float.valueOf(def));
		}
	}

	private boolean dataBool(String key, boolean def) {
		// Only the text "true", in any case, reads as true.
		return Boolean.valueOf(data(key, String.valueOf(def)));
	}

	private static byte[] timeFrame() {
		Calendar c = Calendar.getInstance();
		// Calendar counts Sunday 1 to Saturday 7, while the band counts Monday 1 to Sunday 7.
		// Monday (2) becomes 1.
		int wd = c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : c.get(Calendar.DAY_OF_WEEK) - 1;
		// The year is sent as year - 2000, and Calendar's zero-based month is sent plus 1.
		return new byte[] { (byte) 0xF1, 7, (byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
				(byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
				(byte) c.get(Calendar.SECOND), (byte) wd };
	}

	/** The four alarms, the sedentary reminder, the params, then the personal info; the band's answer to the latter ends the job. */
	private void sendPersonalInfo(String errorAction) {
		for (int n = 1; n <= 4; n++) {
			String k = "Enable_Alarm_" + n + "_Clock";
			int days = 0;
			// Period_1 sets bit 0 (Monday) and Period_7 sets bit 6 (Sunday).
			for (int d = 1; d <= 7; d++) {
				if (dataBool(k + "_Period_" + d, false))
					days |= 1 << (d - 1);
			}
			write(new byte[] { (byte) 0xF9, 6, (byte) n, (byte) (dataBool(k, false) ? 1 : 0),
					(byte) dataInt(k + "_Hour_1", "0"), (byte) dataInt(k + "_Minute_1", "0"), (byte) days,
					(byte) (dataBool(k + "_Smart_Alarm_1", false) ? 1 : 0) });
		}
		write(new byte[] { (byte) 0xE6, 4, (byte) (dataBool("Enable_Sedentary", false) ? 1 : 0),
				(byte) dataInt("Sedentary_Start_Hour", "9"), (byte) dataInt("Sedentary_End_Hour", "18"),
				(byte) dataInt("Sedentary_Interval", "60") });
		// the step goal travels with the params
		write(params());
		int age = 0;
		try {
			Calendar birth = Calendar.getInstance();
			birth.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(data("Birthday", "1980-01-01")));
			// Only the years are counted, so the month and day of birth are ignored. An unreadable
			// birthday sends age 0.
			age = Calendar.getInstance().get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		} catch (Exception e) {
			Log.w(TAG, "Birthday: " + e.getMessage());
		}
		// Each value travels in one byte, and the cast keeps only its low 8 bits.
		send(new byte[] { (byte) 0xF5, 6, (byte) dataInt("Gender", "1"), (byte) dataInt("Height", "172"),
				(byte) dataInt("Weight", "60"), (byte) dataInt("StepStride", "45"), (byte) age,
				(byte) dataInt("DistanceUnit", "0") }, 0xF5, errorAction);
	}

	private void sendParams() {
		send(params(), 0xF6, "ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR");
	}

	private byte[] params() {
		// The goal is sent in 2 bytes. For example, 10000 goes out as 27 10, and anything above
		// 65535 keeps only its low 16 bits.
		int goal = dataInt("goal_step", "10000");
		return new byte[] { (byte) 0xF6, 4, (byte) dataInt("Screen_Show_Time", "5"), (byte) dataInt("DistanceUnit", "0"),
				(byte) (goal >> 8), (byte) goal };
	}

	private void sendCustomize() {
		String[] keys = { "step", "bicycle", "heart", "bloodpressure", "cal", "distance", "Stopwatch" };
		int mask = 0;
		for (int i = 0; i < keys.length; i++) {
			// Every screen except distance is shown unless it has been turned off.
			if (dataBool("Customize_Ui_" + keys[i], !keys[i].equals("distance")))
				mask |= 1 << i;
		}
		send(new byte[] { (byte) 0xF7, 1, (byte) mask }, 0xF7, "ACTION_NOTIFY_SAVE_UPDATE_customize_UI_ERROR");
	}

	private void sendFemaleReminder() {
		int state = dataInt("female_reminder_State", "1");
		// pregnant (3): the due date; otherwise the start of the last period
		String key = state == 3 ? "female_reminder_due_date_start" : "female_reminder_menstruation_start";
		Calendar start = Calendar.getInstance();
		try {
			// An unreadable date sends today.
			start.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(data(key, "2017-11-06")));
		} catch (Exception e) {
			Log.w(TAG, key + ": " + e.getMessage());
		}
		write(new byte[] { (byte) 0xF8, 7, (byte) (dataBool("Enable_female_remider", false) ? 1 : 0),
				(byte) state, (byte) (start.get(Calendar.YEAR) - 2000),
				(byte) (start.get(Calendar.MONTH) + 1), (byte) start.get(Calendar.DAY_OF_MONTH),
				(byte) dataInt("female_reminder_menstruation_length", "2"),
				(byte) dataInt("female_reminder_menstruation_period", "30") });
	}

	/** The band forgets its calendar reminders and gets the enabled ones still to come (ten at most). */
	private void sendReminders() {
		List<Calendar> times = new ArrayList<Calendar>();
		long now = System.currentTimeMillis();
		for (AlarmInfoItem item : IBraceletplusSQLiteHelper.getAlarmInfo(mHelper, 5, mac(), uid(), "").getAllItem().values()) {
			try {
				Calendar c = Calendar.getInstance();
				c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(item.fireday));
				c.set(Calendar.HOUR_OF_DAY, item.hour);
				c.set(Calendar.MINUTE, item.minute);
				if (item.enable == 1 && c.getTimeInMillis() > now)
					times.add(c);
			} catch (Exception e) {
				Log.w(TAG, "reminder " + item.fireday + ": " + e.getMessage());
			}
		}
		// Sorted earliest first, so the ten kept are the soonest.
		Collections.sort(times, new Comparator<Calendar>() {
			public int compare(Calendar a, Calendar b) {
				return a.compareTo(b);
			}
		});
		// The clear goes first. Slots 1 to 10 are then refilled.
		write(new byte[] { (byte) 0xFA, 0 });
		for (int i = 0; i < times.size() && i < 10; i++) {
			Calendar c = times.get(i);
			write(new byte[] { (byte) 0xFA, 6, (byte) (i + 1), (byte) (c.get(Calendar.YEAR) - 2000),
					(byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH),
					(byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE) });
		}
	}

	/* ---------------------------------------------------------------- alerts, location */

	/** Alerts the band; the text is cut to fit one write of 20 bytes. */
	private void alert(int kind, String text) {
		byte[] t = (text == null ? "" : text).getBytes(Charset.forName("UTF-8"));
		// 17 is the 20-byte write minus the 3 header bytes.
		int len = Math.min(t.length, 17);
		// Backs up over UTF-8 continuation bytes (10xxxxxx) so that a character is never split.
		// For example, when byte 17 continues a 3-byte character that starts at 15, 15 bytes are
		// sent.
		while (len > 0 && len < t.length && (t[len] & 0xC0) == 0x80)
			len--;
		byte[] frame = new byte[3 + len];
		frame[0] = (byte) 0xFB;
		// n counts the kind byte as well as the text.
		frame[1] = (byte) (1 + len);
		frame[2] = (byte) kind;
		System.arraycopy(t, 0, frame, 3, len);
		write(frame);
	}

	private final BroadcastReceiver mPhoneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mState != 2)
				return;
			if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
				// A null number is sent as empty text by alert.
				if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))
						&& dataBool("Enable_New_Call", true))
					alert(1, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
			} else if (dataBool("Enable_New_Sms", true)) {
				SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
				// Only the first message part's sender is sent.
				alert(2, messages != null && messages.length > 0 ? messages[0].getOriginatingAddress() : "");
			}
		}
	};

	private void notifyLocationClient(String type, boolean start) {
		Intent intent = new Intent(P + "ACTION_NOTIFY_LOCATIONCLIENT_STATE");
		intent.putExtra("type", type);
		intent.putExtra("start", start);
		sendBroadcast(intent);
	}
}
