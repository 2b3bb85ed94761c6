/*
 * Runs a firmware update of the saved wristband over Bluetooth LE, from the version check through
 * the packet-by-packet transfer. The activity binds BleService and takes its connection, discovery
 * and data callbacks, while mUpdateReceiver handles app broadcasts for the device version, the
 * server version, the download result and scan hits. A check reads the device version, asks the
 * server for update info on a worker thread and compares the two versions. If the user accepts,
 * the file is downloaded to a fixed path, the device is found by scanning and connected, and its
 * GATT services are probed. startUpgrade and checkFile then set up the transfer state: filedata,
 * head, currentBlock, updateCount, currentAddress and the static progressDialog. onDataAvailable
 * moves through the exchange one device response at a time.
 */
package com.lanratra.ibraceletplus.smartwristband;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavel.Ble.BleActionsReceiver;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.CCallBack;
import com.sollavel.CallBack;
import com.sollavel.Utils;
import com.sollavel.Uuid;
import com.sollavel.UuidManager;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.DownloadFile;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband.widget.LoadingDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备更新固件升级界面
 */
public class OtaActivity extends BleFragmentActivity implements View.OnClickListener, BleServiceListener, ServiceConnection {

    /**
     * Started once, in onConnected on the first connection. When it runs out after 10 seconds it
     * posts message 2 to mHandler if the GATT state is still non-zero at that point.
     */
    public CountDownTimer discoverServiceCountDown;

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DEVICE_NAME";
    public static final String EXTRA_FILE_PATH = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_FILE_PATH";
    public static final String EXTRA_FILE_URI = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_FILE_URI";
    public static final String EXTRA_LOG_URI = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_LOG_URI";
    public static final String EXTRA_DATA = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DATA";
    private Button but_sle_firmware, but_upgrade_firmware;
    private LinearLayout re_return;
    private TextView tv_hw, tv_usable_fw, tv_fw, tv_msg;
    /**
     * Holds the "walknote" preferences; its "fw" entry is the current firmware string that
     * onActivityResult shows and compares against the asset file name.
     */
    private SharedPreferences share = null;
    /**
     * Set to 1 in onActivityResult when the bundled asset firmware compares newer than the stored
     * "fw" value.
     */
    private int otabut = 0;

    /**
     * Static, so every instance shares the helper that initDb last created; init reads the saved
     * device from it, and onClick reads running data from it.
     */
    public static IBraceletplusSQLiteHelper iBraceletplusHelper;

    private static final int FILE_CHOOSER = 0;
    /**
     * Destination used by copyFile for the firmware bundled under assets/fw; the OTA flow itself
     * reads from a separate download path.
     */
    private static final String UPDATE_FILE_PATH = Environment.getExternalStorageDirectory() + "/updatehex.hex";
    /**
     * Status codes compared with byte 3 of an OTA response. UNKNOWN_DATA_FORMAT and
     * TERMINATE_PROCEDURE_UNSUCCESSFULLY both equal 3: on the command characteristic 3 is read as
     * a terminate, and on the data characteristic as an unknown data format.
     */
    private static final byte NO_VERSION_VALUE_FOUND = 4;
    private static final byte UNKNOWN_DATA_FORMAT = 3;
    private static final byte UNDEFINED_OP_CODE = 2;
    private static final byte PROCEDURE_NOT_COMPLETE = 5;
    private static final byte TERMINATE_PROCEDURE_UNSUCCESSFULLY = 3;
    /**
     * Eight-character bit strings matched against the first byte of an "os" or "app" file after
     * checkFile pads it to 8 bits; for example, a first byte of 0x05 becomes "00000101", which is
     * AP_COMMAND_FORMAT_7BYTES.
     */
    private static final String OS_COMMAND_FORMAT_3BYTES = "00000000";
    private static final String OS_COMMAND_FORMAT_7BYTES = "00000100";
    private static final String AP_COMMAND_FORMAT_3BYTES = "00000001";
    private static final String AP_COMMAND_FORMAT_7BYTES = "00000101";
    /**
     * Lower-case file-name prefixes, the text before the first underscore, that checkFile uses to
     * decide how to read a file's header.
     */
    private static final String OS_HEAD = "os";
    private static final String AP_HEAD = "app";
    private static final String OTA_HEAD = "ota";
    private static final String TAG = OtaActivity.class.getSimpleName();
    /**
     * The OTA service and its data, command and status characteristics; the data and command
     * characteristics are confirmed by reading their user-description descriptors.
     */
    private static final UUID UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_STATUS = UUID.fromString("0000fa12-0000-1000-8000-00805f9b34fb");
    /**
     * Standard GATT Characteristic User Description descriptor (0x2901), read by checkOTAdata and
     * checkOTAcmd.
     */
    private static UUID CHARACTERISTIC_USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    /**
     * Expected descriptor and header byte patterns, compared with Arrays.equals. OTA_DATA and
     * OTA_CMD must equal the description descriptors; HEAD_END must sit right after the block
     * table of an "ota" file.
     */
    private static final byte[] OTA_DATA = { 79, 84, 65, 95, 68, 65, 84, 65 };
    private static final byte[] OTA_CMD = { 79, 84, 65, 95, 67, 77, 68 };
    private static final byte[] HEAD_END = { 72, 69, 65, 68, 95, 69, 78, 68 };
    private static final byte[] OTA_STATUS = { 79, 84, 65, 95, 83, 84, 65, 84, 85, 83 };
    /**
     * Two-byte values that the status characteristic can report. STATUS_0 is also the default
     * while no status has been read, which leaves autoUpdate inactive and routes startUpgrade to
     * its write path in mode 1.
     */
    private static final byte[] STATUS_0 = { 1, 0 };
    private static final byte[] STATUS_1 = { 2, 0 };
    private static final byte[] STATUS_2 = { 2, 1 };
    private BleService bleService;
    private LoadingDialog operatingDialog;
    private String filename;
    protected String firmwareFilename;
    private int startcount;
    /**
     * Chooses between the OTA command/data exchange and the 3-byte/7-byte code exchange in
     * checkFile and onDataAvailable. It is set by the descriptor checks and forced to true in
     * startUpgrade.
     */
    private boolean isOTA = false;
    private byte[] currentAddress;
    private byte counter_3Bytes;
    /**
     * head is the read offset into filedata for the next 16-byte packet; counter_7Bytes numbers
     * 7-byte-format data packets starting at 1.
     */
    private int counter_7Bytes, head;
    private String CodeType;
    /**
     * updateData is the reusable 16-byte packet buffer refilled from filedata before each write;
     * filedata holds the whole firmware file read in onServiceDiscovered.
     */
    private byte[] updateData, filedata;
    private BluetoothGattCharacteristic writeCodeChar, cmdChar, dataChar;
    /**
     * Per-block tables built by checkFile for "ota" files: the file offset of each block's first
     * byte, and how many 16-byte packets are still to be sent. currentBlock indexes both tables
     * and startAddress, and blockSize is the block count read from the header.
     */
    private int[] startHead;
    private int[] updateCount;
    private int currentBlock;
    private long blockSize;
    /**
     * Three-byte device address at which each block starts, in header order; the first data packet
     * of a block is addressed with it.
     */
    private List<byte[]> startAddress;
    private File file;
    /**
     * Set at the end of onServiceDiscovered, so the probe runs only once per instance, unless the
     * firmware file was missing at that time.
     */
    private boolean isServiceDiscover = false;
    private boolean hasStatus = false;
    private boolean file1HasBeenSelected = false;
    private boolean file2HasBeenSelected = false;
    /**
     * Set by autoUpdate when neither file flag is set, so that the next startUpgrade takes the
     * reCheck path whatever the OTA mode is.
     */
    private boolean flagForDisconnectATime = false;
    /**
     * Checked by both timers before they start their message threads, and by the
     * disconnect-request runnable before it writes.
     */
    private boolean onDestroyed = false;
    /**
     * Only the first onConnected starts the service-discovery timer; every later reconnect skips
     * it.
     */
    private boolean firstConnect = true;
    private boolean dontActivelyReconnFromClient = false;
    /**
     * True while the discovery timer is running, which blocks a second timer; it is cleared in
     * onFinish.
     */
    private boolean serviceDiscoverCountDown = false;
    private boolean firstDisconnectOnFLOW1 = false;
    /**
     * When true, the next UNDEFINED_OP_CODE response on the command characteristic is taken as the
     * reply to the disconnect request: it clears the flag and shows no error.
     */
    private boolean sentDisconnectReqOnFLOW1 = false;

    /**
     * Forwards BLE service actions to this activity's BleServiceListener methods. It is registered
     * in init and unregistered in onDestroy.
     */
    private BroadcastReceiver bleActionsReceiver = new BleActionsReceiver(this);

    protected String fwVer;
    protected String newFwVer;
    private ProgressBar mProgressBar;
    protected int deviceVerion = 0;
    /**
     * Set only when the device reports Update_Procedure_End_Success; while it is true,
     * onDisconnected neither retries nor shows the connection-error dialog.
     */
    protected boolean bOtaSuccess = false;
    /**
     * While true, the scan receiver takes the first result whose address matches the saved device
     * and connects to it.
     */
    protected boolean bStartOtaScaning = false;
    protected int otaTryTimes = 0;

    /**
     * 1 when the OTA service has no usable status characteristic, and 2 once a status value has
     * been read; startUpgrade and autoUpdate branch on it.
     */
    private int OTAmode = 1;// 1.FLOW1 ; 2.FLOW2
    private int UpdateDone = 0, OneBinUpdateDone = 0;
    private byte[] OTAstatus = STATUS_0;

    private String deviceName;
    private String deviceAddress;

    /**
     * Writes Request_Update_Start to the OTA command characteristic with a write that expects a
     * response. autoUpdate posts it to a Handler, so its run method executes on that handler's
     * looper rather than as a started thread. The device's Response_Update_Start then leads
     * onDataAvailable to disconnect after 600 ms.
     */
    private Thread sendDisconnectReqOnFLOW1Thread = new Thread(new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "sendDisconnectReqOnFLOW1Thread");

            // Needs bleService bound and the OTA service discovered; otherwise the lookup and the
            // getCharacteristic call on its result cannot succeed.
            BluetoothGattService bleGattService = bleService
                .getBleManager()
                .getSupportedGattService(UUID_OTA);

            if (!onDestroyed) {
                BluetoothGattCharacteristic characteristic = bleGattService
                    .getCharacteristic(UUID_OTA_CMD);
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                characteristic
                    .setValue(Utils.Request_Update_Start());
                bleService.getBleManager().writeCharacteristic(
                    characteristic);
            }
        }
    });

    private boolean startUpdate = false;
    private String startUpdateFwUrl;

    // Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        bStopService = false;

        setContentView(R.layout.ota);

        // initDb must come before init, because init reads the saved device name and address from
        // the helper it creates.
        initDb();
        init();

        Intent intent = getIntent();
        // Callers can skip the version check: with startUpdate true, the activity shows the
        // reading dialog and downloads fwUrl right away, and newFwVer supplies the version for the
        // success message.
        startUpdate = intent.getBooleanExtra("startUpdate", false);
        newFwVer = intent.getStringExtra("newFwVer");
        startUpdateFwUrl = intent.getStringExtra("fwUrl");

        if (startUpdate) {

            operatingDialog = new LoadingDialog(this);
            operatingDialog.setTips(getResources().getString(
                    R.string.action_upgrade_firmware_reading_device_info));

            operatingDialog.setCanceledOnTouchOutside(false);
            operatingDialog.show();
            // Lets mUpdateReceiver act on the next device-version broadcast; without it, that
            // broadcast only dismisses the dialog.
            bCheckFw = true;

            // Posting from onCreate, which already runs on the UI thread, queues the download to
            // start after onCreate and the rest of the current message have finished.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    downloadServerFwFile(startUpdateFwUrl);
                }
            });
        }
    }

    private void initDb() {
        // Opens "ibraceletplus.db" at schema version 5; the same name and version must be used
        // wherever else the helper is built, or the upgrade logic runs.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 5);
    }

    /**
     * Copies the first name listed in assets/fw to UPDATE_FILE_PATH, deleting any existing file
     * first. IOExceptions are swallowed, so a failure leaves the destination missing or partly
     * written. An empty fw folder makes list(...)[0] throw ArrayIndexOutOfBoundsException, which
     * the catch does not cover.
     */
    private void copyFile() {
        try {
            // 得到assets中的固件数据流
            InputStream in = getAssets().open("fw" + "/" + getAssets().list("fw")[0]);

            // Read in the bytes
            File desFile = new File(UPDATE_FILE_PATH);
            if (desFile.exists()) {
                desFile.delete();
            }
            desFile.createNewFile();
            inputstreamtofile(in, desFile);

            // 关闭流
            in.close();
            System.out.println("升级文件大小 ： " + desFile.length());
        } catch (IOException e) {
        }

    }

    /**
     * Copies in 8 KB chunks until read returns -1, then closes both streams; the caller's later
     * close of the same input stream repeats that close.
     */
    private void inputstreamtofile(InputStream ins, File file) throws IOException {
        OutputStream os = new FileOutputStream(file);
        int bytesRead = 0;
        byte[] buffer = new byte[8192];
        while ((bytesRead = ins.read(buffer, 0, 8192)) != -1) {
            os.write(buffer, 0, bytesRead);
        }
        os.close();
        ins.close();
    }

    private void init() {
        // Expects a saved device record. deviceAddress from it is the only target for connect
        // calls and for matching scan results.
        BleDeviceItem bleDeviceInfo =
                IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);

        deviceName = bleDeviceInfo.getBleDeviceName();
        deviceAddress = bleDeviceInfo.getBleDeviceAddress();

        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // A screen-dim wake lock keeps the device awake for the whole activity lifetime, including
        // a transfer that can take a long time; onDestroy releases it.
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        wl.acquire();

        Intent gattServiceIntent = new Intent(this, BleService.class);
        registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());
        // Binding is asynchronous. onServiceConnected later registers this activity as the service
        // listener and starts the connection timer, so no BLE call here can use bleService yet.
        bindService(gattServiceIntent, this, Context.BIND_AUTO_CREATE);

        // Actions this activity reacts to, all handled in mUpdateReceiver. They cover scan hits,
        // the device version, server version and download results, and upgrade progress.
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("smartwristband.BLESTATECHANGED_BROADCAST");
        intentfilter.addAction("smartwristband.service.ota.updateiii");
        intentfilter.addAction("smartwristband.SCANDEVICEDATA_BROADCAST");
        intentfilter.addAction("smartwristband.ACTION_NOTIFY_GET_DEVICEVERSION");
        intentfilter.addAction("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
        intentfilter
            .addAction("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS");
        intentfilter
            .addAction("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR");
        intentfilter
            .addAction("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START");
        intentfilter
            .addAction("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING");
        intentfilter
            .addAction("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS");
        intentfilter
            .addAction("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR");
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
        // right after registration and updates phoneBattery from it.
        intentfilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        registerReceiver(mUpdateReceiver, intentfilter);

        share = super.getSharedPreferences("walknote", MODE_PRIVATE);

        re_return = (LinearLayout) findViewById(R.id.return_back);
        re_return.setOnClickListener(this);

        tv_fw = (TextView) findViewById(R.id.tv_fw);
        tv_msg = (TextView) findViewById(R.id.tv_msg);
        tv_hw = (TextView) findViewById(R.id.tv_hw);

        but_sle_firmware = (Button) findViewById(R.id.but_sle_firmware);
        but_sle_firmware.setOnClickListener(this);
        but_upgrade_firmware = (Button) findViewById(R.id.but_upgrade_firmware);
        but_upgrade_firmware.setOnClickListener(this);
        tv_usable_fw = (TextView) findViewById(R.id.tv_usable_fw);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar_file);

        share.getString("fw", "");

        tv_fw.setText(getResources().getString(R.string.firmware_version) + "\n");
        tv_hw.setText(getResources().getString(R.string.hardware_version) + "\n");

    }

    @Override
    protected void onDestroy() {
        // Teardown runs in reverse order of init. The BLE link is dropped only if the service is
        // still bound, then both receivers are removed, the service is unbound and the wake lock
        // is released.
        unregisterReceiver(mUpdateReceiver);

        if (bleService != null) {
            bleService.getBleManager().disconnect();
        }
        unregisterReceiver(bleActionsReceiver);
        unbindService(this);
        wl.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.return_back: {
                finish();
                break;
            }
            case R.id.but_sle_firmware: {
                int freq = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
                    iBraceletplusHelper,
                    "temp_battery_value", String.valueOf(0)));

                // The dialog stays up until the device-version broadcast reaches mUpdateReceiver,
                // which hides and dismisses it before checking bCheckFw.
                operatingDialog = new LoadingDialog(this);
                operatingDialog.setTips(getResources().getString(
                        R.string.action_upgrade_firmware_reading_device_info));
                operatingDialog.setCanceledOnTouchOutside(false);
                operatingDialog.show();

                readDeviceInfo();
                // Set after the read request; the version broadcast is handled on the main thread,
                // so it cannot be processed before this assignment completes.
                bCheckFw = true;
                break;
            }
            case R.id.but_upgrade_firmware: {
                startUpgrade();
                break;
            }

        }
    }

    /**
     * Connects to the saved address; the outcome arrives through onConnected or onDisconnected.
     */
    public void startOtaService() {

        Log.w(TAG, "startOtaService");
        bleService.getBleManager().connect(getBaseContext(), deviceAddress);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Switches on resultCode, not requestCode: any child activity that returns 11 triggers the
        // firmware refresh below.
        switch (resultCode) {
            case 11: {
                String curruntfw = share.getString("fw", "");

                tv_fw.setText(getResources().getString(R.string.firmware_version) + "\n" + curruntfw);

                // ota包的处理
                String[] subDir = null;
                try {
                    subDir = this.getResources().getAssets().list("fw");
                } catch (IOException e) {
                    break;
                }

                if (subDir != null) {
                    filename = subDir[0];

                    int type = 0;
                    // The asset file name minus its last extension is compared as a string with
                    // the stored version. For example, "V102.bin" against "V101" gives "V102" >
                    // "V101", so type 1 enables the update button, while an equal or lower name
                    // disables it.
                    if (filename.substring(0, filename.lastIndexOf(".")).compareTo(curruntfw) > 0) {
                        type = 1;
                    } else {
                        type = 0;
                    }

                    switch (type) {
                        case 0:
                            but_sle_firmware.setText(getResources().getString(R.string.no_update_firmware));
                            but_sle_firmware.setEnabled(false);
                            break;
                        case 1:
                            otabut = 1;
                            but_sle_firmware.setText(getResources().getString(R.string.butt_update));
                            break;
                    }

                    // The name shown is cut at the first dot, whereas the comparison above cut at
                    // the last one; the two differ only for names with more than one dot.
                    tv_usable_fw.setText(getResources().getString(R.string.new_firmware_version) + "\n"
                            + subDir[0].substring(0, subDir[0].indexOf(".")));
                } else {

                    tv_usable_fw.setText(getResources().getString(R.string.no_update_firmware));
                }

            }
                break;
            default:
                break;
        }
    }

    /**
     * The file is always saved as OTA_XXX_XXX_VFFF.bin under /smartwristband/firmware, the exact
     * path onServiceDiscovered later reads. The result is handled by the download success and
     * error branches of mUpdateReceiver.
     */
    private void downloadServerFwFile(String fwUrl) {

        disconnect(true);

        String temp = SysUtils.createSDCardDir("/smartwristband/firmware");
        // An empty directory path skips both the download and the progress dialog.
        if (temp.length() != 0) {
            String fwFile = temp + "/" + "OTA_XXX_XXX_VFFF.bin";
            DownloadFile df = new DownloadFile(this, fwUrl, fwFile);
            df.execute();

            // The static progressDialog created here becomes the download progress display;
            // onConnected later replaces it with a fresh dialog for the transfer.
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(R.string.upgrade_new_firmware_version);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

    }

    /**
     * Builds a three-line message. For example, ("Error", 12, 300) gives "Error\n12 s\n300 Bps";
     * the error branch of mUpdateReceiver passes the elapsed time as the middle value.
     */
    private static String generateDisplayMsg(String msg, int percent, int byteRate) {
        String ret = new String(msg + "\n" + percent + " s\n" + byteRate + " Bps");
        return ret;
    }

    /**
     * Runs the HTTP request off the main thread and hands the body, plus the device version it was
     * asked with, to firmwareUpgradeHandler in a Bundle under "result" and "deviceFwVer".
     */
    class firmwareUpgradeRunnable implements Runnable {
        String fw;

        firmwareUpgradeRunnable(String fw) {
            this.fw = fw;
        }

        public void run() {
            String result = firmwareUpgrade(fw);
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("result", result);
            bundle.putString("deviceFwVer", fw);
            msg.setData(bundle);
            firmwareUpgradeHandler.sendMessage(msg);
        }
    }

    /**
     * For a 12-character version, characters 4 to 7 become the code formatted into the
     * fw_upgrade_xml URL; for example, "ABCD1234V101" gives "1234". Any other length leaves the
     * code empty. The body is returned as UTF-8 text, and every exception path returns "".
     */
    private String firmwareUpgrade(String fwVer) {
        String fwCode = "";
        String url = null;
        HttpPost httpRequest;
        try {
            if (fwVer.length() == 12) {
                // 1.getFwCode
                fwCode = fwVer.substring(4, 8);
            }

            // 2.getFwUpgrade
            url = String.format(getString(R.string.fw_upgrade_xml), fwCode);

            httpRequest = new HttpPost(url);
            List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
            // The request is a form-encoded POST carrying only method=bracelet.firmwareupgrade;
            // the firmware code travels in the URL.
            parameters.add(new BasicNameValuePair("method", "bracelet.firmwareupgrade"));

            httpRequest.setEntity(new UrlEncodedFormEntity(parameters));
            DefaultHttpClient httpClient = new DefaultHttpClient();

            String xmlString = EntityUtils.toString(httpClient.execute(httpRequest).getEntity(), "utf-8");

            return xmlString;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void startGetFirmwareUpgradeInfoThread(String fw) {

        new Thread(new firmwareUpgradeRunnable(fw)).start();
    }

    /**
     * Created at field initialisation on the main thread, so JSON parsing and the broadcast run
     * there. It reads updateInfo.versionCode and fwUrl, and takes the updateTips entry for the
     * app_lang key, falling back to "default". A parse failure, including the "" returned after a
     * failed request, only logs; no version broadcast goes out, so the user sees no answer.
     */
    Handler firmwareUpgradeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            Bundle data = msg.getData();
            String val = data.getString("result");
            String deviceFwVer = data.getString("deviceFwVer");

            Log.i(TAG, "upgrade result:" + val);

            JSONObject jsonObject = null;
            JSONObject jsonObject1 = null;
            String fwVer = null;
            String fwUrl = null;
            String updateTips = null;
            String updateTipsDefault = null;
            String lang = null;
            try {
                jsonObject = new JSONObject(val);

                jsonObject = jsonObject.getJSONObject("updateInfo");
                fwVer = (String) jsonObject.get("versionCode");
                fwUrl = (String) jsonObject.get("fwUrl");

                jsonObject1 = jsonObject.getJSONObject("updateTips");
                updateTipsDefault = (String) jsonObject1.get("default");

                lang = getResources().getString(R.string.app_lang);

                // isNull is true both for a missing language key and for a JSON null, and either
                // case uses the default tip.
                if (!jsonObject1.isNull(lang))
                    updateTips = (String) jsonObject1.get(lang);
                else
                    updateTips = updateTipsDefault;

                // 通知更新固件版本
                Intent intent = new Intent("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
                Log.w(TAG, "ble auth result : " + 0);
                intent.putExtra("errorCode", 0);
                intent.putExtra("firmwareVer", fwVer);
                intent.putExtra("updateTips", updateTips);
                intent.putExtra("url", fwUrl);
                intent.putExtra("deviceFwVer", deviceFwVer);
                sendBroadcast(intent);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    });

    /**
     * Receives the message that checkOTAcmd posts 5 seconds after confirming the command
     * characteristic. It starts the upgrade whatever the "startOta" value is, which is only
     * logged.
     */
    Handler startOtaHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            Bundle data = msg.getData();
            boolean val = data.getBoolean("startOta");

            Log.i(TAG, "startOtaHandler result:" + val);

            startUpgrade();
            return true;
        }
    });

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sends Request_Abort_Alert on the command characteristic without waiting for a write
     * response. It needs the OTA service already discovered.
     */
    private void sendAbortAlertOnFLOW1Thread() {

        BluetoothGattService bleGattService = bleService
            .getBleManager()
            .getSupportedGattService(UUID_OTA);
        BluetoothGattCharacteristic characteristic = bleGattService
            .getCharacteristic(UUID_OTA_CMD);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(Utils.Request_Abort_Alert());
        bleService.getBleManager().writeCharacteristic(characteristic);
    }

    /**
     * Cancelling the connection timer stops its repeated connect posts and its failure message. A
     * new progressDialog replaces the download one, so every progress and message call that
     * follows targets this dialog.
     */
    @Override
    public void onConnected() {
        Log.i(TAG, "bleDevice connected");
        Log.i(TAG, "bleDevice connected");
        connectionCountDown.cancel();
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar1));
        progressDialog.setProgress(0);

        // On the first connection only, a 10-second timer starts; if the GATT state is non-zero
        // when it ends, it sends message 2 to mHandler. The Thread is started at most once,
        // because the serviceDiscoverCountDown flag allows only one timer.
        if (firstConnect) {
            Thread mthread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 2;
                    mHandler.sendMessage(message);
                }
            });

            if (!serviceDiscoverCountDown) {
                // With the interval equal to the total time, onTick fires once as soon as the
                // timer starts, which marks it as running; onFinish follows 10 seconds later.
                discoverServiceCountDown = new CountDownTimer(10000, 10000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        serviceDiscoverCountDown = true;
                    }

                    @Override
                    public void onFinish() {
                        if (bleService
                            .getBleManager()
                            .getGattState() != 0) {
                            if (!onDestroyed) {
                                mthread.start();
                            } else {
                                Log.i(TAG, "UpdatedFragment has destroyed.");
                            }
                        } else {
                            Log.i(TAG, "Discover successfully.");
                        }
                        serviceDiscoverCountDown = false;
                    }

                }.start();
            }
        }
        firstConnect = false;
    }

    @Override
    public void onDisconnected() {
        Log.i(TAG, "bleDevice disconnected");
        if (!bOtaSuccess) {
            if (otaTryTimes < 0) {

                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "start ota service");

                        otaTryTimes++;
                        Log.i(TAG, String.format("retry [%1$d] startOtaService", otaTryTimes));
                        bStartOtaScaning = true;
                        scanDevices(false);
                        scanDevices(true);
                    }
                });
            } else {

                new AlertDialog.Builder(this)
                    .setMessage(R.string.device_conn_error)
                    .setPositiveButton(R.string.action_ok, new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OtaActivity.this.finish();
                        }
                    })
                    .show();
            }
        }

        // Relies on progressDialog already existing, from onConnected or from the download. The
        // second drawable is swapped in to mark the disconnected state.
        progressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));

        // A disconnect while progress is strictly between 0 and the maximum is reported as an
        // unsuccessful update; at 0 or at the maximum, only "disconnected" is shown.
        if (progressDialog.getProgress() > 0 && progressDialog.getProgress() < progressDialog.getMax()) {
            progressDialog.setMessage(getResources().getString(R.string.disconnected) + " "
                    + getResources().getString(R.string.update_unsuccessfully));
        } else {
            progressDialog.setMessage(getResources().getString(R.string.disconnected));
        }
        progressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));

        if (progressDialog.getProgress() > 0) {
            progressDialog.getProgress();
            progressDialog.getMax();
        }
    }

    @Override
    public void onServiceDiscovered() {
        Log.i(TAG, "onServiceDiscovered");

        // The file path matches the download target. If the file is missing, the method returns
        // before isServiceDiscover is set, so a later discovery callback tries again.
        if (!isServiceDiscover) {

            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/smartwristband/firmware/OTA_XXX_XXX_VFFF.bin";
            file = new File(path);

            if (!file.exists()) {
                return;
            }

            filedata = read(file);
            if (!isOTA) {
                boolean uuid_ota_enable = false;

                // Looks for the OTA service among the discovered services, and stops at the first
                // match.
                for (int i = 0; i < bleService
                    .getBleManager()
                    .getSupportedGattServices()
                    .size(); i++) {
                    if (bleService
                        .getBleManager()
                        .getSupportedGattServices()
                        .get(i)
                        .getUuid()
                        .equals(UUID_OTA)) {
                        uuid_ota_enable = true;
                        Handler handler = new Handler(getBaseContext().getMainLooper());

                        // checkOTAdata is started once directly and once more through the
                        // main-thread queue, so two descriptor-read chains begin for the same
                        // service.
                        checkOTAdata(bleService
                            .getBleManager()
                            .getSupportedGattServices()
                            .get(i));

                        final BluetoothGattService gattService = bleService
                            .getBleManager()
                            .getSupportedGattServices()
                            .get(i);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                checkOTAdata(gattService);
                            }
                        });

                        break;
                    }
                }
                // If the device has no OTA service, this falls back to checking the 3-byte/7-byte
                // code-update service.
                if (!uuid_ota_enable) {
                    check3byteUUID();
                }

                new CountDownTimer(30000, 1000) {
                    // fake timer;
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                    }
                }.start();
            }
        }
        isServiceDiscover = true;
    }

    /**
     * Reads the user-description descriptor of the OTA data characteristic. A matching value moves
     * on to checkOTAstatus; a different value or a missing characteristic falls back to
     * check3byteUUID. A failed GATT read repeats the same read with no retry limit.
     */
    private void checkOTAdata(final BluetoothGattService gattService) {
        final BluetoothGattCharacteristic char_uuid_ota_data = gattService
            .getCharacteristic(UUID_OTA_DATA);
        if (char_uuid_ota_data != null) {
            bleService
                .getBleManager()
                .readDescriptor(
                    char_uuid_ota_data
                        .getDescriptor(CHARACTERISTIC_USER_DESCRIPTION),
                    new CallBack() {
                        @Override
                        public void callBack(BluetoothGattDescriptor descriptor, int status) {
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                if (Arrays.equals(descriptor.getValue(), OTA_DATA)) {
                                    checkOTAstatus(gattService);
                                } else {
                                    check3byteUUID();
                                }
                            } else {
                                checkOTAdata(gattService);
                            }
                        }
                    });
        } else {
            check3byteUUID();
        }
    }

    private void FirAction() {
    }

    private void SecAction(byte[] values) {
    }

    /**
     * Validates the code-update service whose UUIDs come from UuidManager. Properties are compared
     * exactly: the response characteristic must be PROPERTY_NOTIFY (16) alone, and the write
     * characteristic must be PROPERTY_WRITE plus PROPERTY_WRITE_NO_RESPONSE (8 + 4 = 12). A
     * characteristic with any extra property bit, such as read, fails the check, and every failed
     * check returns quietly.
     */
    private void check3byteUUID() {
        Log.w(TAG, "check3byteUUID");
        UuidManager uuidinfo = new UuidManager(this);
        Uuid uuid = uuidinfo.get();
        BluetoothGattService s_3byteUUID = null;

        for (int i = 0; i < bleService
            .getBleManager()
            .getSupportedGattServices()
            .size(); i++) {
            if (bleService
                .getBleManager()
                .getSupportedGattServices()
                .get(i)
                .getUuid()
                .equals(uuid.getUUID_UPDATE_CODE_SERVICE())) {
                s_3byteUUID = bleService
                    .getBleManager()
                    .getSupportedGattServices()
                    .get(i);
                break;
            }
        }

        if (s_3byteUUID == null) {
            return;
        }

        BluetoothGattCharacteristic respChar = null;
        for (int i = 0; i < s_3byteUUID.getCharacteristics().size(); i++) {
            if (s_3byteUUID.getCharacteristics().get(i).getUuid()
                    .equals(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC())) {
                respChar = s_3byteUUID.getCharacteristics().get(i);
                break;
            }
        }

        if (respChar == null) {
            return;
        }

        if (respChar.getProperties() != BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
            return;
        }

        BluetoothGattCharacteristic writeRequestChar = null;

        for (int i = 0; i < s_3byteUUID.getCharacteristics().size(); i++) {
            if (s_3byteUUID.getCharacteristics().get(i).getUuid().equals(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC()))
            {
                writeRequestChar = s_3byteUUID.getCharacteristics().get(i);
                break;
            }
        }

        if (writeRequestChar == null) {
            return;
        }

        if (writeRequestChar.getProperties() != (BluetoothGattCharacteristic.PROPERTY_WRITE + BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {
            return;
        }
    }

    /**
     * Sets OTAmode to 1 before the asynchronous read starts. If the descriptor matches, it marks
     * the device as OTA, enables indications on the command characteristic and schedules
     * startOtaHandler 5 seconds later, which gives the indication setup time to finish first. A
     * mismatch falls back to check3byteUUID, and a failed read retries without limit.
     */
    private void checkOTAcmd(final BluetoothGattService gattService) {
        final BluetoothGattCharacteristic char_uuid_ota_cmd = gattService
            .getCharacteristic(UUID_OTA_CMD);

        if (char_uuid_ota_cmd != null) {
            OTAmode = 1;
            bleService
                .getBleManager()
                .readDescriptor(
                    char_uuid_ota_cmd
                        .getDescriptor(CHARACTERISTIC_USER_DESCRIPTION),
                    new CallBack() {
                        @Override
                        public void callBack(BluetoothGattDescriptor descriptor, int status) {
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                if (Arrays.equals(descriptor.getValue(), OTA_CMD)) {
                                    isOTA = true;
                                    showOTAuUID();
                                    invalidateOptionsMenu();
                                    bleService
                                        .getBleManager()
                                        .indicateCharacteristic(
                                            char_uuid_ota_cmd);

                                    Log.e(TAG, "Device is OTA");

                                    Message msg = new Message();
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("startOta", true);
                                    msg.setData(bundle);
                                    startOtaHandler.sendMessageDelayed(msg, 5 * 1000);
                                } else {
                                    check3byteUUID();
                                }
                            } else {
                                checkOTAcmd(gattService);
                            }
                        }
                    });
        } else {
            check3byteUUID();
        }
    }

    /**
     * Marks the device as OTA as soon as the data descriptor has matched, whether or not a status
     * characteristic exists. Without one, OTAmode stays 1 and OTAstatus stays STATUS_0.
     */
    private void checkOTAstatus(final BluetoothGattService gattService) {
        final BluetoothGattCharacteristic char_uuid_ota_status = gattService
            .getCharacteristic(UUID_OTA_STATUS);
        Log.i(TAG, "Status exist: " + Boolean.toString(char_uuid_ota_status != null));
        isOTA = true;
        if (char_uuid_ota_status != null) {
            hasStatus = true;
            bleService
                .getBleManager()
                .readCharacteristic(
                    gattService
                        .getCharacteristic(UUID_OTA_STATUS),
                    new CCallBack() {
                        @Override
                        public void callBack(BluetoothGattCharacteristic characteristic, int status) {
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                // checkOTAcmd sets OTAmode to 1 synchronously before its own read
                                // is issued, so the assignment of 2 just after it wins, and mode 2
                                // holds once a status has been read.
                                checkOTAcmd(gattService);
                                OTAmode = 2;
                                OTAstatus = characteristic.getValue();

                                // The log line indexes two status bytes, so a status value shorter
                                // than two bytes throws here.
                                Log.i(TAG, "Get Status from device: "
                                        + String.format("%02x", OTAstatus[0]) + " "
                                        + String.format("%02x", OTAstatus[1]));
                                SecAction(characteristic.getValue());
                            } else {
                                checkOTAstatus(gattService);
                            }
                        }
                    });
        } else {
            FirAction();

            checkOTAcmd(gattService);
        }
    }

    /**
     * In mode 2 with status STATUS_1 or STATUS_2, it begins the version exchange if both file
     * flags are set, or marks flagForDisconnectATime if neither is. In mode 1, unless
     * firstDisconnectOnFLOW1 is set, it waits 2 seconds and then posts the disconnect-request
     * runnable. sentDisconnectReqOnFLOW1 lets onDataAvailable ignore the device's undefined-opcode
     * reply to that request.
     */
    public void autoUpdate() {

        if (Arrays.equals(OTAstatus, STATUS_1) || Arrays.equals(OTAstatus, STATUS_2)) {
            if (file1HasBeenSelected && file2HasBeenSelected) {
                Log.w(TAG, "autoUpdate");
                checkFile(file, filedata);
                cmdChar = bleService
                    .getBleManager().getSupportedGattService(UUID_OTA)
                    .getCharacteristic(UUID_OTA_CMD);
                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                cmdChar
                    .setValue(Utils.Request_Customer_Version());
                if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
                    Log.i(TAG, "Write first command: successful");
                } else {
                    Log.i(TAG, "Write first command: failed");
                }

                // Each request the app sends moves progress by one step, and the maximum that
                // checkFile set reserves room for these steps. currentAddress is reset to zeros
                // before any block starts.
                progressDialog.setProgress(progressDialog.getProgress() + 1);
                currentAddress = new byte[3];
            } else if (!file1HasBeenSelected && !file2HasBeenSelected) {
                Log.i(TAG, "Program will resend 0x0900 first");
                flagForDisconnectATime = true;
            }
        }

        if (OTAmode == 1) {
            if (!firstDisconnectOnFLOW1) {
                sentDisconnectReqOnFLOW1 = true;
                new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        new Handler().post(sendDisconnectReqOnFLOW1Thread);
                    }
                }.start();
            }
        }
    }

    /**
     * checkFile runs before isOTA is forced to true, so the header is parsed according to what the
     * descriptor checks found. Without a file or its data, the method stops before any write.
     */
    private void startUpgrade() {
        Log.w(TAG, "startUpgrade");
        checkFile(file, filedata);
        isOTA = true;
        if (file == null || filedata == null) {
            return;
        }
        if (!isOTA) {
            Log.i(TAG, "Device is 3bytes or 7bytes");
            UuidManager uuidinfo = new UuidManager(this);
            Uuid uuid = uuidinfo.get();
            BluetoothGattService s_3byteUUID = bleService
                .getBleManager()
                .getSupportedGattService(uuid.getUUID_UPDATE_CODE_SERVICE());

            writeCodeChar = s_3byteUUID.getCharacteristic(uuid
                    .getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC());

            // The start request depends on the format that checkFile derived. The 7-byte form also
            // sends header byte 0, bytes 1 and 2 as the page number, and byte 3.
            if (CodeType.equals(OS_COMMAND_FORMAT_3BYTES) || CodeType.equals(AP_COMMAND_FORMAT_3BYTES)) {
                writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_3Bytes());
            } else if (CodeType.equals(OS_COMMAND_FORMAT_7BYTES) || CodeType.equals(AP_COMMAND_FORMAT_7BYTES)) {
                writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_7Bytes(filedata[0], new byte[] { filedata[1],
                            filedata[2] }, filedata[3]));
            }

            writeCodeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            BluetoothGattCharacteristic characteristic = s_3byteUUID
                .getCharacteristic(uuid
                    .getUUID_RESP_INDICATION_CHARACTERISTIC());

            // The start request is written only from the callback, after notifications on the
            // response characteristic are enabled, so the device's start response can arrive as a
            // notification.
            bleService
                .getBleManager()
                .notifyCharacteristic(
                    characteristic,
                    true,
                    new CallBack() {
                        @Override
                        public void callBack(final BluetoothGattDescriptor descriptor, int status) {
                            bleService.getBleManager().writeCharacteristic(writeCodeChar);
                        }
                    });
        } else {
            Log.i(TAG, "Device is OTA");
            BluetoothGattService gatt = bleService.getBleManager().getSupportedGattService(
                UUID_OTA);
            final StringBuilder stringBuilder = new StringBuilder();
            cmdChar = gatt.getCharacteristic(UUID_OTA_CMD);
            if (cmdChar != null) {
                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                cmdChar
                    .setValue(Utils.Request_Customer_Version());
                // Builds a hex dump of the command for the log only; for example, bytes 0x01 and
                // 0xA0 appear as "01 A0 ".
                for (byte byteChar : cmdChar.getValue()) {
                    stringBuilder.append(String.format("%02X ", byteChar));
                }
            }

            Log.i(TAG, "cmdChar: " + stringBuilder.toString());

            // && binds tighter than ||. The reCheck path runs either in mode 2 with status
            // STATUS_0, or whenever flagForDisconnectATime is set. Mode 2 with any other status
            // sends nothing, and mode 1 writes the customer-version request.
            if (OTAmode == 2 && Arrays.equals(OTAstatus, STATUS_0) || flagForDisconnectATime) {
                reCheck();
                flagForDisconnectATime = false;
            } else if ((OTAmode == 2 && !Arrays.equals(OTAstatus, STATUS_0))) {
                // do nothing
            } else {
                boolean success = bleService.getBleManager().writeCharacteristic(cmdChar);
                Log.e(TAG, "write characteristic : " + success);
                progressDialog.setProgress(progressDialog.getProgress() + 1);
                currentAddress = new byte[3];
            }
        }
    }

    private void reCheck() {
    }

    private void showOTAuUID() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Drives the whole transfer: each notification or indication decides the next write, so
     * exactly one request is outstanding at a time. The 3-byte/7-byte branch works on raw response
     * arrays, while the OTA branch splits responses by the characteristic UUID that reported them.
     */
    @Override
    public void onDataAvailable(String action, String disIndiChar, String error,
            byte[] values) {
        Log.i(TAG, "onDataAvailable " + disIndiChar + error);
        // first, check to see if the device is 3 or 7 bytes.
        if (!isOTA) {
            if (Arrays.equals(values, Utils.Update_Code_End_Response_Command_Success_3Bytes())) {
                progressDialog.setMessage(getResources().getString(R.string.update_successfully));
                Log.i(TAG, "Update successfully");
            } else if (Arrays.equals(values, Utils.Update_Code_End_Response_Command_Fail_3Bytes())) {
                progressDialog.setMessage(getResources().getString(R.string.update_unsuccessfully));
                progressDialog.setProgressDrawable(getResources()
                    .getDrawable(R.drawable.custom_progressbar2));
                Log.i(TAG, "Update unsuccessfully");
            }
            // The counter is counter_7Bytes as a 4-byte big-endian array; for example, 1 becomes
            // {0,0,0,1}. The expected data response is built from it and from updateData before
            // either one changes.
            byte[] pageNum = new byte[2];
            pageNum[0] = filedata[1];
            pageNum[1] = filedata[2];
            byte[] counter = ByteBuffer.allocate(4).putInt(counter_7Bytes).array();

            // After the start response, the first 16 bytes are copied from head, which checkFile
            // set to 4, past the 4-byte header.
            if (Arrays.equals(values, Utils.Update_Code_Start_Response_Command_7Bytes(filedata[0], pageNum, filedata[3]))) {

                Log.i(TAG, "Start successfully 7Bytes " + head);
                for (int i = 0; i < updateData.length; i++) {
                    updateData[i] = filedata[head];
                    head++;
                }
                writeCodeChar.setValue(Utils.Send_Update_Code_Data_Request_7Bytes(counter, updateData));
                bleService.getBleManager().writeCharacteristic(writeCodeChar);
            }
            if (Arrays.equals(values, Utils.Send_Update_Code_Data_Response_7Bytes(counter, updateData))) {
                Log.i(TAG, "counter " + counter_7Bytes);
                Log.i(TAG, "Send successfully 7Bytes " + head);
                // The transfer ends exactly when head reaches the file length, which requires the
                // file length minus the 4-byte header to be a multiple of 16.
                if (head == filedata.length) {
                    writeCodeChar.setValue(Utils.Update_Code_End_Request_Command_7Bytes(filedata[0], pageNum, filedata[3]));
                    bleService.getBleManager().writeCharacteristic(writeCodeChar);
                } else {
                    counter_7Bytes++;
                    byte[] temp = ByteBuffer.allocate(4).putInt(counter_7Bytes).array();
                    for (int i = 0; i < updateData.length; i++) {
                        updateData[i] = filedata[head];
                        head++;
                    }
                    writeCodeChar.setValue(Utils.Send_Update_Code_Data_Request_7Bytes(temp, updateData));
                    bleService.getBleManager().writeCharacteristic(writeCodeChar);
                }
            }

            if (Arrays.equals(values, Utils.Update_Code_End_Reponse_Command_Success_7Bytes(filedata[0], pageNum, filedata[3]))) {
                progressDialog.setMessage(getResources().getString(R.string.update_successfully));
                Log.i(TAG, "Update successfully");
            } else if (Arrays.equals(values, Utils.Update_Code_End_Reponse_Command_Fail_7Bytes(filedata[0], pageNum, filedata[3]))) {
                progressDialog.setMessage(getResources().getString(R.string.update_unsuccessfully));
                progressDialog.setProgressDrawable(getResources()
                    .getDrawable(R.drawable.custom_progressbar2));
                Log.i(TAG, "Update unsuccessfully");
            }
            // Here the progress counts bytes consumed. For example, head 516 with a maximum of
            // 1028 displays "50%".
            progressDialog.setProgress(head);
            progressDialog
                .setMessage(String.valueOf(((int) (100 * ((double) progressDialog
                    .getProgress() / (double) progressDialog.getMax())))) + "%");
        } else {

            if (disIndiChar.equals(UUID_OTA_CMD.toString())) {
                // values[1] is turned into two hex digits and then parsed as a decimal number, so
                // 0x06 gives 6. That number must equal the bytes after the first two and must be
                // non-zero.
                int dataLength = Integer
                    .parseInt(String.format("%02x", values[1]));

                if (values.length - 2 != dataLength || dataLength == 0) {
                    progressDialog
                        .setMessage(getResources().getString(
                            R.string.error_incorrect_data_length));
                    return;
                }

                // Undefined OPCODE
                if (values[3] == UNDEFINED_OP_CODE) {
                    if (!sentDisconnectReqOnFLOW1) {
                        progressDialog
                            .setMessage(getResources().getString(
                                R.string.error_undefined_opcode));
                    } else {
                        sentDisconnectReqOnFLOW1 = false;
                    }
                    return;
                }

                // Terminate procedure unsuccessfully
                if (values[3] == TERMINATE_PROCEDURE_UNSUCCESSFULLY) {
                    progressDialog
                        .setMessage(getResources()
                            .getString(
                                R.string.error_terminate_unsuccessfully));
                    return;
                }

                // No version value found
                if (values[3] == NO_VERSION_VALUE_FOUND) {
                    progressDialog.setMessage(getResources().getString(
                        R.string.error_no_version_found));
                    return;
                }

                // Procedure not complete
                if (values[3] == PROCEDURE_NOT_COMPLETE) {
                    progressDialog.setMessage(getResources().getString(
                        R.string.error_procedure_not_complete));
                    return;
                }

                // The first four response bytes identify which request is being answered; bytes
                // from index 4 on carry the payload.
                byte[] comparison = { values[0], values[1], values[2],
                        values[3] };

                if (Arrays.equals(comparison, Utils.Response_Update_Start())) {
                    CountDownTimer disconnectCountDown = new CountDownTimer(600, 600) {
                        // 2.2.14 App disconnect

                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            bleService.getBleManager().disconnect();
                        }
                    };
                    disconnectCountDown.start();
                }

                // The device's four customer-version bytes must equal file bytes 0 to 3; on a
                // match, the product-version request is sent next.
                if (Arrays.equals(comparison, Utils.Response_Customer_Version())) {
                    byte[] remoteCustomerVer = { values[4], values[5],
                            values[6], values[7] };
                    byte[] localCustomerVer = { filedata[0], filedata[1],
                            filedata[2], filedata[3] };
                    if (Arrays.equals(remoteCustomerVer, localCustomerVer)) {
                        Log.i(TAG, "Customer version matched.");
                        if (cmdChar
                            .setValue(Utils.Request_Product_Version())) {
                            Log.i(TAG, "Set next request: successful.");
                        } else {
                            Log.i(TAG, "Next request setting has failed.");
                        }
                        if (bleService.getBleManager()
                            .writeCharacteristic(cmdChar)) {
                            Log.i(TAG, "Write descriptor successfully.");
                        } else {
                            Log.i(TAG, "Descriptor-writing has failed.");
                        }
                        progressDialog.setProgress(progressDialog
                            .getProgress() + 1);
                        progressDialog
                            .setMessage(String
                                .valueOf(((int) (100 * ((double) progressDialog
                                    .getProgress() / (double) progressDialog
                                    .getMax())))) + "%");
                    } else {
                        progressDialog.setMessage(getResources().getString(
                            R.string.error_match_customer));
                    }
                }

                if (Arrays.equals(comparison,
                    Utils.Response_Product_Version())) {
                    byte[] remoteProductVer = { values[4], values[5],
                            values[6], values[7] };
                    // Product version is compared with file bytes 4 to 7, and a match moves on to
                    // the firmware-version request.
                    byte[] localProductVer = { filedata[4], filedata[5],
                            filedata[6], filedata[7] };
                    if (Arrays.equals(remoteProductVer, localProductVer)) {
                        Log.i(TAG, "Product version matched.");
                        if (cmdChar
                            .setValue(Utils.Request_Firmware_Version())) {
                            Log.i(TAG, "Set next request successfully.");
                        } else {
                            Log.i(TAG, "Next request setting has failed.");
                        }
                        if (bleService.getBleManager()
                            .writeCharacteristic(cmdChar)) {
                            Log.i(TAG, "Write descriptor successfully.");
                        } else {
                            Log.i(TAG, "Descriptor-writing has failed.");
                        }
                        progressDialog.setProgress(progressDialog
                            .getProgress() + 1);
                        progressDialog
                            .setMessage(String
                                .valueOf(((int) (100 * ((double) progressDialog
                                    .getProgress() / (double) progressDialog
                                    .getMax())))) + "%");
                    } else {
                        progressDialog.setMessage(getResources().getString(
                            R.string.error_match_product));
                    }
                }

                if (Arrays.equals(comparison,
                    Utils.Response_Firmware_Version())) {
                    // Four bytes are read as one big-endian number through hex text; for example,
                    // 00 00 01 02 gives 0x102, which is 258. A value above 0x7FFFFFFF throws
                    // NumberFormatException. The update starts only when the device's number is
                    // greater than or equal to the file's.
                    int localFirmwareVer = Integer.parseInt(
                        String.format("%02x", filedata[8]) +
                                String.format("%02x", filedata[9]) +
                                String.format("%02x", filedata[10]) +
                                String.format("%02x", filedata[11]),
                        16);
                    int remoteFirmwareVer = Integer.parseInt(
                        String.format("%02x", values[4]) +
                                String.format("%02x", values[5]) +
                                String.format("%02x", values[6]) +
                                String.format("%02x", values[7]),
                        16);

                    if (remoteFirmwareVer >= localFirmwareVer) {
                        Log.i(TAG, "Firmware version matched.");
                        if (cmdChar
                            .setValue(Utils.Update_Procedure_Start())) {
                            Log.i(TAG, "Set next request successfully.");
                        } else {
                            Log.i(TAG, "Next request setting has failed.");
                        }
                        if (bleService.getBleManager()
                            .writeCharacteristic(cmdChar)) {
                            Log.i(TAG, "Write descriptor successfully.");
                        } else {
                            Log.i(TAG, "Descriptor-writing has failed.");
                        }
                        progressDialog.setProgress(progressDialog
                            .getProgress() + 1);
                        progressDialog
                            .setMessage(String
                                .valueOf(((int) (100 * ((double) progressDialog
                                    .getProgress() / (double) progressDialog
                                    .getMax())))) + "%");
                    } else {
                        progressDialog
                            .setMessage(getResources().getString(
                                R.string.error_match_firmware));
                    }
                }

                // Clears the notify-complete flag before enabling notifications on the data
                // characteristic, so the loop further down waits for this enable and not an
                // earlier one. It returns early when checkFile built no block tables.
                if (Arrays.equals(comparison,
                    Utils.Update_Procedure_Start_Success())) {
                    // 2.7 App enable "D" Notification
                    bleService.getBleManager()
                        .resetNotifyEnableCompleteFlag();
                    Log.i(TAG, "Reset flag :" + (bleService.getBleManager()
                        .isFlagReset()));
                    dataChar = bleService
                        .getBleManager().
                        getSupportedGattService(UUID_OTA).
                        getCharacteristic(UUID_OTA_DATA);
                    if (dataChar != null) {
                        Log.i(TAG, "Get characteristic again: success");
                    }
                    bleService.getBleManager()
                        .notifyCharacteristic(dataChar,
                            true,
                            new CallBack() {
                                @Override
                                public void callBack(BluetoothGattDescriptor descriptor, int status) {
                                }
                            });

                    if (startHead == null) {
                        return;
                    }
                    // Each block starts at its own file offset from startHead, and the first 16
                    // bytes from there make up the block's first packet.
                    head = startHead[currentBlock];
                    Log.i(TAG, "head" + head);

                    for (int i = 0; i < updateData.length; i++) {
                        updateData[i] = filedata[head];
                        head++;
                    }

                    currentAddress = startAddress.get(currentBlock);
                    Log.i(TAG, "startAddress "
                            + Utils.byteArray2String(currentAddress));

                    if (dataChar
                        .setValue(Utils.Data_Request(currentAddress,
                            new byte[] { 0x10 }, updateData))) {
                        Log.i(TAG, "Set next request successfully.");
                    } else {
                        Log.i(TAG, "Next request setting has failed.");
                    }

                    boolean value = bleService
                        .getBleManager()
                        .getNotifyEnableCompleteFlag();
                    Log.i(TAG, "Enable: " + String.valueOf(value));

                    long start = System.nanoTime();
                    // The loop spins on the calling thread until the BLE manager reports the
                    // notification enable as complete; only then is the first data packet written.
                    while (bleService
                        .getBleManager().
                        getNotifyEnableCompleteFlag() == false) {}
                    long elapsedTimeNano = System.nanoTime() - start;
                    Log.i(TAG, "Waiting for notify enable : "
                            + String.valueOf(elapsedTimeNano)
                            + " nano seconds");

                    if (bleService.getBleManager()
                        .writeCharacteristic(dataChar)) {
                        Log.i(TAG, "Write descriptor successfully.");
                    } else {
                        Log.i(TAG, "Descriptor-writing has failed.");
                    }
                    progressDialog.setProgress(progressDialog
                        .getProgress() + 1);
                    progressDialog
                        .setMessage(String
                            .valueOf(((int) (100 * ((double) progressDialog
                                .getProgress() / (double) progressDialog
                                .getMax())))) + "%");
                    // The first packet of the block counts against the block's packet total here;
                    // data responses then send the rest until the count reaches 0.
                    updateCount[currentBlock]--;
                    Log.i(TAG, "Update_Procedure_Start complete, start data transfer ==============================================================================================================================");

                }

                // When a block finishes, the index advances. For example, with blockSize 2,
                // finishing block 0 sends Update_Procedure_Start again, which sends block 1's
                // first packet, and finishing block 1 sends Update_Procedure_End.
                if (Arrays.equals(comparison,
                    Utils.Update_Procedure_Finish_Success())) {
                    // Once a STATUS_2 device confirms a finished block, both file-selection flags
                    // are cleared and UpdateDone is set.
                    if (Arrays.equals(OTAstatus, STATUS_2)) {
                        UpdateDone = 1;
                        file1HasBeenSelected = false;
                        file2HasBeenSelected = false;
                    }
                    OneBinUpdateDone = 1;
                    currentBlock++;

                    if (blockSize == currentBlock) {
                        if (cmdChar
                            .setValue(Utils.Update_Procedure_End())) {
                            Log.i(TAG, "Set next request successfully.");
                        } else {
                            Log.i(TAG, "Next request setting has failed.");
                        }
                        if (bleService.getBleManager()
                            .writeCharacteristic(cmdChar)) {
                            Log.i(TAG, "Write descriptor successfully.");
                        } else {
                            Log.i(TAG, "Descriptor-writing has failed.");
                        }
                        progressDialog.setProgress(progressDialog
                            .getProgress() + 1);
                        progressDialog
                            .setMessage(String
                                .valueOf(((int) (100 * ((double) progressDialog
                                    .getProgress() / (double) progressDialog
                                    .getMax())))) + "%");
                    } else {
                        if (cmdChar
                            .setValue(Utils.Update_Procedure_Start())) {
                            Log.i(TAG, "Set next request successfully.");
                        } else {
                            Log.i(TAG, "Next request setting has failed.");
                        }
                        if (bleService.getBleManager()
                            .writeCharacteristic(cmdChar)) {
                            Log.i(TAG, "Write descriptor successfully.");
                        } else {
                            Log.i(TAG, "Descriptor-writing has failed.");
                        }
                        progressDialog.setProgress(progressDialog
                            .getProgress() + 1);
                        progressDialog
                            .setMessage(String
                                .valueOf(((int) (100 * ((double) progressDialog
                                    .getProgress() / (double) progressDialog
                                    .getMax())))) + "%");
                    }
                }

                if (Arrays.equals(comparison,
                    Utils.Update_Procedure_End_Success())) {
                    progressDialog.setMessage(getResources().getString(
                        R.string.update_successfully));
                    Log.i(TAG, "Ota update successfully");
                    progressDialog.dismiss();
                    // Setting this flag first keeps the disconnect that follows from starting a
                    // retry or showing the connection-error dialog.
                    bOtaSuccess = true;

                    new AlertDialog.Builder(this)
                        .setTitle(R.string.app_info)
                        .setMessage(
                            String.format(
                                getResources().getString(
                                    R.string.action_upgrade_firmware_success_fmt), newFwVer))
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                        .show();

                }
            } else if (disIndiChar.equals(UUID_OTA_DATA.toString())) {
                // Byte 3 of a data response can carry an error code; either error stops the
                // transfer at this packet.
                if (values.length > 3) {
                    if (values[3] == UNDEFINED_OP_CODE) {
                        progressDialog
                            .setMessage(getResources().getString(
                                R.string.error_undefined_opcode));
                        return;
                    }

                    if (values[3] == UNKNOWN_DATA_FORMAT) {
                        progressDialog
                            .setMessage(getResources().getString(
                                R.string.error_unknown_data_format));
                        return;
                    }
                }

                byte[] comparison = { values[0], values[1], values[2],
                        values[3] };

                // A success response must echo the address just sent. Any other response is logged
                // and nothing more is sent, so the transfer waits.
                if (Arrays.equals(comparison,
                    Utils.Data_Response_Success(currentAddress))) {
                    if (values.length > 3) {
                        if (updateCount[currentBlock] > 0) {
                            // # 2.2.3.2 If block not finish
                            // # 2.2.3.2.1 send next packet Data Transfer
                            // # 2.2.3.2.2 Go to FLOW3
                            int currentAddressDecimal = Integer.parseInt(
                                String.format("%02x", currentAddress[0]) +
                                        String.format("%02x", currentAddress[1]) +
                                        String.format("%02x", currentAddress[2]),
                                16);
                            String currentAddressHex = Integer.toHexString(currentAddressDecimal + 16);
                            if (currentAddressHex.length() < 6) {
                                int hexLen = currentAddressHex.length();
                                for (int i = 0; i < 6 - hexLen; i++) {
                                    currentAddressHex = "0" + currentAddressHex;
                                }
                            }
                            currentAddress = Utils.hexStringToByteArray(currentAddressHex);

                            Log.i(TAG, "currentAddress "
                                    + Utils.byteArray2String(currentAddress));

                            for (int i = 0; i < updateData.length; i++) {
                                updateData[i] = filedata[head];
                                head++;
                            }
                            dataChar
                                .setValue(Utils.Data_Request(currentAddress,
                                    new byte[] { 0x10 }, updateData));
                            bleService.getBleManager().writeCharacteristic(
                                dataChar);
                            progressDialog.setProgress(progressDialog
                                .getProgress() + 1);
                            progressDialog
                                .setMessage(String
                                    .valueOf(((int) (100 * ((double) progressDialog
                                        .getProgress() / (double) progressDialog
                                        .getMax())))) + "%");
                            updateCount[currentBlock]--;
                        } else {
                            // # 2.2.3.1 If block finish
                            // # 2.2.3.1.1 send Update_Procedure_Finish
                            // # 2.2.3.1.2 Go to FLOW3
                            cmdChar
                                .setValue(Utils.Update_Procedure_Finish());
                            cmdChar
                                .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            bleService.getBleManager().writeCharacteristic(
                                cmdChar);
                            progressDialog.setProgress(progressDialog
                                .getProgress() + 1);
                            progressDialog
                                .setMessage(String
                                    .valueOf(((int) (100 * ((double) progressDialog
                                        .getProgress() / (double) progressDialog
                                        .getMax())))) + "%");
                        }
                    }
                } else {
                    Log.e(TAG, "onDataAvailable receive incorrect data");
                }
            } else {

                Log.e(TAG, "onDataAvailable incorrect UUID");
            }
        }
    }

    /**
     * The file-name prefix before the first underscore selects the layout, so the downloaded
     * OTA_XXX_XXX_VFFF.bin is read as "ota". The method writes to progressDialog and needs it to
     * exist. Unknown prefixes, or a bad "ota" header, return without setting any transfer state.
     */
    private void checkFile(File file, byte[] filedata) {
        Log.w(TAG, "checkFile");
        if (filedata != null && filedata.length > 0) {
            progressDialog.setProgress(0);

            String[] tempStrs = file.getName().toLowerCase().split("_");
            if (!isOTA) {
                if (tempStrs[0].toLowerCase().equals(OS_HEAD) || tempStrs[0].toLowerCase().equals(AP_HEAD)) {
                    // change byte to int
                    int device_type = Integer.parseInt(String.format("%02x", filedata[1]) + String.format("%02x", filedata[2]), 16);
                    // change byte to bit
                    int i = Integer.parseInt(String.format("%02x", filedata[0]), 16);
                    String binRep = Integer.toBinaryString(i);
                    int paddingSize = 8 - binRep.length();
                    if (paddingSize > 0) {
                        for (int j = 0; j < paddingSize; j++) {
                            binRep = "0" + binRep;
                        }
                    }
                    if (tempStrs[0].equals(OS_HEAD)) {
                        if (binRep.equals(OS_COMMAND_FORMAT_3BYTES)) {
                            CodeType = OS_COMMAND_FORMAT_3BYTES;
                        } else if (binRep.equals(OS_COMMAND_FORMAT_7BYTES)) {
                            CodeType = OS_COMMAND_FORMAT_7BYTES;
                        }
                    } else if (tempStrs[0].equals(AP_HEAD)) {
                        if (binRep.equals(AP_COMMAND_FORMAT_3BYTES)) {
                            CodeType = AP_COMMAND_FORMAT_3BYTES;
                        } else if (binRep.equals(AP_COMMAND_FORMAT_7BYTES)) {
                            CodeType = AP_COMMAND_FORMAT_7BYTES;
                        }
                    }
                    Log.i(TAG, "code type: " + CodeType);
                    int fileSize = (int) file.length();
                    counter_3Bytes = (byte) 0x01;
                    counter_7Bytes = 1;
                    // The 3-byte/7-byte layout has a 4-byte header, so data starts at offset 4 and
                    // progress is measured in bytes up to the file length.
                    head = 4;
                    updateData = new byte[16];
                    progressDialog.setProgress(0);
                    progressDialog.setMax(filedata.length);
                    Log.e(TAG, "progress dialog set max: " + filedata.length);
                }
            } else {
                if (tempStrs[0].toLowerCase().equals(OTA_HEAD)) {
                    // Bytes 16 to 19 hold the block count, big-endian. For n blocks, the
                    // 8-byte-stride table starts at offset 22, the HEAD_END marker must sit at 20
                    // + 8n, and block data begins at 28 + 8n. For example, n = 2 puts table
                    // entries at 22 and 30, the marker at 36 and the data base at 44.
                    blockSize = Long.parseLong(String.format("%02x", filedata[16]) + String.format("%02x", filedata[17]) +
                            String.format("%02x", filedata[18]) + String.format("%02x", filedata[19]), 16);
                    Log.i(TAG, "blockSize " + blockSize);
                    int endAddress = (int) blockSize * 8 + 20;
                    int headAddress = (int) blockSize * 8 + 28;

                    // An end offset at or beyond the file length leaves the tables unbuilt, and
                    // the later start-success response then returns early.
                    if (endAddress <= 0 || endAddress >= filedata.length) {
                        return;
                    } else if (Arrays.equals(new byte[] { filedata[endAddress],
                            filedata[endAddress + 1], filedata[endAddress + 2],
                            filedata[endAddress + 3], filedata[endAddress + 4],
                            filedata[endAddress + 5], filedata[endAddress + 6],
                            filedata[endAddress + 7] }, HEAD_END)) {
                        startAddress = new ArrayList<byte[]>();
                        startHead = new int[(int) blockSize];
                        updateCount = new int[(int) blockSize];

                        // each block descriptor is 8 bytes: 3-byte start address, 3-byte end address
                        int base = 22;
                        for (int i = 0; i < blockSize; i++) {
                            startAddress.add(new byte[] { filedata[base],
                                    filedata[base + 1], filedata[base + 2] });
                            // The packet count is (end − start + 1) / 16 with integer division;
                            // for example, 0x000000 to 0x0003FF gives 1024 / 16 = 64 packets.
                            updateCount[i] = (Integer.parseInt(
                                String.format("%02x", filedata[base + 3]) +
                                        String.format("%02x", filedata[base + 4]) +
                                        String.format("%02x", filedata[base + 5]), 16) - Integer
                                    .parseInt(String.format("%02x", filedata[base]) +
                                            String.format("%02x", filedata[base + 1]) +
                                            String.format("%02x", filedata[base + 2]), 16) + 1) / 16;
                            // A block's file offset is its device start address plus the data
                            // base; for example, start 0x000400 with base 44 gives 1024 + 44 =
                            // 1068.
                            startHead[i] = Integer.parseInt(
                                String.format("%02x", filedata[base]) +
                                        String.format("%02x", filedata[base + 1]) +
                                        String.format("%02x", filedata[base + 2]), 16) + headAddress;

                            Log.i(TAG,
                                "startAddress " +
                                        Utils.byteArray2String(new byte[] {
                                                filedata[base],
                                                filedata[base + 1],
                                                filedata[base + 2]
                                        }) + " startHead " + startHead[i] +
                                        " updateCount " + updateCount[i]);
                            base += 8;
                        }
                        int temp = 0;
                        for (int m = 0; m < updateCount.length; m++) {
                            temp += updateCount[m];
                        }
                        currentBlock = 0;
                        updateData = new byte[16];
                        progressDialog.setProgress(0);
                        // The maximum allows two steps per block, one per packet, and four more
                        // for the other requests. For example, two blocks of 64 packets give 4 +
                        // 128 + 4 = 136.
                        progressDialog.setMax((int) (blockSize * 2) + temp + 4);
                        Log.e(TAG,
                            "progress dialog set max: " + temp
                                    + (int) (blockSize * 2) + "4");
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Once bound, this activity becomes the listener for all BLE callbacks. If the Bluetooth
     * manager fails to initialise, no connection is attempted and the connection timer never
     * starts.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        bleService = ((BleService.LocalBinder) service).getService();
        bleService.setServiceListener(this);
        if (!bleService.getBleManager().initialize(getBaseContext())) {
            Log.i(TAG, "Unable to initialize Bluetooth");
            return;
        }

        Thread mthread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                mHandler.sendMessage(message);
            }
        });

        // onTick fires once when the timer starts and posts a connect to the saved address. If
        // after 10 seconds the manager state is anything other than 2, message 1 goes to mHandler;
        // onConnected cancels the timer early.
        connectionCountDown = new CountDownTimer(10000, 10000) { // connect

            @Override
            public void onTick(long millisUntilFinished) {
                // connect
                Handler connectHandler = new Handler(getBaseContext().getMainLooper());
                connectHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        bleService.getBleManager().connect(getBaseContext(), deviceAddress);
                    }
                });

            }

            @Override
            public void onFinish() {
                if (bleService.getBleManager().getState() != 2) {
                    if (!onDestroyed) {
                        mthread.start();
                    } else {
                        Log.i(TAG, "UpdatedFragment has destroyed.");
                    }
                } else {
                    Log.i(TAG, "Connect successfully.");
                }
            }
        }.start();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clears the reference after an unexpected unbind; later BLE calls need the service bound
        // again.
        bleService = null;
    }

    /**
     * Allocates a buffer the size of the file and fills it in a loop, because one read may return
     * fewer bytes than asked. After an I/O error, the buffer is returned anyway with whatever was
     * read and zeros after that.
     */
    private byte[] read(File file) {
        byte[] buffer = null;
        Log.i(TAG, "File size: " + file.length());
        buffer = new byte[(int) file.length()];
        int fileSize = buffer.length;
        int totalBytesRead = 0;
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(file));

            while (totalBytesRead < fileSize) {
                int bytesRead = is.read(buffer,
                    totalBytesRead, fileSize - totalBytesRead);
                if (bytesRead > 0) {
                    totalBytesRead += bytesRead;
                }
            }
            Log.i(TAG, "Num bytes read: " + totalBytesRead);
        } catch (FileNotFoundException e) {
            Log.i(TAG, "File not found.");
        } catch (IOException e) {
            Log.i(TAG, e.toString());
        } finally {
            try {
                Log.i(TAG, "Closing input stream.");
                is.close();
            } catch (FileNotFoundException e) {
                Log.i(TAG, "File not found.");
            } catch (IOException e) {
                Log.i(TAG, e.toString());
            }
        }
        return buffer;
    }

    /**
     * Logs the request and passes it to the inherited scanLeDevice; callers stop a scan before
     * starting a new one.
     */
    private void scanDevices(boolean enable) {
        Log.w(TAG, String.format("scan device %1$s", String.valueOf(enable)));
        scanLeDevice(enable);
    }

    /**
     * Static, so it is shared by every instance of the activity. Download, connection and data
     * callbacks all write to whichever dialog was assigned last.
     */
    private static ProgressDialog progressDialog;
    private CountDownTimer connectionCountDown;

    private boolean bCheckFw = false;

    private PowerManager.WakeLock wl;

    /**
     * Scan hits are handled first, followed by a run of independent if blocks. The last if, for
     * the server-version broadcast, heads an else-if chain over the download, upgrade-progress and
     * battery actions.
     */
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("smartwristband.SCANDEVICEDATA_BROADCAST")) {

                String deviceName = intent.getStringExtra("device_name");
                String deviceAddress = intent.getStringExtra("device_mac_address");
                int deviceRssi = intent.getIntExtra("device_rssi", 0);

                Log.i(TAG, String.format("scan device[%1$s] address[%2$s] rssi[%3$d]", deviceName,
                        deviceAddress, deviceRssi));

                if (deviceName == null) {
                    return;
                }

                if (deviceAddress == null) {
                    return;
                }

                // Only an active OTA scan reacts, and only to the saved address, compared without
                // regard to case. The scan stops at once, and the connect is delayed 5 seconds.
                if (bStartOtaScaning) {
                    if (deviceAddress.equalsIgnoreCase(OtaActivity.this.deviceAddress)) {

                        Log.w(TAG, String.format("fetch ota device[%1$s] address[%2$s] rssi[%3$d]",
                                deviceName, deviceAddress, deviceRssi));
                        bStartOtaScaning = false;
                        scanDevices(false);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.e(TAG, "start ota service");
                                startOtaService();
                            }
                        }, 5000);
                    }
                }
            } else if (action
                .equals("smartwristband.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT")) {

                new AlertDialog.Builder(OtaActivity.this)
                    .setMessage(R.string.device_conn_error)
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            scanDevices(false);
                        }
                    })
                    .show();
            }

            if (action.equals("smartwristband.service.ota.updateiii")) {
                System.err.println("update device...");
                startOtaService();
            }
            if (action
                .equals("smartwristband.ACTION_NOTIFY_GET_DEVICEVERSION")) {
                // The reading dialog closes for every version broadcast, including one that
                // arrives when no check was requested.
                operatingDialog.hide();
                operatingDialog.dismiss();
                if (!bCheckFw) {
                    return;
                }
                bCheckFw = false;
                // The version arrives as hex text and is turned into a string; the display part
                // starts at character 8, so a version shorter than 8 characters throws here. The
                // full string is kept in fwVer for the server request and the later comparison.
                fwVer = intent.getStringExtra("deviceVersion").trim();
                fwVer = SysUtils.hexStr2Str(fwVer);
                String displayFwVer = fwVer.substring(8);

                tv_fw.setText(getResources().getString(R.string.firmware_version) + "\n" + displayFwVer);
                if (SysUtils.isNetworkAvailable(OtaActivity.this)) {

                    if (fwVer.length() == 12) {
                        String fwCode = fwVer.substring(4, 8);
                    }
                    startGetFirmwareUpgradeInfoThread(fwVer);

                } else {
                    new AlertDialog.Builder(OtaActivity.this)
                        .setMessage(R.string.app_network_error_not_available)
                        .setPositiveButton(R.string.action_ok, null)
                        .show();
                }
                return;
            }
            // 蓝牙设备连接状态变化的通知
            if (action.equals("smartwristband.BLESTATECHANGED_BROADCAST")) {
                int connectionState = intent.getIntExtra(
                    "state", 0);

                onNotifyBleState(connectionState);
            }

            // 通知更新固件版本
            if (action
                .equals("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION")) {
                int errorCode = intent
                    .getIntExtra("errorCode", 0);
                String firmwareVer = intent
                    .getStringExtra("firmwareVer");
                String updateTips = intent
                    .getStringExtra("updateTips");

                // version digits are compared as the concatenated char codes
                char[] firmwareVerChars = firmwareVer.toCharArray();
                String firmwareVerVal = "";
                // For example, the suffix "V101" becomes 86, 49, 48, 49, which gives "86484849". A
                // suffix long enough to overflow an int makes Integer.valueOf throw, and the
                // number then stays 0.
                for (int i = 8; i < firmwareVerChars.length; i++) {
                    firmwareVerVal += String.valueOf((int) firmwareVerChars[i]);
                }

                String fwUrl = intent.getStringExtra("url");

                char[] devFwVerChars = fwVer.toCharArray();
                String devFwVerVal = "";
                for (int i = 8; i < devFwVerChars.length; i++) {
                    devFwVerVal += String.valueOf((int) devFwVerChars[i]);
                }

                int firmwareVerNumber = 0;
                try {
                    firmwareVerNumber = Integer.valueOf(firmwareVerVal);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                int devFwVerNumber = 0;

                try {
                    devFwVerNumber = Integer.valueOf(devFwVerVal);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                String MinimumDevFwVer = "V000";
                char[] mindevFwVerChars = MinimumDevFwVer.toCharArray();
                String mindevFwVerVal = "";
                for (int i = 0; i < mindevFwVerChars.length; i++) {
                    mindevFwVerVal += String.valueOf((int) mindevFwVerChars[i]);
                }

                int minDevFwVerNumber = 0;
                try {
                    minDevFwVerNumber = Integer.valueOf(mindevFwVerVal);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // An update is offered only when the server reported no error, its number is
                // higher than the device's, and the device is at least "V000" (86484848). If
                // either version failed to parse, its 0 decides the outcome, usually the "already
                // newest" dialog.
                if (errorCode == 0
                        && firmwareVerNumber > devFwVerNumber
                        && devFwVerNumber >= minDevFwVerNumber) {

                    // 需要更新
                    newFwVer = firmwareVer.substring(8);
                    AlertDialog alertDialog = new AlertDialog.Builder(
                        OtaActivity.this).setTitle(R.string.app_info)
                        .setMessage(updateTips)
                        .setPositiveButton(R.string.action_upgrade,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    downloadServerFwFile(fwUrl);
                                }
                            }).setNegativeButton(R.string.action_cancel, null)
                        .show();
                } else {
                    // 无需更新
                    String displayFwVer = fwVer.substring(8);
                    AlertDialog alertDialog = new AlertDialog.Builder(
                        OtaActivity.this)
                        .setTitle(R.string.app_info)
                        .setMessage(
                            String.format(
                                getResources().getString(
                                    R.string.cur_firmware_version_is_newest),
                                displayFwVer))
                        .setPositiveButton(R.string.action_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                }
            }
            // 下载固件更新文件结果
            else if (action
                .equals("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS")) {
                // After a successful download, the retry count and success flag are reset and a
                // fresh scan is started. The scan receiver then connects to the matching device,
                // which leads to service discovery.
                progressDialog
                    .setMessage(getResources()
                        .getString(
                            R.string.download_new_firmware_version_file_success));
                otaTryTimes = 0;
                bOtaSuccess = false;
                bStartOtaScaning = true;
                scanDevices(false);
                scanDevices(true);
            } else if (action
                .equals("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR")) {
                progressDialog.hide();
                Toast.makeText(getApplicationContext(), R.string.download_new_firmware_version_file_error, Toast.LENGTH_SHORT)
                    .show();
            }
            // 升级固件开始
            else if (action
                .equals("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START")) {
                String message = intent.getStringExtra("message");
            }
            // 升级固件进行中
            else if (action
                .equals("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING")) {
                int percent = intent.getIntExtra("percent", 0);
                int byteRate = intent.getIntExtra("byteRate", 0);
                int elapsedTime = intent.getIntExtra("elapsedTime", 0);
                progressDialog.setProgress(percent);
                progressDialog
                    .setMessage(getResources()
                        .getString(
                            R.string.upgrade_new_firmware_version_file_proceeding));

            }
            // 升级固件成功
            else if (action
                .equals("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS")) {
                int percent = intent.getIntExtra("percent", 0);
                int byteRate = intent.getIntExtra("byteRate", 0);
                int elapsedTime = intent.getIntExtra("elapsedTime", 0);
                progressDialog.setProgress(percent);

                progressDialog
                    .setMessage(getResources()
                        .getString(
                            R.string.upgrade_new_firmware_version_file_success));
                progressDialog.hide();
            }
            // 升级固件出错
            else if (action
                .equals("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR")) {
                int percent = intent.getIntExtra("percent", 0);
                int byteRate = intent.getIntExtra("byteRate", 0);
                int elapsedTime = intent.getIntExtra("elapsedTime", 0);
                String errStr = intent.getStringExtra("errStr");
                progressDialog.setProgress(percent);
                progressDialog
                    .setMessage(generateDisplayMsg(errStr, elapsedTime, byteRate));
                progressDialog.hide();
            } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getExtras().getInt("level"); // 获得当前电量
                int scale = intent.getExtras().getInt("scale"); // 获得总电量
                // Stores the phone battery as a percentage; for example, level 45 with scale 100
                // gives 45.
                phoneBattery = level * 100 / scale;
            }

        }

    };
    protected int phoneBattery;

    /**
     * Receives message 1 from the connection timer and message 2 from the discovery timer.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            super.handleMessage(msg);
        }
    };

    /**
     * Formats the current time in GMT+8 with a 12-hour hour field ("hh"), so 14:05 shows as
     * "02:05" with no AM/PM marker.
     */
    public String createTimeStamp() {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        timeStampFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return timeStampFormat.format(new Date());
    }

    public void onNotifyBleState(int connectionState) {
    }
}
