package com.lanratra.ibraceletplus.smartwristband;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.CCallBack;
import com.sollavel.CallBack;
import com.sollavel.Dialog.EnableUpdateDialog;
import com.sollavel.Dialog.ErrorDialog;
import com.sollavel.FileChooser.FileChooser;
import com.sollavel.FileChooser.FileChooser2;
import com.sollavel.Utils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class OtaSollavelStartUpdate extends Fragment implements BleServiceListener, ServiceConnection, EnableUpdateDialog.onClickListener{
    private static final String TAG = OtaSollavelStartUpdate.class.getSimpleName();

    /** [feba] Request Header */
    private static final UUID UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");

    // All OTA UUID (LSB byte -> tail is front, MSB byte -> tail is behind)
    //[fatt] Communication Header
    private static final UUID UUID_OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_STATUS = UUID.fromString("0000fa12-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_DATA_ERROR_STATUS = UUID.fromString("0000fa13-0000-1000-8000-00805f9b34fb");
    private static UUID CHARACTERISTIC_USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    // Byte[] {   O     T     A   _   S   T  A  T  U  S
    private static final byte[] OTA_STATUS = {0x4F, 0x54, 0x41, 0x5F, 0x53, 0x54, 0x41, 0x54, 0x55, 0x53};
    //protocol stage
    private static final byte[] STATUS_0 = {0x01,0x00};
    private static final byte[] STATUS_1 = {0x02,0x00};
    private static final byte[] STATUS_2 = {0x02,0x01};
    // Byte[] { D    A   T   A   _ E   R   R   O   R   _  S   T   A   T   U    S
    private static final byte[] DATA_ERROR_STATUS = {0x44, 0x41, 0x54, 0x41, 0x5F, 0x45, 0x52, 0x52, 0x4F, 0x52, 0x5F, 0x53, 0x54, 0x41, 0x54,0x55,0x53 };

    // All procedure keep in procedureStatus
    public static procedureStatus proStatus ;

    // [RCSPFota]: Check Firmware Updating Result
    public static int UpdateDone = 0;
    public static int OneBinUpdateDone = 0;
    public static boolean hasErrorStatus = false;
    public static int OTAmode = 0;
    private static int transmittingStatus = -1;

    private Button btnChooseFile;
    private Button btnChooseFile2;
    private Button btnStartUpdate;

    private List<String> procedureFlowString;

    private boolean pFSsetted;
    private BleService bleService;
    private byte[] OTAstatus;

    private boolean CHKPT3_F2_SECOND_CONNECTED;
    private boolean CHKPT11_F2_THIRD_CONNECTED;
    private boolean CHKPT12_F2_APP_END_BIN;
    private boolean CHKPT14_F2_FOURTH_CONNECTED;
    private boolean chooseFileButtonClicked;
    private boolean serviceCheckComplete;
    private boolean hasStatus;
    private boolean file1HasBeenSelected;
    private boolean file2HasBeenSelected;
    private NotificationCompat.Builder builder;

    private void checkOTAstatus(final BluetoothGattService service) {
        BluetoothGattCharacteristic statusChar = service.getCharacteristic(UUID_OTA_STATUS);
        OtaSollavelActivity.Log.i(TAG, "Status exist: " + (statusChar != null));
        if (statusChar != null) {
            final BluetoothGattCharacteristic statusCharFinal = statusChar;
            bleService.getBleManager().readDescriptor(statusChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {
                @Override
                public void callBack(BluetoothGattDescriptor des, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // The status characteristic is used only when its user description is
                        // exactly the bytes of "OTA_STATUS". Any other description falls back to
                        // mode 1, the same path as a service with no status characteristic.
                        if (Arrays.equals(des.getValue(),OTA_STATUS) ) {
                            bleService.getBleManager().readCharacteristic(statusCharFinal, new CCallBack() {

                                @Override
                                public void callBack(BluetoothGattCharacteristic chara, int status) {

                                    if(status == BluetoothGatt.GATT_SUCCESS){

                                        hasStatus = true;
                                        // checkOTAcmd runs before OTAmode and OTAstatus are
                                        // assigned, so anything it starts synchronously still sees
                                        // the old values of both.
                                        checkOTAcmd(service);

                                        OTAmode = 2;

                                        OTAstatus = chara.getValue();

                                        // This reads index 0 and index 1, so the status value must
                                        // be at least two bytes long. An example value is
                                        // {0x02,0x01}, which matches STATUS_2 and logs as "02 01".
                                        OtaSollavelActivity.Log.i(TAG, "Get Status from device: "+ String.format("%02x", OTAstatus[0])+" " + String.format("%02x", OTAstatus[1]));

                                    }else
                                        checkOTAstatus(service);

                                }
                            });

                        }else {
                            OtaSollavelActivity.Log.i(TAG, "Service contain status but is not OTA_STATUS");

                            OTAmode = 1;
                            checkOTAcmd(service);
                        }
                    }else{
                        // A failed descriptor read retries with no limit on the number of tries.
                        checkOTAstatus(service);
                    }
                }
            });

            // This runs as soon as the read has been queued, before any callback has fired.
            updateStatusBar(getActivity(), R.string.slave2master);

        }else{
            OTAmode = 1;
            checkOTAcmd(service);
        }
    }

    private void checkErrorStatus(final BluetoothGattService service) {
        BluetoothGattCharacteristic errorStatusChar = service.getCharacteristic(UUID_DATA_ERROR_STATUS);
        OtaSollavelActivity.Log.i(TAG, "Error status exist: " + (errorStatusChar != null));
        if (errorStatusChar != null) {
            final BluetoothGattCharacteristic errorStatusCharFinal = errorStatusChar;
            bleService.getBleManager().readDescriptor(errorStatusChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {
                @Override
                public void callBack(BluetoothGattDescriptor des, int status) {
                    OtaSollavelActivity.Log.i(TAG, "ErrorStatus read status: "+status);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Error-status notifications are enabled only when the description equals
                        // "DATA_ERROR_STATUS". Any other description leaves hasErrorStatus false
                        // and finishes the check without doing anything more.
                        if (Arrays.equals(des.getValue(),DATA_ERROR_STATUS)){
                            hasErrorStatus = true;

                            OtaSollavelActivity.Log.i(TAG, "checkErrorStatus read value callback");
                            String rev_value = "";
                            for (int i = 0; i < des.getValue().length; i++) {
                                rev_value += Integer.toHexString(des.getValue()[i]).toUpperCase() + " ";
                            }
                            OtaSollavelActivity.Log.i(TAG, "OTA ErrorStatus Descriptor: " + rev_value);

                            //Notification enable
                            bleService.getBleManager().resetNotifyEnableCompleteFlag();
                            bleService.getBleManager().notifyCharacteristic(errorStatusCharFinal, true, new CallBack() {

                                @Override
                                public void callBack(BluetoothGattDescriptor des, int status) {
                                    byte[] value = des.getValue();
                                    // Notifications are only treated as enabled when the status is
                                    // GATT_SUCCESS and the descriptor value passes this check; in
                                    // any other case the service check never sets
                                    // serviceCheckComplete.
                                    if(status == BluetoothGatt.GATT_SUCCESS && value.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)){
                                        OtaSollavelActivity.Log.i(TAG, "checkErrorStatus notify enable callback");

                                        proStatus = procedureStatus.Normal;

                                        updateStatusBar(getActivity(), R.string.master2slave);

                                        transmittingStatus = -1;

                                        // hasStatus is set only by checkOTAstatus, so this branch
                                        // depends on that check having finished first. Without it,
                                        // flow 1 is chosen.
                                        if (!hasStatus) {

                                            OtaSollavelActivity.Log.i(TAG, "(checkErrorStatus)Flow type: OTA_FLOW1");
                                            builder.setContentTitle(getResources().getText(R.string.notification_title));

                                            //OTA_FLOW 1 running flow
                                            printFlow1ProcedureResult();

                                            // pFSsetted makes sure the procedure tags are built
                                            // only once, even when the service check runs again
                                            // after a reconnect.
                                            if(!pFSsetted)
                                            {
                                                initialProcedureTagFlow1();
                                                pFSsetted=true;
                                            }
                                        } else {


                                            OtaSollavelActivity.Log.i(TAG,  "Flow type: OTA_FLOW2");

                                            if(Arrays.equals(OTAstatus,STATUS_1))
                                                builder.setContentTitle(getResources().getText(R.string.notification_title)+" - Lib");
                                            else if(Arrays.equals(OTAstatus,STATUS_2))
                                                builder.setContentTitle(getResources().getText(R.string.notification_title)+" - App");

                                            if(!pFSsetted)
                                            {
                                                initialProcedureTagFlow2();
                                                pFSsetted=true;
                                            }

                                            // The status value picks the flow-2 checkpoint, and
                                            // the index is zero-based. For example, STATUS_1 gives
                                            // index 2, which is the third tag. procedureFlowString
                                            // needs at least 14 entries for index 13 to work.
                                            if(Arrays.equals(OTAstatus,STATUS_1)) {
                                                CHKPT3_F2_SECOND_CONNECTED = true;
                                                taggingPoints(procedureFlowString.get(2));
                                            }else if(Arrays.equals(OTAstatus,STATUS_2)){
                                                CHKPT11_F2_THIRD_CONNECTED = true;
                                                taggingPoints(procedureFlowString.get(10));
                                            }else if(CHKPT12_F2_APP_END_BIN){
                                                CHKPT14_F2_FOURTH_CONNECTED = true;
                                                taggingPoints(procedureFlowString.get(13));
                                            }

                                            printFlow2ProcedureResult();
                                        }
                                        showOTAuUID();
                                        getActivity().invalidateOptionsMenu();
                                        // This is set last, after the UI and the flow tags are
                                        // ready, so nothing that checks it sees a half-finished
                                        // setup.
                                        serviceCheckComplete = true;
                                        OtaSollavelActivity.Log.i(TAG, "set serviceCheckComplete: " + serviceCheckComplete);
                                    }
                                }
                            });
                        }
                    }else
                        checkErrorStatus(service);
                }
            });

        }
    }

    private void FirAction() {
        // A stored first-disconnect flag of 1 resets the text of the first file button.
        if(OtaSollavelActivity.sharedPref.getInt(getString(R.string.first_disconnect_flag),0)==1)
            initialChooseFileBtnText(1);

        // The stored updating result defaults to 1 when it is missing. On a fresh install, that
        // default alone makes this method request the firmware version.
        long result = (long)OtaSollavelActivity.sharedPref.getInt(getString(R.string.updating_result),1);
        OtaSollavelActivity.Log.i(TAG, "Setting modified: "+String.valueOf(result));
        if (OneBinUpdateDone == 1 || result == 1) {
            OtaSollavelActivity.Log.i(TAG, "Update has Completed, show message.");

            // [feba]: request firmware version
            BluetoothGattCharacteristic otaRequestHeader = bleService.getBleManager().getSupportedGattService(UUID_OTA).getCharacteristic(UUID_OTA_CMD);
            otaRequestHeader.setValue(Utils.Request_Firmware_Version());
            otaRequestHeader.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

            bleService.getBleManager().writeCharacteristic(otaRequestHeader);

            // proStatus is set after the write is queued, so the reply handler can tell that this
            // response belongs to the firmware-version check.
            proStatus = procedureStatus.FirmVerChk;
        }

    }

    private void SecAction(final byte[] status) {

        if (getActivity() != null) {
            // Button changes must run on the UI thread. If the fragment is detached, getActivity()
            // returns null and this status update is dropped.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnChooseFile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            chooseFileButtonClicked = true;
                            Intent i = new Intent(getActivity(), FileChooser2.class);
                            ArrayList<String> ext = new ArrayList<String>();
                            ext.add(".bin");
                            ext.add(".BIN");
                            i.putStringArrayListExtra("filterFileExtension2", ext);
                            // Request code 1 pairs with FileChooser2 and the first button. Request
                            // code 0 pairs with FileChooser and the second button.
                            startActivityForResult(i, 1);
                        }
                    });

                    btnChooseFile2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            chooseFileButtonClicked = true;
                            Intent i = new Intent(getActivity(), FileChooser.class);
                            ArrayList<String> ext = new ArrayList<String>();
                            ext.add(".bin");
                            ext.add(".BIN");
                            i.putStringArrayListExtra("filterFileExtension", ext);
                            startActivityForResult(i, 0);
                        }
                    });
                    btnChooseFile2.setVisibility(View.VISIBLE);

                    // STATUS_0 is the idle stage, where no bin is waiting on the device.
                    if (Arrays.equals(status, STATUS_0)) {

                        if( UpdateDone == 1){
                            OtaSollavelActivity.Log.i(TAG, "[1]btnChooseFile.setEnabled(true)");
                            OtaSollavelActivity.Log.i(TAG, "[A]btnStartUpdate.setEnabled(true)");
                            startButtonSetEnable(true);
                            btnChooseFile.setEnabled(true);
                            btnChooseFile2.setEnabled(true);

                            BluetoothGattCharacteristic otaRequestHeader = bleService.getBleManager().getSupportedGattService(UUID_OTA).getCharacteristic(UUID_OTA_CMD);
                            otaRequestHeader.setValue(Utils.Request_Firmware_Version());
                            otaRequestHeader.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                            bleService.getBleManager().writeCharacteristic(otaRequestHeader);

                            proStatus = procedureStatus.FirmVerChk;


                        }
                        // When UpdateDone is 0, a file has already been picked and the device is
                        // back at stage 0, the earlier transfer did not finish, so an error dialog
                        // is shown instead of resetting the buttons. When UpdateDone is 1, the
                        // else branch also runs and resets the button texts.
                        if( UpdateDone == 0 && (file1HasBeenSelected || file2HasBeenSelected )) {

                            ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                @Override
                                public void onDismiss() {

                                }
                            },R.string.update_incompletely,true).show(getActivity().getFragmentManager(),ErrorDialog.TAG);
                        }else {
                            startButtonSetEnable(true);
                            initialChooseFileBtnText(1);
                            initialChooseFileBtnText(2);
                        }
                    }

                    // The second test reads the field OTAstatus, not the parameter. The inner
                    // blocks test the parameter again, so only STATUS_1 or STATUS_2 passed in as
                    // status change the buttons.
                    if (Arrays.equals(status, STATUS_1) || Arrays.equals(OTAstatus,STATUS_2)) {// waiting for download master file

                        if (Arrays.equals(status, STATUS_1))
                        {
                            // Both files must have been picked before the Lib stage counts as a
                            // continuing update. Otherwise both picker buttons are locked and the
                            // Lib abort is reported.
                            if(file1HasBeenSelected && file2HasBeenSelected)
                            {
                                btnChooseFile2.setText("loading Lib.bin");
                            }else{

                                initialChooseFileBtnText(1);
                                initialChooseFileBtnText(2);
                                //Dialog is error Lib.bin
                                btnChooseFile.setEnabled(false);
                                btnChooseFile2.setEnabled(false);
                                startButtonSetEnable(true);
                                ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                    @Override
                                    public void onDismiss() {

                                    }


                                },R.string.lib_abort,true).show(getActivity().getFragmentManager(),ErrorDialog.TAG);
                            }
                        }
                        if (Arrays.equals(status, STATUS_2))
                        {
                            // At the App stage the Lib bin is already done, so the second button
                            // shows "done" and the first shows that App.bin is loading.
                            if(file1HasBeenSelected && file2HasBeenSelected)
                            {
                                btnChooseFile2.setText("done");
                                btnChooseFile.setText("loading App.bin");
                            }else{

                                initialChooseFileBtnText(1);
                                initialChooseFileBtnText(2);
                                //show dialog and message is error
                                OtaSollavelActivity.Log.i(TAG, "(SecAction)lock two chooseFileBtn");

                                btnChooseFile.setEnabled(false);
                                btnChooseFile2.setEnabled(false);
                                btnStartUpdate.setEnabled(true);
                                startButtonSetEnable(true);
                                ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                    @Override
                                    public void onDismiss() {

                                    }


                                },R.string.app_abort,true).show(getActivity().getFragmentManager(),ErrorDialog.TAG);

                            }
                        }
                    }

                }
            });
        }

    }

}
