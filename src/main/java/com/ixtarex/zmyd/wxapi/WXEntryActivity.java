/*
 * Hands WeChat SDK callbacks to the Umeng share callback activity it extends.
 */
package com.ixtarex.zmyd.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
