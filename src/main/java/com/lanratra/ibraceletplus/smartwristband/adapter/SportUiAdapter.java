/*
 * The SimpleAdapter is built on the shown subset, while the full list is kept so each checkbox
 * change rebuilds the stored selection from every item, shown or hidden.
 */
package com.lanratra.ibraceletplus.smartwristband.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleAdapter;

import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The sports the band may list: one row per item whose "show" is true, ticked by "bSelect".
 * A tick or untick stores at once the "id"s of every ticked item, each followed by "_", as
 * running data Customize_Ui_sport.
 */
public class SportUiAdapter extends SimpleAdapter {
	private ArrayList<HashMap<String, Object>> allList;

	public SportUiAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource,
			String[] from, int[] to) {
		super(context, shown(data), resource, from, to);
		// Every map needs non-null Boolean "show" and "bSelect" values, since both are unboxed
		// directly.
		allList = data;
	}

	private static ArrayList<HashMap<String, Object>> shown(ArrayList<HashMap<String, Object>> data) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (HashMap<String, Object> hm : data) {
			if ((Boolean) hm.get("show"))
				list.add(hm);
		}
		return list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// SimpleAdapter fills the mapped views from the shown subset; only the checkbox is wired
		// here.
		View view = super.getView(position, convertView, parent);
		@SuppressWarnings("unchecked")
		final HashMap<String, Object> hm = (HashMap<String, Object>) getItem(position);
		CheckBox cbSelect = (CheckBox) view.findViewById(R.id.cbSelect);
		// The old listener is removed before the state is set, so a recycled row's listener from
		// another item does not fire and overwrite the stored selection.
		cbSelect.setOnCheckedChangeListener(null);
		cbSelect.setChecked((Boolean) hm.get("bSelect"));
		cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				hm.put("bSelect", isChecked);
				String strUi = "";
				// Walks allList rather than the shown subset, so ticked hidden items stay stored;
				// with ids 2 and 5 ticked the value is "2_5_", with none ticked it is empty.
				for (HashMap<String, Object> item : allList) {
					if ((Boolean) item.get("bSelect"))
						strUi += item.get("id") + "_";
				}
				IBraceletplusSQLiteHelper.addRunningData(null, "Customize_Ui_sport", strUi);
			}
		});
		return view;
	}
}
