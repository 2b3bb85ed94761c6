/*
 * Builds the calorie screen for today. It reads the bound band's sport rows dated from today up to
 * tomorrow and spreads each row's calories into 96 quarter-hour slots per sport type. It then
 * hands one SportInfo per type to ListSportViewAdapter. Every type in SportAttr.alDef appears even
 * at zero, and any other type appears only when a row has it. The header shows the sum over all
 * types, formatted by ConvertUtil.decimalFormat with 2.
 */
package com.lanratra.ibraceletplus.smartwristband.main;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.BaseActivity;
import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.adapter.ListSportViewAdapter;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.bean.SportAttr;
import com.lanratra.ibraceletplus.smartwristband.bean.SportHistoryItem;
import com.lanratra.ibraceletplus.smartwristband.bean.SportInfo;
import com.lanratra.ibraceletplus.smartwristband.util.ConvertUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

/**
 * What the sport card opens: the day's calories, in all and by sport, each sport with its
 * quarter-hour histogram. The rows and sums are the sport card's.
 */
public class CalorieActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_calorie);
		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String uid = IBraceletplusSQLiteHelper.getRunningData(null, "userid", "");
		BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(null);
		// With no band bound the address is null, so an empty id is used. Otherwise the colons are
		// dropped, so AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
		String macid = item.getBleDeviceAddress() == null ? "" : item.getBleDeviceAddress().replaceAll(":", "");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date today = new Date();
		String todayStr = sdf.format(today);
		// Adds 24 hours in milliseconds (86,400,000) and keeps only the date, giving the next
		// day's date text as the upper bound of the query.
		String tomorrowStr = sdf.format(new Date(today.getTime() + 24 * 60 * 60 * 1000));
		((TextView) findViewById(R.id.tvDate)).setText(todayStr);

		// calories per sport type and quarter hour of the day
		TreeMap<Integer, float[]> progress = new TreeMap<Integer, float[]>();
		// Seeds each default sport type with an empty 96-slot array, so it shows even without
		// rows. The TreeMap keeps the types in ascending order for the list.
		for (int i = 0; i < SportAttr.alDef.size(); i++)
			progress.put(SportAttr.alDef.get(i), new float[96]);
		for (SportHistoryItem row : IBraceletplusSQLiteHelper.getSportHistory(null, "sport_history", uid, macid,
				new int[] {}, todayStr, tomorrowStr).getAlHistoryItem().values()) {
			if (!progress.containsKey(row.getType()))
				progress.put(row.getType(), new float[96]);
			String time = row.getAddDate();
			// Reads the hour from characters 11-12 and the minute from 14-15 of addDate. A time
			// part of 08:37 gives 8*4 + 37/15 = 32 + 2 = 34, and 23:59 gives 95, the last slot.
			int slot = Integer.parseInt(time.substring(11, 13)) * 4 + Integer.parseInt(time.substring(14, 16)) / 15;
			// Rows in the same quarter hour and type add up in one slot.
			progress.get(row.getType())[slot] += BleFragmentActivity.calcSportCalorie(row.getStep(), row.getType());
		}

		ArrayList<SportInfo> list = new ArrayList<SportInfo>();
		float all = 0;
		for (int type : progress.keySet()) {
			float[] p = progress.get(type);
			float total = 0, max = 0;
			for (float f : p) {
				total += f;
				max = Math.max(max, f);
			}
			// Running total over all types, shown in tvValue after the loop.
			all += total;
			// The type indexes the SportAttr icon and text arrays directly, and 3 is passed as the
			// view mode of every row.
			list.add(new SportInfo(type, 3, SportAttr.iaMainIcon[type], total, p, getString(SportAttr.iaMainText[type]),
					SportAttr.getMainColor(type), getString(R.string.calorie_unit), max));
		}
		((TextView) findViewById(R.id.tvValue)).setText(ConvertUtil.decimalFormat(all, 2));
		((ListView) findViewById(R.id.lvSport)).setAdapter(new ListSportViewAdapter(this, list));
	}
}
