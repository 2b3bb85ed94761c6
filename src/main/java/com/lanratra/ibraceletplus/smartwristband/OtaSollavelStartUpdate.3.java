package com.lanratra.ibraceletplus.smartwristband;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavel.Ble.BleActionsReceiver;
import com.sollavel.Ble.BleManager;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.Dialog.EnableUpdateDialog;
import com.sollavel.Dialog.ErrorDialog;
import com.sollavel.FileChooser.FileChooser;
import com.sollavel.Utils;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// Fragment that drives the firmware update screen of the wristband app.
public class OtaSollavelStartUpdate extends Fragment implements BleServiceListener, ServiceConnection, EnableUpdateDialog.onClickListener {

    // Log
    private static final String TAG = OtaSollavelStartUpdate.class.getSimpleName();

    /**
     * Service and command characteristic used for every update command; both must be present on
     * the device for the abort alert and the command writes to reach it.
     */
    private final static UUID UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb"),
            UUID_OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");

    // Ble service objects
    private BleService bleService;
    private String deviceName;

    // Variables
    private String deviceAddress;

    public static TextView tvStatusBar;
    private File file, file2;

    private byte[] filedata, filedata2;
    private TextView cdProgress, tvWrite, tvResp, tvService, tvError, tvPercent;

    private Button btnCancel, btnChooseFile, btnChooseFile2, btnStartUpdate;
    private ImageView imgConnect;

    private BluetoothGattCharacteristic cmdChar;
    private ProgressBar pgbLoading;
    private static ProgressDialog progressDialog;

    private boolean progressCdFlag, isServiceDiscover, startUpdatingFlag, closeGattConnectionFlag, enteredSetting, saveLastFirmVerChkResult;
    private int FILE_CHECK_RESULT, reconnFailedNotifyTriggerPhase;

    private List<String> procedureFlowString;

    private ProgressBar pgbProgress;

    public static int UpdateDone = 0;
    public static int OneBinUpdateDone = 0;
    public static boolean fileChoosing = false;
    public static int OTAmode = 0;
    private static String checkDeviceAddress = "";
    private ErrorDialog procedureEndDialog;

    private BroadcastReceiver bleActionsReceiver;
    private final BroadcastReceiver mUpdateReceiver;

    FileWriter flw;
    Handler sendAllData;

    Handler hBleSwitchChecker;
    Runnable rBleSwitchChecker;

    // Timer Task for CountDown Timer on UI.
    private Handler timerTaskHandler;
    Thread countDown;
    private boolean pauseUpdating;

    private int SPEED_MODE;
    private NotificationManager manager;

    // Recover
    private boolean chooseFileButtonClicked;

    // wake lock
    private PowerManager.WakeLock wl;

    /**
     * Sends the abort alert on the command characteristic. If the device has not exposed the
     * update service, for example because discovery has not finished, nothing is sent and nothing
     * is reported.
     */
    private void vSendAbortAlert() {
        final BluetoothGattService ota_service = bleService.getBleManager().getSupportedGattService(UUID_OTA);
        if (ota_service == null) return;
        final BluetoothGattCharacteristic respChar = ota_service.getCharacteristic(UUID_OTA_CMD);
        // Write without response, so the alert goes out even if the link is about to close and no
        // acknowledgement is waited for.
        respChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        respChar.setValue(Utils.Request_Abort_Alert());
        bleService.getBleManager().writeCharacteristic(respChar);
    }

    /**
     * Name and address travel in the arguments bundle so they survive the fragment being
     * recreated; onCreate reads them back under the same keys.
     */
    public static OtaSollavelStartUpdate newInstance(String name, String address) {
        OtaSollavelStartUpdate fragment = new OtaSollavelStartUpdate();
        Bundle args = new Bundle();
        args.putString("DEVICE_NAME", name);
        args.putString("DEVICE_ADDRESS", address);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OtaSollavelActivity.Log.i(TAG, "[[[[onCreate()]]]]");
        super.onCreate(savedInstanceState);

        // Posts from this handler run on the main thread, so they may touch views.
        sendAllData = new Handler(getActivity().getBaseContext().getMainLooper());

        setHasOptionsMenu(true);

        try {
            flw = new FileWriter("sdcard/counter.txt");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (getArguments() != null) {
            deviceName = getArguments().getString("DEVICE_NAME");
            // The address is also kept in a static field, so it outlives this instance and is
            // shared by every instance of the fragment.
            deviceAddress = checkDeviceAddress = getArguments().getString("DEVICE_ADDRESS");
        }

        OtaSollavelActivity.Log.i(TAG, "Device name: " + deviceName);
        OtaSollavelActivity.Log.i(TAG, "Device address: " + deviceAddress);

        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);

        // A screen-dim wake lock is taken here, so the screen stays on for the whole update screen
        // rather than only while data is being sent.
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);

        wl.acquire();

        OtaSollavelActivity.intoUpdate = true;
        // The Bluetooth switch check first runs one second after creation.
        hBleSwitchChecker.postDelayed(rBleSwitchChecker, 1000);

        // Speed mode falls back to 1 when no value has been stored.
        SPEED_MODE = OtaSollavelActivity.sharedPref.getInt(getString(R.string.speed_mode), 1);

        // countdown timer on UI
        timerTaskHandler.post(countDown);

        // Scanning is stopped before the update starts so it does not compete with the connection
        // used for the transfer.
        if (OtaSollavelActivity.scanner.getScanningState()) {
            OtaSollavelActivity.Log.i(TAG, "Stop scanner");
            OtaSollavelActivity.scanner.stop();
        }

        initialVariables();

        initialNotification();

        // The first checkpoint of the procedure flow is recorded only after initialVariables and
        // initialNotification have run.
        procedureFlowString.add("CHKPT1_FISRT_CONNECTED");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.ota_fragment_update, container, false);

        imgConnect = (ImageView) rootView.findViewById(R.id.connect);
        btnChooseFile = (Button) rootView.findViewById(R.id.choosefile);
        btnChooseFile2 = (Button) rootView.findViewById(R.id.choosefile2);
        btnStartUpdate = (Button) rootView.findViewById(R.id.startupdate);
        tvError = (TextView) rootView.findViewById(R.id.error);
        tvService = (TextView) rootView.findViewById(R.id.serviceid);
        tvResp = (TextView) rootView.findViewById(R.id.respcharid);
        tvWrite = (TextView) rootView.findViewById(R.id.writecodeid);
        pgbProgress = (ProgressBar) rootView.findViewById(R.id.progress);
        tvStatusBar = (TextView) rootView.findViewById(R.id.status_bar);
        pgbLoading = (ProgressBar) rootView.findViewById(R.id.progressbar);
        btnCancel = (Button) rootView.findViewById(R.id.cancel);
        tvPercent = (TextView) rootView.findViewById(R.id.percent);

        // Initial countdown timer
        cdProgress = (TextView) rootView.findViewById(R.id.progressbar_cd);

        // The dialog cannot be dismissed by touching outside it or by back, so the update screen
        // stays in front until the code closes it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgress(0);
        progressDialog.setTitle(R.string.upgrade_new_firmware_version);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Any key press only reminds the user that the update is in progress
                Toast.makeText(getActivity(), getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding), Toast.LENGTH_SHORT).show();
                // Returning false leaves the key unconsumed; because the dialog is not cancelable,
                // back still does not close it.
                return false;
            }
        });

        progressDialog.show();


        IntentFilter filter = new IntentFilter();
        // The end-of-update broadcast is registered when the view is created, so it is registered
        // again each time the view is rebuilt.
        filter.addAction("smartwristband.ACTION_NOTIFY_UPdateOTAEND");
        getActivity().registerReceiver(mUpdateReceiver, filter);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        OtaSollavelActivity.Log.i(TAG, "onActivityCreated");

        // A non-zero value means settings were changed earlier, so the previous screen state is
        // restored instead of starting fresh.
        long flow1SettingModified = OtaSollavelActivity.sharedPref.getInt(getString(R.string.setting_modified), 0);

        OtaSollavelActivity.Log.i(TAG, "Setting modified: " + String.valueOf(flow1SettingModified));

        tvPercent.setVisibility(View.INVISIBLE);
        btnCancel.setVisibility(View.INVISIBLE);
        btnChooseFile2.setVisibility(View.INVISIBLE);

        OtaSollavelActivity.Log.i(TAG, "flow1SettingModified: " + flow1SettingModified);
        OtaSollavelActivity.Log.i(TAG, "enteredSetting: " + enteredSetting);

        // Recovery runs only when this is not a return from the settings page; after settings, the
        // UUID check runs instead and the flag is cleared so it runs only once.
        if (flow1SettingModified != 0 && !enteredSetting) {
            recoverScreen();
        } else if (enteredSetting) {
            // Coming back from the settings page: re-check instead of recovering the screen
            new Handler(getActivity().getBaseContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    check3byteUUID();
                }
            });
            enteredSetting = false;
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // In modes 1 and 2 cancelling sends an abort command to the device and stays on
                // this screen. In any other mode it only leaves the screen.
                if ((OTAmode == 1) || (OTAmode == 2)) {
                    cmdChar.setValue(Utils.Update_Procedure_Abort());
                    bleService.getBleManager().writeCharacteristic(cmdChar);
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }

            }
        });

        btnChooseFile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chooseFileButtonClicked = true;

                Intent intent = new Intent(getActivity(), FileChooser.class);
                ArrayList<String> acceptedFormat = new ArrayList<String>();
                acceptedFormat.add(".bin");
                acceptedFormat.add(".BIN");
                intent.putStringArrayListExtra("filterFileExtension", acceptedFormat);
                startActivityForResult(intent, 0); // show user the file list
            }
        });
        // Choosing a file stays disabled until the connection and checks enable it.
        btnChooseFile.setEnabled(false);

        btnStartUpdate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doStartUpdate();
            }
        });
    }

    /**
     * Restarts the update request. The flags and the disabled controls are set before the start
     * command is written, so a quick reply from the device already sees an update in progress and
     * cannot start a second one.
     */
    private void reCheck() {
        startUpdatingFlag = true;
        btnChooseFile.setEnabled(false);
        btnChooseFile2.setEnabled(false);
        btnCancel.setVisibility(View.INVISIBLE);
        closeGattConnectionFlag = true;
        cmdChar.setValue(Utils.Request_Update_Start());
        startButtonSetEnable(false);
        bleService.getBleManager().writeCharacteristic(cmdChar);
        tvStatusBar.setText(R.string.master2slave);
    }

    @Override
    public void onResume() {

        super.onResume();
        OtaSollavelActivity.Log.i(TAG, "[[[[onResume()]]]]");

        OtaSollavelActivity.Log.i(TAG, "fileChoosing: " + String.valueOf(fileChoosing));
        OtaSollavelActivity.Log.i(TAG, "pauseUpdating: " + String.valueOf(pauseUpdating));
        OtaSollavelActivity.Log.i(TAG, "startUpdatingFlag: " + String.valueOf(startUpdatingFlag));
        OtaSollavelActivity.Log.i(TAG, "reconnFailedNotifyTriggerPhase: " + reconnFailedNotifyTriggerPhase);

        // Returning while an update was paused: the outcome is shown only when no file chooser
        // caused the pause. All notifications are cleared first so the dialogs replace them.
        if ((pauseUpdating == true) && (startUpdatingFlag == true) && (fileChoosing == false)) {

            pauseUpdating = false;

            manager.cancelAll();

            // Mode 1 finishes on OneBinUpdateDone and mode 2 on UpdateDone; each flag is reset
            // once its result has been shown, so the result appears only once.
            if ((OTAmode == 1) && (OneBinUpdateDone == 1)) {

                if (BleManager.connectionState == BluetoothProfile.STATE_CONNECTED) {
                    // A non-null tag means the end dialog has been shown; it is dismissed before
                    // the result dialog so the two never stack.
                    if ((procedureEndDialog != null) && (procedureEndDialog.getTag() != null)) {
                        procedureEndDialog.dismiss();
                        procedureEndDialog = null;
                    }
                    // The last firmware version check decides between the success and failure
                    // message; dismissing either one leaves the screen.
                    if (saveLastFirmVerChkResult == true) {
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                getActivity().onBackPressed();
                            }
                        }, R.string.update_successfully, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    } else
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                getActivity().onBackPressed();
                            }
                        }, R.string.update_unsuccessfully, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    OneBinUpdateDone = 0;
                } else if (BleManager.connectionState != BluetoothProfile.STATE_CONNECTED) {
                    // A null tag means the end dialog has not been shown yet. Phase 2 shows its
                    // own reconnection failure dialog instead, so this one is skipped.
                    if (procedureEndDialog != null && procedureEndDialog.getTag() == null) {
                        if (reconnFailedNotifyTriggerPhase != 2)
                            procedureEndDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    }

                    // Phase 1 asks the user to reset Bluetooth, and dismissing that dialog turns
                    // the adapter off. Phase 2 reports a failed reconnection and leaves the
                    // screen. The phase is set back to 0 so each message appears only once.
                    if (reconnFailedNotifyTriggerPhase == 1) {
                        if ((procedureEndDialog != null) && (procedureEndDialog.getTag() != null)) {
                            procedureEndDialog.dismiss();
                            procedureEndDialog = null;
                        }
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                bleService.getBleManager().getAdapter().disable();
                            }
                        }, R.string.reset_bt_notification, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        reconnFailedNotifyTriggerPhase = 0;
                    } else if (reconnFailedNotifyTriggerPhase == 2) {
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                getActivity().onBackPressed();
                            }
                        }, R.string.reconnection_fail_notification, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        reconnFailedNotifyTriggerPhase = 0;
                    }
                }
                // Returning here skips the file checks at the end, which must not run once an
                // update has finished.
                return;
            } else if ((OTAmode == 2) && (UpdateDone == 1)) {

                if (BleManager.connectionState == BluetoothProfile.STATE_CONNECTED) {
                    if ((procedureEndDialog != null) && (procedureEndDialog.getTag() != null)) {
                        procedureEndDialog.dismiss();
                        procedureEndDialog = null;
                    }
                    if (saveLastFirmVerChkResult == true) {
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                getActivity().onBackPressed();
                            }
                        }, R.string.update_successfully, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    } else
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                getActivity().onBackPressed();
                            }
                        }, R.string.update_unsuccessfully, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    UpdateDone = 0;
                } else if (BleManager.connectionState != BluetoothProfile.STATE_CONNECTED) {
                    if (procedureEndDialog != null && procedureEndDialog.getTag() == null) {
                        if (reconnFailedNotifyTriggerPhase != 2)
                            procedureEndDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    }

                    if (reconnFailedNotifyTriggerPhase == 1) {
                        if ((procedureEndDialog != null) && (procedureEndDialog.getTag() != null)) {
                            procedureEndDialog.dismiss();
                            procedureEndDialog = null;
                        }
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                bleService.getBleManager().getAdapter().disable();
                            }
                        }, R.string.reset_bt_notification, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        reconnFailedNotifyTriggerPhase = 0;
                    } else if (reconnFailedNotifyTriggerPhase == 2) {
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                getActivity().onBackPressed();
                            }
                        }, R.string.reconnection_fail_notification, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        reconnFailedNotifyTriggerPhase = 0;
                    }
                }
                return;
            }
            pauseUpdating = false;
        } else if ((pauseUpdating == true) && (startUpdatingFlag == false) && (fileChoosing == false)) {
            // Bluetooth connection lost while the update was paused
            if (BleManager.connectionState != BluetoothProfile.STATE_CONNECTED) {
                if (reconnFailedNotifyTriggerPhase == 1) {
                    if ((procedureEndDialog != null) && (procedureEndDialog.getTag() != null)) {
                        procedureEndDialog.dismiss();
                        procedureEndDialog = null;
                    }
                    ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                        @Override
                        public void onDismiss() {
                            bleService.getBleManager().getAdapter().disable();
                        }
                    }, R.string.reset_bt_notification, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    reconnFailedNotifyTriggerPhase = 0;
                } else if (reconnFailedNotifyTriggerPhase == 2) {
                    ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                        @Override
                        public void onDismiss() {
                            getActivity().onBackPressed();
                        }
                    }, R.string.reconnection_fail_notification, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    reconnFailedNotifyTriggerPhase = 0;
                }
                return;
            } else
                pauseUpdating = false;
        }

        // Both flags are cleared on every path that reaches the file checks, so a later resume is
        // not taken for a paused update.
        fileChoosing = false;
        pauseUpdating = false;


        // Files are checked again only when no update is running, none has finished, and services
        // have been discovered; only then are the loading indicators hidden.
        if (startUpdatingFlag != true && UpdateDone != 1 && isServiceDiscover == true) {
            pgbLoading.setVisibility(View.INVISIBLE);
            cdProgress.setVisibility(View.INVISIBLE);
            progressCdFlag = false;

            if (OTAmode == 3)
                check3byteUUID();

            // Modes 1 and 3 use a single file. Mode 2 checks both files, and a failure disables
            // the start button and marks a choose button red. FILE_CHECK_RESULT is overwritten by
            // each checkFile call, so it is read straight after each one.
            if ((OTAmode == 1) || (OTAmode == 3)) {
                checkFile(file, filedata);
                if (FILE_CHECK_RESULT != 0) {
                    startButtonSetEnable(false);
                    btnChooseFile.setBackgroundColor(Color.RED);
                } else {
                    btnChooseFile.setBackgroundResource(R.drawable.border);
                }
            } else if (OTAmode == 2) {
                // In mode 2 the result for file2 marks btnChooseFile, and the result for file
                // marks btnChooseFile2.
                checkFile(file2, filedata2);
                if (FILE_CHECK_RESULT != 0) {
                    startButtonSetEnable(false);
                    btnChooseFile.setBackgroundColor(Color.RED);
                } else {
                    btnChooseFile.setBackgroundResource(R.drawable.border);
                }
                checkFile(file, filedata);
                if (FILE_CHECK_RESULT != 0) {
                    startButtonSetEnable(false);
                    btnChooseFile2.setBackgroundColor(Color.RED);
                } else {
                    btnChooseFile2.setBackgroundResource(R.drawable.border);
                }
            }
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        // In dual mode, GATT cannot be bound until HID pairing has finished
        if ((OtaSollavelActivity.CONNECTION_MODE == 2) && (OtaSollavelActivity.pairedHIDModeConnected == false))
            return;

        OtaSollavelActivity.Log.i(TAG, "[[[[onStart()]]]]");
        OtaSollavelActivity.Log.i(TAG, "OtaSollavelActivity.enterOnce: " + OtaSollavelActivity.enterOnce);

        // Register for BLE action broadcasts
        getActivity().registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());

        // Bind to ble service
        Intent intent = new Intent(getActivity(), BleService.class);
        // This fragment is the ServiceConnection, so its own connect and disconnect callbacks
        // receive the bound service.
        getActivity().bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
