/*
 * Runs a blood pressure measurement on the connected wristband and lists the readings already
 * stored for the current user and device. The start control sends start or stop commands to
 * BluetoothLeService. Results come back as broadcasts, which are passed through calcDataHandler to
 * the main thread, drawn in BloodPressureView, written to the SQLite helper, and followed by a
 * reload of the history list. The reload runs getListData on a background thread and posts the
 * outcome to handler, which sets the adapter's row count. bStart records whether a measurement is
 * running, and exit paths check it before leaving.
 */
package com.lanratra.ibraceletplus.smartwristband.main;

import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jaeger.library.StatusBarUtil;
import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.HealthDataHistoryInfoItem;

import java.util.ArrayList;

import me.imid.view.BloodPressureView;

public class BloodPressureActivity extends BleFragmentActivity {
	private BloodPressureView bloodPressureView;
	/**
	 * Incoming sensor readings are acted on only when their type equals this value.
	 */
	private int sensor_type = 2;
	private TextView tvSportPlay;
	/**
	 * True while a measurement is running. The start control toggles it, a finished reading clears
	 * it, and checkState reads it to decide whether leaving needs confirmation.
	 */
	private boolean bStart = false;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("smartwristband.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS")) {

			}
			else if (action.equals("smartwristband.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR")) {
				// On a switch error, pressing OK sets the stop drawable on the control and sends
				// the start command again.
				new AlertDialog.Builder(BloodPressureActivity.this)
						.setTitle(R.string.app_info)
						.setMessage(getResources().getString(R.string.action_switch_sensor_heart_mode_error))
						.setPositiveButton(R.string.action_ok,new AlertDialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,int which) {
								tvSportPlay.setBackgroundResource(R.drawable.sport_stop);
								startExcercise(sensor_type, true);
							}
						}).show();
			}
			else if (action.equals("smartwristband.ACTION_NOTIFY_SENSOR_DATA")) {
				// A broadcast without a type defaults to 1, which does not match sensor_type 2, so
				// calcDataHandler ignores it.
				int sensorType = intent.getIntExtra("sensorType", 1);
				int sensorData = intent.getIntExtra("sensorData", 0);
				int sensorDataMin = intent.getIntExtra("sensorDataMin", 0);
				Bundle b = new Bundle();
				// The reading is posted to calcDataHandler rather than handled here, so the view
				// and database work run in that handler's message loop.
				Message m = Message.obtain();
				b.putInt("sensorData", sensorData);
				b.putInt("sensorDataMin", sensorDataMin);
				m.obj = sensorType;
				m.what = 2;
				m.setData(b);
				calcDataHandler.sendMessage(m);
			}
			else if(action.equals("smartwristband.BLESTATECHANGED_BROADCAST")){
				int nState =  intent.getIntExtra("state", BluetoothProfile.STATE_DISCONNECTED);
				// Only a disconnect is acted on. It stops the test, shows a toast and closes the
				// screen, and other states are ignored.
				if((nState == BluetoothProfile.STATE_DISCONNECTED)){
					startExcercise(sensor_type, false);
					android.widget.Toast.makeText(BloodPressureActivity.this,BloodPressureActivity.this.getResources().getString(R.string.app_device_error_not_available),android.widget.Toast.LENGTH_LONG).show();	
					BloodPressureActivity.this.finish();										
				}
			}
			else if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
				// A null reason is ignored. The recent-apps reason does nothing, and only the home
				// key stops the test and finishes.
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				if(reason != null)
				{
					if(reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)){
					}
					else if(reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)){
						startExcercise(sensor_type, false);
						BloodPressureActivity.this.finish();
					}
				}
			}
		}
	};

	/**
	 * Last reading as strings. The value "0" means nothing is waiting to be saved, and saveToDb
	 * resets both to "0" after inserting.
	 */
	private String DataMax = "0";
	private String DataMin = "0";
	
	/**
	 * what 2 carries a reading and what 1 does nothing. A matching reading is shown, saved and
	 * stopped, and bStart is cleared directly, so the next tap on the control starts a new test.
	 */
	private Handler calcDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
			case 1:
				break;
			case 2:
				int sensorType = (Integer) msg.obj;
				int sensorData = msg.getData().getInt("sensorData");
				int sensorDataMin = msg.getData().getInt("sensorDataMin");
				if (sensor_type == sensorType) {
					if(sensor_type==2) {
						bloodPressureView.showResult(sensorData, sensorDataMin);
						
						DataMax = String.valueOf(sensorData);				
						DataMin = String.valueOf(sensorDataMin);

						saveToDb(DataMax,DataMin);

						bStart = false;
						tvSportPlay.setText(R.string.sport_start);
						startExcercise(sensor_type, false);
					}
				}
				break;
			}
		}
	};
	
	/**
	 * Extra key and values carried by ACTION_CLOSE_SYSTEM_DIALOGS, compared in the receiver.
	 */
	private final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
	private final String SYSTEM_DIALOG_REASON_HOME_KEY ="homekey";

    /**
     * The single background loader. refreshData starts a new one only when none is alive, so a
     * call made during a load starts no second load.
     */
    private Thread mThread;
	private ListView listView;//定义控件
	private listHealthDataViewAdapter listAdapter;//自定义适配器
	private ArrayList<HealthDataHistoryInfoItem> healthDataarrayList;
	private LinearLayout bloodpressure_set_layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_blood_pressure);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.main_fragment_blood_bottom));
		
		bStopService = false;
		
		initView();
		
		//血压设置
		bloodpressure_set_layout = (LinearLayout) findViewById(R.id.bloodpressure_set_layout);
        // Opens BloodPressureSetActivity on top of this screen without finishing it.
        bloodpressure_set_layout.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	Intent intent_switch = new Intent(BloodPressureActivity.this, BloodPressureSetActivity.class);
	        	BloodPressureActivity.this.startActivity(intent_switch);
	        }
        });
	}
	
	private void initView() {
		LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
		llBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// While a test runs, checkState shows an exit prompt and the click returns.
				// Otherwise the screen closes at once.
				if (checkState()) {
					return;
				} else {
					BloodPressureActivity.this.finish();
				}
			}
		});

		inithearthistory();

		bloodPressureView = (BloodPressureView) findViewById(R.id.bloodPressureView);
		tvSportPlay = (TextView) findViewById(R.id.tvSportPlay);
		tvSportPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The command follows the state before the flip. For example, with bStart false a
				// tap sends start, starts the view's test, sets the stop label and leaves bStart
				// true.
				if (bStart) {
					startExcercise(sensor_type, false);
					bloodPressureView.stopTest();
					
				} else {
					startExcercise(sensor_type, true);
					bloodPressureView.startTest();
				}

				if (bStart) {
					tvSportPlay.setText(R.string.sport_start);
				} else {
					tvSportPlay.setText(R.string.sport_stop);
				}
				bStart = !bStart;

				// Each tap marks the result as RESULT_OK for whichever activity started this one.
				BloodPressureActivity.this.setResult(RESULT_OK);
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction("smartwristband.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS");
		filter.addAction("smartwristband.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR");
		filter.addAction("smartwristband.ACTION_NOTIFY_SENSOR_DATA");
		filter.addAction("smartwristband.BLESTATECHANGED_BROADCAST");
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// From API 33 the receiver is registered with the not-exported flag, and older versions
		// use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		
	}
	
    @Override
    protected void onDestroy() {
        // Pairs with the registration done in initView during onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Skips null or "0" values, so a 0 reading is never stored. For example, 120 and 80 are parsed
     * and inserted with the user id and the device address with colons removed, then both fields
     * reset and the list reloads.
     */
    protected void saveToDb(String max, String min) {
    	if(max == null || min == null || max.equals("0") || min.equals("0"))
    		return;
    	
		int value_max = Integer.parseInt(max);
		int value_min = Integer.parseInt(min);
	
		String User = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");

		BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		String BleAddress = "";
		if(item.getBleDeviceAddress() != null)
			BleAddress = item.getBleDeviceAddress().replaceAll(":", "");
		// 4 is the blood pressure record type
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(iBraceletplusHelper, value_max, value_min, 4, User, BleAddress);
		
		DataMax = "0";				
		DataMin = "0";
		
		refreshData();
	}
    
	/**
	 * Binds the adapter before the first refreshData, because refreshData writes the adapter's
	 * count straight away.
	 */
	private void inithearthistory() {
		listView = (ListView) findViewById(R.id.lvContent);
		listAdapter = new listHealthDataViewAdapter(this);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int Index, long id) {
				
			}
		});
		refreshData();
	}
	
    /**
     * Synchronized on the activity, so two callers cannot both pass the thread check and start two
     * loaders.
     */
    private synchronized void refreshData() {
    	// Setting the count to 0 first, and telling the list, stops getView from reading the list
    	// while the background thread is replacing it.
    	listAdapter.count = 0;
    	listAdapter.notifyDataSetChanged();
        if (mThread == null || !mThread.isAlive()) {
            mThread = new Thread() {
                public void run()
                {
                	// Runs off the main thread. The result goes through handler so the adapter is
                	// only changed on the main thread.
                	boolean ret = getListData();
                    Message msg = new Message();
                    if(ret)
                    	msg.what = 1;
                    else
                    	msg.what = 0;
                    handler.sendMessage(msg);
                }
            };
            mThread.start();
        }
    }
    
    /**
     * Case 0 only redraws, leaving the count at the 0 set by refreshData, so the list shows no
     * rows.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
        	switch (msg.what) {
        	case 1:
        		// The count only grows up to the size of the loaded list. For example, a count of
        		// 0 or 3 and 5 rows gives a count of 5.
        		if(listAdapter.count < healthDataarrayList.size())
        			listAdapter.count = healthDataarrayList.size();
        		
        		listAdapter.notifyDataSetChanged();
        		break;
        	case 0:
        		listAdapter.notifyDataSetChanged();
        		break;
        	}
        }
    };
    
	/**
	 * Clears the old list, then replaces the reference with a fresh query for record type 4
	 * filtered by user id and device address. Callers call it on the loader thread.
	 */
	public boolean getListData()
	{		
		if(healthDataarrayList != null){
			healthDataarrayList.clear();
		}
		
		String User = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");			
		BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		String BleAddress = "";
		if(item.getBleDeviceAddress() != null)
			BleAddress = item.getBleDeviceAddress().replaceAll(":", "");
		healthDataarrayList = IBraceletplusSQLiteHelper.getHealthDataHistoryInfos(iBraceletplusHelper, 4, User, BleAddress);
		return true;
	}
	
    /**
     * getCount returns the count field, not the list size. Rows become visible only after handler
     * copies the loaded size into it.
     */
    private class listHealthDataViewAdapter extends BaseAdapter
	implements OnItemSelectedListener
	{   
        int count = 0;
        
    	float xDown = 0;
    	float yDown = 0;
    	float xUp = 0;
    	float yUp = 0;

        Context local_context;

		private android.widget.AdapterView.OnItemClickListener listener = new android.widget.AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ViewHolder vh = (ViewHolder)parent.getTag();
				}
			};   	
        
        public listHealthDataViewAdapter(Context context) {
			this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.local_context = context;
        }
        
        public int getCount() {
			return count;
        }

        /**
         * Item and id are simply the row position.
         */
        public Object getItem(int i) {
                return i;
        }

        public long getItemId(int i) {
                return i;
        }

		/**
		 * Inflates a new row on every call without reusing convertView, then fills the high value,
		 * the low value and the date. The float values are cut to int, so 119.7 shows as 119.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder viewholder;
	        	HealthDataHistoryInfoItem item = null;
	        	item = healthDataarrayList.get(position);
	            convertView = layoutInflater.inflate(R.layout.blood_pressure_listitem,null);
	            viewholder = new ViewHolder();
	            convertView.setTag(viewholder);
	
	            viewholder.title = (TextView) convertView.findViewById(R.id.ItemTitle);              
	            viewholder.title_min = (TextView) convertView.findViewById(R.id.ItemTitle_min);
	            viewholder.date = (TextView) convertView.findViewById(R.id.ItemDate);
	            if(item != null) {
	            	int values_max = (int)item.value;		
	            	int values_min = (int)item.shrinkvalue;
	            	String dateDate = item.addDate;
	            	viewholder.title.setText(String.valueOf(values_max));
	            	viewholder.title_min.setText(String.valueOf(values_min));
	            	viewholder.date.setText(dateDate);        	
	            }
				return convertView;
		}
		
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        }
        
        public void onNothingSelected(AdapterView<?> parent) {
        }

		private LayoutInflater layoutInflater;
		private class ViewHolder
		{
			TextView title;
			TextView title_min;
			TextView date;
		}
    }
    
	/**
	 * Builds a bundle with cmd "startTestSensor", mode 2 and the start flag, and delivers it to
	 * BluetoothLeService through startService.
	 */
	private void startExcercise(int type, boolean isStart) {
		Intent intent = new Intent(this, BluetoothLeService.class);
		Bundle b = new Bundle();
		b.putString("cmd", "startTestSensor");
		b.putInt("mode", 2);
		b.putBoolean("bStart", isStart);
		intent.putExtras(b);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
	}

	/**
	 * While running, shows a prompt whose OK stops the test and finishes, and whose Cancel only
	 * closes the dialog. Returning bStart tells callers to abort their own exit.
	 */
	private boolean checkState() {
		if (bStart) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.app_info)
					.setMessage(
							getResources()
									.getString(
											R.string.action_switch_sensor_blood_pressure_exit_prompt))
					.setPositiveButton(R.string.action_ok,
							new AlertDialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									startExcercise(sensor_type, false);
									BloodPressureActivity.this.finish();
								}
							}).setNegativeButton(R.string.action_cancel, null)
					.show();
		}
		return bStart;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While a test runs, this returns without calling super, so the default back handling does
		// not close the screen and the prompt decides.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (checkState())
				return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
