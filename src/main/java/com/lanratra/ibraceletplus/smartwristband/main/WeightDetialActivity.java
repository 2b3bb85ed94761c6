/*
 * Shows the current user's weight history as a trend bar graph, with the selected reading, its BMI
 * and its difference from a comparison reading. Height and the display unit come from the
 * running-data store, and readings are loaded, inserted and deleted through
 * IBraceletplusSQLiteHelper with type 20 and the stored user id. Every add or delete calls
 * initWeightDetailData, which reloads the list, resets current_bar and redraws the graph. Tapping
 * a bar only refreshes the labels. The share button builds drawing caches before sharing, and
 * onDestroy may start BluetoothLeService with a "setpersonalinfo" command.
 */
package com.lanratra.ibraceletplus.smartwristband.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaeger.library.StatusBarUtil;
import com.lanratra.ibraceletplus.smartwristband.BaseActivity;
import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.Bar;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband.util.ScreenShot;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

import me.imid.view.WeightBmiView;
import me.imid.view.WeightDialog;
import me.imid.view.WeightTrendBarGraph;

public class WeightDetialActivity extends BaseActivity {

	/**
	 * Display unit read in onCreate: 0 means kilograms and 1 means pounds. Any other value leaves
	 * the unit labels unset and makes changeUnitValue return its input unchanged.
	 */
	private int unit;
	private WeightTrendBarGraph weighttrendbargraph;
	private ImageView iv_changen, iv_delete, iv_bmi_tip;;
	private TextView tv_cuuren_index, tv_compare_last_value,
			tv_cureent_weight, tv_bmi, tv_cureent_weight_unit,
			tv_compare_last_value_unit, tv_compare_last_value_dec;
	private WeightBmiView wb_bmiview;
	private LinearLayout llNavBar;
	private LinearLayout share_layout;
	private WeightDialog weightDialog;
	/**
	 * Value of the first record in the latest load, used to compute the difference against the
	 * second record.
	 */
	private float currenWeight;
	private float firstWeight = 0;
	/**
	 * Replaced on every reload; the delete button counts its entries.
	 */
	private ArrayList<Bar> weightlist = new ArrayList<Bar>();
	/**
	 * Bar the delete button acts on. It is set to the first loaded record on each reload and to
	 * the tapped bar on selection.
	 */
	private Bar current_bar;
	/**
	 * Height in centimetres, default 172; getBmi divides it by 100.
	 */
	private float height;
	private String uid;
	private String macid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_weight_detial);
		StatusBarUtil
				.setColor(this, this.getResources().getColor(R.color.weight_green));
		findViewById(R.id.llMenu).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						WeightDetialActivity.this.finish();
					}
				});
		// Float.valueOf and Integer.valueOf below throw if the stored text is not numeric, so a
		// bad stored value stops onCreate.
		String hegihtvale = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "Height", "172");
		height = Float.valueOf(hegihtvale);
		String distanceunit = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0");
		unit = Integer.valueOf(distanceunit);
		// Must run before the switch, because it binds the two unit TextViews that the switch
		// writes to.
		initWeightDetail();
		switch (unit) {
		case 0:
			tv_cureent_weight_unit.setText(getResources().getString(
					R.string.weight_unit_kg));
			tv_compare_last_value_unit.setText(getResources().getString(
					R.string.weight_unit_kg));
			break;
		case 1:
			tv_cureent_weight_unit.setText(getResources().getString(
					R.string.weight_unit_lb));
			tv_compare_last_value_unit.setText(getResources().getString(
					R.string.weight_unit_lb));
			break;

		default:
			break;
		}
	}

	private void initWeightDetail() {
		llNavBar = (LinearLayout) findViewById(R.id.llNavBar);
		share_layout = (LinearLayout) findViewById(R.id.share_layout);
		tv_cureent_weight = (TextView) findViewById(R.id.tv_cureent_weight);
		tv_cureent_weight_unit = (TextView) findViewById(R.id.tv_cureent_weight_unit);
		weighttrendbargraph = (WeightTrendBarGraph) this
				.findViewById(R.id.weighttrendbargraph);
		iv_delete = (ImageView) this.findViewById(R.id.iv_delete);// 删除当前结果
		tv_cuuren_index = (TextView) findViewById(R.id.tv_cuuren_index);// 当前查看的数据的时间
		tv_compare_last_value = (TextView) findViewById(R.id.tv_compare_last_value);// 当前体重与最近一次的差
		iv_changen = (ImageView) findViewById(R.id.iv_changen);// 当前体重是否大于最近与一次的标识
		wb_bmiview = (WeightBmiView) findViewById(R.id.wb_bmiview);
		tv_bmi = (TextView) findViewById(R.id.tv_bmi);
		iv_bmi_tip = (ImageView) findViewById(R.id.iv_bmi_tip);
		tv_compare_last_value_unit = (TextView) findViewById(R.id.tv_compare_last_value_unit);
		tv_compare_last_value_dec = (TextView) findViewById(R.id.tv_compare_last_value_dec);

		iv_bmi_tip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(WeightDetialActivity.this)
						.setTitle("BMI")
						.setMessage(
								getResources().getString(R.string.weight_bmi_tip))
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();
			}
		});

		// Empty when no user id is stored; it scopes every insert, delete and query on this
		// screen.
		uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
				"userid", "");
		macid = "";
		BleDeviceItem bleDeviceInfo = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		// The returned device item is dereferenced without a null check; only its address may be
		// null.
		if (bleDeviceInfo.getBleDeviceAddress() != null) {
			// Removes the colon separators from the stored device address.
			macid = bleDeviceInfo.getBleDeviceAddress().replaceAll(":", "");
		}
		share_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Builds drawing caches for the two custom-drawn views just before
				// ScreenShot.share runs; the cache bitmaps themselves are not kept.
				weighttrendbargraph.setDrawingCacheEnabled(true);
				weighttrendbargraph.buildDrawingCache();
				weighttrendbargraph.getDrawingCache();

				wb_bmiview.setDrawingCacheEnabled(true);
				wb_bmiview.buildDrawingCache();
				wb_bmiview.getDrawingCache();

				ScreenShot.share(WeightDetialActivity.this,"");
			}
		});
		weightDialog = new WeightDialog(this);
		// Unlike the add dialog below, this path has no range check or unit conversion and does
		// not write the "Weight" running value. A parse failure is only logged.
		weightDialog.setOnSelectedListener(new WeightDialog.OnSelectedListener() {

			@Override
			public void onSelected(String weight) {
				Log.i(TAG, "weight onselect :" + weight);
				try {
					float w0 = Float.valueOf(weight);
					IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByUserWeight(
							BleFragmentActivity.iBraceletplusHelper, w0, 0, System
							.currentTimeMillis(), 20, uid);

					tv_cureent_weight.setText(changeUnitValue(w0) + "");
					initWeightDetailData(true);
				} catch (Exception e) {
					Log.i(TAG, "weight onselect  Exception:" + e.toString());
				}
			}

			@Override
			public void onCanceled(String result) {
				Log.i(TAG, "onCanceled :" + result);
			}
		});
		findViewById(R.id.tv_addWeight).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				View weightinput = LayoutInflater.from(
						WeightDetialActivity.this).inflate(
						R.layout.weight_input_dialog, null);
				final TextView tv_weight_input_unit = (TextView) weightinput
						.findViewById(R.id.tv_weight_input_unit);
				final EditText et_weight_input = (EditText) weightinput
						.findViewById(R.id.et_weight_input);
				switch (unit) {
				case 0:
					tv_weight_input_unit.setText(getResources().getString(
							R.string.weight_unit_kg));
					break;
				case 1:
					tv_weight_input_unit.setText(getResources().getString(
							R.string.weight_unit_lb));
					break;
				default:
					break;
				}
				new AlertDialog.Builder(WeightDetialActivity.this)
						.setTitle(R.string.weight_add)
						.setView(weightinput)
						.setNegativeButton(R.string.action_cancel, null)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {

										try {
											String weight = et_weight_input
													.getText().toString()
													.replace(",", ".");
											if (weight.length() > 0) {
												float w0 = Float
														.valueOf(weight);
												// Pounds must lie in 44 to 500 before conversion
												// with LB2KG, so stored values stay in the kilogram
												// scale that changeUnitValue converts back for
												// display. For example, 154 lb passes the check and
												// is shown again in pounds after the reload.
												if (unit == 1) {
													if (w0 < 44f || w0 > 500f) {
														Toast.makeText(
																WeightDetialActivity.this,
																getResources()
																		.getString(
																				R.string.weight_add_tip_lb),
																Toast.LENGTH_SHORT)
																.show();
														// Returning here also skips setResult, so a rejected
														// value does not report RESULT_OK.
														return;
													}
													w0 = SysUtils.LB2KG(w0,
															false);
												} else {
													// 20-227
													if (w0 < 20f || w0 > 227f) {
														Toast.makeText(
																WeightDetialActivity.this,
																getResources()
																		.getString(
																				R.string.weight_add_tip_kg),
																Toast.LENGTH_SHORT)
																.show();
														return;
													}
												}

												IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByUserWeight(
														BleFragmentActivity.iBraceletplusHelper, w0,
														0, System
																.currentTimeMillis(),
														20, uid);
												// Keeps the "Weight" running value in step with the
												// new reading; the reload below overwrites it with
												// the first loaded record.
												IBraceletplusSQLiteHelper
														.addRunningData(
																BleFragmentActivity.iBraceletplusHelper,
																"Weight",
																(w0 + "")
																		.replace(
																				",",
																				"."));

												tv_cureent_weight
														.setText(changeUnitValue(w0)
																+ "");
												initWeightDetailData(true);
											} else {
												Toast.makeText(
														WeightDetialActivity.this,
														getResources()
																.getString(
																		R.string.weight_add_tip),
														Toast.LENGTH_SHORT)
														.show();
											}
										} catch (Exception e) {

										}
										// Reached after a successful save, after the empty-input
										// toast, and after a swallowed exception.
										setResult(RESULT_OK);
									}
								}).show();
			}
		});
		weighttrendbargraph
				.setListener(new WeightTrendBarGraph.OnBarClickedListener() {

					@Override
					public void onSelectTwo(Bar bar, Bar bar2) {
						Log.i(TAG, "on select bar :" + bar.toString());
						current_bar = bar;
						tv_cureent_weight.setText(changeUnitValue(bar
								.getValue()) + "");
						if (bar.getStartTime() != null
								&& bar.getStartTime().length() >= 10)
							tv_cuuren_index.setText(bar.getStartTime()
									.substring(0, 10));
						// BMI uses the raw stored value, not the unit-converted one.
						float bmivalue = getBmi(bar.getValue(), height);
						tv_bmi.setText(bmivalue + "");
						wb_bmiview.setData(bmivalue);
						if (bar2 != null) {
							// For example, bar 72.5 and bar2 71.0 give 1.5 with the up icon; 71.0
							// against 72.5 shows 1.5 with the down icon. A zero difference shows
							// the up icon.
							float value2 = bar.getValue() - bar2.getValue();
							tv_compare_last_value.setText(changeUnitValue(Math
									.abs(value2)) + "");
							if (value2 >= 0) {
								iv_changen.setImageResource(R.drawable.weight_hight);
							} else {
								iv_changen
										.setImageResource(R.drawable.weight_low);
							}
							tv_compare_last_value_dec.setText(String.format(
									WeightDetialActivity.this.getResources()
											.getString(R.string.weight_compare_last)+"(%1$s)",
									bar2.getStartTime().substring(5, 10)));
							Log.i(TAG, bar.getStartTime() + ",time");
						} else {
							tv_compare_last_value.setText("--");
							tv_compare_last_value_dec.setText(String.format(
									WeightDetialActivity.this.getResources()
											.getString(R.string.weight_compare_last)+"(%1$s)",
									bar.getStartTime().substring(5, 10)));
							Log.i(TAG, bar.getStartTime() + ",time2");
							iv_changen.setImageResource(R.drawable.weight_hight);
						}

					}
				});
		iv_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Deletion needs at least two records, so the history never becomes empty through
				// this button.
				if (weightlist.size() >= 2) {
					if (current_bar != null) {
						new AlertDialog.Builder(WeightDetialActivity.this)
								.setTitle(R.string.weight_add)
								.setMessage(
										getResources().getString(
												R.string.weight_delete_tip))
								.setPositiveButton(R.string.action_ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												Log.i(TAG, "current_bar :"
														+ current_bar
																.toString());
												// Deletes by the id of current_bar, which is the
												// tapped bar or, if none was tapped since the last
												// load, the first loaded record.
												IBraceletplusSQLiteHelper
														.deleteWeightDataHistoryInfos(
																BleFragmentActivity.iBraceletplusHelper,
																current_bar
																		.getId(),
																20, uid);
												// The reload resets current_bar to the new first
												// record.
												initWeightDetailData(true);
												setResult(RESULT_OK);

											}
										})
								.setNegativeButton(R.string.action_cancel, null)
								.show();
					}

				} else {
					Toast.makeText(
							WeightDetialActivity.this,
							getResources().getString(
									R.string.weight_delete_tip2), Toast.LENGTH_LONG).show();
					;
				}
			}
		});

		initWeightDetailData(true);
	}

	/**
	 * Loads the user's type-20 records and treats index 0 as the current reading and index 1 as
	 * the previous one, so the order returned by the query decides what is compared. Max and min
	 * are taken over all records. For values 70, 72 and 68 it shows 2 with the down icon, with max
	 * 72 and min 68. With one record the comparison label is left unchanged. With no records, max
	 * and min stay 0 and the graph gets an empty list. The animation flag is passed straight to
	 * setBars.
	 */
	private void initWeightDetailData(boolean animation) {

		float value = 0;
		float maxValue = 0.0f;
		float minValue = 0.0f;
		weightlist = IBraceletplusSQLiteHelper.getWeightDataHistoryInfos(
				BleFragmentActivity.iBraceletplusHelper, 20, uid);
		if (weightlist.size() > 0) {
			for (int i = 0; i < weightlist.size(); i++) {
				Log.i(TAG, weightlist.get(i).toString());
				Bar bar = weightlist.get(i);
				if (i == 0) {
					current_bar = bar;
					currenWeight = bar.getValue();
					maxValue = bar.getValue();
					minValue = bar.getValue();
					// Stores the first record's value as the "Weight" running value on every load.
					IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper,
							"Weight", (bar.getValue() + "").replace(",", "."));
				}
				if (i == 1) {
					value = currenWeight - bar.getValue();
					tv_compare_last_value.setText(changeUnitValue(Math
							.abs(value)) + "");
					if (value >= 0) {
						iv_changen.setImageResource(R.drawable.weight_hight);
					} else {
						iv_changen.setImageResource(R.drawable.weight_low);
					}
				}
				// Recorded only when there are at least two records.
				if (i == weightlist.size() - 1 && weightlist.size() > 1) {
					firstWeight = bar.getValue();
				}
				if (maxValue <= bar.getValue()) {
					maxValue = bar.getValue();
				}
				if (minValue >= bar.getValue()) {
					minValue = bar.getValue();
				}
			}
		}
		weighttrendbargraph.setBars(weightlist, 7, maxValue, minValue, 100,
				animation);

	}

	/**
	 * Converts centimetres to metres and divides weight by the square of the height. The result is
	 * then rounded to two decimals through DecimalFormat, with any comma replaced for locales that
	 * use one. For example, 70 and 172 give 70 / 2.9584, which rounds to 23.66. If the parse
	 * fails, the unrounded value is returned; a height of 0 gives an infinite BMI.
	 */
	private float getBmi(float weight, float hegiht) {
		float bmi = 0.0f;

		float heighm = hegiht / 100;
		bmi = (float) (weight / (heighm * heighm));
		try {
			bmi = Float.valueOf(new DecimalFormat("0.00").format(bmi).replace(
					",", "."));
		} catch (Exception e) {

		}
		return bmi;

	}

	/**
	 * Kilograms are rounded to two decimals and pounds come from KG2LB. If rounding or conversion
	 * throws, the input value is returned unchanged.
	 */
	private float changeUnitValue(float value) {
		try {
			switch (unit) {
			case 0:
				value = Float.valueOf(new DecimalFormat("0.00").format(value)
						.replace(",", "."));
				break;
			case 1:
				value = SysUtils.KG2LB(value, true);
				break;
			default:
				break;
			}
		} catch (Exception e) {

		}
		return value;
	}
	/**
	 * Starts BluetoothLeService with a "cmd" extra of "setpersonalinfo" in the intent bundle.
	 */
	private void syncDevice() {
        Intent intent = new Intent(this, BluetoothLeService.class);
        Bundle bundle = new Bundle();
        String cmd = "setpersonalinfo";
        bundle.putString("cmd", cmd);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Reads the state through MainActivity's helper rather than BleFragmentActivity's. It
		// syncs only when the stored value is 2, and a non-numeric value throws here.
		int cur_ble_state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));
		if(cur_ble_state == 2){
			syncDevice();
		}
	}

}
