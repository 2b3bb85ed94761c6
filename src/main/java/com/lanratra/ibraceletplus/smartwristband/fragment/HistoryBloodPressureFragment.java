/*
 * Shows blood pressure history as a horizontally scrolling bar chart in day, week or month
 * buckets, with a 24-hour detail chart for the selected day. The radio group sets typedata,
 * rebuilds the list through initListData and refills it through setBarGraph, which calls the
 * matching load method. Each loader queries the SQLite helper per bucket and prepends StepsInfo
 * entries to items, the list the DataAdapter draws. When scrolling stops, updatePosData shows the
 * centred item's ranges and date and copies them into MainHistoryActivity fields. In day mode it
 * also calls ShowDetailedData, which reads hourly records on a worker thread and posts them to the
 * hour chart.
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

import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.BloodPressureItem;
import com.lanratra.ibraceletplus.smartwristband.bean.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.smartwristband.main.MainHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband.widget.BloodPressureColumnarView;
import com.lanratra.ibraceletplus.smartwristband.widget.BloodPressureHistoryItemView;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryBloodPressureFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Start of the week containing baseDay; loadWeekData measures its fill count from this date.
	 */
	private Date firstDayOfBaseWeek;
	/**
	 * Earliest date the loaders reach, parsed in init; a batch that would run past it is
	 * shortened.
	 */
	private Date baseDay;
	private RadioGroup radio_button;
	private TextView tvDate;
	private TextView tvDateboot;
	private HListView listView;
	private TextView value_text;
	private TextView shrinkvalue_text;
	private TextView value_text_touch;
	private TextView shrinkvalue_text_touch;
	/**
	 * One entry per bar, oldest at index 0 and newest at the end; the adapter is built on this
	 * same list, so loaders only need notifyDataSetChanged after prepending.
	 */
	List<StepsInfo> items = null;
	/**
	 * List index the loaders scroll to: nDays-1 after the first batch, then increased by each
	 * later batch so it still points at the same entry after prepending.
	 */
	protected int mPosition = 1;
	/**
	 * Index of the entry whose values are shown, worked out in setBarGraph.
	 */
	protected int dataPosition;
	/**
	 * True until the first loader run after initListData; loadMonthData also checks it before
	 * loading more.
	 */
	private boolean bFirstLoad = true;
	private DataAdapter mAdapter = null;
	/**
	 * Bars per page; the adapter returns this from getViewTypeCount and divides the list width by
	 * it.
	 */
	private int countPerPageByDay = 7;
	/**
	 * Mode chosen by the radio group: 0 day, 1 week, 2 month.
	 */
	private int typedata = 0;
	private int marginByWeek = 25;
	private int marginByMonth = 25;
	private int marginByYear = 10;
	private int countPerPageByWeek = 7;
	private int countPerPageByMonth = 12;
	/**
	 * Days or months one day or month load spans before fill trimming.
	 */
	private int countPerLoad = 30;
	/**
	 * Largest valueMax seen so far, starting at 100; handed to the adapter as the bar scale.
	 */
	private int maxdaypoint = 100;
	/**
	 * Weeks one week load spans before fill trimming.
	 */
	private int countWeekPerLoad = 30;
	/**
	 * Index of the middle visible item, set in onScroll.
	 */
	private int listPosition = 0;
	/**
	 * 4 or 3, depending on whether the first visible child is mostly shown; used to shift the
	 * snapped position.
	 */
	private int listPos = 3;
	private BloodPressureColumnarView blood_pressure_history_hour_layout;
	private MainHistoryActivity mainHistoryActivity;
	private Handler mhandle;
	/**
	 * Hourly records from the latest detail query, replaced on the worker thread.
	 */
	private ArrayList<HealthDataHistoryInfoItem> healthDataarrayList;
	/**
	 * Date string of the first entry added in day mode.
	 */
	protected String curDate;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.blood_pressure_fragment,
				container, false);
		// The cast requires the host activity to be a MainHistoryActivity, otherwise a
		// ClassCastException is thrown.
		mainHistoryActivity = (MainHistoryActivity) getActivity();
		// init must run first because it finds listView, which initListData needs; initListData
		// creates mAdapter, which setBarGraph uses. typedata starts at 0, so the first load is day
		// data.
		init(view);
		initListData();
		setBarGraph(true, false);
		return view;
	}
	/**
	 * 初始化
	 * 
	 * @param view
	 */
	private void init(View view) {
		String datebase = "2015-01-01";
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// On a ParseException both date fields stay null.
			baseDay = dateFormat.parse(datebase);

			firstDayOfBaseWeek = DateUtil.getFirstOFWeek(baseDay);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		tvDate = (TextView) view.findViewById(R.id.tvDate);
		tvDateboot = (TextView) view.findViewById(R.id.tvDateboot);
		listView = (HListView) view.findViewById(R.id.hListView);
		value_text = (TextView) view.findViewById(R.id.value_text);
		shrinkvalue_text = (TextView) view.findViewById(R.id.shrinkvalue_text);
		value_text_touch = (TextView) view.findViewById(R.id.value_text_touch);
		shrinkvalue_text_touch = (TextView) view.findViewById(R.id.shrinkvalue_text_touch);
		// Loads an older batch when the oldest end is reached and snaps to a bar when scrolling
		// stops.
		listView.setOnScrollListener(new AbsHListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsHListView view, int scrollState) {
				// 0 is the idle scroll state, so this runs once a fling or drag has ended.
				if(scrollState==0){
					// The first visible position is below 1 only at the oldest end, so older data
					// is loaded there.
					if(listView.getFirstVisiblePosition()<1){
						setBarGraph(true, false);
					}else{
						// Shows the snapped centre: listPos 3 keeps listPosition and listPos 4
						// uses listPosition-1, for example 13 or 12 when listPosition is 13.
						updatePosData(listPosition+(3-listPos));
						// Brings the first visible item into line with the shown centre.
						listView.setSelection(listPosition-listPos);
					}
				}
				
			}

			@Override
			public void onScroll(AbsHListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Scroll events can arrive before any list has been built.
				if(items==null){
					return;
				}
				// For example, first visible item 10 with 7 visible gives 13.
				listPosition = firstVisibleItem + visibleItemCount/2;
				int left = view.getChildAt(0).getLeft();
				int right = view.getChildAt(0).getRight();
				// getLeft of the first child is zero or negative once it is partly off screen, so
				// right is its shown width and -left its hidden width; more shown than hidden
				// gives listPos 4.
				if ((right - 0) > (0 - left))
					listPos = 4;
				else
					listPos = 3;
			}
		});
		radio_button = (RadioGroup) view.findViewById(R.id.radio_group_exercise_trend);
		RadioButton exercise_trend_day = (RadioButton) view.findViewById(R.id.exercise_trend_day);
		RadioButton exercise_trend_week = (RadioButton) view.findViewById(R.id.exercise_trend_week);
		RadioButton exercise_trend_month = (RadioButton) view.findViewById(R.id.exercise_trend_month);
		radio_button.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each case highlights the chosen button in white, greys the other two and sets
				// typedata and the adapter's page count and margin.
				switch (checkedId) {
				case R.id.exercise_trend_day:// 日

					// 更换到当前日期
					exercise_trend_day.setTextColor(getResources().getColor(
							R.color.white));
					exercise_trend_week.setTextColor(getResources().getColor(
							R.color.main_gray_text));
					exercise_trend_month.setTextColor(getResources().getColor(
							R.color.main_gray_text));
					typedata = 0;
					mAdapter.setCountPerPage(countPerPageByDay);
					mAdapter.setMargin(marginByWeek);

					break;
				case R.id.exercise_trend_week://周
					// 更换到当前周

					exercise_trend_day.setTextColor(getResources().getColor(
							R.color.main_gray_text));
					exercise_trend_week.setTextColor(getResources().getColor(
							R.color.white));
					exercise_trend_month.setTextColor(getResources().getColor(
							R.color.main_gray_text));
					typedata = 1;
					mAdapter.setCountPerPage(countPerPageByWeek);
					mAdapter.setMargin(marginByMonth);

					break;
				case R.id.exercise_trend_month:// 月
					// 更换到当前月

					exercise_trend_day.setTextColor(getResources().getColor(
							R.color.main_gray_text));
					exercise_trend_week.setTextColor(getResources().getColor(
							R.color.main_gray_text));
					exercise_trend_month.setTextColor(getResources().getColor(
							R.color.white));
					typedata = 2;
					mAdapter.setCountPerPage(countPerPageByMonth);
					mAdapter.setMargin(marginByYear);
					break;
				}

				// Rebuilds the list for the new mode and loads it with bReset so the newest entry
				// is selected.
				initListData();
				setBarGraph(true, true);
				// Each loader starts three buckets after the current one, so index size-4 is
				// today, this week or this month; with 34 entries that is index 30.
				updatePosData(items.size() - 1 - 3 );
			}
		});
		blood_pressure_history_hour_layout = (BloodPressureColumnarView) view
				.findViewById(R.id.blood_pressure_history_hour_layout);
		blood_pressure_history_hour_layout
				.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						float x = event.getX();
						// Down and move pass the finger x to the chart; up passes -1.0F. Returning
						// true keeps the move and up events coming after the down.
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							blood_pressure_history_hour_layout.setTouchPos(x);
							break;
						case MotionEvent.ACTION_MOVE:
							blood_pressure_history_hour_layout.setTouchPos(x);
							break;
						case MotionEvent.ACTION_UP:
							blood_pressure_history_hour_layout.setTouchPos(-1.0F);
							break;
						}
						blood_pressure_history_hour_layout.invalidate();
						return true;
					}
				});
		blood_pressure_history_hour_layout.setOnSlidingListener(new BloodPressureColumnarView.OnSlidingListener() {
					@Override
					public void SlidingDisOver(int value,int shrinkValue,int position) {
						// A shrinkValue of -1 brings the summary texts back; any other value shows
						// the touched pair instead, with a value of 0 shown as "--mmHg".
						if (shrinkValue != -1) {
							value_text.setVisibility(View.GONE);
							shrinkvalue_text.setVisibility(View.GONE);
							value_text_touch.setVisibility(View.VISIBLE);
							shrinkvalue_text_touch.setVisibility(View.VISIBLE);
							if (value == 0) {
								value_text_touch.setText("--mmHg");
								shrinkvalue_text_touch.setText("--mmHg");
							} else {
								value_text_touch.setText(value
										+ "mmHg");
								shrinkvalue_text_touch.setText(shrinkValue
										+ "mmHg");
							}
						} else {
							value_text.setVisibility(View.VISIBLE);
							shrinkvalue_text.setVisibility(View.VISIBLE);
							value_text_touch.setVisibility(View.GONE);
							shrinkvalue_text_touch.setVisibility(View.GONE);
						}
					}
				});
	}


	/**
	 * Clears the old list, then gives the list a new empty list and adapter; resetting mPosition
	 * and bFirstLoad makes the next loader treat its batch as the first.
	 */
	protected void initListData() {
		if (items != null)
			items.clear();

		this.mPosition = 1;
		this.bFirstLoad = true;
		this.items = new ArrayList<StepsInfo>();
		mAdapter = new DataAdapter(mainHistoryActivity, R.layout.blood_pressure_history_item,
				items, maxdaypoint, countPerPageByDay, marginByWeek);
		listView.setHeaderDividersEnabled(true);
		listView.setFooterDividersEnabled(true);
		listView.setAdapter(mAdapter);
	}
	/**
	 * With bFirst set, loads an older batch for the current mode and returns how many entries it
	 * added; bReset selects the newest entry instead of keeping the current one.
	 */
	private int setBarGraph(boolean bFirst,boolean bReset)
	{
		int nRet = 0;
		switch(typedata)
		{
		case 0:
			if(bFirst)
				nRet = loadDayData();
			break;
		case 1:
			if(bFirst)
				nRet = loadWeekData();
			break;
		case 2:
			if(bFirst)
				nRet = loadMonthData();
			break;
		}
		
    	// Entries were just prepended, so adding nRet keeps the same item: last visible 10 plus 30
    	// new entries gives 40.
    	dataPosition = listView.getLastVisiblePosition();
    	if(bReset)
    	{
    		dataPosition = -1;
    	}

		// getLastVisiblePosition returns -1 when nothing is shown yet, and then the newest entry
		// is used.
		if (dataPosition == -1)
			dataPosition = items.size() - 1;
		else
			dataPosition += nRet;

		// The adapter adds 20 to this value, so bars keep headroom above the highest reading.
		mAdapter.setGoal(maxdaypoint);

		mAdapter.notifyDataSetChanged();
		// With 7 bars per page, showing from dataPosition-6 puts dataPosition last on screen and
		// dataPosition-3 in the middle: 34 entries give 33, first visible 27 and shown entry 30.
		listView.setSelection(dataPosition-6);
		updatePosData(dataPosition-3);
    	
        return nRet;
	}
	

    /**
     * Shows the ranges for one entry and the date label for its bucket; indexes outside items are
     * ignored.
     */
    protected void updatePosData(int dataPosition) {
    	if(dataPosition>=items.size() || dataPosition<0)
    		return;
    	StepsInfo info = items.get(dataPosition);
    	// count 0 means the bucket has no readings, so placeholders are shown.
    	if(info.count != 0){
    		value_text.setText(info.count+"~"+info.countmin+"mmHg");
    		shrinkvalue_text.setText(info.shrinkvalueMax+"~"+info.shrinkvalueMin+"mmHg");
    	}else{
    		value_text.setText("--mmHg");
    		shrinkvalue_text.setText("--mmHg");
    	}
    	// The activity gets the texts without the unit, for example "120~110".
    	mainHistoryActivity.BloodPressure_Max=value_text.getText().toString().replace("mmHg", "");
    	mainHistoryActivity.BloodPressure_Min=shrinkvalue_text.getText().toString().replace( "mmHg", "");
    	switch(typedata)
	    {
		    case 0:
		    {
		    	// Index size-1 maps to today plus 3 days, matching where loadDayData starts; index
		    	// size-4 maps to today.
		    	Date date = DateUtil.dateAddDay(new Date(), 0-(items.size()-dataPosition-1)+3);
		    	Date date1 = DateUtil.dateAddDay(new Date(), 0-(items.size()-dataPosition-1)-(countPerPageByDay-1));
				SimpleDateFormat sdfDate = new SimpleDateFormat(
						getResources().getString(R.string.time_format), Locale.getDefault());
				tvDate.setText(sdfDate.format(date));
				// Both date views always show the same text.
				tvDateboot.setText(sdfDate.format(date));
				mainHistoryActivity.recordTime=sdfDate.format(date);
				blood_pressure_history_hour_layout.setVisibility(View.VISIBLE);
				// Only day mode shows the hour chart, so only here is it refilled.
				ShowDetailedData(date);
		    	break;
		    }
		    case 1:
		    {
		    	// Same mapping as day mode, in steps of 7 days, so index size-4 falls in the
		    	// current week.
		    	Date date = DateUtil.dateAddDay(new Date(), 0-(items.size()-dataPosition-1)*7+3*7);
		    	Date date1 = DateUtil.dateAddDay(new Date(), (0-(items.size()-dataPosition-1)-(countPerPageByWeek-1))*7);
		    	int week = DateUtil.getYearWeek(date);
		    	
		    	int year = DateUtil.getYear(date);
		    	// Week 1 takes its year from DateUtil.getLastWeekday(date), and week 50 or later
		    	// from the week's first day; other weeks use the year of date.
		    	if(week ==1)
		    	{
		    		year = DateUtil.getYear(DateUtil.getLastWeekday(date));
		    	}
		    	else if(week >=50)
		    	{
		    		year = DateUtil.getYear(DateUtil.getFirstOFWeek(date));
		    	}
		    	blood_pressure_history_hour_layout.setVisibility(View.GONE);
		    	Date firstDate = DateUtil.getFirstOFWeek(date);
	    		SimpleDateFormat sdfDate = new SimpleDateFormat(getResources().getString(R.string.time_format_week), 
						Locale.getDefault());
	    		Calendar calendar = Calendar.getInstance();
	    		calendar.setTime(firstDate);
	    		calendar.add(Calendar.DAY_OF_YEAR, 6);
	    		// The label runs from the week's first day to six days later.
	    		tvDate.setText(sdfDate.format(firstDate)+"~"+sdfDate.format(calendar.getTime()));
	    		tvDateboot.setText(sdfDate.format(firstDate)+"~"+sdfDate.format(calendar.getTime()));
	    		// The activity's record time puts the year and a resource string before the week
	    		// range.
	    		mainHistoryActivity.recordTime=year
						+ getResources().getString(
								R.string.setting_user_info_birthday_tip2)+sdfDate.format(firstDate)+"~"+sdfDate.format(calendar.getTime());
				break;
		    }
		    case 2:
		    {
		    	
		    	// Same mapping in months: index size-1 is three months ahead and size-4 is the
		    	// current month.
		    	Date date = DateUtil.dateAddMonth(new Date(), 0-(items.size()-dataPosition-1)+3);
		    	Date date1 = DateUtil.dateAddMonth(new Date(), 0-(items.size()-dataPosition-1)-(countPerPageByMonth-1));
				SimpleDateFormat sdfDate = new SimpleDateFormat(
						getResources().getString(R.string.time_format_month), Locale.getDefault());
				tvDate.setText(sdfDate.format(date));
				tvDateboot.setText(sdfDate.format(date));
		    	mainHistoryActivity.recordTime=sdfDate.format(date);
		    	blood_pressure_history_hour_layout.setVisibility(View.GONE);
		    	break;
		    }
	    }
	}
    /**
     * 获取选中时间的血压数据
     * @param date
     */
    private void ShowDetailedData(Date date) {
    	// The Handler is created once, on the thread that first calls this method (a UI callback),
    	// so posted work runs there.
    	if(mhandle==null)
    	{
    		mhandle = new Handler();
    	}
    	// The range strings are built here, on the caller's thread, and are final so the worker
    	// can read them.
    	final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
		final String curDate = sdfDate.format(date);
		final String  sDateFrom = curDate + " 00";//时间从    
		final String  sDateTo = curDate + " 23";//时间到    
    	new Thread(new Runnable() {
			@Override
			public void run() {
		    	final ArrayList<String> xRawDatas = new ArrayList<String>();
		    	final ArrayList<String> yRawDatas = new ArrayList<String>();
		    	// 24 hour labels "00" to "23" and one "0,0" value pair per hour, so hours without
		    	// records are drawn as zero.
		    	for (int i = 0; i < 24; i++) {
		    		if(i<10)
		    			xRawDatas.add("0"+i);
		    		else
			    		xRawDatas.add(""+i);
		    		yRawDatas.add("0"+","+"0");
				}
		    	String sKey = IBraceletplusSQLiteHelper.getRunningData(MainHistoryActivity.iBraceletplusHelper, "userid", "");
				String sDevMac = "";
				BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(MainHistoryActivity.iBraceletplusHelper);
				// The stored device address has its colons removed before it is used in the query.
				if (bleDeviceItem.getBleDeviceAddress() != null) {
					sDevMac = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
				}
				if(healthDataarrayList!=null){
					healthDataarrayList.clear();
				}
				healthDataarrayList=IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDateBloodPrssure(MainHistoryActivity.iBraceletplusHelper,4, sKey, sDevMac, sDateFrom, sDateTo);
				for (int k = 0; k < healthDataarrayList.size(); k++) {
					HealthDataHistoryInfoItem item = healthDataarrayList.get(k);
					if (item == null) {
						continue;
					}

					// Expects addDate to hold a date and a time separated by a space, with the
					// hour before the first colon; each record fills the slot for its hour, and a
					// later record for the same hour replaces an earlier one.
					String time = item.addDate.split(" ")[1];
					int heart = (int) item.value;
					int shrink=(int) item.shrinkvalue;
					yRawDatas.set(Integer.parseInt(time.split(":")[0]), heart+","+shrink);
				}
				// The chart is updated through the Handler because views must be changed on the
				// thread that created them.
				mhandle.post(new Runnable() {
					
					@Override
					public void run() {
				    	blood_pressure_history_hour_layout.ShowX(true);
				    	blood_pressure_history_hour_layout.setData(yRawDatas, xRawDatas,240,60);
					}
				});
			}
		}).start();
	}


	/**
	 * Loads up to countPerLoad days going back from just before the oldest entry, one database
	 * query per day, and returns the number of days added.
	 */
	private int loadDayData() {
		// With no entries this starts three days after today; with 33 entries (today+3 down to
		// today-29) it starts at today-30.
		Date startDate = DateUtil.dateAddDay(new Date(), -items.size()+3);
		final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
		final ParsePosition pos = new ParsePosition(0);
		final String curDate = sdfDate.format(startDate);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		calendar.add(Calendar.DAY_OF_MONTH, 0-countPerLoad);
		
		Date endDate = calendar.getTime();
		int fillCount = 0;//可能会有必要去填充的天数
		// Trims the batch at baseDay: endDate 2014-12-20 is 12 days before 2015-01-01, so
		// fillCount is 11 and nDays 19, and the loop then covers 2015-01-19 down to 2015-01-01.
		if(baseDay.getTime()>endDate.getTime())
		{
			fillCount = (int) ((baseDay.getTime() - endDate.getTime()) / (1000 * 60 * 60 * 24))-1;
			calendar.add(Calendar.DAY_OF_MONTH, fillCount);//将当前天数减去空运动记录的天数
		}
		
		int nDays = countPerLoad - fillCount;
		String endTime = sdfDate.format(endDate);
		String sKey=null;
		sKey=IBraceletplusSQLiteHelper.getRunningData(MainHistoryActivity.iBraceletplusHelper, "userid", "");
		String sDevMac = "";
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(MainHistoryActivity.iBraceletplusHelper);
		if(bleDeviceItem.getBleDeviceAddress() != null)
		{
			sDevMac = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
		}
		
		// If nDays is zero or negative the loop adds nothing.
		for (int i = 0; i < nDays; i++) {
            String addDate = DateUtil.toDateYYYYMMDD(startDate);
            // Each day's query covers 00:00:00 to 23:59:59.
            BloodPressureItem BloodPressureItem = IBraceletplusSQLiteHelper.getHealthDataBloodPressureHistoryInfosByDay(MainHistoryActivity.iBraceletplusHelper, 4,sKey, sDevMac, addDate+" 00:00:00", addDate+" 23:59:59");
            int count = BloodPressureItem.valueMax;
			int countmin=BloodPressureItem.valueMin;
			int shrinkvalueMax=BloodPressureItem.shrinkvalueMax;
			int shrinkvalueMin=BloodPressureItem.shrinkvalueMin;
			
            if(count>maxdaypoint){
            	 maxdaypoint=count;
            }
            StepsInfo info = new StepsInfo(addDate, count,countmin,shrinkvalueMax,shrinkvalueMin);
            // Only the first entry of a fresh list is flagged as current, and that is the newest
            // day, three days after today.
            if(this.items.size() == 0){
            	this.curDate = addDate;
            	info.isCur = true;
            }
            // Walking backwards while inserting at 0 keeps items ordered oldest first.
            this.items.add(0, info);
            
            startDate = DateUtil.dateAddDay(startDate, -1);
		}
		mAdapter.notifyDataSetChanged();
		// On the first batch the newest entry is at nDays-1; later, the old position moves up by
		// the nDays prepended entries.
		if (this.bFirstLoad) {
			this.mPosition = nDays-1;
			this.bFirstLoad = false;
			listView.setSelection(this.mPosition);
		} else {
			this.mPosition += nDays;
			listView.setSelection(this.mPosition);
		}
		return nDays;
	}
	/**
	 * Loads whole weeks going back from the last loaded week, merging per-day results into one
	 * entry per week of the year, and returns the number of weeks.
	 */
	private int loadWeekData() {
		// Steps back one week per existing entry, starting three weeks after the current week.
		Date startDate = DateUtil.dateAddDay(new Date(), (-items.size()*7+3*7));
		final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
		final ParsePosition pos = new ParsePosition(0);
		String curSunday = SysUtils.convertWeekLastDayByDate(startDate, sdfDate);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		calendar.add(Calendar.WEEK_OF_YEAR, 0-countWeekPerLoad);
		
		Date endDate = calendar.getTime();
		int fillCount = 0;//可能会有必要去填充的天数
		// Trims the span at the week containing baseDay; without trimming nDays is
		// countWeekPerLoad-1, which is 29.
		if(baseDay.getTime()>endDate.getTime())
		{
			fillCount = (int) ((firstDayOfBaseWeek.getTime() - endDate.getTime()) / (1000 * 60 * 60 * 24))-1;
			calendar.add(Calendar.DAY_OF_MONTH, fillCount);
		}
		int nDays = (countWeekPerLoad - fillCount/7-1);
		String first = String.valueOf(SysUtils.convertWeekOfYearByDate(SysUtils.convertWeekFirstDayByDate(endDate, sdfDate)));
		String sKey=null;
		sKey=IBraceletplusSQLiteHelper.getRunningData(MainHistoryActivity.iBraceletplusHelper, "userid", "");
		IBraceletplusSQLiteHelper.getBindedDevices(MainHistoryActivity.iBraceletplusHelper).getAllItems().entrySet().iterator();
		String sDevMac = "";
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(MainHistoryActivity.iBraceletplusHelper);
		if(bleDeviceItem.getBleDeviceAddress() != null)
		{
			sDevMac = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
		}

		List<StepsInfo> particianList = new ArrayList<StepsInfo>();

		String curTime = SysUtils.getCurWeekSunday(new Date(), sdfDate);
		// Starts on the sixth day after the week's first day and walks back one day at a time for
		// 7*nDays days.
		startDate = DateUtil.dateAddDay(DateUtil.getFirstOFWeek(startDate), 6);
		for (int j = 0; j < 7*nDays; j++) {
			String addDate = DateUtil.toDateYYYYMMDD(startDate);
			 BloodPressureItem BloodPressureItem = IBraceletplusSQLiteHelper.getHealthDataBloodPressureHistoryInfosByDay(MainHistoryActivity.iBraceletplusHelper, 4,sKey, sDevMac, addDate+" 00:00:00", addDate+" 23:59:59");
	            int count = BloodPressureItem.valueMax;
				int countmin=BloodPressureItem.valueMin;
				int shrinkvalueMax=BloodPressureItem.shrinkvalueMax;
				int shrinkvalueMin=BloodPressureItem.shrinkvalueMin;
	            if(count>maxdaypoint){
	            	 maxdaypoint=count;
	            }
			StepsInfo info = new StepsInfo("" + DateUtil.getYearWeek(startDate),
					count,countmin,shrinkvalueMax,shrinkvalueMin);
			boolean bHas = false;
			int k = 0;
			for (k = 0; k < particianList.size(); k++) {
				// Entries are keyed by the week number string alone; a 29-week span covers fewer
				// than 52 weeks, so numbers don't repeat within a batch.
				if (particianList.get(k).date.equalsIgnoreCase("" + DateUtil.getYearWeek(startDate))) {
					bHas = true;
					break;
				}
			}

			if (!bHas){
				// Checks whether the week's last day comes after the Sunday of the current week;
				// if so, isShow is false and the adapter hides that bar.
				info.isShow = !checktime(curTime,SysUtils.convertWeekLastDayByDate(startDate, sdfDate),"yyyy-MM-dd");
				particianList.add(0, info);
			}
			else
			{
				// Days are merged only when all four values are non-zero: maxima keep the larger
				// value, and minima keep the smaller one unless the stored value is 0, which is
				// replaced.
				if(count!=0&&countmin!=0&&shrinkvalueMax!=0&&shrinkvalueMin!=0){
					if(particianList.get(k).count<count){
						particianList.get(k).count=count;
					}
					if(particianList.get(k).countmin==0){
						particianList.get(k).countmin=countmin;
					}
					if(particianList.get(k).countmin>countmin){
						particianList.get(k).countmin=countmin;
					}
					if(particianList.get(k).shrinkvalueMax<shrinkvalueMax){
						particianList.get(k).shrinkvalueMax=shrinkvalueMax;
					}
					if(particianList.get(k).shrinkvalueMin==0){
						particianList.get(k).shrinkvalueMin=shrinkvalueMin;
					}
					if(particianList.get(k).shrinkvalueMin>shrinkvalueMin){
						particianList.get(k).shrinkvalueMin=shrinkvalueMin;
					}
				}
				// index counts the days merged into a week that already has a non-zero maximum.
				if (particianList.get(k).count != 0) {
					particianList.get(k).index++;
				}
			}
			startDate = DateUtil.dateAddDay(startDate, -1);
		}
		// On a fresh list the newest week, last in the batch, is marked as current.
		if (this.items.size() == 0) {
			if(particianList.size() > 0)
				particianList.get(particianList.size()-1).isCur = true;
		}
		// The batch is already oldest first, so it goes in front of the existing entries as a
		// block.
		this.items.addAll(0, particianList);

		mAdapter.notifyDataSetChanged();
		if (this.bFirstLoad) {
			this.mPosition = nDays-1;
			this.bFirstLoad = false;
			listView.setSelection(this.mPosition);
		} else {
			this.mPosition += nDays;
			listView.setSelection(this.mPosition);
		}
		return nDays;
	}
	private int loadMonthData() {

	// After the first batch, a list shorter than countPerLoad stops further month loads, and 0 is
	// returned.
	if (!bFirstLoad && items.size() < countPerLoad) {
			return 0;
		}
		// Shifts back one month per loaded item, then three months ahead, so the newest month slot
		// is three months past the current one.
		Date startDate = DateUtil.dateAddMonth(new Date(), -items.size());
		startDate = DateUtil.dateAddMonth(startDate,3);
		final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM");
		final ParsePosition pos = new ParsePosition(0);
		final String curDate = sdfDate.format(startDate);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		calendar.add(Calendar.MONTH, 0-countPerLoad);
		
		Date endDate = calendar.getTime();
		int fillCount = 0;//可能会有必要去填充的月数
		// Counts months using year*12+month: baseDay 2015-01 and endDate 2014-06 give
		// 24180-24173-1 = 6, so nDays is 30-6+1 = 25, covering 2016-12 back to 2014-12; without
		// trimming nDays is 31.
		if(baseDay.getTime() > endDate.getTime())
		{
			Calendar ld = Calendar.getInstance(); 
			ld.setTime(baseDay); 
			
			Calendar sd = Calendar.getInstance();
			sd.setTime(endDate);      
			fillCount = ld.get(Calendar.YEAR) * 12 + ld.get(Calendar.MONTH) - (sd.get(Calendar.YEAR) * 12 + sd.get(Calendar.MONTH))-1;   
			calendar.add(Calendar.MONTH, fillCount);//将当前天数减去空记录的月数
		}
		
		int nDays = countPerLoad - fillCount + 1;
		String endTime = sdfDate.format(endDate);
		String sKey=null;
		sKey=IBraceletplusSQLiteHelper.getRunningData(MainHistoryActivity.iBraceletplusHelper, "userid", "");
		IBraceletplusSQLiteHelper.getBindedDevices(MainHistoryActivity.iBraceletplusHelper).getAllItems().entrySet().iterator();
		String sDevMac = "";
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(MainHistoryActivity.iBraceletplusHelper);
		if(bleDeviceItem.getBleDeviceAddress() != null)
		{
			sDevMac = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
		}
		
		for (int i = 0; i < nDays; i++) {
        	String addDate = DateUtil.toDateYYYYMM(startDate);
            // Every month is queried from day 01 to day 31 of its "yyyy-MM" string.
            BloodPressureItem BloodPressureItem = IBraceletplusSQLiteHelper.getHealthDataBloodPressureHistoryInfosByDay(MainHistoryActivity.iBraceletplusHelper, 4,sKey, sDevMac, addDate+"-01 00:00:00", addDate+"-31 23:59:59");
            int count = BloodPressureItem.valueMax;
			int countmin=BloodPressureItem.valueMin;
			int shrinkvalueMax=BloodPressureItem.shrinkvalueMax;
			int shrinkvalueMin=BloodPressureItem.shrinkvalueMin;
            if(count>maxdaypoint){
            	 maxdaypoint=count;
            }
            StepsInfo info = new StepsInfo(addDate, count,countmin,shrinkvalueMax,shrinkvalueMin);
            if(this.items.size() == 0){
            	info.isCur = true;
            }
            this.items.add(0, info);
            
            startDate = DateUtil.dateAddMonth(startDate, -1);
		}
		mAdapter.notifyDataSetChanged();
		if (this.bFirstLoad) {
			this.mPosition = nDays-1;
			this.bFirstLoad = false;
			listView.setSelection(this.mPosition);
		} else {
			this.mPosition += nDays;
			listView.setSelection(this.mPosition);
		}
		return nDays;
	}
	/**
	 * One bar: count and countmin hold valueMax and valueMin, the shrink fields hold
	 * shrinkvalueMax and shrinkvalueMin, and 0 means no readings. The date field is "yyyy-MM-dd",
	 * a week number or "yyyy-MM", depending on the mode.
	 */
	class StepsInfo {
		public String date;
		public int count = 0;
		public int countmin=0;
		public int shrinkvalueMax=0;
		public int shrinkvalueMin=0;
		/**
		 * isCur marks the newest entry of the first batch; isShow false hides a week bar; index
		 * counts days merged into a week.
		 */
		public boolean isCur;
		public boolean isShow;
		public int index;

		public StepsInfo(String date, int count,int countMin,int shrinkvalueMaxs,int shrinkvalueMins) {
			this.date = date;
			this.count = count;
			this.countmin=countMin;
			this.shrinkvalueMax=shrinkvalueMaxs;
			this.shrinkvalueMin=shrinkvalueMins;
			this.isCur = false;
			this.isShow = true;
			this.index = 0;
		}
	}

	@Override
	public void onClick(View v){
	}
	/**
	 * 数据适配器
	 */
	class DataAdapter extends ArrayAdapter<StepsInfo> {
		private Context context;
		 LayoutInflater mInflater;
		 int mResource;
		 List<StepsInfo> mItems;
		private int mCountPerPage;
		private int mMargin;
		private int mGoal;
		private int fixGoal = 30000;

		public DataAdapter(Context _context, int _resource, List<StepsInfo> _items,
				int goal, int countPerPage, int margin) {
			super(_context, _resource, _items);
			mInflater = LayoutInflater.from(_context);
			this.mResource = _resource;
			this.mItems = _items;
			this.mCountPerPage = countPerPage;
			this.mMargin = margin;
			this.mGoal = goal;
			this.context = _context;
		}
		/**
		 * Adds 20 above the largest reading: 120 becomes a scale of 140.
		 */
		public void setGoal(int goal) {
			this.mGoal = goal+20;
		}
		public void setCountPerPage(int countPerPage) {
			this.mCountPerPage = countPerPage;
		}
		public void setMargin(int margin) {
			this.mMargin = margin;
		}
		@Override
		public long getItemId(int position) {
			StepsInfo item = getItem(position);
			return item.hashCode();
		}
		@Override
		public int getViewTypeCount() {
			return this.mCountPerPage;
		}
		@Override
		public int getItemViewType(int position) {
			return position % 3;
		}
		@Override
		public boolean hasStableIds() {
			// Ids come from the entry's hashCode, so each entry object keeps its id while entries
			// are prepended.
			return true;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(mResource, parent, false);
			} else {
			}
			int posLen = mItems.size();

			ImageView progressBg = (ImageView)convertView.findViewById(R.id.ivProgressBg);
			LinearLayout progress = (LinearLayout)convertView.findViewById(R.id.ivProgress);
			TextView dateText = (TextView)convertView.findViewById(R.id.tvDate);
			LinearLayout.LayoutParams layParams = (LinearLayout.LayoutParams)progressBg.getLayoutParams();
			int heightPerStep = parent.getHeight();
			// Width 700 with 7 per page and margin 25 gives a 100-pixel slot and a 50-pixel
			// background bar.
			layParams.width = (parent.getWidth()/getViewTypeCount() - mMargin*2);
			layParams.leftMargin = mMargin;
			layParams.rightMargin = mMargin;
			progressBg.setLayoutParams(layParams);
			
			layParams = (LinearLayout.LayoutParams)dateText.getLayoutParams();
			layParams.width = parent.getWidth()/getViewTypeCount();
			dateText.setLayoutParams(layParams);
			
			int count = mItems.get(position).count;
			int countmin = mItems.get(position).countmin;
			int shrinkvalueMax = mItems.get(position).shrinkvalueMax;
			int shrinkvalueMin = mItems.get(position).shrinkvalueMin;
			switch (typedata) {
			case 0:
				String date = mItems.get(position).date;
				// checktime is true when today comes before the entry's date, so future days get a
				// faded label and no bar.
				if(checktime(getCurTime("yyyy-MM-dd"),date,"yyyy-MM-dd")){
					dateText.setTextColor(getResources().getColor(R.color.white50));
					progressBg.setVisibility(View.INVISIBLE);					
				}else{
					dateText.setTextColor(getResources().getColor(R.color.white));
					progressBg.setVisibility(View.VISIBLE);
				}

				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				ParsePosition pos = new ParsePosition(0);
				Date strtodate = null;
				try {
					strtodate = formatter.parse(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				formatter = new SimpleDateFormat("EEE");
				// Shows the short weekday name, or the raw string if parsing failed.
				String dateString = (strtodate==null?date:formatter.format(strtodate.getTime()));
				dateText.setText(dateString);
				dateText.setPadding(0, 0, 0, 0);
				dateText.setGravity(Gravity.CENTER);
				dateText.setVisibility(View.VISIBLE);
				if (mItems.get(position).isCur) {
					progress.setBackgroundResource(R.drawable.heart_item_selected_img);
				}else{
					progress.setBackgroundResource(R.drawable.heart_item_selected_img);
				}
				break;
			case 1:
				int indexCount = mItems.get(position).index;
				String indexDate = mItems.get(position).date;
				// Weeks marked by loadWeekData as after the current week get a faded label and no
				// background bar.
				if(mItems.get(position).isShow == false){
					dateText.setTextColor(getResources().getColor(R.color.white50));
					progressBg.setVisibility(View.GONE);
				}else{
					dateText.setTextColor(getResources().getColor(R.color.white));
					progressBg.setVisibility(View.VISIBLE);
				}

				dateText.setText(indexDate+getResources().getString(R.string.history_week));
				dateText.setPadding(0, 0, 0, 0);
				dateText.setGravity(Gravity.CENTER);
				dateText.setVisibility(View.VISIBLE);
				
				if (mItems.get(position).isCur) {
					progress.setBackgroundResource(R.drawable.heart_item_selected_img);
				}else{
					progress.setBackgroundResource(R.drawable.heart_item_selected_img);
				}
				break;
			case 2:
				String monthdate = mItems.get(position).date;
				// Future months get a faded label and no background bar; the label is the short
				// month name.
				if(checktime(getCurTime("yyyy-MM"),monthdate,"yyyy-MM")){
					dateText.setTextColor(getResources().getColor(R.color.white50));
					progressBg.setVisibility(View.INVISIBLE);
				}else{
					dateText.setTextColor(getResources().getColor(R.color.white));
					progressBg.setVisibility(View.VISIBLE);
				}

				SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM");
				ParsePosition pos1 = new ParsePosition(0);
				Date strtodate1 = null;
				try {
					strtodate1 = formatter1.parse(monthdate);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				formatter1 = new SimpleDateFormat("MMM");
				dateText.setText(formatter1.format(strtodate1));
				dateText.setPadding(0, 0, 0, 0);
				dateText.setGravity(Gravity.CENTER);
				dateText.setVisibility(View.VISIBLE);

				if (mItems.get(position).isCur) {
					progress.setBackgroundResource(R.drawable.heart_item_selected_img);
				}else{
					progress.setBackgroundResource(R.drawable.heart_item_selected_img);
				}
				break;
			}
		
			int dataPerHeight = mGoal;
			BloodPressureHistoryItemView bloodPressureView = (BloodPressureHistoryItemView)convertView.findViewById(R.id.bloodpressureView);
			LinearLayout.LayoutParams bloodPressureViewLayParams = (LinearLayout.LayoutParams)bloodPressureView.getLayoutParams();
			
			
			// Multiplies before dividing so integer division keeps precision: height 300 with
			// count 70 and scale 140 gives 150; values above the scale are capped at the full
			// height.
			int goalHeight = heightPerStep*count/dataPerHeight;
			if(goalHeight>heightPerStep)
				goalHeight = heightPerStep;
			
			int goalHeightmin = goalHeight - heightPerStep*countmin/dataPerHeight;
			
			bloodPressureViewLayParams.height = goalHeight;
			bloodPressureViewLayParams.width = MainHistoryActivity.viewHightMin;
			bloodPressureViewLayParams.leftMargin = mMargin;
			bloodPressureViewLayParams.rightMargin = mMargin;
			 bloodPressureView.setLineHeight(dataPerHeight,count,countmin,shrinkvalueMax,shrinkvalueMin);
			 bloodPressureView.setLayoutParams(bloodPressureViewLayParams);
			return convertView;
		}
	}
	/**
	 * Returns true only when date1 is strictly before date2 in pattern da; equal or later gives
	 * false. If parsing fails, that calendar keeps the current time.
	 */
	private boolean checktime(String date1, String date2,String da) {
		DateFormat df = new SimpleDateFormat(da);
        Calendar c1 = Calendar.getInstance();  
        Calendar c2 = Calendar.getInstance();  
        try {  
         c1.setTime(df.parse(date1));  
         c2.setTime(df.parse(date2));  
        } catch (java.text.ParseException e) {  
         System.err.println("格式不正确");  
        }  
        int result = c1.compareTo(c2); 
        if (result == 0) { 
        	return false;
        }else if (result < 0) {
        	return true;
        }else {  
         System.out.println("c1大于c2");
         return false;
        }  
	}
	/**
	 * 当前时间
	 * @param str 日期格式
	 * @return
	 */
	private String getCurTime(String str){
		// Adding 0 days keeps the current date, which is then formatted with the given pattern.
		Date sameWeekMonday=DateUtil.dateAddDay(new Date(), 0);
		SimpleDateFormat sdfDate = new SimpleDateFormat(str);
		String WeekMonday=sdfDate.format(sameWeekMonday);
		return WeekMonday;
	}
}
