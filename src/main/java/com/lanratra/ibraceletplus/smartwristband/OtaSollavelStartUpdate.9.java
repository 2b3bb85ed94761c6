package com.lanratra.ibraceletplus.smartwristband;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.Dialog.EnableUpdateDialog;
import com.sollavel.Utils;
import com.sollavel.Uuid;
import com.sollavel.UuidManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OtaSollavelStartUpdate extends Fragment implements BleServiceListener, ServiceConnection, EnableUpdateDialog.onClickListener {

    private static final String TAG = OtaSollavelStartUpdate.class.getSimpleName();

    private static final byte[] HEAD_END = new byte[]{72, 69, 65, 68, 95, 69, 78, 68};
    public static TextView tvStatusBar;
    private TextView tvPercent, tvService, tvResp, tvWrite, cdProgress, tvError;
    private Button btnChooseFile, btnChooseFile2, btnStartUpdate, btnCancel;
    private ProgressBar pgbProgress, pgbLoading;

    private static ProgressDialog progressDialog;

    private String CodeType;
    private long blockSize;
    private int head;
    private int threeByteBinSize;
    public static int OTAmode = 0;
    private int counter_3Bytes;
    private int counter_7Bytes;
    private byte[] otaWriteMatchingData_Host;
    public static int otaDataIndex_Host = 0;
    public static byte[] otaWriteMatchingData_Controller;
    public static int otaDataIndex_Controller = 0;
    private List<byte[]> startAddress;
    private int[] startHead;
    private int[] updateCount;
    private int currentBlock;

    private byte[] updateData;

    private BleService bleService;
    private String deviceAddress;
    private BluetoothGattCharacteristic cmdChar;
    public CountDownTimer firstScanAndReconnect, secondScanAndReconnect, discoverServiceCountDown;
    private Thread connectionTimeoutCountDown;
    private boolean onDestroyed = false;
    private boolean continueOnDisconnectedProcedure = false;
    private boolean closeGattConnectionFlag = false;
    private boolean startUpdatingFlag = false;
    private boolean progressCdFlag = false;
    private int FILE_CHECK_RESULT;
    private boolean ServConnFlag = false;

    private Timer timer;

    private TimerTask timerTask;

    Handler hTimeoutChecker;

    Handler hBleSwitchChecker;

    Handler fstConnHandler;

    /**
     * Checks that the update service and its response and write characteristics exist and have the
     * required properties; on any failure it shows an error and disables the start button,
     * otherwise it enables file choosing and starts the update.
     */
    private void check3byteUUID() {
        final Uuid UUID = new UuidManager(getActivity()).get();
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the short 16-bit part of each UUID is shown: the first dash-separated
                    // group with its first four hex digits dropped.
                    tvService.setText("Service ID:" + UUID.getUUID_UPDATE_CODE_SERVICE().toString().split("-")[0].substring(4));
                    tvResp.setText("Resp. Char. ID:" + UUID.getUUID_RESP_INDICATION_CHARACTERISTIC().toString().split("-")[0].substring(4));
                    tvWrite.setText("Write Code Char. ID:" + UUID.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC().toString().split("-")[0].substring(4));
                    pgbLoading.setVisibility(View.INVISIBLE);
                    cdProgress.setVisibility(View.INVISIBLE);
                    progressCdFlag = false;
                }
            });
        }
        // Search service.
        BluetoothGattService service = null;
        for (int i = 0; i < bleService.getBleManager().getSupportedGattServices().size(); i++) {
            if (bleService.getBleManager().getSupportedGattServices().get(i).getUuid().equals(UUID.getUUID_UPDATE_CODE_SERVICE())) {
                service = bleService.getBleManager().getSupportedGattServices().get(i);
                break;
            }
        }
        if (service != null) {
            // Search for resp char.
            BluetoothGattCharacteristic respChar = null;
            for (int i = 0; i < service.getCharacteristics().size(); i++) {
                if (service.getCharacteristics().get(i).getUuid().equals(UUID.getUUID_RESP_INDICATION_CHARACTERISTIC())) {
                    respChar = service.getCharacteristics().get(i);
                    break;
                }
            }
            if (respChar == null) {
                tvStatusBar.setText(R.string.resp_error_uuid);
                startButtonSetEnable(false);
                return;
            } else {
                OtaSollavelActivity.Log.i(TAG, "respChar: " + respChar.getUuid().toString());
            }
            // The characteristic's property flags must equal NOTIFY exactly; one that also carries
            // other flags is rejected.
            if (respChar.getProperties() != BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                tvStatusBar.setText(R.string.resp_error_property);
                startButtonSetEnable(false);
                return;
            }
            // Search for Write char.
            BluetoothGattCharacteristic writeChar = null;
            for (int i = 0; i < service.getCharacteristics().size(); i++) {
                if (service.getCharacteristics().get(i).getUuid().equals(UUID.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC())) {
                    writeChar = service.getCharacteristics().get(i);
                    break;
                }
            }
            if (writeChar == null) {
                tvStatusBar.setText(R.string.write_error_uuid);
                startButtonSetEnable(false);
                return;
            } else {
                OtaSollavelActivity.Log.i(TAG, "writeChar: " + writeChar.getUuid().toString());
            }
            // Likewise, only a characteristic with exactly WRITE_NO_RESPONSE is accepted.
            if (writeChar.getProperties() != BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) {
                tvStatusBar.setText(R.string.write_error_property);
                startButtonSetEnable(false);
                return;
            }

            Handler handler = new Handler(getActivity().getBaseContext().getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    OtaSollavelActivity.Log.i(TAG, "[6]btnChooseFile.setEnabled(true)");
                    tvStatusBar.setText("");
                    btnChooseFile.setEnabled(true);
                }
            });

            // OTAmode is set before the posted task runs, because the file check run by that task
            // switches on it.
            OTAmode = 3;
            handler.post(new Runnable() {
                @Override
                public void run() {

                    ThreeByteAction();
                    autoUpdate();
                }
            });
        } else {
            tvStatusBar.setText(R.string.service_error_uuid);
            startButtonSetEnable(false);
        }
    }

    private void checkFile(File readBinFile, byte[] readBinBytes) {
        OtaSollavelActivity.Log.i(TAG, "Check file");
        // A null or empty file returns before any state is touched, so FILE_CHECK_RESULT keeps its
        // previous value.
        if (readBinBytes == null || readBinBytes.length <= 0)
            return;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvError.setText("");
                    pgbProgress.setProgress(0);
                    tvPercent.setText("0%");
                    progressDialog.setProgress(0);
                }
            });
        } else {
            OtaSollavelActivity.Log.i(TAG, "getActivity() is null");
        }

        // The payload is the file minus its 4-byte header; a payload over 4096 bytes selects the
        // value 4 here, otherwise 2.
        if (readBinBytes.length - 4 > 4096) {
            threeByteBinSize = 4;
        } else {
            threeByteBinSize = 2;
        }

        // Both verify buffers are sized to the whole file, and their indices restart at 0 so that
        // a new file never reuses offsets from the previous one.
        otaWriteMatchingData_Host = null;
        otaWriteMatchingData_Host = new byte[readBinBytes.length];
        otaDataIndex_Host = 0;
        otaWriteMatchingData_Controller = null;
        otaWriteMatchingData_Controller = new byte[readBinBytes.length];
        otaDataIndex_Controller = 0;

        // The mode checks use the file-name prefix before the first underscore, e.g. "ota_x.bin"
        // gives "ota".
        String[] filehead = readBinFile.getName().toLowerCase().split("_");

        switch (OTAmode) {
            case 1:
                if (!filehead[0].toLowerCase().equals("ota")) {
                    tvError.setText(R.string.error_device_file_incorrect);
                    FILE_CHECK_RESULT = 1;
                    return;
                }
                if (readBinBytes.length < 20) {
                    tvError.setText(R.string.error_no_header);
                    FILE_CHECK_RESULT = 2;
                    return;
                }
                // Bytes 16..19 of the file are read as one big-endian unsigned count of blocks;
                // "%02x" on a byte gives two hex digits, so e.g. 00 00 00 03 parses to 3.
                blockSize = Long.parseLong(String.format("%02x", readBinBytes[16]) + String.format("%02x", readBinBytes[17]) + String.format("%02x", readBinBytes[18]) + String.format("%02x", readBinBytes[19]), 16);
                OtaSollavelActivity.Log.i(TAG, "blockSize " + blockSize);
                // The header is 20 bytes, then 8 bytes per block entry, then the 8-byte HEAD_END
                // marker; with 3 blocks the file must hold at least 3*8+28 = 52 bytes before any
                // entry or marker is read.
                if (blockSize * 8 + 28 > readBinBytes.length) {
                    tvError.setText(R.string.error_no_header);
                    FILE_CHECK_RESULT = 2;
                    return;
                }
                // Block data starts right after the marker, so each block's file offset is its
                // 3-byte address plus this value (52 for 3 blocks).
                int CopyRightStart = (int) blockSize * 8 + 28;
                // The marker sits after the last block entry: with 3 blocks it is at offset 44.
                int headPosition = (int) blockSize * 8 + 20;
                int anyaddressPosition = 22;
                // The cast to int drops high bits of a very large count, so the offset can come
                // out zero or negative; this guard rejects that before the marker is indexed.
                if (headPosition <= 0 || headPosition >= readBinBytes.length) {
                    tvError.setText(R.string.error_no_header);
                    FILE_CHECK_RESULT = 2;
                    return;
                } else if (!Arrays.equals(new byte[]{readBinBytes[headPosition], readBinBytes[headPosition + 1], readBinBytes[headPosition + 2], readBinBytes[headPosition + 3], readBinBytes[headPosition + 4], readBinBytes[headPosition + 5], readBinBytes[headPosition + 6], readBinBytes[headPosition + 7]}, HEAD_END)) {
                    tvError.setText(R.string.error_no_header);
                    FILE_CHECK_RESULT = 2;
                    return;
                }

                startAddress = new ArrayList<>();
                startHead = new int[(int) blockSize];
                updateCount = new int[(int) blockSize];
                // Each 8-byte entry starting at offset 22 holds a 3-byte start address followed by
                // a 3-byte end address; the remaining two bytes of each entry are skipped.
                for (int i2 = 0; i2 < blockSize; i2++) {
                    startAddress.add(new byte[]{
                            readBinBytes[anyaddressPosition], readBinBytes[anyaddressPosition + 1], readBinBytes[anyaddressPosition + 2]
                    });
                    // The packet count is the inclusive address span divided by 16, one 16-byte
                    // packet each: start 000000 and end 00001F give (31 - 0 + 1) / 16 = 2.
                    updateCount[i2] = (Integer.parseInt(String.format("%02x", readBinBytes[anyaddressPosition + 3])
                            + String.format("%02x", readBinBytes[anyaddressPosition + 4])
                            + String.format("%02x", readBinBytes[anyaddressPosition + 5]), 16)
                            - Integer.parseInt(String.format("%02x", readBinBytes[anyaddressPosition])
                            + String.format("%02x", readBinBytes[anyaddressPosition + 1])
                            + String.format("%02x", readBinBytes[anyaddressPosition + 2]), 16) + 1) / 16;
                    // The absolute file offset of this block's data, e.g. address 000100 in a
                    // 3-block file gives 256 + 52 = 308.
                    startHead[i2] = Integer.parseInt(String.format("%02x", readBinBytes[anyaddressPosition])
                                    + String.format("%02x", readBinBytes[anyaddressPosition + 1])
                                    + String.format("%02x", readBinBytes[anyaddressPosition + 2]), 16)
                            + CopyRightStart;
                    OtaSollavelActivity.Log.i(TAG, "startAddress " + Utils.byteArray2String(new byte[]{readBinBytes[anyaddressPosition], readBinBytes[anyaddressPosition + 1], readBinBytes[anyaddressPosition + 2]}) + " startHead " + startHead[i2] + " updateCount " + updateCount[i2]);
                    anyaddressPosition += 8;
                }
                int packetsNumber = 0;
                for (int aUpdateCount : updateCount) {
                    packetsNumber += aUpdateCount;
                }
                currentBlock = 0;
                updateData = new byte[16];
                // The progress maximum counts every data packet, plus two steps for each block and
                // four more; with 3 blocks of 2 packets this is 3*2 + 6 + 4 = 16.
                pgbProgress.setMax((int) blockSize * 2 + packetsNumber + 4);
                progressDialog.setMax(packetsNumber + (int) blockSize * 2 + 4);
                FILE_CHECK_RESULT = 0;
                break;
            case 2:
                if (!filehead[0].toLowerCase().equals("ota")) {
                    tvError.setText(R.string.error_device_file_incorrect);
                    FILE_CHECK_RESULT = 1;
                    return;
                }
                if (readBinBytes.length < 20) {
                    tvError.setText(R.string.error_no_header);
                    FILE_CHECK_RESULT = 2;
                    return;
                }
                // This mode parses the same header layout as mode 1, so the worked numbers given
                // there apply here too.
                blockSize = Long.parseLong(String.format("%02x", readBinBytes[16]) + String.format("%02x", readBinBytes[17]) + String.format("%02x", readBinBytes[18]) + String.format("%02x", readBinBytes[19]), 16);
                OtaSollavelActivity.Log.i(TAG, "blockSize " + blockSize);
                if (blockSize * 8 + 28 > readBinBytes.length) {
                    tvError.setText(R.string.error_no_header);
                    FILE_CHECK_RESULT = 2;
                    return;
                }
                int phead = (int) blockSize * 8 + 28;
                int anyaddressPosition_ = (int) blockSize * 8 + 20;
                int anyaddress = 22;
                if (anyaddressPosition_ <= 0 || anyaddressPosition_ >= readBinBytes.length) {
                    tvError.setText(R.string.error_no_header);
                    FILE_CHECK_RESULT = 2;
                    return;
                } else if (!Arrays.equals(new byte[]{readBinBytes[anyaddressPosition_], readBinBytes[anyaddressPosition_ + 1], readBinBytes[anyaddressPosition_ + 2], readBinBytes[anyaddressPosition_ + 3], readBinBytes[anyaddressPosition_ + 4], readBinBytes[anyaddressPosition_ + 5], readBinBytes[anyaddressPosition_ + 6], readBinBytes[anyaddressPosition_ + 7]}, HEAD_END)) {
                    tvError.setText(R.string.error_no_header);
                    FILE_CHECK_RESULT = 2;
                    return;
                }
                startAddress = new ArrayList<>();
                startHead = new int[(int) blockSize];
                updateCount = new int[(int) blockSize];
                for (int i2 = 0; i2 < blockSize; i2++) {
                    startAddress.add(new byte[]{readBinBytes[anyaddress], readBinBytes[anyaddress + 1], readBinBytes[anyaddress + 2]});
                    updateCount[i2] = (Integer.parseInt(String.format("%02x", readBinBytes[anyaddress + 3])
                            + String.format("%02x", readBinBytes[anyaddress + 4])
                            + String.format("%02x", readBinBytes[anyaddress + 5]), 16)
                            - Integer.parseInt(String.format("%02x", readBinBytes[anyaddress])
                            + String.format("%02x", readBinBytes[anyaddress + 1])
                            + String.format("%02x", readBinBytes[anyaddress + 2]), 16) + 1) / 16;
                    startHead[i2] = Integer.parseInt(String.format("%02x", readBinBytes[anyaddress])
                            + String.format("%02x", readBinBytes[anyaddress + 1])
                            + String.format("%02x", readBinBytes[anyaddress + 2]), 16)
                            + phead;
                    OtaSollavelActivity.Log.i(TAG, "startAddress " + Utils.byteArray2String(new byte[]{readBinBytes[anyaddress], readBinBytes[anyaddress + 1], readBinBytes[anyaddress + 2]}) + " startHead " + startHead[i2] + " updateCount " + updateCount[i2]);
                    anyaddress += 8;
                }
                int packetsNumber_ = 0;
                for (int aUpdateCount : updateCount) {
                    packetsNumber_ += aUpdateCount;
                }
                currentBlock = 0;
                updateData = new byte[16];
                pgbProgress.setMax((int) blockSize * 2 + packetsNumber_ + 4);
                progressDialog.setMax(packetsNumber_ + (int) blockSize * 2 + 4);
                FILE_CHECK_RESULT = 0;
                break;
            case 3:
                if (!filehead[0].toLowerCase().equals("os")
                        && !filehead[0].toLowerCase().equals("app")) {
                    tvError.setText(R.string.error_device_file_incorrect);
                    FILE_CHECK_RESULT = 1;
                    return;
                }
                // Bytes 1..2 hold a big-endian code size, which must equal the file length minus
                // the 4-byte header that this mode skips via head = 4.
                int codeSize = Integer.parseInt(String.format("%02x", readBinBytes[1])
                        + String.format("%02x", readBinBytes[2]), 16);

                // Byte 0 is turned into an 8-character binary string with leading zeros, e.g. 4
                // becomes "00000100", so it can be compared to the fixed code-type patterns below.
                String bString = Integer.toBinaryString(Integer.parseInt(String.format("%02x", readBinBytes[0]), 16));
                int padNum = 8 - bString.length();
                if (padNum > 0) {
                    for (int i = 0; i < padNum; i++) {
                        bString = "0" + bString;
                    }
                }
                OtaSollavelActivity.Log.i(TAG, "filehead[0].equals(OS_HEAD): " + filehead[0].equals("os"));
                // An "os" file accepts only the types 00000000 and 00000100, and an "app" file
                // accepts only 00000001 and 00000101; any other type shows an error but still
                // leaves CodeType as it was.
                if (filehead[0].equals("os")) {
                    if (bString.equals("00000000")) {
                        CodeType = "00000000";
                    } else if (bString.equals("00000100")) {
                        CodeType = "00000100";
                    } else {
                        tvError.setText(R.string.error_code_type);
                    }
                    btnStartUpdate.setText(R.string.start_update_os_code);
                } else if (filehead[0].equals("app")) {
                    if (bString.equals("00000001")) {
                        CodeType = "00000001";
                    } else if (bString.equals("00000101")) {
                        CodeType = "00000101";
                    } else {
                        tvError.setText(R.string.error_code_type);
                    }
                    btnStartUpdate.setText(R.string.start_update_ap_code);
                } else {
                    tvError.setText(R.string.error_code_type);
                }
                OtaSollavelActivity.Log.i(TAG, "code type: " + CodeType);
                // A size mismatch only shows an error, and FILE_CHECK_RESULT is not set in this
                // mode.
                if (codeSize != (readBinFile.length() - 4)) {
                    tvError.setText(R.string.error_code_size);
                }

                counter_3Bytes = 1;
                counter_7Bytes = 1;
                head = 4;
                updateData = new byte[16];
                pgbProgress.setMax(readBinBytes.length);
                progressDialog.setMax(readBinBytes.length);
                break;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // In connection mode 2 nothing is bound until the paired HID link is up, and ServConnFlag
        // stays false.
        if (OtaSollavelActivity.CONNECTION_MODE == 2 && OtaSollavelActivity.pairedHIDModeConnected == false) {
            return;
        }
        ServConnFlag = true;
        OtaSollavelActivity.Log.i(TAG, "[[[[onServiceConnected()]]]]");
        OtaSollavelActivity.Log.i(TAG, "Bind bleService and initialize Adapter.");
        bleService = ((BleService.LocalBinder) service).getService();
        bleService.setServiceListener(this);

        bleService.getBleManager().setActivity(getActivity());

        if (!bleService.getBleManager().initialize(getActivity().getBaseContext())) {
            OtaSollavelActivity.Log.i(TAG, "Unable to initialize Bluetooth");
            return;
        }

        // The 10-second watchdog only runs when the settings have not been modified.
        if (OtaSollavelActivity.sharedPref.getInt(getString(R.string.setting_modified), 0) == 0) {
            final Thread mthread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 1;
                    hTimeoutChecker.sendMessage(msg);
                }
            });
            // After 10 seconds, if the manager state is not 2, this posts message 1 to
            // hTimeoutChecker from a separate thread, unless the fragment has already been
            // destroyed.
            connectionTimeoutCountDown = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10000);
                        // After 10 s, if still not connected, notify the timeout handler.
                        if (bleService.getBleManager().getState() != 2) {
                            if (!onDestroyed) {
                                mthread.start();
                            } else {
                                OtaSollavelActivity.Log.i(TAG, "UpdatedFragment has destroyed.");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            connectionTimeoutCountDown.start();
        }

        OtaSollavelActivity.Log.i(TAG, "Start to initialize GATT and connect device.");
        // On a first bind the device is connected and its GATT cache refreshed; after a
        // disconnection the scan-and-reconnect procedure is used instead.
        if (!continueOnDisconnectedProcedure) {
            Handler handler = new Handler(getActivity().getBaseContext().getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bleService.getBleManager().connect(getActivity().getBaseContext(), deviceAddress);
                    boolean refresh = bleService.getBleManager().refreshDeviceCache(bleService.getBleManager().getGatt());
                    OtaSollavelActivity.Log.i(TAG, "Refresh device cache: " + refresh);
                }
            });
        } else {
            firstReConnectionGo(deviceAddress);
            firstScanAndReconnect.start();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        bleService = null;
    }

    private byte[] read(File file) {
        OtaSollavelActivity.Log.i(TAG, "File size: " + file.length());
        byte[] CypherBinFile = new byte[(int) file.length()];
        try {
            InputStream inputStream = null;
            try {
                inputStream = new BufferedInputStream(new FileInputStream(file));
                int totalBytesRead = 0;
                // Loops until the whole array is filled; a read that returns zero or less adds
                // nothing to the count and the loop tries again.
                while (totalBytesRead < CypherBinFile.length) {
                    int bytesRemaining = CypherBinFile.length - totalBytesRead;
                    int bytesRead = inputStream.read(CypherBinFile, totalBytesRead, bytesRemaining);
                    if (bytesRead > 0) {
                        totalBytesRead = totalBytesRead + bytesRead;
                    }
                }
                OtaSollavelActivity.Log.i(TAG, "Num bytes read: " + totalBytesRead);
            } finally {
                OtaSollavelActivity.Log.i(TAG, "Closing input stream.");
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } catch (FileNotFoundException e) {
            OtaSollavelActivity.Log.i(TAG, "File not found.");
        } catch (IOException e) {
            OtaSollavelActivity.Log.i(TAG, e.toString());
        }
        // If opening or reading fails, the array is still returned at full file length, holding
        // whatever was read before the failure.
        return CypherBinFile;
    }

    @Override
    public void onEnableUpdate() {
        startUpdatingFlag = true;
        btnChooseFile.setEnabled(false);
        btnChooseFile2.setEnabled(false);
        btnCancel.setVisibility(View.INVISIBLE);

        // This flag is set before the start request is written, so the disconnect that follows is
        // handled as part of the update.
        closeGattConnectionFlag = true;
        cmdChar.setValue(Utils.Request_Update_Start());
        startButtonSetEnable(false);
        bleService.getBleManager().writeCharacteristic(cmdChar);
        tvStatusBar.setText(R.string.master2slave);
    }

    /**
     * Cancels every handler message, countdown, watchdog thread and timer, and sets each one to
     * null so a late callback finds nothing to act on.
     */
    private void onDestroyRemovingAllThread() {
        hTimeoutChecker.removeCallbacksAndMessages(null);
        hBleSwitchChecker.removeCallbacksAndMessages(null);
        fstConnHandler.removeCallbacksAndMessages(null);
        if (firstScanAndReconnect != null) {
            firstScanAndReconnect.cancel();
            firstScanAndReconnect = null;
        }
        if (secondScanAndReconnect != null) {
            secondScanAndReconnect.cancel();
            secondScanAndReconnect = null;
        }
        if (discoverServiceCountDown != null) {
            discoverServiceCountDown.cancel();
            discoverServiceCountDown = null;
        }
        if (connectionTimeoutCountDown != null) {
            connectionTimeoutCountDown.interrupt();
            connectionTimeoutCountDown = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Only the reconnect and timeout timers are stopped here; the handlers and the update timer
     * keep running while connected.
     */
    private void onConnectedRemovingThreads() {
        if (firstScanAndReconnect != null) {
            firstScanAndReconnect.cancel();
            firstScanAndReconnect = null;
        }
        if (secondScanAndReconnect != null) {
            secondScanAndReconnect.cancel();
            secondScanAndReconnect = null;
        }
        if (discoverServiceCountDown != null) {
            discoverServiceCountDown.cancel();
            discoverServiceCountDown = null;
        }
        if (connectionTimeoutCountDown != null) {
            connectionTimeoutCountDown.interrupt();
            connectionTimeoutCountDown = null;
        }
    }

    /**
     * A static method so that other classes can post status text; it runs on the UI thread and
     * adds the transmitting status as a second line.
     */
    public static void updateStatusBar(Activity activity, int resID) {
        final String msg = (String) activity.getResources().getText(resID);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvStatusBar.setText(msg + "\n" + getTransmittingStatus());
            }
        });
    }

    private void endTag() {
        OtaSollavelActivity.Log.i(TAG, "***************************************\n" +
                "*****$$$$$$$****$$***$$****$$$$$*******\n" +
                "*****$$*********$$$**$$****$$**$$$*****\n" +
                "*****$$$$$$$****$$*$*$$****$$***$$*****\n" +
                "*****$$*********$$**$$$****$$**$$$*****\n" +
                "*****$$$$$$$****$$***$$****$$$$$*******\n" +
                "***************************************\n");
    }
}
