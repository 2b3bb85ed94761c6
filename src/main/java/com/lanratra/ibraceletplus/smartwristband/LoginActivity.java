/*
 * Runs the sign-in screen for the wristband app. An email and password login posts JSON to the
 * member server on a background thread and hands the reply to a UI-thread handler. On success that
 * handler saves the passport, user id, user name and per-device read times to SQLite, then opens
 * MainActivity. QQ and Facebook logins (through ShareSDK) and WeChat logins (through its SDK and a
 * broadcast) all end in LoginByThird, which sends a register_login request and parses the reply in
 * ProcessingResults. Both paths share the logining flag, the loading dialog and the username
 * field, so a back press can cancel whichever login is running.
 */
package com.lanratra.ibraceletplus.smartwristband;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.HtmlContentHelpActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.PermissionGuideActivity;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband.widget.LoadingDialog;
import com.lanratra.ibraceletplus.smartwristband.wxapi.WXEntryActivity;
import com.mob.tools.utils.UIHandler;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the third-party login icons, as the message callback for
 * UIHandler, and as the ShareSDK listener, so each third-party step re-enters this activity.
 */
public class LoginActivity extends Activity implements OnClickListener,
		Callback, PlatformActionListener {
	/**
	 * Replaced with a new dialog on each login attempt; the result handlers and resetLoginState
	 * hide and dismiss whichever dialog is current.
	 */
	protected LoadingDialog operatingDialog;
	/**
	 * Holds the email/password worker thread only; third-party logins start their own unnamed
	 * thread and leave this null.
	 */
	protected Thread loginThread = null;
	protected String username;
	protected String password;
	LinearLayout llAgreementPrivacy;
	private String TAG = "Login activity";
	/**
	 * True from the start of any login until its reply is processed; resetLoginState reads it to
	 * choose between cancelling the login and closing the screen.
	 */
	private boolean logining = false;
	/**
	 * Created in initDb before anything reads or writes running data, so init must call initDb
	 * first.
	 */
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	private static final String SHAREDPREFERENCES_NAME = "first_pref";
	/**
	 * Built when the activity is constructed, so it posts to the UI thread; this is why toasts and
	 * navigation here are allowed even though the request ran on a worker.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			Bundle data = msg.getData();
			String val = data.getString("result");
			Log.w(TAG, "result:" + val);
			try {
				// A failed request yields an empty string, which makes this throw JSONException;
				// the finally block still clears the login state and the dialog.
				JSONObject json = new JSONObject(val);
				String tid = "";
				String uid = "";
				int activate_flag = 0;

				// error_code arrives as a JSON string, e.g. "200", so it is cast to String and
				// parsed rather than read with getInt.
				int login_error_code = Integer.valueOf((String) json
						.get("error_code"));
				Log.w(TAG, "ble login result : " + login_error_code);

				switch (login_error_code) {
				case 200:
					tid = (String) json.getJSONObject("body").get("tid");
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
							"username", username);
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
							"passport", tid);
					uid = (String) json.getJSONObject("body").get("uid");
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
							"userid", uid);

					JSONObject obj = json.getJSONObject("body");
					Iterator<String> it = obj.keys();
					while (it.hasNext()) {
						String mac = it.next();
						// Each body key starting with LT_ carries the last read time for one band,
						// keyed by that band's identifier.
						if (mac.startsWith("LT_")) {
							// Appending three zeros multiplies the value by 1000 in text form,
							// e.g. "1500000000" becomes "1500000000000".
							String macLastReadTime = obj.getString(mac) + "000";
							Log.w(TAG, "sm  lasttime value" + macLastReadTime);
							// Only the segment after the first underscore is kept, e.g. uid 42 and
							// key LT_AABBCC give User_42_Mac_AABBCC_Last_Read_Band_Data_Time.
							String columnName = String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", 
									uid, mac.split("_")[1]);
							IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, columnName, 
									String.valueOf(macLastReadTime));
						}
					}
					Toast.makeText(LoginActivity.this,
							R.string.app_login_success, Toast.LENGTH_LONG).show();
					forwardToMain();
					break;
				// These three codes read activate_flag and then fall through to the default case,
				// so the user sees the same error toast as for any other code.
				case 41001:
				case 41002:
				case 41003:
					if (!json.getJSONObject("body").isNull("activate_flag")) {
						activate_flag = (Integer) json.getJSONObject("body")
								.get("activate_flag");
					}
				default:
					Toast.makeText(LoginActivity.this,
							R.string.app_login_error_499, Toast.LENGTH_LONG)
							.show();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				logining = false;
				loginThread = null;
				operatingDialog.hide();
				operatingDialog.dismiss();
			}

			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// The listeners in init need views from the layout, so setContentView has to run first.
		init();
		initThirdPartyLogin();
		IntentFilter wxfilter = new IntentFilter();
        wxfilter.addAction("smartwristband.ACTION_NOTIFY_WXLogin");
        // Receives the WeChat login result broadcast; onDestroy unregisters this same receiver.
        registerReceiver(receiver, wxfilter);
        // Runs after the layout is set up so the permission guide opens on top of the login screen
        // on first launch.
        initGuide();
	}

	private void init() {
		initDb();
		// Reads the last saved login name, defaulting to an empty string when none has been
		// stored.
		username = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"username", "");
		if (username.length() > 0) {
		}
		((LinearLayout) findViewById(R.id.llRegister))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(LoginActivity.this,
								RegisterActivity.class);
						LoginActivity.this.startActivity(intent);
					}
				});
		((LinearLayout) findViewById(R.id.llTry)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				forwardToMain();
			}
		});

		((LinearLayout) findViewById(R.id.llForgetPassword))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						forwardToForgetPwd();
					}
				});
		
		llLogin = (LinearLayout) findViewById(R.id.llLogin);
		llLogin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				EditText etName = (EditText) findViewById(R.id.etName);
				etName.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				EditText etPassword = (EditText) findViewById(R.id.etPassword);
				
				username = etName.getText().toString();
				password = etPassword.getText().toString();
				
				
				// Blank input is rejected before the format check, so an empty field shows the
				// missing-name error rather than the invalid-format one.
				if (username == null || username.trim().equals("")) {
					etName.setError(getResources().getString(
							R.string.app_login_username_missed));
					return;
				}
				// Accepts a local part of letters, digits, underscore, hyphen or dot, then @, then
				// a dotted domain or a bracketed numeric address, ending in 2–4 letters or 1–3
				// digits.
				if (!username.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")) {
					etName.setError(getResources().getString(
							R.string.app_login_username_format_invalid));
					return;
				}
				// Only an empty or whitespace-only password is rejected here; the message is
				// formatted with the bounds 6 and 16, but the length itself is not checked.
				if (password == null || password.trim().equals("")) {
					etPassword.setError(String.format(
							getResources().getString(
									R.string.app_login_password_len_invalid),
							6,
							16));
					return;
				}
				
				// Set before the worker starts so that a back press during the request cancels the
				// login instead of closing the activity.
				logining = true;

				loginThread = new Thread(runnable);
				loginThread.start();
				
				operatingDialog = new LoadingDialog(LoginActivity.this);
				operatingDialog.setTips(getResources().getString(
						R.string.action_login_progress));
				operatingDialog.setCanceledOnTouchOutside(false);
				operatingDialog.show();
			}
		});
		
		llAgreementPrivacy = (LinearLayout) findViewById(R.id.llAgreementPrivacy);
		// The agreement and privacy links are shown only when the device language is Chinese, for
		// example a default locale of zh_CN.
		if("zh".equalsIgnoreCase(Locale.getDefault().getLanguage())){
			llAgreementPrivacy.setVisibility(View.VISIBLE);
		}
		TextView tvAgreement = (TextView)findViewById(R.id.tvAgreement);
		tvAgreement.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(LoginActivity.this, HtmlContentHelpActivity.class);
				Bundle bundle = new Bundle();
				// HtmlContentHelpActivity picks which page to show from the title_name extra,
				// either user_agreement or user_privacy.
				bundle.putString("title_name", "user_agreement");
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		TextView tvPrivacy = (TextView)findViewById(R.id.tvPrivacy);
		tvPrivacy.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(LoginActivity.this, HtmlContentHelpActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title_name", "user_privacy");
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	/**
	 * Shared by the try button and by both success paths.
	 */
	private void forwardToMain() {
		Intent intent = new Intent(LoginActivity.this, MainActivity.class);
		// CLEAR_TOP together with finish keeps the login screen off the back stack once
		// MainActivity is open.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void forwardToForgetPwd() {
		Intent intent = new Intent(LoginActivity.this, ForgetPwdActivity.class);
		startActivity(intent);
	}

	/**
	 * Opens ibraceletplus.db at schema version 5; the same helper instance serves every read and
	 * write in this activity.
	 */
	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(LoginActivity.this,
				"ibraceletplus.db", null, 5);
	}

	/**
	 * Runs on loginThread and reads the username and password fields captured by the click
	 * handler, then passes the raw reply to handler under the key result.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			String result = login(username, password);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	};

	/**
	 * Posts a login command whose body holds the user name, password hash and device, locale and
	 * band details; returns the response text, or an empty string on any exception.
	 */
	private String login(String username, String password) {
		HttpPost httpPost = new HttpPost("http://api.server.example:8081/ronaldo-member");
		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd", "login");
			// The current time in milliseconds serves as the request sequence id.
			String seqId = String.valueOf(System.currentTimeMillis());
			param.put("seq_id", seqId);
			param.put("version", SysUtils.getApiVersion());
			param.put("source", "origin");
			JSONObject body = new JSONObject();
			body.put("username", URLEncoder.encode(username, "utf-8"));
			// Only the hash from SysUtils.calcPasswordMd5 is sent, never the typed password.
			body.put("pwd", SysUtils.calcPasswordMd5(password));
			body.put("vid", SysUtils.getVID());
			body.put("phone_id", SysUtils.getPhoneId(LoginActivity.this));
			body.put("phone_name", SysUtils.getPhoneName());
			body.put("phone_os", SysUtils.getPhoneOS(LoginActivity.this));
			body.put("app_version", SysUtils.getAppVersion(LoginActivity.this));
			body.put("phone_type", Build.MODEL);

			String sys_lang = getResources().getConfiguration().locale
					.getLanguage();
			TelephonyManager tm = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			// The SIM country code is upper-cased, e.g. us becomes US.
			String nation = tm.getSimCountryIso().toUpperCase();

			body.put("nation_code", SysUtils.get_nation_code(LoginActivity.this));
			body.put("nation", nation);
			body.put("app_lang", URLEncoder.encode(getResources()
					.getString(R.string.app_lang), "utf-8"));
			body.put("sys_lang", sys_lang);

			BleDeviceItem device = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
			String deviceName = "";
			// A band name is reported only when a stored device has an address; otherwise
			// device_name is sent as an empty string.
			if (null != device.getBleDeviceAddress()) {
				deviceName = device.getBleDeviceName();
			}
			body.put("device_name",
					Uri.encode(deviceName, "utf-8"));

			param.put("body", body);

			httpPost.setEntity(new StringEntity(param.toString()));
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpPost);
			String result = EntityUtils.toString(response.getEntity());
			return result;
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
	 * Shows PermissionGuideActivity at most once, on the first launch, and only for supported
	 * manufacturers; the flag is cleared whatever happens so the check never repeats.
	 */
	private void initGuide(){
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		Boolean isFirstOpen = sharedPreferences.getBoolean("isFirstGuide", true);
		// isSupportGuide runs only on the first open because of short-circuit evaluation, so its
		// running-data writes happen just once.
		if(isFirstOpen && isSupportGuide()) {
			Intent intent = new Intent(LoginActivity.this, PermissionGuideActivity.class);
			startActivity(intent);
		}
		Editor editor = sharedPreferences.edit();
		editor.putBoolean("isFirstGuide", false);
		editor.commit();
	}
	/**
	 * Returns true for the six listed manufacturers; for any other maker it first stores all four
	 * guide flags as "true" and returns false.
	 */
	private boolean isSupportGuide() {
		String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
		if (manufacturer.equalsIgnoreCase("huawei")
				|| manufacturer.equalsIgnoreCase("samsung")
				|| manufacturer.equalsIgnoreCase("xiaomi")
				|| manufacturer.equalsIgnoreCase("oppo")
				|| manufacturer.equalsIgnoreCase("vivo")
				|| manufacturer.equalsIgnoreCase("meizu")
				) {
			return true;
		}else{
			String guid_boot_completed_enable = "true";
			String guid_trust_enable = "true";
			String guid_protected_enable = "true";
			String guid_backgroundprocess_enable = "true";
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "GUIDE_TYPE_BOOTCOMPLETED_ENABLE", guid_boot_completed_enable);
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "GUIDE_TYPE_TRUST_ENABLE", guid_trust_enable);
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "GUIDE_TYPE_PROTECETED_ENABLE", guid_protected_enable);
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "GUIDE_TYPE_BACKGROUNDPROCESS_ENABLE", guid_backgroundprocess_enable);
			
			return false;
		}
	}
	/**
	 * A back press always reaches resetLoginState before the default key handling runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			resetLoginState();

		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * During a login, the first back press only cancels it and hides the dialog; with no login in
	 * progress the activity finishes.
	 */
	private void resetLoginState() {
		if (logining) {
			logining = false;
			// third-party logins run without loginThread
			if (loginThread != null) {
				loginThread.interrupt();
			}
			loginThread = null;
			operatingDialog.hide();
			operatingDialog.dismiss();
		} else {
			this.finish();
		}
	}

	
	/**
	 *第三方登陆
	 * */
	private Handler handlerthird;
	private LinearLayout llLogin;
	private ImageView facebook_login;
	private ImageView qq_login;
	private ImageView wx_login;
	private IWXAPI api;
	/**
	 * Message codes handled by handleMessage once UIHandler delivers them to this activity.
	 */
	private static final int MSG_USERID_FOUND = 1;
	private static final int MSG_LOGIN = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR= 4;
	private static final int MSG_AUTH_COMPLETE = 5;
	private final String WXEntry_APP_ID = "WX_APP_ID_PLACEHOLDER";
	private void initThirdPartyLogin() {
		qq_login = (ImageView) findViewById(R.id.qq_login);
		qq_login.setOnClickListener(this);
		wx_login = (ImageView) findViewById(R.id.wx_login);
		wx_login.setOnClickListener(this);
		facebook_login = (ImageView) findViewById(R.id.facebook_login);
		facebook_login.setOnClickListener(this);
	}
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);         //取消注册广播接收者
		super.onDestroy();
	}
	/**
	 * Expects a result extra holding JSON with openid, nickname and headimgurl; a missing key
	 * throws and is only logged, so no login starts.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			if (intent.getAction().equals("smartwristband.ACTION_NOTIFY_WXLogin")) {
				try {
					String wxresult = intent.getStringExtra("result");
					JSONObject json = new JSONObject(wxresult);
					String openid = json.getString("openid");
					String nickname = json.getString("nickname");
					String headimgurl = json.getString("headimgurl");
					// The WeChat openid serves as the account name, and wchat as the source.
					LoginByThird(openid, "wchat", nickname, headimgurl);
					// Set after LoginByThird returns but before its posted result runs on this
					// same UI thread, so ProcessingResults saves the nickname as the user name.
					username=nickname;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.qq_login:
			loginPlatform(QQ.NAME);
			break;
		case R.id.wx_login:
			// Sets the static flag on WXEntryActivity before the auth request so that the WeChat
			// callback can tell this is a login.
			WXEntryActivity.isLoginThird=true;
			SendAuth.Req req = new SendAuth.Req();
			api = WXAPIFactory.createWXAPI(LoginActivity.this, WXEntry_APP_ID, false);
			api.registerApp(WXEntry_APP_ID);
			// Requests the snsapi_userinfo scope, which lets the user profile come back through
			// the broadcast.
			req.scope = "snsapi_userinfo";
			req.state = "swband_wx_login";
			api.sendReq(req);
			break;
		case R.id.facebook_login:
			loginPlatform(Facebook.NAME);
			break;
		default:
			break;
		}
	}
	/**
	 * Removes any cached, authorised account first so that showUser prompts for a fresh
	 * authorisation; the result arrives through onComplete, onCancel or onError.
	 */
	private void loginPlatform(String platformtype) {
		Platform platform = ShareSDK.getPlatform(platformtype);
		if (platform.isAuthValid()&&platform.getDb().getUserId()!= null) {
			platform.getDb().removeAccount();
		}
		platform.setPlatformActionListener(this);
		platform.SSOSetting(false);
		platform.showUser(null);
	}
	@Override
	public void onCancel(Platform platform, int action) {
		if (action==Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
		}
	}
	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
		if (action==Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
			login(platform.getName(), platform.getDb().getUserId(), result);
		}
	}
	@Override
	public void onError(Platform platform, int action, Throwable arg2) {
		if (action == Platform.ACTION_USER_INFOR) {
            UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, LoginActivity.this);
        }
        arg2.printStackTrace();
	}
	/**
	 * Runs on the UI thread through UIHandler; MSG_LOGIN turns a ShareSDK profile into the fields
	 * that LoginByThird sends.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
        case MSG_USERID_FOUND: {
            Toast.makeText(this, R.string.userid_found, Toast.LENGTH_SHORT).show();
        }
        break;
        case MSG_LOGIN: {
            String text = getString(R.string.logining, msg.obj);
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();

            // The profile map and user id were packed into the bundle by the three-argument login
            // method.
            HashMap<String, Object> userInfo = (HashMap<String, Object>) msg.getData().getSerializable("userInfo");
            String usename = msg.getData().getString("userID");
            Log.i("test", "userInfo="+userInfo.toString()+"  usename="+usename);

            // A third_party_id in the profile, when present, replaces the platform user id as the
            // account name.
            if(userInfo.containsKey("third_party_id")){
        		usename = (String) userInfo.get("third_party_id");
        	}
        	String nikename = "";
        	String headimgurl = "";
        	if(userInfo.containsKey("nickname")){
        		nikename = (String) userInfo.get("nickname");
        	}
        	if(userInfo.containsKey("figureurl_qq_2")){
        		headimgurl = (String) userInfo.get("figureurl_qq_2");
        	}
        	// Later checks win, so a first_name, as in Facebook profiles, overrides a nickname, as
        	// in QQ profiles.
        	if(userInfo.containsKey("first_name")){
        		nikename = (String) userInfo.get("first_name");
        	}
        	// The picture URL is nested under picture, data, url; each level is checked before
        	// descending, and if any is missing the earlier QQ image or the empty string is kept.
        	if(userInfo.containsKey("picture")){
				HashMap<String, Object> picture = (HashMap<String, Object>) userInfo.get("picture");
				if(picture.containsKey("data")){
					HashMap<String, Object> urlInfo = (HashMap<String, Object>) picture.get("data");
					if(urlInfo.containsKey("url")){
						headimgurl = (String) urlInfo.get("url");
					}
				}
			}
            // msg.obj carries the platform name, such as QQ, and Login_third lower-cases it into
            // the source field.
            LoginByThird(usename, msg.obj, nikename, headimgurl);
            username=nikename;
		}
		break;
        case MSG_AUTH_CANCEL: {
            Toast.makeText(this, R.string.auth_cancel, Toast.LENGTH_SHORT).show();
        }
        break;
        case MSG_AUTH_ERROR: {
            Toast.makeText(this, R.string.auth_error, Toast.LENGTH_SHORT).show();
        }
        break;
		}

		return false;
	}
	/**
	 * Marks a login as running, shows the dialog, runs Login_third on a new thread and then posts
	 * the reply back to handlerthird for ProcessingResults.
	 */
	private void LoginByThird(final String username,final Object obj,final String niname,final String imageUrl){
		
		
		// Created on the calling thread, which is the UI thread for both the broadcast receiver
		// and handleMessage, so the posted result runs there too.
		handlerthird = new Handler();
		logining = true;
		operatingDialog = new LoadingDialog(LoginActivity.this);
		operatingDialog.setTips(getResources().getString(
				R.string.action_login_progress));
		operatingDialog.setCanceledOnTouchOutside(false);
		
		 // If showing the dialog throws, the error is ignored and the request still goes ahead.
		 try {
			 operatingDialog.show();
         }catch (Exception e){
			 
			 
         }
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final String result=Login_third(username,obj,niname,imageUrl);
				handlerthird.post(new Runnable() {
					
					@Override
					public void run() {
						Log.i("test", "result="+result);
						 ProcessingResults(result);
					}
				});
				
			}
		}).start();
       
	}
	/**
	 * Does the same as the email login handler, but is run through handlerthird; it saves the
	 * field username, which the caller set to the nickname.
	 */
	private void ProcessingResults(String result) {
		try {
			JSONObject json = new JSONObject(result);
			String tid = "";
			String uid = "";
			int activate_flag = 0;

			int login_error_code = Integer.valueOf((String) json
					.get("error_code"));
			Log.w(TAG, "result : " + result);
			Log.w(TAG, "ble login result : " + login_error_code);

			// A 200 code saves the passport, uid and band read times and then opens MainActivity;
			// 41001–41003 fall through to the generic error toast.
			switch (login_error_code) {
			case 200:
				tid = (String) json.getJSONObject("body").get("tid");
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
						"username", username);
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
						"passport", tid);
				Toast.makeText(this,
                        R.string.app_login_success, Toast.LENGTH_LONG).show();
				uid = (String) json.getJSONObject("body").get("uid");
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
						"userid", uid);

				JSONObject obj = json.getJSONObject("body");
				
				Iterator<String> it = obj.keys();
				while (it.hasNext()) {
				    String mac = it.next();
				    if (mac.startsWith("LT_")) {
				    	String macLastReadTime = obj.getString(mac) + "000";
				    	Log.w(TAG, "sm  lasttime value" + macLastReadTime); 
				    	String columnName = String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", uid, mac.split("_")[1] );
				    	IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, columnName, String.valueOf(macLastReadTime));
				    }
				}
				forwardToMain();
				break;
			case 41001:
			case 41002:
			case 41003:
				if (!json.getJSONObject("body").isNull("activate_flag")) {
					activate_flag = (Integer) json.getJSONObject("body").get("activate_flag");
				}
			default:
				Toast.makeText(this,
						R.string.app_login_error_499, Toast.LENGTH_LONG).show();
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			logining = false;
			loginThread = null;
			operatingDialog.hide();
			operatingDialog.dismiss();
		}
	}
	/**
	 * Builds a register_login request carrying the URL-encoded name and nickname, the raw image
	 * URL and the same device fields as login; returns the reply, or an empty string on any
	 * exception.
	 */
	private String Login_third(String username, Object obj, String niname, String imageUrl) {
		HttpPost httpPost = new HttpPost("http://api.server.example:8081/ronaldo-member");
		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd", "register_login");
			String seqId = String.valueOf(System.currentTimeMillis());
			param.put("seq_id", seqId);
			param.put("version", SysUtils.getApiVersion());
			// The platform name becomes the source in lower case, e.g. QQ gives qq and wchat stays
			// wchat.
			param.put("source", obj.toString().toLowerCase());
			JSONObject body = new JSONObject();
			body.put("username", URLEncoder.encode(username, "utf-8"));
			body.put("pwd", "123456");
			body.put("nickname", URLEncoder.encode(niname, "utf-8"));
			body.put("headimg", imageUrl);
			
			body.put("vid", SysUtils.getVID());
			body.put("phone_id", SysUtils.getPhoneId(LoginActivity.this));
			body.put("phone_name", SysUtils.getPhoneName());
			body.put("phone_os", SysUtils.getPhoneOS(LoginActivity.this));
			body.put("app_version", SysUtils.getAppVersion(LoginActivity.this));
			body.put("phone_type", Build.MODEL);

			String sys_lang = getResources().getConfiguration().locale
					.getLanguage();
			TelephonyManager tm = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			String nation = tm.getSimCountryIso().toUpperCase();
			
			body.put("nation_code", SysUtils.get_nation_code(LoginActivity.this));
			body.put("nation", nation);
			body.put("app_lang", URLEncoder.encode(getResources()
					.getString(R.string.app_lang), "utf-8"));
			body.put("sys_lang", sys_lang);

			BleDeviceItem device = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
			String deviceName = "";
			if (null != device.getBleDeviceAddress()) {
				deviceName = device.getBleDeviceName();
			}
			body.put("device_name", Uri.encode(
					deviceName, "utf-8"));
			param.put("body", body);

			httpPost.setEntity(new StringEntity(param.toString()));
			Log.i("test", httpPost.toString());
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpPost);
			String result = EntityUtils.toString(response.getEntity());
			return result;
		} catch (UnsupportedEncodingException e) {
			Log.i("test", "" + e);
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			Log.i("test", "" + e);
			e.printStackTrace();
		} catch (IOException e) {
			Log.i("test", "" + e);
			e.printStackTrace();
		} catch (JSONException e) {
			Log.i("test", "" + e);
			e.printStackTrace();
		} catch (Exception e) {
			Log.i("test", "" + e);
			e.printStackTrace();
		}
		return "";
	}
	/**
	 * Called from the ShareSDK callback; packages the profile into a MSG_LOGIN message so that all
	 * parsing and the dialog work run on the UI thread.
	 */
	private void login(String platform, String userId, HashMap<String, Object> userInfo) {
		Message msg = new Message();
		msg.what = MSG_LOGIN;
		msg.obj = platform;
		Bundle bundle = new Bundle();
		bundle.putSerializable("userInfo", userInfo);
		bundle.putString("userID", userId);
		msg.setData(bundle);
		// UIHandler delivers the message to this activity's handleMessage.
		UIHandler.sendMessage(msg, this);
	}
}
