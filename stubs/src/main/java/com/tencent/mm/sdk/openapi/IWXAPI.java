// Stand-in for the old WeChat SDK com.tencent.mm.sdk (not served by any registry): the app's link to WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Only two methods here; the SDK's IWXAPI also has registerApp, isWXAppInstalled and more.
 */
public interface IWXAPI {
    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
