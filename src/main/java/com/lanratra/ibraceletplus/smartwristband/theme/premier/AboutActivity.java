/*
 * Runs the app's About screen: it shows the version line from the package manager, then wires five
 * rows to actions. Back closes the screen, the license and data protocol rows open
 * HtmlContentActivity with a title and a raw resource id, contact starts an email draft, and the
 * updates row runs an update check. All wiring happens once, in init, after the layout is set.
 */
package com.lanratra.ibraceletplus.smartwristband.theme.premier;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.R;

import ezy.boost.update.UpdateManager;

/**
 * About app
 */
public class AboutActivity extends BleFragmentActivity {
    private long OneClicktime;
    private long SevenClicktime;
    private int ClickTimes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        bStopService = false;
        setContentView(R.layout.activity_about);

        // Runs after setContentView because every findViewById in init looks up views in that
        // layout and would return null before it.
        init();
    }

    private void init() {
        try {
            // Looks up this app's own package; if that fails, the exception is only logged and the
            // version text keeps its layout default.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
            String verName = packageInfo.versionName;

            TextView tv = (TextView)findViewById(R.id.tvAppVer);
            {
                // The app_ver format gets two arguments: the version name, then a fixed literal
                // string.
                tv.setText(String.format(getResources().getString(R.string.app_ver), verName, "20200701"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ((LinearLayout)findViewById(R.id.llBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((LinearLayout)findViewById(R.id.llSoftLicense)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, HtmlContentActivity.class);
                Bundle bundle = new Bundle();
                // The title and raw resource id go under the keys title_name and raw_id, the same
                // keys the data protocol row uses.
                bundle.putString("title_name", getResources().getString(R.string.soft_license));
                bundle.putInt("raw_id", R.raw.softwarelicense);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        ((LinearLayout)findViewById(R.id.llDataProtocol)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, HtmlContentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title_name", getResources().getString(R.string.data_protocol));
                bundle.putInt("raw_id", R.raw.dataprotocol);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        ((LinearLayout)findViewById(R.id.llContactUs)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto: URI offers only email apps, prefilled with the
                // address, subject and body from string resources.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + getResources().getString(R.string.contact_us_email)));
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.contact_us_default_subject));
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.contact_us_default_content));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        ((LinearLayout)findViewById(R.id.llCheckForUpdates)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String updateUrl = getString(R.string.auto_update_xml);
                // The update feed URL comes from a string resource, and setManual(true) marks this
                // check as started by the user.
                UpdateManager.create(getActivity()).setUrl(updateUrl).setManual(true).check();
            }
        });
    }
}
