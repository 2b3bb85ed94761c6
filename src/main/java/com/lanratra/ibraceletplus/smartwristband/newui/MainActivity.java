package com.lanratra.ibraceletplus.smartwristband.newui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.main.CardFragment;
import com.lanratra.ibraceletplus.smartwristband.fragment.GpsFragment;
import com.lanratra.ibraceletplus.smartwristband.fragment.SettingFragment;
import com.lanratra.ibraceletplus.smartwristband.fragment.PersonFragment;
import com.lanratra.ibraceletplus.smartwristband.util.WeatherHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The hub: four tabs (home, sport, device, me) whose fragments are attached and detached, never
 * replaced, so a tab shown again builds its view and resumes. Each time the band's link is ready
 * (state 2) it asks for the band's authorisation, and sends the weather once that check has passed.
 * Leaving it stops the band service (bStopService stays true).
 */
public class MainActivity extends BleFragmentActivity implements View.OnClickListener {

	public static final int TAB_HOME = 0;
	public static final int TAB_SPORT = 1;
	public static final int TAB_DEVICE = 2;
	public static final int TAB_ME = 3;

	// Sync at once on the next connection, however recent the last sync is
	public static boolean FirstStartAppByDevice = true;
	/**
	 * Loaded from "Enable_google_fit" in onCreate, and cleared by OpenGoogleFit when Play services
	 * are missing.
	 */
	public static boolean google_fit_enable = false;

	public int firstIn = 0;
	public int top_right_type = 1;

	/**
	 * Each fragment is made on its first show and kept for the activity's life. Detach leaves it
	 * in the manager with its state.
	 */
	private final Fragment[] tabs = new Fragment[4];
	/**
	 * Each tab's title colour and detail-button state. setTitleBg rewrites them for the current
	 * tab, and they are replayed when that tab is shown again.
	 */
	private final int[] tabTitleColors = { R.color.title_bar_bg_premier, R.color.title_bar_bg_premier,
			R.color.title_bar_bg_premier, R.color.title_bar_bg_premier };
	private final boolean[] tabTopRight = new boolean[4];
	private final int[] tabIds = { R.id.llTabHome, R.id.llTabSport, R.id.llTabDevice, R.id.llTabMe };
	/**
	 * -1 means no tab has been shown yet, so the first showTab detaches nothing and is not skipped
	 * as a repeat.
	 */
	private int curTab = -1;
	private LinearLayout llTitle;
	private TextView tvTitle;
	private View ivTopRight;

	/**
	 * Registered only between onResume and onPause, so the band's camera key acts here only while
	 * this screen is in front. While CameraActivity covers it, only that screen's receiver hears
	 * the key.
	 */
	private final BroadcastReceiver cameraKeyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			capturePicture();
		}
	};

	/**
	 * Registered from onCreate to onDestroy, so it hears link changes even while another screen
	 * covers this one. A weather request is served only when the link is ready (state "2") and the
	 * band's check has passed (flag "0"). Any other action carrying state 2 starts the check.
	 */
	private final BroadcastReceiver linkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("smartwristband.ACTION_NOTIFY_REFRESH_WEATHER")) {
				if ("2".equals(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state", "0"))
						&& "0".equals(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gear_Auth_Flag", "0")))
					refreshWeather();
			} else if (intent.getIntExtra("state", 0) == 2)
				startAuthDeviceThread();
		}
	};

	/** A band whose check has passed (flag 0) gets the weather. */
	@Override
	protected void doAuthFlagAction(int auth_flag) {
		// The base handling runs first, then a passed check (0) triggers the weather.
		super.doAuthFlagAction(auth_flag);
		if (auth_flag == 0)
			refreshWeather();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		llTitle = (LinearLayout) findViewById(R.id.llTitle);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		ivTopRight = findViewById(R.id.ivTopRight);
		for (int id : tabIds)
			findViewById(id).setOnClickListener(this);
		// Boolean.valueOf is true only for "true" in any case; anything else, including a missing
		// value, reads as false.
		google_fit_enable = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"Enable_google_fit", "false"));
		showTab(TAB_HOME);
		IntentFilter linkFilter = new IntentFilter("smartwristband.BLESTATECHANGED_BROADCAST");
		linkFilter.addAction("smartwristband.ACTION_NOTIFY_REFRESH_WEATHER");
		registerReceiver(linkReceiver, linkFilter);
		// First run: no band bound and no profile stored yet
		if (IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceAddress() == null
				&& IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", null) == null)
			startActivity(new Intent(this, WizardActivity.class));
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(cameraKeyReceiver, new IntentFilter("smartwristband.ACTION_NOTIFY_TAKE_PHOTO"));
	}

	@Override
	protected void onPause() {
		unregisterReceiver(cameraKeyReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(linkReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < tabIds.length; i++)
			if (v.getId() == tabIds[i])
				showTab(i);
	}

	/** The fragment of a tab; null while its screen is not in the app yet. */
	private Fragment createTab(int index) {
		switch (index) {
		case TAB_HOME:
			return new CardFragment();
		case TAB_SPORT:
			return new GpsFragment();
		case TAB_DEVICE:
			return new SettingFragment();
		case TAB_ME:
			return new PersonFragment();
		default:
			return null;
		}
	}

	public void showTab(int index) {
		// Tapping the shown tab again does nothing: no transaction runs and the home broadcast is
		// not resent.
		if (index == curTab)
			return;
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if (curTab >= 0 && tabs[curTab] != null)
			ft.detach(tabs[curTab]);
		if (tabs[index] == null) {
			tabs[index] = createTab(index);
			// A tab without a fragment adds nothing, so the content area is left empty.
			if (tabs[index] != null)
				ft.add(R.id.flContent, tabs[index]);
		} else
			ft.attach(tabs[index]);
		// This allows switching tabs after the state is saved, but such a change may be lost if
		// the activity is later restored.
		ft.commitAllowingStateLoss();
		for (int i = 0; i < tabIds.length; i++)
			findViewById(tabIds[i]).setSelected(i == index);
		// curTab must be updated before setTitleBg, which stores the colour under curTab.
		curTab = index;
		setFragment(tabs[index]);
		// R.array.main_tabs must hold one title per tab, in tab order.
		tvTitle.setText(getResources().getStringArray(R.array.main_tabs)[index]);
		setTitleBg(tabTitleColors[index], tabTopRight[index]);
		// Lets the home fragment refresh each time it comes back into view.
		if (index == TAB_HOME)
			sendBroadcast(new Intent("mainFragmentOnShow"));
	}

	/** Colours the current tab's title bar; with showTopRight the title's detail button shows. */
	public void setTitleBg(int colorResId, boolean showTopRight) {
		// A tab must already be shown (curTab >= 0); before that the index is -1 and this throws.
		tabTitleColors[curTab] = colorResId;
		tabTopRight[curTab] = showTopRight;
		llTitle.setBackgroundColor(getResources().getColor(colorResId));
		ivTopRight.setVisibility(showTopRight ? View.VISIBLE : View.GONE);
	}

	/** Google Fit needs Google Play services, which this phone may lack. */
	public void OpenGoogleFit() {
		// Only a failure changes anything; with Play services present the stored setting is left
		// as it is.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
			google_fit_enable = false;
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_google_fit", String.valueOf(false));
			Toast.makeText(this, R.string.google_fit_not_available, Toast.LENGTH_LONG).show();
		}
	}

	/** Sends the band the temperature at the phone's last known place, in the user's unit. */
	private void refreshWeather() {
		final Location location = lastKnownLocation();
		// Without a last known position, no weather is fetched or sent.
		if (location == null)
			return;
		// A "DistanceUnit" of 1 asks for imperial units; anything else asks for metric.
		final int unit = Integer.parseInt(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"DistanceUnit", "0"));
		// The request runs off the main thread, and only the result is handed back to it.
		new Thread(new Runnable() {
			public void run() {
				// Locale.US keeps a dot as the decimal mark, e.g. "lat=48.137154", where some
				// locales would write a comma.
				String answer = new WeatherHttpClient().getWeatherData(String.format(Locale.US,
						"lat=%f&lon=%f&units=%s", location.getLatitude(), location.getLongitude(),
						unit == 1 ? "imperial" : "metric"));
				if (answer == null)
					return;
				try {
					// The band gets whole degrees: 21.5 becomes 22 and 21.4 becomes 21. A reply
					// without main.temp throws JSONException, which is logged, and nothing is
					// sent.
					final int temp = (int) Math.round(new JSONObject(answer).getJSONObject("main").getDouble("temp"));
					runOnUiThread(new Runnable() {
						public void run() {
							updateTemp(unit, temp);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/** The newest fix any provider holds, or null (none, or no location permission). */
	private Location lastKnownLocation() {
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location last = null;
		try {
			// Only enabled providers are asked, and the fix with the latest timestamp wins.
			for (String provider : manager.getProviders(true)) {
				Location l = manager.getLastKnownLocation(provider);
				if (l != null && (last == null || l.getTime() > last.getTime()))
					last = l;
			}
		} catch (SecurityException e) {
			return null;
		}
		return last;
	}

	public static boolean isBleStateConnected() {
		int nState = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"cur_ble_state", String.valueOf(0)));
		// States 0 and 1 count as not connected and every other value as connected. A non-numeric
		// stored value makes valueOf throw.
		return nState != 0 && nState != 1;
	}

	public static String getdeviceVersion() {
		return getDeviceVersion();
	}

	/** Puts the band into (state 1), pauses (2) or takes it out of (0) one of its sport modes. */
	public static void startSport(Context ctx, int sportMode, int state) {
		// Non-GPS sports carry 0 seconds and 0 metres.
		startSport(ctx, sportMode, state, 0, 0);
	}

	/** The same for a GPS sport, with its elapsed seconds and metres for the band to show. */
	public static void startSport(Context ctx, int type, int state, int seconds, int distance) {
		// The command goes to the band service as extras of a start intent and reaches the
		// service's onStartCommand.
		Intent intent = new Intent(ctx, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "startSport");
		bundle.putInt("sportMode", type);
		bundle.putInt("state", state);
		bundle.putInt("seconds", seconds);
		bundle.putInt("distance", distance);
		intent.putExtras(bundle);
		ctx.startService(intent);
	}
}
