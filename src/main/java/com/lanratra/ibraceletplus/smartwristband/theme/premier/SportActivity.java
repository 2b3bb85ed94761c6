/*
 * Runs a live workout screen for one of five sport modes, chosen by the "sport_mode" extra.
 * Pressing play sends a start or stop request through MainActivity.startSport and shows a loading
 * dialog until the band answers by broadcast. A success answer flips bStart and starts or stops a
 * one-second tick loop on the main-thread handler. Device counts arrive as broadcasts and are
 * relayed to the handler as MSG 2; each MSG 1 tick advances the elapsed seconds and recomputes a
 * per-minute speed over a sliding window of five samples. Stopping, or confirming an exit while
 * running, saves a history row through IBraceletplusSQLiteHelper.
 */
package com.lanratra.ibraceletplus.smartwristband.theme.premier;

import android.animation.TimeInterpolator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.WorkoutItem;
import com.lanratra.ibraceletplus.smartwristband.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband.widget.LineChartView;
import com.lanratra.ibraceletplus.smartwristband.widget.LoadingDialog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class SportActivity extends BleFragmentActivity {
	private String TAG = SportActivity.class.getSimpleName();
	private static final int LINE_MIN = 0;
	private static final int LINE_MAX = 5;

	/**
	 * True only after the band confirms a start, and false again after it confirms a stop; it is
	 * flipped in the broadcast receiver, not when the button is pressed.
	 */
	private boolean bStart = false;
	private Thread calcDataThread;
	/**
	 * Elapsed workout seconds, advanced once per MSG 1 tick and passed to saveSportHistory as the
	 * workout time.
	 */
	private long count = 0;
	private TextView times;
	/**
	 * Gates the MSG 1 tick work; the shown code never sets it to anything but true.
	 */
	private boolean flag = true;
	private TextView tvSportCount;
	private ImageView ivSportMode;
	private TextView tvSportSpeed;
	private TextView tvSportPlay;
	private AnimationDrawable animationDrawable;
	/**
	 * The cumulative count seen at the previous tick, so each tick can queue only the count added
	 * since then.
	 */
	protected int lastCount;
	/**
	 * Offset added to each device report after the first; the first report and each start reset it
	 * to 0.
	 */
	private int stpesstart = 0;
	private float distance = 0;
	private float heat = 0;
	private int index = 0, sport_mode;
	private boolean firstStepCount = true;
	private TextView tvSportType, tvSportBenefit, tvSportMoves;

	// leave 5seconds delta count step, and calculate speeds
	private Queue<WorkoutItem> queueWorkoutItem = new LinkedList<WorkoutItem>();

	/**
	 * Cumulative count for the current workout; the first device report after a start is shown but
	 * not stored here.
	 */
	protected int steps;
	private double dCurBatteryProgress;
	private Paint mLineGridPaint;
	private static final String[] lineLabels = new String[10];
	private static final float[][] lineValues = new float[2][10];
	private static final int MAX_ITEM = 10;
	private RelativeLayout mLineTooltip;
	private static LineChartView mLineChart;
	/**
	 * Rate in counts per minute from the five-sample window; it drives the animation and is saved
	 * with the history row.
	 */
	protected int speed;
	private TextView tvSportSpeedTitle;
	private TextView tvSportCountTitle;
	private LoadingDialog operatingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;

		// The starting intent must carry extras, since getInt is called on the bundle directly.
		Bundle bundle = getIntent().getExtras();
		sport_mode = bundle.getInt("sport_mode");

		setContentView(R.layout.activity_sport);
		init();

	}

	@Override
	protected void onDestroy() {
		// Drops any pending one-second repost of the tick runnable, so the loop cannot run after
		// the views are gone.
		this.calcDataHandler.removeCallbacks(calcDataThread);

		if (calcDataThread != null) {
			calcDataThread.interrupt();
			calcDataThread = null;
		}
		// Pairs with the registerReceiver call in init.
		unregisterReceiver(receiver);

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While a workout is running, checkState shows a confirm dialog and the default back
		// handling is skipped, so the screen stays until the user confirms.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 先判断是否在行程中退出，若是则提示退出会放弃本次运动记录
			if (checkState()) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean checkState() {
		// Returns bStart, so callers go on with their own exit only when no workout is running.
		// When one is, the dialog's OK button saves the workout, sends a stop request and finishes
		// without waiting for the band to confirm.
		if (bStart) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.app_info)
					// 说明
					.setMessage(
							getResources().getString(
									R.string.action_switch_sport_mode_exit_prompt))
					.setPositiveButton(R.string.action_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									switch (sport_mode) {
									// 跳绳||开合跳||仰卧起坐
									case 1:
									case 2:
									case 3: {
										// Count-based modes save no distance and a speed of 0 on
										// this path.
										saveSportHistory(count, 0, steps, 0, 0, 1);
										break;
									}
									// 跑步或游泳
									case 4:
									case 5: {
										float distance = calcDistance(steps);
										saveSportHistory(count, (int) distance, steps,
												0, (int) speed, 1);
										break;
									}
									}
									// 强制停止设备
									startExcercise(sport_mode, false);
									finish();
								}
							}).setNegativeButton(R.string.action_cancel, null).show();
		}

		return bStart;
	}

	/**
	 * 保存运动过程数据
	 * 
	 * @param workouttime 运动过程耗时
	 * @param distance 距离（米）
	 * @param steps 步数
	 * @param heat 消耗的卡
	 * @param speed 速度
	 * @param sportmode 运动方式
	 */
	protected void saveSportHistory(long workouttime, int distance, int steps,
			int heat, int speed, int sportmode) {
		// The user id and the bound band's address come from stored settings. A null address is
		// saved as an empty string.
		String username = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"userid", "");
		BleDeviceItem binditem = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(iBraceletplusHelper);
		String bandmac = "";

		if (binditem.getBleDeviceAddress() != null) {
			bandmac = binditem.getBleDeviceAddress();

		}

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date();
		// The row stores the end time twice: as local "yyyy-MM-dd HH:mm:ss" text and as epoch
		// milliseconds in text form.
		String workoutdate = formatter.format(curDate);
		String workoutTimestamp = String.valueOf(curDate.getTime());

		// Both the sport_mode field and the sportmode argument are written; every shown caller
		// passes 1 as sportmode.
		IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(iBraceletplusHelper,
				workoutTimestamp, workoutdate, sport_mode, workouttime, distance,
				steps, heat, speed, sportmode, bandmac, username);

	}

	private void init() {
		LinearLayout backLayout = (LinearLayout) findViewById(R.id.llBack);
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Same guard as the back key: while running, only the confirm dialog opens.
				if (checkState()) {
					return;
				}
				finish();
			}
		});

		tvSportCount = (TextView) this.findViewById(R.id.tvSportCount);
		ivSportMode = (ImageView) this.findViewById(R.id.ivSportMode);
		tvSportSpeed = (TextView) this.findViewById(R.id.tvSportSpeed);
		times = (TextView) this.findViewById(R.id.start_walk_times);
		tvSportType = (TextView) this.findViewById(R.id.tvSportType);
		tvSportBenefit = (TextView) this.findViewById(R.id.tvSportBenefit);
		tvSportMoves = (TextView) this.findViewById(R.id.tvSportMoves);

		tvSportCountTitle = (TextView) this.findViewById(R.id.tvSportCountTitle);
		tvSportSpeedTitle = (TextView) this.findViewById(R.id.tvSportSpeedTitle);
		// 跳绳
		if (sport_mode == 1) {
			ivSportMode.setImageResource(R.drawable.anim_jumprope);
			tvSportType.setText(R.string.sport_mode_jumping_rope);
			tvSportBenefit.setText(R.string.sport_mode_jumping_rope_benefit);
			tvSportMoves.setText(R.string.sport_mode_jumping_rope_moves);

			tvSportCountTitle.setText(R.string.sport_total_data_count);
			tvSportSpeedTitle.setText(R.string.sport_speed_data_minute);
		}
		// 开合跳
		else if (sport_mode == 2) {
			ivSportMode.setImageResource(R.drawable.anim_jumpjack);
			tvSportType.setText(R.string.sport_mode_jumping_jack);
			tvSportBenefit.setText(R.string.sport_mode_jumping_jack_benefit);
			tvSportMoves.setText(R.string.sport_mode_jumping_jack_moves);

			tvSportCountTitle.setText(R.string.sport_total_data_count);
			tvSportSpeedTitle.setText(R.string.sport_speed_data_minute);
		}
		// 仰卧起坐
		else if (sport_mode == 3) {
			ivSportMode.setImageResource(R.drawable.anim_situp);
			tvSportType.setText(R.string.sport_mode_sit_up);
			tvSportBenefit.setText(R.string.sport_mode_sit_up_benefit);
			tvSportMoves.setText(R.string.sport_mode_sit_up_moves);

			tvSportCountTitle.setText(R.string.sport_total_data_count);
			tvSportSpeedTitle.setText(R.string.sport_speed_data_minute);
		}
		// 跑步
		else if (sport_mode == 4) {
			ivSportMode.setImageResource(R.drawable.anim_treadmill);
			tvSportType.setText(R.string.sport_mode_treadmill);
			tvSportBenefit.setText(R.string.sport_mode_treadmill_benefit);
			tvSportMoves.setText(R.string.sport_mode_treadmill_moves);

			String distanceUnit = "";
			// A stored "0" selects kilometres and "1" selects miles. Any other number leaves the
			// unit text empty, and a value that is not an integer makes Integer.valueOf throw.
			int distanceUnitpos = Integer.valueOf(IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper,
							"DistanceUnit", "0"));
			switch (distanceUnitpos) {
			case 0:
				distanceUnit = getResources().getString(R.string.distance_unit_km);
				break;
			case 1:
				distanceUnit = getResources().getString(R.string.distance_unit_mile);
				break;
			}
			String tempStr = String.format("%1$s(%2$s)",
					getResources().getString(R.string.premier_daily_running_distance),
					distanceUnit);

			tvSportCountTitle.setText(tempStr);
			tempStr = String.format(
					getResources().getString(R.string.sport_speed_data_hour),
					distanceUnit);
			tvSportSpeedTitle.setText(tempStr);

			tvSportCount.setText("0.00");
			tvSportSpeed.setText("0.00");
		}
		// 游泳
		else if (sport_mode == 5) {
			ivSportMode.setImageResource(R.drawable.anim_swimming);
			tvSportType.setText(R.string.sport_mode_swimming);
			tvSportBenefit.setText(R.string.sport_mode_swimming_benefit);
			tvSportMoves.setText(R.string.sport_mode_swimming_moves);

			String distanceUnit = "";
			int distanceUnitpos = Integer.valueOf(IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper,
							"DistanceUnit", "0"));
			switch (distanceUnitpos) {
			case 0:
				distanceUnit = getResources().getString(R.string.distance_unit_km);
				break;
			case 1:
				distanceUnit = getResources().getString(R.string.distance_unit_mile);
				break;
			}
			String tempStr = String.format("%1$s(%2$s)",
					getResources().getString(R.string.premier_daily_running_distance),
					distanceUnit);

			tvSportCountTitle.setText(tempStr);
			tempStr = String.format(
					getResources().getString(R.string.sport_speed_data_hour),
					distanceUnit);
			tvSportSpeedTitle.setText(tempStr);
			tvSportCount.setText("0.00");
			tvSportSpeed.setText("0.00");
		}

		// The cast needs the mode's image to be an AnimationDrawable. It is stopped at once so it
		// only plays while a workout runs and speed is above zero.
		animationDrawable = (AnimationDrawable) ivSportMode.getDrawable();
		animationDrawable.stop();

		calcDataHandler.post(calcDataThread);

		tvSportPlay = (TextView) this.findViewById(R.id.tvSportPlay);
		tvSportPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// stop
				if (bStart) {
					switch (sport_mode) {
					// 跳绳||开合跳||仰卧起坐
					case 1:
					case 2:
					case 3: {
						saveSportHistory(count, 0, steps, 0, speed, 1);
						break;
					}
					// 跑步或游泳
					case 4:
					case 5: {
						float distance = calcDistance(steps);
						saveSportHistory(count, (int) distance, steps, 0,
								(int) speed, 1);
						break;
					}
					}
					// 强制停止设备
					startExcercise(sport_mode, false);

				}
				// start
				else {
					// Resets every counter before the start request, so the first ticks and
					// reports after a success begin from zero.
					speed = 0;
					steps = 0;
					count = 0;

					firstStepCount = true;
					// steps was just set to 0, so the offset starts at 0 too.
					stpesstart = steps;

					queueWorkoutItem.clear();
					times.setText(DateUtil.getTime(count));
					// 跳绳
					if (sport_mode == 1) {
						tvSportSpeed.setText(String.valueOf(speed));
						tvSportCount.setText(String.valueOf(count));
					}
					// 开合跳
					else if (sport_mode == 2) {
						tvSportSpeed.setText(String.valueOf(speed));
						tvSportCount.setText(String.valueOf(count));
					}
					// 仰卧起坐
					else if (sport_mode == 3) {
						tvSportSpeed.setText(String.valueOf(speed));
						tvSportCount.setText(String.valueOf(count));
					}
					// 跑步
					else if (sport_mode == 4) {
						// Running and swimming show zeros in two-decimal form, matching the "0.00"
						// set in init.
						DecimalFormat df = new DecimalFormat(",##0.00");
						tvSportSpeed.setText(df.format(speed));
						tvSportCount.setText(df.format(count));
					}
					// 游泳
					else if (sport_mode == 5) {
						DecimalFormat df = new DecimalFormat(",##0.00");
						tvSportSpeed.setText(df.format(speed));
						tvSportCount.setText(df.format(count));
					}

					// 强制启动设备
					startExcercise(sport_mode, true);
				}
			}
		});

		// The receiver is registered here and unregistered in onDestroy, so it lives for the whole
		// activity.
		IntentFilter filter = new IntentFilter();
		filter.addAction("smartwristband.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS");
		filter.addAction("smartwristband.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR");
		filter.addAction("smartwristband.ACTION_NOTIFY_SPORT_DATA");
		registerReceiver(receiver, filter);
	}

	private Handler calcDataHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			/**
			 * MSG 1 : 1000 MSG 2 : READ STEP
			 */
			if (msg.what == 1) {
				// Each MSG 1 tick is about one second, since scaningBand reposts itself with a
				// 1000 ms delay.
				if (flag) {
					count++;
					times.setText(DateUtil.getTime(count));

					// 确保0的显示，不出现负数
					int curstepcount = steps - lastCount;
					if (curstepcount < 0) {
						curstepcount = 0;
					}

					WorkoutItem item = new WorkoutItem();
					item.setCount(curstepcount);
					item.setTimestamp(System.currentTimeMillis());

					queueWorkoutItem.offer(item);

					Log.i("start workout", String.format(
							"cur delta steps: [%1$03d]", curstepcount));

					// The queue holds four items between ticks. The fifth offer fills the window,
					// a speed is computed, and poll drops the oldest, so each tick after the
					// fourth uses the latest five deltas.
					if (queueWorkoutItem.size() >= 5) {
						int iCount = 0;
						for (WorkoutItem wi : queueWorkoutItem) {
							Log.w("start workout", "Quene item value: "
									+ String.valueOf(wi.getCount()));
							iCount += wi.getCount();
						}
						// just for calc the time periods
						Object[] objarr = queueWorkoutItem.toArray();

						// queueworkoutcount is full filled, so get the wall
						// time
						// time. Dt = created time offer to queue first object -
						// last object

						long dt = ((WorkoutItem) objarr[queueWorkoutItem.size() - 1])
								.getTimestamp()
								- ((WorkoutItem) objarr[0]).getTimestamp();
						// Integer division in seconds: timestamps 4004 ms apart give dt = 4, so
						// lfPerSecond = 4 / (5 - 1) = 1.0.
						dt = dt / 1000;

						// average seconds between queued items
						float lfPerSecond = dt * 1.0f
								/ ((float) queueWorkoutItem.size() - 1);

						// Deltas adding up to 10 over five samples give speed = 10 * 60 / (5 *
						// 1.0) = 120 counts per minute. The int cast drops any fraction.
						speed = (int) (iCount * 60 / (queueWorkoutItem.size() * lfPerSecond));

						Log.e("start workout", String.format(
								"delta steps: [%1$03d],"
										+ " passed second: [%2$02d],"
										+ " per times second: [%3$f]", iCount, dt,
								lfPerSecond));

						String strSpeed = "";
						// 跳绳||开合跳||仰卧起坐
						if ((sport_mode == 1) || (sport_mode == 2)
								|| (sport_mode == 3)) {
							// Count-based modes show the per-minute rate as a whole number.
							strSpeed = "" + speed;
						}
						// 跑步||游泳
						else if ((sport_mode == 4) || (sport_mode == 5)) {
							// speed is a per-minute count; times 60 gives an hourly count,
							// converted to distance and shown in kilometres or, when miles are
							// selected, in miles.
							float speedcount = calcDistance(speed * 60);
							DecimalFormat df = new DecimalFormat(",###");
							int position = Integer
									.valueOf(IBraceletplusSQLiteHelper
											.getRunningData(iBraceletplusHelper,
													"DistanceUnit",
													"0"));

							switch (position) {
							case 0:
								df.applyPattern(",##0.00");
								// Kilometres: the calcDistance result is divided by 1000. Miles:
								// it is first multiplied by CommonAttributes.KM2MILE. Both are
								// shown with two decimals.
								strSpeed = df.format(speedcount / 1000.0);
								break;
							case 1:
								df.applyPattern(",##0.00");
								strSpeed = df.format(speedcount * CommonAttributes.KM2MILE / 1000.0);
								break;
							}

						}

						tvSportSpeed.setText(strSpeed);

						queueWorkoutItem.poll();
					}
					// just for delta count
					lastCount = steps;
					// The exercise animation plays only while the computed rate is above zero.
					// Before the window first fills, speed keeps the 0 set at start.
					if (speed > 0) {
						animationDrawable.start();
					} else {
						animationDrawable.stop();
					}
				}
			}
			/**
			 * MSG 2 : sport count reported by the device
			 */
			else if (msg.what == 2) {
				// This local holds the raw reported count and hides the field, which is reached
				// below as SportActivity.this.steps.
				int steps = (Integer) msg.obj;
				// first time get any data
				if (firstStepCount) {
					firstStepCount = false;
					stpesstart = 0;
					lastCount = 0;
					String strCount = "";
					// 跳绳||开合跳||仰卧起坐
					if ((sport_mode == 1) || (sport_mode == 2) || (sport_mode == 3)) {
						tvSportCount.setText(String.valueOf(steps));
					}
					// 跑步||游泳
					else if ((sport_mode == 4) || (sport_mode == 5)) {
						float distancecount = calcDistance(steps);

						DecimalFormat df = new DecimalFormat(",###");
						int position = Integer
								.valueOf(IBraceletplusSQLiteHelper
										.getRunningData(iBraceletplusHelper,
												"DistanceUnit",
												"0"));

						switch (position) {
						case 0:
							String distanceUnit = getResources().getString(
									R.string.distance_unit_km);
							df.applyPattern(",##0.00");
							strCount = df.format(distancecount / 1000.0);
							break;
						case 1:
							distanceUnit = getResources().getString(
									R.string.distance_unit_mile);
							df.applyPattern(",##0.00");
							strCount = df.format(distancecount * CommonAttributes.KM2MILE / 1000.0);
							break;
						}
						tvSportCount.setText(strCount);
					}

				} else {
					// Later reports are absolute device counts plus stpesstart; with the offset at
					// 0, a report of 37 sets steps to 37.
					SportActivity.this.steps = steps + stpesstart;
					Log.i("ble ", " 读取steps=" + SportActivity.this.steps);
					String strCount = "";
					// 跳绳||开合跳||仰卧起坐
					if ((sport_mode == 1) || (sport_mode == 2) || (sport_mode == 3)) {
						tvSportCount.setText(String.valueOf(SportActivity.this.steps));
					}
					// 跑步||游泳
					else if ((sport_mode == 4) || (sport_mode == 5)) {
						// Same unit rules as the speed display: divide by 1000 for kilometres, or
						// multiply by KM2MILE first for miles.
						float distancecount = calcDistance(SportActivity.this.steps);
						DecimalFormat df = new DecimalFormat(",###");
						int position = Integer
								.valueOf(IBraceletplusSQLiteHelper
										.getRunningData(iBraceletplusHelper,
												"DistanceUnit",
												"0"));

						switch (position) {
						case 0:
							String distanceUnit = getResources().getString(
									R.string.distance_unit_km);
							df.applyPattern(",##0.00");
							strCount = df.format(distancecount / 1000.0);
							break;
						case 1:
							distanceUnit = getResources().getString(
									R.string.distance_unit_mile);
							df.applyPattern(",##0.00");
							strCount = df.format(distancecount * CommonAttributes.KM2MILE / 1000.0);
							break;
						}
						tvSportCount.setText(strCount);
					}

				}
			}
		}
	};


	Runnable scaningBand = new Runnable() {

		/**
		 * Sends MSG 1 and schedules itself again after one second
		 */
		public void run() {

			// The tick posts MSG 1 and then reposts calcDataThread, not itself. Nulling
			// calcDataThread and clearing the handler's callbacks and messages is what stops the
			// loop.
			Message msg = new Message();
			msg.what = 1;
			calcDataHandler.sendMessage(msg);
			calcDataHandler.postDelayed(calcDataThread, 1000);
		}
	};

	protected void startExcercise(int mode, boolean bStart) {
		// Sends the request to the band; bStart passes 1 for start and 0 for stop. The dialog
		// opened below stays up until a success or error broadcast closes it.
		MainActivity.startSport(getActivity(), mode, bStart ? 1 : 0);

		// A new dialog is made on each request, and the receiver closes only the latest one.
		operatingDialog = new LoadingDialog(this);
		operatingDialog
				.setTips(getResources().getString(R.string.action_switch_sport_mode_prepaire));
		operatingDialog.setCanceledOnTouchOutside(false);
		operatingDialog.show();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// 通知切换运动方式成功
			if (action.equals("smartwristband.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS")) {
				// A broadcast that comes before any request finds no dialog and is ignored, and
				// bStart stays the same.
				if (operatingDialog != null) {
					operatingDialog.hide();
					operatingDialog.dismiss();

					// bStart still holds the state from before the request, so true here means a
					// stop has just been confirmed.
					if (bStart) {
						if (calcDataThread != null) {
							calcDataThread.interrupt();
							calcDataThread = null;
						}
						
						// Clears the pending repost and any queued MSG 1 or MSG 2, so no tick or
						// count update runs after the stop.
						calcDataHandler.removeCallbacksAndMessages(null);
						tvSportPlay.setBackgroundResource(R.drawable.sport_start);
						tvSportPlay.setText(R.string.sport_start);
						animationDrawable.stop();
					} else {
						// A start was confirmed. The null check keeps a second success broadcast
						// from starting a second tick loop.
						if (calcDataThread == null) {
							// Created on start success; the handler runs scaningBand through it at
							// once and afterwards reposts it every second on the main thread.
							calcDataThread = new Thread(scaningBand);
							calcDataHandler.post(calcDataThread);
						}

						tvSportPlay.setBackgroundResource(R.drawable.sport_stop);
						tvSportPlay.setText(R.string.sport_stop);
						animationDrawable.start();
					}
					// Flipped only after the UI matches the confirmed state. The error path leaves
					// it unchanged.
					bStart = !bStart;
				}
			}
			// 通知切换运动方式失败
			else if (action.equals("smartwristband.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR")) {
				if (operatingDialog != null) {
					operatingDialog.hide();
					operatingDialog.dismiss();

					new android.app.AlertDialog.Builder(SportActivity.this)
							.setTitle(R.string.app_info)
							// 说明
							.setMessage(
									getResources()
											.getString(
													R.string.action_switch_sport_mode_error))
							.setPositiveButton(R.string.action_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface arg0,
												int arg1) {
											tvSportPlay
													.setBackgroundResource(R.drawable.sport_stop);

											// The failed request is sent again.
											startExcercise(sport_mode, !bStart);
										}
									}).show();
				}

			}
			// 平台接收到硬件上来的运动数据
			else if (action.equals("smartwristband.ACTION_NOTIFY_SPORT_DATA")) {

				// Only the count is passed on. It goes through the handler as MSG 2, so all
				// counter and view updates stay on the handler's thread.
				int smode = intent.getIntExtra("sportMode", 0);
				int scount = intent.getIntExtra("sportCount", 0);

				Message msg = Message.obtain();
				msg.obj = scount;
				msg.what = 2;

				calcDataHandler.sendMessage(msg);
			}
		}
	};

	private final TimeInterpolator enterInterpolator = new DecelerateInterpolator(
			1.5f);

	private final TimeInterpolator exitInterpolator = new AccelerateInterpolator();

}
