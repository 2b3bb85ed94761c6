package com.lanratra.ibraceletplus.smartwristband;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lanratra.ibraceletplus.smartwristband.bean.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.smartwristband.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband.util.MatchUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * Base of the app's activities: the user's body values that the step, distance and calorie
 * calculations read, the bound band's firmware version and the band's health index.
 */
public class BaseActivity extends FragmentActivity {

	public final String TAG = getClass().getSimpleName();

	// stride in cm, weight in kg, unit 0 metric / 1 imperial, from the stored profile
	public static float stride = 45;
	public static float weight = 60;
	public static int unit = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadProfile();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The profile is read again on every resume, so a value changed on another screen is in
		// use when this screen returns.
		loadProfile();
	}

	/**
	 * The values are stored as text. A stored value that is not a number throws
	 * NumberFormatException.
	 */
	private static void loadProfile() {
		stride = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "StepStride", "45"));
		weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "Weight", "60"));
		unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "DistanceUnit", "0"));
	}

	public Context getActivity() {
		return this;
	}

	/** The bound band's firmware version as the band sends it (hex of its ASCII). */
	public static String getDeviceVersion() {
		return MatchUtil.getDeviceVersion();
	}

	/**
	 * The latest health index of one type the band sent for the day {@code day} days ago
	 * (102 sport and sleep index, 103 activity, 105 sleep): its low value when {@code low}.
	 */
	public float getLastHealth(int day, String uid, String macid, int type, boolean low) {
		// Day 0 is today and 1 is yesterday. The range covers that whole local day.
		String date = DateUtil.toDateYYYYMMDD(DateUtil.dateAddDay(new Date(), -day));
		ArrayList<HealthDataHistoryInfoItem> list = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosRecent(
				null, type, uid, macid, date + " 00:00:00", date + " 23:59:59");
		// A day with no row gives 0.
		if (list.size() == 0)
			return 0;
		// The list's last row is taken as the latest.
		HealthDataHistoryInfoItem item = list.get(list.size() - 1);
		return low ? item.shrinkvalue : item.value;
	}

	/** Advice for the health card from the band's indexes (each 0-100). */
	public String getHealthHint(int low, int sleep, int activity, int high) {
		// The order of the checks decides the hint: both low first, then activity alone, then
		// sleep or low. High chooses good (80 and up) or fair only when the other three are 60 or
		// more. For example, activity 70, sleep 65 and low 50 give the sleep hint.
		if (activity < 60 && sleep < 60)
			return getString(R.string.health_hint_move_and_sleep);
		if (activity < 60)
			return getString(R.string.health_hint_move);
		if (sleep < 60 || low < 60)
			return getString(R.string.health_hint_sleep);
		return getString(high >= 80 ? R.string.health_hint_good : R.string.health_hint_fair);
	}
}
