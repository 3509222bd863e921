/*
 * Receives WeChat SDK responses and, for a payment result, uses the static pendingPayType and
 * pendingOrderId to pick which screens to flag or refresh. Intents reach wxApi.handleIntent from
 * both onCreate and onNewIntent, and the SDK then calls onResp on this activity. Most screens are
 * told through static flags that they read later, while some fragments are refreshed at once
 * through their static instance. Every payment response ends in finish(), while other response
 * types leave the activity open.
 */
package com.ixtarex.zmyd.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixtarex.zmyd.ui.activity.BalanceActivity;
import com.ixtarex.zmyd.ui.activity.ConFirmOrderGoodActivity;
import com.ixtarex.zmyd.ui.activity.ConFirmOrderGoodsActivity;
import com.ixtarex.zmyd.ui.activity.ConFirmOrderServiceActivity;
import com.ixtarex.zmyd.ui.activity.CouponDetailsActivity;
import com.ixtarex.zmyd.ui.activity.CouponsActivity;
import com.ixtarex.zmyd.ui.activity.OrderDetailsActivity;
import com.ixtarex.zmyd.ui.activity.OrderDetailsServiceActivity;
import com.ixtarex.zmyd.ui.activity.RedBaoDetailsActivity;
import com.ixtarex.zmyd.ui.fragment.AwaitPayFragment;
import com.ixtarex.zmyd.ui.fragment.ServiceAwaitPayFragment;
import com.ixtarex.zmyd.ui.fragment.ServiceAwaitYuyueFragment;
import com.ixtarex.zmyd.ui.fragment.ShoppingFragment;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{

	public static int pendingPayType=0;// 支付来源类型，决定支付结果返回后通知哪个页面
	/**
	 * Minus one means no order is pending; only cases 3 and 4 reset it after use.
	 */
	public static int pendingOrderId=-1;
    private IWXAPI wxApi;
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onNewIntent depends on wxApi being created here first.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.handleIntent(getIntent(), this);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps getIntent() in step with the response just handled.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		LogUtil.logError("resp.errCode === "+resp.errCode);
		// Responses of any other type skip every branch, including finish().
		if (resp.getType() == 5) {// 微信支付结果

			if (resp.errCode == 0) {// 成功
				// Values 1 to 11 are handled; any other value does nothing on success.
				switch (pendingPayType) {
				case 1:
					ConFirmOrderGoodActivity.payFinished = true;
					break;
				case 2:
					ConFirmOrderGoodsActivity.payFinished = true;
					break;
				case 3:
					// Any exception from the fragment calls is ignored, so pendingOrderId is still
					// reset below.
					try {
						AwaitPayFragment.pendingRemovalOrderId = pendingOrderId;
						AwaitPayFragment.instance.onResume();
						ShoppingFragment.needRefresh = true;
						ShoppingFragment.instance.onResume();
					} catch (Exception e) {

					}
					// Clearing the id keeps a later payment from reusing this order.
					pendingOrderId = -1;
					break;
				case 4:
					// The detail page gets the id before it is cleared below.
					startActivity(new Intent(this, OrderDetailsActivity.class).putExtra("order_id", pendingOrderId));
					try {
						AwaitPayFragment.pendingRemovalOrderId = pendingOrderId;
						AwaitPayFragment.instance.onResume();
						ShoppingFragment.needRefresh = true;
						ShoppingFragment.instance.onResume();
					} catch (Exception e) {

					}
					pendingOrderId = -1;
					break;
				case 5:
					RedBaoDetailsActivity.needRefresh = true;
					break;
				case 6:
					CouponsActivity.needRefresh = true;
					break;
				case 7:
					BalanceActivity.paySuccess = true;
					break;
				case 8:
					// The extra "orderlist" goes with the order id to the service detail page.
					startActivity(new Intent(this, OrderDetailsServiceActivity.class).putExtra("order_id", pendingOrderId).putExtra("type", "orderlist"));
					ServiceAwaitPayFragment.pendingOrderId = pendingOrderId;
					ServiceAwaitPayFragment.instance.onResume();
					break;
				case 9:
					try{
						ServiceAwaitPayFragment.pendingOrderId = pendingOrderId;
						ServiceAwaitPayFragment.instance.onResume();
						ServiceAwaitYuyueFragment.reloadPending = true;
						ServiceAwaitYuyueFragment.instance.onResume();
					}catch (Exception e){
						
					}
					break;
				case 10:
					// Flags the service detail page, then refreshes the same lists as case 9.
					OrderDetailsServiceActivity.sNeedRefresh = true;
					try{
						ServiceAwaitPayFragment.pendingOrderId = pendingOrderId;
						ServiceAwaitPayFragment.instance.onResume();
						ServiceAwaitYuyueFragment.reloadPending = true;
						ServiceAwaitYuyueFragment.instance.onResume();
					}catch (Exception e){
						
					}
				break;
				case 11:
					CouponDetailsActivity.needRefresh = true;
					// Refreshes the coupon detail screen at once as well as flagging it.
					CouponDetailsActivity.instance.onResume();
					break;
				default:
					break;
				}
			} else if (resp.errCode == -1) {// 错误
			} else if (resp.errCode == -2) {// 取消
				ToastUtils.showToast("\u53d6\u6d88\u652f\u4ed8", this);
				// On cancel only the two goods confirm screens are flagged, with the same flag as
				// on success.
				switch (pendingPayType) {
				case 1:
					ConFirmOrderGoodActivity.payFinished = true;
					break;
				case 2:
					ConFirmOrderGoodsActivity.payFinished = true;
					break;
				default:
					break;
				}
			}
			// Runs for every payment result code, including failure and cancel.
			if(pendingPayType == 9){
				ConFirmOrderServiceActivity.shouldFinishOnResume = true;
			}
			finish();
		}
	}
}
