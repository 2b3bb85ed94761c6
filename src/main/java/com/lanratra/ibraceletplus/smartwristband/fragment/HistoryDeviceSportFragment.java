/*
 * Shows one sport type's history for the paired device as a horizontally scrolling bar list of
 * day, week or month totals read from SQLite, with a header for one selected bar and, in day mode,
 * a quarter-hour histogram. onCreateView reads the user id, the device MAC and the sport type,
 * then init wires views and listeners, initListData builds an empty list and adapter, and
 * setBarGraph loads the first batch and selects a bar. The loaders, updatePosData and the adapter
 * all share the items list and the typedata mode. Loaders prepend items, so index 0 is the oldest
 * and the last index is the newest. Scrolling to the start loads an older batch.
 */
package com.lanratra.ibraceletplus.smartwristband.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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
import com.lanratra.ibraceletplus.smartwristband.bean.SportAttr;
import com.lanratra.ibraceletplus.smartwristband.bean.SportHistoryItem;
import com.lanratra.ibraceletplus.smartwristband.main.MainHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.imid.view.StepHistogramView;

public class HistoryDeviceSportFragment extends Fragment implements View.OnClickListener {

	/**
	 * Same list object the adapter holds as mItems, so loaders change it in place and then call
	 * notifyDataSetChanged. The newest entry is at the end and lies three days, weeks or months
	 * ahead of the current one.
	 */
	List<StepsInfo> items = null;
	protected String curDate;
	/**
	 * Index selected after each load; it grows by each batch size so the same bar stays selected
	 * after older entries are prepended.
	 */
	protected int mPosition = 1;
	protected int dataPosition;
	/**
	 * Set by initListData and cleared by the first load. It decides whether a loader selects its
	 * newest entry or shifts the old selection.
	 */
	private boolean bFirstLoad = true;
	private HListView listView;
	private DataAdapter mAdapter = null;
	private StepHistogramView step_history_layout;
	private int histogramColor;
	private TextView tvDate, tvTotalSteps, tvStep;
	private TextView tvDistance, tvCalorie, tvDateboot;
	private TextView tvStep_touch, tvDistance_touch, tvCalorie_touch;
	private int countPerPageByDay = 7;// 一页显示的天数
	private int typedata = 0;// 数据类型 0 日 1 周 2 月
	private int marginByWeek = 25;// 页面左右间距
	private int marginByMonth = 25;
	private int marginByYear = 10;
	private int countPerPageByWeek = 7;// 一页显示的周数
	private int countPerPageByMonth = 12;// 一页显示的月数
	/**
	 * Days per day batch; loadMonthData also uses it as the number of months per batch and as its
	 * stop threshold.
	 */
	private int countPerLoad = 60;// 每次加载天数
	private Integer stepGoal;
	/**
	 * Starts at 100 and is raised to the largest bar value any loader meets.
	 */
	private int maxdaypoint = 100;
	private int countWeekPerLoad = 30;// 每次加载周数
	private String uid = "";
	private String macid = "";
	private Date baseDay;// 基础日期，要查询数据库的开始日期
	private Date firstDayOfBaseWeek;// 基础日期的第一天
	private Handler mhandle;
	private int deviceSportType = 1;
	private RadioGroup radio_button;
	private MainHistoryActivity mainHistoryActivity;
	private LinearLayout layout_steps;
	private TextView tvsteps_title;

	/**
	 * Middle visible index, set in onScroll and used when scrolling stops.
	 */
	private int listPosition = 0;
	/**
	 * 3 or 4, depending on how much of the first visible child is on screen; it shifts the snap
	 * target when scrolling stops.
	 */
	private int listPos = 3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.device_sport_historry, container, false);

		mainHistoryActivity = (MainHistoryActivity) getActivity();

		layout_steps = (LinearLayout) view.findViewById(R.id.layout_steps);
		tvsteps_title = (TextView) view.findViewById(R.id.tvsteps_title);

		// The uid and the colon-free MAC below are keys for every history query in this fragment.
		uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");

		BleDeviceItem mDevicebean = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);

		if (mDevicebean.getBleDeviceAddress() != null) {
			// The address loses its colons, so a value like AA:BB:CC becomes AABBCC before it is
			// used as a query key.
			macid = mDevicebean.getBleDeviceAddress().replaceAll(":", "");
		}

		// The sport type is read once here. It picks the histogram colour, the step row's
		// visibility and title, and the calorie formula in updatePosData.
		deviceSportType = MainHistoryActivity.sportType;
		histogramColor = SportAttr.getMainColor(deviceSportType);

		// For these four types the step total row is hidden. Types 16 and 17 show it under a
		// data-count title, and every other type shows it under the step title.
		if (deviceSportType == 2
				|| deviceSportType == 6
				|| deviceSportType == 10
				|| deviceSportType == 19) {
			layout_steps.setVisibility(View.GONE);
		} else if (deviceSportType == 16
				|| deviceSportType == 17) {
			layout_steps.setVisibility(View.VISIBLE);
			tvsteps_title.setText(getResources().getString(R.string.sport_total_data_count));
		} else {
			layout_steps.setVisibility(View.VISIBLE);
			tvsteps_title.setText(getResources().getString(R.string.step));
		}

		// Order matters: init must find the list view before initListData gives it an adapter, and
		// setBarGraph needs that adapter and the empty items list.
		init(view);
		initListData();
		setBarGraph(true, false);
		return view;
	}

	private void init(View view) {

		// baseDay is the earliest date any loader will go back to. If parsing fails it stays null,
		// and the loaders would then fail on baseDay.getTime().
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			baseDay = sdf.parse("2015-01-01");
			firstDayOfBaseWeek = DateUtil.getFirstOFWeek(baseDay);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		tvDate = (TextView) view.findViewById(R.id.tvDate);
		tvDateboot = (TextView) view.findViewById(R.id.tvDateboot);
		tvTotalSteps = (TextView) view.findViewById(R.id.tvTotalSteps);
		tvStep = (TextView) view.findViewById(R.id.tvStep);
		tvDistance = (TextView) view.findViewById(R.id.tvDistance);
		tvCalorie = (TextView) view.findViewById(R.id.tvCalorie);

		listView = (HListView) view.findViewById(R.id.hListView);

		tvStep_touch = (TextView) view.findViewById(R.id.tvStep_touch);
		tvDistance_touch = (TextView) view.findViewById(R.id.tvDistance_touch);
		tvCalorie_touch = (TextView) view.findViewById(R.id.tvCalorie_touch);

		listView.setOnScrollListener(new AbsHListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsHListView view, int scrollState) {

				// 0 is the idle state, so this runs once scrolling has stopped.
				if (scrollState == 0) {

					// When index 0, the oldest loaded entry, is on screen, the next older batch is
					// loaded. Otherwise the list snaps and the header follows the bar in the
					// middle.
					if (listView.getFirstVisiblePosition() < 1) {
						setBarGraph(true, false);
					} else {
						// Example: first visible 10 and 7 visible give listPosition 13. With
						// listPos 4 the header shows item 12 and the selection moves to 9. With
						// listPos 3 it shows 13 and selects 10.
						updatePosData(listPosition + (3 - listPos));
						listView.setSelection(listPosition - listPos);
					}
				}
			}

			@Override
			public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				if (items == null) {
					return;
				}

				// Middle of the visible range; with 7 visible items starting at 10 this is 13.
				listPosition = firstVisibleItem + visibleItemCount / 2;

				// Compares the first child's visible width (its right edge) with its hidden width
				// (minus its left edge). When more than half is still on screen, listPos becomes
				// 4.
				if (view.getChildAt(0).getRight() - 0 > 0 - view.getChildAt(0).getLeft()) {
					listPos = 4;
				} else {
					listPos = 3;
				}
			}
		});

		radio_button = (RadioGroup) view.findViewById(R.id.radio_group_exercise_trend);
		RadioButton exercise_trend_day = (RadioButton) view.findViewById(R.id.exercise_trend_day);
		RadioButton exercise_trend_week = (RadioButton) view.findViewById(R.id.exercise_trend_week);
		RadioButton exercise_trend_month = (RadioButton) view.findViewById(R.id.exercise_trend_month);
		// 控制按钮颜色
		radio_button.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {// 点击哪个radiobutton
									// 哪个按钮文字就新变色，其他按钮恢复颜色
				case R.id.exercise_trend_day:
					exercise_trend_day.setTextColor(getResources().getColor(R.color.white));
					exercise_trend_week.setTextColor(getResources().getColor(R.color.main_gray_text));
					exercise_trend_month.setTextColor(getResources().getColor(R.color.main_gray_text));
					typedata = 0;
					mAdapter.setGoal(stepGoal);
					mAdapter.setCountPerPage(countPerPageByDay);
					mAdapter.setMargin(marginByWeek);
					break;

				case R.id.exercise_trend_week:
					exercise_trend_day.setTextColor(getResources().getColor(R.color.main_gray_text));
					exercise_trend_week.setTextColor(getResources().getColor(R.color.white));
					exercise_trend_month.setTextColor(getResources().getColor(R.color.main_gray_text));
					typedata = 1;
					mAdapter.setGoal(stepGoal);
					mAdapter.setCountPerPage(countPerPageByWeek);
					mAdapter.setMargin(marginByMonth);
					break;

				case R.id.exercise_trend_month:
					exercise_trend_day.setTextColor(getResources().getColor(R.color.main_gray_text));
					exercise_trend_week.setTextColor(getResources().getColor(R.color.main_gray_text));
					exercise_trend_month.setTextColor(getResources().getColor(R.color.white));
					typedata = 2;
					// Month bars compare against thirty days of goal. getView sets mGoal again for
					// each mode from the day goal it was built with.
					mAdapter.setGoal(stepGoal * 30);
					mAdapter.setCountPerPage(countPerPageByMonth);
					mAdapter.setMargin(marginByYear);
					break;
				}
				// Resets items, the adapter and the load flags for the new typedata. It must run
				// before setBarGraph so that the loader starts on an empty list.
				initListData();
				setBarGraph(true, true);
				// After a reset the newest entry lies three periods ahead, so size-1-3 is the
				// current day, week or month.
				updatePosData(items.size() - 1 - 3);
			}
		});

		step_history_layout = (StepHistogramView) view.findViewById(R.id.step_history_layout);
		// Passes the finger's x to the histogram while it is down or moving, and -1 on release. It
		// consumes every event so the view keeps receiving the gesture.
		step_history_layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float eventX = event.getX();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					step_history_layout.setTouchPos(eventX);
					break;
				case MotionEvent.ACTION_MOVE:
					step_history_layout.setTouchPos(eventX);
					break;
				case MotionEvent.ACTION_UP:
					step_history_layout.setTouchPos(-1);
					break;
				}
				step_history_layout.invalidate();
				return true;
			}
		});

		step_history_layout.setOnSlidingListener(new StepHistogramView.OnSlidingListener() {

			@Override
			public void SlidingDisOver(float calorie, int time, int totaltime, int step) {
				// time == -1 is sent when no bar is touched. The normal totals come back then, and
				// otherwise the touched slot's steps, time and calories replace them.
				if (time != -1) {
					tvStep.setVisibility(View.GONE);
					tvDistance.setVisibility(View.GONE);
					tvCalorie.setVisibility(View.GONE);
					tvStep_touch.setVisibility(View.VISIBLE);
					tvDistance_touch.setVisibility(View.VISIBLE);
					tvCalorie_touch.setVisibility(View.VISIBLE);
					tvStep_touch.setText("" + step);
					DecimalFormat myFormatter = new DecimalFormat(",##0");
					myFormatter.applyPattern(",##0");
					// totaltime is split into whole hours and the remainder, so 135 becomes 2 and
					// 15 for the format string.
					tvDistance_touch.setText(String.format(getResources().getString(R.string.sleep_activity_fmt2),
							totaltime / 60, totaltime % 60));
					myFormatter.applyPattern(",##0.00");
					tvCalorie_touch
							.setText(myFormatter.format(calorie) + getResources().getString(R.string.calorie_unit));
				} else {
					tvStep.setVisibility(View.VISIBLE);
					tvDistance.setVisibility(View.VISIBLE);
					tvCalorie.setVisibility(View.VISIBLE);
					tvStep_touch.setVisibility(View.GONE);
					tvDistance_touch.setVisibility(View.GONE);
					tvCalorie_touch.setVisibility(View.GONE);
				}
			}
		});

	}

	/**
	 * Throws away the current list and adapter and builds fresh ones with the day page size and
	 * margin. The goal is read from stored settings and defaults to 10000. The next load then
	 * counts as the first load.
	 */
	protected void initListData() {
		if (items != null) {
			items.clear();
		}
		mPosition = 1;
		bFirstLoad = true;
		items = new ArrayList<StepsInfo>();
		stepGoal = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "goal_step", String.valueOf(10000)));
		mAdapter = new DataAdapter(mainHistoryActivity, R.layout.step_item, items, stepGoal, countPerPageByDay,
				marginByWeek);
		listView.setHeaderDividersEnabled(true);
		listView.setFooterDividersEnabled(true);
		listView.setAdapter(mAdapter);
	}

	/**
	 * Loads the next older batch for the current mode when scroll is true. It then picks
	 * dataPosition: the newest entry on an init or when the list reports -1, otherwise the last
	 * visible index moved by the batch size. The header shows dataPosition-3, the current period,
	 * because the three newest entries lie ahead of today. Example: a first day batch of 60 gives
	 * dataPosition 59, selection 53 and header item 56. It returns the number of entries added.
	 */
	private int setBarGraph(boolean scroll, boolean isinit) {
		int add = 0;
		switch (typedata) {
		case 0:
			if (scroll) {
				add = loadDayData();
			}
			break;
		case 1:
			if (scroll) {
				add = loadWeekData();
			}
			break;
		case 2:
			if (scroll) {
				add = loadMonthData();
			}
			break;
		}
		// The loader has already prepended add items, so old indices are add too small. The else
		// branch below corrects for that.
		dataPosition = listView.getLastVisiblePosition();
		if (isinit) {
			dataPosition = -1;
		}
		if (dataPosition == -1) {
			dataPosition = items.size() - 1;
		} else {
			dataPosition = dataPosition + add;
		}
		mAdapter.notifyDataSetChanged();
		listView.setSelection(dataPosition - 6);
		updatePosData(dataPosition - 3);
		return add;
	}

	// 数据更新
	protected void updatePosData(int position) {
		// Out-of-range positions, including the negative ones that snapping or small lists
		// produce, leave the header as it is.
		if (!(position < items.size() && position >= 0)) {
			return;
		}

		StepsInfo info = items.get(position);

		DecimalFormat myFormatter = new DecimalFormat(",##0");
		myFormatter.applyPattern(",##0");
		tvStep.setText(myFormatter.format(info.step));
		// In day mode total holds the day's total time and step holds the steps; count, which may
		// hold calories, is not used here.
		int time = info.total;
		tvDistance.setText(String.format(getResources().getString(R.string.sleep_activity_fmt2), time / 60, time % 60));
		myFormatter.applyPattern(",##0.00");

		// The formatted calories are also stored on the activity, so the activity sees the value
		// of the last entry shown.
		String DeviceSportCalorie = myFormatter.format(BleFragmentActivity.calcSportCalorie2(info.step, deviceSportType, info.total));
		tvCalorie.setText(DeviceSportCalorie + getResources().getString(R.string.calorie_unit));
		mainHistoryActivity.DeviceSportCalorie = DeviceSportCalorie;

		myFormatter.applyPattern(",##0");
		switch (typedata) {
		case 0:
			// An entry k places before the end is today+3-k days. For example, with 60 items,
			// position 56 gives k = 3, so today.
			Date curDate = DateUtil.dateAddDay(new Date(), 0 - (items.size() - position - 1) + 3);
			Date startDate = DateUtil.dateAddDay(new Date(), 0 - (items.size() - position - 1) - (countPerPageByDay - 1));
			SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.time_format), Locale.getDefault()); 
			tvDate.setText(sdf.format(curDate));
			tvDateboot.setText(sdf.format(curDate));
			mainHistoryActivity.recordTime = sdf.format(curDate);
			step_history_layout.setVisibility(View.VISIBLE);
			ShowDetailedData(curDate);
			break;
		case 1:
			// Weeks use the same scheme in units of 7 days: the newest entry is 21 days ahead.
			Date weekcurDate = DateUtil.dateAddDay(new Date(), 0 - (items.size() - position - 1) * 7 + 21);

			Date weekstartDate = DateUtil.dateAddDay(new Date(), 0
					- ((items.size() - position - 1) * 7 + (countPerPageByWeek - 1) * 7));
			int intweek = DateUtil.getYearWeek(weekcurDate);
			int year = DateUtil.getYear(weekcurDate);
			// For week 1 the year is taken from DateUtil.getLastWeekday, and for weeks 50 and
			// above from the week's first day. Other weeks use the year of weekcurDate. The year
			// only feeds the text stored in recordTime.
			if (intweek == 1) {
				year = DateUtil.getYear(DateUtil.getLastWeekday(weekcurDate));
			} else if (intweek >= 50) {
				year = DateUtil.getYear(DateUtil.getFirstOFWeek(weekcurDate));
			}
			step_history_layout.setVisibility(View.GONE);

			// The range label runs from DateUtil.getFirstOFWeek of the chosen date to six days
			// later.
			Date selectedSunday = DateUtil.getFirstOFWeek(weekcurDate);
			SimpleDateFormat sdf2 = new SimpleDateFormat(getResources().getString(R.string.time_format_week), Locale.getDefault());  

			Calendar weekDayEnd = Calendar.getInstance();
			weekDayEnd.setTime(selectedSunday);
			weekDayEnd.add(Calendar.DATE, 6);
			tvDate.setText(sdf2.format(selectedSunday) + "~" + sdf2.format(weekDayEnd.getTime()));
			tvDateboot.setText(sdf2.format(selectedSunday) + "~" + sdf2.format(weekDayEnd.getTime()));
			mainHistoryActivity.recordTime = year + getResources().getString(R.string.setting_user_info_birthday_tip2) + sdf2.format(selectedSunday) + "~" + sdf2.format(weekDayEnd.getTime());
			break;
		case 2:

			// Months follow the same scheme: the newest entry is 3 months ahead.
			Date monthcurDate = DateUtil.dateAddMonth(new Date(), 0 - (items.size() - position - 1) + 3);

			Date monthstartDate = DateUtil.dateAddMonth(new Date(), 0 - (items.size() - position - 1)
					- (countPerPageByMonth - 1));
			SimpleDateFormat sdf3 = new SimpleDateFormat(getResources().getString(R.string.time_format_month), Locale.getDefault());  
			tvDate.setText(sdf3.format(monthcurDate));
			tvDateboot.setText(sdf3.format(monthcurDate));
			mainHistoryActivity.recordTime = sdf3.format(monthcurDate);
			step_history_layout.setVisibility(View.GONE);
			break;
		}

		// The total is taken from the selected entry alone.
		int steps = 0;
		steps += items.get(position).step;
		tvTotalSteps.setText(myFormatter.format(steps) + " " + getResources().getString(R.string.step_unit));

	}

	/**
	 * Builds 96 quarter-hour slots for one day on a worker thread and posts the result to the
	 * histogram on the Handler's thread. The Handler is made on the first call, which comes from
	 * updatePosData on the UI thread.
	 */
	private void ShowDetailedData(final Date showdate) {
		if (mhandle == null) {
			mhandle = new Handler();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final float[] progress_running = new float[96];
				for (int i = 0; i < 96; i++) {
					progress_running[i] = 0;
				}
				int[] progress_running_time = new int[96];
				for (int i = 0; i < 96; i++) {
					progress_running_time[i] = 0;
				}
				int[] progress_running_step = new int[96];
				for (int i = 0; i < 96; i++) {
					progress_running_step[i] = 0;
				}
				boolean isHaveData = false;
				// The date is cut to midnight, and the query runs from that day to the next one,
				// formatted as strings.
				String startDay = new SimpleDateFormat("yyyy-MM-dd").format(showdate);
				Date date = new SimpleDateFormat("yyyy-MM-dd").parse(startDay, new ParsePosition(0));
				long time = date.getTime() + 24L * 60 * 60 * 1000;
				Date date1 = new Date(time);
				String endDay = new SimpleDateFormat("yyyy-MM-dd").format(date1);
				for (Map.Entry<String, SportHistoryItem> entrySet : IBraceletplusSQLiteHelper.getSportHistory(
						BleFragmentActivity.iBraceletplusHelper, "sport_history", uid, macid, deviceSportType,
						startDay, endDay).getAlHistoryItem().entrySet()) {
					String key1 = entrySet.getKey();
					int type = entrySet.getValue().getType();
					int step = entrySet.getValue().getStep();
					float calorie = BleFragmentActivity.calcSportCalorie(step, type);
					// Keys are expected to hold a time after a space, with hours in characters 0
					// to 2 and minutes in 3 to 5, as in HH:mm.
					String[] timeData = key1.split(" ");
					int hour = Integer.valueOf(timeData[1].substring(0, 2));
					int minute = Integer.valueOf(timeData[1].substring(3, 5));
					// Slot = hour*4 + quarter. For example, 13:47 gives 52 + 3 = 55. Each slot
					// adds up calories, record counts and steps for its keys.
					int indexs = hour * 4;
					if (minute > 44) {
						indexs = indexs + 3;
					} else if (minute > 29) {
						indexs = indexs + 2;
					} else if (minute > 14) {
						indexs = indexs + 1;
					}

					// Keys are taken as they are; an hour of 24 or more would index past the 96
					// slots.
					progress_running[indexs] += calorie;
					progress_running_time[indexs] += 1;
					progress_running_step[indexs] += step;
					if (!isHaveData)
						isHaveData = true;
				}
				float progress_runningmax = 0;
				if (isHaveData) {
					for (int i = 0; i < 96; i++) {
						if (progress_running[i] > progress_runningmax) {
							progress_runningmax = progress_running[i];
						}
					}
				}
				final float Runningmax = progress_runningmax;
				// The arrays are filled before the post and not touched after it, so the UI thread
				// reads finished data.
				mhandle.post(new Runnable() {
					@Override
					public void run() {
						step_history_layout.start(progress_running, Runningmax, 3, histogramColor,
								progress_running_time, progress_running_step);
					}
				});
			}
		}).start();
	}

	/**
	 * Loads up to countPerLoad days, going back from the newest day not yet loaded, and prepends
	 * one entry per day. Days with no rows get zero entries.
	 */
	private int loadDayData() {

		// With an empty list this is today+3; each later call starts just before the oldest loaded
		// day.
		Date date = DateUtil.dateAddDay(new Date(), -items.size() + 3);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String lastDay = sdf.format(date);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DATE, 0 - countPerLoad);

		Date last = calendar.getTime();
		int subDay = 0;
		// Trims the batch so it stops at baseDay. Example: if last is 10 days before baseDay,
		// subDay is 9 and 51 days are loaded, from date back to baseDay. Once date is before
		// baseDay the count is zero or less and nothing is added.
		if (baseDay.getTime() > last.getTime()) {

			subDay = (int) ((baseDay.getTime() - last.getTime()) / 86400000);
			subDay = subDay - 1;
			calendar.add(Calendar.DATE, subDay);
		}
		int actualCountPerLoad = countPerLoad - subDay;
		String firstDay = sdf.format(last);
		HashMap<String, SportHistoryItem> monDayHistorys = IBraceletplusSQLiteHelper.getDevcieSportHistory(
				MainHistoryActivity.iBraceletplusHelper, "sport_history", uid, macid, deviceSportType, firstDay,
				lastDay, "%Y-%m-%d").getAlHistoryItem();
		StepsInfo stepInfo;
		for (int i = 0; i < actualCountPerLoad; i++) {
			String strDate = DateUtil.toDateYYYYMMDD(date);
			// The query groups rows by day, so keys match the yyyy-MM-dd strings built here.
			if (!monDayHistorys.containsKey(strDate)) {
				stepInfo = new StepsInfo(strDate, 0, 0);
				if (items.size() == 0) {
					curDate = strDate;
					stepInfo.isCur = true;
				}
				items.add(0, stepInfo);
			} else {
				// In day mode the bar value (count) is the day's calorie figure, and the steps are
				// kept apart in step.
				int count = monDayHistorys.get(strDate).getCalorie();
				int time = monDayHistorys.get(strDate).getTotalTime();
				if (count > maxdaypoint) {
					maxdaypoint = count;
				}
				stepInfo = new StepsInfo(strDate, count, time);
				stepInfo.step = monDayHistorys.get(strDate).getStep();
				if (items.size() == 0) {
					curDate = strDate;
					stepInfo.isCur = true;
				}
				items.add(0, stepInfo);
			}

			date = DateUtil.dateAddDay(date, -1);
		}
		mAdapter.notifyDataSetChanged();
		// The first batch selects its newest entry. Later batches add their size so the same entry
		// stays selected after the prepend.
		if (bFirstLoad) {
			mPosition = actualCountPerLoad - 1;
			bFirstLoad = false;
			listView.setSelection(mPosition);
		} else {
			mPosition = mPosition + actualCountPerLoad;
			listView.setSelection(mPosition);
		}
		return actualCountPerLoad;
	}

	/**
	 * Loads weeks going back from three weeks ahead of the oldest loaded week. It walks day by day
	 * and folds each day's steps and time into one entry per week-of-year number, prepended as new
	 * weeks appear.
	 */
	private int loadWeekData() {

		Date date = DateUtil.dateAddDay(new Date(), -items.size() * 7 + 21);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String lastDay = SysUtils.convertWeekLastDayByDate(date, sdf);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.WEEK_OF_YEAR, 0 - countWeekPerLoad);

		Date last = calendar.getTime();
		int subDay = 0;
		if (baseDay.getTime() > last.getTime()) {
			// Trimming here counts days from the start of baseDay's week. Without trimming, 29
			// weeks (30 - 0 - 1) are loaded per batch.
			subDay = (int) ((firstDayOfBaseWeek.getTime() - last.getTime()) / 86400000);
			subDay = subDay - 1;
			calendar.add(Calendar.DATE, subDay);
		}
		int actualCountPerLoad = (countWeekPerLoad - (subDay / 7) - 1);
		String firstDay = SysUtils.convertWeekFirstDayByDate(last, sdf);
		HashMap<String, SportHistoryItem> weekDays = IBraceletplusSQLiteHelper.getDevcieSportHistory(
				BleFragmentActivity.iBraceletplusHelper, "sport_history", uid, macid, deviceSportType, firstDay,
				lastDay, "%Y-%m-%d").getAlHistoryItem();

		List<StepsInfo> weekList = new ArrayList<StepsInfo>();

		int tempcount;
		// Start of the current week as a string. Any week whose last day falls after it, so this
		// week and later ones, gets isShow false and is greyed.
		String weekhistoryDay = SysUtils.getCurWeekSunday(new Date(), sdf);
		for (int i = 0; i < actualCountPerLoad * 7; i++) {

			String strDate = DateUtil.toDateYYYYMMDD(date);
			SysUtils.convertWeekOfYearByDate(strDate);
			if (!weekDays.containsKey(strDate)) {

				tempcount = 0;
				int temptime = 0;
				// Entries are keyed only by the week number, so days of the same week merge. A
				// batch is well under a year, so the number cannot come round again within one
				// batch.
				StepsInfo stepInfo = new StepsInfo("" + DateUtil.getYearWeek(date), tempcount, temptime);
				boolean flag = false;
				for (int j = 0; j < weekList.size(); j++) {
					if (weekList.get(j).date.equalsIgnoreCase("" + DateUtil.getYearWeek(date))) {
						flag = true;
						break;
					} else {
						flag = false;
					}
				}
				if (!flag) {
					stepInfo.isShow = !checktime(weekhistoryDay, SysUtils.convertWeekLastDayByDate(date, sdf),
							"yyyy-MM-dd");
					weekList.add(0, stepInfo);
				}
			} else {

				tempcount = weekDays.get(strDate).getStep();
				int temptime = weekDays.get(strDate).getTotalTime();

				if (tempcount > maxdaypoint) {
					maxdaypoint = tempcount;
				}

				StepsInfo stepInfo = new StepsInfo("" + DateUtil.getYearWeek(date), tempcount, temptime);
				stepInfo.step = tempcount;
				boolean flag = false;
				int pos = 0;
				for (int j = 0; j < weekList.size(); j++) {
					if (weekList.get(j).date.equalsIgnoreCase("" + DateUtil.getYearWeek(date))) {
						flag = true;
						pos = j;
						break;
					} else {
						flag = false;
					}
				}
				if (!flag) {
					stepInfo.isShow = !checktime(weekhistoryDay, SysUtils.convertWeekLastDayByDate(date, sdf),
							"yyyy-MM-dd");
					weekList.add(0, stepInfo);
				} else {
					// An existing week collects the day's steps into both count and step, and its
					// time into total.
					weekList.get(pos).count = weekList.get(pos).count + tempcount;
					weekList.get(pos).step = weekList.get(pos).step + tempcount;
					weekList.get(pos).total = weekList.get(pos).total + temptime;
				}
			}
			date = DateUtil.dateAddDay(date, -1);
		}
		// On the first batch the newest week, at the end of weekList, is marked as current.
		if (items.size() == 0) {
			if (weekList.size() > 0) {
				weekList.get(weekList.size() - 1).isCur = true;
			}
		}
		items.addAll(0, weekList);
		mAdapter.notifyDataSetChanged();
		if (bFirstLoad) {
			mPosition = actualCountPerLoad - 1;
			bFirstLoad = false;
			listView.setSelection(mPosition);
		} else {
			mPosition = mPosition + actualCountPerLoad;
			listView.setSelection(mPosition);
		}
		return actualCountPerLoad;
	}

	/**
	 * Loads up to countPerLoad months, going back from three months ahead of the oldest loaded
	 * month. Each month gets one entry, with zero entries for months that have no rows.
	 */
	private int loadMonthData() {

		// A later call stops once the list holds fewer than countPerLoad entries, which happens
		// when the first batch was trimmed at baseDay.
		if (!bFirstLoad && items.size() < countPerLoad) {
			return 0;
		}
		Date date = DateUtil.dateAddMonth(DateUtil.dateAddMonth(new Date(), -items.size()), 3);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		String lastDay = sdf.format(date);
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.MONTH, 0 - countPerLoad);
		Date monLastDate = c.getTime();
		int subMon = 0;
		if (baseDay.getTime() > monLastDate.getTime()) {
			Calendar c1 = Calendar.getInstance();
			c1.setTime(baseDay);
			Calendar c2 = Calendar.getInstance();
			c2.setTime(monLastDate);
			// Month gap, minus one. Example: if monLastDate is 5 months before baseDay, subMon is
			// 4 and 57 months are loaded, down to the month before baseDay's. Without trimming, 61
			// months are loaded, from date back to monLastDate.
			subMon = (c1.get(Calendar.YEAR) * 12 + c1.get(Calendar.MONTH)) - (c2.get(Calendar.YEAR) * 12 + c2.get(Calendar.MONTH)) - 1;
			c.add(Calendar.MONTH, subMon);
		}
		int actualCountPerLoad = (countPerLoad - subMon + 1);
		String firstDay = sdf.format(monLastDate);
		
			HashMap<String, SportHistoryItem> monMonHistorys = IBraceletplusSQLiteHelper.getDevcieSportHistory(
				BleFragmentActivity.iBraceletplusHelper, "sport_history", uid, macid, deviceSportType, firstDay,
				lastDay, "%Y-%m").getAlHistoryItem();
		
		StepsInfo stepInfo;
		for (int i = 0; i < actualCountPerLoad; i++) {
			String strDate = DateUtil.toDateYYYYMM(date);
			if (!monMonHistorys.containsKey(strDate)) {
				stepInfo = new StepsInfo(strDate, 0, 0);

				if (items.size() == 0) {
					stepInfo.isCur = true;
				}
				items.add(0, stepInfo);
			} else {
				int count = monMonHistorys.get(strDate).getStep();
				int time = monMonHistorys.get(strDate).getTotalTime();
				if (count > maxdaypoint) {
					maxdaypoint = count;
				}
				stepInfo = new StepsInfo(strDate, count, time);
				stepInfo.step = count;

				if (items.size() == 0) {
					stepInfo.isCur = true;
				}
				items.add(0, stepInfo);
			}
			date = DateUtil.dateAddMonth(date, -1);
		}
		mAdapter.notifyDataSetChanged();
		if (bFirstLoad) {
			mPosition = actualCountPerLoad - 1;
			bFirstLoad = false;
			listView.setSelection(mPosition);
		} else {
			mPosition = mPosition + actualCountPerLoad;
			listView.setSelection(mPosition);
		}
		return actualCountPerLoad;
	}

	/**
	 * One bar. date holds yyyy-MM-dd, a week number or yyyy-MM depending on the mode. count is the
	 * bar value and total the time. isCur marks the newest entry of the first batch, and isShow is
	 * cleared for greyed weeks.
	 */
	class StepsInfo {
		public StepsInfo(String d, int c, int timed) {
			date = d;
			count = c;
			total = timed;
			isCur = false;
			isShow = true;
		}

		public boolean isCur;
		public boolean isShow;
		public String date;
		public int count;
		public int total;
		public int step;
	}

	/**
	 * Draws one bar per entry. Each slot is the parent width divided by the page count, and bar
	 * height is the entry's value against the goal for the mode.
	 */
	class DataAdapter extends ArrayAdapter<StepsInfo> {

		LayoutInflater mInflater;
		int mResource;
		List<StepsInfo> mItems;
		private int fixGoal = 30000;
		private int mCountPerPage;
		private int mMargin;
		private int mGoal;
		private int mDayGoal;

		public DataAdapter(Context context, int resource, List<StepsInfo> objects, int dayGoal, int countPerPage,
				int margin) {
			super(context, resource, objects);
			mInflater = LayoutInflater.from(context);
			mResource = resource;
			// This keeps the caller's list itself, so changes to items show after
			// notifyDataSetChanged.
			mItems = objects;
			mCountPerPage = countPerPage;
			mMargin = margin;
			mDayGoal = dayGoal;
			mGoal = dayGoal;
		}

		public void setGoal(int value) {
			mGoal = fixGoal;
		}

		public void setCountPerPage(int count) {
			mCountPerPage = count;
		}

		public void setMargin(int margin) {
			mMargin = margin;
		}

		@Override
		public long getItemId(int position) {
			final StepsInfo item = getItem(position);
			return item.hashCode();
		}

		/**
		 * The page count doubles as the number of slots the width is split into. getItemViewType
		 * stays in range only while it is 3 or more.
		 */
		@Override
		public int getViewTypeCount() {
			return mCountPerPage;
		}

		@Override
		public int getItemViewType(int position) {
			return (position % 3);
		}

		/**
		 * IDs come from each entry's identity hash, which stays fixed while the same StepsInfo
		 * object is in the list.
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = mInflater.inflate(mResource, parent, false);
			} else {
				view = convertView;
			}

			int size = mItems.size();

			StepsInfo item = mItems.get(position);
			ImageView ivBg = (ImageView) view.findViewById(R.id.ivProgressBg);
			ImageView iv = (ImageView) view.findViewById(R.id.ivProgress);
			TextView tv = (TextView) view.findViewById(R.id.tvDate);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ivBg.getLayoutParams();
			int parentHeight = (parent.getHeight());
			// With 7 slots, a 700 px parent and margin 25, each background is 100 - 50 = 50 px
			// wide.
			layoutParams.width = (parent.getWidth()) / getViewTypeCount() - (mMargin * 2);
			layoutParams.leftMargin = mMargin;
			layoutParams.rightMargin = mMargin;
			ivBg.setLayoutParams(layoutParams);

			LinearLayout.LayoutParams tvParams = (LinearLayout.LayoutParams) tv.getLayoutParams();
			tvParams.width = (parent.getWidth()) / getViewTypeCount();
			tv.setLayoutParams(tvParams);

			int count = item.count;
			switch (typedata) {
			case 2:// 按月
				mGoal = mDayGoal * 30;
				String strDate = mItems.get(position).date;
				// Months after the current one are greyed, and their background bar is hidden.
				boolean isOverDate = checktime(getCurTime("yyyy-MM"), strDate, "yyyy-MM");
				if (isOverDate) {
					tv.setTextColor(getResources().getColor(R.color.white50));
					ivBg.setVisibility(View.INVISIBLE);
				} else {
					tv.setTextColor(getResources().getColor(R.color.white));
					ivBg.setVisibility(View.VISIBLE);
				}
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
				ParsePosition pos = new ParsePosition(0);
				Date strtodate = null;
				try {
					strtodate = formatter.parse(strDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				SimpleDateFormat sdf = new SimpleDateFormat("MMM");
				tv.setText(sdf.format(strtodate));
				tv.setPadding(0, 0, 0, 0);
				tv.setGravity(Gravity.CENTER);
				tv.setVisibility(View.VISIBLE);
				if (mItems.get(position).isCur) {
					iv.setImageResource(R.drawable.step_item_selected_img);
				} else {
					iv.setImageResource(R.drawable.step_item_unselected_img);
				}
				// Non-zero values are raised to a minimum, 3000 here, 700 for weeks and 100 for
				// days, so small totals still show a bar.
				if (count > 0 && count < 3000) {
					count = 3000;
				}
				break;
			case 1:// 按周
				mGoal = mDayGoal * 7;

				String weekDate = mItems.get(position).date;
				if (!mItems.get(position).isShow) {
					tv.setTextColor(getResources().getColor(R.color.white50));
					ivBg.setVisibility(View.GONE);
				} else {
					tv.setTextColor(getResources().getColor(R.color.white));
					ivBg.setVisibility(View.VISIBLE);
				}

				tv.setText(weekDate + getResources().getString(R.string.history_week));
				tv.setPadding(0, 0, 0, 0);
				tv.setGravity(Gravity.CENTER);
				tv.setVisibility(View.VISIBLE);
				if (mItems.get(position).isCur) {
					iv.setImageResource(R.drawable.step_item_selected_img);
				} else {
					iv.setImageResource(R.drawable.step_item_unselected_img);
				}
				if (count > 0 && count < 700) {
					count = 700;
				}
				break;
			case 0:
				mGoal = mDayGoal;
				String day = mItems.get(position).date;
				// Days after today are greyed, and their background bar is hidden.
				boolean isToday = checktime(getCurTime("yyyy-MM-dd"), day, "yyyy-MM-dd");
				if (isToday) {
					tv.setTextColor(getResources().getColor(R.color.white50));
					ivBg.setVisibility(View.INVISIBLE);
				} else {
					tv.setTextColor(getResources().getColor(R.color.white));
					ivBg.setVisibility(View.VISIBLE);
				}
				SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd");
				ParsePosition pos1 = new ParsePosition(0);
				Date strtodate1 = null;
				try {
					strtodate1 = formatter1.parse(day);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				SimpleDateFormat sdf3 = new SimpleDateFormat("EEE");
				if (strtodate1 != null) {
					day = sdf3.format(strtodate1.getTime());
				}
				tv.setText(day);
				tv.setPadding(0, 0, 0, 0);
				tv.setGravity(Gravity.CENTER);
				tv.setVisibility(View.VISIBLE);
				if (mItems.get(position).isCur) {
					iv.setImageResource(R.drawable.step_item_selected_img);
				} else {
					iv.setImageResource(R.drawable.step_item_unselected_img);
				}
				if (count > 0 && count < 100) {
					count = 100;
				}
				break;
			default:
				break;
			}

			LinearLayout.LayoutParams progressParams = (LinearLayout.LayoutParams) iv.getLayoutParams();
			parentHeight = parentHeight - MainHistoryActivity.paddingTop;
			int height = 0;
			int realhight = 0;
			// The value is capped at the goal. Height = value * (parent height - paddingTop) /
			// goal, so goal 10000, value 2500 and 300 px available give 75 px.
			if (count >= mGoal) {
				realhight = mGoal;
			} else {
				realhight = count;
			}
			height = (int) (realhight * parentHeight / mGoal);
			if (height > parentHeight) {
				height = parentHeight;
			} else {
				// Heights that are non-zero but below viewHightMin are raised to it; a zero value
				// keeps height 0.
				if ((height < MainHistoryActivity.viewHightMin) && (height > 0)) {
					height = MainHistoryActivity.viewHightMin;
				}
			}

			progressParams.height = height;
			progressParams.width = MainHistoryActivity.viewHightMin;
			progressParams.leftMargin = mMargin;
			progressParams.rightMargin = mMargin;
			iv.setLayoutParams(progressParams);
			return view;
		}
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * 比较日期大小，date1 早于 date2 时返回 true
	 * 
	 * @param date1
	 * @param date2
	 * @param dateFromat
	 */
	private boolean checktime(String date1, String date2, String dateFromat) {
		// Returns true only when date1 is strictly earlier than date2, for example 2 and 3 in
		// yyyy-MM. If a string fails to parse, its calendar keeps the current time.
		DateFormat df = new SimpleDateFormat(dateFromat);
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		try {
			c1.setTime(df.parse(date1));
			c2.setTime(df.parse(date2));
		} catch (ParseException e) {
			System.err.println("格式不正确");
		}
		int result = c1.compareTo(c2);
		if (result == 0)
			return false;
		else if (result < 0)
			return true;
		else {
			System.out.println("c1大于c2");
			return false;
		}
	}

	/**
	 * 获取当前日期
	 * 
	 * @param pattern
	 *            格式化日期
	 * @return
	 */
	private String getCurTime(String pattern) {
		// Formats the current date with the given pattern, for example yyyy-MM or yyyy-MM-dd, so
		// that checktime can compare it with an entry's date string.
		Date date = DateUtil.dateAddDay(new Date(), 0);
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(date);
	}
}
