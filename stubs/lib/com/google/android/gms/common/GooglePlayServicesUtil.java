// Stand-in for Play services' GooglePlayServicesUtil: answers from whether the Play services package is installed (it is not on a plain phone or under Robolectric, so the app takes its Baidu path).
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            // Only installation is checked here. Play services also reports an outdated or
            // disabled package.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
