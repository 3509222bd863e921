/*
 * Builds a WeChat PayReq from order fields the server has already signed, and sends it through the
 * WeChat SDK.
 */
package com.ixtarex.zmyd.unit;

import android.content.Context;

import com.ixtarex.zmyd.bean.WXPayBean;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付：结果由 wxapi.WXPayEntryActivity 接收。
 */
public class WeChatPayUtils {
    public static void startWeChatPay(Context context, WXPayBean payInfo) {
        PayReq req = new PayReq();
        req.appId = payInfo.appid;
        req.partnerId = payInfo.partnerid;
        req.prepayId = payInfo.prepayid;
        // The bean's pack field fills packageValue.
        req.packageValue = payInfo.pack;
        req.nonceStr = payInfo.noncestr;
        req.timeStamp = payInfo.timestamp;
        req.sign = payInfo.sign;
        // The API object is created on each call, with the order's own appid.
        WXAPIFactory.createWXAPI(context, payInfo.appid).sendReq(req);
    }
}
