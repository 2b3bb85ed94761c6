/*
 * Keeps the app's local data in SQLite behind static methods: bound bands, per-sample sport and
 * sleep records, health and weight readings, GPS runs with their points, calendar reminders,
 * emergency contacts and a key-value store. The constructor sets sInstance, so a helper must be
 * built before any call that passes null or uses getInstance. Many writes are upserts that rely on
 * a table's UNIQUE or primary key. Dates are fixed-width local-time text and compare as text in
 * time order. Hour, day and month sport totals are views; sleep totals are tables recomputed on
 * each sleep sample.
 */
package com.lanratra.ibraceletplus.smartwristband;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanratra.ibraceletplus.smartwristband.bean.AlarmInfoItem;
import com.lanratra.ibraceletplus.smartwristband.bean.AlarmInfos;
import com.lanratra.ibraceletplus.smartwristband.bean.Bar;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItems;
import com.lanratra.ibraceletplus.smartwristband.bean.BloodPressureItem;
import com.lanratra.ibraceletplus.smartwristband.bean.DeviceSportHistory;
import com.lanratra.ibraceletplus.smartwristband.bean.DeviceSportHistoryItem;
import com.lanratra.ibraceletplus.smartwristband.bean.EmergencyContact;
import com.lanratra.ibraceletplus.smartwristband.bean.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.smartwristband.bean.MoreSportItem;
import com.lanratra.ibraceletplus.smartwristband.bean.RunningHistoryDetailInfoItem;
import com.lanratra.ibraceletplus.smartwristband.bean.RunningHistoryDetailInfoList;
import com.lanratra.ibraceletplus.smartwristband.bean.RunningHistoryKeyInfoItem;
import com.lanratra.ibraceletplus.smartwristband.bean.RunningHistoryKeyInfos;
import com.lanratra.ibraceletplus.smartwristband.bean.SleepHistory;
import com.lanratra.ibraceletplus.smartwristband.bean.SleepHistoryItem;
import com.lanratra.ibraceletplus.smartwristband.bean.SportHistory;
import com.lanratra.ibraceletplus.smartwristband.bean.SportHistoryItem;
import com.lanratra.ibraceletplus.smartwristband.bean.UploadSport;
import com.lanratra.ibraceletplus.smartwristband.bean.heartMaxMinItem;
import com.lanratra.ibraceletplus.smartwristband.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The app's database. Every call is static and takes the helper to use; a null helper means the
 * one the app opened last. MAC addresses: sport_history, its statistics, the health rows and the
 * emergency contacts are stored without colons; runs, GPS points and reminders with them.
 */
public class IBraceletplusSQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Set by every constructor call, so the last helper built wins. db(null) and getInstance read
	 * it.
	 */
	private static IBraceletplusSQLiteHelper sInstance;

	/**
	 * onCreate runs these in order. The three views read sport_history, which is created just
	 * before them.
	 */
	private static final String[] CREATE = {
			"CREATE TABLE running_data (key TEXT PRIMARY KEY, value TEXT)",
			"CREATE TABLE device_info (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, address TEXT,"
					+ " nickname TEXT, type TEXT)",
			"CREATE TABLE sport_history (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, macid TEXT,"
					+ " step INTEGER, distance INTEGER, calorie INTEGER, type INTEGER, isupload INTEGER,"
					+ " timezone TEXT, heartrate INTEGER, timestamp INTEGER, adddate TEXT,"
					+ " UNIQUE (uid, macid, type, timestamp))",
			"CREATE VIEW sport_history_statistic_hour AS " + statisticView(13),
			"CREATE VIEW sport_history_statistic_day AS " + statisticView(10),
			"CREATE VIEW sport_history_statistic_month AS " + statisticView(7),
			"CREATE TABLE sleep_history_statistic_day (uid TEXT, macid TEXT, adddate TEXT, deep INTEGER,"
					+ " light INTEGER, extremelylight INTEGER, awake INTEGER, PRIMARY KEY (uid, macid, adddate))",
			"CREATE TABLE sleep_history_statistic_month (uid TEXT, macid TEXT, adddate TEXT, deep INTEGER,"
					+ " light INTEGER, extremelylight INTEGER, awake INTEGER, PRIMARY KEY (uid, macid, adddate))",
			"CREATE TABLE server_data_key (uid TEXT PRIMARY KEY, sync_key INTEGER)",
			"CREATE TABLE health_data (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, macid TEXT,"
					+ " type INTEGER, value REAL, shrinkvalue REAL, timestamp INTEGER, adddate TEXT,"
					+ " UNIQUE (uid, macid, type, timestamp))",
			"CREATE TABLE running_history_keyinfo (id INTEGER PRIMARY KEY AUTOINCREMENT, running_id TEXT,"
					+ " starttime TEXT, adddate TEXT, type INTEGER, totaltime INTEGER, totaldistance INTEGER,"
					+ " totalstep INTEGER, totalcalories INTEGER, pace INTEGER, closed INTEGER, macid TEXT, uid TEXT)",
			"CREATE TABLE running_history_detailinfo (id INTEGER PRIMARY KEY AUTOINCREMENT, running_id TEXT,"
					+ " latitude REAL, longitude REAL, direction REAL, altitude REAL, loctype INTEGER,"
					+ " radius REAL, satellites INTEGER, speed REAL, macid TEXT, uid TEXT, adddate TEXT)",
			"CREATE TABLE alarm_info (alarm_id INTEGER PRIMARY KEY, enable INTEGER, name TEXT, fireday TEXT,"
					+ " hour INTEGER, minute INTEGER, subtype INTEGER, type INTEGER, macid TEXT, uid TEXT)",
			"CREATE TABLE emergency_contact (uid TEXT, macid TEXT, serialnumber INTEGER, name TEXT,"
					+ " phone TEXT, PRIMARY KEY (uid, macid, serialnumber))" };

	/**
	 * Every table created in CREATE; onUpgrade drops these after the views.
	 */
	private static final String[] TABLES = { "running_data", "device_info", "sport_history",
			"sleep_history_statistic_day", "sleep_history_statistic_month", "server_data_key",
			"health_data", "running_history_keyinfo", "running_history_detailinfo", "alarm_info",
			"emergency_contact" };

	/** sport_history summed per hour (13), day (10) or month (7) characters of adddate. */
	private static String statisticView(int len) {
		// adddate is written as the 16 characters "yyyy-MM-dd HH:mm", so its first 13, 10 or 7
		// characters name the hour, day or month. MIN(timestamp) gives each group the time of its
		// earliest sample.
		return "SELECT uid, macid, type, substr(adddate, 1, " + len + ") AS adddate, SUM(step) AS step,"
				+ " SUM(distance) AS distance, SUM(calorie) AS calorie, MIN(timestamp) AS timestamp"
				+ " FROM sport_history GROUP BY uid, macid, type, substr(adddate, 1, " + len + ")";
	}

	public IBraceletplusSQLiteHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
		sInstance = this;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : CREATE) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops every view and table and recreates them, so all stored data is
		// lost.
		for (String view : new String[] { "hour", "day", "month" }) {
			db.execSQL("DROP VIEW IF EXISTS sport_history_statistic_" + view);
		}
		for (String table : TABLES) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}

	/** The database of the helper the app opened last. */
	public static SQLiteDatabase getInstance() {
		// Throws NullPointerException if no helper has been constructed yet.
		return sInstance.getWritableDatabase();
	}

	private static SQLiteDatabase db(IBraceletplusSQLiteHelper h) {
		return (h != null ? h : sInstance).getWritableDatabase();
	}

	private static String format(String pattern, long millis) {
		// Uses the default locale and time zone. A new formatter is made per call, so no instance
		// is shared between threads.
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	/**
	 * Turns each bind value into text for rawQuery, delete and update. A null becomes the string
	 * "null", not SQL NULL.
	 */
	private static String[] args(Object... values) {
		String[] a = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			a[i] = String.valueOf(values[i]);
		}
		return a;
	}

	/**
	 * Builds the placeholders for an IN list: a count of 3 gives "(?,?,?)".
	 */
	private static String inList(int count) {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < count; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.append(")").toString();
	}

	// ---------------------------------------------------------------- running data

	public static String getRunningData(IBraceletplusSQLiteHelper h, String key, String def) {
		Cursor c = db(h).rawQuery("SELECT value FROM running_data WHERE key = ?", args(key));
		// A missing key yields def.
		String value = c.moveToFirst() ? c.getString(0) : def;
		c.close();
		return value;
	}

	public static void addRunningData(IBraceletplusSQLiteHelper h, String key, String value) {
		ContentValues cv = new ContentValues();
		cv.put("key", key);
		cv.put("value", value);
		// key is the primary key, so storing a key again replaces its value.
		db(h).insertWithOnConflict("running_data", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static void delRunningData(IBraceletplusSQLiteHelper h, String key) {
		db(h).delete("running_data", "key = ?", args(key));
	}

	// ---------------------------------------------------------------- bound band

	/** The bound band; its address and name are null when none is bound. */
	public static BleDeviceItem getBleDeviceInfo(IBraceletplusSQLiteHelper h) {
		// Takes the newest row by id. insertDeviceInfoData keeps at most one row, so this is the
		// bound band.
		Cursor c = db(h).rawQuery("SELECT name, address, nickname FROM device_info ORDER BY id DESC LIMIT 1", null);
		BleDeviceItem item = c.moveToFirst() ? new BleDeviceItem(c.getString(0), c.getString(1), c.getString(2), "", 0,
				"") : new BleDeviceItem();
		c.close();
		return item;
	}

	public static BleDeviceItems getBindedDevices(IBraceletplusSQLiteHelper h) {
		BleDeviceItems items = new BleDeviceItems();
		// Returns bands newest first, each keyed by its row id.
		Cursor c = db(h).rawQuery("SELECT id, name, address, nickname, type FROM device_info ORDER BY id DESC", null);
		while (c.moveToNext()) {
			items.addItem(c.getInt(0), new BleDeviceItem(c.getString(1), c.getString(2), c.getString(3), "", 0,
					c.getString(4)));
		}
		c.close();
		return items;
	}

	/** Binds the band, in place of the one bound before. */
	public static void insertDeviceInfoData(IBraceletplusSQLiteHelper h, String name, String address, String type) {
		SQLiteDatabase db = db(h);
		// Every row is deleted first, so after this call the table holds only this band, with an
		// empty nickname.
		db.delete("device_info", null, null);
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("address", address);
		cv.put("nickname", "");
		cv.put("type", type);
		db.insert("device_info", null, cv);
	}

	/** Unbinds the band of address, or every band when address is "". */
	public static void deleteDeviceInfoData(IBraceletplusSQLiteHelper h, String address) {
		// An empty address removes every row, not only rows whose address is empty.
		if (address.length() == 0) {
			db(h).delete("device_info", null, null);
		} else {
			db(h).delete("device_info", "address = ?", args(address));
		}
	}

	// ---------------------------------------------------------------- sport and sleep samples

	/**
	 * Stores one sample the band synced (timestamp in seconds). Type 0 is steps, 12 sleep (step is
	 * the sleep level), others the band's sport modes. A sample synced again replaces the first.
	 */
	public static void insertSportHistory(IBraceletplusSQLiteHelper h, String uid, String macid, int type,
			long timestamp, int step, int distance, int calorie, int heartrate) {
		ContentValues cv = new ContentValues();
		cv.put("uid", uid);
		cv.put("macid", macid);
		cv.put("type", type);
		cv.put("timestamp", timestamp);
		cv.put("step", step);
		cv.put("distance", distance);
		cv.put("calorie", calorie);
		cv.put("heartrate", heartrate);
		cv.put("isupload", 0);
		// The band's seconds are turned into milliseconds. timezone holds the device's offset at
		// that instant in pattern Z, such as +0100, and adddate holds the local minute.
		cv.put("timezone", format("Z", timestamp * 1000));
		cv.put("adddate", format("yyyy-MM-dd HH:mm", timestamp * 1000));
		SQLiteDatabase db = db(h);
		// Because of UNIQUE (uid, macid, type, timestamp), a resynced sample deletes the old row
		// and inserts this one. The new row gets a new id and isupload goes back to 0.
		db.insertWithOnConflict("sport_history", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		// Each sleep sample recomputes its whole sleep day and month, so those totals follow
		// sport_history.
		if (type == 12) {
			updateSleepStatistic(h, db, uid, macid, timestamp);
		}
	}

	/**
	 * Sums the sleep of the sleep day of timestamp (18:00 the day before to 17:59) and of its month,
	 * each sample counting 10 minutes, or 1 on bands that keep one-minute data.
	 */
	private static void updateSleepStatistic(IBraceletplusSQLiteHelper h, SQLiteDatabase db, String uid,
			String macid, long timestamp) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timestamp * 1000);
		// A sample from 18:00 on belongs to the next date's night. Example: 22:40 maps to the next
		// date, and the window starts at 18:00 of the sample's own date. 06:10 maps to its own
		// date, and the window starts at 18:00 of the day before.
		if (c.get(Calendar.HOUR_OF_DAY) >= 18) {
			c.add(Calendar.DATE, 1);
		}
		String day = format("yyyy-MM-dd", c.getTimeInMillis());
		c.add(Calendar.DATE, -1);
		String dayBefore = format("yyyy-MM-dd", c.getTimeInMillis());

		// The firmware version is stored hex-encoded under device_fw_ plus macid. Only a decoded
		// 12-character version that IsOneMinute accepts gives 60 seconds per sample; anything else
		// gives 600.
		String version = SysUtils.hexStr2Str(getRunningData(h, "device_fw_" + macid, ""));
		int seconds = version.length() == 12 && MatchUtil.IsOneMinute(version) ? 60 : 600;

		// Each SUM counts the rows whose condition is true: a step of 10 or less is deep, 11 to 30
		// is light, above 30 is awake. The bounds compare as text against "yyyy-MM-dd HH:mm", and
		// the end is exclusive.
		Cursor cur = db.rawQuery("SELECT SUM(step <= 10), SUM(step > 10 AND step <= 30), SUM(step > 30)"
				+ " FROM sport_history WHERE uid = ? AND macid = ? AND type = 12 AND adddate >= ? AND adddate < ?",
				args(uid, macid, dayBefore + " 18:00", day + " 18:00"));
		cur.moveToFirst();
		ContentValues cv = new ContentValues();
		cv.put("uid", uid);
		cv.put("macid", macid);
		cv.put("adddate", day);
		// Counts become seconds: 6 deep samples at 600 give 3600. With no matching rows SUM is
		// NULL, and getInt reads it as 0.
		cv.put("deep", cur.getInt(0) * seconds);
		cv.put("light", cur.getInt(1) * seconds);
		// Extremely light sleep is always stored as 0 here.
		cv.put("extremelylight", 0);
		cv.put("awake", cur.getInt(2) * seconds);
		cur.close();
		db.insertWithOnConflict("sleep_history_statistic_day", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

		// Re-sums every day row of the same "yyyy-MM", including the day just upserted, into a row
		// keyed by that month. A night is counted in the month of the date it ends on.
		db.execSQL("INSERT OR REPLACE INTO sleep_history_statistic_month"
				+ " SELECT uid, macid, substr(adddate, 1, 7), SUM(deep), SUM(light), SUM(extremelylight), SUM(awake)"
				+ " FROM sleep_history_statistic_day WHERE uid = ? AND macid = ? AND substr(adddate, 1, 7) = ?"
				+ " GROUP BY uid, macid", args(uid, macid, day.substring(0, 7)));
	}

	/** Rows of table (sport_history or one of its statistics) keyed by adddate. */
	private static SportHistory querySportHistory(IBraceletplusSQLiteHelper h, String table, String uid,
			String macid, String where, List<String> whereArgs, boolean keyByType) {
		// uid and macid are bound first and whereArgs after them, matching the placeholder order
		// of the query.
		List<String> a = new ArrayList<String>();
		a.add(uid);
		a.add(macid);
		a.addAll(whereArgs);
		SportHistory history = new SportHistory();
		// table is concatenated into the SQL, so it must be sport_history or one of its statistic
		// views.
		Cursor c = db(h).rawQuery("SELECT step, distance, calorie, adddate, type, timestamp FROM " + table
				+ " WHERE uid = ? AND macid = ? AND " + where, a.toArray(new String[0]));
		while (c.moveToNext()) {
			SportHistoryItem item = new SportHistoryItem(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3),
					c.getInt(4), c.getLong(5));
			// With keyByType, the key is adddate, a space and the type, so rows of several types
			// on one date stay apart.
			history.addHistoryItem(keyByType ? item.getAddDate() + " " + item.getType() : item.getAddDate(), item);
		}
		c.close();
		return history;
	}

	/**
	 * Types come first, then start and end, in the order their placeholders appear.
	 */
	private static List<String> typesArgs(int[] types, String start, String end) {
		List<String> a = new ArrayList<String>();
		for (int type : types) {
			a.add(String.valueOf(type));
		}
		a.add(start);
		a.add(end);
		return a;
	}

	/**
	 * Rows of one type with start <= adddate <= end. Keys: sport_history "yyyy-MM-dd HH:mm",
	 * ..._hour "yyyy-MM-dd HH", ..._day "yyyy-MM-dd", ..._month "yyyy-MM".
	 */
	public static SportHistory getSportHistory(IBraceletplusSQLiteHelper h, String table, String uid,
			String macid, int type, String start, String end) {
		// The bounds are inclusive text comparisons. An end shorter than the table's key, such as
		// a bare "yyyy-MM-dd" on sport_history, sorts before that day's minutes and leaves them
		// out.
		return querySportHistory(h, table, uid, macid, "type = ? AND adddate >= ? AND adddate <= ?",
				typesArgs(new int[] { type }, start, end), false);
	}

	/** The same for several types, or for all types when types is empty; keys end with the type. */
	public static SportHistory getSportHistory(IBraceletplusSQLiteHelper h, String table, String uid,
			String macid, int[] types, String start, String end) {
		// An empty array drops the type condition but still binds start and end.
		String where = types.length == 0 ? "" : "type IN " + inList(types.length) + " AND ";
		return querySportHistory(h, table, uid, macid, where + "adddate >= ? AND adddate <= ?",
				typesArgs(types, start, end), true);
	}

	public static SportHistory getSportHistory(IBraceletplusSQLiteHelper h, String table, String uid,
			String macid, int type1, int type2, int type3, int type4, int type5, String start, String end) {
		return getSportHistory(h, table, uid, macid, new int[] { type1, type2, type3, type4, type5 }, start, end);
	}

	/** Sleep samples with start <= time < end, both "yyyy-MM-dd HH:mm:ss". */
	public static SportHistory getSportHistory_ForSleep(IBraceletplusSQLiteHelper h, String table, String uid,
			String macid, int type, String start, String end) {
		// adddate has only minutes, so ":00" is appended to compare it with bounds given to the
		// second; the end is exclusive.
		return querySportHistory(h, table, uid, macid,
				"type = ? AND adddate || ':00' >= ? AND adddate || ':00' < ?",
				typesArgs(new int[] { type }, start, end), false);
	}

	/**
	 * One sport type summed per strftime(fmt) period, start <= period <= end; the total time is the
	 * number of samples.
	 */
	public static SportHistory getDevcieSportHistory(IBraceletplusSQLiteHelper h, String table, String uid,
			String macid, int type, String start, String end, String fmt) {
		SportHistory history = new SportHistory();
		// fmt is bound first because its placeholder in SELECT comes before the WHERE
		// placeholders. Example: "%Y-%m" groups by month, and HAVING keeps the periods from start
		// to end. COUNT(*) is the number of samples.
		Cursor c = db(h).rawQuery("SELECT strftime(?, adddate) AS period, SUM(step), SUM(distance), SUM(calorie),"
				+ " COUNT(*) FROM " + table + " WHERE uid = ? AND macid = ? AND type = ?"
				+ " GROUP BY period HAVING period >= ? AND period <= ?", args(fmt, uid, macid, type, start, end));
		while (c.moveToNext()) {
			history.addHistoryItem(c.getString(0), new SportHistoryItem(c.getInt(1), c.getInt(2), c.getInt(3),
					c.getString(0), type, c.getInt(4)));
		}
		c.close();
		return history;
	}

	/** The day's ("yyyy-MM-dd") total of a type. */
	public static SportHistoryItem getSportHistoryByDate(IBraceletplusSQLiteHelper h, String uid, String macid,
			String date, int type) {
		// Unlike SUM, TOTAL gives 0.0 when no row matches, so the single result row always holds
		// numbers; getInt truncates them.
		Cursor c = db(h).rawQuery("SELECT TOTAL(step), TOTAL(distance), TOTAL(calorie) FROM sport_history"
				+ " WHERE uid = ? AND macid = ? AND type = ? AND substr(adddate, 1, 10) = ?",
				args(uid, macid, type, date));
		c.moveToFirst();
		SportHistoryItem item = new SportHistoryItem(c.getInt(0), c.getInt(1), c.getInt(2), date, type);
		c.close();
		return item;
	}

	/** Seconds of deep, light, extremely light sleep and awake per sleep day or month. */
	public static SleepHistory getSleepHistory(IBraceletplusSQLiteHelper h, String table, String uid,
			String macid, int type, String start, String end) {
		SleepHistory history = new SleepHistory();
		// table is sleep_history_statistic_day or _month, with adddate "yyyy-MM-dd" or "yyyy-MM".
		// The inclusive bounds need the same length.
		Cursor c = db(h).rawQuery("SELECT adddate, deep, light, extremelylight, awake FROM " + table
				+ " WHERE uid = ? AND macid = ? AND adddate >= ? AND adddate <= ?", args(uid, macid, start, end));
		while (c.moveToNext()) {
			history.addHistoryItem(c.getString(0),
					new SleepHistoryItem(c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4)));
		}
		c.close();
		return history;
	}

	public static ArrayList<UploadSport> getNoUploadData(String uid, String macid) {
		ArrayList<UploadSport> list = new ArrayList<UploadSport>();
		// Always reads the default helper. Rows come oldest first, so uploads keep the order of
		// the samples.
		Cursor c = db(null).rawQuery("SELECT id, adddate, timestamp, step, calorie, heartrate, distance, type"
				+ " FROM sport_history WHERE uid = ? AND macid = ? AND isupload = 0 ORDER BY timestamp",
				args(uid, macid));
		while (c.moveToNext()) {
			UploadSport us = new UploadSport();
			us.setId(c.getInt(0));
			us.setAdddate(c.getString(1));
			us.setTimestamp(c.getLong(2));
			us.setStep(c.getInt(3));
			us.setCalorie(c.getInt(4));
			us.setHeartrate(c.getInt(5));
			us.setDistance(c.getInt(6));
			us.setType(c.getInt(7));
			list.add(us);
		}
		c.close();
		return list;
	}

	/** Marks a row uploaded, through getInstance() so that the caller's transaction covers it. */
	public static void updateSportHistoryId(IBraceletplusSQLiteHelper h, String table, int id, int isupload) {
		getInstance().execSQL("UPDATE " + table + " SET isupload = ? WHERE id = ?", args(isupload, id));
	}

	public static void insertServerDataKey(IBraceletplusSQLiteHelper h, String uid, int syncKey) {
		// Keeps one sync key per uid; storing it again replaces it.
		ContentValues cv = new ContentValues();
		cv.put("uid", uid);
		cv.put("sync_key", syncKey);
		db(h).insertWithOnConflict("server_data_key", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	// ---------------------------------------------------------------- health records

	/** A record of now: heart rate (type 1), heart rate of a GPS run (2), blood pressure (4). */
	public static void insertHealthDataHistoryInfo(IBraceletplusSQLiteHelper h, int value, float shrink, int type,
			String uid, String macid) {
		// value widens from int to float, and the timestamp is the current time in milliseconds.
		insertHealthDataHistoryInfo(h, value, shrink, type, uid, macid, System.currentTimeMillis());
	}

	/** A record of its own time; the same record stored again replaces the first. */
	public static void insertHealthDataHistoryInfo(IBraceletplusSQLiteHelper h, float value, float shrink, int type,
			String uid, String macid, long timestampMs) {
		ContentValues cv = new ContentValues();
		cv.put("uid", uid);
		cv.put("macid", macid);
		cv.put("type", type);
		cv.put("value", value);
		cv.put("shrinkvalue", shrink);
		cv.put("timestamp", timestampMs);
		// Unlike sport_history, timestamp here is in milliseconds and adddate keeps seconds.
		cv.put("adddate", format("yyyy-MM-dd HH:mm:ss", timestampMs));
		db(h).insertWithOnConflict("health_data", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private static ArrayList<HealthDataHistoryInfoItem> queryHealth(IBraceletplusSQLiteHelper h, String where,
			String order, String... whereArgs) {
		ArrayList<HealthDataHistoryInfoItem> list = new ArrayList<HealthDataHistoryInfoItem>();
		Cursor c = db(h).rawQuery("SELECT value, shrinkvalue, adddate FROM health_data WHERE " + where
				+ " ORDER BY timestamp " + order, whereArgs);
		while (c.moveToNext()) {
			list.add(new HealthDataHistoryInfoItem(c.getFloat(0), c.getFloat(1), c.getString(2)));
		}
		c.close();
		return list;
	}

	/**
	 * A type's records from start to end. The bounds may stop at the hour, minute or second; a
	 * record's date is cut to the same length, so the end is taken whole.
	 */
	private static final String RANGE = "type = ? AND uid = ? AND macid = ?"
			+ " AND substr(adddate, 1, length(?)) >= ? AND substr(adddate, 1, length(?)) <= ?";

	/** All records of a type, newest first. */
	public static ArrayList<HealthDataHistoryInfoItem> getHealthDataHistoryInfos(IBraceletplusSQLiteHelper h,
			int type, String uid, String macid) {
		return queryHealth(h, "type = ? AND uid = ? AND macid = ?", "DESC", args(type, uid, macid));
	}

	/** The records from start to end, oldest first. */
	public static ArrayList<HealthDataHistoryInfoItem> getHealthDataHistoryInfosByDate(IBraceletplusSQLiteHelper h,
			int type, String uid, String macid, String start, String end) {
		// Each bound is passed twice, once for length(?) and once for the comparison. Example: a
		// start of the form "yyyy-MM-dd HH" cuts each adddate to 13 characters, so any record in
		// the end hour passes.
		return queryHealth(h, RANGE, "ASC", args(type, uid, macid, start, start, end, end));
	}

	public static ArrayList<HealthDataHistoryInfoItem> getHealthDataHistoryInfosByDateBloodPrssure(
			IBraceletplusSQLiteHelper h, int type, String uid, String macid, String start, String end) {
		return getHealthDataHistoryInfosByDate(h, type, uid, macid, start, end);
	}

	/** The same; the latest record is the last. */
	public static ArrayList<HealthDataHistoryInfoItem> getHealthDataHistoryInfosRecent(IBraceletplusSQLiteHelper h,
			int type, String uid, String macid, String start, String end) {
		return getHealthDataHistoryInfosByDate(h, type, uid, macid, start, end);
	}

	/** Highest, average and lowest value from start to end; 0 when there is none. */
	public static heartMaxMinItem getHealthDataHistoryInfosByDay(IBraceletplusSQLiteHelper h, int type, String uid,
			String macid, String start, String end) {
		// IFNULL turns the NULL of an empty range into 0. Math.round rounds the average half up,
		// so 72.5 gives 73, while getInt truncates MAX and MIN.
		Cursor c = db(h).rawQuery("SELECT IFNULL(MAX(value), 0), IFNULL(AVG(value), 0), IFNULL(MIN(value), 0)"
				+ " FROM health_data WHERE " + RANGE, args(type, uid, macid, start, start, end, end));
		c.moveToFirst();
		heartMaxMinItem item = new heartMaxMinItem(c.getInt(0), (int) Math.round(c.getDouble(1)), c.getInt(2));
		c.close();
		return item;
	}

	public static BloodPressureItem getHealthDataBloodPressureHistoryInfosByDay(IBraceletplusSQLiteHelper h,
			int type, String uid, String macid, String start, String end) {
		// The columns follow BloodPressureItem's argument order: highest and lowest value, then
		// highest and lowest shrinkvalue.
		Cursor c = db(h).rawQuery("SELECT IFNULL(MAX(value), 0), IFNULL(MIN(value), 0), IFNULL(MAX(shrinkvalue), 0),"
				+ " IFNULL(MIN(shrinkvalue), 0) FROM health_data WHERE " + RANGE,
				args(type, uid, macid, start, start, end, end));
		c.moveToFirst();
		BloodPressureItem item = new BloodPressureItem(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3));
		c.close();
		return item;
	}

	// ---------------------------------------------------------------- weight

	public static void insertHealthDataHistoryInfoByUserWeight(IBraceletplusSQLiteHelper h, float weight,
			float shrink, long timestampMs, int type, String uid) {
		// Weight rows are stored with an empty macid, so they belong to the user rather than to a
		// band.
		insertHealthDataHistoryInfo(h, weight, shrink, type, uid, "", timestampMs);
	}

	/** The weights in kg, newest first. */
	public static ArrayList<Bar> getWeightDataHistoryInfos(IBraceletplusSQLiteHelper h, int type, String uid) {
		ArrayList<Bar> list = new ArrayList<Bar>();
		// Matches type and uid only, so records with any macid are returned.
		Cursor c = db(h).rawQuery("SELECT id, value, adddate FROM health_data WHERE type = ? AND uid = ?"
				+ " ORDER BY timestamp DESC", args(type, uid));
		while (c.moveToNext()) {
			list.add(new Bar(c.getInt(0), c.getFloat(1), c.getString(2)));
		}
		c.close();
		return list;
	}

	/** The latest weight in kg, 0 when there is none. */
	public static float getWeightDataHistoryInfosLast(IBraceletplusSQLiteHelper h, int type, String uid) {
		ArrayList<Bar> list = getWeightDataHistoryInfos(h, type, uid);
		// The list is newest first, so index 0 is the latest weight.
		return list.size() > 0 ? list.get(0).getValue() : 0;
	}

	public static void deleteWeightDataHistoryInfos(IBraceletplusSQLiteHelper h, int id, int type, String uid) {
		// type and uid must match as well, so an id belonging to another kind of record is left
		// alone.
		db(h).delete("health_data", "id = ? AND type = ? AND uid = ?", args(id, type, uid));
	}

	// ---------------------------------------------------------------- runs, workouts and GPS points

	public static void insertRunningHistoryKeyinfo(IBraceletplusSQLiteHelper h, String runningId, String starttime,
			int type, long totaltime, int totaldistance, int totalstep, int totalcalories, int pace, int closed,
			String macid, String uid) {
		// adddate is the time of this write. running_id and starttime are set only here; the
		// updates never change them.
		ContentValues cv = keyinfoValues(type, totaltime, totaldistance, totalstep, totalcalories, pace, closed,
				macid, uid, format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
		cv.put("running_id", runningId);
		cv.put("starttime", starttime);
		db(h).insert("running_history_keyinfo", null, cv);
	}

	public static void updateRunningHistoryKeyinfo(IBraceletplusSQLiteHelper h, String runningId, int type,
			long totaltime, int totaldistance, int totalstep, int totalcalories, int pace, int closed, String macid,
			String uid) {
		// adddate becomes the time of this update.
		db(h).update("running_history_keyinfo", keyinfoValues(type, totaltime, totaldistance, totalstep,
				totalcalories, pace, closed, macid, uid, format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis())),
				"running_id = ?", args(runningId));
	}

	/** The same with the stop time. */
	public static void updateRunningHistoryGps(String runningId, int type, long totaltime, int totaldistance,
			int totalstep, int totalcalories, int pace, int closed, String macid, String uid, String stopTime) {
		// Always writes through the default helper; adddate takes stopTime instead of the current
		// time.
		db(null).update("running_history_keyinfo", keyinfoValues(type, totaltime, totaldistance, totalstep,
				totalcalories, pace, closed, macid, uid, stopTime), "running_id = ?", args(runningId));
	}

	private static ContentValues keyinfoValues(int type, long totaltime, int totaldistance, int totalstep,
			int totalcalories, int pace, int closed, String macid, String uid, String adddate) {
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("totaltime", totaltime);
		cv.put("totaldistance", totaldistance);
		cv.put("totalstep", totalstep);
		cv.put("totalcalories", totalcalories);
		cv.put("pace", pace);
		cv.put("closed", closed);
		cv.put("macid", macid);
		cv.put("uid", uid);
		cv.put("adddate", adddate);
		return cv;
	}

	public static void insertRunningHistoryDetailinfo(IBraceletplusSQLiteHelper h, String runningId, double latitude,
			double longitude, float direction, double altitude, int locType, float radius, int satellites,
			float speed, String macid, String uid) {
		ContentValues cv = new ContentValues();
		cv.put("running_id", runningId);
		cv.put("latitude", latitude);
		cv.put("longitude", longitude);
		cv.put("direction", direction);
		cv.put("altitude", altitude);
		cv.put("loctype", locType);
		cv.put("radius", radius);
		cv.put("satellites", satellites);
		cv.put("speed", speed);
		cv.put("macid", macid);
		cv.put("uid", uid);
		// adddate is the time the point is stored.
		cv.put("adddate", format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
		db(h).insert("running_history_detailinfo", null, cv);
	}

	/** Saved runs only (closed 1): not the ones still going or ended as too short to save. */
	private static RunningHistoryKeyInfos queryKeyinfos(IBraceletplusSQLiteHelper h, String where, String[] a) {
		RunningHistoryKeyInfos infos = new RunningHistoryKeyInfos();
		Cursor c = db(h).rawQuery("SELECT running_id, starttime, adddate, type, totaltime, totaldistance, totalstep,"
				+ " pace FROM running_history_keyinfo WHERE closed = 1 AND " + where, a);
		while (c.moveToNext()) {
			infos.addItem(new RunningHistoryKeyInfoItem(c.getString(0), c.getString(1), c.getString(2), c.getInt(3),
					c.getLong(4), c.getInt(5), c.getInt(6), c.getInt(7)));
		}
		c.close();
		return infos;
	}

	/** The runs of a type, or of every type when type is -1, keyed by start time. */
	public static RunningHistoryKeyInfos getRunningHistoryKeyinfos(IBraceletplusSQLiteHelper h, int type,
			String macid, String uid) {
		// -1 drops the type condition.
		if (type == -1) {
			return queryKeyinfos(h, "macid = ? AND uid = ?", args(macid, uid));
		}
		return queryKeyinfos(h, "type = ? AND macid = ? AND uid = ?", args(type, macid, uid));
	}

	/**
	 * Example: types [1, 2] with macid, uid, start and end give "1", "2", macid, uid, start, end.
	 * That matches "type IN (?,?)" followed by the other placeholders.
	 */
	private static String[] typesFirst(List<Integer> types, Object... rest) {
		List<Object> a = new ArrayList<Object>(types);
		for (Object o : rest) {
			a.add(o);
		}
		return args(a.toArray());
	}

	/** The runs of the types that started from start to end. */
	public static RunningHistoryKeyInfos getRunningHistoryKeyinfos2(IBraceletplusSQLiteHelper h, List<Integer> types,
			String macid, String uid, String start, String end) {
		// The starttime bounds are inclusive text comparisons.
		return queryKeyinfos(h, "type IN " + inList(types.size())
				+ " AND macid = ? AND uid = ? AND starttime >= ? AND starttime <= ?",
				typesFirst(types, macid, uid, start, end));
	}

	/** The same, from any band of the user. */
	public static RunningHistoryKeyInfos getRunningHistoryKeyinfos2NoMacid(IBraceletplusSQLiteHelper h,
			List<Integer> types, String macid, String uid, String start, String end) {
		return queryKeyinfos(h, "type IN " + inList(types.size()) + " AND uid = ? AND starttime >= ? AND starttime <= ?",
				typesFirst(types, uid, start, end));
	}

	public static RunningHistoryDetailInfoList getRunningHistoryDetailinfo(IBraceletplusSQLiteHelper h,
			String runningId) {
		RunningHistoryDetailInfoList list = new RunningHistoryDetailInfoList();
		// ORDER BY id returns the points in the order they were inserted.
		Cursor c = db(h).rawQuery("SELECT latitude, longitude FROM running_history_detailinfo WHERE running_id = ?"
				+ " ORDER BY id", args(runningId));
		while (c.moveToNext()) {
			list.addItem(new RunningHistoryDetailInfoItem(c.getDouble(0), c.getDouble(1)));
		}
		c.close();
		return list;
	}

	private static ArrayList<MoreSportItem> querySportsByDay(IBraceletplusSQLiteHelper h, String where, String[] a) {
		ArrayList<MoreSportItem> list = new ArrayList<MoreSportItem>();
		// Groups on the date part of starttime, so a run counts on the day it started. Rows come
		// newest day first, then by type ascending, and the type is handed on as text.
		Cursor c = db(h).rawQuery("SELECT substr(starttime, 1, 10) AS day, type, SUM(totaldistance),"
				+ " SUM(totalcalories), SUM(totaltime), SUM(totalstep) FROM running_history_keyinfo"
				+ " WHERE closed = 1 AND " + where
				+ " GROUP BY day, type ORDER BY day DESC, type", a);
		while (c.moveToNext()) {
			list.add(new MoreSportItem(c.getString(0), String.valueOf(c.getInt(1)), c.getInt(2), c.getInt(3),
					c.getLong(4), c.getInt(5)));
		}
		c.close();
		return list;
	}

	/** Every sport of every day, summed per day and sport, the newest day first. */
	public static ArrayList<MoreSportItem> getRunningHistoryAllByDate(IBraceletplusSQLiteHelper h, String macid,
			String uid) {
		return querySportsByDay(h, "macid = ? AND uid = ?", args(macid, uid));
	}

	/** The sports of one day "yyyy-MM-dd", summed per sport. */
	public static ArrayList<MoreSportItem> getRunningHistoryAllByDate(IBraceletplusSQLiteHelper h, String macid,
			String uid, String day) {
		return querySportsByDay(h, "macid = ? AND uid = ? AND substr(starttime, 1, 10) = ?", args(macid, uid, day));
	}

	/** The workouts of one band sport summed per day "yyyy-MM-dd", start <= day <= end. */
	public static DeviceSportHistory getDeviceSportHistory(IBraceletplusSQLiteHelper h, String uid, String macid,
			int mode, String start, String end) {
		DeviceSportHistory history = new DeviceSportHistory();
		// mode is matched against type, and the summed totaltime is passed on as a decimal string.
		Cursor c = db(h).rawQuery("SELECT substr(starttime, 1, 10) AS day, SUM(totalstep), SUM(totaldistance),"
				+ " SUM(totalcalories), SUM(totaltime) FROM running_history_keyinfo WHERE uid = ? AND macid = ?"
				+ " AND type = ? AND closed = 1 GROUP BY day HAVING day >= ? AND day <= ?",
				args(uid, macid, mode, start, end));
		while (c.moveToNext()) {
			history.addHistoryItem(c.getString(0), new DeviceSportHistoryItem(c.getInt(1), c.getInt(2), c.getInt(3),
					String.valueOf(c.getLong(4))));
		}
		c.close();
		return history;
	}

	// ---------------------------------------------------------------- calendar reminders

	/** The reminders of a type, of one day "yyyy-MM-dd" or of all days when day is "". */
	public static AlarmInfos getAlarmInfo(IBraceletplusSQLiteHelper h, int type, String macid, String uid,
			String day) {
		AlarmInfos infos = new AlarmInfos();
		String sql = "SELECT alarm_id, enable, name, fireday, hour, minute, subtype, type FROM alarm_info"
				+ " WHERE type = ? AND macid = ? AND uid = ?";
		// An empty day drops the fireday condition.
		Cursor c = day.length() == 0 ? db(h).rawQuery(sql, args(type, macid, uid))
				: db(h).rawQuery(sql + " AND fireday = ?", args(type, macid, uid, day));
		while (c.moveToNext()) {
			infos.addItem(new AlarmInfoItem(c.getLong(0), c.getInt(1), c.getString(2), c.getString(3), c.getInt(4),
					c.getInt(5), c.getInt(6), c.getInt(7)));
		}
		c.close();
		return infos;
	}

	private static ContentValues alarmValues(long alarmId, int enable, String name, String fireday, int hour,
			int minute, int subtype, int type, String macid, String uid) {
		ContentValues cv = new ContentValues();
		cv.put("alarm_id", alarmId);
		cv.put("enable", enable);
		cv.put("name", name);
		cv.put("fireday", fireday);
		cv.put("hour", hour);
		cv.put("minute", minute);
		cv.put("subtype", subtype);
		cv.put("type", type);
		cv.put("macid", macid);
		cv.put("uid", uid);
		return cv;
	}

	public static void insertCalendarAlarmData(IBraceletplusSQLiteHelper h, long alarmId, int enable, String name,
			String fireday, int hour, int minute, int subtype, int type, String macid, String uid) {
		// alarm_id is the primary key, so an existing reminder with that id is replaced whole.
		db(h).insertWithOnConflict("alarm_info", null,
				alarmValues(alarmId, enable, name, fireday, hour, minute, subtype, type, macid, uid),
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static void updateCalendarAlarmData(IBraceletplusSQLiteHelper h, long alarmId, int enable, String name,
			String fireday, int hour, int minute, int subtype, int type, String macid, String uid) {
		// Matches on alarm_id alone but rewrites every column, including type, macid and uid.
		db(h).update("alarm_info", alarmValues(alarmId, enable, name, fireday, hour, minute, subtype, type, macid,
				uid), "alarm_id = ?", args(alarmId));
	}

	public static void delCalendarAlarmData(IBraceletplusSQLiteHelper h, long alarmId, int type, String macid,
			String uid) {
		// All four values must match, so a reminder of another band or user is not deleted.
		db(h).delete("alarm_info", "alarm_id = ? AND type = ? AND macid = ? AND uid = ?",
				args(alarmId, type, macid, uid));
	}

	// ---------------------------------------------------------------- emergency contacts

	public static ArrayList<EmergencyContact> getEmergencyContactInfos(IBraceletplusSQLiteHelper h, String uid,
			String macid) {
		ArrayList<EmergencyContact> list = new ArrayList<EmergencyContact>();
		// Returns the contacts in slot order.
		Cursor c = db(h).rawQuery("SELECT serialnumber, name, phone FROM emergency_contact WHERE uid = ?"
				+ " AND macid = ? ORDER BY serialnumber", args(uid, macid));
		while (c.moveToNext()) {
			list.add(new EmergencyContact(c.getInt(0), c.getString(1), c.getString(2)));
		}
		c.close();
		return list;
	}

	/** Fills slot serialnumber, in place of what it held. */
	public static void insertEmergencyContact(IBraceletplusSQLiteHelper h, String uid, String macid,
			int serialnumber, String name, String phone) {
		ContentValues cv = new ContentValues();
		cv.put("uid", uid);
		cv.put("macid", macid);
		cv.put("serialnumber", serialnumber);
		cv.put("name", name);
		cv.put("phone", phone);
		db(h).insertWithOnConflict("emergency_contact", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static void deleteEmergencyContact(IBraceletplusSQLiteHelper h, String uid, String macid,
			int serialnumber) {
		db(h).delete("emergency_contact", "uid = ? AND macid = ? AND serialnumber = ?",
				args(uid, macid, serialnumber));
	}
}
