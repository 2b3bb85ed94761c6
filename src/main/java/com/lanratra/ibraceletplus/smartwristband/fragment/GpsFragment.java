/*
 * Shows a seven-day summary of GPS-type workouts and a paged grid of other sport tiles, and tracks
 * the band's Bluetooth connection in a status icon. onCreateView runs initView, initData and
 * initLayout in that order, because the later two write into the views that initView looks up. The
 * icon is first set from the stored "cur_ble_state" value, and from then on a broadcast receiver
 * keeps it current; the receiver is registered in initData and removed in onDestroy. setDistance
 * reloads the history for the stored user and device on every resume. Sport tiles open a sport
 * screen only while the stored state reads connected.
 */
package com.lanratra.ibraceletplus.smartwristband.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.adapter.MyPageAdapter;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.RunningHistoryKeyInfoItem;
import com.lanratra.ibraceletplus.smartwristband.bean.SportAttr;
import com.lanratra.ibraceletplus.smartwristband.main.MainFragment;
import com.lanratra.ibraceletplus.smartwristband.main.MainHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.MainActivity;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class GpsFragment extends Fragment implements View.OnClickListener{
    private String TAG = getClass().getSimpleName();
    private View view;
    private ImageView ivState;
    private ImageView ivHistory;
    private TextView tvDistance;
    private TextView tvTime;
    private TextView tvCount;
    private Button bStart;
    private ViewPager vpOther;
    private ImageView ivIndicate;
    private TextView tvUnit;

    /**
     * Both start empty and are filled by initData; setDistance uses them to pick whose history is
     * summed, and macid stays empty when no device address is stored.
     */
    private String uid = "";
    private String macid = "";

    /**
     * Pages for the sport ViewPager, each an inflated item_viewpager_gps layout holding up to
     * eight tiles.
     */
    private ArrayList<View> alOther = new ArrayList<>();

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "smartwristband.BLESTATECHANGED_BROADCAST":
                    int resId;
                    // An intent without the "state" extra reads as 0, which is not
                    // STATE_CONNECTED, so the icon falls back to the unconnected image.
                    int state = intent.getIntExtra("state", 0);
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        resId = R.mipmap.ico_w_connect;
                    } else {
                        resId = R.mipmap.ico_w_unconnect;
                    }
                    ivState.setImageResource(resId);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        view = inflater.inflate(R.layout.fragment_gps, container, false);
        initView();
        initData();
        initLayout();
        return view;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in initData; the receiver writes to ivState, so it must be
        // removed before the fragment goes away.
        getActivity().unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the summary on each resume so that workouts saved while another screen was
        // showing appear on return; the first computation already ran in initData.
        setDistance();
    }

    private void initView() {
        ivState = (ImageView) view.findViewById(R.id.ivState);
        ivHistory = (ImageView) view.findViewById(R.id.ivHistory);
        ivHistory.setOnClickListener(this);
        tvDistance = (TextView) view.findViewById(R.id.tvDistance);
        // tvDistance is routed to onClick, but that switch has no case for its id, so tapping it
        // starts nothing.
        tvDistance.setOnClickListener(this);
        tvTime = (TextView) view.findViewById(R.id.tvTime);
        tvCount = (TextView) view.findViewById(R.id.tvCount);
        bStart = (Button) view.findViewById(R.id.bStart);
        bStart.setOnClickListener(this);
        vpOther = (ViewPager) view.findViewById(R.id.vpOther);
        ivIndicate = (ImageView) view.findViewById(R.id.ivIndicate);
        tvUnit = (TextView) view.findViewById(R.id.tvUnit);
    }

    private void initData() {
        IntentFilter fi = new IntentFilter();
        fi.addAction("smartwristband.BLESTATECHANGED_BROADCAST");
        getActivity().registerReceiver(broadcastReceiver, fi);
        uid = IBraceletplusSQLiteHelper.getRunningData(null,"userid","");
        BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(null);
        if (bleDeviceItem.getBleDeviceAddress() != null) {
            macid = bleDeviceItem.getBleDeviceAddress();
        }
        // The state is kept as the text of an int; a missing entry defaults to the text of
        // STATE_DISCONNECTED, and any value other than the text of STATE_CONNECTED shows the
        // unconnected icon.
        String bleState = IBraceletplusSQLiteHelper.getRunningData(null,
                "cur_ble_state", String.valueOf(BluetoothProfile.STATE_DISCONNECTED));
            if (!bleState.equals(String.valueOf(BluetoothProfile.STATE_CONNECTED))) {
                ivState.setImageResource(R.mipmap.ico_w_unconnect);
            } else {
                ivState.setImageResource(R.mipmap.ico_w_connect);
            }
        setDistance();
    }

    /**
     * Totals distance, time and count for the qualifying workouts whose key falls on or after a
     * cutoff six days back, which together with today gives a seven-day window, then writes the
     * totals in the chosen unit.
     */
    private void setDistance() {
        Calendar c = Calendar.getInstance();
        // The cutoff is compared with the map keys as strings, which follows date order only while
        // the keys use the same zero-padded yyyy-MM-dd form.
        c.add(Calendar.DATE, -6);
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        String date = sd.format(c.getTime());
        // The whole history map for this device and user is loaded, and the filtering happens in
        // the loop below rather than in the query.
        HashMap<String,RunningHistoryKeyInfoItem> m = IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos(null,
                -1,macid,uid).getAllItem();
        int total = 0;
        int totalTime = 0;
        int count = 0;
        Set<String> s = m.keySet();
        for(Iterator<String> it=s.iterator();it.hasNext();)
        {
            String d = it.next();
            RunningHistoryKeyInfoItem item = m.get(d);
            if (d.compareTo(date) >= 0) {
                int mode = item.type;
                // only the GPS sport types are summed up
                if (mode == 6
                        || mode == 7
                        || mode == 12
                        || mode == 13) {
                    count++;
                    // Distance is summed raw and divided by 1000 below to show kilometres; time is
                    // summed as seconds for the clock format further down.
                    total += item.totaldistance;
                    totalTime += item.totaltime;
                }
            }
        }
        // A stored "DistanceUnit" of 0 selects kilometres and any other integer selects miles;
        // text that is not numeric makes Integer.valueOf throw NumberFormatException.
        int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
                null, "DistanceUnit", "0"));
        // Two fixed decimals with grouping; for example, a total of 1234567 in kilometre mode
        // prints 1,234.57 in an English locale.
        DecimalFormat df = new DecimalFormat(",##0.00");
        if (unit == 0) {
            tvDistance.setText(df.format(total * 1d / 1000));
            tvUnit.setText(R.string.distance_unit_km);
        } else {
            // Mile mode scales the kilometre figure by CommonAttributes.KM2MILE before formatting.
            tvDistance.setText(df.format(total * CommonAttributes.KM2MILE * 1d / 1000));
            tvUnit.setText(R.string.distance_unit_mile);
        }
        // Splits the seconds into hours, minutes and seconds; 3725 gives 01:02:05, and hours are
        // not capped, so 360000 prints 100:00:00.
        tvTime.setText(String.format("%02d:%02d:%02d", totalTime / 3600,
                totalTime % 3600 / 60, totalTime % 60));
        tvCount.setText(String.valueOf(count));
    }

    private void initLayout() {
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        MainActivity activity = (MainActivity) getActivity();
        activity.setTitleBg(R.color.main_blue_bg, false);
        // Cleared first so that building the layout again does not add a second set of pages.
        alOther.clear();
        ViewPager vp = (ViewPager) view.findViewById(R.id.vpOther);
        LinearLayout llOther = (LinearLayout) getActivity().getLayoutInflater().inflate(
                R.layout.item_viewpager_gps, null);
        for (int i = 0; i < SportAttr.iaOtherIcon.length; i++) {
            // Tile i sits on page i/8, in row i%8/4 (child 0 or 1 of the page layout) and column
            // i%4; i = 9 lands on the second page, first row, second column.
            TextView tv = (TextView) ((LinearLayout) llOther.getChildAt(i % 8 / 4)).getChildAt(i % 4);
            Drawable drawableBLOF = getResources().getDrawable(SportAttr.iaOtherIcon[i]);
            drawableBLOF.setBounds(0, 0, drawableBLOF.getMinimumWidth(), drawableBLOF.getMinimumHeight());
            tv.setCompoundDrawables(null, drawableBLOF, null, null);
            tv.setText(SportAttr.iaOtherText[i]);
            final int index = i;
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state is read again at tap time, so the check uses the latest stored
                    // value rather than whatever the icon last showed.
                    String bleState = IBraceletplusSQLiteHelper.getRunningData(null,
                            "cur_ble_state", String.valueOf(BluetoothProfile.STATE_DISCONNECTED));

                    if (!bleState.equals(String.valueOf(BluetoothProfile.STATE_CONNECTED))) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.app_device_disconnected)
                                .setPositiveButton(R.string.action_ok, null)
                                .show();
                    } else {
                        Intent intent = new Intent(getActivity(), SportOtherActivity.class);
                        // The index and its mode from SportAttr.iaOtherMode go to
                        // SportOtherActivity, so iaOtherMode and iaOtherText must be at least as
                        // long as iaOtherIcon.
                        intent.putExtra("index", index);
                        intent.putExtra("mode", SportAttr.iaOtherMode[index]);
                        startActivity(intent);
                    }
                }
            });

            // A page is closed after every eighth tile or after the last one, and a fresh layout
            // is inflated for the next; 10 icons give pages of 8 and 2.
            if (i % 8 == 7
                    || i == SportAttr.iaOtherIcon.length - 1) {
                alOther.add(llOther);
                llOther = (LinearLayout) getActivity().getLayoutInflater().inflate(
                        R.layout.item_viewpager_gps, null);
            }
        }
        // The indicator is visible only when the tiles need more than one page.
        ivIndicate.setVisibility(SportAttr.iaOtherIcon.length > 8 ? View.VISIBLE : View.INVISIBLE);
        MyPageAdapter mPageAdapter = new MyPageAdapter(alOther);
        vp.setAdapter(mPageAdapter);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only the first two positions change the image; any later position leaves the
                // previous image in place.
                if (position == 0) {
                    ivIndicate.setImageResource(R.mipmap.page_left);
                } else if (position == 1) {
                    ivIndicate.setImageResource(R.mipmap.page_right);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the history icon and the start button launch anything; ids with no case are
        // ignored.
        switch (view.getId()) {
            case R.id.ivHistory:
                Intent intent = new Intent(getActivity(), MainHistoryActivity.class);
                intent.putExtra(MainFragment.MainFragment_MORE_LAYOUT, 4);
                startActivity(intent);
                break;
            case R.id.bStart:
                startActivity(new Intent(getActivity(), GpsCheckActivity.class));
                break;
        }
    }

    /**
     * Sends one ACTION_DATA_AVAILABLE broadcast per string, in array order, each carrying that
     * string as EXTRA_DATA; an empty array sends nothing.
     */
    public void testBle(String[] strValues) {
        for (int i = 0; i < strValues.length; i++) {
            final Intent intent = new Intent("com.lanratra.ibraceletplus.smartwristband.bluetooth.le.ACTION_DATA_AVAILABLE");
            intent.putExtra("com.lanratra.ibraceletplus.smartwristband.bluetooth.le.EXTRA_DATA", strValues[i]);
            getActivity().sendBroadcast(intent);
        }
    }
}
