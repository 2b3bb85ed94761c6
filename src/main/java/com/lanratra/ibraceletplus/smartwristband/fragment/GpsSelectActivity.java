/*
 * Builds the list of sport screens that can be chosen for the band's custom UI. Each row is marked
 * selected when its id appears in the stored "Customize_Ui_sport" text, and marked shown when
 * MatchUtil accepts the device version for that id. onCreate sets the layout, then initView looks
 * up the views before initData fills the list.
 */
package com.lanratra.ibraceletplus.smartwristband.fragment;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.BaseActivity;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.adapter.SportUiAdapter;
import com.lanratra.ibraceletplus.smartwristband.bean.SportAttr;
import com.lanratra.ibraceletplus.smartwristband.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class GpsSelectActivity extends BaseActivity {

    private ArrayList<HashMap<String, Object>> arrayList;
    private ListView lvSport;
    private TextView tvSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gps_select);

        initView();
        initData();
    }

    private void initView() {
        lvSport = (ListView) findViewById(R.id.lvSport);
        tvSave = (TextView) findViewById(R.id.tvSave);
    }

    private void initData() {
        // Selection is a substring test on this text, and the default is "67_", so with nothing
        // stored only id 67 starts selected.
        String strUi = IBraceletplusSQLiteHelper.getRunningData(null,
                "Customize_Ui_sport", "67_");
        // The version read from the device is decoded from hex; a 12-character result is cut to
        // characters 4 to 7, and any other length is passed on whole.
        String strVersion = SysUtils.hexStr2Str(MatchUtil.getDeviceVersion());
        if (strVersion.length() == 12) {
            strVersion = strVersion.substring(4, 8);
        }
        arrayList = new ArrayList<>();
        // Rows follow SportAttr.iaUiText, so iaUiIcon must be at least as long.
        int length = SportAttr.iaUiText.length;
        for (int i = 0; i < length; i++) {
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("ivIcon", SportAttr.iaUiIcon[i]);
            hm.put("tvName", getString(SportAttr.iaUiText[i]));
            int sport;
            // The first four rows get ids 0x40 to 0x43 (64 to 67) and later rows count on from
            // 0x80, so the row at index 5 gets 0x81 (129).
            if (i < 4) {
                sport = 0x0040 + i;
            } else {
                sport = 0x0080 + (i - 4);
            }
            hm.put("id", sport);
            hm.put("bSelect", strUi.contains(String.valueOf(sport)));
            boolean enable = MatchUtil.supportCustom(strVersion, sport);
            hm.put("show", enable);
            arrayList.add(hm);
        }
        // Only the name and icon are bound through the from/to arrays; the "id", "bSelect" and
        // "show" keys stay in each map for SportUiAdapter.
        SportUiAdapter adapter = new SportUiAdapter(getActivity(), arrayList,
                R.layout.item_listview_sport_ui,
                new String[] {"tvName", "ivIcon"},
                new int[] {R.id.tvName, R.id.ivIcon});
        lvSport.setAdapter(adapter);
    }
}
