/*
 * Fills the health screen from getLastHealth. Two readings of kind 102, one fetched with the flag
 * false and one with true, become the sport and sleep figures. When either is positive, it also
 * reads kinds 105 and 103 and builds the hint text from all four with getHealthHint. Otherwise it
 * shows the default hint and dashes.
 */
package com.lanratra.ibraceletplus.smartwristband.main;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.BaseActivity;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;

/**
 * What the health card opens: the day's health index the band sent (sport and sleep) and the
 * advice made from it, as the card reads them.
 */
public class HealthActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_health);
		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String uid = IBraceletplusSQLiteHelper.getRunningData(null, "userid", "");
		BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(null);
		// No bound band means a null address and an empty id. Otherwise the colons are stripped.
		String macid = item.getBleDeviceAddress() == null ? "" : item.getBleDeviceAddress().replaceAll(":", "");
		TextView tvHint = (TextView) findViewById(R.id.tvHint);
		TextView tvSport = (TextView) findViewById(R.id.tvSport);
		TextView tvSleep = (TextView) findViewById(R.id.tvSleep);

		int hv = (int) getLastHealth(0, uid, macid, 102, false);
		int lv = (int) getLastHealth(0, uid, macid, 102, true);
		// If both readings are zero or less, the screen counts as having no data.
		if (hv > 0 || lv > 0) {
			int sleep = (int) getLastHealth(0, uid, macid, 105, false);
			// The cast applies before the multiply, so any fraction is dropped first. Then integer
			// math scales by 100/120, for example 90 gives 9000 / 120 = 75.
			int activity = (int) getLastHealth(0, uid, macid, 103, false) * 100 / 120;
			// getHealthHint takes its arguments in the order lv, sleep, activity, hv, not in the
			// order they were read.
			tvHint.setText(getHealthHint(lv, sleep, activity, hv));
			tvSport.setText(String.valueOf(hv));
			tvSleep.setText(String.valueOf(lv));
		} else {
			tvHint.setText(R.string.health_hint_defult);
			tvSport.setText("-");
			tvSleep.setText("-");
		}
	}
}
