package com.lanratra.ibraceletplus.smartwristband;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband.newui.WizardActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BandStandIn;
import standin.ServerStandIn;

/**
 * The start (README): the app from its launcher as a user goes through it, with the server and band
 * stand-ins up. The gearcenter stand-in refuses the band bound in the wizard; what lies behind that
 * check is then shown from the state a passed check leaves, which the runner sets itself. Prints
 * each screen's class and visible texts and saves its picture in target/start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * Relative to the test's working directory.
	 */
	private final File dir = new File("target/start");
	private int shot;

	@Test
	public void start() throws Exception {
		ServerStandIn.start();
		ServerStandIn.addAccount("ann@example.com", "secret1");
		ServerStandIn.setWeather(22.54, 113.95, 24.6); // the weather where the phone is
		BandStandIn band = new BandStandIn("Smart Watch", "C0:11:22:33:44:55", "JJT_S1A_V001");
		// The band counts time in seconds. The samples lie one hour and half an hour back, inside
		// the span a first sync reads.
		long now = System.currentTimeMillis() / 1000;
		band.putSteps(now - 3600, 2400, 1700, 90);
		band.putHeart(now - 1800, 71);
		band.setToday(2400, 1700, 90, 80);
		dir.mkdirs();

		Context app = RuntimeEnvironment.getApplication();
		// Set before the launcher screen opens, so the place is already known on the first screen.
		AppHost.phoneAt(22.541, 113.952);
		Activity login = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
		((EditText) login.findViewById(R.id.etName)).setText("ann@example.com");
		((EditText) login.findViewById(R.id.etPassword)).setText("secret1");
		login.findViewById(R.id.llLogin).performClick();
		// The login answer arrives from a background thread, so the wait runs until the screen
		// finishes itself.
		AppHost.settleUntil(login::isFinishing);

		ActivityController<? extends Activity> hub = open(shadowOf(login).getNextStartedActivity());
		openWhatTheHubOpens(hub, band); // the first-run wizard binds the band
		// Waits until the stored flag turns "2", the state this run reaches once the gearcenter
		// answer is handled. The settle after it lets the answer's dialog appear.
		AppHost.settleUntil(() -> "2".equals(data("Gear_Auth_Flag")));
		AppHost.settle();
		show(hub.get()); // the hub asked the gearcenter, which refused the band
		// getLatestDialog returns null if no dialog was shown, and the next line would then throw.
		Dialog refused = ShadowDialog.getLatestDialog();
		show(refused.getWindow().getDecorView(), "dialog");
		refused.dismiss();
		System.out.println("[start] stored Gear_Auth_Flag " + data("Gear_Auth_Flag") + ", link state "
				+ data("cur_ble_state"));
		// Pulls while the band is refused. The print shows the toast and any screen the pull
		// started.
		AppHost.pullToRefresh((SwipeRefreshLayout) hub.get().findViewById(R.id.srlSync));
		AppHost.settle();
		System.out.println("[start] pull to refresh: " + ShadowToast.getTextOfLatestToast() + "; opened "
				+ shadowOf(hub.get()).getNextStartedActivity());

		// Behind the check: the runner leaves what a passed check leaves and opens the app again
		hub.pause().stop().destroy();
		AppHost.settle();
		// Built with the same intent the login gave, so the new hub starts the way the first one
		// did.
		hub = Robolectric.buildActivity(MainActivity.class, hub.getIntent()).setup();
		// Set right after setup and before openWhatTheHubOpens lets the band link, as checkPassed
		// requires.
		AppHost.checkPassed((MainActivity) hub.get());
		System.out.println("[start] behind the device check (set by the runner): Gear_Auth_Flag 0, checked now");
		AppHost.settle();
		openWhatTheHubOpens(hub, band); // the sync of the bound band
		Activity main = hub.get();
		// received returns null until the band has got an F2 message, so this waits for the sync
		// to send one.
		AppHost.settleUntil(() -> band.received(0xF2) != null);
		System.out.println("[start] the band shows " + band.received(0xF2)[4] + " degrees (F2 "
				+ Arrays.toString(band.received(0xF2)) + ")");
		// Each tab is clicked and settled before its picture is taken, so its content has loaded.
		for (int tab : new int[] { R.id.llTabHome, R.id.llTabSport, R.id.llTabDevice, R.id.llTabMe }) {
			main.findViewById(tab).performClick();
			AppHost.settle();
			show(main);
		}
		band.pressCameraKey(); // the band's camera key opens the remote camera over the hub
		AppHost.settle();
		open(shadowOf(main).getNextStartedActivity());
	}

	/** Opens what the hub started, with the hub under it as Android would have it. */
	private void openWhatTheHubOpens(ActivityController<? extends Activity> hub, BandStandIn band) throws Exception {
		// Drains every screen the hub started, including screens the hub starts after an earlier
		// one closes.
		for (Intent i; (i = shadowOf(hub.get()).getNextStartedActivity()) != null; ) {
			// An intent without a component cannot be built into an activity here.
			if (i.getComponent() == null)
				continue; // a system screen (permission request)
			// Paused first, as Android pauses the screen underneath before the new one runs.
			hub.pause();
			ActivityController<? extends Activity> a = open(i);
			if (a.get() instanceof WizardActivity)
				walk((WizardActivity) a.get(), band);
			// Waits for the opened screen to finish itself. A screen that never finishes holds
			// this for 10 s.
			AppHost.settleUntil(a.get()::isFinishing);
			a.pause().stop().destroy();
			// Resuming may start further screens, and the loop picks them up.
			hub.resume();
			AppHost.settle();
		}
	}

	private static String data(String key) {
		// The null helper reads the same database the app writes.
		return IBraceletplusSQLiteHelper.getRunningData(null, key, null);
	}

	/** Finds and binds the band, then takes each page's proposal. */
	private void walk(WizardActivity wizard, BandStandIn band) throws Exception {
		// Search is clicked before the band advertises, so the scan is already running when the
		// band appears.
		wizard.findViewById(R.id.start_search_tx).performClick();
		AppHost.settle();
		band.advertise();
		// Three seconds of main looper time let the scan result reach the list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		show(wizard);
		// Item 0 is the one advertised band.
		shadowOf((ListView) wizard.findViewById(R.id.pager_nearby_device_listView)).performItemClick(0);
		// There is no round limit: the loop ends only when the wizard finishes.
		while (!wizard.isFinishing()) {
			AppHost.settle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the page slides in
			show(wizard);
			wizard.findViewById(R.id.next_tx).performClick();
		}
		AppHost.settle();
	}

	/** Opens a screen from the intent that started it, as Android would. */
	private ActivityController<? extends Activity> open(Intent intent) throws Exception {
		// Works only for explicit intents. Without a component this line throws.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, postCreate, resume and visible, so the views are laid out for
		// the picture.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		AppHost.settle();
		show(c.get());
		return c;
	}

	private void show(Activity activity) throws Exception {
		show(activity.getWindow().getDecorView(), activity.getClass().getName());
	}

	private void show(View decor, String what) throws Exception {
		// The size comes from the laid-out decor. A zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap)); // a frame: ends the scrolls that only a drawn frame moves on
		// The first frame is thrown away. Only the second frame, drawn after the scrolls have
		// ended, is saved.
		bitmap.eraseColor(0);
		decor.draw(new Canvas(bitmap));
		StringBuilder texts = new StringBuilder();
		texts(decor, texts);
		// Numbered so the files sort in the order shown. For example, the third shot of
		// a.b.MainActivity is saved as 03-MainActivity.
		String name = String.format("%02d-%s", ++shot, what.substring(what.lastIndexOf('.') + 1));
		System.out.println("[start] " + name + " " + what + ":" + texts);
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void texts(View v, StringBuilder out) {
		// Hidden or off-screen views are skipped together with all their children.
		if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect()))
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			// An empty field prints its hint instead.
			if (t.length() == 0)
				t = ((TextView) v).getHint();
			if (t != null && t.length() > 0)
				out.append(" [").append(t).append(']');
		}
		// Only ViewGroups are walked into. For other views the loop condition fails at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			texts(((ViewGroup) v).getChildAt(i), out);
	}
}
