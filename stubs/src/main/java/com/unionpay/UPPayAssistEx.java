// Stand-in for the UnionPay SDK (not served by any registry; this small API is the stand-in's own).
// UnionPay can't be reached: startPay records the trade number as lastTn and opens the stand-in
// UPPayActivity for result (request code 10); it answers the caller's onActivityResult with extra
// "pay_result" = "cancel" (unpaid) unless a test called setPaidForTest(true) ("success").
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {
    public static final int REQUEST_CODE = 10;
    static volatile boolean paidForTest;
    public static volatile String lastTn;

    /** Test hook: whether the next payments are answered as paid. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public static void startPay(Activity activity, String tn) {
        lastTn = tn;
        activity.startActivityForResult(new Intent(activity, UPPayActivity.class).putExtra("tn", tn), REQUEST_CODE);
    }
}
