/*
 * Menu screen whose rows each open a separate band settings screen: customised UI, screen-on time,
 * emergency contact and firmware update. It holds no state; every click starts a new activity, and
 * Back closes this one.
 */
package com.lanratra.ibraceletplus.smartwristband.newui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.lanratra.ibraceletplus.smartwristband.OtaSollavelActivity;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.theme.premier.DupSettingScreenShowTimeActivity;

/**
 * The band settings of the bound band that the device tab does not show itself.
 */
public class MoreSettingsActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_more_settings);
		// All five rows share this class as their click listener, and onClick dispatches on the
		// view id.
		findViewById(R.id.llBack).setOnClickListener(this);
		findViewById(R.id.llCustomizeUi).setOnClickListener(this);
		findViewById(R.id.llScreenShowTime).setOnClickListener(this);
		findViewById(R.id.llEmergencyContact).setOnClickListener(this);
		findViewById(R.id.llFirmwareUpdate).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llBack:
			finish();
			break;
		// Each row only starts its screen; this activity stays underneath and nothing is stored
		// here.
		case R.id.llCustomizeUi:
			startActivity(new Intent(this, CustomizeUiActivity.class));
			break;
		case R.id.llScreenShowTime:
			startActivity(new Intent(this, DupSettingScreenShowTimeActivity.class));
			break;
		case R.id.llEmergencyContact:
			startActivity(new Intent(this, EmergencyContactActivity.class));
			break;
		case R.id.llFirmwareUpdate:
			startActivity(new Intent(this, OtaSollavelActivity.class));
			break;
		default:
			break;
		}
	}
}
