package com.lanratra.ibraceletplus.smartwristband.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic and formats of the history screens; weeks run from Monday to Sunday.
 */
public class DateUtil {

	/**
	 * Calendar.add carries over into the next month or year, and negative days go back.
	 */
	public static Date dateAddDay(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DATE, days);
		return c.getTime();
	}

	/**
	 * When the day does not exist in the target month, it becomes that month's last day. So the
	 * 31st plus one month can land on the 30th or earlier.
	 */
	public static Date dateAddMonth(Date date, int months) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.MONTH, months);
		return c.getTime();
	}

	private static Calendar mondayCalendar(Date date) {
		Calendar c = Calendar.getInstance();
		// Set before any week field is read or set, so that a Sunday belongs to the week that
		// began the Monday before it, not to a new week.
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setTime(date);
		return c;
	}

	/** The Monday of the week of date. */
	public static Date getFirstOFWeek(Date date) {
		Calendar c = mondayCalendar(date);
		// The time of day is kept; only the date moves.
		c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		return c.getTime();
	}

	/** The Sunday of the week of date. */
	public static Date getLastWeekday(Date date) {
		return dateAddDay(getFirstOFWeek(date), 6);
	}

	public static int getYearWeek(Date date) {
		// WEEK_OF_YEAR also depends on the default locale's minimal days in the first week, so the
		// numbers can differ between locales.
		return mondayCalendar(date).get(Calendar.WEEK_OF_YEAR);
	}

	public static int getYear(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.YEAR);
	}

	public static String toDateYYYYMMDD(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	public static String toDateYYYYMM(Date date) {
		return new SimpleDateFormat("yyyy-MM").format(date);
	}

	/** Seconds as "HH:mm:ss". */
	public static String getTime(long seconds) {
		// 3725 gives "01:02:05". Hours are not wrapped at 24, so 90000 gives "25:00:00".
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
	}

	/** Minutes as hours and minutes, e.g. 450 gives "7h30m". */
	public static String getHM(int minutes) {
		return minutes / 60 + "h" + minutes % 60 + "m";
	}
}
