/*
 * Shows one full-screen permission guide layout, then closes on a tap. The layout is chosen by
 * matching the "type" extra against four CommonAttributes guide constants, and each constant reads
 * its own resource-id extra. When a navigation bar is present, the measured screen height is
 * replaced with a fixed value before the container is sized. Two optional text views in the guide
 * get the app name filled into their format placeholder. When the type matches none of the
 * constants, or the chosen extra is missing, resId stays -1 and the activity finishes at once.
 */
package com.lanratra.ibraceletplus.smartwristband.theme.premier;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;

public class PermissionGuideDetailActivity extends Activity {

    private int screenWidth;
    private int screenHeight;
    private LinearLayout ll_main;
    private TextView tv_findapp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_perssionsetting_detail);

        //获取屏幕宽度和高度
        DisplayMetrics dm = new DisplayMetrics();
        PermissionGuideDetailActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        boolean bHasNav = SysUtils.hasNavBar(getApplicationContext());

        // The fixed height applies only when a navigation bar is present. For example, a
        // 1920-pixel screen with a nav bar uses 1812, and an 1100-pixel one uses 1184. Without a
        // nav bar the measured height stays.
        if(screenHeight < 1280) {
            if(bHasNav)
                screenHeight = 1184;
        } else {
            if(bHasNav)
                screenHeight = 1812;
        }

        int type = getIntent().getIntExtra("type", -1);
        int resId = -1;

        if(type == CommonAttributes.GUIDE_TYPE_BOOTCOMPLETED){
            resId = getIntent().getIntExtra("resId_bootcompleted", -1);
        }else if(type == CommonAttributes.GUIDE_TYPE_TRUST){
            resId = getIntent().getIntExtra("resId_trust", -1);
        }else if(type == CommonAttributes.GUIDE_TYPE_PROTECETED){
            resId = getIntent().getIntExtra("resId_protected", -1);
        }else if(type == CommonAttributes.GUIDE_TYPE_BACKGROUNDPROCESS){
            resId = getIntent().getIntExtra("resId_backgroundprocess", -1);
        }

        View inflateView = null;

        if(resId != -1) {
            inflateView = getLayoutInflater().inflate(resId, null);

            // The whole container closes the activity when tapped, so the guide acts as a
            // dismissible overlay.
            ll_main = (LinearLayout) findViewById(R.id.ll_main);
            ll_main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PermissionGuideDetailActivity.this.finish();
                }
            });
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT);
            // Forces the container to the computed screen size rather than relying on FILL_PARENT.
            params.height = screenHeight;
            params.width = screenWidth;
            ll_main.setLayoutParams(params);
            ll_main.addView(inflateView);

            //设置布局和背景的大小一致
            inflateView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,   //宽
                    LinearLayout.LayoutParams.MATCH_PARENT)); //高


            // String.format throws when the layout text holds a placeholder that cannot take a
            // string. The empty catch then leaves that text unchanged and skips any remaining
            // view.
            try {
                tv_findapp = (TextView) inflateView.findViewById(R.id.tv_findapp);
                if(tv_findapp != null) {
                    String sTemp = tv_findapp.getText().toString();
                    // For example, a guide text of "Find %s in the list" becomes "Find " followed
                    // by the app name and " in the list".
                    sTemp = String.format(sTemp, this.getResources().getString(R.string.app_name));
                    tv_findapp.setText(sTemp);
                }

                TextView tvTemp = (TextView) inflateView.findViewById(R.id.tvFindApp2);
                if(tvTemp != null) {
                    String sTemp = tvTemp.getText().toString();
                    sTemp = String.format(sTemp, this.getResources().getString(R.string.app_name));
                    tvTemp.setText(sTemp);
                }
            }catch(Exception e) {

            }
        }else{
            // No guide layout was found for the given type, so there is nothing to show.
            this.finish();
        }
    }
}
