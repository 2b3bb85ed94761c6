/*
 * Walks the user through up to four device settings screens, chosen by manufacturer, and keeps a
 * numbered checklist of which ones have been opened. onCreate runs initDb, initView,
 * initPermissionGuide and showGuidUI in that order. initPermissionGuide fills the step flags,
 * intents and guide layout ids, and showGuidUI uses them to show or hide the rows. A tap on a row
 * stores that step as done, opens the settings screen, and 100 ms later opens
 * PermissionGuideDetailActivity with a guide layout. The overridden startActivityForResult ticks
 * the row and clears its flag, and the activity finishes once no flag is left set.
 */
package com.lanratra.ibraceletplus.smartwristband.theme.premier;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PermissionGuideActivity extends Activity implements View.OnClickListener {

    /**
     * The steps that apply on this device. initPermissionGuide sets them and showGuidUI reads them
     * to choose the visible rows. startActivityForResult clears each one as its screen is
     * launched, and finishes the activity once all four are false.
     */
    private boolean needBootCompleted = false;
    private boolean needTrustPermission = false;
    private boolean  needProtectPermission = false;
    private boolean needBackGroundProcess = false;
    /**
     * The row for each step. Each row is also the click target that onClick switches on by view
     * id.
     */
    private LinearLayout ll_bootcompleted;
    private LinearLayout ll_trustapp;
    private LinearLayout ll_protected;
    private LinearLayout ll_backgroundprocess;
    /**
     * One intent per step. initView creates them empty and initPermissionGuide fills them in. For
     * the first three steps, onClick needs a component before it launches one.
     */
    private Intent bootCompleteIntent;
    private Intent trustIntent;
    private Intent protectIntent;
    private Intent backGroundProcessIntent;
    /**
     * A scratch holder, reassigned for each screen before being copied into an intent with
     * setComponent.
     */
    private ComponentName componentName;
    /**
     * Posts the start of the detail guide 100 ms after a settings screen has been launched.
     */
    private Handler delayHandler;
    /**
     * Guide layout ids passed to PermissionGuideDetailActivity. A value of -1 means the step has
     * no guide, so onClick opens only the settings screen.
     */
    private int resId_bootcompleted = -1;
    private int resId_trust = -1;
    private int resId_protect = -1;
    private int resId_backGroundProcess = -1;
    /**
     * Stores a done flag for each step as the text "true" or "false" under the GUIDE_TYPE_* keys.
     * onCreate reads these flags and showGuidUI and onClick write them.
     */
    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    /**
     * Holds the step number, or a tick once the step is done.
     */
    private TextView tv_step_bootcompleted;
    private TextView tv_step_trust;
    private TextView tv_step_protected;
    private TextView tv_step_backgroundprocess;
    /**
     * The action label for each row, switched to the permission_settingnow_again string once the
     * step is done.
     */
    private TextView tv_step_bootcompleted_settingnow;
    private TextView tv_step_trust_settingnow;
    private TextView tv_step_protected_settingnow;
    private TextView tv_step_backgroundprocess_settingnow;
    /**
     * Description text for each row, turned white once the step is done.
     */
    private TextView tv_desc_bootcompleted;
    private TextView tv_desc_trust;
    private TextView tv_desc_protected;
    private TextView tv_desc_backgroundprocess;
    /**
     * Request codes for the four settings screens. The startActivityForResult override maps each
     * code back to its row. All four are distinct and none equals -1, the code that plain
     * startActivity calls arrive with.
     */
    private final int RESULT_CODE_BOOTCOMPLETE = 0;
    private final int RESULT_CODE_TRUST = 1;
    private final int RESULT_CODE_PROTECTED = 2;
    private final int RESULT_CODE_BACKGROUNDPROCESS = 3;

    /**
     * Separator views between rows. showGuidUI makes one visible only when its row and some
     * earlier row are both shown.
     */
    private View view_bootcompleted;
    private View view_trustapp;
    private View view_protected;


    /**
     * Order matters here. initView reads the stored flags through the helper made in initDb, and
     * it creates the empty intents that initPermissionGuide fills. showGuidUI needs the flags set
     * by initPermissionGuide.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The platform requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_perssionsetting);

        initDb();
        initView();
        initPermissionGuide();
        showGuidUI();
    }

    /**
     * Must run before initView, which reads the stored step flags through this helper.
     */
    private void initDb() {
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 5);
    }

    private void initView() {
        ll_bootcompleted = (LinearLayout) findViewById(R.id.ll_bootcompleted);
        ll_trustapp = (LinearLayout) findViewById(R.id.ll_trustapp);
        ll_protected = (LinearLayout) findViewById(R.id.ll_protected);
        ll_backgroundprocess = (LinearLayout) findViewById(R.id.ll_backgroundprocess);

        view_bootcompleted = findViewById(R.id.view_bootcompleted);
        view_trustapp = findViewById(R.id.view_trustapp);
        view_protected = findViewById(R.id.view_protected);

        tv_step_bootcompleted = (TextView) findViewById(R.id.tv_step_bootcompleted);
        tv_step_trust = (TextView) findViewById(R.id.tv_step_trust);
        tv_step_protected = (TextView) findViewById(R.id.tv_step_protected);
        tv_step_backgroundprocess = (TextView) findViewById(R.id.tv_step_backgroundprocess);

        tv_step_bootcompleted_settingnow = (TextView) findViewById(R.id.tv_step_bootcompleted_settingnow);
        tv_step_trust_settingnow = (TextView) findViewById(R.id.tv_step_trust_settingnow);
        tv_step_protected_settingnow = (TextView) findViewById(R.id.tv_step_protected_settingnow);
        tv_step_backgroundprocess_settingnow = (TextView) findViewById(R.id.tv_step_backgroundprocess_settingnow);

        tv_desc_trust = (TextView) findViewById(R.id.tv_desc_trust);
        tv_desc_protected = (TextView) findViewById(R.id.tv_desc_protect);
        tv_desc_backgroundprocess = (TextView) findViewById(R.id.tv_desc_backgroundprocess);
        tv_desc_bootcompleted = (TextView) findViewById(R.id.tv_desc_bootcompleted);

        // All four rows share this activity's onClick, which tells them apart by view id.
        ll_bootcompleted.setOnClickListener(this);
        ll_trustapp.setOnClickListener(this);
        ll_protected.setOnClickListener(this);
        ll_backgroundprocess.setOnClickListener(this);

        // These must exist before initPermissionGuide runs, because it calls setComponent,
        // setAction and the like on them.
        bootCompleteIntent = new Intent();
        trustIntent = new Intent();
        protectIntent = new Intent();
        backGroundProcessIntent = new Intent();

        delayHandler = new Handler();

        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Boolean.valueOf is true only for the text "true", in any case. A missing key falls back
        // to "false" and leaves the row unticked.
        boolean needRefreshBootCompleted = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "GUIDE_TYPE_BOOTCOMPLETED_ENABLE", "false"));
        boolean needRefreshTrust = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "GUIDE_TYPE_TRUST_ENABLE", "false"));
        boolean needRefreshProtect = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "GUIDE_TYPE_PROTECETED_ENABLE", "false"));
        boolean needRefreshBackground = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "GUIDE_TYPE_BACKGROUNDPROCESS_ENABLE", "false"));

        // A step done on an earlier visit is drawn as complete: tick, finished backgrounds, white
        // text and the "again" label. startActivityForResult repeats the same five-view styling,
        // so changes must be made in both places.
        if (needRefreshBootCompleted) {
            tv_step_bootcompleted.setText("√");
            ll_bootcompleted.setBackground(getResources().getDrawable(R.drawable.permission_item_stepnumber_over));
            tv_desc_bootcompleted.setTextColor(getResources().getColor(R.color.white));
            tv_step_bootcompleted_settingnow.setText(R.string.permission_settingnow_again);
            tv_step_bootcompleted_settingnow.setBackground(getResources().getDrawable(R.drawable.permission_item_settingnow_over));
        }
        if (needRefreshTrust) {
            tv_step_trust.setText("√");
            ll_trustapp.setBackground(getResources().getDrawable(R.drawable.permission_item_stepnumber_over));
            tv_desc_trust.setTextColor(getResources().getColor(R.color.white));
            tv_step_trust_settingnow.setText(R.string.permission_settingnow_again);
            tv_step_trust_settingnow.setBackground(getResources().getDrawable(R.drawable.permission_item_settingnow_over));
        }
        if (needRefreshProtect) {
            tv_step_protected.setText("√");
            ll_protected.setBackground(getResources().getDrawable(R.drawable.permission_item_stepnumber_over));
            tv_desc_protected.setTextColor(getResources().getColor(R.color.white));
            tv_step_protected_settingnow.setText(R.string.permission_settingnow_again);
            tv_step_protected_settingnow.setBackground(getResources().getDrawable(R.drawable.permission_item_settingnow_over));
        }
        if (needRefreshBackground) {
            tv_step_backgroundprocess.setText("√");
            ll_backgroundprocess.setBackground(getResources().getDrawable(R.drawable.permission_item_stepnumber_over));
            tv_desc_backgroundprocess.setTextColor(getResources().getColor(R.color.white));
            tv_step_backgroundprocess_settingnow.setText(R.string.permission_settingnow_again);
            tv_step_backgroundprocess_settingnow.setBackground(getResources().getDrawable(R.drawable.permission_item_settingnow_over));
        }
    }

    /**
     * Adds nothing to the default key handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Picks the steps, settings intents and guide layouts by the lower-cased manufacturer string.
     * Each case sets only what it needs, so other flags stay false and other layout ids stay -1.
     */
    private void initPermissionGuide() {
        switch (Build.MANUFACTURER.toLowerCase()) {
            case "huawei":
                // The steps for this case depend on the major number parsed from the version
                // property that getEMUI returns.
                String emuiVersion = getEMUI();
                // The length check keeps the substring below from throwing on a short or empty
                // value. getEMUI returns "" when the property cannot be read, so such devices get
                // no steps here.
                if (null == emuiVersion || emuiVersion.length() < 11) {
                    break;
                }

                // major version number of the EMUI version string
                int emuiEnd = 10;
                // Collects the digits that run on from index 10. If the characters from index 10
                // are "4.1", the loop stops at index 11 and the major number is 4. For "10.0" it
                // stops at 12 and gives 10.
                while (emuiEnd < emuiVersion.length() && Character.isDigit(emuiVersion.charAt(emuiEnd))) {
                    emuiEnd++;
                }
                int emuiMajor = Integer.valueOf(emuiVersion.substring(10, emuiEnd));
                // Thresholds are tried from the highest down, so 10 lands in the first branch.
                // Majors of 5 and up, and 4, open the same two screens but with different guides.
                // A major of 3 uses another boot screen and adds the protect step. Anything lower
                // gets only the boot step.
                if (emuiMajor >= 5) {
                    needBootCompleted = true;
                    needTrustPermission = true;
                    componentName = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                    bootCompleteIntent.setComponent(componentName);
                    componentName = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
                    trustIntent.setComponent(componentName);
                    resId_bootcompleted = R.layout.permission_boot_three;
                    resId_trust = R.layout.permission_trust_three_honor;
                } else if (emuiMajor >= 4) {
                    needBootCompleted = true;
                    needTrustPermission = true;
                    componentName = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                    bootCompleteIntent.setComponent(componentName);
                    componentName = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
                    trustIntent.setComponent(componentName);
                    resId_bootcompleted = R.layout.permission_boot_one;
                    resId_trust = R.layout.permission_boot_two;
                } else if (emuiMajor >= 3) {
                    needBootCompleted = true;
                    needTrustPermission = true;
                    needProtectPermission = true;
                    // unflattenFromString reads "package/.Class" and expands the leading dot
                    // against the package name.
                    componentName = ComponentName.unflattenFromString("com.huawei.systemmanager/.optimize.bootstart.BootStartActivity");
                    bootCompleteIntent.setComponent(componentName);
                    componentName = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
                    trustIntent.setComponent(componentName);
                    componentName = ComponentName.unflattenFromString("com.huawei.systemmanager/.optimize.process.ProtectActivity");
                    protectIntent.setComponent(componentName);
                    resId_bootcompleted = R.layout.permission_boot_one;
                    resId_trust = R.layout.permission_boot_two;
                    resId_protect = R.layout.permission_protected_one_honor;
                } else {
                    needBootCompleted = true;
                    componentName = ComponentName.unflattenFromString("com.huawei.systemmanager/.optimize.bootstart.BootStartActivity");
                    bootCompleteIntent.setComponent(componentName);
                    resId_bootcompleted = R.layout.permission_boot_one;
                }
                break;

            // This case uses an action, a category and the app's package name as an extra instead
            // of a component. The background case in onClick therefore does not check for a
            // component.
            case "meizu":
                needBackGroundProcess = true;
                backGroundProcessIntent.setAction("com.meizu.safe.security.SHOW_APPSEC");
                backGroundProcessIntent.addCategory(Intent.CATEGORY_DEFAULT);
                backGroundProcessIntent.putExtra("packageName", getPackageName());
                resId_backGroundProcess = R.layout.permission_meizu;
                break;

            // A single auto-start step that opens its screen directly by component.
            case "xiaomi":
                needBootCompleted = true;
                componentName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
                bootCompleteIntent.setComponent(componentName);
                resId_bootcompleted = R.layout.permission_boot_one_xiaomi;
                break;

            case "samsung":
                needBootCompleted = true;
                // setClassName sets the component the same way setComponent does in the other
                // cases.
                bootCompleteIntent.setClassName("com.samsung.android.sm", "com.samsung.android.sm.app.dashboard.SmartManagerDashBoardActivity");
                resId_bootcompleted = R.layout.permission_samsung;
                break;

            case "oppo":
                needBootCompleted = true;
                needTrustPermission = true;
                componentName = ComponentName.unflattenFromString("com.color.safecenter/.permission.startup.StartupAppListActivity");
                bootCompleteIntent.setComponent(componentName);
                componentName = ComponentName.unflattenFromString("com.color.safecenter/.permission.PermissionManagerActivity");
                trustIntent.setComponent(componentName);
                resId_bootcompleted = R.layout.permission_boot_one_oppo;
                resId_trust = R.layout.permission_trust_three_oppo;
                break;

            // resId_backGroundProcess stays -1, so the background step opens its screen with no
            // guide after it.
            case "vivo":
                needBootCompleted = true;
                needProtectPermission = true;
                needBackGroundProcess = true;
                componentName = ComponentName.unflattenFromString("com.iqoo.secure/.MainActivity");
                bootCompleteIntent.setComponent(componentName);
                componentName = ComponentName.unflattenFromString("com.iqoo.secure/com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity");
                protectIntent.setComponent(componentName);
                componentName = ComponentName.unflattenFromString("com.vivo.abe/com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity");
                backGroundProcessIntent.setComponent(componentName);
                resId_bootcompleted = R.layout.permission_vivo;
                resId_protect = R.layout.permission_protected_one_vivo;
                resId_backGroundProcess = -1;
                break;

            // Other manufacturers get only the boot step, with an intent that has no component.
            // onClick then falls back to the general Settings screen.
            default:
                needBootCompleted = true;
                break;
        }
    }


    /**
     * Reads a system property by running the getprop command and returns the first line of its
     * output. Returns null when reading throws an IOException, and also when the command prints
     * nothing, because readLine gives null at end of stream.
     */
    public static String getSystemProperty(String key) {

        BufferedReader reader = null;
        try {
            final Process process = Runtime.getRuntime().exec("getprop " + key);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            String line = reader.readLine();
            reader.close();
            return line;
        } catch (IOException e) {
            // The error is only logged, and the method then falls through to return null.
            Log.e("mytest", "Unable to read sysprop " + key, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("mytest", "Exception while closing InputStream", e);
                }
            }
        }
        return null;
    }

    /**
     * 获取emui版本号
     */
    private String getEMUI() {
        // Starts empty, so the caller's length check rejects the value if any reflective step
        // below fails.
        String emuiVersion = "";
        try {
            // android.os.SystemProperties is not part of the public SDK, so it is reached by
            // reflection. get is static, so invoke ignores the receiver passed to it.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            emuiVersion = (String) get.invoke(c, "ro.build.version.emui");
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | ClassNotFoundException | NoSuchMethodException e) {
            // Reflection failures are only printed, and the empty default is returned.
            e.printStackTrace();
        }
        return emuiVersion;
    }

    /**
     * Shows only the needed rows and numbers them in screen order, so hidden rows leave no gap.
     * For example, with the boot, protect and background steps needed, those rows read 1, 2 and 3
     * and the trust row is hidden.
     */
    private void showGuidUI() {

        int currStep = 1;

        if (needBootCompleted) {
            ll_bootcompleted.setVisibility(View.VISIBLE);
            // The post-increment puts the current number into the text and moves the counter on
            // for the next visible row.
            tv_step_bootcompleted.setText(currStep++ + "");
        } else {
            ll_bootcompleted.setVisibility(View.GONE);
            // A step that does not apply on this device is stored as done, so onCreate draws it as
            // complete on later visits.
            IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "GUIDE_TYPE_BOOTCOMPLETED_ENABLE", String.valueOf(true));
        }

        if (needTrustPermission) {
            ll_trustapp.setVisibility(View.VISIBLE);
            tv_step_trust.setText(currStep++ + "");
        } else {
            ll_trustapp.setVisibility(View.GONE);
            IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "GUIDE_TYPE_TRUST_ENABLE", String.valueOf(true));
        }

        if (needProtectPermission) {
            ll_protected.setVisibility(View.VISIBLE);
            tv_step_protected.setText(currStep++ + "");
        } else {
            ll_protected.setVisibility(View.GONE);
            IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "GUIDE_TYPE_PROTECETED_ENABLE", String.valueOf(true));
        }

        if (needBackGroundProcess) {
            ll_backgroundprocess.setVisibility(View.VISIBLE);
            tv_step_backgroundprocess.setText(currStep++ + "");
        } else {
            ll_backgroundprocess.setVisibility(View.GONE);
            IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "GUIDE_TYPE_BACKGROUNDPROCESS_ENABLE", String.valueOf(true));
        }

        // Each separator needs its own row shown plus at least one earlier row. With only the
        // protect and background steps needed, view_protected shows and the other two separators
        // stay hidden.
        if (needBootCompleted && needTrustPermission) {
            view_bootcompleted.setVisibility(View.VISIBLE);
        }
        if (needProtectPermission && (needBootCompleted || needTrustPermission)) {
            view_trustapp.setVisibility(View.VISIBLE);
        }
        if (needBackGroundProcess && (needBootCompleted || needTrustPermission || needProtectPermission)) {
            view_protected.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the tapped step as done before launching anything. The step therefore counts as done
     * even if the user backs out, or if the launch fails and the catch block takes over.
     */
    @Override
    public void onClick(final View view) {

        // One detail intent is built per click, and each case adds its own extras to it.
        final Intent detailIntent = new Intent(PermissionGuideActivity.this, PermissionGuideDetailActivity.class);

        try {

            switch (view.getId()) {

                case R.id.ll_bootcompleted:

                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "GUIDE_TYPE_BOOTCOMPLETED_ENABLE", String.valueOf(true));

                    // The settings screen starts first. The guide is posted 100 ms later so that
                    // it starts after that screen.
                    if (null != bootCompleteIntent && null != bootCompleteIntent.getComponent()) {

                        startActivityForResult(bootCompleteIntent, RESULT_CODE_BOOTCOMPLETE);

                        if (-1 != resId_bootcompleted) {
                            Bundle bundle = new Bundle();
                            // Each step sends the type with its own extra key:
                            // resId_bootcompleted, resId_trust, resId_protected or
                            // resId_backgroundprocess.
                            bundle.putInt("type", CommonAttributes.GUIDE_TYPE_BOOTCOMPLETED);
                            bundle.putInt("resId_bootcompleted", resId_bootcompleted);
                            detailIntent.putExtras(bundle);

                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(detailIntent);
                                }
                            }, 100);
                        }
                    } else if (null != bootCompleteIntent) {
                        // No component was set, as in the default manufacturer case, so the
                        // general Settings screen opens instead and this activity closes.
                        bootCompleteIntent.setAction(Settings.ACTION_SETTINGS);
                        startActivityForResult(bootCompleteIntent, RESULT_CODE_BOOTCOMPLETE);
                        finish();
                    }
                    break;

                case R.id.ll_trustapp:

                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "GUIDE_TYPE_TRUST_ENABLE", String.valueOf(true));

                    // Unlike the boot step, a trust intent without a component just does nothing.
                    // Its row is shown only on devices whose case sets a component for it.
                    if (null != trustIntent && null != trustIntent.getComponent()) {

                        startActivityForResult(trustIntent, RESULT_CODE_TRUST);

                        if (-1 != resId_trust) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("type", CommonAttributes.GUIDE_TYPE_TRUST);
                            bundle.putInt("resId_trust", resId_trust);
                            detailIntent.putExtras(bundle);

                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(detailIntent);
                                }
                            }, 100);
                        }
                    }
                    break;

                case R.id.ll_protected:
                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "GUIDE_TYPE_PROTECETED_ENABLE", String.valueOf(true));

                    // Protect rows appear only where a case set a component, so this check passes
                    // for every visible protect row.
                    if (null != protectIntent && null != protectIntent.getComponent()) {

                        startActivityForResult(protectIntent, RESULT_CODE_PROTECTED);

                        if (-1 != resId_protect) {

                            Bundle bundle = new Bundle();
                            bundle.putInt("type", CommonAttributes.GUIDE_TYPE_PROTECETED);
                            bundle.putInt("resId_protected", resId_protect);
                            detailIntent.putExtras(bundle);
                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(detailIntent);
                                }
                            }, 100);
                        }
                    }
                    break;

                case R.id.ll_backgroundprocess:

                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "GUIDE_TYPE_BACKGROUNDPROCESS_ENABLE", String.valueOf(true));

                    // Always true, since initView creates the intent. The intent is launched as
                    // configured, whether by component or by action.
                    if (backGroundProcessIntent != null) {

                        startActivityForResult(backGroundProcessIntent, RESULT_CODE_BACKGROUNDPROCESS);

                        if (-1 != resId_backGroundProcess) {

                            Bundle bundle = new Bundle();
                            bundle.putInt("type", CommonAttributes.GUIDE_TYPE_BACKGROUNDPROCESS);
                            bundle.putInt("resId_backgroundprocess", resId_backGroundProcess);
                            detailIntent.putExtras(bundle);

                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(detailIntent);
                                }
                            }, 100);

                        }
                    }
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Intent settingsIntent = new Intent();
            settingsIntent.setAction(Settings.ACTION_SETTINGS);
            startActivity(settingsIntent);
            finish();
        }

    }

    /**
     * Every launch in this activity passes through here. The two-argument startActivityForResult
     * calls this overload, and startActivity does too with request code -1, which matches no case.
     * A row is ticked and its flag cleared when its screen is launched, not when a result comes
     * back.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Calling super first means a failed launch throws before the row is ticked. The catch in
        // onClick then handles the failure.
        super.startActivityForResult(intent, requestCode, options);

        Log.i("mytest","requestCode : "+requestCode);

        switch (requestCode) {
            case RESULT_CODE_BOOTCOMPLETE:
                tv_step_bootcompleted.setText("√");
                ll_bootcompleted.setBackground(getResources().getDrawable(R.drawable.permission_item_stepnumber_over));
                tv_desc_bootcompleted.setTextColor(getResources().getColor(R.color.white));
                tv_step_bootcompleted_settingnow.setText(R.string.permission_settingnow_again);
                tv_step_bootcompleted_settingnow.setBackground(getResources().getDrawable(R.drawable.permission_item_settingnow_over));
                needBootCompleted = false;
                break;
            case RESULT_CODE_TRUST:
                tv_step_trust.setText("√");
                ll_trustapp.setBackground(getResources().getDrawable(R.drawable.permission_item_stepnumber_over));
                tv_desc_trust.setTextColor(getResources().getColor(R.color.white));
                tv_step_trust_settingnow.setText(R.string.permission_settingnow_again);
                tv_step_trust_settingnow.setBackground(getResources().getDrawable(R.drawable.permission_item_settingnow_over));
                needTrustPermission = false;
                break;
            case RESULT_CODE_PROTECTED:
                tv_step_protected.setText("√");
                ll_protected.setBackground(getResources().getDrawable(R.drawable.permission_item_stepnumber_over));
                tv_desc_protected.setTextColor(getResources().getColor(R.color.white));
                tv_step_protected_settingnow.setText(R.string.permission_settingnow_again);
                tv_step_protected_settingnow.setBackground(getResources().getDrawable(R.drawable.permission_item_settingnow_over));
                needProtectPermission = false;
                break;
            case RESULT_CODE_BACKGROUNDPROCESS:
                tv_step_backgroundprocess.setText("√");
                ll_backgroundprocess.setBackground(getResources().getDrawable(R.drawable.permission_item_stepnumber_over));
                tv_desc_backgroundprocess.setTextColor(getResources().getColor(R.color.white));
                tv_step_backgroundprocess_settingnow.setText(R.string.permission_settingnow_again);
                tv_step_backgroundprocess_settingnow.setBackground(getResources().getDrawable(R.drawable.permission_item_settingnow_over));
                needBackGroundProcess = false;
                break;

        }
        // Flags for steps that never applied start out false. With one needed step, a single
        // launch finishes the guide; with two, the first launch leaves it open. Guide launches
        // arriving with code -1 also run this check.
        if (!needBootCompleted && !needTrustPermission && !needProtectPermission && !needBackGroundProcess) {
            finish();
        }
    }
}
