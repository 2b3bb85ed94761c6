/*
 * Backs the profile tab inside MainActivity. It shows the user name, the step and sleep goals, the
 * avatar and the google_fit_switch, and sends row taps to other screens or to an exit sequence.
 * Settings are read from and written to the running-data store through IBraceletplusSQLiteHelper
 * by string key, so other screens see the same values. An avatar change goes through an album or
 * camera pick, then a crop, then a save to headimg.jpg, then an upload on a worker thread whose
 * reply comes back through a Handler. A receiver registered in onCreateView and removed in
 * onDestroy refreshes the female reminder row when a device-version notification arrives.
 */
package com.lanratra.ibraceletplus.smartwristband.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.newui.FeedBackActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.FemaleReminderActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.PersonInfoActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.AboutActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.HtmlContentActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.HtmlContentHelpActivity;
import com.lanratra.ibraceletplus.smartwristband.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;
import com.wangjie.wheelview.WheelView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Locale;

import me.imid.view.SwitchButton;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonFragment extends Fragment implements View.OnClickListener {
    private String TAG = getClass().getSimpleName();	
	/**
	 * File URI for headimg.jpg. The crop activity writes its output here, and request code 12
	 * reads it back. It stays null if the image directory could not be created.
	 */
	private Uri imageUri;
	/**
	 * File URI for headimg_temp.jpg. The camera writes its capture here, and it then becomes the
	 * input to the crop step.
	 */
	private Uri imageUricrop;
	private LinearLayout set_step_goal_layout;
	private LinearLayout set_sleep_goal_layout;
	private LinearLayout setting_help;
	private LinearLayout about_layout;
	private LinearLayout exit_app_layout;
	private LinearLayout user_agreement_layout;
	private LinearLayout user_privacy_layout;
	private MainActivity mainActivity;
	private TextView set_step_goal;
	private TextView set_sleep_goal;
	private TextView tvUserName;
	private String username;
	private LinearLayout feedback_layout;
	private LinearLayout female_reminder;
	private LinearLayout googlefit;
	private CircleImageView civUserIcon;
	/**
	 * Set by setPicToView just before the upload thread starts. updateUserAvatarRunnable reads it
	 * on that thread to know which file to send.
	 */
	private String curAvatarFilename;
    /**
     * Holds only the latest upload thread. Each new avatar starts a fresh thread and overwrites
     * this reference.
     */
    protected Thread updateUserAvatarThread;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_person, container,
				false);
		// The cast assumes the fragment is hosted by MainActivity. Later code calls its
		// OpenGoogleFit, setPersonalInfo, startLocation, finishService and process_authflag
		// methods.
		mainActivity = (MainActivity) getActivity();

		View personInfo = view.findViewById(R.id.person_info_layout);
		personInfo.setOnClickListener(this);

		set_step_goal_layout = (LinearLayout) view.findViewById(R.id.set_step_goal_layout);

		set_sleep_goal_layout = (LinearLayout) view.findViewById(R.id.set_sleep_goal_layout);

		set_sleep_goal = (TextView) view.findViewById(R.id.set_sleep_goal);
		set_step_goal = (TextView) view.findViewById(R.id.set_step_goal);
		setting_help = (LinearLayout) view.findViewById(R.id.setting_help);
		about_layout = (LinearLayout) view.findViewById(R.id.about_layout);
		exit_app_layout = (LinearLayout) view.findViewById(R.id.exit_app_layout);
		googlefit = (LinearLayout) view.findViewById(R.id.googlefit);
		civUserIcon = (CircleImageView) view.findViewById(R.id.civUserIcon);
		female_reminder = (LinearLayout)view.findViewById(R.id.female_reminder);
		feedback_layout = (LinearLayout)view.findViewById(R.id.feedback_layout);
		tvUserName = (TextView) view.findViewById(R.id.tvUserName);
		google_fit_switch = (SwitchButton) view.findViewById(R.id.google_fit_switch);
		setting_help.setOnClickListener(this);
		about_layout.setOnClickListener(this);
		exit_app_layout.setOnClickListener(this);
		female_reminder.setOnClickListener(this);
		feedback_layout.setOnClickListener(this);
		user_agreement_layout = (LinearLayout) view.findViewById(R.id.user_agreement_layout);
		user_privacy_layout = (LinearLayout) view.findViewById(R.id.user_privacy_layout);
		user_agreement_layout.setOnClickListener(this);
		user_privacy_layout.setOnClickListener(this);
		
		// The agreement and privacy rows are made visible here only when the default locale
		// language is "zh". Otherwise they keep whatever visibility the layout gives them.
		if ("zh".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
			user_agreement_layout.setVisibility(View.VISIBLE);
			user_privacy_layout.setVisibility(View.VISIBLE);
		}
		
		// Must run after the findViewById calls above, because initdefault writes into tvUserName,
		// set_step_goal and set_sleep_goal.
		initdefault();
		
		if (this.civUserIcon != null) {
			this.civUserIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Resources res = getResources();
					String[] items = new String[] {
							res.getString(R.string.change_avata_from_album),
							res.getString(R.string.change_avata_from_camera) };
					new AlertDialog.Builder(mainActivity)
							.setTitle(R.string.change_avata)
							.setItems(items,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
											// The index matches the order of the items array: 0 is
											// the album entry and 1 is the camera entry.
											switch(which) {
											case 0:
												getImageFromAlbum();
												break;
											case 1:
												getImageFromCamera();
												break;
											}
										}
									})
							.setNegativeButton(R.string.action_cancel, null)
							.show();
				}
			});
		}
		
		// An empty path from createSDCardDir skips both branches, so the avatar keeps the image
		// set by the layout. When a saved headimg.jpg exists it is shown; otherwise the male
		// drawable is used.
		String dirStr = SysUtils.createSDCardDir("/smartwristband/imgs");
		if (dirStr.length() != 0) {
			String filename = dirStr + "/headimg.jpg";
			if (SysUtils.fileIsExists(filename)) {
				File headimgFile = new File(filename);
				try {
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(mainActivity.getContentResolver(), Uri.fromFile(headimgFile));
					civUserIcon.setImageBitmap(bitmap);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				civUserIcon.setImageResource(R.drawable.male);
			}
		}
		
		// The stored value is the text "true" or "false", with "false" as the fallback, so a fresh
		// install starts with the switch off.
		google_fit_switch.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"Enable_google_fit", "false")));
		
		google_fit_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper,"Enable_google_fit", String.valueOf(isChecked));
				MainActivity. google_fit_enable=isChecked;
				if(isChecked){
					mainActivity.OpenGoogleFit();
					// Re-reads the static flag after OpenGoogleFit returns, so the switch shows
					// whatever value the flag holds at that point rather than the tap alone.
					buttonView.setChecked(MainActivity.google_fit_enable);
			     	 }
			}

		});
		
		HiddenOrShow();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("smartwristband.ACTION_NOTIFY_GET_DEVICEVERSION");
		// Registered on the activity rather than the fragment. The matching unregisterReceiver
		// call is in onDestroy.
		mainActivity.registerReceiver(receiver, intentFilter);
		
		return view;
	}

	@Override
	public void onDestroy() {
		// Guards against onDestroy running when onCreateView never assigned mainActivity, in which
		// case no receiver was registered.
		if (mainActivity != null) {
			mainActivity.unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	/**
	 * Listens only for the action string registered above and re-runs the visibility check, so the
	 * row updates once the firmware version has been stored.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("smartwristband.ACTION_NOTIFY_GET_DEVICEVERSION")) {
				HiddenOrShow();
			}
		}
	};
	
	/**
	 * Decides whether the female reminder row is visible. The row is hidden first and shown again
	 * only when every check passes, so a failed check always leaves it GONE.
	 */
	private void HiddenOrShow(){
		
		// A null row means onCreateView has not run yet, so there is no view to update.
		if(female_reminder == null){
			return;
		}
		
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		
		String bleDeviceName = bleDeviceItem.getBleDeviceName();
		
		// The stored firmware value is hex text, converted by hexStr2Str before the checks below.
		String deviceVer = SysUtils.hexStr2Str(getdeviceVersion());
		
		female_reminder.setVisibility(View.GONE);
		
		// Needs a known device name and a converted version of exactly 12 characters. Characters 4
		// through 7 (substring 4..8) are then handed to MatchUtil.supportFemale; any other length
		// yields false without calling it.
		boolean has = (bleDeviceName != null && deviceVer.length() == 12) ? MatchUtil.supportFemale(deviceVer.substring(4, 8)) : false;
		
		// shown only for supported firmware and a non-male gender setting
		if(has && Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"Gender","1"))!=1){
			female_reminder.setVisibility(View.VISIBLE);
		}
		
	}
	

	/**
	 * Fallback for getdeviceVersion when nothing is stored. An empty string makes the length check
	 * in HiddenOrShow fail, which hides the row.
	 */
	private String deviceVersion="";
	private SwitchButton google_fit_switch;
	
	/**
	 * Builds the key from the bound device address with its colons removed, so "AA:BB:CC:DD:EE:FF"
	 * reads "device_fw_AABBCCDDEEFF". With no stored address the key is just "device_fw_".
	 */
	private String getdeviceVersion() {
		
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		String addr = "";
		if (bleDeviceItem.getBleDeviceAddress() != null) {
			 String bleDeviceAddress = bleDeviceItem.getBleDeviceAddress();
			 addr = bleDeviceAddress.replaceAll(":", "");
		}
		return IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"device_fw_"+addr, deviceVersion);
	}
	
	@Override
	public void onResume() {
		
		// Returns early when the view has not been built, because the name label is needed below.
		if(tvUserName == null){
			return;
		}
		
		String passport = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"passport", "");
		username = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"username", "");
		tvUserName.setText(username);

		// An empty passport shows the demo_user string. Otherwise the label reads
		// nickname(username), for example "nick(user1)". This repeats the logic in initdefault so
		// the label updates after returning from PersonInfoActivity.
		if (passport.length() == 0) {
			username = getResources().getString(R.string.demo_user);
			tvUserName.setText(R.string.demo_user);
		} else {
			String nickname = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"nickname", "");
			tvUserName.setText(nickname + "("+username + ")");
		}
		
		// Rechecked on every resume because the gender setting may have changed in another screen.
		HiddenOrShow();
		
		super.onResume();
	}

	/**
	 * Fills the labels from stored settings, prepares the avatar URIs and attaches the goal
	 * dialogs. The sleep goal is stored as total minutes, and the step goal as a plain count.
	 */
	private void initdefault() {
		
		String dirStr = SysUtils.createSDCardDir("/smartwristband/imgs");
		// Both URIs are set only when the directory path is non-empty. Otherwise they stay null,
		// and the camera and crop flows do nothing with them.
		if (dirStr.length() != 0) {
			imageUri = Uri.fromFile(new File(dirStr + "/headimg.jpg"));
			imageUricrop = Uri.fromFile(new File(dirStr + "/headimg_temp.jpg"));
		}
		
		String passport = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"passport", "");
		username = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"username", "");
		tvUserName.setText(username);

		if (passport.length() == 0) {
			username = getResources().getString(R.string.demo_user);
			tvUserName.setText(R.string.demo_user);
		} else {
			String nickname = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"nickname", "");
			tvUserName.setText(nickname + "("+username +")");
		}
		
		//step_goal
		String goal_step = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"goal_step", String.valueOf(10000));
		set_step_goal.setText(goal_step);
		//sleep_goal
		String goal_sleep = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"goal_sleep", String.valueOf(8*60));;
		// Splits stored minutes into hours and minutes. The fallback of 480 gives 8 hours and 0
		// minutes, and a stored 450 gives 7 and 30.
		int hour = Integer.valueOf(goal_sleep)/60;
		int min = Integer.valueOf(goal_sleep)%60;
		
		set_sleep_goal.setText(hour+getResources().getString(R.string.sleep_hour)+min+getResources().getString(R.string.sleep_min));		
		
		set_step_goal_layout.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("InflateParams")
			public void onClick(final View v) {
				
				// With base 2000, max 50000 and delta 100 this gives (50000-2000)/100+1 = 481
				// entries, covering 2000, 2100 and so on up to 50000.
				int step_size = (maxGoalStep-baseGoalStep)/goalStepDelta+1;
				final String[] step_num = new String[step_size];
				for(int i=0;i<step_size;i++){
					step_num[i] = String.valueOf(i*goalStepDelta+baseGoalStep);
				}
				final String goal = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"goal_step",String.valueOf(10000));
				
				LayoutInflater inflater = (LayoutInflater) v.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View wheelview = inflater.inflate(R.layout.wheel_view, null);
				final WheelView wv = (WheelView) wheelview.findViewById(R.id.wheel_view_wv);
				wv.setItems(Arrays.asList(step_num));
				// Maps the stored goal back to a wheel index. The default 10000 becomes
				// (10000-2000)/100 = 80. A stored value outside the list range or off the 100 grid
				// gives an index that does not line up with an entry.
				wv.setSeletion((Integer.valueOf(goal)-baseGoalStep)/goalStepDelta);
				new AlertDialog.Builder(mainActivity)
						.setView(wheelview)
						.setTitle(getResources().getString(R.string.goal_step_title))
						.setPositiveButton(getResources().getString(R.string.action_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,int whichButton) {
												int n = wv.getSeletedIndex();
												// Inverse of the index mapping: index 80 gives
												// 80*100+2000 = 10000. The value is saved and then
												// pushed on through setPersonalInfo.
												int g = n*goalStepDelta+baseGoalStep;
												set_step_goal.setText(String.valueOf(g));
												IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper,"goal_step", String.valueOf(g));
												mainActivity.setPersonalInfo();
											}
										})
						.setNegativeButton(getResources().getString(R.string.action_cancel),
								null).show();

			}

		});
		
		set_sleep_goal_layout.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("InflateParams")
			public void onClick(final View v) {
				
				LayoutInflater inflater = (LayoutInflater) v.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View set_time = inflater.inflate(R.layout.set_time, null);
				final NumberPicker set_hour = (NumberPicker) set_time.findViewById(R.id.set_hour);
				final NumberPicker set_min = (NumberPicker) set_time.findViewById(R.id.set_min);
				
				String goal_sleep = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"goal_sleep", String.valueOf(8*60));
				int hour = Integer.valueOf(goal_sleep)/60;
				int min = Integer.valueOf(goal_sleep)%60;
				
				// Hours run from 1 to 24 and minutes from 0 to 59. A stored goal whose hour part
				// is 0 falls outside the picker range.
				set_hour.setMaxValue(24);
				set_hour.setMinValue(1);
				set_min.setMinValue(0);
				set_min.setMaxValue(59);
				set_hour.setValue(hour);
				set_min.setValue(min);
				// When the hour is 24 the minute picker is pinned to 0, so the longest goal is
				// exactly 24 hours (1440 minutes). The listener below keeps this rule as the hour
				// changes.
				if(hour == 24){
					set_min.setMinValue(0);
					set_min.setMaxValue(0);
				}
				// Blocking descendant focus stops the soft keyboard from opening on the picker
				// text fields, so values change only by scrolling.
				set_hour.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				set_min.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				set_hour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						if(newVal == 24){
							set_min.setMinValue(0);
							set_min.setMaxValue(0);
						}
						else{
							set_min.setMinValue(0);
							set_min.setMaxValue(59);
						}
						
					}
				});
				

				
				new AlertDialog.Builder(mainActivity)
						.setView(set_time)
						.setTitle(R.string.goal_sleep_title)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										
										int goal_hour = set_hour.getValue();
										int goal_min = set_min.getValue();
										// Stores the goal as total minutes, so 7 hours 30 minutes
										// is saved as 450. This is the same unit read back when
										// the label and pickers are set up.
										String goal_sleep = String.valueOf(goal_hour*60+goal_min);
										
										IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper,"goal_sleep", String.valueOf(goal_sleep));
										set_sleep_goal.setText(goal_hour+getResources().getString(R.string.sleep_hour)+goal_min+getResources().getString(R.string.sleep_min));
									}
								})
						.setNegativeButton(R.string.action_cancel,
								null).show();

			}

		});
	}
	
	/**
	 * Step-goal wheel settings. The wheel list, the initial index and the saved value all derive
	 * from these three numbers, so changing one changes every mapping.
	 */
	int baseGoalStep = 2000;
	int maxGoalStep = 50000;
	int goalStepDelta = 100;

	@SuppressLint("InflateParams")
	@Override
	public void onClick(View v) {
		Intent i = new Intent();

		// The device record is read on every tap, though only the help row uses the name. Help is
		// allowed only while a device name is stored.
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		String bleDeviceName = bleDeviceItem.getBleDeviceName();
		
		switch (v.getId()) {
		case R.id.person_info_layout:
			// Request code 2 is not handled in onActivityResult here. Updated profile data is
			// picked up in onResume instead.
			startActivityForResult(new Intent(mainActivity, PersonInfoActivity.class), 2);
			break;
		case R.id.setting_help:
			if (bleDeviceName != null) {
				Intent i_setting_help = new Intent(mainActivity,HtmlContentActivity.class);
				Bundle bSetting = new Bundle();
				bSetting.putString("title_name",getResources().getString(R.string.setting_help));
				bSetting.putInt("type", 0);
				i_setting_help.putExtras(bSetting);
				startActivity(i_setting_help);
			} else {
				Toast.makeText(mainActivity, getResources()
										.getString(R.string.app_device_disconnected),
								Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.about_layout:
			i.setClass(mainActivity, AboutActivity.class);
			startActivity(i);
			break;
		case R.id.exit_app_layout:
			// Exit order matters. Both flags are persisted and location and the service are
			// stopped before System.exit ends the process, after which no further code runs.
			IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper,"P_EXIT_APP",String.valueOf(true));
			mainActivity.startLocation(false);
			IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "ble_disconnect_mode", String.valueOf(true));
			mainActivity.finishService();
			mainActivity.finish();
			System.exit(0);
			break;
		case R.id.feedback_layout:
			i.setClass(mainActivity, FeedBackActivity.class);
			startActivity(i);
			break;
			
		case R.id.female_reminder:
			Intent intent = new Intent(mainActivity,FemaleReminderActivity.class);
			startActivity(intent);
			break;
		case R.id.user_agreement_layout:
			Intent i_agree = new Intent(getActivity(),HtmlContentHelpActivity.class);
			Bundle bundle_agree = new Bundle();
			bundle_agree.putString("title_name", "user_agreement");
			i_agree.putExtras(bundle_agree);
			startActivity(i_agree);
			break;
		case R.id.user_privacy_layout:
			Intent i_privacy = new Intent(getActivity(),HtmlContentHelpActivity.class);
			Bundle bundle_privacy = new Bundle();
			bundle_privacy.putString("title_name", "user_privacy");
			i_privacy.putExtras(bundle_privacy);
			startActivity(i_privacy);
			break;
		}
	}
	
	/**
	 * Request code 10. The picked image's URI comes back in the result intent's data and is passed
	 * on to the crop step.
	 */
	protected void getImageFromAlbum() {
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setType("image/*");
		startActivityForResult(i, 10);
	}

	/**
	 * Request code 11. The camera writes to imageUricrop, and no intent is launched when the image
	 * directory cannot be created.
	 */
	protected void getImageFromCamera() {
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String dirStr = SysUtils.createSDCardDir("/smartwristband/imgs");
		if (dirStr.length() != 0) {
			i.putExtra("return-data", false);
			i.putExtra(MediaStore.EXTRA_OUTPUT, imageUricrop);
			startActivityForResult(i, 11);
		}
	}

	/**
	 * Chains the three steps: 10 (album) and 11 (camera) both go to startPhotoZoom, and 12 (crop)
	 * reads the saved file. Any result other than RESULT_OK, such as a cancel, ends the chain
	 * silently.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK)
			return;
		if (requestCode == 10) {
			if (data == null)
				return;
			startPhotoZoom(data.getData());
		} else if (requestCode == 11) {
			String dirStr = SysUtils.createSDCardDir("/smartwristband/imgs");
			if (dirStr.length() != 0) {
				startPhotoZoom(imageUricrop);
			}
		} else if (requestCode == 12) {
			Bitmap bitmap = null;
			if (imageUri != null) {
				bitmap = decodeUriAsBitmap(imageUri);
				setPicToView(bitmap);
			}
		}
	}

	/**
	 * Requests a square 1:1 crop scaled to 160x160 JPEG, written to imageUri. Because return-data
	 * is false the bitmap is not put in the result intent, so request code 12 decodes the file
	 * instead.
	 */
	public void startPhotoZoom(Uri data) {
		Intent i = new Intent("com.android.camera.action.CROP");
		i.setDataAndType(data, "image/*");
		i.putExtra("crop", "true");
		i.putExtra("aspectX", 1);
		i.putExtra("aspectY", 1);
		i.putExtra("outputX", 160);
		i.putExtra("outputY", 160);
		i.putExtra("scale", true);
		i.putExtra("scaleUpIfNeeded", true);
		i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		i.putExtra("return-data", false);
		i.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		i.putExtra("noFaceDetection", true);
		startActivityForResult(i, 12);
	}

	/**
	 * Returns null when the URI cannot be opened or read. setPicToView then does nothing for a
	 * null bitmap.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = MediaStore.Images.Media.getBitmap(mainActivity.getContentResolver(), uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	/**
	 * Writes the bitmap as JPEG at quality 100, replacing the file. If the stream cannot be opened
	 * the method returns without writing. Flush and close errors are only logged.
	 */
	public void saveMyBitmap(Bitmap mBitmap, String bitName) {
		File f = new File(bitName);
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}

		mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		if (fOut != null) {
			try {
				fOut.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (fOut != null) {
			try {
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Saves the cropped image to headimg.jpg, starts an upload only when a passport is stored
	 * (demo users keep the image locally), and then shows the bitmap. curAvatarFilename must be
	 * assigned before the thread starts, because the runnable reads it.
	 */
	private void setPicToView(Bitmap photo) {
		if (photo != null) {
			String dirStr = SysUtils.createSDCardDir("/smartwristband/imgs");
			if (dirStr.length() != 0) {
				curAvatarFilename = dirStr + "/headimg.jpg";
				saveMyBitmap(photo, curAvatarFilename);
			}
			String passport = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"passport", "");
			if (passport.length() != 0) {
				updateUserAvatarThread = new Thread(updateUserAvatarRunnable);
				updateUserAvatarThread.start();
			}			
			if (civUserIcon != null) {
				civUserIcon.setImageBitmap(photo);
			}
		}
	}
	
	/**
	 * Overwrites the file (append is false) through a buffered JPEG stream at quality 100. It
	 * returns false on any exception, including a null bitmap.
	 */
	public static boolean saveImage(Bitmap bitmap, String filename) {
		try {
			FileOutputStream filOutputStream = new FileOutputStream(filename, false);  
			BufferedOutputStream os = new BufferedOutputStream(filOutputStream);  
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);  
			os.flush();   
			os.close();  
		} catch (Exception e) {  
			e.printStackTrace();
			return false;
		} 
		return true;
	}

	/**
	 * Runs the blocking upload off the UI thread and passes the response text, or "" on failure,
	 * to the Handler under the key "result".
	 */
	Runnable updateUserAvatarRunnable = new Runnable() {
		@Override
		public void run() {
			String string = updateUserAvatar(curAvatarFilename);
			Message resultMessage = new Message();
			Bundle b = new Bundle();
			b.putString("result", string);
			resultMessage.setData(b);
			updateUserAvatarHandler.sendMessage(resultMessage);
		}
	};
	
	/**
	 * Builds a request with an envelope of action_cmd, seq_id (the current time in milliseconds),
	 * version and source. The nested body holds the passport as tid, the user id as uid, vid, and
	 * the file bytes Base64-encoded as img. Any exception returns "", which the Handler then fails
	 * to parse as JSON.
	 */
	private String updateUserAvatar(String filename) {
		String httpurl = "http://api.wristband-service.example:8081/ronaldo-member";
		HttpPost postRequest = new HttpPost(httpurl);		

		try {
			JSONObject param = new JSONObject();
			param.put("action_cmd", "user_headimg_upload");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());
			param.put("source", "origin");
			
			JSONObject body = new JSONObject();
			body.put("tid", IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "passport", ""));
			body.put("uid", IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", ""));
			body.put("vid", SysUtils.getVID());
			byte[] datas = SysUtils.readFileSdcardFileBuffer(filename);
			String img = Base64.encodeToString(datas, Base64.DEFAULT);
			body.put("img", img);
			body.put("format", "jpg");
			param.put("body", body);
			Log.i(TAG, "url " + httpurl);
			StringEntity s = new StringEntity(param.toString());
			postRequest.setEntity(s);
			HttpClient client = new DefaultHttpClient();
			// A synchronous network call; it blocks the calling thread until the reply is read.
			HttpResponse httpResponse = client.execute(postRequest);
			HttpEntity e = httpResponse.getEntity();
			return EntityUtils.toString(e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}
	
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * builds the fragment, and handleMessage runs there instead of on the upload thread.
	 */
	Handler updateUserAvatarHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				Bundle b = msg.getData();
				String result = b.getString("result");
				JSONObject jsonResultObj = new JSONObject(result);
				// error_code is expected as a string holding a number. A missing key or a
				// non-string value lands in the catch blocks. Any code other than 200 is handed to
				// process_authflag with the whole reply.
				int error_code = Integer.valueOf((String) jsonResultObj.get("error_code"));
				if (error_code != 200) {
					mainActivity.process_authflag(jsonResultObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
