/*
 * Asks the Android package manager whether the game hall app is installed and new enough for a
 * requested route. isSupported reads the route path from the params map and compares it with the
 * installed versionCode of com.nearme.play; the other methods are standalone install and version
 * checks.
 */
package com.oplus.quickgame.sdk.hall.b;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.oplus.quickgame.sdk.hall.c.HallParams;

import java.util.Map;

public class PackageChecker {

    public static boolean isSupported(Context context, Map<String, Object> params) {
        HallParams hallParams = new HallParams(params);

        int versionCode = getVersionCode(context, "com.nearme.play");
        // A missing package reports version 0, so it fails this base check. Example: version 2500
        // passes the base and /promode checks but is refused for /recommend.
        if (versionCode < 2100) {
            return false;
        }

        if (hallParams.getPath().equals("/promode") && versionCode < 2400) {
            return false;
        }

        if ((hallParams.getPath().equals("/recommend")
                || hallParams.getPath().equals("/recommend"))
                && versionCode < 2800) {
            return false;
        }

        return true;
    }

    public static boolean isPlatformInstalled(Context context) {
        return isPackageInstalled(context, "com.nearme.play");
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            if (context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA) != null) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static int getVersionCode(Context context, String packageName) {
        int result = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            if (info != null) {
                result = info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Stays 0 when the package is absent or has no info.
        return result;
    }

    public static boolean isInstantPlatformInstalled(Context context) {
        return isPackageInstalled(context, "com.nearme.instant.platform");
    }
}
