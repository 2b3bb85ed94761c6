/*
 * Drives MainActivity's device tab under Robolectric against a BandStandIn band. For each settings
 * screen it checks what the app stored through the SQLite helper and which bytes the band
 * received. setUp builds a new band and helper before every test and stores user id 7.
 * openDeviceTab must run first because it fills hub. open() then follows a click to the activity
 * it starts and builds that activity from the captured intent. Every action is followed by
 * AppHost.settle or settleUntil, so pending work finishes before the assertions read stored values
 * through data() or the band's last message.
 */
package com.lanratra.ibraceletplus.smartwristband.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanratra.ibraceletplus.smartwristband.AppHost;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.NLService;
import com.lanratra.ibraceletplus.smartwristband.OtaSollavelActivity;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.AlarmInfoItem;
import com.lanratra.ibraceletplus.smartwristband.bean.EmergencyContact;
import com.lanratra.ibraceletplus.smartwristband.newui.AppShowNotificationActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.ConnectDeviceNewActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.ControlThePhoneActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.CustomizeUiActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.EmergencyContactActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.MoreSettingsActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.CalendarActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.CameraActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.DupSettingAlarmClockInfoActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.DupSettingAlarmIdleInfoActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.DupSettingAlarmsInfoActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.DupSettingScreenShowTimeActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.HtmlContentActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.HtmlContentHelpActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.SetPersonalInfoActivity;
import com.wangjie.wheelview.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import standin.BandStandIn;
import standin.ServerStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The device tab and the band settings it opens, against the band stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

	/**
	 * Address of the BandStandIn band; the insert in openDeviceTab and the stored-device
	 * assertions use the same value, and with the colons removed ("C01122334455") it is the device
	 * key for the alarm and emergency-contact queries.
	 */
	private static final String MAC = "C0:11:22:33:44:55";

	private Application app;
	private BandStandIn band;
	private IBraceletplusSQLiteHelper helper;
	/**
	 * Set only by openDeviceTab, so every test calls that first.
	 */
	private MainActivity hub;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		band = new BandStandIn("Smart Watch", MAC, "JJT_S4A_V001");
		// The assertions read what the app stored through this helper, so it opens the database by
		// the same name and version that the app's stored values are read back from.
		helper = new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 5);
		// User id 7 is later passed as the user key to getAlarmInfo and getEmergencyContactInfos.
		IBraceletplusSQLiteHelper.addRunningData(helper, "userid", "7");
	}

	private String data(String key) {
		// An empty default lets an assertion compare strings directly when a key was never stored.
		return IBraceletplusSQLiteHelper.getRunningData(helper, key, "");
	}

	/**
	 * The hub on the device tab; with a bound band, once the band is linked and set up, behind the
	 * device check.
	 */
	private void openDeviceTab(boolean bound) {
		// Only a bound run stores the device row before the hub is built, so the hub starts with a
		// band to link.
		if (bound)
			IBraceletplusSQLiteHelper.insertDeviceInfoData(helper, "Smart Watch", MAC, "power watch");
		hub = Robolectric.buildActivity(MainActivity.class).setup().get();
		if (bound)
			AppHost.checkPassed(hub);
		// Unbound, the condition is true at once; bound, settling continues until the app records
		// state "2" in cur_ble_state, and the test fails if that never happens.
		assertTrue(AppHost.settleUntil(() -> !bound || "2".equals(data("cur_ble_state"))));
		// Discards that started activity so later getNextStartedActivity calls see only what the
		// test's own clicks start.
		shadowOf(app).getNextStartedActivity(); // the sync screen the home tab opens on the link
		hub.findViewById(R.id.llTabDevice).performClick();
		AppHost.settle();
	}

	/** Clicks a view and opens the screen it starts, as Android would. */
	private <T extends Activity> T open(View view, Class<T> cls) {
		view.performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Fails early if the click started a screen other than cls, before any cast of the built
		// activity.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Building from the captured intent hands the new screen the extras the clicked view put
		// in it.
		T screen = Robolectric.buildActivity(cls, intent).setup().get();
		AppHost.settle();
		return screen;
	}

	private static void ok(AlertDialog dialog) {
		// The settle afterwards lets the dialog's handler finish its stored writes and band
		// messages before the caller asserts.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
	}

	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte) v[i];
		return b;
	}

	@Test
	public void bindingStoresAndLinksTheBandThenTheRefusedAuthorisationUnlinksIt() {
		// The server must be running and empty so that authRequests lists only this test's single
		// request.
		ServerStandIn.start();
		ServerStandIn.reset();
		openDeviceTab(false);
		View add = hub.findViewById(R.id.delete_device_layout);
		add.performClick();
		// The hub started the bind screen; it is built by hand from that intent, and its
		// controller is kept so it can be torn down after the pick.
		ActivityController<ConnectDeviceNewActivity> bind = Robolectric.buildActivity(ConnectDeviceNewActivity.class,
				shadowOf(hub).getNextStartedActivity()).setup();
		AppHost.settle();
		band.advertise();
		AppHost.settle();
		ListView nearby = bind.get().findViewById(R.id.nearby_device_listView);
		// Exactly one nearby row shows: the band that advertised.
		assertEquals(1, nearby.getAdapter().getCount());
		nearby.performItemClick(nearby.getAdapter().getView(0, null, nearby), 0, 0);
		assertTrue(bind.get().isFinishing()); // the pick closes the screen
		// Taking the finished screen through pause, stop and destroy ends its lifecycle so later
		// settling runs without it.
		bind.pause().stop().destroy();

		// linked and set up, then the hub asks and the gearcenter refuses the band: flag 2 stored,
		// link dropped
		assertTrue(AppHost.settleUntil(() -> "2".equals(data("Gear_Auth_Flag"))));
		// One more settle lets the work after the refusal, such as dropping the link, finish
		// before the state is read.
		AppHost.settle();
		assertEquals(MAC, IBraceletplusSQLiteHelper.getBleDeviceInfo(helper).getBleDeviceAddress());
		assertNotNull(band.received(0xF6));
		// Exactly one authorisation request, for this band's address, reached the server.
		assertEquals(Arrays.asList(MAC), ServerStandIn.authRequests());
		assertEquals("0", data("cur_ble_state"));
		// the user let it go: no relink
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		AppHost.settle();
		assertEquals("0", data("cur_ble_state"));
	}

	@Test
	public void findBandRingsTheBandForThreeSeconds() {
		openDeviceTab(true);
		hub.findViewById(R.id.btCallBand).performClick();
		AppHost.settle();
		// The first tap sends 0xF3,1,1,1.
		assertArrayEquals(bytes(0xF3, 1, 1, 1), band.received(0xF3));
		// After three seconds of looper time the app sends the closing 0xF3,1,0xA1,0xA1 message.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		AppHost.settle();
		assertArrayEquals(bytes(0xF3, 1, 0xA1, 0xA1), band.received(0xF3));

		// stopped by a second tap within the three seconds, it stays stopped
		hub.findViewById(R.id.btCallBand).performClick();
		// The second tap comes one second into the new ring, inside the three-second window.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		hub.findViewById(R.id.btCallBand).performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		AppHost.settle();
		// The last 0xF3 message is still the closing one, so the timer left from the first tap
		// sent nothing new.
		assertArrayEquals(bytes(0xF3, 1, 0xA1, 0xA1), band.received(0xF3));
	}

	@Test
	public void callAlertsReachTheBandOnlyWhileSwitchedOn() {
		openDeviceTab(true);
		Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550100");
		View calls = hub.findViewById(R.id.phone_SwitchButton);
		// The first click turns call alerts off, so the ringing broadcast that follows must send
		// nothing.
		calls.performClick();
		app.sendBroadcast(ringing);
		AppHost.settle();
		assertNull(band.received(0xFB));
		calls.performClick();
		app.sendBroadcast(ringing);
		AppHost.settle();
		// The second byte 8 is one more than the seven digits of the number; the notification
		// test's 6 for "Hello" follows the same count.
		assertArrayEquals(bytes(0xFB, 8, 1, '5', '5', '5', '0', '1', '0', '0'), band.received(0xFB));
	}

	@Test
	public void removingTheBandForgetsAndUnlinksIt() {
		openDeviceTab(true);
		hub.findViewById(R.id.delete_device_layout).performClick();
		// The removal asks for confirmation; pressing its positive button carries it out.
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(helper).getBleDeviceAddress());
		// Ten seconds of looper time let any reconnect attempt run before the state is checked.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		AppHost.settle();
		assertEquals("0", data("cur_ble_state"));
		// With no band stored, the tab's label goes back to the text for adding a new band.
		assertEquals(app.getString(R.string.setting_new_band),
				((TextView) hub.findViewById(R.id.delete_or_add_device_text)).getText().toString());
	}

	@Test
	public void anAlarmEditedIsStoredAndSentToTheBand() {
		openDeviceTab(true);
		DupSettingAlarmsInfoActivity alarms = open(hub.findViewById(R.id.alarm_layout), DupSettingAlarmsInfoActivity.class);
		ViewGroup list = alarms.findViewById(R.id.alarms);
		// Child 3 of the alarm list is the alarm sent as number 4 in byte 2 below.
		DupSettingAlarmClockInfoActivity clock = open(list.getChildAt(3), DupSettingAlarmClockInfoActivity.class);
		ViewGroup rows = clock.findViewById(R.id.alarm_clock);
		// Row 0 is clicked once before the time and days are set; the "1" after the alarm number
		// in the sent bytes follows from that click.
		rows.getChildAt(0).performClick();
		rows.getChildAt(1).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// updateTime sets 07:30 on the picker, and the positive button then hands that time to the
		// screen.
		time.updateTime(7, 30);
		ok(time);
		rows.getChildAt(2).performClick();
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		// Items 0 and 6 are checked; in the sent byte 0x41 bits 0 and 6 are set, matching those
		// two items.
		shadowOf(days).clickOnItem(0);
		shadowOf(days).clickOnItem(6);
		ok(days);
		assertEquals("07:30", ((TextView) rows.getChildAt(1).findViewById(R.id.tvData)).getText().toString());
		assertEquals("true", data("Enable_Alarm_4_Clock_Period_7"));

		// The sync row opens SetPersonalInfoActivity, which sends the stored alarm and shows the
		// result in tvState.
		SetPersonalInfoActivity sending = open(alarms.findViewById(R.id.llSync), SetPersonalInfoActivity.class);
		// alarm 4 on at 07:30, Monday and Sunday, not smart
		assertArrayEquals(bytes(0xF9, 6, 4, 1, 7, 30, 0x41, 0), band.received(0xF9));
		assertEquals(app.getString(R.string.app_set_alarm_info_success),
				((TextView) sending.findViewById(R.id.tvState)).getText().toString());
	}

	@Test
	public void theSedentaryReminderIsStoredAndSentToTheBand() {
		openDeviceTab(true);
		DupSettingAlarmIdleInfoActivity idle = open(hub.findViewById(R.id.idle_layout), DupSettingAlarmIdleInfoActivity.class);
		ViewGroup rows = idle.findViewById(R.id.alarm_idle);
		rows.getChildAt(0).performClick();
		// Row 3 opens a wheel dialog; the wheel position chosen next is what ends up stored as
		// Sedentary_Interval.
		rows.getChildAt(3).performClick();
		AlertDialog wheel = ShadowAlertDialog.getLatestAlertDialog();
		((WheelView) wheel.findViewById(R.id.wheel_view_wv)).setSeletion(2);
		ok(wheel);
		// Wheel position 2 is stored as "90", and 90 is also the last byte sent below.
		assertEquals("90", data("Sedentary_Interval"));

		// Opening the sync screen sends the stored reminder; its success text confirms the send
		// finished.
		SetPersonalInfoActivity sending = open(idle.findViewById(R.id.llSync), SetPersonalInfoActivity.class);
		assertArrayEquals(bytes(0xE6, 4, 1, 9, 18, 90), band.received(0xE6));
		assertEquals(app.getString(R.string.app_set_sedentary_info_success),
				((TextView) sending.findViewById(R.id.tvState)).getText().toString());
	}

	@Test
	public void aCalendarReminderIsStoredAndSentToTheBand() {
		openDeviceTab(true);
		// The calendar row must be visible for this band before it is clicked.
		assertEquals(View.VISIBLE, hub.findViewById(R.id.calendar_layout).getVisibility());
		CalendarActivity calendar = open(hub.findViewById(R.id.calendar_layout), CalendarActivity.class);
		// tomorrow on the month card
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		ViewGroup card = calendar.findViewById(R.id.historyCalendarCard);
		// When tomorrow is the 1st it lies in the next month, so the header row's third child is
		// clicked first to move the card to the month that holds it.
		if (day.get(Calendar.DAY_OF_MONTH) == 1)
			((ViewGroup) card.getChildAt(0)).getChildAt(2).performClick();
		// Rows from index 2 on hold the weeks, seven cells each; only an enabled cell whose first
		// text equals tomorrow's day number is clicked.
		for (int w = 2; w < card.getChildCount(); w++) {
			ViewGroup week = (ViewGroup) card.getChildAt(w);
			for (int d = 0; d < 7; d++) {
				ViewGroup cell = (ViewGroup) week.getChildAt(d);
				if (cell.isEnabled() && ((TextView) cell.getChildAt(0)).getText().toString().equals(String.valueOf(day.get(Calendar.DAY_OF_MONTH))))
					cell.performClick();
			}
		}
		calendar.findViewById(R.id.ll_addAlarm).performClick();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker picker = add.findViewById(R.id.timePicker);
		picker.setHour(10);
		picker.setMinute(15);
		((EditText) add.findViewById(R.id.etReminderName)).setText("Dentist");
		ok(add);
		AppHost.settle();

		// The device key is the address without colons and the user is "7" from setUp; the first
		// stored item is read, since this reminder is the only one added.
		AlarmInfoItem stored = IBraceletplusSQLiteHelper.getAlarmInfo(helper, 5, MAC.replaceAll(":", ""), "7", "")
				.getAllItem().values().iterator().next();
		assertEquals("Dentist", stored.name);
		// The %1$tY-%1$tm-%1$td pattern gives tomorrow as year-month-day, zero-padded, all from
		// the same Calendar.
		assertEquals(String.format("%1$tY-%1$tm-%1$td", day), stored.fireday);
		// Year is sent as an offset from 2000, and Calendar's 0-based month gets +1 so months go 1
		// to 12.
		assertArrayEquals(bytes(0xFA, 6, 1, day.get(Calendar.YEAR) - 2000, day.get(Calendar.MONTH) + 1,
				day.get(Calendar.DAY_OF_MONTH), 10, 15), band.received(0xFA));
	}

	private static StatusBarNotification posted(String pkg, String title) {
		// The builder gets a small icon as well as the title before it builds.
		Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
				.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).build();
		// Arguments in order: package, op package, id 1, no tag, uid 10123, pid 0, the
		// notification, this process's user, no group key and the post time.
		return new StatusBarNotification(pkg, pkg, 1, null, 10123, 0, n, Process.myUserHandle(), null,
				System.currentTimeMillis());
	}

	@Test
	public void aNotificationReachesTheBandOnlyFromAnAllowedApp() {
		ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Main");
		// The chat app is registered with a launcher filter so it appears as a row in the app list
		// to switch on.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(chat);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(chat, launcher);
		openDeviceTab(true);
		AppShowNotificationActivity apps = open(hub.findViewById(R.id.message_push_layout), AppShowNotificationActivity.class);
		// The listener service is built directly so notifications can be posted to it by a plain
		// method call.
		NLService listener = Robolectric.buildService(NLService.class).create().get();

		listener.onNotificationPosted(posted("com.example.chat", "Hello"));
		AppHost.settle();
		// Before the app is switched on, a notification from it sends nothing to the band.
		assertNull(band.received(0xFB));

		ListView list = apps.findViewById(R.id.lvApps);
		// Each row is built from the adapter and the one whose switch text contains "chat" is
		// clicked; other apps on the device stay off.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.sbApp)).getText().toString().contains("chat"))
				row.findViewById(R.id.sbApp).performClick();
		}
		assertEquals("true", data("Enable_App_Notify_com.example.chat"));
		listener.onNotificationPosted(posted("com.example.chat", "Hello"));
		AppHost.settle();
		assertArrayEquals(bytes(0xFB, 6, 3, 'H', 'e', 'l', 'l', 'o'), band.received(0xFB));
	}

	/** Sets the camera switch of the phone-control screen and comes back to the device tab. */
	private void remoteCamera(boolean on) {
		// This helper needs hub, so openDeviceTab runs first.
		View row = hub.findViewById(R.id.control_phone);
		row.performClick();
		Intent intent = shadowOf(hub).getNextStartedActivity();
		ControlThePhoneActivity control = Robolectric.buildActivity(ControlThePhoneActivity.class, intent).setup().get();
		TextView camera = control.findViewById(R.id.camera_SwitchButton);
		// Clicks only when the switch differs from the wanted state, so the call gives the same
		// result whatever the switch held before.
		if (((android.widget.Checkable) camera).isChecked() != on)
			camera.performClick();
		control.finish();
		// Delivering a cancelled result to the hub mirrors what the hub receives when the control
		// screen closes.
		shadowOf(hub).receiveResult(intent, Activity.RESULT_CANCELED, null);
		AppHost.settle();
	}

	@Test
	public void theBandsCameraKeyOpensTheCameraOnlyWhileAllowedAndThenTakesAPhoto() {
		openDeviceTab(true);
		remoteCamera(false);
		band.pressCameraKey();
		AppHost.settle();
		// With the camera switch off, the key press starts no activity at all.
		assertNull(shadowOf(app).getNextStartedActivity());

		remoteCamera(true);
		band.pressCameraKey();
		AppHost.settle();
		Intent camera = shadowOf(app).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		// Only once the camera screen is built and set up does the next key press reach it.
		Robolectric.buildActivity(CameraActivity.class, camera).setup();
		band.pressCameraKey();
		AppHost.settle();
		File photos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "smartwristband");
		// A missing folder counts as zero photos; exactly one file means the second key press took
		// one picture.
		assertEquals(1, photos.exists() ? photos.list().length : 0);
	}

	@Test
	public void theBandsAlertStyleIsSentWhenChanged() {
		openDeviceTab(true);
		ControlThePhoneActivity control = open(hub.findViewById(R.id.control_phone), ControlThePhoneActivity.class);
		// A single click on the vibrate switch changes the alert style and sends it at once.
		control.findViewById(R.id.vibrate_SwitchButton).performClick();
		AppHost.settle();
		// ring only
		assertArrayEquals(bytes(0xF4, 1, 0x20, 0x20), band.received(0xF4));
	}

	@Test
	public void theUserManualOpensTheBandsHelpPages() {
		openDeviceTab(true);
		HtmlContentActivity manual = open(hub.findViewById(R.id.user_manual_layout), HtmlContentActivity.class);
		manual.findViewById(R.id.solution_Text2_text).performClick();
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(HtmlContentHelpActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(3, page.getIntExtra("type", 0));
		// "S4A_" comes from the "JJT_S4A_V001" firmware name the band was built with in setUp.
		assertEquals("S4A_", page.getStringExtra("fw"));
	}

	@Test
	public void moreSettingsOpensTheBandsOtherSettings() {
		openDeviceTab(true);
		MoreSettingsActivity more = open(hub.findViewById(R.id.more_settings_layout), MoreSettingsActivity.class);
		more.findViewById(R.id.llFirmwareUpdate).performClick();
		// The firmware row only starts OtaSollavelActivity; the started intent is checked and no
		// screen is built.
		assertEquals(OtaSollavelActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		EmergencyContactActivity contacts = open(more.findViewById(R.id.llEmergencyContact), EmergencyContactActivity.class);
		((EditText) contacts.findViewById(R.id.name2)).setText("Ann");
		((EditText) contacts.findViewById(R.id.phone2)).setText("5550100");
		contacts.findViewById(R.id.save_layout).performClick();
		// The device key is the address without colons; the contact entered in the second name and
		// phone fields is stored with serial number 2.
		EmergencyContact stored = IBraceletplusSQLiteHelper.getEmergencyContactInfos(helper, "7", MAC.replaceAll(":", "")).get(0);
		assertEquals(2, stored.serialnumber);
		assertEquals("5550100", stored.phone);
	}

	@Test
	public void theBandScreensChosenAreSentToTheBand() {
		openDeviceTab(true);
		MoreSettingsActivity more = open(hub.findViewById(R.id.more_settings_layout), MoreSettingsActivity.class);
		CustomizeUiActivity ui = open(more.findViewById(R.id.llCustomizeUi), CustomizeUiActivity.class);
		// The GPS row is shown for this band and starts GpsSelectActivity when clicked.
		assertEquals(View.VISIBLE, ui.findViewById(R.id.ll_gps).getVisibility());
		ui.findViewById(R.id.ll_gps).performClick();
		assertEquals(GpsSelectActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Clicking the heart box changes its choice before the save sends the screens.
		ui.findViewById(R.id.box_heart).performClick();
		ui.findViewById(R.id.save_layout).performClick();
		AppHost.settle();
		// step on, heart off
		assertEquals(1, band.received(0xF7)[2] & 5);
		assertEquals(app.getString(R.string.customize_ui_setting_success),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theScreenOnTimeChosenIsSentToTheBand() {
		openDeviceTab(true);
		MoreSettingsActivity more = open(hub.findViewById(R.id.more_settings_layout), MoreSettingsActivity.class);
		DupSettingScreenShowTimeActivity screen = open(more.findViewById(R.id.llScreenShowTime), DupSettingScreenShowTimeActivity.class);
		((ViewGroup) screen.findViewById(R.id.function_screenshowtime)).getChildAt(0).performClick();
		AlertDialog wheel = ShadowAlertDialog.getLatestAlertDialog();
		((WheelView) wheel.findViewById(R.id.wheel_view_wv)).setSeletion(5);
		// Wheel position 5 is chosen and confirmed; the sync that follows sends it, and it arrives
		// as 10 in byte 2.
		ok(wheel);
		screen.findViewById(R.id.llSync).performClick();
		AppHost.settle();
		assertEquals(10, band.received(0xF6)[2]);
		assertEquals(app.getString(R.string.action_save_screen_show_time_success),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
