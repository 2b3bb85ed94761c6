/*
 * Asks an activity to rebuild its options menu via invalidateOptionsMenu.
 */
package com.lanratra.ibraceletplus.smartwristband;

import android.app.Activity;

class VersionHelper {
    static void refreshActionBarMenu(Activity activity) {
        activity.invalidateOptionsMenu();
    }
}
