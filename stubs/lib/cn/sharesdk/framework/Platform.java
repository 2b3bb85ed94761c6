// Stand-in for ShareSDK (Platform): sign-in answers "no account" unless a test set one; sharing completes and sends nothing anywhere.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {

	public static final int SHARE_IMAGE = 2;
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	public static class ShareParams {
		private int shareType;
		private String imagePath;

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}
	}

	private final String name;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;
	private boolean sso = true;
	private final Handler handler = new Handler(Looper.getMainLooper());

	Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	public boolean isAuthValid() {
		return db.getUserId() != null;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void SSOSetting(boolean disable) {
		sso = !disable;
	}

	/** Signs in and answers with the account's user info, as the platform words it. */
	public void showUser(String account) {
		final String[] test = ShareSDK.testAccount(name);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (test == null) {
					listener.onError(Platform.this, ACTION_USER_INFOR, new Throwable("no " + name + " account"));
					return;
				}
				db.userId = test[0];
				HashMap<String, Object> info = new HashMap<String, Object>();
				if (name.equals("Facebook")) {
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("url", test[2]);
					HashMap<String, Object> picture = new HashMap<String, Object>();
					picture.put("data", data);
					info.put("first_name", test[1]);
					info.put("picture", picture);
				} else {
					info.put("nickname", test[1]);
					info.put("figureurl_qq_2", test[2]);
				}
				listener.onComplete(Platform.this, ACTION_USER_INFOR, info);
			}
		});
	}

	public void share(ShareParams params) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
				}
			}
		});
	}
}
