// Stand-in for the old WeChat SDK com.tencent.mm.sdk (not served by any registry). WeChat can't be
// reached: sendReq(PayReq) records the request as lastReq and answers at once the way WeChat does,
// by starting <app package>.wxapi.WXPayEntryActivity with a payment answer (type 5) that
// handleIntent hands to the activity's onResp. The answer is unpaid (errCode -2, cancelled) unless
// a test called setPaidForTest(true) (errCode 0).
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    private static final String EXTRA_TYPE = "wxapi_resp_type";
    private static final String EXTRA_ERR_CODE = "wxapi_resp_err_code";
    private static boolean paidForTest;
    public static BaseReq lastReq;

    /** Test hook: whether the next payments are answered as paid. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /**
     * appId is ignored, unlike the SDK, which binds the API to that WeChat app.
     */
    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean sendReq(BaseReq req) {
                lastReq = req;
                // Non-payment requests just return false here; the SDK would pass them to WeChat.
                if (!(req instanceof PayReq)) {
                    return false;
                }
                String pkg = context.getPackageName();
                Intent answer = new Intent().setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity")
                        .putExtra(EXTRA_TYPE, 5)
                        .putExtra(EXTRA_ERR_CODE, paidForTest ? 0 : -2);
                if (!(context instanceof Activity)) {
                    answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_TYPE)) {
                    return false;
                }
                handler.onResp(new BaseResp(intent.getIntExtra(EXTRA_TYPE, 0), intent.getIntExtra(EXTRA_ERR_CODE, -1)));
                return true;
            }
        };
    }
}
