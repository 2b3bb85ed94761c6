package com.lanratra.ibraceletplus.smartwristband;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.sollavel.Ble.BleManager;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.CallBack;
import com.sollavel.Dialog.EnableUpdateDialog;
import com.sollavel.Dialog.ErrorDialog;
import com.sollavel.Utils;
import com.sollavel.Uuid;
import com.sollavel.UuidManager;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class OtaSollavelStartUpdate extends Fragment implements BleServiceListener, ServiceConnection, EnableUpdateDialog.onClickListener {

    private static final String TAG = OtaSollavelStartUpdate.class.getSimpleName();
    
	private boolean end_ota=false;
	
	private BleService bleService;
	
	public static TextView tvStatusBar;
	
	private NotificationManager manager;
	private NotificationCompat.Builder builder;

	private BluetoothGattCharacteristic cmdChar;
	private BluetoothGattCharacteristic writeCodeChar;

	private File file;
	private File file2;
	private byte filedata[];
	private byte filedata2[];

	private String deviceAddress;
	private byte[] currentAddress;

	private boolean file1HasBeenSelected = false;
	private boolean file2HasBeenSelected = false;
	private boolean onDestroyed;
	private boolean startUpdatingFlag = false;

	private Button btnChooseFile;
	private Button btnChooseFile2;
	private Button btnStartUpdate;
	private Button btnCancel;
	private ProgressBar pgbProgress;
	private TextView tvPercent;
	private static ProgressDialog progressDialog;

	public CountDownTimer firstScanAndReconnect;
	public CountDownTimer secondScanAndReconnect;
	private boolean startCountDownFlag;
	private boolean restartCountDownFlag;
	private boolean btResetDialogPopped;
	private ErrorDialog procedureEndDialog;
	private boolean pauseUpdating;
	private int reconnFailedNotifyTriggerPhase = 0;

	private boolean SentZNZZOnFLOW2;
	private String CodeType;

	private static final UUID UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");
        private static final UUID UUID_OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");

	private static final byte[] STATUS_0 = {0x01, 0x00};

	public static int OTAmode = 0;
	public static procedureStatus proStatus;

	private byte[] OTAstatus;

	private List<String> procedureFlowString;
	private boolean CHKPT4_F1_START_BUTTON, CHKPT4_F2_START_BUTTON;

	private static int transmittingStatus = -1;

	private boolean hasStatus;

	// BleManager.connectionState: 0 = disconnected, 1 = connecting, 2 = connected
	private void firstReConnectionGo(final String connectedAddress) {

		OtaSollavelActivity.clearReconnDeviceList();
		OtaSollavelActivity.Log.i(TAG, "Start scan");
		OtaSollavelActivity.scanner.start();

		if (firstScanAndReconnect == null && secondScanAndReconnect == null) {
			// Creates the timer only when neither reconnect timer is held, so a second call while
			// one is pending just logs; this method never calls start() on it, so the countdown
			// only runs once another caller starts it.
			firstScanAndReconnect = new CountDownTimer(30000, 2000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// The 2000 ms tick makes millisUntilFinished / 2000 count remaining ticks,
					// e.g. 30000 ms left logs 15.
					OtaSollavelActivity.Log.i(TAG, "Reconnect count down: " + String.valueOf(millisUntilFinished / 2000));

					boolean isFoundReconnectedDevice = false;
					isFoundReconnectedDevice = OtaSollavelActivity.matchConnectedDeviceInNewList(connectedAddress);

					// A connect is attempted only when the link is fully down and the old address
					// reappeared in the fresh scan list; the scan is stopped first so scanning and
					// connecting do not overlap.
					if (BleManager.connectionState == 0 && isFoundReconnectedDevice) {

						if (!onDestroyed) {
							if (OtaSollavelActivity.scanner.getScanningState()) {
								OtaSollavelActivity.Log.i(TAG, "Stop scanner");
								OtaSollavelActivity.scanner.stop();
							}
							// The connect call is posted to the main looper of the activity
							// context rather than run inside the tick.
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
					// After the 30 s window, anything short of connected (state 2) ends in either
					// a Bluetooth reset prompt or a grace period, unless the fragment is already
					// destroyed.
					if (!onDestroyed) {
						if (BleManager.connectionState != 2) {
							switch (BleManager.connectionState) {
								case 0:
									// The end-of-procedure dialog is only dismissed while the
									// screen is in the foreground; when paused it is left for
									// later.
									if (procedureEndDialog != null && !pauseUpdating) {
										procedureEndDialog.dismiss();
										procedureEndDialog = null;
									}
									startCountDownFlag = false;
									// In the foreground the user gets a dialog whose dismissal
									// turns the adapter off; when paused a notification is posted
									// instead and reconnFailedNotifyTriggerPhase is set to 1.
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
									// Clearing the reference lets a later firstReConnectionGo
									// build a new timer.
									firstScanAndReconnect = null;
									break;

								// Still connecting after 30 s: one more 30 s one-shot timer
								// (single tick equal to its length) waits before giving up with
								// the same reset prompt or notification.
								case 1:
									restartCountDownFlag = true;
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
												// Cleared only when not destroyed, so after
												// destruction the old reference stays and blocks a
												// new timer.
												firstScanAndReconnect = null;
											}
										}
									}.start();
									break;
							}
						}

					}

					// The scan is stopped at the end in every branch, including after destruction.
					if (OtaSollavelActivity.scanner.getScanningState()) {
						OtaSollavelActivity.Log.i(TAG, "Stop scanner");
						OtaSollavelActivity.scanner.stop();
					}
				}

			};
		} else
			OtaSollavelActivity.Log.i(TAG, "firstScanAndReconnect exist: " + (firstScanAndReconnect != null) + ", secondScanAndReconnect exist: " + (secondScanAndReconnect != null));
	}

	private void startButtonSetEnable(boolean enable) {
		OtaSollavelActivity.Log.i(TAG, "btnStartUpdate.setEnabled(" + enable + ")");
		btnStartUpdate.setEnabled(enable);
		
		// Enabling the start button also loads the firmware at ota_doc_url and starts the update
		// at once, unless end_ota is set; disabling only greys out the button.
		if(enable==true && end_ota==false){
			file = new File(OtaSollavelActivity.ota_doc_url);
			filedata = read(file);
			checkFile(file, filedata);
			
			doStartUpdate();
		}
		
	}

	private void doStartUpdate() {

		// This only sets a status message and does not return; the next check decides whether
		// anything runs.
		if (file == null || (file2 == null && OTAmode == 2)) {
			tvStatusBar.setText("Please select a file");
		}

		// Modes 1 and 3 need one loaded file; mode 2 needs both files loaded.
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

			// Mode 3 takes the code-update path: the start request goes to the write-code
			// characteristic with no response, and is sent only after notification on the
			// response-indication characteristic is enabled.
			if (OTAmode == 3) {
				btnChooseFile.setEnabled(false);
				btnChooseFile2.setEnabled(false);

				OtaSollavelActivity.Log.i(TAG, "Device is 3bytes or 7bytes");
				UuidManager uuidManager = new UuidManager(getActivity());
				Uuid usedUuids = uuidManager.get();

				BluetoothGattService veriService = bleService.getBleManager().getSupportedGattService(usedUuids.getUUID_UPDATE_CODE_SERVICE());
				writeCodeChar = veriService.getCharacteristic(usedUuids.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC());
				// The start request depends on CodeType; an unlisted value matches no case, so the
				// characteristic value is left unset and is still written. A 7-byte request is
				// built from the first four file bytes (byte 0, bytes 1 and 2 as codes, byte 3),
				// so the file must hold at least four bytes.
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
				bleService.getBleManager().notifyCharacteristic(commandCh, true, new CallBack() {
					@Override
					public void callBack(BluetoothGattDescriptor descriptor, int status) {
						proStatus = procedureStatus.DataTransferring;
						bleService.getBleManager().writeCharacteristic(writeCodeChar);
					}
				});

				tvStatusBar.setText(R.string.master2slave);
				// Disabling the button here does not re-enter the update, because only an enable
				// triggers it.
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

				// cmdChar.getValue() is read for the capacity before the null check, so that check
				// never guards this line.
				StringBuilder stringBuilder = new StringBuilder(cmdChar.getValue().length);
				if (cmdChar != null) {
					final byte[] data = cmdChar.getValue();
					for (byte byteChar : data)
						stringBuilder.append(String.format("%02X ", byteChar));
				}
				OtaSollavelActivity.Log.i(TAG, "cmdChar: " + stringBuilder.toString());

				// In mode 2, a recheck runs when the device reported STATUS_0 {0x01, 0x00} or the
				// flag was set earlier; the flag is reset so it applies only once.
				if (OTAmode == 2 && (Arrays.equals(OTAstatus, STATUS_0) || SentZNZZOnFLOW2 == true)) {
					reCheck();

					CHKPT4_F2_START_BUTTON = true;
					taggingPoints(procedureFlowString.get(3));

					SentZNZZOnFLOW2 = false;

				} else if (OTAmode == 2 && !Arrays.equals(OTAstatus, STATUS_0)) {
					btnChooseFile2.setEnabled(false);
				} else {
					CHKPT4_F1_START_BUTTON = true;
					taggingPoints(procedureFlowString.get(3));

					btnChooseFile.setEnabled(false);
					btnCancel.setVisibility(View.INVISIBLE);

					// Flow 1 path: sets the transfer state and the status to CusVerChk before
					// writing the version request, so the response is read in the right phase.
					transmittingStatus = 0;

					proStatus = procedureStatus.CusVerChk;
					bleService.getBleManager().writeCharacteristic(cmdChar);

					// The bar and the dialog are each moved one step up as soon as the request is
					// sent; the dialog is set one ahead of the bar. Percent uses integer
					// truncation, e.g. 1 of 200 shows 0%.
					pgbProgress.setProgress(pgbProgress.getProgress()+1);
					tvPercent.setText(String.valueOf(((int) ((double) pgbProgress.getProgress() / (double) pgbProgress.getMax() * 100)) + "%"));
					progressDialog.setProgress(pgbProgress.getProgress() + 1);

					// A fresh three-byte zero address is set for the transfer.
					currentAddress = new byte[3];
					tvStatusBar.setText(R.string.master2slave);
					startButtonSetEnable(false);
					tvPercent.setVisibility(View.VISIBLE);
				}
			}

		}

	}
        
        private void prepareToAutoUpdate(){}

	@Override
	public void onCancel() {
	}
}
