/*
 * Shows one coupon, passed in as JSON under the conn extra, and drives its buy, claim, pay and use
 * actions from a single button. onCreate parses the coupon and calls setupViews to bind widgets.
 * It then calls initViews to fill them and to pick the button text from coupon_status. A store
 * request for from_store_id fills the owner panel when it returns. Buying returns an order number
 * kept in orderSn, which the payment popup and each payment request then use. A successful claim,
 * balance payment or Alipay payment switches the status to canuse through markUsable, and the
 * static instance and needRefresh fields let other screens reach this one.
 */
package com.ixtarex.zmyd.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.AliPayBean;
import com.ixtarex.zmyd.bean.CouponBean;
import com.ixtarex.zmyd.bean.OrderSnBean;
import com.ixtarex.zmyd.bean.StoreHomeBean;
import com.ixtarex.zmyd.bean.WXPayBean;
import com.ixtarex.zmyd.bean.YinLianPayBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.session.ShareDialog;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.ui.fragment.HomeFragment;
import com.ixtarex.zmyd.unit.AlipayHelper;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.unit.UnionPayHelper;
import com.ixtarex.zmyd.unit.WeChatPayUtils;
import com.ixtarex.zmyd.view.BalancePopupWindow;
import com.ixtarex.zmyd.view.PwdEditText;
import com.ixtarex.zmyd.wxapi.WXPayEntryActivity;

public class CouponDetailsActivity extends BaseHeadActivity{

    /**
     * Holds the most recently created screen, assigned in onCreate so other screens can reach it
     * through this static field.
     */
    public static CouponDetailsActivity instance = null;
    /**
     * While true, every onResume marks the coupon usable; this class only reads the flag and never
     * sets or clears it.
     */
    public static boolean needRefresh = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_bao_details);
        instance = this;
        LogUtil.logError(getIntent().getStringExtra("conn"));
        // The raw conn JSON stays in the intent and is later forwarded unchanged as the
        // redEnvelope extra, so only this parsed copy tracks status changes.
        coupon = new Gson().fromJson(getIntent().getStringExtra("conn"), CouponBean.class);
        // Names the screen that opened this one; the common-coupon branch compares it with message
        // and coupons to decide which screens to close.
        fromSource = getIntent().getStringExtra("from");
        setHeadTitle(coupon.title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Sharing is offered only for coupons that are up for resale.
        if (coupon.is_sale){
            setRightImageButton(R.mipmap.ic_share,  new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ShareDialog keeps its context in a static field, so it is assigned before
                    // each show.
                    ShareDialog.context = context;
                    ShareDialog.showShareDialog(coupon.shar_logo, coupon.share_link, "来自于" + coupon.store_name + "红包分享", coupon.coupon_name);
                }
            });
        }
        // Views are bound before the store request starts because its callback writes into the
        // owner text views.
        setupViews();
        // A store id of zero or less means no linked store, so no request is made and the owner
        // fields keep their layout text.
        if (coupon.from_store_id > 0)
            ApiRequests.getStoreHome(context, coupon.from_store_id, new StoreInfoCallback(context));
        initViews();
    }

    /**
     * Binds every widget and sizes the header; it must run before initViews and before any
     * callback touches these fields.
     */
    private void setupViews() {
        backgroundLayout = (RelativeLayout) findViewById(R.id.background);
        ViewGroup.LayoutParams layoutParams = backgroundLayout.getLayoutParams();
        // Gives the header a 750:364 ratio to the screen width; for a 1080-pixel width, 1080 / 750
        // * 364 = 524.16, cast to 524 pixels.
        layoutParams.height = (int) (Float.valueOf(MainActivity.screenWidth) / 750.0f * 364.0f);
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        backgroundLayout.setLayoutParams(layoutParams);

        priceText = (TextView) findViewById(R.id.red_bao_price);
        timeText = (TextView) findViewById(R.id.time);
        buyFeeText = (TextView) findViewById(R.id.buy_fee);
        descText = (TextView) findViewById(R.id.conpon_desc);
        storeLayout = (LinearLayout) findViewById(R.id.store_layout);
        storeThumb = (ImageView) findViewById(R.id.store_thumb);
        storeNameText = (TextView) findViewById(R.id.store_name);
        goodLayout = (LinearLayout) findViewById(R.id.good_layout);
        goodThumb = (ImageView) findViewById(R.id.good_thumb);
        goodNameText = (TextView) findViewById(R.id.good_name);
        goodPriceText = (TextView) findViewById(R.id.good_price);
        payButton = (Button) findViewById(R.id.btn_pay);
        ownerNameText = (TextView) findViewById(R.id.store_user_name);
        ownerSexText = (TextView) findViewById(R.id.store_user_sex);
        ownerAgeText = (TextView) findViewById(R.id.store_user_age);
        openTimeText = (TextView) findViewById(R.id.store_open_time);
        introText = (TextView) findViewById(R.id.store_desc);
        qqText = (TextView) findViewById(R.id.store_qq);
        wechatText = (TextView) findViewById(R.id.store_wechat);
    }

    /**
     * Fills the views from the parsed coupon and installs the button handler; it runs once in
     * onCreate, so later status changes reach the button only through markUsable or ClaimCallback.
     */
    private void initViews() {
        priceText.setText(coupon.coupon_fee);
        timeText.setText("有效期限：" + coupon.star_time + "-" + coupon.end_time);

        // A coupon on resale shows buy_fee; otherwise old_buy_fee is shown if above zero, else a
        // free-claim label.
        if (coupon.is_sale) {
            buyFeeText.setText("购买价:¥ " + coupon.buy_fee);
        } else {
            if (coupon.old_buy_fee > 0f) {
                buyFeeText.setText("购买价:¥ " + coupon.old_buy_fee);
            } else {
                buyFeeText.setText("免费领取");
            }
        }
        descText.setText(coupon.conpon_desc);

        if (coupon.from_store_id > 0) {
            storeLayout.setVisibility(View.VISIBLE);
            ImageLoaderUtil.displayImage(coupon.store_logo, storeThumb);
            storeNameText.setText(coupon.store_name);
        } else {
            storeLayout.setVisibility(View.GONE);
            // An empty URL and empty text clear the store row when no store is linked.
            ImageLoaderUtil.displayImage("", storeThumb);
            storeNameText.setText("");
        }

        // Only goods coupons show the linked item; on tap, buy_type 1 opens goods details, 2 opens
        // service details, and any other value does nothing.
        if ("goods".equals(coupon.use_type)) {
            goodLayout.setVisibility(View.VISIBLE);
            ImageLoaderUtil.displayImage(coupon.thumb, goodThumb);
            goodNameText.setText(coupon.title);
            goodPriceText.setText("¥ " + coupon.goods_price);
            goodLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (coupon.buy_type == 1) {
                        startActivity(new Intent(context, GoodsDateilsActivity.class).putExtra("id", coupon.goods_id));
                    } else if (coupon.buy_type == 2) {
                        startActivity(new Intent(context, ServiceDetailsActivity.class).putExtra("id", coupon.goods_id));
                    }
                }
            });
        } else {
            goodLayout.setVisibility(View.GONE);
            ImageLoaderUtil.displayImage("", goodThumb);
            goodNameText.setText("");
            goodPriceText.setText("");
        }
        // The button text follows coupon_status; an unlisted status keeps the layout's text, and
        // the click handler below then ignores the tap.
        if ("need_activated".equals(coupon.coupon_status)) {
            payButton.setText("点击购买");
            LogUtil.logError(payButton.getText().toString().trim());
        } else if ("need_get".equals(coupon.coupon_status)) {
            payButton.setText("点击领取");
        } else if ("canuse".equals(coupon.coupon_status)) {
            if (coupon.is_sale){
                payButton.setText("正在转卖");
                payButton.setBackgroundColor(Color.parseColor("#97989d"));
            }else {
                payButton.setText("点击使用");
                payButton.setBackgroundColor(Color.parseColor("#596490"));
            }
        } else if ("hasuse".equals(coupon.coupon_status)) {
            payButton.setText("已使用");
            payButton.setBackgroundColor(Color.parseColor("#97989d"));
        } else if ("delete_status".equals(coupon.coupon_status)) {
            payButton.setText("已失效");
            payButton.setBackgroundColor(Color.parseColor("#97989d"));
        } else if ("over".equals(coupon.coupon_status)) {
            payButton.setText("已过期");
            payButton.setBackgroundColor(Color.parseColor("#97989d"));
        }

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is read at click time, so changes made by markUsable or ClaimCallback
                // decide what the next tap does.
                if ("need_activated".equals(coupon.coupon_status)) {
                    ApiRequests.buyCoupon(context, coupon.id, new BuyOrderCallback(context));
                } else if ("need_get".equals(coupon.coupon_status)) {
                    ApiRequests.receiveCoupon(context, coupon.id, new ClaimCallback(context));
                } else if ("canuse".equals(coupon.coupon_status)) {
                    // A coupon that is being resold cannot be used, so the tap is ignored.
                    if (coupon.is_sale){
                        return;
                    }
                    if ("goods".equals(coupon.use_type)) {
                        if (coupon.buy_type == 1) {
                            // The original JSON is passed as redEnvelope so the target screen
                            // receives this coupon along with the item id.
                            startActivity(new Intent(context, GoodsDateilsActivity.class).putExtra("id", coupon.goods_id).putExtra("redEnvelope", getIntent().getStringExtra("conn")));
                        } else if (coupon.buy_type == 2) {
                            startActivity(new Intent(context, ServiceDetailsActivity.class).putExtra("id", coupon.goods_id).putExtra("redEnvelope", getIntent().getStringExtra("conn")));
                        }
                    }else if ("store_common".equals(coupon.use_type)){
                        startActivity(new Intent(context, StoreDetailsActivity.class).putExtra("store_id", coupon.from_store_id).putExtra("redEnvelope", getIntent().getStringExtra("conn")));
                    }
                    else if ("common".equals(coupon.use_type)){
                        // A common coupon closes the screens that led here through their static
                        // instances, then switches to tab 0 and shows the home menu; any other
                        // from value does nothing.
                        if (fromSource.equals("message")){
                            finish();
                            HongBaoMessageActivity.instance.finish();
                            MyMessageActivity.instance.finish();
                            MainActivity.selectTab(0);
                            HomeFragment.showMenuForItem();
                        }else if (fromSource.equals("coupons")){
                            finish();
                            CouponsActivity.instance.finish();
                            MainActivity.selectTab(0);
                            HomeFragment.showMenuForItem();
                        }
                    }
                }
            }
        });
    }

    private TextView priceText;
    private TextView timeText;
    private TextView buyFeeText;
    private TextView descText;
    private LinearLayout storeLayout;
    private ImageView storeThumb;
    private TextView storeNameText;
    private LinearLayout goodLayout;
    private ImageView goodThumb;
    private TextView goodNameText;
    private TextView goodPriceText;
    private RelativeLayout backgroundLayout;
    private Button payButton;

    /**
     * Parsed from the conn extra; its coupon_status is changed in place as the coupon is claimed
     * or paid.
     */
    private CouponBean coupon;
    private TextView ownerNameText;
    private TextView ownerSexText;
    private TextView ownerAgeText;
    private TextView openTimeText;
    private TextView introText;
    private TextView qqText;
    private TextView wechatText;
    private String fromSource;
    private StoreHomeBean storeInfo;

    /**
     * Handles the buy response by keeping the order number and opening the payment popup, whose
     * buttons are routed to payClickListener.
     */
    class BuyOrderCallback extends ApiResponseHandler {
        public BuyOrderCallback(Context context) {
            super(context);
            withLoading("正在购买,请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            orderSnBean = new Gson().fromJson(info, OrderSnBean.class);
            LogUtil.logError(orderSnBean.toString());
            orderSn = orderSnBean.order_sn;
            payPopup = new BalancePopupWindow("请选择支付方式", (Activity) CouponDetailsActivity.this.context, payClickListener);
            payPopup.hidePayOption(2);
            // The window is dimmed to half alpha while the popup is open, and the dismiss listener
            // restores it to full.
            payPopup.setWindowAlpha(0.5f);
            payPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                   payPopup.setWindowAlpha(1f);
                }
            });
            // The popup is anchored to layout_main at the bottom centre.
            payPopup.showAtLocation((View) findViewById(R.id.layout_main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    class ClaimCallback extends ApiResponseHandler {
        public ClaimCallback(Context context) {
            super(context);
            withLoading("正在领取,请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            // A claimed coupon with a previous price above zero still has to be bought, so the
            // status moves to need_activated and the button reads buy; a free one becomes usable
            // at once.
            if (coupon.old_buy_fee > 0f){
                if(fromSource.equals("message")){
                    // When opened from the message list, that list's adapter is told this coupon's
                    // status changed.
                    HongBaoMessageActivity.adapter.updateCouponStatus(coupon.id);
                }
                coupon.coupon_status = "need_activated";
                payButton.setText("点击购买");
            }else {
                markUsable();
            }
            // The info string from the server is shown as the toast.
            ToastUtils.showToast(info, CouponDetailsActivity.this.context);
        }
    }

    private AliPayBean aliPayBean;
    private WXPayBean wxPayBean;
    private OrderSnBean orderSnBean;
    /**
     * The order number from the buy response; it stays null until BuyOrderCallback runs.
     */
    private String orderSn;
    private YinLianPayBean yinLianPayBean;

    private BalancePopupWindow payPopup;
    private PwdEditText pwdEditText;
    private AlertDialog payDialog;

    /**
     * Starts WeChat Pay with the parsed parameters but does not change the coupon itself; the
     * payment outcome is left to WXPayEntryActivity, whose static pendingPayType is set after the
     * pay call starts.
     */
    class WxPayCallback extends ApiResponseHandler {
        public WxPayCallback(Context context) {
            super(context);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            wxPayBean = new Gson().fromJson(info, WXPayBean.class);
            LogUtil.logError(wxPayBean.toString());
            WeChatPayUtils.startWeChatPay(CouponDetailsActivity.this.context, wxPayBean);
            WXPayEntryActivity.pendingPayType = 11;
        }
    }

    class AliPayCallback extends ApiResponseHandler {
        public AliPayCallback(Context context) {
            super(context);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            aliPayBean = new Gson().fromJson(info, AliPayBean.class);
            LogUtil.logError(aliPayBean.toString());
            // Only a successful Alipay result marks the coupon usable; a failure leaves the status
            // unchanged.
            new AlipayHelper(aliPayBean.str, (Activity) CouponDetailsActivity.this.context, new AlipayHelper.PayCallback() {
                @Override
                public void onPaySuccess(String str) {
                    markUsable();
                }

                @Override
                public void onPayFailure(String str) {

                }
            });
        }
    }

    /**
     * Starts UnionPay with the tn from the response, passing this screen as the activity; this
     * handler does not change the coupon status.
     */
    class UnionPayHandler extends ApiResponseHandler {
        public UnionPayHandler(Context context) {
            super(context);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            yinLianPayBean = new Gson().fromJson(info, YinLianPayBean.class);
            LogUtil.logError(yinLianPayBean.toString());
            UnionPayHelper.startUnionPay(yinLianPayBean.tn, CouponDetailsActivity.this);
        }
    }

    /**
     * Dismisses the popup before acting on the choice; every option uses the orderSn set by
     * BuyOrderCallback, which is the only place this popup is created.
     */
    private View.OnClickListener payClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            payPopup.dismiss();
            switch (v.getId()) {
                case R.id.zhifubao_pay:
                    ApiRequests.aliPay(context, orderSn, new AliPayCallback(context));
                    break;
                case R.id.weixin_pay:
                    ApiRequests.requestWxPay(context, orderSn, new WxPayCallback(context));
                    break;
                case R.id.accont_pay:
                    ApiRequests.requestUnionPay(context, orderSn, new UnionPayHandler(context));
                    break;
                case R.id.yue_pay:
                    // Balance payment first asks for the pay password in a dialog.
                    showPasswordDialog();
                    break;
            }
        }
    };

    /**
     * Builds the password dialog each time it is called, replacing the stored field and dialog
     * references, so the listeners always act on the latest instance.
     */
    private void showPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_input_password, null);
        pwdEditText = (PwdEditText) view.findViewById(R.id.pet_pwd);
        pwdEditText.setOnInputFinishListener(new PwdEditText.OnInputFinishListener() {
            @Override
            public void onInputFinished(String result) {
                // If the user has a pay password, the dialog closes and the entered digits are
                // sent with the order number; otherwise the set-password screen opens and the
                // dialog stays open.
                if (SessionCache.getUserInfo().set_paypwd) {
                    payDialog.dismiss();
                    ApiRequests.payBalance(context, orderSn, pwdEditText.getText().toString().trim(), new PayResultCallback(context));
                } else {
                    context.startActivity(new Intent(context, SetPayPassWordActivity.class).putExtra("title", "设置支付密码"));
                }
            }
        });
        payDialog = builder.create();
        // Zero spacing lets the custom view fill the dialog.
        payDialog.setView(view, 0, 0, 0, 0);
        // The keyboard is requested in onShow, once the dialog's view is attached, so the password
        // field can take input right away.
        payDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.showSoftInput(pwdEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        payDialog.show();
    }

    /**
     * A successful balance payment marks the coupon usable.
     */
    class PayResultCallback extends ApiResponseHandler {
        public PayResultCallback(Context context) {
            super(context);
            withLoading("正在支付,请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            markUsable();
        }
    }

    /**
     * Changes only the parsed coupon's status and the button text; the background colour chosen in
     * initViews is left as it was.
     */
    private void markUsable() {
        coupon.coupon_status = "canuse";
        payButton.setText("点击使用");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume while the flag is true, including the first one after onCreate.
        if (needRefresh) {
            markUsable();
        }
    }

    /**
     * Fills the store owner panel once the store request returns; the QQ and WeChat tap listeners
     * are attached here, after the response.
     */
    class StoreInfoCallback extends ApiResponseHandler {
        public StoreInfoCallback(Context context) {
            super(context);
            withLoading("请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            storeInfo = new Gson().fromJson(info, StoreHomeBean.class);
            ownerNameText.setText("掌柜：" + storeInfo.store_info.owner_name);
            ownerSexText.setText("性别：" + storeInfo.store_info.sex);
            ownerAgeText.setText("年龄：" + storeInfo.store_info.age);
            openTimeText.setText("开店时间：" + storeInfo.store_info.pass_time);
            // The store description arrives as HTML and is rendered as styled text.
            introText.setText(Html.fromHtml(storeInfo.store_info.content));
            qqText.setText("联系店铺QQ：" + storeInfo.store_info.qq);
            qqText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chat URI is built only when a QQ number is present; with an empty one
                    // the tap does nothing.
                    if (!TextUtils.isEmpty(storeInfo.store_info.qq)) {
                        String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + storeInfo.store_info.qq + "&version=1";
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }

                }
            });
            wechatText.setText("联系店铺微信：" + storeInfo.store_info.wechat);
            wechatText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the WeChat app's launcher activity by explicit component in a new
                    // task; the store's WeChat id is only displayed, not passed along.
                    Intent intent = new Intent();
                    ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(cmp);
                    startActivityForResult(intent, 0);
                }
            });
        }
    }
}
