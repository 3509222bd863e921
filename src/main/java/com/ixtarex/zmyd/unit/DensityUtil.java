/*
 * Holds small static device helpers. They convert dp to pixels, read this app's version from the
 * package manager, and check whether a package is installed.
 */
package com.ixtarex.zmyd.unit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * dp to pixel conversion (dpToPx; the other three names hand on to it), this app's version, and
 * whether QQ or WeChat is installed.
 */
public class DensityUtil {

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel for positive values. For example,
        // 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dipToPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int getVersionCode(Context context) {
        // versionCode is the integer that AppUpdater compares with the server's version.
        return getOwnPackageInfo(context).versionCode;
    }

    public static String getVersionName(Context context) {
        return getOwnPackageInfo(context).versionName;
    }

    /**
     * Both checks only ask whether the package is known to the package manager. They do not check
     * whether it can be opened.
     */
    public static boolean isQQInstalled(Context context) {
        return isInstalled(context, "com.tencent.mobileqq");
    }

    public static boolean isWeChatInstalled(Context context) {
        return isInstalled(context, "com.tencent.mm");
    }

    private static PackageInfo getOwnPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The running app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // The result is only used for its exception. The package manager throws
            // NameNotFoundException when nothing of that name is installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
