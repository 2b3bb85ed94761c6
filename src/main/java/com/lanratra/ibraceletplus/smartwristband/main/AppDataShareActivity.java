/*
 * Shows one health summary card (steps, sleep, weight, sport, heart rate, blood pressure or an
 * overall health score) filled from Intent extras, and lets the user share a picture of it through
 * ShareSDK platforms. onCreate binds every view, loads the user's avatar and nickname in initView,
 * then initData hides all card panels and picks one share* method by the "type" extra to reveal
 * and fill its panels. When a platform button is tapped, share_view_layout is first rendered to
 * share.jpg under imgPath, and only then is that file path handed to the chosen platform. So the
 * image must be saved before each share call.
 */
package com.lanratra.ibraceletplus.smartwristband.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.whatsapp.WhatsApp;

import com.jaeger.library.StatusBarUtil;
import com.lanratra.ibraceletplus.smartwristband.BaseActivity;
import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.util.SysUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * Each data type owns a pair of panels, a main layout and a matching "boot" layout, which the
 * share* methods switch on together.
 */
public class AppDataShareActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout weight_boot_layout, weight_layout, health_layout, health_boot_layout;
    private LinearLayout step_layout, sleep_layout, heart_layout, sport_layout, bloodPressure_layout;

    private LinearLayout sleep_boot_layout, step_boot_layout, heart_boot_layout, sport_boot_layout, bloodpressure_boot_layout;
    private LinearLayout share_view_layout;

    private LinearLayout qq_share, facebook_share, weibo_share, share_wx,
            qzone_share_, wx_f_share, twitter_share, whatsapp_share;

    private TextView sport_text, sleep_text, health_text, state_text, change_unit, change_text, tvUnitWeight, tvWeight;//weight view

    private TextView step_text, distance_text, cal_text, distance_unit, cal_unit;//step share view

    private CircleImageView civUserIcon;
    private TextView name;

    private TextView sleep_total_text_minute, sleep_total_text_hour, share_awake_tx, share_light_tx, share_deep_tx;//sleep share view

    private TextView share_bloodpressure_max_tx, share_bloodpressure_min_tx;//bloodpressure share view

    private TextView share_heart_average_tx, share_heart_min_tx, share_heart_max_tx;//heart share view

    private TextView sport_type_text, sport_hours_text, sport_cal_text;//sport


    /**
     * Directory that holds share.jpg; both the save step and the two share methods build the file
     * path from it.
     */
    private String imgPath;

    private TextView time_tx;
    /**
     * Shows the weight trend icon, chosen in shareWeight from the "compare" extra.
     */
    private ImageView ivLast;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android only accepts window features requested before content is set, so this has to
        // come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_data_share_activity);

        // Tints the status bar with the step card's start colour, whichever card is shown.
        StatusBarUtil.setColor(this, getResources().getColor(R.color.share_bg_color_step_start));
        // Views must be bound before initData, because initData and the share* methods write
        // straight into these fields.
        initView();
        initData();
    }

    private void initData() {
        // Starts with every panel hidden so that only the panels for the requested type end up
        // visible.
        step_layout.setVisibility(View.GONE);
        step_boot_layout.setVisibility(View.GONE);
        sleep_layout.setVisibility(View.GONE);
        sleep_boot_layout.setVisibility(View.GONE);
        heart_layout.setVisibility(View.GONE);
        heart_boot_layout.setVisibility(View.GONE);
        sport_layout.setVisibility(View.GONE);
        sport_boot_layout.setVisibility(View.GONE);
        bloodPressure_layout.setVisibility(View.GONE);
        bloodpressure_boot_layout.setVisibility(View.GONE);
        weight_layout.setVisibility(View.GONE);
        weight_boot_layout.setVisibility(View.GONE);
        health_layout.setVisibility(View.GONE);
        health_boot_layout.setVisibility(View.GONE);
        Intent intent = getIntent();
        // A missing "type" extra defaults to 0 and shows the step card; any value outside 0 to 6
        // matches no case and leaves all panels hidden, with only the date shown.
        int type = intent.getIntExtra("type", 0);

        String mTime = getIntent().getStringExtra("date");

        time_tx.setText(mTime);

        switch (type) {
            case 0://step
                shareStep();
                break;
            case 1://sleep
                shareSleep();
                break;
            case 2://weight
                shareWeight();
                break;
            case 3://sport
                shareSport();
                break;
            case 4://heart
                shareHeart();
                break;
            case 5://blood
                shareBlood();
                break;
            case 6://health
                shareHealth();
                break;
        }

    }

    /**
     * Copies the step, distance and calorie strings as given; the distance unit comes from the
     * caller, and the calorie unit from a string resource.
     */
    private void shareStep() {
        step_layout.setVisibility(View.VISIBLE);
        step_boot_layout.setVisibility(View.VISIBLE);
        String step = getIntent().getStringExtra("step");
        String distance = getIntent().getStringExtra("distance");
        String calorie = getIntent().getStringExtra("calorie");
        String unit = getIntent().getStringExtra("unit");
        step_text.setText(step);
        distance_text.setText(distance);
        distance_unit.setText(unit);
        cal_text.setText(calorie);
        cal_unit.setText(getResources().getString(R.string.calorie_unit));
    }

    private void shareSleep() {
        sleep_layout.setVisibility(View.VISIBLE);
        sleep_boot_layout.setVisibility(View.VISIBLE);
        // Expects "sleep" as hours and minutes joined by a colon: "7:30" splits into hour "7" and
        // minute "30". A value without a colon has no index 1 and throws.
        String sleep_total_txt = getIntent().getStringExtra("sleep");
        String deep = getIntent().getStringExtra("deep");
        String light = getIntent().getStringExtra("light");
        String awake = getIntent().getStringExtra("wake");
        String total_hour = sleep_total_txt.split(":")[0];
        String total_minute = sleep_total_txt.split(":")[1];
        sleep_total_text_hour.setText(total_hour);
        sleep_total_text_minute.setText(total_minute);
        share_awake_tx.setText(awake);
        share_light_tx.setText(light);
        share_deep_tx.setText(deep);
    }

    private void shareHeart() {
        heart_layout.setVisibility(View.VISIBLE);
        heart_boot_layout.setVisibility(View.VISIBLE);
        String ave = getIntent().getStringExtra("ave");
        String min = getIntent().getStringExtra("min");
        String max = getIntent().getStringExtra("max");
        // A value of exactly "0" is shown as "--", so a day with no readings shows dashes, not
        // zeros. Each extra must be present, because equals is called on it.
        share_heart_average_tx.setText(ave.equals("0") ? "--" : ave);
        share_heart_min_tx.setText(min.equals("0") ? "--" : min);
        share_heart_max_tx.setText(max.equals("0") ? "--" : max);
    }

    private void shareBlood() {
        bloodPressure_layout.setVisibility(View.VISIBLE);
        bloodpressure_boot_layout.setVisibility(View.VISIBLE);
        String min = getIntent().getStringExtra("min");
        String max = getIntent().getStringExtra("max");
        share_bloodpressure_max_tx.setText(max);
        share_bloodpressure_min_tx.setText(min);
    }

    /**
     * Shows only the main sport panel and writes the "calorie" extra into sport_hours_text; the
     * other sport fields keep their layout defaults.
     */
    private void shareSport() {
        sport_layout.setVisibility(View.VISIBLE);
        String cal = getIntent().getStringExtra("calorie");
        sport_hours_text.setText(cal);
    }

    private void shareWeight() {
        weight_layout.setVisibility(View.VISIBLE);
        weight_boot_layout.setVisibility(View.VISIBLE);
        String weight = getIntent().getStringExtra("weight");
        String change = getIntent().getStringExtra("change");
        String state = getIntent().getStringExtra("state");
        String unit = getIntent().getStringExtra("unit");
        // Missing "compare" reads as 0, which picks the same icon as a negative change.
        float compare = getIntent().getFloatExtra("compare", 0);
        tvWeight.setText(weight);
        // The same unit extra labels both the current weight and the change value.
        tvUnitWeight.setText(unit);
        change_text.setText(change);
        change_unit.setText(unit);
        state_text.setText(state);
        // Only a strictly positive compare picks ico_share_add; 0 or less picks ico_share_ver.
        ivLast.setImageResource(compare > 0 ? R.mipmap.ico_share_add : R.mipmap.ico_share_ver);
    }

    /**
     * Shows the health score, the sport text and the sleep text as passed by the caller, with no
     * formatting.
     */
    private void shareHealth() {
        health_layout.setVisibility(View.VISIBLE);
        health_boot_layout.setVisibility(View.VISIBLE);
        String health = getIntent().getStringExtra("health");
        String sport = getIntent().getStringExtra("sport");
        String sleep = getIntent().getStringExtra("sleep");
        health_text.setText(health);
        sport_text.setText(sport);
        sleep_text.setText(sleep);
    }

    private void initView() {

        tvWeight = (TextView) findViewById(R.id.tvWeight);
        tvUnitWeight = (TextView) findViewById(R.id.tvUnitWeight);

        weight_layout = (LinearLayout) findViewById(R.id.weight_layout);
        change_text = (TextView) findViewById(R.id.change_text);
        change_unit = (TextView) findViewById(R.id.change_unit);
        state_text = (TextView) findViewById(R.id.state_text);
        weight_boot_layout = (LinearLayout) findViewById(R.id.weight_boot_layout);

        health_text = (TextView) findViewById(R.id.health_text);
        health_layout = (LinearLayout) findViewById(R.id.health_layout);
        health_boot_layout = (LinearLayout) findViewById(R.id.health_boot_layout);

        sport_text = (TextView) findViewById(R.id.sport_text);
        sleep_text = (TextView) findViewById(R.id.sleep_text);

        share_view_layout = (LinearLayout) findViewById(R.id.share_view_layout);

        step_layout = (LinearLayout) findViewById(R.id.step_layout);
        step_boot_layout = (LinearLayout) findViewById(R.id.step_boot_layout);

        sleep_layout = (LinearLayout) findViewById(R.id.sleep_layout);
        sleep_boot_layout = (LinearLayout) findViewById(R.id.sleep_boot_layout);

        heart_layout = (LinearLayout) findViewById(R.id.heart_layout);
        heart_boot_layout = (LinearLayout) findViewById(R.id.heart_boot_layout);

        sport_layout = (LinearLayout) findViewById(R.id.sport_layout);
        sport_boot_layout = (LinearLayout) findViewById(R.id.sport_boot_layout);

        bloodPressure_layout = (LinearLayout) findViewById(R.id.bloodPressure_layout);
        bloodpressure_boot_layout = (LinearLayout) findViewById(R.id.bloodpressure_boot_layout);


        qq_share = (LinearLayout) findViewById(R.id.qq_share);
        facebook_share = (LinearLayout) findViewById(R.id.facebook_share);
        weibo_share = (LinearLayout) findViewById(R.id.weibo_share);
        share_wx = (LinearLayout) findViewById(R.id.share_wx);

        qzone_share_ = (LinearLayout) findViewById(R.id.qzone_share_);
        wx_f_share = (LinearLayout) findViewById(R.id.wx_f_share);
        twitter_share = (LinearLayout) findViewById(R.id.twitter_share);
        whatsapp_share = (LinearLayout) findViewById(R.id.whatsapp_share);

        civUserIcon = (CircleImageView) findViewById(R.id.civUserIcon);
        name = (TextView) findViewById(R.id.name);
        time_tx = (TextView) findViewById(R.id.time);
        // The share image is written into this directory and read back from it by path, so every
        // share relies on it.
        imgPath = SysUtils.createSDCardDir("/smartwristband/share");


        String imgsPath = SysUtils.createSDCardDir("/smartwristband/imgs");
        // A head image is looked for only when a non-empty imgs directory path comes back;
        // otherwise the avatar keeps its layout image.
        if (imgsPath.length() != 0) {
            String headImgPath = imgsPath + "/headimg.jpg";
            // An existing headimg.jpg is decoded through MediaStore; if decoding throws, the trace
            // is printed and the avatar keeps its layout image. Without the file the male drawable
            // is used.
            if (SysUtils.fileIsExists(headImgPath) == true) {
                try {
                    File file = new File(headImgPath);
                    Bitmap bmpDefaultPic = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(file));
                    civUserIcon.setImageBitmap(bmpDefaultPic);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                civUserIcon.setImageResource(R.drawable.male);
            }
        }

        // Reads the stored account and nickname through the shared helper held by
        // BleFragmentActivity.
        String account = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "passport", "");
        String usernameStr = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "nickname", "");
        // The nickname is shown only when an account is stored; without one the name stays blank
        // even if a nickname exists.
        if (account.length() != 0) {//account
            name.setText(usernameStr);
        } else {
            name.setText("");
        }

        step_text = (TextView) findViewById(R.id.step_text);
        distance_text = (TextView) findViewById(R.id.distance_text);
        cal_text = (TextView) findViewById(R.id.cal_text);
        distance_unit = (TextView) findViewById(R.id.distance_unit);
        cal_unit = (TextView) findViewById(R.id.cal_unit);

        sleep_total_text_minute = (TextView) findViewById(R.id.sleep_total_text_minute);
        sleep_total_text_hour = (TextView) findViewById(R.id.sleep_total_text_hour);
        share_awake_tx = (TextView) findViewById(R.id.share_awake_tx);
        share_light_tx = (TextView) findViewById(R.id.share_light_tx);
        share_deep_tx = (TextView) findViewById(R.id.share_deep_tx);

        share_heart_average_tx = (TextView) findViewById(R.id.share_heart_average_tx);
        share_heart_min_tx = (TextView) findViewById(R.id.share_heart_min_tx);
        share_heart_max_tx = (TextView) findViewById(R.id.share_heart_max_tx);

        sport_type_text = (TextView) findViewById(R.id.sport_type_text);
        sport_hours_text = (TextView) findViewById(R.id.sport_hours_text);
        sport_cal_text = (TextView) findViewById(R.id.sport_cal_text);

        share_bloodpressure_max_tx = (TextView) findViewById(R.id.share_bloodpressure_max_tx);
        share_bloodpressure_min_tx = (TextView) findViewById(R.id.share_bloodpressure_min_tx);
        // All eight platform buttons share this activity's onClick, which decides by view id which
        // platform to use.
        qq_share.setOnClickListener(this);
        facebook_share.setOnClickListener(this);
        weibo_share.setOnClickListener(this);
        share_wx.setOnClickListener(this);
        qzone_share_.setOnClickListener(this);
        wx_f_share.setOnClickListener(this);
        twitter_share.setOnClickListener(this);
        whatsapp_share.setOnClickListener(this);

        RelativeLayout llBack = (RelativeLayout) findViewById(R.id.llBack);
        // Back gets its own listener, so onClick here only has to handle the platform buttons.
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ivLast = (ImageView) findViewById(R.id.ivLast);
    }

    @Override
    public void onClick(View v) {
        // Renders the current card to share.jpg before choosing a platform, so the file matches
        // what is on screen; this runs on every tap.
        saveSharePicture(share_view_layout);
        switch (v.getId()) {
            case R.id.qq_share://qq
                shareByName(QQ.NAME);
                break;
            case R.id.facebook_share://facebook
                shareByName(Facebook.NAME);
                break;
            case R.id.weibo_share://xinlang
                shareByName(SinaWeibo.NAME);
                break;
            case R.id.share_wx://wx
                shareByName(Wechat.NAME);
                break;
            case R.id.qzone_share_://QZone
                shareByName(QZone.NAME);
                break;
            case R.id.wx_f_share://WechatMoments
                shareByName(WechatMoments.NAME);
                break;
            case R.id.twitter_share://Twitter
                shareByName(Twitter.NAME);
                break;
            case R.id.whatsapp_share://WhatsApp
                shareByName(WhatsApp.NAME);
                break;
        }
    }

    /**
     * Builds image-only share parameters that point at the saved share.jpg and sends them to the
     * platform found by name.
     */
    private void shareByName(String name) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(Platform.SHARE_IMAGE);
        sp.setImagePath(imgPath + "/share.jpg");
        Platform platform = ShareSDK.getPlatform(name);
        // ShareSDK returns no platform for this name here, so the user gets the not-installed
        // toast and nothing is shared.
        if (platform == null) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.app_data_share_app_not_install), Toast.LENGTH_SHORT).show();
            return;
        }
        // Results come back through this listener: errors show a toast with the error text,
        // cancels are only logged.
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onError(Platform platform, int code, Throwable error) {
                Log.i(TAG, "onError " + code);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.app_data_share_error) + error.toString(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete(Platform platform, int code, HashMap result) {
                //分享成功的回调
                Log.i(TAG, "onComplete " + code);
                // Every platform except Wechat gets the completion toast; Wechat completions are
                // only logged.
                if (!(platform.getName().equals(Wechat.NAME))) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.app_data_share_completed), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancel(Platform platform, int code) {
                //取消分享的回调
                Log.i(TAG, "onCancel " + code);
            }
        });
        //执行图片分享
        platform.share(sp);
    }

    /**
     * Hands the same share.jpg to OnekeyShare with one platform preset and lets its UI run the
     * share.
     */
    private void shareByOnekeyshare(String name) {
        OnekeyShare oks = new OnekeyShare();
        oks.setImagePath(imgPath + "/share.jpg");
        // 启动分享
        oks.setPlatform(name);
        oks.show(this);
    }

    //保存分享的图片
    private void saveSharePicture(View v) {
        // The drawing cache has to be on for getDrawingCache to return a bitmap of the view; it is
        // turned off again after the write.
        v.setDrawingCacheEnabled(true);
        try {
            // Writes over the same share.jpg on every call, so only the latest card is kept.
            File shareFile = new File(imgPath + "/share.jpg");
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(shareFile));
            // JPEG at quality 80; if opening or writing the file throws, the trace is printed and
            // the share still goes ahead with whatever file is already there.
            v.getDrawingCache().compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Turning the cache off again lets the view drop the bitmap built for the snapshot.
        v.setDrawingCacheEnabled(false);
    }
}
