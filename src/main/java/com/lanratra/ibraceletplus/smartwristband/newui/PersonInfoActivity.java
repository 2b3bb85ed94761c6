/*
 * Shows and edits the user's profile (nickname, gender, birthday, height, weight, step stride and
 * unit system), keeping every value as a string key in the running-data store reached through
 * IBraceletplusSQLiteHelper. Height, weight and stride are stored in metric units. When
 * "DistanceUnit" is 1, the display code and the picker dialogs convert them to inches or pounds
 * and convert the user's choice back before saving. Edits call setUserInfoChanged, which sets a
 * dirty flag. If a "passport" is stored, that flag makes onDestroy or the logout button start a
 * background thread that POSTs the whole profile as JSON; a Handler reads the reply on the UI
 * thread. Password changes follow the same thread-then-Handler path, and a broadcast receiver for
 * the logout action clears the flag and redraws the screen.
 */
package com.lanratra.ibraceletplus.smartwristband.newui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.main.WeightDetialActivity;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.SetPersonalInfoActivity;
import com.lanratra.ibraceletplus.smartwristband.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;
import com.wangjie.wheelview.WheelView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonInfoActivity extends BleFragmentActivity {

	/**
	 * Static handle to the key/value store. This class reads and writes most profile keys through
	 * it, while some calls go through BleFragmentActivity.iBraceletplusHelper instead.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;

	private String TAG = "ProfileActivity";

	private ImageView ivMale;
	private ImageView ivFemale;
	private TextView tvHeight;
	private TextView etHeight;
	private TextView tvStepStride;
	private TextView tvBirthday;
	private LinearLayout llLogin;
	private TextView tvLogin;
	private LinearLayout llWeight;

	private LinearLayout llBirthday;
	private LinearLayout llHeight;
	private LinearLayout llStepStride;

	private LinearLayout llChangePwd;
	private LinearLayout llDownloadPersonalInfo;
	private LinearLayout llBindedDevices;
	private LinearLayout llUnit;
	private TextView tvUnit;

	private EditText etNickName;

	/**
	 * Raised to true only while initHeight, initWeight and initStride redraw the display, and
	 * lowered right after each such batch.
	 */
	protected boolean bInit = false;

	/**
	 * Dirty flag for the profile. It is kept in step with the stored "update_userinfo_state" key
	 * by setUserInfoChanged. onDestroy and the logout button read it to decide whether to upload
	 * before leaving.
	 */
	protected boolean infoChanged = false;
	private TextView tvWeight;

	/**
	 * Each password change builds a new thread. The three strings below are written by the dialog
	 * on the UI thread and read by changePwdRunnable on that thread.
	 */
	private Thread changePwdThread;
	private String oldPwd;
	private String newPwd;
	private String newPwd2;

	/**
	 * Maps device key names to a sleep preference value. It is static, so the entries put by
	 * initProjectCodeTypeSleepPreferenceMap on each init simply overwrite the same keys.
	 */
	public static HashMap<String, Integer> projectCodeTypeSleepPreferenceMap = new HashMap<String, Integer>();

	/**
	 * Fallback value that getdeviceVersion returns when no firmware record exists for the bound
	 * device's address.
	 */
	private String deviceVersion = "";

	private int raw_id;
	private String title_name;

	/**
	 * Picker ranges for the dialogs: label i is i * delta + base. For metric weight that gives
	 * (200 - 1) / 1 + 1 = 200 labels, "1" to "200" kg.
	 */
	int baseWeightMetric = 1;
	int maxWeightMetric = 200;
	int goalWeightDeltaMetric = 1;

	/**
	 * Imperial weight range: (440 - 2) / 1 + 1 = 439 labels, "2" to "440" lb.
	 */
	float baseWeightImperial = 2f;
	int maxWeightImperial = 440;
	float goalWeightDeltaImperial = 1f;

	/**
	 * Metric height range: (250 - 1) / 1 + 1 = 250 labels, "1" to "250" cm.
	 */
	int baseHeightMetric = 1;
	int maxHeightMetric = 250;
	int goalHeightDeltaMetric = 1;

	/**
	 * Metric stride range: 150 labels, "1" to "150" cm.
	 */
	int baseStrideMetric = 1;
	int maxStrideMetric = 150;
	int goalStrideDeltaMetric = 1;

	/**
	 * Imperial stride range: (60 - 1) / 1 + 1 = 60 labels, "1" to "60" inches.
	 */
	float baseStrideImperial = 1f;
	int maxStrideImperial = 60;
	float goalStrideDeltaImperial = 1f;
	private TextView tvWeight_New;

	/**
	 * Uploads pending edits when the screen closes while signed in, and undoes the receiver
	 * registration made at the end of init. The upload thread gets logout = false, so the handler
	 * only logs the reply and does not log out.
	 */
	@Override
	protected void onDestroy() {

		if (IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper, "passport", "").length() > 0
				&& infoChanged) {
			updateUserInfoThread = new Thread(new updateUserInfoRunnable(false));
			updateUserInfoThread.start();
		}
		unregisterReceiver(receiver);

		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		bStopService = false;

		setContentView(R.layout.person_info_activity);

		// init must run first: it looks up the text views (through initHeight, initWeight and
		// initStride) that the dialogs in initnew write to. initWeightNew runs last, so its click
		// handler on llWeight is the one left in place.
		init();

		initnew();

		initWeightNew();

	}

	

	/**
	 * Redraws the latest weight whenever the screen comes back to the front, for example on return
	 * from WeightDetialActivity.
	 */
	@Override
	public void onResume() {
		super.onResume();
		initWeightNew();
	}

	/**
	 * Shows the newest weight record for the stored "userid" in tvWeight_New, converted by
	 * changeUnitValue. The suffix is kg for unit 0 and lb for any other unit value. It also makes
	 * a tap on llWeight open WeightDetialActivity. Because View.setOnClickListener keeps only the
	 * last listener, this replaces the weight picker set up in initnew.
	 */
	private void initWeightNew() {
		tvWeight_New = (TextView) findViewById(R.id.tvWeight_New);
		String userid = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "userid", "");
		float lastdata = IBraceletplusSQLiteHelper
				.getWeightDataHistoryInfosLast(BleFragmentActivity.iBraceletplusHelper, 20, userid);
		// Any "DistanceUnit" other than 0 falls to the lb suffix here.
		if (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0")) == 0) {
			tvWeight_New.setText(changeUnitValue(lastdata)
					+ getResources().getString(R.string.weight_unit_kg));
		} else {
			tvWeight_New.setText(changeUnitValue(lastdata)
					+ getResources().getString(R.string.weight_unit_lb));
		}
		LinearLayout llWeight = (LinearLayout) findViewById(R.id.llWeight);
		llWeight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(PersonInfoActivity.this,
						WeightDetialActivity.class));

			}
		});
	}

	/**
	 * Turns a kilogram value into the number shown for the current unit. For unit 0 it rounds to
	 * two decimals: 65.456 formats as "65.46", or "65,46" in a locale with a comma decimal
	 * separator. The comma is swapped for a dot so Float.valueOf can parse it, giving 65.46. For
	 * unit 1 it returns SysUtils.KG2LB(kg, true). For other unit values, or if any step throws,
	 * the input comes back unchanged.
	 */
	private float changeUnitValue(float kg) {
		float result = kg;
		try {
			int unitType = Integer.valueOf(IBraceletplusSQLiteHelper
					.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
			switch (unitType) {
			case 0:
				DecimalFormat df = new DecimalFormat("0.00");// 格式化小数
				String s = df.format(kg);// 返回的是String类型
				String s2 = s.replace(",", ".");
				result = Float.valueOf(s2);
				break;
			case 1:
				result = SysUtils.KG2LB(kg, true);
				break;
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Attaches the picker dialogs for stride, height and weight. The dialogs read the stored
	 * metric value and show it in the current unit, then save the chosen value back in metric. The
	 * feet and inch labels are final locals so the inner height handler can use them.
	 */
	private void initnew() {
		LinearLayout llHeight = (LinearLayout) findViewById(R.id.llHeight);
		LinearLayout llWeight = (LinearLayout) findViewById(R.id.llWeight);
		LinearLayout llStride = (LinearLayout) findViewById(R.id.llStepStride);
		final String unitFeet = getResources()
				.getString(R.string.height_unit_feet);

		final String unitInch = getResources().getString(
				R.string.height_unit_inch);
		// Stride picker. Unit 0 lists whole centimetres and unit 1 lists whole inches; both read
		// the same stored centimetre value.
		llStride.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String unit = null;
				String[] strDatas = null;
				WheelView wvStride = null;

				switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						iBraceletplusHelper, "DistanceUnit", "0"))) {
				case 0:
					unit = getResources().getString(R.string.stride_unit_cm);

					// Stored stride in centimetres, 45 if the key is absent. A non-numeric stored
					// value throws here and no dialog opens.
					float height = Float.valueOf(IBraceletplusSQLiteHelper
							.getRunningData(BleFragmentActivity.iBraceletplusHelper, "StepStride",
									"45"));

					// (150 - 1) / 1 + 1 = 150 entries.
					int size = (maxStrideMetric - baseStrideMetric)
							/ goalStrideDeltaMetric + 1;

					strDatas = new String[size];

					for (int i = 0; i < strDatas.length; i++) {
						strDatas[i] = new DecimalFormat("##0")
								.format(i
										* goalStrideDeltaMetric
										+ baseStrideMetric);
					}

					LayoutInflater inflater = (LayoutInflater) arg0
							.getContext().getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);

					View view = inflater.inflate(R.layout.wheel_view, null);

					wvStride = (WheelView) view
							.findViewById(R.id.wheel_view_wv);

					wvStride.setItems(Arrays.asList(strDatas));

					// Preselects the stored value: 45 cm gives index (45 - 1) / 1 = 44, whose
					// label is "45".
					wvStride.setSeletion((int) ((height - baseStrideMetric) / goalStrideDeltaMetric));

					wvStride.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

						@Override
						public void onSelected(int selectedIndex,
								String item) {

						}
					});

					// Final copy so the anonymous OK handler can read the wheel.
					final WheelView wheel = wvStride;
					new AlertDialog.Builder(PersonInfoActivity.this)
							.setView(view)
							.setTitle(R.string.setting_user_info_stepstride_tip1)
							.setPositiveButton(R.string.action_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Index back to centimetres: index 44 gives 44 * 1 + 1
											// = 45.
											float stride = wheel
													.getSeletedIndex()
													* goalStrideDeltaMetric
													+ baseStrideMetric;
											String unit = getResources()
													.getString(
															R.string.stride_unit_cm);
											DecimalFormat df = new DecimalFormat(
													"##0");

											String output = df.format(stride);
											tvStepStride
													.setText(String
															.format("%1$s %2$s",
																	output, unit));
											df.applyPattern("##0");
											setUserInfoChanged(true);
											// Stored as a whole number. Any locale comma is turned
											// into a dot so later Float.valueOf calls can parse
											// it.
											IBraceletplusSQLiteHelper
													.addRunningData(
															BleFragmentActivity.iBraceletplusHelper,
															"StepStride",
															df.format(stride)
																	.replace(
																			",",
																			"."));
										}
									}).setNegativeButton(R.string.action_cancel, null)
							.show();

					break;
				case 1:
					unit = getResources().getString(R.string.stride_unit_inch);

					// Still reads centimetres; the conversion to inches happens when the
					// preselected index is computed.
					height = Float.valueOf(IBraceletplusSQLiteHelper
							.getRunningData(BleFragmentActivity.iBraceletplusHelper, "StepStride",
									"45"));

					// Float arithmetic cast to int: (60 - 1) / 1 + 1 = 60 entries.
					size = (int) (((float) maxStrideImperial - baseStrideImperial)
							/ goalStrideDeltaImperial + 1);

					strDatas = new String[size];

					for (int i = 0; i < strDatas.length; i++) {
						strDatas[i] = new DecimalFormat("##0")
								.format(i
										* goalStrideDeltaImperial
										+ baseStrideImperial);
					}

					inflater = (LayoutInflater) arg0.getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					view = inflater.inflate(R.layout.wheel_view, null);

					wvStride = (WheelView) view
							.findViewById(R.id.wheel_view_wv);

					wvStride.setItems(Arrays.asList(strDatas));

					// Stored centimetres times CM2INCH, minus the base 1 inch, rounded by the
					// "##0" pattern into a plain integer string. Integer.parseInt then turns that
					// string into the wheel index.
					wvStride.setSeletion(Integer
							.parseInt((new DecimalFormat("##0"))
									.format((height * CommonAttributes.CM2INCH - baseStrideImperial)
											/ goalStrideDeltaImperial)));

					wvStride.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

						@Override
						public void onSelected(int selectedIndex,
								String item) {

						}
					});

					final WheelView wvStrideFinal = wvStride;
					new AlertDialog.Builder(PersonInfoActivity.this)
							.setView(view)
							.setTitle(R.string.setting_user_info_stepstride_tip1)
							.setPositiveButton(R.string.action_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Index back to inches: index 0 gives 1 inch.
											float stride = wvStrideFinal
													.getSeletedIndex()
													* goalStrideDeltaImperial
													+ baseStrideImperial;
											String unit = getResources()
													.getString(
															R.string.stride_unit_inch);
											DecimalFormat df = new DecimalFormat(
													"##0");

											String output = df.format(stride);
											tvStepStride
													.setText(String
															.format("%1$s %2$s",
																	output, unit));
											df.applyPattern("##0");
											// Inches are divided by CM2INCH to get centimetres,
											// which are stored rounded to a whole number, so the
											// store keeps metric values whatever unit is shown.
											float strideFloat = stride
													/ CommonAttributes.CM2INCH;
											setUserInfoChanged(true);

											IBraceletplusSQLiteHelper
													.addRunningData(
															BleFragmentActivity.iBraceletplusHelper,
															"StepStride",
															df.format(
																	strideFloat)
																	.replace(
																			",",
																			"."));
										}
									}).setNegativeButton(R.string.action_cancel, null)
							.show();
					break;
				}
			}
		});

		// Height picker. Unit 0 uses a 1–250 cm wheel; unit 1 uses separate feet and inch
		// NumberPickers.
		llHeight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String unit = null;
				switch (Integer.valueOf(IBraceletplusSQLiteHelper
						.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"))) {
				case 0:
					unit = getResources().getString(R.string.height_unit_cm);

					// Stored height in centimetres, 172 if absent.
					float height = Float.valueOf(IBraceletplusSQLiteHelper
							.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Height",
									"172"));

					int size = (maxHeightMetric - baseHeightMetric)
							/ goalHeightDeltaMetric + 1;

					String[] strDatas = new String[size];

					for (int i = 0; i < strDatas.length; i++) {
						strDatas[i] = new DecimalFormat("##0")
								.format(i
										* goalHeightDeltaMetric
										+ baseHeightMetric);
					}

					LayoutInflater inflater = (LayoutInflater) arg0
							.getContext().getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);

					View view = inflater.inflate(R.layout.wheel_view, null);

					final WheelView wvHeight = (WheelView) view
							.findViewById(R.id.wheel_view_wv);

					wvHeight.setItems(Arrays.asList(strDatas));
					// 172 cm preselects index (172 - 1) / 1 = 171, which is the "172" label.
					wvHeight.setSeletion((int) ((height - baseHeightMetric) / goalHeightDeltaMetric));

					new AlertDialog.Builder(PersonInfoActivity.this)
							.setView(view)
							.setTitle(R.string.setting_user_info_height_tip1)
							.setPositiveButton(R.string.action_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Index back to centimetres: index 171 gives 172.
											float height = wvHeight
													.getSeletedIndex()
													* goalHeightDeltaMetric
													+ baseHeightMetric;
											String unit = getResources()
													.getString(
															R.string.height_unit_cm);
											DecimalFormat df = new DecimalFormat(
													"##0");

											String output = df.format(height);
											// Both height views are updated because initHeight
											// shows etHeight for unit 0 and tvHeight for unit 1,
											// hiding the other.
											tvHeight.setText(String.format("%1$s %2$s", output, unit));
											etHeight.setText(String
													.format("%1$s %2$s",
															output, unit));
											df.applyPattern("##0");
											setUserInfoChanged(true);
											IBraceletplusSQLiteHelper
													.addRunningData(
															BleFragmentActivity.iBraceletplusHelper,
															"Height",
															df.format(height)
																	.replace(
																			",",
																			"."));
										} 
									}).setNegativeButton(R.string.action_cancel,null)
									.show();
					break;
				case 1:
					// Starts at 0 so that a stored value that fails to parse is treated as 0 cm.
					height = 0;
					try {
						height = Float.valueOf(IBraceletplusSQLiteHelper
								.getRunningData(iBraceletplusHelper, "Height",
										"172"));
					} catch (Exception e) {
						e.printStackTrace();
					}

					float heightInch = (float) (height * CommonAttributes.CM2INCH);

					BigDecimal b = new BigDecimal(heightInch);
					// Total inches are rounded half-up before being split. For example, 70 total
					// inches gives feet 70 / 12 = 5 and inch 70 % 12 = 10.
					int totalInch = b.setScale(0, BigDecimal.ROUND_HALF_UP)
							.intValue();

					int feet = totalInch / 12;
					int inch = totalInch % 12;

					inflater = (LayoutInflater) arg0.getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					view = inflater.inflate(R.layout.wheel_height_us_view, null);

					final NumberPicker datePickerFeet = (NumberPicker) view
							.findViewById(R.id.wheel_view_wv_feet);
					// The feet wheel covers 3 to 8 and the inch wheel covers 0 to 11.
					datePickerFeet.setMaxValue(8);
					datePickerFeet.setMinValue(3);
					datePickerFeet.setValue(feet);
					datePickerFeet.setFocusable(true);
					datePickerFeet.setFocusableInTouchMode(true);

					final NumberPicker datePickerInch = (NumberPicker) view
							.findViewById(R.id.wheel_view_wv_inch);
					datePickerInch.setMaxValue(11);
					datePickerInch.setMinValue(0);
					datePickerInch.setValue(inch);
					datePickerInch.setFocusable(true);
					datePickerInch.setFocusableInTouchMode(true);

					new AlertDialog.Builder(PersonInfoActivity.this).setView(view)
					.setTitle(R.string.user_profile_height_title)
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							int feet = datePickerFeet.getValue();
							int inch = datePickerInch.getValue();

							// Feet and inches are combined into total inches, then divided by
							// CM2INCH to get centimetres.
							float height = (float) ((feet * 12 + inch) / CommonAttributes.CM2INCH);
							BigDecimal b = new BigDecimal(height);
							// setScale(1) rounds to one decimal and intValue then drops the
							// fraction. A result of 177.84 becomes 177.8 and is stored as 177.
							int heightInt = b.setScale(1,
									BigDecimal.ROUND_HALF_UP).intValue();

							setUserInfoChanged(true);

							IBraceletplusSQLiteHelper.addRunningData(
									iBraceletplusHelper, "Height",
									String.valueOf(heightInt).replace(
											",", "."));

							// Feet use %d; inches are passed as an int to %s, which prints the
							// same digits.
							tvHeight.setText(String.format(
									"%1$d %2$s %3$s %4$s", feet,
									unitFeet, inch, unitInch));
							etHeight.setText(String.format(
									"%1$d %2$s %3$s %4$s", feet,
									unitFeet, inch, unitInch));

						}
					}).setNegativeButton(R.string.action_cancel, null)
					.show();
					break;
				}
			}
		});

		

		// Weight picker for llWeight. initWeightNew, which runs after this in onCreate, sets a new
		// click listener on the same view, and that one replaces this picker.
		llWeight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String unit = null;
				String[] strDatas = null;
				WheelView wvWeight = null;

				switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						iBraceletplusHelper, "DistanceUnit", "0"))) {
				case 0:
					unit = getResources().getString(R.string.weight_unit_kg);

					// The local named height holds the stored weight in kilograms, 60 if absent.
					float height = Float.valueOf(IBraceletplusSQLiteHelper
							.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Weight",
									"60"));

					int size = (maxWeightMetric - baseWeightMetric)
							/ goalWeightDeltaMetric + 1;

					strDatas = new String[size];

					for (int i = 0; i < strDatas.length; i++) {
						strDatas[i] = new DecimalFormat("##0")
								.format(i
										* goalWeightDeltaMetric
										+ baseWeightMetric);
					}

					LayoutInflater inflater = (LayoutInflater) arg0
							.getContext().getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);

					View view = inflater.inflate(R.layout.wheel_view, null);

					wvWeight = (WheelView) view.findViewById(R.id.wheel_view_wv);

					wvWeight.setItems(Arrays.asList(strDatas));
					
					
					
					// 60 kg preselects index (60 - 1) / 1 = 59, the "60" label.
					wvWeight.setSeletion((int) ((height - baseWeightMetric) / goalWeightDeltaMetric));


					wvWeight.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

						@Override
						public void onSelected(int selectedIndex,
								String item) {

						}
					});
					final WheelView wheel = wvWeight;
					new AlertDialog.Builder(PersonInfoActivity.this)
							.setView(view)
							.setTitle(R.string.setting_user_info_weight_tip1)
							.setPositiveButton(R.string.action_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Index back to kilograms: index 59 gives 60.
											float weight = wheel
													.getSeletedIndex()
													* goalWeightDeltaMetric
													+ baseWeightMetric;
											String unit = getResources()
													.getString(
															R.string.weight_unit_kg);
											DecimalFormat df = new DecimalFormat(
													"##0");

											String output = df.format(weight);
											tvWeight.setText(String.format(
													"%1$s %2$s", output, unit));
											df.applyPattern("##0");
											// Stored as a whole number of kilograms, with any
											// comma turned into a dot.
											IBraceletplusSQLiteHelper
													.addRunningData(
															BleFragmentActivity.iBraceletplusHelper,
															"Weight",
															df.format(weight)
																	.replace(
																			",",
																			"."));
										}
									}).setNegativeButton(R.string.action_cancel, null)
							.show();
					break;
				case 1:
					unit = getResources().getString(R.string.weight_unit_lb);

					height = Float.valueOf(IBraceletplusSQLiteHelper
							.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Weight", "60"));

					// (440 - 2) / 1 + 1 = 439 pound entries starting at 2.
					size = (int) (((float) maxWeightImperial - baseWeightImperial)
							/ goalWeightDeltaImperial + 1);

					strDatas = new String[size];

					for (int i = 0; i < strDatas.length; i++) {
						strDatas[i] = new DecimalFormat("##0")
								.format(i
										* goalWeightDeltaImperial
										+ baseWeightImperial);
					}

					inflater = (LayoutInflater) arg0.getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					view = inflater.inflate(R.layout.wheel_view, null);

					wvWeight = (WheelView) view.findViewById(R.id.wheel_view_wv);

					wvWeight.setItems(Arrays.asList(strDatas));

					// Stored kilograms times KG2LB, minus the 2 lb base, rounded by "##0" into the
					// wheel index.
					wvWeight.setSeletion(Integer
							.parseInt((new DecimalFormat("##0"))
									.format((height * CommonAttributes.KG2LB - baseWeightImperial)
											/ goalWeightDeltaImperial)));

					wvWeight.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

						@Override
						public void onSelected(int selectedIndex,
								String item) {

						}
					});

					final WheelView wvWeightFinal = wvWeight;
					new AlertDialog.Builder(PersonInfoActivity.this)
							.setView(view)
							.setTitle(R.string.setting_user_info_weight_tip1)
							.setPositiveButton(R.string.action_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Index back to pounds: index 0 gives 0 * 1 + 2 = 2
											// lb.
											float weight = wvWeightFinal
													.getSeletedIndex()
													* goalWeightDeltaImperial
													+ baseWeightImperial;
											String unit = getResources()
													.getString(
															R.string.weight_unit_lb);
											DecimalFormat df = new DecimalFormat(
													"##0");

											String output = df.format(weight);

											tvWeight.setText(String.format(
													"%1$s %2$s", output, unit));
											df.applyPattern("##0");
											// The local named stride holds the weight in
											// kilograms, found by dividing the pounds by KG2LB. It
											// is stored rounded to a whole number.
											float stride = weight
													/ CommonAttributes.KG2LB;
											IBraceletplusSQLiteHelper
													.addRunningData(
															BleFragmentActivity.iBraceletplusHelper,
															"Weight",
															df.format(stride)
																	.replace(
																			",",
																			"."));
										}
									}).setNegativeButton(R.string.action_cancel, null)
							.show();
					break;
				}
			}
		});
	}

	/**
	 * Holds the most recently started profile upload; each upload creates a new Thread.
	 */
	protected Thread updateUserInfoThread;

	/**
	 * Carries out one profile upload off the UI thread. The logout flag travels with the result,
	 * so the handler knows whether to log out once the reply arrives.
	 */
	class updateUserInfoRunnable implements Runnable {
		boolean logout;

		public updateUserInfoRunnable(boolean logout) {
			this.logout = logout;
		}

		@Override
		public void run() {
			// Blocking network call; it runs on the worker thread that was started with this
			// runnable.
			String result = updateUserInfo();

			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("result", result);
			bundle.putBoolean("logout", logout);
			msg.setData(bundle);

			// The handler was created on the UI thread when the activity was built, so
			// handleMessage runs there and may touch views.
			updateUserInfoHandler.sendMessage(msg);
		}
	}

	/**
	 * Parses the upload reply. An "error_code" other than 200 is passed to process_authflag. The
	 * finally block starts logout when requested, even if the reply was empty or not valid JSON,
	 * so a failed upload never blocks logging out.
	 */
	Handler updateUserInfoHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String result = bundle.getString("result");

			boolean logout = bundle.getBoolean("logout");

			Log.i(TAG, "result:" + result);

			try {
				JSONObject resultObj;

				resultObj = new JSONObject(result);

				// "error_code" is read as a JSON string. Any other type throws ClassCastException,
				// which the generic catch below handles.
				int retCode = Integer.valueOf((String) resultObj
						.get("error_code"));

				Log.w(TAG, "ble login result : " + retCode);

				if (retCode != 200) {
					process_authflag(resultObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (logout) {
					startLogouThread();
				}
			}
		}
	};

	/**
	 * Builds the "user_update" request and returns the raw response body. An envelope of command,
	 * millisecond sequence id, API version and source wraps a body with the stored passport, user
	 * id, nickname, gender, height, weight, stride and birthday. Each read has a default, such as
	 * 172 for height or "1980-01-01" for birthday. Any exception is printed and an empty string is
	 * returned, which the handler's JSON parse then rejects.
	 */
	private String updateUserInfo() {
		HttpPost post;

		post = new HttpPost("http://api.member-service.example:8081/ronaldo-member");

		JSONObject holder = new JSONObject();
		try {
			holder.put("action_cmd", "user_update");
			// The sequence id is the current time in milliseconds, sent as a string.
			holder.put("seq_id", String.valueOf(System.currentTimeMillis()));
			holder.put("version", SysUtils.getApiVersion());
			holder.put("source", "origin");
			JSONObject contentPacket = new JSONObject();
			contentPacket.put("tid", IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper, "passport", ""));

			String uid = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "userid", "");

			contentPacket.put("uid", uid);
			contentPacket.put("vid", SysUtils.getVID());

			
			// The nickname is URL-encoded as UTF-8, so its part of the body is plain ASCII
			// whatever charset StringEntity applies.
			contentPacket
					.put("name",
							URLEncoder
									.encode(IBraceletplusSQLiteHelper
											.getRunningData(iBraceletplusHelper,
													"nickname", ""), "utf-8"));
			// Gender is sent as a JSON number; a non-numeric stored value throws and the method
			// returns an empty string.
			contentPacket
					.put("gender",
							Integer.valueOf(IBraceletplusSQLiteHelper
									.getRunningData(iBraceletplusHelper,
											"Gender", "1")));
			contentPacket
					.put("height", IBraceletplusSQLiteHelper.getRunningData(
							iBraceletplusHelper, "Height", "172"));
			contentPacket
					.put("weight", IBraceletplusSQLiteHelper.getRunningData(
							iBraceletplusHelper, "Weight", "60"));
			contentPacket.put("stride", IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper, "StepStride", "45"));
			contentPacket.put("birth", IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper, "Birthday",
							"1980-01-01"));

			BleDeviceItem bleDeviceInfo = IBraceletplusSQLiteHelper
					.getBleDeviceInfo(iBraceletplusHelper);

			String mac = "";

			// When a band is bound, its address with colons removed names both the lookup key and
			// the body field "LT_" plus that address. The value is the last time band data was
			// read for this user and device.
			if (bleDeviceInfo.getBleDeviceAddress() != null) {
				mac = bleDeviceInfo.getBleDeviceAddress();

				mac = mac.replaceAll(":", "");

				long lastReadBandTimestamp = Long
						.valueOf(IBraceletplusSQLiteHelper.getRunningData(
								iBraceletplusHelper,
								String.format(
										"User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time",
										uid, mac), String.valueOf(0)));
				// The stored time is in milliseconds and the server field is in seconds, with
				// integer division: 1500999 ms becomes 1500 s. A missing key defaults to 0.
				lastReadBandTimestamp /= 1000;
				contentPacket.put("LT_" + mac, lastReadBandTimestamp);
			}

			holder.put("body", contentPacket);

			Log.i(TAG, "updateUserInfo request");

			StringEntity entity;

			entity = new StringEntity(holder.toString());

			post.setEntity(entity);
			HttpClient client = new DefaultHttpClient();

			HttpResponse response = client.execute(post);
			HttpEntity resEntity = response.getEntity();

			// EntityUtils reads the whole response body into a string, which is handed to the
			// handler unchanged.
			String resultStr = EntityUtils.toString(resEntity);
			return resultStr;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Wires up every row of the screen: back, nickname, login/logout, push settings to the band,
	 * password change, gender, birthday and unit. It then fills the views through resetUI and
	 * finally registers the logout receiver that onDestroy unregisters.
	 */
	private void init() {

        initProjectCodeTypeSleepPreferenceMap();

		// The menu row only closes the screen. onDestroy then uploads if needed.
		LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);
		llMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		String strPassport = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "passport", "");

		tvLogin = (TextView) findViewById(R.id.tvLogin);
		
		etNickName = (EditText) findViewById(R.id.etNickName);
		// Each text change saves the whole nickname and marks the profile changed. setText calls
		// from resetUI also fire this watcher, so redrawing the screen marks the profile as
		// changed as well.
		etNickName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				setUserInfoChanged(true);
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
						"nickname", s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		llLogin = (LinearLayout) findViewById(R.id.llLogin);
		// Signed in: if there are pending edits, upload first with logout = true and let the
		// handler log out after the reply; otherwise log out at once. Not signed in: go to the
		// login flow.
		llLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
						"passport", "").length() > 0) {

					if (infoChanged) {
						updateUserInfoThread = new Thread(
								new updateUserInfoRunnable(true));
						updateUserInfoThread.start();
					} else {
						startLogouThread();
					}
				} else {
					backToLogin();
				}
			}
		});

		llDownloadPersonalInfo = (LinearLayout) findViewById(R.id.llDownloadPersonalInfo);
		// Sends the stored settings to the band. It asks BluetoothLeService to run "setparams" and
		// then opens SetPersonalInfoActivity. It stops with an info dialog when no band address is
		// stored or the stored BLE state is 0 or 1.
		llDownloadPersonalInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				BleDeviceItem bleDeviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);

				// The state is read through MainActivity.iBraceletplusHelper. A missing key
				// defaults to 0, which counts as not ready.
				int iState = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));
				
				// BLE states 0 and 1 mean the band is not ready for commands
				if( bleDeviceInfo.getBleDeviceAddress() == null || iState  == 0 || iState == 1) {
					new AlertDialog.Builder(PersonInfoActivity.this)
                    .setTitle(R.string.app_info)
                    .setMessage(getResources().getString(R.string.app_device_error_not_available))
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    	
                    	public void onClick(DialogInterface dialog, int which) {
                    	
                    }
                    })
                    .show();
					
					return;
				}
				
				// The command travels to the service as the "cmd" string in the intent extras.
				Intent intent_setparams = new Intent(PersonInfoActivity.this, BluetoothLeService.class);
    			Bundle bundle = new Bundle();
    			bundle.putString("cmd", "setparams");
    			
    			intent_setparams.putExtras(bundle);
    			intent_setparams.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			PersonInfoActivity.this.startService(intent_setparams);
    			
    			Intent intentSetPersonalInfo = new Intent();
    			intentSetPersonalInfo.setClass(PersonInfoActivity.this,
    					SetPersonalInfoActivity.class);
    			PersonInfoActivity.this.startActivity(intentSetPersonalInfo);
			}
		});

		llBindedDevices = (LinearLayout) findViewById(R.id.llBindedDevices);
		llBindedDevices.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {


			}
		});

		llChangePwd = (LinearLayout) findViewById(R.id.llChangePwd);
		// Opens the change-password dialog. It refuses with a toast when no passport is stored,
		// because the request needs the passport as its token.
		llChangePwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
						"passport", "").length() == 0) {
					Toast.makeText(PersonInfoActivity.this,
							R.string.app_change_password_error_need_login,
							Toast.LENGTH_SHORT).show();
					return;
				}
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View changePasswordView = inflater.inflate(
						R.layout.popup_window_change_pwd, null);
				final EditText etOldPwd = (EditText) changePasswordView
						.findViewById(R.id.etOldPwd);
				final EditText etNewPwd = (EditText) changePasswordView
						.findViewById(R.id.etNewPwd);
				
				final EditText etNewPwd2 = (EditText) changePasswordView
						.findViewById(R.id.etNewPwd2);

				new AlertDialog.Builder(PersonInfoActivity.this)
						.setView(changePasswordView)
						.setTitle(R.string.setting_change_pwd)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										
										// Copied into fields because changePwdRunnable reads them
										// from its own thread.
										oldPwd = etOldPwd.getText()
												.toString();
										newPwd = etNewPwd.getText()
												.toString();
										newPwd2 = etNewPwd2.getText()
												.toString();
									
										// New password must be non-blank and 6 to 16 characters
										// long. "abc12" with 5 characters is rejected, and so is a
										// string of spaces. The old password is not checked here.
										if (newPwd == null || newPwd.trim().equals("") || newPwd.length() < 6 || newPwd.length() > 16) {
											Toast.makeText(PersonInfoActivity.this, String.format(getResources().getString(R.string.app_login_password_len_invalid), 6, 16), Toast.LENGTH_SHORT).show();
				                            return;
				                        }
										
										if( !newPwd.equals(newPwd2)){
											Toast.makeText(PersonInfoActivity.this,
													R.string.app_change_password_error_new_pwd_unmatch,
													Toast.LENGTH_SHORT).show();
											return;
										}

										// A fresh thread is started for each confirmed dialog. Its
										// result reaches changePwdHandler.
										changePwdThread = new Thread(
												changePwdRunnable);
										changePwdThread.start();
									}
								}).setNegativeButton(R.string.action_cancel, null)
						.show();
			}
		});

		ivMale = (ImageView) findViewById(R.id.ivMale);
		ivFemale = (ImageView) findViewById(R.id.ivFemale);
		// Male stores Gender "1" and turns off the female reminder flag.
		ivMale.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				ivMale.setImageResource(R.drawable.male_selected);
				ivFemale.setImageResource(R.drawable.female_unselected);

				setUserInfoChanged(true);

				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
						"Gender", "1");
				
				IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper,
						"Enable_female_remider", String.valueOf(false));
			}
		});
		// Female stores Gender "0". If the female reminder is not already on and the bound band's
		// firmware qualifies, it offers to open FemaleReminderActivity.
		ivFemale.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				ivMale.setImageResource(R.drawable.male_unselected);
				ivFemale.setImageResource(R.drawable.female_selected);

				setUserInfoChanged(true);

				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
						"Gender", String.valueOf(0));
				
				boolean bNogentBandReminder = Boolean
						.valueOf(IBraceletplusSQLiteHelper.getRunningData(
								BleFragmentActivity.iBraceletplusHelper, "Enable_female_remider",
								"false"));

				// no prompt while the female reminder is already enabled
				if (bNogentBandReminder)
					return;

				// The stored firmware string is decoded by SysUtils.hexStr2Str. Only a decoded
				// string of exactly 12 characters is checked, using its characters at positions 4
				// to 7.
				String version = SysUtils.hexStr2Str(getdeviceVersion());
				boolean bSupportNogent = false;
				if ((version.length() == 12
						&& MatchUtil.supportFemale(version.substring(4,
								8)))) {

					bSupportNogent = true;
				}

				if (bSupportNogent) {
					AlertDialog dlg = new AlertDialog.Builder(
							PersonInfoActivity.this)
					.setTitle(R.string.app_info)
					.setMessage(
							getResources().getString(
									R.string.female_reminder_person_tip))
							.setNegativeButton(R.string.action_cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
									}
									})

									.setPositiveButton(R.string.action_ok,
											new android.content.DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											startActivity(new Intent(
													PersonInfoActivity.this,
													FemaleReminderActivity.class));
										}
									}).create();
									dlg.show();
				}
			}
		});

		// Any stored gender other than 1 shows the female icon as selected.
		int iGender = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Gender", "1"));

		if (iGender == 1) {
			ivMale.setImageResource(R.drawable.male_selected);
			ivFemale.setImageResource(R.drawable.female_unselected);
		} else {
			ivMale.setImageResource(R.drawable.male_unselected);
			ivFemale.setImageResource(R.drawable.female_selected);
		}

		llBirthday = (LinearLayout) findViewById(R.id.llBirthday);

		tvBirthday = (TextView) findViewById(R.id.tvBirthday);

		// The stored birthday must be three dash-separated numbers; otherwise parsing throws here
		// and the rest of init does not run. "1980-01-01" is shown as "1980-01-01" after
		// zero-padding.
		String birthDay = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Birthday", "1980-01-01");
		String[] arrBirth = birthDay.split("-");
		final int birthdayYear = Integer.valueOf(arrBirth[0]);
		final int birthdayMonth = Integer.valueOf(arrBirth[1]);
		final int birthdayDay = Integer.valueOf(arrBirth[2]);

		tvBirthday.setText(String.format("%1$04d-%2$02d-%3$02d", birthdayYear,
				birthdayMonth, birthdayDay));

		// Birthday dialog. It re-reads the stored value on every open, so it starts from the last
		// saved date rather than the values captured when init ran.
		llBirthday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LayoutInflater inflater = (LayoutInflater) v.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				String[] birth = IBraceletplusSQLiteHelper.getRunningData(
						iBraceletplusHelper, "Birthday", "1980-01-01").split("-");
				int year = Integer.valueOf(birth[0]);
				int month = Integer.valueOf(birth[1]);
				int day = Integer.valueOf(birth[2]);

				View view = inflater
						.inflate(R.layout.wheel_birthday_view, null);

				final NumberPicker datePickerYear = (NumberPicker) view
						.findViewById(R.id.wheel_view_wv_year);
				// The upper year bound is the current year, taken from formatting today's date and
				// keeping the part before the first dash.
				datePickerYear.setMaxValue(Integer.valueOf(new SimpleDateFormat(
						"yyyy-MM-dd").format(new Date(System
								.currentTimeMillis())).split("-")[0]));
				datePickerYear.setMinValue(1900);
				datePickerYear.setValue(year);
				datePickerYear.setFocusable(true);
				datePickerYear.setFocusableInTouchMode(true);
				// Blocking descendant focus keeps the picker's inner text field from taking focus,
				// so values are changed by scrolling.
				datePickerYear
						.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

				final NumberPicker datePickerMonth = (NumberPicker) view
						.findViewById(R.id.wheel_view_wv_month);
				datePickerMonth.setMaxValue(12);
				datePickerMonth.setMinValue(1);
				datePickerMonth.setValue(month);
				datePickerMonth.setFocusable(true);
				datePickerMonth.setFocusableInTouchMode(true);
				datePickerMonth
						.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

				final NumberPicker datePickerDay = (NumberPicker) view
						.findViewById(R.id.wheel_view_wv_day);
				datePickerDay.setMaxValue(31);
				datePickerDay.setMinValue(1);
				// The day is set before checkMonthDayCount so an out-of-range stored day is pulled
				// down. A stored 31 with month 4 becomes 30.
				datePickerDay.setValue(day);
				checkMonthDayCount(year, month, datePickerDay);
				datePickerDay.setFocusable(true);
				datePickerDay.setFocusableInTouchMode(true);
				datePickerDay
						.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

				// A year change matters only for February: moving from a leap year to a common
				// year drops a selected 29 to 28.
				datePickerYear
						.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

							@Override
							public void onValueChange(NumberPicker picker,
									int oldVal, int newVal) {
								checkMonthDayCount(datePickerYear.getValue(),
										datePickerMonth.getValue(),
										datePickerDay);
							}
						});

				datePickerMonth
						.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

							@Override
							public void onValueChange(NumberPicker picker,
									int oldVal, int newVal) {
								checkMonthDayCount(datePickerYear.getValue(),
										datePickerMonth.getValue(),
										datePickerDay);
							}
						});

				new AlertDialog.Builder(PersonInfoActivity.this)
						.setView(view)
						.setTitle(R.string.user_profile_birthday_title)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										int year = datePickerYear.getValue();
										int month = datePickerMonth.getValue();
										int day = datePickerDay.getValue();

										// Zero-padded to yyyy-MM-dd, so 1990, 3, 7 is saved as
										// "1990-03-07", the same shape init and resetUI split on.
										String birth = String.format(
												"%1$04d-%2$02d-%3$02d", year,
												month, day);
										tvBirthday.setText(birth);

										setUserInfoChanged(true);

										IBraceletplusSQLiteHelper
												.addRunningData(
														iBraceletplusHelper,
														"Birthday", String
																.valueOf(birth));
									}
								}).setNegativeButton(R.string.action_cancel, null)
						.show();
			}
		});

		// Draws height, weight and stride in the current unit.
		bInit = true;
		initHeight();
		initWeight();
		initStride();
		bInit = false;

		llUnit = (LinearLayout) findViewById(R.id.llUnit);

		tvUnit = (TextView) findViewById(R.id.tvUnit);
		// Unit values other than 0 and 1 leave the label text unchanged.
		switch (Integer.valueOf((IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit", "0")))) {
		case 0:
			tvUnit.setText(getResources().getString(
					R.string.setting_user_info_unit_metric));
			break;
		case 1:
			tvUnit.setText(getResources().getString(
					R.string.setting_user_info_unit_us));
			break;
		}

		// Unit dialog. Wheel index 0 is metric and 1 is US, and the index itself is stored as
		// "DistanceUnit". After saving, height and stride are redrawn, a refresh broadcast is
		// sent, and tvWeight_New is redrawn through initWeightNew; initWeight is not rerun here.
		llUnit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String[] type = { getResources().getString(R.string.setting_user_info_unit_metric),
						getResources().getString(R.string.setting_user_info_unit_us) };

				View view = LayoutInflater.from(PersonInfoActivity.this).inflate(
						R.layout.wheel_view, null);

				final WheelView wvDistanceUnit = (WheelView) view
						.findViewById(R.id.wheel_view_wv);

				wvDistanceUnit.setItems(Arrays.asList(type));
				// The stored unit value is used directly as the wheel index.
				wvDistanceUnit.setSeletion(Integer.valueOf(IBraceletplusSQLiteHelper
						.getRunningData(iBraceletplusHelper,
								"DistanceUnit", "0")));

				wvDistanceUnit.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

					@Override
					public void onSelected(int selectedIndex, String item) {
					}
				});

				new AlertDialog.Builder(PersonInfoActivity.this)
						.setView(view)
						.setTitle(R.string.user_profile_unit_type_title)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										int index = wvDistanceUnit
												.getSeletedIndex();

										switch (index) {
										case 0:
											tvUnit.setText(getResources()
													.getString(
															R.string.setting_user_info_unit_metric));
											break;
										case 1:
											tvUnit.setText(getResources()
													.getString(
															R.string.setting_user_info_unit_us));
											break;
										}

										setUserInfoChanged(true);

										IBraceletplusSQLiteHelper
												.addRunningData(
														iBraceletplusHelper,
														"DistanceUnit",
														String.valueOf(index));
										bInit = true;
										initHeight();
										initStride();
										bInit = false;

										// Sent so that receivers registered for this action
										// elsewhere can react to the unit change.
										Intent intentRefresh = new Intent(
												"smartwristband.ACTION_NOTIFY_REFRESH_WEATHER");
										PersonInfoActivity.this
												.sendBroadcast(intentRefresh);


										
										initWeightNew();
									}
								}).setNegativeButton(R.string.action_cancel, null)
						.show();
			}
		});

		// Fills nickname, login label, gender, birthday, measurements and unit from the store.
		resetUI();

		// Registered last; onDestroy unregisters it, so the two must stay paired.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("smartwristband.ACTION_APP_LOGOUT");
		registerReceiver(receiver, myIntentFilter);
	}

	protected Thread logoutThread;

	/**
	 * On the logout broadcast it clears the dirty flag before redrawing, so onDestroy does not
	 * upload for a session that has ended.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			String action = arg1.getAction();

			if (action.equals("smartwristband.ACTION_APP_LOGOUT")) {
				setUserInfoChanged(false);

				resetUI();
			}
		}
	};

	/**
	 * Draws the stored height. Unit 0 shows the stored centimetre string as-is in etHeight. Unit 1
	 * shows feet and inches in tvHeight, and hides the other view in each case.
	 */
	private void initHeight() {
		tvHeight = (TextView) findViewById(R.id.tvHeight);
		etHeight = (TextView) findViewById(R.id.etHeight);
		String strHeight = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Height", "172");
		int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		String unit = null;
		String unitFeet = getResources().getString(R.string.height_unit_feet);
		String unitInch = getResources().getString(R.string.height_unit_inch);
		switch (distanceUnit) {
		case 0:
			
			etHeight.setVisibility(View.VISIBLE);
			tvHeight.setVisibility(View.GONE);
			
			unit = getResources().getString(R.string.height_unit_cm);

			etHeight.setText(String.format("%1$s %2$s", strHeight, unit));
			
			tvHeight.setText(String.format("%1$s %2$s", strHeight, unit));

			break;
		case 1:
			
			etHeight.setVisibility(View.GONE);
			tvHeight.setVisibility(View.VISIBLE);
			// A stored value that does not parse is shown as 0 ft 0 in.
			float height = 0;
			
			try {
				height = Float.valueOf(strHeight);
			} catch (Exception e) {
				e.printStackTrace();
			}

			float heightInch = (float) (height * CommonAttributes.CM2INCH);

			// Feet are the whole twelves of the inch total, and only the remainder is rounded
			// half-up. 69.8 inches gives feet 5 and remainder 9.8, shown as 10.
			int feet = (int) (heightInch / 12);

			BigDecimal b = new BigDecimal(heightInch % 12);
			int inch = b.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

			etHeight.setText(String.format("%1$d %2$s %3$s %4$s", feet,
					unitFeet, inch, unitInch));
			
			tvHeight.setText(String.format("%1$d %2$s %3$s %4$s", feet,
					unitFeet, inch, unitInch));
			break;
		}
	}

	/**
	 * Takes the number before the first space of etHeight, so "172 cm" gives "172". For unit 0 it
	 * stores that number and marks the profile changed; for other units it stores nothing. The
	 * returned string puts the number back with the unit label, or an empty label.
	 */
	private String updateHeight() {
		String unit = null;
		String[] arrHeight = etHeight.getText().toString().split(" ");
		int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		switch (distanceUnit) {
		case 0:
			unit = getResources().getString(R.string.height_unit_cm);

			setUserInfoChanged(true);

			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"Height", arrHeight[0]);
			break;
		default:
			unit = "";

			break;
		}
		return String.format("%1$s %2$s", arrHeight[0], unit);
	}

	/**
	 * Draws the stored kilogram weight. Unit 0 shows the string as stored. Unit 1 multiplies by
	 * KG2LB and cuts to an integer after a one-decimal round, so 132.28 becomes 132.3 and then
	 * 132.
	 */
	private void initWeight() {
		tvWeight = (TextView) findViewById(R.id.tvWeight);
		String strWeight = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Weight", "60");
		int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		String unit = null;
		switch (distanceUnit) {
		case 0:
			unit = getResources().getString(R.string.weight_unit_kg);

			tvWeight.setText(String.format("%1$s %2$s", strWeight, unit));
			break;
		case 1:
			unit = getResources().getString(R.string.weight_unit_lb);
			float fWeight = 0;
			try {
				fWeight = Float.valueOf(strWeight);

				fWeight = (float) (fWeight * CommonAttributes.KG2LB);
			} catch (Exception e) {
				e.printStackTrace();
			}
			BigDecimal b = new BigDecimal(fWeight);
			int weightInt = b.setScale(1, BigDecimal.ROUND_HALF_UP).intValue();
			tvWeight.setText(String.format("%1$s %2$s", weightInt, unit));
			break;
		}
	}

	/**
	 * Reads the number before the first space of tvWeight. Unit 0 stores it directly. Unit 1
	 * divides pounds by KG2LB and stores whole kilograms with the fraction dropped after a
	 * one-decimal round. A value that does not parse becomes 0.
	 */
	private String updateWeight() {
		String unit = null;
		String[] arrWeight = tvWeight.getText().toString().split(" ");
		int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		switch (distanceUnit) {
		case 0:
			unit = getResources().getString(R.string.weight_unit_kg);

			setUserInfoChanged(true);

			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"Weight", arrWeight[0]);
			break;
		case 1:
			unit = getResources().getString(R.string.weight_unit_lb);
			float fWeight = 0;
			try {
				fWeight = Float.valueOf(arrWeight[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}

			fWeight = (float) (fWeight / CommonAttributes.KG2LB);
			BigDecimal b = new BigDecimal(fWeight);
			int weightInt = b.setScale(1, BigDecimal.ROUND_HALF_UP).intValue();

			setUserInfoChanged(true);

			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"Weight", String.valueOf(weightInt));
			break;
		default:
			unit = "";
			break;
		}
		return String.format("%1$s %2$s", arrWeight[0], unit);
	}

	/**
	 * Draws the stored centimetre stride. Unit 0 shows it as stored. Unit 1 converts it to inches
	 * with CM2INCH and shows the integer part after rounding to one decimal.
	 */
	private void initStride() {
		tvStepStride = (TextView) findViewById(R.id.tvStepStride);
		String strStride = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "StepStride", "45");
		int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		String unit = null;
		switch (distanceUnit) {
		case 0:
			unit = getResources().getString(R.string.stride_unit_cm);

			tvStepStride.setText(String.format("%1$s %2$s", strStride, unit));
			break;
		case 1:
			unit = getResources().getString(R.string.stride_unit_inch);
			float fStride = 0;
			try {
				fStride = Float.valueOf(strStride);
				fStride = (float) (fStride * CommonAttributes.CM2INCH);
			} catch (Exception e) {
				e.printStackTrace();
			}
			BigDecimal b = new BigDecimal(fStride);
			int strideInt = b.setScale(1, BigDecimal.ROUND_HALF_UP).intValue();
			tvStepStride.setText(String.format("%1$s %2$s", strideInt, unit));
			break;
		}
	}

	/**
	 * Reads the number before the first space of tvStepStride. Unit 0 stores it as-is. Unit 1
	 * turns inches back to centimetres and stores the integer part. Both branches mark the profile
	 * changed.
	 */
	private String updateStride() {
		String unit = null;
		String[] arrStride = tvStepStride.getText().toString().split(" ");
		int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		switch (distanceUnit) {
		case 0:
			unit = getResources().getString(R.string.stride_unit_cm);

			setUserInfoChanged(true);

			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"StepStride", arrStride[0]);
			break;
		case 1:
			unit = getResources().getString(R.string.stride_unit_inch);
			float fStride = 0;
			try {
				fStride = Float.valueOf(arrStride[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			fStride = (float) (fStride / CommonAttributes.CM2INCH);
			BigDecimal b = new BigDecimal(fStride);
			int strideInt = b.setScale(1, BigDecimal.ROUND_HALF_UP).intValue();

			setUserInfoChanged(true);

			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"StepStride", String.valueOf(strideInt));
			break;
		default:
			unit = "";
			break;
		}
		return String.format("%1$s %2$s", arrStride[0], unit);
	}

	/**
	 * Keeps the in-memory dirty flag and its stored copy the same, saving "true" or "false" as
	 * text.
	 */
	private void setUserInfoChanged(boolean b) {
		infoChanged = b;
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
				"update_userinfo_state", String.valueOf(b));
	}

	private String username;

	/**
	 * Redraws every profile view from the store; init calls it and so does the logout broadcast.
	 * One try wraps the whole body, so any exception, such as a malformed birthday, stops the
	 * remaining views from being refreshed.
	 */
	protected void resetUI() {
		try {
			String strPassport = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "passport", "");

			username = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
					"username", "");
			String nickname = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "nickname", "");
			etNickName.setText(nickname);
			// With no passport the screen shows the demo user name and a login label; otherwise it
			// shows a logout label.
			if (strPassport.length() == 0) {
				username = getResources().getString(R.string.demo_user);
				tvLogin.setText(R.string.setting_user_info_login);
			} else {
				etNickName.setText(nickname);
				tvLogin.setText(R.string.setting_user_info_logout);
			}
			int iGender = Integer.valueOf(IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper, "Gender", "1"));

			if (iGender == 1) {
				ivMale.setImageResource(R.drawable.male_selected);
				ivFemale.setImageResource(R.drawable.female_unselected);
			} else {
				ivMale.setImageResource(R.drawable.male_unselected);
				ivFemale.setImageResource(R.drawable.female_selected);
			}

			String birthDay = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "Birthday", "1980-01-01");
			String[] arrBirth = birthDay.split("-");
			int year = Integer.valueOf(arrBirth[0]);
			int month = Integer.valueOf(arrBirth[1]);
			int day = Integer.valueOf(arrBirth[2]);

			tvBirthday.setText(String.format("%1$04d-%2$02d-%3$02d", year,
					month, day));

			// Same redraw as at the end of init; the unit label below is then set from the stored
			// unit.
			bInit = true;
			initHeight();
			initWeight();
			initStride();
			bInit = false;
			switch (Integer.valueOf((IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "DistanceUnit", "0")))) {
			case 0:
				tvUnit.setText(R.string.setting_user_info_unit_metric);
				break;
			case 1:
				tvUnit.setText(R.string.setting_user_info_unit_us);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a toast for the password-change reply: 200 shows the success text, and every other
	 * code shows the same error text. An empty or non-JSON reply throws during parsing, so no
	 * toast appears.
	 */
	Handler changePwdHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String result = bundle.getString("result");

			Log.i(TAG, "result:" + result);
			try {
				JSONObject resultObj = new JSONObject(result);

				int retCode = Integer.valueOf((String) resultObj
						.get("error_code"));

				Log.w(TAG, "ble change password result : " + retCode);

				if (retCode == 200) {
					Toast.makeText(PersonInfoActivity.this,
							R.string.app_change_password_success,
							Toast.LENGTH_SHORT).show();
				} else if (retCode == 41004) {
					Toast.makeText(PersonInfoActivity.this,
							R.string.app_change_password_error_499,
							Toast.LENGTH_SHORT).show();
				} else if (retCode == 42001
						|| retCode == 42002
						|| retCode == 42003
						|| retCode == 42004) {
					Toast.makeText(PersonInfoActivity.this, R.string.app_change_password_error_499, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(PersonInfoActivity.this, R.string.app_change_password_error_499, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Runs changePwd with the passwords the dialog copied into fields, then posts the raw reply to
	 * changePwdHandler on the UI thread.
	 */
	Runnable changePwdRunnable = new Runnable() {

		@Override
		public void run() {
			String result = changePwd(oldPwd, newPwd);

			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("result", result);
			msg.setData(bundle);

			changePwdHandler.sendMessage(msg);
		}
	};

	/**
	 * Builds the "change_password" request with the stored passport as "tid". Both passwords are
	 * passed through SysUtils.calcPasswordMd5 before they are added to the body. It returns the
	 * raw response body, or an empty string after any exception.
	 */
	private String changePwd(String oldPwd, String newPwd) {
		HttpPost post;

		post = new HttpPost("http://api.member-service.example:8081/ronaldo-member");

		JSONObject holder = new JSONObject();
		try {
			holder.put("action_cmd", "change_password");
			holder.put("seq_id", String.valueOf(System.currentTimeMillis()));
			holder.put("version", SysUtils.getApiVersion());
			holder.put("source", "origin");

			String tid = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "passport", "");

			JSONObject contentPacket = new JSONObject();
			contentPacket.put("tid", tid);
			contentPacket.put("vid", SysUtils.getVID());
			contentPacket.put("old_password",
					SysUtils.calcPasswordMd5(oldPwd));
			contentPacket.put("new_password",
					SysUtils.calcPasswordMd5(newPwd));

			holder.put("body", contentPacket);

			Log.w(TAG, "ble change password request");

			StringEntity entity;

			entity = new StringEntity(holder.toString());

			post.setEntity(entity);
			HttpClient client = new DefaultHttpClient();

			HttpResponse response = client.execute(post);
			HttpEntity resEntity = response.getEntity();

			String resultStr = EntityUtils.toString(resEntity);
			return resultStr;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Fills the device-name to sleep-preference table. One name maps to 0 and the others to 1.
	 */
	private void initProjectCodeTypeSleepPreferenceMap() {
        projectCodeTypeSleepPreferenceMap.put("power watch", 0);
        projectCodeTypeSleepPreferenceMap.put("power watch+", 1);
        projectCodeTypeSleepPreferenceMap.put("power watch2", 1);
        projectCodeTypeSleepPreferenceMap.put("PL-3330", 1);
        projectCodeTypeSleepPreferenceMap.put("Smart Watch", 1);
        projectCodeTypeSleepPreferenceMap.put("CA2105", 1);
        projectCodeTypeSleepPreferenceMap.put("AQ134", 1);
        projectCodeTypeSleepPreferenceMap.put("TOUCHGO2.5", 1);
        projectCodeTypeSleepPreferenceMap.put("BTD0176", 1);
        projectCodeTypeSleepPreferenceMap.put("Smart Fitness 400", 1);
    }

    /**
     * Normalises the key through SysUtils.getDeviceKeyName before the lookup; names not in the
     * table give 0.
     */
    protected int getProjectCodeTypeSleepPreference(String key) {
        String keyTemp = SysUtils.getDeviceKeyName(key);

        if (projectCodeTypeSleepPreferenceMap.containsKey(keyTemp))
            return projectCodeTypeSleepPreferenceMap.get(keyTemp);
        else
            return 0;
    }

    /**
     * Fits the day picker to the month. February has 29 days when SysUtils.checkLeapYear is true
     * and 28 otherwise; months 1, 3, 5, 7, 8, 10 and 12 have 31; all other month values get 30. A
     * day past the new limit is lowered first, so 31 with June becomes 30, and when the limit
     * grows the current day is kept.
     */
    protected void checkMonthDayCount(int year, int month, NumberPicker datePickerDay) {
        int count = 0;
        int currentday = datePickerDay.getValue();

        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                count = 31;
                break;
            case 4:
            case 6:
            case 9:
            case 11:
            default:
                count = 30;
                break;
            case 2:
                if (SysUtils.checkLeapYear(year)) {
                    count = 29;
                } else {
                    count = 28;
                }
                break;
        }
        if (currentday > count) {
            datePickerDay.setValue(count);
        }

        datePickerDay.setMaxValue(count);
    }

    /**
     * Reads the firmware record stored under "device_fw_" followed by the bound device's address
     * without colons. With no bound address the suffix is empty. A missing record gives
     * deviceVersion.
     */
    private String getdeviceVersion() {
        String deviceVersionText = "";
        BleDeviceItem bleDeviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
        String strMac = "";

        if (bleDeviceInfo.getBleDeviceAddress() != null) {
            strMac = bleDeviceInfo.getBleDeviceAddress();
            strMac = strMac.replaceAll(":", "");
        }

        String defedtVersion = deviceVersion;
        deviceVersionText = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, String.format("device_fw_%1$s", strMac), defedtVersion);
        return deviceVersionText;
    }
}
