package com.lanratra.ibraceletplus.smartwristband.main;

import com.lanratra.ibraceletplus.smartwristband.R;

/**
 * The blood-pressure alarm, systolic/diastolic, kept as running data "BloodPressure_Alarm_text"
 * as the heart-rate alarm is.
 */
public class BloodPressureSetActivity extends HeartSetActivity {

	{
		// This initializer runs after HeartSetActivity's field initializers and before onCreate,
		// so the shared screen uses these values instead of the heart-rate ones.
		key = "BloodPressure_Alarm_text";
		defValue = "140/90";
		title = R.string.blood_pressure_alarm;
		values = new String[] { "120/80", "130/85", "140/90", "150/95", "160/100", "170/105", "180/110" };
	}
}
