/*
 * Shows the workout sessions stored for one calendar day and one activity type, with totals for
 * distance, session count and calories, and opens a detail screen when a row is tapped. The
 * launching Intent supplies the type and the day. init() uses them, together with the stored user
 * id, device address and settings, to query the SQLite helper. The matching records are sorted
 * into a list that feeds both the header totals and the inner list adapter. Each row's ViewHolder
 * tag carries that session's values, so the click listener can forward them to GpsDetailActivity
 * without looking the record up again.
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
import com.lanratra.ibraceletplus.smartwristband.fragment.GpsDetailActivity;
import com.lanratra.ibraceletplus.smartwristband.util.DateUtil;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class RunningHistoryActivity extends BleFragmentActivity {

    /**
     * Display unit read from the stored "DistanceUnit" setting: 0 shows kilometres and 1 shows
     * miles. Any other value leaves the distance texts as the layout defines them.
     */
    public int distanceUnit;
    private listHistoryAdapter nearbyListAdapter;

    private RunningHistoryKeyInfos keyInfos;
    private List<RunningHistoryKeyInfoItem> BleDeviceNearbyItemList;
    private TextView tvTotalDistance;
    private TextView tvTotalDistanceUnit;
    private TextView tvTotalCount;
    private TextView tvTotalCountUnit;
    private TextView tvTotalCalories;
    private TextView tvTotalCaloriesUnit;

    /**
     * Sum of the sessions' totaldistance values. It is divided by 1000 for the kilometre display,
     * so it is treated as metres.
     */
    private int totalDistance;
    private String macid;
    private String uid;
    private Float weight;

    /**
     * The pattern groups thousands and keeps two decimals, so 12345.678 is shown as "12,345.68".
     */
    DecimalFormat distanceFmt = new DecimalFormat(",##0.00");
    DecimalFormat countFmt = new DecimalFormat(",##0");
    DecimalFormat caloriesFmt = new DecimalFormat(",##0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, otherwise Android throws
        // when the window is already set up.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        bStopService = false;

        setContentView(R.layout.activity_running_history);
        init();
    }

    private void init() {
        // Both settings are parsed from stored strings. A non-numeric value makes Integer.valueOf
        // or Float.valueOf throw and stops the screen from opening. The weight defaults to 60 when
        // nothing is stored.
        distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
        weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "60"));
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
        ListView lvNearby = (ListView) findViewById(R.id.lvHistory);
        uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                "userid", "");
        macid = "";
        BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        // The device record is dereferenced without a null check. When it has no address, macid
        // stays the empty string for the query below.
        if (bleDeviceItem.getBleDeviceAddress() != null) {
            macid = bleDeviceItem.getBleDeviceAddress();
        }

        List<Integer> RunningHistoryTypeList = new ArrayList<Integer>();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The launching Intent must carry extras, otherwise getExtras() is null. A missing
        // "running_type" reads as 0.
        int type = bundle.getInt("running_type");
        String dateStr = bundle.getString("running_time");
        RunningHistoryTypeList.add(type);
        // The date string is turned into an inclusive whole-day range. For example, "2020-01-05"
        // becomes "2020-01-05 00:00:00" to "2020-01-05 23:59:59".
        keyInfos = IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos2NoMacid(iBraceletplusHelper, RunningHistoryTypeList,
                macid, uid, dateStr + " 00:00:00", dateStr + " 23:59:59");
        BleDeviceNearbyItemList = new ArrayList<RunningHistoryKeyInfoItem>();
        HashMap<String, RunningHistoryKeyInfoItem> runningKeyItems = keyInfos.getAllItem();
        runningKeyItems.entrySet().iterator();
        Object[] obj = runningKeyItems.keySet().toArray();
        // Keys are sorted as strings in ascending order. Because each value is then inserted at
        // index 0, the finished list runs in descending key order.
        Arrays.sort(obj);
        for (Object key : obj) {
            RunningHistoryKeyInfoItem value = runningKeyItems.get((String) key);
            // newest entries first
            BleDeviceNearbyItemList.add(0, value);
            totalDistance += value.totaldistance;
            switch (distanceUnit) {
                case 0:
                    // The total text is rewritten on every pass, so only the last write, showing
                    // the full sum, remains. With no records the loop never runs and the distance
                    // fields keep their layout text.
                    tvTotalDistance.setText(distanceFmt.format(totalDistance * 1.0 / 1000));
                    tvTotalDistanceUnit.setText(R.string.running_distance_km);
                    break;
                case 1:
                    tvTotalDistance.setText(distanceFmt.format(totalDistance * CommonAttributes.KM2MILE * 1.0 / 1000));
                    tvTotalDistanceUnit.setText(R.string.running_distance_mi);
                    break;
            }
        }
        // The count is the number of records returned for that day and type.
        tvTotalCount.setText(countFmt.format(BleDeviceNearbyItemList.size()));
        // Calories are kilometres times the stored weight times the RUNNINGCALORIEQUOTE constant.
        // For 5000 m at 60 kg that is 5 × 60 × the constant; with no records it shows 0.00.
        tvTotalCalories.setText(caloriesFmt.format(totalDistance / 1000.0 * weight * CommonAttributes.RUNNINGCALORIEQUOTE / 1));

        nearbyListAdapter = new listHistoryAdapter(this, BleDeviceNearbyItemList);
        lvNearby.setAdapter(nearbyListAdapter);
        lvNearby.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The tag is the ViewHolder that getView attached to the row. The detail
                    // screen gets the session's values from it, and addDate is passed as
                    // "stoptime".
                    ViewHolder mHolder = (ViewHolder) view.getTag();
                    Intent intent = new Intent(RunningHistoryActivity.this, GpsDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("running_id", mHolder.running_id);
                    bundle.putString("starttime", mHolder.starttime);
                    bundle.putString("stoptime", mHolder.addDate);
                    bundle.putLong("totaltime", mHolder.totaltime);
                    bundle.putLong("totaldistance", mHolder.totaldistance);
                    bundle.putLong("pace", mHolder.pace);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("BLE service", "ble connect ble device: excption");
                }
            }
        });
    }

    /**
     * Holds one row's views plus a copy of its session's values. Stored as the row's tag, it lets
     * the click listener read the record from the tapped view alone.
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
        long totaltime;
        long totaldistance;
        String starttime;
        long pace;
        String addDate;
    }

    /**
     * Turns the session list into rows. It shares the outer activity's distanceUnit and
     * formatters, so rows use the same unit as the header totals.
     */
    class listHistoryAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {

        private int type;

        int count = 0;
        float xDown = 0;
        float yDown = 0;
        float xUp = 0;
        float yUp = 0;
        Context context;
        protected AnimationDrawable adCallBand;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        private LayoutInflater layoutInflater;
        private List<RunningHistoryKeyInfoItem> itemList;

        /**
         * The list is kept by reference, so it is the same list the activity built and counted.
         */
        public listHistoryAdapter(Context context, List<RunningHistoryKeyInfoItem> itemList) {
            layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.context = context;
            this.itemList = itemList;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RunningHistoryKeyInfoItem item = itemList.get(position);
            // A new row is inflated on every call and any recycled convertView is ignored, so each
            // call also gets a fresh ViewHolder.
            convertView = layoutInflater.inflate(
                    R.layout.running_history_listitem_text, null);
            ViewHolder holder = new ViewHolder();
            convertView.setTag(holder);
            holder.tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
            holder.tvDistanceUnit = (TextView) convertView.findViewById(R.id.tvDistanceUnit);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            holder.tvStartTime = (TextView) convertView.findViewById(R.id.tvStartTime);
            holder.tvTotalTime = (TextView) convertView.findViewById(R.id.tvTotalTime);
            holder.tvPace = (TextView) convertView.findViewById(R.id.tvPace);
            holder.ivType = (ImageView) convertView.findViewById(R.id.ivType);
            ImageView btDetail = (ImageView) convertView.findViewById(R.id.btDetail);
            holder.running_id = item.running_id;
            holder.totaltime = item.totaltime;
            holder.totaldistance = item.totaldistance;
            holder.starttime = item.starttime;
            holder.pace = item.pace;
            holder.addDate = item.addDate;
            btDetail.setTag(holder);
            btDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        v.getTag();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("BLE service", "ble connect ble device: excption");
                    }
                }
            });
            // If parsing fails, the calendar keeps the current time, and the row then shows
            // today's day and the current clock time.
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                calendar.setTime(simpleDateFormat.parse(item.starttime));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
            String starttimeStr = simpleDateFormat.format(calendar.getTime());
            // Only the day of the month is shown; month and year are dropped.
            holder.tvDate.setText(String.format("%d", calendar.get(Calendar.DAY_OF_MONTH)));
            holder.tvStartTime.setText(starttimeStr);
            switch (distanceUnit) {
                case 0:
                    holder.tvDistance.setText(distanceFmt.format(item.totaldistance * 1.0 / 1000));
                    holder.tvDistanceUnit.setText(R.string.distance_unit_km);
                    // A zero distance skips the division and shows a zero pace.
                    if (item.totaldistance == 0) {
                        holder.tvPace.setText("00'00\"");
                    } else {
                        // Pace is computed in long arithmetic before being widened to double. With
                        // totaltime 1500 and totaldistance 5000, 1000*1500/5000 gives 300, which
                        // is shown as 05'00".
                        double minPace = 1000 * item.totaltime / item.totaldistance;
                        // Values under 3600 use minutes and seconds. Larger ones add an hour
                        // field, so 4000 becomes 01H 06'40".
                        if (minPace < 3600) {
                            holder.tvPace.setText(String.format("%1$02d'%2$02d\"", (int) (minPace / 60), (int) (minPace % 60)));
                        } else {
                            holder.tvPace.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (minPace / 3600), (int) (minPace % 3600 / 60), (int) (minPace % 60)));
                        }
                    }
                    break;
                case 1:
                    holder.tvDistance.setText(distanceFmt.format(item.totaldistance * CommonAttributes.KM2MILE * 1.0 / 1000));
                    holder.tvDistanceUnit.setText(R.string.distance_unit_mile);
                    if (item.totaldistance == 0) {
                        holder.tvPace.setText("00'00\"");
                    } else {
                        // The mile pace divides by the distance scaled by KM2MILE, the same factor
                        // used for the mile distance display just above.
                        double minPace = 1000 * item.totaltime / (item.totaldistance * CommonAttributes.KM2MILE);
                        if (minPace < 3600) {
                            holder.tvPace.setText(String.format("%1$02d'%2$02d\"", (int) (minPace / 60), (int) (minPace % 60)));
                        } else {
                            holder.tvPace.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int) (minPace / 3600), (int) (minPace % 3600 / 60), (int) (minPace % 60)));
                        }
                    }
                    break;
            }
            // Total time is formatted by DateUtil.getTime from the stored totaltime value.
            holder.tvTotalTime.setText(DateUtil.getTime(item.totaltime));
            // Only the four listed type codes set an icon. Any other type leaves the image view as
            // the layout defines it.
            switch (item.type) {
                case 12://散步跑
                    holder.ivType.setImageResource(R.mipmap.ico_gpswalk_list);
                    break;
                case 6://越野跑
                    holder.ivType.setImageResource(R.mipmap.ico_gpsrun_list);
                    break;
                case 7://自行车
                    holder.ivType.setImageResource(R.mipmap.ico_gpszxc_list);
                    break;
                case 13://室内跑
                    holder.ivType.setImageResource(R.mipmap.ico_gpsps_list);
                    break;

            }


            return convertView;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
