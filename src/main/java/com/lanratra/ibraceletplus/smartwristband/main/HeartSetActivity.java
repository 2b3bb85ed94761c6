/*
 * Lets the user pick one alarm value from a fixed list, stores it as running data under key, then
 * closes. The fields key, defValue, title and values are protected so a subclass can replace them
 * in an instance initializer, as BloodPressureSetActivity does. Initializers run at construction,
 * before onCreate reads these fields.
 */
package com.lanratra.ibraceletplus.smartwristband.main;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.BaseActivity;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;

import java.util.Arrays;

/**
 * The heart-rate alarm: a choice of values, the chosen one kept as running data
 * "Heart_Alarm_text", which HeartActivity shows.
 */
public class HeartSetActivity extends BaseActivity {

	protected String key = "Heart_Alarm_text";
	protected String defValue = "120";
	/**
	 * A string resource id, shown in tvTitle.
	 */
	protected int title = R.string.heart_Alarm_text;
	protected String[] values = { "100", "110", "120", "130", "140", "150", "160", "170", "180", "190", "200" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alarm_set);
		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.tvTitle)).setText(title);

		ListView lvValue = (ListView) findViewById(R.id.lvValue);
		lvValue.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, values));
		lvValue.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Checks the row whose text equals the stored value, or defValue when nothing is stored.
		// If the stored text is not among values, indexOf returns -1 and no listed row matches.
		lvValue.setItemChecked(Arrays.asList(values).indexOf(
				IBraceletplusSQLiteHelper.getRunningData(null, key, defValue)), true);
		lvValue.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Saves the text of the tapped row, then finish closes the screen at once.
				IBraceletplusSQLiteHelper.addRunningData(null, key, values[position]);
				finish();
			}
		});
	}
}
