// Stand-in for the old WeChat SDK (WXAPIFactory): WeChat is not installed and no request goes out, unless a test sets an account; then a sign-in request opens the app's wxapi.WXEntryActivity with an auth code, as WeChat would.
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {

	private static final String EXTRA_CODE = "wxapi_standin_code";

	private static String testAuthCode;

	/** Test hook: the auth code WeChat answers a sign-in with (null: WeChat is not installed). */
	public static synchronized void setTestAccount(String authCode) {
		testAuthCode = authCode;
	}

	static synchronized String testAccount() {
		return testAuthCode;
	}

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return testAccount() != null;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				String code = testAccount();
				if (code == null || !(req instanceof SendAuth.Req)) {
					return false;
				}
				String pkg = context.getPackageName();
				Intent intent = new Intent().setComponent(new ComponentName(pkg, pkg + ".wxapi.WXEntryActivity"))
						.putExtra(EXTRA_CODE, code).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(EXTRA_CODE)) {
					return false;
				}
				SendAuth.Resp resp = new SendAuth.Resp();
				resp.errCode = BaseResp.ErrCode.ERR_OK;
				resp.code = intent.getStringExtra(EXTRA_CODE);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
