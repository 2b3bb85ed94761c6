/*
 * Runs a heart-rate test screen. The start/stop button asks BluetoothLeService to switch the
 * wristband sensor on or off, and the service's broadcasts drive everything after that. A success
 * broadcast flips bStart, the button label and the pulsing heart animation. Each accepted reading
 * goes through calcDataHandler on the main thread, where it is shown, saved to the database and
 * plotted. Every save calls refreshData, which reloads the user's heart history on a worker thread
 * and hands it back through handler to the list adapter. The Home key, a device disconnect and a
 * confirmed back press while measuring each send a stop request before the screen finishes.
 */
package com.lanratra.ibraceletplus.smartwristband.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaeger.library.StatusBarUtil;
import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.smartwristband.widget.LoadingDialog;

import java.util.ArrayList;

import me.imid.view.HeartPolylineView;

public class HeartActivity extends BleFragmentActivity {

	/**
	 * True while the sensor test runs. It is flipped only in the success broadcast, not when the
	 * request is sent, so it follows what the service confirmed.
	 */
	private boolean bStart = false;
	private TextView tvSportCount;
	private TextView tvSportPlay;
	/**
	 * A new dialog is created by each startExcercise call; the receiver dismisses the latest one
	 * when a success or error broadcast arrives.
	 */
	private LoadingDialog operatingDialog;
	private HeartPolylineView heartPolylineView;

	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	private ArrayList<HealthDataHistoryInfoItem> healthDataarrayList;
	private Thread mThread;

	private listHealthDataViewAdapter listAdapter;
	private LinearLayout heart_set_layout;
	private TextView heart_alarm_text;
	private ImageView image;
	private Animation operatingAnim;
	private AnimationDrawable animationDrawable;
	/**
	 * Copied from the launching intent's "type" extra; readings are displayed and saved only when
	 * it is 1.
	 */
	private int sensor_type;
	/**
	 * Counts readings that passed the 45 to 200 filter since the last start press.
	 */
	private int heart_test_index = 0;
	/**
	 * Registered in init and unregistered in onDestroy. It receives five actions on the main
	 * thread, so it updates views directly.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("smartwristband.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS")) {
				if (operatingDialog != null) {
					operatingDialog.hide();
					operatingDialog.dismiss();
					// Switches to the opposite state. For example, with bStart false the label
					// becomes the stop text, the heart animation starts and bStart becomes true.
					if (bStart) {
						tvSportPlay.setText(R.string.sport_start);
						animationDrawable.stop();
					} else {
						tvSportPlay.setText(R.string.sport_stop);
						animationDrawable.start();
					}
					bStart = !bStart;
				}
			} else if (action.equals("smartwristband.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR")) {
				if (operatingDialog != null) {
					operatingDialog.hide();
					operatingDialog.dismiss();

					// The sensor switch failed. OK retries starting the test, and bStart keeps its
					// old value until a success broadcast arrives.
					AlertDialog.Builder dialog = new AlertDialog.Builder(HeartActivity.this);
					dialog.setTitle(R.string.app_info)
							.setMessage(
									getResources()
											.getString(
													R.string.action_switch_sensor_heart_mode_error))
							.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									tvSportPlay.setBackgroundResource(R.drawable.sport_stop);
									startExcercise(sensor_type, true);
								}
							}).show();
				}
			} else if (action.equals("smartwristband.ACTION_NOTIFY_SENSOR_DATA")) {
				int type = intent.getIntExtra("sensorType", 1);

				int data = intent.getIntExtra("sensorData", 0);
				// Readings outside 45 to 200 are dropped: 44 and 201 are ignored, while 45 and 200
				// pass.
				if (data < 45 || data > 200) {
					return;
				}
				heart_test_index++;
				// The value goes to calcDataHandler as what 2, the case that displays and stores
				// it.
				Message m = Message.obtain();
				m.obj = data;
				m.what = 2;
				calcDataHandler.sendMessage(m);
				return;
			} else if (action.equals("smartwristband.BLESTATECHANGED_BROADCAST")) {
				int type = intent.getIntExtra("state", 0);
				if (type == 0) {
					// disconnect
					startExcercise(sensor_type, false);
					// The stop request is sent to the service before the notice is shown and the
					// screen closes.
					Toast.makeText(
							HeartActivity.this,
							HeartActivity.this.getResources().getString(
									R.string.app_device_error_not_available), Toast.LENGTH_LONG).show();
					finish();
				}

			} else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {

				// The system sends ACTION_CLOSE_SYSTEM_DIALOGS with a reason extra. "homekey"
				// stops the test and finishes; "recentapps" is left alone.
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				if (reason != null) {
					// Home key
					if (reason
							.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
						startExcercise(sensor_type, false);
						finish();

					} else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {

					}
				}
			}

		}
	};
	/**
	 * The reason key and values carried by ACTION_CLOSE_SYSTEM_DIALOGS, matched in the receiver
	 * above.
	 */
	private final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
	private final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;
		// getExtras() must be non-null here; a launch without extras throws a
		// NullPointerException.
		sensor_type = getIntent().getExtras().getInt("type");
		setContentView(R.layout.activity_heart);
		StatusBarUtil.setColor(this,getResources().getColor(R.color.white));

		init();

		// Creates listAdapter and starts the first history load. refreshData and handler
		// dereference listAdapter, so this must run before any reading is saved.
		inithearthistory();
	}

	@Override
	protected void onDestroy() {
		// Balances the registerReceiver call made in init.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While measuring, back shows the exit prompt and returns without calling super. The key's
		// default handling is skipped, and only the dialog's OK finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (checkState()) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns bStart. When it is true, it also shows a confirm dialog whose OK stops the test and
	 * finishes, while Cancel only closes the dialog. Callers return early on true.
	 */
	private boolean checkState() {

		if (bStart) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.app_info)
					.setMessage(getResources().getString(R.string.action_switch_sensor_heart_mode_exit_prompt))
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							startExcercise(sensor_type, false);
							finish();
						}
					}).setNegativeButton(R.string.action_cancel, null).show();
		}

		return bStart;
	}

	private void init() {
		((LinearLayout) findViewById(R.id.llBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (checkState())
					return;
				finish();
			}
		});

		tvSportCount = (TextView) findViewById(R.id.tvSportCount);

		heartPolylineView = (HeartPolylineView) findViewById(R.id.heartpolylineView);
		heart_alarm_text = (TextView) findViewById(R.id.heart_alarm_text);
		// Reads the stored alarm threshold, defaulting to "120", and shows it with a BPM suffix,
		// e.g. "120BPM".
		String heart_alarmData = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Heart_Alarm_text", "120");
		heart_alarm_text.setText(heart_alarmData + "BPM");

		heart_set_layout = (LinearLayout) findViewById(R.id.heart_set_layout);
		heart_set_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(HeartActivity.this, HeartSetActivity.class));
			}
		});

		image = (ImageView) findViewById(R.id.heart_quan);
		image.setImageResource(R.drawable.anim_heart);

		// The drawable set from anim_heart is cast to AnimationDrawable and stopped, so the heart
		// stays still until a start succeeds.
		animationDrawable = (AnimationDrawable) image.getDrawable();
		animationDrawable.stop();

		tvSportPlay = (TextView) findViewById(R.id.tvSportPlay);
		tvSportPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only sends the request. The label, animation and bStart change in the receiver
				// once the service reports success.
				if (bStart) {
					startExcercise(sensor_type, false);
				} else {
					startExcercise(sensor_type, true);
					// Restarts the reading count for this run.
					heart_test_index = 0;
				}
				setResult(Activity.RESULT_OK);
			}
		});

		// The four smartwristband actions carry switch results, sensor values and connection
		// state; the system close-dialogs action is used to detect the Home key.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("smartwristband.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS");
		intentFilter.addAction("smartwristband.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR");
		intentFilter.addAction("smartwristband.ACTION_NOTIFY_SENSOR_DATA");
		intentFilter.addAction("smartwristband.BLESTATECHANGED_BROADCAST");
		intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(receiver, intentFilter);

		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		
		findViewById(R.id.ivHistory).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(),MainHistoryActivity.class);
				intent.putExtra(MainFragment.MainFragment_MORE_LAYOUT, 3);
				startActivity(intent);
			}
		});
	}

	/**
	 * Shows a loading dialog that outside touches cannot cancel, then sends the startTestSensor
	 * command with mode 1 and the start flag to BluetoothLeService. The outcome comes back as a
	 * success or error broadcast.
	 */
	private void startExcercise(int type, boolean start) {
		operatingDialog = new LoadingDialog(this);
		operatingDialog.setTips(getResources().getString(R.string.action_switch_sensor_heart_mode_prepaire));
		operatingDialog.setCanceledOnTouchOutside(false);
		operatingDialog.show();

		Intent intent = new Intent(this, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "startTestSensor");
		bundle.putInt("mode", 1);
		bundle.putBoolean("bStart", start);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);

	}

	private long currentTime = 0;
	private int data = 0;
	/**
	 * Created during construction on the main thread with the default Looper, so its cases can
	 * update views. Case 1 does nothing.
	 */
	private Handler calcDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {

				break;
			}
			case 2: {
					// data keeps the latest value, and a zero is skipped.
					data = (Integer) msg.obj;
					if(data == 0)
						return ;
					
					// Only sensor type 1 updates the count text, stores the row and feeds the
					// plot; other types are read and ignored.
					if (sensor_type == 1) {
						tvSportCount.setText(String.valueOf(data));
						saveIBraceletplusSQLiteHelper(data);
						
						heartPolylineView.setHeartValue(data);
					}
				break;
			}
			default:
				break;
			}
		};
	};

	/**
	 * Stores one reading as a type-1 health-history row for the saved user id. The bound device's
	 * address is used with its colons removed, or an empty string when the device has none. It
	 * then reloads the list.
	 */
	private void saveIBraceletplusSQLiteHelper(int param){
		String strToQueryUser = iBraceletplusHelper.getRunningData(iBraceletplusHelper, "userid", "");
		IBraceletplusSQLiteHelper.getBindedDevices(iBraceletplusHelper).getAllItems().entrySet().iterator();
		
		String addr = "";
		BleDeviceItem BleDeviceInfo = iBraceletplusHelper.getBleDeviceInfo(iBraceletplusHelper);
		if(BleDeviceInfo.getBleDeviceAddress() != null)
			addr = BleDeviceInfo.getBleDeviceAddress().replaceAll(":", "");
		
		
		iBraceletplusHelper.insertHealthDataHistoryInfo(iBraceletplusHelper,
				param, 0.0f, 
				1, 
				strToQueryUser,
				addr);

		// Each saved reading triggers a full history reload.
		refreshData();
	}
	
	/**
	 * Receives the worker thread's result on the main thread. getListData returns true on every
	 * path, so refreshData only ever posts case 1.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				// The worker thread replaces healthDataarrayList, so count is widened to the list
				// size only when it falls short of it; after a refresh count equals the list size
				// (e.g. 12 rows, whether count was 0 or 5).
				if (listAdapter.count < healthDataarrayList.size()) {
					listAdapter.count = (healthDataarrayList.size());
				}
				listAdapter.notifyDataSetChanged();
				break;
			}
			case 0: {
				listAdapter.notifyDataSetChanged();
				break;
			}
			default:
				break;
			}
		};
	};

	private void inithearthistory() { // list显示
		ListView lvContent = (ListView) this.findViewById(R.id.lvContent);
		listAdapter = new listHealthDataViewAdapter(this);
		lvContent.setAdapter(listAdapter);
		lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a0, View v, int a2, long a3) {
			}
		});
		refreshData();
	}

	/**
	 * Hides all rows by setting count to 0, then reloads on a worker thread. If the previous
	 * worker is still alive, no new one starts, and that worker's message is what restores the
	 * count.
	 */
	private synchronized void refreshData() {
		listAdapter.count = 0;
		listAdapter.notifyDataSetChanged();
		if (mThread == null || !mThread.isAlive()) {
			mThread = new Thread() {
				public void run() {
					boolean result = getListData();
					Message message = new Message();
					if (result)
						message.what = 1;
					else
						message.what = 0;
					handler.sendMessage(message);
				}
			};
			mThread.start();
		}
	}

	/**
	 * Runs on the worker thread. It clears the old list, then replaces healthDataarrayList with a
	 * fresh query of type-1 history rows for the stored user id and device address; handler later
	 * sizes the adapter from it.
	 */
	public boolean getListData() {
		if (healthDataarrayList != null) {
			healthDataarrayList.clear();
		}
		String strToQueryUser = iBraceletplusHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
		String addr = "";
		BleDeviceItem BleDeviceInfo = iBraceletplusHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		if(BleDeviceInfo.getBleDeviceAddress() != null)
			addr = BleDeviceInfo.getBleDeviceAddress().replaceAll(":", "");
		
		healthDataarrayList = iBraceletplusHelper.getHealthDataHistoryInfos(
				iBraceletplusHelper, 1,
				strToQueryUser,
				addr);

		return true;
    }

	/**
	 * The row count lives in count rather than the list size, so rows appear only after handler
	 * sets it from a finished load.
	 */
	private class listHealthDataViewAdapter extends BaseAdapter implements
			AdapterView.OnItemSelectedListener {
		Context context;
		int count = 0;
		float xDown = 0, yDown = 0, xUp = 0, yUp = 0;
		private LayoutInflater layoutInflater;
		private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a0, View v, int a2, long a3) {
				ViewHolder holder = (ViewHolder) a0.getTag();
			}
		};

		/**
		 * Holds a row's value and date views and is attached as the row view's tag.
		 */
		private class ViewHolder {
			TextView title;
			TextView date;
		}

		public listHealthDataViewAdapter(Context context) {
			this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
		}

		@Override
		public int getCount() {
			// count, not healthDataarrayList.size(), decides how many rows the list asks for.
			return count;
		}

		@Override
		public Object getItem(int index) {
			// Returns the position itself, not the history item.
			return index;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// position stays below count, which handler sets from the loaded list's size.
			HealthDataHistoryInfoItem health = healthDataarrayList.get(position);
			// A fresh row is inflated on every call; convertView is not reused.
			View v = layoutInflater.inflate(R.layout.heartrate_listitem, null);

			ViewHolder holder = new ViewHolder();
			v.setTag(holder);

			holder.title = (TextView) v.findViewById(R.id.ItemTitle);
			holder.date = (TextView) v.findViewById(R.id.ItemDate);

			if (health != null) {
				// The stored value is truncated to an int for display, e.g. 72.9 shows as 72.
				int value = (int) health.value;
				holder.title.setText(String.valueOf(value));
				holder.date.setText(health.addDate);
			}

			return v;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}
}
