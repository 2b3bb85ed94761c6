/*
 * Exercises the sport tab of MainActivity under Robolectric against a simulated band that records
 * the packets sent to it. setUp stores one bound device and user 1001 for each test. sportTab
 * opens the hub and waits for the link, and next follows each started intent into the activity it
 * names. The GPS test feeds location fixes through fix, pauses and ends the run, then checks the
 * saved rows, the detail screen, the tab totals and the day's history. The others cover a short
 * run that is not saved, a sport counted by the band, and the sport picker's stored choices.
 */
package com.lanratra.ibraceletplus.smartwristband.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.lanratra.ibraceletplus.smartwristband.AppHost;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.RunningHistoryKeyInfoItem;
import com.lanratra.ibraceletplus.smartwristband.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.RunningHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.SportsHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.SportsHistoryDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.BandStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SportTest {

	/**
	 * Stored with the device in setUp and passed again as the device key whenever a saved session
	 * is read back; the band object is built with the same address.
	 */
	private static final String MAC = "C0:11:22:33:44:66";

	private Application app;
	/**
	 * Records what the app sends. received(0xE3) gives the latest such packet, which is why byte 3
	 * can read 1 after a start and 0 after the end. setSport feeds a count and a heart rate back
	 * to the app.
	 */
	private BandStandIn band;
	private IBraceletplusSQLiteHelper helper;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		band = new BandStandIn("Smart Watch", MAC, "JJT_E09_V001");
		// Opens ibraceletplus.db at version 5. The static helper calls take it as their first
		// argument, first to seed rows before any activity is built and later to read back what a
		// session saved.
		helper = new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 5);
		IBraceletplusSQLiteHelper.insertDeviceInfoData(helper, "Smart Watch", MAC, "power watch");
		// User id 1001 is the user passed to getRunningHistoryKeyinfos when a test looks up its
		// saved session.
		IBraceletplusSQLiteHelper.addRunningData(helper, "userid", "1001");
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The fixes simulated in fix come from the GPS provider, so it is switched on before any
		// screen is built.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/**
	 * Pops the most recent intent started by from and fails unless it targets cls. It then
	 * creates, starts and resumes cls with that same intent, so its extras arrive. If nothing was
	 * started, intent.getComponent() throws NullPointerException.
	 */
	private <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Throws ClassCastException if the view with this id is not a TextView, and
	 * NullPointerException if the activity has no such view.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Accepts whichever dialog was shown last, so the confirmation must be the newest dialog. It
	 * then settles, so the caller's checks see the outcome.
	 */
	private static void okDialog() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
	}

	/** The hub, linked to the band, on its sport tab. */
	private ActivityController<MainActivity> sportTab() {
		ActivityController<MainActivity> hub = Robolectric.buildActivity(MainActivity.class).setup();
		AppHost.checkPassed(hub.get());
		// Waits for the stored cur_ble_state to read "2", the state the band must reach before the
		// sport tab is used.
		AppHost.settleUntil(() -> "2".equals(IBraceletplusSQLiteHelper.getRunningData(helper, "cur_ble_state", "")));
		hub.get().findViewById(R.id.llTabSport).performClick();
		AppHost.settle();
		return hub;
	}

	/** A fix i steps of about 44 m north of the start, a second after the last. */
	private void fix(int i) throws InterruptedException {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// Latitude grows by 0.0004 degrees per step while longitude stays fixed. At about 111 km
		// per degree that is roughly 44 m, so fixes 0 to 4 make four steps and about 177 m in all.
		fix.setLatitude(22.5400 + i * 0.0004);
		fix.setLongitude(113.9500);
		fix.setAccuracy(8);
		fix.setTime(System.currentTimeMillis());
		// 44 m in 200 ms is 220 m/s, under the 300 m/s cut. With no sleep the gap between fixes
		// could be near zero, and the step would be dropped as a jump.
		Thread.sleep(200); // the run drops jumps faster than 300 m/s by the wall clock between fixes
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		AppHost.settle();
		// The first settle handles the fix itself. Advancing the main looper by a simulated second
		// then runs whatever falls due in that second, and the second settle handles what that
		// posts.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		AppHost.settle();
	}

	@Test
	public void gpsRunIsRecordedSavedAndShownInItsHistory() throws Exception {
		ActivityController<MainActivity> hub = sportTab();
		View tab = hub.get().getFragment().getView();
		// bStart opens GpsCheckActivity, whose ivStart opens the run screen; each hop is followed
		// with next.
		tab.findViewById(R.id.bStart).performClick();
		GpsCheckActivity check = next(hub.get(), GpsCheckActivity.class);
		check.findViewById(R.id.ivStart).performClick();
		final GpsSportActivity run = next(check, GpsSportActivity.class);
		// the three-second countdown, then the run starts and the band is told
		assertTrue(AppHost.settleUntil(() -> run.findViewById(R.id.tvCountdown).getVisibility() != View.VISIBLE));
		// Byte 2 of the latest 0xE3 packet is 6, the same value as the running type the saved
		// session is queried with below. Byte 3 is 1 while the session runs.
		assertEquals(6, band.received(0xE3)[2]);
		assertEquals(1, band.received(0xE3)[3]);
		// The band reports a count of 0 and a heart rate of 96. The run screen shows the rate as
		// sent, and the detail's average later reads 96 because no other rate arrives.
		band.setSport(0, 96);
		AppHost.settle();
		assertEquals("96", text(run, R.id.tvRunningHeart));

		for (int i = 0; i < 5; i++)
			fix(i);
		List<OverlayOptions> overlays = ((MapView) run.findViewById(R.id.bmapView)).getMap().getOverlays();
		// The first overlay is the track polyline, so five fixes give five points.
		assertEquals(5, ((PolylineOptions) overlays.get(0)).getPoints().size());
		// tvDistance is in kilometres: 0.177 km shows as 0.18.
		assertEquals("0.18", text(run, R.id.tvDistance));
		// moving while paused adds neither distance nor track; the run ends from the pause
		run.findViewById(R.id.llPauseRunning).performClick();
		// Fixes 5 and 6 move the position two more steps north while the run is paused.
		fix(5);
		fix(6);
		assertEquals("0.18", text(run, R.id.tvDistance));
		// The run is ended straight from the pause, without resuming first.
		run.findViewById(R.id.llEndRunning).performClick();
		okDialog();
		assertTrue(run.isFinishing());
		// Once the confirmation is accepted the run screen finishes, and byte 3 of the latest 0xE3
		// packet drops to 0.
		assertEquals(0, band.received(0xE3)[3]);
		// Queries running type 6 for this MAC and user and takes the first item of the map. It
		// throws NoSuchElementException if nothing was saved.
		RunningHistoryKeyInfoItem item = IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos(helper, 6, MAC, "1001")
				.getAllItem().values().iterator().next();
		assertEquals(177, item.totaldistance); // four steps of 44.3 m, summed before the cut to whole metres
		assertTrue(item.pace > 0); // the pace shown is saved too
		// The five detail rows are the fixes taken before the pause; the two paused fixes are not
		// stored.
		assertEquals(5, IBraceletplusSQLiteHelper.getRunningHistoryDetailinfo(helper, item.running_id).getAllItem().size());

		// The finished run screen started the detail screen, which is built here from that intent.
		GpsDetailActivity detail = next(run, GpsDetailActivity.class);
		AppHost.settle();
		assertEquals("0.18", text(detail, R.id.tvDistance));
		assertEquals("96", text(detail, R.id.tvHeartAvg));
		overlays = ((MapView) detail.findViewById(R.id.bmapView)).getMap().getOverlays();
		assertEquals(5, ((PolylineOptions) overlays.get(0)).getPoints().size());
		detail.findViewById(R.id.llShare).performClick(); // the track's picture goes to the share dialog
		AppHost.settle();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(detail).getNextStartedActivity().getAction());

		// the tab's totals of the last seven days count it
		hub.pause().resume();
		assertEquals("1", ((TextView) tab.findViewById(R.id.tvCount)).getText().toString());
		assertEquals("0.18", ((TextView) tab.findViewById(R.id.tvDistance)).getText().toString());

		// the day's history of outdoor runs lists it and opens the same detail
		Intent intent = new Intent(app, RunningHistoryActivity.class);
		// Running type 6 and today's date as yyyy-MM-dd select the day's list, the same type the
		// saved session was queried with.
		intent.putExtra("running_type", 6);
		intent.putExtra("running_time", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		RunningHistoryActivity history = Robolectric.buildActivity(RunningHistoryActivity.class, intent).setup().get();
		assertEquals("1", text(history, R.id.tvCount));
		assertEquals("0.18", text(history, R.id.tvDistance));
		ListView lv = (ListView) history.findViewById(R.id.lvHistory);
		// Clicking the first row starts the detail with the session's running_id as an extra,
		// which must match the saved item's id.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Intent open = shadowOf(history).getNextStartedActivity();
		assertEquals(item.running_id, open.getStringExtra("running_id"));
	}

	@Test
	public void aRunTooShortToSaveIsNeitherCountedNorListed() {
		ActivityController<MainActivity> hub = sportTab();
		hub.get().getFragment().getView().findViewById(R.id.bStart).performClick();
		GpsCheckActivity check = next(hub.get(), GpsCheckActivity.class);
		check.findViewById(R.id.ivStart).performClick();
		final GpsSportActivity run = next(check, GpsSportActivity.class);
		assertTrue(AppHost.settleUntil(() -> run.findViewById(R.id.tvCountdown).getVisibility() != View.VISIBLE));
		// Ending right after the countdown, before any fix, leaves no distance or track.
		run.findViewById(R.id.llEndRunning).performClick();
		okDialog(); // too short to save
		assertTrue(run.isFinishing());

		hub.pause().resume();
		// The hub's count reads 0 after pause and resume, and the day's list below is empty, so
		// nothing was stored.
		assertEquals("0", text(hub.get(), R.id.tvCount));
		Intent intent = new Intent(app, RunningHistoryActivity.class);
		intent.putExtra("running_type", 6);
		intent.putExtra("running_time", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		RunningHistoryActivity history = Robolectric.buildActivity(RunningHistoryActivity.class, intent).setup().get();
		assertEquals(0, ((ListView) history.findViewById(R.id.lvHistory)).getCount());
	}

	@Test
	public void bandSportShowsTheBandsCountsAndIsSaved() {
		MainActivity hub = sportTab().get();
		// vpOther's first page; the first child of its first child is the sport tile clicked
		// below.
		ViewGroup page = (ViewGroup) ((ViewGroup) hub.getFragment().getView().findViewById(R.id.vpOther)).getChildAt(0);
		((ViewGroup) page.getChildAt(0)).getChildAt(0).performClick(); // jumping rope
		SportOtherActivity sport = next(hub, SportOtherActivity.class);
		// tvSportPlay starts the session here and, clicked again below, stops it.
		sport.findViewById(R.id.tvSportPlay).performClick();
		AppHost.settle();
		// Byte 2 is 1, the same value as the running type the session is later saved under; byte 3
		// is 1 while it runs.
		assertEquals(1, band.received(0xE3)[2]);
		assertEquals(1, band.received(0xE3)[3]);
		// The band reports a count of 25 and a heart rate of 0; the screen shows the count as
		// sent.
		band.setSport(25, 0);
		AppHost.settle();
		assertEquals("25", text(sport, R.id.tvSportCount));
		band.setSport(40, 0);
		// Three simulated seconds later the count is 40 and the timer reads 4 seconds. The saved
		// total time below is the same 4.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		AppHost.settle();
		assertEquals("40", text(sport, R.id.tvSportCount));
		assertEquals("00:00:04", text(sport, R.id.start_walk_times));

		sport.findViewById(R.id.tvSportPlay).performClick();
		AppHost.settle();
		// Stopping sends a 0xE3 packet with byte 3 at 0 and saves the session under type 1.
		assertEquals(0, band.received(0xE3)[3]);
		RunningHistoryKeyInfoItem item = IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos(helper, 1, MAC, "1001")
				.getAllItem().values().iterator().next();
		// totalstep keeps the band's last count, 40, not the sum 25 + 40 = 65.
		assertEquals(40, item.totalstep);
		assertEquals(4, item.totaltime);

		Intent intent = new Intent(app, SportsHistoryActivity.class);
		intent.putExtra("running_type", 1);
		intent.putExtra("running_time", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		SportsHistoryActivity history = Robolectric.buildActivity(SportsHistoryActivity.class, intent).setup().get();
		ListView lv = (ListView) history.findViewById(R.id.lvHistory);
		// The history row shows the count in its tvDistance field.
		assertEquals("40", ((TextView) lv.getChildAt(0).findViewById(R.id.tvDistance)).getText().toString());
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		SportsHistoryDetailActivity detail = next(history, SportsHistoryDetailActivity.class);
		assertEquals("40", text(detail, R.id.tvDistance));
		assertEquals("00:00:04", text(detail, R.id.tvTotalTime));
	}

	@Test
	public void gpsSelectTicksTheSportsTheBandLists() {
		// The key is device_fw_ followed by the MAC without colons, C01122334466.
		IBraceletplusSQLiteHelper.addRunningData(helper, "device_fw_" + MAC.replace(":", ""), "4A4A545F4530395F56303031");
		// Customize_Ui_sport holds chosen ids, each followed by an underscore; 64_ is the starting
		// choice.
		IBraceletplusSQLiteHelper.addRunningData(helper, "Customize_Ui_sport", "64_");
		GpsSelectActivity select = Robolectric.buildActivity(GpsSelectActivity.class).setup().get();
		ListView lv = (ListView) select.findViewById(R.id.lvSport);
		assertEquals(17, lv.getCount());
		CheckBox run = (CheckBox) lv.getChildAt(0).findViewById(R.id.cbSelect);
		// Row 0 is ticked because 64 is stored, so row 0 stands for 64.
		assertTrue(run.isChecked());
		((CheckBox) lv.getChildAt(1).findViewById(R.id.cbSelect)).performClick();
		// Ticking row 1 appends 65_, giving 64_65_.
		assertEquals("64_65_", IBraceletplusSQLiteHelper.getRunningData(helper, "Customize_Ui_sport", ""));
		run.performClick();
		// Unticking row 0 removes only 64_ and leaves 65_.
		assertEquals("65_", IBraceletplusSQLiteHelper.getRunningData(helper, "Customize_Ui_sport", ""));
	}
}
