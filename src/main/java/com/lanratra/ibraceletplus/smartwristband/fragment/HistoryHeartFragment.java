/*
 * Shows heart-rate history as a horizontally scrolling bar chart with day, week and month modes,
 * plus a minute-by-minute curve for the selected day. Loaders read per-day or per-month max, min
 * and average values through the SQLite helper for the bound user and device, and prepend them to
 * the shared items list so it stays ordered oldest to newest. The inner DataAdapter draws each
 * entry as a column with a min bar overlaid on a max bar. Scrolling to the left edge calls
 * setBarGraph to load an older page; stopping anywhere else snaps the list and calls
 * updatePosData, which fills the summary labels and the activity's shared fields and, in day mode,
 * starts ShowDetailedData on a worker thread. A mode switch must reset the list through
 * initListData before loading, because every loader derives its date range from items.size().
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
import com.lanratra.ibraceletplus.smartwristband.bean.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.smartwristband.bean.heartMaxMinItem;
import com.lanratra.ibraceletplus.smartwristband.main.MainHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband.widget.HeartCurveView;
import com.lanratra.ibraceletplus.smartwristband.widget.HeartItemMaxView;
import com.lanratra.ibraceletplus.smartwristband.widget.HeartItemMinView;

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

/**
 * The UI callbacks and the loaders share items, typedata, mPosition and bFirstLoad on the main
 * thread. Of these fields, the detail worker thread writes only healthDataarrayList, under the
 * fragment's lock, and it posts its result back through mhandle.
 */
public class HistoryHeartFragment extends Fragment {

    /**
     * Horizontal list of columns. The scroll listener installed in init drives paging and
     * selection.
     */
    private HListView listView;
    /**
     * Entries run oldest first and newest last. Loaders prepend, so every index shifts by the
     * returned count after a load. In each mode loading starts three periods ahead of now, so the
     * current day, week or month sits at items.size() - 4.
     */
    List<StepsInfo> items = null;

    /**
     * Minute-level curve for the selected day. It is visible only in day mode, and the touch
     * listener feeds it the finger's x position.
     */
    private HeartCurveView heart_layout;

    /**
     * Summary labels for the selected entry.
     */
    private TextView heart_avg, heart_max, heart_min;

    /**
     * current item position
     */
    protected int mPosition = 1;

    /**
     * True until the first page of a mode has loaded. initListData sets it back so the next load
     * selects the newest entry instead of shifting the old selection.
     */
    private boolean bFirstLoad = true;

    /**
     * display title
     */
    private TextView tvDate, tvDateboot;
    /**
     * Day/week/month switch. A change rebuilds the list for the new mode.
     */
    private RadioGroup radio_button;

    /**
     * base date
     */
    private Date baseDay;

    /**
     * first day of the base date's week
     */
    private Date firstDayOfBaseWeek;

    /**
     * adapter
     */
    private DataAdapter mAdapter = null;

    /**
     * the number of visible item per page
     */
    private int countPerPageByDay = 7;

    private int typedata = 0; // 0--day 1--week 2--month

    // margin
    private int marginByWeek = 25;
    /**
     * The radio handler passes marginByWeek in day mode, this value in week mode and marginByYear
     * in month mode. initListData always builds the adapter with marginByWeek.
     */
    private int marginByMonth = 25;
    private int marginByYear = 10;

    /**
     * Columns per screen that the radio handler gives the adapter for week mode. Month mode uses
     * 12; getView divides the list width by the adapter's count.
     */
    private int countPerPageByWeek = 7;
    private int countPerPageByMonth = 12;

    // load data count
    private int countPerLoad = 30;
    /**
     * Running largest maximum. Each loader raises it when a fetched max is higher, starting from
     * 5000.
     */
    private int maxdaypoint = 5000;
    private int maxweekpoint = 10000;
    private int maxmonthpoint = 10000;

    /**
     * Weeks spanned by one week-mode page. loadWeekData keeps one fewer, so an unclipped page adds
     * 29 weeks.
     */
    private int countWeekPerLoad = 30;

    // data position
    protected int dataPosition;

    /**
     * Index of the centre column, recomputed on every scroll event as firstVisibleItem +
     * visibleItemCount / 2.
     */
    private int listPosition = 0;

    /**
     * Either 3 or 4. It is 4 when more of the first visible column is on screen than scrolled off
     * the left edge; the idle handler uses it to pick the snap target.
     */
    private int listPos = 3;

    // stepGoal
    private Integer stepGoal;
    // mainHistoryActivity
    private MainHistoryActivity mainHistoryActivity;

    /**
     * Per-minute records of the most recently queried day. Each detail thread clears and replaces
     * it while holding the fragment's lock.
     */
    private ArrayList<HealthDataHistoryInfoItem> healthDataarrayList;

    /**
     * Date text of the first day added to an empty list in day mode, i.e. the newest loaded day.
     */
    protected String curDate;

    /**
     * Created lazily on the thread that first calls ShowDetailedData. That is always the main
     * thread here, so runnables posted to it may touch views.
     */
    private Handler mhandle;

    // date of the most recently requested detail curve
    private String detailDate;

    /**
     * typedata starts at 0, so the first load is in day mode. The order matters: setBarGraph needs
     * the views found by init and the adapter that initListData installs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mMainView = inflater
                .inflate(R.layout.heart_history, container, false);

        // updatePosData writes the summary strings and recordTime into this activity.
        mainHistoryActivity = (MainHistoryActivity) getActivity();

        init(mMainView);
        initListData();
        setBarGraph(true, false);

        return mMainView;
    }

    /**
     * Finds the views, wires the scroll, mode and touch listeners, and parses the base date that
     * the loaders use as their lower bound.
     */
    private void init(View view) {

        // base date is 2015-01-01
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        String dateString = "2015-01-01";
        // The loaders dereference baseDay and firstDayOfBaseWeek, so this fixed pattern and string
        // must parse.
        try {
            baseDay = formatter.parse(dateString);
            // Week mode measures its clipping from the start of the base date's week, so week
            // pages stop on a week boundary.
            firstDayOfBaseWeek = DateUtil.getFirstOFWeek(baseDay);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        tvDate = (TextView) view.findViewById(R.id.tvDate);
        tvDateboot = (TextView) view.findViewById(R.id.tvDateboot);

        heart_max = (TextView) view.findViewById(R.id.heart_max);
        heart_min = (TextView) view.findViewById(R.id.heart_min);
        heart_avg = (TextView) view.findViewById(R.id.heart_avg);

        listView = (HListView) view.findViewById(R.id.hListView);
        heart_layout = (HeartCurveView) view.findViewById(R.id.heart_layout);

        // Paging and snapping happen only when scrolling stops; onScroll just records where the
        // centre is.
        listView.setOnScrollListener(new AbsHListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // The leftmost column being reached means the oldest loaded entry is on
                    // screen, so a page older than it is requested.
                    if (listView.getFirstVisiblePosition() < 1) {
                        setBarGraph(true, false);
                    } else {
                        // Both cases select the fourth column from the left. Example: with first
                        // visible 10 and 8 visible, listPosition is 14. With listPos 4, entry 13
                        // is selected and the list starts at 10; with listPos 3, entry 14 is
                        // selected and the list starts at 11.
                        updatePosData(listPosition + (3 - listPos));
                        listView.setSelection(listPosition - listPos);
                    }
                }
            }

            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Scroll events can arrive before initListData has created the list.
                if (items == null) {
                    return;
                }
                listPosition = visibleItemCount / 2 + firstVisibleItem;

                // areaA is the visible width of the first column and areaB is the part scrolled
                // past the left edge. The larger one decides whether to snap back onto this column
                // or past it.
                int areaA = view.getChildAt(0).getRight() - 0;
                int areaB = 0 - view.getChildAt(0).getLeft();
                if (areaA > areaB) {
                    listPos = 4;
                } else {
                    listPos = 3;
                }
            }
        });

        radio_button = (RadioGroup) view.findViewById(R.id.radio_group_exercise_trend);
        final RadioButton exercise_trend_day = (RadioButton) view.findViewById(R.id.exercise_trend_day);
        final RadioButton exercise_trend_week = (RadioButton) view.findViewById(R.id.exercise_trend_week);
        final RadioButton exercise_trend_month = (RadioButton) view.findViewById(R.id.exercise_trend_month);

        radio_button.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                // Only the checked button turns white; the other two go gray.
                switch (i) {
                    case R.id.exercise_trend_day:
                        exercise_trend_day.setTextColor(getResources().getColor(R.color.white));
                        exercise_trend_week.setTextColor(getResources().getColor(R.color.main_gray_text));
                        exercise_trend_month.setTextColor(getResources().getColor(R.color.main_gray_text));
                        typedata = 0;

                        mAdapter.setCountPerPage(countPerPageByDay);
                        mAdapter.setMargin(marginByWeek);

                        break;
                    case R.id.exercise_trend_week:
                        exercise_trend_day.setTextColor(getResources().getColor(R.color.main_gray_text));
                        exercise_trend_week.setTextColor(getResources().getColor(R.color.white));
                        exercise_trend_month.setTextColor(getResources().getColor(R.color.main_gray_text));
                        typedata = 1;

                        mAdapter.setCountPerPage(countPerPageByWeek);
                        mAdapter.setMargin(marginByMonth);

                        break;
                    case R.id.exercise_trend_month:
                        exercise_trend_day.setTextColor(getResources().getColor(R.color.main_gray_text));
                        exercise_trend_week.setTextColor(getResources().getColor(R.color.main_gray_text));
                        exercise_trend_month.setTextColor(getResources().getColor(R.color.white));
                        typedata = 2;

                        mAdapter.setCountPerPage(countPerPageByMonth);
                        mAdapter.setMargin(marginByYear);

                        break;

                }
                // The reset must come before loading. The loaders compute their end date from
                // items.size(), so an empty list makes them start from now again.
                initListData();
                // bTab true makes setBarGraph select from the end of the freshly loaded list
                // rather than from the previous scroll position.
                setBarGraph(true, true);
                // Selects the entry three before the last, the current period, because the final
                // three entries lie in the future. setBarGraph has already done the same through
                // dataPosition - 3.
                updatePosData(items.size() - 1 - 3);

            }


        });

        heart_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                float i = event.getX();// 获取TOUCH点坐标
                // Down and move pass the x coordinate to the curve, and up passes -1. Other
                // actions such as cancel leave the last position set. The view is redrawn after
                // each event, and returning true keeps the later events of the gesture coming to
                // this listener.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        heart_layout.setTouchPos(i);
                    }
                    break;
                    case MotionEvent.ACTION_UP: {
                        heart_layout.setTouchPos(-1);
                    }
                    break;
                    case MotionEvent.ACTION_MOVE: {
                        heart_layout.setTouchPos(i);
                    }
                    break;
                    default:
                        break;
                }
                heart_layout.invalidate();
                return true;
            }
        });

    }

    /**
     * Discards all entries and installs a fresh adapter over a new list, so the next load starts
     * again from the newest period.
     */
    protected void initListData() {
        if (items != null)
            items.clear();
        mPosition = 1;
        bFirstLoad = true; // reset load flag
        // A new list object is used; the replaced adapter keeps its reference to the cleared one.
        items = new ArrayList<StepsInfo>();
        // Value the adapter scales bar heights against: a maximum equal to 230 fills the whole
        // column height.
        stepGoal = 230;
        // The adapter is always built with the day-mode page count and margin, whatever typedata
        // is.
        mAdapter = new DataAdapter(mainHistoryActivity, R.layout.heart_history_item, items, stepGoal, countPerPageByDay, marginByWeek);
        listView.setHeaderDividersEnabled(true);
        listView.setFooterDividersEnabled(true);

        listView.setAdapter(mAdapter);
    }

    /**
     * set data
     *
     * @param bLoad
     * @return loading count
     */
    private int setBarGraph(boolean bLoad, boolean bTab) {
        // count is how many entries the loader prepended. It converts the old last-visible index
        // into the index of the same entry after the prepend.
        int count = 0;
        switch (typedata) {
            case 0:
                if (bLoad) {
                    count = loadDayData();

                }
                break;
            case 1:
                if (bLoad) {
                    count = loadWeekData();
                }
                break;
            case 2:
                if (bLoad) {
                    count = loadMonthData();
                }

                break;
            default:
                break;
        }


        // Adding count afterwards follows the shift. For example, a last-visible index of 10 and
        // 30 new entries gives 40.
        dataPosition = listView.getLastVisiblePosition();
        // A tab switch, or a -1 result, falls through to the newest entry.
        if (bTab == true)// need tab scroll to end
            dataPosition = -1;
        if (dataPosition == -1) // last position
            dataPosition = items.size() - 1;
        else
            dataPosition = dataPosition + count;
        mAdapter.notifyDataSetChanged();
        // Scrolls so the chosen entry is the last of seven visible columns, and selects the one
        // three before it, in the middle. With 30 entries after a first day load, dataPosition is
        // 29, the list starts at 23, and entry 26 (today) is selected.
        listView.setSelection(dataPosition - 6);
        updatePosData(dataPosition - 3);
        return count;

    }

    protected void updatePosData(int pos) {
        // Out-of-range positions are ignored. This covers the negative indexes that dataPosition -
        // 3 and the snap arithmetic give on short lists.
        if (pos < items.size() && pos >= 0) {
            StepsInfo item = items.get(pos);
            // Published as strings on the activity in every mode.
            mainHistoryActivity.averageHearts = String.valueOf(item.countavg);
            mainHistoryActivity.maxHearts = String.valueOf(item.count);
            mainHistoryActivity.minHearts = String.valueOf(item.countmin);

            switch (typedata) {
                case 0:
                    // The last entry is three days after today, and each step left is one day
                    // earlier. pos = items.size() - 4 gives an offset of 0, i.e. today;
                    // items.size() - 10 gives -9 + 3 = -6, six days ago.
                    Date dt = DateUtil.dateAddDay(new Date(), 0
                            - (items.size() - pos - 1) + 3);
                    Date dtBegin = DateUtil.dateAddDay(new Date(), 0
                            - (items.size() - pos - 1)
                            - (countPerPageByDay - 1));

                    // The pattern comes from resources and is formatted in the default locale.
                    SimpleDateFormat formatter = new SimpleDateFormat(getResources().getString(R.string.time_format), Locale.getDefault());
                    String dateString = formatter.format(dt);
                    tvDate.setText(dateString);
                    tvDateboot.setText(dateString);

                    mainHistoryActivity.recordTime = formatter.format(dt);

                    // A zero average shows "--" for all three values, even when the max or min is
                    // nonzero.
                    if (item.countavg != 0) {
                        heart_avg.setText(item.countavg + getResources().getString(R.string.heart_history_unit));
                        heart_max.setText(item.count + getResources().getString(R.string.heart_history_unit));

                        heart_min.setText(item.countmin + getResources().getString(R.string.heart_history_unit));


                    } else {
                        heart_avg.setText("--" + getResources().getString(R.string.heart_history_unit));
                        heart_max.setText("--" + getResources().getString(R.string.heart_history_unit));

                        heart_min.setText("--" + getResources().getString(R.string.heart_history_unit));

                    }

                    // Only day mode shows and reloads the minute curve; week and month mode hide
                    // it.
                    heart_layout.setVisibility(View.VISIBLE);
                    ShowDetailedData(dt);

                    break;
                case 1:
                    // Same offsets as day mode in 7-day steps. pos = items.size() - 4 gives today,
                    // and each step left is a week earlier.
                    Date dt2 = DateUtil.dateAddDay(new Date(), 0
                            - (items.size() - pos - 1) * 7 + 3 * 7);

                    Date dtBegin2 = DateUtil.dateAddDay(new Date(), (0
                            - (items.size() - pos - 1) - (countPerPageByWeek - 1)) * 7);

                    // For week 1 the label year comes from DateUtil.getLastWeekday(dt2), and for
                    // week 50 and later from the first day of dt2's week. Every other week uses
                    // dt2's own year.
                    int yearweek = DateUtil.getYearWeek(dt2); // 获得当前周在一年中是第几周
                    int year = DateUtil.getYear(dt2);// 获得年

                    // 第一周
                    if (yearweek == 1)// 判断是否为跨年周
                    {
                        Date yearfirstdate = DateUtil.getLastWeekday(dt2);
                        year = DateUtil.getYear(yearfirstdate);// 获得年
                    }
                    // 最后一周
                    else if (yearweek >= 50) {
                        Date yearfirstdate = DateUtil.getFirstOFWeek(dt2);
                        year = DateUtil.getYear(yearfirstdate);// 获得年
                    }

                    if (item.countavg != 0) {
                        heart_avg.setText(item.countavg + getResources().getString(R.string.heart_history_unit));
                        heart_max.setText(item.count + getResources().getString(R.string.heart_history_unit));

                        heart_min.setText(item.countmin + getResources().getString(R.string.heart_history_unit));


                    } else {
                        heart_avg.setText("--" + getResources().getString(R.string.heart_history_unit));
                        heart_max.setText("--" + getResources().getString(R.string.heart_history_unit));

                        heart_min.setText("--" + getResources().getString(R.string.heart_history_unit));

                    }

                    heart_layout.setVisibility(View.GONE);

                    // The range label runs from the first day of dt2's week through six days
                    // later, both formatted with the week pattern.
                    Date firstday = DateUtil.getFirstOFWeek(dt2);

                    SimpleDateFormat formatterW = new SimpleDateFormat(getResources().getString(R.string.time_format_week), Locale.getDefault());
                    String dateStringW = formatterW.format(firstday);

                    Calendar calendarW = Calendar.getInstance();
                    calendarW.setTime(firstday);
                    calendarW.add(Calendar.DAY_OF_YEAR, 6);

                    String dateStringE = formatterW.format(calendarW.getTime());

                    tvDate.setText(dateStringW + "~" + dateStringE);
                    tvDateboot.setText(dateStringW + "~" + dateStringE);

                    // Stores the year, a resource string and the range together as recordTime.
                    mainHistoryActivity.recordTime = year+ getResources().getString(R.string.setting_user_info_birthday_tip2) + dateStringW + "~" + dateStringE;

                    break;

                case 2:
                    // One month per step. pos = items.size() - 4 gives the current month, and the
                    // last entry is three months ahead.
                    Date dt3 = DateUtil.dateAddMonth(new Date(), 0
                            - (items.size() - pos - 1) + 3);
                    Date dtBegin3 = DateUtil.dateAddMonth(new Date(), 0
                            - (items.size() - pos - 1)
                            - (countPerPageByMonth - 1));

                    SimpleDateFormat formatter3 = new SimpleDateFormat(getResources().getString(R.string.time_format_month), Locale.getDefault());
                    String dateString3 = formatter3.format(dt3);
                    tvDate.setText(dateString3);
                    tvDateboot.setText(dateString3);

                    mainHistoryActivity.recordTime = formatter3.format(dt3);

                    if (item.countavg != 0) {
                        heart_avg.setText(item.countavg + getResources().getString(R.string.heart_history_unit));
                        heart_max.setText(item.count + getResources().getString(R.string.heart_history_unit));

                        heart_min.setText(item.countmin + getResources().getString(R.string.heart_history_unit));
                    } else {
                        heart_avg.setText("--" + getResources().getString(R.string.heart_history_unit));
                        heart_max.setText("--" + getResources().getString(R.string.heart_history_unit));

                        heart_min.setText("--" + getResources().getString(R.string.heart_history_unit));

                    }

                    // Month mode hides the minute curve, as week mode does.
                    heart_layout.setVisibility(View.GONE);

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * One chart column. date holds "yyyy-MM-dd" in day mode, the week-of-year number as text in
     * week mode and "yyyy-MM" in month mode. count is the maximum, countmin the minimum and
     * countavg the average. isCur marks the newest entry of the first page; isShow is cleared in
     * week mode for weeks after the current one; index counts the days merged into a week's
     * average after its first.
     */
    class StepsInfo {

        public StepsInfo(String mdate, int mCount, int minCount, int avgCount) {
            date = mdate;
            count = mCount;
            countmin = minCount;
            countavg = avgCount;
            isCur = false;
            isShow = true;
            index = 0;
        }

        public boolean isCur;
        public boolean isShow;
        public String date;
        public int count;
        public int countmin;
        public int countavg;
        public int index;
    }

    /**
     * Draws each StepsInfo as a column: a date label plus a min bar overlaid on a max bar, both
     * scaled against mGoal.
     */
    class DataAdapter extends ArrayAdapter<StepsInfo> {

        LayoutInflater mInflater;
        int mResource;
        int mGoal;
        private int fixGoal = 30000;
        /**
         * The same list object as the fragment's items, so loader prepends appear here after
         * notifyDataSetChanged.
         */
        List<StepsInfo> mItems;
        /**
         * Columns per screen. It is also returned as the view type count.
         */
        private int mCountPerPage;
        private int mMargin;
        /**
         * Scale value from the constructor. getView copies it into mGoal in each mode branch.
         */
        private int mDayGoal;
        private Context context;

        public void setGoal(int goal) {

            mGoal = fixGoal;
        }

        public void setCountPerPage(int count) {
            mCountPerPage = count;
        }

        public void setMargin(int margin) {
            mMargin = margin;
        }

        public DataAdapter(Context context, int resource, List<StepsInfo> objects, int stepGoal, int mcountPerPage, int margin) {
            super(context, resource, objects);
            mInflater = LayoutInflater.from(context);
            mResource = resource;
            mItems = objects;
            mCountPerPage = mcountPerPage;
            mMargin = margin;
            mDayGoal = stepGoal;
            mGoal = stepGoal;
            this.context = context;
        }

        /**
         * StepsInfo does not override hashCode, so the id is the entry's identity hash. It stays
         * with the entry when older ones are prepended, which is what hasStableIds relies on.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getViewTypeCount() {
            // getItemViewType returns position % 3, i.e. 0 to 2, which fits this count as long as
            // the page count is at least 3.
            return mCountPerPage;
        }

        @Override
        public int getItemViewType(int position) {
            return position % 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int count = mItems.size();
            int maxcount = 0;
            int mincount = 0;
            // Views are recycled. Each mode branch sets the label colour, text and background
            // visibility again, so values left over from another entry are overwritten.
            if (convertView == null) {
                convertView = mInflater.inflate(mResource, parent, false);
            }

            ImageView ivProgressBg = (ImageView) convertView
                    .findViewById(R.id.ivProgressBg);
            LinearLayout ivProgress = (LinearLayout) convertView
                    .findViewById(R.id.ivProgress);
            TextView tvDate = (TextView) convertView.findViewById(R.id.tvDate);

            // for width
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ivProgressBg
                    .getLayoutParams();
            // Full list height; the bar heights are fractions of it.
            int h = parent.getHeight();
            // Column width is the list width divided by the column count. With 700 px, 7 columns
            // and margin 25, each column is 100 px wide and the bar background 50 px; the date
            // label gets the full 100.
            lp.width = (parent.getWidth() / getViewTypeCount() - mMargin * 2);
            lp.leftMargin = mMargin;
            lp.rightMargin = mMargin;

            ivProgressBg.setLayoutParams(lp);

            LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) tvDate
                    .getLayoutParams();
            lp1.width = parent.getWidth() / getViewTypeCount();
            tvDate.setLayoutParams(lp1);

            maxcount = mItems.get(position).count;
            mincount = mItems.get(position).countmin;
            switch (typedata) {
                case 0:
                    mGoal = mDayGoal;

                    String dt1 = mItems.get(position).date;
                    // checktime is true only when the first time is earlier, so a day after today
                    // is dimmed and its background hidden.
                    if (checktime(getCurTime("yyyy-MM-dd"), dt1, "yyyy-MM-dd")) {
                        tvDate.setTextColor(getResources().getColor(R.color.white50));
                        ivProgressBg.setVisibility(View.INVISIBLE);
                    } else {
                        tvDate.setTextColor(getResources().getColor(R.color.white));
                        ivProgressBg.setVisibility(View.VISIBLE);
                    }
                    // Turns the "yyyy-MM-dd" text into a short weekday name in the default locale.
                    // If parsing fails, the raw date text is shown instead.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    ParsePosition pos = new ParsePosition(0);
                    Date strtodate = null;
                    try {
                        strtodate = sdf.parse(dt1);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE");
                    if (strtodate != null)
                        dt1 = dateFormat.format(strtodate.getTime());
                    tvDate.setText(dt1);
                    tvDate.setPadding(0, 0, 0, 0);
                    tvDate.setGravity(Gravity.CENTER);
                    tvDate.setVisibility(View.VISIBLE);

                    if (mItems.get(position).isCur) {
                        ivProgress
                                .setBackgroundResource(R.drawable.heart_item_selected_img);
                    } else {
                        ivProgress
                                .setBackgroundResource(R.drawable.heart_item_selected_img);

                    }
                    break;
                case 1:

                    int index = mItems.get(position).index;
                    mGoal = mDayGoal;
                    String dt = mItems.get(position).date;
                    // Weeks flagged not to show are dimmed, and their background is removed from
                    // layout (GONE), whereas day and month mode keep its space (INVISIBLE).
                    if (!mItems.get(position).isShow) {
                        tvDate.setTextColor(getResources().getColor(R.color.white50));
                        ivProgressBg.setVisibility(View.GONE);
                    } else {
                        tvDate.setTextColor(getResources().getColor(R.color.white));
                        ivProgressBg.setVisibility(View.VISIBLE);
                    }

                    // The label is the week number followed by a resource suffix.
                    tvDate.setText(dt + getResources().getString(R.string.history_week));
                    tvDate.setPadding(0, 0, 0, 0);
                    tvDate.setGravity(Gravity.CENTER);
                    tvDate.setVisibility(View.VISIBLE);

                    if (mItems.get(position).isCur) {
                        ivProgress
                                .setBackgroundResource(R.drawable.heart_item_selected_img);
                    } else {
                        ivProgress
                                .setBackgroundResource(R.drawable.heart_item_selected_img);

                    }
                    break;
                case 2:

                    mGoal = mDayGoal;
                    String dt3 = mItems.get(position).date;
                    // Compared at month precision, so only months after the current one are
                    // dimmed.
                    if (checktime(getCurTime("yyyy-MM"), dt3, "yyyy-MM")) {
                        tvDate.setTextColor(getResources().getColor(R.color.white50));
                        ivProgressBg.setVisibility(View.INVISIBLE);
                    } else {
                        tvDate.setTextColor(getResources().getColor(R.color.white));
                        ivProgressBg.setVisibility(View.VISIBLE);
                    }
                    // Turns the "yyyy-MM" text into a short month name.
                    SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM");
                    ParsePosition pos3 = new ParsePosition(0);
                    Date date3 = null;
                    try {
                        date3 = sdf3.parse(dt3);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    SimpleDateFormat dateFormat3 = new SimpleDateFormat("MMM");
                    dt3 = dateFormat3.format(date3);

                    tvDate.setText(dt3);
                    tvDate.setPadding(0, 0, 0, 0);
                    tvDate.setGravity(Gravity.CENTER);
                    tvDate.setVisibility(View.VISIBLE);

                    if (mItems.get(position).isCur) {
                        ivProgress
                                .setBackgroundResource(R.drawable.heart_item_selected_img);
                    } else {
                        ivProgress
                                .setBackgroundResource(R.drawable.heart_item_selected_img);

                    }
                    break;
                default:
                    break;
            }

            HeartItemMaxView tvMax = (HeartItemMaxView) convertView
                    .findViewById(R.id.MaxProgress);
            HeartItemMinView tvMin = (HeartItemMinView) convertView
                    .findViewById(R.id.MinProgress);

            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) tvMax
                    .getLayoutParams();

            // Max
            int tempHeight = h * maxcount / mGoal;
            if (tempHeight > h) {
                lp2.height = h;
            } else {
                lp2.height = tempHeight;
            }
            // Min
            int tempminHeight = h * mincount / mGoal;

            if (tempminHeight != lp2.height && (lp2.height - tempminHeight) < 20)
                tempminHeight = lp2.height - 20;

            lp2.width = MainHistoryActivity.viewHightMin;
            lp2.leftMargin = mMargin;
            lp2.rightMargin = mMargin;
            // The max view's line covers the span between the two tops, for example 240 - 160 = 80
            // px.
            tvMax.setLineHeight(lp2.height - tempminHeight);

            tvMax.setLayoutParams(lp2);

            LinearLayout.LayoutParams tvMinlp2 = (LinearLayout.LayoutParams) tvMin
                    .getLayoutParams();
            tvMinlp2.height = tempminHeight;

            // A negative top margin equal to its own height makes the min view overlap the space
            // before it instead of adding to the column.
            tvMinlp2.topMargin = -tvMinlp2.height;

            tvMin.setLayoutParams(tvMinlp2);
            // Both bars are hidden only when max and min are both zero.
            if (maxcount == 0 && mincount == 0) {
                tvMax.setVisibility(View.GONE);
                tvMin.setVisibility(View.GONE);
            } else {
                tvMax.setVisibility(View.VISIBLE);
                tvMin.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }

    /**
     * 显示一天详细数据
     *
     * @param dt
     */
    private void ShowDetailedData(Date dt) {
        // Created on first use from the calling main thread, so the posted result runs there.
        if (mhandle == null) {
            mhandle = new Handler();
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        final String dateString = formatter.format(dt);
        // Marks the latest request. A result whose date no longer matches is dropped, so the curve
        // shows the newest selection even when threads finish out of order.
        detailDate = dateString;

        // Whole-day range in "yyyy-MM-dd HH:mm" text.
        final String start_time = dateString + " 00:00";
        final String end_time = dateString + " 23:59";
        // Each call queries on a new thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                final ArrayList<String> xRawDatas = new ArrayList<String>();
                final ArrayList<Double> yStepList = new ArrayList<Double>();
                // One slot per minute of the day. Minutes without a record stay at 0, and every x
                // label is "0".
                for (int i = 0; i < 1440; i++) {
                    xRawDatas.add("0");
                    yStepList.add((double) 0);
                }
                // Records are selected by the bound user id and the device address with its colons
                // removed, the same as in the loaders.
                String dbBindedUserAcc = IBraceletplusSQLiteHelper
                        .getRunningData(
                                MainHistoryActivity.iBraceletplusHelper,
                                "userid", "");
                BleDeviceItem bindedDevice = IBraceletplusSQLiteHelper
                        .getBleDeviceInfo(MainHistoryActivity.iBraceletplusHelper);

                String dbBindedDevAddress = "";
                if (bindedDevice.getBleDeviceAddress() != null)
                    dbBindedDevAddress = bindedDevice.getBleDeviceAddress()
                            .replaceAll(":", "");

                // The lock keeps overlapping detail threads from clearing and replacing
                // healthDataarrayList at the same time.
                synchronized (HistoryHeartFragment.this) {
                    if (healthDataarrayList != null)
                        healthDataarrayList.clear();

                    healthDataarrayList = IBraceletplusSQLiteHelper
                            .getHealthDataHistoryInfosByDate(
                                    MainHistoryActivity.iBraceletplusHelper, 1, dbBindedUserAcc,
                                    dbBindedDevAddress, start_time, end_time);

                    // addDate is split at the space, and hour * 60 + minute gives the slot, e.g.
                    // "08:30" gives 510. A later record for the same minute overwrites an earlier
                    // one, and any seconds are ignored.
                    for (int j = 0; j < healthDataarrayList.size(); j++) {
                        HealthDataHistoryInfoItem hdhii = healthDataarrayList.get(j);
                        if (hdhii != null) {
                            String xdt = hdhii.addDate;
                            String timeInfo = xdt.split(" ")[1];
                            float yi = hdhii.value;
                            int di = Integer.parseInt(timeInfo.split(":")[0]) * 60
                                    + Integer.parseInt(timeInfo.split(":")[1]);
                            yStepList.set(di, (double) yi);
                        }
                    }
                }

                // The view may only be touched back on the main thread.
                mhandle.post(new Runnable() {

                    @Override
                    public void run() {
                        if (!dateString.equals(detailDate))
                            return;
                        heart_layout.ShowX(true);
                        heart_layout.setMstyle(HeartCurveView.Linestyle.Curve);
                        heart_layout.setData(yStepList, xRawDatas, 240, 60);
                    }
                });
            }
        }).start();

    }

    private int loadDayData() {
        // The page end is the day before the oldest loaded entry, or three days after today when
        // the list is empty. After a first page of 30 entries it is today + 3 - 30.
        Date dtEnd = DateUtil.dateAddDay(new Date(), (0 - items.size()) + 3);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        ParsePosition pos2 = new ParsePosition(0);
        String dateString2 = formatter.format(dtEnd);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(dtEnd);
        // The page would start 30 days before its end.
        calendar2.add(Calendar.DAY_OF_YEAR, 0 - countPerLoad);
        Date dtBegin = calendar2.getTime();

        int commonmiss = 0;
        // If that start is before the base date, commonmiss (whole days between them, minus 1)
        // days are dropped. A start 10 days early gives commonmiss 9 and a 21-day page. The
        // millisecond difference is truncated, so the time of day carried from new Date() counts.
        if (baseDay.getTime() > dtBegin.getTime()) // revise load count
        {
            commonmiss = (int) ((baseDay.getTime() - dtBegin.getTime()) / (24 * 3600 * 1000)) - 1;
            Calendar calendar3 = Calendar.getInstance();
            calendar3.setTime(dtBegin);
            calendar3.add(Calendar.DAY_OF_YEAR, commonmiss);
        }

        int commonCount = countPerLoad - commonmiss;
        dateString2 = formatter.format(dtBegin);

        String dbBindedUserAcc = IBraceletplusSQLiteHelper.getRunningData(
                MainHistoryActivity.iBraceletplusHelper, "userid", "");
        BleDeviceItem bindedDevice = IBraceletplusSQLiteHelper.getBleDeviceInfo(MainHistoryActivity.iBraceletplusHelper);

        String dbBindedDevAddress = "";
        if (bindedDevice.getBleDeviceAddress() != null)
            dbBindedDevAddress = bindedDevice.getBleDeviceAddress().replaceAll(":", "");
        // Walks backward from dtEnd, prepending each day so the list stays oldest first.
        for (int i = 0; i < commonCount; i++) {
            Date dt2 = dtEnd;

            String dd2 = DateUtil.toDateYYYYMMDD(dt2);

            // One query per day returns that day's max, min and average for data type 1.
            heartMaxMinItem hMaxMinItem = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDay(MainHistoryActivity.iBraceletplusHelper, 1, dbBindedUserAcc, dbBindedDevAddress, dd2 + " 00:00:00", dd2 + " 23:59:59");
            int pointscount_max = hMaxMinItem.max;
            int pointscount_min = hMaxMinItem.min;
            int pointscount_avg = hMaxMinItem.average;

            if (pointscount_max > maxdaypoint)
                maxdaypoint = pointscount_max;

            StepsInfo step = new StepsInfo(dd2, pointscount_max,
                    pointscount_min, pointscount_avg);

            // The first day put into an empty list is the newest one, dtEnd. It is marked isCur
            // and recorded as curDate.
            if (items.size() == 0) {
                curDate = dd2;
                step.isCur = true;

            }
            items.add(0, step);

            dtEnd = DateUtil.dateAddDay(dtEnd, -1);
        }
        mAdapter.notifyDataSetChanged();
        // The first page selects its last entry; later pages shift the old selection by the number
        // of entries added.
        if (bFirstLoad) // by default, select the latest item
        {
            mPosition = commonCount - 1;
            bFirstLoad = false;
            listView.setSelection(mPosition);
        } else {
            mPosition = mPosition + commonCount;
            listView.setSelection(mPosition);
        }

        return commonCount;
    }

    private int loadWeekData() {

        // The end is seven days per loaded entry before today, plus three weeks ahead, and is then
        // moved to the last day of its week. Iteration therefore starts on a week boundary.
        Date dtEnd = DateUtil.dateAddDay(new Date(), (0 - items.size() * 7)
                + 3 * 7);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        ParsePosition pos2 = new ParsePosition(0);
        // 日期转周最后一天
        String weekLast = SysUtils.convertWeekLastDayByDate(dtEnd, formatter);
        dtEnd = formatter.parse(weekLast, pos2);
        int weekOfYear = 0;

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(dtEnd);
        // The page would start 30 weeks before its end.
        calendar2.add(Calendar.DAY_OF_YEAR, 0 - 7 * countWeekPerLoad);
        Date dtBegin = calendar2.getTime();

        int commonweek = 0;
        int commonmiss = 0;

        // The clip is triggered against baseDay but measured from the first day of the base week.
        // commonweek = 30 - commonmiss / 7 - 1: no clip gives 29 weeks, and a commonmiss of 69
        // gives 30 - 9 - 1 = 20.
        if (baseDay.getTime() > dtBegin.getTime()) // revise load count
        {
            commonmiss = (int) ((firstDayOfBaseWeek.getTime() - dtBegin.getTime()) / (24 * 3600 * 1000)) - 1;
            Calendar calendar3 = Calendar.getInstance();
            calendar3.setTime(dtBegin);
            calendar3.add(Calendar.DAY_OF_YEAR, commonmiss);
        }
        commonweek = countWeekPerLoad - commonmiss / 7 - 1;
        // 日期转周第一天
        String firestDay = SysUtils.convertWeekFirstDayByDate(dtBegin, formatter);
        weekOfYear = SysUtils.convertWeekOfYearByDate(firestDay);
        String dbBindedUserAcc = IBraceletplusSQLiteHelper.getRunningData(MainHistoryActivity.iBraceletplusHelper, "userid", "");
        IBraceletplusSQLiteHelper.getBindedDevices(MainHistoryActivity.iBraceletplusHelper).getAllItems().entrySet().iterator();

        BleDeviceItem bindedDevice = IBraceletplusSQLiteHelper.getBleDeviceInfo(MainHistoryActivity.iBraceletplusHelper);
        String dbBindedDevAddress = "";

        if (bindedDevice.getBleDeviceAddress() != null)
            dbBindedDevAddress = bindedDevice.getBleDeviceAddress().replaceAll(":", "");

        List<StepsInfo> weekitems = new ArrayList<StepsInfo>();
        // Days to walk: seven per week on the page.
        int count = commonweek * 7;
        // The current week's Sunday, used to flag later weeks as not shown.
        String curdateStringW = SysUtils.getCurWeekSunday(new Date(), formatter);

        // Walks the days backward and groups them into weeks by week-of-year number.
        for (int i = 0; i < count; i++) {
            Date dt2 = dtEnd;

            String dd2 = DateUtil.toDateYYYYMMDD(dt2);

            heartMaxMinItem hMaxMinItem = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDay
                    (MainHistoryActivity.iBraceletplusHelper, 1, dbBindedUserAcc, dbBindedDevAddress, dd2 + " 00:00:00", dd2 + " 23:59:59");

            int pointscount_max = hMaxMinItem.max;
            int pointscount_min = hMaxMinItem.min;
            int pointscount_avg = hMaxMinItem.average;

            if (pointscount_max > maxdaypoint)
                maxdaypoint = pointscount_max;

            StepsInfo step = new StepsInfo("" + DateUtil.getYearWeek(dt2), pointscount_max, pointscount_min, pointscount_avg);
            boolean bfinded = false;
            int mi = 0;
            // Linear search for an entry that already has this week number.
            for (mi = 0; mi < weekitems.size(); mi++) {
                if (weekitems.get(mi).date.equalsIgnoreCase("" + DateUtil.getYearWeek(dt2))) {

                    bfinded = true;
                    break;
                }
            }
            if (!bfinded) {
                // A new week gets isShow false when its last day falls after the current week's
                // Sunday. It is prepended so weekitems stays oldest first.
                step.isShow = checktime(curdateStringW, SysUtils.convertWeekLastDayByDate(dt2, formatter), "yyyy-MM-dd") ? false : true;
                weekitems.add(0, step);
            } else {

                // Merge rules: a day with any zero value is skipped; a week whose stored values
                // include a zero takes this day's values outright; otherwise the maxima are maxed,
                // the minima minimised and the average updated as a running mean.
                if (pointscount_max == 0 || pointscount_min == 0 || pointscount_avg == 0)
                {

                } else if (weekitems.get(mi).count == 0 || weekitems.get(mi).countmin == 0 || weekitems.get(mi).countavg == 0) {
                    weekitems.get(mi).count = pointscount_max;

                    weekitems.get(mi).countmin = pointscount_min;

                    weekitems.get(mi).countavg = pointscount_avg;
                } else {
                    if (weekitems.get(mi).count < pointscount_max) {
                        weekitems.get(mi).count = pointscount_max;
                    }

                    if (weekitems.get(mi).countmin > pointscount_min) {
                        weekitems.get(mi).countmin = pointscount_min;
                    }
                    
                    // The mean of the days so far: index counts the days merged after the first.
                    weekitems.get(mi).index++;
                    // Example: a stored average of 70 with index 0 and a new day of 80 gives index
                    // 1 and (70 * 1 + 80) / 2 = 75. A further 90 gives (75 * 2 + 90) / 3 = 80. The
                    // integer division truncates.
                    weekitems.get(mi).countavg = (weekitems.get(mi).countavg * weekitems.get(mi).index + pointscount_avg) / (weekitems.get(mi).index + 1);
                }

            }
            dtEnd = DateUtil.dateAddDay(dtEnd, -1);
        }

        // Only the first page marks its newest week as isCur.
        if (items.size() == 0) {
            if (weekitems.size() > 0)
                weekitems.get(weekitems.size() - 1).isCur = true;
        }

        // The whole page is prepended at once, keeping its oldest-first order.
        items.addAll(0, weekitems);
        mAdapter.notifyDataSetChanged();
        if (bFirstLoad) // by default, select the latest item
        {
            mPosition = commonweek - 1;
            bFirstLoad = false;
            listView.setSelection(mPosition);
        } else {
            mPosition = mPosition + commonweek;
            listView.setSelection(mPosition);
        }

        return commonweek;

    }

    private int loadMonthData() {
        // Later loads run only once the list holds at least countPerLoad entries. A first page
        // shortened by the base date leaves fewer, so later calls return 0 and add nothing.
        if (bFirstLoad || items.size() >= countPerLoad) {

        } else
            return 0;
        // The end is one month per loaded entry before now, plus three months ahead.
        Date dtEnd = DateUtil.dateAddMonth(
                DateUtil.dateAddMonth(new Date(), (0 - items.size())), 3);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
        ParsePosition pos2 = new ParsePosition(0);
        String dateString2 = formatter.format(dtEnd);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(dtEnd);
        calendar2.add(Calendar.MONTH, 0 - countPerLoad);
        Date dtBegin = calendar2.getTime();

        int commonmiss = 0;
        // commonmiss is the months between dtBegin's month and the base month, minus 1. A start 5
        // months before the base month gives 4, so 27 months are loaded.
        if (baseDay.getTime() > dtBegin.getTime()) // revise load count
        {
            Calendar calendar3 = Calendar.getInstance();
            calendar3.setTime(baseDay);
            int yearBaseDayEnd = calendar3.get(Calendar.YEAR);
            int monthBaseDayEnd = calendar3.get(Calendar.MONTH) + 1;

            Calendar calendar4 = Calendar.getInstance();
            calendar4.setTime(dtBegin);
            int yearEnd = calendar4.get(Calendar.YEAR);
            int monthEnd = calendar4.get(Calendar.MONTH) + 1;

            commonmiss = 12 * yearBaseDayEnd + monthBaseDayEnd
                    - (12 * yearEnd + monthEnd) - 1;
            calendar3.setTime(dtBegin);
            calendar3.add(Calendar.MONTH, commonmiss);
        }

        // Without clipping this is 31 months, one more than countPerLoad.
        int commonCount = countPerLoad - commonmiss + 1;
        dateString2 = formatter.format(dtBegin);

        String dbBindedUserAcc = IBraceletplusSQLiteHelper.getRunningData(
                MainHistoryActivity.iBraceletplusHelper, "userid", "");
        IBraceletplusSQLiteHelper
                .getBindedDevices(MainHistoryActivity.iBraceletplusHelper).getAllItems().entrySet().iterator();
        BleDeviceItem bindedDevice = IBraceletplusSQLiteHelper
                .getBleDeviceInfo(MainHistoryActivity.iBraceletplusHelper);

        String dbBindedDevAddress = "";
        if (bindedDevice.getBleDeviceAddress() != null)
            dbBindedDevAddress = bindedDevice.getBleDeviceAddress()
                    .replaceAll(":", "");
        for (int i = 0; i < commonCount; i++) {
            Date dt2 = dtEnd;

            String dd2 = DateUtil.toDateYYYYMM(dt2);

            // The range runs from "-01" to "-31" of the month text, the same bounds for every
            // month.
            heartMaxMinItem hMaxMinItem = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDay(MainHistoryActivity.iBraceletplusHelper, 1, dbBindedUserAcc, dbBindedDevAddress, dd2 + "-01 00:00:00", dd2 + "-31 23:59:59");

            int pointscount_max = hMaxMinItem.max;
            int pointscount_min = hMaxMinItem.min;
            int pointscount_avg = hMaxMinItem.average;


            if (pointscount_max > maxdaypoint)
                maxdaypoint = pointscount_max;

            StepsInfo step = new StepsInfo(dd2, pointscount_max,
                    pointscount_min, pointscount_avg);

            // The first month put into an empty list, the newest one, is marked isCur.
            if (items.size() == 0) {
                step.isCur = true;
            }

            items.add(0, step);
            dtEnd = DateUtil.dateAddMonth(dtEnd, -1);
        }
        mAdapter.notifyDataSetChanged();
        if (bFirstLoad) // by default, select the latest item
        {
            mPosition = commonCount - 1;
            bFirstLoad = false;
            listView.setSelection(mPosition);
        } else {
            mPosition = mPosition + commonCount;
            listView.setSelection(mPosition);
        }

        return commonCount;
    }

    /**
     * Returns true only when time1 is strictly earlier than time2, both parsed with pattern
     * substr; equal or later gives false. If a string fails to parse, its Calendar keeps the
     * current moment from getInstance.
     */
    private boolean checktime(String time1, String time2, String substr) {
        Date date1 = null;
        Date date2 = null;
        DateFormat df = new SimpleDateFormat(substr);
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        try {
            //将字符串形式的时间转化为Date类型的时间
            date1 = df.parse(time1);
            c1.setTime(date1);

            date2 = df.parse(time2);
            c2.setTime(date2);
        } catch (ParseException e) {
            System.err.println("格式不正确");
        }

        //Calendar.compareTo()方法
        int result = c1.compareTo(c2);
        if (result == 0)
            return false;
        else if (result < 0)
            return true;
        else
            System.out.println("c1大于c2");
        return false;
    }

    /**
     * The current moment formatted with the given pattern; adding 0 days leaves the date as it is.
     */
    private String getCurTime(String substr) {
        Date dt = DateUtil.dateAddDay(new Date(), (0));
        SimpleDateFormat sdf = new SimpleDateFormat(substr);
        String curTime = sdf.format(dt);
        return curTime;
    }

}
