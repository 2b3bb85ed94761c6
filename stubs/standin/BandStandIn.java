/*
 * Stand-in for the wristband (a device): a plain band that lives behind Robolectric's Bluetooth
 * shadows, with no change to the app. It advertises its name and address to the scans running
 * when advertise() is called, accepts every GATT connection, offers the band service of
 * BluetoothLeService (fff0: write fff2, notify fff1) and answers each command in the wire format
 * described at the top of BluetoothLeService: firmware version, clock, settings (acknowledged and
 * kept), today's counts, the step, sleep, sport, heart-rate, blood-pressure and health records it
 * was given (sent when the app syncs), sensor tests and sport modes (reporting the values it is
 * given), camera key. Everything runs on the main looper.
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

	public final String name, address;
	public int rssi = -60;
	private final String firmware;
	private final BluetoothDevice device;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic notify;
	private boolean notifying;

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
		notifying = false;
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
		final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
		shadowGatt.addDiscoverableService(service);
		shadowGatt.allowCharacteristicNotification(notify);
		app = shadowGatt.getGattCallback();
		shadowGatt.setGattCallback(new BluetoothGattCallback() {
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				app.onDescriptorWrite(g, d, status);
			}

			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				final byte[] frame = c.getValue().clone();
				app.onCharacteristicWrite(g, c, status);
				handler.post(new Runnable() {
					public void run() {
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
		if (gatt == null || !notifying || !shadowOf(gatt).isConnected())
			return;
		notify.setValue(frame);
		app.onCharacteristicChanged(gatt, notify, frame);
	}
}
