/*
 * Runs a workout screen for counted exercises (modes 1 to 3) and distance exercises (modes 4 and
 * 5), driven by broadcasts and a once-a-second tick. The play button calls startExcercise, which
 * asks MainActivity.startSport to start or stop the mode and shows a loading dialog. The matching
 * success broadcast then flips bStart and starts or stops the tick loop, while an error broadcast
 * offers to resend the request. Count broadcasts reach calcDataHandler as message 2, which sets
 * steps and the count view. Message 1, posted every second by scaningBand, advances the timer and
 * turns per-second step deltas into a speed. Stopping, by the button or a confirmed exit, saves a
 * history row.
 */
package com.lanratra.ibraceletplus.smartwristband.fragment;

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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.SportAttr;
import com.lanratra.ibraceletplus.smartwristband.bean.WorkoutItem;
import com.lanratra.ibraceletplus.smartwristband.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband.widget.LoadingDialog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class SportOtherActivity extends BleFragmentActivity{
	private String TAG = getClass().getSimpleName();
	private TextView tvSportCount, tvSportSpeed, times, tvSportType,
			tvSportBenefit, tvSportMoves, tvSportCountTitle,
			tvSportSpeedTitle;
	private ImageView tvSportPlay,ivSportMode;
	private AnimationDrawable animationDrawable;
	private boolean bStart = false;
	/**
	 * Workout kind from the "mode" extra, default 1: modes 1 to 3 show a raw count and modes 4 and
	 * 5 a distance; any other value keeps the layout's default texts and no figure is updated.
	 */
	private int sport_mode;
	/**
	 * Index into SportAttr.iaOtherWhite for the mode icon, taken from the "index" extra.
	 */
	private int mode = 0;
	/**
	 * Elapsed seconds, one per tick; reset to zero on each start and saved as the workout time.
	 */
	private long count = 0;
	private LoadingDialog operatingDialog;
	private double dCurBatteryProgress;
	private boolean flag = true;

	/**
	 * Offset added to each received count; every assignment in this class sets it to 0, so steps
	 * ends up equal to the received value.
	 */
	private int stpesstart = 0;

	/**
	 * True after a start until the first count message arrives; that message only resets offsets
	 * and shows the value, without storing it in steps.
	 */
	private boolean firstStepCount = true;

	/**
	 * Sliding window of per-second step deltas: it grows to five, yields a speed, then drops its
	 * oldest entry, so from the fifth tick on a speed is computed every second over the last five.
	 */
	private Queue<WorkoutItem> queueWorkoutItem = new LinkedList<WorkoutItem>();

	protected int steps;

	/**
	 * Never started; it serves only as the Runnable posted to calcDataHandler, and its run()
	 * delegates to scaningBand. It is null whenever the tick loop is off.
	 */
	private Thread calcDataThread;

	/**
	 * Value of steps at the previous tick, so each tick's delta covers about one second.
	 */
	protected int lastCount = 0;

	/**
	 * Steps per minute over the window; the distance modes also save it.
	 */
	protected int speed = 0;

	private Handler calcDataHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1) {

				if (flag) {

					count = count + 1;// 计时

					times.setText(DateUtil.getTime(count));// 时间格式化

					// Clamped at zero because steps can fall below lastCount, for example after a
					// start resets steps to 0 while lastCount still holds the old total.
					int delta = steps - lastCount;
					if (delta < 0) {
						delta = 0;
					}

					WorkoutItem workoutItem = new WorkoutItem();
					
					workoutItem.setCount(delta);
					workoutItem.setTimestamp(System.currentTimeMillis());

					queueWorkoutItem.offer(workoutItem);

					Log.i("start workout", String.format("cur delta steps: [%1$03d]", delta));
					
					if (queueWorkoutItem.size() >= 5){

						int deltaT = 0;
						for (Iterator iterator = queueWorkoutItem.iterator(); iterator.hasNext();) {
							WorkoutItem item = (WorkoutItem) iterator.next();
							Log.w("start workout", "Quene item value: " + item.getCount());
							deltaT += item.getCount();
						}
						
						Object[] items = queueWorkoutItem.toArray();
						
						// Whole seconds between the oldest and newest entries; the integer
						// division truncates.
						long deltaTs = (((WorkoutItem) items[queueWorkoutItem.size() - 1]).getTimestamp() - ((WorkoutItem) items[0]).getTimestamp()) / 1000;
						
						// Average seconds per tick over the window. Example: five ticks one second
						// apart give deltaTs 4 and perTime 1.0; deltas 2,2,2,2,2 sum to 10, so
						// speed is 10*60/(5*1.0) = 120 steps per minute.
						float perTime = deltaTs * 1.0f / (queueWorkoutItem.size() - 1);
						
						//计算速度 (steps minute )
						speed = (int) (deltaT * 60 / (queueWorkoutItem.size() * perTime));
						
						Log.e("start workout", String.format("delta steps: [%1$03d], passed second: [%2$02d], per times second: [%3$f]", deltaT, deltaTs, perTime));
						// 设置显示 更新速度
						String speedstr = "";
						switch (sport_mode) {
							case 1 :
							case 2 :
							case 3 :
								speedstr = speed + "";
								break;
							case 4 :
							case 5 :
								// 按每小时步数计算距离(米)
								float speedmeter = calcDistance(speed * 60);
								// The ",###" pattern is always replaced below; dividing
								// calcDistance's result by 1000 gives a per-hour figure with two
								// decimals, and 120 steps per minute is passed on as 7200.
								DecimalFormat format = new DecimalFormat(",###");
								// Unit 0 shows kilometres and unit 1 miles. Any other stored
								// value leaves speedstr empty.
								int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
								switch (unit) {
								case 0:
									format.applyPattern(",##0.00");
									speedstr = format.format(speedmeter / 1000.0);
									break;
								case 1://英里
									format.applyPattern(",##0.00");
									speedstr = format.format(speedmeter * CommonAttributes.KM2MILE / 1000.0);
									break;
								}
								break;
						}
						tvSportSpeed.setText(speedstr);//刷新平均速度
						
						// The oldest entry is removed only after the speed is computed, leaving
						// four entries, so the next tick fills the window back to five.
						queueWorkoutItem.poll();
					}

					lastCount = steps;
				}
			} else if (msg.what == 2) {
				// Boxed count from the sport-data broadcast.
				Integer result = (Integer) msg.obj;
				// The first count after a start is shown as is but not copied into steps, so steps
				// and the speed window keep the start's zero until the second count arrives.
				if (firstStepCount) {
					firstStepCount = false;

					stpesstart = 0;

					lastCount = 0;

					// 根据不同的模式,显示相应界面
					switch (sport_mode) {
					case 1:
					case 2:
					case 3:
						tvSportCount.setText(String.valueOf(result));
						break;
					case 4: // 跑步
					case 5: // 游泳
						float distancesteps = calcDistance(result);
						DecimalFormat format = new DecimalFormat(",###");
						int unit = Integer.valueOf(IBraceletplusSQLiteHelper
								.getRunningData(
										iBraceletplusHelper,
										"DistanceUnit", "0"));

						String unitstr = "";
						String countstr = "";
						switch (unit) {
						case 0:
							unitstr = getResources().getString(R.string.distance_unit_km);
							format.applyPattern(",##0.00");
							countstr = format.format(distancesteps / 1000.0);
							break;
						case 1:// 英里
							unitstr = getResources().getString(R.string.distance_unit_mile);
							format.applyPattern(",##0.00");
							countstr = format.format(distancesteps * CommonAttributes.KM2MILE / 1000.0);
							break;
						}

						tvSportCount.setText(countstr);
						break;
					}

				} else {// 如果是第二次后来的数据

					steps = result + stpesstart;

					Log.i("ble ", " 读取steps=" + steps);

					DecimalFormat format = new DecimalFormat(",###");

					// 根据运动模式显示不同数据
					switch (sport_mode) {
					case 1:
					case 2:
					case 3:
						tvSportCount.setText(String.valueOf(steps));
						break;
					case 4: 
					case 5: 
						// Same km or mile formatting as the first-count branch, applied to the
						// running total.
						float distancesteps = calcDistance(steps);
						int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"DistanceUnit", "0"));
						String unitstr="";
						String countstr = "";
						switch (unit) {
						case 0:
							unitstr = getResources().getString(R.string.distance_unit_km);
							format.applyPattern(",##0.00");
							countstr = format.format(distancesteps / 1000.0);
							break;
						case 1:// 英里
							unitstr = getResources().getString(R.string.distance_unit_mile);
							format.applyPattern(",##0.00");
							countstr = format.format(distancesteps * CommonAttributes.KM2MILE / 1000.0);
							break;
						}
						tvSportCount.setText(countstr);
						break;
					}

				}

			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView; Android rejects window features requested after content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService=false;
		//按模式显示界面
		sport_mode = getIntent().getIntExtra("mode", 1);
		mode = getIntent().getIntExtra("index", 0);
		setContentView(R.layout.activity_sport_other);
		init();	}

	/**
	 * One tick: it sends message 1 and reposts calcDataThread, whose run() calls back into this
	 * Runnable, so the loop repeats about every second until its callbacks are removed.
	 */
	Runnable scaningBand = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			calcDataHandler.sendMessage(msg);
			calcDataHandler.postDelayed(calcDataThread, 1000);
		}
	};


	@Override
	protected void onDestroy() {

		// Stops any pending tick before the activity goes; the receiver registered in init is
		// released here too.
		calcDataHandler.removeCallbacks(calcDataThread);

		if (this.calcDataThread != null) {
			calcDataThread.interrupt();
			calcDataThread = null;
		}

		this.unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// While a workout runs, the back key shows the exit confirmation and returns false
			// without calling super, so the default back handling does not run.
			if (checkState()) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// 检测状态
	private boolean checkState() {
		// Only a running workout prompts; the return value is bStart as it was on entry, which
		// tells callers whether to hold off finishing.
		if (bStart) {
			new AlertDialog.Builder(SportOtherActivity.this)
					.setMessage(
							getResources().getString(
									R.string.action_switch_sport_mode_exit_prompt))
					.setPositiveButton(R.string.action_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 保存要需要保存的数据

									switch (sport_mode) {
									case 1:
									case 2:
									case 3:
										saveSportHistory(count, 0, steps, 0,
												0, 1);// 对于跳绳等触发型模式，速度给0
										break;
									case 4: // 跑步
									case 5: // 游泳
										// Distance is steps times stride divided by 100, truncated
										// when saved; 1000 steps with stride 70 give 700.
										float distance = steps * stride / 100f;
										saveSportHistory(count,
												(int) distance, steps, 0, speed,
												1);
										break;
									}

									// 结束运动
									startExcercise(sport_mode, false);

									// Finishes at once, without waiting for the broadcast that
									// would confirm the stop.
									finish();
								}
							}).setNegativeButton(R.string.action_cancel, null)
					.show();
		}
		return bStart;

	}

	// 保存历史运动数据
	protected void saveSportHistory(long time, int distance, int steps,
			int calories, int speed, int type) {
		// The user id defaults to an empty string, and the device id stays empty when no address
		// is stored.
		String userName = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "userid", "");
		BleDeviceItem item = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(iBraceletplusHelper);
		String deviceid = "";
		if (item.getBleDeviceAddress() != null) {
			deviceid = item.getBleDeviceAddress();
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date();
		String insertdatastr = format.format(curDate);
		// The millisecond time of the save becomes the record id, and the same instant formatted
		// as text becomes its date.
		String exercisedateid = String.valueOf(curDate.getTime());
		IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(
				iBraceletplusHelper, exercisedateid,
				insertdatastr, sport_mode, time, distance, steps, calories,
				speed, type, deviceid, userName);
	}

	private void init() {

		LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(checkState()){
					return;
				}
				finish();
			}
		});

		tvSportCount = (TextView) findViewById(R.id.tvSportCount);
		ivSportMode = (ImageView) findViewById(R.id.ivSportMode);
		tvSportSpeed = (TextView) findViewById(R.id.tvSportSpeed);
		times = (TextView) findViewById(R.id.start_walk_times);
		tvSportType = (TextView) findViewById(R.id.tvSportType);
		tvSportBenefit = (TextView) findViewById(R.id.tvSportBenefit);
		tvSportMoves = (TextView) findViewById(R.id.tvSportMoves);
		tvSportCountTitle = (TextView) findViewById(R.id.tvSportCountTitle);
		tvSportSpeedTitle = (TextView) findViewById(R.id.tvSportSpeedTitle);
		// The index from the intent must fall within iaOtherWhite, or this line throws.
		ivSportMode.setImageResource(SportAttr.iaOtherWhite[mode]);
		// 根据不同的模式,显示相应界面
		switch (sport_mode) {
		case 1:
			tvSportType.setText(R.string.sport_mode_jumping_rope);
			tvSportBenefit.setText(R.string.sport_mode_jumping_rope_benefit);
			tvSportMoves.setText(R.string.sport_mode_jumping_rope_moves);
			tvSportCountTitle.setText(R.string.sport_total_data_count);
			tvSportSpeedTitle.setText(R.string.sport_speed_data_minute);
			break;
		case 2:
			tvSportType.setText(R.string.sport_mode_jumping_jack);
			tvSportBenefit.setText(R.string.sport_mode_jumping_jack_benefit);
			tvSportMoves.setText(R.string.sport_mode_jumping_jack_moves);
			tvSportCountTitle.setText(R.string.sport_total_data_count);
			tvSportSpeedTitle.setText(R.string.sport_speed_data_minute);
			break;
		case 3:
			tvSportType.setText(R.string.sport_mode_sit_up);
			tvSportBenefit.setText(R.string.sport_mode_sit_up_benefit);
			tvSportMoves.setText(R.string.sport_mode_sit_up_moves);
			tvSportCountTitle.setText(R.string.sport_total_data_count);
			tvSportSpeedTitle.setText(R.string.sport_speed_data_minute);
			break;
		case 4: // 跑步
			tvSportType.setText(R.string.sport_mode_treadmill);
			tvSportBenefit.setText(R.string.sport_mode_treadmill_benefit);
			tvSportMoves.setText(R.string.sport_mode_treadmill_moves);
			String unitstr = "";
			// Integer.valueOf throws on a non-numeric stored unit; an unknown number leaves the
			// unit text empty in both titles.
			int unit = Integer.valueOf(IBraceletplusSQLiteHelper
					.getRunningData(
							iBraceletplusHelper,
							"DistanceUnit", "0"));
			switch (unit) {
			case 0:
				unitstr = getResources().getString(R.string.distance_unit_km);
				break;
			case 1:// 英里
				unitstr = getResources().getString(R.string.distance_unit_mile);
				break;
			}
			String title= String.format("%1$s(%2$s)",getResources().getString(R.string.premier_daily_running_distance),unitstr);
			tvSportCountTitle.setText(title);
			tvSportSpeedTitle.setText(String.format(getResources().getString(R.string.sport_speed_data_hour), unitstr));
			// Distance modes start their figures at 0.00 to match the two-decimal format used
			// later.
			tvSportCount.setText("0.00");
			tvSportSpeed.setText("0.00");
			break;
		case 5: // 游泳
			tvSportType.setText(R.string.sport_mode_swimming);
			tvSportBenefit.setText(R.string.sport_mode_swimming_benefit);
			tvSportMoves.setText(R.string.sport_mode_swimming_moves);
			String unit1str = "";
			int unit11 = Integer.valueOf(IBraceletplusSQLiteHelper
					.getRunningData(
							iBraceletplusHelper,
							"DistanceUnit", "0"));
			switch (unit11) {
			case 0:
				unit1str = getResources().getString(R.string.distance_unit_km);
				break;
			case 1:// 英里
				unit1str = getResources().getString(R.string.distance_unit_mile);
				break;
			}
			String title1= String.format("%1$s(%2$s)",getResources().getString(R.string.premier_daily_running_distance),unit1str);
			tvSportCountTitle.setText(title1);
			tvSportSpeedTitle.setText(String.format(getResources().getString(R.string.sport_speed_data_hour), unit1str));
			tvSportCount.setText("0.00");
			tvSportSpeed.setText("0.00");
			break;
		}
		

		calcDataHandler.post(calcDataThread);
		//开始结束
		tvSportPlay = (ImageView) findViewById(R.id.tvSportPlay);
		tvSportPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Stopping saves first; bStart itself flips only when the success broadcast
				// arrives.
				if (bStart) {
					// 保存要需要保存的数据

					switch (sport_mode) {
					case 1:
					case 2:
					case 3:
						// Unlike the exit dialog, this path saves the computed speed for modes 1
						// to 3.
						saveSportHistory(count, 0, steps, 0, speed, 1);
						break;
					case 4: // 跑步
					case 5: // 游泳
						
						float distance = steps * stride / 100f;
						saveSportHistory(count, (int) distance, steps, 0, speed,
								1);
						break;
					}
					startExcercise(sport_mode, false);

				} else {
					// Resets every counter and the window before asking to start; lastCount is
					// left alone here and cleared by the first count message instead.
					speed = 0;
					steps = 0;
					count = 0;
					firstStepCount = true;
					stpesstart = steps;
					queueWorkoutItem.clear();
					times.setText(DateUtil.getTime(count));

					switch (sport_mode) {
					case 1:
					case 2:
					case 3:
						tvSportSpeed.setText(String.valueOf(speed));
						tvSportCount.setText(String.valueOf(count));
						break;
					case 4: // 跑步
					case 5: // 游泳
						DecimalFormat countFormat = new DecimalFormat(",##0.00");
						tvSportSpeed.setText(countFormat.format(speed));
						// count is 0 at this point, so both views read 0.00.
						tvSportCount.setText(countFormat.format(count));
						break;
					}

					startExcercise(sport_mode, true);
				}
			}
		});
		IntentFilter filter = new IntentFilter();
		filter.addAction("smartwristband.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS");
		filter.addAction("smartwristband.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR");
		filter.addAction("smartwristband.ACTION_NOTIFY_SPORT_DATA");
		// Registered here and unregistered in onDestroy; the three actions are told apart in
		// receiver.
		registerReceiver(receiver, filter);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {//获取运动数据
			final String action = intent.getAction();

			if (action.equals("smartwristband.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS")) {// 打开成功
				// Acts only after a start or stop was requested through startExcercise, which
				// creates operatingDialog.
				if (operatingDialog != null) {
					operatingDialog.hide();
					operatingDialog.dismiss();
					if (bStart) {
						if (calcDataThread != null) {

							calcDataThread.interrupt();
							calcDataThread = null;

						}

						// Drops the tick Runnable and every queued message, including count
						// messages not yet handled.
						calcDataHandler.removeCallbacksAndMessages(null);
						tvSportPlay
								.setImageResource(R.mipmap.btn_otsport_restart_nor);
					} else {// 开启
						// Starts the tick loop: the handler runs the thread's runnable, which
						// ticks and reposts itself every second. The thread is never started.
						if (calcDataThread == null) {
							calcDataThread = new Thread(scaningBand);
							calcDataHandler.post(calcDataThread);
						}

						tvSportPlay
								.setImageResource(R.mipmap.btn_otsport_end_nor);

					}
					// Flipped only after the switch is confirmed, so a failed request leaves the
					// state as it was.
					bStart = !bStart;

				}


			} else if (action.equals("smartwristband.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR")) {
				if (operatingDialog != null) {

					operatingDialog.hide();
					operatingDialog.dismiss();

					new AlertDialog.Builder(SportOtherActivity.this)
							.setMessage(
									getResources()
											.getString(
													R.string.action_switch_sport_mode_error))
							.setPositiveButton(R.string.action_ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											tvSportPlay
													.setBackgroundResource(R.drawable.sport_stop);
											// After the OK button on the error dialog, the failed
											// request is sent again.
											startExcercise(sport_mode, !bStart);
										}
									}).show();
				}

			} else if (action.equals("smartwristband.ACTION_NOTIFY_SPORT_DATA")) {

				int sportMode = intent.getIntExtra("sportMode", 0);
				int count = intent.getIntExtra("sportCount", 0);

				// The count goes to calcDataHandler as message 2, so it is applied in order with
				// the ticks; the local count here shadows the elapsed-seconds field.
				Message msg = Message.obtain();
				msg.obj = count;
				msg.what = 2;
				calcDataHandler.sendMessage(msg);
			}

		}

	};


	protected void startExcercise(int sport_mode2, boolean bStartPlay) {

		// Sends 1 to start and 0 to stop.
		MainActivity.startSport(getActivity(), sport_mode2, bStartPlay ? 1 : 0);

		// Each call replaces the field with a new dialog; the switch broadcasts dismiss it, and
		// touches outside it do not.
		operatingDialog = new LoadingDialog(this);
		operatingDialog.setTips(getResources().getString(
				R.string.action_switch_sport_mode_prepaire));
		operatingDialog.setCanceledOnTouchOutside(false);
		operatingDialog.show();
	}

}
