/*
 * Stand-in for the wristband (a device): a plain band that lives behind Robolectric's Bluetooth
 * shadows, with no change to the app. It advertises its name and address to the scans running
 * when advertise() is called, accepts every GATT connection, offers the band service of
 * BluetoothLeService (fff0: write fff2, notify fff1) and answers each command in the wire format
 * described at the top of BluetoothLeService: firmware version, clock, settings (acknowledged and
 * kept), today's counts, the step, sleep, sport, heart-rate, blood-pressure and health records it
 * was given (sent when the app syncs), sensor tests and sport modes (reporting the values it is
 * given), camera key. Everything runs on the main looper.
 *
 * Firmware update: it also offers the OTA service of OtaSollavelStartUpdate (feba: data fa10,
 * command fa11, each with its user description). Asked for its customer, product and OTA firmware
 * version it answers the first and second four characters of its firmware string and OTA_FIRMWARE;
 * it has no OTA loop (0B answered 02), answers the connection-interval reset (09), acknowledges
 * the procedure start, finish and end and each data packet (address, 01), and keeps the packets
 * by address. At the end it takes the image when it begins with a 12-character firmware string
 * of its own customer and product, and reports that version from then on; otherwise it answers
 * the end with 03 (terminated unsuccessfully).
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.lanratra.ibraceletplus.smartwristband.BluetoothLeService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class BandStandIn {

	private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final UUID USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
	private static final UUID OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");
	private static final UUID OTA_DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");
	private static final UUID OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
	/** The version of the band's OTA code, which an image's header bytes 8..11 must not exceed. */
	public static final byte[] OTA_FIRMWARE = { 0, 1, 0, 0 };

	private final String name, address;
	public int rssi = -60;
	private String firmware;
	private final BluetoothDevice device;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic notify, otaData, otaCmd;
	private final List<UUID> subscribed = new ArrayList<UUID>();
	private byte[] image = new byte[0];

	/** type, time (s), step, distance, calorie, heart: rows for sport_history */
	private final List<long[]> sport = new ArrayList<long[]>();
	/** type, time (s), value, shrink: heart rate (1) and blood pressure (4) */
	private final List<long[]> health = new ArrayList<long[]>();
	/** type, time (s), value, shrink: the health of a day, sent for getHealth */
	private final List<long[]> dayHealth = new ArrayList<long[]>();
	private final HashMap<Integer, byte[]> received = new HashMap<Integer, byte[]>();

	private int step, distance, calorie, battery = 100;
	private int heart, systolic, diastolic, sportCount, sportHeart;
	private int sensorOn, sportOn;

	/** A band in range, on an adapter that is switched on; firmware like "JJT_S1A_V001". */
	public BandStandIn(String name, String address, String firmware) {
		this.name = name;
		this.address = address;
		this.firmware = firmware;
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(address);
		ShadowBluetoothDevice shadowDevice = shadowOf(device);
		shadowDevice.setName(name);
		shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			public void onNewGattConnection(BluetoothGatt newGatt) {
				accept(newGatt);
			}
		});
	}

	/** Answers the scans running now with one advertisement (flags, complete local name). */
	public void advertise() {
		byte[] n = name.getBytes(Charset.forName("UTF-8"));
		byte[] record = new byte[5 + n.length];
		record[0] = 2;
		record[1] = 0x01;
		record[2] = 0x06;
		record[3] = (byte) (n.length + 1);
		record[4] = 0x09;
		System.arraycopy(n, 0, record, 5, n.length);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks()))
			callback.onLeScan(device, rssi, record);
	}

	public void putSteps(long time, int step, int distance, int calorie) {
		sport.add(new long[] { 0, time, step, distance, calorie, 0 });
	}

	/** A 10-minute sleep sample: level above 30 awake, 11 to 30 light, up to 10 deep. */
	public void putSleep(long time, int level) {
		sport.add(new long[] { 12, time, level, 0, 0, 0 });
	}

	/** A record of one of the band's sport modes, sent when the app syncs the sports history. */
	public void putSport(int mode, long time, int count, int distance, int calorie, int heart) {
		sport.add(new long[] { mode, time, count, distance, calorie, heart });
	}

	public void putHeart(long time, int bpm) {
		health.add(new long[] { 1, time, bpm, 0 });
	}

	public void putBloodPressure(long time, int systolic, int diastolic) {
		health.add(new long[] { 4, time, systolic, diastolic });
	}

	/** A health value of the day (type as the app's health rows), sent for getHealth. */
	public void putHealth(int type, long time, int value, int shrink) {
		dayHealth.add(new long[] { type, time, value, shrink });
	}

	/** Today's counts, sent when the app asks for the current data. */
	public void setToday(int step, int distance, int calorie, int battery) {
		this.step = step;
		this.distance = distance;
		this.calorie = calorie;
		this.battery = battery;
	}

	/** What the sensors measure; reported at once while the matching test runs. */
	public void measure(int heart, int systolic, int diastolic) {
		this.heart = heart;
		this.systolic = systolic;
		this.diastolic = diastolic;
		reportSensor();
	}

	/** The count and heart rate of the sport running on the band; reported at once while it runs. */
	public void setSport(int count, int heart) {
		sportCount = count;
		sportHeart = heart;
		reportSport();
	}

	public void pressCameraKey() {
		send(0xE5);
	}

	/** The last frame the band got with this command code (e.g. 0xF3 find band), or null. */
	public byte[] received(int op) {
		return received.get(op);
	}

	private void accept(BluetoothGatt newGatt) {
		gatt = newGatt;
		subscribed.clear();
		BluetoothGattService service = new BluetoothGattService(BluetoothLeService.UUID_SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BluetoothLeService.UUID_WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		notify = new BluetoothGattCharacteristic(BluetoothLeService.UUID_NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(CCC,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(notify);
		BluetoothGattService ota = new BluetoothGattService(OTA, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		otaData = otaCharacteristic(OTA_DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				new byte[] { 79, 84, 65, 95, 68, 65, 84, 65 });
		otaCmd = otaCharacteristic(OTA_CMD, BluetoothGattCharacteristic.PROPERTY_INDICATE,
				new byte[] { 79, 84, 65, 95, 67, 77, 68 });
		ota.addCharacteristic(otaData);
		ota.addCharacteristic(otaCmd);
		final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
		shadowGatt.addDiscoverableService(service);
		shadowGatt.addDiscoverableService(ota);
		shadowGatt.allowCharacteristicNotification(notify);
		shadowGatt.allowCharacteristicNotification(otaData);
		shadowGatt.allowCharacteristicNotification(otaCmd);
		app = shadowGatt.getGattCallback();
		shadowGatt.setGattCallback(new BluetoothGattCallback() {
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				app.onDescriptorRead(g, d, status);
			}

			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				UUID c = d.getCharacteristic().getUuid();
				subscribed.remove(c);
				if (!Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE))
					subscribed.add(c);
				app.onDescriptorWrite(g, d, status);
			}

			public void onCharacteristicWrite(BluetoothGatt g, final BluetoothGattCharacteristic c, int status) {
				final byte[] frame = c.getValue().clone();
				app.onCharacteristicWrite(g, c, status);
				handler.post(new Runnable() {
					public void run() {
						if (c.getUuid().equals(OTA_CMD))
							onOtaCommand(frame);
						else if (c.getUuid().equals(OTA_DATA))
							onOtaData(frame);
						else
							onCommand(frame);
					}
				});
			}
		});
		handler.post(new Runnable() {
			public void run() {
				shadowGatt.notifyConnection(address);
			}
		});
	}

	private void onCommand(byte[] f) {
		int op = f[0] & 0xff;
		received.put(op, f);
		switch (op) {
		case 0xF0:
			byte[] fw = firmware.getBytes(Charset.forName("US-ASCII"));
			byte[] answer = new byte[2 + fw.length];
			answer[0] = (byte) 0xF0;
			answer[1] = (byte) fw.length;
			System.arraycopy(fw, 0, answer, 2, fw.length);
			sendFrame(answer);
			break;
		case 0xF1: case 0xF5: case 0xF6: case 0xF7: case 0xF8: case 0xF9: case 0xFA: case 0xE6:
			send(op, 0);
			break;
		case 0xFC:
			send(0xFC, step >> 16, step >> 8, step, distance >> 16, distance >> 8, distance,
					calorie >> 16, calorie >> 8, calorie, battery);
			break;
		case 0xFD:
			sendRecords(f[2], (f[3] & 0xffL) << 24 | (f[4] & 0xff) << 16 | (f[5] & 0xff) << 8 | (f[6] & 0xff));
			break;
		case 0xFF:
			sport.clear();
			health.clear();
			dayHealth.clear();
			send(op, 0);
			break;
		case 0xE1:
			sensorOn = f[3] == 1 ? f[2] : 0;
			send(op, 0);
			reportSensor();
			break;
		case 0xE3:
			sportOn = f[3] == 0 ? 0 : f[2];
			send(op, 0);
			reportSport();
			break;
		default:
			break;
		}
	}

	private static BluetoothGattCharacteristic otaCharacteristic(UUID uuid, int property, byte[] description) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, property
				| BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattDescriptor d = new BluetoothGattDescriptor(USER_DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ);
		d.setValue(description);
		c.addDescriptor(d);
		c.addDescriptor(new BluetoothGattDescriptor(CCC,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		return c;
	}

	/** Command op 00: answered 08 n op status data. */
	private void onOtaCommand(byte[] f) {
		byte[] fw = firmware.getBytes(Charset.forName("US-ASCII"));
		switch (f[0]) {
		case 0x01:
			image = new byte[0];
			sendOta(otaCmd, 8, 6, 1, 1, fw[0], fw[1], fw[2], fw[3]);
			break;
		case 0x02:
			sendOta(otaCmd, 8, 6, 2, 1, fw[4], fw[5], fw[6], fw[7]);
			break;
		case 0x03:
			sendOta(otaCmd, 8, 6, 3, 1, OTA_FIRMWARE[0], OTA_FIRMWARE[1], OTA_FIRMWARE[2], OTA_FIRMWARE[3]);
			break;
		case 0x04: case 0x05:
			sendOta(otaCmd, 8, 2, f[0], 1);
			break;
		case 0x07:
			boolean own = image.length >= 12 && new String(image, 0, 8, Charset.forName("US-ASCII")).equals(firmware.substring(0, 8));
			if (own)
				firmware = new String(image, 0, 12, Charset.forName("US-ASCII"));
			sendOta(otaCmd, 8, 2, 7, own ? 1 : 3);
			break;
		case 0x09:
			sendOta(otaCmd, 8, 6, 9, 1, 0, 0, 0, 0);
			break;
		case 0x0B:
			sendOta(otaCmd, 8, 2, 0x0B, 2);
			break;
		default:
			break;
		}
	}

	/** Data packet: address (3 bytes, low first), 10, 16 bytes; answered address, 01. */
	private void onOtaData(byte[] f) {
		int address = (f[0] & 0xff) | (f[1] & 0xff) << 8 | (f[2] & 0xff) << 16;
		if (image.length < address + 16)
			image = Arrays.copyOf(image, address + 16);
		System.arraycopy(f, 4, image, address, 16);
		sendOta(otaData, f[0], f[1], f[2], 1);
	}

	private void sendOta(BluetoothGattCharacteristic c, int... data) {
		byte[] frame = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			frame[i] = (byte) data[i];
		if (gatt == null || !subscribed.contains(c.getUuid()) || !shadowOf(gatt).isConnected())
			return;
		c.setValue(frame);
		app.onCharacteristicChanged(gatt, c, frame);
	}

	private void sendRecords(int what, long since) {
		for (long[] r : sport) {
			if (r[1] >= since && (what == 0 ? r[0] == 0 || r[0] == 12 : what == 1 && r[0] != 0 && r[0] != 12))
				send(0xFD, (int) r[0], (int) (r[1] >> 24), (int) (r[1] >> 16), (int) (r[1] >> 8), (int) r[1],
						(int) r[2] >> 8, (int) r[2], (int) r[3] >> 8, (int) r[3], (int) r[4] >> 8, (int) r[4], (int) r[5]);
		}
		for (long[] r : what == 0 ? health : what == 2 ? dayHealth : new ArrayList<long[]>()) {
			if (r[1] >= since && (what == 0 || r[1] < since + 86400))
				send(0xFE, (int) r[0], (int) (r[1] >> 24), (int) (r[1] >> 16), (int) (r[1] >> 8), (int) r[1],
						(int) r[2] >> 8, (int) r[2], (int) r[3] >> 8, (int) r[3]);
		}
		send(0xFD);
	}

	private void reportSensor() {
		if (sensorOn == 1 && heart > 0)
			send(0xE2, 1, heart >> 8, heart, 0, 0);
		else if (sensorOn == 2 && systolic > 0)
			send(0xE2, 2, systolic >> 8, systolic, diastolic >> 8, diastolic);
	}

	private void reportSport() {
		if (sportOn != 0)
			send(0xE4, sportOn, sportCount >> 16, sportCount >> 8, sportCount, sportHeart);
	}

	/** Sends the frame op, n, data as a notification. */
	private void send(int op, int... data) {
		byte[] frame = new byte[2 + data.length];
		frame[0] = (byte) op;
		frame[1] = (byte) data.length;
		for (int i = 0; i < data.length; i++)
			frame[2 + i] = (byte) data[i];
		sendFrame(frame);
	}

	private void sendFrame(byte[] frame) {
		if (gatt == null || !subscribed.contains(notify.getUuid()) || !shadowOf(gatt).isConnected())
			return;
		notify.setValue(frame);
		// This stub calls the app's callback at once on the main looper, while Android delivers
		// GATT notifications on a binder thread when no handler was given.
		app.onCharacteristicChanged(gatt, notify, frame);
	}
}
