/*
 * Shows an HTML page loaded from a raw resource in a WebView, then may link four text views to
 * HtmlContentHelpActivity. The raw resource id, title and type come from the launching intent's
 * extras. The links are only set up when the paired wristband's stored firmware string decodes to
 * exactly 12 characters. In that case, each link passes a page type from 1 to 4 and a
 * four-character firmware code taken from that string. The firmware string is read from the app's
 * SQLite running data, under a key built from the stored device's BLE address.
 */
package com.lanratra.ibraceletplus.smartwristband.theme.premier;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;

import java.util.Scanner;

public class HtmlContentActivity extends BleFragmentActivity {
	private WebView wvContent;
    private String title_name;
    private String TAG = "User manual activity";
    private TextView user_manual_text, solution_Text1_text, solution_Text2_text,solution_Text3_text;
    /**
     * Firmware code sent to the help page. The four links that call ShowPage are only wired after
     * this field is replaced with characters 4 to 7 of the decoded version.
     */
    private String fw = "S1__";
    private int type=0;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        bStopService = false;
        // getInt returns 0 for an absent key, so a missing raw_id means the WebView stays empty.
        Bundle bundle = this.getIntent().getExtras();
        title_name = bundle.getString("title_name");
        type = bundle.getInt("type");

        setContentView(R.layout.activity_html_content);

		// Must run after setContentView and after title_name is read, because init looks up views
		// and shows that title.
		init();

        wvContent=(WebView) findViewById(R.id.wvContent);
        WebSettings webSettings=wvContent.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        if (bundle.getInt("raw_id") != 0) {
            // The "\A" delimiter matches only the start of input, so next() returns the whole
            // resource as one string.
            wvContent.loadDataWithBaseURL(null, new Scanner(getResources().openRawResource(bundle.getInt("raw_id")), "UTF-8")
                    .useDelimiter("\\A").next(), "text/html", "utf-8", null);
        }

        // For example, a decoded value of "ABCDEFGHIJKL" is 12 characters long, so fw becomes
        // "EFGH".
        String dd = SysUtils.hexStr2Str(getdeviceVersion());

        // Any other length, or null, leaves the four text views without listeners, so tapping them
        // does nothing.
        if(dd !=null && dd.length()==12) {
            fw = dd.substring(4, 8);

            user_manual_text = (TextView) findViewById(R.id.user_manual_text);
            solution_Text1_text = (TextView) findViewById(R.id.solution_Text1_text);
            solution_Text2_text = (TextView) findViewById(R.id.solution_Text2_text);
            solution_Text3_text = (TextView) findViewById(R.id.solution_Text3_text);
            user_manual_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ShowPage(1);
                }
            });
            solution_Text1_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ShowPage(2);
                }
            });
            solution_Text2_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ShowPage(3);
                }
            });

            solution_Text3_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ShowPage(4);
                }
            });

        }
	}

    /**
     * The title is always the user manual string. HtmlContentHelpActivity chooses the real title
     * from the type and builds its page URL from the type and fw.
     */
    protected void ShowPage(int iTyoe) {


        Intent intent=new Intent(HtmlContentActivity.this, HtmlContentHelpActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title_name", getResources().getString(R.string.user_manual));
        bundle.putInt("type", iTyoe);
        bundle.putString("fw", fw);
        intent.putExtras(bundle);
        startActivity(intent);



    }
    /**
     * The colons are stripped from the stored address to form the key. For example,
     * "AA:BB:CC:DD:EE:FF" gives "device_fw_AABBCCDDEEFF". An empty string is returned when nothing
     * is stored, and that fails the length check in onCreate.
     */
    public String getdeviceVersion(){
        BleDeviceItem deviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        String strAddress = "";
        if(deviceItem.getBleDeviceAddress() != null) {
            String tmp = deviceItem.getBleDeviceAddress();
            strAddress = tmp.replaceAll(":","");
        }
        String deviceVersion=IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "device_fw_" + strAddress, "");

        return deviceVersion;

    }
    /**
     * Wires the back bar to close this activity and shows the title passed in the extras.
     */
    private void init(){
        LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
        llBack.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				HtmlContentActivity.this.finish();
			}
		});
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(title_name);
    }
}
