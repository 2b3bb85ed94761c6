/*
 * Shows every sport session recorded on one day, using the date passed in the "sport_day" extra,
 * for the current user and the stored band. onCreate reads the distance unit and the user's weight
 * from stored running data. getlistdata then queries that day's sessions by device MAC and user id
 * and installs the inner adapter. The adapter formats each row's time, distance, steps and
 * calories according to its numeric sport mode, and tapping a row opens a detail history screen
 * chosen by the same mode code. The adapter reads the activity's fields distanceUnit,
 * distanceUnitString, countFmt, distanceFmt and weight.
 */
package com.lanratra.ibraceletplus.smartwristband.newui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.MoreSportItem;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.RunningHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.SportsHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband.util.ScreenShot;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 功能模块:某一天的所有运动数据
 */
public class MoreSportHistorTheDayActivity extends BleFragmentActivity {
    private TextView history_title;
    private ListView root_listview;
    private String theday;
    private ArrayList<MoreSportItem> arrayList;
    private MoreSportItemAdapter moreSportItemAdapter;
    /**
     * Stored unit code: 0 selects kilometres and 1 selects miles, both for the label set in
     * onCreate and for the conversion in getView.
     */
    private int distanceUnit;
    /**
     * Unit suffix appended to distance text; it stays empty when the stored unit is neither 0 nor
     * 1.
     */
    String distanceUnitString="";
    /**
     * Groups thousands and keeps no decimals, so 1234.6 calories is shown as "1,235".
     */
    private DecimalFormat countFmt;
    /**
     * Keeps two decimals with grouping, so 5230 metres in kilometres is shown as "5.23".
     */
    private DecimalFormat distanceFmt;

    /**当前用户体重*/
    private Float weight;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.moresporthistorytheday);
        findViewById(R.id.share_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               ScreenShot.share(MoreSportHistorTheDayActivity.this,"");
            }
        });
        countFmt = new DecimalFormat(",##0");
        bStopService = false;
        distanceFmt = new DecimalFormat(",##0.00");
        // The stored value is text; Integer.valueOf throws if it is not an integer, and a missing
        // entry falls back to "0", i.e. kilometres.
        distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
        if(distanceUnit==0){
            distanceUnitString=getResources().getString(R.string.distance_unit_km);
        }else if(distanceUnit==1){
            distanceUnitString=getResources().getString(R.string.distance_unit_mile);
        }
        findViewById(R.id.llMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu area acts as a back button and simply closes this screen.
                finish();
            }
        });

        history_title = (TextView) findViewById(R.id.history_title);
        root_listview = (ListView) findViewById(R.id.root_listview);
        // The launching intent must carry extras with "sport_day"; the same string becomes the
        // title, the date key for the query and the "running_time" passed on to detail screens.
        theday = this.getIntent().getExtras().getString("sport_day");
        history_title.setText(theday);
        // The list is filled before weight is read below; rows are only bound once the list is
        // laid out after onCreate returns, by which time weight is set.
        getlistdata();
        weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "60"));
    }

    /**
     * 根据日期获取某一天的所有运动数据
     */
    private void getlistdata() {
        // With no stored user id the query is made with an empty string.
        String userid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
        BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        String deviceMac = "";
        // The MAC stays empty when the stored device has no address; the returned item itself is
        // dereferenced without a check.
        if (item.getBleDeviceAddress() != null) {
            deviceMac = item.getBleDeviceAddress();
        }
        // Runs only from onCreate, so the list reflects the database at the moment the screen
        // opened.
        arrayList = IBraceletplusSQLiteHelper.getRunningHistoryAllByDate(null, deviceMac, userid, theday);
        // The adapter and the click listener share this same list, so a click position indexes the
        // row that was drawn.
        moreSportItemAdapter = new MoreSportItemAdapter(this, arrayList);
        root_listview.setAdapter(moreSportItemAdapter);
        root_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The mode is stored as text; a non-numeric value makes parseInt throw inside the
                // click.
                int sportMode = Integer.parseInt(arrayList.get(position).getSportMode());
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                switch (sportMode) {

                    // Counted exercises and treadmill (modes 1 to 4) open the sports history with
                    // the mode as "running_type" and the day as "running_time".
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        bundle.putInt("running_type", sportMode);
                        bundle.putString("running_time", theday);
                        intent.setClass(MoreSportHistorTheDayActivity.this, SportsHistoryActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    // Device-recorded modes 8 to 11 and 1024 open the device history with only
                    // "sport_mode"; no date is forwarded.
                    case 1024:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        intent.setClass(MoreSportHistorTheDayActivity.this, DeviceSportHistoryActivity.class);
                        bundle.putInt("sport_mode", sportMode);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    // GPS modes 6, 7, 12 and 13 open the running history with the mode and day,
                    // matching the rows that show a trajectory icon.
                    case 6:
                    case 7:
                    case 12:
                    case 13:
                        intent.setClass(MoreSportHistorTheDayActivity.this, RunningHistoryActivity.class);
                        bundle.putInt("running_type", sportMode);
                        bundle.putString("running_time", theday);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    // Mode 5 and any unlisted code still get a row, but tapping it does nothing.
                    default:
                        break;
                }
            }
        });
    }


    /**
     * Binds each MoreSportItem to a recycled row view, using the enclosing activity's formatters,
     * unit and weight.
     */
    public class MoreSportItemAdapter extends BaseAdapter {

        private Context cx;
        private ArrayList<MoreSportItem> arrayList;

        public MoreSportItemAdapter(Context cx, ArrayList<MoreSportItem> arrayList) {
            this.cx = cx;
            this.arrayList = arrayList;
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int i) {
            return arrayList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are just positions, since the items carry no id used here.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A null view means no recycled row is available, so the layout is inflated and its
            // children are looked up once and cached in a ViewHolder.
            if (null == view) {
                view = LayoutInflater.from(cx).inflate(R.layout.moresport_history_the_day_item, null);
                holder = new ViewHolder();
                holder.sport_mode_image = (ImageView) view.findViewById(R.id.sport_mode_image);
                holder.trajectory_image = (ImageView) view.findViewById(R.id.trajectory_image);
                holder.sport_mode_text = (TextView) view.findViewById(R.id.sport_mode_text);
                holder.total_time_text = (TextView) view.findViewById(R.id.total_time_text);
                holder.total_distance_text = (TextView) view.findViewById(R.id.total_distance_text);
                holder.total_step_text = (TextView) view.findViewById(R.id.total_step_text);
                holder.consumption_cal_text = (TextView) view.findViewById(R.id.consumption_cal_text);
                holder.consumption_title = (TextView) view.findViewById(R.id.consumption_title);

                view.setTag(holder);
            } else {
                // A recycled row brings back its cached holder, so the resets just below are
                // needed before mode-specific changes.
                holder = (ViewHolder) view.getTag();
            }
            // The trajectory icon is hidden first on every bind because a recycled view may have
            // had it shown. Only the GPS modes 6, 7, 12 and 13 turn it back on. For the same
            // reason the calories, their title and the distance are restored before the modes
            // hide or reuse them.
            holder.trajectory_image.setVisibility(View.INVISIBLE);
            holder.consumption_cal_text.setVisibility(View.VISIBLE);
            holder.consumption_title.setText(getResources().getString(R.string.moresport_history_the_day_cal));
            holder.total_distance_text.setVisibility(View.VISIBLE);
            MoreSportItem item = arrayList.get(i);

            String str_calorie = "";
            String str_distance = null;
            String str_time = "";
            String str_step = "";
            /**跑步里程*/
            double running_distance;
            /**总时间*/
            long total_time = item.getTotaltime();
            /**卡路里*/
            double consumption_cal;
            /**解析时间*/
            str_time = DateUtil.getTime(total_time);
            // The formatted duration gets the localized time label in front, separated by a space.
            str_time = getResources().getString(R.string.moresport_history_the_day_time) + " " + str_time;
            holder.total_time_text.setText(str_time);
            // Restored on every bind because mode 8 hides the time line on a row that may be
            // reused.
            holder.total_time_text.setVisibility(View.VISIBLE);
            running_distance = item.getTotaldistance();

            // Adds a distance-based estimate to the stored calories: for 5000 m and weight 60 this
            // is 5 × 60 × RUNNINGCALORIEQUOTE plus getTotalcalories().
            consumption_cal = running_distance / 1000.0 * weight * CommonAttributes.RUNNINGCALORIEQUOTE + item.getTotalcalories();


            // countFmt rounds to a whole number before the calorie unit is appended.
            str_calorie = countFmt.format(consumption_cal) + getResources().getString(R.string.calorie_unit);
            holder.consumption_cal_text.setText(str_calorie);

            //解析距离
            int distance = item.getTotaldistance();
            // Distance is stored in metres: unit 0 divides by 1000, so 5230 gives "5.23", and unit
            // 1 also scales by KM2MILE.
            switch (distanceUnit) {
                case 0:
                    str_distance = distanceFmt.format(distance * 1.0 / 1000);
                    break;
                case 1:
                    str_distance = distanceFmt.format(distance * CommonAttributes.KM2MILE * 1.0 / 1000);
                    break;
            }
            //解析步数
            int step = item.getTotalstep();
            // The step label is prepared for every row, but only mode 8 leaves the step line
            // visible.
            str_step = getResources().getString(R.string.moresport_history_the_day_step) + step;

            int sportMode = Integer.parseInt(item.getSportMode());
            switch (sportMode) {
                // Counted exercises (modes 1 to 3) hide distance, steps and calories and reuse the
                // calorie title to show the count held in totalstep, e.g. the count label followed
                // by 120.
                case 1:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_otpbj_list_));
                    holder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_jumping_rope));
                    holder.total_distance_text.setVisibility(View.GONE);
                    holder.total_step_text.setVisibility(View.GONE);
                    holder.consumption_cal_text.setVisibility(View.GONE);
                    holder.consumption_title.setText(getResources().getString(R.string.moresport_history_the_day_numberOf) + step);
                    break;
                case 2:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_otjump_list));
                    holder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_jumping_jack));
                    holder.total_distance_text.setVisibility(View.GONE);
                    holder.total_step_text.setVisibility(View.GONE);
                    holder.consumption_cal_text.setVisibility(View.GONE);
                    holder.consumption_title.setText(getResources().getString(R.string.moresport_history_the_day_numberOf) + step);
                    break;
                case 3:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_otywqz_list));
                    holder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_sit_up));
                    holder.total_distance_text.setVisibility(View.GONE);
                    holder.total_step_text.setVisibility(View.GONE);
                    holder.consumption_cal_text.setVisibility(View.GONE);
                    holder.consumption_title.setText(getResources().getString(R.string.moresport_history_the_day_numberOf) + step);
                    break;
                // Treadmill rows hide the distance line and instead relabel the calorie slot to
                // show the distance with its unit, so no calorie figure appears.
                case 4:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_otpaobj_nor));
                    holder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_treadmill));
                    holder.total_distance_text.setVisibility(View.GONE);
                    holder.consumption_cal_text.setVisibility(View.VISIBLE);
                    holder.total_step_text.setVisibility(View.GONE);
                    holder.total_distance_text.setText(getResources().getString(R.string.premier_daily_running_distance) + " " + str_distance + distanceUnitString);
                    holder.consumption_title.setText(getResources().getString(R.string.premier_daily_running_distance));
                    holder.consumption_cal_text.setText(str_distance + distanceUnitString);
                    break;
                // Swimming mode 5 fills the distance and step texts but hides both lines, leaving
                // only time and calories visible.
                case 5:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_otswim_list));
                    holder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_swimming));
                    str_distance = getResources().getString(R.string.premier_daily_running_distance) + " " + str_distance + distanceUnitString;
                    holder.total_distance_text.setText(str_distance);
                    holder.total_step_text.setText(str_step);
                    holder.total_step_text.setVisibility(View.GONE);
                    holder.total_distance_text.setVisibility(View.GONE);
                    break;
                // GPS modes show the labelled distance line and keep calories; only these modes
                // turn the trajectory icon on.
                case 6:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_gpsrun_list));
                    holder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_running));
                    holder.trajectory_image.setVisibility(View.VISIBLE);
                    holder.total_step_text.setVisibility(View.GONE);
                    str_distance = getResources().getString(R.string.premier_daily_running_distance) + " " + str_distance + distanceUnitString;
                    holder.total_distance_text.setText(str_distance);
                    break;
                case 7:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_gpszxc_list));
                    holder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_bicycle));
                    holder.trajectory_image.setVisibility(View.VISIBLE);
                    holder.total_step_text.setVisibility(View.GONE);
                    str_distance = getResources().getString(R.string.premier_daily_running_distance) + " " + str_distance + distanceUnitString;
                    holder.total_distance_text.setText(str_distance);
                    break;
                // Mode 8 hides the time but shows steps and distance; its distance uses ":" as
                // separator and has no unit suffix.
                case 8:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_gpsrun_list));
                    holder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_running));
                    holder.total_distance_text.setText(getResources().getString(R.string.premier_daily_running_distance) + ":" + str_distance);
                    holder.total_step_text.setText(str_step);
                    holder.total_time_text.setVisibility(View.GONE);
                    holder.total_step_text.setVisibility(View.VISIBLE);
                    holder.total_distance_text.setVisibility(View.VISIBLE);
                    break;
                // Device swimming, like modes 1024, 10 and 11 below, shows only time and calories.
                case 9:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_otswim_list));
                    holder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_swimming));
                    holder.total_time_text.setVisibility(View.VISIBLE);
                    holder.total_step_text.setVisibility(View.GONE);
                    holder.total_distance_text.setVisibility(View.GONE);
                    break;
                case 12:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_gpswalk_list));
                    holder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_hike));
                    holder.trajectory_image.setVisibility(View.VISIBLE);
                    holder.total_step_text.setVisibility(View.GONE);
                    str_distance = getResources().getString(R.string.premier_daily_running_distance) + " " + str_distance + distanceUnitString;
                    holder.total_distance_text.setText(str_distance);
                    break;
                case 13:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_gpsps_list));
                    holder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_climb));
                    holder.trajectory_image.setVisibility(View.VISIBLE);
                    holder.total_step_text.setVisibility(View.GONE);
                    str_distance = getResources().getString(R.string.premier_daily_running_distance) + " " + str_distance + distanceUnitString;
                    holder.total_distance_text.setText(str_distance);
                    break;
                // Mode 1024 reuses the bicycle icon and name but, unlike GPS mode 7, shows no
                // distance or trajectory.
                case 1024:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_gpszxc_list));
                    holder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_bicycle));
                    holder.total_time_text.setVisibility(View.VISIBLE);
                    holder.total_step_text.setVisibility(View.GONE);
                    holder.total_distance_text.setVisibility(View.GONE);
                    break;
                // Table tennis shows time and calories only.
                case 10:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_otpp_list));
                    holder.sport_mode_text.setText(getResources().getString(R.string.device_sport_mode_pingpong));
                    holder.total_time_text.setVisibility(View.VISIBLE);
                    holder.total_step_text.setVisibility(View.GONE);
                    holder.total_distance_text.setVisibility(View.GONE);
                    break;
                // Badminton shows time and calories only.
                case 11:
                    holder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_otwq_list));
                    holder.sport_mode_text.setText(getResources().getString(R.string.device_sport_mode_badminton));
                    holder.total_time_text.setVisibility(View.VISIBLE);
                    holder.total_step_text.setVisibility(View.GONE);
                    holder.total_distance_text.setVisibility(View.GONE);
                    break;
            }
            return view;
        }

        /**
         * Caches a row's child views; it is stored as the row's tag, so findViewById runs once per
         * inflated row rather than on every bind.
         */
        public class ViewHolder {
            public ImageView sport_mode_image;
            public ImageView trajectory_image;
            public TextView sport_mode_text;
            public TextView total_time_text;
            public TextView total_step_text;
            public TextView total_distance_text;
            public TextView consumption_cal_text;
            public TextView consumption_title;
        }
    }
}
