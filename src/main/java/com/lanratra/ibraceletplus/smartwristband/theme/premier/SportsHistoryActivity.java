/*
 * Shows the sports sessions recorded on one day for one sport type, read from the local SQLite
 * store through IBraceletplusSQLiteHelper. onCreate sets the layout and calls init. init reads the
 * distance unit, body weight, user id and band address, queries the day's sessions, orders them
 * into a list and fills the three total views. The same list backs listHistoryAdapter, which
 * builds one row per session and keeps the session's fields in a ViewHolder set as the row's tag.
 * Tapping a row reads that tag and passes its fields to SportsHistoryDetailActivity in a Bundle.
 */
package com.lanratra.ibraceletplus.smartwristband.theme.premier;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.RunningHistoryKeyInfoItem;
import com.lanratra.ibraceletplus.smartwristband.bean.RunningHistoryKeyInfos;
import com.lanratra.ibraceletplus.smartwristband.util.DateUtil;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SportsHistoryActivity extends BleFragmentActivity {
    private String TAG = "RunningHistoryActivity";
    private String uid;
    private String macid;
    private TextView tvTotalDistance, tvTotalCount, tvTotalCalories;
    private TextView tvTotalDistanceUnit, tvTotalCountUnit, tvTotalCaloriesUnit;
    /**
     * Sum of totaldistance over the listed sessions, in the stored unit that the display divides
     * by 1000 to get km. It starts at 0 for each activity instance and only grows inside init's
     * loop.
     */
    private int totalDistance;
    private RunningHistoryKeyInfos keyInfos;    // key infos
    private List<RunningHistoryKeyInfoItem> BleDeviceNearbyItemList;
    private listHistoryAdapter nearbyListAdapter;
    /**
     * 0 shows kilometres and 1 shows miles through KM2MILE. Any other value leaves the distance
     * text and unit views unset, both in the totals and in the rows.
     */
    public int distanceUnit;
    private Float weight;
    /**
     * Grouping commas and two decimals, so 1500 shown as km reads 1.50.
     */
    DecimalFormat distanceFmt = new DecimalFormat(",##0.00");
    DecimalFormat countFmt = new DecimalFormat(",##0");
    DecimalFormat caloriesFmt = new DecimalFormat(",##0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        bStopService = false;
        setContentView(R.layout.activity_sports_history);

        // init must come after setContentView, because it finds every view by id in
        // activity_sports_history.
        init();
    }

    private void init() {
        // Stored settings come back as strings. "0" and "60" are used when the keys are absent,
        // and a non-numeric stored value makes valueOf throw NumberFormatException.
        distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit",
                "0"));
        weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight",
                "60"));

        LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvTotalDistance = (TextView) findViewById(R.id.tvDistance);
        tvTotalDistanceUnit = (TextView) findViewById(R.id.tvDistanceUnit);
        tvTotalCount = (TextView) findViewById(R.id.tvCount);
        tvTotalCountUnit = (TextView) findViewById(R.id.tvCountUnit);
        tvTotalCalories = (TextView) findViewById(R.id.tvCalories);
        tvTotalCaloriesUnit = (TextView) findViewById(R.id.tvCaloriesUnit);

        ListView listView = (ListView) findViewById(R.id.lvHistory);

        uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
        macid = "";

        BleDeviceItem bleDeviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        // macid stays empty when the saved device has no address, and the query then runs with
        // that empty address.
        if (bleDeviceInfo.getBleDeviceAddress() != null) {
            macid = bleDeviceInfo.getBleDeviceAddress();
        }

        ArrayList<Integer> listSelectRunningType = new ArrayList<>();
        // The starting intent must carry extras. A missing running_type reads as 0, and
        // running_time is used as the date part that the clock times below are appended to.
        Bundle bundle = getIntent().getExtras();//得到传过来的bundle
        int running_type = bundle.getInt("running_type");
        String running_time = bundle.getString("running_time");

        listSelectRunningType.add(running_type);

        // Limits the query to the whole day named by running_time, from 00:00:00 to 23:59:59, for
        // the single selected type.
        keyInfos = IBraceletplusSQLiteHelper.
                getRunningHistoryKeyinfos2(iBraceletplusHelper, listSelectRunningType,
                        macid, uid, running_time + " 00:00:00", running_time + " 23:59:59");

        BleDeviceNearbyItemList = new ArrayList<RunningHistoryKeyInfoItem>();
        HashMap<String, RunningHistoryKeyInfoItem> deviceMap = keyInfos.getAllItem();
        Set set = deviceMap.entrySet();
        Iterator it = set.iterator();
        Object[] keyArray = deviceMap.keySet().toArray();
        // Sorting the keys gives a fixed order. Because each item is then inserted at index 0, the
        // list ends up in descending key order, so keys a, b, c give rows c, b, a.
        Arrays.sort(keyArray);

        for (Object item_name_obj : keyArray) {
            RunningHistoryKeyInfoItem deviceItem = deviceMap.get(item_name_obj.toString());
            BleDeviceNearbyItemList.add(0, deviceItem);
            totalDistance += deviceItem.totaldistance;

            // The text is rewritten on every pass, so after the loop it shows the full total.
            // Sessions of 1200 and 3800 give 5000, shown as 5.00 km. With no sessions the loop
            // never runs, and these two views keep their layout text.
            switch (distanceUnit) {
                case 0:
                    tvTotalDistance.setText(distanceFmt.format((totalDistance * 1.0 / 1000)));
                    tvTotalDistanceUnit.setText(R.string.running_distance_km);
                    break;

                case 1:
                    tvTotalDistance.setText(distanceFmt.format((totalDistance * CommonAttributes.KM2MILE * 1.0 / 1000)));
                    tvTotalDistanceUnit.setText(R.string.running_distance_mi);
                    break;
            }
        }

        // The count is the number of sessions found, so an empty query shows 0.
        tvTotalCount.setText(countFmt.format(BleDeviceNearbyItemList.size()));

        // Calories are total kilometres times weight times RUNNINGCALORIEQUOTE, so 5000 with
        // weight 60 gives 5 x 60 x RUNNINGCALORIEQUOTE. With no sessions this shows 0.00.
        tvTotalCalories.setText(caloriesFmt.format(((double) totalDistance / 1000.0) * (double) weight * (double) CommonAttributes.RUNNINGCALORIEQUOTE / 1.0));

        nearbyListAdapter = new listHistoryAdapter(this, BleDeviceNearbyItemList);

        listView.setAdapter(nearbyListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // getView always sets a fresh ViewHolder as the row's tag, so the fields read
                    // here belong to the tapped row. Any failure is logged and no detail screen
                    // opens.
                    ViewHolder viewHolder = (ViewHolder) view.getTag();
                    Intent intent = new Intent(SportsHistoryActivity.this, SportsHistoryDetailActivity.class);

                    Bundle bundle = new Bundle();

                    bundle.putString("running_id", viewHolder.running_id);
                    bundle.putString("starttime", viewHolder.starttime);
                    bundle.putInt("totalsteps", viewHolder.totalsteps);
                    bundle.putInt("type", viewHolder.type);
                    bundle.putLong("totaltime", viewHolder.totaltime);
                    bundle.putLong("totaldistance", viewHolder.totaldistance);
                    bundle.putLong("pace", viewHolder.pace);

                    intent.putExtras(bundle);

                    startActivity(intent);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("BLE service", "ble connect ble device: excption");
                }
            }
        });
    }

    /**
     * Builds one row per RunningHistoryKeyInfoItem from the list it is given. As an inner class,
     * it reads the activity's distanceUnit and distanceFmt when it formats each row.
     */
    class listHistoryAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
        private static final int DEVICE_NEARBY = 0;
        protected AnimationDrawable adCallBand;
        private LayoutInflater layoutInflater;
        Context context;
        private int type;
        private List<RunningHistoryKeyInfoItem> itemList;
        int count = 0;
        float xDown = 0;
        float yDown = 0;
        float xUp = 0;
        float yUp = 0;

        public listHistoryAdapter(Context context, List<RunningHistoryKeyInfoItem> itemList) {
            this.layoutInflater = (LayoutInflater) context
                    .getSystemService(context.LAYOUT_INFLATER_SERVICE);
            this.context = context;
            this.itemList = itemList;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the session. The session's data reaches
            // click handlers through the row's tag instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final RunningHistoryKeyInfoItem itemLayout = itemList.get(position);
            // A new row is inflated on every call and convertView is not reused, so each row gets
            // its own ViewHolder and tag.
            convertView = layoutInflater.inflate(R.layout.sports_history_listitem_text, null);

            ViewHolder viewHolder = new ViewHolder();
            convertView.setTag(viewHolder);

            viewHolder.tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
            viewHolder.tvDistanceUnit = (TextView) convertView.findViewById(R.id.tvDistanceUnit);
            viewHolder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            viewHolder.tvStartTime = (TextView) convertView.findViewById(R.id.tvStartTime);
            viewHolder.tvTotalTime = (TextView) convertView.findViewById(R.id.tvTotalTime);
            viewHolder.tvPace = (TextView) convertView.findViewById(R.id.tvPace);
            viewHolder.ivType = (ImageView) convertView.findViewById(R.id.ivType);

            ImageView btDetail = (ImageView) convertView.findViewById(R.id.btDetail);

            viewHolder.running_id = itemLayout.running_id;
            viewHolder.totaltime = itemLayout.totaltime;
            viewHolder.totalsteps = itemLayout.totalstep;
            viewHolder.totaldistance = itemLayout.totaldistance;
            viewHolder.starttime = itemLayout.starttime;
            viewHolder.pace = itemLayout.pace;
            viewHolder.type = itemLayout.type;

            btDetail.setTag(viewHolder);
            btDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ViewHolder viewHolder = (ViewHolder) v.getTag();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e("BLE service", "ble connect ble device: excption");
                    }
                }
            });

            Calendar c = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                // If starttime doesn't parse as yyyy-MM-dd HH:mm:ss, the error is printed and c
                // keeps the current time. The row then shows today's day and the current clock
                // time.
                c.setTime(simpleDateFormat.parse(itemLayout.starttime));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");

            // Only the day of the month is shown, passed into the running_history_day_format
            // string.
            viewHolder.tvDate.setText(String.format(getResources().getString(R.string.running_history_day_format), c.get(Calendar.DATE)));
            viewHolder.tvStartTime.setText(dateFormat.format(c.getTime()));
            // Types 1 to 3 show a step count, and types 4 and 5 show distance and pace. Any other
            // type leaves the distance and pace text unset.
            if (itemLayout.type == 1 || itemLayout.type == 2 || itemLayout.type == 3) {
                viewHolder.tvDistance.setText(String.valueOf(itemLayout.totalstep));
                viewHolder.tvDistanceUnit.setText(R.string.sport_total_data_count);

                if (itemLayout.totaltime == 0) {
                    viewHolder.tvPace.setText("0");
                } else {
                    // Steps times 60 divided by total time, truncated as integer division, so 300
                    // steps over 120 gives 150. The zero check above keeps this from dividing by
                    // zero.
                    viewHolder.tvPace.setText(String.format("%1$d", (itemLayout.totalstep * 60) / itemLayout.totaltime));
                }
            } else if (itemLayout.type == 4 || itemLayout.type == 5) {
                switch (distanceUnit) {
                    case 0:
                        viewHolder.tvDistance.setText(distanceFmt.format((itemLayout.totaldistance * 1.0 / 1000)));
                        viewHolder.tvDistanceUnit.setText(R.string.distance_unit_km);

                        if (itemLayout.totaldistance == 0) {
                            viewHolder.tvPace.setText("00'00\"");
                        } else {
                            // Time per 1000 distance units, which is per km when distance is
                            // stored in metres. A time of 1650 over 5000 gives 330, shown as
                            // 05'30".
                            double pace = itemLayout.totaltime * 1000 / itemLayout.totaldistance;

                            // From 3600 up an hours field is added, so 3725 shows as 01H 02'05".
                            if (pace < 3600) {
                                viewHolder.tvPace.setText(String.format("%1$02d'%2$02d\"", (int) (pace / 60), (int) (pace % 60)));
                            } else {
                                viewHolder.tvPace.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (pace / 3600), (int) ((pace % 3600) / 60), (int) (pace % 60)));
                            }
                        }
                        break;

                    case 1:
                        viewHolder.tvDistance.setText(distanceFmt.format((itemLayout.totaldistance * CommonAttributes.KM2MILE * 1.0 / 1000)));
                        viewHolder.tvDistanceUnit.setText(R.string.distance_unit_mile);

                        if (itemLayout.totaldistance == 0) {
                            viewHolder.tvPace.setText("00'00\"");
                        } else {
                            // The same pace per mile: the distance is converted by KM2MILE first,
                            // so the value is time per 1000 converted units.
                            double pace = itemLayout.totaltime * 1000 / (itemLayout.totaldistance * CommonAttributes.KM2MILE);

                            if (pace < 3600) {
                                viewHolder.tvPace.setText(String.format("%1$02d'%2$02d\"", (int) (pace / 60), (int) (pace % 60)));
                            } else {
                                viewHolder.tvPace.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (pace / 3600), (int) ((pace % 3600) / 60), (int) (pace % 60)));
                            }
                        }
                        break;
                }
            }

            viewHolder.tvTotalTime.setText(DateUtil.getTime(Long.valueOf(itemLayout.totaltime)));

            // Picks the row icon by type. Types with no case here, 5 included, keep the layout's
            // image.
            switch (itemLayout.type) {
                case 1:
                    viewHolder.ivType.setImageResource(R.mipmap.ico_otpbj_list_);
                    break;

                case 2:
                    viewHolder.ivType.setImageResource(R.mipmap.ico_otjump_list);
                    break;

                case 4:
                    viewHolder.ivType.setImageResource(R.mipmap.ico_otpaobj_nor);
                    break;

                case 3:
                    viewHolder.ivType.setImageResource(R.mipmap.ico_otywqz_list);
                    break;
            }

            return convertView;
        }

        /**
         * Both selection callbacks are empty, so selection changes have no effect.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Holds a row's views plus a copy of its session's fields, so a click handler can build the
     * detail Bundle from the row's tag alone.
     */
    private class ViewHolder {
        TextView tvDistance;
        TextView tvDistanceUnit;
        TextView tvDate;
        TextView tvStartTime;
        TextView tvTotalTime;
        TextView tvPace;
        ImageView ivType;
        String running_id;
        String starttime;
        long totaltime;
        long pace;
        int totalsteps;
        long totaldistance;
        int type;
    }
}
