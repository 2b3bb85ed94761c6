// Stand-in for ShareSDK (Platform): sign-in answers "no account"; sharing sends nothing anywhere and answers from
// the share params: complete when the image file they name exists and decodes, an error otherwise.
package cn.sharesdk.framework;

import android.graphics.BitmapFactory;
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

		/** Whether the image file exists and decodes, as a platform would take it. */
		boolean hasImage() {
			return imagePath != null && BitmapFactory.decodeFile(imagePath) != null;
		}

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

	/** There is no platform client to sign in through, so there is nothing to switch. */
	public void SSOSetting(boolean disable) {
	}

	/** Signs in: with no service behind it, answers that the platform has no account. */
	public void showUser(String account) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onError(Platform.this, ACTION_USER_INFOR, new Throwable("no " + name + " account"));
				}
			}
		});
	}

	/** Shares the params' image: complete when its file exists and decodes, an error otherwise. */
	public void share(final ShareParams params) {
		final boolean image = params != null && params.hasImage();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				// This stub never calls onCancel, while the SDK calls it when the user backs out
				// of a share.
				if (image) {
					listener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
				} else {
					String path = params == null ? null : params.imagePath;
					listener.onError(Platform.this, ACTION_SHARE, new Throwable("no image to share at " + path));
				}
			}
		});
	}
}
