/*
 * Lists the user's workout history as one row per start time; records that share a start time are
 * merged into one row with summed distance, calories and time and a comma-joined list of sport
 * modes. onCreateView first calls getListData, which loads and groups the records and also
 * prepares the count format and body weight the adapter needs, and then binds the grouped list to
 * the ListView. Each row shows the start time, total time, calories derived from distance and
 * weight plus stored calories, and an icon for each recognised mode. Tapping a row opens the
 * per-day screen for that start time, and an empty result swaps the list for the no-data layout.
 */
package com.lanratra.ibraceletplus.smartwristband.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.lanratra.ibraceletplus.smartwristband.bean.MoreSportItem;
import com.lanratra.ibraceletplus.smartwristband.main.MainHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.MoreSportHistorTheDayActivity;
import com.lanratra.ibraceletplus.smartwristband.util.DateUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 历史记录更多运动Fragment
 */
public class HistoryMoreFragment extends Fragment {
    /**
     * Raw records as returned from storage; grouping merges into these same objects.
     */
    private ArrayList<MoreSportItem> arrayList;
    private MoreSportItemAdapter moreSportItemAdapter;
    /**
     * One entry per run of equal start times; the adapter and the click handler both index this
     * list, so list positions and rows line up.
     */
    private ArrayList<MoreSportItem> arrayListGrouping;
    /**
     * Set in getListData; getView unboxes it, so getListData must run before any row is drawn.
     */
    private Float weight;

    private MainHistoryActivity mainHistoryActivity;
    private ListView history_more_listview;
    private LinearLayout nodata_layout;
    private DecimalFormat countFmt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.more_history, container, false);
        // The cast requires the host to be MainHistoryActivity.
        mainHistoryActivity = (MainHistoryActivity) getActivity();
         // 获取历史记录数据
        getListData();
        nodata_layout = (LinearLayout) v.findViewById(R.id.nodata_layout);
        history_more_listview = (ListView) v.findViewById(R.id.history_more_listview);
        // The adapter receives arrayListGrouping itself, so getListData above must already have
        // built it.
        moreSportItemAdapter = new MoreSportItemAdapter(mainHistoryActivity,arrayListGrouping);
        history_more_listview.setAdapter(moreSportItemAdapter);
        history_more_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into arrayListGrouping because the adapter shows that
                // same list; the group's start time becomes the "sport_day" extra.
                String starttime = arrayListGrouping.get(position).getStarttime();
                Intent intent = new Intent(mainHistoryActivity, MoreSportHistorTheDayActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("sport_day", starttime);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        //返回
        v.findViewById(R.id.back_sport_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back finishes the whole host activity, not just this fragment.
                mainHistoryActivity.finish();
            }
        });
        // With no groups the list is hidden and the no-data layout shown; otherwise both keep the
        // visibility from the layout file.
        if (arrayListGrouping.size() == 0) {
            nodata_layout.setVisibility(View.VISIBLE);
            history_more_listview.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * 获取历史记录
     */
    private void getListData() {
        // Whole numbers with grouping, used for the calorie text in getView.
        countFmt = new DecimalFormat(",##0");
        //查询用户信息
        String userid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"userid","");

        BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
        String macid = "";
        // macid stays "" when no device address is stored.
        if(bleDeviceItem.getBleDeviceAddress() != null){
            macid = bleDeviceItem.getBleDeviceAddress();
        }
        //一次性拿出所有数据。
        arrayList = IBraceletplusSQLiteHelper.getRunningHistoryAllByDate(
                MainHistoryActivity.iBraceletplusHelper, macid, userid);
        arrayListGrouping = new ArrayList<MoreSportItem>();
        // Each record is compared only with the last group, so records merge only when they are
        // neighbours, and equal start times separated by a different one form separate groups.
        // Example: two adjacent records with modes 6 and 7, the same start time and distances 3000
        // and 2000 become one group with mode "6,7" and distance 5000.
        for(int i=0;i<arrayList.size();i++){
            if(i == 0){
                MoreSportItem listItem = arrayList.get(i);
                arrayListGrouping.add(listItem);
            }else {
                MoreSportItem listItem = arrayList.get(i);
                MoreSportItem sportItem = arrayListGrouping.get(arrayListGrouping.size()-1);
                if(listItem.getStarttime().equals(sportItem.getStarttime())){
                    // The group's first record is changed in place, so that object inside
                    // arrayList changes too; the set call below stores back the same reference.
                    sportItem.setSportMode(sportItem.getSportMode()+","+listItem.getSportMode());
                    sportItem.setTotaldistance(sportItem.getTotaldistance()+listItem.getTotaldistance());
                    sportItem.setTotalcalories(sportItem.getTotalcalories()+listItem.getTotalcalories());
                    sportItem.setTotaltime(sportItem.getTotaltime()+listItem.getTotaltime());
                    arrayListGrouping.set(arrayListGrouping.size()-1,sportItem);
                }else {
                    arrayListGrouping.add(listItem);
                }
            }
        }
        String weightStr = IBraceletplusSQLiteHelper.getRunningData(MainHistoryActivity.iBraceletplusHelper,
                "Weight", "60");
        // Defaults to 60; stored text that is not numeric makes Float.valueOf throw
        // NumberFormatException.
        weight = Float.valueOf(weightStr);
    }

    /**
     * Its own arrayList field hides the fragment's field of the same name, so getView reads the
     * grouped list it was given, not the raw records.
     */
    public class MoreSportItemAdapter extends BaseAdapter{

        public MoreSportItemAdapter(Context context,ArrayList<MoreSportItem> arraylist){
            this.cx = context;
            this.arrayList = arraylist;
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
            // Ids are plain positions.
            return i;
        }
        private Context cx = null;
        private ArrayList<MoreSportItem> arrayList;

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            // The row layout is inflated only when no view is recycled, and its child lookups are
            // cached in a ViewHolder kept as the view's tag.
            if(view == null){
                view = LayoutInflater.from(cx).inflate(R.layout.history_more_item,null);
                holder = new ViewHolder();
                holder.addtime_text = (TextView) view.findViewById(R.id.addtime_text);
                holder.totaltime_text = (TextView) view.findViewById(R.id.totaltime_text);
                holder.totalcal_text = (TextView) view.findViewById(R.id.totalcal_text);
                holder.running_iamge = (ImageView) view.findViewById(R.id.running_iamge);
                holder.bicycle_iamge = (ImageView) view.findViewById(R.id.bicycle_iamge);
                holder.hike_image = (ImageView) view.findViewById(R.id.hike_image);
                holder.climb_image = (ImageView) view.findViewById(R.id.climb_image);
                holder.walk_iamge = (ImageView) view.findViewById(R.id.walk_iamge);
                holder.swimming_iamge =(ImageView) view.findViewById(R.id.swimming_iamge);
                holder.pingpong_iamge = (ImageView) view.findViewById(R.id.pingpong_iamge);
                holder.badminton_iamge = (ImageView) view.findViewById(R.id.badminton_iamge);
                holder.jumping_rope_iamge = (ImageView) view.findViewById(R.id.jumping_rope_iamge);
                holder.treadmill_iamge = (ImageView) view.findViewById(R.id.treadmill_iamge);
                holder.situp_iamge = (ImageView) view.findViewById(R.id.situp_iamge);
                holder.jumping_jack_iamge = (ImageView) view.findViewById(R.id.jumping_jack_iamge);
                view.setTag(holder);
            }else {
                holder = (ViewHolder) view.getTag();
            }
            // Every icon is hidden first because a recycled row still shows the previous row's
            // icons; the mode loop below turns this row's icons back on.
            holder.running_iamge.setVisibility(View.GONE);
            holder.bicycle_iamge.setVisibility(View.GONE);
            holder.climb_image.setVisibility(View.GONE);
            holder.hike_image.setVisibility(View.GONE);
            holder.walk_iamge.setVisibility(View.GONE);
            holder.swimming_iamge.setVisibility(View.GONE);
            holder.pingpong_iamge.setVisibility(View.GONE);
            holder.badminton_iamge.setVisibility(View.GONE);
            holder.jumping_rope_iamge.setVisibility(View.GONE);
            holder.treadmill_iamge.setVisibility(View.GONE);
            holder.situp_iamge.setVisibility(View.GONE);
            holder.jumping_jack_iamge.setVisibility(View.GONE);
            MoreSportItem listItem = arrayList.get(i);
            //日期
            holder.addtime_text.setText(listItem.getStarttime());
            //卡路里
            double mMileage = listItem.getTotaldistance();
            double weight2 = weight.floatValue();
            double mCalorieRQ = CommonAttributes.RUNNINGCALORIEQUOTE;
            // Distance / 1000 × weight × RUNNINGCALORIEQUOTE plus the stored calories; a distance
            // of 5000 at weight 60 gives 300 × RUNNINGCALORIEQUOTE plus the stored total.
            double calories = mMileage / 1000.0 * weight2 * mCalorieRQ + listItem.getTotalcalories();
            holder.totalcal_text.setText(countFmt.format(calories) + getResources().getString(R.string.calorie_unit));
            //时间
            long totaltime = listItem.getTotaltime();
            holder.totaltime_text.setText(DateUtil.getTime(totaltime));
            //运动名称图片
            String[] sportModelString = listItem.getSportMode().split(",");
            // Each comma-separated token must parse as an integer or parseInt throws, and an empty
            // mode string splits into one empty token that also throws. A merged group can light
            // several icons: modes 6 and 8 share the running icon, 7 and 1024 share the bicycle
            // icon, and unlisted codes show nothing.
            for (int j = 0; j < sportModelString.length; j++) {
                //跳绳
                if (Integer.parseInt(sportModelString[j]) == 1) {
                    holder.jumping_rope_iamge.setVisibility(View.VISIBLE);
                    //健身跳
                } else if (Integer.parseInt(sportModelString[j]) == 2) {
                    holder.jumping_jack_iamge.setVisibility(View.VISIBLE);
                    //仰卧起坐
                } else if (Integer.parseInt(sportModelString[j]) == 3) {
                    holder.situp_iamge.setVisibility(View.VISIBLE);
                    //跑步机
                } else if (Integer.parseInt(sportModelString[j]) == 4) {
                    holder.treadmill_iamge.setVisibility(View.VISIBLE);
                    //跑步
                } else if (Integer.parseInt(sportModelString[j]) == 6) {
                    holder.running_iamge.setVisibility(View.VISIBLE);
                    //骑车
                } else if (Integer.parseInt(sportModelString[j]) == 7) {
                    holder.bicycle_iamge.setVisibility(View.VISIBLE);
                    //爬山
                } else if (Integer.parseInt(sportModelString[j]) == 13) {
                    holder.climb_image.setVisibility(View.VISIBLE);
                    //远足
                } else if (Integer.parseInt(sportModelString[j]) == 12) {
                    holder.hike_image.setVisibility(View.VISIBLE);
                    //跑步
                } else if (Integer.parseInt(sportModelString[j]) == 8) {
                    holder.running_iamge.setVisibility(View.VISIBLE);
                    //游泳
                } else if (Integer.parseInt(sportModelString[j]) == 9) {
                    holder.swimming_iamge.setVisibility(View.VISIBLE);
                    //骑车
                } else if (Integer.parseInt(sportModelString[j]) == 1024) {
                    holder.bicycle_iamge.setVisibility(View.VISIBLE);
                    //乒乓球
                } else if (Integer.parseInt(sportModelString[j]) == 10) {
                    holder.pingpong_iamge.setVisibility(View.VISIBLE);
                    //羽毛球
                } else if (Integer.parseInt(sportModelString[j]) == 11) {
                    holder.badminton_iamge.setVisibility(View.VISIBLE);
                }
            }
            return view;
        }

        /**
         * Caches one row's views so recycled rows skip findViewById.
         */
        public class ViewHolder {
            public TextView addtime_text;
            public TextView totaltime_text;
            public TextView totalcal_text;
            public ImageView running_iamge;
            public ImageView bicycle_iamge;
            public ImageView hike_image;
            public ImageView climb_image;
            public ImageView walk_iamge;
            public ImageView swimming_iamge;
            public ImageView pingpong_iamge;
            public ImageView badminton_iamge;
            public ImageView jumping_rope_iamge;
            public ImageView treadmill_iamge;
            public ImageView situp_iamge;
            public ImageView jumping_jack_iamge;
        }
    }
}
