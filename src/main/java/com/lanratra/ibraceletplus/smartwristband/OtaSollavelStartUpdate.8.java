package com.lanratra.ibraceletplus.smartwristband;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaScannerConnection;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.CallBack;
import com.sollavel.Dialog.EnableUpdateDialog;
import com.sollavel.Dialog.ErrorDialog;
import com.sollavel.Utils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class OtaSollavelStartUpdate extends Fragment implements BleServiceListener, ServiceConnection, EnableUpdateDialog.onClickListener {
    private static final String TAG = OtaSollavelStartUpdate.class.getSimpleName();
    private static final UUID UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_DATA_ERROR_STATUS = UUID.fromString("0000fa13-0000-1000-8000-00805f9b34fb");
    private static final byte[] STATUS_1 = {0x02,0x00};
    private static final byte[] STATUS_2 = {0x02,0x01};
    public static int UpdateDone = 0;
    public static int OneBinUpdateDone = 0;
    public static int ThreeByteUpdateDone = 0;
    public static boolean hasErrorStatus = false;
    public static boolean onCharacteristicWriteLock = false;
    public static int OTAmode = 0;
    public static int otaDataIndex_Host = 0;
    public static byte[] otaWriteMatchingData_Controller;

    private BluetoothGattCharacteristic cmdChar;
    private BluetoothGattCharacteristic dataChar;
    private BluetoothGattCharacteristic writeCodeChar;

    public static TextView tvStatusBar;

    private Button btnChooseFile;
    private TextView tvError;

    private TextView tvPercent;

    private byte[] OTAstatus;

    private boolean startUpdatingFlag;

    private boolean isOTALoop;
    private boolean skipOTALoop;
    public static procedureStatus proStatus;
    private boolean highSpeedMode;

    private ProgressBar pgbProgress;
    private static ProgressDialog progressDialog;
    private int SPEED_MODE;
    private BleService bleService;
    private int head;
    private int counter_3Bytes;
    private byte[] updateData;
    private File file;
    private File file2;
    Thread dataTransferThread;
    private byte[] filedata;
    private byte[] filedata2;
    private int threeByteBinSize;
    private boolean file1HasBeenSelected;
    private boolean file2HasBeenSelected;
    private long blockSize;
    private int currentBlock;
    private int[] updateCount;
    private byte[] currentAddress;
    private int[] startHead;
    private List<byte[]> startAddress;
    private static int transmittingStatus = -1;

    long UpdatingStartTime;
    long UpdatingEndTime;
    private boolean onDestroyed;

    private boolean closeGattConnectionFlag;
    private boolean saveLastFirmVerChkResult;

    private boolean pauseUpdating;
    private NotificationManager manager;
    private NotificationCompat.Builder builder;
    private PendingIntent contentIntent;

    private ErrorDialog procedureEndDialog;

    private byte[] otaWriteMatchingData_Host;

    Handler sendAllData;

    FileWriter flw;

    private List<String> procedureFlowString;
    private Thread tResetConnInterval;

    // Check points of flow 1 (one bin).
    private boolean CHKPT2_F1_FIRST_DISCONNECT;
    private boolean CHKPT5_F1_CUSTOMER_OK;
    private boolean CHKPT6_F1_PRODUCT_OK;
    private boolean CHKPT7_F1_FIRMWARE_OK;
    private boolean CHKPT8_F1_LETS_START;
    private boolean CHKPT9_F1_END_BIN;
    private boolean CHKPT10_F1_SECOND_DISCONNECT;
    // Check points of flow 2 (lib bin and app bin).
    private boolean CHKPT2_F2_FIRST_DISCONNECT;
    private boolean CHKPT5_F2_CUSTOMER_OK;
    private boolean CHKPT6_F2_PRODUCT_OK;
    private boolean CHKPT7_F2_FIRMWARE_OK;
    private boolean CHKPT8_F2_LETS_START;
    private boolean CHKPT9_F2_LIB_END_BIN;
    private boolean CHKPT10_F2_SECOND_DISCONNECT;
    private boolean CHKPT12_F2_APP_END_BIN;
    private boolean CHKPT13_F2_THIRD_DISCONNECT;

    @Override
    public void onDataAvailable(String gatt, String uuid, String str_msg, byte[] msg){
        // Mode 3 uses its own start, data and end command set. It returns before the UUID routing
        // below, so none of the procedureStatus checks apply in this mode.
        if (OTAmode == 3)
        {
            // The counter is turned into hex at a width set by threeByteBinSize. It is worked out
            // before the response is compared, because the expected data response contains this
            // same counter.
            String str_counter = Utils.decToHex(counter_3Bytes,threeByteBinSize);
            if (Arrays.equals(msg,Utils.Update_Code_Start_Response_Command_3Bytes())) {
                OtaSollavelActivity.Log.i(TAG, "Start successfully 3Bytes "+head);
                OtaSollavelActivity.Log.i(TAG, "Start counter_3Bytes: "+String.valueOf(counter_3Bytes));
                try {
                    flw.write(String.valueOf(counter_3Bytes)+"\t"+String.valueOf(head)+"\n");
                    flw.flush();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                // Each packet carries 16 file bytes, and head advances by 16 per packet. The end
                // command goes out only when head lands exactly on filedata.length.
                for(int i=0;i<16;i++) {
                    updateData[i] = filedata[head];
                    head++;
                }
                // Setting the Update Code Data request command.
                writeCodeChar.setValue(Utils.Send_Update_Code_Data_Request_3Bytes(str_counter, updateData));
                while (!bleService.getBleManager().writeCharacteristic(writeCodeChar)) {
                    if(onDestroyed){
                        break;
                    }
                    try{
                        Thread.sleep(50);
                    }catch (Exception e) {
                    }
                    continue;
                }
            }

            // The device echoes the counter and the data just sent. Only that echo moves the
            // counter forward and sends the next 16 bytes, so a mismatched reply stalls the
            // transfer.
            if (Arrays.equals(msg,Utils.Send_Update_Code_Data_Response_3Bytes(str_counter,updateData))) {
                counter_3Bytes++;
                OtaSollavelActivity.Log.i(TAG, "Send successfully 3Bytes, start head: "+head);
                OtaSollavelActivity.Log.i(TAG, "Next counter_3Bytes: "+String.valueOf(counter_3Bytes));
                // When head has reached the end of the file, the end command is sent in place of
                // another data packet.
                if (head==filedata.length) {
                    // Setting the Update Code End request command.
                    writeCodeChar.setValue(Utils.Update_Code_End_Request_Command_3Bytes());
                    bleService.getBleManager().writeCharacteristic(writeCodeChar);
                }else {
                    try {
                        flw.write(String.valueOf(counter_3Bytes)+"\t"+String.valueOf(head)+"\n");
                        flw.flush();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    str_counter = Utils.decToHex(counter_3Bytes,threeByteBinSize);
                    for(int i=0;i<16;i++) {
                        updateData[i] = filedata[head];
                        head++;
                    }
                    // Setting the Update Code Data request command.
                    writeCodeChar.setValue(Utils.Send_Update_Code_Data_Request_3Bytes(str_counter, updateData));
                    while (!bleService.getBleManager().writeCharacteristic(writeCodeChar)) {
                        if(onDestroyed){
                            break;
                        }
                        try{
                            Thread.sleep(50);
                        }catch (Exception e) {
                        }
                        continue;
                    }
                }
            }

            // Success and failure replies to the end command are told apart only by comparing
            // against the two fixed response arrays. Success clears the file selection and
            // broadcasts the end of the update.
            if (Arrays.equals(msg,Utils.Update_Code_End_Response_Command_Success_3Bytes())) {
                file1HasBeenSelected = false;
                tvStatusBar.setText(R.string.update_successfully);
                OtaSollavelActivity.Log.i(TAG, "Update successfully");
                ThreeByteUpdateDone = 1;
                Intent sendIntent = new Intent("smartwristband.ACTION_NOTIFY_UPdateOTAEND");
                getActivity().sendBroadcast(sendIntent);
            } else if (Arrays.equals(msg,Utils.Update_Code_End_Response_Command_Fail_3Bytes())) {
                tvStatusBar.setText(R.string.update_unsuccessfully);
                pgbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));
                OtaSollavelActivity.Log.i(TAG, "Update unsuccessfully");
            }
            // Progress in this mode is counted in file bytes through head, not in packets.
            pgbProgress.setProgress(head);
            // The percentage is progress divided by max, times 100, truncated. For example, 50 of
            // 200 gives 25%.
            tvPercent.setText(String.valueOf((int)(((double)pgbProgress.getProgress()/(double)pgbProgress.getMax())*100))+"%");
            progressDialog.setProgress(head);
            return;
        }

        if (uuid.equals(UUID_OTA_CMD.toString())) {
            // The length byte is printed as two hex digits and then read back as a decimal number,
            // so 0x06 gives 6 and 0x12 gives 12. The packet must carry exactly that many bytes
            // after the first two, and a length of zero is rejected.
            Integer dataLength = Integer.parseInt(String.format("%02x", msg[1]));
            if(((msg.length-2)!=dataLength) || (dataLength==0)) {
                tvError.setText(R.string.error_incorrect_data_length);
                return;
            }
            switch(msg[3]) {
                case 0x02 :
                    if(msg[2]==0x0B) {
                        // Status 0x02 for opcode 0x0B means no OTA loop. The stored flag is
                        // cleared and the connection interval is reset.
                        OtaSollavelActivity.editor.putInt(getString(R.string.check_ota_loop),0);
                        OtaSollavelActivity.editor.commit();
                        isOTALoop = false;
                        //reset connInterval
                        new Handler().post(tResetConnInterval);
                    }
                    else {
                        // Status 0x02 for opcode 0x09 re-enables file selection.
                        if(msg[2]==0x09) {
                            // Re-enable to select file.
                            OtaSollavelActivity.Log.i(TAG, "[4]btnChooseFile.setEnabled(true)");
                            tvStatusBar.setText("");
                            btnChooseFile.setEnabled(true);
                        } else if(msg[2]==0x0C) {
                            // Status 0x02 for opcode 0x0C means the high speed structure is not
                            // supported. The procedure start is sent right away instead.
                            highSpeedMode = true;
                            // It is not allowed high speed mode, skip next step.
                            proStatus=procedureStatus.PrepareStart;
                            OtaSollavelActivity.Log.i(TAG, "high Speed Structure not support.");
                            if(cmdChar.setValue(Utils.Update_Procedure_Start())) {
                                OtaSollavelActivity.Log.i(TAG, "Set next request successfully: "+
                                        Utils.byteArray2String(cmdChar.getValue()));
                            }else {
                                OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                            }
                            if(bleService.getBleManager().writeCharacteristic(cmdChar)) {
                                OtaSollavelActivity.Log.i(TAG, "Write characteristic successfully.");
                            }else {
                                OtaSollavelActivity.Log.i(TAG, "characteristic-writing has failed.");
                            }
                            pgbProgress.setProgress(pgbProgress.getProgress()+1);
                            tvPercent.setText(String.valueOf((int)(((double)pgbProgress.getProgress()/(double)pgbProgress.getMax())*100))+"%");
                            progressDialog.setProgress(pgbProgress.getProgress()+1);
                        } else {
                            tvError.setText(R.string.error_undefined_opcode);
                        }
                    }
                    break;
                case 0x03 :
                    tvError.setText(R.string.error_terminate_unsuccessfully);
                    break;
                case 0x04 :
                    tvError.setText(R.string.error_no_version_found);
                    break;
                case 0x05 :
                    tvError.setText(R.string.error_procedure_not_complete);
                    break;
                case 0x06 :
                    // Status 0x06 for opcode 0x0B means the device is in the OTA loop. The stored
                    // result is cleared and the loop flag is set.
                    if(msg[2]==0x0B) {
                        OtaSollavelActivity.editor.putInt(getString(R.string.updating_result),0);
                        OtaSollavelActivity.editor.commit();
                        OtaSollavelActivity.editor.putInt(getString(R.string.check_ota_loop),1);
                        OtaSollavelActivity.editor.commit();
                        isOTALoop = true;
                    }
                    break;
                default :
                    // Only the first four bytes (header, length, opcode, status) are compared with
                    // the expected responses. The if blocks below are independent, so each one is
                    // tested in turn.
                    byte[] temp = {msg[0],msg[1],msg[2],msg[3]};
                    int errorCounter;

                    if (Arrays.equals(temp,Utils.Response_Update_Start()))
                    {
                        // The disconnect is delayed by 600 ms after the start response of flow 2,
                        // and the first-disconnect check point is marked just before it.
                        new CountDownTimer(600, 600) {
                            public void onTick(long millisUntilFinished) {
                            }
                            public void onFinish() {
                                CHKPT2_F2_FIRST_DISCONNECT = true;
                                taggingPoints(procedureFlowString.get(1));
                                bleService.getBleManager().disconnect();
                            }
                        }.start();
                    }


                    // In flow 1 the disconnect follows the reply at once, with no delay.
                    if (Arrays.equals(temp,Utils.Response_Reset_ConnInterval_FLOW1()))
                    {
                        CHKPT2_F1_FIRST_DISCONNECT = true;
                        taggingPoints(procedureFlowString.get(1));
                        bleService.getBleManager().disconnect();
                    }


                    // Each step below runs only when proStatus equals the state that expects it.
                    // Any other state sends the reply to detectedWrongProcedure with
                    // "current-expected" status numbers.
                    if (Arrays.equals(temp,Utils.Response_Customer_Version()))
                 {
                    if(proStatus == procedureStatus.CusVerChk) {
                        byte[] deviceVersion = new byte[]{msg[4], msg[5], msg[6], msg[7]};
                        // The first four bytes of the file hold the customer version. They must
                        // equal msg[4..7] before the product version is requested.
                        if (Arrays.equals(deviceVersion, new byte[]{filedata[0], filedata[1], filedata[2], filedata[3]})) {
                            // transmittingStatus counts the steps reached: 1 customer, 2 product,
                            // 3 firmware, 4 data, 5 finish and 6 finish acknowledged. It returns
                            // to -1 when the procedure ends.
                            transmittingStatus = 1;
                            proStatus = procedureStatus.ProVerChk;
                            OtaSollavelActivity.Log.i(TAG, "Customer version matched.");
                            CHKPT5_F1_CUSTOMER_OK = true;
                            CHKPT5_F2_CUSTOMER_OK = true;
                            taggingPoints(procedureFlowString.get(4));
                            if (cmdChar.setValue(Utils.Request_Product_Version())) {
                                OtaSollavelActivity.Log.i(TAG, "Set next request: successful: " +
                                        Utils.byteArray2String(cmdChar.getValue()));
                            } else {
                                OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                            }
                            // Command writes use WRITE_TYPE_DEFAULT, which waits for an
                            // acknowledgement. Data packets later switch to NO_RESPONSE.
                            cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            // This write runs on its own thread. It retries every 50 ms up to
                            // about 100 times, roughly 5 seconds, and stops early if the fragment
                            // is destroyed or the procedure has returned to Normal.
                            new Thread(new Runnable() {
                                public void run() {
                                    int errorCounter = 0;
                                    while (!bleService.getBleManager().writeCharacteristic(cmdChar)) {
                                        if(onDestroyed){
                                            break;
                                        }
                                        OtaSollavelActivity.Log.i(TAG, "Characteristic-writing has failed.");
                                        if (errorCounter > 100) {
                                            break;
                                        }
                                        try {
                                            Thread.sleep(50);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        errorCounter++;
                                        if (proStatus == procedureStatus.Normal) {
                                            break;
                                        }
                                        continue;
                                    }
                                }
                            }).start();
                            pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                            tvPercent.setText(String.valueOf((int) (((double) pgbProgress.getProgress() / (double) pgbProgress.getMax()) * 100)) + "%");
                            progressDialog.setProgress(pgbProgress.getProgress() + 1);
                        } else {
                            tvError.setText(R.string.error_match_customer);
                        }
                    }else {
                        detectedWrongProcedure(String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.CusVerChk.status()));
                        return;
                    }
                }

                    if (Arrays.equals(temp,Utils.Response_Product_Version()))
                {
                    if(proStatus == procedureStatus.ProVerChk) {
                        byte[] deviceVersion = new byte[]{msg[4], msg[5], msg[6], msg[7]};
                        // Bytes 4 to 7 of the file hold the product version, which is checked only
                        // after the customer version has matched.
                        if (Arrays.equals(deviceVersion, new byte[]{filedata[4], filedata[5], filedata[6], filedata[7]})) {
                            transmittingStatus = 2;
                            proStatus = procedureStatus.FirmVerChk;
                            OtaSollavelActivity.Log.i(TAG, "Product version matched.");
                            CHKPT6_F1_PRODUCT_OK = true;
                            CHKPT6_F2_PRODUCT_OK = true;
                            taggingPoints(procedureFlowString.get(5));
                            if (cmdChar.setValue(Utils.Request_Firmware_Version())) {
                                OtaSollavelActivity.Log.i(TAG, "Set next request successfully: " +
                                        Utils.byteArray2String(cmdChar.getValue()));
                            } else {
                                OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                            }
                            // Unlike the customer step, this retry loop runs on the calling
                            // thread: up to about 100 tries, 50 ms apart.
                            errorCounter = 0;
                            while (!bleService.getBleManager().writeCharacteristic(cmdChar)) {
                                if(onDestroyed){
                                    break;
                                }
                                OtaSollavelActivity.Log.i(TAG, "Characteristic-writing has failed.");
                                if (errorCounter > 100) {
                                    break;
                                }
                                try {
                                    Thread.sleep(50);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                errorCounter++;
                                continue;
                            }
                            pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                            tvPercent.setText(String.valueOf((int) (((double) pgbProgress.getProgress() / (double) pgbProgress.getMax()) * 100)) + "%");
                            progressDialog.setProgress(pgbProgress.getProgress() + 1);
                        } else {
                            tvError.setText(R.string.error_match_product);
                        }
                    }else {
                        detectedWrongProcedure(String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.ProVerChk.status()));
                        return;
                    }
                }

                    if (Arrays.equals(temp,Utils.Response_Firmware_Version()))
                {
                    if(proStatus == procedureStatus.FirmVerChk) {

                        // The file's firmware version sits in bytes 8 to 11 and is read
                        // big-endian. For example, 00 01 02 03 becomes 0x00010203 = 66051. The
                        // device version in msg[4..7] is built the same way, so the two can be
                        // compared as integers.
                        int fileVer = Integer.parseInt(String.format("%02x", filedata[8]) + String.format("%02x", filedata[9]) +
                                String.format("%02x", filedata[10]) + String.format("%02x", filedata[11]), 16);
                        int deviceVer = Integer.parseInt(String.format("%02x", msg[4]) + String.format("%02x", msg[5]) +
                                    String.format("%02x", msg[6]) + String.format("%02x", msg[7]), 16);
                        // A device version at or above the file's version counts as a match. When
                        // a whole update has already finished, this check is the final
                        // verification after reconnecting, not the start of a new transfer.
                        if(deviceVer >= fileVer) {
                            // This branch is reached only after an update has finished. It reports
                            // the result, resets the check points of the flow that finished, and
                            // stops without sending another request.
                            if(UpdateDone == 1 || OneBinUpdateDone == 1) {
                                saveLastFirmVerChkResult = true;
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        tvStatusBar.setText(R.string.update_successfully);
                                        if(!pauseUpdating) {
                                            ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                                @Override
                                                public void onDismiss() {
                                                    getActivity().onBackPressed();
                                                }
                                            }, R.string.update_successfully, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                                            // This reset runs only when the dialog is shown. While
                                            // paused, only the notification is posted and the done
                                            // flags are left as they are.
                                            startUpdatingFlag = false;
                                            UpdateDone = 0;
                                            OneBinUpdateDone = 0;
                                        }
                                        else {
                                            builder.setContentTitle(getResources().getText(R.string.notification_title))
                                                    .setContentText(getResources().getText(R.string.update_successfully))
                                                    .setContentIntent(contentIntent);
                                            // Send the notification.
                                            Notification notification = builder.build();
                                            // FLAG_AUTO_CANCEL removes the notification once it is
                                            // tapped.
                                            notification.flags = Notification.FLAG_AUTO_CANCEL;
                                            manager.notify(1, notification);
                                        }

                                        endTag();

                                        if(OneBinUpdateDone == 1) {
                                            initialFlow1CheckPoints();
                                        }
                                        else {
                                            if(UpdateDone == 1) {
                                                initialFlow2CheckPoints();
                                            }
                                        }
                                        OtaSollavelActivity.editor.putInt(getString(R.string.updating_result),0);
                                        OtaSollavelActivity.editor.commit();
                                    }
                                });
                                return;
                            }

                            transmittingStatus = 3;
                            OtaSollavelActivity.Log.i(TAG, "Firmware version matched.");
                            CHKPT7_F1_FIRMWARE_OK = true;
                            CHKPT7_F2_FIRMWARE_OK = true;
                            taggingPoints(procedureFlowString.get(6));
                            byte[] nextRequest;
                            // The stored check_ota_loop flag picks the path. When it is set, the
                            // OTA loop request is sent, or the high speed structure request if the
                            // loop was already probed. Otherwise the procedure start is sent
                            // directly.
                            if(OtaSollavelActivity.sharedPref.getInt(getString(R.string.check_ota_loop),0)==1) {
                                if (skipOTALoop) {
                                    proStatus = procedureStatus.HighSpdStructure;
                                    nextRequest = Utils.Request_High_Speed_Structure();
                                } else {
                                    proStatus = procedureStatus.OTALoop;
                                    nextRequest = Utils.Request_OTA_Loop();
                                }
                            }
                            else {
                                proStatus = procedureStatus.PrepareStart;
                                nextRequest = Utils.Update_Procedure_Start();
                            }
                            if (cmdChar != null) {
                                if (cmdChar.setValue(nextRequest)) {
                                    OtaSollavelActivity.Log.i(TAG, "Set next request successfully: " +
                                            Utils.byteArray2String(cmdChar.getValue()));
                                } else {
                                    OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                                }
                            }
                            // This step allows up to about 200 retries, 50 ms apart, which is
                            // roughly 10 seconds.
                            errorCounter=0;
                            while (!bleService.getBleManager().writeCharacteristic(cmdChar)) {
                                if(onDestroyed)
                                    break;
                                OtaSollavelActivity.Log.i(TAG, "Characteristic-writing has failed.");
                                if(errorCounter>200) {
                                    break;
                                }
                                try {
                                    Thread.sleep(50);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                errorCounter++;
                                continue;
                            }
                            pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                            tvPercent.setText(String.valueOf((int) (((double) pgbProgress.getProgress() / (double) pgbProgress.getMax()) * 100)) + "%");
                            progressDialog.setProgress(pgbProgress.getProgress() + 1);
                        } else {
                            tvError.setText(R.string.error_match_firmware);
                            if(UpdateDone == 1 || OneBinUpdateDone == 1) {
                                saveLastFirmVerChkResult = false;
                                OtaSollavelActivity.Log.i(TAG, "After update, the version doesn't match, update failed.");
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        if(!pauseUpdating) {
                                            ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                                @Override
                                                public void onDismiss() {
                                                    getActivity().onBackPressed();
                                                }
                                            }, R.string.update_unsuccessfully, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                                        }
                                        else {
                                            builder.setContentTitle(getResources().getText(R.string.notification_title))
                                                    .setContentText(getResources().getText(R.string.update_unsuccessfully))
                                                    .setContentIntent(contentIntent);
                                            // Send the notification.
                                            Notification notification = builder.build();
                                            notification.flags = Notification.FLAG_AUTO_CANCEL;
                                            manager.notify(1, notification);

                                        }
                                        if(OneBinUpdateDone == 1) {
                                            initialFlow1CheckPoints();
                                        }
                                        else {
                                            if(UpdateDone == 1) {
                                                initialFlow2CheckPoints();
                                            }
                                        }
                                        OtaSollavelActivity.editor.putInt(getString(R.string.updating_result),0);
                                        OtaSollavelActivity.editor.commit();
                                    }
                                });
                                // The done flags are cleared here on the calling thread, before
                                // the UI runnable that reads them may have run.
                                UpdateDone = 0;
                                OneBinUpdateDone = 0;
                                return;
                            }
                        }
                    }else {
                        detectedWrongProcedure(String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.FirmVerChk.status()));
                        return;
                    }
                    }

                    if (Arrays.equals(temp,Utils.Response_OTA_Loop()))
                    {
                        if(proStatus == procedureStatus.OTALoop) {
                            proStatus = procedureStatus.HighSpdStructure;
                            OtaSollavelActivity.Log.i(TAG, "OTA loop.");
                            if (cmdChar.setValue(Utils.Request_High_Speed_Structure())) {
                                OtaSollavelActivity.Log.i(TAG, "Set next request successfully: " +
                                        Utils.byteArray2String(cmdChar.getValue()));
                            } else {
                                OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                            }
                            if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
                                OtaSollavelActivity.Log.i(TAG, "Write characteristic successfully.");
                            } else {
                                OtaSollavelActivity.Log.i(TAG, "characteristic-writing has failed.");
                            }
                            pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                            tvPercent.setText(String.valueOf((int) (((double) pgbProgress.getProgress() / (double) pgbProgress.getMax()) * 100)) + "%");
                            progressDialog.setProgress(pgbProgress.getProgress() + 1);
                        }else{
                            // An OTA loop reply that arrives in FirstOTALoopCheck is a probe
                            // result. It records that the device supports the loop, sets
                            // skipOTALoop so the next run goes straight to the high speed
                            // structure, and re-enables file selection instead of continuing the
                            // update.
                            if(proStatus == procedureStatus.FirstOTALoopCheck) {
                                skipOTALoop = true;
                                OtaSollavelActivity.editor.putInt(getString(R.string.check_ota_loop),1);
                                OtaSollavelActivity.editor.commit();
                                isOTALoop = true;
                                new Handler().post(new Thread(new Runnable() {
                                    public void run() {
                                        // Re-enable to select file.
                                        OtaSollavelActivity.Log.i(TAG, "[5]btnChooseFile.setEnabled(true)");
                                        tvStatusBar.setText("");
                                        btnChooseFile.setEnabled(true);
                                    }}));
                            }else {
                                // Any other state clears the first disconnect flag before
                                // reporting the wrong procedure.
                                OtaSollavelActivity.editor.putInt(getString(R.string.first_disconnect_flag), 0);
                                OtaSollavelActivity.editor.commit();
                                detectedWrongProcedure(String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.OTALoop.status()));
                            }
                            return;
                        }
                    }

                    if (Arrays.equals(temp,Utils.Response_High_Speed_Structure()))
                    {
                        if(proStatus == procedureStatus.HighSpdStructure) {
                        highSpeedMode = true;
                        // With SPEED_MODE 0, hasErrorStatus is forced to false, so the
                        // notification disable step is skipped and the procedure start follows
                        // directly.
                        if(SPEED_MODE==0) {
                            hasErrorStatus = false;
                        }
                        // When error status notifications are in use, they are first disabled
                        // through a separate request. The procedure start is sent only after that
                        // request's reply.
                        if(hasErrorStatus) {
                            proStatus = procedureStatus.NotificationDisable;
                            if(cmdChar.setValue(Utils.Request_Notification_Disable())) {
                                OtaSollavelActivity.Log.i(TAG, "Set next request successfully: " +
                                        Utils.byteArray2String(cmdChar.getValue()));
                            }else {
                                OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                            }
                            if(bleService.getBleManager().writeCharacteristic(cmdChar)) {
                                OtaSollavelActivity.Log.i(TAG, "Write characteristic successfully.");
                            }else {
                                OtaSollavelActivity.Log.i(TAG, "characteristic-writing has failed.");
                            }
                        }
                        else {
                            proStatus = procedureStatus.PrepareStart;
                            if(cmdChar.setValue(Utils.Update_Procedure_Start())) {
                                OtaSollavelActivity.Log.i(TAG, "Set next request successfully: " +
                                        Utils.byteArray2String(cmdChar.getValue()));
                            }else {
                                OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                            }
                            if(bleService.getBleManager().writeCharacteristic(cmdChar)) {
                                OtaSollavelActivity.Log.i(TAG, "Write characteristic successfully.");
                            }else {
                                OtaSollavelActivity.Log.i(TAG, "characteristic-writing has failed.");
                            }
                        }
                        pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                        tvPercent.setText(String.valueOf((int) (((double) pgbProgress.getProgress() / (double) pgbProgress.getMax()) * 100)) + "%");
                        progressDialog.setProgress(pgbProgress.getProgress() + 1);
                        }else {
                            detectedWrongProcedure(String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.HighSpdStructure.status()));
                            return;
                        }
                    }

                    if (Arrays.equals(temp,Utils.Response_Notification_Disable()))
                    {
                        if(proStatus == procedureStatus.NotificationDisable) {
                        highSpeedMode = true;
                        proStatus = procedureStatus.PrepareStart;
                        OtaSollavelActivity.Log.i(TAG, "OTA loop .");
                        if(cmdChar.setValue(Utils.Update_Procedure_Start())) {
                            OtaSollavelActivity.Log.i(TAG, "Set next request successfully.");
                        }else {
                            OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                        }
                        if(bleService.getBleManager().writeCharacteristic(cmdChar)) {
                            OtaSollavelActivity.Log.i(TAG, "Write characteristic successfully.");
                        }else {
                            OtaSollavelActivity.Log.i(TAG, "characteristic-writing has failed.");
                        }
                        pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                        tvPercent.setText(String.valueOf((int) (((double) pgbProgress.getProgress() / (double) pgbProgress.getMax()) * 100)) + "%");
                        progressDialog.setProgress(pgbProgress.getProgress() + 1);
                        }else {
                            detectedWrongProcedure(String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.NotificationDisable.status()));
                            return;
                        }
                    }

                    // On the start acknowledgement the data characteristic is fetched again and
                    // its notifications are re-enabled. The flag is reset first so that the wait
                    // below can see when enabling completes.
                    if (Arrays.equals(temp,Utils.Update_Procedure_Start_Success())) {
                        if(proStatus == procedureStatus.PrepareStart) {
                            transmittingStatus = 4;
                            proStatus = procedureStatus.DataTransferring;
                            bleService.getBleManager().resetNotifyEnableCompleteFlag();
                            OtaSollavelActivity.Log.i(TAG, "Reset flag :"+bleService.getBleManager().isFlagReset());
                            if ((dataChar = bleService.getBleManager().getSupportedGattService(UUID_OTA).
                                    getCharacteristic(UUID_OTA_DATA)) != null) {
                                OtaSollavelActivity.Log.i(TAG, "Get characteristic again: success");
                            }
                            bleService.getBleManager().notifyCharacteristic(dataChar, true, new CallBack() {
                                @Override
                                public void callBack(BluetoothGattDescriptor bluetoothGattDescriptor, int status) {

                                }
                            });
                            OtaSollavelActivity.Log.i(TAG, "  currentBlock="+currentBlock);
                            // head and the start address both come from the table for the current
                            // block, so each block restarts at its own file offset and device
                            // address.
                            head = startHead[currentBlock];
                            OtaSollavelActivity.Log.i(TAG, "head"+head);

                            if(highSpeedMode) {
                                for(int i=0;i<16;i++) {
                                    updateData[i] = filedata[head];
                                    head++;
                                }

                                // Reset current address to start address.
                                currentAddress = startAddress.get(currentBlock);

                                OtaSollavelActivity.Log.i(TAG, "startAddress "+Utils.byteArray2String(currentAddress));
                                if(dataChar.setValue(Utils.Data_Request(currentAddress, new byte[]{0x10}, updateData))) {
                                    OtaSollavelActivity.Log.i(TAG, "Set next request successfully.");
                                }else {
                                    OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                                }
                                // Check flag to see if notification enabling complete or not.
                                boolean flag_enable = bleService.getBleManager().getNotifyEnableCompleteFlag();
                                OtaSollavelActivity.Log.i(TAG, "Enable: "+String.valueOf(flag_enable));
                                // Record enabling time .
                                long enableStartTime = System.nanoTime();
                                // No data is written until the notification enable has finished.
                                // Otherwise the device's replies to the first packets could be
                                // lost.
                                while (!bleService.getBleManager().getNotifyEnableCompleteFlag()) {
                                }
                                long enableEndTime = System.nanoTime();
                                long enableTime = enableEndTime - enableStartTime;
                                OtaSollavelActivity.Log.i(TAG,"Waiting for notify enable : "+String.valueOf(enableTime)+
                                        " nano seconds");
                                // The first packet is retried until the write is accepted or the
                                // fragment is destroyed.
                                while (!bleService.getBleManager().writeCharacteristic(dataChar)) {
                                    if(onDestroyed){
                                        break;
                                    }
                                    OtaSollavelActivity.Log.i(TAG, "Write failed, retry.");
                                    continue;
                                }
                                // Every byte sent is also copied into the host log buffer. In mode
                                // 1 this buffer is saved next to the controller's copy for
                                // comparison.
                                for(int j=0;j<updateData.length;j++) {
                                    otaWriteMatchingData_Host[otaDataIndex_Host++] = updateData[j];
                                }
                                // The lock is cleared outside this method once a write completes.
                                // Waiting for it here, then setting it again, keeps at most one
                                // data write in flight.
                                while (onCharacteristicWriteLock) {
                                    try {
                                        Thread.sleep(2);
                                    }catch (Exception e) {
                                        e.printStackTrace();
                                        continue;
                                    }
                                }
                                onCharacteristicWriteLock = true;

                                pgbProgress.setProgress(pgbProgress.getProgress()+1);
                                tvPercent.setText(String.valueOf((int)(((double)pgbProgress.getProgress()/(double)pgbProgress.getMax())*100)) + "%");
                                progressDialog.setProgress(pgbProgress.getProgress()+1);
                                // updateCount holds the packets still to send for this block and
                                // goes down by one per packet written.
                                updateCount[currentBlock]--;

                                // Three more packets follow the first, so four are in flight
                                // before waiting for notifications or starting the transfer
                                // thread.
                                for (int i=0; i<3;i++) {
                                    OtaSollavelActivity.Log.i(TAG, "updateCount: "+updateCount[currentBlock]);
                                    System.nanoTime();
                                    // The three address bytes are joined big-endian, 16 is added,
                                    // and the result is left-padded to six hex digits. For
                                    // example, 00 FF F0 gives 0xFFF0 + 16 = 0x10000, which is
                                    // printed as "10000" and padded to "010000" so that it
                                    // converts back into three bytes.
                                    str_msg = Integer.toHexString(Integer.parseInt(
                                            String.format("%02x", currentAddress[0])+String.format("%02x", currentAddress[1])+String.format("%02x", currentAddress[2]), 16)+16);
                                    if (str_msg.length()<6) {
                                        int sl = 6 - str_msg.length();
                                        for (int j=0;j< sl;j++) {
                                            str_msg = "0" + str_msg;
                                        }
                                    }
                                    // Increase the Addr by 16 each time.
                                    currentAddress = Utils.hexStringToByteArray(str_msg);
                                    OtaSollavelActivity.Log.i(TAG, "currentAddress "+Utils.byteArray2String(currentAddress));
                                    for(int j=0;j<16;j++) {
                                        updateData[j] = filedata[head];
                                        head++;
                                    }
                                    // Setting the Content Data request command.
                                    dataChar.setValue(Utils.Data_Request(currentAddress, new byte[]{0x10}, updateData));
                                    while (!bleService.getBleManager().writeCharacteristic(dataChar)) {
                                        if(onDestroyed){
                                            break;
                                        }
                                        continue;
                                    }
                                    for(int j=0;j<updateData.length;j++) {
                                        otaWriteMatchingData_Host[otaDataIndex_Host++] = updateData[j];
                                    }
                                    OtaSollavelActivity.Log.i(TAG, "onCharacteristicWriteLock before: "+onCharacteristicWriteLock);
                                    while (onCharacteristicWriteLock) {
                                        try {
                                            Thread.sleep(2);
                                        }catch (Exception e) {
                                            e.printStackTrace();
                                            continue;
                                        }
                                    }
                                    OtaSollavelActivity.Log.i(TAG, "onCharacteristicWriteLock after: "+onCharacteristicWriteLock);
                                    onCharacteristicWriteLock = true;

                                    pgbProgress.setProgress(pgbProgress.getProgress()+1);
                                    tvPercent.setText(String.valueOf((int)(((double)pgbProgress.getProgress()/(double)pgbProgress.getMax())*100)) + "%");
                                    progressDialog.setProgress(pgbProgress.getProgress()+1);
                                    updateCount[currentBlock]--;
                                }
                                CHKPT8_F1_LETS_START = true;
                                CHKPT8_F2_LETS_START = true;
                                taggingPoints(procedureFlowString.get(7));
                                OtaSollavelActivity.Log.i(TAG, "Update_Procedure_Start complete, start data transfer ==============================================================================================================================");
                                UpdatingStartTime = System.nanoTime();

                                // With error status notifications, the rest of the block is sent
                                // in a loop on a worker thread. The loop stops when the count
                                // reaches zero or the link leaves STATE_CONNECTED.
                                if(hasErrorStatus) {
                                    dataTransferThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            while (updateCount[currentBlock]>0 && bleService.getBleManager().getState()==BluetoothGatt.STATE_CONNECTED) {
                                                OtaSollavelActivity.Log.i(TAG, "updateCount: "+updateCount[currentBlock]);
                                                // This is the same three-byte address step used for
                                                // the first packets: big-endian value plus 16,
                                                // padded back to six hex digits so that
                                                // hexStringToByteArray yields three bytes.
                                                String addressHex = Integer.toHexString(Integer.parseInt(
                                                        String.format("%02x", currentAddress[0])+String.format("%02x", currentAddress[1])+String.format("%02x", currentAddress[2]), 16)+16);
                                                if (addressHex.length()<6) {
                                                    int sl = 6 - addressHex.length();
                                                    for (int j=0;j< sl;j++) {
                                                        addressHex = "0" + addressHex;
                                                    }
                                                }
                                                // Increase the Addr by 16 each time.
                                                currentAddress = Utils.hexStringToByteArray(addressHex);
                                                for(int j=0;j<16;j++) {
                                                    updateData[j] = filedata[head];
                                                    head++;
                                                }
                                                // Setting the Content Data request command.
                                                dataChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                                dataChar.setValue(Utils.Data_Request(currentAddress,new byte[]{0x10},updateData));
                                                while (!bleService.getBleManager().writeCharacteristic(dataChar)) {
                                                    if(onDestroyed){
                                                        break;
                                                    }
                                                    OtaSollavelActivity.Log.i(TAG, "Write failed, retry.");
                                                    // The retry stops when the link drops, so the loop
                                                    // can exit without sending.
                                                    if(bleService.getBleManager().getState()!=BluetoothGatt.STATE_CONNECTED){
                                                        break;
                                                    }
                                                }
                                                for(int j=0;j<updateData.length;j++) {
                                                    otaWriteMatchingData_Host[otaDataIndex_Host++] = updateData[j];
                                                }
                                                while (onCharacteristicWriteLock) {
                                                    OtaSollavelActivity.Log.i(TAG, "onCharacteristicWriteLock");
                                                    if(bleService.getBleManager().getState()!=BluetoothGatt.STATE_CONNECTED){
                                                        break;
                                                    }
                                                    try {
                                                        Thread.sleep(2);
                                                    }catch (Exception e) {
                                                        e.printStackTrace();
                                                        continue;
                                                    }
                                                }
                                                onCharacteristicWriteLock = true;

                                                // Progress views are touched only through
                                                // runOnUiThread, because this code runs on the
                                                // worker thread.
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        pgbProgress.setProgress(pgbProgress.getProgress()+1);
                                                        tvPercent.setText(String.valueOf((int)(((double)pgbProgress.getProgress()/(double)pgbProgress.getMax())*100)) + "%");
                                                        progressDialog.setProgress(pgbProgress.getProgress()+1);
                                                    }
                                                });
                                                updateCount[currentBlock]--;
                                                if(pauseUpdating) {
                                                    String text = String.valueOf((int)(((double)pgbProgress.getProgress()/(double)pgbProgress.getMax())*100)) + "%";
                                                    builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
                                                            .setContentText(text);
                                                    manager.notify(1, builder.build());
                                                }
                                            }
                                            // The finish command is sent only when every packet of
                                            // the block went out. A dropped link leaves the count
                                            // above zero and sends nothing.
                                            if(updateCount[currentBlock]==0) {
                                                // Status 5 and ProcedureFin mark the block as sent.
                                                // The device's finish acknowledgement then moves on
                                                // to the next block or ends the procedure.
                                                transmittingStatus = 5;
                                                proStatus = procedureStatus.ProcedureFin;
                                                // Setting the Update Procedure Finish command.
                                                cmdChar.setValue(Utils.Update_Procedure_Finish());
                                                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                                bleService.getBleManager().writeCharacteristic(cmdChar);
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        pgbProgress.setProgress(pgbProgress.getProgress()+1);
                                                        tvPercent.setText(String.valueOf((int)(((double)pgbProgress.getProgress()/(double)pgbProgress.getMax())*100)) + "%");
                                                        progressDialog.setProgress(pgbProgress.getProgress()+1);
                                                    }
                                                });
                                                if(pauseUpdating) {
                                                    String text = String.valueOf((int)(((double)pgbProgress.getProgress()/(double)pgbProgress.getMax())*100)) + "%";
                                                    builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
                                                            .setContentText(text);
                                                    manager.notify(1, builder.build());
                                                }
                                            }
                                        }
                                    });
                                    dataTransferThread.start();
                                }
                            }
                            else {
                                // Setting the Content Data request command at the start address.
                                for(int i=0;i<16;i++) {
                                    updateData[i] = filedata[head];
                                    head++;
                                }

                                // Reset current address to start address.
                                currentAddress = startAddress.get(currentBlock);

                                OtaSollavelActivity.Log.i(TAG, "startAddress "+Utils.byteArray2String(currentAddress));
                                if(dataChar.setValue(Utils.Data_Request(currentAddress, new byte[]{0x10}, updateData))) {
                                    OtaSollavelActivity.Log.i(TAG, "Set next request successfully.");
                                }else {
                                    OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                                }
                                // Check flag to see if notification enabling complete or not.
                                boolean flag_enable = bleService.getBleManager().getNotifyEnableCompleteFlag();
                                OtaSollavelActivity.Log.i(TAG, "Enable: "+String.valueOf(flag_enable));
                                // Record enabling time .
                                long enableStartTime = System.nanoTime();
                                while (!bleService.getBleManager().getNotifyEnableCompleteFlag()) {
                                }
                                long enableEndTime = System.nanoTime();
                                long enableTime = enableEndTime - enableStartTime;
                                OtaSollavelActivity.Log.i(TAG,"Waiting for notify enable : "+String.valueOf(enableTime)+
                                        " nano seconds");
                                if(bleService.getBleManager().writeCharacteristic(dataChar)) {
                                    OtaSollavelActivity.Log.i(TAG, "Write characteristic successfully.");
                                }else {
                                    OtaSollavelActivity.Log.i(TAG, "Characteristic-writing has failed.");
                                }
                                pgbProgress.setProgress(pgbProgress.getProgress()+1);
                                tvPercent.setText(String.valueOf((int)(((double)pgbProgress.getProgress()/(double)pgbProgress.getMax())*100)) + "%");
                                progressDialog.setProgress(pgbProgress.getProgress()+1);
                                updateCount[currentBlock]--;
                                CHKPT8_F1_LETS_START = true;
                                CHKPT8_F2_LETS_START = true;
                                taggingPoints(procedureFlowString.get(7));
                                OtaSollavelActivity.Log.i(TAG, "Update_Procedure_Start complete, start data transfer ==============================================================================================================================");
                                UpdatingStartTime = System.nanoTime();
                            }


                        }else {
                            detectedWrongProcedure(String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.PrepareStart.status()));
                            return;
                        }
                    }

                    if (Arrays.equals(temp,Utils.Update_Procedure_Finish_Success())) {
                        if(proStatus == procedureStatus.ProcedureFin) {
                            transmittingStatus = 6;
                            // currentBlock is advanced before the comparison. Equal to blockSize
                            // means the last block is done; otherwise the next block starts with a
                            // fresh procedure start.
                            if (blockSize==++currentBlock) {
                                proStatus = procedureStatus.ProcedureEnd;
                                // OTAstatus tells which file of flow 2 has just finished. STATUS_2
                                // marks the app bin, which ends the whole update and drops both
                                // files; STATUS_1 marks the lib bin.
                                if(Arrays.equals(OTAstatus, STATUS_2)) {
                                    OtaSollavelActivity.Log.i(TAG, "set UpdateDone = 1");
                                    UpdateDone = 1;
                                    CHKPT12_F2_APP_END_BIN = true;
                                    taggingPoints(procedureFlowString.get(11));
                                    file1HasBeenSelected = false;
                                    file2HasBeenSelected = false;
                                    file = null;
                                    filedata = null;
                                    file2 = null;
                                    filedata2 = null;
                                }else if(Arrays.equals(OTAstatus, STATUS_1)) {
                                    CHKPT9_F2_LIB_END_BIN = true;
                                    taggingPoints(procedureFlowString.get(8));
                                }
                                // Only in mode 1 are the host and controller write logs saved
                                // under OTALog and the result stored as 1. This must happen before
                                // filedata and file are cleared below, because the log name is
                                // taken from file.
                                if(OTAmode==1) {
                                    try {
                                        FileOutputStream fos;
                                        FileOutputStream fos2;
                                        String root = Environment.getExternalStorageDirectory().toString();
                                        String path = root + "/OTALog/";
                                        // The last four characters are dropped before the suffix
                                        // is added, so "fw.bin" gives "fw_wr.dat" and "fw_on.dat".
                                        String hostName = file.getName().substring(0,file.getName().length()-4)+"_wr.dat";
                                        String controllerName = file.getName().substring(0,file.getName().length()-4)+"_on.dat";
                                        fos = new FileOutputStream(path+hostName);
                                        fos2 = new FileOutputStream(path+controllerName);
                                        fos.write(otaWriteMatchingData_Host,0,otaWriteMatchingData_Host.length);
                                        fos.flush();
                                        fos.close();
                                        fos2.write(otaWriteMatchingData_Controller,0,otaWriteMatchingData_Controller.length);
                                        fos2.flush();
                                        fos2.close();
                                        MediaScannerConnection.scanFile(getActivity().getBaseContext(), new String[]{path+hostName}, null, null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    OtaSollavelActivity.Log.i(TAG, "set OneBinUpdateDone = 1");
                                    OtaSollavelActivity.editor.putInt(getString(R.string.updating_result),1);
                                    OtaSollavelActivity.editor.commit();
                                    OneBinUpdateDone = 1;
                                    CHKPT9_F1_END_BIN = true;
                                    taggingPoints(procedureFlowString.get(8));
                                    file1HasBeenSelected = false;
                                    file = null;
                                    filedata = null;
                                }
                                // This flag is set before Update_Procedure_End is written, so the
                                // coming disconnect is treated as the planned end of the
                                // procedure.
                                closeGattConnectionFlag = true;
                                if(cmdChar.setValue(Utils.Update_Procedure_End())) {
                                    OtaSollavelActivity.Log.i(TAG, "Set next request successfully.");
                                }else {
                                    OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                                }
                                if(bleService.getBleManager().writeCharacteristic(cmdChar)) {
                                    OtaSollavelActivity.Log.i(TAG, "Write characteristic successfully.");
                                }else {
                                    OtaSollavelActivity.Log.i(TAG, "Characteristic-writing has failed.");
                                }
                                pgbProgress.setProgress(pgbProgress.getProgress()+1);
                                tvPercent.setText(String.valueOf((int)(((double)pgbProgress.getProgress()/(double)pgbProgress.getMax())*100)) + "%");
                                progressDialog.setProgress(pgbProgress.getProgress()+1);
                                if(pauseUpdating) {
                                    String text = String.valueOf((int)(((double)pgbProgress.getProgress()/(double)pgbProgress.getMax())*100)) + "%";
                                    builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
                                            .setContentText(text);
                                    manager.notify(1, builder.build());
                                }
                            } else {
                                // Blocks still remain, so the procedure start is sent again. The
                                // start acknowledgement then loads head and the address for the
                                // new currentBlock.
                                proStatus = procedureStatus.PrepareStart;
                                if(cmdChar.setValue(Utils.Update_Procedure_Start())) {
                                    OtaSollavelActivity.Log.i(TAG, "Set next request successfully.");
                                }else {
                                    OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                                }
                                if(bleService.getBleManager().writeCharacteristic(cmdChar)) {
                                    OtaSollavelActivity.Log.i(TAG, "Write characteristic successfully.");
                                }else {
                                    OtaSollavelActivity.Log.i(TAG, "Characteristic-writing has failed.");
                                }
                                pgbProgress.setProgress(pgbProgress.getProgress()+1);
                                tvPercent.setText(String.valueOf((int)(((double)pgbProgress.getProgress()/(double)pgbProgress.getMax())*100)) + "%");
                                progressDialog.setProgress(pgbProgress.getProgress()+1);
                            }
                        }else{
                            detectedWrongProcedure(String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.ProcedureFin.status()));
                            return;
                        }
                    }

                    if (Arrays.equals(temp,Utils.Update_Procedure_End_Success()))
                    {
                        if(proStatus == procedureStatus.ProcedureEnd) {
                            // The end acknowledgement returns the state to Normal. This also stops
                            // the customer step's retry thread if it is still looping.
                            transmittingStatus = -1;
                            proStatus = procedureStatus.Normal;
                            // The disconnect check point depends on which bin ended: STATUS_2 is
                            // the third disconnect of flow 2, STATUS_1 the second of flow 2, and
                            // mode 1 the second of flow 1.
                            if(Arrays.equals(OTAstatus, STATUS_2)) {
                                CHKPT13_F2_THIRD_DISCONNECT = true;
                                taggingPoints(procedureFlowString.get(12));
                            }else {
                                if(Arrays.equals(OTAstatus, STATUS_1)) {
                                    CHKPT10_F2_SECOND_DISCONNECT = true;
                                    taggingPoints(procedureFlowString.get(9));
                                }
                                else {
                                    if(OTAmode==1) {
                                        CHKPT10_F1_SECOND_DISCONNECT = true;
                                        taggingPoints(procedureFlowString.get(9));
                                    }
                                }
                            }
                            UpdatingEndTime = System.nanoTime();
                            long UpdatingTime = UpdatingEndTime - UpdatingStartTime;
                            // The elapsed time is measured in nanoseconds and divided by 10^9 to
                            // print seconds.
                            OtaSollavelActivity.Log.i(TAG, "Total updaing time: "+String.valueOf((double)UpdatingTime/Math.pow(10,9)));
                            OtaSollavelActivity.Log.i(TAG, "Update successfully");
                            Intent sendIntent = new Intent("smartwristband.ACTION_NOTIFY_UPdateOTAEND");
                            getActivity().sendBroadcast(sendIntent);
                            procedureEndDialog = ErrorDialog.newInstance(R.string.procedure_end_message,false);
                            // While updating is paused, no dialog is shown; progress and results
                            // go through the notification.
                            if(!pauseUpdating) {
                                OtaSollavelActivity.Log.i(TAG, "[before]procedureEndDialog: "+procedureEndDialog.getTag());
                                procedureEndDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                                OtaSollavelActivity.Log.i(TAG, "[After]procedureEndDialog: "+procedureEndDialog.getTag());
                            }
                        }else {
                            detectedWrongProcedure(String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.ProcedureEnd.status()));
                            return;
                        }
                    }

                    break;
            }
        } else {
            if (uuid.equals(UUID_OTA_DATA.toString())) {
                // msg[3] is read only when the packet has more than three bytes.
                if (msg.length > 3) {
                    switch (msg[3]) {
                        case 0x02:
                            tvError.setText(R.string.error_undefined_opcode);
                            return;
                        case 0x03:
                            tvError.setText(R.string.error_unknown_data_format);
                            return;
                    }
                }
                // In high speed mode each data notification triggers a burst of four more packets,
                // posted to the sendAllData handler. When the count is used up, the finish command
                // is sent.
                if(highSpeedMode) {
                    dataTransferThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                    if(updateCount[currentBlock]>0) {
                        for(int k=0;k<4;k++) {
                            // This is the same three-byte address step: join the bytes big-endian,
                            // add 16, and pad to six hex digits so the address stays three bytes
                            // long.
                            String str_msg5 = Integer.toHexString(Integer.parseInt(
                                    String.format("%02x", currentAddress[0])+String.format("%02x", currentAddress[1])+String.format("%02x", currentAddress[2]), 16)+16);
                            if (str_msg5.length()<6) {
                                int sl = 6 - str_msg5.length();
                                for (int j=0;j< sl;j++) {
                                    str_msg5 = "0" + str_msg5;
                                }
                            }
                            // Increase the Addr by 16 each time.
                            currentAddress = Utils.hexStringToByteArray(str_msg5);
                            for(int j=0;j<16;j++) {
                                updateData[j] = filedata[head];
                                head++;
                            }
                            // Setting the Content Data request command.
                            dataChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            dataChar.setValue(Utils.Data_Request(currentAddress,new byte[]{0x10},updateData));
                            while (!bleService.getBleManager().writeCharacteristic(dataChar)) {
                                if(onDestroyed){
                                    break;
                                }
                                OtaSollavelActivity.Log.i(TAG,"bleService.getBleManager().writeCharacteristic(dataChar)");
                                continue;
                            }
                            for(int j=0;j<updateData.length;j++) {
                                otaWriteMatchingData_Host[otaDataIndex_Host++] = updateData[j];
                            }
                            while (onCharacteristicWriteLock) {
                                OtaSollavelActivity.Log.i(TAG,"onCharacteristicWriteLock");
                                try {
                                    Thread.sleep(2);
                                }catch (Exception e) {
                                    e.printStackTrace();
                                    continue;
                                }
                            }
                            onCharacteristicWriteLock = true;

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pgbProgress.setProgress(pgbProgress.getProgress()+1);
                                    tvPercent.setText(String.valueOf((int)(((double)pgbProgress.getProgress()/(double)pgbProgress.getMax())*100)) + "%");
                                    progressDialog.setProgress(pgbProgress.getProgress()+1);
                                }
                            });
                            updateCount[currentBlock]--;
                            if(pauseUpdating) {
                                String text = String.valueOf((int)(((double)pgbProgress.getProgress()/(double)pgbProgress.getMax())*100)) + "%";
                                builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
                                        .setContentText(text);
                                manager.notify(1, builder.build());
                            }
                        }
                    }
                    else {
                        // The count is used up, so this notification starts the finish step
                        // instead of another burst.
                        transmittingStatus = 5;
                        proStatus = procedureStatus.ProcedureFin;
                        // Setting the Update Procedure Finish command.
                        cmdChar.setValue(Utils.Update_Procedure_Finish());
                        cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        bleService.getBleManager().writeCharacteristic(cmdChar);
                        pgbProgress.setProgress(pgbProgress.getProgress()+1);
                        tvPercent.setText(String.valueOf((int)(((double)pgbProgress.getProgress()/(double)pgbProgress.getMax())*100)) + "%");
                        progressDialog.setProgress(pgbProgress.getProgress()+1);
                        if(pauseUpdating) {
                            String text = String.valueOf((int)(((double)pgbProgress.getProgress()/(double)pgbProgress.getMax())*100)) + "%";
                            builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
                                    .setContentText(text);
                            manager.notify(1, builder.build());
                        }
                    }
                        }
                    });
                    sendAllData.post(dataTransferThread);
                }
                else {
                    // In normal mode a reply advances the transfer only if its header matches the
                    // success response for the current address. Any other reply is only logged.
                    if (Arrays.equals(new byte[] {msg[0], msg[1], msg[2], msg[3]}, Utils.Data_Response_Success(currentAddress))) {
                        if (msg.length > 3)
                        {
                            // Setting the Content Data request command at the address plus 16.
                            if(updateCount[currentBlock]>0) {
                                // Each acknowledged packet advances the address by one 16-byte
                                // step. For example, 01 00 00 becomes 01 00 10, and the padding
                                // keeps the string at six hex digits.
                                str_msg = Integer.toHexString(Integer.parseInt(
                                        String.format("%02x", currentAddress[0])+String.format("%02x", currentAddress[1])+String.format("%02x", currentAddress[2]), 16)+16);
                                if (str_msg.length()<6) {
                                    int sl = 6 - str_msg.length();
                                    for (int j=0;j<sl;j++) {
                                        str_msg = "0" + str_msg;
                                    }
                                }
                                // Increase the Addr by 16 each time.
                                currentAddress = Utils.hexStringToByteArray(str_msg);
                                OtaSollavelActivity.Log.i(TAG, "currentAddress "+Utils.byteArray2String(currentAddress));
                                for(int i=0;i<16;i++) {
                                    updateData[i] = filedata[head];
                                    head++;
                                }
                                // The write itself is posted to a new Handler, while the address,
                                // data, count and progress have already moved on here.
                                new Handler().post(new Thread(new Runnable() {
                                    public void run() {
                                        // Setting the Content Data request command.
                                        dataChar.setValue(Utils.Data_Request(currentAddress, new byte[]{0x10}, updateData));
                                        bleService.getBleManager().writeCharacteristic(dataChar);
                                    }
                                }));
                                pgbProgress.setProgress(pgbProgress.getProgress()+1);
                                tvPercent.setText(String.valueOf((int)(((double)pgbProgress.getProgress()/(double)pgbProgress.getMax())*100)) + "%");
                                progressDialog.setProgress(pgbProgress.getProgress()+1);
                                updateCount[currentBlock]--;
                                if(pauseUpdating) {
                                    String text = String.valueOf((int)(((double)pgbProgress.getProgress()/(double)pgbProgress.getMax())*100)) + "%";
                                    builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
                                            .setContentText(text);
                                    manager.notify(1, builder.build());
                                }
                            }else {
                                transmittingStatus = 5;
                                proStatus = procedureStatus.ProcedureFin;
                                // Setting the Update Procedure Finish command.
                                cmdChar.setValue(Utils.Update_Procedure_Finish());
                                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                bleService.getBleManager().writeCharacteristic(cmdChar);
                                pgbProgress.setProgress(pgbProgress.getProgress()+1);
                                tvPercent.setText(String.valueOf((int)(((double)pgbProgress.getProgress()/(double)pgbProgress.getMax())*100)) + "%");
                                progressDialog.setProgress(pgbProgress.getProgress()+1);
                                if(pauseUpdating) {
                                    String text = String.valueOf((int)(((double)pgbProgress.getProgress()/(double)pgbProgress.getMax())*100)) + "%";
                                    builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
                                            .setContentText(text);
                                    manager.notify(1, builder.build());
                                }
                            }
                        }
                    }
                    else {
                        OtaSollavelActivity.Log.i(TAG, "onDataAvailable receive incorrect data");
                    }
                }
            } else {
                // Error status packets only show an error for opcode 0x02 or 0x03 and do not
                // change the procedure state.
                if (uuid.equals(UUID_DATA_ERROR_STATUS.toString())) {
                    if (msg.length > 3)
                    {
                        switch (msg[3]) {
                            case 0x02 :
                                tvError.setText(R.string.error_undefined_opcode);
                                return;
                            case 0x03 :
                                tvError.setText(R.string.error_unknown_data_format);
                                return;
                        }
                    }
                }
                else
                    OtaSollavelActivity.Log.i(TAG, "onDataAvailable incorrect UUID");
            }
        }
    }
}
