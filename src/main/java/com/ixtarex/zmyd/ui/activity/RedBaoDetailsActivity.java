/*
 * Shows one red packet coupon and lets the user claim it for free or buy it. The coupon is parsed
 * from JSON passed in the launching intent. onCreate binds the views and fills them from the
 * parsed bean; when the coupon comes from a store, it also fetches that store's profile
 * asynchronously into the lower section. The pay button posts a claim or buy request. A reply
 * without an order number ends the screen at once, while one with an order number opens a
 * pay-method popup whose choices start the balance, WXPayCallback, AliPayCallback or
 * YinLianPayCallback flows. Claim and payment completion lead to onRedeemSuccess, which can also
 * be triggered on resume through the static needRefresh flag.
 */
package com.ixtarex.zmyd.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Toast;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.AliPayBean;
import com.ixtarex.zmyd.bean.BuyOrGetRedBaoBean;
import com.ixtarex.zmyd.bean.RedBaoBean;
import com.ixtarex.zmyd.bean.StoreHomeBean;
import com.ixtarex.zmyd.bean.WXPayBean;
import com.ixtarex.zmyd.bean.YinLianPayBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.session.ShareDialog;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.AlipayHelper;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.unit.UnionPayHelper;
import com.ixtarex.zmyd.unit.WeChatPayUtils;
import com.ixtarex.zmyd.view.BalancePopupWindow;
import com.ixtarex.zmyd.view.CommonDialog;
import com.ixtarex.zmyd.view.PwdEditText;
import com.ixtarex.zmyd.wxapi.WXPayEntryActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are bound once in setupViews and then written by initViews and the network callbacks,
 * which share redBaoBean, buyOrGetBean and payMethodPopup as mutable instance state.
 */
public class RedBaoDetailsActivity extends BaseHeadActivity {
    private RedBaoBean redBaoBean; //红包详情
    //---------------------------------------------------------------------------
    private RelativeLayout backgroundLayout; //背景布局
    private TextView redBaoPriceView; //红包金额
    private TextView timeView; //有效期限
    private TextView buyFeeView; //购买价
    private TextView couponDescView; //代金券描述

    private LinearLayout storeLayout; //店铺布局
    private ImageView storeThumb; //店铺头像
    private TextView storeNameView; //店铺名称

    private LinearLayout goodLayout; //商品布局
    private ImageView goodThumb; //商品的图片
    private TextView goodNameView; //商品的名称
    private TextView goodPriceView; //商品的原价

    private Button payButton; //立即领取、立即购买

    private TextView storeUserNameView; //店主名称
    private TextView storeUserSexView; //店主性别
    private TextView storeUserAgeView; //店主年龄
    private TextView storeOpenTimeView; //开店时间
    private TextView storeDescView; //店铺描述
    private TextView storeQqView; //店铺QQ
    private TextView storeWechatView; //店铺微信
    /**
     * Being static, the flag outlives any one instance of this screen; onResume clears it before
     * acting, so one set leads to one success handling.
     */
    public static boolean needRefresh = false;//为true时在onResume中按领取成功处理
    private StoreHomeBean storeHome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_bao_details);

        // The caller must pass the coupon JSON under the conn extra: Gson returns null for a null
        // string, and the title call just below reads a field of the result at once.
        redBaoBean = new Gson().fromJson(getIntent().getStringExtra("conn"), RedBaoBean.class);

        setHeadTitle(redBaoBean.title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setRightImageButton(R.mipmap.ic_share, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static context has to be assigned before showShareDialog runs, since the
                // dialog is shown through static state rather than an instance.
                ShareDialog.context = context;
                ShareDialog.showShareDialog(redBaoBean.shar_logo, redBaoBean.share_link, redBaoBean.coupon_name, "来自红包分享");
            }
        });

        setupViews();

        // The request is issued before initViews, but setupViews has already run, so the store
        // profile views exist whenever StoreHomeCallback writes to them.
        if (redBaoBean.from_store_id > 0) {//有店铺id时请求店铺信息
            ApiRequests.getStoreHome(context, redBaoBean.from_store_id, new StoreHomeCallback(context));
        }

        initViews();
    }

    private void initViews() {
        redBaoPriceView.setText(redBaoBean.coupon_fee);
        timeView.setText("有效期限：" + redBaoBean.star_time + "-" + redBaoBean.end_time);
        // A buy_fee of exactly 0 reads as free; otherwise the fee is printed as a price, e.g. 9.9
        // gives 购买价:¥ 9.9.
        if (redBaoBean.buy_fee == 0) {
            buyFeeView.setText("免费领取");
        } else {
            buyFeeView.setText("购买价:¥ " + redBaoBean.buy_fee);
        }
        couponDescView.setText(redBaoBean.conpon_desc);

        if (redBaoBean.from_store_id > 0) {//有店铺id时展示店铺信息

            storeLayout.setVisibility(View.VISIBLE);
            ImageLoaderUtil.displayImage(redBaoBean.store_logo, storeThumb);
            storeNameView.setText(redBaoBean.store_name);

        } else {

            // The hidden store section still gets an empty image URL and empty text, so nothing
            // from an earlier fill stays in it.
            storeLayout.setVisibility(View.GONE);
            ImageLoaderUtil.displayImage("", storeThumb);
            storeNameView.setText("");
        }
        // Only a use_type of exactly goods shows the product section; any other value, null
        // included, hides and clears it.
        if ("goods".equals(redBaoBean.use_type)) {
            goodLayout.setVisibility(View.VISIBLE);
            ImageLoaderUtil.displayImage(redBaoBean.thumb, goodThumb);
            goodNameView.setText(redBaoBean.title);
            goodPriceView.setText("原价:\n¥ " + redBaoBean.goods_price);

            goodLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (redBaoBean.buy_type == 1) {//跳转商品详情
                        // replace works on the raw JSON text, so every occurrence of coupon_id, in
                        // keys and values alike, becomes id; a payload {"coupon_id":7} reaches the
                        // detail screen as {"id":7}. A buy_type other than 1 or 2 makes the click
                        // do nothing.
                        startActivity(new Intent(context, GoodsDateilsActivity.class).putExtra("id", redBaoBean.goods_id).putExtra("redEnvelope", getIntent().getStringExtra("conn").replace("coupon_id", "id")));
                    } else if (redBaoBean.buy_type == 2) {//跳转服务详情
                        startActivity(new Intent(context, ServiceDetailsActivity.class).putExtra("id", redBaoBean.goods_id).putExtra("redEnvelope", getIntent().getStringExtra("conn").replace("coupon_id", "id")));
                    }

                }
            });
        } else {
            goodLayout.setVisibility(View.GONE);
            ImageLoaderUtil.displayImage("", goodThumb);
            goodNameView.setText("");
            goodPriceView.setText("");
        }
        if (redBaoBean.buy_fee > 0) {
            payButton.setText("立即购买");
        } else {
            payButton.setText("立即领取");
        }
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before a successful claim the button posts the claim or buy request; once
                // hasUsedRedBao is true it only opens the coupon list instead.
                if (!hasUsedRedBao) {
                    ApiRequests.buyOrGetRedBao(context, redBaoBean.coupon_id, redBaoBean.coupon_sys_type, new BuyRedBaoCallback(context));
                } else {
                    startActivity(new Intent(context, CouponsActivity.class));
                }
            }
        });
    }


    /**
     * Handles the claim or buy reply. The outcome depends on whether the server created an order
     * that still needs payment.
     */
    class BuyRedBaoCallback extends ApiResponseHandler {

        public BuyRedBaoCallback(Context context) {
            super(context);
            withLoading("请稍候...");
        }

        @Override
        public void onInfoString(String infoString) {
            super.onInfoString(infoString);
            buyOrGetBean = new Gson().fromJson(infoString, BuyOrGetRedBaoBean.class);
            // A null or empty order_sn means nothing is owed, e.g. a free claim, and the screen
            // finishes through onRedeemSuccess; otherwise the order must be paid first.
            if (!TextUtils.isEmpty(buyOrGetBean.order_sn)) {
                // The popup keeps buyOrGetBean's order_sn available to payMethodClickListener,
                // which reads it when a pay method is chosen.
                payMethodPopup = new BalancePopupWindow("请选择支付方式", RedBaoDetailsActivity.this, payMethodClickListener);
                payMethodPopup.hidePayOption(2);
                // The window is dimmed to half alpha while the popup is open; the dismiss listener
                // restores full alpha however the popup closes.
                payMethodPopup.setWindowAlpha(0.5f);
                payMethodPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        payMethodPopup.setWindowAlpha(1f);
                    }
                });
                // Anchored to the root layout so the popup slides in at the bottom, horizontally
                // centred.
                payMethodPopup.showAtLocation((View) findViewById(R.id.layout_main),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            } else { //无订单号，无需支付
                onRedeemSuccess(buyOrGetBean.id);
            }
        }
    }

    /**
     * 领取红包成功
     */
    private void onRedeemSuccess(String infoString) {

        // Success paths end here: a toast, result code 200 handed back to the caller, then finish.
        Toast.makeText(this, "领取成功", Toast.LENGTH_SHORT).show();
        setResult(200);
        finish();
    }

    private void showRedBaoUseDialog(final String id) {
        // Switching the label and hasUsedRedBao together makes later presses of payButton open the
        // coupon list instead of buying again.
        payButton.setText("立即使用");
        hasUsedRedBao = true;
        CommonDialog.Builder builder = new CommonDialog.Builder(context);
        builder.setTitle("提示");
        // For use_type common there is only a confirm button, which closes the screen; all other
        // types ask whether to use the coupon now.
        if ("common".equals(redBaoBean.use_type)) {
            builder.setMessage("恭喜！您已成功购买\n优惠红包已放入您的账户中！");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
        } else {
            // The wording follows the same rule as the pay button: a positive buy_fee counts as a
            // purchase, anything else as a free claim.
            if (redBaoBean.buy_fee > 0) {
                builder.setMessage("恭喜！您已成功购买\n优惠红包已放入您的账户中，是否立即使用？");
            } else {
                builder.setMessage("恭喜！您已成功领取\n优惠红包已放入您的账户中，是否立即使用？");
            }
            builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Parsing the conn extra can throw JSONException, which is caught and dropped,
                    // so in that case no detail screen opens.
                    try {
                        JSONObject object = new JSONObject(getIntent().getStringExtra("conn"));
                        object.put("id", id);
                        if ("goods".equals(redBaoBean.use_type)) {
                            if (redBaoBean.buy_type == 1) {//跳转商品详情
                                startActivity(new Intent(context, GoodsDateilsActivity.class).putExtra("id", redBaoBean.goods_id).putExtra("redEnvelope", getIntent().getStringExtra("conn").replace("coupon_id", "id")));
                            } else if (redBaoBean.buy_type == 2) {//跳转服务详情
                                startActivity(new Intent(context, ServiceDetailsActivity.class).putExtra("id", redBaoBean.goods_id).putExtra("redEnvelope", getIntent().getStringExtra("conn").replace("coupon_id", "id")));
                            }
                        } else if ("store_common".equals(redBaoBean.use_type)) {
                            // Unlike the goods branches, the store branch passes the conn JSON
                            // unchanged, without renaming coupon_id.
                            startActivity(new Intent(context, StoreDetailsActivity.class).putExtra("store_id", redBaoBean.from_store_id).putExtra("redEnvelope", getIntent().getStringExtra("conn")));
                        }
                    } catch (JSONException e) {
                    }
                }
            });
        }
        builder.create().show();
    }


    private BuyOrGetRedBaoBean buyOrGetBean;

    private BalancePopupWindow payMethodPopup;

    /**
     * Shared by every option in the pay-method popup. Each branch reads order_sn from the
     * buyOrGetBean stored by BuyRedBaoCallback, so it assumes that reply has arrived.
     */
    private View.OnClickListener payMethodClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The popup is closed before any branch runs, which also fires its dismiss listener
            // and restores window alpha.
            payMethodPopup.dismiss();
            switch (v.getId()) {
                case R.id.yue_pay:
                    // Balance payment needs the pay password first, so it goes through a dialog
                    // rather than straight to a request.
                    showPasswordDialog();
                    break;
                case R.id.weixin_pay:
                    ApiRequests.requestWxPay(context, buyOrGetBean.order_sn, new WXPayCallback(context));
                    break;
                case R.id.zhifubao_pay:
                    ApiRequests.aliPay(context, buyOrGetBean.order_sn, new AliPayCallback(context));
                    break;
                case R.id.accont_pay:
                    ApiRequests.requestUnionPay(context, buyOrGetBean.order_sn, new YinLianPayCallback(context));
                    break;
            }
        }
    };

    /**
     * 微信支付回调
     */
    class WXPayCallback extends ApiResponseHandler {

        public WXPayCallback(Context context) {
            super(context);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString(String infoString) {
            super.onInfoString(infoString);
            // The parsed reply is kept in a field and then passed whole to the pay utility.
            wxPayBean = new Gson().fromJson(infoString, WXPayBean.class);
            LogUtil.logError(wxPayBean.toString());
            WeChatPayUtils.startWeChatPay(context, wxPayBean);
            // The static on WXPayEntryActivity is assigned after the pay screen is launched,
            // within the same call.
            WXPayEntryActivity.pendingPayType = 5;
        }
    }

    private WXPayBean wxPayBean;


    /**
     * 支付宝支付
     */
    class AliPayCallback extends ApiResponseHandler {

        public AliPayCallback(Context context) {
            super(context);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString(String infoString) {
            super.onInfoString(infoString);
            aliPayBean = new Gson().fromJson(infoString, AliPayBean.class);
            LogUtil.logError(aliPayBean.toString());
            // The context cast works because the handler is built with this activity's context;
            // success ends the screen through onRedeemSuccess, and failure leaves it as it is.
            new AlipayHelper(aliPayBean.str, (Activity) context, new AlipayHelper.PayCallback() {
                @Override
                public void onPaySuccess(String payWay) {
                    onRedeemSuccess("");
                }

                @Override
                public void onPayFailure(String errorInfo) {

                }
            });
        }
    }

    private AliPayBean aliPayBean;


    /**
     * 银联支付
     */
    class YinLianPayCallback extends ApiResponseHandler {

        public YinLianPayCallback(Context context) {
            super(context);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString(String infoString) {
            super.onInfoString(infoString);
            yinLianPayBean = new Gson().fromJson(infoString, YinLianPayBean.class);
            LogUtil.logError(yinLianPayBean.toString());
            // Only the tn field of the parsed reply is used to start the payment.
            UnionPayHelper.startUnionPay(yinLianPayBean.tn, (Activity) context);
        }
    }

    private YinLianPayBean yinLianPayBean;


    /**
     * 密码框
     */
    private AlertDialog payDialog;
    /**
     * Kept as a field so the input-finished listener can read the full entered text after the
     * dialog is built.
     */
    private PwdEditText payPasswordInput;

    /**
     * 显示输入支付密码对话框
     */
    private void showPasswordDialog() {
        // A new dialog and view are inflated on every call, replacing payDialog and
        // payPasswordInput.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_input_password, null);
        payPasswordInput = (PwdEditText) view.findViewById(R.id.pet_pwd);
        payPasswordInput.setOnInputFinishListener(new PwdEditText.OnInputFinishListener() {
            @Override
            public void onInputFinished(String password) {
                // Whether a pay password exists is checked only after input is finished; without
                // one the user is sent to set it and the dialog stays open.
                if (SessionCache.getUserInfo().set_paypwd) {
                    payDialog.dismiss();
                    // The password sent is the input's trimmed text, not the callback argument;
                    // the dialog is dismissed before the request starts.
                    ApiRequests.payBalance(context, buyOrGetBean.order_sn, payPasswordInput.getText().toString().trim(), new PayPasswordCallback(context));
                } else { //未设置支付密码
                    startActivity(new Intent(context, SetPayPassWordActivity.class)
                            .putExtra("title", "设置支付密码"));
                }
            }
        });
        payDialog = builder.create();
        // Zero spacing lets the inflated layout fill the dialog edge to edge.
        payDialog.setView(view, 0, 0, 0, 0);
        payDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The keyboard is requested in onShow because the input view is attached to a
                // window only then; flag 1 is SHOW_IMPLICIT.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(payPasswordInput, 1);
            }
        });
        payDialog.show();
    }

    /**
     * On success the server's info string is shown as a toast, and the screen then finishes
     * through onRedeemSuccess.
     */
    class PayPasswordCallback extends ApiResponseHandler {

        public PayPasswordCallback(Context context) {
            super(context);
            withLoading("正在支付,请稍候...");
        }

        @Override
        public void onInfoString(String infoString) {
            super.onInfoString(infoString);
            ToastUtils.showToast(infoString, context);
            onRedeemSuccess("");
        }
    }


    private void setupViews() {
        backgroundLayout = (RelativeLayout) findViewById(R.id.background);
        ViewGroup.LayoutParams layoutParams = backgroundLayout.getLayoutParams();
        // Float.valueOf forces float division, so the banner keeps a 750:364 ratio; with a screen
        // width of 1080, 1080 / 750 * 364 is 524.16, stored as 524. Integer division would give 1
        // * 364.
        layoutParams.height = (int) (Float.valueOf(MainActivity.screenWidth) / 750 * 364);
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        backgroundLayout.setLayoutParams(layoutParams);

        redBaoPriceView = (TextView) findViewById(R.id.red_bao_price);
        timeView = (TextView) findViewById(R.id.time);
        buyFeeView = (TextView) findViewById(R.id.buy_fee);
        couponDescView = (TextView) findViewById(R.id.conpon_desc);
        storeLayout = (LinearLayout) findViewById(R.id.store_layout);
        storeThumb = (ImageView) findViewById(R.id.store_thumb);
        storeNameView = (TextView) findViewById(R.id.store_name);
        goodLayout = (LinearLayout) findViewById(R.id.good_layout);
        goodThumb = (ImageView) findViewById(R.id.good_thumb);
        goodNameView = (TextView) findViewById(R.id.good_name);
        goodPriceView = (TextView) findViewById(R.id.good_price);
        payButton = (Button) findViewById(R.id.btn_pay);
        storeUserNameView = (TextView) findViewById(R.id.store_user_name);
        storeUserSexView = (TextView) findViewById(R.id.store_user_sex);
        storeUserAgeView = (TextView) findViewById(R.id.store_user_age);
        storeOpenTimeView = (TextView) findViewById(R.id.store_open_time);
        storeDescView = (TextView) findViewById(R.id.store_desc);
        storeQqView = (TextView) findViewById(R.id.store_qq);
        storeWechatView = (TextView) findViewById(R.id.store_wechat);
    }

    /**
     * Only showRedBaoUseDialog sets this flag, and nothing here resets it.
     */
    private boolean hasUsedRedBao = false; //红包已领取后为true，按钮改为跳转到优惠券页面

    @Override
    protected void onResume() {
        super.onResume();
        //标记被置位时按领取成功处理
        if (needRefresh) {
            needRefresh = false;
            onRedeemSuccess("");
        }
    }

    /**
     * Fills the store owner section from the store home reply and wires the contact rows. It runs
     * only when from_store_id is positive.
     */
    class StoreHomeCallback extends ApiResponseHandler {

        public StoreHomeCallback(Context context) {
            super(context);
            withLoading("请稍候...");
        }

        @Override
        public void onInfoString(String infoString) {
            super.onInfoString(infoString);
            storeHome = new Gson().fromJson(infoString, StoreHomeBean.class);

            storeUserNameView.setText("掌柜：" + storeHome.store_info.owner_name);
            storeUserSexView.setText("性别：" + storeHome.store_info.sex);
            storeUserAgeView.setText("年龄：" + storeHome.store_info.age);
            storeOpenTimeView.setText("开店时间：" + storeHome.store_info.pass_time);
            // The store description is rendered as HTML, so tags in content become formatting
            // instead of literal text.
            storeDescView.setText(Html.fromHtml(storeHome.store_info.content));
            storeQqView.setText("联系店铺QQ：" + storeHome.store_info.qq);
            storeQqView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty or null QQ number makes the row do nothing; otherwise the number is
                    // put into a mqqwpa chat URI and opened with ACTION_VIEW.
                    if (!TextUtils.isEmpty(storeHome.store_info.qq)) {
                        String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + storeHome.store_info.qq + "&version=1";
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                }
            });
            storeWechatView.setText("联系店铺微信：" + storeHome.store_info.wechat);
            storeWechatView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The wechat field is only displayed; the click opens the launcher activity of
                    // the component named below, in a new task, with request code 0.
                    Intent intent = new Intent();
                    ComponentName cmp = new ComponentName("com.tencent.mm",
                            "com.tencent.mm.ui.LauncherUI");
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
