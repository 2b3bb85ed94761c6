/*
 * Posted notifications are checked against a per-package flag kept in the app database, and for
 * enabled packages a "notify" command of type 3 carrying the notification title is started on
 * BluetoothLeService.
 */
package com.lanratra.ibraceletplus.smartwristband;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Forwards the phone's notifications to the band, for the apps whose notification the user
 * allowed (running data "Enable_App_Notify_<package>").
 */
public class NLService extends NotificationListenerService {

	/**
	 * Opened in onCreate, which runs before any notification callback, so onNotificationPosted can
	 * read the flag.
	 */
	private IBraceletplusSQLiteHelper iBraceletplusHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 5);
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		String pkg = sbn.getPackageName();
		// The stored text is parsed by Boolean.valueOf, so only "true" in any letter case enables
		// a package; a missing entry yields the default "false".
		if (!Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"Enable_App_Notify_" + pkg, String.valueOf(false))))
			return;
		CharSequence title = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);

		Intent intent = new Intent(this, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "notify");
		bundle.putInt("type", 3);
		// Falls back to the package name when the notification has no title.
		bundle.putString("text", title != null ? title.toString() : pkg);
		intent.putExtras(bundle);
		startService(intent);
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	}
}
