package com.lanratra.ibraceletplus.smartwristband;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does for a test what Android does for the app and Robolectric leaves out: the services the
 * app starts run (one instance each, every start intent delivered to it, a stop destroys it),
 * and posted work runs, until nothing is left.
 */
public final class AppHost {

	private static Application app;
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static int startId;

	private AppHost() {
	}

	/** Runs posted work and started or stopped services until none is left. */
	public static void settle() {
		// A new Application means a new test, so the controllers kept from the previous test are
		// dropped instead of reused.
		Application current = RuntimeEnvironment.getApplication();
		if (current != app) {
			app = current;
			services.clear();
		}
		// At most 100 rounds, so services that keep starting each other cannot hang the test.
		// After the last round it returns with work still left.
		for (int round = 0; round < 100; round++) {
			// Posted work runs first because it may start or stop services, which the loops below
			// then pick up.
			shadowOf(Looper.getMainLooper()).idle();
			boolean more = false;
			Intent intent;
			// Stops are handled before starts. A service stopped and started again within one
			// round is destroyed and then created anew.
			while ((intent = shadowOf(app).getNextStoppedService()) != null) {
				ServiceController<? extends Service> c = services.remove(intent.getComponent().getClassName());
				// A stop for a service never started here has nothing to destroy, but it still
				// counts as work for another round.
				if (c != null)
					c.destroy();
				more = true;
			}
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				deliver(intent);
				more = true;
			}
			if (!more)
				return;
		}
	}

	/** Settles, waiting for the app's background threads, until the condition holds (10 s at most). */
	public static boolean settleUntil(BooleanSupplier condition) {
		// The limit is in wall time because the app's background threads run on their own and are
		// not driven by the looper.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			settle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				// The short sleep gives background threads time to post their results before the
				// next settle.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as if the condition never held.
				return false;
			}
		}
	}

	/**
	 * Leaves the state a device check the gearcenter passed leaves, where tests of the jobs behind
	 * the check begin: flag 0 stored and the screen's check made now, so that its checks within the
	 * day reuse the flag. Call it on a screen that is set up, before its band links.
	 */
	public static <T extends BleFragmentActivity> T checkPassed(T screen) {
		// A null helper writes to the same database that the screens and the tests read, as the
		// data layer tests show.
		IBraceletplusSQLiteHelper.addRunningData(null, "Gear_Auth_Flag", "0");
		try {
			// The field is private to BleFragmentActivity, so it is set by reflection. If the
			// field is renamed, this fails loudly instead of silently.
			Field checked = BleFragmentActivity.class.getDeclaredField("last_auth_timestamp");
			checked.setAccessible(true);
			checked.setLong(screen, System.currentTimeMillis());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return screen;
	}

	/** Gives the phone a last known place, as the network provider's fix. */
	public static void phoneAt(double latitude, double longitude) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The network provider is enabled together with its fix, so the app finds it switched on.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		shadowOf(lm).simulateLocation(fix);
	}

	/** Pulls a screen down: runs the refresh listener the pull gesture ends in. */
	public static void pullToRefresh(SwipeRefreshLayout layout) throws ReflectiveOperationException {
		// The listener is private in SwipeRefreshLayout. Calling it directly skips the gesture and
		// the spinner.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
	}

	@SuppressWarnings("unchecked")
	private static void deliver(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> c = services.get(name);
		if (c == null) {
			try {
				// One controller per class name. The first start creates the service and later
				// starts reuse that instance.
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, c);
		}
		// Every delivery gets a fresh start id that grows across all services.
		c.withIntent(intent).startCommand(0, ++startId);
	}
}
