/*
 * Drives a Bluetooth LE firmware update from an Android fragment. It binds to BleService, connects
 * to the address passed in its arguments and discovers services. It then runs a chain of
 * descriptor checks (checkOTAdata, checkOTAstatus, checkOTAcmd and checkErrorStatus, or
 * check3byteUUID) that sets OTAmode to 1, 2 or 3. Once the checks finish, autoUpdate or
 * doStartUpdate writes the first request, and every reply arrives in onDataAvailable, which
 * advances the step held in proStatus and streams the file parsed by checkFile in 16-byte packets.
 * Disconnects, Bluetooth being switched off and reconnection are handled by onDisconnected, the
 * once-per-second rBleSwitchChecker and 30-second scan-and-reconnect timers; results appear as
 * dialogs or, while paused, as notifications that onResume turns back into dialogs. Much of the
 * state is public static (done flags, proStatus, the write lock, tvStatusBar), so onCreate resets
 * it through initialVariables and onDestroy clears the done flags again.
 */
package com.lanratra.ibraceletplus.smartwristband;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.Dialog.EnableUpdateDialog;
import com.sollavel.Dialog.ErrorDialog;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import android.app.Notification;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Message;
import com.sollavel.Ble.BleActionsReceiver;
import com.sollavel.Ble.BleManager;
import com.sollavel.Utils;
import java.util.ArrayList;
import java.util.HashMap;
import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import com.sollavel.FileChooser.FileChooser;
import android.bluetooth.BluetoothGatt;
import android.view.Menu;
import android.view.MenuInflater;
import com.sollavel.Log.BleLogMonitor;
import java.util.Arrays;
import android.bluetooth.BluetoothGattDescriptor;
import com.sollavel.CCallBack;
import com.sollavel.CallBack;
import com.sollavel.Dialog.ChooseOTAModeDialog;
import com.sollavel.FileChooser.FileChooser2;
import android.os.Looper;
import com.sollavel.Uuid;
import com.sollavel.UuidManager;
import android.media.MediaScannerConnection;
import android.os.Environment;
import java.io.FileOutputStream;
import android.content.ComponentName;
import android.os.IBinder;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import android.graphics.BitmapFactory;
import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Besides being a Fragment, it receives the BLE callbacks (onConnected, onDisconnected,
 * onServiceDiscovered, onDataAvailable) once onServiceConnected calls
 * bleService.setServiceListener(this). It also receives the binding callbacks for the bindService
 * calls in onStart, onDisconnected and recoverScreen, and the choice from EnableUpdateDialog,
 * whose onEnableUpdate writes the same update-start request as reCheck.
 */
public class OtaSollavelStartUpdate extends Fragment implements
        BleServiceListener, ServiceConnection,
        EnableUpdateDialog.onClickListener {

    private final static String TAG = OtaSollavelStartUpdate.class
            .getSimpleName();

    /**
     * service
     */
    private static final UUID UUID_OTA = UUID
            .fromString("0000feba-0000-1000-8000-00805f9b34fb");
    /**
     * Data characteristic of the OTA service. Firmware packets built by Utils.Data_Request are
     * written to it, and its notifications reach the UUID_OTA_DATA branch of onDataAvailable,
     * where each one releases the next packet or batch. checkOTAdata also requires its
     * user-description descriptor to equal OTA_DATA before the rest of the OTA check chain runs.
     */
    private static final UUID UUID_OTA_DATA = UUID
            .fromString("0000fa10-0000-1000-8000-00805f9b34fb");
    /**
     * Command characteristic. Version requests, the loop and high-speed requests, and the
     * procedure start, finish, end and abort requests are all written here. Its indications carry
     * the replies that onDataAvailable matches by their first four bytes, and checkOTAcmd enables
     * those indications before the service check is reported complete.
     */
    private static final UUID UUID_OTA_CMD = UUID
            .fromString("0000fa11-0000-1000-8000-00805f9b34fb");
    /**
     * Optional status characteristic. When it exists and its descriptor equals OTA_STATUS,
     * checkOTAstatus reads its two-byte value into OTAstatus and switches to OTAmode 2; without it
     * the device is handled as OTAmode 1.
     */
    private static final UUID UUID_OTA_STATUS = UUID
            .fromString("0000fa12-0000-1000-8000-00805f9b34fb");
    /**
     * Optional error-status characteristic. Its presence sends checkOTAcmd on to checkErrorStatus,
     * which sets hasErrorStatus and enables notifications. hasErrorStatus later decides whether a
     * notification-disable request comes before the procedure start and whether a background
     * thread streams the remaining packets.
     */
    private static final UUID UUID_DATA_ERROR_STATUS = UUID
            .fromString("0000fa13-0000-1000-8000-00805f9b34fb");

    /**
     * characteristic
     */
    private static UUID CHARACTERISTIC_USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");

    /**
     * 3 byte update service
     * */

    private static final UUID UUID_3BYTE = UUID
            .fromString("0000ffb0-0000-1000-8000-00805f9b34fb");

    private static final UUID UUID_3BYTE_RESP = UUID
            .fromString("0000ffb1-0000-1000-8000-00805f9b34fb");

    private static final UUID UUID_3BYTE_WRITE = UUID
            .fromString("0000ffb2-0000-1000-8000-00805f9b34fb");

    /**
     * Read only when both the OTA service and the 3-byte service exist. If its value equals
     * USER_APP_OTA the user picks the mode in ChooseOTAModeDialog; any other value goes straight
     * to check3byteUUID.
     */
    private static final UUID UUID_3BYTE_USER_APP_OTA = UUID.fromString("0000ffb3-0000-1000-8000-00805f9b34fb");

    // lock byte sequence response from host and controller
    public static byte[] otaWriteMatchingData_Controller;

    /**
     * Copy of every 16-byte payload sent in the high-speed path, in send order, written at
     * otaDataIndex_Host. checkFile allocates it with the file length, so the index has to stay
     * below that length. At the end of a flow-1 update it is saved to the OTALog directory next to
     * the controller copy.
     */
    private byte[] otaWriteMatchingData_Host;

    /**
     * Expected value of the data characteristic's user-description descriptor. An exact byte match
     * lets checkOTAdata continue to checkOTAstatus; any other value falls back to check3byteUUID.
     */
    private static final byte[] OTA_DATA = new byte[] { 79, 84, 65, 95, 68, 65, 84,
            65 }; // OTA_DATA

    /**
     * Expected descriptor value of the command characteristic, compared in checkOTAcmd. A mismatch
     * falls back to check3byteUUID instead of enabling indications.
     */
    private static final byte[] OTA_CMD = new byte[] { 79, 84, 65, 95, 67, 77, 68 }; // OTA_CMD

    /**
     * Compared with the value read from UUID_3BYTE_USER_APP_OTA in onServiceDiscovered when both
     * update services are present.
     */
    private static final byte[] USER_APP_OTA = new byte[] { 85, 83, 69, 82, 95, 65, 80, 80, 95, 79, 84, 65 }; // USER_APP_OTA

    /**
     * Eight-byte marker that checkFile requires at offset blockSize*8+20 of an OTA file. With two
     * blocks, for example, it must occupy bytes 36 to 43; otherwise the file is rejected with
     * FILE_CHECK_RESULT 2.
     */
    private static final byte[] HEAD_END = new byte[] { 72, 69, 65, 68, 95, 69, 78,
            68 };// HEAD_END

    /**
     * Expected descriptor value of the status characteristic in checkOTAstatus. Any other value
     * leaves the device in OTAmode 1.
     */
    private static final byte[] OTA_STATUS = new byte[] { 79, 84, 65, 95, 83, 84,
            65, 84, 85, 83 };

    /**
     * Values compared with OTAstatus. STATUS_0 is the start value set by initialVariables and
     * sends doStartUpdate to the reCheck path. STATUS_1 gives notifications the " - Lib" title and
     * STATUS_2 the " - App" title, and with STATUS_2 autoUpdate sends file2 instead of file.
     */
    private static final byte[] STATUS_0 = new byte[] { 1, 0 };// STATUS
    private static final byte[] STATUS_1 = new byte[] { 2, 0 };// STATUS
    private static final byte[] STATUS_2 = new byte[] { 2, 1 };// STATUS

    // status codes reported by the device
    private static final byte UNDEFINED_OP_CODE = 2;
    private static final byte UNKNOWN_DATA_FORMAT = 3;
    private static final byte TERMINATE_PROCEDURE_UNSUCCESSFULLY = 3;
    private static final byte NO_VERSION_VALUE_FOUND = 4;
    private static final byte PROCEDURE_NOT_COMPLETE = 5;

    /**
     * Expected descriptor value of the error-status characteristic. Only an exact match sets
     * hasErrorStatus and enables its notifications in checkErrorStatus.
     */
    private static final byte[] DATA_ERROR_STATUS = new byte[] { 68, 65, 84, 65, 95, 69,
            82, 82, 79, 82, 95, 83, 84, 65, 84, 85, 83 };

    /**
     * Set to 1 when the last block of a STATUS_2 transfer is acknowledged. After the reconnect
     * SecAction requests the firmware version, and the Response_Firmware_Version handler turns the
     * flag into a success or failure message and resets it to 0. onDestroy and initialVariables
     * also clear it.
     */
    public static int UpdateDone = 0;
    /**
     * Flow-1 counterpart of UpdateDone, set together with the stored updating_result after the
     * last block. FirAction checks either of them to request the firmware version after the device
     * reconnects.
     */
    public static int OneBinUpdateDone = 0;
    /**
     * Set by the 3-byte end-success reply. ThreeByteAction reports the success and clears the flag
     * only when the fragment is not paused.
     */
    public static int ThreeByteUpdateDone = 0;
    /**
     * Static so it survives from checkErrorStatus to the high-speed reply handler. SPEED_MODE 0
     * clears it at that point, so in slow mode the high-speed reply skips both the
     * notification-disable step and the streaming thread.
     */
    public static boolean hasErrorStatus = false;
    /**
     * When true, onResume skips its paused-update dialogs; onResume then clears it.
     */
    public static boolean fileChoosing = false;
    public static boolean lockBackPressed = false;

    /**
     * Static because the static updateStatusBar writes to it. It holds the status view of the most
     * recently created fragment.
     */
    public static TextView tvStatusBar;

    public static boolean indicateEnabled = false;
    /**
     * Handshake between packets in the high-speed path. After queuing a packet the sender waits in
     * 2 ms sleeps while the flag is true, then sets it true again. This class only ever sets it to
     * true, so each wait ends only once the flag has been cleared to false.
     */
    public static boolean onCharacteristicWriteLock = false;

    /**
     * Current step of the command exchange. Each reply handler in onDataAvailable acts only when
     * proStatus equals the step that expects that reply, and otherwise reports
     * detectedWrongProcedure with the actual and expected step numbers. getTransmittingStatus
     * turns it into the status-bar text.
     */
    public static procedureStatus proStatus;

    /**
     * Raised when rBleSwitchChecker finds the adapter switched off. It is public and static, so
     * other classes can see that the link is being recovered.
     */
    public static boolean RecoverGatt = false;

    /**
     * Speed setting loaded from the speed_mode preference, default 1. A value of 0 clears
     * hasErrorStatus when the high-speed structure reply arrives, and the countDown speed check
     * stores 0 here after its dialog is dismissed.
     */
    private int SPEED_MODE;

    public static final int SPEED_MODE_SLOW_UPDATE = 0;
    public static final int SPEED_MODE_FAST_UPDATE = 1;

    private final int highSpeedSendTimes = 4;

    /**
     * While speedModeCheckingStart is true, countDown raises the counter once per second. The
     * check fires on the tick that finds it above 6, roughly the eighth second, and onDisconnected
     * and onDestroy reset both fields.
     */
    public static boolean speedModeCheckingStart = false;
    public static int speedModeCheckingCounter = 0;


    /**
     * Update flavour: 0 until the service checks finish, 1 for a single OTA file, 2 for the
     * two-file flow with a status characteristic, 3 for the 3-byte update service. It is static
     * and shared, and initialVariables resets it to 0 in onCreate.
     */
    public static int OTAmode = 0;

    public static byte[] byteMatchToLock = new byte[3];
    /**
     * Write positions in the host and controller copies. checkFile resets both to 0 with each new
     * allocation.
     */
    public static int otaDataIndex_Host = 0;
    public static int otaDataIndex_Controller = 0;


    /**
     * Static copy of the address argument, returned by getTheDeviceAddrWhichHadConnected.
     * initialVariables, which onCreate calls after reading the arguments, sets it back to an empty
     * string.
     */
    private static String checkDeviceAddress = "";
    /**
     * Numeric progress marker written alongside proStatus: 0 customer check, 1 product check, 2
     * firmware check, 3 firmware matched, 4 transferring, 5 finish sent, 6 finish acknowledged, 7
     * connected, 8 services found, -1 idle or disconnected.
     */
    private static int transmittingStatus = -1;


    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";


    /**
     * Command characteristic used by the reply handlers in onDataAvailable and by the cancel
     * button. It is assigned in autoUpdate and doStartUpdate, so one of those has to run before
     * the first command reply is processed.
     */
    private BluetoothGattCharacteristic cmdChar;
    /**
     * Data characteristic, fetched again from the OTA service each time
     * Update_Procedure_Start_Success is accepted, before notifications are enabled on it.
     */
    private BluetoothGattCharacteristic dataChar;
    /**
     * Write characteristic of the 3-byte service, resolved through UuidManager in autoUpdate or
     * doStartUpdate. The mode-3 branch of onDataAvailable writes each data request through it.
     */
    private BluetoothGattCharacteristic writeCodeChar;


    /**
     * Per-block count of 16-byte packets still to send. checkFile computes it from each block's
     * start and end address, and it is decremented once per packet queued.
     */
    private int[] updateCount;
    /**
     * Sequence number of the current 3-byte data packet. checkFile sets it to 1, and each matching
     * data reply increments it before the next packet is built.
     */
    private int counter_3Bytes;
    private int counter_7Bytes;

    // BLE UPDATE FILE OPERATE
    private File file;
    /**
     * Second firmware file of flow 2, chosen with request code 1. Once OTAstatus reaches STATUS_2,
     * autoUpdate copies it into file and filedata.
     */
    private File file2;
    /**
     * Whole contents of file as returned by read(). checkFile parses its header, and the transfer
     * code copies packets out of it starting at head.
     */
    private byte[] filedata;
    private byte[] filedata2;
    /**
     * Sixteen-byte payload buffer, reallocated by checkFile and refilled from filedata before each
     * packet. The mode-3 reply check compares against a reply built from this same buffer, so it
     * must stay unchanged between sending and the reply.
     */
    private byte[] updateData;
    /**
     * File offset where each block's data begins: the block's 3-byte start address plus the header
     * size, computed in checkFile.
     */
    private int[] startHead;
    /**
     * Three-byte device address of the packet most recently built, advanced by 16 for each packet.
     * The slow path compares the data reply against Utils.Data_Response_Success(currentAddress).
     */
    private byte[] currentAddress;
    /**
     * Start address of each block as read from the file header. It resets currentAddress when a
     * block begins.
     */
    private List<byte[]> startAddress;
    /**
     * Read offset into filedata for the next packet. It starts at startHead[currentBlock] for OTA
     * files and at 4 for 3-byte files, which skips their four header bytes.
     */
    private int head;
    /**
     * Number of blocks declared by file bytes 16 to 19. When currentBlock reaches it after a
     * finish reply, the procedure end request is sent.
     */
    private long blockSize;
    /**
     * Index of the block being transferred. checkFile resets it to 0 and each accepted finish
     * reply advances it.
     */
    private int currentBlock;
    /**
     * Eight-character binary form of the first byte of a 3-byte file, set by checkFile. autoUpdate
     * and doStartUpdate choose the 3-byte or the 7-byte start request from it.
     */
    private String CodeType;


    /**
     * Result of the last checkFile call: 0 valid, 1 file name without the expected prefix, 2
     * header too short or marker missing. onResume and initialChooseFileBtnText read it right
     * after each check to colour the button and disable start.
     */
    private int FILE_CHECK_RESULT = 0;
    private final int FILE_ERROR_FILE_IS_VALID = 0;
    private final int FILE_ERROR_FILE_INCORRECT = 1;
    private final int FILE_ERROR_NO_HEADER = 2;

    private final static String AP_COMMAND_FORMAT_7BYTES = "00000101";
    private final static String AP_COMMAND_FORMAT_3BYTES = "00000001";
    private final static String OS_COMMAND_FORMAT_7BYTES = "00000100";
    private final static String OS_COMMAND_FORMAT_3BYTES = "00000000";
    private static final String AP_HEAD = "app";
    private static final String OS_HEAD = "os";
    private static final String OTA_HEAD = "ota";

    /**
     * Copy of the stored first_disconnect_flag taken in autoUpdate. A value of 0 makes flow 1
     * store 1 and send the OTA loop request; a value of 1 only re-enables file selection.
     */
    private int SentZNZZOnFLOW1 = 0;
    /**
     * Set when flow 2 starts with no file chosen. doStartUpdate then takes the reCheck path even
     * when OTAstatus is no longer STATUS_0, and clears the flag.
     */
    private boolean SentZNZZOnFLOW2 = false;
    /**
     * Seconds shown in the "Trying to connect" status text. onDisconnected resets it when a new
     * countdown starts.
     */
    private int disconnectedCountDownTimer = 0;
    /* auto Firmware Update Process */
    Handler hAutoUpdateProcess = new Handler();
    /**
     * Runs FirAction or SecAction, and then autoUpdate, once the OTA service checks have reported
     * completion. It is started as a real thread when only the OTA service exists; otherwise it is
     * posted to hAutoUpdateProcess, which calls its run() on that handler's looper.
     */
    private Thread autoUpdateThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // Waits in 50 ms steps for serviceCheckComplete, which checkOTAcmd or checkErrorStatus
            // sets. After 500 steps, about 25 s, it continues anyway.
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
                // FirAction acts only when a flow-1 update has just completed. SecAction rewires
                // the file buttons for two files and reacts to OTAstatus.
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
                // screenSettingComplete is set by showOTAuUID, so autoUpdate runs only after the
                // UUID labels and the start-button state have been set on the UI thread.
                autoUpdate();
            }
        }

    });

    /**
     * Main-looper handler created in onCreate. In high-speed mode each data notification posts the
     * next batch of four packets here, and onConnected and onDestroy drop any batch still queued.
     */
    Handler sendAllData;

    private static final byte OTAResetIntervalPreByte = 9;
    private static final byte OTALoopRespPreByte = 11;
    private static final byte highSpeedRespPreByte = 12;

    private final static byte OTALoop_Support = 6;

    public static final int FLOW_UNKNOWN = 0;
    public static final int FLOW_OTA_1 = 1;
    public static final int FLOW_OTA_2 = 2;
    public static final int FLOW_3BYTE = 3;

    //UI
    private TextView tvResp;
    private TextView tvWrite;
    private TextView tvPercent;
    private TextView tvError;
    private TextView tvService;
    private ProgressBar pgbProgress;
    private Button btnCancel;
    private Button btnStartUpdate;
    private Button btnChooseFile;
    private Button btnChooseFile2;
    private TextView cdProgress;
    private ImageView imgConnect;
    private ProgressBar pgbLoading;
    /**
     * Static, blocking progress dialog shown from onCreateView. Its maximum comes from checkFile,
     * and mUpdateReceiver dismisses it when the end broadcast arrives.
     */
    private static ProgressDialog progressDialog;

    // A magic number is used to identify different Intent
    private static final int FILE_CHOOSER = 0;
    /**
     * onActivityResult treats request code 0 as the first file (file) and 1 as the second (file2);
     * the click listeners pass these values as literals.
     */
    private static final int FILE_CHOOSER2 = 1;

    /**
     * Ten-second guard started on the first connection. onServiceDiscovered and the connection
     * handlers cancel it; otherwise it reports a discovery timeout.
     */
    public CountDownTimer discoverServiceCountDown;

    /**
     * True once the status characteristic has been read. checkOTAcmd and checkErrorStatus then use
     * the flow-2 notification titles and checkpoint names instead of the flow-1 ones.
     */
    private boolean hasStatus = false;
    /**
     * Set by doStartUpdate when the required files are loaded. After a reconnect, autoUpdate
     * restarts the version handshake only while these are set, and the end-of-update code clears
     * them.
     */
    private boolean file1HasBeenSelected = false;
    private boolean file2HasBeenSelected = false;

    //storage the file data
    private StringBuilder saveFiledataBuilder;

    /**
     * Writer for sdcard/counter.txt, opened in onCreate. The mode-3 handler appends one line per
     * packet with the counter and the file offset, and onDestroy closes it. Every use sits in a
     * catch block, so a failed open only prints a stack trace.
     */
    FileWriter flw;

    /**
     * Set first thing in onDestroy. The write retry loops, timers and posted connects check it so
     * they stop working on the destroyed fragment.
     */
    private boolean onDestroyed = false;

    /**
     * Only the first onConnected starts the discovery timeout and tags the first checkpoint.
     */
    private boolean isFirstConnect = true;
    /**
     * True while a discovery timer is ticking, so onConnected does not create a second one.
     */
    private boolean serviceDiscoverCountDownFlag = false;
    /**
     * Set by onServiceDiscovered. onResume re-validates the chosen files only once services are
     * known.
     */
    private boolean isServiceDiscover = false;

    private String deviceAddress;
    private String deviceName;

    /**
     * True once the user or the auto-start has begun an update. onResume uses it to tell a paused
     * running update from a paused idle screen.
     */
    private boolean startUpdatingFlag = false;
    long UpdatingStartTime;
    long UpdatingEndTime;
    /**
     * Two-byte stage read from the status characteristic, STATUS_0 until then. It selects the Lib
     * or App stage of flow 2.
     */
    private byte[] OTAstatus = STATUS_0;
    /**
     * Set when the high-speed structure request is answered or refused. It selects the
     * four-packets-per-notification path when the procedure starts.
     */
    private boolean highSpeedMode = false;
    private boolean isOTALoop = false;
    /**
     * Guards initialProcedureTagFlow1/2 so the checkpoint names are appended to
     * procedureFlowString only once per fragment.
     */
    private boolean pFSsetted = false;
    /**
     * Set when an OTA loop reply arrives during FirstOTALoopCheck. The firmware-check handler then
     * skips the loop request and asks for the high-speed structure directly.
     */
    private boolean skipOTALoop = false;
    /**
     * When true, onDisconnected closes the GATT object and clears it, so the next connection
     * starts from a new GATT. It is set before the update-start request and after the last block.
     */
    private boolean closeGattConnectionFlag = false;
    /**
     * Adapter state seen on the previous checker tick. It makes the recovery actions run once when
     * Bluetooth goes off, and the reconnect start once when it comes back.
     */
    private boolean bleSwitchStatus = true;

    /**
     * Set by the service scan in tFlowChecking. Together with OTAmode 0 they decide whether the
     * OTA checks, the 3-byte checks or the mode dialog run.
     */
    private boolean OTA_EXIST = false;
    private boolean THREE_BYTE_EXIST = false;

    /**
     * Forwards BLE broadcasts to this fragment's listener methods. It is registered in onStart, in
     * recoverScreen and after a disconnect, and unregistered in onDestroy.
     */
    private BroadcastReceiver bleActionsReceiver = new BleActionsReceiver(this);
    /**
     * Closes the host activity when the update-end broadcast arrives. It is registered in
     * onCreateView and unregistered in onDestroy.
     */
    private final BroadcastReceiver mUpdateReceiver;

    /**
     * Set by onDisconnected. The next onServiceConnected then scans and reconnects through
     * firstReConnectionGo instead of connecting straight away.
     */
    private boolean continueOnDisconnectedProcedure = false;

    /**
     * Set when the link drops while the progress bar is between 0 and its maximum. autoUpdate does
     * not send the flow-1 loop request while it is set, and clears it when it restarts a selected
     * file.
     */
    private boolean UpdatingAbortFlag = false;

    /* custom handler message */

    Handler hTimeoutChecker = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Message codes: 1 comes from the 10 s connection timeout thread in
            // onServiceConnected, 2 from the discovery timer in onConnected.
            switch (msg.what) {
                // Dismissing the connection timeout dialog leaves the update screen through
                // onBackPressed.
                case 1: // connection timeout

                    connectionTimeoutDialog = ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                        @Override
                        public void onDismiss() {
                            getActivity().onBackPressed();
                        }
                    }, R.string.connection_timeout, false);

                    connectionTimeoutDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);

                    break;
                // The discovery timeout dialog has an empty listener, so the screen stays open and
                // can still continue if services are found later.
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
    /* handler */
    Handler fstConnHandler = new Handler();
    /**
     * Handler for the once-per-second adapter check. onCreate posts rBleSwitchChecker after 1 s,
     * and onDestroyRemovingAllThread removes it.
     */
    Handler hBleSwitchChecker;
    Runnable rBleSwitchChecker;

    /**
     * Thirty-second scan-and-reconnect timers with 2 s ticks. The code creates one only while both
     * are null, and a successful connection or onDestroy cancels and clears both.
     */
    public CountDownTimer firstScanAndReconnect;
    public CountDownTimer secondScanAndReconnect;

    /**
     * Notification objects built by initialNotification. Every notification here uses id 1, so
     * each new one replaces the previous one.
     */
    private NotificationManager manager;
    private PendingIntent contentIntent;
    private Intent notificationIntent;
    private NotificationCompat.Builder builder;
    private Bitmap largeIcon;

    /**
     * While true, countDown writes "Trying to connect ... (Ns)" each second. It is set on
     * disconnect and when Bluetooth returns, and cleared on connect or when reconnecting gives up.
     */
    private boolean startCountDownFlag = false;
    private boolean restartCountDownFlag = false;

    /**
     * Set in onServiceConnected once bleService is bound. The adapter checker skips its work, and
     * tFlowChecking waits, until it is true.
     */
    private boolean ServConnFlag;

    private boolean enteredSetting = false;

    private Timer timer;
    private TimerTask timerTask;
    private TimerTask timerTask2;
    /**
     * Set by the update-end broadcast. Afterwards startButtonSetEnable(true) only enables the
     * button instead of starting another update.
     */
    private boolean end_ota;

    /**
     * Result of the post-update firmware check. When the result arrived while paused, onResume
     * reads it to choose the success or the failure dialog.
     */
    private boolean saveLastFirmVerChkResult = false;

    /**
     * While true, countDown shows the elapsed seconds in cdProgress; it is cleared once the
     * service UI has been set up.
     */
    private boolean progressCdFlag = true;

    private int progressCdCounter = 0;

    private int timerCounter = 0;
    /**
     * Records which reconnect failure a notification announced while paused: 1 asks for a
     * Bluetooth reset, 2 reports a failed reconnection, 0 means none. onResume shows the matching
     * dialog and returns it to 0.
     */
    private int reconnFailedNotifyTriggerPhase = 0;

    /**
     * Main-thread handler that runs countDown every second; onDestroy removes its callbacks.
     */
    private Handler timerTaskHandler;

    /* reset connection interval thread */

    private Thread tResetConnInterval = new Thread(new Runnable() {
        @Override
        public void run() {
            // Posted after a command reply whose byte 2 is 0x0B and byte 3 is 0x02. It writes
            // Request_Update_Start to the command characteristic as an acknowledged write, unless
            // the fragment is already destroyed.
            BluetoothGattService gatService = bleService.getBleManager().getSupportedGattService(UUID_OTA);

            if (!onDestroyed) {
                BluetoothGattCharacteristic ResetConnInterval = gatService.getCharacteristic(UUID_OTA_CMD);
                ResetConnInterval.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                ResetConnInterval.setValue(Utils.Request_Update_Start());

                bleService.getBleManager().writeCharacteristic(ResetConnInterval);
            }
        }
    });
    /* requested OTA loop thread */

    private Thread tRequestOTALoop = new Thread(new Runnable() {
        @Override
        public void run() {
            // Posted by autoUpdate's 1 s timer on the first flow-1 connection. Its reply is
            // handled in the Response_OTA_Loop branch while proStatus is FirstOTALoopCheck.
            BluetoothGattService gatService = bleService.getBleManager().getSupportedGattService(UUID_OTA);

            if (!onDestroyed) {
                BluetoothGattCharacteristic requestOTACMD = gatService.getCharacteristic(UUID_OTA_CMD);
                requestOTACMD.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                requestOTACMD.setValue(Utils.Request_OTA_Loop());

                bleService.getBleManager().writeCharacteristic(requestOTACMD);
            }
        }
    });
    private Thread tFlowCheckingThread;
    private Thread connectionTimeoutCountDown;
    Thread checkOTAcmdThread;
    Thread dataTransferThread;
    Thread countDown;

    /**
     * Dim-screen wake lock, acquired in onCreate and released in onDestroy, so the screen stays on
     * during a transfer.
     */
    private PowerManager.WakeLock wl;

    ErrorDialog connectionTimeoutDialog;
    ErrorDialog serviceDiscoveryTimeoutDialog;
    /**
     * End-of-procedure message, created when the end reply arrives. It is shown at once unless
     * paused, otherwise onResume shows it; a new connection dismisses it.
     */
    private ErrorDialog procedureEndDialog;

    /*
    OTA checking process
     */
    private Map<Integer, String> procedureFlow = new HashMap<Integer, String>();
    /**
     * Checkpoint names indexed by step. onCreate adds index 0 and initialProcedureTagFlow1/2
     * append the rest, so calls such as procedureFlowString.get(10) assume that append has already
     * happened.
     */
    private List<String> procedureFlowString = new ArrayList<String>();
    /**
     * Next key for procedureFlow. taggingPoints increments it and the flow reset methods set it
     * back to 1.
     */
    private int procedureFlowStartNum = 1;

    /**
     * True while the reset-Bluetooth dialog is on screen. During that time the adapter checker
     * ignores a switched-off adapter, because dismissing the dialog disables the adapter.
     */
    private boolean btResetDialogPopped = false;

    /**
     * Hex width of the 3-byte packet counter. checkFile sets 4 for payloads over 4096 bytes and 2
     * otherwise.
     */
    private int threeByteBinSize = 2;


    /**
     * Bound service, set in onServiceConnected and cleared in onServiceDisconnected. Most methods
     * use it without a null check, so they expect the binding to be in place.
     */
    private BleService bleService;

    /*
flow UI checkpoint variables
*/
    private boolean CHKPT1_F1_FISRT_CONNECTED = false;
    /**
     * Flow-1 checkpoints recorded as the update progresses. CHKPT2 and CHKPT9 also decide which
     * connection number onConnected records, and initialFlow1CheckPoints clears them all.
     */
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

    /**
     * Flow-2 checkpoints. CHKPT12 lets a later service check record the fourth connection, and
     * initialFlow2CheckPoints clears them.
     */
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

    /**
     * Set when the OTA command or error-status check has finished, and cleared on every connect,
     * so autoUpdateThread waits for the checks of the current link.
     */
    private boolean serviceCheckComplete;
    private boolean chooseFileButtonClicked;
    /**
     * Set by showOTAuUID on the UI thread; autoUpdateThread waits for it before calling
     * autoUpdate.
     */
    boolean screenSettingComplete;
    /**
     * Set in onPause. While it is true, results are posted as notifications instead of dialogs,
     * and onResume later shows the pending dialog.
     */
    private boolean pauseUpdating;

    /**
     * Only builds the handlers, runnables and receiver. Nothing here needs a Context; the work
     * they do starts from onCreate.
     */
    public OtaSollavelStartUpdate() {
        /* ble switch status checker */

        hBleSwitchChecker = new Handler();
        // Runs every second once onCreate posts it. It ignores everything until the service is
        // bound, shows a recovery countdown while the adapter is off, and restarts scanning and
        // reconnecting once the adapter is back on.
        rBleSwitchChecker = new Runnable() {
            @Override
            public void run() {
                if (ServConnFlag) {

                    // Adapter off while no reset dialog is pending. The recorded state is set to 0
                    // so the reconnect logic treats the device as disconnected.
                    if (!bleService.getBleManager().getAdapter().isEnabled() && !btResetDialogPopped) {
                        bleService.getBleManager().setState(0);

                        tvStatusBar.setText("Bluetooth is shut down by Android.\nSystem try to recover it... (" + String.valueOf(timerCounter) + "s)");

                        // waited too long, enable the adapter again every 30s
                        if (timerCounter > 0 && timerCounter % 30 == 0) {
                            // Repeats the enable request every 30 s the adapter stays off: at
                            // timerCounter 30, 60, 90 and so on.
                            OtaSollavelActivity.Log.i(TAG, "Waiting too long time, enable again.");
                            bleService.getBleManager().getAdapter().enable();
                        }
                        // Only the first tick of an off period marks the GATT for recovery, shows
                        // the disconnected look and requests the adapter on.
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
                        // One increment per tick, so timerCounter is the number of seconds the
                        // adapter has been off.
                        timerCounter++;
                    } else {
                        // Adapter back on after an off period: the counter is reset and the
                        // reconnect scan is started once.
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
                                // A reconnect timer already exists, so no second scan is started.
                                return;
                            }

                            // The scan results are cleared before scanning, so the match below
                            // only sees devices found after Bluetooth came back.
                            OtaSollavelActivity.clearReconnDeviceList();
                            OtaSollavelActivity.scanner.start();

                            // Thirty seconds of 2 s ticks. Each tick checks the fresh scan for the
                            // saved address and acts on BleManager.connectionState: 0
                            // disconnected, 1 connecting, 2 connected.
                            secondScanAndReconnect = new CountDownTimer(30000, 2000) {
                                @Override
                                public void onTick(long millisUntilFinished) {

                                    final String savedDeviceAddress = deviceAddress;
                                    OtaSollavelActivity.Log.i(TAG, "Reconnect count down: " + String.valueOf(millisUntilFinished / 2000));

                                    boolean findDevice = OtaSollavelActivity.matchConnectedDeviceInNewList(savedDeviceAddress);
                                    // Disconnected while the device is advertising again: the scan
                                    // stops and the connect is posted to the main looper.
                                    if (BleManager.connectionState == 0 && findDevice) {
                                        if (!onDestroyed) {
                                            // stop scanner
                                            if (OtaSollavelActivity.scanner.getScanningState()) {
                                                OtaSollavelActivity.Log.i(TAG, "Stop scanner");
                                                OtaSollavelActivity.scanner.stop();
                                            }
                                            OtaSollavelActivity.Log.i(TAG, "Start connect");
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
                                    // When 30 s pass without a connection, the reconnect is given
                                    // up. Unpaused, a dialog leaves the screen on dismissal;
                                    // paused, a notification is posted with phase 2 for onResume.
                                    if (!onDestroyed && BleManager.connectionState != 2) {
                                        startCountDownFlag = false;
                                        // temp takes the done flag of the current mode, but both
                                        // branches below report the same reconnection failure and
                                        // clear the timer.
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
                                        if (temp == 1) {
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
                                                // Id 1 replaces any earlier update notification, and
                                                // FLAG_AUTO_CANCEL removes it when tapped.
                                                manager.notify(1, notification);

                                                /* notification remove */
                                                reconnFailedNotifyTriggerPhase = 2;
                                            }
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
                // Reposting at the end keeps the check running once per second until
                // onDestroyRemovingAllThread removes it.
                hBleSwitchChecker.postDelayed(this, 1000); // 1s
            }
        };

        serviceCheckComplete = false;
        chooseFileButtonClicked = false;

        screenSettingComplete = false; // entry point for auto update
        pauseUpdating = false;
        ServConnFlag = false;

        /* count down timer */

        countDown = new Thread(new Runnable() {
            // Per-second UI tick. Only its run() is used: onCreate posts it through
            // timerTaskHandler and it reposts itself at the end, so it runs on the main looper,
            // not as a separate thread.
            @Override
            public void run() {
                if (startCountDownFlag) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String wordings = "Trying to connect to device ...(" + String.valueOf(disconnectedCountDownTimer) + "s)" + "\n";
                            tvStatusBar.setText(wordings);
                        }
                    });
                    // Counted after the text is queued, so the first display shows 0 seconds.
                    disconnectedCountDownTimer++;
                }
                if (progressCdFlag) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cdProgress.setText(String.valueOf(progressCdCounter));
                            }
                        });
                        // Counts seconds from creation until the service checks clear
                        // progressCdFlag.
                        progressCdCounter++;
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "getActivity() is null.");
                    }
                }

                /* superuser */
                OtaSollavelActivity.Log.i(TAG, "[before] speedModeCheckingCounter: " + speedModeCheckingCounter);
                // Example: with the flag set at second 0, the counter reads 0 to 7 on the first
                // eight ticks. The eighth tick sees 7 > 6, clears the flag and offers the speed
                // change, and the counter then settles back to 0.
                if (speedModeCheckingStart) {
                    if (speedModeCheckingCounter > 6) {

                        /* disconnect and change setting */

                        speedModeCheckingStart = false;
                        speedModeCheckingCounter = 0;
                        OtaSollavelActivity.Log.i(TAG, "[4]speedModeCheckingStart = " + speedModeCheckingStart);

                        int CHECK_SPEED_MODE = OtaSollavelActivity.sharedPref.getInt(getString(R.string.speed_mode), 1);

                        OtaSollavelActivity.Log.i(TAG, "CHECK_SPEED_MODE: " + CHECK_SPEED_MODE);

                        // Only a device set to fast mode (1) is offered the change. Dismissing the
                        // dialog disconnects, stores 0 and refreshes the menu, so the next
                        // connection uses slow mode.
                        if (CHECK_SPEED_MODE == 1) {
                            ErrorDialog errorDialog = ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                @Override
                                public void onDismiss() {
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
                // Reposts this same runnable, keeping the 1 s cadence until onDestroy removes the
                // callbacks.
                timerTaskHandler.postDelayed(countDown, 1000);
            }
        });

        // Created in the constructor, so countDown runs on the looper of the thread that
        // constructed the fragment.
        timerTaskHandler = new Handler();
        end_ota = false;

        mUpdateReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // The same action is broadcast when a 3-byte update or the OTA procedure end
                // succeeds, so a finished update closes the host activity.
                if (action.equals("smartwristband.ACTION_NOTIFY_UPdateOTAEND")) {
                    end_ota = true;
                    progressDialog.dismiss();
                    getActivity().finish();
                }
            }
        };
    }

    /**
     * Tells the device that an update was abandoned, using a write that expects no response
     * because the fragment is going away. It returns quietly when the OTA service is not present.
     */
    private void vSendAbortAlert() {
        final BluetoothGattService ota_service = bleService.getBleManager().getSupportedGattService(UUID_OTA);
        if (ota_service == null) return;
        final BluetoothGattCharacteristic respChar = ota_service.getCharacteristic(UUID_OTA_CMD);
        respChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        respChar.setValue(Utils.Request_Abort_Alert());
        bleService.getBleManager().writeCharacteristic(respChar);
    }

    /**
     * Fragment factory: the name and address go into the arguments bundle under the keys that
     * onCreate reads, so they survive fragment recreation.
     */
    public static OtaSollavelStartUpdate newInstance(String name, String address) {
        OtaSollavelStartUpdate fragment = new OtaSollavelStartUpdate();
        Bundle args = new Bundle();
        args.putString("DEVICE_NAME", name);
        args.putString("DEVICE_ADDRESS", address);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Setup order: arguments are read first, initialVariables resets the shared static state, the
     * checker and countdown runnables start, and the notification builder exists before anything
     * can post a notification.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        OtaSollavelActivity.Log.i(TAG, "[[[[onCreate()]]]]");
        super.onCreate(savedInstanceState);

        // Handler on the main looper, where high-speed packet batches are posted.
        sendAllData = new Handler(getActivity().getBaseContext().getMainLooper());

        // Makes onCreateOptionsMenu inflate the update menu.
        setHasOptionsMenu(true);

        try {
            flw = new FileWriter("sdcard/counter.txt");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (getArguments() != null) {
            deviceName = getArguments().getString("DEVICE_NAME");
            // The address is kept both for connecting and in the static checkDeviceAddress.
            deviceAddress = checkDeviceAddress = getArguments().getString("DEVICE_ADDRESS");
        }

        OtaSollavelActivity.Log.i(TAG, "Device name: " + deviceName);
        OtaSollavelActivity.Log.i(TAG, "Device address: " + deviceAddress);

        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);

        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);

        wl.acquire();

        OtaSollavelActivity.intoUpdate = true;
        // The first adapter check runs 1 s after creation and does nothing until the service is
        // bound.
        hBleSwitchChecker.postDelayed(rBleSwitchChecker, 1000);

        SPEED_MODE = OtaSollavelActivity.sharedPref.getInt(getString(R.string.speed_mode), 1);

        // countdown timer on UI
        timerTaskHandler.post(countDown);

        // A scan left running by the previous screen is stopped; scanning restarts here only for
        // reconnection.
        if (OtaSollavelActivity.scanner.getScanningState()) {
            OtaSollavelActivity.Log.i(TAG, "Stop scanner");
            OtaSollavelActivity.scanner.stop();
        }

        // The static done flags and OTAmode belong to the class, so a new fragment resets them
        // here instead of inheriting the state of a previous run.
        initialVariables();

        initialNotification();

        // Index 0 of the checkpoint names; the other names are appended once the flow type is
        // known.
        procedureFlowString.add("CHKPT1_FISRT_CONNECTED");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Binds the views, shows the blocking progress dialog at once and registers the end-of-update
     * receiver. The dialog stays until that broadcast arrives.
     */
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

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgress(0);
        progressDialog.setTitle(R.string.upgrade_new_firmware_version);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
        // Neither a touch outside nor the back key dismisses it; only mUpdateReceiver does.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Any key press only reminds the user that the update is in progress
                Toast.makeText(getActivity(), getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding), Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        progressDialog.show();


        IntentFilter filter = new IntentFilter();
        filter.addAction("smartwristband.ACTION_NOTIFY_UPdateOTAEND");
        // Unregistered in onDestroy.
        getActivity().registerReceiver(mUpdateReceiver, filter);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        OtaSollavelActivity.Log.i(TAG, "onActivityCreated");

        // setting_modified is stored as 1 by onConnected. When it is set and the settings screen
        // was not just visited, recoverScreen shows the screen as disconnected and binds the
        // service again.
        long flow1SettingModified = OtaSollavelActivity.sharedPref.getInt(getString(R.string.setting_modified), 0);

        OtaSollavelActivity.Log.i(TAG, "Setting modified: " + String.valueOf(flow1SettingModified));

        // The percent text, the cancel button and the second file button stay hidden until a
        // transfer or flow 2 needs them.
        tvPercent.setVisibility(View.INVISIBLE);
        btnCancel.setVisibility(View.INVISIBLE);
        btnChooseFile2.setVisibility(View.INVISIBLE);

        OtaSollavelActivity.Log.i(TAG, "flow1SettingModified: " + flow1SettingModified);
        OtaSollavelActivity.Log.i(TAG, "enteredSetting: " + enteredSetting);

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

        // In modes 1 and 2, cancel asks the device to abort through the command characteristic; in
        // other modes it only leaves the screen.
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if ((OTAmode == 1) || (OTAmode == 2)) {
                    cmdChar.setValue(Utils.Update_Procedure_Abort());
                    bleService.getBleManager().writeCharacteristic(cmdChar);
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }

            }
        });

        // Opens the file chooser with request code 0, filtered to .bin files. SecAction replaces
        // this listener in flow 2, so the button then picks the second file.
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
        // Disabled until the service checks re-enable file selection.
        btnChooseFile.setEnabled(false);

        // Start goes through doStartUpdate, which checks that the files needed by the current mode
        // are loaded.
        btnStartUpdate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doStartUpdate();
            }
        });
    }

    /**
     * Asks the device to begin an update with Request_Update_Start. closeGattConnectionFlag makes
     * the disconnect that follows the reply, 600 ms after Response_Update_Start, close the GATT.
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

    /**
     * Three entry states decide the work: back from a pause during a started update, back from a
     * pause without one, or neither. Only the last one re-validates the chosen files.
     */
    @Override
    public void onResume() {

        super.onResume();
        OtaSollavelActivity.Log.i(TAG, "[[[[onResume()]]]]");

        OtaSollavelActivity.Log.i(TAG, "fileChoosing: " + String.valueOf(fileChoosing));
        OtaSollavelActivity.Log.i(TAG, "pauseUpdating: " + String.valueOf(pauseUpdating));
        OtaSollavelActivity.Log.i(TAG, "startUpdatingFlag: " + String.valueOf(startUpdatingFlag));
        OtaSollavelActivity.Log.i(TAG, "reconnFailedNotifyTriggerPhase: " + reconnFailedNotifyTriggerPhase);

        // Paused during a started update and not just back from the file chooser.
        if ((pauseUpdating == true) && (startUpdatingFlag == true) && (fileChoosing == false)) {

            pauseUpdating = false;

            // The results are shown as dialogs now, so the pending notifications are removed.
            manager.cancelAll();

            // Flow 1 finished while paused. If the device is connected, the version check result
            // is final; if not, the end dialog or the reconnect failure recorded in
            // reconnFailedNotifyTriggerPhase is shown.
            if ((OTAmode == 1) && (OneBinUpdateDone == 1)) {

                if (BleManager.connectionState == BluetoothProfile.STATE_CONNECTED) {
                    // getTag() is non-null only after the dialog has been shown, so only a
                    // displayed end dialog is dismissed here.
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
                    OneBinUpdateDone = 0;
                } else if (BleManager.connectionState != BluetoothProfile.STATE_CONNECTED) {
                    if (procedureEndDialog != null && procedureEndDialog.getTag() == null) {
                        // Phase 2 means reconnection failed, which is reported below instead of
                        // the end message.
                        if (reconnFailedNotifyTriggerPhase != 2)
                            procedureEndDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    }

                    // Phase 1 means reconnection stalled, so the user is asked to reset Bluetooth.
                    // Dismissing the dialog disables the adapter, and the checker then turns it
                    // back on and reconnects.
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
                // Returning keeps pauseUpdating as set above and skips the file re-validation.
                return;
            } else if ((OTAmode == 2) && (UpdateDone == 1)) {

                // Same handling for the App stage of flow 2, keyed on UpdateDone.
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
            // A started update that is neither flow-1 nor flow-2 complete simply resumes.
            pauseUpdating = false;
        } else if ((pauseUpdating == true) && (startUpdatingFlag == false) && (fileChoosing == false)) {
            // Bluetooth connection lost while the update was paused
            if (BleManager.connectionState != BluetoothProfile.STATE_CONNECTED) {
                // Paused while idle and disconnected: only a pending reconnect failure is
                // reported.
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

        // Normal resume: the markers set by onPause and by the file chooser are cleared.
        fileChoosing = false;
        pauseUpdating = false;


        // With services known and no update running, the chosen files are checked again, because
        // they may have changed while the screen was away. A failed check turns the matching
        // button red and disables start.
        if (startUpdatingFlag != true && UpdateDone != 1 && isServiceDiscover == true) {
            pgbLoading.setVisibility(View.INVISIBLE);
            cdProgress.setVisibility(View.INVISIBLE);
            progressCdFlag = false;

            // Mode 3 re-runs its UUID check, which also posts ThreeByteAction and autoUpdate.
            if (OTAmode == 3)
                check3byteUUID();

            if ((OTAmode == 1) || (OTAmode == 3)) {
                checkFile(file, filedata);
                if (FILE_CHECK_RESULT != 0) {
                    startButtonSetEnable(false);
                    btnChooseFile.setBackgroundColor(Color.RED);
                } else {
                    btnChooseFile.setBackgroundResource(R.drawable.border);
                }
            } else if (OTAmode == 2) {
                // In flow 2, file2 belongs to btnChooseFile and file to btnChooseFile2, matching
                // the labels set in onActivityResult.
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

    /**
     * Binding completes in onServiceConnected, which connects to the device.
     */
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
        // BIND_AUTO_CREATE starts the service if needed; this fragment is the ServiceConnection.
        getActivity().bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Stores the chosen path and reads the whole file; validation happens later in checkFile.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        OtaSollavelActivity.Log.i(TAG, "requestCode: " + Integer.toString(requestCode) + " resultCode: " + Integer.toString(resultCode));
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            String fselected = data.getStringExtra("fileSelected");
            // Request 0 loads file. In flow 2 its name goes on btnChooseFile2, because SecAction
            // swapped the roles of the buttons.
            if (OTAmode == 2) {
                btnChooseFile2.setText("File Name:" + fselected);
            } else if (OTAmode == 1 || OTAmode == 3) {
                btnChooseFile.setText("File Name:" + fselected);
            }


            file = new File(fselected);
            filedata = read(file);

            if (filedata != null && filedata.length > 0) {
                StringBuilder s = new StringBuilder(filedata.length);
                for (byte b : filedata) {
                    s.append(String.format("%02X ", b));

                }
                // Each byte formats as three characters such as "3F ", so substring(0, 59) keeps
                // the first 20 bytes without the trailing space.
                OtaSollavelActivity.Log.i(TAG, "Data(Size and first 16 bits): " + filedata.length + " " + s.toString().substring(0, 59));

            }

        }
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String fselected = data.getStringExtra("fileSelected2");
            btnChooseFile.setText("File Name:" + fselected);


            file2 = new File(fselected);
            filedata2 = read(file2);

            if (filedata2 != null && filedata2.length > 0) {
                StringBuilder s = new StringBuilder(filedata2.length);
                for (byte b : filedata2) {
                    s.append(String.format("%02X ", b));

                }
                // substring(0, 47) keeps the first 16 bytes of the second file.
                OtaSollavelActivity.Log.i(TAG, "Data(Size and first 16 bits): " + filedata2.length + " " + s.toString().substring(0, 47));

            }

        }
    }

    /**
     * Teardown order: mark the fragment destroyed, stop periodic work, abort a transfer in
     * progress, stop scanning and timers, reset the shared done flags, then release notifications,
     * the link, the receivers, the binding and the wake lock.
     */
    @Override
    public void onDestroy() {
        OtaSollavelActivity.Log.i(TAG, "[[[[onDestroy()]]]]");
        onDestroyed = true;
        speedModeCheckingStart = false;
        speedModeCheckingCounter = 0;
        OtaSollavelActivity.Log.i(TAG, "[2]speedModeCheckingStart = " + speedModeCheckingStart);
        timerTaskHandler.removeCallbacksAndMessages(null);

        // Progress strictly between 0 and the maximum means a transfer was interrupted, so the
        // device is told to abort while it is still connected.
        if (pgbProgress.getProgress() > 0 && pgbProgress.getProgress() < pgbProgress.getMax()) {
            OtaSollavelActivity.Log.i(TAG, "Update is aborted!");
            if (BleManager.connectionState == BluetoothGatt.STATE_CONNECTED) {
                vSendAbortAlert();
            }
        }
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
        // Reconnect and timeout timers are cancelled before the remaining teardown.
        onConnectedRemovingThreads();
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
        // Disconnects only in connection mode 0 and only when connected or connecting; in the
        // other connection modes the link to the device is kept.
        if (bleService != null && (bleService.getBleManager().getState() == BluetoothGatt.STATE_CONNECTED || bleService.getBleManager().getState() == BluetoothGatt.STATE_CONNECTING) && OtaSollavelActivity.CONNECTION_MODE == 0) {
            bleService.getBleManager().disconnect();
        }
        // Registering first guarantees the receiver is registered, so the following
        // unregisterReceiver cannot throw IllegalArgumentException for a receiver that is not
        // registered.
        getActivity().registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());
        getActivity().unregisterReceiver(bleActionsReceiver);


        Intent bleIntent = new Intent(getActivity(), BleService.class);
        // Same pairing for the binding: bind and then unbind, so unbindService finds a binding to
        // remove.
        getActivity().bindService(bleIntent, this, Context.BIND_AUTO_CREATE);

        getActivity().unbindService(this);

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

    /**
     * Resets the per-connection state, shows the connected look and records which connection of
     * the flow this is. The service discovery results arrive later in onServiceDiscovered.
     */
    @Override
    public void onConnected() {
        OtaSollavelActivity.Log.i(TAG, "bleDevice connected");
        // Stored so that a recreated fragment restores its screen instead of starting fresh.
        OtaSollavelActivity.editor.putInt(getString(R.string.setting_modified), 1);
        OtaSollavelActivity.editor.commit();
        // A connection timeout dialog from onServiceConnected no longer applies.
        if (connectionTimeoutDialog != null) {
            connectionTimeoutDialog.dismiss();
        }
        // autoUpdateThread has to wait for the checks of this connection, not of a previous one.
        serviceCheckComplete = false;
        // Drops packet batches queued for the previous link.
        sendAllData.removeCallbacksAndMessages(null);

        startCountDownFlag = false;
        restartCountDownFlag = false;
        reconnFailedNotifyTriggerPhase = 0;
        // The connection exists, so the reconnect scans and timeout timers are cancelled.
        onConnectedRemovingThreads();

        OtaSollavelActivity.Log.i(TAG, "Stop scanner");
        OtaSollavelActivity.scanner.stop();
        // A shown end dialog is dismissed unless paused; when paused, onResume handles it.
        if (procedureEndDialog != null && !pauseUpdating) {
            procedureEndDialog.dismiss();
            procedureEndDialog = null;
        }
        imgConnect.setImageResource(R.drawable.connect_checkmark);
        tvStatusBar.setText("");
        pgbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar1));
        pgbProgress.setProgress(0);
        tvPercent.setVisibility(View.INVISIBLE);
        transmittingStatus = 7;
        proStatus = procedureStatus.ServiceDiscovering;
        updateStatusBar(getActivity(), R.string.slave2master);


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
                    // A CountDownTimer whose total equals its interval ticks once at start and
                    // finishes after 10 s; that tick marks the timer as running.
                    public void onTick(long millisUntilFinished) {

                        serviceDiscoverCountDownFlag = true;
                    }

                    public void onFinish() {
                        // Still no successful GATT state after 10 s: message 2 is raised unless
                        // the fragment is gone.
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
            // First entry in procedureFlow, under key 1.
            taggingPoints(procedureFlowString.get(0));
            isFirstConnect = false;

        }
        // first_connect_flag goes from 0 to 1; a missing value reads as 4 and is left alone.
        if (OtaSollavelActivity.sharedPref.getInt(getString(R.string.first_connect_flag), 4) == 0) {
            OtaSollavelActivity.editor.putInt(getString(R.string.first_connect_flag), 1);
            OtaSollavelActivity.editor.commit();
        }
        // A connection after the first disconnect is the second one (index 2), and one after the
        // end of the bin is the third (index 10). Both indexes need the flow-1 names appended by
        // initialProcedureTagFlow1.
        if (CHKPT2_F1_FIRST_DISCONNECT) {

            CHKPT3_F1_SECOND_CONNECTED = true;
            taggingPoints(procedureFlowString.get(2));
        } else if (CHKPT9_F1_END_BIN) {
            CHKPT11_F1_THIRD_CONNECTED = true;
            taggingPoints(procedureFlowString.get(10));
        }

    }

    /**
     * Marks the link as down, drops the indication wait, closes the GATT when asked to, shows
     * whether a transfer was cut off, and rebinds the service so onServiceConnected reconnects.
     */
    @Override
    public void onDisconnected() {
        OtaSollavelActivity.Log.i(TAG, "bleDevice disconnected");
        speedModeCheckingStart = false;
        speedModeCheckingCounter = 0;
        OtaSollavelActivity.Log.i(TAG, "[3]speedModeCheckingStart = " + speedModeCheckingStart);

        // Without a view the UI fields below cannot be updated, so nothing else is done.
        if (getView() == null) {
            return;
        }
        if (onDestroyed)
            return;

        // Interrupts and drops the indication-enable thread of the lost link.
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


        bleService.getBleManager().getGatt().getDevice().getBondState();
        // Set before the update-start request and after the last block, where the device is
        // expected to disconnect. Closing and nulling the GATT makes the next connect create a new
        // one.
        if (closeGattConnectionFlag) {
            bleService.getBleManager().getGatt().close();
            bleService.getBleManager().setGattNull();

        }

        // Progress between 0 and the maximum means the transfer was interrupted. UpdatingAbortFlag
        // stops autoUpdate from restarting the flow-1 loop request.
        if (pgbProgress.getProgress() > 0 && pgbProgress.getProgress() < pgbProgress.getMax()) {
            UpdatingAbortFlag = true;
            tvStatusBar.setText(getResources().getString(R.string.disconnected) + getResources().getString(R.string.update_unsuccessfully));
        } else {
            tvStatusBar.setText(R.string.disconnected);
            // In flow 2, a disconnect at STATUS_0 or STATUS_1 is part of the procedure, so it is
            // shown as preparing rather than as a plain disconnect.
            if (OTAmode == 2 && (Arrays.equals(OTAstatus, STATUS_0) || Arrays.equals(OTAstatus, STATUS_1))) {
                tvStatusBar.setText("Prepare to Update");
            }
        }
        // An already running countdown keeps its count.
        if (!startCountDownFlag) {
            startCountDownFlag = true;
            disconnectedCountDownTimer = 0;
        }
        // onServiceConnected will then reconnect by scanning instead of connecting directly.
        continueOnDisconnectedProcedure = true;
        // Reset the receiver and service binding, then register and bind again after a pause
        getActivity().registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());
        // Register-then-unregister and bind-then-unbind release the current receiver and binding
        // without throwing when either was not in place; after 1 s both are set up again.
        getActivity().unregisterReceiver(bleActionsReceiver);


        Intent bleIntent = new Intent(getActivity(), BleService.class);
        getActivity().bindService(bleIntent, this, Context.BIND_AUTO_CREATE);

        getActivity().unbindService(this);

        // The 1 s pause happens on the callback's thread, before the new bind.
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getActivity().registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());
        // The new binding reaches onServiceConnected with continueOnDisconnectedProcedure set.
        getActivity().bindService(bleIntent, this, Context.BIND_AUTO_CREATE);



    }

    /**
     * Cancels the discovery timeout, then posts tFlowChecking, which scans the services found and
     * picks the check chain for the current OTAmode.
     */
    @Override
    public void onServiceDiscovered() {
            OtaSollavelActivity.Log.i(TAG, "onServiceDiscovered");
            if (discoverServiceCountDown != null) {
                discoverServiceCountDown.cancel();
                discoverServiceCountDown = null;
            }
            // Lets onResume re-validate the chosen files.
            isServiceDiscover = true;
            if (serviceDiscoveryTimeoutDialog != null)
                serviceDiscoveryTimeoutDialog.dismiss();

            transmittingStatus = 8;
            proStatus = procedureStatus.ServiceFound;
            updateStatusBar(getActivity(), R.string.master2slave);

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
            // Only run() of this Thread object is used: it is posted to hAutoUpdateProcess and
            // executes on that handler's looper.
            Thread tFlowChecking = tFlowCheckingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int count = 0;
                    // bleService is only usable after onServiceConnected has run.
                    while (!ServConnFlag) {
                        try {
                            OtaSollavelActivity.Log.i(TAG, "Wait to bind service... (" + count + ")");
                            Thread.sleep(50);
                            count++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Checks every discovered service, since a device may expose the OTA service,
                    // the 3-byte service or both.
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
                        bleGattOTAService = null;
                    }
                    if (THREE_BYTE_EXIST) {
                        bleGatt3byteservice =
                                bleService.getBleManager().getSupportedGattService(UUID_3BYTE);
                        bleChar =
                                bleGatt3byteservice.getCharacteristic(UUID_3BYTE_USER_APP_OTA);
                    } else {
                        bleChar = null;
                    }
                    if ((OTAmode == 0)) {
                        OtaSollavelActivity.Log.i(TAG, "OTA_EXIST: " + String.valueOf(OTA_EXIST) + ", THREE_BYTE_EXIST: " + String.valueOf(THREE_BYTE_EXIST));
                        // Only the OTA service: its descriptor chain runs on the main looper, and
                        // autoUpdateThread is started to wait for the result.
                        if (OTA_EXIST && !THREE_BYTE_EXIST) {

                            new Handler(getActivity().getBaseContext().getMainLooper()).post(new Runnable() {
                                public void run() {
                                    OtaSollavelActivity.Log.i(TAG, "OtaSollavelActivity.disOnce: " + OtaSollavelActivity.disOnce);
                                    checkOTAdata(bleGattOTAService);
                                }
                            });
                            autoUpdateThread.start();
                        } else if (!OTA_EXIST && THREE_BYTE_EXIST) {
                            // Only the 3-byte service.
                            check3byteUUID();
                        } else if (OTA_EXIST && THREE_BYTE_EXIST) {
                            // Both services: the value of UUID_3BYTE_USER_APP_OTA decides whether
                            // the user chooses; any other value takes the 3-byte route.
                            bleService.getBleManager().readCharacteristic(bleChar, new CCallBack() {
                                @Override
                                public void callBack(BluetoothGattCharacteristic bleGattChar, int status) {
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
                        // OTAmode is already known from an earlier connection of the same flow, so
                        // the OTA checks run again and autoUpdate resumes the procedure.
                        new Handler(getActivity().getBaseContext().getMainLooper()).post(new Runnable() {
                            public void run() {
                                OtaSollavelActivity.Log.i(TAG, "OtaSollavelActivity.disOnce: " + OtaSollavelActivity.disOnce);
                                checkOTAdata(bleGattOTAService);
                            }
                        });
                        hAutoUpdateProcess.post(autoUpdateThread);
                    } else if (OTAmode == 3) {
                        // A 3-byte update that reconnects goes straight back to its UUID check.
                        check3byteUUID();
                    }
                }
            });
            hAutoUpdateProcess.post(tFlowChecking);
        }

    /**
     * First link of the OTA check chain: the data descriptor, then checkOTAstatus, then
     * checkOTAcmd, then possibly checkErrorStatus. A failed descriptor read (status other than 0)
     * repeats the whole call with no limit.
     */
    private void checkOTAdata(BluetoothGattService bleGattOTAService) {
        final BluetoothGattCharacteristic bleChar =
                bleGattOTAService.getCharacteristic(UUID_OTA_DATA);
        if (bleChar != null) {
            BluetoothGattDescriptor descriptor = bleChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION);

            // A data characteristic without the user-description descriptor ends the chain with an
            // error dialog.
            if (descriptor != null) {
                bleService.getBleManager().readDescriptor(bleChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {

                    @Override
                    public void callBack(BluetoothGattDescriptor bleGattCharDescriptor, int status) {

                        if (status == 0) {
                            String strDescriptor = "";
                            for (int i = 0; i < bleGattCharDescriptor.getValue().length; i++) {
                                strDescriptor += Integer.toHexString(bleGattCharDescriptor.getValue()[i]).toUpperCase() + " ";
                            }
                            OtaSollavelActivity.Log.i(TAG, "OTA DATA Descriptor: " + strDescriptor);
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
     * Sets OTAmode to 1 before the descriptor read. When checkOTAstatus calls it, that method sets
     * OTAmode to 2 right after the call, and because the read completes later, the final value is
     * 2.
     */
    private void checkOTAcmd(BluetoothGattService bleGattOTAService) {
        final BluetoothGattCharacteristic cmdChar =
                bleGattOTAService.getCharacteristic(UUID_OTA_CMD);
        if (cmdChar != null) {
            BluetoothGattDescriptor descriptor = cmdChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION);
            if (descriptor != null) {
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
                                // The completion flag is cleared before indications are requested,
                                // so the wait below ends only when this request completes.
                                bleService.getBleManager().resetIndicateEnableCompleteFlag();
                                checkOTAcmdThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Up to 11 attempts 50 ms apart to issue the indication
                                        // request; the loop that follows then waits for completion
                                        // with no time limit.
                                        int timeout = 10; // retry enable indication.
                                        while (!bleService.getBleManager().indicateCharacteristic(cmdChar) && (timeout > 0)) {
                                            timeout--;
                                            try {
                                                Thread.sleep(50);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        while (!bleService.getBleManager().getIndicateEnalbeCompleteFlag()) {
                                            OtaSollavelActivity.Log.i(TAG, "Waiting for enable indication");
                                            try {
                                                Thread.sleep(50);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // Without an error-status characteristic the check ends
                                        // here; otherwise checkErrorStatus enables its
                                        // notifications and ends the check from its callback.
                                        BluetoothGattCharacteristic errorStatusChar =
                                                bleGattOTAService.getCharacteristic(UUID_DATA_ERROR_STATUS);
                                        OtaSollavelActivity.Log.i(TAG, "errorStatusChar==null: " + String.valueOf(errorStatusChar == null));
                                        if (errorStatusChar == null) {
                                            proStatus = procedureStatus.Normal;
                                            updateStatusBar(getActivity(), R.string.master2slave);
                                            transmittingStatus = -1;
                                            // hasStatus, set by checkOTAstatus, separates flow 1
                                            // from flow 2 for the notification title and the
                                            // checkpoint names.
                                            if (!hasStatus) {  // OTA_FLOW1
                                                OtaSollavelActivity.Log.i(TAG, "(checkOTAcmd)" + "Flow type: OTA_FLOW1");
                                                builder.setContentTitle(getResources().getText(R.string.notification_title));
                                                printFlow1ProcedureResult();
                                                if(!pFSsetted){
                                                    initialProcedureTagFlow1();
                                                    pFSsetted = true;
                                                }

                                            } else { // OTA_FLOW2
                                                OtaSollavelActivity.Log.i(TAG, "Flow type: OTA_FLOW2");
                                                if (Arrays.equals(OTAstatus, STATUS_1)) {
                                                    builder.setContentTitle(getResources().getText(R.string.notification_title) + " - Lib");
                                                } else if (Arrays.equals(OTAstatus, STATUS_2)) {
                                                    builder.setContentTitle(getResources().getText(R.string.notification_title) + " - App");
                                                }
                                                if (!pFSsetted) {
                                                    initialProcedureTagFlow2();
                                                    pFSsetted = true;
                                                }
                                                // The stage reported by the device tells which
                                                // reconnection this is: STATUS_1 is the second
                                                // connection, STATUS_2 the third, and after the App
                                                // bin has ended it is the fourth.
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
                                            // showOTAuUID sets screenSettingComplete on the UI
                                            // thread, and serviceCheckComplete releases the first
                                            // wait of autoUpdateThread.
                                            showOTAuUID();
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
                                // Descriptor value other than OTA_CMD: the device is handled as a
                                // 3-byte one.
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

    /**
     * Chooses between flow 1 and flow 2 from the optional status characteristic; failed reads
     * repeat with no limit.
     */
    private void checkOTAstatus(final BluetoothGattService service) {
        BluetoothGattCharacteristic statusChar = service.getCharacteristic(UUID_OTA_STATUS);
        OtaSollavelActivity.Log.i(TAG, "Status exist: " + (statusChar != null));
        if (statusChar != null) {
            final BluetoothGattCharacteristic statusCharFinal = statusChar;
            bleService.getBleManager().readDescriptor(statusChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {
                @Override
                public void callBack(BluetoothGattDescriptor des, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (Arrays.equals(des.getValue(),OTA_STATUS) ) {
                            bleService.getBleManager().readCharacteristic(statusCharFinal, new CCallBack() {

                                @Override
                                public void callBack(BluetoothGattCharacteristic chara, int status) {

                                    if(status == BluetoothGatt.GATT_SUCCESS){

                                        // checkOTAcmd only starts an asynchronous read, so OTAmode
                                        // 2 and OTAstatus, assigned right after it, are in place
                                        // before its callback runs.
                                        hasStatus = true;
                                        checkOTAcmd(service);

                                        OTAmode = 2;

                                        OTAstatus = chara.getValue();

                                        // Logs the two status bytes; the value has the same
                                        // two-byte form as STATUS_0.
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
                        checkOTAstatus(service);
                    }
                }
            });

            updateStatusBar(getActivity(), R.string.slave2master);

        }else{
            OTAmode = 1;
            checkOTAcmd(service);
        }
    }

    /**
     * Enables notifications of the error-status characteristic, then finishes the service check
     * the same way checkOTAcmd does; failed descriptor reads repeat with no limit.
     */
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
                        // Only an exact descriptor match sets hasErrorStatus and goes on.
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
                            // The reset flag and the callback both belong to this notification
                            // request; the rest of the check runs from the callback.
                            bleService.getBleManager().notifyCharacteristic(errorStatusCharFinal, true, new CallBack() {

                                @Override
                                public void callBack(BluetoothGattDescriptor des, int status) {
                                    byte[] value = des.getValue();
                                    if(status == BluetoothGatt.GATT_SUCCESS && value.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)){
                                        OtaSollavelActivity.Log.i(TAG, "checkErrorStatus notify enable callback");

                                        proStatus = procedureStatus.Normal;

                                        updateStatusBar(getActivity(), R.string.master2slave);

                                        transmittingStatus = -1;

                                        if (!hasStatus) {

                                            OtaSollavelActivity.Log.i(TAG, "(checkErrorStatus)Flow type: OTA_FLOW1");
                                            builder.setContentTitle(getResources().getText(R.string.notification_title));

                                            //OTA_FLOW 1 running flow
                                            printFlow1ProcedureResult();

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

    /**
     * Flow-1 entry after the service check. It restores the last chosen file once the first
     * disconnect request has been sent, and when an update has just completed it asks for the
     * firmware version so the reply can be compared with the file.
     */
    private void FirAction() {
        if(OtaSollavelActivity.sharedPref.getInt(getString(R.string.first_disconnect_flag),0)==1)
            initialChooseFileBtnText(1);

        // The stored updating result is 1 only after an update has ended (0 when it is missing).
        long result = (long)OtaSollavelActivity.sharedPref.getInt(getString(R.string.updating_result),0);
        OtaSollavelActivity.Log.i(TAG, "Setting modified: "+String.valueOf(result));
        // Either the in-memory flag or the stored result counts, so the check also runs after the
        // fragment was recreated.
        if (OneBinUpdateDone == 1 || result == 1) {
            OtaSollavelActivity.Log.i(TAG, "Update has Completed, show message.");

            // [feba]: request firmware version
            BluetoothGattCharacteristic otaRequestHeader = bleService.getBleManager().getSupportedGattService(UUID_OTA).getCharacteristic(UUID_OTA_CMD);
            otaRequestHeader.setValue(Utils.Request_Firmware_Version());
            otaRequestHeader.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

            bleService.getBleManager().writeCharacteristic(otaRequestHeader);

            // The Response_Firmware_Version handler acts only in this step.
            proStatus = procedureStatus.FirmVerChk;
        }

    }

    /**
     * Flow-2 entry. On the UI thread it swaps the file buttons, so btnChooseFile picks the second
     * file (request 1) and btnChooseFile2 the first (request 0), then reacts to the stage the
     * device reports.
     */
    private void SecAction(final byte[] status) {

        if (getActivity() != null) {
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

                    // Stage 0: a finished App stage triggers the firmware check, files chosen but
                    // not finished mean the update was left incomplete, and otherwise start is
                    // enabled and the remembered file names restored.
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
                        if( UpdateDone == 0 && (file1HasBeenSelected || file2HasBeenSelected )) {

                            ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                @Override
                                public void onDismiss() {

                                }
                            },R.string.update_incompletely,true).show(getActivity().getFragmentManager(),ErrorDialog.TAG);
                        }else {
                            // startButtonSetEnable(true) also loads the host activity's
                            // ota_doc_url file and calls doStartUpdate unless end_ota is set, so
                            // this line can start the update by itself.
                            startButtonSetEnable(true);
                            initialChooseFileBtnText(1);
                            initialChooseFileBtnText(2);
                        }
                    }

                    if (Arrays.equals(status, STATUS_1) || Arrays.equals(OTAstatus,STATUS_2)) {// waiting for download master file

                        if (Arrays.equals(status, STATUS_1))
                        {
                            // At the Lib stage both files must still be selected in this fragment;
                            // otherwise the update cannot continue and the lib_abort message is
                            // shown.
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
                            // At the App stage the button labels show the Lib file as done and the
                            // App file as loading; without both selections the app_abort message
                            // is shown.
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


    /**
     * Mode-3 entry from check3byteUUID. It restores the last chosen file and, when the previous
     * 3-byte update succeeded, reports it as a dialog or, while paused, as a notification.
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
                        // Cleared only when the dialog is shown, so a success that arrived while
                        // paused is reported again on the next entry.
                        ThreeByteUpdateDone = 0; // Bring back to non-update status
                    } else {
                        builder.setContentTitle(getResources().getText(R.string.notification_title))
                                .setContentText(getResources().getText(R.string.update_successfully))
                                .setContentIntent(contentIntent);
                        Notification notification = builder.build();
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        manager.notify(1, notification);
                    }
                    endTag();
                }
            });
        }
    }

    /**
     * Shows the short ids of the OTA UUIDs and marks the screen as ready for autoUpdate.
     */
    private void showOTAuUID(){
        OtaSollavelActivity.Log.i(TAG, "Show Uuid");
        OtaSollavelActivity.Log.i(TAG, "(getActivity() != null: "+(getActivity() != null));
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // "0000feba-0000-...".split("-")[0] is "0000feba", and substring(4) leaves
                    // "feba".
                    tvService.setText("OTA Service ID:"+UUID_OTA.toString().split("-")[0].substring(4));
                    tvResp.setText("OTA_CMD ID:"+UUID_OTA_CMD.toString().split("-")[0].substring(4));
                    tvWrite.setText("OTA_DATA ID:"+UUID_OTA_DATA.toString().split("-")[0].substring(4));
                    OtaSollavelActivity.Log.i(TAG, "Arrays.equals(OTAstatus,STATUS_0): " + Arrays.equals(OTAstatus,STATUS_0));
                    // At stage 0 the start button is enabled only after the first disconnect
                    // request has been stored as sent.
                    if(Arrays.equals(OTAstatus,STATUS_0)){
                        int i = OtaSollavelActivity.sharedPref.getInt(getString(R.string.first_disconnect_flag), 0);
                        OtaSollavelActivity.Log.i(TAG, "sent0B00: " + i);
                        if (i == 1) { // only once the first disconnect request has been sent
                            OtaSollavelActivity.Log.i(TAG, "[B]btnStartUpdate.setEnabled(true)");
                            // Enabling start may begin the update at once through
                            // startButtonSetEnable.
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
     * Continues or starts an update after the service checks. Its three sections are not exclusive
     * and run in order: flow 2 with both files chosen, flow 1 (first loop request or retry), and
     * mode 3 with a chosen file.
     */
    public void autoUpdate(){
        OtaSollavelActivity.Log.i(TAG, "Enter autoUpdate()");
        if ((Arrays.equals(OTAstatus,STATUS_1) || Arrays.equals(OTAstatus,STATUS_2))
                && file1HasBeenSelected && file2HasBeenSelected) {
            // At the App stage the second file replaces the first, so checkFile and the reply
            // handlers, which read file and filedata, work on it.
            if(Arrays.equals(OTAstatus,STATUS_2)){
                file = file2;
                filedata = filedata2;
            }
            checkFile(file,filedata);
            // The customer version request starts the handshake; its reply is handled in the
            // Response_Customer_Version branch while proStatus is CusVerChk.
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
                    tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + '%');
                    progressDialog.setProgress(pgbProgress.getProgress() + 1); // --> Set 1% temporary, wait for Customer update.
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
            // No files yet in flow 2: the next start goes through reCheck, and the file buttons
            // are unlocked.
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
        // First flow-1 connection: the sent marker is stored, proStatus enters FirstOTALoopCheck
        // and the OTA loop request goes out after 1 s.
        if(OTAmode == 1 && SentZNZZOnFLOW1 == 0 && !UpdatingAbortFlag){
            OtaSollavelActivity.Log.i(TAG, "Initialize FLOW1 and send disconnect request after 1 sec.");
            OtaSollavelActivity.editor.putInt(getString(R.string.first_disconnect_flag), 1);
            OtaSollavelActivity.editor.commit();
            proStatus = procedureStatus.FirstOTALoopCheck;
            // CountDownTimer delivers its callbacks through a Handler of the creating thread,
            // which needs a Looper. Looper.loop() then runs this thread's queue and does not
            // return while it runs, so the sections below are not reached on this path.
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
        // A selected flow-1 file after an interrupted transfer: the handshake starts again from
        // the customer version.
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
            // Mode 3 with a file: the start request depends on CodeType, and it is written from
            // the indication-enable callback, so the reply can reach onDataAvailable.
            btnChooseFile.setEnabled(false);
            btnChooseFile2.setEnabled(false);
            OtaSollavelActivity.Log.i(TAG, "Device is 3bytes or 7bytes");
            Uuid uuid = new UuidManager(getActivity()).get();
            BluetoothGattService supportedGattService = bleService.getBleManager().getSupportedGattService(uuid.getUUID_UPDATE_CODE_SERVICE());
            writeCodeChar = supportedGattService.getCharacteristic(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC());
            if(CodeType.equals("00000000") || CodeType.equals("00000001")) {
                writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_3Bytes());
            }else if(CodeType.equals("00000100") || CodeType.equals("00000101")){
                // The 7-byte request carries file byte 0, bytes 1 and 2, and byte 3.
                writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_7Bytes(filedata[0],
                        new byte[]{filedata[1], filedata[2]},
                        filedata[3]));
            }
            writeCodeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            // Enable the response indication, then write the start request once it is set
            BluetoothGattCharacteristic indicationCharacteristic = supportedGattService.getCharacteristic(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC());
            bleService.getBleManager().notifyCharacteristic(indicationCharacteristic,true, new CallBack() {
                @Override
                public void callBack(BluetoothGattDescriptor BGD, int Position) {
                    // DataTransferring is set just before the start request is written.
                    proStatus = procedureStatus.DataTransferring;
                    bleService.getBleManager().writeCharacteristic(writeCodeChar);
                }
            });
            tvStatusBar.setText(R.string.master2slave);
            startButtonSetEnable(false);
            tvPercent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        OtaSollavelActivity.Log.i(TAG, "[[[onPause()]]]");
        super.onPause();
        // Marks the fragment as in the background; results go to notifications until onResume.
        pauseUpdating = true;
    }

    /**
     * Every notification or indication from the device arrives here. Mode 3 is handled first and
     * returns; otherwise the source characteristic picks the command, the data or the error-status
     * branch.
     */
    @Override
    public void onDataAvailable(String gatt, String uuid, String str_msg, byte[] msg){
        if (OTAmode == 3)
        {
            // Counter text for the packet being sent or acknowledged, built by Utils.decToHex with
            // width threeByteBinSize.
            String str_counter = Utils.decToHex(counter_3Bytes,threeByteBinSize);
            // Start accepted: the 16 bytes after the 4-byte header, offsets 4 to 19, go out as
            // packet 1.
            if (Arrays.equals(msg,Utils.Update_Code_Start_Response_Command_3Bytes())) {
                OtaSollavelActivity.Log.i(TAG, "Start successfully 3Bytes "+head);
                OtaSollavelActivity.Log.i(TAG, "Start counter_3Bytes: "+String.valueOf(counter_3Bytes));
                try {
                    flw.write(String.valueOf(counter_3Bytes)+"\t"+String.valueOf(head)+"\n");
                    flw.flush();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                for(int i=0;i<16;i++) {
                    updateData[i] = filedata[head];
                    head++;
                }
                // Setting the Update Code Data request command.
                writeCodeChar.setValue(Utils.Send_Update_Code_Data_Request_3Bytes(str_counter, updateData));
                // Retries every 50 ms until the write is queued, unless the fragment is destroyed.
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

            // A data reply matches only when it is built from the same counter and payload as the
            // last request, so updateData must stay unchanged until it arrives.
            if (Arrays.equals(msg,Utils.Send_Update_Code_Data_Response_3Bytes(str_counter,updateData))) {
                counter_3Bytes++;
                OtaSollavelActivity.Log.i(TAG, "Send successfully 3Bytes, start head: "+head);
                OtaSollavelActivity.Log.i(TAG, "Next counter_3Bytes: "+String.valueOf(counter_3Bytes));
                // Example: a 68-byte file holds 64 payload bytes, so after the fourth acknowledged
                // packet head is 68 and the end request is sent.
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

            // End success: the selection is cleared, the done flag is set, and the end broadcast
            // closes the activity.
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
            // For mode 3 the progress maximum is the file length, so head is the progress value
            // directly.
            pgbProgress.setProgress(head);
            tvPercent.setText(String.valueOf((int)(((double)pgbProgress.getProgress()/(double)pgbProgress.getMax())*100))+"%");
            progressDialog.setProgress(head);
            return;
        }

        // Command replies: byte 1 must equal the number of bytes after the first two, and byte 3
        // carries the result.
        if (uuid.equals(UUID_OTA_CMD.toString())) {
            // The length byte is printed as two hex digits and parsed as decimal: 0x06 gives "06"
            // and so 6, which an 8-byte reply passes.
            Integer dataLength = Integer.parseInt(String.format("%02x", msg[1]));
            if(((msg.length-2)!=dataLength) || (dataLength==0)) {
                tvError.setText(R.string.error_incorrect_data_length);
                return;
            }
            // Result byte 3 is read together with opcode byte 2; replies without one of these
            // result codes fall to default and are matched by their first four bytes.
            switch(msg[3]) {
                case 0x02 :
                    // Opcode 0x0B with result 0x02: the stored loop support is cleared and
                    // tResetConnInterval is posted, which requests the update start.
                    if(msg[2]==0x0B) {
                        OtaSollavelActivity.editor.putInt(getString(R.string.check_ota_loop),0);
                        OtaSollavelActivity.editor.commit();
                        isOTALoop = false;
                        //reset connInterval
                        new Handler().post(tResetConnInterval);
                    }
                    else {
                        // Opcode 0x09 with result 0x02 re-enables file selection.
                        if(msg[2]==0x09) {
                            // Re-enable to select file.
                            OtaSollavelActivity.Log.i(TAG, "[4]btnChooseFile.setEnabled(true)");
                            tvStatusBar.setText("");
                            btnChooseFile.setEnabled(true);
                        } else if(msg[2]==0x0C) {
                            // Opcode 0x0C with result 0x02: the high-speed request is refused, so
                            // the procedure start is requested directly, while highSpeedMode is
                            // still set.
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
                    // Opcode 0x0B with result 0x06: loop support is stored and any earlier
                    // updating result is cleared.
                    if(msg[2]==0x0B) {
                        OtaSollavelActivity.editor.putInt(getString(R.string.updating_result),0);
                        OtaSollavelActivity.editor.commit();
                        OtaSollavelActivity.editor.putInt(getString(R.string.check_ota_loop),1);
                        OtaSollavelActivity.editor.commit();
                        isOTALoop = true;
                    }
                    break;
                // The checks below are separate ifs, not an else-chain; each compares the first
                // four bytes with one expected reply and requires the matching proStatus.
                default :
                    byte[] temp = {msg[0],msg[1],msg[2],msg[3]};
                    int errorCounter;

                    // After the update-start reply the link is dropped 600 ms later;
                    // closeGattConnectionFlag, set by reCheck or onEnableUpdate, makes
                    // onDisconnected close the GATT.
                    if (Arrays.equals(temp,Utils.Response_Update_Start()))
                    {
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


                    // Flow-1 counterpart: tag the first disconnect and disconnect at once.
                    if (Arrays.equals(temp,Utils.Response_Reset_ConnInterval_FLOW1()))
                    {
                        CHKPT2_F1_FIRST_DISCONNECT = true;
                        taggingPoints(procedureFlowString.get(1));
                        bleService.getBleManager().disconnect();
                    }


                    // Reply bytes 4 to 7 must equal file bytes 0 to 3.
                    if (Arrays.equals(temp,Utils.Response_Customer_Version()))
                 {
                    if(proStatus == procedureStatus.CusVerChk) {
                        byte[] deviceVersion = new byte[]{msg[4], msg[5], msg[6], msg[7]};
                        if (Arrays.equals(deviceVersion, new byte[]{filedata[0], filedata[1], filedata[2], filedata[3]})) {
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
                            cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            // The product request is retried off the callback thread: about 100
                            // retries 50 ms apart, roughly 5 s, stopping early when destroyed or
                            // when proStatus falls back to Normal after a disconnect.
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
                    // Reply bytes 4 to 7 must equal file bytes 4 to 7; this retry loop runs on the
                    // callback thread itself.
                    if(proStatus == procedureStatus.ProVerChk) {
                        byte[] deviceVersion = new byte[]{msg[4], msg[5], msg[6], msg[7]};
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

                        // Both versions are read as big-endian 32-bit values: file bytes 00 00 01
                        // 02 give 0x0102, which is 258.
                        int fileVer = Integer.parseInt(String.format("%02x", filedata[8]) + String.format("%02x", filedata[9]) +
                                String.format("%02x", filedata[10]) + String.format("%02x", filedata[11]), 16);
                        int deviceVer = Integer.parseInt(String.format("%02x", msg[4]) + String.format("%02x", msg[5]) +
                                    String.format("%02x", msg[6]) + String.format("%02x", msg[7]), 16);
                        // The transfer continues only when the device version is at least the file
                        // version; right after an update the same comparison decides success.
                        if(deviceVer >= fileVer) {
                            // After a completed update this reply is the final verification:
                            // success is reported, the checkpoints are reset and the stored result
                            // is cleared, instead of starting another transfer.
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
                            // The next step follows the stored loop support: with support, the
                            // loop request, or the high-speed request when the first check already
                            // saw the loop; without it, the procedure start.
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
                            errorCounter=0;
                            // About 200 retries 50 ms apart, roughly 10 s.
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

                    // OTA loop reply: in the OTALoop step it leads to the high-speed request; in
                    // FirstOTALoopCheck it records loop support and re-enables file selection; in
                    // any other step it clears the first-disconnect marker and shows the step
                    // error.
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
                            if(proStatus == procedureStatus.FirstOTALoopCheck) {
                                skipOTALoop = true;
                                OtaSollavelActivity.editor.putInt(getString(R.string.check_ota_loop),1);
                                OtaSollavelActivity.editor.commit();
                                isOTALoop = true;
                                // Posted to the looper of the calling thread; only run() of the
                                // Thread object is used.
                                new Handler().post(new Thread(new Runnable() {
                                    public void run() {
                                        // Re-enable to select file.
                                        OtaSollavelActivity.Log.i(TAG, "[5]btnChooseFile.setEnabled(true)");
                                        tvStatusBar.setText("");
                                        btnChooseFile.setEnabled(true);
                                    }}));
                            }else {
                                OtaSollavelActivity.editor.putInt(getString(R.string.first_disconnect_flag), 0);
                                OtaSollavelActivity.editor.commit();
                                detectedWrongProcedure(String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.OTALoop.status()));
                            }
                            return;
                        }
                    }

                    if (Arrays.equals(temp,Utils.Response_High_Speed_Structure()))
                    {
                        // With hasErrorStatus (cleared in slow mode) a notification-disable
                        // request comes before the procedure start.
                        if(proStatus == procedureStatus.HighSpdStructure) {
                        highSpeedMode = true;
                        if(SPEED_MODE==0) {
                            hasErrorStatus = false;
                        }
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

                    // Start accepted: data notifications are enabled, head moves to the current
                    // block's data, and the first packets are sent.
                    if (Arrays.equals(temp,Utils.Update_Procedure_Start_Success())) {
                        if(proStatus == procedureStatus.PrepareStart) {
                            transmittingStatus = 4;
                            proStatus = procedureStatus.DataTransferring;
                            // Cleared before enabling, so the wait below ends when this enable
                            // request completes.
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
                            head = startHead[currentBlock];
                            OtaSollavelActivity.Log.i(TAG, "head"+head);

                            // High-speed mode sends the first packet and three more, each after
                            // the write lock is released. With hasErrorStatus the streaming thread
                            // sends the rest; without it, four go out per data notification.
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
                                // Spins until the notification enable completes, so the device's
                                // answers to these packets are received.
                                while (!bleService.getBleManager().getNotifyEnableCompleteFlag()) {
                                }
                                long enableEndTime = System.nanoTime();
                                long enableTime = enableEndTime - enableStartTime;
                                OtaSollavelActivity.Log.i(TAG,"Waiting for notify enable : "+String.valueOf(enableTime)+
                                        " nano seconds");
                                while (!bleService.getBleManager().writeCharacteristic(dataChar)) {
                                    if(onDestroyed){
                                        break;
                                    }
                                    OtaSollavelActivity.Log.i(TAG, "Write failed, retry.");
                                    continue;
                                }
                                // The payload is recorded in the host copy at otaDataIndex_Host.
                                for(int j=0;j<updateData.length;j++) {
                                    otaWriteMatchingData_Host[otaDataIndex_Host++] = updateData[j];
                                }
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
                                // One of the block's packets is accounted for.
                                updateCount[currentBlock]--;

                                for (int i=0; i<3;i++) {
                                    OtaSollavelActivity.Log.i(TAG, "updateCount: "+updateCount[currentBlock]);
                                    System.nanoTime();
                                    // Address plus 16 as six hex digits: 00 10 F0 is 0x0010F0,
                                    // plus 16 is 0x1100, padded to "001100", which gives bytes 00
                                    // 11 00.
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
                                // The first four packets of the block are out, so the start
                                // checkpoint is tagged.
                                CHKPT8_F1_LETS_START = true;
                                CHKPT8_F2_LETS_START = true;
                                taggingPoints(procedureFlowString.get(7));
                                OtaSollavelActivity.Log.i(TAG, "Update_Procedure_Start complete, start data transfer ==============================================================================================================================");
                                UpdatingStartTime = System.nanoTime();

                                if(hasErrorStatus) {
                                    // Streams the remaining packets of the block without waiting
                                    // for data notifications, and posts progress to the UI thread.
                                    dataTransferThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Ends when the block's packets are used up or the
                                            // link is no longer connected.
                                            while (updateCount[currentBlock]>0 && bleService.getBleManager().getState()==BluetoothGatt.STATE_CONNECTED) {
                                                OtaSollavelActivity.Log.i(TAG, "updateCount: "+updateCount[currentBlock]);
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

                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        pgbProgress.setProgress(pgbProgress.getProgress()+1);
                                                        tvPercent.setText(String.valueOf((int)(((double)pgbProgress.getProgress()/(double)pgbProgress.getMax())*100)) + "%");
                                                        progressDialog.setProgress(pgbProgress.getProgress()+1);
                                                    }
                                                });
                                                updateCount[currentBlock]--;
                                                // While paused, the same progress goes to the
                                                // notification.
                                                if(pauseUpdating) {
                                                    String text = String.valueOf((int)(((double)pgbProgress.getProgress()/(double)pgbProgress.getMax())*100)) + "%";
                                                    builder.setProgress(pgbProgress.getMax(), pgbProgress.getProgress(), false)
                                                            .setContentText(text);
                                                    manager.notify(1, builder.build());
                                                }
                                            }
                                            // The finish request is sent only when every packet
                                            // was queued, not after a dropped link.
                                            if(updateCount[currentBlock]==0) {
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
                                    // Slow mode: one packet at the start address, and each
                                    // successful data reply then sends the next.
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

                    // Finish reply: the next block starts, or after the last block the procedure
                    // end is sent. Example with blockSize 2: the first finish makes currentBlock 1
                    // and starts block 1; the second makes it 2 and ends.
                    if (Arrays.equals(temp,Utils.Update_Procedure_Finish_Success())) {
                        if(proStatus == procedureStatus.ProcedureFin) {
                            transmittingStatus = 6;
                            if (blockSize==++currentBlock) {
                                proStatus = procedureStatus.ProcedureEnd;
                                // The App stage ends flow 2: UpdateDone and the cleared files make
                                // the next connection verify the version.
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
                                // Flow 1: the host and controller copies are saved under OTALog
                                // with names taken from the file name minus its four-character
                                // extension, so "ota_a.bin" gives "ota_a_wr.dat" and
                                // "ota_a_on.dat"; a write error only prints.
                                if(OTAmode==1) {
                                    try {
                                        FileOutputStream fos;
                                        FileOutputStream fos2;
                                        String root = Environment.getExternalStorageDirectory().toString();
                                        String path = root + "/OTALog/";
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
                                    // Stored so that FirAction verifies the version even after the
                                    // fragment is recreated.
                                    OtaSollavelActivity.editor.putInt(getString(R.string.updating_result),1);
                                    OtaSollavelActivity.editor.commit();
                                    OneBinUpdateDone = 1;
                                    CHKPT9_F1_END_BIN = true;
                                    taggingPoints(procedureFlowString.get(8));
                                    file1HasBeenSelected = false;
                                    file = null;
                                    filedata = null;
                                }
                                // The device is expected to drop the link after the end request,
                                // and the GATT is then closed.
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
                                // Another block follows: the start request repeats, and its
                                // success handler picks startHead[currentBlock].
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

                    // End reply: the disconnect checkpoint of the stage is tagged, the transfer
                    // time logged, the end broadcast sent, and the end dialog shown or deferred.
                    if (Arrays.equals(temp,Utils.Update_Procedure_End_Success()))
                    {
                        if(proStatus == procedureStatus.ProcedureEnd) {
                            transmittingStatus = -1;
                            proStatus = procedureStatus.Normal;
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
                            // Nanoseconds divided by 10^9 give seconds; 12,500,000,000 ns logs
                            // 12.5.
                            OtaSollavelActivity.Log.i(TAG, "Total updaing time: "+String.valueOf((double)UpdatingTime/Math.pow(10,9)));
                            OtaSollavelActivity.Log.i(TAG, "Update successfully");
                            Intent sendIntent = new Intent("smartwristband.ACTION_NOTIFY_UPdateOTAEND");
                            getActivity().sendBroadcast(sendIntent);
                            // Created even while paused, so onResume can show it later.
                            procedureEndDialog = ErrorDialog.newInstance(R.string.procedure_end_message,false);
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
            // Data notifications: an error result in byte 3 stops here; otherwise the reply paces
            // the next packets.
            if (uuid.equals(UUID_OTA_DATA.toString())) {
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
                // High-speed mode: each data notification sends the next four packets from the
                // main looper, or the finish request once the block count has reached 0.
                if(highSpeedMode) {
                    dataTransferThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                    // Example: a block of 20 packets sends 4 at the start and 4 per notification
                    // (16, 12, 8, 4, 0 left); the notification after the count reaches 0 sends the
                    // finish request.
                    if(updateCount[currentBlock]>0) {
                        for(int k=0;k<4;k++) {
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
                    // Posting to the main-looper handler lets this callback return before the
                    // packets go out; onConnected and onDestroy drop a batch still queued.
                    sendAllData.post(dataTransferThread);
                }
                else {
                    // Slow mode: the reply must be the success reply for the current address; the
                    // next packet is then built and its write posted.
                    if (Arrays.equals(new byte[] {msg[0], msg[1], msg[2], msg[3]}, Utils.Data_Response_Success(currentAddress))) {
                        if (msg.length > 3)
                        {
                            // Setting the Content Data request command at the address plus 16.
                            if(updateCount[currentBlock]>0) {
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
                                // Posted to the looper of the calling thread, so the write happens
                                // after this callback returns.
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
                                // All packets of the block acknowledged: the finish is requested.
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
                // Error-status notifications only update the error text.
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

    /**
     * Validates the 3-byte update service configured through UuidManager: its response
     * characteristic must exist with exactly the notify property and its write characteristic with
     * exactly write-without-response. On success OTAmode becomes 3 and ThreeByteAction and
     * autoUpdate are posted.
     */
    private void check3byteUUID() {
        final Uuid UUID = new UuidManager(getActivity()).get();
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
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
            // Property values must match exactly, so a characteristic that is also readable (0x10
            // | 0x02 = 0x12) fails this check.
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
            if (writeChar.getProperties() != BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) {
                tvStatusBar.setText(R.string.write_error_property);
                startButtonSetEnable(false);
                return;
            }

            // Posting to the main looper lets this check run from any thread while still touching
            // views.
            Handler handler = new Handler(getActivity().getBaseContext().getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    OtaSollavelActivity.Log.i(TAG, "[6]btnChooseFile.setEnabled(true)");
                    tvStatusBar.setText("");
                    btnChooseFile.setEnabled(true);
                }
            });

            // OTAmode is set before the posted ThreeByteAction and autoUpdate run, so they see
            // mode 3.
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

    /**
     * Validates a firmware file for the current OTAmode and prepares the transfer state and
     * progress maximum. OTA files (modes 1 and 2) hold the versions in bytes 0 to 11, the block
     * count in bytes 16 to 19, one 8-byte entry per block from byte 22 with 3-byte start and end
     * addresses, the HEAD_END marker at 20 + 8*blocks and data from 28 + 8*blocks.
     */
    private void checkFile(File readBinFile, byte[] readBinBytes) {
        OtaSollavelActivity.Log.i(TAG, "Check file");
        // A missing or empty file is not checked, and FILE_CHECK_RESULT keeps its previous value.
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

        // The payload is the file minus its 4 header bytes: a 4100-byte file has 4096 and keeps
        // width 2, a 5000-byte file gets width 4.
        if (readBinBytes.length - 4 > 4096) {
            threeByteBinSize = 4;
        } else {
            threeByteBinSize = 2;
        }

        // Fresh host and controller copies sized to the file, written from index 0.
        otaWriteMatchingData_Host = null;
        otaWriteMatchingData_Host = new byte[readBinBytes.length];
        otaDataIndex_Host = 0;
        otaWriteMatchingData_Controller = null;
        otaWriteMatchingData_Controller = new byte[readBinBytes.length];
        otaDataIndex_Controller = 0;

        // Prefix before the first underscore of the lower-cased name: "OTA_v2.bin" gives "ota".
        String[] filehead = readBinFile.getName().toLowerCase().split("_");

        switch (OTAmode) {
            case 1:
                // Modes 1 and 2 accept only names starting with ota_; other names set result 1.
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
                blockSize = Long.parseLong(String.format("%02x", readBinBytes[16]) + String.format("%02x", readBinBytes[17]) + String.format("%02x", readBinBytes[18]) + String.format("%02x", readBinBytes[19]), 16);
                OtaSollavelActivity.Log.i(TAG, "blockSize " + blockSize);
                // The header must be complete: with 3 blocks the file needs at least 3*8 + 28 = 52
                // bytes.
                if (blockSize * 8 + 28 > readBinBytes.length) {
                    tvError.setText(R.string.error_no_header);
                    FILE_CHECK_RESULT = 2;
                    return;
                }
                // Data starts right after HEAD_END: 20 header bytes plus the block entries plus
                // the 8 marker bytes.
                int CopyRightStart = (int) blockSize * 8 + 28;
                int headPosition = (int) blockSize * 8 + 20;
                int anyaddressPosition = 22;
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
                for (int i2 = 0; i2 < blockSize; i2++) {
                    startAddress.add(new byte[]{
                            readBinBytes[anyaddressPosition], readBinBytes[anyaddressPosition + 1], readBinBytes[anyaddressPosition + 2]
                    });
                    // Packets per block are (end - start + 1) / 16; start 000000 and end 0000FF
                    // give 256 / 16 = 16 packets.
                    updateCount[i2] = (Integer.parseInt(String.format("%02x", readBinBytes[anyaddressPosition + 3])
                            + String.format("%02x", readBinBytes[anyaddressPosition + 4])
                            + String.format("%02x", readBinBytes[anyaddressPosition + 5]), 16)
                            - Integer.parseInt(String.format("%02x", readBinBytes[anyaddressPosition])
                            + String.format("%02x", readBinBytes[anyaddressPosition + 1])
                            + String.format("%02x", readBinBytes[anyaddressPosition + 2]), 16) + 1) / 16;
                    // Block data starts at the block's address plus the header size; with one
                    // block, start 000000 begins at offset 36.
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
                // Progress maximum: two steps per block (start and finish), plus every packet,
                // plus 4; one block of 16 packets gives 22.
                pgbProgress.setMax((int) blockSize * 2 + packetsNumber + 4);
                progressDialog.setMax(packetsNumber + (int) blockSize * 2 + 4);
                FILE_CHECK_RESULT = 0;
                break;
            // Same parsing for flow 2, applied to whichever file is passed in.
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
            // Mode 3: the name must start with os_ or app_; byte 0, as 8 binary digits, selects
            // CodeType for that prefix, and bytes 1 and 2 must equal the file length minus 4.
            case 3:
                if (!filehead[0].toLowerCase().equals("os")
                        && !filehead[0].toLowerCase().equals("app")) {
                    tvError.setText(R.string.error_device_file_incorrect);
                    FILE_CHECK_RESULT = 1;
                    return;
                }
                int codeSize = Integer.parseInt(String.format("%02x", readBinBytes[1])
                        + String.format("%02x", readBinBytes[2]), 16);

                // Byte 0x05 gives "101", padded to "00000101".
                String bString = Integer.toBinaryString(Integer.parseInt(String.format("%02x", readBinBytes[0]), 16));
                int padNum = 8 - bString.length();
                if (padNum > 0) {
                    for (int i = 0; i < padNum; i++) {
                        bString = "0" + bString;
                    }
                }
                OtaSollavelActivity.Log.i(TAG, "filehead[0].equals(OS_HEAD): " + filehead[0].equals("os"));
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
                // A size mismatch only sets the error text; the transfer state below is still
                // prepared.
                if (codeSize != (readBinFile.length() - 4)) {
                    tvError.setText(R.string.error_code_size);
                }

                // The counters restart at 1, and head skips the 4 header bytes.
                counter_3Bytes = 1;
                counter_7Bytes = 1;
                head = 4;
                updateData = new byte[16];
                pgbProgress.setMax(readBinBytes.length);
                progressDialog.setMax(readBinBytes.length);
                break;
        }
    }

    /**
     * Stores the service, registers this fragment as its listener, starts the connection timeout
     * on a fresh screen, and connects directly or, after a disconnect, through scan and reconnect.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // In dual mode nothing proceeds until HID pairing is connected, as in onStart.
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

        // Only a fresh screen (setting_modified 0) gets the 10 s connection timeout.
        if (OtaSollavelActivity.sharedPref.getInt(getString(R.string.setting_modified), 0) == 0) {
            final Thread mthread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 1;
                    hTimeoutChecker.sendMessage(msg);
                }
            });
            connectionTimeoutCountDown = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // After 10 s, a state other than 2 (connected) sends message 1 unless the
                        // fragment is gone.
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
        // A first connection connects directly on the main looper; after a disconnect, the scan
        // must see the device before firstReConnectionGo connects.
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
            // firstReConnectionGo leaves the timer null when a reconnect timer already exists,
            // hence the null check.
            if (firstScanAndReconnect != null)
                firstScanAndReconnect.start();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        bleService = null;
    }

    /**
     * Reads the whole file into an array of file.length() bytes. For a missing file length() is 0,
     * so an empty array comes back and callers treat it as no data.
     */
    private byte[] read(File file) {
        OtaSollavelActivity.Log.i(TAG, "File size: " + file.length());
        byte[] CypherBinFile = new byte[(int) file.length()];
        try {
            InputStream inputStream = null;
            try {
                inputStream = new BufferedInputStream(new FileInputStream(file));
                int totalBytesRead = 0;
                while (totalBytesRead < CypherBinFile.length) {
                    int bytesRemaining = CypherBinFile.length - totalBytesRead;
                    int bytesRead = inputStream.read(CypherBinFile, totalBytesRead, bytesRemaining);
                    // Only positive counts advance the offset.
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
        return CypherBinFile;
    }

    /**
     * Dialog confirmation: the same update-start request as reCheck.
     */
    @Override
    public void onEnableUpdate() {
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

    /**
     * Removes every handler callback and cancels every timer, so nothing posts to the destroyed
     * fragment.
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
     * Runs on connect and on destroy: the connection exists, so the reconnect timers and timeouts
     * stop.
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
     * Static so timer threads and callbacks can use it; it posts to the UI thread the resource
     * string plus the current step from getTransmittingStatus.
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

    public static String getTheDeviceAddrWhichHadConnected() {
        return checkDeviceAddress;
    }

    /**
     * Restores the file last chosen for this flow: FLOWn_fc1.config or FLOWn_fc2.config in the
     * app's external files directory holds its path on the first line, and the file is read and
     * checked. For OTAmode 2, slot 1 reads FLOW2_fc1.config.
     */
    private void initialChooseFileBtnText(final int fileNo) {
        // Initial view setting
        File baseFile = getActivity().getBaseContext().getExternalFilesDir(null);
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
                        String fileName = br.readLine();
                        OtaSollavelActivity.Log.i(TAG, "f1 exists: " + fileName);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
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
                            long t1 = System.currentTimeMillis();
                            final StringBuilder sb = new StringBuilder(filedata.length);
                            for (byte b : filedata)
                                sb.append(String.format("%02X ", b));
                            long t2 = System.currentTimeMillis();
                            long t = t2 - t1;
                            double time = t;
                            OtaSollavelActivity.Log.i(TAG, "Cost: " + time / 1000 + "s");
                            // substring(0, 59) keeps the first 20 bytes of the hex dump.
                            OtaSollavelActivity.Log.i(TAG, "Data(Size and first 16 bits): " + filedata.length + " " + sb.toString().substring(0, 59));
                        }
                        br.close();
                        // checkFile touches views, so it runs on the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (OTAmode == 1 || OTAmode == 3) {
                                    checkFile(file, filedata);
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

                        // This slot sets the button text directly, so it expects to run on the UI
                        // thread, as SecAction does.
                        btnChooseFile.setText("File Name:" + fileName);
                        // Byte[] to String testing
                        file2 = new File(fileName);
                        filedata2 = read(file2);
                        if (filedata2 != null && filedata2.length > 0) {
                            final StringBuilder sb = new StringBuilder(filedata2.length);
                            for (byte b : filedata2)
                                sb.append(String.format("%02X ", b));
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
     * Resets static and instance state to that of a fresh screen; onCreate calls it once per
     * fragment.
     */
    private void initialVariables() {
        UpdateDone = 0;
        OneBinUpdateDone = 0;
        ThreeByteUpdateDone = 0;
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

    /**
     * procedureFlow keys start at 1, so entries 1 to size are logged in order.
     */
    private void printFlow1ProcedureResult() {
        for (int i = 0; i < procedureFlow.size(); i++) {
            OtaSollavelActivity.Log.i(TAG, "[" + String.valueOf(i + 1) + "] " + procedureFlow.get(i + 1));
        }
    }

    /**
     * Clears the flow-1 checkpoints and the recorded flow after the final version check.
     */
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
     * Records the tag under the next number: after three tags, the fourth goes under key 4.
     */
    private void taggingPoints(String tag) {
        procedureFlow.put(procedureFlowStartNum, tag);
        procedureFlowStartNum++;
    }

    /**
     * Step description appended to the status bar; steps without a description give an empty
     * string.
     */
    public static String getTransmittingStatus() {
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
            default:
                return "";
        }

    }

    /**
     * Appends ten names, so indexes 1 to 10 exist for flow 1 after index 0 from onCreate.
     */
    private void initialProcedureTagFlow1() {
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
     * Appends thirteen names, so indexes 1 to 13 exist for flow 2.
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

    /**
     * Appends the error code to the status text on the UI thread; the code is the actual and the
     * expected step numbers joined by a dash.
     */
    private void detectedWrongProcedure(final String errorCode) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvStatusBar.setText(tvStatusBar.getText() + "\nWrong procedure!! error code: [" + errorCode + "]");
            }
        });
    }

    /**
     * Shows the recovered screen as disconnected and binds again, so onServiceConnected
     * reconnects.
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

    /**
     * Builds the shared notification builder and a PendingIntent that reopens the host activity
     * with NEW_TASK and CLEAR_TOP and the extra MainPageDelay set to 2; FLAG_UPDATE_CURRENT
     * refreshes the extras of an existing PendingIntent.
     */
    private void initialNotification() {
        manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo64);
        notificationIntent = new Intent(getActivity(), OtaSollavelActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("MainPageDelay", 2L);
        contentIntent = PendingIntent.getActivity(getActivity(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder = new NotificationCompat.Builder(getActivity().getBaseContext());
        builder.setSmallIcon(R.drawable.logo32)
                .setWhen(System.currentTimeMillis());
    }


	// BleManager.connectionState: 0 = disconnected, 1 = connecting, 2 = connected
	private void firstReConnectionGo(final String connectedAddress) {

		// The scan restarts with an empty result list; the caller starts the timer created below.
		OtaSollavelActivity.clearReconnDeviceList();
		OtaSollavelActivity.Log.i(TAG, "Start scan");
		OtaSollavelActivity.scanner.start();

		// Only one reconnect timer may run; otherwise the existing one is logged.
		if (firstScanAndReconnect == null && secondScanAndReconnect == null) {
			// Thirty seconds with 2 s ticks, like secondScanAndReconnect.
			firstScanAndReconnect = new CountDownTimer(30000, 2000) {
				@Override
				public void onTick(long millisUntilFinished) {
					OtaSollavelActivity.Log.i(TAG, "Reconnect count down: " + String.valueOf(millisUntilFinished / 2000));

					boolean isFoundReconnectedDevice = false;
					isFoundReconnectedDevice = OtaSollavelActivity.matchConnectedDeviceInNewList(connectedAddress);

					if (BleManager.connectionState == 0 && isFoundReconnectedDevice) {

						if (!onDestroyed) {
							if (OtaSollavelActivity.scanner.getScanningState()) {
								OtaSollavelActivity.Log.i(TAG, "Stop scanner");
								OtaSollavelActivity.scanner.stop();
							}
							Handler handler = new Handler(getActivity().getBaseContext().getMainLooper());
							OtaSollavelActivity.Log.i(TAG, "Start connect");
							handler.post(new Runnable() {
								@Override
								public void run() {
									bleService.getBleManager().connect(getActivity().getBaseContext(), deviceAddress);
								}
							});
						}

					} else if (BleManager.connectionState == 1 && isFoundReconnectedDevice) {
						OtaSollavelActivity.Log.i(TAG, "Device has found, waiting for connect to the device.");
						if (OtaSollavelActivity.scanner.getScanningState()) {
							OtaSollavelActivity.Log.i(TAG, "Stop scanner");
							OtaSollavelActivity.scanner.stop();
						}
					}

					if (BleManager.connectionState == 2) {
						OtaSollavelActivity.Log.i(TAG, "Device has connected.");
						if (OtaSollavelActivity.scanner.getScanningState()) {
							OtaSollavelActivity.Log.i(TAG, "Stop scanner");
							OtaSollavelActivity.scanner.stop();
						}
					}

					if (!isFoundReconnectedDevice) {
						OtaSollavelActivity.Log.i(TAG, "Device has not found.");
					}
				}

				@Override
				public void onFinish() {
					// On timeout: a device still disconnected gets the reset-Bluetooth request
					// now, or by notification with phase 1 when paused; one still connecting gets
					// another 30 s before the same request.
					if (!onDestroyed) {
						if (BleManager.connectionState != 2) {
							switch (BleManager.connectionState) {
								case 0:
									if (procedureEndDialog != null && !pauseUpdating) {
										procedureEndDialog.dismiss();
										procedureEndDialog = null;
									}
									startCountDownFlag = false;
									if (!pauseUpdating) {
										// Marks the dialog so the adapter checker does not react
										// to the adapter being disabled on dismissal.
										btResetDialogPopped = true;
										ErrorDialog btResetDialog = ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
											@Override
											public void onDismiss() {
												btResetDialogPopped = false;
												// Disabling the adapter lets rBleSwitchChecker
												// enable it again and start a new reconnect.
												if (bleService.getBleManager().getAdapter().isEnabled()) {
													bleService.getBleManager().getAdapter().disable();
												}
											}
										}, R.string.reset_bt_notification, false);
										btResetDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
									} else {
										builder.setContentTitle(getResources().getText(R.string.bt_reset_notifying_title)).setContentText(getResources().getText(R.string.bt_reset_notifying));
										Notification notification = builder.build();
										notification.flags = Notification.FLAG_AUTO_CANCEL;
										manager.notify(1, notification);
										reconnFailedNotifyTriggerPhase = 1;
									}
									firstScanAndReconnect = null;
									break;

								case 1:
									restartCountDownFlag = true;
									// A single 30 s wait for a connection that was already in
									// progress.
									new CountDownTimer(30000, 30000) {
										@Override
										public void onTick(long millisUntilFinished) { }

										@Override
										public void onFinish() {
											if (procedureEndDialog != null && !pauseUpdating) {
												procedureEndDialog.dismiss();
												procedureEndDialog = null;
											}
											restartCountDownFlag = false;
											startCountDownFlag = false;
											if (!onDestroyed) {
												if (BleManager.connectionState != 2) {
													if (!pauseUpdating) {
														btResetDialogPopped = true;
														ErrorDialog btResetDialog = ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
															@Override
															public void onDismiss() {
																btResetDialogPopped = false;
																if (bleService.getBleManager().getAdapter().isEnabled()) {
																	bleService.getBleManager().getAdapter().disable();
																}
															}
														}, R.string.reset_bt_notification, false);
														btResetDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
													} else {
														builder.setContentTitle(getResources().getText(R.string.bt_reset_notifying_title)).setContentText(getResources().getText(R.string.bt_reset_notifying));
														Notification notification = builder.build();
														notification.flags = Notification.FLAG_AUTO_CANCEL;
														manager.notify(1, notification);
														reconnFailedNotifyTriggerPhase = 1;
													}
												}
												firstScanAndReconnect = null;
											}
										}
									}.start();
									break;
							}
						}

					}

					// The scan stops when the timer ends, whatever the outcome.
					if (OtaSollavelActivity.scanner.getScanningState()) {
						OtaSollavelActivity.Log.i(TAG, "Stop scanner");
						OtaSollavelActivity.scanner.stop();
					}
				}

			};
		} else
			OtaSollavelActivity.Log.i(TAG, "firstScanAndReconnect exist: " + (firstScanAndReconnect != null) + ", secondScanAndReconnect exist: " + (secondScanAndReconnect != null));
	}

	/**
	 * Enabling the start button is also the auto-start trigger: unless the end broadcast was
	 * received, it loads the host activity's ota_doc_url file, checks it and calls doStartUpdate,
	 * which disables the button again.
	 */
	private void startButtonSetEnable(boolean enable) {
		OtaSollavelActivity.Log.i(TAG, "btnStartUpdate.setEnabled(" + enable + ")");
		btnStartUpdate.setEnabled(enable);
		
		if(enable==true && end_ota==false){
			file = new File(OtaSollavelActivity.ota_doc_url);
			filedata = read(file);
			checkFile(file, filedata);
			
			doStartUpdate();
		}
		
	}

	/**
	 * Starts the update when the files needed by OTAmode are loaded: mode 3 sends the 3-byte start
	 * request, flow 2 at STATUS_0 goes through reCheck, and flow 1 starts the version handshake.
	 */
	private void doStartUpdate() {

		// Only shows the prompt; the checks below decide whether anything starts.
		if (file == null || (file2 == null && OTAmode == 2)) {
			tvStatusBar.setText("Please select a file");
		}

		// Modes 1 and 3 need file and its data; mode 2 needs both files and their data.
		if ((file != null && filedata != null && (OTAmode == 1 || OTAmode == 3)) || (OTAmode == 2 && file2 != null && filedata2 != null && file != null && filedata != null)) {

			if (OTAmode == 1 || OTAmode == 3) {
				file1HasBeenSelected = true;
				OtaSollavelActivity.Log.i(TAG, "Modify the file1Selected flag: " + file1HasBeenSelected + ".");
			}
			if (OTAmode == 2) {
				file1HasBeenSelected = true;
				OtaSollavelActivity.Log.i(TAG, "Modify the file1Selected flag: " + file1HasBeenSelected + ".");
				file2HasBeenSelected = true;
				OtaSollavelActivity.Log.i(TAG, "Modify the file2Selected flag: " + file2HasBeenSelected + ".");
			}

			startUpdatingFlag = true;

			if (OTAmode == 3) {
				btnChooseFile.setEnabled(false);
				btnChooseFile2.setEnabled(false);

				OtaSollavelActivity.Log.i(TAG, "Device is 3bytes or 7bytes");
				UuidManager uuidManager = new UuidManager(getActivity());
				Uuid usedUuids = uuidManager.get();

				BluetoothGattService veriService = bleService.getBleManager().getSupportedGattService(usedUuids.getUUID_UPDATE_CODE_SERVICE());
				writeCodeChar = veriService.getCharacteristic(usedUuids.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC());
				// CodeType chooses the start request; any other value leaves writeCodeChar's
				// previous value.
				switch (CodeType) {
					case "00000000":
					case "00000001":
						writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_3Bytes());
						break;
					case "00000100":
					case "00000101":
						byte[] codes = new byte[2];
						codes[0] = filedata[1];
						codes[1] = filedata[2];
						writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_7Bytes(filedata[0], codes, filedata[3]));
						break;
				}
				writeCodeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

				BluetoothGattCharacteristic commandCh = veriService.getCharacteristic(usedUuids.getUUID_RESP_INDICATION_CHARACTERISTIC());
				// The start request is written only after the response indications are enabled.
				bleService.getBleManager().notifyCharacteristic(commandCh, true, new CallBack() {
					@Override
					public void callBack(BluetoothGattDescriptor descriptor, int status) {
						proStatus = procedureStatus.DataTransferring;
						bleService.getBleManager().writeCharacteristic(writeCodeChar);
					}
				});

				tvStatusBar.setText(R.string.master2slave);
				startButtonSetEnable(false);
				tvPercent.setVisibility(View.VISIBLE);

			} else if (OTAmode == 1 || OTAmode == 2) {

				if (!hasStatus) {
					OtaSollavelActivity.Log.i(TAG, "Start update and recheck flow type: OTA_FLOW1");
				} else {
					OtaSollavelActivity.Log.i(TAG, "Start update and recheck flow type: OTA_FLOW2");
				}

				BluetoothGattService bluetoothGattService = bleService.getBleManager().getSupportedGattService(UUID_OTA);
				cmdChar = bluetoothGattService.getCharacteristic(UUID_OTA_CMD);
				cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

				cmdChar.setValue(Utils.Request_Customer_Version());

				// Logs the request bytes in hex.
				StringBuilder stringBuilder = new StringBuilder(cmdChar.getValue().length);
				if (cmdChar != null) {
					final byte[] data = cmdChar.getValue();
					for (byte byteChar : data)
						stringBuilder.append(String.format("%02X ", byteChar));
				}
				OtaSollavelActivity.Log.i(TAG, "cmdChar: " + stringBuilder.toString());

				// Flow 2 at STATUS_0, or after autoUpdate asked for it, asks the device to begin
				// the update and disconnect.
				if (OTAmode == 2 && (Arrays.equals(OTAstatus, STATUS_0) || SentZNZZOnFLOW2 == true)) {
					reCheck();

					CHKPT4_F2_START_BUTTON = true;
					taggingPoints(procedureFlowString.get(3));

					SentZNZZOnFLOW2 = false;

				} else if (OTAmode == 2 && !Arrays.equals(OTAstatus, STATUS_0)) {
					// Later flow-2 stages only lock btnChooseFile2; autoUpdate drives the transfer
					// after the reconnection.
					btnChooseFile2.setEnabled(false);
				} else {
					// Flow 1: the start checkpoint is tagged and the customer version request is
					// sent.
					CHKPT4_F1_START_BUTTON = true;
					taggingPoints(procedureFlowString.get(3));

					btnChooseFile.setEnabled(false);
					btnCancel.setVisibility(View.INVISIBLE);

					transmittingStatus = 0;

					proStatus = procedureStatus.CusVerChk;
					bleService.getBleManager().writeCharacteristic(cmdChar);

					pgbProgress.setProgress(pgbProgress.getProgress()+1);
					tvPercent.setText(String.valueOf(((int) ((double) pgbProgress.getProgress() / (double) pgbProgress.getMax() * 100)) + "%"));
					progressDialog.setProgress(pgbProgress.getProgress() + 1);

					currentAddress = new byte[3];
					tvStatusBar.setText(R.string.master2slave);
					startButtonSetEnable(false);
					tvPercent.setVisibility(View.VISIBLE);
				}
			}

		}

	}
        
        private void prepareToAutoUpdate(){}

	/**
	 * Declining the enable-update dialog needs no action.
	 */
	@Override
	public void onCancel() {
	}
}
