package com.lanratra.ibraceletplus.smartwristband;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollavel.Ble.BleActionsReceiver;
import com.sollavel.Ble.BleManager;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.Dialog.EnableUpdateDialog;
import com.sollavel.Dialog.ErrorDialog;
import com.sollavel.Utils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Fragment that drives an over-the-air firmware update through BleService, watches the Bluetooth
 * adapter once a second, and scans and reconnects when the adapter comes back on. OTAmode selects
 * the flow: 1 and 2 run the automatic update, and 3 is checked only when reconnection fails.
 */
public class OtaSollavelStartUpdate extends Fragment
        implements BleServiceListener, ServiceConnection, EnableUpdateDialog.onClickListener {
    private static final String TAG = OtaSollavelStartUpdate.class.getSimpleName();

    private static final UUID UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb"); //UUID for service
    private static final UUID UUID_OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb"); //UUID for Characteristic 1
    /**
     * OTAstatus starts out pointing at this same array, so writing into OTAstatus's elements,
     * rather than assigning it, would change this constant as well.
     */
    private static final byte[] STATUS_0 = {1, 0}; //Status 0

    public static int UpdateDone = 0;
    public static int OneBinUpdateDone = 0;
    public static int ThreeByteUpdateDone = 0;

    public static boolean indicateEnabled = false;
    public static boolean RecoverGatt = false;
    /* superuser start */
    public static boolean speedModeCheckingStart = false;
    public static int speedModeCheckingCounter = 0;
    public static int OTAmode = 0;
    /* superuser end */
    /* main flow */

    private int SPEED_MODE;
    private BleService bleService;
    private String deviceAddress;
    public CountDownTimer firstScanAndReconnect, secondScanAndReconnect;
    private final int highSpeedSendTimes = 4;

    /* ui */

    private ProgressBar pgbProgress;
    private ImageView imgConnect;
    public static TextView tvStatusBar;
    private TextView cdProgress;

    private static ProgressDialog progressDialog;

    /* dialog */

    ErrorDialog connectionTimeoutDialog, serviceDiscoveryTimeoutDialog;

    /* file select flag */
    private final int FILE_ERROR_FILE_IS_VALID = 0;
    private final int FILE_ERROR_FILE_INCORRECT = 1;
    private final int FILE_ERROR_NO_HEADER = 2;
    private int SentZNZZOnFLOW1 = 0;
    private int FILE_CHECK_RESULT = 0;
    private boolean SentZNZZOnFLOW2 = false;

    /* countdown operator */

    private boolean restartCountDownFlag = false;
    private boolean startCountDownFlag = false;
    private boolean progressCdFlag = true;

    /* information operator */

    private boolean isServiceDiscover = false;

    private boolean hasStatus = false;

    /* selection status */

    private boolean file1HasBeenSelected = false;
    private boolean file2HasBeenSelected = false;

    /* OTA status */

    private boolean onDestroyed = false;
    private boolean isFirstConnect = true;
    private boolean serviceDiscoverCountDownFlag = false;
    private boolean startUpdatingFlag = false;
    private boolean highSpeedMode = false;
    private boolean isOTALoop = false;
    private boolean pFSsetted = false;
    private boolean skipOTALoop = false;

    private boolean closeGattConnectionFlag = false;

    /* notification */

    private PendingIntent contentIntent;
    private NotificationCompat.Builder builder;
    private NotificationManager manager;

    /* ble switch status checker */

    private boolean bleSwitchStatus = true;

    private boolean OTA_EXIST = false;
    private boolean THREE_BYTE_EXIST = false;

    private boolean UpdatingAbortFlag = false;
    private boolean enteredSetting = false;

    private boolean saveLastFirmVerChkResult = false;

    /* count down timer */

    private int disconnectedCountDownTimer = 0;


    private int progressCdCounter = 0;


    // for notification remove
    private int reconnFailedNotifyTriggerPhase = 0;


    private int timerCounter = 0;

    private boolean continueOnDisconnectedProcedure = false;

    /* status */
    private byte[] OTAstatus = STATUS_0;

    /* receiver */
    private BroadcastReceiver bleActionsReceiver = new BleActionsReceiver(this);

    /* list flow */
    private Map<Integer, String> procedureFlow = new HashMap<Integer, String>();
    private List<String> procedureFlowString = new ArrayList<String>();
    private int procedureFlowStartNum = 1;
    private int threeByteBinSize = 2;

    /* BT reset dialog */

    private boolean btResetDialogPopped = false;

    /* procedure check point flag */
    private boolean CHKPT1_F1_FISRT_CONNECTED = false;
    private boolean CHKPT2_F1_FIRST_DISCONNECT = false;
    private boolean CHKPT3_F1_SECOND_CONNECTED = false;
    private boolean CHKPT4_F1_START_BUTTON = false;

    private boolean CHKPT5_F1_CUSTOMER_OK = false;

    private boolean CHKPT6_F1_PRODUCT_OK = false;

    private boolean CHKPT7_F1_FIRMWARE_OK = false;
    private boolean CHKPT8_F1_LETS_START = false;

    private boolean CHKPT9_F1_END_BIN = false;

    private boolean CHKPT10_F1_SECOND_DISCONNECT = false;

    private boolean CHKPT11_F1_THIRD_CONNECTED = false;


    private boolean CHKPT1_F2_FISRT_CONNECTED = false;
    private boolean CHKPT2_F2_FIRST_DISCONNECT = false;
    private boolean CHKPT3_F2_SECOND_CONNECTED = false;
    private boolean CHKPT4_F2_START_BUTTON = false;
    private boolean CHKPT5_F2_CUSTOMER_OK = false;
    private boolean CHKPT6_F2_PRODUCT_OK = false;
    private boolean CHKPT7_F2_FIRMWARE_OK = false;
    private boolean CHKPT8_F2_LETS_START = false;
    private boolean CHKPT9_F2_LIB_END_BIN = false;
    private boolean CHKPT10_F2_SECOND_DISCONNECT = false;
    private boolean CHKPT11_F2_THIRD_CONNECTED = false;
    private boolean CHKPT12_F2_APP_END_BIN = false;
    private boolean CHKPT13_F2_THIRD_DISCONNECT = false;
    private boolean CHKPT14_F2_FOURTH_CONNECTED = false;

    /* requested OTA loop thread */

    private Thread tRequestOTALoop = new Thread(new Runnable() {
        @Override
        public void run() {
            // The service is looked up before the onDestroyed check, so bleService must already be
            // bound when this thread starts.
            BluetoothGattService gatService = bleService.getBleManager().getSupportedGattService(UUID_OTA);

            if (!onDestroyed) {
                BluetoothGattCharacteristic requestOTACMD = gatService.getCharacteristic(UUID_OTA_CMD);
                requestOTACMD.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                requestOTACMD.setValue(Utils.Request_OTA_Loop());

                bleService.getBleManager().writeCharacteristic(requestOTACMD);
            }
        }
    });

    /* reset connection interval thread */

    private Thread tResetConnInterval = new Thread(new Runnable() {
        @Override
        public void run() {
            // As in tRequestOTALoop, this needs a bound bleService even when the fragment has been
            // destroyed.
            BluetoothGattService gatService = bleService.getBleManager().getSupportedGattService(UUID_OTA);

            if (!onDestroyed) {
                BluetoothGattCharacteristic ResetConnInterval = gatService.getCharacteristic(UUID_OTA_CMD);
                ResetConnInterval.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                ResetConnInterval.setValue(Utils.Request_Update_Start());

                bleService.getBleManager().writeCharacteristic(ResetConnInterval);
            }
        }
    });

    /* auto Firmware Update Process */
    Handler hAutoUpdateProcess = new Handler();
    private Thread autoUpdateThread = new Thread(new Runnable() {
        @Override
        public void run() {
            OtaSollavelActivity.Log.i(TAG, "start autoUpdateThread.");

            /* check service availability */
            for (int i = 0; !serviceCheckComplete && i < 500; i++) {
                OtaSollavelActivity.Log.i(TAG, "waiting check OTA service");
                try {
                    Thread.sleep(50); // 25s time out
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /* first firmware update */
            if (OTAmode == 1) {
                FirAction();
            } else if (OTAmode == 2)
                SecAction(OTAstatus);

            /* continue updating */

            if (OTAmode == 1 || OTAmode == 2) {
                /* set UI when we need this fragment become active one */
                while (!screenSettingComplete && !onDestroyed) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                autoUpdate();
            }
        }

    });

    /* handler */
    Handler fstConnHandler = new Handler();

    /* custom handler message */

    Handler hTimeoutChecker = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Opened from message what == 1. Dismissing it backs out of the screen.
                case 1: // connection timeout

                    connectionTimeoutDialog = ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                        @Override
                        public void onDismiss() {
                            getActivity().onBackPressed();
                        }
                    }, R.string.connection_timeout, false);

                    connectionTimeoutDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);

                    break;
                // Opened from message what == 2. Dismissing it leaves the screen open.
                case 2: // service discovery fail

                    serviceDiscoveryTimeoutDialog = ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                        @Override
                        public void onDismiss() {
                        }
                    }, R.string.service_discovering_timeout, true);

                    serviceDiscoveryTimeoutDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);

                    break;
            }
            super.handleMessage(msg);
        }
    };

    public OtaSollavelStartUpdate() {
        /* ble switch status checker */

        hBleSwitchChecker = new Handler();
        rBleSwitchChecker = new Runnable() {
            @Override
            public void run() {
                // Nothing is checked until the service connection flag is set. The runnable still
                // reschedules itself at the bottom.
                if (ServConnFlag) {

                    // btResetDialogPopped stops this recovery path while that dialog is showing.
                    if (!bleService.getBleManager().getAdapter().isEnabled() && !btResetDialogPopped) {
                        bleService.getBleManager().setState(0);

                        tvStatusBar.setText("Bluetooth is shut down by Android.\nSystem try to recover it... (" + String.valueOf(timerCounter) + "s)");

                        // waited too long, enable the adapter again every 30s
                        if (timerCounter > 0 && timerCounter % 30 == 0) {
                            OtaSollavelActivity.Log.i(TAG, "Waiting too long time, enable again.");
                            bleService.getBleManager().getAdapter().enable();
                        }
                        // bleSwitchStatus is true only on the first tick that sees the adapter
                        // off. The UI reset and the first enable happen once per outage, not every
                        // second.
                        if (bleSwitchStatus) {
                            OtaSollavelActivity.Log.i(TAG, "bluetooth OFF, trying to recover it.");
                            RecoverGatt = true;
                            OtaSollavelActivity.Log.i(TAG, "set indicateEnabled: false");

                            indicateEnabled = false;
                            imgConnect.setImageResource(R.drawable.connect_cross);
                            pgbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));

                            bleSwitchStatus = false;

                            bleService.getBleManager().getAdapter().enable();

                        }
                        timerCounter++;
                    } else {
                        // Runs once when the adapter comes back after an outage, since it needs
                        // bleSwitchStatus to be false.
                        if (!bleSwitchStatus) {
                            OtaSollavelActivity.Log.i(TAG, "bluetooth ON");
                            timerCounter = 0;
                            tvStatusBar.setText("");
                            bleSwitchStatus = true;

                            tvStatusBar.setText(R.string.disconnected);
                            startCountDownFlag = true;

                            /* do scanning and reconnect to the device */

                            if (secondScanAndReconnect != null || firstScanAndReconnect != null) {
                                OtaSollavelActivity.Log.i(TAG, "firstScanAndReconnect exist: " + (firstScanAndReconnect != null) + ", secondScanAndReconnect exist: " + (secondScanAndReconnect != null));
                                return;
                            }

                            // The reconnect list is cleared before scanning, so only devices seen
                            // in this scan can match deviceAddress.
                            OtaSollavelActivity.clearReconnDeviceList();
                            OtaSollavelActivity.scanner.start();

                            // Reconnect window of 30 s, checked every 2 s, which gives about 15
                            // attempts. The log shows millisUntilFinished / 2000, for example
                            // 28000 / 2000 = 14 ticks left.
                            secondScanAndReconnect = new CountDownTimer(30000, 2000) {
                                @Override
                                public void onTick(long millisUntilFinished) {

                                    final String savedDeviceAddress = deviceAddress;
                                    OtaSollavelActivity.Log.i(TAG, "Reconnect count down: " + String.valueOf(millisUntilFinished / 2000));

                                    boolean findDevice = OtaSollavelActivity.matchConnectedDeviceInNewList(savedDeviceAddress);
                                    // A connect is issued only in state 0 and only after the saved
                                    // address shows up in the new scan list. In state 1 the
                                    // scanner is just stopped while the pending connect finishes.
                                    if (BleManager.connectionState == 0 && findDevice) {
                                        if (!onDestroyed) {
                                            // stop scanner
                                            if (OtaSollavelActivity.scanner.getScanningState()) {
                                                OtaSollavelActivity.Log.i(TAG, "Stop scanner");
                                                OtaSollavelActivity.scanner.stop();
                                            }
                                            OtaSollavelActivity.Log.i(TAG, "Start connect");
                                            // The connect call is posted to the main looper
                                            // instead of being called directly from the timer
                                            // callback.
                                            new Handler(getActivity().getBaseContext().getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    bleService.getBleManager().connect(getActivity().getBaseContext(), deviceAddress);
                                                }
                                            });
                                        }
                                    } else if (BleManager.connectionState == 1 && findDevice) {
                                        OtaSollavelActivity.Log.i(TAG, "Device has found, waiting for connect to the device.");
                                        // stop scanner
                                        if (OtaSollavelActivity.scanner.getScanningState()) {
                                            OtaSollavelActivity.Log.i(TAG, "Stop scanner");
                                            OtaSollavelActivity.scanner.stop();
                                        }
                                    }
                                    // Going by its log, state 2 is the connected state. The
                                    // scanner is stopped, and onFinish then does nothing because
                                    // it requires a state other than 2.
                                    if (BleManager.connectionState == 2) {
                                        OtaSollavelActivity.Log.i(TAG, "Device has connected.");
                                        // stop scanner
                                        if (OtaSollavelActivity.scanner.getScanningState()) {
                                            OtaSollavelActivity.Log.i(TAG, "Stop scanner");
                                            OtaSollavelActivity.scanner.stop();
                                        }
                                    }
                                    if (!findDevice) {
                                        OtaSollavelActivity.Log.i(TAG, "Device has not found.");
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    // The failure path runs only if the fragment is alive and the
                                    // device is not in state 2 when the 30 s window ends.
                                    if (!onDestroyed && BleManager.connectionState != 2) {
                                        startCountDownFlag = false;
                                        int temp = 0;
                                        if (OTAmode == 1) {
                                            temp = OneBinUpdateDone;
                                            OtaSollavelActivity.Log.i(TAG, "reset bluetooth, and UpdateDone: " + OneBinUpdateDone);
                                        }else if (OTAmode == 2) {
                                            temp = UpdateDone;
                                            OtaSollavelActivity.Log.i(TAG, "reset bluetooth, and UpdateDone: " + UpdateDone);
                                        }else if (OTAmode == 3) {
                                            temp = ThreeByteUpdateDone;
                                        }
                                        // Both branches show the same dialog, or the same
                                        // notification while paused. temp only changes which
                                        // counter gets logged. OTAmode 3 logs nothing.
                                        if (temp == 1) {
                                            // While updating is paused, a notification is posted
                                            // instead of a dialog.
                                            if (!pauseUpdating) {
                                                ErrorDialog errorDialog_ListBin = ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                                    @Override
                                                    public void onDismiss() {
                                                        getActivity().onBackPressed();
                                                    }
                                                }, R.string.reconnection_fail_notification, true);

                                                errorDialog_ListBin.show(getActivity().getFragmentManager(), ErrorDialog.TAG);

                                            } else {
                                                builder.setContentTitle("Update")
                                                        .setContentText(getResources().getText(R.string.reconnection_fail_notification))
                                                        .setContentIntent(contentIntent);
                                                Notification notification;

                                                notification = builder.build();

                                                // Assigning the field replaces any flags the builder
                                                // set. Reusing id 1 replaces an earlier notification
                                                // instead of adding another one.
                                                notification.flags = Notification.FLAG_AUTO_CANCEL;
                                                manager.notify(1, notification);

                                                /* notification remove */
                                                reconnFailedNotifyTriggerPhase = 2;
                                            }
                                            // Cleared so that the next time the adapter comes back
                                            // on, the guard above lets a new reconnect timer
                                            // start.
                                            secondScanAndReconnect = null;
                                        } else {
                                            if (!pauseUpdating) {
                                                ErrorDialog errorDialog_ListBin = ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                                    @Override
                                                    public void onDismiss() {
                                                        getActivity().onBackPressed();
                                                    }
                                                }, R.string.reconnection_fail_notification, true);

                                                errorDialog_ListBin.show(getActivity().getFragmentManager(), ErrorDialog.TAG);

                                            } else {
                                                builder.setContentTitle("Update")
                                                        .setContentText(getResources().getText(R.string.reconnection_fail_notification))
                                                        .setContentIntent(contentIntent);
                                                Notification notification;

                                                notification = builder.build();

                                                notification.flags = Notification.FLAG_AUTO_CANCEL;
                                                manager.notify(1, notification);

                                                /* notification remove */
                                                reconnFailedNotifyTriggerPhase = 2;
                                            }
                                            secondScanAndReconnect = null;
                                        }
                                        // stop scanner
                                        if (OtaSollavelActivity.scanner.getScanningState()) {
                                            OtaSollavelActivity.Log.i(TAG, "Stop scanner");
                                            OtaSollavelActivity.scanner.stop();
                                        }
                                    }
                                }
                            };
                            secondScanAndReconnect.start();

                        }
                    }
                }
                hBleSwitchChecker.postDelayed(this, 1000); // 1s
            }
        };

        // These flags gate autoUpdateThread and must start false. screenSettingComplete is what
        // releases the wait before autoUpdate().
        serviceCheckComplete = false;
        chooseFileButtonClicked = false;

        screenSettingComplete = false; // entry point for auto update
        pauseUpdating = false;
        ServConnFlag = false;

        /* count down timer */

        countDown = new Thread(new Runnable() {
            @Override
            public void run() {
                // countDown reposts itself every 1 s, so each counter here counts seconds.
                if (startCountDownFlag) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String wordings = "Trying to connect to device ...(" + String.valueOf(disconnectedCountDownTimer) + "s)" + "\n";
                            tvStatusBar.setText(wordings);
                        }
                    });
                    disconnectedCountDownTimer++;
                }
                if (progressCdFlag) {
                    // getActivity() is checked here, but it is not checked in the
                    // startCountDownFlag block above.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cdProgress.setText(String.valueOf(progressCdCounter));
                            }
                        });
                        progressCdCounter++;
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "getActivity() is null.");
                    }
                }

                /* superuser */
                OtaSollavelActivity.Log.i(TAG, "[before] speedModeCheckingCounter: " + speedModeCheckingCounter);
                if (speedModeCheckingStart) {
                    // The counter is tested before it is incremented, so the check fires when it
                    // reaches 7, on the 8th second after speedModeCheckingStart is set. The
                    // counter is then reset to 0 and incremented to 1, and it only fires again if
                    // speedModeCheckingStart is set true again.
                    if (speedModeCheckingCounter > 6) {

                        /* disconnect and change setting */

                        speedModeCheckingStart = false;
                        speedModeCheckingCounter = 0;
                        OtaSollavelActivity.Log.i(TAG, "[4]speedModeCheckingStart = " + speedModeCheckingStart);

                        // A missing preference counts as mode 1, so the change dialog is shown.
                        int CHECK_SPEED_MODE = OtaSollavelActivity.sharedPref.getInt(getString(R.string.speed_mode), 1);

                        OtaSollavelActivity.Log.i(TAG, "CHECK_SPEED_MODE: " + CHECK_SPEED_MODE);

                        if (CHECK_SPEED_MODE == 1) {
                            ErrorDialog errorDialog = ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                @Override
                                public void onDismiss() {
                                    // Disconnecting and saving speed mode 0 happen only when the
                                    // dialog is dismissed. SPEED_MODE is updated together with the
                                    // stored value.
                                    bleService.getBleManager().disconnect();
                                    OtaSollavelActivity.editor.putInt(getString(R.string.speed_mode), 0);
                                    OtaSollavelActivity.editor.commit();
                                    SPEED_MODE = 0;
                                    VersionHelper.refreshActionBarMenu(getActivity());
                                }
                            }, R.string.dialog_speed_mode_change, false);

                            errorDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        }
                    }
                    speedModeCheckingCounter++;
                } else {
                    speedModeCheckingCounter = 0;
                }
                OtaSollavelActivity.Log.i(TAG, "[after] speedModeCheckingCounter: " + speedModeCheckingCounter);
                // Reschedules itself. Nothing in this runnable stops the loop.
                timerTaskHandler.postDelayed(countDown, 1000);
            }
        });

        timerTaskHandler = new Handler();
        end_ota = false;

        mUpdateReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Reacts only to this exact action string. Any other broadcast sent to this
                // receiver is ignored.
                if (action.equals("smartwristband.ACTION_NOTIFY_UPdateOTAEND")) {
                    end_ota = true;
                    // progressDialog is static and must already be created before this broadcast
                    // arrives.
                    progressDialog.dismiss();
                    getActivity().finish();
                }
            }
        };
    }
}
