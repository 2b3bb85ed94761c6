/*
 * Tests the home tab of MainActivity under Robolectric with a simulated band loaded with readings
 * before it links. setUp binds one device, sets user u1, grants notification access and fixes
 * today's midnight in seconds, and readings are placed by hour from that point. home builds the
 * hub and settles it. The helpers read the tab's card and grid, follow the newest started intent,
 * and drive the sync screen through pull to refresh. The tests check the figures shown, when
 * syncing and uploading happen, measuring, alarms, weight, sharing, card navigation, the female
 * strip and the notification access prompt.
 */
package com.lanratra.ibraceletplus.smartwristband.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.AppHost;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.NLService;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.SyncDataActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.FemaleReminderCalendarActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import standin.BandStandIn;
import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Its colon-free form, C01122334455, appears in the stored keys the tests write and read.
	 */
	private static final String MAC = "C0:11:22:33:44:55";

	private Application app;
	private BandStandIn band;
	private IBraceletplusSQLiteHelper helper;
	private long today; // 00:00 today, seconds

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		band = new BandStandIn("Smart Watch", MAC, "JJT_S1+_V001");
		helper = new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 5);
		IBraceletplusSQLiteHelper.insertDeviceInfoData(helper, "Smart Watch", MAC, "");
		data("userid", "u1");
		// Listing NLService as an enabled notification listener keeps home from prompting for
		// access. The last test clears this entry to check the prompt.
		Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
				new ComponentName(app, NLService.class).flattenToString());
		// Hour, minute and second are zeroed but milliseconds are not. Dividing by 1000 drops the
		// up to 999 leftover milliseconds, so today is exactly midnight in whole seconds.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		today = c.getTimeInMillis() / 1000;
	}

	private void data(String key, String value) {
		// Every key here is written before the hub is built, so the hub sees it on its first load.
		IBraceletplusSQLiteHelper.addRunningData(helper, key, value);
	}

	/** The app's hub with the home tab, once the bound band is linked and synced. */
	private MainActivity home() {
		// checkPassed returns the activity it is given, so home hands back the hub itself.
		MainActivity main = AppHost.checkPassed(Robolectric.buildActivity(MainActivity.class).setup().get());
		AppHost.settle();
		return main;
	}

	private static View card(MainActivity main) {
		// The fragment the hub currently shows; tests read the home card's views through it.
		return main.getFragment().getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The grid card of a mode, as the home grid shows it. */
	@SuppressWarnings("unchecked")
	private static String gridCard(MainActivity main, int index) {
		GridView grid = (GridView) card(main).findViewById(R.id.gvCard);
		// Reads the tvData entry of the adapter's map at this index, the text shown on that card.
		// This does not need the cell to be laid out.
		return (String) ((HashMap<String, Object>) grid.getAdapter().getItem(index)).get("tvData");
	}

	private static void clickGridCard(MainActivity main, int index) {
		((GridView) card(main).findViewById(R.id.gvCard)).performItemClick(null, index, index);
	}

	/** The last screen an activity started, the ones before it taken off. */
	private static Intent lastStarted(Activity activity) {
		// This first call pops the most recent intent. The empty loop then drains the older ones,
		// so the next call sees only intents started after this point. The result is null when
		// nothing was started.
		Intent last = shadowOf(activity).getNextStartedActivity();
		while (shadowOf(activity).getNextStartedActivity() != null)
			;
		return last;
	}

	/** Pulls home down: the refresh listener the pull gesture ends in. */
	private static Intent pullToRefresh(MainActivity main) throws Exception {
		AppHost.pullToRefresh((SwipeRefreshLayout) card(main).findViewById(R.id.srlSync));
		return lastStarted(main);
	}

	/** Pull to refresh, with the sync screen it opens, until the condition holds and the screen closes. */
	private static SyncDataActivity syncScreen(MainActivity main, BooleanSupplier until) throws Exception {
		// The sync screen is built from the intent the pull started, so it gets whatever extras
		// the hub passed.
		ActivityController<SyncDataActivity> sync = Robolectric.buildActivity(SyncDataActivity.class, pullToRefresh(main)).setup();
		assertTrue(AppHost.settleUntil(until));
		// The sync screen must have finished itself once the condition holds.
		assertTrue(sync.get().isFinishing());
		// Pausing, stopping and destroying it runs its closing callbacks, and settle then handles
		// what they post.
		sync.pause().stop().destroy();
		AppHost.settle();
		// The activity is returned even though destroyed, so callers can still read its views, as
		// the upload test does with the last sync time.
		return sync.get();
	}

	@Test
	public void afterTheSyncOnLinkHomeShowsTheDaysStepsDistanceAndCalories() {
		band.setToday(7777, 5600, 300, 90);
		// The 8:00 steps and the 9:00 heart rate are placed in seconds from today's midnight;
		// setToday supplies the day totals.
		band.putSteps(today + 8 * 3600, 1200, 900, 45);
		band.putHeart(today + 9 * 3600, 72);

		MainActivity main = home();

		// Linking opened the sync screen, the last activity started.
		assertEquals(SyncDataActivity.class.getName(), lastStarted(main).getComponent().getClassName());
		View card = card(main);
		assertEquals("7777", text(card, R.id.tvValue));
		assertEquals("163.78", text(card, R.id.tvValue21)); // kcal: 7777 steps of 45 cm at 60 kg
		// If each of the 7777 steps is 45 cm, as the calorie note has it, that is 3499.65 m, which
		// truncates to 3.49 km rather than rounding to 3.50.
		assertEquals("3.49", text(card, R.id.tvValue22)); // km, rounded down
		// Grid index 3 is the heart card.
		assertEquals("72", gridCard(main, 3)); // the heart card: the day's synced heart rate
	}

	@Test
	public void aLinkWithinTenMinutesOfTheLastAutoSyncDoesNotSyncAgain() {
		// The key joins user id u1 and the colon-free MAC. The value is in milliseconds, nine
		// minutes ago, inside the ten-minute window.
		data("User_u1_Mac_C01122334455_Last_auto_sync_time", String.valueOf(System.currentTimeMillis() - 9 * 60000));
		home();

		// No 0xFD packet reached the band, so linking did not start a sync.
		assertNull(band.received(0xFD));
	}

	@Test
	public void syncUploadsTheUnsentRowsOnceInChunksOnWifiAndKeepsThemWhenRefused() throws Exception {
		ServerStandIn.start();
		// The server object is started and then reset, so no accounts or uploads are left from
		// before.
		ServerStandIn.reset();
		ServerStandIn.setMaxUploadCount(2); // the three rows go in two parts
		ServerStandIn.Account ann = ServerStandIn.addAccount("ann@example.com", "secret1");
		// The account's uid replaces u1, so the unsent rows and the uploads belong to that
		// account.
		data("userid", ann.uid);
		// With this passport value the first upload is refused with code 42002, the log line
		// waited for below.
		data("passport", "expired");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// An active, connected Wi-Fi network is set for the uploads.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Three rows to upload: one sleep reading at 2:00 and step rows at 8:00 and 9:00.
		band.putSleep(today + 2 * 3600, 5);
		band.putSteps(today + 8 * 3600, 1200, 900, 45);
		band.putSteps(today + 9 * 3600, 300, 200, 12);
		MainActivity main = home(); // synced on link, with no sync screen open

		String mac = "C01122334455";
		syncScreen(main, () -> ShadowLog.getLogsForTag("ServerDataLoad").stream()
				.anyMatch(l -> l.msg.equals("upload_fitness code: 42002")));
		// The refused upload marks nothing as sent, so all three rows stay unsent.
		assertEquals(3, IBraceletplusSQLiteHelper.getNoUploadData(ann.uid, mac).size());

		// A passport from a login to the server lets the next sync's upload through.
		data("passport", ServerStandIn.login("ann@example.com"));
		syncScreen(main, () -> IBraceletplusSQLiteHelper.getNoUploadData(ann.uid, mac).isEmpty());
		// The server holds exactly three fitness rows, so the two parts together sent each row
		// once.
		assertEquals(3, ann.fitness.size());
		// LT_ plus the MAC holds the 9:00 row's time in epoch seconds plus one.
		assertEquals(String.valueOf(today + 9 * 3600 + 1), ann.profile.get("LT_" + mac));

		// A 10:00 step row and a 9:30 heart reading are new since the last upload.
		band.putSteps(today + 10 * 3600, 500, 350, 20);
		band.putHeart(today + 9 * 3600 + 1800, 70); // the band sends it after the newer steps
		SyncDataActivity sync = syncScreen(main, () -> IBraceletplusSQLiteHelper.getNoUploadData(ann.uid, mac).isEmpty());
		// The last sync time shows 10:00, the newest reading, even though the band sent the 9:30
		// one last.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((today + 10 * 3600) * 1000)),
				text(sync, R.id.tvLastSyncDatetime)); // the newest read
		// Exactly one fitness row is added after the first three: the 10:00 row with 500 steps.
		assertEquals(4, ann.fitness.size());
		assertEquals(500, ann.fitness.get(3).getInt("step"));
	}

	/**
	 * Runs the main thread's tasks one at a time until a new reading has begun the history's
	 * reload, then a touch-mode change lays the list out again before that load has ended.
	 */
	private static void relayOutDuringReload(ListView list) {
		// Stops as soon as the adapter is empty, taken as the reload having cleared the list, or
		// after 100 tasks.
		for (int i = 0; i < 100 && list.getAdapter().getCount() != 0; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		// The list is laid out again while it is still empty mid-reload.
		list.onTouchModeChanged(true);
	}

	@Test
	public void measuringOnTheBandShowsItsHeartRate() {
		// The heart screen shows 76, and the blood pressure screen shows 128 and 84 as high and
		// low.
		band.measure(76, 128, 84);
		MainActivity main = home();

		clickGridCard(main, 3);
		// Grid card 3 opens HeartActivity, built here from the intent it started.
		HeartActivity heart = Robolectric.buildActivity(HeartActivity.class, lastStarted(main)).setup().get();
		// tvSportPlay starts the measurement; one row appears once the band's reading arrives.
		heart.findViewById(R.id.tvSportPlay).performClick();
		ListView list = (ListView) heart.findViewById(R.id.lvContent);
		assertTrue(AppHost.settleUntil(() -> list.getAdapter().getCount() == 1));

		assertEquals("76", text(heart, R.id.tvSportCount));
		assertEquals("76", text(list.getAdapter().getView(0, null, list), R.id.ItemTitle));
		// A second reading of 80 starts a reload that the relayout cuts into, and the list must
		// still end with two rows.
		band.measure(80, 128, 84);
		relayOutDuringReload(list);
		assertTrue(AppHost.settleUntil(() -> list.getAdapter().getCount() == 2));
	}

	@Test
	public void measuringOnTheBandShowsItsBloodPressure() {
		band.measure(76, 128, 84);
		data("MAIN_CARD_QUEUE", "5012346"); // blood pressure in the panel
		MainActivity main = home();

		// tvTest on the card opens the blood pressure screen.
		card(main).findViewById(R.id.tvTest).performClick();
		BloodPressureActivity bp = Robolectric.buildActivity(BloodPressureActivity.class, lastStarted(main)).setup().get();
		bp.findViewById(R.id.tvSportPlay).performClick();
		ListView list = (ListView) bp.findViewById(R.id.lvContent);
		assertTrue(AppHost.settleUntil(() -> list.getAdapter().getCount() == 1));

		View row = list.getAdapter().getView(0, null, list);
		assertEquals("128", text(row, R.id.ItemTitle));
		assertEquals("84", text(row, R.id.ItemTitle_min));
		assertEquals(0, band.received(0xE1)[3]); // the test is stopped once the band has measured
		app.sendBroadcast(new Intent("smartwristband.ACTION_NOTIFY_SENSOR_DATA") // the service's next reading
				.putExtra("sensorType", 2).putExtra("sensorData", 130).putExtra("sensorDataMin", 85));
		relayOutDuringReload(list);
		assertTrue(AppHost.settleUntil(() -> list.getAdapter().getCount() == 2));
	}

	@Test
	public void theAlarmsChosenAreKeptAndTheHeartScreenShowsItsOwn() {
		// Both HeartActivity instances are built from this one intent with type 1, so they start
		// the same way.
		Intent measure = new Intent(app, HeartActivity.class).putExtra("type", 1);
		HeartActivity heart = Robolectric.buildActivity(HeartActivity.class, measure).setup().get();
		heart.findViewById(R.id.heart_set_layout).performClick();
		HeartSetActivity set = Robolectric.buildActivity(HeartSetActivity.class, lastStarted(heart)).setup().get();
		ListView values = (ListView) set.findViewById(R.id.lvValue);
		assertTrue(values.isItemChecked(2)); // 120, the default
		// Index 5 is 150, as the new heart screen shows; picking a value closes the setting
		// screen.
		shadowOf(values).performItemClick(5);
		assertTrue(set.isFinishing());
		// A fresh heart screen reads the stored choice.
		heart = Robolectric.buildActivity(HeartActivity.class, measure).setup().get();
		assertEquals("150BPM", text(heart, R.id.heart_alarm_text));

		BloodPressureActivity bp = Robolectric.buildActivity(BloodPressureActivity.class).setup().get();
		bp.findViewById(R.id.bloodpressure_set_layout).performClick();
		set = Robolectric.buildActivity(BloodPressureSetActivity.class, lastStarted(bp)).setup().get();
		// Index 0 of the blood pressure list stores 120/80 under BloodPressure_Alarm_text.
		shadowOf((ListView) set.findViewById(R.id.lvValue)).performItemClick(0);
		assertEquals("120/80", IBraceletplusSQLiteHelper.getRunningData(helper, "BloodPressure_Alarm_text", null));
	}

	@Test
	public void aWeightEntryIsStoredAndShown() {
		MainActivity main = home();
		// Grid card 1 opens the weight screen.
		clickGridCard(main, 1);
		Intent started = lastStarted(main);
		WeightDetialActivity weight = Robolectric.buildActivity(WeightDetialActivity.class, started).setup().get();

		weight.findViewById(R.id.tv_addWeight).performClick();
		// The latest alert dialog is the weight input that tv_addWeight opened.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_weight_input)).setText("72.5");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();

		assertEquals("72.5", text(weight, R.id.tv_cureent_weight));
		// The first entry returned for u1 is 72.5. 72.5 is exactly representable as a float, so a
		// delta of 0 holds.
		assertEquals(72.5f, IBraceletplusSQLiteHelper.getWeightDataHistoryInfos(helper, 20, "u1").get(0).getValue(), 0);
		// Delivering RESULT_OK for the weight screen's intent makes the hub refresh card 1 with
		// the new weight.
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
		assertEquals("72.5", gridCard(main, 1));
	}

	@Test
	public void shareWritesTheImageOfTheDayAndSendsIt() {
		// External storage reports mounted so the image can be written under its root.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		band.setToday(7777, 5600, 300, 90);
		MainActivity main = home();

		card(main).findViewById(R.id.ivShare).performClick();
		AppDataShareActivity share = Robolectric.buildActivity(AppDataShareActivity.class, lastStarted(main)).setup().get();
		assertEquals("7777", text(share, R.id.step_text));
		// This share button writes share.jpg and shows the completion toast.
		share.findViewById(R.id.facebook_share).performClick();
		AppHost.settle();

		File image = new File(Environment.getExternalStorageDirectory(), "smartwristband/share/share.jpg");
		// The file must decode to a real bitmap, not merely exist.
		assertTrue(BitmapFactory.decodeFile(image.getPath()).getWidth() > 0);
		assertEquals(app.getString(R.string.app_data_share_completed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachCardOpensItsScreen() throws Exception {
		band.putSteps(today + 8 * 3600, 1200, 900, 45);
		// A health record at 1:00 whose values 85 and 70 the health screen later shows as sport
		// and sleep.
		band.putHealth(102, today + 3600, 85, 70);
		MainActivity main = home();
		syncScreen(main, () -> true); // closing the sync screen fetches the day's health index

		card(main).findViewById(R.id.llValue).performClick(); // the step panel
		Intent started = lastStarted(main);
		assertEquals(MainHistoryActivity.class.getName(), started.getComponent().getClassName());
		// The panel's intent carries MORE_LAYOUT set to 1.
		assertEquals(1, started.getIntExtra(MainFragment.MainFragment_MORE_LAYOUT, 0));
		// The screen each grid position opens, for indices 0 to 5; positions 0 and 4 both open
		// MainHistoryActivity.
		Class<?>[] screens = { MainHistoryActivity.class, WeightDetialActivity.class, CalorieActivity.class,
				HeartActivity.class, MainHistoryActivity.class, HealthActivity.class };
		for (int i = 0; i < screens.length; i++) {
			clickGridCard(main, i);
			assertEquals(screens[i].getName(), lastStarted(main).getComponent().getClassName());
		}

		clickGridCard(main, 2);
		CalorieActivity calorie = Robolectric.buildActivity(CalorieActivity.class, lastStarted(main)).setup().get();
		// The calorie screen's figure equals the grid's calorie card.
		assertEquals(gridCard(main, 2), text(calorie, R.id.tvValue));
		ListView sports = (ListView) calorie.findViewById(R.id.lvSport);
		View walk = sports.getAdapter().getView(0, null, sports);
		// Row 0 of the sport list is walking.
		assertEquals(app.getString(R.string.sport_mode_walk), text(walk, R.id.title));
		assertEquals("25.27", text(walk, R.id.step_text)); // 1200 steps

		clickGridCard(main, 5);
		HealthActivity health = Robolectric.buildActivity(HealthActivity.class, lastStarted(main)).setup().get();
		assertEquals("85", text(health, R.id.tvSport));
		assertEquals("70", text(health, R.id.tvSleep));
	}

	@Test
	public void theFemaleStripOpensTheCycleCalendar() {
		data("device_fw_C01122334455", "4A4A545F53312B5F56303031"); // JJT_S1+_V001, from an earlier link
		data("Enable_female_remider", "true");
		// The cycle starts today, so today is day 1 of a 5-day period in a 28-day cycle, as
		// tvFemale shows.
		data("female_reminder_menstruation_start", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		data("female_reminder_menstruation_length", "5");
		data("female_reminder_menstruation_period", "28");
		MainActivity main = home();

		View strip = card(main).findViewById(R.id.llFemale);
		assertEquals(View.VISIBLE, strip.getVisibility());
		assertEquals("1" + app.getString(R.string.female_reminder_child_born_day), text(card(main), R.id.tvFemale));
		strip.performClick();
		FemaleReminderCalendarActivity calendar = Robolectric.buildActivity(FemaleReminderCalendarActivity.class,
				lastStarted(main)).setup().get();

		ViewGroup card = (ViewGroup) calendar.findViewById(R.id.calendarCard);
		// Today's day-of-month number, compared with each cell's text.
		String day = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		int found = 0;
		// Weeks start at child 2; the children before it are not scanned.
		for (int w = 2; w < card.getChildCount(); w++) {
			ViewGroup week = (ViewGroup) card.getChildAt(w);
			for (int d = 0; d < week.getChildCount(); d++) {
				ViewGroup cell = (ViewGroup) week.getChildAt(d);
				// Only enabled cells are checked. Each one showing today's number must carry the
				// menstruation colour, and exactly one may match.
				if (cell.isEnabled() && ((TextView) cell.getChildAt(0)).getText().toString().equals(day)) {
					assertEquals(app.getResources().getColor(R.color.female_calendar_menstruation),
							((ColorDrawable) cell.getBackground()).getColor());
					found++;
				}
			}
		}
		assertEquals(1, found);
	}

	@Test
	public void homeAsksForNotificationAccessUntilItIsGiven() {
		// Clearing the enabled listeners makes home prompt for notification access.
		Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
		MainActivity main = home();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.action_opennotification), text(dialog.getWindow().getDecorView(), R.id.content_text));
		// tv_exit on this prompt opens the notification listener settings.
		dialog.findViewById(R.id.tv_exit).performClick();
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", lastStarted(main).getAction());

		Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
				new ComponentName(app, NLService.class).flattenToString());
		// Counts the dialogs shown so far; a second home with access restored must add none.
		int shown = ShadowDialog.getShownDialogs().size();
		home();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		// With access granted, NLService is left enabled in the package manager.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, NLService.class)));
	}
}
