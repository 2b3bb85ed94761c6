package com.lanratra.ibraceletplus.smartwristband;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollavel.Ble.BleActionsReceiver;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.Dialog.EnableUpdateDialog;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 */

public class OtaSollavelStartUpdate
        extends Fragment
        implements BleServiceListener, ServiceConnection, EnableUpdateDialog.onClickListener {

    public static TextView tvStatusBar;
    public static procedureStatus proStatus;
    public static int UpdateDone = 0;
    public static int OneBinUpdateDone = 0;
    public static int ThreeByteUpdateDone = 0;
    public static boolean hasErrorStatus = false;
    public static boolean indicateEnabled = false;
    public static boolean RecoverGatt = false;
    public static int OTAmode = 0;
    private static String checkDeviceAddress = "";
    private static int transmittingStatus = -1;

    private final static String TAG = OtaSollavelStartUpdate.class
            .getSimpleName();
    private static final byte[] STATUS_0 = {1, 0};
    private Button btnChooseFile;
    private Button btnChooseFile2;
    private boolean file1HasBeenSelected;
    private boolean file2HasBeenSelected;
    private boolean SentZNZZOnFLOW2;
    private File file;
    private File file2;
    private byte[] filedata;
    private byte[] filedata2;
    private int FILE_CHECK_RESULT;
    private byte[] OTAstatus;
    private boolean onDestroyed;
    private boolean isFirstConnect;
    private boolean serviceDiscoverCountDownFlag;
    private boolean startUpdatingFlag;
    private boolean pFSsetted;
    private boolean closeGattConnectionFlag;
    private boolean bleSwitchStatus;
    private boolean UpdatingAbortFlag;
    private int timerCounter;
    private PendingIntent contentIntent;
    private Intent notificationIntent;
    private NotificationCompat.Builder builder;
    private NotificationManager manager;
    private Bitmap largeIcon;
    private Map<Integer, String> procedureFlow;
    private List<String> procedureFlowString;
    private int procedureFlowStartNum;
    private boolean CHKPT1_F1_FISRT_CONNECTED;
    private boolean CHKPT2_F1_FIRST_DISCONNECT;
    private boolean CHKPT3_F1_SECOND_CONNECTED;
    private boolean CHKPT4_F1_START_BUTTON;
    private boolean CHKPT5_F1_CUSTOMER_OK;
    private boolean CHKPT6_F1_PRODUCT_OK;
    private boolean CHKPT7_F1_FIRMWARE_OK;
    private boolean CHKPT8_F1_LETS_START;
    private boolean CHKPT9_F1_END_BIN;
    private boolean CHKPT10_F1_SECOND_DISCONNECT;
    private boolean CHKPT11_F1_THIRD_CONNECTED;
    private boolean CHKPT1_F2_FISRT_CONNECTED;
    private boolean CHKPT2_F2_FIRST_DISCONNECT;
    private boolean CHKPT3_F2_SECOND_CONNECTED;
    private boolean CHKPT4_F2_START_BUTTON;
    private boolean CHKPT5_F2_CUSTOMER_OK;
    private boolean CHKPT6_F2_PRODUCT_OK;
    private boolean CHKPT7_F2_FIRMWARE_OK;
    private boolean CHKPT8_F2_LETS_START;
    private boolean CHKPT9_F2_LIB_END_BIN;
    private boolean CHKPT10_F2_SECOND_DISCONNECT;
    private boolean CHKPT11_F2_THIRD_CONNECTED;
    private boolean CHKPT12_F2_APP_END_BIN;
    private boolean CHKPT13_F2_THIRD_DISCONNECT;
    private boolean CHKPT14_F2_FOURTH_CONNECTED;
    private boolean pauseUpdating;
    private ImageView imgConnect;
    private ProgressBar pgbProgress;
    private BroadcastReceiver bleActionsReceiver;

    public CountDownTimer firstScanAndReconnect;
    public CountDownTimer secondScanAndReconnect;

    public static String getTheDeviceAddrWhichHadConnected() {
        return checkDeviceAddress;
    }

    /**
     * Restores the chooser button from a per-mode config file whose first line holds the path of
     * the last chosen binary, e.g. with OTAmode 2 the names are FLOW2_fc1.config and
     * FLOW2_fc2.config in the app's external files dir. fileNo 1 is the single bin (modes 1 and 3)
     * or Lib.bin (mode 2); fileNo 2 is App.bin. Any other fileNo does nothing.
     */
    private void initialChooseFileBtnText(final int fileNo) {
        // Initial view setting
        File baseFile = getActivity().getBaseContext().getExternalFilesDir(null);
        // getExternalFilesDir can return null when external storage is unavailable; that NPE is
        // not inside the try below.
        String file1Address = baseFile.getPath() + "/FLOW" + String.valueOf(OTAmode) + "_fc1.config";
        String file2Address = baseFile.getPath() + "/FLOW" + String.valueOf(OTAmode) + "_fc2.config";
        File configFile1 = new File(file1Address);
        File configFile2 = new File(file2Address);
        switch (fileNo) {
            case 1:
                try {
                    if (configFile1.exists()) {
                        BufferedReader br =
                                new BufferedReader(new InputStreamReader(new FileInputStream(file1Address)));
                        // readLine returns null on an empty config file, and new File(null) then
                        // throws, which the catch swallows.
                        String fileName = br.readLine();
                        OtaSollavelActivity.Log.i(TAG, "f1 exists: " + fileName);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Mode 1 and 3 use btnChooseFile for file 1; mode 2 uses
                                // btnChooseFile2 for Lib.bin and btnChooseFile for App.bin.
                                if (OTAmode == 1 || OTAmode == 3) {
                                    btnChooseFile.setText("File Name:" + fileName);
                                } else if (OTAmode == 2) {
                                    btnChooseFile2.setText("File Name:" + fileName);
                                }
                            }
                        });

                        // Byte[] to String testing
                        file = new File(fileName);
                        filedata = read(file);
                        if (filedata != null && filedata.length > 0) {
                            // Timing only measures the hex-string build for the log; it has no
                            // effect on the update.
                            long t1 = System.currentTimeMillis();
                            final StringBuilder sb = new StringBuilder(filedata.length);
                            for (byte b : filedata)
                                sb.append(String.format("%02X ", b));
                            long t2 = System.currentTimeMillis();
                            long t = t2 - t1;
                            double time = t;
                            OtaSollavelActivity.Log.i(TAG, "Cost: " + time / 1000 + "s");
                            // substring(0, 59) needs at least 20 bytes of data (3 characters per
                            // byte, e.g. 20 bytes give 60 characters), so a shorter file throws
                            // here and the catch below skips checkFile and the UI update.
                            OtaSollavelActivity.Log.i(TAG, "Data(Size and first 16 bits): " + filedata.length + " " + sb.toString().substring(0, 59));
                        }
                        // The reader is closed only on the success path; if read() or the hex dump
                        // throws, br stays open.
                        br.close();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (OTAmode == 1 || OTAmode == 3) {
                                    // checkFile sets FILE_CHECK_RESULT, which is read right after,
                                    // so the two must stay on the same thread and in this order.
                                    checkFile(file, filedata);
                                    // Any nonzero result disables the start button and marks the
                                    // chooser red; only 0 counts as a valid file.
                                    if (FILE_CHECK_RESULT != 0) {
                                        startButtonSetEnable(false);
                                        btnChooseFile.setBackgroundColor(Color.RED);
                                    } else {
                                        btnChooseFile.setBackgroundResource(R.drawable.border);
                                    }
                                } else if (OTAmode == 2) {
                                    checkFile(file, filedata);
                                    if (FILE_CHECK_RESULT != 0) {
                                        startButtonSetEnable(false);
                                        btnChooseFile2.setBackgroundColor(Color.RED);
                                    } else {
                                        btnChooseFile2.setBackgroundResource(R.drawable.border);
                                    }
                                }
                            }
                        });

                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Initial view setting
                                if (OTAmode == 1 || OTAmode == 3) {
                                    btnChooseFile.setText("Select a file / File Name:");
                                } else if (OTAmode == 2) {
                                    btnChooseFile2.setText("Select a Lib.bin / File Name:");
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    if (configFile2.exists()) {
                        BufferedReader br2 =
                                new BufferedReader(new InputStreamReader(new FileInputStream(file2Address)));
                        String fileName = br2.readLine();
                        OtaSollavelActivity.Log.i(TAG, "f2 exists: " + fileName);

                        // Unlike case 1, this runs on the calling thread rather than through
                        // runOnUiThread, so it is only safe when initialChooseFileBtnText(2) is
                        // called from the UI thread.
                        btnChooseFile.setText("File Name:" + fileName);
                        // Byte[] to String testing
                        file2 = new File(fileName);
                        filedata2 = read(file2);
                        if (filedata2 != null && filedata2.length > 0) {
                            final StringBuilder sb = new StringBuilder(filedata2.length);
                            for (byte b : filedata2)
                                sb.append(String.format("%02X ", b));
                            // substring(0, 47) needs at least 16 bytes (16 bytes give 48
                            // characters); a shorter App.bin throws and leaves the button without
                            // its check colour.
                            OtaSollavelActivity.Log.i(TAG, "Data(Size and first 16 bits): " + filedata2.length + " " + sb.toString().substring(0, 47));
                        }
                        br2.close();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkFile(file2, filedata2);
                                if (FILE_CHECK_RESULT != 0) {
                                    startButtonSetEnable(false);
                                    btnChooseFile.setBackgroundColor(Color.RED);
                                } else {
                                    btnChooseFile.setBackgroundResource(R.drawable.border);
                                }
                            }
                        });

                    } else {
                        // Also runs on the calling thread, with the same UI-thread requirement as
                        // above.
                        btnChooseFile.setText("Select a App.bin / File Name:");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Resets all update state, including the statics shared with other classes, before a new
     * session. OTAmode is set back to 0, so it must be assigned again before
     * initialChooseFileBtnText runs or neither button branch applies.
     */
    private void initialVariables() {
        UpdateDone = 0;
        OneBinUpdateDone = 0;
        ThreeByteUpdateDone = 0;
        // Both status arrays point at the shared STATUS_0 array, so writing into OTAstatus in
        // place would change STATUS_0 for every later reset.
        OTAstatus = STATUS_0;
        OTAmode = 0;
        hasErrorStatus = false;
        FILE_CHECK_RESULT = 0;
        file1HasBeenSelected = false;
        file2HasBeenSelected = false;
        SentZNZZOnFLOW2 = false;
        onDestroyed = false;
        isFirstConnect = true;
        serviceDiscoverCountDownFlag = false;
        startUpdatingFlag = false;
        closeGattConnectionFlag = false;
        transmittingStatus = -1;
        // Cleared so getTheDeviceAddrWhichHadConnected returns "" until a device connects in this
        // session.
        checkDeviceAddress = "";
        OtaSollavelActivity.Log.i(TAG, "set indicateEnabled: false");
        indicateEnabled = false;
        timerCounter = 0;
        bleSwitchStatus = true;
        RecoverGatt = false;
        UpdatingAbortFlag = false;
        pFSsetted = false;
        pauseUpdating = false;
        firstScanAndReconnect = null;
        secondScanAndReconnect = null;
    }

    private void printFlow1ProcedureResult() {
        // Keys in procedureFlow start at 1 (see procedureFlowStartNum), so entry i is read with
        // key i + 1.
        for (int i = 0; i < procedureFlow.size(); i++) {
            OtaSollavelActivity.Log.i(TAG, "[" + String.valueOf(i + 1) + "] " + procedureFlow.get(i + 1));
        }
    }

    private void initialFlow1CheckPoints() {
        CHKPT1_F1_FISRT_CONNECTED = false;
        CHKPT2_F1_FIRST_DISCONNECT = false;
        CHKPT3_F1_SECOND_CONNECTED = false;
        CHKPT4_F1_START_BUTTON = false;
        CHKPT5_F1_CUSTOMER_OK = false;
        CHKPT6_F1_PRODUCT_OK = false;
        CHKPT7_F1_FIRMWARE_OK = false;
        CHKPT8_F1_LETS_START = false;
        CHKPT9_F1_END_BIN = false;
        CHKPT10_F1_SECOND_DISCONNECT = false;
        CHKPT11_F1_THIRD_CONNECTED = false;
        // Restarting at 1 after clear() keeps the keys contiguous from 1, which the print loops
        // rely on.
        procedureFlowStartNum = 1;
        procedureFlow.clear();

    }

    private void printFlow2ProcedureResult() {
        for (int i = 0; i < procedureFlow.size(); i++) {
            OtaSollavelActivity.Log.i(TAG, "[" + String.valueOf(i + 1) + "] " + procedureFlow.get(i + 1));
        }
    }

    private void initialFlow2CheckPoints() {
        CHKPT1_F2_FISRT_CONNECTED = false;
        CHKPT2_F2_FIRST_DISCONNECT = false;
        CHKPT3_F2_SECOND_CONNECTED = false;
        CHKPT4_F2_START_BUTTON = false;
        CHKPT5_F2_CUSTOMER_OK = false;
        CHKPT6_F2_PRODUCT_OK = false;
        CHKPT7_F2_FIRMWARE_OK = false;
        CHKPT8_F2_LETS_START = false;
        CHKPT9_F2_LIB_END_BIN = false;
        CHKPT10_F2_SECOND_DISCONNECT = false;
        CHKPT11_F2_THIRD_CONNECTED = false;
        CHKPT12_F2_APP_END_BIN = false;
        CHKPT13_F2_THIRD_DISCONNECT = false;
        CHKPT14_F2_FOURTH_CONNECTED = false;
        procedureFlowStartNum = 1;
        procedureFlow.clear();

    }

    /**
     * Records checkpoints in the order they are reached; the key is the step number, so a repeated
     * tag is stored again under a new number rather than replacing the old one.
     */
    private void taggingPoints(String tag) {
        procedureFlow.put(procedureFlowStartNum, tag);
        procedureFlowStartNum++;
    }

    public static String getTransmittingStatus() {
        // proStatus is static and has no initial value, so calling this before it is set throws a
        // NullPointerException from the switch.
        switch (proStatus) {
            case ServiceDiscovering:
                return "->Services discovering<-";
            case ServiceFound:
                return "->Service found out, Initializing<-";
            case CusVerChk:
                return "->Costumer version checking<-";
            case ProVerChk:
                return "->Product version checking<-";
            case FirmVerChk:
                return "->Firmware version checking<-";
            case OTALoop:
                return "->OTA loop support checking<-";
            case HighSpdStructure:
                return "->High speed structure checking<-";
            case PrepareStart:
                return "->Prepare to starting<-";
            case DataTransferring:
                return "->binary data transferring<-";
            case ProcedureFin:
                return "->End of the bin file<-";
            case ProcedureEnd:
                return "->Finish update<-";
            // Any state without a label, including later additions to procedureStatus, shows as an
            // empty string.
            default:
                return "";
        }

    }

    private void initialProcedureTagFlow1() {
        // The list starts at CHKPT2 because the first connection is tagged separately. The order
        // matches the expected flow 1 sequence.
        procedureFlowString.add("CHKPT2_FIRST_DISCONNECT");
        procedureFlowString.add("CHKPT3_SECOND_CONNECTED");
        procedureFlowString.add("CHKPT4_START_BUTTON");
        procedureFlowString.add("CHKPT5_CUSTOMER_OK");
        procedureFlowString.add("CHKPT6_PRODUCT_OK");
        procedureFlowString.add("CHKPT7_FIRMWARE_OK");
        procedureFlowString.add("CHKPT8_LETS_START");
        procedureFlowString.add("CHKPT9_END_BIN");
        procedureFlowString.add("CHKPT10_SECOND_DISCONNECT");
        procedureFlowString.add("CHKPT11_THIRD_CONNECTED");
    }

    /**
     * Flow 2 repeats flow 1 up to CHKPT8 and then sends two bins (Lib, then App), each followed by
     * a disconnect and reconnect.
     */
    private void initialProcedureTagFlow2() {
        procedureFlowString.add("CHKPT2_FIRST_DISCONNECT");
        procedureFlowString.add("CHKPT3_SECOND_CONNECTED");
        procedureFlowString.add("CHKPT4_START_BUTTON");
        procedureFlowString.add("CHKPT5_CUSTOMER_OK");
        procedureFlowString.add("CHKPT6_PRODUCT_OK");
        procedureFlowString.add("CHKPT7_FIRMWARE_OK");
        procedureFlowString.add("CHKPT8_LETS_START");
        procedureFlowString.add("CHKPT9_LIB_END_BIN");
        procedureFlowString.add("CHKPT10_SECOND_DISCONNECT");
        procedureFlowString.add("CHKPT11_THIRD_CONNECTED");
        procedureFlowString.add("CHKPT12_APP_END_BIN");
        procedureFlowString.add("CHKPT13_THIRD_DISCONNECT");
        procedureFlowString.add("CHKPT14_FOURTH_CONNECTED");
    }

    private void detectedWrongProcedure(final String errorCode) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Appends to the existing status text rather than replacing it, so earlier status
                // lines stay visible.
                tvStatusBar.setText(tvStatusBar.getText() + "\nWrong procedure!! error code: [" + errorCode + "]");
            }
        });
    }

    /**
     * Runs the view reset on the UI thread, then registers the receiver and binds BleService with
     * this fragment as the ServiceConnection. Calling it twice without unregistering and unbinding
     * leaves duplicate registrations.
     */
    private void recoverScreen() {
        showOTAuUID();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imgConnect.setImageResource(R.drawable.connect_cross);
                pgbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));
                tvStatusBar.setText(R.string.disconnected);
            }
        });
        getActivity().registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());
        Intent bindIntent = new Intent(getActivity(), BleService.class);
        getActivity().bindService(bindIntent, this, Context.BIND_AUTO_CREATE);
    }

    private void initialNotification() {
        manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo64);
        notificationIntent = new Intent(getActivity(), OtaSollavelActivity.class);
        // NEW_TASK together with CLEAR_TOP brings an existing activity instance to the front
        // instead of stacking a new one when the notification is tapped.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The value is passed as a long, so the receiver must read it with getLongExtra.
        notificationIntent.putExtra("MainPageDelay", 2L);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any earlier PendingIntent and replaces
        // its extras.
        contentIntent = PendingIntent.getActivity(getActivity(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder = new NotificationCompat.Builder(getActivity().getBaseContext());
        builder.setSmallIcon(R.drawable.logo32)
                .setWhen(System.currentTimeMillis());
    }

}
