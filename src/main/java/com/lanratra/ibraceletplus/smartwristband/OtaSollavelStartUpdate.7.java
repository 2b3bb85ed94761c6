package com.lanratra.ibraceletplus.smartwristband;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.CallBack;
import com.sollavel.Dialog.EnableUpdateDialog;
import com.sollavel.Dialog.ErrorDialog;
import com.sollavel.Utils;
import com.sollavel.Uuid;
import com.sollavel.UuidManager;
import java.io.File;
import java.util.Arrays;
import java.util.UUID;

/**
 * Fragment that drives the OTA update. It reacts to BLE service events and moves through
 * procedureStatus by writing commands to the OTA command characteristic.
 */
public class OtaSollavelStartUpdate extends Fragment implements BleServiceListener, ServiceConnection, EnableUpdateDialog.onClickListener{
    private static final String TAG = OtaSollavelStartUpdate.class.getSimpleName();

    /**
     * These are 16-bit UUIDs on the standard Bluetooth base UUID.
     */
    private static final UUID UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");

    private static final UUID UUID_OTA_DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_CMD  = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
    /**
     * OTAstatus is compared against these values. STATUS_0 allows the start button once the first
     * disconnect has been sent. STATUS_1 updates with the first file, and STATUS_2 with the
     * second.
     */
    private static final byte[] STATUS_0 = {0x01, 0x00};
    private static final byte[] STATUS_1 = {0x02, 0x00};
    private static final byte[] STATUS_2 = {0x02, 0x01};

    public static int ThreeByteUpdateDone = 0;
    public static int OTAmode = 0;
    private static int transmittingStatus = -1; // 0 = write CusVer
    public static procedureStatus proStatus;

    private BleService bleService;
    private TextView tvService;
    private TextView tvResp;
    private TextView tvWrite;
    public static TextView tvStatusBar;
    private Button btnChooseFile;
    private Button btnChooseFile2;

    private TextView cdProgress;
    private File file;
    private File file2;
    private byte[] filedata;
    private byte[] filedata2;

    private boolean SentZNZZOnFLOW2;
    private boolean file1HasBeenSelected;
    private boolean file2HasBeenSelected;
    private boolean startUpdatingFlag;
    private boolean UpdatingAbortFlag;
    
    private Thread tRequestOTALoop;

    private TextView tvPercent;
    private ProgressBar pgbProgress;
    private static ProgressDialog progressDialog;
    private byte[] currentAddress;

    private ProgressBar pgbLoading;
    private BluetoothGattCharacteristic cmdChar;
    private BluetoothGattCharacteristic writeCodeChar;
    private byte[] OTAstatus;
    private NotificationCompat.Builder builder;
    private PendingIntent contentIntent;
    private NotificationManager manager;

    private boolean pauseUpdating;
    private boolean progressCdFlag;
    private String CodeType;

    boolean screenSettingComplete = false;

    private int SentZNZZOnFLOW1;

    /**
     * Reports a finished 3-byte update when ThreeByteUpdateDone is 1. It shows a dialog if the
     * screen is in front, or a notification if the fragment is paused.
     */
    private void ThreeByteAction(){
        initialChooseFileBtnText(1);
        if (ThreeByteUpdateDone == 1) { // If update successfully at first time enter app
            startUpdatingFlag = false; // Initialize to OFF
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvStatusBar.setText(R.string.update_successfully);
                    OtaSollavelActivity.Log.i(TAG, "pauseUpdating: " + pauseUpdating);
                    if(!pauseUpdating) {
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                getActivity().onBackPressed();
                            }
                        }, R.string.update_successfully, false)
                                .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        // The flag is cleared only on the dialog path. After the notification path
                        // it stays 1.
                        ThreeByteUpdateDone = 0; // Bring back to non-update status
                    } else {
                        builder.setContentTitle(getResources().getText(R.string.notification_title))
                                .setContentText(getResources().getText(R.string.update_successfully))
                                .setContentIntent(contentIntent);
                        Notification notification = builder.build();
                        // Plain assignment replaces any flags the builder set, leaving only
                        // auto-cancel.
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        manager.notify(1, notification);
                    }
                    endTag();
                }
            });
        }
    }

    private void showOTAuUID(){
        OtaSollavelActivity.Log.i(TAG, "Show Uuid");
        OtaSollavelActivity.Log.i(TAG, "(getActivity() != null: "+(getActivity() != null));
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This keeps the short 16-bit part of the UUID. "0000feba-..." splits to
                    // "0000feba", and substring(4) gives "feba".
                    tvService.setText("OTA Service ID:"+UUID_OTA.toString().split("-")[0].substring(4));
                    tvResp.setText("OTA_CMD ID:"+UUID_OTA_CMD.toString().split("-")[0].substring(4));
                    tvWrite.setText("OTA_DATA ID:"+UUID_OTA_DATA.toString().split("-")[0].substring(4));
                    OtaSollavelActivity.Log.i(TAG, "Arrays.equals(OTAstatus,STATUS_0): " + Arrays.equals(OTAstatus,STATUS_0));
                    if(Arrays.equals(OTAstatus,STATUS_0)){
                        int i = OtaSollavelActivity.sharedPref.getInt(getString(R.string.first_disconnect_flag), 0);
                        OtaSollavelActivity.Log.i(TAG, "sent0B00: " + i);
                        if (i == 1) { // only once the first disconnect request has been sent
                            OtaSollavelActivity.Log.i(TAG, "[B]btnStartUpdate.setEnabled(true)");
                            startButtonSetEnable(true);
                        }                        
                    }
                    pgbLoading.setVisibility(View.INVISIBLE);
                    cdProgress.setVisibility(View.INVISIBLE);
                    progressCdFlag = false;
                    screenSettingComplete = true;
                }
            });
        }
    }



    /**
     * Chooses the next step from OTAmode, OTAstatus and which files are selected. The branches are
     * not exclusive, so more than one section can act in a single call.
     */
    public void autoUpdate(){
        OtaSollavelActivity.Log.i(TAG, "Enter autoUpdate()");
        if ((Arrays.equals(OTAstatus,STATUS_1) || Arrays.equals(OTAstatus,STATUS_2))
                && file1HasBeenSelected && file2HasBeenSelected) {
            // STATUS_2 selects the second image by overwriting file and filedata. Every later use
            // of these fields, including a retry, then works on the second file.
            if(Arrays.equals(OTAstatus,STATUS_2)){
                file = file2;
                filedata = filedata2;
            }
            checkFile(file,filedata);
            cmdChar = bleService.getBleManager().getSupportedGattService(UUID_OTA).getCharacteristic(UUID_OTA_CMD);
            transmittingStatus = 0;
            proStatus = procedureStatus.CusVerChk;
            cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            cmdChar.setValue(Utils.Request_Customer_Version());
            if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
                OtaSollavelActivity.Log.i(TAG, "Write first command: successful");
            } else {
                OtaSollavelActivity.Log.i(TAG, "Write first command: failed");
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OtaSollavelActivity.Log.i(TAG, "Set sprogress");
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    // The cast to double comes before the division so the result is not truncated
                    // to 0 by integer division. Example: progress 1 of max 100 gives 0.01 * 100,
                    // which shows as 1%.
                    tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + '%');
                    // The dialog is set one step ahead of the bar, so it already shows progress
                    // while the customer version check is pending.
                    progressDialog.setProgress(pgbProgress.getProgress() + 1); // --> Set 1% temporary, wait for Customer update.
                    // A fresh zeroed 3-byte address is made for each start, so the transfer begins
                    // from address zero.
                    currentAddress = new byte[3];
                    tvStatusBar.setText(R.string.master2slave);
                    startButtonSetEnable(false);
                    btnChooseFile.setEnabled(false);
                    btnChooseFile2.setEnabled(false);
                    tvPercent.setVisibility(View.VISIBLE);
                }
            });
        } else if (OTAmode == 2 && !file1HasBeenSelected && !file2HasBeenSelected) {
            OtaSollavelActivity.Log.i(TAG, "Program will resend 0x0900 first");
            SentZNZZOnFLOW2 = true;
            OtaSollavelActivity.Log.i(TAG, "(autoUpdate)unlock two chooseFileBtn");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OtaSollavelActivity.Log.i(TAG, "[2]btnChooseFile.setEnabled(true)");
                    btnChooseFile.setEnabled(true);
                    btnChooseFile2.setEnabled(true);
                }
            });
        }
        //------------------------------------------------------------ FLOW 1: start ------------------------------------------------------------
        SentZNZZOnFLOW1 = OtaSollavelActivity.sharedPref.getInt(getString(R.string.first_disconnect_flag), 0);
        OtaSollavelActivity.Log.i(TAG, "SentZNZZOnFLOW1: " + SentZNZZOnFLOW1);
        if(OTAmode == 1 && SentZNZZOnFLOW1 == 0 && !UpdatingAbortFlag){
            OtaSollavelActivity.Log.i(TAG, "Initialize FLOW1 and send disconnect request after 1 sec.");
            // The flag is stored with commit() before the disconnect request is scheduled. Any
            // later call then reads 1 and takes the next branch, so the one-second request runs
            // only once per stored flag.
            OtaSollavelActivity.editor.putInt(getString(R.string.first_disconnect_flag), 1);
            OtaSollavelActivity.editor.commit();
            proStatus = procedureStatus.FirstOTALoopCheck;
            // Looper.prepare() gives this thread its own message queue, so the CountDownTimer and
            // Handler below are tied to this thread. It throws if the thread already has a looper.
            // Looper.loop() then blocks here and keeps handling messages, so the code after this
            // branch runs on this thread only once that loop quits.
            Looper.prepare();
            // start the OTA loop request after one second
            new CountDownTimer(1000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    new Handler().post(tRequestOTALoop);
                }
            }.start();
            Looper.loop();
        }else if(OTAmode == 1 && SentZNZZOnFLOW1 == 1){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OtaSollavelActivity.Log.i(TAG, "[3]btnChooseFile.setEnabled(true)");
                    tvStatusBar.setText("");
                    btnChooseFile.setEnabled(true);
                }
            });
        }
        
        OtaSollavelActivity.Log.i(TAG,"OTAmode: "+OTAmode+", file1HasBeenSelected: "+file1HasBeenSelected);
        if (OTAmode == 1 && file1HasBeenSelected) { // For updating has aborted, when retry again.
            OtaSollavelActivity.Log.i(TAG, "Updating has aborted, retry again.");
            UpdatingAbortFlag = false;
            checkFile(file,filedata);
            cmdChar = bleService.getBleManager().getSupportedGattService(UUID_OTA).getCharacteristic(UUID_OTA_CMD);
            transmittingStatus = 0;
            proStatus = procedureStatus.CusVerChk;
            cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            cmdChar.setValue(Utils.Request_Customer_Version());
            if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
                OtaSollavelActivity.Log.i(TAG, "Write first command: successful");
            } else {
                OtaSollavelActivity.Log.i(TAG, "Write first command: failed");
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + '%');
                    progressDialog.setProgress(pgbProgress.getProgress() + 1); // --> Set 1% temporary, wait for Customer update.
                    currentAddress = new byte[3];
                    tvStatusBar.setText(R.string.master2slave);
                    startButtonSetEnable(false);
                    btnChooseFile.setEnabled(false);
                    tvPercent.setVisibility(View.VISIBLE);
                }
            });
        }
        //------------------------------------------------------------ FLOW 1: end ------------------------------------------------------------

        //------------------------------------For 3bytes------------------------------------
        if (OTAmode == 3 && file1HasBeenSelected) {
            btnChooseFile.setEnabled(false);
            btnChooseFile2.setEnabled(false);
            OtaSollavelActivity.Log.i(TAG, "Device is 3bytes or 7bytes");
            Uuid uuid = new UuidManager(getActivity()).get();
            BluetoothGattService supportedGattService = bleService.getBleManager().getSupportedGattService(uuid.getUUID_UPDATE_CODE_SERVICE());
            writeCodeChar = supportedGattService.getCharacteristic(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC());
            // Only these four CodeType values set a start command. For any other value,
            // writeCodeChar keeps whatever value it already had. The 7-byte form reads
            // filedata[0..3], so the file must hold at least 4 bytes.
            if(CodeType.equals("00000000") || CodeType.equals("00000001")) {
                writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_3Bytes());
            }else if(CodeType.equals("00000100") || CodeType.equals("00000101")){
                writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_7Bytes(filedata[0],
                        new byte[]{filedata[1], filedata[2]},
                        filedata[3]));
            }
            writeCodeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            // Enable the response indication, then write the start request once it is set
            BluetoothGattCharacteristic indicationCharacteristic = supportedGattService.getCharacteristic(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC());
            // The start request is written only inside the descriptor callback. The device
            // therefore has indications enabled on the response characteristic before it gets the
            // request, and DataTransferring is set at that same point.
            bleService.getBleManager().notifyCharacteristic(indicationCharacteristic,true, new CallBack() {
                @Override
                public void callBack(BluetoothGattDescriptor BGD, int Position) {
                    proStatus = procedureStatus.DataTransferring;
                    bleService.getBleManager().writeCharacteristic(writeCodeChar);
                }
            });
            // Unlike the other branches, these view calls are not posted through runOnUiThread, so
            // this branch expects to run on the UI thread.
            tvStatusBar.setText(R.string.master2slave);
            startButtonSetEnable(false);
            tvPercent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        OtaSollavelActivity.Log.i(TAG, "[[[onPause()]]]");
        super.onPause();
        // While paused, a successful update is reported through the notification instead of a
        // dialog.
        pauseUpdating = true;
    }
}
