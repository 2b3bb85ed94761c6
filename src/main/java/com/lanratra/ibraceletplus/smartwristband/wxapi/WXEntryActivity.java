/*
 * WeChat opens this screen with sign-in answers. onResp acts only on a successful auth answer to a
 * login the app started. A background thread trades the code for a token and openid, fetches the
 * user info JSON and broadcasts it, while the screen closes at once.
 */
package com.lanratra.ibraceletplus.smartwristband.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * WeChat opens this screen with the answer to a sign-in request. The auth code is exchanged with
 * WeChat's open platform for the user's openid, nickname and avatar, which go to the login screen
 * in the broadcast smartwristband.ACTION_NOTIFY_WXLogin.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = "WXEntryActivity";
	private static final String APP_ID = "WX_APP_ID_PLACEHOLDER";
	private static final String APP_SECRET = "WX_APP_SECRET_PLACEHOLDER";
	private static final String WX_API = "http://api.weixin.example:8081/sns/";

	// Set by the login screen before it asks WeChat to sign in
	public static boolean isLoginThird = false;

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, APP_ID, false);
		// handleIntent returns false for an intent it cannot read, and the screen then closes.
		if (!api.handleIntent(getIntent(), this))
			finish();
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// The flag is cleared on the first success, so a repeated answer cannot start a second
		// login.
		if (isLoginThird && resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
			isLoginThird = false;
			final String code = ((SendAuth.Resp) resp).code;
			// The two HTTP calls run off the main thread, where Android forbids network access.
			new Thread() {
				@Override
				public void run() {
					// A null result (any failure in getUserInfo) means no broadcast, so the login
					// screen hears nothing.
					String userInfo = getUserInfo(code);
					if (userInfo != null) {
						Intent intent = new Intent("smartwristband.ACTION_NOTIFY_WXLogin");
						intent.putExtra("result", userInfo);
						sendBroadcast(intent);
					}
				}
			}.start();
		}
		finish();
	}

	private String getUserInfo(String code) {
		try {
			// First step: the code buys an access_token and openid; the second call's body is
			// returned as raw JSON text.
			JSONObject token = new JSONObject(get(WX_API + "oauth2/access_token?appid=" + APP_ID + "&secret="
					+ APP_SECRET + "&code=" + code + "&grant_type=authorization_code"));
			return get(WX_API + "userinfo?access_token=" + token.getString("access_token") + "&openid="
					+ token.getString("openid"));
		} catch (Exception e) {
			Log.w(TAG, "WeChat sign-in failed: " + e);
			return null;
		}
	}

	private static String get(String url) throws Exception {
		HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
		return EntityUtils.toString(response.getEntity());
	}
}
