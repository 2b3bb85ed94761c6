/*
 * Opens MainHistoryActivity with the extras its callers put: page 1 steps, 2 sleep, 3 heart, 4 the
 * workout list, 5 a band sport with its type, 6 blood pressure. It then checks the totals each
 * page shows. Rows go into the SQLite helper for the device and user that setUp stores, timed
 * relative to today through at(). Charts draw nothing under Robolectric, so touch() draws them
 * onto a Drawn canvas that records text, and drag() pulls the bar list back to earlier days, weeks
 * or months. The last test fills a BandStandIn band instead and syncs before reading the pages.
 */
package com.lanratra.ibraceletplus.smartwristband.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.AppHost;
import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.newui.DeviceSportHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.MoreSportHistorTheDayActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.RunningHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.SportsHistoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import standin.BandStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The history screen as the home cards, the heart screen and the sport tab open it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class MainHistoryActivityTest {

	/**
	 * MACID is MAC without its colons, the device key the history rows are stored and read under.
	 */
	private static final String MAC = "C0:11:22:33:44:55", MACID = "C01122334455", UID = "7";

	private IBraceletplusSQLiteHelper helper;
	private MainHistoryActivity activity;

	@Before
	public void setUp() {
		// The pages read the rows these inserts store, so the helper opens the same named database
		// and version.
		helper = new IBraceletplusSQLiteHelper(RuntimeEnvironment.getApplication(), "ibraceletplus.db", null, 5);
		IBraceletplusSQLiteHelper.insertDeviceInfoData(helper, "Smart Watch", MAC, "power watch");
		IBraceletplusSQLiteHelper.addRunningData(helper, "userid", UID);
	}

	/** Seconds of hour:minute, daysAgo days back. */
	static long at(int daysAgo, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// Going back daysAgo days before fixing the clock time means at(1, 22, 0) is 22:00
		// yesterday; a negative daysAgo gives a day ahead.
		c.add(Calendar.DATE, -daysAgo);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Returns whole seconds; health() multiplies by 1000 because that insert takes
		// milliseconds.
		return c.getTimeInMillis() / 1000;
	}

	static String day(long seconds, String format) {
		// Formats in the default time zone, the same one at() built its times in.
		return new SimpleDateFormat(format).format(new Date(seconds * 1000));
	}

	private void sport(int type, long time, int step) {
		// The step value is stored as given; the trailing zeros fill the other stored values.
		IBraceletplusSQLiteHelper.insertSportHistory(helper, UID, MACID, type, time, step, 0, 0, 0);
	}

	private void health(int type, long time, int value, int shrink) {
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(helper, value, shrink, type, UID, MACID, time * 1000);
	}

	/** Opens the screen with the extras its callers put: the page and, for a band sport, its type. */
	private View open(int layout, int sportType) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainHistoryActivity.class);
		intent.putExtra(MainFragment.MainFragment_MORE_LAYOUT, layout);
		// Only page 5 receives the sport type extra; other pages get just the page number.
		if (layout == 5)
			intent.putExtra(MainFragment.MainFragment_SPORT_TYPE, sportType);
		activity = Robolectric.buildActivity(MainHistoryActivity.class, intent).setup().get();
		AppHost.settle();
		return page();
	}

	/** The page shown: the tab's fragment in the content frame. */
	private View page() {
		// Reads the fragment now in the content frame, so after a tab switch it returns the new
		// page.
		return activity.getFragmentManager().findFragmentById(R.id.id_content).getView();
	}

	/** The text of one of the page's own views (the bars of the list hold views of the same ids). */
	static String text(View page, int id) {
		ViewGroup g = (ViewGroup) page;
		// Only direct children are searched; a missing id throws AssertionError, so the test fails
		// with the id in its message.
		for (int i = 0; i < g.getChildCount(); i++)
			if (g.getChildAt(i).getId() == id)
				return ((TextView) g.getChildAt(i)).getText().toString();
		throw new AssertionError("no view " + id);
	}

	/** A canvas that keeps the texts drawn on it. */
	static class Drawn extends Canvas {
		final List<String> texts = new ArrayList<String>();

		Drawn(View v) {
			// createBitmap needs a laid-out view; a width or height of 0 makes it throw.
			super(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			// Records the text and draws nothing, so each call to draw leaves exactly the strings
			// the view wrote.
			texts.add(text);
		}
	}

	/**
	 * Puts a finger on the chart at x and draws it as Android does at the next frame (Robolectric
	 * draws none), until the chart has the day's values from its loader thread and shows done.
	 */
	static List<String> touch(View chart, float x, Predicate<List<String>> done) {
		long t = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, at height 10, so the chart keeps the finger on x while it is
		// redrawn.
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		final Drawn[] drawn = new Drawn[1];
		AppHost.settleUntil(() -> {
			// A new canvas each round means the returned list holds one frame's texts, not texts
			// from earlier frames.
			drawn[0] = new Drawn(chart);
			chart.draw(drawn[0]);
			return done.test(drawn[0].texts);
		});
		// settleUntil's result is not checked here; callers assert on the texts or views
		// afterwards.
		return drawn[0].texts;
	}

	/** x of slot i of n on a chart whose slots lie between inset and the width less inset. */
	static float slot(View chart, float insetDp, int i, float n) {
		float inset = insetDp * chart.getResources().getDisplayMetrics().density;
		// With inset 20 dp at xxhdpi (density 3) the inset is 60 px, so slot 8 of 24 lies at 60 +
		// (width − 120) / 24 × 8.5.
		return inset + (chart.getWidth() - 2 * inset) / n * (i + 0.5f);
	}

	/** Drags the bar list right by so many bars, slowly, and lets go. */
	static void drag(View page, float bars) {
		ViewGroup list = (ViewGroup) page.findViewById(R.id.hListView);
		// Distance is counted in widths of the first bar: with 100 px bars, 1.4 bars moves the
		// finger from 10 to 150.
		float x = 10 + bars * list.getChildAt(0).getWidth();
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, 10, 0));
		// The finger stays at x for two seconds before lifting, so the list sees no speed at
		// release and does not fling.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, x, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2100, MotionEvent.ACTION_UP, x, 10, 0));
		AppHost.settle();
	}

	private void mode(int radio) {
		// Clicks the page's week or month button, which reloads the totals for that span.
		page().findViewById(radio).performClick();
		AppHost.settle();
	}

	private String n(int count) {
		// Grouping follows the default locale; under English 2200 prints as "2,200".
		return new DecimalFormat(",##0").format(count);
	}

	private String hm(int minutes) {
		// Splits minutes into hours and rest, e.g. 510 into 8 and 30.
		return activity.getString(R.string.sleep_activity_fmt2, minutes / 60, minutes % 60);
	}

	@Test
	public void stepPageShowsTheDaysStepsAndItsHours() {
		sport(0, at(0, 8, 10), 1200);
		sport(0, at(0, 8, 40), 300);
		sport(0, at(0, 9, 20), 700);
		sport(0, at(1, 10, 0), 500);

		View page = open(1, 0);
		assertEquals(activity.getString(R.string.today_step), ((TextView) activity.findViewById(R.id.history_title)).getText());
		assertEquals(day(at(0, 0, 0), "yyyy-MM-dd"), text(page, R.id.tvDateboot));
		// Today's three records add up to 1200 + 300 + 700 = 2200; yesterday's 500 is not counted.
		assertEquals("2,200", text(page, R.id.tvStep));
		View chart = page.findViewById(R.id.step_history_layout);
		// Slot 8 of 24 is the 08:00 hour; the wait lasts until the touch text is filled in by the
		// chart's loader.
		touch(chart, slot(chart, 20, 8, 24), drawn -> text(page, R.id.tvStep_touch).length() > 0);
		// The 08:10 and 08:40 records fall in that hour: 1200 + 300 = 1500.
		assertEquals("1,500", text(page, R.id.tvStep_touch));

		drag(page, 1.4f);
		assertEquals(day(at(1, 0, 0), "yyyy-MM-dd"), text(page, R.id.tvDateboot));
		assertEquals("500", text(page, R.id.tvStep));

		// the sleep tab takes the step page's place
		activity.findViewById(R.id.sleep_tab).performClick();
		AppHost.settle();
		// The content frame keeps one child, so the sleep page replaces the step page rather than
		// stacking on top of it.
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.id_content)).getChildCount());
	}

	@Test
	public void weekAndMonthSumTheirDaysAndEarlierOnesShowTheirs() {
		int[] daysAgo = { 0, 1, 2, 5, 9, 16, 35, 70 };
		Calendar today = Calendar.getInstance();
		// Calendar.MONDAY is 2, so Monday gives (2 + 5) % 7 = 0 and Sunday (1) gives 6.
		int monday = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7; // days since Monday
		int week = 0, lastWeek = 0, month = 0, lastMonth = 0;
		for (int i = 0; i < daysAgo.length; i++) {
			// Steps go 1, 10, 100 … 10^6 for i 0–6, then 2 for i 7, so each sum shows which days
			// it counted.
			int step = (int) Math.pow(10, i % 7) + i / 7;
			sport(0, at(daysAgo[i], 12, 0), step);
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DATE, -daysAgo[i]);
			// Counts calendar months between today and that day, across year ends; 0 is this month
			// and 1 the month before.
			int months = (today.get(Calendar.YEAR) - c.get(Calendar.YEAR)) * 12 + today.get(Calendar.MONTH) - c.get(Calendar.MONTH);
			week += daysAgo[i] <= monday ? step : 0;
			// Last week covers the seven days before this week's Monday.
			lastWeek += daysAgo[i] > monday && daysAgo[i] <= monday + 7 ? step : 0;
			month += months == 0 ? step : 0;
			lastMonth += months == 1 ? step : 0;
		}
		View page = open(1, 0);

		mode(R.id.exercise_trend_week);
		assertEquals(n(week), text(page, R.id.tvStep));
		drag(page, 1.4f);
		assertEquals(n(lastWeek), text(page, R.id.tvStep));

		mode(R.id.exercise_trend_month);
		// Month mode shows the month as yyyy-MM in the date field.
		assertEquals(day(at(0, 0, 0), "yyyy-MM"), text(page, R.id.tvDateboot));
		assertEquals(n(month), text(page, R.id.tvStep));
		drag(page, 1.4f);
		assertEquals(n(lastMonth), text(page, R.id.tvStep));

		// months before the first 31 load when the list reaches its oldest month: each month
		// keeps its own steps
		for (int m = 20; m < 40; m++) {
			// Rows 20 to 39 months back hold 1000 + m steps, so the shown total names the month it
			// came from.
			Calendar c = Calendar.getInstance();
			c.add(Calendar.MONTH, -m);
			sport(0, c.getTimeInMillis() / 1000, 1000 + m);
		}
		// Switching to week and back to month reloads the months, so the newly inserted rows are
		// read.
		mode(R.id.exercise_trend_week);
		mode(R.id.exercise_trend_month);
		// The first long drag reaches the oldest loaded month and makes the list load earlier
		// ones; the second moves on into them.
		drag(page, 40);
		drag(page, 5.4f);
		String shown = text(page, R.id.tvDateboot);
		Calendar c = Calendar.getInstance();
		// Months back is computed from the shown yyyy-MM: today's 0-based month + 1 minus the
		// shown 1-based month, plus twelve per year.
		int m = (c.get(Calendar.YEAR) - Integer.parseInt(shown.substring(0, 4))) * 12 + c.get(Calendar.MONTH) + 1
				- Integer.parseInt(shown.substring(5));
		assertTrue(shown, m > 27 && m < 40);
		assertEquals(n(1000 + m), text(page, R.id.tvStep));
	}

	/** Days since this week's Monday. */
	static int sinceMonday() {
		// Same formula as in the week test: Monday gives 0, Sunday 6.
		return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	@Test
	public void sleepPageShowsTheNightAndItsPhases() {
		// Twelve 10-minute records of value 20 from 22:00 yesterday make the 2 light hours of last
		// night.
		for (int i = 0; i < 12; i++)
			sport(12, at(1, 22, 0) + i * 600, 20); // light, 2 h
		for (int i = 0; i < 36; i++)
			sport(12, at(0, 0, 0) + i * 600, 5); // deep, 6 h
		for (int i = 0; i < 3; i++)
			sport(12, at(0, 6, 0) + i * 600, 40); // awake, 30 min
		// These six records at 01:00 yesterday fall in the night before, so they stay out of
		// today's totals.
		for (int i = 0; i < 6; i++)
			sport(12, at(1, 1, 0) + i * 600, 5); // the night before: deep, 1 h

		View page = open(2, 0);
		assertEquals(hm(360), text(page, R.id.textview_deep));
		assertEquals(hm(120), text(page, R.id.textview_light));
		assertEquals(hm(30), text(page, R.id.textview_awake));
		// The total is 360 deep + 120 light + 30 awake = 510 minutes.
		assertEquals(activity.getString(R.string.daily_sleep) + " " + hm(510), text(page, R.id.tvTotalSleep));
		View chart = page.findViewById(R.id.sleep_history_view);
		// The middle of the chart lands in the deep stretch that runs from 00:00 to 06:00.
		touch(chart, chart.getWidth() / 2f, drawn -> text(page, R.id.sleepType).length() > 0);
		assertEquals(activity.getString(R.string.sleep_deep), text(page, R.id.sleepType));
		assertEquals("00:00~06:00", text(page, R.id.sleepTime));

		drag(page, 1.4f);
		assertEquals(day(at(1, 0, 0), "yyyy-MM-dd"), text(page, R.id.time_index_text));
		assertEquals(hm(60), text(page, R.id.textview_deep));
		mode(R.id.exercise_trend_week);
		// The week adds yesterday's hour of deep sleep only when yesterday is in this week, i.e.
		// today is not Monday.
		assertEquals(hm(sinceMonday() > 0 ? 420 : 360), text(page, R.id.textview_deep));
	}

	@Test
	public void heartPageShowsTheDaysRangeAndItsMinutes() {
		health(1, at(0, 8, 0), 70, 0);
		health(1, at(0, 12, 30), 90, 0);
		health(1, at(0, 20, 0), 80, 0);

		View page = open(3, 0);
		String bpm = activity.getString(R.string.heart_history_unit);
		assertEquals("90" + bpm, text(page, R.id.heart_max));
		assertEquals("70" + bpm, text(page, R.id.heart_min));
		assertEquals("80" + bpm, text(page, R.id.heart_avg));
		View chart = page.findViewById(R.id.heart_layout);
		// Minute 750 (12:30) of 1439 slots, with a 30 dp inset; the wait ends once the last drawn
		// text is the 90 recorded at 12:30.
		List<String> drawn = touch(chart, slot(chart, 30, 12 * 60 + 30, 1439), t -> "90".equals(t.get(t.size() - 1)));
		assertEquals("90", drawn.get(drawn.size() - 1));
	}

	@Test
	public void heartWeekAveragesItsDaysAndMonthItsRecords() {
		int monday = sinceMonday();
		int[] averages = { 60, 80, 100 }; // Monday to Wednesday of this week
		for (int i = 0; i < 3; i++) {
			// Each day gets one reading 10 below and one 10 above its average, so the days average
			// 60, 80 and 100.
			health(1, at(monday - i, 9, 0), averages[i] - 10, 0);
			health(1, at(monday - i, 10, 0), averages[i] + 10, 0);
		}
		View page = open(3, 0);
		String bpm = activity.getString(R.string.heart_history_unit);
		mode(R.id.exercise_trend_week);
		// Three day averages 60, 80, 100 give 80; the extremes come from the single readings 50
		// and 110.
		assertEquals("80" + bpm, text(page, R.id.heart_avg));
		assertEquals("110" + bpm, text(page, R.id.heart_max));
		assertEquals("50" + bpm, text(page, R.id.heart_min));

		health(1, at(0, 7, 0), 40, 0);
		// The 40 added today is picked up when the month reloads and becomes its minimum.
		mode(R.id.exercise_trend_month);
		assertEquals("40" + bpm, text(page, R.id.heart_min));
	}

	@Test
	public void bloodPressurePageShowsTheDaysRangeAndItsHours() {
		health(4, at(0, 8, 15), 120, 80);
		health(4, at(0, 14, 40), 135, 85);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -1);
		health(4, c.getTimeInMillis() / 1000, 150, 95);

		View page = open(6, 0);
		assertEquals(activity.getString(R.string.blood_pressure), ((TextView) activity.findViewById(R.id.history_title)).getText());
		// The day's range shows highest~lowest: values 135 and 120.
		assertEquals("135~120mmHg", text(page, R.id.value_text));
		assertEquals("85~80mmHg", text(page, R.id.shrinkvalue_text));
		View chart = page.findViewById(R.id.blood_pressure_history_hour_layout);
		// Slot 14 of 24.5 is the 14:00 hour, where the 14:40 reading lies; the wait lasts until
		// the touch text starts with a reading.
		touch(chart, slot(chart, 30, 14, 24.5f), drawn -> text(page, R.id.value_text_touch).startsWith("1"));
		assertEquals("135mmHg", text(page, R.id.value_text_touch));
		assertEquals("85mmHg", text(page, R.id.shrinkvalue_text_touch));

		mode(R.id.exercise_trend_month);
		assertEquals("135~120mmHg", text(page, R.id.value_text));
		drag(page, 1.4f);
		// One month back holds only the 150/95 reading, so both ends of each range are the same.
		assertEquals("150~150mmHg", text(page, R.id.value_text));
		assertEquals("95~95mmHg", text(page, R.id.shrinkvalue_text));
	}

	@Test
	public void bandSportPageShowsTheDayAndItsQuarterHours() {
		sport(1, at(0, 7, 5), 100);
		sport(1, at(0, 7, 10), 120);
		sport(1, at(0, 7, 20), 90);
		sport(1, at(2, 7, 0), 50);
		sport(2, at(0, 7, 30), 70); // another sport

		View page = open(5, 1);
		assertEquals(activity.getString(com.lanratra.ibraceletplus.smartwristband.bean.SportAttr.iaMainText[1]),
				((TextView) activity.findViewById(R.id.history_title)).getText());
		// Only type-1 records from today count: 100 + 120 + 90 = 310; the type-2 and two-days-ago
		// records are left out.
		assertEquals("310", text(page, R.id.tvStep));
		assertEquals("310 " + activity.getString(R.string.step_unit), ((TextView) page.findViewById(R.id.tvTotalSteps)).getText().toString());
		// The distance field shows hm(3) for the three type-1 records of today.
		assertEquals(hm(3), text(page, R.id.tvDistance));
		String kcal = activity.getString(R.string.calorie_unit);
		DecimalFormat f = new DecimalFormat(",##0.00");
		assertEquals(f.format(BleFragmentActivity.calcSportCalorie2(310, 1, 3)) + kcal, text(page, R.id.tvCalorie));
		View chart = page.findViewById(R.id.step_history_layout);
		// Quarter-hour slot 28 of 96 is 07:00–07:15, which holds the 07:05 and 07:10 records: 100
		// + 120 = 220.
		touch(chart, slot(chart, 20, 7 * 4, 96), drawn -> text(page, R.id.tvStep_touch).length() > 0);
		assertEquals("220", text(page, R.id.tvStep_touch));
		assertEquals(hm(2), text(page, R.id.tvDistance_touch));
		assertEquals(f.format(BleFragmentActivity.calcSportCalorie(100, 1) + BleFragmentActivity.calcSportCalorie(120, 1)) + kcal,
				text(page, R.id.tvCalorie_touch));

		mode(R.id.exercise_trend_week);
		// The 50 steps from two days back join the week only when this week began at least two
		// days ago.
		assertEquals(sinceMonday() >= 2 ? "360" : "310", text(page, R.id.tvStep));
		mode(R.id.exercise_trend_month);
		// Likewise the month includes them only when two days ago is still in this month.
		assertEquals(day(at(0, 0, 0), "MM").equals(day(at(2, 0, 0), "MM")) ? "360" : "310", text(page, R.id.tvStep));
	}

	private void workout(long start, int type, int seconds, int meters, int steps, int kcal) {
		// The start time is passed both as a millisecond string and as a formatted date.
		IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(helper, String.valueOf(start * 1000), day(start, "yyyy-MM-dd HH:mm:ss"),
				type, seconds, meters, steps, kcal, 0, 1, MAC, UID);
	}

	private static Intent click(Activity screen, ListView list, int row) {
		// The row is clicked without a view; the screen's click handler uses the position only.
		list.performItemClick(null, row, row);
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void morePageListsTheWorkoutDaysAndOpensTheirWorkouts() {
		String today = day(at(0, 0, 0), "yyyy-MM-dd");
		workout(at(0, 7, 0), 6, 1200, 3000, 0, 100); // a GPS run
		workout(at(0, 18, 0), 8, 1800, 2500, 4000, 150); // running on the band
		workout(at(0, 20, 0), 3, 300, 0, 40, 0); // sit-ups
		workout(at(1, 8, 0), 1, 600, 0, 300, 20); // rope, yesterday

		View page = open(4, 0);
		ListView days = (ListView) page.findViewById(R.id.history_more_listview);
		assertEquals(2, days.getAdapter().getCount());
		View row = days.getAdapter().getView(0, null, days);
		assertEquals(today, ((TextView) row.findViewById(R.id.addtime_text)).getText());
		// Today's workouts last 1200 + 1800 + 300 = 3300 seconds, which is 00:55:00.
		assertEquals("00:55:00", ((TextView) row.findViewById(R.id.totaltime_text)).getText());

		Intent intent = click(activity, days, 0);
		assertEquals(today, intent.getStringExtra("sport_day"));
		MoreSportHistorTheDayActivity dayScreen = Robolectric.buildActivity(MoreSportHistorTheDayActivity.class, intent).setup().get();
		ListView workouts = (ListView) dayScreen.findViewById(R.id.root_listview);
		assertEquals(3, workouts.getAdapter().getCount());
		// a row the list hands back from the sit-ups shows the run's distance and calories again
		View run = workouts.getAdapter().getView(1, workouts.getAdapter().getView(0, null, workouts), workouts);
		assertEquals(View.VISIBLE, run.findViewById(R.id.total_distance_text).getVisibility());
		assertEquals(View.VISIBLE, run.findViewById(R.id.consumption_cal_text).getVisibility());
		assertEquals(dayScreen.getString(R.string.moresport_history_the_day_cal), ((TextView) run.findViewById(R.id.consumption_title)).getText());

		intent = click(dayScreen, workouts, 0);
		assertEquals(SportsHistoryActivity.class.getName(), intent.getComponent().getClassName());
		// Row 0 is the sit-ups and opens SportsHistoryActivity, with type 3.
		assertEquals(3, intent.getIntExtra("running_type", 0));
		assertEquals(today, intent.getStringExtra("running_time"));
		intent = click(dayScreen, workouts, 1);
		assertEquals(RunningHistoryActivity.class.getName(), intent.getComponent().getClassName());
		// Row 1 is the GPS run and opens RunningHistoryActivity, with type 6.
		assertEquals(6, intent.getIntExtra("running_type", 0));
		assertEquals(today, intent.getStringExtra("running_time"));
		intent = click(dayScreen, workouts, 2);
		// Row 2 is the band run; the intent carries it as sport_mode 8.
		assertEquals(8, intent.getIntExtra("sport_mode", 0));
		DeviceSportHistoryActivity sportScreen = Robolectric.buildActivity(DeviceSportHistoryActivity.class, intent).setup().get();
		// The root layout is read so text() finds the page's own tvDate and tvCalorie among its
		// direct children.
		View root = ((ViewGroup) sportScreen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(today, text(root, R.id.tvDate));
		assertEquals("150" + sportScreen.getString(R.string.calorie_unit), text(root, R.id.tvCalorie));
		assertEquals(1, ((ListView) sportScreen.findViewById(R.id.root_listview)).getAdapter().getCount());
	}

	@Test
	public void everyPageShowsWhatTheBandSyncStored() {
		BandStandIn band = new BandStandIn("Smart Watch", MAC, "JJT_S1A_V001");
		// The band holds one step record, three sleep records, one heart, one blood-pressure and
		// one sport record; the sync below must carry each to its page.
		band.putSteps(at(0, 0, 30), 800, 600, 30);
		for (int i = 0; i < 3; i++)
			band.putSleep(at(1, 23, 0) + i * 600, 5);
		band.putHeart(at(0, 0, 40), 75);
		band.putBloodPressure(at(0, 0, 50), 118, 76);
		band.putSport(1, at(0, 0, 20), 150, 100, 10, 0);
		// Opening a page first gives an activity to call the sync methods on.
		open(1, 0);
		activity.reconnectBleDevice(MAC);
		AppHost.settle();
		activity.syncHistoryDataManual(false);
		// Sport history comes through a separate service command rather than
		// syncHistoryDataManual.
		Intent sports = new Intent(activity, BluetoothLeService.class);
		Bundle cmd = new Bundle();
		cmd.putString("cmd", "syncSportsHistory");
		sports.putExtras(cmd);
		activity.startService(sports);
		AppHost.settle();

		// Each open() builds a new activity, so the page reads what the sync stored.
		assertEquals("800", text(open(1, 0), R.id.tvStep));
		activity.findViewById(R.id.sleep_tab).performClick();
		AppHost.settle();
		assertEquals(activity.getString(R.string.dup_main_chart_sleep), ((TextView) activity.findViewById(R.id.history_title)).getText());
		// The three 10-minute sleep records of value 5 show as 30 minutes of deep sleep.
		assertEquals(hm(30), text(page(), R.id.textview_deep));
		// The heart tab shows for this band, so it can be clicked.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.heart_tab).getVisibility());
		activity.findViewById(R.id.heart_tab).performClick();
		AppHost.settle();
		assertEquals("75" + activity.getString(R.string.heart_history_unit), text(page(), R.id.heart_max));
		assertEquals("118~118mmHg", text(open(6, 0), R.id.value_text));
		assertEquals("150", text(open(5, 1), R.id.tvStep));
	}
}
