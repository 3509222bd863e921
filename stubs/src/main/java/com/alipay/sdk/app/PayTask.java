// Stand-in for the Alipay SDK (not served by any registry; this small API is the stand-in's own).
// Alipay can't be reached: payV2 records the order string as lastOrderInfo and answers unpaid
// (resultStatus "6001", cancelled) unless a test called setPaidForTest(true) (resultStatus "9000").
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile boolean paidForTest;
    public static volatile String lastOrderInfo;

    /** Test hook: whether the next payments are answered as paid. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /**
     * The activity is ignored. Alipay's PayTask uses it to show its payment screens.
     */
    public PayTask(Activity activity) {
    }

    /** Blocks like a real payment, so call it off the main thread. Keys: resultStatus, result, memo. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        lastOrderInfo = orderInfo;
        Map<String, String> answer = new HashMap<String, String>();
        boolean paid = paidForTest;
        answer.put("resultStatus", paid ? "9000" : "6001");
        answer.put("result", paid ? orderInfo : "");
        answer.put("memo", paid ? "支付成功" : "用户取消支付");
        return answer;
    }
}
