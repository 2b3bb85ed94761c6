/*
 * Reads and writes small screen settings as text in running data, turning a value back to Boolean
 * only when the default is one.
 */
package com.lanratra.ibraceletplus.smartwristband.util;

import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;

/**
 * Small settings of the screens, kept with the app's running data.
 */
public class ShareUtil {

	public static Object getValue(String key, Object def) {
		String value = IBraceletplusSQLiteHelper.getRunningData(null, key, String.valueOf(def));
		// Only Boolean defaults come back typed; any other value returns as String, so an Integer
		// default of 5 gives "5".
		if (def instanceof Boolean) {
			return Boolean.valueOf(value);
		}
		return value;
	}

	public static void setValue(String key, Object value) {
		IBraceletplusSQLiteHelper.addRunningData(null, key, String.valueOf(value));
	}
}
