package com.lanratra.ibraceletplus.smartwristband;

import android.content.Intent;
import android.os.Bundle;

/**
 * The firmware update screen: hosts OtaSollavelStartUpdate for the band named in the extras
 * DEVICE_NAME and DEVICE_ADDRESS.
 */
public class OtaSollavelStartActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation: after recreation the fragment manager restores the fragment
		// itself, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, OtaSollavelStartUpdate.newInstance(
							intent.getStringExtra(OtaSollavelStartUpdate.EXTRAS_DEVICE_NAME),
							intent.getStringExtra(OtaSollavelStartUpdate.EXTRAS_DEVICE_ADDRESS)))
					.commit();
		}
	}
}
