package com.lanratra.ibraceletplus.smartwristband;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollavel.Ble.BleActionsReceiver;
import com.sollavel.Ble.BleManager;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.Dialog.EnableUpdateDialog;
import com.sollavel.Dialog.ErrorDialog;
import com.sollavel.Log.BleLogMonitor;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

public class OtaSollavelStartUpdate extends Fragment implements ServiceConnection,
        BleServiceListener, EnableUpdateDialog.onClickListener {
    private static final String TAG = OtaSollavelStartUpdate.class.getSimpleName();
    private static final byte[] STATUS_0 = new byte[]{0x01, 0x00};
    private static final byte[] STATUS_1 = new byte[]{0x02, 0x00};
    public static int UpdateDone = 0;
    public static int OneBinUpdateDone = 0;
    public static boolean indicateEnabled = false;
    public static boolean speedModeCheckingStart = false;
    public static int speedModeCheckingCounter = 0;
    public static int OTAmode = 0;
    public static TextView tvStatusBar;
    public static procedureStatus proStatus;
    private static int transmittingStatus = -1;
    private byte[] filedata;
    private File file;
    private byte[] filedata2;
    private File file2;
    private BleService bleService;
    private String deviceAddress;
    private String deviceName;

    private NotificationManager manager;
    private NotificationCompat.Builder builder;

    public CountDownTimer discoverServiceCountDown;

    private Handler timerTaskHandler;
    Handler sendAllData;
    FileWriter flw;

    private boolean onDestroyed;

    private byte[] OTAstatus;
    private ImageView imgConnect;
    private TextView tvPercent;
    private Button btnChooseFile, btnChooseFile2;
    private ProgressBar pgbProgress;

    Thread dataTransferThread;
    Thread checkOTAcmdThread;
    Handler hTimeoutChecker;

    private boolean serviceCheckComplete;
    private boolean isFirstConnect;
    private boolean restartCountDownFlag;
    private boolean startCountDownFlag;
    private boolean serviceDiscoverCountDownFlag;
    private boolean closeGattConnectionFlag;
    private boolean UpdatingAbortFlag;

    private int disconnectedCountDownTimer;
    private boolean pauseUpdating;
    private boolean continueOnDisconnectedProcedure;

    private ErrorDialog procedureEndDialog;
    ErrorDialog connectionTimeoutDialog;
    private java.util.List<String> procedureFlowString;
    private boolean CHKPT1_F1_FISRT_CONNECTED;
    private boolean CHKPT2_F1_FIRST_DISCONNECT;
    private boolean CHKPT3_F1_SECOND_CONNECTED;
    private boolean CHKPT9_F1_END_BIN;
    private boolean CHKPT11_F1_THIRD_CONNECTED;

    private boolean CHKPT1_F2_FISRT_CONNECTED;
    private PowerManager.WakeLock wl;

    private BroadcastReceiver bleActionsReceiver;
    private final BroadcastReceiver mUpdateReceiver;
    private int reconnFailedNotifyTriggerPhase;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        OtaSollavelActivity.Log.i(TAG, "requestCode: " + Integer.toString(requestCode) + " resultCode: " + Integer.toString(resultCode));
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            String fselected = data.getStringExtra("fileSelected");
            // OTAmode picks the button that shows the result of request 0: mode 2 uses the second
            // button, modes 1 and 3 use the first, and any other mode updates neither.
            if (OTAmode == 2) {
                btnChooseFile2.setText("File Name:" + fselected);
            } else if (OTAmode == 1 || OTAmode == 3) {
                btnChooseFile.setText("File Name:" + fselected);
            }


            // A non-OK result or another request code leaves file and filedata untouched. The OK
            // path reads the chosen path into memory, and an empty or null read skips only the
            // log.
            file = new File(fselected);
            filedata = read(file);

            if (filedata != null && filedata.length > 0) {
                StringBuilder s = new StringBuilder(filedata.length);
                for (byte b : filedata) {
                    s.append(String.format("%02X ", b));

                }
                // The slice keeps the first 20 hex entries: each byte is written as two hex digits
                // plus a space, so 20 × 3 = 60 characters, cut to 59 to drop the trailing space. A
                // file shorter than 20 bytes makes substring throw.
                OtaSollavelActivity.Log.i(TAG, "Data(Size and first 16 bits): " + filedata.length + " " + s.toString().substring(0, 59));

            }

        }
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String fselected = data.getStringExtra("fileSelected2");
            // Request 1 fills file2/filedata2 but labels the first button, independent of OTAmode.
            btnChooseFile.setText("File Name:" + fselected);


            file2 = new File(fselected);
            filedata2 = read(file2);

            if (filedata2 != null && filedata2.length > 0) {
                StringBuilder s = new StringBuilder(filedata2.length);
                for (byte b : filedata2) {
                    s.append(String.format("%02X ", b));

                }
                // This slice keeps 16 hex entries (16 × 3 − 1 = 47 characters). A second file
                // shorter than 16 bytes makes substring throw.
                OtaSollavelActivity.Log.i(TAG, "Data(Size and first 16 bits): " + filedata2.length + " " + s.toString().substring(0, 47));

            }

        }
    }

    @Override
    public void onDestroy() {
        OtaSollavelActivity.Log.i(TAG, "[[[[onDestroy()]]]]");
        onDestroyed = true;
        speedModeCheckingStart = false;
        speedModeCheckingCounter = 0;
        OtaSollavelActivity.Log.i(TAG, "[2]speedModeCheckingStart = " + speedModeCheckingStart);
        timerTaskHandler.removeCallbacksAndMessages(null);

        // A bar strictly between 0 and its maximum means a transfer is in progress. The abort
        // alert is sent only then, and only while the link is still connected, because a write
        // needs a live GATT connection.
        if (pgbProgress.getProgress() > 0 && pgbProgress.getProgress() < pgbProgress.getMax()) {
            OtaSollavelActivity.Log.i(TAG, "Update is aborted!");
            if (BleManager.connectionState == BluetoothGatt.STATE_CONNECTED) {
                vSendAbortAlert();
            }
        }
        // Pending transfer messages are removed before the thread reference is dropped, so no
        // queued send runs after teardown.
        sendAllData.removeCallbacksAndMessages(null);
        if (dataTransferThread != null) {
            dataTransferThread.isInterrupted();
            dataTransferThread = null;
        }
        try {
            flw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        OtaSollavelActivity.Log.i(TAG, "OtaSollavelActivity.scanner.isScanning: " + OtaSollavelActivity.scanner.getScanningState());
        OtaSollavelActivity.Log.i(TAG, "Stop scanner");
        OtaSollavelActivity.scanner.stop();
        onConnectedRemovingThreads();
        // The done flags are static and outlive this fragment, so they are cleared here for the
        // next instance.
        if (UpdateDone == 1)
            UpdateDone = 0;
        if (OneBinUpdateDone == 1)
            OneBinUpdateDone = 0;
        BleLogMonitor.startRecoringFlag = false;
        continueOnDisconnectedProcedure = false;
        super.onDestroy();
        onDestroyRemovingAllThread();

        manager.cancelAll();
        OtaSollavelActivity.intoUpdate = false;

        OtaSollavelActivity.Log.i(TAG, "bleService != null: " + (bleService != null ? true : false));
        // The link is dropped only in connection mode 0 and only if it is connected or connecting.
        // In other modes it stays up after the fragment is gone.
        if (bleService != null && (bleService.getBleManager().getState() == BluetoothGatt.STATE_CONNECTED || bleService.getBleManager().getState() == BluetoothGatt.STATE_CONNECTING) && OtaSollavelActivity.CONNECTION_MODE == 0) {
            bleService.getBleManager().disconnect();
        }
        // The receiver is registered and then unregistered at once, and the service is bound and
        // then unbound at once. This leaves neither registered nor bound, whatever state came
        // before.
        getActivity().registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());
        getActivity().unregisterReceiver(bleActionsReceiver);


        Intent bleIntent = new Intent(getActivity(), BleService.class);
        getActivity().bindService(bleIntent, this, Context.BIND_AUTO_CREATE);

        getActivity().unbindService(this);

        // The wake lock and mUpdateReceiver are released last. Each must have been acquired or
        // registered earlier, or these calls throw.
        wl.release();
        getActivity().unregisterReceiver(mUpdateReceiver); // 註銷BroadcastReceiver

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        OtaSollavelActivity.Log.i(TAG, "onSaveInstanceState");
    }

    @Override
    public void onDestroyView() {
        OtaSollavelActivity.Log.i(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        OtaSollavelActivity.Log.i(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.menu_update, menu);

        // The value read here is discarded.
        OtaSollavelActivity.sharedPref.getInt(getString(R.string.speed_mode), 1);

        super.onCreateOptionsMenu(menu, inflater);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public BleService getBleService() {
        return bleService;
    }

    @Override
    public void onConnected() {
        OtaSollavelActivity.Log.i(TAG, "bleDevice connected");
        // Every connection marks the settings as modified.
        OtaSollavelActivity.editor.putInt(getString(R.string.setting_modified), 1);
        OtaSollavelActivity.editor.commit();
        if (connectionTimeoutDialog != null) {
            connectionTimeoutDialog.dismiss();
        }
        serviceCheckComplete = false;
        // A new link starts with nothing queued from the previous connection: pending sends,
        // countdown flags and the reconnect notification phase are all reset.
        sendAllData.removeCallbacksAndMessages(null);

        startCountDownFlag = false;
        restartCountDownFlag = false;
        reconnFailedNotifyTriggerPhase = 0;
        onConnectedRemovingThreads();

        OtaSollavelActivity.Log.i(TAG, "Stop scanner");
        OtaSollavelActivity.scanner.stop();
        // While updating is paused the end-of-procedure dialog stays visible across a reconnect.
        if (procedureEndDialog != null && !pauseUpdating) {
            procedureEndDialog.dismiss();
            procedureEndDialog = null;
        }
        imgConnect.setImageResource(R.drawable.connect_checkmark);
        tvStatusBar.setText("");
        pgbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar1));
        pgbProgress.setProgress(0);
        tvPercent.setVisibility(View.INVISIBLE);
        // Each connection restarts the UI at service discovery with an empty bar. Status 7 is the
        // value onDisconnected later resets to -1.
        transmittingStatus = 7;
        proStatus = procedureStatus.ServiceDiscovering;
        updateStatusBar(getActivity(), R.string.slave2master);


        // Discovery timing and the first checkpoints apply only once per fragment, because
        // isFirstConnect is cleared below.
        if (isFirstConnect) {

            final Thread mthread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 2;
                    hTimeoutChecker.sendMessage(msg);
                }
            });
            // Report a timeout if service discovery has not succeeded within 10 seconds
            if (!serviceDiscoverCountDownFlag)
                discoverServiceCountDown = new CountDownTimer(10000, 10000) {
                    public void onTick(long millisUntilFinished) {

                        serviceDiscoverCountDownFlag = true;
                    }

                    public void onFinish() {
                        // On timeout, message 2 goes to hTimeoutChecker through a fresh thread,
                        // but only if discovery did not report GATT_SUCCESS and the fragment still
                        // exists.
                        if (bleService.getBleManager().getGattState() != BluetoothGatt.GATT_SUCCESS) {
                            if (!onDestroyed) {
                                mthread.start();
                            } else
                                OtaSollavelActivity.Log.i(TAG, "UpdatedFragment has destroyed.");

                        } else
                            OtaSollavelActivity.Log.i(TAG, "Discover successfully.");
                        serviceDiscoverCountDownFlag = false;
                    }
                }.start();


            CHKPT1_F1_FISRT_CONNECTED = true;
            CHKPT1_F2_FISRT_CONNECTED = true;
            taggingPoints(procedureFlowString.get(0));
            isFirstConnect = false;

        }
        // The first-connect flag moves from 0 to 1 only when it is stored as 0. The default 4 is
        // used when it is absent, so a missing key is left unchanged.
        if (OtaSollavelActivity.sharedPref.getInt(getString(R.string.first_connect_flag), 4) == 0) {
            OtaSollavelActivity.editor.putInt(getString(R.string.first_connect_flag), 1);
            OtaSollavelActivity.editor.commit();
        }
        // Checkpoints follow the order of procedureFlowString. A reconnect after the first
        // disconnect is step 2. A reconnect after the end-of-bin checkpoint is step 10, and it is
        // taken only when the first-disconnect checkpoint is unset.
        if (CHKPT2_F1_FIRST_DISCONNECT) {

            CHKPT3_F1_SECOND_CONNECTED = true;
            taggingPoints(procedureFlowString.get(2));
        } else if (CHKPT9_F1_END_BIN) {
            CHKPT11_F1_THIRD_CONNECTED = true;
            taggingPoints(procedureFlowString.get(10));
        }

    }

    @Override
    public void onDisconnected() {
        OtaSollavelActivity.Log.i(TAG, "bleDevice disconnected");
        // Speed-mode checking stops even when the view is gone, because these fields are static
        // and shared.
        speedModeCheckingStart = false;
        speedModeCheckingCounter = 0;
        OtaSollavelActivity.Log.i(TAG, "[3]speedModeCheckingStart = " + speedModeCheckingStart);

        // Without a view or after onDestroy there are no widgets to update and no activity to
        // rebind, so the handler stops here.
        if (getView() == null) {
            return;
        }
        if (onDestroyed)
            return;

        if (checkOTAcmdThread != null) {
            checkOTAcmdThread.interrupt();
            checkOTAcmdThread = null;
        }

        OtaSollavelActivity.Log.i(TAG, "set indicateEnabled: false");
        indicateEnabled = false;
        transmittingStatus = -1;
        proStatus = procedureStatus.Normal;
        imgConnect.setImageResource(R.drawable.connect_cross);
        pgbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));

        btnChooseFile.setEnabled(false);
        btnChooseFile2.setEnabled(false);
        startButtonSetEnable(false);


        // The GATT object is dereferenced before any close. If it has already been nulled, this
        // line throws.
        bleService.getBleManager().getGatt().getDevice().getBondState();
        // Only when closeGattConnectionFlag is set is the GATT closed and its reference cleared,
        // forcing a fresh connection object on reconnect.
        if (closeGattConnectionFlag) {
            bleService.getBleManager().getGatt().close();
            bleService.getBleManager().setGattNull();

        }

        // A disconnect while the bar is part-filled marks the update as aborted. Otherwise mode 2
        // with status {1,0} or {2,0} shows the prepare message.
        if (pgbProgress.getProgress() > 0 && pgbProgress.getProgress() < pgbProgress.getMax()) {
            UpdatingAbortFlag = true;
            tvStatusBar.setText(getResources().getString(R.string.disconnected) + getResources().getString(R.string.update_unsuccessfully));
        } else {
            tvStatusBar.setText(R.string.disconnected);
            if (OTAmode == 2 && (Arrays.equals(OTAstatus, STATUS_0) || Arrays.equals(OTAstatus, STATUS_1))) {
                tvStatusBar.setText("Prepare to Update");
            }
        }
        // The disconnect countdown is zeroed only on the first disconnect after a connect. Later
        // disconnects keep counting until onConnected clears startCountDownFlag.
        if (!startCountDownFlag) {
            startCountDownFlag = true;
            disconnectedCountDownTimer = 0;
        }
        continueOnDisconnectedProcedure = true;
        // Reset the receiver and service binding, then register and bind again after a pause
        getActivity().registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());
        getActivity().unregisterReceiver(bleActionsReceiver);


        Intent bleIntent = new Intent(getActivity(), BleService.class);
        getActivity().bindService(bleIntent, this, Context.BIND_AUTO_CREATE);

        getActivity().unbindService(this);

        try {
            // This sleep blocks the calling thread for one second before re-registering and
            // re-binding.
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getActivity().registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());
        getActivity().bindService(bleIntent, this, Context.BIND_AUTO_CREATE);



    }
}
