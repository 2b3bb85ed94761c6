/*
 * Hosts a CameraFragment and presses its shutter whenever the photo broadcast arrives. The
 * fragment is added and registered with setFragment before the receiver, because the receiver
 * reaches the fragment through getFragment.
 */
package com.lanratra.ibraceletplus.smartwristband.theme.premier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.CameraFragment;
import com.lanratra.ibraceletplus.smartwristband.R;

/**
 * Hosts the remote camera; the band's camera key presses the shutter while it shows.
 */
public class CameraActivity extends BleFragmentActivity {

	/**
	 * Casts getFragment to CameraFragment, which holds only because onCreate sets that fragment.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			((CameraFragment) getFragment()).takePicture();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set false here, whereas the hub leaves it true so that leaving stops the band service.
		bStopService = false;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_camera);
		CameraFragment cameraFragment = new CameraFragment();
		getFragmentManager().beginTransaction().add(R.id.flCamera, cameraFragment).commit();
		setFragment(cameraFragment);
		// Registered in onCreate and unregistered in onDestroy, so it stays active while the
		// activity is paused.
		registerReceiver(mReceiver, new IntentFilter("smartwristband.ACTION_NOTIFY_TAKE_PHOTO"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
