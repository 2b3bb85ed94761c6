/*
 * Drives BluetoothLeService directly with start commands built the way the app builds them,
 * against a simulated band at a fixed address. A receiver registered in setUp records six prefixed
 * actions in arrival order. Each command idles the main looper, so those broadcasts have landed
 * before the test asserts. Results are checked through the recorded broadcasts, running-data keys
 * and the history tables.
 */
package com.lanratra.ibraceletplus.smartwristband;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.lanratra.ibraceletplus.smartwristband.bean.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.smartwristband.bean.SportHistoryItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import standin.BandStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {

	/**
	 * Broadcasts carry this address with colons; stored keys such as device_fw_ and the history
	 * mac use it with the colons dropped.
	 */
	private static final String MAC = "C0:11:22:33:44:55";
	private static final String P = "smartwristband.";

	private Application app;
	private BandStandIn band;
	private IBraceletplusSQLiteHelper helper;
	private ServiceController<BluetoothLeService> service;
	/**
	 * Every recorded intent of the test, in delivery order; heard(action) filters it, and the sync
	 * test also reads its last entry.
	 */
	private final List<Intent> heard = new ArrayList<Intent>();
	private int startId;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		band = new BandStandIn("Smart Watch", MAC, "JJT_S1A_V001");
		// Same file name and version 5 as the app's database, so reads here see what the service
		// wrote.
		helper = new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 5);
		// Stores the band as a bound device before any command runs.
		IBraceletplusSQLiteHelper.insertDeviceInfoData(helper, "Smart Watch", MAC, "power watch");
		service = Robolectric.buildService(BluetoothLeService.class).create();
		IntentFilter filter = new IntentFilter();
		// Only these six actions are recorded; anything else the service broadcasts never reaches
		// the list.
		for (String a : new String[] { "BLESTATECHANGED_BROADCAST", "SCANDEVICEDATA_BROADCAST", "ACTION_NOTIFY_GET_DEVICEVERSION",
				"ACTION_NOTIFY_BLE_SYNC_DATETIME", "ACTION_NOTIFY_BLE_SYNC_DATA_FINISH", "ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR" })
			filter.addAction(P + a);
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
	}

	/** Starts the service as BleFragmentActivity does: a Bundle with "cmd" and its arguments. */
	private void command(String cmd, Object... args) {
		Intent intent = new Intent(app, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", cmd);
		// Arguments come as key, value pairs: "mode", 1, "bStart", true puts int mode 1 and
		// boolean bStart true. An odd count throws on args[i + 1], and any value that is neither
		// Boolean nor Integer is cast to String.
		for (int i = 0; i < args.length; i += 2) {
			if (args[i + 1] instanceof Boolean)
				bundle.putBoolean((String) args[i], (Boolean) args[i + 1]);
			else if (args[i + 1] instanceof Integer)
				bundle.putInt((String) args[i], (Integer) args[i + 1]);
			else
				bundle.putString((String) args[i], (String) args[i + 1]);
		}
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		service.withIntent(intent).startCommand(0, ++startId);
		// Runs the main-looper work the command posted, so its broadcasts are in heard before this
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Intent> heard(String action) {
		List<Intent> list = new ArrayList<Intent>();
		for (Intent i : heard)
			if (i.getAction().equals(P + action))
				list.add(i);
		return list;
	}

	private String data(String key) {
		return IBraceletplusSQLiteHelper.getRunningData(helper, key, null);
	}

	@Test
	public void scanFindsTheBand() {
		command("scanLeDevice", "enable", true);
		band.advertise();
		// Idles again so the broadcast caused by the advertisement is delivered before the lookup.
		shadowOf(Looper.getMainLooper()).idle();

		Intent found = heard("SCANDEVICEDATA_BROADCAST").get(0);
		assertEquals("Smart Watch", found.getStringExtra("device_name"));
		assertEquals(MAC, found.getStringExtra("device_mac_address"));
		assertEquals(band.rssi, found.getIntExtra("device_rssi", 0));
	}

	@Test
	public void connectGoesFromConnectingThroughLinkUpToReady() {
		command("connect", "address", MAC);

		List<Integer> states = new ArrayList<Integer>();
		for (Intent i : heard("BLESTATECHANGED_BROADCAST"))
			states.add(i.getIntExtra("state", -1));
		// The link-state broadcasts in order are 1, then 3, then 2, and 2 is also the value that
		// ends up stored.
		assertEquals(Arrays.asList(1, 3, 2), states);
		assertEquals("2", data("cur_ble_state"));
		assertEquals("true", data("smartwristband.initializationCommand"));
	}

	@Test
	public void readDeviceInfoStoresAndBroadcastsTheFirmwareVersion() {
		command("connect", "address", MAC);
		// Cleared after connect, so the next assertion shows that readDeviceInfo itself writes the
		// version.
		IBraceletplusSQLiteHelper.delRunningData(helper, "device_fw_C01122334455");

		command("readDeviceInfo");
		// Stored and broadcast as hex of the version's characters, two uppercase digits each: 12
		// characters give 24 digits.
		String hex = "4A4A545F5331415F56303031"; // "JJT_S1A_V001"
		assertEquals(hex, data("device_fw_C01122334455"));
		List<Intent> versions = heard("ACTION_NOTIFY_GET_DEVICEVERSION");
		assertEquals(hex, versions.get(versions.size() - 1).getStringExtra("deviceVersion"));
	}

	@Test
	public void syncHistoryStoresTheBandsRecordsForTheHistoryScreens() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		// MILLISECOND is left as it is, but dividing by 1000 drops it, so t is whole seconds at
		// local midnight.
		long t = c.getTimeInMillis() / 1000; // today 00:00
		band.putSleep(t + 7200, 5);
		band.putSteps(t + 8 * 3600, 1200, 900, 45);
		band.putHeart(t + 9 * 3600, 72);
		band.putBloodPressure(t + 10 * 3600, 121, 79);
		band.putSteps(t - 3 * 86400, 500, 300, 20); // before the sync's start: a week back at most, a day on the first sync
		command("connect", "address", MAC);

		command("synchistory", "enable", true);
		String mac = "C01122334455";
		SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		HashMap<String, SportHistoryItem> steps = IBraceletplusSQLiteHelper.getSportHistory(helper, "sport_history", "", mac, 0,
				"1970-01-01 00:00", "2100-01-01 00:00").getAlHistoryItem();
		assertEquals(1200, steps.get(minute.format(new Date((t + 8 * 3600) * 1000))).getStep());
		// Only one step entry: the sample three days back lies before the sync's start and is not
		// stored.
		assertEquals(1, steps.size());
		// Type 12 rows keep the sleep value in their step field: the 5 put at t + 7200.
		assertEquals(5, IBraceletplusSQLiteHelper.getSportHistory(helper, "sport_history", "", mac, 12, "1970-01-01 00:00",
				"2100-01-01 00:00").getAlHistoryItem().get(minute.format(new Date((t + 7200) * 1000))).getStep());
		assertEquals(72f, IBraceletplusSQLiteHelper.getHealthDataHistoryInfos(helper, 1, "", mac).get(0).value, 0);
		HealthDataHistoryInfoItem pressure = IBraceletplusSQLiteHelper.getHealthDataHistoryInfos(helper, 4, "", mac).get(0);
		assertEquals(121f, pressure.value, 0);
		assertEquals(79f, pressure.shrinkvalue, 0);
		// The stored last-read time is the latest record, the pressure at t + 10 h, plus one
		// second, in milliseconds.
		assertEquals(String.valueOf((t + 10 * 3600 + 1) * 1000), data("User__Mac_" + mac + "_Last_Read_Band_Data_Time"));
		assertEquals(4, heard("ACTION_NOTIFY_BLE_SYNC_DATETIME").size());
		// The finish broadcast is the very last one heard, after all four sync-time broadcasts.
		assertEquals(P + "ACTION_NOTIFY_BLE_SYNC_DATA_FINISH", heard.get(heard.size() - 1).getAction());
	}

	@Test
	public void aCommandWhileDisconnectedGivesItsError() {
		command("startTestSensor", "mode", 1, "bStart", true);

		assertEquals(1, heard("ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR").size());
		// With no connect first, the command gives its error broadcast and nothing with 0xE1
		// reaches the band.
		assertNull(band.received(0xE1));
	}
}
