package com.lanratra.ibraceletplus.smartwristband.util;

import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;

/**
 * What the bound band can do, from its firmware version ("JJT_S1+_V001": the project code is
 * the 4 characters from index 4).
 */
public class MatchUtil {

	/** The bound band's firmware version as hex text, "" when not known. */
	public static String getDeviceVersion() {
		// Firmware is stored per band under "device_fw_" plus the band address with its colons
		// removed. With no address, the key is just "device_fw_".
		BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(null);
		String mac = item.getBleDeviceAddress() != null ? item.getBleDeviceAddress().replaceAll(":", "") : "";
		// The "" default is shorter than the 8 characters IsOneMinute cuts, so callers must not
		// pass it there.
		return IBraceletplusSQLiteHelper.getRunningData(null, "device_fw_" + mac, "");
	}

	public static boolean IsOneMinute(String version) {
		return SysUtils.IsOneMinute(version);
	}

	public static boolean isShowHeartTest(String code) {
		return SysUtils.isShowHeartTest(code);
	}

	public static boolean isShowBloodpressTest(String code) {
		return SysUtils.isShowBloodpressTest(code);
	}

	/** Bands with the blood pressure sensor also measure the health values. */
	public static boolean supportHealth(String code) {
		// Uses the same list as the blood pressure test.
		return SysUtils.isShowBloodpressTest(code);
	}

	/** The bands that keep one-minute data have the newer functions. */
	private static boolean isOneMinuteModel(String code) {
		// Rebuilds the 8-character prefix that IsOneMinute compares, e.g. "S1+_" gives "JJT_S1+_".
		// A code that is null or not 4 characters gives false without calling it.
		return code != null && code.length() == 4 && SysUtils.IsOneMinute("JJT_" + code);
	}

	public static boolean supportFemale(String code) {
		return isOneMinuteModel(code);
	}

	public static boolean supportGps(String code) {
		return isOneMinuteModel(code);
	}

	public static boolean supportStopwatch(String code) {
		return isOneMinuteModel(code);
	}

	public static boolean supportSwim(String code) {
		return isOneMinuteModel(code);
	}

	public static boolean supportMoreSport(String code) {
		return isOneMinuteModel(code);
	}

	/** Sports 0x40.. are tracked by the phone's GPS, 0x80.. by the band. */
	public static boolean supportCustom(String code, int sport) {
		// Every sport below 0x80, not only those from 0x40 on, takes the GPS check.
		if (sport < 0x80) {
			return supportGps(code);
		}
		return supportMoreSport(code);
	}

	public static boolean equalNameE07(String bleName) {
		// Matches "E07" anywhere in the name, in any case. A null name throws.
		return bleName.toUpperCase().contains("E07");
	}
}
