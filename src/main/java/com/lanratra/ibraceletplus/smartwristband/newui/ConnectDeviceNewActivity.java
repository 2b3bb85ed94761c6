/*
 * Shows a screen for choosing which wristband to connect to. It scans for nearby bands, lists them
 * with their signal strength, and connects to the band the user taps. Scan results and connection
 * states arrive as broadcasts to a receiver that init registers and onDestroy unregisters. The
 * receiver, the click handlers and the adapter all share the nearby and connected lists on the
 * main thread. A scan stops on its own after 15 seconds, while a background thread animates the
 * scan icon through a main-thread handler. The call button sends a four-byte request to the
 * connected band and animates until the request is stopped again.
 */
package com.lanratra.ibraceletplus.smartwristband.newui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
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
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItems;
import com.lanratra.ibraceletplus.smartwristband.bean.ComparatorBleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @desc 连接设备
 * 连接手环
 */

public class ConnectDeviceNewActivity extends BleFragmentActivity {



    /**
     * Declared here but never assigned in this class; all database calls below use
     * MainActivity.iBraceletplusHelper instead.
     */
    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    private String TAG = "DeviceActivity";
    /**
     * Animation thread that runs scaningBand; it is non-null only while a scan is active, so
     * scanDevices can tell whether a thread is already running.
     */
    private Thread mScanningThread;

    /**
     * 存在本地的手环信息
     */
    private BleDeviceItems items;

    // 设备列表
    private List<BleDeviceItem> BleDeviceConnectedItemList;
    /**
     * Backs the list view through nearbyListAdapter, so any change to it must be followed by
     * notifyDataSetChanged.
     */
    private List<BleDeviceItem> BleDeviceNearbyItemList;
    private listDeviceViewAdapter nearbyListAdapter = null;

    // 蓝牙状态
    private TextView tvConnectState;

    // 扫描设备的相关控件
    private ImageView ivBleScan, btCallBand, btDisconnect;      // 扫描,拨打手环电话,断开蓝牙连接.
    /**
     * Read by the scan animation thread as its loop condition, so setting it to false is what ends
     * that thread.
     */
    protected boolean scaning = false;          // 是否正在扫描
    /**
     * Lets callBand send the start and stop requests only when the state actually changes.
     */
    protected boolean calling = false;          // 是否正在通话
    /**
     * Holds the 15-second abortSearchingBand timeout; scanDevices(false) removes everything queued
     * on it.
     */
    protected Handler scaningBandHandle = new Handler();
    /**
     * Runs the searchingBand frame loop on the call button while a call is active.
     */
    private Handler searchingBandHandle = new Handler();
    /**
     * Animation frames for the call button, cycled every 200 ms by searchingBand.
     */
    private int[] searching_band_icon_set = new int[]{
            R.drawable.searchband,
            R.drawable.searchband01,
            R.drawable.searchband02,
            R.drawable.searchband03};
    /**
     * Scan icon frames. The last drawable is listed twice, so with 200 ms per frame it stays on
     * screen for 400 ms per cycle.
     */
    private int[] scaning_band_icon_set = new int[]{
            R.drawable.ble_searching_1,
            R.drawable.ble_searching_2,
            R.drawable.ble_searching_3,
            R.drawable.ble_searching_4,
            R.drawable.ble_searching_4};
    /**
     * Message code that the scan thread posts; message.obj carries the frame index.
     */
    private static final int MSG_SCANING = 0;

    // 已连接设备的相关控件
    LinearLayout llConnected;           // 连接栏
    /**
     * Filled in by init; onItemClick and getConnectedListData check llConnected for null before
     * they use these views.
     */
    TextView tvConnectedName, tvConnectedAddress;           // 连接设备名,连接的mac地址

    /**
     * Sets up the screen. The lists must exist before the adapter wraps them, and items must be
     * loaded before init, because init calls getConnectedListData, which looks up nicknames in
     * items.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        bStopService = false;
        setContentView(R.layout.connectdevice_newactivity);

        LinearLayout llMenu = findViewById(R.id.llMenu);
        llMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConnectDeviceNewActivity.this.finish();
            }
        });

        // On Android 6 and later, a BLE scan needs location to be switched on, so the user is
        // offered a way to open the location settings.
        if (!SysUtils.gpsIsOpen(this)) {
            if (SysUtils.checkAndroid6()) {
                AlertDialog dialog = new AlertDialog.Builder(ConnectDeviceNewActivity.this)
                        .setTitle(R.string.android_6_needs_location_title)
                        .setMessage(R.string.android_6_needs_location_message)
                        .setNeutralButton(R.string.android_6_needs_location_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent();
                                // If no activity handles the location settings screen, the general
                                // settings screen is tried instead, and a failure there is
                                // ignored.
                                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    intent.setAction(Settings.ACTION_SETTINGS);
                                    try {
                                        startActivity(intent);
                                    } catch (Exception ignore) {
                                    }
                                }
                            }
                        }).setPositiveButton(R.string.action_ok, null).show();
            }
        }

        BleDeviceConnectedItemList = new ArrayList<BleDeviceItem>();
        BleDeviceNearbyItemList = new ArrayList<BleDeviceItem>();

        // Row views carry a ViewHolder tag, and the click handler reads the MAC address from that
        // tag instead of from the position.
        ListView lv = findViewById(R.id.nearby_device_listView);
        nearbyListAdapter = new listDeviceViewAdapter(this, BleDeviceNearbyItemList);
        nearbyListAdapter.setType(listDeviceViewAdapter.DEVICE_NEARBY);
        lv.setAdapter(nearbyListAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Swaps the tapped band into the connected list, stores it, connects to it and
                // closes the screen. Any exception is logged, and the screen then stays open.
                try {
                    BleDeviceItem saveItem = null;
                    boolean found = false;

                    // Stops the call-button animation before the old connection is dropped.
                    searchingBandHandle.removeCallbacksAndMessages(null);
                    ViewHolder temp = (ViewHolder) view.getTag();
                    String mac = temp.mac;
                    // Moves the previously connected band back into the nearby list, so the user
                    // can pick it again. The connected list holds at most one entry.
                    if (BleDeviceConnectedItemList.size() == 1) {
                        saveItem = BleDeviceConnectedItemList.get(0);
                        BleDeviceNearbyItemList.add(saveItem);
                    }

                    found = false;
                    // Matches the MAC address case-insensitively, then moves the match into the
                    // connected list and removes it from the nearby list through the iterator,
                    // which is safe while iterating.
                    for (Iterator iter = BleDeviceNearbyItemList.iterator(); iter.hasNext(); ) {
                        saveItem = (BleDeviceItem) iter.next();
                        if (saveItem.getBleDeviceAddress().equalsIgnoreCase(mac)) {
                            BleDeviceConnectedItemList.clear();
                            BleDeviceConnectedItemList.add(saveItem);
                            iter.remove();
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        Log.w("BLE service", "connect item is null");
                        return;
                    }

                    // 断开原来的连接
                    disconnect(true);

                    // Saves the chosen band under the fixed type string "power watch", the same
                    // type that the receiver gives to new scan entries.
                    IBraceletplusSQLiteHelper.insertDeviceInfoData(MainActivity.iBraceletplusHelper, saveItem.getBleDeviceName(),
                            saveItem.getBleDeviceAddress(), "power watch");
                    // Sends the stop request if a call is active. This comes after
                    // disconnect(true), so whether it reaches the band depends on sendBleReq.
                    callBand(false);
                    // 连接设备
                    reconnectBleDevice(saveItem.getBleDeviceAddress());

                    // 刷新数据
                    nearbyListAdapter.notifyDataSetChanged();
                    if (llConnected != null) {
                        llConnected.setVisibility(View.VISIBLE);
                        String name = saveItem.getBleDeviceName();
                        // Adds the last two MAC address groups to the name unless the name already
                        // has a bracket, e.g. "Band" with address AA:BB:CC:DD:EE:FF becomes
                        // "Band(EEFF)". This needs at least six colon-separated groups.
                        String[] printAddress = saveItem.getBleDeviceAddress().split(":");
                        if(!saveItem.getBleDeviceName().contains("(")){
                            name = name + "(" + printAddress[4] + printAddress[5] + ")";
                        }
                        tvConnectedName.setText(name);
                        tvConnectedAddress.setText(saveItem.getBleDeviceAddress());
                    }
                    ConnectDeviceNewActivity.this.finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("BLE service", "ble connect ble device: excption");
                }
            }
        });

        // Nickname table, read once here. Later binding updates re-read the connected device but
        // not this table.
        items = IBraceletplusSQLiteHelper.getBindedDevices(MainActivity.iBraceletplusHelper);
        // 初始化View
        init();
        // scaning starts out false, so this branch always starts a scan when the screen opens,
        // with a 15-second automatic stop.
        if (!scaning) {
            BleDeviceNearbyItemList.clear();
            nearbyListAdapter.notifyDataSetChanged();
            scaning = true;
            scaningBandHandle.postDelayed(abortSearchingBand, 15000);
        } else {
            scaning = false;
            scaningBandHandle.removeCallbacksAndMessages(null);
            ivBleScan.setImageResource(R.drawable.ble_searching_1);
        }
        scanDevices(scaning);
    }

    /**
     * Undoes init's registration and stops the scan thread. It cancels a pending automatic call
     * stop and sends the stop request if a call is still active.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        scanDevices(false);
        callBandHandler.removeCallbacksAndMessages(null);
        callBand(false);
        super.onDestroy();
    }

    /**
     * 扫描设备
     * @param call              是否开始扫描
     */
    private void scanDevices(boolean call) {
        // scanLeDevice comes from the base class; this method adds the list reset and the icon
        // animation.
        scanLeDevice(call);

        if (call) {//start thread to do scaning device;
            BleDeviceNearbyItemList.clear();
            nearbyListAdapter.notifyDataSetChanged();

            scaning = true;
            // Starts a new animation thread only if none is running. All threads share the single
            // scaningBand runnable, so the animation resumes from its last frame.
            if (mScanningThread == null) {
                mScanningThread = new Thread(scaningBand);
                mScanningThread.start();
            }
        } else {//stop thread to do scaning device;
            // scaning is set to false before the thread is interrupted. The interrupt only cuts
            // the 200 ms sleep short, and the loop then sees the false flag and exits.
            scaning = false;
            if (mScanningThread != null) {
                mScanningThread.interrupt();
                mScanningThread = null;
            }

            // Removing all callbacks also cancels the 15-second abortSearchingBand timeout, so a
            // stopped scan cannot be stopped again later.
            scaningBandHandle.removeCallbacksAndMessages(null);
            ivBleScan.setImageResource(R.drawable.ble_searching_1);
        }
    }

    /**
     * 拨打手环电话
     * @param call              电话状态 0:结束通话 1:拨打电话
     */
    private void callBand(boolean call) {
        // Builds the request bytes. Only bytes 2 and 3 differ between start and stop, and a call
        // that would not change the state sends nothing.
        byte[] phone = new byte[4];
        phone[0] = (byte) 0xF3;
        phone[1] = 0x01;
        phone[2] = 0x01;
        // Starts only when no call is active: it marks calling, starts the button animation after
        // 200 ms, then sends the start bytes.
        if(!calling) {
            if(call) {
                phone[2] = 0x01;
                phone[3] = 0x01;
                calling = true;
                searchingBandHandle.postDelayed(searchingBand, 200);
                sendBleReq(phone);
            }
        } else {
            // Stops only when a call is active: it clears calling, cancels the animation, resets
            // the icon, then sends the stop bytes.
            if(!call) {
                phone[2] = (byte)0xA1;
                phone[3] = (byte)0xA1;
                calling = false;
                searchingBandHandle.removeCallbacksAndMessages(null);
                btCallBand.setImageResource(R.drawable.searchband);
                sendBleReq(phone);
            }
        }
    }

    /**
     * 初始化控件
     */
    private void init() {
        // Looks up the views, wires the buttons, shows the stored connection and state, then
        // registers the broadcast receiver. btCallBand must be found before onNotifyBleState,
        // which uses it.
        Log.i(TAG, "init");

        // 蓝牙状态显示 TextView
        tvConnectState = (TextView) findViewById(R.id.tvConnectState);

        // 扫描按钮
        ivBleScan = (ImageView) findViewById(R.id.ivBleScan);
        // Toggles the scan. Starting clears the list and arms the 15-second automatic stop;
        // stopping cancels it, and scanDevices then applies the new flag.
        ivBleScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!scaning) {
                    BleDeviceNearbyItemList.clear();
                    nearbyListAdapter.notifyDataSetChanged();
                    scaning = true;
                    scaningBandHandle.postDelayed(abortSearchingBand, 15000);
                } else {
                    scaning = false;
                    scaningBandHandle.removeCallbacksAndMessages(null);
                    ivBleScan.setImageResource(R.drawable.ble_searching_1);
                }
                scanDevices(scaning);
            }
        });

        // 连接部分
        llConnected = (LinearLayout) findViewById(R.id.llConnected);
        tvConnectedName = (TextView) findViewById(R.id.tvConnectedName);
        tvConnectedAddress = (TextView) findViewById(R.id.tvConnectedMac);
        btCallBand = (ImageView) findViewById(R.id.btCallBand);
        btDisconnect = (ImageView) findViewById(R.id.btDisconnect);
        btCallBand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels any pending automatic toggle first, so repeated taps cannot leave an old
                // timer that flips the state later.
                callBandHandler.removeCallbacks(callBandRunnable);
                callBand(!calling);
                // Sends the stop request 3 seconds later, so a start tapped here is stopped again
                // automatically.
                if (calling) {
                    callBandHandler.postDelayed(callBandRunnable, 3000);
                }
            }
        });
        // Unbinds the band: it stops the call animation, deletes the stored device rows,
        // disconnects, clears the connected list, hides the connected bar and sends the stop
        // request if a call is active.
        btDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchingBandHandle.removeCallbacksAndMessages(null);
                // 删除所有的连接(本地数据库)
                IBraceletplusSQLiteHelper.deleteDeviceInfoData(MainActivity.iBraceletplusHelper, "");
                // 断开蓝牙连接
                disconnect(true);
                // 删除连接
                BleDeviceConnectedItemList.clear();
                // 删除显示的连接栏
                llConnected.setVisibility(View.GONE);
                setDeviceInfo("", "");
                callBand(false);
            }
        });
        getConnectedListData();
        // Shows the last stored BLE state at once; "0", the disconnected state, is used if none is
        // stored.
        onNotifyBleState(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0))));

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("smartwristband.BLESTATECHANGED_BROADCAST");
        intentFilter.addAction("smartwristband.SCANDEVICEDATA_BROADCAST");
        intentFilter.addAction("com.lanratra.ibraceletplus.smartwristband.bluetooth.le.ACTION_GATT_STACK_ERROR");
        intentFilter.addAction("smartwristband.ACTION_NOTIFY_AUTH_DEVICE");
        intentFilter.addAction("smartwristband.ACTION_NOTIFY_UPDATED_BINDED_DEVICE");
        // From Android 13, dynamic receivers must state whether they are exported; these
        // broadcasts are received only from within the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * 通知手机更新已绑定的设备
     */
    protected void onNotifyUpdatedBindedDevice() {
        Log.i(TAG, "onNotifyUpdatedBindedDevice");
        getConnectedListData();
    }

    /**
     * 通知蓝牙状态的更新(用来更新改变 去连接、扫描 按键的 状态)
     * @param curState          蓝牙状态值
     */
    public void onNotifyBleState(int curState) {
        // Starts as the disconnected text, so the default case also shows it.
        String stateInfo;
        Resources res = getResources();
        stateInfo = res.getString(R.string.state_disconnected);
        // 0 and 1 disable the call button; 0, 1 and 4 send the stop request if a call is active; 2
        // also starts device authentication; any state outside 0–5 hides the connected bar.
        switch (curState) {
            case 0:
                callBand(false);
                searchingBandHandle.removeCallbacksAndMessages(null);
                stateInfo = res.getString(R.string.state_disconnected);
                btCallBand.setImageResource(R.drawable.searchband_disable);
                btCallBand.setClickable(false);
                break;
            case 1:
                callBand(false);
                stateInfo = res.getString(R.string.state_connecting);
                btCallBand.setImageResource(R.drawable.searchband_disable);
                btCallBand.setClickable(false);
                break;
            case 2:
                stateInfo = res.getString(R.string.state_connected);
                btCallBand.setImageResource(R.drawable.searchband);
                btCallBand.setClickable(true);
                startAuthDeviceThread();
                break;
            case 3:
                stateInfo = res.getString(R.string.state_connected_completed);
                btCallBand.setImageResource(R.drawable.searchband);
                btCallBand.setClickable(true);
                break;
            case 4:
                callBand(false);
                stateInfo = res.getString(R.string.state_connected_failed);
                btCallBand.setImageResource(R.drawable.searchband);
                btCallBand.setClickable(true);
                break;
            case 5:
                stateInfo = res.getString(R.string.state_send_data_failed);
                btCallBand.setImageResource(R.drawable.searchband);
                btCallBand.setClickable(true);
                break;
            default:
                llConnected.setVisibility(View.GONE);
                break;
        }

        //update device connected state
        tvConnectState.setText(stateInfo);
    }

    /**
     * 获取连接列表(从数据库)
     * @return
     */
    public boolean getConnectedListData() {
        // Rebuilds the connected list from the stored device, which gives zero or one entries, and
        // updates the connected bar. Returns whether a stored address exists.
        boolean found = false;
        BleDeviceItem saveItem;
        Log.i(TAG, "getConnectedListData");
        BleDeviceConnectedItemList.clear();
        saveItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(MainActivity.iBraceletplusHelper);
        if (saveItem.getBleDeviceAddress() != null) {
            found = true;
            String bleDeviceAddress, bleDeviceName, nickname;
            bleDeviceName = saveItem.getBleDeviceName();
            bleDeviceAddress = saveItem.getBleDeviceAddress();
            nickname = "";
            // The first binding with the same MAC address (case-insensitive) supplies the
            // nickname; an empty nickname keeps the stored name.
            if (items != null) {
                Map<Integer, BleDeviceItem> map = items.getAllItems();
                for (Map.Entry<Integer, BleDeviceItem> entry : map.entrySet()) {
                    BleDeviceItem bleDeviceItem = entry.getValue();
                    if (bleDeviceItem.getBleDeviceAddress().equalsIgnoreCase(bleDeviceAddress)) {
                        nickname = bleDeviceItem.getNickname();
                        break;
                    }
                }
            }
            if (nickname.length() > 0) {
                saveItem.setBleDeviceName(nickname);
                bleDeviceName = nickname;
            }
            BleDeviceConnectedItemList.add(saveItem);


            if (llConnected != null) {
                llConnected.setVisibility(View.VISIBLE);
                // Same name suffix as in the click handler, e.g. "Band" with address
                // AA:BB:CC:DD:EE:FF becomes "Band(EEFF)".
                String[] printAddress = bleDeviceAddress.split(":");
                if(!bleDeviceName.contains("(")){
                    bleDeviceName = bleDeviceName + "(" + printAddress[4] + printAddress[5] + ")";
                }
                tvConnectedName.setText(bleDeviceName);
                tvConnectedAddress.setText(bleDeviceAddress);
            }
        } else {
            if (llConnected != null)
                llConnected.setVisibility(View.GONE);
        }
        return found;
    }


    /**
     * Renders the nearby list. Each row shows a name, the MAC address, the RSSI and a signal-bar
     * icon.
     */
    class listDeviceViewAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
        /**
         * The only type value set on this adapter; getType and setType just store it.
         */
        private static final int DEVICE_NEARBY = 0;

        private List<BleDeviceItem> itemList;
        private LayoutInflater layoutInflater;
        /**
         * Stored here but not read by the shown code.
         */
        Context local_context;
        protected AnimationDrawable adCallBand;     // 动画效果..暂未使用
        private int type;
        int count = 0;
        float xDown = 0, yDown = 0, xUp = 0, yUp = 0;

        public listDeviceViewAdapter(Context ctx, List<BleDeviceItem> list) {
            layoutInflater = (LayoutInflater) ctx.getSystemService(LAYOUT_INFLATER_SERVICE);
            local_context = ctx;
            itemList = list;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        /**
         * Returns the position itself, not the BleDeviceItem.
         */
        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }

        /**
         * Inflates a new row on each call instead of reusing arg1, and tags both the row and its
         * connect button with the same holder.
         */
        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            BleDeviceItem itemData = (BleDeviceItem) itemList.get(arg0);
            View view = layoutInflater.inflate(R.layout.fragment_device_listitem_text, null);
            ViewHolder holder = new ViewHolder();
            view.setTag(holder);
            holder.name = (TextView) view.findViewById(R.id.ItemTitle);
            holder.address = (TextView) view.findViewById(R.id.ItemDate);
            holder.rssi = (TextView) view.findViewById(R.id.ItemRssi);
            holder.signal = (ImageView) view.findViewById(R.id.ivSignal);
            ImageView temp = (ImageView) view.findViewById(R.id.btConnect);
            temp.setTag(holder);
            String nickname = itemData.getNickname();
            // A non-empty nickname is shown as it is; otherwise the name gets the MAC suffix, e.g.
            // "Band(EEFF)".
            if (nickname != null && !nickname.isEmpty()) {
                holder.name.setText(nickname);
            } else {
                String bleDeviceName = itemData.getBleDeviceName();
                String[] printAddress = itemData.getBleDeviceAddress().split(":");
                if(!itemData.getBleDeviceName().contains("(")){
                    bleDeviceName = bleDeviceName + "(" + printAddress[4] + printAddress[5] + ")";
                }
                holder.name.setText(bleDeviceName);

            }
            holder.address.setText(itemData.getBleDeviceAddress());
            // Maps RSSI to bars with strict thresholds: -40 gives 4 bars, -70 gives 2 (not above
            // -65 but above -80), and -95 or lower gives 0.
            int rssi = itemData.getRssi();
            holder.rssi.setText(String.valueOf(rssi));
            int imgRes;
            if (rssi > -50){
                imgRes = R.drawable.icon_signal4;
            }else if (rssi > -65){
                imgRes = R.drawable.icon_signal3;
            }else if (rssi > -80){
                imgRes = R.drawable.icon_signal2;
            }else if (rssi > -95){
                imgRes = R.drawable.icon_signal1;
            }else{
                imgRes = R.drawable.icon_signal0;
            }
            holder.signal.setImageResource(imgRes);
            // The click handler uses this MAC address to find the tapped band in the nearby list.
            holder.mac = itemData.getBleDeviceAddress();
            return view;
        }

        public int getType() {
            return this.type;
        }

        public void setType(int t) {
            this.type = t;
        }
    }



    /**
     * Holds one row's views and its MAC address; it is attached as the row's tag.
     */
    private class ViewHolder {
        TextView name;
        TextView address;
        TextView rssi;
        ImageView signal;
        String mac;
    }



    /**
     * Created on the main thread, so the scan thread can change ivBleScan safely by posting
     * messages here.
     */
    private Handler scaningDeviceAnimationHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_SCANING: {
                        int index = (Integer) message.obj;
                        ivBleScan.setImageResource(scaning_band_icon_set[index]);
                    }
                    break;
            }
            return true;
        }
    });

    /**
     * Loops on the scan thread while scaning is true and posts frame indexes 0 to 4 every 200 ms.
     * i is kept between runs, since one instance serves every thread.
     */
    private Runnable scaningBand = new Runnable() {
        private int i = 0;

        @Override
        public void run() {
            while (scaning) {
                scaningDeviceAnimationHandler.obtainMessage(MSG_SCANING, i).sendToTarget();
                // With five frames, the sequence is 0,1,2,3,4,0, and so on.
                if (i < scaning_band_icon_set.length - 1) {
                    i++;
                } else {
                    i = 0;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Runs on the main thread and changes the call-button frame every 200 ms by re-posting itself,
     * until searchingBandHandle's callbacks are removed.
     */
    Runnable searchingBand = new Runnable() {
        private int i = 0;

        @Override
        public void run() {
            btCallBand.setImageResource(searching_band_icon_set[i]);

            if (i < searching_band_icon_set.length - 1) {
                i++;
            } else {
                i = 0;
            }
            searchingBandHandle.postDelayed(this, 200);
        }
    };

    /**
     * Posted 15 s after a scan starts, to stop it.
     */
    Runnable abortSearchingBand = new Runnable() {
        private int i = 0;

        @Override
        public void run() {
            scanDevices(false);
        }
    };

    private Handler callBandHandler = new Handler();
    /**
     * Posted 3 s after a call starts from the button; at that point calling is true, so it sends
     * the stop request.
     */
    Runnable callBandRunnable = new Runnable() {
        @Override
        public void run() {
            callBand(!calling);
        }
    };

    /**
     * Handles the app's BLE broadcasts on the main thread, so it can change the lists and views
     * directly.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent mintent) {
            String action = mintent.getAction();
            int curState;
            if(action.equals("smartwristband.BLESTATECHANGED_BROADCAST")) {
                // A state broadcast without the extra is treated as 0, which is disconnected.
                curState = mintent.getIntExtra("state", 0);
                onNotifyBleState(curState);
            } else if(action.equals("smartwristband.SCANDEVICEDATA_BROADCAST")) {
                String deviceName, deviceAddress;
                int rssi;
                boolean needAddScannedItem = true;

                deviceName = mintent.getStringExtra("device_name");
                deviceAddress = mintent.getStringExtra("device_mac_address");
                rssi = mintent.getIntExtra("device_rssi", 0);
                String nickName = "";

                // Unnamed results are dropped, as are names whose key name SysUtils does not
                // support.
                if(deviceName != null){
                    deviceName = deviceName.trim();
                    String deviceKeyName = SysUtils.getDeviceKeyName(deviceName);
                    if (!SysUtils.isSupportDeviceKeyName(deviceKeyName)){
                        return;
                    }

                    // Unlike getConnectedListData, this loop has no break, so the last matching
                    // binding supplies the nickname.
                    if (items != null) {
                        Map<Integer, BleDeviceItem> map = items.getAllItems();
                        for (Map.Entry<Integer, BleDeviceItem> entry : map.entrySet()) {
                            BleDeviceItem bleDeviceItem = entry.getValue();
                            if (bleDeviceItem.getBleDeviceAddress().equalsIgnoreCase(deviceAddress)) {
                                nickName = bleDeviceItem.getNickname();
                            }
                        }
                    }

                    BleDeviceItem saveItem;
                    // An address already in the nearby or connected list only has its RSSI
                    // updated, so each band appears once.
                    for(Iterator iter = BleDeviceNearbyItemList.iterator(); iter.hasNext();) {
                        saveItem = (BleDeviceItem)iter.next();
                        if(saveItem.getBleDeviceAddress().equalsIgnoreCase(deviceAddress)) {
                            saveItem.setRssi(rssi);
                            needAddScannedItem = false;
                            break;
                        }
                    }

                    for(Iterator iter = BleDeviceConnectedItemList.iterator(); iter.hasNext();) {
                        saveItem = (BleDeviceItem)iter.next();
                        if(saveItem.getBleDeviceAddress().equalsIgnoreCase(deviceAddress)) {
                            saveItem.setRssi(rssi);
                            needAddScannedItem = false;
                            break;
                        }
                    }

                    // Only new bands cause a re-sort with ComparatorBleDeviceItem and a list
                    // refresh.
                    if(needAddScannedItem) {
                        BleDeviceItem addedItem = new BleDeviceItem(deviceName, deviceAddress, nickName, "", rssi, "power watch");
                        BleDeviceNearbyItemList.add(addedItem);
                        Collections.sort(BleDeviceNearbyItemList, new ComparatorBleDeviceItem());
                        nearbyListAdapter.notifyDataSetChanged();
                    }
                }
            }else if(action.equals("com.lanratra.ibraceletplus.smartwristband.bluetooth.le.ACTION_GATT_STACK_ERROR")) {
                Resources res = getResources();
                String stateInfo = res.getString(R.string.state_ble_stack_error);
                tvConnectState.setText(stateInfo);
            }
            else if (action.equals("smartwristband.ACTION_NOTIFY_AUTH_DEVICE")) {
                // 200 is used when the broadcast has no error code.
                int errorCode = mintent.getIntExtra("error_code", 200);
                onNotifyAuthDevice(errorCode);
            } else if (action.equals("smartwristband.ACTION_NOTIFY_UPDATED_BINDED_DEVICE")) {
                onNotifyUpdatedBindedDevice();
            }
        }

    };

    /**
     * Hook for authentication results; it does nothing in this class.
     */
    protected void onNotifyAuthDevice(int errorCode) {

    }
}
