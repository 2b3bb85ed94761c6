package com.lanratra.ibraceletplus.smartwristband;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.widget.Button;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.CCallBack;
import com.sollavel.CallBack;
import com.sollavel.Dialog.ChooseOTAModeDialog;
import com.sollavel.Dialog.EnableUpdateDialog;
import com.sollavel.Dialog.ErrorDialog;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class OtaSollavelStartUpdate extends Fragment
        implements BleServiceListener, ServiceConnection, EnableUpdateDialog.onClickListener {
    private static final String TAG = OtaSollavelStartUpdate.class.getSimpleName();
    /**
     * Base UUIDs follow the Bluetooth SIG 16-bit form, where only the third and fourth hex digits
     * of the first group vary.
     */
    private static final UUID UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_DATA_ERROR_STATUS = UUID.fromString("0000fa13-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2901 is the standard Characteristic User Description descriptor. It is read to check a
     * characteristic's role by its text label.
     */
    private static UUID CHARACTERISTIC_USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_3BYTE = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_3BYTE_USER_APP_OTA = UUID.fromString("0000ffb3-0000-1000-8000-00805f9b34fb");
    private static final byte OTA_DATA[] = {79, 84, 65, 95, 68, 65, 84, 65}; // "OTA_DATA"
    private static final byte OTA_CMD[] = {79, 84, 65, 95, 67, 77, 68};      // "OTA_CMD"
    private static final byte USER_APP_OTA[] = {85, 83, 69, 82, 95, 65, 80, 80, 95, 79, 84, 65}; // "USER_APP_OTA"
    private static final byte STATUS_1[] = {02, 00};
    private static final byte STATUS_2[] = {02, 01};
    private Button btnChooseFile;
    private Button btnChooseFile2;
    public static int OTAmode = 0;
    private BleService bleService;
    private static int transmittingStatus = -1;
    private boolean hasStatus;
    private boolean onDestroyed;
    private boolean OTA_EXIST, THREE_BYTE_EXIST;
    private byte[] OTAstatus;
    Thread checkOTAcmdThread;
    private NotificationCompat.Builder builder;
    private boolean pFSsetted;
    private List<String> procedureFlowString;
    private boolean CHKPT3_F2_SECOND_CONNECTED, CHKPT11_F2_THIRD_CONNECTED, CHKPT12_F2_APP_END_BIN, CHKPT14_F2_FOURTH_CONNECTED;
    private boolean serviceCheckComplete;
    private boolean ServConnFlag;
    ErrorDialog serviceDiscoveryTimeoutDialog;
    public CountDownTimer discoverServiceCountDown;
    private boolean isServiceDiscover;
    public static procedureStatus proStatus;
    Handler hAutoUpdateProcess;
    private Thread tFlowCheckingThread;
    public static boolean indicateEnabled = false;
    private Thread autoUpdateThread;

    @Override
    public void onServiceDiscovered() {
            OtaSollavelActivity.Log.i(TAG, "onServiceDiscovered");
            // Discovery finished, so the pending timeout is cancelled and cleared. This stops the
            // timeout dialog from appearing later.
            if (discoverServiceCountDown != null) {
                discoverServiceCountDown.cancel();
                discoverServiceCountDown = null;
            }
            isServiceDiscover = true;
            if (serviceDiscoveryTimeoutDialog != null)
                serviceDiscoveryTimeoutDialog.dismiss();

            // The value 8 marks the service-found stage for code that reads transmittingStatus.
            // The value -1 is restored once the command check completes.
            transmittingStatus = 8;
            proStatus = procedureStatus.ServiceFound;
            updateStatusBar(getActivity(), R.string.master2slave);

            // In mode 0 the user could still pick a file while the flow runs, so both buttons are
            // disabled on the UI thread.
            if (OTAmode == 0) {
                // disable ChooseFile button
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnChooseFile.setEnabled(false);
                        btnChooseFile2.setEnabled(false);
                    }
                });
            }
            // The Runnable is stored in a field and then posted to hAutoUpdateProcess rather than
            // started as a thread. It therefore runs on whatever looper that Handler belongs to.
            Thread tFlowChecking = tFlowCheckingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int count = 0;
                    // Busy-waits in 50 ms steps until the service connection flag is set, with no
                    // upper bound. The GATT service list below is read through bleService, so it
                    // must not be used before binding completes.
                    while (!ServConnFlag) {
                        try {
                            OtaSollavelActivity.Log.i(TAG, "Wait to bind service... (" + count + ")");
                            Thread.sleep(50);
                            count++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The whole service list is scanned, so finding one UUID does not stop the
                    // loop. Both flags stay true once set and are never cleared in this method.
                    for (int i = 0; i < bleService.getBleManager().getSupportedGattServices().size(); i++) {
                        if (bleService.getBleManager().getSupportedGattServices().get(i).getUuid().equals(UUID_OTA)) {
                            OtaSollavelActivity.Log.i(TAG, "OTA service exist, UUID: " + bleService.getBleManager().getSupportedGattServices().get(i).getUuid());
                            OTA_EXIST = true;
                        }
                        if (bleService.getBleManager().getSupportedGattServices().get(i).getUuid().equals(UUID_3BYTE)) {
                            OtaSollavelActivity.Log.i(TAG, "3Byte service exist, UUID: " + bleService.getBleManager().getSupportedGattServices().get(i).getUuid());
                            THREE_BYTE_EXIST = true;
                        }
                    }
                    final BluetoothGattService bleGattOTAService, bleGatt3byteservice;
                    final BluetoothGattCharacteristic bleChar;
                    if (OTA_EXIST) {
                        bleGattOTAService =
                                bleService.getBleManager().getSupportedGattService(UUID_OTA);
                    } else {
                        // If the OTA service is absent, null is kept here. checkOTAdata
                        // dereferences its argument, so only the branches that test OTA_EXIST
                        // should reach it.
                        bleGattOTAService = null;
                    }
                    if (THREE_BYTE_EXIST) {
                        bleGatt3byteservice =
                                bleService.getBleManager().getSupportedGattService(UUID_3BYTE);
                        // getCharacteristic may return null if the service lacks the
                        // characteristic. bleChar is then passed as null to readCharacteristic.
                        bleChar =
                                bleGatt3byteservice.getCharacteristic(UUID_3BYTE_USER_APP_OTA);
                    } else {
                        bleChar = null;
                    }
                    // OTAmode selects the path. 0 chooses from the services found, 1 or 2 go
                    // straight to the OTA data check, and 3 goes straight to the three-byte check.
                    // Any other value does nothing.
                    if ((OTAmode == 0)) {
                        OtaSollavelActivity.Log.i(TAG, "OTA_EXIST: " + String.valueOf(OTA_EXIST) + ", THREE_BYTE_EXIST: " + String.valueOf(THREE_BYTE_EXIST));
                        // With only the OTA service present, the data check is posted to the main
                        // looper. The auto-update thread is started directly here, but it is
                        // posted to the Handler on the other paths.
                        if (OTA_EXIST && !THREE_BYTE_EXIST) {

                            new Handler(getActivity().getBaseContext().getMainLooper()).post(new Runnable() {
                                public void run() {
                                    OtaSollavelActivity.Log.i(TAG, "OtaSollavelActivity.disOnce: " + OtaSollavelActivity.disOnce);
                                    checkOTAdata(bleGattOTAService);
                                }
                            });
                            autoUpdateThread.start();
                        } else if (!OTA_EXIST && THREE_BYTE_EXIST) {
                            check3byteUUID();
                        } else if (OTA_EXIST && THREE_BYTE_EXIST) {
                            bleService.getBleManager().readCharacteristic(bleChar, new CCallBack() {
                                @Override
                                public void callBack(BluetoothGattCharacteristic bleGattChar, int status) {
                                    // getValue holds the bytes just read. A failed read with a
                                    // null value compares unequal and falls back to the three-byte
                                    // check.
                                    if (Arrays.equals(bleGattChar.getValue(), USER_APP_OTA)) {
                                        ChooseOTAModeDialog dialog = ChooseOTAModeDialog.newInstance(new
                                                ChooseOTAModeDialog.onClickListener() {
                                                    @Override
                                                    public void OTAMode() {
                                                        new Handler(getActivity().getBaseContext().getMainLooper()).post(new Runnable() {
                                                            public void run() {
                                                                OtaSollavelActivity.Log.i(TAG, "OtaSollavelActivity.disOnce: " + OtaSollavelActivity.disOnce);
                                                                checkOTAdata(bleGattOTAService);
                                                            }
                                                        });
                                                        // In this mode the auto-update Runnable is posted to
                                                        // hAutoUpdateProcess instead of being started as its
                                                        // own thread.
                                                        hAutoUpdateProcess.post(autoUpdateThread);
                                                    }

                                                    @Override
                                                    public void ThreeByteMode() {
                                                        check3byteUUID();
                                                    }
                                                }
                                        );
                                        dialog.show(getActivity().getFragmentManager(), ChooseOTAModeDialog.TAG);
                                    } else {
                                        check3byteUUID();
                                    }
                                }
                            });
                        }
                    } else if (OTAmode == 1 || OTAmode == 2) {
                        new Handler(getActivity().getBaseContext().getMainLooper()).post(new Runnable() {
                            public void run() {
                                OtaSollavelActivity.Log.i(TAG, "OtaSollavelActivity.disOnce: " + OtaSollavelActivity.disOnce);
                                checkOTAdata(bleGattOTAService);
                            }
                        });
                        hAutoUpdateProcess.post(autoUpdateThread);
                    } else if (OTAmode == 3) {
                        check3byteUUID();
                    }
                }
            });
            hAutoUpdateProcess.post(tFlowChecking);
        }

    /**
     * Confirms the OTA data characteristic by its user description descriptor. A match moves on to
     * the status check, a mismatch or a missing characteristic falls back to the three-byte path,
     * and a failed read is retried.
     */
    private void checkOTAdata(BluetoothGattService bleGattOTAService) {
        final BluetoothGattCharacteristic bleChar =
                bleGattOTAService.getCharacteristic(UUID_OTA_DATA);
        if (bleChar != null) {
            BluetoothGattDescriptor descriptor = bleChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION);

            if (descriptor != null) {
                bleService.getBleManager().readDescriptor(bleChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {

                    @Override
                    public void callBack(BluetoothGattDescriptor bleGattCharDescriptor, int status) {

                        // Status 0 is GATT success. Any other status re-enters this method, so the
                        // retry has no limit.
                        if (status == 0) {
                            String strDescriptor = "";
                            // Builds a spaced hex dump for the log only. Integer.toHexString
                            // sign-extends negative bytes, so 0x80 prints as FFFFFF80.
                            for (int i = 0; i < bleGattCharDescriptor.getValue().length; i++) {
                                strDescriptor += Integer.toHexString(bleGattCharDescriptor.getValue()[i]).toUpperCase() + " ";
                            }
                            OtaSollavelActivity.Log.i(TAG, "OTA DATA Descriptor: " + strDescriptor);
                            // The comparison is an exact byte match on the whole descriptor value,
                            // so any extra or missing byte counts as a mismatch.
                            if (Arrays.equals(bleGattCharDescriptor.getValue(), OTA_DATA)) {

                                checkOTAstatus(bleGattOTAService);
                            } else {
                                check3byteUUID();
                            }
                        } else {
                            // if status != 0, retry check descriptor.
                            checkOTAdata(bleGattOTAService);
                        }
                    }
                });
            } else {
                OtaSollavelActivity.Log.i(TAG, "descriptor \"OTA_DATA\" not found!!");
                OtaSollavelActivity.Log.i(TAG, "set indicateEnabled: true");
                // A missing descriptor sets the shared static indicateEnabled flag and shows an
                // error dialog. The flow does not continue to the status check.
                indicateEnabled = true;
                ErrorDialog.newInstance(
                        new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss () {
                            }
                        }, R.string.descriptor_not_found, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
            }
            // set status bar to slave -> master.
            if (!onDestroyed) {
                updateStatusBar(getActivity(), R.string.slave2master);
            }
        } else {
            // "OTA_DATA" characteristic not found.
            check3byteUUID();
        }
    }
    /**
     * Same descriptor check as checkOTAdata, but for the command characteristic. A match enables
     * indication on a worker thread and then either finishes set-up or checks error status.
     */
    private void checkOTAcmd(BluetoothGattService bleGattOTAService) {
        final BluetoothGattCharacteristic cmdChar =
                bleGattOTAService.getCharacteristic(UUID_OTA_CMD);
        if (cmdChar != null) {
            BluetoothGattDescriptor descriptor = cmdChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION);
            if (descriptor != null) {
                // OTAmode is forced to 1 as soon as the descriptor exists, before its value has
                // been read or matched.
                OTAmode = 1;
                bleService.getBleManager().readDescriptor(cmdChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {

                    @Override
                    public void callBack(BluetoothGattDescriptor bleGattCharDescriptor, int status) {
                        OtaSollavelActivity.Log.i(TAG, "checkOTAcmd enable indication status: " + status);
                        if (status == 0) {
                            if (Arrays.equals(bleGattCharDescriptor.getValue(), OTA_CMD)) {
                                String strDescriptor = "";
                                for (int i = 0; i < bleGattCharDescriptor.getValue().length; i++) {
                                    strDescriptor += Integer.toHexString(bleGattCharDescriptor.getValue()[i]).toUpperCase() + " ";
                                }
                                OtaSollavelActivity.Log.i(TAG, "OTA CMD Descriptor: " + strDescriptor);
                                // The flag must be cleared before indication is requested.
                                // Otherwise a flag left over from an earlier enable would end the
                                // wait loop at once.
                                bleService.getBleManager().resetIndicateEnableCompleteFlag();
                                checkOTAcmdThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Enabling the indication is attempted up to 11 times, 50
                                        // ms apart (one initial try plus 10 retries, about half a
                                        // second). Running out of tries does not stop the flow;
                                        // the next loop still waits for the completion flag.
                                        int timeout = 10; // retry enable indication.
                                        // The call is repeated until it returns true. The
                                        // completion flag is what confirms that the indication
                                        // took effect.
                                        while (!bleService.getBleManager().indicateCharacteristic(cmdChar) && (timeout > 0)) {
                                            timeout--;
                                            try {
                                                Thread.sleep(50);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // This loop has no timeout. It ends only when the BLE
                                        // manager raises the completion flag, which was cleared
                                        // just before this thread started.
                                        while (!bleService.getBleManager().getIndicateEnalbeCompleteFlag()) {
                                            OtaSollavelActivity.Log.i(TAG, "Waiting for enable indication");
                                            try {
                                                Thread.sleep(50);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        BluetoothGattCharacteristic errorStatusChar =
                                                bleGattOTAService.getCharacteristic(UUID_DATA_ERROR_STATUS);
                                        OtaSollavelActivity.Log.i(TAG, "errorStatusChar==null: " + String.valueOf(errorStatusChar == null));
                                        // Without the error-status characteristic, set-up is
                                        // treated as complete here. The flow type then depends
                                        // only on hasStatus and OTAstatus.
                                        if (errorStatusChar == null) {
                                            proStatus = procedureStatus.Normal;
                                            updateStatusBar(getActivity(), R.string.master2slave);
                                            transmittingStatus = -1;
                                            if (!hasStatus) {  // OTA_FLOW1
                                                OtaSollavelActivity.Log.i(TAG, "(checkOTAcmd)" + "Flow type: OTA_FLOW1");
                                                builder.setContentTitle(getResources().getText(R.string.notification_title));
                                                printFlow1ProcedureResult();
                                                // The procedure tag list is initialised once per
                                                // fragment, and pFSsetted guards against rebuilding
                                                // it on later reconnections.
                                                if(!pFSsetted){
                                                    initialProcedureTagFlow1();
                                                    pFSsetted = true;
                                                }

                                            } else { // OTA_FLOW2
                                                OtaSollavelActivity.Log.i(TAG, "Flow type: OTA_FLOW2");
                                                // OTAstatus is compared twice, first to choose the
                                                // notification title suffix and then to choose the
                                                // checkpoint.
                                                if (Arrays.equals(OTAstatus, STATUS_1)) {
                                                    builder.setContentTitle(getResources().getText(R.string.notification_title) + " - Lib");
                                                } else if (Arrays.equals(OTAstatus, STATUS_2)) {
                                                    builder.setContentTitle(getResources().getText(R.string.notification_title) + " - App");
                                                }
                                                if (!pFSsetted) {
                                                    initialProcedureTagFlow2();
                                                    pFSsetted = true;
                                                }
                                                // The indices 2, 10 and 13 are zero-based positions
                                                // in the list built by initialProcedureTagFlow2.
                                                // That list must have at least 14 entries, or get
                                                // throws IndexOutOfBoundsException.
                                                if (Arrays.equals(OTAstatus, STATUS_1)) {
                                                    CHKPT3_F2_SECOND_CONNECTED = true;
                                                    taggingPoints(procedureFlowString.get(2));
                                                } else if (Arrays.equals(OTAstatus, STATUS_2)) {
                                                    CHKPT11_F2_THIRD_CONNECTED = true;
                                                    taggingPoints(procedureFlowString.get(10));
                                                } else if (CHKPT12_F2_APP_END_BIN){
                                                    CHKPT14_F2_FOURTH_CONNECTED = true;
                                                    taggingPoints(procedureFlowString.get(13));
                                                }
                                                printFlow2ProcedureResult();
                                            }
                                            showOTAuUID();
                                            // This runs on the worker thread, not the UI thread.
                                            // It asks the activity to rebuild its options menu now
                                            // that serviceCheckComplete is about to become true.
                                            getActivity().invalidateOptionsMenu();
                                            serviceCheckComplete = true;
                                        } else {
                                            // check the error status characteristic.
                                            checkErrorStatus(bleGattOTAService);
                                        }
                                    }
                                });
                                checkOTAcmdThread.start();
                            } else {
                                check3byteUUID();
                            }
                        } else {
                            // retry check descriptor.
                            checkOTAcmd(bleGattOTAService);
                        }
                    }
                });
            } else {
                OtaSollavelActivity.Log.i(TAG, "descriptor \"OTA_CMD\" not found!!");
                OtaSollavelActivity.Log.i(TAG, "set indicateEnabled: true");
                indicateEnabled = true;
                ErrorDialog.newInstance(
                        new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss () {
                            }
                        }, R.string.descriptor_not_found, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
            }
            // set status bar to slave -> master.
            updateStatusBar(getActivity(), R.string.slave2master);
        } else {
            // "OTA_CMD" characteristic not found.
            check3byteUUID();
        }
    }
}
