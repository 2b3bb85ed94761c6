/*
 * Shows the user's sleep history as a horizontally scrolling bar chart in day, week or month mode,
 * with sleep totals for the chosen bar and, in day mode, a per-sample detail view. onCreateView
 * reads the user id, the device address and the sampling mode, then init wires the views,
 * initListData resets the shared items list and adapter, and setBarGraph runs the loader for the
 * current typedata. The loader prepends one StepsInfo per period to items, oldest first, then
 * selects an entry and calls updatePosData to fill in the labels and push them to the host
 * activity. Each loader starts three periods past the current one, so the entry three before the
 * newest is the current period. The scroll listener loads an older batch when the list reaches its
 * left edge, and otherwise snaps to and selects the centred bar.
 */
package com.lanratra.ibraceletplus.smartwristband.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.SleepHistoryItem;
import com.lanratra.ibraceletplus.smartwristband.bean.SportHistory;
import com.lanratra.ibraceletplus.smartwristband.bean.SportHistoryItem;
import com.lanratra.ibraceletplus.smartwristband.main.MainHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband.widget.SleepBarView;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import me.imid.view.RunningTargetProgressBar;

public class HistorySleepFragment extends Fragment implements View.OnClickListener {
	/**
	 * List index that each loader scrolls to: countFact - 1 after the first batch, then increased
	 * by each later batch size. initListData resets it.
	 */
	protected int mPosition = 1;
	/**
	 * Date key of the newest entry, assigned while items is still empty.
	 */
	protected String curDate;
	/**
	 * Index of the entry that setBarGraph treats as the last one. It is -1 after a reset, and the
	 * selected bar is three before it.
	 */
	protected int dataPosition;
	private TextView time_index_text;
	private HListView listView;
	private RadioGroup radio_button;
	/**
	 * First day of the week that contains baseDay. loadWeekData measures its clamp distance from
	 * this day.
	 */
	private Date firstDayOfBaseWeek;
	/**
	 * Backing list for the adapter, ordered oldest to newest. Loaders prepend to it, so existing
	 * indexes shift up by each batch size.
	 */
	List<StepsInfo> items = null;

	private TestAdapter mAdapter;
	/**
	 * Earliest day that any loader will request. Each loader's batch size is shrunk so that its
	 * range does not start before this day.
	 */
	private Date baseDay;
	private RunningTargetProgressBar Progress_deep, Progress_light,
			Progress_awake;
	private TextView textview_deep, textview_light, textview_awake;
	private int rawOffset;
	private Handler mhandle;
	/**
	 * Detail samples for the day view. They are replaced on a worker thread in ShowDetailedData
	 * and handed to sleep_history_view on the main thread.
	 */
	private HashMap<String, SportHistoryItem> hmapHistory;
	private SleepBarView sleep_history_view;
	private TextView sleepType;
	private TextView sleepTime;

	private int typedata = 0;// 0 1 2 day week month
	/**
	 * Number of days (in day mode) or months (in month mode) requested per load.
	 */
	private int countPerLoad = 30;
	/**
	 * Number of weeks requested per load in week mode.
	 */
	private int countWeekPerLoad = 30;
	/**
	 * Bars shown across the list width in each mode: 7 for day, 7 for week, 12 for month.
	 */
	private int countPerPageByDay = 7;
	private int countPerPageByWeek = 7;
	private int countPerPageByMonth = 12;

	/**
	 * Left and right bar margins. The radio handler uses marginByWeek for day mode, marginByMonth
	 * for week mode and marginByYear for month mode.
	 */
	private int marginByWeek = 25;
	private int marginByMonth = 25;
	private int marginByYear = 10;
	private TextView tvDate;
	private TextView tvTotalSleep;

	/**
	 * Daily sleep goal read from "goal_sleep", with 480 as the default. It is compared with
	 * StepsInfo totals, which updatePosData formats as hours and minutes, so 480 is a full bar for
	 * 8 hours.
	 */
	private Integer targetGoal;
	/**
	 * True until the first setBarGraph after a reset. It decides whether loaders set or add to
	 * mPosition.
	 */
	private boolean bFirstLoad = true;

	// 记录最大运动量
	private int maxdaypoint = 5000;
	private int maxweekpoint = 10000;
	private int maxmonthpoint = 10000;
	/**
	 * True when the device version string is 12 characters long and MatchUtil accepts it. Each
	 * sample then counts as 1 minute instead of 10.
	 */
	private boolean isE09_OneMinute = false;
	private TextView tvDeepSleep;
	private TextView tvLightSleep;
	private TextView tvawakeSleep;

	private MainHistoryActivity mainHistoryActivity;
	/**
	 * Index of the centre visible item, computed in onScroll: first + count / 2.
	 */
	private int listPosition = 0;
	/**
	 * Either 3 or 4, depending on how much of the first visible child shows. The idle handler uses
	 * it to snap.
	 */
	private int listPos = 3;
	/**
	 * Device address with the colons removed, so "AA:BB" becomes "AABB". It is empty when no
	 * address is stored.
	 */
	private String mMacid;
	private String mUid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// init must run before initListData, which needs listView. initListData must run before
		// setBarGraph, which needs the adapter and a fresh items list.
		View view = inflater.inflate(R.layout.sleep_history, container, false);
		mainHistoryActivity = (MainHistoryActivity) getActivity();
		mUid = IBraceletplusSQLiteHelper.getRunningData(
				mainHistoryActivity.iBraceletplusHelper, "userid", "");
		mMacid = "";
		BleDeviceItem localBleDeviceItem = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(mainHistoryActivity.iBraceletplusHelper);
		if (localBleDeviceItem.getBleDeviceAddress() != null) {
			mMacid = localBleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
		}
		rawOffset = Calendar.getInstance().getTimeZone().getRawOffset();
		String str = SysUtils.hexStr2Str(MainActivity.getdeviceVersion());
		// Only a 12-character version string is checked. Any other length keeps the 10-minute
		// sample size.
		if ((str.length() == 12) && (MatchUtil.IsOneMinute(str))) {
			this.isE09_OneMinute = true;
		}
		init(view);
		initListData();
		setBarGraph(true, false);
		return view;
	}

	private void init(View view) {

		// 获取首周第一天的日期
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// The date literal is fixed, so the ParseException branch is not reached with this
			// pattern.
			Date baseDay = sdf.parse("2015-01-01");
			this.baseDay = baseDay;
			Date firstOFWeek = DateUtil.getFirstOFWeek(baseDay);
			this.firstDayOfBaseWeek = firstOFWeek;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		tvDate = (TextView) view.findViewById(R.id.tvDate);
		time_index_text = (TextView) view.findViewById(R.id.time_index_text);
		tvTotalSleep = (TextView) view.findViewById(R.id.tvTotalSleep);

		listView = (HListView) view.findViewById(R.id.hListView);
		Progress_deep = (RunningTargetProgressBar) view
				.findViewById(R.id.Progress_deep);
		Progress_light = (RunningTargetProgressBar) view
				.findViewById(R.id.Progress_light);
		Progress_awake = (RunningTargetProgressBar) view
				.findViewById(R.id.Progress_awake);
		textview_deep = (TextView) view.findViewById(R.id.textview_deep);
		textview_light = (TextView) view.findViewById(R.id.textview_light);
		textview_awake = (TextView) view.findViewById(R.id.textview_awake);

		sleep_history_view = (SleepBarView) view
				.findViewById(R.id.sleep_history_view);
		sleepTime = (TextView) view.findViewById(R.id.sleepTime);
		sleepType = (TextView) view.findViewById(R.id.sleepType);
		// Sends the finger's x position to the detail view while it is pressed or moving, and -1
		// when it is lifted. The view is redrawn after every event, and returning true consumes
		// the whole gesture.
		this.sleep_history_view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent localMotionEvent) {
				float f = localMotionEvent.getX();
				switch (localMotionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					HistorySleepFragment.this.sleep_history_view.setTouchPos(f);
					break;
				case MotionEvent.ACTION_MOVE:
					HistorySleepFragment.this.sleep_history_view.setTouchPos(f);
					break;
				case MotionEvent.ACTION_UP:
					HistorySleepFragment.this.sleep_history_view
							.setTouchPos(-1.0F);
				}
				HistorySleepFragment.this.sleep_history_view.invalidate();
				return true;
			}
		});
		this.sleep_history_view
				.setOnSlidingListener(new SleepBarView.OnSlidingListener() {
					public void SlidingDisOver(String startTime,
							String endTime, int sleeptype) {
						HistorySleepFragment.this.sleepTime.setText(startTime
								+ "~" + endTime);
						switch (sleeptype) {
						case -1:
							HistorySleepFragment.this.sleepTime.setText("");
							HistorySleepFragment.this.sleepType.setText("");
							break;
						case 0:
							HistorySleepFragment.this.sleepType
									.setText(HistorySleepFragment.this
											.getResources().getString(
													R.string.sleep_deep));
							break;
						case 10:
							HistorySleepFragment.this.sleepType
									.setText(HistorySleepFragment.this
											.getResources().getString(
													R.string.sleep_light));
							break;
						case 30:
							HistorySleepFragment.this.sleepType
									.setText(HistorySleepFragment.this
											.getResources().getString(
													R.string.sleep_awake));
							break;
						}
					}
				});
		LinearLayout.LayoutParams localLayoutParams = (LinearLayout.LayoutParams) listView
				.getLayoutParams();
		listView.setOnScrollListener(new AbsHListView.OnScrollListener() {
			/**
			 * view[in]:滚动状态发生变化的AbsListView类型对象 scrollState[in]:AbsListView当前的状态
			 * SCROLL_STATE_TOUCH_SCROLL，表示当前正有一个触屏幕滚动动作（非Fling动作）正在发生
			 * SCROLL_STATE_FLING，表示屏幕滚动开始后正在进行一个Fling的动作 SCROLL_STATE_IDLE，表示
			 * AbsListView处于空闲状态（没有滚动行为发生）
			 */
			@Override
			public void onScrollStateChanged(AbsHListView view, int scrollState) {

				// Acts only once scrolling has settled, so loading and snapping happen once per
				// gesture.
				if (scrollState != AbsHListView.OnScrollListener.SCROLL_STATE_IDLE) {
					return;
				}

				int pos = listView.getFirstVisiblePosition();
				Log.i("hlist", String
						.format("pos : %1$04d at total %2$04d data : %3$05d",
								mPosition, items.size(),
								(items.get(dataPosition).deep + items
										.get(dataPosition).light)));

				// First visible index 0 means the user reached the oldest entry, so an older batch
				// is loaded and prepended.
				if (pos < 1) {
					setBarGraph(true, false);
				} else {
					// Snaps to the centred bar. Example: with first=10, count=8 and the first
					// child mostly visible (listPos 4), this selects entry 13 and scrolls to 10.
					// If that child is mostly hidden (listPos 3), it selects entry 14 and scrolls
					// to 11, which skips the child.
					updatePosData(listPosition + (3 - listPos));
					listView.setSelection(listPosition - listPos);
					if (typedata == 0) {
						// Day mode also reloads detail for the bar three before the last visible
						// one, matching the offset that setBarGraph uses.
						loadSleepData(items.get(listView.getLastVisiblePosition() - 3).date);
					}
				}

			}

			/**
			 * 当滑动中的时候告诉应用触发回调函数 view[in]:滑动产生的AbsListView对象
			 * firstVisibleItem[in]:当前第一条数据的index值（从0开始算） visibleItemCount[in]:当前一页显示多少条数据
			 * totalItemCount[in]:总的数据数
			 */

			public void onScroll(AbsHListView view, int first, int count,
					int totalCount) {
				if (null == items) {
					return;
				}
				// Example: first=10 and count=8 give listPosition 14. getChildAt(0) requires at
				// least one visible child.
				listPosition = first + count / 2;
				int firstRight = view.getChildAt(0).getRight();
				int firstLeft = view.getChildAt(0).getLeft();
				// right > -left means more of the first child is visible than is scrolled off to
				// the left.
				if (firstRight - 0 > 0 - firstLeft) {
					listPos = 4;
				} else {
					listPos = 3;
				}
			}
		});

		this.radio_button = (RadioGroup) view
				.findViewById(R.id.radio_group_exercise_trend);

		final RadioButton exercise_trend_day = (RadioButton) view
				.findViewById(R.id.exercise_trend_day);
		final RadioButton exercise_trend_week = (RadioButton) view
				.findViewById(R.id.exercise_trend_week);
		final RadioButton exercise_trend_month = (RadioButton) view
				.findViewById(R.id.exercise_trend_month);
		this.radio_button
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int i) {
						switch (i) {
						case R.id.exercise_trend_day:
							exercise_trend_day.setTextColor(getResources()
									.getColor(R.color.white));
							exercise_trend_week.setTextColor(getResources()
									.getColor(R.color.main_gray_text));
							exercise_trend_month.setTextColor(getResources()
									.getColor(R.color.main_gray_text));
							typedata = 0;
							// Each case sets the mode and the goal, page size and margin that the
							// current adapter will use. initListData below then builds a new
							// adapter.
							mAdapter.setGoal(targetGoal);
							mAdapter.setCountPerPage(countPerPageByDay);
							mAdapter.setMargin(marginByWeek);
							break;
						case R.id.exercise_trend_week:
							exercise_trend_day.setTextColor(getResources()
									.getColor(R.color.main_gray_text));
							exercise_trend_week.setTextColor(getResources()
									.getColor(R.color.white));
							exercise_trend_month.setTextColor(getResources()
									.getColor(R.color.main_gray_text));
							typedata = 1;
							mAdapter.setGoal(targetGoal);
							mAdapter.setCountPerPage(countPerPageByWeek);
							mAdapter.setMargin(marginByMonth);
							break;
						case R.id.exercise_trend_month:
							exercise_trend_day.setTextColor(getResources()
									.getColor(R.color.main_gray_text));
							exercise_trend_week.setTextColor(getResources()
									.getColor(R.color.main_gray_text));
							exercise_trend_month.setTextColor(getResources()
									.getColor(R.color.white));
							typedata = 2;
							// In month mode the goal scales to 30 days of the daily goal.
							mAdapter.setGoal(targetGoal * 30);
							mAdapter.setCountPerPage(countPerPageByMonth);
							mAdapter.setMargin(marginByYear);
							break;
						default:
							break;
						}
						// Rebuilds the list for the new mode. bLastDay=true makes setBarGraph
						// start from the newest entry, and size-1-3 then selects the current
						// period.
						initListData();
						setBarGraph(true, true);
						updatePosData(items.size() - 1 - 3);
					}
				});

	}

	protected void updatePosData(int pos) {
		// 如果点击的是空白数据
		if (pos >= items.size() || pos < 0) {
			return;
		}

		StepsInfo info = items.get(pos);
		// Entries with no sleep at all show 0 h 0 min for each phase.
		if ((info.deep + info.awake + info.extremelylight + info.light) == 0) {

			this.textview_deep.setText(String.format(getResources().getString(
					R.string.sleep_activity_fmt2), 0, 0));
			this.textview_light.setText(String.format(getResources().getString(
					R.string.sleep_activity_fmt2), 0, 0));
			this.textview_awake.setText(String.format(getResources().getString(
					R.string.sleep_activity_fmt2), 0, 0));
		} else {
			// Minutes are split into hours and minutes, so 95 becomes 1 and 35. The light figure
			// includes extremelylight.
			this.textview_deep
					.setText(String.format(
							getResources().getString(
									R.string.sleep_activity_fmt2),
							info.deep / 60, info.deep % 60));
			this.textview_light.setText(String.format(getResources().getString(
					R.string.sleep_activity_fmt2), (info.light + info.extremelylight) / 60,
					(info.light + info.extremelylight) % 60));
			this.textview_awake.setText(String.format(getResources().getString(
					R.string.sleep_activity_fmt2), info.awake / 60,
					info.awake % 60));
		}
		
		// The host activity keeps copies of the displayed strings.
		mainHistoryActivity.deepSleeps = this.textview_deep.getText().toString();
		mainHistoryActivity.lightSleeps = this.textview_light.getText().toString();
		mainHistoryActivity.awakeSleeps = this.textview_awake.getText().toString();
		
		switch (typedata) {
		case 0:

			// Date offset from today: pos = size-4 gives -3 + 3 = 0, which is today, because
			// loaders start three days ahead.
			Date localDate = DateUtil.dateAddDay(new Date(), 0
					- (items.size() - pos - 1) + 3);

			Date last = DateUtil.dateAddDay(new Date(), 0
					- (items.size() - pos - 1) - (countPerPageByDay - 1));
			SimpleDateFormat format = new SimpleDateFormat(getResources()
					.getString(R.string.time_format), Locale.getDefault());
			tvDate.setText(format.format(localDate));
			time_index_text.setText(format.format(localDate));
			
			mainHistoryActivity.recordTime = format.format(localDate);
			// 如果是选择单日还要更新下
			sleep_history_view.setVisibility(View.VISIBLE);
			ShowDetailedData(localDate);
			break;
		case 1:

			// Week mode uses the same offset in weeks: pos = size-4 gives -21 + 21 days, which
			// lands in the current week.
			localDate = DateUtil.dateAddDay(new Date(), 0
					- (items.size() - pos - 1) * 7 + 21);
			last = DateUtil.dateAddDay(new Date(), (0
					- (items.size() - pos - 1) - (countPerPageByWeek - 1)) * 7);
			int weekOfYear = DateUtil.getYearWeek(localDate);
			int year = DateUtil.getYear(localDate);

			// Week 1 can start in the previous year and weeks 50 and above can end in the next
			// one, so the year comes from the day that surely lies in the intended year.
			if (weekOfYear == 1) {
				year = DateUtil.getYear(DateUtil.getLastWeekday(localDate));
			} else if (weekOfYear >= 50) {
				year = DateUtil.getYear(DateUtil.getFirstOFWeek(localDate));
			}
			sleep_history_view.setVisibility(View.GONE);

			Date firstTime = DateUtil.getFirstOFWeek(localDate);
			format = new SimpleDateFormat(getResources().getString(
					R.string.time_format_week), Locale.getDefault());
			Calendar lastTime = Calendar.getInstance();
			lastTime.setTime(firstTime);
			// The label spans the first day of the week through six days later.
			lastTime.add(Calendar.DAY_OF_YEAR, 6);
			tvDate.setText(format.format(firstTime) + "~"
					+ format.format(lastTime.getTime()));
			time_index_text.setText(format.format(firstTime) + "~"
					+ format.format(lastTime.getTime()));
			
			// The week record is prefixed with the year and a resource string.
			mainHistoryActivity.recordTime = year
					+ getResources().getString(
							R.string.setting_user_info_birthday_tip2)
					+ format.format(firstTime) + "~"
					+ format.format(lastTime.getTime());

			break;
		case 2:

			// Month mode uses the same offset of three, counted in months.
			localDate = DateUtil.dateAddMonth(new Date(), 0
					- (items.size() - pos - 1) + 3);

			last = DateUtil.dateAddMonth(new Date(), 0 - (items.size() - pos
					- 1) - (countPerPageByMonth - 1));
			format = new SimpleDateFormat(getResources().getString(
					R.string.time_format_month), Locale.getDefault());
			tvDate.setText(format.format(localDate));
			time_index_text.setText(format.format(localDate));
			
			mainHistoryActivity.recordTime = format.format(localDate);
			sleep_history_view.setVisibility(View.GONE);
			break;

		default:
			break;
		}
		int sleep = items.get(pos).deep + items.get(pos).light
				+ items.get(pos).extremelylight + items.get(pos).awake;
		// The total is split into hours and minutes, so 485 becomes 8 and 5.
		int hours = sleep / 60;
		int minutes = sleep - hours * 60;
		tvTotalSleep.setText(getResources().getString(R.string.daily_sleep)
				+ " "
				+ String.format(
						getResources().getString(R.string.sleep_activity_fmt),
						hours, minutes));
		
		// The parts are not zero-padded, so 8 h 5 min is stored as "8:5".
		mainHistoryActivity.totalSleeps = hours + ":" + minutes;

	}

	private void ShowDetailedData(Date date) {
		// The Handler is created on the first call, which comes from the main thread, so posted
		// results run on that thread.
		if (this.mhandle == null) {
			this.mhandle = new Handler();
		}
		
		final String mainShowDate = new SimpleDateFormat("yyyy-MM-dd")
				.format(date);
		if (hmapHistory != null) {
			// The old samples are cleared right away, before the worker thread replaces the map.
			hmapHistory.clear();
		}
		new Thread(new Runnable() {
			public void run() {
				SportHistory history = null;
				String mUserId = null;
				String mMacid = null;

				mUserId = IBraceletplusSQLiteHelper.getRunningData(
						MainActivity.iBraceletplusHelper, "userid", "");
				final BleDeviceItem localBleDeviceItem = IBraceletplusSQLiteHelper
						.getBleDeviceInfo(MainActivity.iBraceletplusHelper);
				mMacid = "";
				if (localBleDeviceItem.getBleDeviceAddress() != null) {
					mMacid = localBleDeviceItem.getBleDeviceAddress()
							.replaceAll(":", "");
				}
				String showDate = mainShowDate;
				SimpleDateFormat dateFormat1 = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				ParsePosition pos = new ParsePosition(0);
				// The window runs from 17:59:59 on the previous day to 17:59:59 on the shown day,
				// 24 hours later, so a night that crosses midnight belongs to the day it ends on.
				Date strtoDate = dateFormat1.parse(showDate + " 17:59:59", pos);
				Calendar cd = Calendar.getInstance();
				cd.setTime(strtoDate);
				cd.add(Calendar.DAY_OF_MONTH, -1);
				Date dt = cd.getTime();

				String startTime = dateFormat1.format(dt);

				cd.setTime(new Date(dt.getTime() + 1000 * 60 * 60 * 24));
				String endTime = dateFormat1.format(cd.getTime());

				history = IBraceletplusSQLiteHelper.getSportHistory(
						MainActivity.iBraceletplusHelper, "sport_history",
						mUserId, mMacid, 12, startTime, endTime);
				// hmapHistory is reassigned on the worker thread and read inside the posted
				// runnable on the main thread.
				hmapHistory = history.getAlHistoryItem();

				mhandle.post(new Runnable() {
					@Override
					public void run() {
						// The minutes per sample given to the detail view match the
						// isE09_OneMinute sample size.
						int typeglag = 10;
						if (isE09_OneMinute) {
							typeglag = 1;
						} else {
							typeglag = 10;
						}
						sleep_history_view
								.setParams(hmapHistory, typeglag);
					}

				});
			}
		}).start();
	}

	protected void initListData() {
		// The old list is cleared before a new one is created. The previous adapter still
		// references the old list.
		if (null != items)
			items.clear();
		items = new ArrayList<StepsInfo>();
		targetGoal = 480;
		// 获取睡眠时间
		targetGoal = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				mainHistoryActivity.iBraceletplusHelper, "goal_sleep",
				String.valueOf(480)));

		// The new adapter always starts with the week page size and margin. Its getView derives
		// the goal per mode from targetGoal.
		mAdapter = new TestAdapter(mainHistoryActivity, R.layout.sleep_item,
				items, targetGoal, countPerPageByWeek, marginByWeek);

		listView.setHeaderDividersEnabled(true); // 顶部有分割线
		listView.setFooterDividersEnabled(true); // 底部有分割线

		listView.setAdapter(mAdapter);
		// These resets make the next setBarGraph treat the load as a first load.
		mPosition = 1;
		bFirstLoad = true;
		dataPosition = -1;
		mAdapter.notifyDataSetChanged();

	}

	/**
	 * 设定top的数值
	 */
	private int setBarGraph(boolean bLoadDataFromDB, boolean bLastDay) {

		// Loads a batch for the current mode when bLoadDataFromDB is true, then picks
		// dataPosition. It uses the newest entry on a first load or when bLastDay is true.
		// Otherwise it uses the last visible index plus the number of newly prepended entries, so
		// the same bar stays in view. The return value is the number of entries added.
		int loadCount = 0;
		switch (typedata) {
		case 0:
			if (bLoadDataFromDB) {
				loadCount = loadDayData();
			}
			break;
		case 1:
			if (bLoadDataFromDB) {
				loadCount = loadWeekData();
			}
			break;
		case 2:
			if (bLoadDataFromDB) {
				loadCount = loadMonthData();
			}
			break;
		default:
			break;
		}
		dataPosition = listView.getLastVisiblePosition();
		if (bLastDay) {
			dataPosition = -1;
		}
		if (-1 == dataPosition || bFirstLoad) {
			dataPosition = items.size() - 1;
		} else {
			// Prepending shifts every existing index by loadCount.
			dataPosition += loadCount;
		}
		bFirstLoad = false;
		mAdapter.notifyDataSetChanged();
		// Scrolling to dataPosition - 6 puts dataPosition at the right edge of a 7-bar page.
		listView.setSelection(dataPosition - 6);

		// The selected bar is three before dataPosition, which is the current period on a first
		// load. items must hold at least four entries for the get below.
		updatePosData(dataPosition - 3);
		if (typedata == 0) {
			loadSleepData(items.get(dataPosition - 3).date);
		}

		return loadCount;
	}

	/**
	 * 按天加载数据
	 * 
	 * @return 返回加载数目
	 */
	private int loadDayData() {
		// Adds one entry per day, moving backwards from the day after the oldest entry. On a first
		// load that day is today + 3. After 30 entries it is today - 27, one day before the oldest
		// entry, which is today - 26.
		Date startDate = DateUtil.dateAddDay(new Date(), -items.size() + 3);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");// 设置日期格式
		ParsePosition pos = new ParsePosition(0);
		Date dateEndTime;
		Calendar cdEnd = Calendar.getInstance();
		cdEnd.setTime(startDate);
		cdEnd.add(Calendar.DAY_OF_YEAR, 1);
		String endTime = df.format(cdEnd.getTime());
		String startTime = "";
		// 得到本地数据
		Calendar cdStart = Calendar.getInstance();
		cdStart.setTime(startDate);
		// The range reaches countPerLoad days back.
		cdStart.add(Calendar.DAY_OF_MONTH, 0 - countPerLoad);

		Date dateStartTime = cdStart.getTime();
		int sub = 0;
		// When the range starts before baseDay, it is shortened. A start 5 days early gives sub =
		// 4 and countFact = 26. If sub reaches countPerLoad, the loop adds nothing.
		if (baseDay.getTime() > dateStartTime.getTime()) {
			sub = (int) ((baseDay.getTime() - dateStartTime.getTime()) / (24 * 60 * 60 * 1000)) - 1;
			cdStart.add(Calendar.DAY_OF_MONTH, sub);
		}
		int countFact = countPerLoad - sub;

		// Samples are queried from 18:00 on the day countFact days back up to 18:00 on startDate,
		// which covers every per-day window below.
		endTime = DateUtil.toDateYYYYMMDD(startDate) + " 18:00:00";
		startTime = DateUtil.toDateYYYYMMDD(DateUtil.dateAddDay(startDate,
				-countFact)) + " 18:00:00";

		SportHistory history_sport = IBraceletplusSQLiteHelper
				.getSportHistory_ForSleep(
						MainActivity.iBraceletplusHelper, "sport_history",
						mUid, mMacid, 12, startTime, endTime);

		HashMap<String, SportHistoryItem> hmapHistory1 = history_sport
				.getAlHistoryItem();
		String data_sport[] = Arrays.asList(hmapHistory1.keySet().toArray())
				.toArray(new String[0]);
		// The keys are sorted in reverse string order, newest first. The loop's break assumes this
		// order follows the sample timestamps.
		Arrays.sort(data_sport, new KeyStringComparator());

		for (int i = 0; i < countFact; i++) {
			String curDate = DateUtil.toDateYYYYMMDD(startDate);

			// Each day's window runs from 17:59:59 on the previous day to 17:59:59 on this day, in
			// epoch seconds. Samples at or after the end are skipped, and the first one before the
			// start ends the scan.
			dateEndTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
					curDate + " 17:59:59", new ParsePosition(0));
			cdEnd.setTime(dateEndTime);
			long endTime1 = cdEnd.getTimeInMillis() / 1000;
			cdEnd.add(Calendar.DAY_OF_YEAR, -1);
			long startTime1 = cdEnd.getTimeInMillis() / 1000;
			StepsInfo info = new StepsInfo(curDate, 0, 0, 0, 0, 0);
			int deep, light, awake;
			deep = light = awake = 0;
			// The first entry created in an empty list is marked as the current one.
			if (items.size() == 0) {
				this.curDate = curDate;
				info.isCur = true;
			}
			for (String j : data_sport) {
				long time1 = (hmapHistory1.get(j)).getTimestamp();
				if (time1 < endTime1) {
					if (time1 >= startTime1) {
						Integer num = (hmapHistory1.get(j)).getStep();
						// A sample's step count sets its class: above 30 is awake, 11 to 30 is
						// light, and 10 or below is deep. For example, 12 is light.
						if (num > 30)
							awake++;
						else if (num > 10)
							light++;
						else
							deep++;
					} else
						break;
				}
			}

			// 每个采样点按1分钟或10分钟计算
			if (isE09_OneMinute) {
				info.awake = awake * 1;
				info.extremelylight = 0;
				info.light = light * 1;
				info.deep = deep * 1;
			} else {
				// Example: 42 deep samples at 10 minutes each give 420 minutes.
				info.awake = awake * 10;
				info.extremelylight = 0;
				info.light = light * 10;
				info.deep = deep * 10;
			}
			// Prepending keeps the list oldest-first while the loop walks backwards one day at a
			// time.
			items.add(0, info);
			startDate = DateUtil.dateAddDay(startDate, -1);

		}
		mAdapter.notifyDataSetChanged();
		if (bFirstLoad) {
			mPosition = countFact - 1;
			listView.setSelection(mPosition);
		} else {
			mPosition += countFact;
			listView.setSelection(mPosition);

		}

		// The number of days added, which setBarGraph adds to dataPosition.
		return countFact;

	}

	/**
	 * 按周加载数据
	 * 
	 * @return 返回加载数目
	 */

	private int loadWeekData() {

		// Starts three weeks past the oldest loaded week, then moves to the last day of that week.
		Date startDate = DateUtil.dateAddDay(new Date(), -items.size() * 7 + 21);
		Date dateEndTime;
		String endTime = "";
		SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
		ParsePosition pos = new ParsePosition(0);

		dateEndTime = df1.parse(
				SysUtils.convertWeekLastDayByDate(startDate, df1), pos);
		startDate = dateEndTime;
		Calendar cd1 = Calendar.getInstance();

		cd1.setTime(dateEndTime);
		cd1.add(Calendar.DAY_OF_YEAR, 1);
		endTime = df1.format(cd1.getTime());

		String startTime = "";

		int sub = 0;
		// 得到本地数据

		Calendar cdStart = Calendar.getInstance();

		cdStart.setTime(startDate);
		cdStart.add(Calendar.WEEK_OF_YEAR, 0 - countWeekPerLoad);

		Date dateStartTime = cdStart.getTime();

		// The clamp is measured in days from the first day of the base week, minus one, then
		// turned into weeks with /7 + 1. A start 20 days early gives 19, then 2, then 3, so
		// countFact = 27. Without a clamp, sub is 0 + 1, so countFact = 29.
		if (baseDay.getTime() > dateStartTime.getTime()) {
			sub = (int) ((firstDayOfBaseWeek.getTime() - dateStartTime
					.getTime()) / (24 * 60 * 60 * 1000)) - 1;
			cdStart.add(Calendar.DATE, sub);
		}
		sub /= 7;
		sub += 1;

		int countFact = countWeekPerLoad - sub;

		startTime = SysUtils.convertWeekFirstDayByDate(dateStartTime, df1);
		int year = SysUtils.convertWeekOfYearByDate(startTime);

		// 从因子表获取数据
		HashMap<String, SleepHistoryItem> hmapHistory1 = (IBraceletplusSQLiteHelper
				.getSleepHistory(mainHistoryActivity.iBraceletplusHelper,
						"sleep_history_statistic_day", mUid, mMacid,
						12, startTime, endTime)).getAlHistoryItem();
		List<StepsInfo> weekShowItems = new ArrayList<StepsInfo>();
		// String for the Sunday of the current week, used to flag future weeks.
		String weekShowCurDate = SysUtils.getCurWeekSunday(new Date(), df1);

		// Walks backwards countFact * 7 days and merges each day into the entry for its
		// week-of-year number. The list is searched linearly by that number as a string.
		for (int i = 0; i < countFact * 7; i++) {

			String curDate = DateUtil.toDateYYYYMMDD(startDate);
			int weekOfYear = SysUtils.convertWeekOfYearByDate(curDate);

			if (hmapHistory1.containsKey(curDate)) {
				// Deep, light and extremely-light sleep, without awake time, raises maxdaypoint.
				int steps1 = (hmapHistory1.get(curDate).getmDeep()
						+ hmapHistory1.get(curDate).getmLight() + hmapHistory1
						.get(curDate).getmExtremelyLight()) / 60;
				if (steps1 > maxdaypoint)
					maxdaypoint = steps1;

				// Each stored field is divided by 60 separately with integer division, so
				// remainders are dropped per day. Two days of 150 give 2 + 2 = 4, not 5.
				StepsInfo info = new StepsInfo("" + DateUtil.getYearWeek(startDate), hmapHistory1
						.get(curDate).getmDeep() / 60, hmapHistory1.get(curDate)
						.getmLight() / 60, hmapHistory1.get(curDate)
						.getmExtremelyLight() / 60, hmapHistory1.get(curDate)
						.getmAwake() / 60, hmapHistory1.get(curDate)
						.getmDeep()
						/ 60
						+ hmapHistory1.get(curDate).getmLight() / 60
						+ hmapHistory1.get(curDate).getmExtremelyLight() / 60
						+ hmapHistory1.get(curDate).getmAwake() / 60);
				boolean isfound = false;
				for (int index = 0; index < weekShowItems.size(); index++) {
					if (weekShowItems.get(index).date
							.equalsIgnoreCase("" +DateUtil.getYearWeek(startDate))) {
						isfound = true;
						break;
					}
				}
				if (isfound == false) {
					// isShow is false when the current week's Sunday comes before this week's last
					// day, which means the week lies in the future.
					info.isShow = !checktime(
							weekShowCurDate,
							SysUtils.convertWeekLastDayByDate(startDate,
									df1), "yyyy-MM-dd");
					weekShowItems.add(0, info);
				} else {
					int index = 0;
					for (int j = 0; j < weekShowItems.size(); j++) {
						if (weekShowItems.get(j).date
								.equalsIgnoreCase("" + DateUtil.getYearWeek(startDate))) {
							index = j;
							break;
						}
					}

					weekShowItems.get(index).deep += (hmapHistory1.get(curDate)
							.getmDeep()) / 60;
					weekShowItems.get(index).light += (hmapHistory1
							.get(curDate).getmLight()) / 60;
					weekShowItems.get(index).extremelylight += (hmapHistory1
							.get(curDate).getmExtremelyLight()) / 60;
					weekShowItems.get(index).awake += (hmapHistory1.get(curDate)
							.getmAwake()) / 60;

				}

			} else {
				// A day without data creates a zero entry only if its week has not been seen yet.
				// Otherwise the week's sums stay as they are.
				StepsInfo info = new StepsInfo("" + DateUtil.getYearWeek(startDate), 0, 0, 0, 0, 0);
				boolean isfound = false;
				for (int index = 0; index < weekShowItems.size(); index++) {
					if (weekShowItems.get(index).date
							.equalsIgnoreCase("" +DateUtil.getYearWeek(startDate))) {
						isfound = true;
						break;
					}
				}
				if (isfound == false) {
					info.isShow = !checktime(
							weekShowCurDate,
							SysUtils.convertWeekLastDayByDate(startDate,
									df1), "yyyy-MM-dd");
					weekShowItems.add(0, info);
				}
			}

			startDate = DateUtil.dateAddDay(startDate, -1);
		}

		// On a first load the newest week is marked as the current one.
		if (items.size() == 0 && weekShowItems.size() > 0) {
			weekShowItems.get(weekShowItems.size() - 1).isCur = true;
		}

		// The whole batch is prepended in one step, and it is already ordered oldest-first.
		items.addAll(0, weekShowItems);

		mAdapter.notifyDataSetChanged();
		if (bFirstLoad) {
			mPosition = countFact - 1;
			listView.setSelection(mPosition);
		} else {
			mPosition += countFact;
			listView.setSelection(mPosition);
		}

		return countFact;
	}

	/**
	 * 按月加载数据
	 * 
	 * @return 返回加载数目
	 */
	private int loadMonthData() {

		// 只有第一次加载和，listItem数目大于等于countPerLoad时才加载
		if ((!bFirstLoad) && (items.size() < countPerLoad))
			return 0;

		// Starts three months past the oldest loaded month.
		Date startDate = DateUtil.dateAddMonth(new Date(), -items.size());
		startDate = DateUtil.dateAddMonth(startDate, 3);

		SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM");
		String endTime = "";
		Calendar cd1 = Calendar.getInstance();
		cd1.setTime(startDate);
		cd1.add(Calendar.MONTH, 1);
		endTime = df1.format(cd1.getTime());

		String startTime = "";
		// 得到本地数据

		Calendar cdStart = Calendar.getInstance();

		cdStart.setTime(startDate);
		cdStart.add(Calendar.MONTH, 0 - countPerLoad);

		Date dateStartTime = cdStart.getTime();
		int sub = 0;
		// When the range starts before baseDay, the month difference minus one is removed. A start
		// 4 months early gives sub = 3, so countMonth = 28. Without a clamp, countMonth is
		// countPerLoad + 1.
		if (baseDay.getTime() > dateStartTime.getTime()) {

			Calendar programBaseDay = Calendar.getInstance();
			programBaseDay.setTime(baseDay);
			Calendar programStart = Calendar.getInstance();
			programStart.setTime(dateStartTime);
			int yearStart = programBaseDay.get(Calendar.YEAR);
			int monthStart = programBaseDay.get(Calendar.MONTH) + 1;

			int yearEnd = programStart.get(Calendar.YEAR);
			int monthEnd = programStart.get(Calendar.MONTH) + 1;

			sub = yearStart * 12 + monthStart - (yearEnd * 12 + monthEnd) - 1;
			cdStart.add(Calendar.MONTH, sub);
		}

		int countMonth = countPerLoad - sub + 1;
		// The query uses the unclamped start month, since dateStartTime was read before cdStart
		// was adjusted.
		startTime = df1.format(dateStartTime);

		// 从因子表获取数据
		HashMap<String, SleepHistoryItem> hmapHistory1 = IBraceletplusSQLiteHelper
				.getSleepHistory(
						BleFragmentActivity.iBraceletplusHelper,
						"sleep_history_statistic_month", mUid, mMacid,
						12, startTime, endTime).getAlHistoryItem();

		// One "yyyy-MM" entry per month is prepended, moving backwards. Months without data get
		// zero values.
		for (int i = 0; i < countMonth; i++) {
			String curDate = DateUtil.toDateYYYYMM(startDate);
			if (hmapHistory1.containsKey(curDate)) {
				int steps1 = (hmapHistory1.get(curDate).getmDeep()
						+ hmapHistory1.get(curDate).getmLight() + hmapHistory1
						.get(curDate).getmExtremelyLight()) / 60;

				if (steps1 > maxdaypoint)
					maxdaypoint = steps1;

				StepsInfo info = new StepsInfo(curDate, hmapHistory1.get(
						curDate).getmDeep() / 60, hmapHistory1.get(curDate)
						.getmLight() / 60, hmapHistory1.get(curDate)
						.getmExtremelyLight() / 60, hmapHistory1
						.get(curDate).getmAwake() / 60, hmapHistory1.get(
						curDate).getmDeep()
						/ 60
						+ hmapHistory1.get(curDate).getmLight() / 60
						+ hmapHistory1.get(curDate).getmExtremelyLight() / 60
						+ hmapHistory1.get(curDate).getmAwake() / 60);

				if (items.size() == 0) {
					this.curDate = curDate;
					info.isCur = true;
				}

				items.add(0, info);

			} else {
				StepsInfo info;
				info = new StepsInfo(curDate, 0, 0, 0, 0, 0);
				if (items.size() == 0) {
					this.curDate = curDate;
					info.isCur = true;
				}

				items.add(0, info);
			}

			startDate = DateUtil.dateAddMonth(startDate, -1);
		}

		mAdapter.notifyDataSetChanged();

		if (bFirstLoad) {
			mPosition = countMonth - 1;
			listView.setSelection(mPosition);
		} else {
			mPosition += countMonth;
			listView.setSelection(mPosition);
		}

		return countMonth;

	}

	/**
	 * Loads the samples from 18:00 on the previous day to 18:00 on sleepDate and orders them by
	 * key in a TreeMap. It records the hour:minute of the first and last sample and computes the
	 * duration as the sample count times 10 minutes.
	 */
	private void loadSleepData(String sleepDate) {
	
		SportHistory history_sport = null;
		String mUserId = null;
		String mMacid = null;

		// 形成显示数据
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ParsePosition pos2 = new ParsePosition(0);
		Date strtoDate = sdf.parse(sleepDate + " 18:00:00", pos2);

		Calendar cd = Calendar.getInstance();
		cd.setTime(strtoDate);
		cd.add(Calendar.DAY_OF_YEAR, -1); // 减一天
		Date dt = cd.getTime();
		String startTimeString = sdf.format(dt);
		String endTimeString = sleepDate + " 18:00:00";
		mUserId = IBraceletplusSQLiteHelper.getRunningData(
				mainHistoryActivity.iBraceletplusHelper, "userid", "");

		IBraceletplusSQLiteHelper
				.getBindedDevices(mainHistoryActivity.iBraceletplusHelper)
				.getAllItems().entrySet().iterator();

		final BleDeviceItem localBleDeviceItem = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(mainHistoryActivity.iBraceletplusHelper);
		mMacid = "";
		if (localBleDeviceItem.getBleDeviceAddress() != null) {
			mMacid = localBleDeviceItem.getBleDeviceAddress().replaceAll(":",
					"");
		}

		history_sport = IBraceletplusSQLiteHelper.getSportHistory(
				mainHistoryActivity.iBraceletplusHelper, "sport_history",
				mUserId, mMacid, 12, startTimeString, endTimeString);
		HashMap<String, SportHistoryItem> hmapHistory1 = history_sport
				.getAlHistoryItem();

		Map<String, SportHistoryItem> map = new TreeMap<String, SportHistoryItem>();
		map.putAll(hmapHistory1);
		Iterator<Map.Entry<String, SportHistoryItem>> iter = null;
		boolean is24 = true;
		SimpleDateFormat bartimeFormat = null;
		long duration = 0;
		String Startdate = "", Enddate = "";
		long samplenum = 10;

		if (map.size() != 0) {

			int count = 0;
			int temp = 0;

			iter = map.entrySet().iterator();
			is24 = DateFormat.is24HourFormat(mainHistoryActivity);
			bartimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			while (iter.hasNext()) {
				Map.Entry<String, SportHistoryItem> entry = iter.next();
				String tdate = entry.getKey();

				// Keys must look like "date HH:mm...". A key without a space or colon throws
				// ArrayIndexOutOfBoundsException.
				String[] strArry = tdate.split(" ");
				String[] strArrtime = strArry[1].split(":");

				int iHour = Integer.valueOf(strArrtime[0]);
				int inum = Integer.valueOf(strArrtime[1]);

				if (temp == 0) {
					ParsePosition pos1 = new ParsePosition(0);

					SimpleDateFormat btime;
					// Hours and minutes are joined without padding, so 23 and 5 give "23:5". The
					// split below still reads them back.
					Startdate = iHour + ":" + inum;
					if (!is24) {
						btime = new SimpleDateFormat(
								"hh:mm a", Locale.getDefault());
					} else {
						btime = new SimpleDateFormat(
								"HH:mm", Locale.getDefault());
					}
					btime.format(bartimeFormat.parse(tdate, pos1));
				}
				if (temp == (map.size() - 1)) // 最后一个
				{
					ParsePosition pos1 = new ParsePosition(0);

					SimpleDateFormat btime;
					Enddate = iHour + ":" + inum;
					if (!is24) {
						btime = new SimpleDateFormat(
								"hh:mm a", Locale.getDefault());
					} else {
						btime = new SimpleDateFormat(
								"HH:mm", Locale.getDefault());
					}
					btime.format(bartimeFormat.parse(tdate, pos1));
				}

				Integer num = 0;
				num = entry.getValue().getStep();

			
				if (num < 30) {

				}

				temp++;
				count++;
			}

			String[] strdata = Startdate.split(":");
			String[] stenddata = Enddate.split(":");

			int starthour = Integer.valueOf(strdata[0]);
			int startminute = Integer.valueOf(strdata[1]);
			int endhour = Integer.valueOf(stenddata[0]);
			int endminute = Integer.valueOf(stenddata[1]);

			// Example: 48 samples times 10 gives 480 minutes, which is 8 h 0 min.
			duration = (long) count * samplenum;

			
		}
		int hours1 = 0;
		int minutes1 = 0;

		hours1 = (int) (duration / 60);
		minutes1 = (int) (duration - (hours1 * 60));

	
	}

	/**
	 * 比较时间的大小
	 * 
	 * @param dateA
	 *            yyyy-mm-dd
	 * @param dateB
	 *            yyyy-mm-dd
	 * @return dateA<dateB return true,else or dateA.equal(dateB) return false;
	 * */
	private boolean checktime(String dateA, String dateB, String type) {
		// If either string fails to parse, the error is printed and that calendar keeps the
		// current time, so the comparison uses "now" for that side.
		java.text.DateFormat df = new SimpleDateFormat(type);
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		try {
			c1.setTime(df.parse(dateA));
			c2.setTime(df.parse(dateB));
		} catch (java.text.ParseException e) {
			System.err.println("格式不正确");
		}
		
		int result = c1.compareTo(c2);
		if (result == 0) {
			return false;
		} else if (result < 0) {
			return true;
		} else {
			System.out.println("c1大于c2");
			return false;
		}
	}

	private String getCurTime(String type) {

		// Today's date in the requested pattern, used by getView to grey out future periods.
		Date localDate = DateUtil.dateAddDay(new Date(), 0);

		SimpleDateFormat format = new SimpleDateFormat(type);

		return format.format(localDate);

	}

	class KeyStringComparator implements Comparator<String> {
		/**
		 * Arguments are swapped to give descending string order.
		 */
		public int compare(String key1, String key2) {
			return key2.compareTo(key1);
		}
	}

	/**
	 * 图形数据的适配器 实现了多种样式
	 * 
	 */
	class TestAdapter extends ArrayAdapter<StepsInfo> {

		/**
		 * Layout inflated for each bar.
		 */
		int mResource;
		List<StepsInfo> mItems;
		LayoutInflater mInflater;
		private int mCountPerPage;
		private int mMargin;
		/**
		 * Value that maps to a full-height bar. getView resets it from mDayGoal for each mode, so
		 * a setGoal value is replaced at the next getView.
		 */
		private int mGoal;
		/**
		 * Daily goal from the constructor. It is multiplied by 1, 7 or 30 for day, week or month
		 * mode.
		 */
		private int mDayGoal;

		public TestAdapter(Context context, int resource,
				List<StepsInfo> items, int goal, int countPerPage, int margin) {
			super(context, resource, items);
			mInflater = LayoutInflater.from(context);
			mResource = resource;
			mItems = items;
			mCountPerPage = countPerPage;
			mMargin = margin;
			mGoal = goal;
			mDayGoal = goal;
			mGoal = goal;
		}

		public void setGoal(int nGoal) {
			mGoal = nGoal;
		}

		public void setCountPerPage(int countPerPage) {
			mCountPerPage = countPerPage;
		}

		public void setMargin(int nMargin) {
			mMargin = nMargin;
		}

		@Override
		public long getItemId(int position) {
			// The id is the entry's hashCode. StepsInfo does not override it, so each entry object
			// gets its own id.
			return getItem(position).hashCode();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public int getViewTypeCount() {
			// Returns the page size. The types from getItemViewType are 0 to 2, which stay below
			// it for every mode here.
			return mCountPerPage;
		}

		public int getItemViewType(int position) {
			return position % 3;
		}

		/**
		 * 设置每一列数据的高度、颜色、margin左右
		 * 
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			// 重复利用view
			if (convertView == null) {
				// A new bar view is inflated only when no recycled view is passed in.
				view = mInflater.inflate(mResource, parent, false);
			} else {
				view = convertView;
			}

			int itemSize = mItems.size(); // 列表项个数
			LinearLayout.LayoutParams layoutParams;
			String strDate;
			ImageView ivProgressBg = (ImageView) view
					.findViewById(R.id.ivProgressBg);
			final ImageView ivProgress = (ImageView) view
					.findViewById(R.id.ivProgress); // 图像下部
			TextView tvDate = (TextView) view.findViewById(R.id.tvDate); // 日期
			ImageView ivProgressdeep = (ImageView) view
					.findViewById(R.id.ivProgressdeep);

			// 设定日期控件及背景图像的宽高
			layoutParams = (LinearLayout.LayoutParams) ivProgressBg
					.getLayoutParams();
			int totalhight = parent.getHeight();
			int totalWidth = parent.getWidth();

			// Each bar gets an equal share of the width minus both margins. A width of 700 with 7
			// bars and a margin of 25 gives 100 - 50 = 50.
			layoutParams.width = totalWidth / getViewTypeCount() - mMargin * 2;

			layoutParams.leftMargin = mMargin;
			layoutParams.rightMargin = mMargin;
			ivProgressBg.setLayoutParams(layoutParams);

			layoutParams = (LinearLayout.LayoutParams) tvDate.getLayoutParams();
			layoutParams.width = totalWidth / getViewTypeCount();

			tvDate.setLayoutParams(layoutParams);

			// The space for the bars is the parent height minus the date label's height and
			// padding.
			totalhight = totalhight - layoutParams.height
					- tvDate.getPaddingBottom() - tvDate.getPaddingTop();

			switch (typedata) {
			case 0:
				mGoal = mDayGoal;
				strDate = mItems.get(position).date;
				// Days after today are dimmed and their background is hidden.
				if (checktime(getCurTime("yyyy-MM-dd"), strDate, "yyyy-MM-dd")) {
					tvDate.setTextColor(getResources().getColor(R.color.white50));
					ivProgressBg.setVisibility(View.INVISIBLE);
				} else {
					tvDate.setTextColor(getResources().getColor(R.color.white));
					ivProgressBg.setVisibility(View.VISIBLE);
				}

				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				ParsePosition pos = new ParsePosition(0);

				Date strtoDate = null;
				try {
					strtoDate = df.parse(strDate);
				} catch (ParseException e) {

					e.printStackTrace();
				}

				// The label shows the weekday abbreviation in the default locale. If parsing
				// fails, it falls back to the raw date string.
				SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("EEE");
				tvDate.setText(strtoDate != null ? simpleDateFormat1
						.format(strtoDate.getTime()) : strDate);
				tvDate.setPadding(0, 0, 0, 0);
				tvDate.setGravity(Gravity.CENTER);
				tvDate.setVisibility(View.VISIBLE);

				if (mItems.get(position).isCur) {
					ivProgress.setImageResource(R.drawable.sleep_item_selected_img);

				} else {
					ivProgress.setImageResource(R.drawable.sleep_item_unselected_img);

				}

				break;
			case 1:
				mGoal = 7 * mDayGoal;
				strDate = mItems.get(position).date;
				
				// Future weeks, flagged by loadWeekData, are dimmed and their background is
				// removed from the layout.
				if (!mItems.get(position).isShow) {
					tvDate.setTextColor(getResources().getColor(R.color.white50));
					ivProgressBg.setVisibility(View.GONE);
				} else {
					tvDate.setTextColor(getResources().getColor(R.color.white));
					ivProgressBg.setVisibility(View.VISIBLE);
				}
				// The label is the week number followed by a resource suffix.
				tvDate.setText(strDate + getResources().getString(R.string.history_week));
				tvDate.setPadding(0, 0, 0, 0);
				tvDate.setGravity(Gravity.CENTER);
				tvDate.setVisibility(View.VISIBLE);
				if (mItems.get(position).isCur) {

					ivProgress.setImageResource(R.drawable.sleep_item_selected_img);

				} else {
					ivProgress.setImageResource(R.drawable.sleep_item_unselected_img);

				}

				break;
			case 2:
				mGoal = 30 * mDayGoal;
				strDate = mItems.get(position).date;
				// Months after the current one are dimmed.
				if (checktime(getCurTime("yyyy-MM"), strDate, "yyyy-MM")) {
					tvDate.setTextColor(getResources().getColor(R.color.white50));
					ivProgressBg.setVisibility(View.INVISIBLE);
				} else {
					tvDate.setTextColor(getResources().getColor(R.color.white));
					ivProgressBg.setVisibility(View.VISIBLE);
				}
				df = new SimpleDateFormat("yyyy-MM");
				pos = new ParsePosition(0);

				Date strtoDate1 = null;
				try {
					strtoDate1 = df.parse(strDate);
				} catch (ParseException e) {

					e.printStackTrace();
				}

				simpleDateFormat1 = new SimpleDateFormat("MMM");
				// The label shows the month abbreviation in the default locale.
				tvDate.setText(simpleDateFormat1.format(strtoDate1));
				tvDate.setPadding(0, 0, 0, 0);
				tvDate.setGravity(Gravity.CENTER);
				tvDate.setVisibility(View.VISIBLE);
				if (mItems.get(position).isCur) {
					ivProgress.setImageResource(R.drawable.sleep_item_selected_img);

				} else {
					ivProgress.setImageResource(R.drawable.sleep_item_unselected_img);

				}
				break;
			default:
				break;

			}

			// 深睡绘制
			int percent = 0;
			int deep = 0;

			// 高度

			layoutParams = (LinearLayout.LayoutParams) ivProgress
					.getLayoutParams();
			// Bar height is the total sleep scaled to the goal. 480 minutes with a goal of 480 and
			// 300 px available gives 300 px. Bigger values are capped at the available height, and
			// small non-zero values are raised to viewHightMin so they stay visible.
			percent = (mItems.get(position).deep + mItems.get(position).light
					+ mItems.get(position).extremelylight + mItems
						.get(position).awake)
					* totalhight / mGoal;
			if (percent > totalhight) {
				percent = totalhight;
			} else if (percent < MainHistoryActivity.viewHightMin && percent > 0) {
				percent = MainHistoryActivity.viewHightMin;
			}

			layoutParams.height = percent;

			// 宽度
			layoutParams.width = MainHistoryActivity.viewHightMin;

			layoutParams.leftMargin = mMargin;
			layoutParams.rightMargin = mMargin;

			ivProgress.setLayoutParams(layoutParams);

			deep = mItems.get(position).deep;
			// 高度
			layoutParams = (LinearLayout.LayoutParams) ivProgressdeep
					.getLayoutParams();
			// The deep bar uses the same scale. Small non-zero values become two thirds of
			// viewHightMin.
			int deepPercent = deep * totalhight / mGoal;
			if (deepPercent > totalhight) {
				deepPercent = totalhight;
			} else if (deepPercent < MainHistoryActivity.viewHightMin && deepPercent > 0) {
				deepPercent = MainHistoryActivity.viewHightMin * 2 / 3;
			}

			// When the deep bar would be as tall as the total bar, and that bar is taller than the
			// minimum, it is shortened by a third of the minimum so part of the total bar stays
			// visible.
			layoutParams.height = (percent <= MainHistoryActivity.viewHightMin
					|| deepPercent < percent || deepPercent == 0) ? deepPercent
					: (deepPercent - MainHistoryActivity.viewHightMin / 3);

			// 宽度
			layoutParams.width = MainHistoryActivity.viewHightMin * 2 / 3;

			layoutParams.leftMargin = mMargin;
			layoutParams.rightMargin = mMargin;

			// 设定间隔
			layoutParams.topMargin = -layoutParams.height - 5;

			ivProgressdeep.setImageResource(R.drawable.sleepdeep_item_unselected_img);
			ivProgressdeep.setLayoutParams(layoutParams);
			return view;
		}

	}

	/**
	 * Data for one bar. date is "yyyy-MM-dd" in day mode, the week number in week mode and
	 * "yyyy-MM" in month mode. The sleep fields are the minutes that updatePosData formats. isCur
	 * picks the selected image, and isShow is false for future weeks.
	 */
	class StepsInfo {
		public String date;
		int deep;
		int light;
		int extremelylight;
		int awake;
		int total;
		public boolean isCur;
		public boolean isShow;

		public StepsInfo(String date, int deep1, int light1, int extremelylight1, int awake1, int total) {

			this.date = date;
			this.deep = deep1;
			this.light = light1;
			this.extremelylight = extremelylight1;
			this.awake = awake1;
			this.total = total;

			this.isCur = false;
			this.isShow = true;
		}
	}

	@Override
	public void onClick(View arg0) {
	}

}
