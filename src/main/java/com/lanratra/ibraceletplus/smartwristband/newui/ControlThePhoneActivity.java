package com.lanratra.ibraceletplus.smartwristband.newui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;

import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;

import me.imid.view.SwitchButton;

/**
 * The band as the phone's remote: its camera key takes photos (Enable_Remote_Control_Camera), and
 * how the band alerts (Enable_Vibrate_Mode, Enable_Ring_Mode), all "true" until changed. A change
 * of the alert style is sent to the band at once.
 */
public class ControlThePhoneActivity extends BleFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_control_the_phone);
		bStopService = false;

		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// The last argument only says whether a change is sent to the band; the camera switch is
		// only stored.
		initSwitch(R.id.camera_SwitchButton, "Enable_Remote_Control_Camera", false);
		initSwitch(R.id.vibrate_SwitchButton, "Enable_Vibrate_Mode", true);
		initSwitch(R.id.ring_SwitchButton, "Enable_Ring_Mode", true);
	}

	private void initSwitch(int id, final String key, final boolean bandMode) {
		SwitchButton switchButton = (SwitchButton) findViewById(id);
		// The default is "true" for all three, so a switch that was never set shows on.
		switchButton.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, key,
				String.valueOf(true))));
		// The listener is attached after setChecked, so opening the screen neither saves again nor
		// sends to the band.
		switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, key, String.valueOf(isChecked));
				if (bandMode)
					updateBandMode(false);
			}
		});
	}
}
