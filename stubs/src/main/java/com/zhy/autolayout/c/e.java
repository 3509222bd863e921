// Stand-in for AndroidAutoLayout (not served by any registry), under the obfuscated name the app
// calls: e.a(Context, boolean) gives the screen size in pixels.
package com.zhy.autolayout.c;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class e {
    /** Returns {width, height}; with useDeviceSize the full device size, else the app's area. */
    public static int[] a(Context context, boolean useDeviceSize) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        if (useDeviceSize) {
            // Unlike the library, no fallback below API 17, where getRealMetrics is missing.
            display.getRealMetrics(metrics);
        } else {
            display.getMetrics(metrics);
        }
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
