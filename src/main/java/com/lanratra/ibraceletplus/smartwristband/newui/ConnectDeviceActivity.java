/*
 * Lets the user scan for nearby wristbands, pick one to connect to, make the connected band
 * signal, or forget it, and keeps the screen in step with BLE broadcasts. onCreate builds the two
 * device lists and the nearby adapter, then init wires the views and registers mreceiver, which
 * onDestroy unregisters. Scan results arrive as broadcasts that fill BleDeviceNearbyItemList,
 * shown through listDeviceViewAdapter. Choosing a row moves that device into
 * BleDeviceConnectedItemList, stores it and reconnects. The scaning and calling flags, with their
 * handlers and runnables, drive the scan lifecycle and the call-band icon animation.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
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

import com.lanratra.ibraceletplus.smartwristband.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.BleDeviceItems;
import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.utils.ComparatorBleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.utils.SysUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConnectDeviceActivity extends BleFragmentActivity {
    private String TAG = "DeviceActivity";

    /**
     * Panel with the current device's name and address; it is shown or hidden depending on whether
     * a device address is stored.
     */
    LinearLayout llConnected;
    TextView tvConnectedName;
    TextView tvConnectedAddress;

    ListView listView;

    private ListView nearbyListView;

    private listDeviceViewAdapter nearbyListAdapter = null;

    private IBraceletplusSQLiteHelper iBraceletplusHelper;

    /**
     * Holds at most one device: every path that adds to it clears it first.
     */
    private List<BleDeviceItem> BleDeviceConnectedItemList;

    /**
     * The same list instance backs nearbyListAdapter, so every clear or add here must be followed
     * by notifyDataSetChanged to update the ListView.
     */
    private List<BleDeviceItem> BleDeviceNearbyItemList;

    /**
     * Background thread running scaningBand; non-null only between scanDevices(true) and
     * scanDevices(false).
     */
    private Thread mScanningThread;

    /**
     * Read in a loop by the scanning thread and by the scan and back-key handlers; setting it
     * false ends the scaningBand loop.
     */
    protected boolean scaning = false;

    /**
     * True between a start packet and a stop packet sent by callBand; it makes callBand act only
     * on real state changes.
     */
    protected boolean calling = false;

    /**
     * Carries the 15-second abortSearchingBand timeout; callers clear it with
     * removeCallbacksAndMessages(null), which drops that pending stop.
     */
    protected Handler scaningBandHandle = new Handler();

    /**
     * Drives the repeating call-band icon animation; clearing its callbacks is the only way to
     * stop it.
     */
    private Handler searchingBandHandle = new Handler();

    /**
     * Four frames that searchingBand cycles through on btCallBand; frame 0 is also the resting
     * icon after a call stops.
     */
    private int[] searching_band_icon_set = {
            R.drawable.searchband,
            R.drawable.searchband01,
            R.drawable.searchband02,
            R.drawable.searchband03,
    };


    /**
     * Five entries, so scaningBand's index runs 0 to 4 before wrapping.
     */
    private int[] scaning_band_icon_set = {
            R.drawable.ble_searching_1,
            R.drawable.ble_searching_2,
            R.drawable.ble_searching_3,
            R.drawable.ble_searching_4,
            R.drawable.ble_searching_4,
    };

    private static final int MSG_SCANING = 0;

    /**
     * Created on the activity's thread, so messages posted from the scanning thread are handled
     * there; it unpacks the frame index from msg.obj and returns true so each message counts as
     * handled.
     */
    private Handler scaningDeviceAnimationHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCANING:
                    int index = (Integer) msg.obj;
                    break;
            }
            return true;
        }
    });

    /**
     * Runs on mScanningThread and, every 200 ms while scaning is true, posts the current frame
     * index to scaningDeviceAnimationHandler. The index lives in the runnable, so a restarted
     * thread continues from where the last one stopped.
     */
    Runnable scaningBand = new Runnable() {
        private int index = 0;

        @Override
        public void run() {
            while (scaning) {
                scaningDeviceAnimationHandler
                        .obtainMessage(MSG_SCANING, Integer.valueOf(index))
                        .sendToTarget();
                // With five entries the index goes 0,1,2,3,4 and then back to 0.
                if (index < scaning_band_icon_set.length - 1)
                    index++;
                else
                    index = 0;
                // An interrupt from scanDevices(false) cuts the sleep short; the loop then sees
                // scaning is false and the thread ends.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    };
    /**
     * Bound devices read once in onCreate; used only to look up a nickname by address,
     * case-insensitively.
     */
    private BleDeviceItems items;
    /**
     * Runs on the activity's thread through searchingBandHandle, swapping btCallBand's image every
     * 200 ms through the four searching frames.
     */
    Runnable searchingBand = new Runnable() {
        private int index = 0;

        @Override
        public void run() {
            btCallBand.setImageResource(searching_band_icon_set[index]);
            if (index < searching_band_icon_set.length - 1)
                index++;
            else
                index = 0;
            // Posts itself again, so the animation continues until searchingBandHandle's callbacks
            // are removed.
            searchingBandHandle.postDelayed(this, 200);
        }
    };

    /**
     * Posted 15 seconds after a scan starts so that an unattended scan stops on its own.
     */
    Runnable abortSearchingBand = new Runnable() {
        private int index = 0;

        @Override
        public void run() {
            scanDevices(false);
        }
    };
    private LinearLayout instructions_layout;
    TextView scan_text;
    /**
     * True while the nearby list replaces the main layout; the back key and the menu area check it
     * to return to the main layout instead of closing the activity.
     */
    private boolean isShowListview=false;

    /**
     * Passes the request to scanLeDevice, then manages local state. On start it empties the nearby
     * list and starts the scanning thread; on stop it ends the thread and cancels the pending
     * timeout.
     */
    private void scanDevices(boolean aEnable) {
        scanLeDevice(aEnable);

        if (aEnable) {
            // Starting a scan always begins with an empty result list, so stale devices from an
            // earlier scan are not shown.
            BleDeviceNearbyItemList.clear();
            nearbyListAdapter.notifyDataSetChanged();

            scaning = true;

            // Only one scanning thread at a time; a second start while one runs only sets the
            // flag.
            if (mScanningThread == null) {
                mScanningThread = new Thread(scaningBand);
                mScanningThread.start();
            }
        } else {
            scaning = false;
            if (mScanningThread != null) {
                // Wakes the thread from its sleep so it exits promptly instead of after up to 200
                // ms.
                mScanningThread.interrupt();
                mScanningThread = null;
            }
            // Drops the pending 15-second abort, so an old timeout cannot stop a later scan.
            scaningBandHandle.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Sends a four-byte request through sendBleReq only when the call state changes. A start
     * (aEnable true while not calling) sends {0xF3,1,1,1} and starts the icon animation; a stop
     * (aEnable false while calling) sends {0xF3,0xA1,0xA1,0xA1} and resets the icon. Any other
     * combination does nothing.
     */
    private void callBand(boolean aEnable) {
        byte data[] = {(byte) 0xF3, 1, 1, 1};
        if (calling) {
            if (!aEnable) {
                data[2] = (byte) 0xA1;
                data[3] = (byte) 0xA1;
                calling = false;
                searchingBandHandle.removeCallbacksAndMessages(null);
                // Animation callbacks are removed before the icon is reset, so a queued frame
                // cannot overwrite frame 0.
                btCallBand.setImageResource(searching_band_icon_set[0]);
                sendBleReq(data);
            }
        } else {
            if (aEnable) {
                data[2] = 1;
                data[3] = 1;
                calling = true;
                // The first frame change comes 200 ms after the start packet is queued.
                searchingBandHandle.postDelayed(searchingBand, 200);

                sendBleReq(data);
            }
        }
    }

    private TextView tvConnectState;

    private LinearLayout scan_layout;

    private LinearLayout callBand_layout;

    private ImageView btCallBand;

    private ImageView btDisconnect;


    private Handler callBandHandler = new Handler();
    /**
     * Auto-stop posted three seconds after a call starts; since calling is true by then,
     * callBand(!calling) sends the stop packet.
     */
    Runnable callBandRunnable = new Runnable() {
        @Override
        public void run() {
            callBand(!calling);
        }
    };

    /**
     * Must run after onCreate has created the lists, the adapter and items, because the listeners
     * and getConnectedListData use them. Finds the views, wires the scan, call and disconnect
     * buttons, shows the stored device and current BLE state, then registers mreceiver.
     */
    private void init() {
        Log.i(TAG, "init");

        tvConnectState = (TextView) findViewById(R.id.tvConnectState);

        scan_layout = (LinearLayout) findViewById(R.id.scan_layout);
        instructions_layout = (LinearLayout) findViewById(R.id.instructions_layout);
        scan_text = (TextView)findViewById(R.id.scan_text);

        // Toggles scanning. A start sets scaning, arms the 15-second timeout and swaps the main
        // layout for the nearby list; a stop clears the flag and the timeout. scanDevices then
        // does the actual start or stop.
        scan_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!scaning) {
                    BleDeviceNearbyItemList.clear();
                    nearbyListAdapter.notifyDataSetChanged();
                    scaning = true;
                    scaningBandHandle.postDelayed(
                            abortSearchingBand,
                            15000);
                    scan_layout.setVisibility(View.GONE);
                    nearbyListView.setVisibility(View.VISIBLE);
                    instructions_layout.setVisibility(View.GONE);
                    llConnected.setVisibility(View.GONE);
                    isShowListview=true;
                }
                else {
                    scaning = false;
                    scaningBandHandle.removeCallbacksAndMessages(null);
                }
                // scaning has already been flipped above, so this passes the new state, not the
                // old one.
                scanDevices(scaning);
            }
        });

        llConnected = (LinearLayout)findViewById(R.id.llConnected);

        tvConnectedName =(TextView)findViewById(R.id.tvConnectedName);
        tvConnectedAddress =(TextView)findViewById(R.id.tvConnectedMac);

        btCallBand = (ImageView) findViewById(R.id.btCallBand);
        callBand_layout = (LinearLayout) findViewById(R.id.callBand_layout);
        btDisconnect = (ImageView) findViewById(R.id.btDisconnect);

        btCallBand.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removing any pending auto-stop first keeps an earlier tap's timer from stopping
                // a call started by a later tap.
                callBandHandler.removeCallbacks(callBandRunnable);
                callBand(!calling);
                // A tap that starts calling is followed by an automatic stop three seconds later.
                if (calling) {
                    callBandHandler.postDelayed(callBandRunnable, 3000);
                }
            }
        });

        btDisconnect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops the call animation before the stored device is deleted and the link
                // dropped.
                searchingBandHandle.removeCallbacksAndMessages(null);

                // Removes the stored connected device, so later getBleDeviceInfo lookups return no
                // address and the panel stays hidden.
                IBraceletplusSQLiteHelper.deleteDeviceInfoData(MainActivity.iBraceletplusHelper, "");
                disconnect(true);
                BleDeviceConnectedItemList.clear();
                llConnected.setVisibility(View.INVISIBLE);
                setDeviceInfo("", "");
                // If a call was running this sends the stop packet and resets calling; otherwise
                // it does nothing.
                callBand(false);
            }
        });

        // llConnected and the name and address views are assigned above, so the panel can be
        // filled here.
        getConnectedListData();


        int defaultBleState = 0;

        // The last BLE state is stored as text and parsed back; with nothing stored the default
        // "0" gives the disconnected display. Stored text that is not a number would make
        // Integer.valueOf throw.
        onNotifyBleState(Integer.valueOf(IBraceletplusSQLiteHelper
                .getRunningData(MainActivity.iBraceletplusHelper, "cur_ble_state",
                        String.valueOf(defaultBleState))));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("smartwristband.BLESTATECHANGED_BROADCAST");
        intentFilter.addAction("smartwristband.SCANDEVICEDATA_BROADCAST");
        intentFilter.addAction("com.lanratra.ibraceletplus.smartwristband.bluetooth.le.ACTION_GATT_STACK_ERROR");
        intentFilter.addAction("smartwristband.ACTION_NOTIFY_AUTH_DEVICE");
        intentFilter.addAction("smartwristband.ACTION_NOTIFY_UPDATED_BINDED_DEVICE");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mreceiver, intentFilter);
    }

    /**
     * Re-reads only the stored connected device; items keeps the bound devices read in onCreate,
     * so the nickname lookup uses that earlier snapshot.
     */
    protected void onNotifyUpdatedBindedDevice() {
        Log.i(TAG, "onNotifyUpdatedBindedDevice");

        getConnectedListData();
    }

    /**
     * Maps a state code to the status text and call-button look. Codes 0 and 1 grey out and
     * disable the button, 2 to 5 enable it with the blue background, and any other code only hides
     * the connected panel and shows the disconnected text, which is the initial value of
     * state_str.
     */
    public void onNotifyBleState(int state) {
        Resources res = getResources();
        String state_str = res.getString(R.string.state_disconnected);
        switch (state) {
            // Besides stopping any call, the animation callbacks are cleared here so no frame can
            // replace the disabled icon.
            case 0:
                callBand(false);
                searchingBandHandle.removeCallbacksAndMessages(null);
                state_str = res.getString(R.string.state_disconnected);
                btCallBand.setImageResource(R.drawable.searchband_disable);
                btCallBand.setClickable(false);
                callBand_layout
                        .setBackground(getResources().getDrawable(R.drawable.connect_bg_gray));
                break;
            case 1:
                // callBand(false) also clears the animation callbacks when a call was running.
                callBand(false);
                state_str = res.getString(R.string.state_connecting);
                btCallBand.setImageResource(R.drawable.searchband_disable);
                callBand_layout
                        .setBackground(getResources().getDrawable(R.drawable.connect_bg_gray));

                btCallBand.setClickable(false);
                break;
            case 2:
                state_str = res.getString(R.string.state_connected);
                btCallBand.setImageResource(R.drawable.searchband);
                btCallBand.setClickable(true);
                callBand_layout.setBackground(getResources().getDrawable(R.drawable.connect_bg_blue));
                // Only this state starts startAuthDeviceThread; state 3 changes the display alone.
                startAuthDeviceThread();
                break;
            case 3:
                state_str = res.getString(R.string.state_connected_completed);
                btCallBand.setImageResource(R.drawable.searchband);
                btCallBand.setClickable(true);
                callBand_layout.setBackground(getResources().getDrawable(R.drawable.connect_bg_blue));
                break;
            case 4:
                // A failed connection ends any running call but leaves the button usable.
                callBand(false);
                state_str = res.getString(R.string.state_connected_failed);
                btCallBand.setImageResource(R.drawable.searchband);
                btCallBand.setClickable(true);
                callBand_layout.setBackground(getResources().getDrawable(R.drawable.connect_bg_blue));
                break;
            case 5:
                state_str = res.getString(R.string.state_send_data_failed);
                btCallBand.setImageResource(R.drawable.searchband);
                btCallBand.setClickable(true);
                callBand_layout.setBackground(getResources().getDrawable(R.drawable.connect_bg_blue));
                break;
            default:
                llConnected.setVisibility(View.INVISIBLE);
                break;
        }

        tvConnectState.setText(state_str);
    }

    /**
     * Loads the stored device and, when it has an address, puts it as the only connected item and
     * fills the panel. The display name is the nickname of the first bound device with the same
     * address, if any, else the stored name, plus an address suffix. Returns whether a device was
     * found.
     */
    public boolean getConnectedListData() {
        Log.i(TAG, "getConnectedListData");

        BleDeviceConnectedItemList.clear();
        BleDeviceItem device =
                IBraceletplusSQLiteHelper.getBleDeviceInfo(MainActivity.iBraceletplusHelper);
        if (device.getBleDeviceAddress() != null) {
            String deviceName = device.getBleDeviceName();
            String deviceAddress = device.getBleDeviceAddress();

            String nickName = "";
            Map<Integer, BleDeviceItem> itemList = items.getAllItems();
            Iterator<Map.Entry<Integer, BleDeviceItem>> iterator
            = itemList.entrySet().iterator();
            while (iterator.hasNext()) {
                BleDeviceItem bleDeviceItem = iterator.next().getValue();
                // The first matching bound device wins because of the break.
                if (bleDeviceItem.getBleDeviceAddress().equalsIgnoreCase(deviceAddress)) {
                    nickName = bleDeviceItem.getNickname();
                    break;
                }
            }

            // An empty nickname keeps the stored name; a non-empty one replaces it in the display
            // and in the stored item object.
            if(nickName.length()>0){
                deviceName = nickName;
                device.setBleDeviceName(nickName);
            }

            BleDeviceConnectedItemList.add(device);
            if (llConnected != null) {
                llConnected.setVisibility(View.VISIBLE);

                // The fifth and sixth colon-separated address parts are joined as a suffix: parts
                // 12 and 34 turn "Band" into "Band(1234)". A name that already contains "(" is
                // left alone. An address with fewer than six parts would throw here.
                String[] addressArray = deviceAddress.split(":");
                if (!deviceName.contains("(")) {
                    deviceName =
                            deviceName + "(" + addressArray[4] + addressArray[5] + ")";
                }

                tvConnectedName.setText(deviceName);
                tvConnectedAddress.setText(deviceAddress);
            }

            return true;
        } else {
            if (llConnected != null) {
                llConnected.setVisibility(View.INVISIBLE);
            }
            return false;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to be called before setContentView, otherwise Android throws.
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        bStopService = false;

        setContentView(R.layout.connect_device_activity);

        LinearLayout llMenu =(LinearLayout)findViewById(R.id.llMenu);
        // Mirrors the back key: while the nearby list is shown it restores the main layout and
        // ends the scan flag and timeout; otherwise it closes the activity.
        llMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isShowListview){
                    scan_layout.setVisibility(View.VISIBLE);
                    nearbyListView.setVisibility(View.GONE);
                    instructions_layout.setVisibility(View.VISIBLE);
                    BleDeviceItem connectedDevice = IBraceletplusSQLiteHelper.getBleDeviceInfo(MainActivity.iBraceletplusHelper);
                    if (connectedDevice.getBleDeviceAddress() == null) {
                        llConnected.setVisibility(View.INVISIBLE);
                    }
                    else {
                        llConnected.setVisibility(View.VISIBLE);
                    }
                    isShowListview=false;
                    scaning = false;
                    scaningBandHandle.removeCallbacksAndMessages(null);
                }
                else{
                    finish();
                }
            }
        });

        // When location is off on Android 6 or later, a dialog offers the location settings
        // screen. The general settings screen is the fallback, and a failure there is ignored.
        if (!SysUtils.gPSIsOPen(this) && SysUtils.checkAndroid6()) {
            new AlertDialog.Builder(this).setTitle(R.string.android_6_needs_location_title)
                    .setMessage(R.string.android_6_needs_location_message)
                    .setNeutralButton(R.string.android_6_needs_location_settings,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        // if system can't open page with ACTION_LOCATION_SOURCE_SETTINGS,
                                        // jump to settings page
                                        intent.setAction(Settings.ACTION_SETTINGS);

                                        try {
                                            startActivity(intent);
                                        } catch (Exception e2) {

                                        }
                                    }
                                }
                            }).setPositiveButton(R.string.action_ok, null).show();
        }

        // Loaded before init because getConnectedListData reads it.
        items = IBraceletplusSQLiteHelper.getBindedDevices(MainActivity.iBraceletplusHelper);

        BleDeviceConnectedItemList = new ArrayList<BleDeviceItem>();
        BleDeviceNearbyItemList = new ArrayList<BleDeviceItem>();

        nearbyListView = (ListView) findViewById(R.id.nearby_device_listView);

        // The adapter keeps a reference to BleDeviceNearbyItemList, so the receiver's additions
        // show after notifyDataSetChanged.
        nearbyListAdapter = new listDeviceViewAdapter(ConnectDeviceActivity.this, BleDeviceNearbyItemList);
        nearbyListAdapter.setType(0);
        nearbyListView.setAdapter(nearbyListAdapter);
        // Connects to the tapped row: stops the scan, moves the device from the nearby list into
        // the connected list, stores it, ends any call, then disconnects and reconnects to the new
        // address before closing the activity. Any exception is logged and the screen stays as it
        // is.
        nearbyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                try {
                    searchingBandHandle.removeCallbacksAndMessages(null);

                    // The row view's tag is the ViewHolder set in getView, and its mac field is
                    // that row's address.
                    ViewHolder holder = (ViewHolder) arg1.getTag();

                    scanDevices(false);

                    String mac = holder.mac;

                    BleDeviceItem item = null;

                    // The current device goes back into the nearby list first, so tapping it again
                    // is found in the search below, and a different choice leaves it listed as
                    // nearby.
                    if (BleDeviceConnectedItemList.size() == 1) {
                        item = BleDeviceConnectedItemList.get(0);
                        BleDeviceNearbyItemList.add(item);
                    }

                    // After this loop item is null unless an address matched, because each
                    // mismatch resets it.
                    Iterator<BleDeviceItem> iterator = BleDeviceNearbyItemList.iterator();
                    while (iterator.hasNext()) {
                        item = iterator.next();
                        if (item.getBleDeviceAddress().equalsIgnoreCase(mac)) {
                            BleDeviceConnectedItemList.clear();
                            BleDeviceConnectedItemList.add(item);
                            iterator.remove();
                            break;
                        } else {
                            item = null;
                        }
                    }

                    if (item == null) {
                        Log.w("BLE service", "connect item is null");
                        return;
                    }

                    // Storing the device before reconnecting means getBleDeviceInfo returns it if
                    // this screen is opened again.
                    IBraceletplusSQLiteHelper.insertDeviceInfoData(MainActivity.iBraceletplusHelper, item.getBleDeviceName(),
                            item.getBleDeviceAddress(), "power watch");
                    // The call is stopped while the old link still exists, so the stop packet
                    // reaches the old device before disconnect(false) and the reconnect.
                    callBand(false);
                    disconnect(false);
                    reconnectBleDevice(item.getBleDeviceAddress());

                    nearbyListAdapter.notifyDataSetChanged();

                    if (llConnected != null) {
                        llConnected.setVisibility(View.VISIBLE);

                        String deviceName = item.getBleDeviceName();
                        String[] addressArray = item.getBleDeviceAddress().split(":");
                        if (!deviceName.contains("(")) {
                            deviceName =
                                    deviceName + "(" + addressArray[4]
                                            + addressArray[5] + ")";
                        }

                        tvConnectedName.setText(deviceName);
                        tvConnectedAddress.setText(item.getBleDeviceAddress());
                    }

                    scan_layout.setVisibility(View.VISIBLE);
                    nearbyListView.setVisibility(View.GONE);
                    instructions_layout.setVisibility(View.VISIBLE);
                    llConnected.setVisibility(View.VISIBLE);
                    // Closes the activity right after the layout reset, so the reset only matters
                    // if the finish is delayed.
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("BLE service", "ble connect ble device: excption");
                }
            }
        });

        init();
    }

    /**
     * Handles the five actions registered in init. Scan results are filtered by the supported name
     * check and added to the nearby list once per address; the other actions update the status
     * text or forward to the state, auth and bound-device hooks.
     */
    BroadcastReceiver mreceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean found = false;
            if (action.equals("smartwristband.BLESTATECHANGED_BROADCAST")) {
                // A missing state extra is read as 0, the disconnected display.
                int state = intent.getIntExtra("state", 0);

                onNotifyBleState(state);
            } else if (action.equals("smartwristband.SCANDEVICEDATA_BROADCAST")) {
                String deviceName = intent.getStringExtra("device_name");
                String deviceAddress = intent.getStringExtra("device_mac_address");
                int rssi = intent.getIntExtra("device_rssi", 0);

                // devices without a name are ignored
                if (deviceName == null)
                    return;
                deviceName = deviceName.trim();

                // Only names that SysUtils accepts as a supported device key name are listed;
                // other results are dropped quietly.
                if (SysUtils.isSupportDeviceKeyName(SysUtils.getDeviceKeyName(deviceName))) {
                    String deviceNickName = "";

                    Map<Integer, BleDeviceItem> itemList = items.getAllItems();
                    Iterator<Map.Entry<Integer, BleDeviceItem>> iterator
                            = itemList.entrySet().iterator();
                    // No break, so if several bound devices share the address, the last one
                    // iterated gives the nickname.
                    while (iterator.hasNext()) {
                        BleDeviceItem remainedItem = iterator.next().getValue();
                        if (remainedItem.getBleDeviceAddress().equalsIgnoreCase(deviceAddress)) {
                            deviceNickName = remainedItem.getNickname();
                        }
                    }

                    // A device already listed, nearby or connected, only gets its rssi updated;
                    // the list is sorted and redrawn only when a new device is added below.
                    for (BleDeviceItem BleDeviceItem : BleDeviceNearbyItemList) {
                        if (BleDeviceItem.getBleDeviceAddress().equalsIgnoreCase(deviceAddress)) {
                            found = true;
                            BleDeviceItem.setRssi(rssi);
                            break;
                        }
                    }

                    for (BleDeviceItem BleDeviceItem : BleDeviceConnectedItemList) {
                        if (BleDeviceItem.getBleDeviceAddress().equalsIgnoreCase(deviceAddress)) {
                            found = true;
                            BleDeviceItem.setRssi(rssi);
                            break;
                        }
                    }

                    if (!found) {
                        BleDeviceItem newDevice =
                                new BleDeviceItem(deviceName, deviceAddress, deviceNickName, "",
                                        rssi, "power watch");
                        BleDeviceNearbyItemList.add(newDevice);
                        // Re-sorting after each add keeps the list in ComparatorBleDeviceItem
                        // order.
                        Collections.sort(BleDeviceNearbyItemList, new ComparatorBleDeviceItem());

                        nearbyListAdapter.notifyDataSetChanged();
                    }
                }
            } else if (action.equals("com.lanratra.ibraceletplus.smartwristband.bluetooth.le.ACTION_GATT_STACK_ERROR")) {
                Resources res = getResources();
                String state_str = res.getString(R.string.state_ble_stack_error);

                tvConnectState.setText(state_str);
            } else if (action.equals("smartwristband.ACTION_NOTIFY_AUTH_DEVICE")) {
                // A missing error_code is read as 200.
                int result = intent.getIntExtra("error_code", 200);

                onNotifyAuthDevice(result);
            } else if (action.equals("smartwristband.ACTION_NOTIFY_UPDATED_BINDED_DEVICE")) {
                onNotifyUpdatedBindedDevice();
            }
        }
    };

    /**
     * Empty here, so auth results reach this screen but change nothing.
     */
    protected void onNotifyAuthDevice(int result) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (isShowListview) {
                    scan_layout.setVisibility(View.VISIBLE);
                    nearbyListView.setVisibility(View.GONE);
                    instructions_layout.setVisibility(View.VISIBLE);

                    BleDeviceItem connectedDevice = IBraceletplusSQLiteHelper.getBleDeviceInfo(MainActivity.iBraceletplusHelper);
                    if (connectedDevice.getBleDeviceAddress() == null) {
                        llConnected.setVisibility(View.INVISIBLE);
                    }
                    else {
                        llConnected.setVisibility(View.VISIBLE);
                    }
                    isShowListview=false;
                    scaning = false;
                    scaningBandHandle.removeCallbacksAndMessages(null);
                    return false;
                } else {
                    finish();
                }
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mreceiver);
        scanDevices(false);

        callBandHandler.removeCallbacksAndMessages(null);
        callBand(false);
        super.onDestroy();
    }

    /**
     * Per-row view references, plus the row's device address in mac, which the click handlers use
     * to find the device.
     */
    private class ViewHolder {
        TextView name, address, rssi;
        ImageView signal;
        String mac;
    }

    /**
     * Renders BleDeviceNearbyItemList rows, each with its name, address, rssi, a signal icon and a
     * connect button. getItem and getItemId both return the position itself.
     */
    class listDeviceViewAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
        private static final int DEVICE_NEARBY = 0;
        private int type;
        protected AnimationDrawable adCallBand;

        private List<BleDeviceItem> itemList;
        private LayoutInflater layoutInflater;
        int count = 0;
        Context context;

        float xDown = 0, yDown = 0, xUp = 0, yUp = 0;

        public listDeviceViewAdapter(Context context, List<BleDeviceItem> itemList) {
            this.layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.context = context;
            this.itemList = itemList;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row and does not reuse convertView, so every row gets a
            // fresh holder and click listener.
            final BleDeviceItem item = itemList.get(position);

            convertView = layoutInflater.inflate(
                    R.layout.fragment_device_listitem_text, null);

            ViewHolder holder = new ViewHolder();
            convertView.setTag(holder);

            holder.name = (TextView) convertView.findViewById(R.id.ItemTitle);
            holder.address = (TextView) convertView.findViewById(R.id.ItemDate);
            holder.rssi = (TextView) convertView.findViewById(R.id.ItemRssi);
            holder.signal = (ImageView) convertView.findViewById(R.id.ivSignal);

            // The connect button repeats the row-click connection steps, and also clears
            // isShowListview, scaning and the scan timeout before finishing.
            ImageView btnConnect = (ImageView) convertView.findViewById(R.id.btConnect);
            btnConnect.setTag(holder);
            btnConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    try {
                        searchingBandHandle.removeCallbacksAndMessages(null);

                        ViewHolder holder_item = (ViewHolder) arg0.getTag();

                        scanDevices(false);

                        String mac = holder_item.mac;

                        BleDeviceItem connectItem = null;

                        // As in the row-click path, the current device is put back into the nearby
                        // list before the search.
                        if (BleDeviceConnectedItemList.size() == 1) {
                            connectItem = BleDeviceConnectedItemList.get(0);
                            BleDeviceNearbyItemList.add(connectItem);
                        }

                        Iterator<BleDeviceItem> iterator = BleDeviceNearbyItemList.iterator();
                        while (iterator.hasNext()) {
                            connectItem = iterator.next();
                            if (connectItem.getBleDeviceAddress().equalsIgnoreCase(mac)) {
                                BleDeviceConnectedItemList.clear();
                                BleDeviceConnectedItemList.add(connectItem);
                                iterator.remove();
                                break;
                            } else {
                                connectItem = null;
                            }
                        }

                        if (connectItem == null) {
                            Log.w("BLE service", "connect item is null");
                            return;
                        }

                        IBraceletplusSQLiteHelper.insertDeviceInfoData(MainActivity.iBraceletplusHelper,
                                connectItem.getBleDeviceName(), connectItem.getBleDeviceAddress(), "power watch");

                        callBand(false);
                        disconnect(false);
                        reconnectBleDevice(connectItem.getBleDeviceAddress());

                        nearbyListAdapter.notifyDataSetChanged();

                        if (llConnected != null) {
                            llConnected.setVisibility(View.VISIBLE);

                            // Unlike the row-click path, a non-empty nickname is shown as it is,
                            // without the address suffix.
                            if ((connectItem.getNickname() == null)
                                    || connectItem.getNickname().isEmpty()) {
                                String deviceName = connectItem.getBleDeviceName();
                                String[] addressArray = connectItem.getBleDeviceAddress().split(":");
                                if (!deviceName.contains("(")) {
                                    deviceName =
                                            deviceName + "(" + addressArray[4]
                                                    + addressArray[5] + ")";
                                }

                                tvConnectedName.setText(deviceName);
                            } else {
                                tvConnectedName.setText(connectItem.getNickname());
                            }
                            tvConnectedAddress.setText(connectItem.getBleDeviceAddress());
                        }

                        scan_layout.setVisibility(View.VISIBLE);
                        nearbyListView.setVisibility(View.GONE);
                        instructions_layout.setVisibility(View.VISIBLE);
                        llConnected.setVisibility(View.VISIBLE);
                        isShowListview=false;
                        scaning = false;
                        scaningBandHandle.removeCallbacksAndMessages(null);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("BLE service", "ble connect ble device: excption");
                    }
                }
            });

            // Rows show the nickname when there is one; otherwise the device name plus the last
            // two address parts, unless the name already has a "(".
            if ((item.getNickname() == null) || item.getNickname().isEmpty()) {
                String deviceName = item.getBleDeviceName();
                String[] addressArray =
                        item.getBleDeviceAddress().split(":");
                if (!item.getBleDeviceName().contains("(")) {
                    deviceName =
                            deviceName + "(" + addressArray[4]
                                    + addressArray[5] + ")";
                }

                holder.name.setText(deviceName);
            } else {
                holder.name.setText(item.getNickname());
            }

            holder.address.setText(item.getBleDeviceAddress());
            int signalStrength = item.getRssi();
            holder.rssi.setText(String.valueOf(signalStrength));

            int signalPic = 0;
            // Bars are chosen by strict thresholds: -60 is above -65, giving icon_signal3, while
            // exactly -95 fails "> -95" and gives icon_signal0.
            if (signalStrength > -50) {
                signalPic = R.drawable.icon_signal4;
            } else if (signalStrength > -65) {
                signalPic = R.drawable.icon_signal3;
            } else if (signalStrength > -80) {
                signalPic = R.drawable.icon_signal2;
            } else if (signalStrength > -95) {
                signalPic = R.drawable.icon_signal1;
            } else {
                signalPic = R.drawable.icon_signal0;
            }
            holder.signal.setImageResource(signalPic);
            // Set last, after the listeners, but before the row is returned, so every click sees
            // the address of the device this row shows.
            holder.mac = item.getBleDeviceAddress();
            return convertView;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        public int getType() {
            return type;
        }

        /**
         * onCreate sets 0, the value of DEVICE_NEARBY.
         */
        public void setType(int type) {
            this.type = type;
        }
    }
}
