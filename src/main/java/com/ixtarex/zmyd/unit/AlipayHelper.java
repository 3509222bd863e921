/*
 * Runs one Alipay payment per instance. The constructor does all the work, so a caller only
 * creates the object and waits for the callback.
 */
package com.ixtarex.zmyd.unit;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * 支付宝支付：创建即在后台线程发起支付，结果回到主线程交给 PayCallback。
 */
public class AlipayHelper {
    private static final String RESULT_SUCCESS = "9000";

    public interface PayCallback {
        void onPaySuccess(String result);

        void onPayFailure(String result);
    }

    public AlipayHelper(final String orderInfo, final Activity activity, final PayCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // payV2 blocks until the user leaves the payment flow, which is why it runs on
                // this thread and not on the main one.
                final Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // "9000" is the only status counted as success. Any other value, including
                        // a missing resultStatus, goes to onPayFailure with the memo text.
                        if (RESULT_SUCCESS.equals(result.get("resultStatus"))) {
                            callback.onPaySuccess(result.get("result"));
                        } else {
                            callback.onPayFailure(result.get("memo"));
                        }
                    }
                });
            }
        }).start();
    }
}
