package com.lanratra.ibraceletplus.smartwristband.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.AppHost;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.LoginActivity;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.main.WeightDetialActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.FeedBackActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.FemaleReminderActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.MenstruationSetActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.PersonInfoActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.PregnancySetActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.AboutActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.HtmlContentActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.SetPersonalInfoActivity;
import com.wangjie.wheelview.WheelView;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;

import standin.BandStandIn;
import standin.ServerStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The me tab of the hub and the screens it opens, from the hub on, with a linked band and a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

	private static final String MAC = "C0:11:22:33:44:55";

	private Application app;
	private BandStandIn band;
	private IBraceletplusSQLiteHelper helper;
	private ServerStandIn.Account account;
	/**
	 * The hub; setUp leaves it on the me tab.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		ServerStandIn.start();
		ServerStandIn.reset();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// The feedback test expects the product code S1+_, the part of this firmware name after
		// JJT_.
		band = new BandStandIn("Smart Watch", MAC, "JJT_S1+_V001");
		helper = new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 5);
		IBraceletplusSQLiteHelper.insertDeviceInfoData(helper, "Smart Watch", MAC, "power watch");
		account = ServerStandIn.addAccount("anna@example.com", "secret1");
		// Stores a fresh server login as the passport, with uid and e-mail, so screens see a
		// signed-in user without going through LoginActivity.
		IBraceletplusSQLiteHelper.addRunningData(helper, "passport", ServerStandIn.login("anna@example.com"));
		IBraceletplusSQLiteHelper.addRunningData(helper, "userid", account.uid);
		IBraceletplusSQLiteHelper.addRunningData(helper, "username", account.email);
		// Gender 0 is stored before the hub starts; the female reminder test expects its row to be
		// visible.
		IBraceletplusSQLiteHelper.addRunningData(helper, "Gender", "0");
		main = AppHost.checkPassed(Robolectric.buildActivity(MainActivity.class).setup().get());
		// Waits for link state 2 so tests can check frames sent to the band.
		assertTrue(AppHost.settleUntil(() -> "2".equals(data("cur_ble_state"))));
		click(main, R.id.llTabMe);
	}

	private String data(String key) {
		return IBraceletplusSQLiteHelper.getRunningData(helper, key, null);
	}

	private static void click(Activity a, int id) {
		// Clicks, then settles queued work so the caller sees the click's effects.
		a.findViewById(id).performClick();
		AppHost.settle();
	}

	/**
	 * Confirms a dialog and settles, returning it so a caller can still inspect it.
	 */
	private static AlertDialog ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		return d;
	}

	/** The screen the last click started, as Android would start it. */
	private <T extends Activity> T opened(Activity from, Class<T> cls) {
		// Consumes the oldest started intent and fails by class name if the click opened a
		// different screen.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(cls, intent).setup().get();
		AppHost.settle();
		return screen;
	}

	@Test
	public void goalsAreStoredAndShown() {
		// The step goal wheel takes an index: (12000 − 2000) / 100 = 100 selects 12000.
		click(main, R.id.set_step_goal_layout);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((WheelView) d.findViewById(R.id.wheel_view_wv)).setSeletion((12000 - 2000) / 100);
		ok(d);
		assertEquals("12000", data("goal_step"));
		assertEquals("12000", ((TextView) main.findViewById(R.id.set_step_goal)).getText().toString());
		// The home tab's goal reads the stored value, so it shows 12000 too.
		click(main, R.id.llTabHome); // home shows the new goal
		assertEquals("12000", ((TextView) main.getFragment().getView().findViewById(R.id.tvGoalValue)).getText().toString());
		click(main, R.id.llTabMe);

		click(main, R.id.set_sleep_goal_layout);
		d = ShadowAlertDialog.getLatestAlertDialog();
		((NumberPicker) d.findViewById(R.id.set_hour)).setValue(7);
		((NumberPicker) d.findViewById(R.id.set_min)).setValue(30);
		ok(d);
		// 7 h 30 min is stored as 7 × 60 + 30 = 450 minutes.
		assertEquals(String.valueOf(7 * 60 + 30), data("goal_sleep"));
	}

	@Test
	public void theBandShowsTheTemperatureAtThePhonesPlaceInTheUsersUnit() {
		assertNull(band.received(0xF2)); // linked with no place known: nothing sent
		ServerStandIn.setWeather(22.54, 113.95, 21.4);
		// The phone sits close to, not exactly at, the weather point, and the band still gets the
		// temperature.
		AppHost.phoneAt(22.55, 113.96);

		PersonInfoActivity info = openProfile().get(); // the screen asks for the link: state 2 again
		assertTrue(AppHost.settleUntil(() -> band.received(0xF2) != null));
		assertArrayEquals(new byte[] { (byte) 0xF2, 3, 0, (byte) 0x80, 21 }, band.received(0xF2));
		click(info, R.id.llUnit);
		pick(1); // imperial
		// Switching to imperial sends a new frame; the wait ends once its byte 4 no longer reads
		// 21.
		assertTrue(AppHost.settleUntil(() -> band.received(0xF2)[4] != 21));
		assertArrayEquals(new byte[] { (byte) 0xF2, 3, 0, (byte) 0xC0, 71 }, band.received(0xF2));
	}

	@Test
	public void pickedAndCroppedAvatarIsUploaded() throws Exception {
		click(main, R.id.civUserIcon);
		// Item 0 of the avatar dialog starts a gallery pick.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppHost.settle();
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returning a content URI makes the hub ask for a crop.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));

		Intent crop = shadowOf(main).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop request names its output file; the test writes a JPEG there as the crop app
		// would.
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// the crop app writes the 160 x 160 picture where it was asked to
		try (FileOutputStream f = new FileOutputStream(out.getPath())) {
			Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);

		// The upload is done once the server holds an avatar; it must be tagged jpg and match the
		// cropped file byte for byte.
		assertTrue(AppHost.settleUntil(() -> account.avatar != null));
		assertEquals("jpg", account.profile.get("headimg_format"));
		assertArrayEquals(java.nio.file.Files.readAllBytes(new java.io.File(out.getPath()).toPath()), account.avatar);
	}

	@Test
	public void googleFitSwitchEndsOffWhenPlayServicesAreMissing() {
		CompoundButton sw = (CompoundButton) main.findViewById(R.id.google_fit_switch);
		// Turning Google Fit on without Play Services stores false, unchecks the switch, clears
		// the static flag and shows a toast.
		sw.performClick();
		AppHost.settle();
		assertEquals("false", data("Enable_google_fit"));
		assertFalse(sw.isChecked());
		assertFalse(MainActivity.google_fit_enable);
		assertEquals(app.getString(R.string.google_fit_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void femaleReminderSettingsAreStoredAndSentToTheBand() {
		assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.female_reminder).getVisibility());
		click(main, R.id.female_reminder);
		FemaleReminderActivity reminder = opened(main, FemaleReminderActivity.class);
		((CompoundButton) reminder.findViewById(R.id.female_reminder_switch)).performClick();
		AppHost.settle();
		assertEquals("true", data("Enable_female_remider"));
		assertEquals(1, band.received(0xF8)[2]);

		// the current phase (menstruation) opens its settings
		click(reminder, R.id.menstruation_layout);
		MenstruationSetActivity set = opened(reminder, MenstruationSetActivity.class);
		// A length of 5 is wheel index 3, as the length wheel starts at 2.
		click(set, R.id.llLength);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((WheelView) d.findViewById(R.id.wheel_view_wv)).setSeletion(5 - 2);
		ok(d);
		click(set, R.id.llStart);
		((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2024, 2, 9);
		ok((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals("5", data("female_reminder_menstruation_length"));
		assertEquals("2024-03-09", data("female_reminder_menstruation_start"));
		// Saving sends the full menstruation settings in one frame.
		click(set, R.id.llSave);
		byte[] f = band.received(0xF8);
		assertEquals(Arrays.toString(new byte[] { (byte) 0xF8, 7, 1, 1, 24, 3, 9, 5, 30 }), Arrays.toString(f));

		// another phase is confirmed, stored and sent with its own settings
		click(main, R.id.female_reminder);
		reminder = opened(main, FemaleReminderActivity.class);
		click(reminder, R.id.pregnancy_layout);
		// The pregnancy row asks for confirmation first; confirming stores state 3 before its
		// settings screen opens.
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("3", data("female_reminder_State"));
		PregnancySetActivity pregnancy = opened(reminder, PregnancySetActivity.class);
		click(pregnancy, R.id.llDueDate);
		((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2024, 10, 20);
		ok((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals("2024-11-20", data("female_reminder_due_date_start"));
		click(pregnancy, R.id.llSave);
		// After saving, byte 3 of the latest reminder frame reads 3.
		assertEquals(3, band.received(0xF8)[3]);
	}

	@Test
	public void feedbackReachesTheServer() throws Exception {
		click(main, R.id.feedback_layout);
		FeedBackActivity feedback = opened(main, FeedBackActivity.class);
		((TextView) feedback.findViewById(R.id.et_content)).setText("The band vibrates too softly");
		((TextView) feedback.findViewById(R.id.et_contact)).setText("anna@example.com");
		click(feedback, R.id.llsubmit);
		// The server records the text, contact, uid and product code; a dialog then shows the
		// result.
		assertTrue(AppHost.settleUntil(() -> !ServerStandIn.feedback().isEmpty()));
		JSONObject f = ServerStandIn.feedback().get(0);
		assertEquals("The band vibrates too softly", f.getString("feedback"));
		assertEquals("anna@example.com", f.getString("from"));
		assertEquals(account.uid, f.getString("uid"));
		assertEquals("S1+_", f.getString("device_productcode"));
		assertTrue(AppHost.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()));
	}

	@Test
	public void feedbackRefusedByTheServerClosesTheSpinner() {
		// Overwrites the passport with an invalid one, so the server refuses the feedback.
		IBraceletplusSQLiteHelper.addRunningData(helper, "passport", "expired");
		click(main, R.id.feedback_layout);
		FeedBackActivity feedback = opened(main, FeedBackActivity.class);
		((TextView) feedback.findViewById(R.id.et_content)).setText("Hello");
		((TextView) feedback.findViewById(R.id.et_contact)).setText("anna@example.com");
		click(feedback, R.id.llsubmit);
		// Captured right after the click, while the send is under way.
		android.app.Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner instanceof android.app.ProgressDialog);
		// The spinner closes even though nothing reached the server.
		assertTrue(AppHost.settleUntil(() -> !spinner.isShowing()));
		assertTrue(ServerStandIn.feedback().isEmpty());
	}

	@Test
	public void updateCheckOffersOnlyANewerRelease() {
		click(main, R.id.about_layout);
		AboutActivity about = opened(main, AboutActivity.class);
		click(about, R.id.llCheckForUpdates);
		// With no release published, the check only toasts that the app is up to date and opens no
		// dialog.
		String latest = app.getString(R.string.update_latest);
		assertTrue(AppHost.settleUntil(() -> latest.equals(ShadowToast.getTextOfLatestToast())));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Publishing release 2, version name 2.0, makes the same check offer it in a dialog titled
		// with that version.
		ServerStandIn.setAppRelease(2, "2.0", "Faster sync", null);
		click(about, R.id.llCheckForUpdates);
		assertTrue(AppHost.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals(app.getString(R.string.update_new_version, "2.0"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void aboutShowsTheLicence() {
		click(main, R.id.about_layout);
		AboutActivity about = opened(main, AboutActivity.class);
		click(about, R.id.llSoftLicense);
		HtmlContentActivity page = opened(about, HtmlContentActivity.class);
		// Reads the HTML the WebView was last given through loadDataWithBaseURL.
		String shown = shadowOf((android.webkit.WebView) page.findViewById(R.id.wvContent)).getLastLoadDataWithBaseURL().data;
		assertTrue(shown, shown.startsWith("Software licence"));
	}

	/**
	 * Returns the controller, not the activity, so a test can destroy the screen afterwards.
	 */
	private ActivityController<PersonInfoActivity> openProfile() {
		click(main, R.id.person_info_layout);
		ActivityController<PersonInfoActivity> c = Robolectric.buildActivity(PersonInfoActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		AppHost.settle();
		return c;
	}

	/**
	 * Selects a wheel index in the latest dialog and confirms it.
	 */
	private static void pick(int index) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((WheelView) d.findViewById(R.id.wheel_view_wv)).setSeletion(index);
		ok(d);
	}

	@Test
	public void profileEditIsStoredSentToTheBandAndUploaded() {
		ActivityController<PersonInfoActivity> c = openProfile();
		PersonInfoActivity info = c.get();
		((TextView) info.findViewById(R.id.etNickName)).setText("Anna");
		click(info, R.id.ivMale);
		click(info, R.id.llHeight);
		// Height and stride wheels start at 1, so index 164 gives 165 and index 69 gives 70.
		pick(165 - 1);
		click(info, R.id.llStepStride);
		pick(70 - 1);
		click(info, R.id.llBirthday);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((NumberPicker) d.findViewById(R.id.wheel_view_wv_year)).setValue(1990);
		((NumberPicker) d.findViewById(R.id.wheel_view_wv_month)).setValue(5);
		((NumberPicker) d.findViewById(R.id.wheel_view_wv_day)).setValue(17);
		ok(d);
		click(info, R.id.llUnit);
		pick(1);
		assertEquals("165", data("Height"));
		assertEquals("70", data("StepStride"));
		assertEquals("1990-05-17", data("Birthday"));
		assertEquals("1", data("DistanceUnit"));
		assertEquals("1", data("Gender"));
		// the weight is kept in the weight history
		click(info, R.id.llWeight);
		// The weight row opens the weight history instead of a dialog.
		assertEquals(WeightDetialActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

		click(info, R.id.llDownloadPersonalInfo);
		SetPersonalInfoActivity sending = opened(info, SetPersonalInfoActivity.class);
		// The age in the expected frame is worked out by year only: current year minus 1990.
		int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
		assertEquals(Arrays.toString(new byte[] { (byte) 0xF5, 6, 1, (byte) 165, 60, 70, (byte) age, 1 }),
				Arrays.toString(band.received(0xF5)));
		// Byte 3 of the 0xF6 frame carries 1, matching the unit just picked.
		assertEquals(1, band.received(0xF6)[3]);
		assertEquals(app.getString(R.string.app_set_personal_info_success),
				((TextView) sending.findViewById(R.id.tvState)).getText().toString());

		// The profile screen is destroyed before waiting for the edits to reach the server.
		c.pause().stop().destroy();
		assertTrue(AppHost.settleUntil(() -> "1990-05-17".equals(account.profile.get("birth"))));
		assertEquals("Anna", account.profile.get("name"));
		assertEquals("165", account.profile.get("height"));
		assertEquals("70", account.profile.get("stride"));
		assertEquals("1", account.profile.get("gender"));
	}

	@Test
	public void passwordChangeNeedsTheOldPassword() {
		PersonInfoActivity info = openProfile().get();
		String pwd = account.pwd;
		String[] answers = new String[2];
		String[] old = { "wrong11", "secret1" };
		// Round 0 uses a wrong old password, round 1 the right one; toasts are reset each round so
		// the wait sees that round's answer.
		for (int i = 0; i < 2; i++) {
			ShadowToast.reset();
			click(info, R.id.llChangePwd);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((TextView) d.findViewById(R.id.etOldPwd)).setText(old[i]);
			((TextView) d.findViewById(R.id.etNewPwd)).setText("secret2");
			((TextView) d.findViewById(R.id.etNewPwd2)).setText("secret2");
			ok(d);
			assertTrue(AppHost.settleUntil(() -> ShadowToast.getLatestToast() != null));
			answers[i] = ShadowToast.getTextOfLatestToast();
			// After the wrong old password the server password is still the original one.
			if (i == 0)
				assertEquals(pwd, account.pwd);
		}
		assertEquals(app.getString(R.string.app_change_password_error_499), answers[0]);
		assertEquals(app.getString(R.string.app_change_password_success), answers[1]);
		assertNotEquals(pwd, account.pwd);
	}

	@Test
	public void signOutEndsTheSessionAndSignInOpensLogin() {
		PersonInfoActivity info = openProfile().get();
		click(info, R.id.llLogin);
		// Signing out clears the local passport and the server's tid, and the row's label changes
		// to sign in.
		assertTrue(AppHost.settleUntil(() -> data("passport") == null));
		assertNull(account.tid);
		assertEquals(app.getString(R.string.setting_user_info_login),
				((TextView) info.findViewById(R.id.tvLogin)).getText().toString());

		// With no session, the same row now starts LoginActivity.
		click(info, R.id.llLogin);
		assertEquals(LoginActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
	}
}
