// Stand-in for Samsung IAP 6's HelperUtil: whether the Galaxy Store app is installed (Android's package manager).
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.content.pm.PackageManager;

public class HelperUtil {
    static final String GALAXY_STORE_PACKAGE = "com.sec.android.app.samsungapps";

    /** 0 when the store app is installed, 2 when it is missing. */
    public static int checkAppsPackage(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GALAXY_STORE_PACKAGE, 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 2;
        }
    }
}
