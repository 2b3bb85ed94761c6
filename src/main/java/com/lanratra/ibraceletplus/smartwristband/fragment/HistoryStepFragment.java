/*
 * Shows the user's step history as a horizontally scrolling bar chart of daily, weekly or monthly
 * totals read from the local SQLite store, with a summary panel and, in day mode, a 24-hour
 * histogram for the chosen day. onCreateView reads the user id and device address, calls init to
 * wire views and listeners, then initListData and setBarGraph to fill the list. The load methods
 * insert older entries at the front of the shared items list, so the newest entry stays last, and
 * each mode starts three periods ahead of today. setBarGraph scrolls the list and calls
 * updatePosData, which fills the summary views and copies the shown values into fields of
 * MainHistoryActivity. typedata, set from the radio group, picks the loader and the getView
 * branch; switching it rebuilds the list and adapter.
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
import com.lanratra.ibraceletplus.smartwristband.bean.SportHistoryItem;
import com.lanratra.ibraceletplus.smartwristband.main.MainHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.imid.view.StepHistogramView;

public class HistoryStepFragment extends Fragment implements View.OnClickListener {

	/**
	 * Same list object the adapter renders as mItems, ordered oldest to newest because every
	 * loader prepends; recreated by initListData.
	 */
	List<StepsInfo> items = null;
	/**
	 * Index of the entry setBarGraph scrolls to, taken from the last visible position plus the
	 * count just prepended, or the last index when that position is -1.
	 */
	protected int dataPosition;
	/**
	 * Date string of the newest day entry, set by loadDayData only while the list is still empty.
	 */
	protected String curDate;
	/**
	 * Selection index kept by the loaders: reset to 1 by initListData, set to times - 1 on the
	 * first load and increased by times on each later load.
	 */
	protected int mPosition = 1;

	/** 是否首次加载 **/
	private boolean bFirstLoad = true;

	/**
	 * Recreated on every initListData call, always with day-mode page count and margin.
	 */
	private DataAdapter mAdapter = null;
	private HListView listView;
	/**
	 * Daily step goal read from the store key "goal_step", defaulting to 10000; passed to the
	 * adapter as its day goal.
	 */
	private Integer stepGoal;
	/** 设置标题以及　日期显示等 **/
	private TextView tvDate;
	private TextView tvTotalSteps;
	/**
	 * Step count of the selected entry; hidden while the histogram is touched, when tvStep_touch
	 * shows instead.
	 */
	private TextView tvStep;
	
	/**
	 * Gets the same date text as tvDate in every mode.
	 */
	private TextView tvDateboot;
	/**
	 * 触屏显示运动步数　
	 */
	private TextView tvStep_touch;

	private TextView tvDistance_touch;
	private TextView tvCalorie_touch;

	/** 公里数 **/
	private TextView tvDistance;

	private TextView tvCalorie;
	private TextView tvDistanceUnit;
	/**
	 * Day, week and month buttons; a change rebuilds the list for the new mode.
	 */
	private RadioGroup radio_button;

	/** 设置一页显示多少个 **/
	private int countPerPageByDay = 7;
	/** 0，天，1 周，2月 **/
	private int typedata = 0;

	/** 数据图标显示边距 **/
	private int marginByWeek = 25;
	/**
	 * Margins given to the adapter: day mode uses marginByWeek, week mode marginByMonth and month
	 * mode marginByYear.
	 */
	private int marginByMonth = 25;
	private int marginByYear = 10;

	/** 设置一页显示多少个 **/
	private int countPerPageByWeek = 7;
	/**
	 * Bars per page in month mode; the adapter divides the parent width by its page count.
	 */
	private int countPerPageByMonth = 12;
	/**
	 * Number of days per day load and months per month load.
	 */
	private int countPerLoad = 30;
	/**
	 * Raised by each loader to the largest single step value it reads.
	 */
	private int maxdaypoint = 5000;
	private int maxweekpoint = 10000;
	private int maxmonthpoint = 10000;
	/**
	 * Number of weeks the week loader steps back from its end date.
	 */
	private int countWeekPerLoad = 30;

	/** 运动历史记录图表控件 **/
	private StepHistogramView step_history_layout;
	/**
	 * Created lazily by ShowDetailedData on the thread calling it, so the worker thread can post
	 * chart updates back to that thread.
	 */
	private Handler mhandle;
	private MainHistoryActivity mainHistoryActivity;
	/**
	 * uid and macid filter every getSportHistory query; macid is the stored device address with
	 * colons removed, and stays empty when there is no address.
	 */
	private String uid = "";
	private String macid = "";
	/**
	 * Index of the middle visible item, recomputed in onScroll; for first visible 10 with 7
	 * visible it is 10 + 7/2 = 13.
	 */
	private int listPosition = 0;
	/**
	 * Earliest date the loaders go back to; parsed from a fixed string in init and null if parsing
	 * fails.
	 */
	private Date baseDay;
	/**
	 * First day of the week holding baseDay, used by loadWeekData to trim its range.
	 */
	private Date firstDayOfBaseWeek;

	/**
	 * 4 when the first visible child shows more than half its width, otherwise 3; shifts the item
	 * chosen when scrolling stops.
	 */
	private int listPos = 3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.step_history, container, false);
		// The host activity must be a MainHistoryActivity, or this cast throws.
		mainHistoryActivity = (MainHistoryActivity) getActivity();
		uid = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "userid", "");
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		if (bleDeviceItem.getBleDeviceAddress() != null) {
			macid = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
		}
		// init must run before initListData, which sets the adapter on the listView that init
		// looks up; setBarGraph(true, false) then performs the first day-mode load.
		init(v);

		initListData();
		setBarGraph(true, false);
		return v;
	}

	private void init(View view) {
		SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// If parsing fails the stack trace is printed and baseDay stays null, which the
			// loaders later dereference.
			baseDay = sdfTime.parse("2015-01-01");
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
		tvDistanceUnit = (TextView) view.findViewById(R.id.tvDistanceUnit);
		listView = (HListView) view.findViewById(R.id.hListView);
		tvStep_touch = (TextView) view.findViewById(R.id.tvStep_touch);
		tvDistance_touch = (TextView) view
				.findViewById(R.id.tvDistance_touch);
		tvCalorie_touch = (TextView) view.findViewById(R.id.tvCalorie_touch);

		String tmpUnit = "";
		// Integer.valueOf throws NumberFormatException if the stored value is not a number; any
		// value other than 0 or 1 leaves the unit label empty.
		int distanceUnit = Integer
				.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						BleFragmentActivity.iBraceletplusHelper, "DistanceUnit",
						"0"));
		switch (distanceUnit) {
		case 0:
			tmpUnit = getResources().getString(R.string.distance_unit_km);
			break;
		case 1:
			tmpUnit = getResources().getString(R.string.distance_unit_mile);
			break;

		default:
			break;
		}
		tvDistanceUnit.setText(tmpUnit);

		LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) listView
				.getLayoutParams();
		listView.setOnScrollListener(new AbsHListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsHListView view, int scrollState) {
				// State 0 is idle. When the first item is in view, older data is loaded and
				// prepended; otherwise the summary moves to listPosition, or listPosition - 1 when
				// listPos is 4, and the list snaps to listPosition - listPos, e.g. 13 - 3 = 10.
				if (scrollState == 0) {
					if (listView.getFirstVisiblePosition() < 1) {
						setBarGraph(true, false);
					} else {
						updatePosData(listPosition + (3 - listPos));
						listView.setSelection(listPosition - listPos);
					}
				}
			}

			@Override
			public void onScroll(AbsHListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// onScroll can fire before any data exists; the guard avoids reading children of
				// an empty list.
				if (items == null) {
					return;
				}
				listPosition = firstVisibleItem + visibleItemCount / 2;
				int left = view.getChildAt(0).getLeft();
				int right = view.getChildAt(0).getRight();

				// Same as right + left > 0: with left -20 and right 80, 80 > 20, so the first
				// child is mostly visible and listPos becomes 4.
				if ((right - 0) > 0 - left) {
					listPos = 4;
				} else {
					listPos = 3;
				}
			}
		});
        //点击切换
		radio_button = (RadioGroup) view
				.findViewById(R.id.radio_group_exercise_trend);
		final RadioButton exercise_trend_day = (RadioButton) view
				.findViewById(R.id.exercise_trend_day);
		final RadioButton exercise_trend_week = (RadioButton) view
				.findViewById(R.id.exercise_trend_week);
		final RadioButton exercise_trend_month = (RadioButton) view
				.findViewById(R.id.exercise_trend_month);
		radio_button
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					/**
					 * 改变listview的数据 选中的选项
					 */
					@Override
					public void onCheckedChanged(RadioGroup group, int checkId) {

						// Each branch recolours the three buttons, sets typedata and adjusts the
						// current adapter before the list is rebuilt below.
						switch (checkId) {
						case R.id.exercise_trend_day:
							exercise_trend_day.setTextColor(getResources()
									.getColor(R.color.white));
							exercise_trend_week.setTextColor(getResources()
									.getColor(R.color.main_gray_text));
							exercise_trend_month.setTextColor(getResources()
									.getColor(R.color.main_gray_text));
							typedata = 0;
							mAdapter.setGoal(stepGoal);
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
							mAdapter.setGoal(stepGoal);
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
							mAdapter.setGoal(30 * stepGoal);
							mAdapter.setCountPerPage(countPerPageByMonth);
							mAdapter.setMargin(marginByYear);

							break;

						default:
							break;
						}
						// initListData clears items and sets a fresh adapter; setBarGraph(true,
						// true) reloads with the new typedata and, with clearData set, targets the
						// last index.
						initListData();
						setBarGraph(true, true);
						// Each loader ends its range three periods ahead of today, so index size -
						// 4 is the current day, week or month; with 30 items that is index 26.
						int msgWhat = items.size() - 1;
						updatePosData(msgWhat - 3);
					}
				});

		step_history_layout = (StepHistogramView) view
				.findViewById(R.id.step_history_layout);
		/**
		 * 触屏监听
		 */
		step_history_layout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The touch x position is handed to the histogram; ACTION_UP sends -1, which the
				// view reports back as no touched bar.
				float currentPos = event.getX();
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					step_history_layout.setTouchPos(currentPos);
					break;
				case MotionEvent.ACTION_MOVE:
					step_history_layout.setTouchPos(currentPos);
					break;
				case MotionEvent.ACTION_UP:
					step_history_layout.setTouchPos(-1);
					break;
				}
				step_history_layout.invalidate();
				// Returning true consumes ACTION_DOWN, so this view keeps receiving the MOVE and
				// UP events of the gesture.
				return true;
			}
		});
		/** 监听滑动到的点即执行代码 **/
		step_history_layout
				.setOnSlidingListener(new StepHistogramView.OnSlidingListener() {

					@Override
					public void SlidingDisOver(float currentSteps,
							int currentStepsIndex, int listIndex,
							int currentIndex) {
						// A touched bar swaps the summary views for the *_touch views showing that
						// bar's values; -1 restores the normal views.
						if (currentStepsIndex != -1) {
							tvStep.setVisibility(View.GONE);
							tvDistance.setVisibility(View.GONE);
							tvCalorie.setVisibility(View.GONE);
							tvStep_touch.setVisibility(View.VISIBLE);
							tvDistance_touch.setVisibility(View.VISIBLE);
							tvCalorie_touch.setVisibility(View.VISIBLE);
							// ",##0" groups thousands with no decimals, so 12345 steps shows as
							// "12,345".
							DecimalFormat format = new DecimalFormat(",##0");
							format.applyPattern(",##0");
							tvStep_touch.setText(format.format((int) currentSteps));
							float distance = BleFragmentActivity
									.calcDistance((int) currentSteps);
							float calorie = BleFragmentActivity
									.calcCalorie2((int) (currentSteps)) / 1000f;
							String tmpUnit = "";
							int distanceUnit = Integer
									.valueOf(IBraceletplusSQLiteHelper
											.getRunningData(
													BleFragmentActivity.iBraceletplusHelper,
													"DistanceUnit", "0"));

							switch (distanceUnit) {
							case 0:
								// Divides by 1000 and truncates to two decimals with ROUND_DOWN,
								// so 1234.9 gives 1.23; unit setting 1 gets the same computation,
								// and any other setting shows nothing.
								tmpUnit = String.valueOf(new BigDecimal(distance / 1000.0).setScale(2, BigDecimal.ROUND_DOWN).doubleValue());
								break;
							case 1: {
								tmpUnit = String.valueOf(new BigDecimal(distance / 1000.0).setScale(2, BigDecimal.ROUND_DOWN).doubleValue());
								break;
							}

							default:
								tmpUnit = "";
								break;
							}
							tvDistance_touch.setText(tmpUnit);

							// Switches the same formatter to two decimals, so 2.5 becomes "2.50"
							// before the calorie unit is appended.
							format.applyPattern(",##0.00");
							tvCalorie_touch.setText(format.format(calorie)
									+ getResources().getString(
											R.string.calorie_unit));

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
	 * Resets list, adapter and load state so the next loader call behaves as a first load; must
	 * run before setBarGraph whenever typedata changes.
	 */
	protected void initListData() {
		// Clearing the old list also empties it for the adapter still holding that reference.
		if (items != null) {
			items.clear();
		}
		mPosition = 1;
		bFirstLoad = true;
		items = new ArrayList<StepsInfo>();

		// Read here from MainActivity's helper, while other queries use BleFragmentActivity's; a
		// non-numeric stored goal throws.
		stepGoal = Integer
				.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						MainActivity.iBraceletplusHelper, "goal_step",
						String.valueOf(10000)));

		mAdapter = new DataAdapter(mainHistoryActivity, R.layout.step_item,
				items, stepGoal, countPerPageByDay, marginByWeek);

		listView.setHeaderDividersEnabled(true);
		listView.setFooterDividersEnabled(true);
		listView.setAdapter(mAdapter);
	}

	/**
	 * update bar graph plot data
	 * 
	 * @param bEnd
	 * @param clearData
	 */
	private int setBarGraph(boolean bEnd, boolean clearData) {

		// lastLoadNum counts the entries just prepended; with bEnd false nothing loads and it
		// stays 0.
		int lastLoadNum = 0;
		switch (typedata) {
		// 日分类
		case 0:
			if (bEnd) {
				lastLoadNum = loadDayData();
			}
			break;
		// 周 分类
		case 1:
			if (bEnd) {
				lastLoadNum = loadWeekData();
			}
			break;
		// 月分类
		case 2:
			if (bEnd) {
				lastLoadNum = loadMonthData();
			}
			break;

		default:
			break;
		}
		// A value of -1 means no known visible item, which clearData forces, so the newest entry
		// becomes the target.
		this.dataPosition = listView.getLastVisiblePosition();
		if (clearData) {
			this.dataPosition = -1;
		}
		/** 计算显示数据的位置 ，如果没有历史数据，即当前点 **/
		if (this.dataPosition == -1) {
			this.dataPosition = items.size() - 1;
		} else {
			// Adding the number prepended keeps pointing at the same entry: last visible 6 plus 30
			// new entries gives 36.
			this.dataPosition = this.dataPosition + lastLoadNum;
		}

		mAdapter.notifyDataSetChanged();
		// 设置当前显示数据的最后一个
		listView.setSelection(dataPosition - 6);
		updatePosData(dataPosition - 3);
		return lastLoadNum;
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * One bar: date holds yyyy-MM-dd in day mode, a week-of-year number in week mode and yyyy-MM
	 * in month mode; isCur marks the newest entry of a first load.
	 */
	class StepsInfo {
		public String date;
		public int count;
		public boolean isCur;

		/**
		 * 点击事件单位的是否存在 true 表示存在，false
		 * 表示不存在，当选择周排是有时候最后一周会有部分点不存在数据，显示周排时候把没有的值提取出来时候就要验证是否存在
		 **/
		public boolean isShow;

		/**
		 * isShow defaults to true; only loadWeekData clears it, for weeks ending after the current
		 * week's Sunday.
		 */
		public StepsInfo(String data, int cnt) {
			date = data;
			count = cnt;
			isCur = false;
			isShow = true;
		}
	}

	/**
	 * Draws each StepsInfo as a bar whose height is its count scaled against a goal for the
	 * current typedata, with widths derived from the parent width and the page count.
	 */
	class DataAdapter extends ArrayAdapter<StepsInfo> {
		LayoutInflater mInflater;
		int mResource;
		List<StepsInfo> mItems;
		private int mMargin;
		/** 设置一页显示多少个 默认7 **/
		private int mCountPerPage;
		/** 日分类时候 目标步数 **/
		private int mDayGoal;
		/** 传进来的目标 即 每日的目标 **/
		private int mGoal;
		/** 固定目标 **/
		private int fixGoal = 10000 * 3;

		/**
		 * mGoal and mDayGoal both start at the given daily goal; page count and margin set bar
		 * widths.
		 */
		public DataAdapter(Context context, int resource,
				List<StepsInfo> objects, int goal, int countPerPage, int margin) {
			super(context, resource, objects);
			mInflater = LayoutInflater.from(context);
			mResource = resource;
			mItems = objects;
			mCountPerPage = countPerPage;
			mMargin = margin;
			mDayGoal = goal;
			mGoal = goal;
		}

		/**
		 * 设置目标，始终使用固定目标 fixGoal，参数不使用
		 */
		public void setGoal(int goal) {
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
			// StepsInfo does not override hashCode, so the id is the object's identity hash and
			// follows the object when older items are prepended.
			return getItem(position).hashCode();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public int getViewTypeCount() {
			// Also the bars per page: getView divides the parent width by this value.
			return mCountPerPage;
		}

		@Override
		public int getItemViewType(int position) {
			// Cycles 0, 1, 2 through the positions.
			return position % 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when given one, so every view property that varies must be set
			// again below.
			View v = convertView;
			if (v == null) {
				v = mInflater.inflate(mResource, parent, false);
			}

			final ImageView ivProgressBg = (ImageView) v
					.findViewById(R.id.ivProgressBg);
			final ImageView ivProgress = (ImageView) v
					.findViewById(R.id.ivProgress);
			final TextView tvDate = (TextView) v.findViewById(R.id.tvDate);

			/** 日分类的时候设置 样式 **/
			LinearLayout.LayoutParams paramsBg = (android.widget.LinearLayout.LayoutParams) ivProgressBg
					.getLayoutParams();
			int height = parent.getHeight();
			int width = parent.getWidth();

			// With a 700 px parent, 7 per page and margin 25, the background is 100 - 50 = 50 px
			// wide and the label 100 px.
			paramsBg.width = width / this.getViewTypeCount() - 2 * mMargin;
			paramsBg.leftMargin = mMargin;
			paramsBg.rightMargin = mMargin;
			ivProgressBg.setLayoutParams(paramsBg);
			LinearLayout.LayoutParams paramsBg_tv = (android.widget.LinearLayout.LayoutParams) tvDate
					.getLayoutParams();
			paramsBg_tv.width = width / this.getViewTypeCount();
			tvDate.setLayoutParams(paramsBg_tv);
			int progressHeight = 0;
			// Tallest bar allowed: the list's height less MainHistoryActivity.paddingTop.
			int mBarMaxHeight = height - MainHistoryActivity.paddingTop; // 显示柱状图的正确高度
																			// 等于父view高度减去paddingTop
			int stepsCount = mItems.get(position).count;
			switch (typedata) {
			// 日分类
			case 0: {
				this.mGoal = mDayGoal;
				String tmpDate = mItems.get(position).date;
				// checktime is true when today is earlier than the item's date, so future days get
				// the dimmed label and no background.
				if (checktime(getCurTime("yyyy-MM-dd"), tmpDate, "yyyy-MM-dd")) {
					tvDate.setTextColor(getResources()
							.getColor(R.color.white50));
					ivProgressBg.setVisibility(View.INVISIBLE);
				} else {
					tvDate.setTextColor(getResources().getColor(R.color.white));
					ivProgressBg.setVisibility(View.VISIBLE);
				}
				SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd");
				ParsePosition parsePosition = new ParsePosition(0);
				Date curdate = null;
				try {
					curdate = sdfTime.parse(tmpDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Labels a day with its short weekday name in the default locale, falling back to
				// the raw string if parsing failed.
				sdfTime = new SimpleDateFormat("EEE");
				// // 设置周
				tvDate.setText(curdate != null ? sdfTime.format(curdate
						.getTime()) : tmpDate);
				tvDate.setPadding(0, 0, 0, 0);
				tvDate.setGravity(Gravity.CENTER);
				tvDate.setVisibility(View.VISIBLE);
				if (mItems.get(position).isCur) {
					ivProgress
							.setImageResource(R.drawable.step_item_selected_img);
				} else {
					ivProgress
							.setImageResource(R.drawable.step_item_unselected_img);
				}
				// Counts from 1 to 99 are raised to 100 so a small nonzero day still gets a bar;
				// weeks use 700 and months 3000 in the same way.
				if (stepsCount > 0 && stepsCount < 100) {
					stepsCount = 100;
				}

				break;
			}
			case 1: {
				/** 周分类的时候设置 样式 **/
				this.mGoal = mDayGoal * 7;
				String tmpStrDate = mItems.get(position).date;
				// Weeks ending after the current week are dimmed and lose their background
				// entirely with GONE, not INVISIBLE.
				if (!mItems.get(position).isShow) {
					tvDate.setTextColor(getResources().getColor(R.color.white50));
					ivProgressBg.setVisibility(View.GONE);
				} else {
					tvDate.setTextColor(getResources().getColor(R.color.white));
					ivProgressBg.setVisibility(View.VISIBLE);
				}

				// 设置周
				tvDate.setText(tmpStrDate
						+ getResources().getString(R.string.history_week));
				tvDate.setPadding(0, 0, 0, 0);
				tvDate.setGravity(Gravity.CENTER);
				tvDate.setVisibility(View.VISIBLE);
				if (mItems.get(position).isCur) {
					ivProgress
							.setImageResource(R.drawable.step_item_selected_img);
				} else {
					ivProgress
							.setImageResource(R.drawable.step_item_unselected_img);
				}
				if (stepsCount > 0 && stepsCount < 700) {
					stepsCount = 700;
				}

				break;
			}
			case 2: {
				/** 月分类的时候设置 样式 **/
				this.mGoal = mDayGoal * 30;
				String tmpStrDate = mItems.get(position).date;
				// Same future check as day mode, at month precision with the yyyy-MM pattern.
				if (checktime(getCurTime("yyyy-MM"), tmpStrDate, "yyyy-MM")) {
					tvDate.setTextColor(getResources()
							.getColor(R.color.white50));
					ivProgressBg.setVisibility(View.INVISIBLE);
				} else {
					tvDate.setTextColor(getResources().getColor(R.color.white));
					ivProgressBg.setVisibility(View.VISIBLE);
				}

				SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM");
				ParsePosition parsePosition = new ParsePosition(0);
				Date curdate = null;
				try {
					curdate = sdfTime.parse(tmpStrDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Labels a month with its short month name in the default locale.
				sdfTime = new SimpleDateFormat("MMM");
				// // 设置月
				tvDate.setText(sdfTime.format(curdate));

				tvDate.setPadding(0, 0, 0, 0);
				tvDate.setGravity(Gravity.CENTER);
				tvDate.setVisibility(View.VISIBLE);
				if (mItems.get(position).isCur) {
					ivProgress
							.setImageResource(R.drawable.step_item_selected_img);
				} else {
					ivProgress
							.setImageResource(R.drawable.step_item_unselected_img);
				}

				if (stepsCount > 0 && stepsCount < 3000) {
					stepsCount = 3000;
				}

				break;
			}
			}

			// 步数超过目标时按目标计算高度
			progressHeight = (stepsCount >= mGoal ? mGoal : stepsCount)
					* mBarMaxHeight / mGoal;
			// Positive heights below MainHistoryActivity.viewHightMin are raised to it so any
			// recorded activity stays visible.
			if (progressHeight > mBarMaxHeight) {
				progressHeight = mBarMaxHeight;
			} else if (progressHeight < MainHistoryActivity.viewHightMin
					&& progressHeight > 0) {
				progressHeight = MainHistoryActivity.viewHightMin;
			}
			LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) ivProgress
					.getLayoutParams();
			params.height = progressHeight;
			// The bar's width is the same viewHightMin constant used as the minimum height.
			params.width = MainHistoryActivity.viewHightMin;
			params.leftMargin = mMargin;
			params.rightMargin = mMargin;
			ivProgress.setLayoutParams(params);

			return v;
		}
	}

	protected void updatePosData(int position) {
		// Positions outside the list leave every view unchanged.
		if (position < items.size() && position >= 0) {
			StepsInfo stepsInfo = items.get(position);

			DecimalFormat format = new DecimalFormat(",##0");
			// FLOOR truncates instead of rounding half-even, so 1.239 shows as "1.23".
			format.setRoundingMode(RoundingMode.FLOOR);
			format.applyPattern(",##0");
			tvStep.setText(format.format(stepsInfo.count));
			float tmpdistance = BleFragmentActivity
					.calcDistance(stepsInfo.count);
			float tmpcalorie = BleFragmentActivity
					.calcCalorie2(stepsInfo.count);
			format.applyPattern(",##0.00");
			tvDistance.setText(format.format(tmpdistance / 1000f));
			tvCalorie.setText(format.format(tmpcalorie / 1000f)
					+ getResources().getString(R.string.calorie_unit));
			// The shown strings are copied into MainHistoryActivity fields for use there.
			mainHistoryActivity.steps = tvStep.getText().toString();
			mainHistoryActivity.distance = tvDistance.getText().toString();
			mainHistoryActivity.calorie = format
					.format((tmpcalorie) / 1000f);
			mainHistoryActivity.unit = tvDistanceUnit.getText().toString();

			format.applyPattern(",##0");
			// The three future entries each loader adds past today.
			int tmpCountPer = 3;
			SimpleDateFormat dateFormat;
			switch (typedata) {
			// 日分类
			case 0: {
				// End date is today minus the entry's distance from the last index plus 3: size 30
				// and position 26 give -3 + 3, i.e. today.
				Date dfEndDate = DateUtil.dateAddDay(new Date(),
						0 - (items.size() - position - 1) + tmpCountPer);
				int size = items.size() - position - 1;
				int offsetcount = 0 - size - (countPerPageByDay - 1);
				Date dfStartDate = DateUtil.dateAddDay(new Date(), offsetcount);
				dateFormat = new SimpleDateFormat(getResources().getString(
						R.string.time_format), Locale.getDefault());

				tvDate.setText(dateFormat.format(dfEndDate));
				tvDateboot.setText(dateFormat.format(dfEndDate));
				mainHistoryActivity.recordTime = dateFormat.format(dfEndDate);

				step_history_layout.setVisibility(View.VISIBLE);
				// Only day mode fetches and shows the hourly histogram; the other modes hide it.
				ShowDetailedData(dfEndDate);
				break;
			}
			// 周
			case 1: {
				// Each step back is seven days: position size - 4 gives 21 - 21 = 0, the current
				// week.
				Date dfEndDate = DateUtil.dateAddDay(new Date(),
						21 + 0 - (items.size() - position - 1) * 7);
				int size = items.size() - position - 1;
				int offsetcount2 = (0 - size - (countPerPageByWeek - 1)) * 7;
				Date dfStartDate = DateUtil.dateAddDay(new Date(), offsetcount2);

				int tmpWeek = DateUtil.getYearWeek(dfEndDate);
				int tmpyear = DateUtil.getYear(dfEndDate);
				// The year shown comes from DateUtil.getLastWeekday's date in week 1 and from the
				// week's first day in weeks 50 and above, instead of the end date's own year.
				if (tmpWeek == 1) {
					tmpyear = DateUtil.getYear(DateUtil
							.getLastWeekday(dfEndDate));
				} else if (tmpWeek >= 50) {
					tmpyear = DateUtil.getYear(DateUtil
							.getFirstOFWeek(dfEndDate));
				}
				step_history_layout.setVisibility(View.GONE);
				// Label runs from the week's first day to six days later with the time_format_week
				// pattern.
				dfEndDate = DateUtil.getFirstOFWeek(dfEndDate);
				dateFormat = new SimpleDateFormat(getResources().getString(
						R.string.time_format_week), Locale.getDefault());
				Calendar ca = Calendar.getInstance();// 得到一个Calendar的实例
				ca.setTime(dfEndDate); // 设置为本周第一天
				ca.add(Calendar.DAY_OF_YEAR, 6); // 加6天得到本周最后一天
				tvDate.setText(dateFormat.format(dfEndDate) + "~"
						+ dateFormat.format(ca.getTime()));
				tvDateboot.setText(dateFormat.format(dfEndDate) + "~"
						+ dateFormat.format(ca.getTime()));
				// recordTime prefixes the week range with its year and a string resource.
				mainHistoryActivity.recordTime = tmpyear
						+ getResources().getString(
								R.string.setting_user_info_birthday_tip2)
						+ dateFormat.format(dfEndDate) + "~"
						+ dateFormat.format(ca.getTime());
				break;
			}
			// 月
			case 2: {
				// Month steps mirror the day case: position size - 4 gives -3 + 3 months, the
				// current month.
				Date dfEndDate = DateUtil.dateAddMonth(new Date(), 0
						- (items.size() - position - 1) + tmpCountPer);
				int offsetcount2 = (0 - (items.size() - position - 1))
						- (countPerPageByMonth - 1);

				Date dfStartDate = DateUtil
						.dateAddMonth(new Date(), offsetcount2);
				dateFormat = new SimpleDateFormat(getResources().getString(
						R.string.time_format_month), Locale.getDefault());
				tvDate.setText(dateFormat.format(dfEndDate));
				tvDateboot.setText(dateFormat.format(dfEndDate));
				mainHistoryActivity.recordTime = dateFormat.format(dfEndDate);

				step_history_layout.setVisibility(View.GONE);
				break;
			}
			default:
				break;
			}
			// The total shown is the selected entry's own count.
			int total = 0 + items.get(position).count;
			tvTotalSteps.setText(format.format(total) + " "
					+ getResources().getString(R.string.step_unit));
		}
	}

	/**
	 * 详解数据//yyyy-MM-dd
	 */
	private void ShowDetailedData(final Date date) {
		// updatePosData calls this on the UI thread, so the handler posts back there; the query
		// runs on a new thread.
		if (mhandle == null) {
			mhandle = new Handler();
		}

		SimpleDateFormat sdft = new SimpleDateFormat("yyyy-MM-dd");
		final String tmpDate = sdft.format(date);

		// 开启线程
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] xShowText = new String[25];
				for (int i = 0; i < xShowText.length; i++) {
					if (i < 10) {
						xShowText[i] = "0" + i + ":00";
					} else {
						xShowText[i] = i + ":00";
					}
				}
				final float[] stepData = new float[24];
				for (int i = 0; i < stepData.length; i++) {
					stepData[i] = 0;
				}
				SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd");
				ParsePosition parsePosition = new ParsePosition(0);
				// Parsing with a ParsePosition returns null instead of throwing; tmpDate was
				// produced with the same pattern.
				Date curdate = sdfTime.parse(tmpDate, parsePosition);
				// The query end is the next calendar day, obtained by adding 86,400,000 ms.
				Date curdate2 = new Date(curdate.getTime() + 24 * 3600 * 1000);
				SimpleDateFormat sdfTime2 = new SimpleDateFormat("yyyy-MM-dd");
				String tmpDate2 = sdfTime2.format(curdate2);

				Iterator<Map.Entry<String, SportHistoryItem>> hisList = IBraceletplusSQLiteHelper
						.getSportHistory(
								BleFragmentActivity.iBraceletplusHelper,
								"sport_history_statistic_hour", uid, macid, 0,
								tmpDate, tmpDate2)
						.getAlHistoryItem().entrySet().iterator();
				while (hisList.hasNext()) {
					Map.Entry<String, SportHistoryItem> entry = hisList
							.next();
					String key = entry.getKey();
					int value = entry.getValue().getStep();
					// The second space-separated token of the key is the hour index, so a key
					// whose second token is 7 fills stepData[7]; a value outside 0 to 23 throws.
					int hourCur = Integer.valueOf(key.split(" ")[1]);
					stepData[hourCur] = value;
				}

				// The largest hourly value becomes the histogram's scale; an empty day gives 0.
				float max = 0;
				// The maximum is taken over hours 0 to 23.
				for (int i = 0; i < stepData.length; i = i + 1) {
					if (stepData[i] > max)
						max = stepData[i];
				}
				final float pushmax = max;

				// 利用主线程去画图
				mhandle.post(new Runnable() {
					@Override
					public void run() {
						step_history_layout.start(stepData, pushmax, 1,
								R.color.StepHistogramView, null, null);
					}
				});
			}
		}).start();
	}

	/**
	 * 日分类，得到当前的后30点即30 天的 值
	 * 
	 * @return 本次加载的条数
	 */
	private int loadDayData() {
		// Prepends countPerLoad days ending at today + 3 - items.size(); on the first load that is
		// today+3 back to today-26, queried from the day table between the start and end strings.
		int lastLoadNum = 0;
		// 根据当前的点获取后30天的值
		Date dfEnDate = DateUtil.dateAddDay(new Date(), 3
				- this.items.size());
		SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd");
		ParsePosition startposition = new ParsePosition(0);
		String startDate = sdf_date.format(dfEnDate);

		Calendar ca = Calendar.getInstance();// 得到一个Calendar的实例
		ca.setTime(dfEnDate); // 设置为结束日期
		ca.add(Calendar.DATE, 0 - this.countPerLoad); // 向前推 countPerLoad 天
		Date dfStartDate = ca.getTime();

		int offsetdate = 0;
		// 判断开始日期是否早于基准日期
		if (baseDay.getTime() > dfStartDate.getTime()) {
			// 计算天数差值
			offsetdate = (int) ((baseDay.getTime() - dfStartDate.getTime()) / (3600 * 1000 * 24)) - 1;
			ca.add(Calendar.DATE, offsetdate);
		}

		int times = this.countPerLoad - offsetdate;

		String startDate0 = sdf_date.format(dfStartDate);

		HashMap<String, SportHistoryItem> arrylist = IBraceletplusSQLiteHelper.getSportHistory(
				MainHistoryActivity.iBraceletplusHelper,
				"sport_history_statistic_day", uid, macid, 0, startDate0,
				startDate).getAlHistoryItem();
		for (int i = 0; i < times; i++) {
			String time = DateUtil.toDateYYYYMMDD(dfEnDate);
			if (!arrylist.containsKey(time)) {
				StepsInfo info = new StepsInfo(time, 0);

				// The list is empty only on the first insertion of a first load, so the newest day
				// becomes isCur and curDate.
				if (items.size() == 0) {
					curDate = time;
					info.isCur = true;
				}
				// Walking backward from the end while inserting at index 0 keeps the list oldest
				// first.
				this.items.add(0, info);
			} else {
				int steps = arrylist.get(time).getStep();
				if (steps > maxdaypoint) {
					maxdaypoint = steps;
				}
				StepsInfo info = new StepsInfo(time, steps);
				if (items.size() == 0) {
					curDate = time;
					info.isCur = true;
				}
				this.items.add(0, info);
			}
			dfEnDate = DateUtil.dateAddDay(dfEnDate, -1);
		}
		mAdapter.notifyDataSetChanged();
		// The first load selects its last new entry; later loads shift the selection by the number
		// prepended so the same bar stays in view.
		if (bFirstLoad) {
			mPosition = times - 1;
			bFirstLoad = false;

			lastLoadNum = times;
			listView.setSelection(mPosition);
		} else {
			mPosition += times;

			lastLoadNum = times;
			listView.setSelection(mPosition);
		}

		return lastLoadNum;
	}

	/**
	 * 周分类，加载前 countWeekPerLoad 周的值
	 * 
	 * @return 本次加载的条数
	 */
	private int loadWeekData() {
		// Week ranges end at the last day of the week three weeks ahead of the current span, moved
		// back 7 days for every entry already loaded.
		int lastLoadNum = 0;
		Date dfEnDate = DateUtil.dateAddDay(new Date(), 21 - this.items.size()
				* 7);
		SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd");
		ParsePosition parsePosition = new ParsePosition(0);
		String strEn = SysUtils.convertWeekLastDayByDate(dfEnDate, sdf_date);
		dfEnDate = sdf_date.parse(strEn, parsePosition);
		String strStart = "";
		Date dfStartDate = null;

		Calendar ca = Calendar.getInstance();// 得到一个Calendar的实例
		ca.setTime(dfEnDate); // 设置为结束日期
		ca.add(Calendar.WEEK_OF_YEAR, 0 - this.countWeekPerLoad); // 向前推 countWeekPerLoad 周
		dfStartDate = ca.getTime();

		int offsetweek = 0;
		// 判断开始日期是否早于基准日期
		if (baseDay.getTime() > dfStartDate.getTime()) {
			// 计算天数差值
			offsetweek = (int) ((firstDayOfBaseWeek.getTime() - dfStartDate
					.getTime()) / (3600 * 1000 * 24)) - 1;
			ca.add(Calendar.DATE, offsetweek);
		}
		// Whole weeks of overlap with the base week shrink times; with no overlap times is
		// countWeekPerLoad - 1, so 29 weeks, 203 days, are walked.
		int yuswhzero = offsetweek / 7;
		int times = this.countWeekPerLoad - yuswhzero - 1;

		strStart = SysUtils.convertWeekFirstDayByDate(dfStartDate, sdf_date);
		int strstartzeroindex = SysUtils.convertWeekOfYearByDate(strStart);
		// 得到数据库中的值
		HashMap<String, SportHistoryItem> arrylist = IBraceletplusSQLiteHelper.getSportHistory(
				BleFragmentActivity.iBraceletplusHelper,
				"sport_history_statistic_day", uid, macid, 0, strStart, strEn).getAlHistoryItem();

		List<StepsInfo> tmparray = new ArrayList<StepsInfo>();
		// Current week's Sunday; weeks whose last day is after it get isShow false.
		String msg = SysUtils.getCurWeekSunday(new Date(), sdf_date);
		// Days are walked backward and grouped by DateUtil.getYearWeek: the first day met for a
		// week creates its entry, later days of that week add their steps.
		for (int i = 0; i < times * 7; i++) {
			String time = DateUtil.toDateYYYYMMDD(dfEnDate);
			int weekindex = SysUtils.convertWeekOfYearByDate(time);
			if (!arrylist.containsKey(time)) {
				StepsInfo info = new StepsInfo(
						DateUtil.getYearWeek(dfEnDate) + "", 0);
				// 判断这一周是否存在
				boolean isweek = false;
				for (int i1 = 0; i1 < tmparray.size(); i1++) {
					if (tmparray.get(i1).date
							.equalsIgnoreCase(DateUtil.getYearWeek(dfEnDate)
									+ "")) {
						isweek = true;
						break;
					}
				}
				if (!isweek) {
					time = SysUtils.convertWeekLastDayByDate(dfEnDate,
							sdf_date);
					info.isShow = !checktime(msg, time, "yyyy-MM-dd");

					tmparray.add(0, info);
				}
			} else {
				int steps = arrylist.get(time).getStep();
				if (steps > maxdaypoint) {
					maxdaypoint = steps;
				}
				int offset = 0;
				StepsInfo info = new StepsInfo(
						DateUtil.getYearWeek(dfEnDate) + "", steps);
				boolean isweek = false;
				for (int i1 = 0; i1 < tmparray.size(); i1++) {
					if (tmparray.get(i1).date
							.equalsIgnoreCase(DateUtil.getYearWeek(dfEnDate)
									+ "")) {
						isweek = true;
						offset = i1;
						break;
					}
				}
				if (!isweek) {
					time = SysUtils.convertWeekLastDayByDate(dfEnDate,
							sdf_date);
					info.isShow = !checktime(msg, time, "yyyy-MM-dd");
					tmparray.add(0, info);
				} else {
					tmparray.get(offset).count += steps;
				}
			}
			dfEnDate = DateUtil.dateAddDay(dfEnDate, -1);
		}
		// On a first load the last entry of tmparray, the newest week, is marked isCur.
		if (items.size() == 0 && tmparray.size() > 0) {
			tmparray.get(tmparray.size() - 1).isCur = true;
		}
		// Prepending keeps older weeks before the ones already loaded.
		this.items.addAll(0, tmparray);
		mAdapter.notifyDataSetChanged();
		if (bFirstLoad) {
			mPosition = times - 1;
			bFirstLoad = false;
			lastLoadNum = times;

			listView.setSelection(mPosition);
		} else {
			mPosition += times;

			lastLoadNum = times;
			listView.setSelection(mPosition);
		}
		return lastLoadNum;
	}

	/**
	 * 月分类，加载前 countPerLoad 个月的值
	 * 
	 * @return 本次加载的条数
	 */
	private int loadMonthData() {
		int lastLoadNum = 0;

		// After the first load, a list shorter than countPerLoad stops further month loads and
		// returns 0.
		if (!bFirstLoad && this.items.size() < countPerLoad) {
			return lastLoadNum;
		}

		// The range ends three months ahead, moved back one month per entry already loaded.
		Date dfEnDate = DateUtil.dateAddMonth(new Date(), 0 - this.items.size());
		dfEnDate = DateUtil.dateAddMonth(dfEnDate, 3);
		SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM");
		ParsePosition parsePosition = new ParsePosition(0);

		String strEn = sdf_date.format(dfEnDate);
		Date dfStartDate = null;

		Calendar ca = Calendar.getInstance();// 得到一个Calendar的实例
		ca.setTime(dfEnDate); // 设置为结束日期
		ca.add(Calendar.MONTH, 0 - this.countPerLoad); // 向前推 countPerLoad 个月
		dfStartDate = ca.getTime();
		int offsetdate = 0;
		// 判断开始日期是否早于基准日期
		if (baseDay.getTime() > dfStartDate.getTime()) {

			Calendar c1 = Calendar.getInstance();
			c1.setTime(baseDay);
			Calendar c2 = Calendar.getInstance();
			c2.setTime(dfStartDate);

			// 计算月数差值
			offsetdate = c1.get(Calendar.YEAR) * 12 + c1.get(Calendar.MONTH)
					- (c2.get(Calendar.YEAR) * 12 + c2.get(Calendar.MONTH)) - 1;
			ca.add(Calendar.MONTH, offsetdate);
		}
		// Without an offset, 31 months are added, from the end month back to countPerLoad months
		// before it inclusive.
		int times = this.countPerLoad + 1 - offsetdate;

		String strStart = sdf_date.format(dfStartDate);
		// 得到数据库中的值
		HashMap<String, SportHistoryItem> arrylist = IBraceletplusSQLiteHelper.getSportHistory(
				BleFragmentActivity.iBraceletplusHelper,
				"sport_history_statistic_month", uid, macid, 0, strStart, strEn).getAlHistoryItem();

		for (int i = 0; i < times; i++) {
			String time = DateUtil.toDateYYYYMM(dfEnDate);
			if (!arrylist.containsKey(time)) {
				StepsInfo info = new StepsInfo(time, 0);
				if (items.size() == 0) {
					info.isCur = true;
				}
				this.items.add(0, info);
			} else {
				int steps = arrylist.get(time).getStep();
				if (steps > maxdaypoint) {
					maxdaypoint = steps;
				}
				StepsInfo info = new StepsInfo(time, steps);
				if (items.size() == 0) {
					info.isCur = true;
				}
				this.items.add(0, info);
			}
			dfEnDate = DateUtil.dateAddMonth(dfEnDate, -1);
		}
		mAdapter.notifyDataSetChanged();
		if (bFirstLoad) {
			mPosition = times - 1;
			bFirstLoad = false;
			lastLoadNum = times;
			listView.setSelection(mPosition);
		} else {
			mPosition += times;
			lastLoadNum = times;
			listView.setSelection(mPosition);
		}
		return lastLoadNum;
	}

	/**
	 * 时间1是否早于时间2
	 * 
	 * @param count1
	 *            时间1
	 * @param count2
	 *            时间2
	 * @param format
	 *            格式
	 * @return 比较
	 */
	private boolean checktime(String count1, String count2, String format) {
		// Returns true only when the first time is strictly earlier than the second; equal or
		// later gives false.
		DateFormat df = new SimpleDateFormat(format);

		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		try {
			// If a string fails to parse, its Calendar keeps the current time from getInstance and
			// the comparison goes ahead.
			c1.setTime(df.parse(count1));
			c2.setTime(df.parse(count2));
		} catch (ParseException e) {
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

	/**
	 * 得到当前的时间格式在年月日
	 * 
	 * @param format
	 *            时间格式
	 * @return 时间字符串
	 */
	private String getCurTime(String format) {
		// Today formatted with the given pattern in the default time zone; getView compares it
		// with item dates to find future entries.
		Date currentTime = DateUtil.dateAddDay(new Date(), 0);
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		String nowTime = formatter.format(currentTime);
		return nowTime;
	}

}
