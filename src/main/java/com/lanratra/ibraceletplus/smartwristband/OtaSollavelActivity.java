/*
 * Drives a wristband firmware update screen: it reads the connected band's firmware version, asks
 * a web server for the latest firmware and, once the user agrees, downloads the file, rescans for
 * the band and hands it to OtaSollavelStartActivity. Control passes mostly through broadcasts
 * handled by mUpdateReceiver. The device-version reply starts a background HTTP query, and
 * firmwareUpgradeHandler rebroadcasts its JSON answer as a server-version event, which the
 * receiver compares before offering the download. A download-success broadcast binds the
 * BleScanCallback service and starts a BleDevicesScanner whose listener waits for the saved device
 * address. Static fields such as progressDialog, editor, scanner, reconnectedDeviceList and
 * bleDevice carry state between these steps and to other classes.
 */
package com.lanratra.ibraceletplus.smartwristband;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavel.Ble.BleDevicesScanner;
import com.sollavel.Ble.BleScanCallback;
import com.sollavel.Ble.BleUtils;
import com.sollavel.Log.AmiccomLogWriter;
import com.sollavel.MainActivity;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.DownloadFile;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband.widget.LoadingDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the back row and the two firmware buttons wired in init().
 */
public class OtaSollavelActivity extends BleFragmentActivity implements View.OnClickListener {
    private TextView tv_msg = null;
    private LinearLayout re_return = null;

	/**
	 * Name and address of the stored band, loaded through the SQLite helper in init(); the address
	 * is what the scan listener matches and what onResume reconnects to.
	 */
	private String  deviceName;
	private String  deviceAddress;

    private String startUpdateFwUrl;
	private TextView tv_fw, tv_hw;

	private Button but_sle_firmware, but_upgrade_firmware;
	private TextView tv_usable_fw;

	private ProgressBar mProgressBar;

    private BluetoothAdapter bluetoothAdapter = null;
    private LoadingDialog operatingDialog;
	
	private SharedPreferences share = null;
	/**
	 * Set from the launching intent's startUpdate extra; when true, onCreate skips the version
	 * check and downloads from the fwUrl extra straight away.
	 */
	private boolean startUpdate = false;
	/**
	 * Armed when a version read is requested; the device-version broadcast is acted on only while
	 * this is true, and the handler clears it, so one request yields at most one server query.
	 */
	private boolean bCheckFw = false;
	/**
	 * Phone battery percentage, kept up to date from ACTION_BATTERY_CHANGED.
	 */
	protected int phoneBattery;
	/**
	 * Device firmware version after hex decoding; the server comparison reads its characters from
	 * index 8 on.
	 */
	protected String fwVer;
	protected String newFwVer;
	
	public static final int UNKNOWN_CONNECTION_MODE = -1;
	public static final int NORMAL_CONNECTION_MODE = 0;
	public static final int PAIRED_CONNECTION_MODE = 1;
	public static final int PAIRED_HID_CONNECTION_MODE = 2;
	/**
	 * Reset to UNKNOWN when the band is found in a scan, and set to NORMAL only if the device
	 * reports no bond.
	 */
	public static int CONNECTION_MODE = UNKNOWN_CONNECTION_MODE;
    
	public static final long scanTime = 14000;
	public static AmiccomLogWriter Log = new AmiccomLogWriter();
	/**
	 * Created in downloadServerFwFile; the download and upgrade broadcast branches call it
	 * directly, so they expect a download to have been started first.
	 */
	private static ProgressDialog progressDialog;

    //scan parameter
    public static BleScanCallback bleScanCallback;
	/**
	 * Kept so onDestroy can unbind the scan service only if initializeScanner bound it.
	 */
	private ServiceConnection scanCallbackServiceConnection;

    //the shared preference that record settings for the app.
    public static SharedPreferences sharedPref;
    /**
     * Editor for the activity's private preferences, used by initialSomeImportantVariable to reset
     * the update flags.
     */
    public static SharedPreferences.Editor editor;

	public static int disOnce = 1;
    public static boolean intoUpdate = false;

    /**
     * Passed to BleDevicesScanner.setScanPeriod when the rescan starts.
     */
    private static final long SCAN_PERIOD = 500;
    public static BleDevicesScanner scanner;

	public static boolean logClosed;
	protected static final String TAG = "OtaSollavelActivity";

    /**
     * Full path of the firmware file last chosen by downloadServerFwFile.
     */
    public static String ota_doc_url = "";
    public static BluetoothDevice bleDevice;
    public static boolean pairedHIDModeConnected;

    //used to adjust whether the programe enters when it gets into onLeScan function in this activity
    public static int enterOnce;
    public static boolean isPaired;

    private boolean enteredUpdate = false;
    /**
     * Devices matched by the scan listener, without duplicates; static so the helper methods below
     * can query it without an instance.
     */
    private static List<BluetoothDevice> reconnectedDeviceList = new ArrayList<>();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        bStopService = false;
		setContentView(R.layout.ota);

        //set sharedPreference
        sharedPref = getPreferences(Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        // Must exist before init(), which reads the saved band's name and address through it.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 5);

		init();

        Intent st = getIntent();
        startUpdate = st.getBooleanExtra("startUpdate", false);
        newFwVer = st.getStringExtra("newFwVer");
        startUpdateFwUrl = st.getStringExtra("fwUrl");
        // Launched with startUpdate: shows the reading dialog and arms bCheckFw, then downloads
        // from the supplied URL without querying the server.
        if( startUpdate )
        {
            operatingDialog = new LoadingDialog(this);
            operatingDialog.setTips(getResources().getString(R.string.action_upgrade_firmware_reading_device_info));
            operatingDialog.setCanceledOnTouchOutside(false);
            operatingDialog.show();
            bCheckFw = true;
            // onCreate runs on the UI thread, so runOnUiThread executes this runnable immediately
            // rather than posting it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadServerFwFile(startUpdateFwUrl);
                }
            });
        }
        
	}

	private void init() {

        BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        deviceName = item.getBleDeviceName();
        deviceAddress = item.getBleDeviceAddress();

        //Set sharedPreference file name
        share = super.getSharedPreferences("walknote", MODE_PRIVATE);
		
		re_return = (LinearLayout) findViewById(R.id.return_back);
		re_return.setOnClickListener(this);
		
		tv_fw = (TextView) findViewById(R.id.tv_fw);
		tv_msg = (TextView) findViewById(R.id.tv_msg);
		tv_hw = (TextView) findViewById(R.id.tv_hw);
		but_sle_firmware = (Button) findViewById(R.id.but_sle_firmware);
		but_sle_firmware.setOnClickListener(this);
		but_upgrade_firmware = (Button) findViewById(R.id.but_upgrade_firmware);
		but_upgrade_firmware.setOnClickListener(this);
		tv_usable_fw = (TextView) findViewById(R.id.tv_usable_fw);
		
		mProgressBar = (ProgressBar)findViewById(R.id.progressbar_file);
		
		String firmware = share.getString("fw", "");
		tv_fw.setText(getResources().getString(R.string.firmware_version) + "\n");
		tv_hw.setText(getResources().getString(R.string.hardware_version) + "\n");
		
		// The DOWNLOAD_*, UPGRADE_* and UPdateOTAEND actions drive the later steps of the update,
		// and the device-version action starts the check.
		IntentFilter filter = new IntentFilter();
		filter.addAction("smartwristband.BLESTATECHANGED_BROADCAST");
		filter.addAction("smartwristband.service.ota.updateiii");
        filter.addAction("smartwristband.SCANDEVICEDATA_BROADCAST");
		filter.addAction("smartwristband.ACTION_NOTIFY_GET_DEVICEVERSION");
		
		filter.addAction("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
        filter.addAction("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS");
		filter.addAction("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR");
		filter.addAction("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START");
		filter.addAction("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING");
		filter.addAction("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS");
		filter.addAction("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR");
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction("smartwristband.ACTION_NOTIFY_UPdateOTAEND");
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(mUpdateReceiver, filter);
    }
	
	private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @SuppressLint("StringFormatInvalid")
		@Override
        public void onReceive(Context context, Intent intent) {
           final String action = intent.getAction();

            if(action.equals("smartwristband.SCANDEVICEDATA_BROADCAST")){
            }else if(action.equals("smartwristband.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT")) {
            }else if(action.equals("smartwristband.service.ota.updateiii")) {
            }else if(action.equals("smartwristband.ACTION_NOTIFY_GET_DEVICEVERSION")){
				// A version reply that arrives before any dialog was created is ignored; otherwise
				// the dialog is closed before bCheckFw is checked, so it never stays up.
				if( operatingDialog == null )return;
				operatingDialog.hide();
				operatingDialog.dismiss();
                if( !bCheckFw)
                    return;

                // Cleared first, so repeated replies do not start another server query.
                bCheckFw = false;
				// The extra is hex text decoded by SysUtils.hexStr2Str; substring(8) here and the
				// comparison later both need the decoded string to be at least 8 characters long.
				fwVer = intent.getStringExtra("deviceVersion").trim();
				fwVer = SysUtils.hexStr2Str(fwVer);
				String tmpW = fwVer.substring(8);
				tv_fw.setText(getResources().getString(R.string.firmware_version)+"\n"+tmpW);
				
				if( !SysUtils.isNetworkAvailable(OtaSollavelActivity.this) ) {
					//has no network
					new AlertDialog.Builder(OtaSollavelActivity.this)
							.setMessage(R.string.app_network_error_not_available)
							.setPositiveButton(R.string.action_ok, null)
							.show()
					;
				} else {
					//has network, then query the firmware info from the server
					String tmpC = "";
					if( fwVer.length()==12 )tmpC = fwVer.substring(4, 8);
				
					// Runs the HTTP query off the UI thread; the answer comes back through
					// firmwareUpgradeHandler.
					startGetFirmwareUpgradeInfoThread(fwVer);
				}
			} else if( action.equals("smartwristband.BLESTATECHANGED_BROADCAST")) {
				int stateVal = intent.getIntExtra("state", 0);
				
			} 
			else if(action.equals("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION")) {
				int errorCode = intent.getIntExtra("errorCode", 0);
				String firmwareVer = intent.getStringExtra("firmwareVer");
				String updateTips = intent.getStringExtra("updateTips");
				final String url = intent.getStringExtra("url");

				// Builds a digit string from the numeric char codes of the server version from
				// index 8 on; for example, a tail of V102 gives 86, 49, 48, 50 joined as 86494850.
				char getserverfwVer4[] = firmwareVer.toCharArray();
				String serverfwVer2 = "";
				for( int i=8; i< getserverfwVer4.length; i++ ){
					serverfwVer2 += (int)getserverfwVer4[i]+"";
				}

				// Same encoding for the device version, so both can be compared as integers.
				char getfwVer_2[] = fwVer.toCharArray();
				String fwVer_2 = "";
				for( int i=8; i< getfwVer_2.length; i++ ){
					fwVer_2 += (int)getfwVer_2[i]+"";
				}

				// If the digit string is empty or too long for an int, parsing fails and the value
				// stays 0, which can never pass the upgrade test below.
				int _serverfwVer2 = 0;
				try{
					_serverfwVer2 = Integer.valueOf(serverfwVer2);
				}catch(NumberFormatException e){
					e.printStackTrace();
				}

				int _fwVer2 = 0;
				try{
					_fwVer2 = Integer.valueOf(fwVer_2);
				}catch(NumberFormatException e){
					e.printStackTrace();
				}

				// V000 encodes to 86484848, the lowest device version for which an upgrade is
				// offered.
				char basefwVer[] = "V000".toCharArray();
				String basefwVer_2 = "";
				for( int i=0; i< basefwVer.length; i++ ){
					basefwVer_2 += (int)basefwVer[i]+"";
				}

				int _basefwVer2 = 0;
				try{
					_basefwVer2 = Integer.valueOf(basefwVer_2);
				}catch(NumberFormatException e){
					e.printStackTrace();
				}

				// Letters and digits all have two-digit codes, so for tails of equal length the
				// integer order follows the character order. The offer appears only when the
				// server value is higher and the device is at or above V000; otherwise the
				// newest-version message shows the device tail.
				if(errorCode==0 && _serverfwVer2 > _fwVer2 && _fwVer2 >= _basefwVer2){
					newFwVer = firmwareVer.substring(8);
					new AlertDialog.Builder(OtaSollavelActivity.this)
							.setTitle(R.string.app_info)
							.setMessage(updateTips)
							.setPositiveButton(R.string.action_upgrade, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The download starts only when the user confirms, using the
									// URL from the server reply.
									downloadServerFwFile(url);
								}
							}).setNegativeButton(R.string.action_cancel, null).show();
				}else{
					String tmpW = fwVer.substring(8);

					new AlertDialog.Builder(OtaSollavelActivity.this)
							.setTitle(R.string.app_info)
							.setMessage(
									String.format( getResources().getString(R.string.cur_firmware_version_is_newest), tmpW)
							)
							.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.show();
				}
			}else if(action.equals("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS")) {
				// Reuses the dialog created when the download began and pins it at 100 percent
				// while the band is rescanned.
				progressDialog.setTitle(R.string.upgrade_new_firmware_version);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(getResources().getString(R.string.download_new_firmware_version_file_success));
				progressDialog.setProgress(100);
				progressDialog.setCanceledOnTouchOutside(false);

                // Disconnects, then binds the scan service; the scan listener opens
                // OtaSollavelStartActivity when the saved address appears.
                disconnect(true);

                bluetoothAdapter = BleUtils.getBluetoothAdapter(getBaseContext());
                initializeScanner();
            }else if(action.equals("smartwristband.ACTION_NOTIFY_UPdateOTAEND")) {
				// Update finished: the OK button closes the screen, while the band is disconnected
				// and reconnected right away without waiting for the dialog.
				new AlertDialog.Builder(OtaSollavelActivity.this)
				.setTitle(R.string.app_info)
				.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_success))
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        finish();
					}
				}
				).show();
                disconnect(false);
                //reconnect to the BLE device
                reconnectBleDevice(deviceAddress);

			}else if(action.equals("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR")) {
				// Hides the progress and reports the failure with a toast; no retry is made.
				progressDialog.hide();
	            Toast.makeText(getApplicationContext(), R.string.download_new_firmware_version_file_error, Toast.LENGTH_SHORT).show();
			}else if(action.equals("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START")) {
				String result = intent.getStringExtra("message");
			}else if(action.equals("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING")) {
				int percent = intent.getIntExtra("percent", 0);
				int byteRate = intent.getIntExtra("byteRate", 0);
				int elapsedTime = intent.getIntExtra("elapsedTime", 0);
				// The percent from the update broadcast is shown as is.
				progressDialog.setProgress(percent);
				progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
			}else if(action.equals("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS")) {
				int percent = intent.getIntExtra("percent", 0);
				int byteRate = intent.getIntExtra("byteRate", 0);
				int elapsedTime = intent.getIntExtra("elapsedTime", 0);
				progressDialog.setProgress(percent);
				progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_success));
				progressDialog.hide();


			}else if(action.equals("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR")) {
			}
            else if(action.equals(Intent.ACTION_BATTERY_CHANGED)){
            	int level = intent.getExtras().getInt("level"); // get level of battery
                int maxLevel = intent.getExtras().getInt("scale"); // get max of battery
                // get percent value of battery
                phoneBattery = (level * 100) / maxLevel;
            }
        }
    };

    //-------------------------------Get server firmware file
    private void downloadServerFwFile(String url) {

        // Disconnects before downloading; if the returned directory path is empty, nothing else
        // happens and no dialog appears.
        disconnect(true);

		String path = SysUtils.createSDCardDir("/smartwristband/firmware");
		if (path.length() != 0) {
			String file = path+"/OTA_XXX_XXX_VFFF.bin";
            // Stored in the public static ota_doc_url so code outside this instance can find the
            // file.
            ota_doc_url = file;
			DownloadFile downloadFile = new DownloadFile(OtaSollavelActivity.this, url, file);
			downloadFile.execute();

            // The dialog is created after execute() but within the same UI-thread call, and the
            // receiver also runs on that thread, so the dialog exists before any download
            // broadcast is handled.
            progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			progressDialog.setTitle(R.string.upgrade_new_firmware_version);
			
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(getResources().getString(R.string.download_new_firmware_version_file_proceeding));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}
	/**
	 * Each call starts a new thread; only the bCheckFw gate in the caller keeps queries from
	 * repeating.
	 */
	private void startGetFirmwareUpgradeInfoThread(String fwVer) {
        Thread thread = new Thread(new firmwareUpgradeRunnable(fwVer));
        thread.start();
	}
	
	/**
	 * Carries the device version into the worker thread and hands both the raw server reply and
	 * that version back in one Message.
	 */
	class firmwareUpgradeRunnable implements Runnable {
		String fw;
		firmwareUpgradeRunnable(String fw) {
			this.fw = fw;
		}
		@Override
        public void run() {
			String result = firmwareUpgrade(fw);
			
			Message mmm = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			
			data.putString("deviceFwVer", fw);
			mmm.setData(data);
			firmwareUpgradeHandler.sendMessage(mmm);
		}
	}
	/**
	 * Built while the activity is constructed on the main thread, so messages are handled on the
	 * main looper, where the broadcast is sent.
	 */
	Handler firmwareUpgradeHandler = new Handler(new Handler.Callback() {
        @SuppressWarnings("unused")
		@Override
        public boolean handleMessage(Message msg) {
			Bundle data = msg.getData();
			String result = data.getString("result");
			String deviceFwVer = data.getString("deviceFwVer");
			Log.i(TAG, "upgrade result:" + result);
			try {
				// JSON字串

				JSONObject obj = new JSONObject(result);
				JSONObject lattedUpdateInfo = obj.getJSONObject("updateInfo");
				String versionCode = (String) lattedUpdateInfo.get("versionCode");
				String fwUrl = (String) lattedUpdateInfo.get("fwUrl");
				
				JSONObject updateTips = lattedUpdateInfo.getJSONObject("updateTips");
				String updateTipsDefault = (String) updateTips.get("default");
				
				Resources resources = getResources();
            	String appLang = resources.getString(R.string.app_lang);
				
				String updateTipsl = updateTipsDefault;
				// The language key comes from R.string.app_lang; a missing or JSON-null entry
				// falls back to the default tip.
				if(!updateTips.isNull(appLang)) {
					updateTipsl =(String) updateTips.get(appLang);
				}

                // Always 0 here, so the receiver's errorCode check passes whenever this broadcast
                // is sent.
                int errorCode = 0;
                Log.i("OtaSollavelActivity", "ble auth result : " + errorCode);

                // Rebroadcast instead of handled in place; mUpdateReceiver picks it up and does
                // the version comparison.
                Intent intent = new Intent("smartwristband.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
                intent.putExtra("errorCode", errorCode);
				intent.putExtra("firmwareVer", versionCode);
				intent.putExtra("updateTips", updateTipsl);
				intent.putExtra("url", fwUrl);
                intent.putExtra("deviceFwVer",deviceFwVer);
                sendBroadcast(intent);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch( Exception e ) {
				e.printStackTrace();
			}
			return true;
        }
    });	
	
	private String firmwareUpgrade(String fwVer) {		
		try {
			String fwC = "";
			// Only a 12-character version yields the four characters at indexes 4 to 7 used in the
			// URL; any other length formats the URL with an empty string.
			if( fwVer.length()==12 )fwC = fwVer.substring(4, 8);
			String url = String.format(getString(R.string.fw_upgrade_xml), fwC);
            HttpPost request = new HttpPost(url);

            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("method", "bracelet.firmwareupgrade"));
            request.setEntity(new UrlEncodedFormEntity(params));
            // Blocking call; it runs on the worker thread started by
            // startGetFirmwareUpgradeInfoThread.
            HttpResponse response = new DefaultHttpClient().execute(request);
            return EntityUtils.toString(response.getEntity(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch( Exception e ) {
			e.printStackTrace();
		}
        // Any failure returns an empty string, which the handler's JSON parse then rejects.
        return "";
	}
    //---------------------------------------
	
    private void initializeScanner() {
		// Binds the BleScanCallback service; the scanner is created only once the binder arrives,
		// because it needs the service instance as its callback.
		Intent bindIntent = new Intent(this, BleScanCallback.class);
		scanCallbackServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder rawBinder) {
				Log.i(TAG, "onServiceConnected");
				bleScanCallback = ((BleScanCallback.LocalBinder) rawBinder).getService();
				BleScanCallback.BleServiceListener listener = new BleScanCallback.BleServiceListener() {

					@Override
					public void onLeScanListener(BluetoothDevice device, int rssi, byte []scanRecord, String scanRecordNameStr) {
                        Log.i(TAG, "device.getAddress()= "+device.getAddress());
                        // Matches the saved address ignoring case; every other advertiser is
                        // skipped.
                        if(device.getAddress().equalsIgnoreCase(deviceAddress) ) {
                            // The contains check keeps the list free of duplicates across repeated
                            // scan hits.
                            if( !reconnectedDeviceList.contains(device) )
                                reconnectedDeviceList.add(device);
                            enteredUpdate = true;
                            bleDevice = device;
                            MainActivity.Log.i(TAG,"A device has been choice, name: "+device.getName()+", address: "+device.getAddress());
                            isPaired = false;
                            CONNECTION_MODE = UNKNOWN_CONNECTION_MODE;
                            int bondState = device.getBondState();
                            if (bondState == BluetoothDevice.BOND_NONE) {
                                CONNECTION_MODE = NORMAL_CONNECTION_MODE;
                            }
                            // adjust whether the programe enters when it gets into onLeScan function in this activity
                            enterOnce = 0;
                            Intent ota = new Intent(OtaSollavelActivity.this, OtaSollavelStartActivity.class);
                            ota.putExtra("DEVICE_NAME", deviceName);
                            ota.putExtra("DEVICE_ADDRESS", deviceAddress);
                            startActivity(ota);
                            // Stops scanning and closes the download dialog once the update screen
                            // has been launched.
                            scanner.stop();
                            progressDialog.dismiss();
                        }
						
					}
				};
				bleScanCallback.setServiceListener(listener);				
				
				scanner = new BleDevicesScanner(bluetoothAdapter, bleScanCallback);
				scanner.setScanPeriod(SCAN_PERIOD);
				scanner.start();
			}

			@Override
			public void onServiceDisconnected(ComponentName classname) {
				bleScanCallback = null;

			}
		};

		bindService(bindIntent, scanCallbackServiceConnection, BIND_AUTO_CREATE);		
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch( id ) {
		case R.id.but_sle_firmware:
        	operatingDialog = new LoadingDialog(this);
        	operatingDialog.setTips(getResources().getString(R.string.action_upgrade_firmware_reading_device_info));
    		operatingDialog.setCanceledOnTouchOutside(false);
        	operatingDialog.show();
			// readDeviceInfo requests the version, and the reply arrives as
			// ACTION_NOTIFY_GET_DEVICEVERSION. bCheckFw is set within the same UI-thread call, so
			// it is already true when that broadcast is handled.
			readDeviceInfo();
			bCheckFw = true;
            break; 
		case R.id.return_back:
			finish();
			break;
        }
    }

    /**
     * Replaces the list with a new empty one after clearing the old one, so anyone still holding
     * the old list sees it empty.
     */
    public static void clearReconnDeviceList() {
        reconnectedDeviceList.clear();
        reconnectedDeviceList = null;
        reconnectedDeviceList = new ArrayList<>();
    }

    /**
     * Uses case-sensitive equals, unlike the case-insensitive match in the scan listener; returns
     * true if any stored device has exactly that address.
     */
    public static boolean matchConnectedDeviceInNewList(String str) {
        boolean temp = false;
        for (int index = 0; index < reconnectedDeviceList.size(); index++) {
            if (reconnectedDeviceList.get(index).getAddress().equals(str)) {
                temp = true;
            }
        }
        return temp;
    }

    /**
     * Joins the addresses with commas and trims the trailing one; for example, two devices give
     * addr1,addr2, and an empty list gives an empty string.
     */
    public static String getScannedDeviceListString() {
        String list = "";
        for(int i = 0; i < reconnectedDeviceList.size(); i++) {
            list+= reconnectedDeviceList.get(i).getAddress()+",";
        }
        if(list.length() > 0) {
            list = list.substring(0, list.length()-1);
        }
        return list;
    }

    private void initialSomeImportantVariable() {
        // Resets four integer flags to 0 and commits after each put, using the static editor
        // created in onCreate.
        OtaSollavelActivity.editor.putInt(getString(R.string.setting_modified), 0);
        OtaSollavelActivity.editor.commit();
        OtaSollavelActivity.editor.putInt(getString(R.string.updating_result), 0);
        OtaSollavelActivity.editor.commit();
        OtaSollavelActivity.editor.putInt(getString(R.string.first_disconnect_flag), 0);
        OtaSollavelActivity.editor.commit();
        OtaSollavelActivity.editor.putInt(getString(R.string.check_ota_loop), 0);
        OtaSollavelActivity.editor.commit();
    }

    @Override
    public void onBackPressed() {
        // Back is blocked only while intoUpdate is true and OtaSollavelStartUpdate.lockBackPressed
        // is set; otherwise the default behaviour runs.
        if(!intoUpdate) {
            super.onBackPressed();
        }else {
            if(!OtaSollavelStartUpdate.lockBackPressed) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");

        // Resets the update flags before releasing the service binding and the receiver registered
        // in init().
        initialSomeImportantVariable();

        if(scanCallbackServiceConnection != null)
            unbindService(scanCallbackServiceConnection);

        unregisterReceiver(mUpdateReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reconnects to the stored band each time the screen comes to the foreground, including
        // right after onCreate.
        if(deviceAddress != null) {
            reconnectBleDevice(deviceAddress);
        }
    }
}
