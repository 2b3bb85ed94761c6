/*
 * Shows the daily history of one device sport mode as a horizontal bar chart of calories per day,
 * with a vertical list below it of the days whose calories are nonzero. onCreate reads the
 * "sport_mode" extra and sets the title, then calls initview, initListData and setBarGraph in that
 * order. setBarGraph calls loadDayData, which reads a window of days from the SQLite helper,
 * prepends a StepsInfo per day to items for the chart, and appends nonzero-calorie days to
 * itemsBootm for the list. When the chart stops scrolling, updatePosData refreshes the date and
 * calorie labels and the selected-day values that the share button sends. Both adapters hold the
 * activity's own lists, so new data shows after notifyDataSetChanged.
 */
package com.lanratra.ibraceletplus.smartwristband.newui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.DeviceSportHistoryItem;
import com.lanratra.ibraceletplus.smartwristband.main.AppDataShareActivity;
import com.lanratra.ibraceletplus.smartwristband.main.MainHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband.util.DateUtil;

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

public class DeviceSportHistoryActivity extends BleFragmentActivity{
    /**
     * Every check in this class compares this with 0. A nonzero value makes setBarGraph skip
     * loading, updatePosData skip the date label, and DataAdapter skip the date text and the goal
     * reset.
     */
    private int typedata = 0;
    private HListView listView;
    private TextView tvDate;
    private TextView tvCalorie;
    protected String curDate;
    protected int dataPosition;
    protected int mPosition = 1;
    /**
     * Chart data, oldest day first and newest last, because loadDayData inserts each day at index
     * 0 while it walks backwards in time.
     */
    private List<StepsInfo> items = null;
    /**
     * Days with nonzero calories for the list below the chart, kept in the order loadDayData finds
     * them: newest first, with each later load adding older days at the end.
     */
    private ArrayList<StepsInfo> itemsBootm = null;
    private boolean bFirstLoad = true;
    private DecimalFormat countFmt;
    private Date baseDay;
    private Integer stepGoal;
    private DataAdapter mAdapter = null;
    /**
     * Number of bars across the chart width. DataAdapter divides the parent width by it, and it is
     * also the adapter's view type count.
     */
    private int countPerPageByDay = 7;
    /**
     * Number of days each loadDayData call asks for before it is clipped at baseDay.
     */
    private int countPerLoad = 60;
    private int marginByWeek = 25;
    /**
     * loadDayData raises this to the largest daily calorie value it sees above 5000.
     */
    private int maxdaypoint = 5000;
    private ListView root_listview;
    /**
     * Index of the bar in the middle of the visible range, as computed in onScroll.
     */
    private int listPosition = 0;
    /**
     * 4 when the first visible bar shows more of itself than is hidden, otherwise 3. The idle
     * handler uses it to snap the chart to a whole bar.
     */
    private int listPos = 3;
    private int sport_mode;
    private MoreSportItemAdapter moreSportItemAdapter;
    /**
     * Values of the selected bar, set by updatePosData. DeviceSportcal goes into the share intent.
     */
    private int DeviceSportSteps = 0;
    private int DeviceSportTime = 0;
    private int DeviceSportType = 0;
    private int DeviceSportcal = 0;
    private TextView history_title;
    /**
     * One day's totals. totaltime holds a number string: updatePosData parses it as an int and the
     * list parses it as a long, so a string that is not numeric throws NumberFormatException.
     */
    class StepsInfo {
        public String date;
        public String totaltime;
        public int step;
        public int distance;
        public int cal;
        public boolean isCur;
        public boolean isShow;

        /**
         * isCur starts false and loadDayData sets it only on the first day added to an empty list,
         * which is the newest day.
         */
        public StepsInfo(String date, int cal, int step, int distance, String totaltime) {
            this.date = date;
            this.cal = cal;
            this.step = step;
            this.distance = distance;
            this.totaltime = totaltime;
            this.isCur = false;
            this.isShow = true;
        }
    }
    /**
     * Static, so the last selected date label outlives the instance. It is the "date" extra of the
     * share intent and holds this default until updatePosData first runs.
     */
    public static String recordTime = "2016-12-19";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.device_sport_history_activity);
        // Sends the selected day's label and calories to the share screen, with type 3.
        findViewById(R.id.share_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceSportHistoryActivity.this, AppDataShareActivity.class);
                intent.putExtra("date", recordTime);
                intent.putExtra("calorie", String.valueOf(DeviceSportcal));
                intent.putExtra("type", 3);
                DeviceSportHistoryActivity.this.startActivity(intent);
            }
        });
        countFmt = new DecimalFormat(",##0");
        bStopService=false;
        findViewById(R.id.llMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceSportHistoryActivity.this.finish();
            }
        });
        // getExtras() must not be null here, or this throws. A missing key gives 0, which hits the
        // default branch and leaves the layout's title unchanged, as does any other code not
        // listed below.
        sport_mode = this.getIntent().getExtras().getInt("sport_mode");
        history_title = (TextView)findViewById(R.id.history_title);
        switch (sport_mode) {
            case 8:
                history_title.setText(getResources().getString(R.string.device_sport_mode_running));
                break;
            case 1024:
                history_title.setText(getResources().getString(R.string.device_sport_mode_bicycle));
                break;
            case 9:
                history_title.setText(getResources().getString(R.string.device_sport_mode_swimming));
                break;
            case 10:
                history_title.setText(getResources().getString(R.string.device_sport_mode_pingpong));
                break;
            case 11:
                history_title.setText(getResources().getString(R.string.device_sport_mode_badminton));
                break;
            default:
                break;
        }
        // initview must come first because initListData sets the adapter on listView. setBarGraph
        // needs both adapters that initListData creates.
        initview();
        initListData();
        setBarGraph(true, false);
    }

    private void initview() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Earliest day that loadDayData will ask for. Windows that reach past it are clipped.
            baseDay = formatter.parse("2015-01-01");
            DateUtil.getFirstOFWeek(baseDay);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        listView = (HListView) this.findViewById(R.id.hListView);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvCalorie = (TextView) findViewById(R.id.tvCalorie);
        listView.setOnScrollListener(new AbsHListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {
                switch (scrollState) {
                    // At rest, a first visible position below 1 means the chart is at its oldest
                    // end, so setBarGraph loads older days. Otherwise the chart snaps to whole
                    // bars. Example: first visible 10, visible count 7 gives listPosition 13. With
                    // listPos 3 it selects 10 and shows 13, and with listPos 4 it selects 9 and
                    // shows 12, so the shown bar is always the fourth of the seven on screen.
                    case AbsHListView.OnScrollListener.SCROLL_STATE_IDLE:
                        if(listView.getFirstVisiblePosition()<1){
                            setBarGraph(true, false);
                        }else{
                            updatePosData(listPosition+(3-listPos));
                            listView.setSelection(listPosition-listPos);
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (items == null)
                    return;
                // Middle of the visible range, e.g. first 10 with 7 visible gives 13.
                listPosition = firstVisibleItem + (visibleItemCount / 2);
                // The first child's right edge is its visible width and minus its left edge is the
                // part scrolled off. Comparing them decides whether snapping should keep that
                // child, which gives listPos 4, or drop it, which gives listPos 3.
                if (view.getChildAt(0).getRight() - 0 > 0 - view.getChildAt(0).getLeft()) {
                    listPos = 4;
                } else {
                    listPos = 3;
                }
            }
        });
    }
    /**
     * Rebuilds the chart and list from empty. Fresh lists are created and handed to new adapters,
     * so both adapters and loadDayData share the same list objects from here on.
     */
    protected void initListData() {
        if(items!=null){
            items.clear();
        }
        mPosition = 1;
        bFirstLoad = true;
        this.items = new ArrayList<StepsInfo>();
        this.itemsBootm = new ArrayList<StepsInfo>();
        // The goal comes from the running-data table, defaulting to 10000, and is then converted
        // by calcCalorie because the bars measure calories. DataAdapter divides by this goal, so
        // it must not come out as zero.
        stepGoal = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "goal_step", String.valueOf(10000)));
        stepGoal=BleFragmentActivity.calcCalorie(stepGoal);
        mAdapter = new DataAdapter(this, R.layout.step_item, items, stepGoal, countPerPageByDay, marginByWeek);
        listView.setHeaderDividersEnabled(true);
        listView.setFooterDividersEnabled(true);
        listView.setAdapter(mAdapter);
        root_listview = (ListView) findViewById(R.id.root_listview);
        moreSportItemAdapter = new MoreSportItemAdapter(this, itemsBootm);
        root_listview.setAdapter(moreSportItemAdapter);
    }
    /**
     * Returns how many days were prepended. Shifting the last visible index by that count keeps
     * the same day in view after older days are inserted in front. When the list reports -1 or
     * isUpdateWeek is set, the chart jumps to the newest end instead. Example: first call, 60 days
     * loaded, nothing laid out yet, so dataPosition 59, selection 53 (the last seven bars) and
     * label index 56 (the fourth of those seven).
     */
    private int setBarGraph(boolean isNeedScroll, boolean isUpdateWeek) {
        // 加载新数据
        int offset = 0;
        if (0 == typedata && isNeedScroll) {
            offset = loadDayData();

        }
        dataPosition = listView.getLastVisiblePosition();
        if (isUpdateWeek) {
            dataPosition = -1;
        }
        if (dataPosition == -1) {
            dataPosition = items.size() - 1;
        } else {
            dataPosition = dataPosition + offset;
        }

        mAdapter.notifyDataSetChanged();
        moreSportItemAdapter.notifyDataSetChanged();
        listView.setSelection(dataPosition-6);
        updatePosData(dataPosition-3);
        return offset;
    }
    /**
     * Indexes outside items are ignored, which covers an empty list. The label date rebuilds the
     * item's date from its index: the newest item, at size-1, is today+3, so index p is
     * today+3-(size-1-p). Example: size 60, p 56 gives today.
     */
    protected void updatePosData(int listViewPosition) {
        if (listViewPosition >= items.size() || listViewPosition < 0) {
            return;
        }

        StepsInfo item = items.get(listViewPosition);
        DecimalFormat formatter = new DecimalFormat(",##0");
        formatter.applyPattern(",##0");
        tvCalorie.setText(formatter.format(item.cal) + getResources().getString(R.string.calorie_unit));
        DeviceSportSteps = item.step;
        // totaltime is treated as seconds and converted to whole minutes, e.g. "125" gives 2.
        DeviceSportTime = Integer.parseInt(item.totaltime)/60;
        DeviceSportType = sport_mode;
        DeviceSportcal = item.cal;
        formatter.applyPattern(",##0");
        if (typedata == 0) {
            Date date = DateUtil.dateAddDay(new Date(), 0 - (items.size() - listViewPosition - 1) + 3);
            Date nweDate = DateUtil.dateAddDay(new Date(), 0 - (items.size() - listViewPosition - 1) - (countPerPageByDay - 1));
            SimpleDateFormat fmt =  new SimpleDateFormat(getResources().getString(R.string.time_format), Locale.getDefault());

            tvDate.setText(fmt.format(date));
            recordTime = tvDate.getText().toString();
        }
    }
    /**
     * The window ends at today+3-size, which is today+3 on the first call and the day before the
     * oldest loaded day on later calls, and it begins countPerLoad days earlier. If the begin date
     * falls before baseDay, the day count shrinks by the gap. Example: begin 10 days before
     * baseDay gives dis 9 and 51 days. averageRefresh can reach zero or less, and then no days are
     * added.
     */
    private int loadDayData() {
        // back load old data
        int firstOffset = -items.size();
        Date date = DateUtil.dateAddDay(new Date(), firstOffset+3);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        ParsePosition pos = new ParsePosition(0);
        String endDate = formatter.format(date);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, 0 - countPerLoad);
        Date date2 = cal.getTime();
        int dis = 0;
        if (baseDay.getTime() > date2.getTime()) {
            dis = (int) ((baseDay.getTime() - date2.getTime()) / (24 * 3600 * 1000)) - 1;
            cal.add(Calendar.DATE, dis);
        }
        int averageRefresh = countPerLoad - dis;
        String beginDate = formatter.format(date2);
        String userID = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
        BleDeviceItem bledeviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        String remoteAddress = bledeviceInfo.getBleDeviceAddress() != null ? bledeviceInfo.getBleDeviceAddress() : "";
        HashMap<String,DeviceSportHistoryItem> hashMap = IBraceletplusSQLiteHelper.getDeviceSportHistory(iBraceletplusHelper, userID, remoteAddress,
                sport_mode ,beginDate, endDate).getAlHistoryItem();
        // Walks back one day per step from the window end. Days with no record get zero entries so
        // that the chart has one bar per calendar day. The lookup works only if the helper's keys
        // use the same string format as toDateYYYYMMDD.
        for (int i = 0; i < averageRefresh; i++) {

            String strDate = DateUtil.toDateYYYYMMDD(date);
            if (!hashMap.containsKey(strDate)) {
                StepsInfo info = new StepsInfo(strDate, 0, 0, 0, "0");
                if (items.size() == 0) {
                    curDate = strDate;
                    info.isCur = true;
                }
                items.add(0, info);
            } else {
                int calorie = hashMap.get(strDate).getCalorie();
                int steps = hashMap.get(strDate).getStep();
                int distance = hashMap.get(strDate).getDistance();
                String totaltime = hashMap.get(strDate).getTotalTime();
                // maxdaypoint only ever grows.
                if (calorie > maxdaypoint) {
                    maxdaypoint = calorie;
                }

                StepsInfo info = new StepsInfo(strDate, calorie, steps, distance, totaltime);
                if (items.size() == 0) {
                    curDate = strDate;
                    info.isCur = true;
                }
                items.add(0, info);
                // Only days with nonzero calories are listed below the chart.
                if(info.cal!=0) {
                    itemsBootm.add(info);
                }
            }
            date = DateUtil.dateAddDay(date, -1);
        }


        mAdapter.notifyDataSetChanged();
        moreSportItemAdapter.notifyDataSetChanged();
        // mPosition tracks the same day across loads. On the first load it is the last index, and
        // on later loads it moves right by the number of days prepended.
        if (bFirstLoad) {
            mPosition = averageRefresh - 1;
            bFirstLoad = false;
            listView.setSelection(mPosition);
        } else {
            mPosition += averageRefresh;
            listView.setSelection(mPosition);
        }
        return averageRefresh;
    }

    /**
     * Draws one calorie bar and weekday label per day, with each bar's height scaled against the
     * daily goal.
     */
    class DataAdapter extends ArrayAdapter<StepsInfo> {
        LayoutInflater mInflater;
        List<StepsInfo> mItems;
        int mResource;
        private int mGoal;
        private int mDayGoal;
        private int mCountPerPage;
        private int mMargin;
        /**
         * setGoal uses this value.
         */
        private int fixGoal = 30000;

        public DataAdapter(Context context, int resource, List<StepsInfo> objects, int mDayGoal, int mCountPerPage, int margin) {
            super(context, resource, objects);
            this.mInflater = LayoutInflater.from(context);
            this.mResource = resource;
            this.mItems = objects;
            this.mCountPerPage = mCountPerPage;
            this.mMargin = margin;
            this.mDayGoal = mDayGoal;
            this.mGoal = mDayGoal;
        }

        public void setGoal(int goal) {
            this.mGoal = fixGoal;
        }

        public void setCountPerPage(int countPerPage) {
            this.mCountPerPage = countPerPage;
        }

        public void setMargin(int margin) {
            this.mMargin = margin;
        }

        /**
         * Ids come from the StepsInfo object's hashCode, which is why hasStableIds can report true
         * while days are prepended.
         */
        public long getItemId(int position) {
            StepsInfo item = getItem(position);
            return item.hashCode();
        }

        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getViewTypeCount() {
            return mCountPerPage;
        }

        @Override
        public int getItemViewType(int position) {
            // Gives 0 to 2, which stays inside the count returned by getViewTypeCount.
            return position % 3;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View view = null;
            if (convertView == null) {
                view = mInflater.inflate(mResource, parent, false);

            } else {
                view = convertView;
            }
            int totalCount = mItems.size();

            ImageView imageView = (ImageView) view.findViewById(R.id.ivProgressBg);
            ImageView imageView2 = (ImageView) view.findViewById(R.id.ivProgress);
            TextView textView = (TextView) view.findViewById(R.id.tvDate);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            int h = parent.getHeight();
            int w = parent.getWidth();
            // Each bar takes 1/mCountPerPage of the parent width. The background image loses both
            // margins and the label uses the full slot. Example: width 700, 7 per page and margin
            // 25 give a label 100 wide and a background 50 wide.
            params.width = (w / getViewTypeCount() - mMargin * 2);
            params.leftMargin = mMargin;
            params.rightMargin = mMargin;
            imageView.setLayoutParams(params);
            LinearLayout.LayoutParams par1 = (LinearLayout.LayoutParams) textView.getLayoutParams();
            par1.width = w / getViewTypeCount();
            textView.setLayoutParams(par1);
            int currentValue = mItems.get(position).cal;
            if (typedata == 0) {
                mGoal = mDayGoal;
                String mdate = mItems.get(position).date;
                // checktime is true only when today is earlier than the item's date, so the
                // background is hidden for the future days the chart shows up to today+3.
                if (checktime(getCurTime("yyyy-MM-dd"), mdate, "yyyy-MM-dd")) {
                    textView.setTextColor(getResources().getColor(R.color.white));
                    imageView.setVisibility(View.INVISIBLE);
                } else {
                    textView.setTextColor(getResources().getColor(R.color.white));
                    imageView.setVisibility(View.VISIBLE);
                }
                SimpleDateFormat histError = new SimpleDateFormat("yyyy-MM-dd");
                ParsePosition errPos = new ParsePosition(0);
                Date errDate = null;
                try {
                    errDate = histError.parse(mdate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                SimpleDateFormat weekFmt = new SimpleDateFormat("EEE");
                // Shows the weekday abbreviation in the default locale, or the raw date string if
                // parsing failed.
                String tposition = errDate != null ? weekFmt.format(Long.valueOf(errDate.getTime())) : mdate;
                textView.setText(tposition);
                textView.setPadding(0, 0, 0, 0);
                textView.setGravity(Gravity.CENTER);
                textView.setVisibility(View.VISIBLE);

                // Only the newest loaded day gets the selected bar image.
                if (mItems.get(position).isCur) {
                    imageView2.setImageResource(R.drawable.step_item_selected_img);
                } else {
                    imageView2.setImageResource(R.drawable.step_item_unselected_img);
                }
            }

            // The usable bar height is the parent height minus MainHistoryActivity.paddingTop.
            h = h - MainHistoryActivity.paddingTop;
            LinearLayout.LayoutParams par0 = (LinearLayout.LayoutParams) imageView2.getLayoutParams();
            // Capping at the goal keeps a full bar at most h high and keeps currentValue*h within
            // the int range. Example: goal 400, h 300 and 100 calories give a height of 75.
            if (currentValue >= mGoal) {
                currentValue = mGoal;
            }
            par0.height = currentValue * h / mGoal;
            if (par0.height > h) {
                par0.height = h;
            } else {
                // A nonzero bar shorter than viewHightMin is raised to it so small days stay
                // visible. A zero day stays at height 0.
                if (par0.height < MainHistoryActivity.viewHightMin && par0.height > 0) {

                    par0.height = MainHistoryActivity.viewHightMin;
                }
            }
            par0.width = MainHistoryActivity.viewHightMin;
            par0.leftMargin = mMargin;
            par0.rightMargin = mMargin;

            imageView2.setLayoutParams(par0);
            return view;
        }

    }
    /**
     * Returns true only when time1 is strictly before time2. Equal or later gives false. If a
     * string fails to parse, its Calendar keeps the current time.
     */
    private boolean checktime(String time1, String time2, String format) {

        DateFormat df = new SimpleDateFormat(format);
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        try {
            c1.setTime(df.parse(time1));
            c2.setTime(df.parse(time2));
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
     * Today's date in the given pattern, as compared against each bar's date.
     */
    private String getCurTime(String formatString) {
        Date date = DateUtil.dateAddDay(new Date(), 0);
        SimpleDateFormat formatter = new SimpleDateFormat(formatString);
        String time = formatter.format(date);
        return time;
    }

    /**
     * Rows of the list under the chart, one per nonzero-calorie day from itemsBootm, with the
     * position used as the row id.
     */
    public class MoreSportItemAdapter extends BaseAdapter{

        private Context cx;
        private List<StepsInfo> arrayList;
        public MoreSportItemAdapter(Context cx, List<StepsInfo> arrayList){
            this.cx = cx;
            this.arrayList = arrayList;
        }
        @Override
        public int getCount(){
            return arrayList.size();
        }
        @Override
        public Object getItem(int position){
            return arrayList.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder saves repeated findViewById calls on recycled rows.
            MoreSportItemAdapter.ViewHolder holder;
            if(convertView == null) {
                convertView = LayoutInflater.from(cx).inflate(R.layout.moresport_history_the_day_item, null);
                holder = new ViewHolder();
                holder.sport_mode_image = (ImageView)convertView.findViewById(R.id.sport_mode_image);
                holder.trajectory_image = (ImageView)convertView.findViewById(R.id.trajectory_image);
                holder.sport_mode_text = (TextView)convertView.findViewById(R.id.sport_mode_text);
                holder.total_time_text = (TextView)convertView.findViewById(R.id.total_time_text);
                holder.total_distance_text = (TextView)convertView.findViewById(R.id.total_distance_text);
                holder.total_step_text = (TextView)convertView.findViewById(R.id.total_step_text);
                holder.consumption_cal_text = (TextView)convertView.findViewById(R.id.consumption_cal_text);
                holder.addtime_text = (TextView)convertView.findViewById(R.id.addtime_text);
                convertView.setTag(holder);
            } else {
                holder = (MoreSportItemAdapter.ViewHolder)convertView.getTag();
            }
            // These are reset on every bind because recycled rows keep the visibility a previous
            // bind gave them.
            holder.trajectory_image.setVisibility(View.INVISIBLE);
            holder.addtime_text.setVisibility(View.VISIBLE);
            StepsInfo sportmodeitem = arrayList.get(position);
            holder.addtime_text.setText(sportmodeitem.date);
            String totaltime = sportmodeitem.totaltime;
            // totaltime must parse as a long. DateUtil.getTime formats it after the localized
            // prefix.
            holder.total_time_text.setText(getResources().getString(R.string.moresport_history_the_day_time)+ DateUtil.getTime(Long.valueOf(totaltime)));
            holder.total_time_text.setVisibility(View.VISIBLE);
            int cal = sportmodeitem.cal;
            holder.consumption_cal_text.setText(countFmt.format(cal) + getResources().getString(R.string.calorie_unit));
            int step = sportmodeitem.step;
            int distance = sportmodeitem.distance;
            // sport_mode is fixed for the activity, so every row takes the same branch and rows
            // look alike, even in branches that leave some visibilities untouched. Codes 8, 1024,
            // 9, 10 and 11 match the titles set in onCreate.
            switch (sport_mode) {
                case 8:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_gpsrun_list));
                    holder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_running));
                    holder.total_distance_text.setText(getResources().getString(R.string.distance)+":"+distance);
                    holder.total_step_text.setText(getResources().getString(R.string.moresport_history_the_day_step)+step);
                    holder.total_time_text.setVisibility(View.GONE);
                    holder.total_step_text.setVisibility(View.VISIBLE);
                    holder.total_distance_text.setVisibility(View.VISIBLE);
                    break;
                case 1024:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_gpszxc_list));
                    holder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_bicycle));
                    holder.total_time_text.setVisibility(View.VISIBLE);
                    holder.total_step_text.setVisibility(View.GONE);
                    holder.total_distance_text.setVisibility(View.GONE);
                    break;
                case 9:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_otswim_list));
                    holder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_swimming));
                    holder.total_time_text.setVisibility(View.VISIBLE);
                    holder.total_step_text.setVisibility(View.GONE);
                    holder.total_distance_text.setVisibility(View.GONE);
                    break;
                case 1:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.drawable.moresport_jumping_rope2));
                    holder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_jumping_rope));
                    holder.total_distance_text.setVisibility(View.GONE);
                    holder.total_step_text.setText(getResources().getString(R.string.moresport_history_the_day_numberOf)+step);
                    break;
                case 2:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.drawable.moresportz_jumping_jack2));
                    holder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_jumping_jack));
                    holder.total_distance_text.setVisibility(View.GONE);
                    holder.total_step_text.setText(getResources().getString(R.string.moresport_history_the_day_numberOf)+step);
                    break;
                case 3:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.drawable.moresport_situp2));
                    holder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_sit_up));
                    holder.total_distance_text.setVisibility(View.GONE);
                    holder.total_step_text.setText(getResources().getString(R.string.moresport_history_the_day_numberOf)+step);
                    break;
                case 4:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.drawable.moresport_treadmill2));
                    holder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_treadmill));
                    holder.total_distance_text.setVisibility(View.VISIBLE);
                    holder.total_distance_text.setText(getResources().getString(R.string.distance)+":"+distance);
                    holder.total_step_text.setText(getResources().getString(R.string.moresport_history_the_day_step)+step);
                    break;
                case 5:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.drawable.moresport_swimming));
                    holder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_swimming));
                    holder.total_distance_text.setText(getResources().getString(R.string.distance)+":"+distance);
                    holder.total_step_text.setText(getResources().getString(R.string.moresport_history_the_day_step)+step);
                    break;
                case 6:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.drawable.moresport_running));
                    holder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_running));
                    holder.trajectory_image.setVisibility(View.VISIBLE);
                    holder.total_distance_text.setText(getResources().getString(R.string.distance)+":"+distance);
                    holder.total_step_text.setText(getResources().getString(R.string.moresport_history_the_day_step)+step);
                    break;
                case 7:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.drawable.moresport_bicycle));
                    holder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_bicycle));
                    holder.trajectory_image.setVisibility(View.VISIBLE);
                    holder.total_distance_text.setText(getResources().getString(R.string.distance)+":"+distance);
                    holder.total_step_text.setText(getResources().getString(R.string.moresport_history_the_day_step)+step);
                    break;
                case 10:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_otpp_list));
                    holder.sport_mode_text.setText(getResources().getString(R.string.device_sport_mode_pingpong));
                    holder.total_time_text.setVisibility(View.VISIBLE);
                    holder.total_step_text.setVisibility(View.GONE);
                    holder.total_distance_text.setVisibility(View.GONE);
                    break;
                case 11:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_otwq_list));
                    holder.sport_mode_text.setText(getResources().getString(R.string.device_sport_mode_badminton));
                    holder.total_time_text.setVisibility(View.VISIBLE);
                    holder.total_step_text.setVisibility(View.GONE);
                    holder.total_distance_text.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            return convertView;
        }

        /**
         * Caches a row's child views, stored as the row's tag.
         */
        public class ViewHolder{
            public ImageView sport_mode_image;
            public ImageView trajectory_image;
            public TextView sport_mode_text;
            public TextView total_time_text;
            public TextView total_distance_text;
            public TextView total_step_text;
            public TextView consumption_cal_text;
            public TextView addtime_text;
        }
    }

}
