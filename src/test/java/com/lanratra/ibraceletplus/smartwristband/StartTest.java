package com.lanratra.ibraceletplus.smartwristband;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.WizardActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.PermissionGuideActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.PermissionGuideDetailActivity;
import com.lanratra.ibraceletplus.smartwristband.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.BandStandIn;
import standin.ServerStandIn;

/** The start: login jobs against the member server and the first-run wizard with the band. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static final String MAC = "C0:11:22:33:44:55";

	private Application app;
	private ServerStandIn.Account ann;
	/**
	 * Controller of the hub last built by hubOpensTheWizard; wizardWithTheBandFound pauses it, and
	 * the first wizard test reads its activity.
	 */
	private ActivityController<MainActivity> hub;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ServerStandIn.start();
		ServerStandIn.reset();
		ann = ServerStandIn.addAccount("ann@example.com", "secret1");
	}

	@After
	public void tearDown() {
		// Clears the WeChat test account, so a code set by one test is not seen by the next.
		WXAPIFactory.setTestAccount(null);
	}

	private static String data(String key) {
		// Reads a running-data value by key through the static helper, with no helper instance
		// passed; the tests treat a null result as nothing stored.
		return IBraceletplusSQLiteHelper.getRunningData(null, key, null);
	}

	/** The launcher screen, as the home screen starts it. */
	private LoginActivity launch() throws Exception {
		// Uses the intent the home screen would use and builds whichever activity it names, so the
		// test follows the manifest's launcher choice.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
		// Lets start-up work finish before the caller clicks, which is why the Xiaomi test can
		// follow the guide straight away.
		AppHost.settle();
		// Fails with a ClassCastException if the launcher activity is not LoginActivity.
		return (LoginActivity) a;
	}

	private static void signIn(LoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.etName)).setText(email);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		// The count is taken before the click so the wait ends on this sign-in's answer, not an
		// earlier toast; the wait's result is not checked here, so a missing answer shows up in
		// the caller's asserts.
		int toasts = ShadowToast.shownToastCount();
		login.findViewById(R.id.llLogin).performClick();
		AppHost.settleUntil(() -> ShadowToast.shownToastCount() > toasts); // the answer shows
	}

	private static <T extends Activity> T follow(Activity from, Class<T> expected) {
		// Consumes the oldest started intent; checking its class name first makes a wrong next
		// screen fail by name instead of building the wrong activity.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		T a = Robolectric.buildActivity(expected, next).setup().get();
		AppHost.settle();
		return a;
	}

	@Test
	public void theStartShowsLoginAndSigningInStoresTheAccountAndOpensTheHub() throws Exception {
		// The server profile holds a last-read time in seconds; after sign-in it appears locally
		// in milliseconds under a user- and MAC-specific key, 1700000000 becoming 1700000000000.
		ann.profile.put("LT_C01122334455", "1700000000");
		LoginActivity login = launch();

		signIn(login, "ann@example.com", "secret1");
		assertEquals(ann.tid, data("passport"));
		assertEquals(ann.uid, data("userid"));
		assertEquals("ann@example.com", data("username"));
		assertEquals("1700000000000", data("User_" + ann.uid + "_Mac_C01122334455_Last_Read_Band_Data_Time"));
		// A successful sign-in closes the login screen and starts the hub.
		assertTrue(login.isFinishing());
		MainActivity hub = follow(login, MainActivity.class);
		// the sign-in's loading dialog is translucent; the step page, which takes its colour, stays opaque
		assertEquals(255, LayoutInflater.from(hub).inflate(R.layout.step_history, null).getBackground().getAlpha());
	}

	@Test
	public void aWrongPasswordShowsTheErrorAndStays() throws Exception {
		LoginActivity login = launch();

		// Besides the error toast nothing changes: the login stays open, no screen starts and no
		// passport is stored.
		signIn(login, "ann@example.com", "secret2");
		assertEquals(app.getString(R.string.app_login_error_499), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(data("passport"));
	}

	@Test
	public void tryOpensTheHubWithoutAnAccount() throws Exception {
		LoginActivity login = launch();

		// Trying without an account still reaches the hub, with the passport left empty.
		login.findViewById(R.id.llTry).performClick();
		follow(login, MainActivity.class);
		assertNull(data("passport"));
	}

	@Test
	public void aRegisteredAccountSignsInAndAResetPasswordIsMailed() throws Exception {
		LoginActivity login = launch();
		login.findViewById(R.id.llRegister).performClick();
		RegisterActivity register = follow(login, RegisterActivity.class);
		((EditText) register.findViewById(R.id.etName)).setText("bob@example.com");
		((EditText) register.findViewById(R.id.etPassword)).setText("bobpass1");
		((EditText) register.findViewById(R.id.etPassword2)).setText("bobpass1");
		register.findViewById(R.id.llRegister).performClick();
		// Registration is done once the register screen closes; the same login screen then asks
		// for a reset.
		assertTrue(AppHost.settleUntil(register::isFinishing));

		login.findViewById(R.id.llForgetPassword).performClick();
		ForgetPwdActivity reset = follow(login, ForgetPwdActivity.class);
		((EditText) reset.findViewById(R.id.etName)).setText("bob@example.com");
		reset.findViewById(R.id.llSubmit).performClick();
		assertTrue(AppHost.settleUntil(reset::isFinishing));
		// The reset mail's last space-separated word is used as the password, so signing in with
		// it proves the mail carries a working password.
		String mail = ServerStandIn.account("bob@example.com").mails.get(0);

		signIn(login, "bob@example.com", mail.substring(mail.lastIndexOf(' ') + 1));
		assertEquals(ServerStandIn.account("bob@example.com").uid, data("userid"));
		follow(login, MainActivity.class);
	}

	@Test
	public void aWeChatAccountSignsInThroughTheMemberServer() throws Exception {
		WXAPIFactory.setTestAccount("code-1");
		ServerStandIn.addWeChatAccount("code-1", "oWx01", "Wei", "http://img.example/wei.png");
		LoginActivity login = launch();

		login.findViewById(R.id.wx_login).performClick();
		// The sign-in passes through WXEntryActivity, which has to be built from its intent for
		// the code to reach the member server.
		follow(login, WXEntryActivity.class);
		assertTrue(AppHost.settleUntil(login::isFinishing));
		// The server keeps the WeChat account under its openid and marks its source as wchat; its
		// nickname becomes the local username.
		ServerStandIn.Account wei = ServerStandIn.account("oWx01");
		assertEquals("wchat", wei.profile.get("source"));
		assertEquals(wei.tid, data("passport"));
		assertEquals("Wei", data("username"));
		follow(login, MainActivity.class);
	}

	@Test
	public void withoutAThirdPartyAccountNobodySignsIn() throws Exception {
		LoginActivity login = launch();
		// QQ has no test account set, so its click ends in the auth_error toast.
		login.findViewById(R.id.qq_login).performClick();
		AppHost.settle();
		assertEquals(app.getString(R.string.auth_error), ShadowToast.getTextOfLatestToast());

		WXAPIFactory.setTestAccount("code-unknown-to-wechat");
		login.findViewById(R.id.wx_login).performClick();
		follow(login, WXEntryActivity.class);
		// The wait ends on WXEntryActivity's log line; afterwards the passport is still empty and
		// the login screen stays open.
		assertTrue(AppHost.settleUntil(() -> ShadowLog.getLogsForTag("WXEntryActivity").stream()
				.anyMatch(l -> l.msg.startsWith("WeChat sign-in failed")))); // WeChat refused the code
		assertNull(data("passport"));
		assertFalse(login.isFinishing());
	}

	@Test
	public void onAXiaomiPhoneTheFirstOpenGuidesToItsAutostartPage() throws Exception {
		// With the manufacturer set to Xiaomi, the first launch starts the permission guide as its
		// next screen.
		ShadowBuild.setManufacturer("Xiaomi");
		PermissionGuideActivity guide = follow(launch(), PermissionGuideActivity.class);

		guide.findViewById(R.id.ll_bootcompleted).performClick();
		// The autostart row opens a page in the MIUI security center package.
		assertEquals("com.miui.securitycenter", shadowOf(guide).getNextStartedActivity().getComponent().getPackageName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the help over it comes a moment later
		PermissionGuideDetailActivity detail = follow(guide, PermissionGuideDetailActivity.class);
		assertTrue(((TextView) detail.findViewById(R.id.tv_findapp)).getText().toString()
				.contains(app.getString(R.string.app_name)));
		// Opening the help detail also closes the guide.
		assertTrue(guide.isFinishing());
		launch(); // the guide shows on the first open only
		// A second launch starts no screen, so the guide is not shown again.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** The wizard's intent if a hub that starts now opens it, else null (the home tab may open others). */
	private Intent hubOpensTheWizard() {
		// Clears intents left from earlier steps so only those this hub starts are scanned.
		shadowOf(app).clearNextStartedActivities();
		hub = Robolectric.buildActivity(MainActivity.class).setup();
		AppHost.settle();
		// Drains every started intent and returns the first for WizardActivity; others, such as
		// the home tab's, are dropped.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().equals(WizardActivity.class.getName()))
				return i;
		return null;
	}

	/** The wizard opened by the hub, walked to the band list page with the band stand-in found. */
	private ActivityController<WizardActivity> wizardWithTheBandFound(BandStandIn band) {
		Intent next = hubOpensTheWizard();
		// Fails when the hub opened no wizard.
		assertNotNull(next);
		// Pauses the hub as the wizard covering it would.
		hub.pause(); // under the wizard
		ActivityController<WizardActivity> c = Robolectric.buildActivity(WizardActivity.class, next).setup();
		// Starts the scan, then has the band advertise and lets three seconds of main-looper time
		// pass so the device list fills.
		c.get().findViewById(R.id.start_search_tx).performClick();
		AppHost.settle();
		band.advertise();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return c;
	}

	/**
	 * Clicks next once per page, giving each page a second of main-looper time before the next
	 * click.
	 */
	private static void next(WizardActivity wizard, int pages) {
		for (int i = 0; i < pages; i++) {
			wizard.findViewById(R.id.next_tx).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	@Test
	public void aFirstStartOpensTheWizardWhichBindsTheBandAndStoresTheProfile() {
		BandStandIn band = new BandStandIn("Smart Watch", MAC, "JJT_S1A_V001");
		// Creates the helper so the database exists before running data is written through the
		// static calls with a null helper.
		new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 5);
		// Signs ann in on the server and stores her passport and uid locally, as a finished
		// sign-in would.
		IBraceletplusSQLiteHelper.addRunningData(null, "passport", ServerStandIn.login("ann@example.com"));
		IBraceletplusSQLiteHelper.addRunningData(null, "userid", ann.uid);
		ActivityController<WizardActivity> c = wizardWithTheBandFound(band);
		WizardActivity wizard = c.get();
		AppHost.checkPassed(hub.get());

		shadowOf((ListView) wizard.findViewById(R.id.pager_nearby_device_listView)).performItemClick(0);
		AppHost.settle();
		assertEquals(MAC, IBraceletplusSQLiteHelper.getBleDeviceInfo(null).getBleDeviceAddress());
		assertEquals("2", data("cur_ble_state"));
		next(wizard, 1);
		wizard.findViewById(R.id.female_image).performClick();
		next(wizard, 5);
		assertTrue(wizard.isFinishing());
		// The wizard is taken through destroy before waiting for its profile to reach the server.
		c.pause().stop().destroy();
		assertTrue(AppHost.settleUntil(() -> ann.profile.containsKey("height")));

		assertEquals("45", data("StepStride"));
		// The female choice is stored as Gender 0; the other values are the wizard's proposals,
		// kept unchanged.
		assertEquals("0", data("Gender"));
		assertEquals("172", data("Height"));
		assertEquals("1990-01-01", data("Birthday"));
		assertEquals("60.0", data("Weight"));
		assertEquals("10000", data("goal_step"));
		assertEquals("172", ann.profile.get("height"));
		// Building the hub a second time opens no wizard once a band and profile are stored.
		assertNull(hubOpensTheWizard()); // the next start finds the band and the profile
	}

	@Test
	public void theGearcenterRefusesTheBandBoundInTheWizardAndAgainWhenTheAppStarts() {
		BandStandIn band = new BandStandIn("Smart Watch", MAC, "JJT_S1A_V001");
		// Weather and a phone position are set, so the band would have a temperature to receive if
		// it were allowed.
		ServerStandIn.setWeather(22.54, 113.95, 13.8);
		AppHost.phoneAt(22.54, 113.95);
		WizardActivity wizard = wizardWithTheBandFound(band).get();
		shadowOf((ListView) wizard.findViewById(R.id.pager_nearby_device_listView)).performItemClick(0);
		// Gear_Auth_Flag 2 records the refusal, and the link state then drops to 0.
		assertTrue(AppHost.settleUntil(() -> "2".equals(data("Gear_Auth_Flag"))));
		assertTrue(AppHost.settleUntil(() -> "0".equals(data("cur_ble_state")))); // the link is cut

		Robolectric.buildActivity(MainActivity.class).setup(); // the app starts again and relinks the band
		// The second auth request comes from the restarted hub relinking the band; both carry the
		// same MAC.
		assertTrue(AppHost.settleUntil(() -> ServerStandIn.authRequests().size() == 2));
		assertTrue(AppHost.settleUntil(() -> "0".equals(data("cur_ble_state"))));
		assertEquals(Arrays.asList(MAC, MAC), ServerStandIn.authRequests());
		assertEquals("2", data("Gear_Auth_Flag"));
		assertEquals(app.getString(R.string.app_auth_error_499), ShadowToast.getTextOfLatestToast());
		assertNull(band.received(0xFD)); // home did not sync
		assertNull(band.received(0xF2)); // nor got the weather
	}

	@Test
	public void usUnitsKeepTheStrideAndHeightTheWizardProposes() {
		// The default metric unit is switched to US on the second page, and the wizard is then
		// advanced two pages.
		WizardActivity wizard = wizardWithTheBandFound(new BandStandIn("Smart Watch", MAC, "JJT_S1A_V001")).get();
		next(wizard, 1);
		wizard.findViewById(R.id.unit_us).performClick();
		next(wizard, 2);

		assertEquals("1", data("DistanceUnit"));
		// 18 × 2.54 = 45.72 and 68 × 2.54 = 172.72, stored with one decimal.
		assertEquals("45.7", data("StepStride")); // 18 in
		assertEquals("172.7", data("Height")); // 68 in
	}
}
