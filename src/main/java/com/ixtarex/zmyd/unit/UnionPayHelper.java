/*
 * Hands a UnionPay transaction number to the UnionPay SDK, which starts the payment from the given
 * activity.
 */
package com.ixtarex.zmyd.unit;

import android.app.Activity;

import com.unionpay.UPPayAssistEx;

/**
 * 银联支付：结果在 activity 的 onActivityResult 中以 "pay_result" 返回。
 */
public class UnionPayHelper {
    public static void startUnionPay(String tn, Activity activity) {
        UPPayAssistEx.startPay(activity, tn);
    }
}
