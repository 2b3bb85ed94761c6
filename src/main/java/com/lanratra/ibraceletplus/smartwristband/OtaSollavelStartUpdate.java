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
    private static final UUID UUID_OTA_DATA = UUID
            .fromString("0000fa10-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_CMD = UUID
            .fromString("0000fa11-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_STATUS = UUID
            .fromString("0000fa12-0000-1000-8000-00805f9b34fb");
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

    private static final UUID UUID_3BYTE_USER_APP_OTA = UUID.fromString("0000ffb3-0000-1000-8000-00805f9b34fb");

    // lock byte sequence response from host and controller
    public static byte[] otaWriteMatchingData_Controller;

    private byte[] otaWriteMatchingData_Host;

    private static final byte[] OTA_DATA = new byte[] { 79, 84, 65, 95, 68, 65, 84,
            65 }; // OTA_DATA

    private static final byte[] OTA_CMD = new byte[] { 79, 84, 65, 95, 67, 77, 68 }; // OTA_CMD

    private static final byte[] USER_APP_OTA = new byte[] { 85, 83, 69, 82, 95, 65, 80, 80, 95, 79, 84, 65 }; // USER_APP_OTA

    private static final byte[] HEAD_END = new byte[] { 72, 69, 65, 68, 95, 69, 78,
            68 };// HEAD_END

    private static final byte[] OTA_STATUS = new byte[] { 79, 84, 65, 95, 83, 84,
            65, 84, 85, 83 };

    /**
     * Two-byte status values. STATUS_1 and STATUS_2 share the first byte 2 and differ only in the
     * second byte.
     */
    private static final byte[] STATUS_0 = new byte[] { 1, 0 };// STATUS
    private static final byte[] STATUS_1 = new byte[] { 2, 0 };// STATUS
    private static final byte[] STATUS_2 = new byte[] { 2, 1 };// STATUS

    // status codes reported by the device
    private static final byte UNDEFINED_OP_CODE = 2;
    /**
     * The device status codes are single bytes, compared against the status the device reports.
     */
    private static final byte UNKNOWN_DATA_FORMAT = 3;
    /**
     * This shares the value 3 with UNKNOWN_DATA_FORMAT, so a status byte of 3 matches both names
     * and a comparison cannot tell them apart.
     */
    private static final byte TERMINATE_PROCEDURE_UNSUCCESSFULLY = 3;
    private static final byte NO_VERSION_VALUE_FOUND = 4;
    private static final byte PROCEDURE_NOT_COMPLETE = 5;

    private static final byte[] DATA_ERROR_STATUS = new byte[] { 68, 65, 84, 65, 95, 69,
            82, 82, 79, 82, 95, 83, 84, 65, 84, 85, 83 };

    /**
     * These public static flags outlive any single fragment instance and are shared by all of
     * them. A new instance starts with whatever the previous one left, unless something resets
     * them.
     */
    public static int UpdateDone = 0;
    public static int OneBinUpdateDone = 0;
    public static int ThreeByteUpdateDone = 0;
    public static boolean hasErrorStatus = false;
    public static boolean fileChoosing = false;
    public static boolean lockBackPressed = false;

    public static TextView tvStatusBar;

    public static boolean indicateEnabled = false;
    public static boolean onCharacteristicWriteLock = false;

    /**
     * This static field is shared by every instance.
     */
    public static procedureStatus proStatus;

    public static boolean RecoverGatt = false;

    private int SPEED_MODE;

    /**
     * These are the values SPEED_MODE takes: 0 for slow update and 1 for fast update.
     */
    public static final int SPEED_MODE_SLOW_UPDATE = 0;
    public static final int SPEED_MODE_FAST_UPDATE = 1;

    /**
     * These final fields have no initializer here, so every constructor must assign each of them
     * exactly once.
     */
    private final int highSpeedSendTimes;

    public static boolean speedModeCheckingStart = false;
    public static int speedModeCheckingCounter = 0;


    public static int OTAmode = 0;

    /**
     * Holds exactly three bytes. The array is allocated once and shared statically, so writers
     * replace its contents rather than its length.
     */
    public static byte[] byteMatchToLock = new byte[3];
    /**
     * The host-side and controller-side data indexes advance separately. Each one counts its own
     * side's position in the matching data.
     */
    public static int otaDataIndex_Host = 0;
    public static int otaDataIndex_Controller = 0;


    /**
     * Starts empty, so no real device address can equal it until one is assigned.
     */
    private static String checkDeviceAddress = "";
    /**
     * Starts at -1 before any transmission status has been recorded.
     */
    private static int transmittingStatus = -1;


    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";


    private BluetoothGattCharacteristic cmdChar;
    private BluetoothGattCharacteristic dataChar;
    private BluetoothGattCharacteristic writeCodeChar;


    private int[] updateCount;
    private int counter_3Bytes;
    private int counter_7Bytes;

    // BLE UPDATE FILE OPERATE
    private File file;
    private File file2;
    private byte[] filedata;
    private byte[] filedata2;
    private byte[] updateData;
    private int[] startHead;
    private byte[] currentAddress;
    private List<byte[]> startAddress;
    private int head;
    private long blockSize;
    private int currentBlock;
    private String CodeType;


    private int FILE_CHECK_RESULT;
    private final int FILE_ERROR_FILE_IS_VALID;
    private final int FILE_ERROR_FILE_INCORRECT;
    private final int FILE_ERROR_NO_HEADER;

    /**
     * The command formats are eight-character binary strings. Read as numbers, AP 7-byte is 5, AP
     * 3-byte is 1, OS 7-byte is 4 and OS 3-byte is 0. The lowest bit separates AP from OS, and the
     * bit of value 4 separates the 7-byte form from the 3-byte form.
     */
    private final static String AP_COMMAND_FORMAT_7BYTES = "00000101";
    private final static String AP_COMMAND_FORMAT_3BYTES = "00000001";
    private final static String OS_COMMAND_FORMAT_7BYTES = "00000100";
    private final static String OS_COMMAND_FORMAT_3BYTES = "00000000";
    private static final String AP_HEAD = "app";
    private static final String OS_HEAD = "os";
    private static final String OTA_HEAD = "ota";

    private int SentZNZZOnFLOW1;
    private boolean SentZNZZOnFLOW2;
    private int disconnectedCountDownTimer;
    private Thread autoUpdateThread;
        Handler hAutoUpdateProcess;

    Handler sendAllData;

    /**
     * These are leading bytes of device responses. A response whose first byte is 9, 11 or 12 is
     * routed to the matching handling: connection-interval reset, OTA loop or high-speed mode.
     */
    private static final byte OTAResetIntervalPreByte = 9;
    private static final byte OTALoopRespPreByte = 11;
    private static final byte highSpeedRespPreByte = 12;

    /**
     * Value 6 marks that the device supports the OTA loop.
     */
    private final static byte OTALoop_Support = 6;

    /**
     * These are the flow identifiers. 0 means the flow is not yet known, 1 and 2 are the two OTA
     * flows, and 3 is the 3-byte flow.
     */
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
     * The static dialog outlives any single fragment instance, and it keeps whatever context it
     * was created with.
     */
    private static ProgressDialog progressDialog;

    // A magic number is used to identify different Intent
    private static final int FILE_CHOOSER = 0;
    private static final int FILE_CHOOSER2 = 1;

    public CountDownTimer discoverServiceCountDown;

    private boolean hasStatus;
    private boolean file1HasBeenSelected;
    private boolean file2HasBeenSelected;

    //storage the file data
    private StringBuilder saveFiledataBuilder;

    FileWriter flw;

    private boolean onDestroyed;

    private boolean isFirstConnect;
    private boolean serviceDiscoverCountDownFlag;
    private boolean isServiceDiscover;

    private String deviceAddress;
    private String deviceName;

    private boolean startUpdatingFlag;
    long UpdatingStartTime;
    long UpdatingEndTime;
    private byte[] OTAstatus;
    private boolean highSpeedMode;
    private boolean isOTALoop;
    private boolean pFSsetted;
    private boolean skipOTALoop;
    private boolean closeGattConnectionFlag;
    private boolean bleSwitchStatus;

    private boolean OTA_EXIST;
    private boolean THREE_BYTE_EXIST;

    private BroadcastReceiver bleActionsReceiver;
    /**
     * This receiver is final, so it must be created in every constructor. It cannot be replaced
     * later.
     */
    private final BroadcastReceiver mUpdateReceiver;

    private boolean continueOnDisconnectedProcedure;

    private boolean UpdatingAbortFlag;

    Handler hTimeoutChecker;
    Handler fstConnHandler;
    Handler hBleSwitchChecker;
    Runnable rBleSwitchChecker;

    public CountDownTimer firstScanAndReconnect;
    public CountDownTimer secondScanAndReconnect;

    private NotificationManager manager;
    private PendingIntent contentIntent;
    private Intent notificationIntent;
    private NotificationCompat.Builder builder;
    private Bitmap largeIcon;

    private boolean startCountDownFlag;
    private boolean restartCountDownFlag;

    private boolean ServConnFlag;

    private boolean enteredSetting;

    private Timer timer;
    private TimerTask timerTask;
    private TimerTask timerTask2;
    private boolean end_ota;

    private boolean saveLastFirmVerChkResult;

    private boolean progressCdFlag;

    private int progressCdCounter;

    private int timerCounter;
    private int reconnFailedNotifyTriggerPhase;

    private Handler timerTaskHandler;

    private Thread tResetConnInterval;
    private Thread tRequestOTALoop;
    private Thread tFlowCheckingThread;
    private Thread connectionTimeoutCountDown;
    Thread checkOTAcmdThread;
    Thread dataTransferThread;
    Thread countDown;

    /**
     * A wake lock keeps the device awake during the transfer. Every acquire must be paired with a
     * release, or the device stays awake.
     */
    private PowerManager.WakeLock wl;

    ErrorDialog connectionTimeoutDialog;
    ErrorDialog serviceDiscoveryTimeoutDialog;
    private ErrorDialog procedureEndDialog;

    /*
    OTA checking process
     */
    private Map<Integer, String> procedureFlow;
    private List<String> procedureFlowString;
    private int procedureFlowStartNum;

    private boolean btResetDialogPopped;

    private int threeByteBinSize;


    private BleService bleService;

    /*
flow UI checkpoint variables
*/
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

    private boolean serviceCheckComplete;
    private boolean chooseFileButtonClicked;
    boolean screenSettingComplete;
    private boolean pauseUpdating;
}
