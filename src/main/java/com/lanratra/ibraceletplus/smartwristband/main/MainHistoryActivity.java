/*
 * Hosts the history screen: a title bar, four bottom tabs and one content area (id_content) that
 * shows one of six history fragments at a time. onCreate binds the views and picks the first
 * fragment from an intent extra through setDefaultFragment. It then decides from a stored firmware
 * string whether the heart tab is visible, and repeats that check whenever the device-version
 * broadcast arrives. Tab taps and the initial choice both go through setFragmentsSelection, which
 * adds the chosen fragment, removes the others and records the index in lastIndex; setBackground
 * then highlights one tab. shareTab is updated alongside and tells the share button which public
 * summary fields to send to AppDataShareActivity.
 */
package com.lanratra.ibraceletplus.smartwristband.main;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaeger.library.StatusBarUtil;
import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.SportAttr;
import com.lanratra.ibraceletplus.smartwristband.fragment.HistoryBloodPressureFragment;
import com.lanratra.ibraceletplus.smartwristband.fragment.HistoryDeviceSportFragment;
import com.lanratra.ibraceletplus.smartwristband.fragment.HistoryHeartFragment;
import com.lanratra.ibraceletplus.smartwristband.fragment.HistoryMoreFragment;
import com.lanratra.ibraceletplus.smartwristband.fragment.HistorySleepFragment;
import com.lanratra.ibraceletplus.smartwristband.fragment.HistoryStepFragment;
import com.lanratra.ibraceletplus.smartwristband.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;

/**
 * 主页-历史记录Activity
 */

public class MainHistoryActivity extends BleFragmentActivity implements View.OnClickListener {
    /**
     * Title bar whose background color setFragmentsSelection sets from colorTitle on every switch
     * that is not skipped.
     */
    private LinearLayout llTitle;

    private ImageView step_image;
    private ImageView sleep_image;
    /**
     * Kept as a field, unlike the other tab containers, because ininHeartView changes its
     * visibility after onCreate.
     */
    private LinearLayout heart_tab;         //心跳和血压
    private ImageView heart_image;
    private ImageView more_image;

    /**
     * Indicators under the four tabs; setBackground makes the selected tab's one VISIBLE and the
     * other three INVISIBLE.
     */
    private TextView index_port1;
    private TextView index_port2;
    private TextView index_port3;
    private TextView index_port4;
    private TextView history_title;
    /**
     * Shown or hidden together with heart_tab by ininHeartView.
     */
    private LinearLayout index_port_layout;

    /**
     * After any committed switch, only the chosen fragment's reference is non-null, because
     * setFragmentsSelection removes and nulls the other five; a revisited tab gets a new instance.
     */
    private HistoryStepFragment historyStepFragment;
    private HistorySleepFragment historySleepFragment;
    private HistoryHeartFragment historyHeartFragment;
    private HistoryMoreFragment historyMoreFragment;
    private HistoryDeviceSportFragment deviceSportFragment;
    private HistoryBloodPressureFragment bloodPressureFragment;

    /**
     * Share button; initShare attaches its click handler by the same id, and the button is
     * INVISIBLE while tab 4 is selected.
     */
    private LinearLayout share_layout;

    /**
     * Static values computed in pixels in onCreate; they hold 0 until the first onCreate runs and
     * keep the last computed values afterwards.
     */
    public static int paddingTop;
    /**
     * Overwritten only in setDefaultFragment case 5 from the MainFragment_SPORT_TYPE extra, where
     * it is used as an index into SportAttr.iaMainText.
     */
    public static int sportType = 1;
    public static int viewHightMin;
    /**
     * Display density used for the dp-to-pixel conversions in onCreate.
     */
    private float scale;

    /**
     * Runs ininHeartView again each time the device-version broadcast arrives, so heart tab
     * visibility is recomputed from whatever version string is stored at that moment, without
     * restarting the activity.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("smartwristband.ACTION_NOTIFY_GET_DEVICEVERSION")) {
               ininHeartView();
            }
        }
    };
    /**
     * Passed as the third argument of getRunningData in getdeviceVersion; nothing in this class
     * assigns it after construction.
     */
    private String deviceVersion = "";


    /**
     * setFragmentsSelection reads entry index - 1, so the six entries line up with fragment
     * indexes 1 to 6.
     */
    private String[] colorTitle = {"#ff561b", "#1c2a7a", "#ff4d6a", "#24B7ED", "#24B7ED", "#ff4d6a"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bStopService = false;
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.history_activity);

        // viewHightMin is 15dp and paddingTop 20dp, converted to pixels. At density 2,
        // viewHightMin is 30 and paddingTop is 40.
        viewHightMin = 15;
        scale = getResources().getDisplayMetrics().density;
        viewHightMin = (int) (viewHightMin * scale);
        paddingTop = 20;
        paddingTop = (int) (paddingTop * scale);

        //初始化切换按钮
        findViewById(R.id.step_tab).setOnClickListener(this);
        findViewById(R.id.sleep_tab).setOnClickListener(this);
        heart_tab = (LinearLayout) findViewById(R.id.heart_tab);
        heart_tab.setOnClickListener(this);
        findViewById(R.id.more_tab).setOnClickListener(this);

        step_image = (ImageView) findViewById(R.id.step_image);
        sleep_image = (ImageView) findViewById(R.id.sleep_image);
        heart_image = (ImageView) findViewById(R.id.heart_image);
        more_image = (ImageView) findViewById(R.id.more_image);

        index_port1 = (TextView) findViewById(R.id.index_port1);
        index_port2 = (TextView) findViewById(R.id.index_port2);
        index_port3 = (TextView) findViewById(R.id.index_port3);
        index_port4 = (TextView) findViewById(R.id.index_port4);

        history_title = (TextView) findViewById(R.id.history_title);
        index_port_layout = (LinearLayout) findViewById(R.id.index_port_layout);

        share_layout = (LinearLayout) findViewById(R.id.share_layout);

        llTitle = (LinearLayout) findViewById(R.id.llTitle);

        // The menu area closes the activity; onDestroy then unregisters the receiver.
        findViewById(R.id.llMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainHistoryActivity.this.finish();
            }
        });
        // initShare only attaches the listener; the values it sends are read when the button is
        // tapped, not now.
        initShare();
        //设置默认Fragment
        setDefaultFragment(getIntent());

        // Registered only after all views are bound, because onReceive calls ininHeartView, which
        // touches heart_tab and index_port_layout.
        IntentFilter filter = new IntentFilter();
        filter.addAction("smartwristband.ACTION_NOTIFY_GET_DEVICEVERSION");
        registerReceiver(receiver, filter);
        // Runs once right away, so the heart tab state is set even if no broadcast ever arrives.
        ininHeartView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; without it, Android reports the receiver as
        // leaked when the activity is destroyed.
        unregisterReceiver(receiver);
    }

    /**
     * Shows heart_tab and index_port_layout only when the stored version string passes two checks:
     * SysUtils.hexStr2Str must return exactly 12 characters, and MatchUtil.isShowHeartTest must
     * accept the slice taken from them. Every path sets an explicit visibility, so each call
     * overrides the previous state.
     */
    private void ininHeartView() {
        String hexStr = SysUtils.hexStr2Str(getdeviceVersion());
        // A null result or any length other than 12 hides both views before substring runs, so
        // substring(4, 8) never goes past the end.
        if (hexStr == null || hexStr.length() != 12) {
            heart_tab.setVisibility(View.GONE);
            index_port_layout.setVisibility(View.GONE);
        } else {
            // Takes the four characters at positions 4 through 7; of a 12-character string
            // numbered 0 to 11, these are the fifth to eighth characters.
            String fwVersion = hexStr.substring(4, 8);
            boolean bool = MatchUtil.isShowHeartTest(fwVersion);

            if (!bool) {
                heart_tab.setVisibility(View.GONE);
                index_port_layout.setVisibility(View.GONE);
            } else {
                heart_tab.setVisibility(View.VISIBLE);
                index_port_layout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the lookup key from the stored device address and returns the running-data value
     * saved under it. ininHeartView is the only caller here.
     */
    private String getdeviceVersion() {
        BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        String record_device_deviceAddr = "";
        // When the stored device has no address, the key is just the device_fw_ prefix.
        if (bleDeviceItem.getBleDeviceAddress() != null) {
            record_device_deviceAddr = bleDeviceItem.getBleDeviceAddress();
            // Colons are stripped, so an address made of six colon-separated pairs gives a
            // 12-character suffix after device_fw_.
            record_device_deviceAddr = record_device_deviceAddr.replaceAll(":", "");
        }
        return IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "device_fw_" + record_device_deviceAddr, deviceVersion);
    }

    /**
     * Index of the fragment last committed; 0 means none yet, so the first call with any index
     * from 1 to 6 always proceeds.
     */
    private int lastIndex = 0;

    /**
     * Switches the content area to fragment index 1 to 6 within the caller's transaction, sets the
     * title bar color and, in all cases except 4, the status bar color, then commits. The caller
     * must have begun the transaction, and this method is the one that commits it.
     */
    private void setFragmentsSelection(int index, FragmentTransaction transaction) {
        // The same index returns without committing, so the caller's transaction is discarded and
        // the fragment, title color and status bar stay as they are.
        if (index == lastIndex)
            return;

        // colorTitle has six entries, so the index must be 1 to 6; callers in this class pass only
        // values in that range.
        llTitle.setBackgroundColor(Color.parseColor(colorTitle[index - 1]));

        // In each case, a fragment that does not exist yet is added. Then it is shown and every
        // other fragment is removed and set to null, so a later visit to those tabs creates them
        // again.
        switch (index) {
            case 1:
                StatusBarUtil.setColor(this, getResources().getColor(R.color.sport_second_axis_x_data_chart));
                if (historyStepFragment == null) {
                    historyStepFragment = new HistoryStepFragment();
                    transaction.add(R.id.id_content, historyStepFragment);
                }
                transaction.show(historyStepFragment);
                if (historySleepFragment != null) {
                    transaction.remove(historySleepFragment);
                    historySleepFragment = null;
                }
                if (historyHeartFragment != null) {
                    transaction.remove(historyHeartFragment);
                    historyHeartFragment = null;
                }
                if (historyMoreFragment != null) {
                    transaction.remove(historyMoreFragment);
                    historyMoreFragment = null;
                }
                if (deviceSportFragment != null) {
                    transaction.remove(deviceSportFragment);
                    deviceSportFragment = null;
                }
                if (bloodPressureFragment != null) {
                    transaction.remove(bloodPressureFragment);
                    bloodPressureFragment = null;
                }
                break;
            case 2:
                StatusBarUtil.setColor(this, getResources().getColor(R.color.main_fragment_sleep_bottom));
                if (historySleepFragment == null) {
                    historySleepFragment = new HistorySleepFragment();
                    transaction.add(R.id.id_content, historySleepFragment);
                }
                transaction.show(historySleepFragment);
                if (historyStepFragment != null) {
                    transaction.remove(historyStepFragment);
                    historyStepFragment = null;
                }
                if (historyHeartFragment != null) {
                    transaction.remove(historyHeartFragment);
                    historyHeartFragment = null;
                }
                if (historyMoreFragment != null) {
                    transaction.remove(historyMoreFragment);
                    historyMoreFragment = null;
                }
                if (deviceSportFragment != null) {
                    transaction.remove(deviceSportFragment);
                    deviceSportFragment = null;
                }
                if (bloodPressureFragment != null) {
                    transaction.remove(bloodPressureFragment);
                    bloodPressureFragment = null;
                }
                break;
            case 3:
                StatusBarUtil.setColor(this, getResources().getColor(R.color.main_fragment_blood_bottom));
                if (historyHeartFragment == null) {
                    historyHeartFragment = new HistoryHeartFragment();
                    transaction.add(R.id.id_content, historyHeartFragment);
                }
                transaction.show(historyHeartFragment);
                if (historyStepFragment != null) {
                    transaction.remove(historyStepFragment);
                    historyStepFragment = null;
                }
                if (historySleepFragment != null) {
                    transaction.remove(historySleepFragment);
                    historySleepFragment = null;
                }
                if (historyMoreFragment != null) {
                    transaction.remove(historyMoreFragment);
                    historyMoreFragment = null;
                }
                if (deviceSportFragment != null) {
                    transaction.remove(deviceSportFragment);
                    deviceSportFragment = null;
                }
                if (bloodPressureFragment != null) {
                    transaction.remove(bloodPressureFragment);
                    bloodPressureFragment = null;
                }
                break;
            // This case sets no status bar color, so the bar keeps the color of the fragment shown
            // before.
            case 4:
                if (historyMoreFragment == null) {
                    historyMoreFragment = new HistoryMoreFragment();
                    transaction.add(R.id.id_content, historyMoreFragment);
                }
                transaction.show(historyMoreFragment);
                if (historyStepFragment != null) {
                    transaction.remove(historyStepFragment);
                    historyStepFragment = null;
                }
                if (historySleepFragment != null) {
                    transaction.remove(historySleepFragment);
                    historySleepFragment = null;
                }
                if (historyHeartFragment != null) {
                    transaction.remove(historyHeartFragment);
                    historyHeartFragment = null;
                }
                if (deviceSportFragment != null) {
                    transaction.remove(deviceSportFragment);
                    deviceSportFragment = null;
                }
                if (bloodPressureFragment != null) {
                    transaction.remove(bloodPressureFragment);
                    bloodPressureFragment = null;
                }

                break;
            case 5:
                StatusBarUtil.setColor(this, getResources().getColor(R.color.main_blue_bg));
                if (deviceSportFragment == null) {
                    deviceSportFragment = new HistoryDeviceSportFragment();
                    transaction.add(R.id.id_content, deviceSportFragment);
                }
                transaction.show(deviceSportFragment);
                if (historyStepFragment != null) {
                    transaction.remove(historyStepFragment);
                    historyStepFragment = null;
                }
                if (historySleepFragment != null) {
                    transaction.remove(historySleepFragment);
                    historySleepFragment = null;
                }
                if (historyHeartFragment != null) {
                    transaction.remove(historyHeartFragment);
                    historyHeartFragment = null;
                }
                if (historyMoreFragment != null) {
                    transaction.remove(historyMoreFragment);
                    historyMoreFragment = null;
                }
                if (bloodPressureFragment != null) {
                    transaction.remove(bloodPressureFragment);
                    bloodPressureFragment = null;
                }
                break;
            case 6:
                // Uses the same status bar color as case 3.
                StatusBarUtil.setColor(this, getResources().getColor(R.color.main_fragment_blood_bottom));
                if (bloodPressureFragment == null) {
                    bloodPressureFragment = new HistoryBloodPressureFragment();
                    transaction.add(R.id.id_content, bloodPressureFragment);
                }
                transaction.show(bloodPressureFragment);
                if (historyStepFragment != null) {
                    transaction.remove(historyStepFragment);
                    historyStepFragment = null;
                }
                if (historySleepFragment != null) {
                    transaction.remove(historySleepFragment);
                    historySleepFragment = null;
                }
                if (historyMoreFragment != null) {
                    transaction.remove(historyMoreFragment);
                    historyMoreFragment = null;
                }
                if (deviceSportFragment != null) {
                    transaction.remove(deviceSportFragment);
                    deviceSportFragment = null;
                }
                if (historyHeartFragment != null) {
                    transaction.remove(historyHeartFragment);
                    historyHeartFragment = null;
                }
                break;
        }
        // One commit applies the add, the show and all removals together.
        transaction.commit();
        // Updated only after the commit, so the early return above never changes it.
        lastIndex = index;
    }

    /**
     * Chooses what the share click sends; it takes the same value as the fragment index, and 4
     * makes the share click return without opening anything.
     */
    private int shareTab = 1;
    /**
     * Sent as the date extra for every share type; nothing in this class assigns it after
     * construction.
     */
    public String recordTime = "2016-12-19";
    /**
     * Summary values that the share click copies into extras at tap time; this class only reads
     * them.
     */
    public String steps = "";
    public String distance = "";
    public String calorie = "";
    public String unit = "";
    public String totalSleeps = "";
    public String deepSleeps = "";
    public String lightSleeps = "";
    public String awakeSleeps = "";
    public String averageHearts = "";
    public String maxHearts = "";
    public String minHearts = "";

    /**
     * For shareTab 5, the share click sends DeviceSportCalorie as the calorie extra.
     */
    public int DeviceSportType = 1;
    public String DeviceSportSteps = "";
    public String DeviceSportTime = "";
    public String DeviceSportCalorie = "";

    /**
     * These start as dashes and are sent as the max and min extras when shareTab is 6.
     */
    public String BloodPressure_Max = "--";
    public String BloodPressure_Min = "--";


    /**
     * tab的切换事件
     */
    @Override
    public void onClick(View view) {
        // Each tap begins a new transaction; setFragmentsSelection commits it, or leaves it
        // uncommitted when the tapped tab is already shown.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // The open transition applies to the add, show and remove operations recorded in this
        // transaction.
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        switch (view.getId()) {
            // Each branch sets the title, shareTab and share visibility, switches the fragment,
            // then highlights the tab; tabs map to fragment indexes 1 to 4 in order.
            case R.id.step_tab:
                history_title.setText(getResources().getString(R.string.today_step));
                shareTab = 1;
                share_layout.setVisibility(View.VISIBLE);
                setFragmentsSelection(1, fragmentTransaction);
                setBackground(true, false, false, false);
                break;
            case R.id.sleep_tab:
                history_title.setText(getResources().getString(R.string.dup_main_chart_sleep));
                shareTab = 2;
                share_layout.setVisibility(View.VISIBLE);
                setFragmentsSelection(2, fragmentTransaction);
                setBackground(false, true, false, false);
                break;
            case R.id.heart_tab:
                history_title.setText(getResources().getString(R.string.heart_rate));
                shareTab = 3;
                share_layout.setVisibility(View.VISIBLE);
                setFragmentsSelection(3, fragmentTransaction);
                setBackground(false, false, true, false);
                break;
            case R.id.more_tab:
                history_title.setText(getResources().getString(R.string.nav_main_history_running));
                // INVISIBLE keeps the button's space in the layout while hiding it; the share
                // listener also returns early for shareTab 4.
                share_layout.setVisibility(View.INVISIBLE);
                shareTab = 4;
                setFragmentsSelection(4, fragmentTransaction);
                setBackground(false, false, false, true);
                break;
            // Any other view that reaches this listener is ignored.
            default:
                break;
        }
    }


    /**
     * 设置tab背景
     */
    private void setBackground(boolean b1, boolean b2, boolean b3, boolean b4) {
        // Each flag drives one tab: true gives the pressed drawable and a VISIBLE indicator, false
        // gives the normal drawable and an INVISIBLE indicator. Every call in this class passes
        // exactly one true flag.
        if (b1) {
            step_image.setBackground(getResources().getDrawable(R.drawable.history_step_press));
            index_port1.setVisibility(View.VISIBLE);
        } else {
            step_image.setBackground(getResources().getDrawable(R.drawable.history_step));
            index_port1.setVisibility(View.INVISIBLE);
        }

        if (b2) {
            sleep_image.setBackground(getResources().getDrawable(R.drawable.history_sleep_press));
            index_port2.setVisibility(View.VISIBLE);
        } else {
            sleep_image.setBackground(getResources().getDrawable(R.drawable.history_sleep));
            index_port2.setVisibility(View.INVISIBLE);
        }

        if (b3) {
            heart_image.setBackground(getResources().getDrawable(R.drawable.history_heart_press));
            index_port3.setVisibility(View.VISIBLE);
        } else {
            heart_image.setBackground(getResources().getDrawable(R.drawable.history_heart));
            index_port3.setVisibility(View.INVISIBLE);
        }

        if (b4) {
            more_image.setBackground(getResources().getDrawable(R.drawable.history_more_press));
            index_port4.setVisibility(View.VISIBLE);
        } else {
            more_image.setBackground(getResources().getDrawable(R.drawable.history_more));
            index_port4.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * 设置默认的Fragment
     */
    private void setDefaultFragment(Intent intent) {
        // The extra picks the first fragment and defaults to 1 when absent; a value outside 1 to 6
        // matches no case, so no fragment is shown and the transaction is never committed.
        int index = intent.getIntExtra(MainFragment.MainFragment_MORE_LAYOUT, 1);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        switch (index) {
            case 1:
                history_title.setText(getResources().getString(R.string.today_step));
                shareTab = 1;
                share_layout.setVisibility(View.VISIBLE);
                setFragmentsSelection(index, transaction);
                setBackground(true, false, false, false);
                break;
            case 2:
                history_title.setText(getResources().getString(R.string.dup_main_chart_sleep));
                shareTab = 2;
                share_layout.setVisibility(View.VISIBLE);
                setFragmentsSelection(index, transaction);
                setBackground(false, true, false, false);
                break;
            case 3:
                history_title.setText(getResources().getString(R.string.heart_rate));
                shareTab = 3;
                share_layout.setVisibility(View.VISIBLE);
                setFragmentsSelection(index, transaction);
                setBackground(false, false, true, false);
                break;
            case 4:
                history_title.setText(getResources().getString(R.string.nav_main_history_running));
                shareTab = 4;
                share_layout.setVisibility(View.INVISIBLE);
                setFragmentsSelection(index, transaction);
                setBackground(false, false, false, true);
                break;
            // setBackground is not called here, so the tab images and indicators keep their layout
            // state. The title is set after the switch, from SportAttr.iaMainText at position
            // sportType; for example, with no sport type extra, sportType is 1 and the second
            // entry is used.
            case 5:
                sportType = intent.getIntExtra(MainFragment.MainFragment_SPORT_TYPE, 1);
                shareTab = 5;
                share_layout.setVisibility(View.VISIBLE);
                setFragmentsSelection(index, transaction);
                history_title.setText(SportAttr.iaMainText[sportType]);
                break;
            // The blood pressure fragment (index 6) highlights the heart tab, the same as case 3.
            case 6:
                history_title.setText(getResources().getString(R.string.blood_pressure));
                shareTab = 6;
                share_layout.setVisibility(View.VISIBLE);
                setFragmentsSelection(index, transaction);
                setBackground(false, false, true, false);
                break;
        }
    }

    /**
     * Maps shareTab to the type extra: 1 sends 0, 2 sends 1, 3 sends 4, 5 sends 3 and 6 sends 5.
     * Each type carries its own value extras, and shareTab 4 returns before startActivity.
     */
    private void initShare() {
        findViewById(R.id.share_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainHistoryActivity.this, AppDataShareActivity.class);
                // Added before the branch, so every started share carries the date.
                intent.putExtra("date", recordTime);
                if (shareTab == 1) {
                    intent.putExtra("type", 0);
                    intent.putExtra("step", steps);
                    intent.putExtra("calorie", calorie);
                    intent.putExtra("distance", distance);
                    intent.putExtra("unit", unit);
                } else if (shareTab == 2) {
                    intent.putExtra("type", 1);
                    intent.putExtra("sleep", totalSleeps);
                    intent.putExtra("deep", deepSleeps);
                    intent.putExtra("light", lightSleeps);
                    intent.putExtra("wake", awakeSleeps);
                } else if (shareTab == 3) {
                    intent.putExtra("type", 4);
                    intent.putExtra("ave", averageHearts);
                    intent.putExtra("max", maxHearts);
                    intent.putExtra("min", minHearts);
                } else if (shareTab == 4) {
                    // Nothing opens for the more tab, even though its button is already hidden.
                    return;
                } else if (shareTab == 5) {
                    intent.putExtra("type", 3);
                    intent.putExtra("calorie", DeviceSportCalorie);
                } else if (shareTab == 6) {
                    intent.putExtra("type", 5);
                    intent.putExtra("max", BloodPressure_Max);
                    intent.putExtra("min", BloodPressure_Min);
                }
                // Reached for shareTab 1, 2, 3, 5 and 6, each with the extras set in its branch.
                startActivity(intent);
            }
        });
    }

}
