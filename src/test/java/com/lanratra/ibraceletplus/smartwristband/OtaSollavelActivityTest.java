package com.lanratra.ibraceletplus.smartwristband;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.BandStandIn;
import standin.ServerStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The firmware update as the firmware row starts it: check, download, flash over the OTA service. */
@RunWith(RobolectricTestRunner.class)
public class OtaSollavelActivityTest {

	private static final String MAC = "C0:11:22:33:44:55";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;
	private BandStandIn band;
	private IBraceletplusSQLiteHelper helper;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ServerStandIn.start();
		ServerStandIn.reset();
		ServerStandIn.setFirmwareFolder(folder.getRoot());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		band = new BandStandIn("Smart Watch", MAC, "JJT_S1A_V001");
		helper = new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 5);
		IBraceletplusSQLiteHelper.insertDeviceInfoData(helper, "Smart Watch", MAC, "power watch");
		// bound services run as on Android: created on the first bind, destroyed when the last client goes
		System.setProperty("robolectric.bindRealServices", "true");
	}

	@After
	public void tearDown() {
		// The property is JVM-wide and outlives the test, so it is cleared for the test classes
		// that run after this one.
		System.clearProperty("robolectric.bindRealServices");
	}

	/**
	 * An OTA file on the server: header (customer and product, the band OTA version it needs, one
	 * block from address 0 to 31, end mark) and a 32-byte image that begins with its version.
	 */
	private void firmware(String customerProduct, String version) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(customerProduct.getBytes("US-ASCII"));
		out.write(BandStandIn.OTA_FIRMWARE);
		out.write(new byte[] { 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 31 });
		out.write(new byte[] { 72, 69, 65, 68, 95, 69, 78, 68 });
		// Arrays.copyOf pads the version with zero bytes to exactly 32, so the image fills the
		// block up to address 31.
		out.write(Arrays.copyOf(version.getBytes("US-ASCII"), 32));
		FileOutputStream file = new FileOutputStream(new File(folder.getRoot(), "ota_" + version + ".bin"));
		file.write(out.toByteArray());
		file.close();
	}

	/** Lets the app, the band (advertising) and time (100 ms a step) run until the condition holds. */
	private void run(BooleanSupplier condition) {
		// Advertising on every step lets the app find the band whenever it scans, including when
		// it links again after flashing.
		assertTrue(AppHost.settleUntil(() -> {
			band.advertise();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		}));
	}

	private String data(String key) {
		return IBraceletplusSQLiteHelper.getRunningData(helper, key, null);
	}

	/** Opens the screen with the band linked and checks for an update; returns the dialog it shows. */
	private AlertDialog check(OtaSollavelActivity ota) {
		// Waits for state "2", the linked band the check needs.
		assertTrue(AppHost.settleUntil(() -> "2".equals(data("cur_ble_state"))));
		ota.findViewById(R.id.but_sle_firmware).performClick();
		assertTrue(AppHost.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Takes the offered update: download, scan, then the update screen the scan opens. */
	private OtaSollavelStartActivity upgrade() throws Exception {
		final OtaSollavelActivity ota = Robolectric.buildActivity(OtaSollavelActivity.class).setup().get();
		check(ota).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// peek leaves the intent queued, so the next line can still take it.
		run(() -> shadowOf(ota).peekNextStartedActivity() != null);
		// Built from the started intent so that its extras reach the update screen.
		return Robolectric.buildActivity(OtaSollavelStartActivity.class, shadowOf(ota).getNextStartedActivity()).setup().get();
	}

	@Test
	public void newerFirmwareIsFlashedAndTheBandThenReportsIt() throws Exception {
		firmware("JJT_S1A_", "JJT_S1A_V105");
		final OtaSollavelStartActivity update = upgrade();

		// the end broadcast closes the update screen; the app links the band again and reads its version
		run(() -> update.isFinishing());
		// The key is the MAC without colons: C0:11:22:33:44:55 becomes C01122334455. The value
		// must change to the flashed image's version.
		run(() -> "4A4A545F5331415F56313035".equals(data("device_fw_C01122334455")));
	}

	@Test
	public void anEqualVersionOffersNoUpdate() throws Exception {
		firmware("JJT_S1A_", "JJT_S1A_V001");
		AlertDialog shown = check(Robolectric.buildActivity(OtaSollavelActivity.class).setup().get());

		// Equal versions give the "newest" message, which names the part after the eight-character
		// prefix: V001.
		assertEquals(app.getString(R.string.cur_firmware_version_is_newest, "V001"), shadowOf(shown).getMessage());
	}

	@Test
	public void aFileForAnotherCustomerIsRefused() throws Exception {
		// Only the customer part differs from the band's JJT_S1A_. The check still offers V105,
		// and the refusal comes on the update screen.
		firmware("XYZ_S1A_", "JJT_S1A_V105");
		final OtaSollavelStartActivity update = upgrade();

		final TextView error = (TextView) update.findViewById(R.id.error);
		run(() -> app.getString(R.string.error_match_customer).equals(error.getText().toString()));
		// A refused file leaves the update screen open with the error shown.
		assertFalse(update.isFinishing());
	}
}
