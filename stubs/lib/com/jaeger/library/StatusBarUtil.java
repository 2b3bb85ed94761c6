// Stand-in for com.jaeger's StatusBarUtil: colours the status bar through the Window's own API.
package com.jaeger.library;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtil {

	public static void setColor(Activity activity, int color) {
		// Below API 21 nothing happens here. StatusBarUtil colours a translucent bar on API 19
		// too.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = activity.getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(color);
		}
	}
}
