/*
 * Shows short toasts from either a text or a string resource.
 */
package com.ixtarex.zmyd.unit;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts. The message comes first and the context second.
 */
public class ToastUtils {

    public static void showToast(String msg, Context context) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int resId, Context context) {
        // Both resource overloads end in showToast(String, Context), so every toast is built the
        // same way.
        showToastResource(resId, context);
    }

    public static void showToastResource(int resId, Context context) {
        showToast(context.getString(resId), context);
    }
}
