/*
 * Lists every launcher activity on the phone, sorted by display name, each with a switch bound to
 * running data Enable_App_Notify_ plus its package name. A switch starts off unless the stored
 * text is "true". Each toggle writes the new state at once. The adapter reads apps and pm, so both
 * must be set in onCreate before setAdapter.
 */
package com.lanratra.ibraceletplus.smartwristband.newui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;

import java.util.Collections;
import java.util.List;

import me.imid.view.SwitchButton;

/**
 * The installed apps whose notifications NLService forwards to the band: one switch per app,
 * stored as running data Enable_App_Notify_<package> ("true"/"false").
 */
public class AppShowNotificationActivity extends BleFragmentActivity {

	/**
	 * Kept to load each row's icon and label.
	 */
	private PackageManager pm;
	private List<ResolveInfo> apps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_app_show_notification);
		bStopService = false;

		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		pm = getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Only activities answering MAIN with the LAUNCHER category are listed. An app with two
		// launcher activities appears twice, and both rows share one key because the key uses only
		// the package name.
		apps = pm.queryIntentActivities(launcher, 0);
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
		((ListView) findViewById(R.id.lvApps)).setAdapter(new AppAdapter());
	}

	private class AppAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, so the rows have no stable ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on every call and does not reuse convertView, so each call
			// builds a new view and attaches a new listener.
			View view = LayoutInflater.from(AppShowNotificationActivity.this).inflate(R.layout.app_notification_item, parent, false);
			ResolveInfo app = apps.get(position);
			final String key = "Enable_App_Notify_" + app.activityInfo.packageName;
			((ImageView) view.findViewById(R.id.ivIcon)).setImageDrawable(app.loadIcon(pm));
			SwitchButton sbApp = (SwitchButton) view.findViewById(R.id.sbApp);
			sbApp.setText(app.loadLabel(pm));
			// Boolean.valueOf gives true only for the text "true", ignoring case, so a missing or
			// other value shows as off.
			sbApp.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, key,
					String.valueOf(false))));
			sbApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, key, String.valueOf(isChecked));
				}
			});
			return view;
		}
	}
}
