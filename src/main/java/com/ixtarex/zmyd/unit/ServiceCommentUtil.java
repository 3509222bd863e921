/*
 * Forwards to ServiceCommentDialog.showServiceComments with the same order id and source, and adds
 * nothing of its own.
 */
package com.ixtarex.zmyd.unit;

import android.content.Context;

/**
 * Same rating flow as ServiceCommentDialog, under the name the "my service" list calls.
 */
public class ServiceCommentUtil {

    public static void showServiceComments(Context context, int osId, int source) {
        ServiceCommentDialog.showServiceComments(context, osId, source);
    }
}
