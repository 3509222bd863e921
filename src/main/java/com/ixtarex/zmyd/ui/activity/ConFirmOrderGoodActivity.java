/*
 * Drives the order-confirmation screen for buying one goods item. Extras from the caller fix the
 * goods, quantity, spec, cart entry and data source, and every onResume reloads the order data
 * from the server into goodBean and redraws the screen. The user then adjusts quantity, delivery
 * mode, address, coupons, balance and reward-point deductions and a third-party payment method,
 * and refreshPrice recomputes the payable amount from these choices. Confirming submits the order,
 * with a pay password when balance, points or large coupons are involved, then either requests
 * payment parameters or jumps to order details. Most click handlers read goodBean, so they assume
 * a load has already succeeded.
 */
package com.ixtarex.zmyd.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.CouponAdapter;
import com.ixtarex.zmyd.bean.AliPayBean;
import com.ixtarex.zmyd.bean.ConFirmOrderBean;
import com.ixtarex.zmyd.bean.ConFirmOrderGoodBean;
import com.ixtarex.zmyd.bean.ConfirmOrderCouponBean;
import com.ixtarex.zmyd.bean.CouponBean;
import com.ixtarex.zmyd.bean.ManagerAddressBean;
import com.ixtarex.zmyd.bean.WXPayBean;
import com.ixtarex.zmyd.bean.YinLianPayBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.ui.fragment.ShoppingFragment;
import com.ixtarex.zmyd.unit.AlipayHelper;
import com.ixtarex.zmyd.unit.DecimalFormatter;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.TextFormatUtils;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.unit.DensityUtil;
import com.ixtarex.zmyd.unit.WeChatPayUtils;
import com.ixtarex.zmyd.unit.UnionPayHelper;
import com.ixtarex.zmyd.view.PwdEditText;
import com.ixtarex.zmyd.wxapi.WXPayEntryActivity;

import java.util.List;

/**
 * Two public static fields are shared with other screens: totalPriceText and payFinished.
 * payFinished must be reset after use so a later instance does not act on it.
 */
public class ConFirmOrderGoodActivity extends BaseHeadActivity {


    /**
     * Holds "alipay", "wxpay", "upay" or an empty string. When it is empty at submit time,
     * ConfirmOrderCallback skips third-party payment and goes straight to order details.
     */
    private String payMethod = "";

    /**
     * A value of -1 means no address is chosen, and the confirm button refuses to submit then. It
     * is filled from the first saved address on load, or from the address picker result.
     */
    private int addressId = -1;//地址ID

    /**
     * Coupon ids of 0 mean no coupon in that slot. The goods coupon cannot be combined with the
     * common and store coupons, so couponTotal is either goodsCouponFee alone or commonCouponFee
     * plus storeCouponFee.
     */
    private int commonCouponId = 0;//通用红包id
    private float commonCouponFee = 0;//通用红包金额
    private int storeCouponId = 0;//店铺通用红包id
    private float storeCouponFee = 0;//店铺通用红包金额
    private int goodsCouponId = 0;//商品红包id
    private float goodsCouponFee = 0;//商品红包金额
    /**
     * Holds "balance" when balance deduction is selected and an empty string otherwise. It is sent
     * as-is to confirmOrder and also tested in the price and coverage checks.
     */
    private String balance = "";//余额使用参数
    /**
     * Holds "points" when reward-point deduction is selected and an empty string otherwise,
     * mirroring balance.
     */
    private String points = "";//使用积分抵扣参数

    /**
     * Replaced on every successful load. Handlers dereference it without a null check, so they
     * only work after the first OrderDetailCallback response.
     */
    private ConFirmOrderGoodBean goodBean;//确认订单信息对象

    /**
     * Set by ConfirmOrderCallback. onResume reads its order_id when payFinished is set, so it must
     * already hold the submitted order by then.
     */
    private ConFirmOrderBean confirmOrderBean;

    private AliPayBean aliPayBean;

    private WXPayBean wxPayBean;

    private YinLianPayBean yinLianPayBean;

    /**
     * Read from the message box only when the confirm button is pressed. The password dialog path
     * reuses this value.
     */
    private String message;

    /**
     * Filled from the "goods_id" extra, defaulting to -1. It is passed both to the load request
     * and to the order submission.
     */
    private int goodsId;//商品ID
    /**
     * Starts from the "num" extra and is then changed by the minus and plus buttons. Each reload
     * in onResume sends the current value, so a changed quantity survives returning to the screen.
     */
    private int quantity;//商品数量
    private String specItem;//商品规格
    /**
     * Defaults to -1 when the caller does not pass a cart entry, and is forwarded unchanged to
     * confirmOrder.
     */
    private int cartId;//购物车ID
    /**
     * Defaults to 0 when the extra is absent, and is forwarded to both the load and submit
     * requests.
     */
    private int fromOrderDataId;//订单数据来源
    /**
     * Parsed from the "redEnvelope" JSON extra. It is applied once on the first successful load
     * and then set to null, so later reloads do not overwrite the user's own coupon choice.
     */
    private CouponBean presetCoupon;

    /**
     * Set by showPrices to true when the displayed payable text contains "0.00".
     * ConfirmOrderCallback shows its "continue to pay" toast only when the flag is false.
     */
    private boolean needsPaymentFlag = true;

    /**
     * A new dialog is built on each showPayPasswordDialog call. The field lets the input listener
     * dismiss the dialog it belongs to.
     */
    private AlertDialog payPasswordDialog;// 支付密码对话框

    private PwdEditText pwdEditText;// 支付密码输入框

    //定义余额是否使用
    private boolean yue_is_ok = false;
    //定义积分是否使用
    private boolean jifen_is_ok = false;

    //收件人,电话,地址
    private TextView usernameText, phoneText, addressText;
    //收货地址控件
    private LinearLayout addressLayout, shippingAddressLayout, sendLayout;
    //进入店铺
    private LinearLayout enterLayout;
    //店铺名称,商品名称,商品数量,价格,规格
    private TextView storeNameText, goodsNameText, quantityText, priceText, specText;
    //商品图片,减少,增加
    private ImageView goodsImage, minusImage, plusImage;
    //需支付,抵扣金额
    public static TextView totalPriceText, balancePriceText;
    //抵扣说明
    private TextView balanceTitleText;
    //现金支付红包通用的控件
    private LinearLayout commonCouponLayout;
    private TextView commonCouponText;//现金支付红包通用内容
    //现金支付红包店铺通用的控件
    private LinearLayout storeCouponLayout;
    private TextView storeCouponText;
    //现金支付红包指定的控件
    private LinearLayout goodsCouponLayout;
    private TextView goodsCouponText;

    //余额内容
    private TextView balanceText;
    //使用积分抵扣内容
    private TextView pointsText;
    //余额使用选择状态图片
    private ImageView balanceImage;
    //积分抵扣选择状态图片
    private ImageView pointsCheckImage;
    //支付宝选择状态图片
    private ImageView alipayImage;
    //微信选择状态图片
    private ImageView wechatImage;
    //银联选择状态图片
    private ImageView unionPayImage;

    /**
     * Made visible by refreshPrice in the branches that include coupons, and hidden in the others.
     */
    private TextView couponContentText;
    //确认订单按钮
    private Button confirmButton;
    //余额、积分及三种支付方式
    private LinearLayout balanceLayout, pointsLayout, alipayLayout, wechatLayout, unionPayLayout, couponLayout;

    /**
     * Its trimmed text is copied into message when the order is confirmed.
     */
    private EditText messageEdit;//留言信息

    private TextView pickupText, expressText, switchAddressText;//配送方式（到店自提 快递邮寄）

    /**
     * Null until the first load picks shipping_modes entry 0. The pickup and express buttons later
     * switch it to entry 0 or entry 1.
     */
    private String shippingModeId;//配送方式ID

    /**
     * Recomputed on every coupon change, both in showCouponDialog and when the preset coupon is
     * applied. It is subtracted from the goods price in the balance, points and coverage checks.
     */
    private float couponTotal;//优惠券总额

    /**
     * Static, so it is not tied to one instance of the screen. AliPayCallback sets it after
     * handing off to Alipay; the next onResume closes this screen, opens the order details and
     * clears it.
     */
    public static boolean payFinished = false;//发起支付后返回本页面时跳转订单详情

    /**
     * The address picker must return this result code for onActivityResult to read its "address"
     * extra.
     */
    public final static int ADDRESS_RESULT_CODE = 1011;

    /**
     * Passed to startActivityForResult when opening SwitchAddressActivity, and matched in
     * onActivityResult.
     */
    public final static int ADDRESS_REQUEST_CODE = 11;

    /**
     * Only reads extras and wires up the views here; no data is requested yet. The first load
     * happens in onResume, which follows onCreate in the activity lifecycle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_order_good);
        goodsId = getIntent().getIntExtra("goods_id", -1);//接受商品ID
        quantity = getIntent().getIntExtra("num", -1);//接受商品数量
        specItem = getIntent().getStringExtra("spec_item");//接收规格
        cartId = getIntent().getIntExtra("cartid", -1);//接受购物车ID

        // A missing or malformed coupon extra is silently ignored, which leaves presetCoupon null
        // so no coupon is preset.
        try {
            presetCoupon = new Gson().fromJson(getIntent().getStringExtra("redEnvelope"), CouponBean.class);
        } catch (Exception e) {
        }//预设优惠券

        try {
            fromOrderDataId = getIntent().getIntExtra("from_order_data_id", 0);//订单数据来源
        } catch (Exception e) {
        }

        LogUtil.logError("购物车ID === " + cartId);
        LogUtil.logError("商品规格 = " + specItem);
        // The header's back action simply closes the screen without submitting anything.
        setHeadTitle("确认订单", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //查找控件
        setupViews();
    }

    /**
     * Runs on first display and again after every return to this screen, such as coming back from
     * the add-address, pay-password or payment screens.
     */
    @Override
    public void onResume() {
        super.onResume();
        // After an Alipay hand-off, closes this screen and opens the details of the submitted
        // order. The order id must be numeric because it goes through Integer.valueOf.
        if (payFinished) {
            finish();
            if (Integer.valueOf(confirmOrderBean.order_id) > 0) {
                startActivity(new Intent(context, OrderDetailsActivity.class)
                        .putExtra("order_id", Integer.valueOf(confirmOrderBean.order_id)));
            }
            // Cleared so the next resume of any instance does not repeat the jump to order
            // details.
            payFinished = false;
        }
        // Reloads even on the payFinished path. This picks up newly added addresses and fresh
        // balances while keeping the chosen address, delivery mode and quantity.
        initViews();
    }

    /**
     * Sends the current goods, quantity, spec and data-source id; the response is handled by
     * OrderDetailCallback, which replaces goodBean and redraws the screen.
     */
    private void initViews() {
        ApiRequests.loadConfirmOrderGood(context, goodsId, quantity, specItem, fromOrderDataId, new OrderDetailCallback(context));
    }

    /**
     * Only finds the views and attaches listeners; every value shown comes later from
     * OrderDetailCallback.
     */
    private void setupViews() {
        //进入店铺
        enterLayout = (LinearLayout) findViewById(R.id.enter);
        enterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a positive store id opens the store page; any other id makes the tap do
                // nothing.
                if (goodBean.list.store_id > 0) {
                    startActivity(new Intent(context, StoreDetailsActivity.class)
                            .putExtra("store_id", goodBean.list.store_id));
                }
            }
        });

        //店铺名称
        storeNameText = (TextView) findViewById(R.id.store_name);
        //商品图片
        goodsImage = (ImageView) findViewById(R.id.image);
        // Makes the goods image a square a quarter of the screen wide. For example, a screen width
        // of 1080 gives 1080 / 4 * 1 = 270 for both height and width.
        setViewScale(goodsImage, 4, 1, 1);
        //商品名称
        goodsNameText = (TextView) findViewById(R.id.good_name);
        //商品价格
        priceText = (TextView) findViewById(R.id.price);
        //商品规格
        specText = (TextView) findViewById(R.id.spec);
        //商品减少数量
        minusImage = (ImageView) findViewById(R.id.dowm);
        //商品数量
        quantityText = (TextView) findViewById(R.id.num);

        sendLayout = (LinearLayout) findViewById(R.id.linear_send);

        pickupText = (TextView) findViewById(R.id.tv_daodian);
        expressText = (TextView) findViewById(R.id.tv_kuaidi);
        //商品增加数量
        plusImage = (ImageView) findViewById(R.id.up);

        //减少商品数量点击事件
        minusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps the quantity at 1 or more; at 1 the tap only shows a toast.
                if (quantity > 1) {
                    quantity--;
                    quantityText.setText(String.valueOf(quantity));
                    // Only recomputes the displayed prices locally; the server is not asked again
                    // until the next onResume.
                    refreshPrice();
                } else {
                    ToastUtils.showToast("商品数量不能低于1", context);
                }
            }
        });
        //增加商品数量点击事件
        plusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Caps the quantity at the stock from the last load. For example, with stock 5 and
                // quantity 5, the tap shows the sold-out toast and the quantity stays 5.
                if (quantity >= goodBean.list.stock) {
                    ToastUtils.showToast("已售罄", context);
                    return;
                }
                quantity++;
                quantityText.setText(String.valueOf(quantity));
                refreshPrice();
            }
        });

        // Selects delivery mode entry 0: sets shippingModeId and gives this button the highlighted
        // colour and background while restoring the other button's plain style.
        pickupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expressText.setTextColor(getResources().getColor(R.color.colorBackGroundBlue));
                expressText.setBackgroundResource(R.drawable.view_login_background);
                shippingModeId = goodBean.shipping_modes.get(0).id;
                pickupText.setTextColor(getResources().getColor(R.color.colorMainBottomBlue));
                pickupText.setBackgroundResource(R.drawable.spec_blue);
            }
        });
        // Selects delivery mode entry 1. OrderDetailCallback hides this button when the server
        // returns a single mode, so the get(1) call is reached only after a two-mode response.
        expressText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickupText.setTextColor(getResources().getColor(R.color.colorBackGroundBlue));
                pickupText.setBackgroundResource(R.drawable.view_login_background);
                shippingModeId = goodBean.shipping_modes.get(1).id;
                expressText.setTextColor(getResources().getColor(R.color.colorMainBottomBlue));
                expressText.setBackgroundResource(R.drawable.spec_blue);
            }
        });

        //选择收货地址
        shippingAddressLayout = (LinearLayout) findViewById(R.id.shouhuo);

        switchAddressText = (TextView) findViewById(R.id.switch_address);

        addressLayout = (LinearLayout) findViewById(R.id.my_address);

        // With saved addresses, opens the picker for a result. Without them, opens the add-address
        // screen; the reload in onResume then shows the first address, because addressId is still
        // -1.
        shippingAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (goodBean.user_address != null && goodBean.user_address.size() > 0) {
                    startActivityForResult(new Intent(context, SwitchAddressActivity.class)
                            .putExtra("title", "请选择收货地址"), ADDRESS_REQUEST_CODE);
                }else {
                    startActivity(new Intent(context, AddAddressActivity.class));
                }
            }
        });

        usernameText = (TextView) findViewById(R.id.username);
        phoneText = (TextView) findViewById(R.id.phone);
        addressText = (TextView) findViewById(R.id.address);

        couponLayout = (LinearLayout) findViewById(R.id.youhuiquan);
        //现金支付红包通用的控件
        commonCouponLayout = (LinearLayout) findViewById(R.id.common_layout);
        // Coupon type 0 is the common slot. It is blocked while balance and points already cover
        // the price, and while a goods coupon is chosen, because the goods coupon is exclusive.
        commonCouponLayout.setOnClickListener(new View.OnClickListener() {//现金支付红包通用选择点击事件
            @Override
            public void onClick(View view) {
                if (isCoveredByBalancePoints()) {//选择余额与积分超过支付总额
                    return;
                }
                if (goodsCouponId == 0) {//没选择商品指定优惠券
                    showCouponDialog(goodBean.coupon.common, 0);
                } else {
                    ToastUtils.showToast("指定商品红包不能与其他红包一起使用", context);
                }
            }
        });
        commonCouponText = (TextView) findViewById(R.id.common_text);
        //现金支付红包店铺通用的控件
        storeCouponLayout = (LinearLayout) findViewById(R.id.store_common_layout);
        // Coupon type 1 is the store slot, under the same rules as the common slot.
        storeCouponLayout.setOnClickListener(new View.OnClickListener() {//现金支付红包店铺通用选择点击事件
            @Override
            public void onClick(View view) {
                if (isCoveredByBalancePoints()) {//选择余额与积分超过支付总额
                    return;
                }
                if (goodsCouponId == 0) {//没选择商品指定优惠券
                    showCouponDialog(goodBean.coupon.store_common, 1);
                } else {
                    ToastUtils.showToast("指定商品红包不能与其他红包一起使用", context);
                }
            }
        });
        storeCouponText = (TextView) findViewById(R.id.store_common_text);
        //现金支付红包指定的控件
        goodsCouponLayout = (LinearLayout) findViewById(R.id.goods_layout);
        // Coupon type 2 is the goods slot. It can only be chosen while neither the common nor the
        // store slot holds a coupon.
        goodsCouponLayout.setOnClickListener(new View.OnClickListener() {//现金支付红包指定商品选择点击事件
            @Override
            public void onClick(View view) {
                if (isCoveredByBalancePoints()) {//选择余额与积分超过支付总额
                    return;
                }
                if (commonCouponId == 0 && storeCouponId == 0) {//没选择其他优惠券
                    showCouponDialog(goodBean.coupon.goods, 2);
                } else {
                    ToastUtils.showToast("指定商品红包不能与其他红包一起使用", context);
                }
            }
        });
        goodsCouponText = (TextView) findViewById(R.id.goods_text);

        //使用奖励积分抵扣
        pointsLayout = (LinearLayout) findViewById(R.id.jianli);
        pointsText = (TextView) findViewById(R.id.jifen);//使用积分抵扣内容
        pointsCheckImage = (ImageView) findViewById(R.id.is_jiangli);//使用积分抵扣选择状态图片

        //使用余额抵扣
        balancePriceText = (TextView) findViewById(R.id.yue_prices);
        balanceTitleText = (TextView) findViewById(R.id.yue_title);
        //需支付
        totalPriceText = (TextView) findViewById(R.id.all_price);
        //确认订单
        confirmButton = (Button) findViewById(R.id.btn_ok);
        confirmButton.setOnClickListener(new View.OnClickListener() {//确认订单点击事件
            @Override
            public void onClick(View view) {
                // The order cannot be submitted until addressId holds a real address.
                if (addressId == -1) {
                    ToastUtils.showToast("请先选择地址", context);
                    return;
                }
                message = messageEdit.getText().toString().trim();//获取留言信息
                // Submits directly, with an empty pay password, only when no balance or points are
                // used and couponTotal is under coupon_limit. For example, with coupon_limit 50, a
                // coupon total of 20 submits at once, while 60 opens the password dialog.
                if (TextUtils.isEmpty(balance) && TextUtils.isEmpty(points) && couponTotal < goodBean.coupon_limit) {
                    ApiRequests.confirmOrder(context, shippingModeId, payMethod, addressId,
                            balance, points, goodsId, quantity, "", commonCouponId, storeCouponId, goodsCouponId, goodBean.list.spec_item, cartId, message, fromOrderDataId, new ConfirmOrderCallback(context));
                } else {
                    showPayPasswordDialog();
                }
            }
        });
        //余额层选择
        balanceLayout = (LinearLayout) findViewById(R.id.yue_layout);
        balanceText = (TextView) findViewById(R.id.text_yue);//余额内容
        balanceImage = (ImageView) findViewById(R.id.yue_image);//余额使用选择状态图片
        // toggleBalance changes the balance state and the selected payment method first;
        // refreshPrice then redraws the amounts from the new state.
        balanceLayout.setOnClickListener(new View.OnClickListener() {//使用余额抵扣点击事件
            @Override
            public void onClick(View view) {
                toggleBalance();
                refreshPrice();
            }
        });

        //积分选择
        pointsCheckImage.setOnClickListener(new View.OnClickListener() {//使用积分抵扣点击事件
            @Override
            public void onClick(View view) {
                toggleRewardPoints();
                refreshPrice();
            }
        });

        alipayLayout = (LinearLayout) findViewById(R.id.zhifubao_layout);//支付宝层
        alipayImage = (ImageView) findViewById(R.id.zhifubao_image);//支付宝选择状态图片
        // The three payment rows act as a single choice: each tap marks its own icon with
        // ic_order_gou_icon and the other two with ic_order_gou_icon2. isPaymentCovered blocks the
        // choice when no payment is needed.
        alipayLayout.setOnClickListener(new View.OnClickListener() {//支付宝选择点击事件
            @Override
            public void onClick(View view) {
                if (isPaymentCovered()) {
                    return;
                }
                alipayImage.setImageResource(R.mipmap.ic_order_gou_icon);
                wechatImage.setImageResource(R.mipmap.ic_order_gou_icon2);
                unionPayImage.setImageResource(R.mipmap.ic_order_gou_icon2);
                payMethod = "alipay";
            }
        });
        wechatLayout = (LinearLayout) findViewById(R.id.weixin_layout);//微信层
        wechatImage = (ImageView) findViewById(R.id.weixin_image);//微信选择状态图片
        wechatLayout.setOnClickListener(new View.OnClickListener() {//微信选择点击事件
            @Override
            public void onClick(View view) {
                if (isPaymentCovered()) {
                    return;
                }
                alipayImage.setImageResource(R.mipmap.ic_order_gou_icon2);
                wechatImage.setImageResource(R.mipmap.ic_order_gou_icon);
                unionPayImage.setImageResource(R.mipmap.ic_order_gou_icon2);
                // The value sent for WeChat Pay and matched in ConfirmOrderCallback.
                payMethod = "wxpay";
            }
        });

        unionPayLayout = (LinearLayout) findViewById(R.id.yinlian_layout);
        unionPayImage = (ImageView) findViewById(R.id.yinlian_image);//银联选择状态图片
        unionPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPaymentCovered()) {
                    return;
                }
                alipayImage.setImageResource(R.mipmap.ic_order_gou_icon2);
                wechatImage.setImageResource(R.mipmap.ic_order_gou_icon2);
                unionPayImage.setImageResource(R.mipmap.ic_order_gou_icon);
                // The value sent for UnionPay and matched in ConfirmOrderCallback.
                payMethod = "upay";
            }
        });

        couponContentText = (TextView) findViewById(R.id.content_coupon);
        //留言信息
        messageEdit = (EditText) findViewById(R.id.liuyan);

    }

    /**
     * Tests each source on its own, in this order: the selected balance against the full price,
     * the coupons against the price, then the selected points against the full price. It shows a
     * toast for the first one that covers. For example, a price of 30 with quantity 2 and a
     * balance of 70 returns true.
     */
    private boolean isPaymentCovered() {
        if ("balance".equals(balance) && goodBean.user_money >= goodBean.list.shop_price * quantity) {
            ToastUtils.showToast("余额足够,无需选择支付方式", context);
            return true;
        }
        if (goodBean.list.shop_price * quantity - couponTotal <= 0) {
            ToastUtils.showToast("红包足够,无需选择支付方式", context);
            return true;
        }
        if ("points".equals(points) && goodBean.points >= goodBean.list.shop_price * quantity) {
            ToastUtils.showToast("抵扣积分足够,无需选择支付方式", context);
            return true;
        }
        return false;
    }

    /**
     * Compares the selected deductions with the undiscounted price, ignoring coupons. For example,
     * with a price of 100, a balance of 60 and 50 points, both selected, 110 >= 100 returns true
     * and the coupon dialog is not opened.
     */
    private boolean isCoveredByBalancePoints() {//判断商品金额是否被余额积分抵扣
        if ("balance".equals(balance) && "points".equals(points)
                && goodBean.user_money + goodBean.points >= goodBean.list.shop_price * quantity) {
            ToastUtils.showToast("余额与抵扣积分足够,无需选择", context);
            return true;
        }
        if ("points".equals(points) && goodBean.points >= goodBean.list.shop_price * quantity) {
            ToastUtils.showToast("抵扣积分足够,无需选择", context);
            return true;
        }
        if ("balance".equals(balance) && goodBean.user_money >= goodBean.list.shop_price * quantity) {
            ToastUtils.showToast("余额足够,无需选择", context);
            return true;
        }
        return false;
    }

    //点击使用积分抵扣按钮,切换选择或未选择状态
    private void toggleRewardPoints() {
        float needsPayment = goodBean.list.shop_price * quantity - couponTotal;
        if (needsPayment <= 0) {
            ToastUtils.showToast("无需使用奖励积分", context);
            return;
        }
        if (yue_is_ok) {//余额已使用
            if (goodBean.user_money >= needsPayment) {//余额超过订单总额
                if (!jifen_is_ok) {//积分未使用
                    ToastUtils.showToast("无需使用奖励积分", context);
                    return;
                }
            } else {
                needsPayment -= goodBean.user_money;
            }
        }
        // With a positive point count, the toggle flips: turning off clears points, and turning on
        // goes through applyPoints. With zero points it clears points, leaves jifen_is_ok
        // unchanged and warns the user.
        if (goodBean.points > 0) {
            if (jifen_is_ok) {//积分已使用
                pointsCheckImage.setImageResource(R.mipmap.ic_order_gou_icon2);
                points = "";
            } else {
                 applyPoints(needsPayment, 0);
            }
            jifen_is_ok = !jifen_is_ok;//取反
        } else {
            points = "";
            ToastUtils.showToast("奖励积分不足", context);
        }
    }

    /**
     * The second parameter hides the balance field; callers pass 0. Both branches select points,
     * but only full coverage also clears the payment method and its icons. The two conditions are
     * exact opposites, so one of them always applies.
     */
    private void applyPoints(float needsPayment, float balance) {
        if (goodBean.points + balance >= needsPayment) {//积分可以完全抵扣
            pointsCheckImage.setImageResource(R.mipmap.ic_order_gou_icon);
            points = "points";
            alipayImage.setImageResource(R.mipmap.ic_order_gou_icon2);
            wechatImage.setImageResource(R.mipmap.ic_order_gou_icon2);
            unionPayImage.setImageResource(R.mipmap.ic_order_gou_icon2);
            payMethod = "";
        } else if (goodBean.points + balance < needsPayment) {
            pointsCheckImage.setImageResource(R.mipmap.ic_order_gou_icon);
            points = "points";
        }
    }


    //点击使用余额抵扣按钮,切换选择或未选择状态
    private void toggleBalance() {
        float needsPayment = goodBean.list.shop_price * quantity - couponTotal;
        if (needsPayment <= 0) {
            ToastUtils.showToast("无需使用余额", context);
            return;
        }
        if (jifen_is_ok) {//积分已使用
            if (goodBean.points >= needsPayment) {//积分超过订单总额
                if (!yue_is_ok) {//余额未使用
                    ToastUtils.showToast("无需使用余额", context);
                    return;
                }
            } else {
                needsPayment -= goodBean.points;
            }
        }
        // The toggle flips only with a positive balance. With a zero balance it clears balance and
        // warns, leaving yue_is_ok unchanged.
        if (goodBean.user_money > 0) {
            if (yue_is_ok) {//余额已使用
                balanceImage.setImageResource(R.mipmap.ic_order_gou_icon2);
                balance = "";

            } else {
                applyBalance(needsPayment, 0);
            }
            yue_is_ok = !yue_is_ok;
        } else {
            balance = "";
            ToastUtils.showToast("余额不足", context);
        }
    }

    /**
     * The second parameter hides the points field; callers pass 0. Full coverage selects the
     * balance and clears the payment method. A partial balance, for example 30 against 80 owed,
     * selects the balance but keeps the chosen payment method.
     */
    private void applyBalance(float needsPayment, float points) {
        if (goodBean.user_money + points >= needsPayment) {//余额可以完全抵扣
            balanceImage.setImageResource(R.mipmap.ic_order_gou_icon);
            balance = "balance";
            alipayImage.setImageResource(R.mipmap.ic_order_gou_icon2);
            wechatImage.setImageResource(R.mipmap.ic_order_gou_icon2);
            unionPayImage.setImageResource(R.mipmap.ic_order_gou_icon2);
            payMethod = "";
        } else if ((goodBean.user_money + points > 0) && (goodBean.user_money + points < needsPayment)) {//商品金额大于余额,余额也大于0
            balanceImage.setImageResource(R.mipmap.ic_order_gou_icon);
            balance = "balance";
        }
    }

    /**
     * Checks the branches in order and takes the first match, which sets the caption, the
     * deductions passed to showPrices and the coupon note's visibility. Full balances and point
     * counts are passed in, and showPrices caps the deduction at the price.
     */
    private void refreshPrice() {
        if (goodBean != null) {
            final float shopPrice = goodBean.list.shop_price * quantity;
            if (couponTotal >= 0 && "balance".equals(balance) && "points".equals(points)) {
                balanceTitleText.setText("您选择使用优惠红包，抵扣积分及余额支付：");
                showPrices(shopPrice, goodBean.points, goodBean.user_money, couponTotal);
                couponContentText.setVisibility(View.VISIBLE);
                return;
            }
            if (couponTotal >= 0 && "points".equals(points)) {
                balanceTitleText.setText("您选择使用优惠红包及抵扣积分支付：");
                showPrices(shopPrice, goodBean.points, 0, couponTotal);
                couponContentText.setVisibility(View.VISIBLE);
                return;
            }
            if (couponTotal >= 0 && "balance".equals(balance)) {
                balanceTitleText.setText("您选择使用优惠红包及余额支付：");
                showPrices(shopPrice, 0, goodBean.user_money, couponTotal);
                couponContentText.setVisibility(View.VISIBLE);
                return;
            }
            if ("points".equals(points) && "balance".equals(balance)) {
                balanceTitleText.setText("您选择余额及抵扣积分支付：");
                showPrices(shopPrice, goodBean.points, goodBean.user_money, 0);
                couponContentText.setVisibility(View.GONE);
                return;
            }
            if (couponTotal >= 0) {
                balanceTitleText.setText("您选择使用优惠红包支付：");
                showPrices(shopPrice, 0, 0, couponTotal);
                couponContentText.setVisibility(View.VISIBLE);
                return;
            }
            if ("balance".equals(balance)) {
                balanceTitleText.setText("您选择余额支付：");
                showPrices(shopPrice, 0, goodBean.user_money, 0);
                couponContentText.setVisibility(View.GONE);
                return;
            }
            if ("points".equals(points)) {
                balanceTitleText.setText("您选择抵扣积分支付：");
                showPrices(shopPrice, goodBean.points, 0, 0);
                couponContentText.setVisibility(View.GONE);
                return;
            }
            balanceTitleText.setText("");
            showPrices(shopPrice, 0, 0, 0);
            couponContentText.setVisibility(View.GONE);
        }
    }

    /**
     * Adds up the deductions. When they reach the price, it shows the whole price as the deduction
     * and nothing to pay. Otherwise it shows the sum, or a blank when the sum is 0, and the
     * difference. For example, a price of 100 with 30, 20 and 10 deducted shows 60.0 deducted and
     * 40 to pay, formatted with the "##0.0" pattern.
     */
    private void showPrices(float shopPrice, float points, float money, float coupon) {
        //抵扣总额超过商品金额
        if (points + money + coupon >= shopPrice) {
            balancePriceText.setText("¥ " + shopPrice);
            totalPriceText.setText("需支付：" + TextFormatUtils.formatCurrency(0f));
        } else {
            if (points + money + coupon == 0) {
                balancePriceText.setText("");
            } else {
                balancePriceText.setText("¥ " + (points + money + coupon));
            }
            //抵扣总额未超过商品金额
            totalPriceText.setText("需支付：¥ " + DecimalFormatter.format(shopPrice - points - money - coupon, "##0.0"));
        }
        // The flag comes from the text just displayed, not from the numbers, so it depends on how
        // the two formatters render the amount.
        if (totalPriceText.getText().toString().trim().indexOf("0.00") > -1) {
            needsPaymentFlag = true;
        } else {
            needsPaymentFlag = false;
        }
    }

    /**
     * Handles only the address picker's result. The chosen id stays in addressId, and
     * OrderDetailCallback keeps it on the reload in the onResume that follows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ADDRESS_REQUEST_CODE && resultCode == ADDRESS_RESULT_CODE) {
            ManagerAddressBean addressBean = new Gson().fromJson(data.getStringExtra("address"), ManagerAddressBean.class);
            addressId = addressBean.id;
            showReceiver(addressBean.name, addressBean.mobile,
                    "收货人地址：" + addressBean.province_name + " " + addressBean.city_name + addressBean.area_name + " " + addressBean.address + " [" + addressBean.zip_code + "]");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each value is written into its label with a fixed prefix; the address string arrives already
     * formatted by the caller.
     */
    private void showReceiver(String username, String phone, String address) {
        usernameText.setText("收货人：" + username);
        phoneText.setText("电话：" + phone);
        addressText.setText(address);
    }

    /**
     * Height is screenWidth / times * rectangel and width is screenWidth / times * vertical, each
     * truncated to an int.
     */
    private void setViewScale(View view, int times, double rectangel, double vertical) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = (int) (MainActivity.screenWidth / times * rectangel);
        layoutParams.width = (int) (MainActivity.screenWidth / times * vertical);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Builds a fresh password dialog on each call. When the password is complete and the user has
     * one set, it submits the order with that password. Otherwise it opens the set-password screen
     * and leaves the dialog open.
     */
    private void showPayPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_input_password, null);
        pwdEditText = (PwdEditText) view.findViewById(R.id.pet_pwd);
        pwdEditText.setOnInputFinishListener(new PwdEditText.OnInputFinishListener() {

            @Override
            public void onInputFinished(String str) {
                if (SessionCache.getUserInfo().set_paypwd) {
                    payPasswordDialog.dismiss();
                    // 带支付密码提交订单
                    ApiRequests.confirmOrder(context, shippingModeId, payMethod, addressId, balance, points, goodsId, quantity, str, commonCouponId, storeCouponId, goodsCouponId, goodBean.list.spec_item, cartId, message, fromOrderDataId, new ConfirmOrderCallback(context));
                } else {
                    startActivity(new Intent(context, SetPayPassWordActivity.class)
                            .putExtra("title", "设置支付密码"));
                }
            }
        });
        // The field is assigned before show(), so the input listener can dismiss this dialog by
        // the time any input arrives.
        payPasswordDialog = builder.create();
        payPasswordDialog.setView(view, 0, 0, 0, 0);
        // 对话框弹出时自动弹出输入法键盘
        payPasswordDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface _dialog) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(pwdEditText,
                        InputMethodManager.SHOW_IMPLICIT);
            }
        });
        payPasswordDialog.show();
    }

    /**
     * type picks the coupon slot: 0 for common, 1 for store and 2 for goods. The dialog is shown
     * first, then its window content is replaced with the coupon list and the height is fixed at
     * 500dp.
     */
    private void showCouponDialog(final List<ConfirmOrderCouponBean.CouponList> list, final int type) {//显示选择红包对话框
        View dialogView = LayoutInflater.from(context).inflate(R.layout.alterdialog_switch_coupons, null);
        final Button notCoupon = (Button) dialogView.findViewById(R.id.not_coupon);
        final ListView listView = (ListView) dialogView.findViewById(R.id.list);
        CouponAdapter adapter = new CouponAdapter(context);
        listView.setAdapter(adapter);
        adapter.setItems(list);
        adapter.notifyDataSetChanged();

        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialog.getWindow().setContentView(dialogView);
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        attributes.height = DensityUtil.dip2px(context, 500);
        dialog.getWindow().setAttributes(attributes);

        // The no-coupon button empties only the slot of this type, then recomputes couponTotal and
        // the prices.
        notCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 0) {
                    commonCouponId = 0;
                    commonCouponFee = 0;
                    commonCouponText.setText("全场通用红包");
                } else if (type == 1) {
                    storeCouponId = 0;
                    storeCouponFee = 0;
                    storeCouponText.setText("店铺通用红包");
                } else if (type == 2) {
                    goodsCouponId = 0;
                    goodsCouponFee = 0;
                    goodsCouponText.setText("指定商品红包");
                }
                // For example, a common coupon of 5 plus a store coupon of 3 gives 8; a goods
                // coupon of 10 gives 10, ignoring the other two slots.
                if (goodsCouponId == 0) {
                    couponTotal = storeCouponFee + commonCouponFee;
                } else {
                    couponTotal = goodsCouponFee;
                }
                refreshPrice();//刷新价格
                LogUtil.logError("allCouponPrice = " + couponTotal);//红包优惠总额
                dialog.dismiss();
            }
        });
        // The tapped row's coupon id and fee fill the slot of this type, and the label shows the
        // fee.
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (type == 0) {
                    commonCouponId = list.get(position).coupon_id;
                    commonCouponFee = list.get(position).coupon_fee;
                    commonCouponText.setText("使用" + list.get(position).coupon_fee + "元全场通用红包");
                } else if (type == 1) {
                    storeCouponId = list.get(position).coupon_id;
                    storeCouponFee = list.get(position).coupon_fee;
                    storeCouponText.setText("使用" + list.get(position).coupon_fee + "元店铺通用红包");
                } else if (type == 2) {
                    goodsCouponId = list.get(position).coupon_id;
                    goodsCouponFee = list.get(position).coupon_fee;
                    goodsCouponText.setText("使用" + list.get(position).coupon_fee + "元指定商品红包");
                }
                if (goodsCouponId == 0) {
                    couponTotal = storeCouponFee + commonCouponFee;
                } else {
                    couponTotal = goodsCouponFee;
                }
                refreshPrice();//刷新价格
                LogUtil.logError("allCouponPrice = " + couponTotal);//红包优惠总额
                dialog.dismiss();
            }
        });
    }


    /**
     * Handles the order submission response. It flags the shopping screen for a refresh and calls
     * its onResume directly, then uses payMethod to request payment parameters for
     * order_parent_sn, or closes this screen and opens the order details.
     */
    class ConfirmOrderCallback extends ApiResponseHandler {

        public ConfirmOrderCallback(Context context) {
            super(context);
            withLoading("正在确认订单,请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            confirmOrderBean = new Gson().fromJson(info, ConFirmOrderBean.class);
            LogUtil.logError("确认订单：" + confirmOrderBean.toString());
            ShoppingFragment.needRefresh = true;
            ShoppingFragment.instance.onResume();//主动刷新购物界面
            switch (payMethod) {
                case "alipay":
                    ApiRequests.aliPay(context, confirmOrderBean.order_parent_sn, new AliPayCallback(context));
                    break;
                case "wxpay":
                    ApiRequests.requestWxPay(context, confirmOrderBean.order_parent_sn, new WxPayCallback(context));
                    break;
                case "upay":
                    ApiRequests.requestUnionPay(context, confirmOrderBean.order_parent_sn, new UnionPayCallback(context));
                    break;
                default:
                    finish();//结束本页面，进入订单详情
                    if (Integer.valueOf(confirmOrderBean.order_id) > 0) {
                        if (!needsPaymentFlag) {
                            ToastUtils.showToast("下单成功，请继续完成支付", context);
                        }
                        startActivity(new Intent(context, OrderDetailsActivity.class)
                                .putExtra("order_id", Integer.valueOf(confirmOrderBean.order_id)));
                    }
                    break;
            }
        }
    }

    /**
     * Handles the load response that feeds every part of this screen. A failed load closes the
     * screen, because the handlers cannot run without goodBean.
     */
    class OrderDetailCallback extends ApiResponseHandler {

        public OrderDetailCallback(Context context) {
            super(context);
            withLoading("正在加载订单信息,请稍候...");
        }

        @Override
        public void showError(String msg) {
            super.showError(msg);
            finish();
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            // Each response replaces the whole goodBean, so stock, balances, points, coupons and
            // shipping modes always come from the latest load.
            goodBean = new Gson().fromJson(info, ConFirmOrderGoodBean.class);
            LogUtil.logError(goodBean.toString());


            storeNameText.setText(goodBean.list.store_name);
            ImageLoaderUtil.displayImage(goodBean.list.goods_thumb, goodsImage);
            goodsNameText.setText(goodBean.list.goods_name);
            priceText.setText("¥ " + goodBean.list.shop_price);
            specText.setText(goodBean.list.spec_name);
            quantityText.setText(String.valueOf(quantity));
            // The first saved address is used by default. An address picked through
            // onActivityResult is kept on later reloads.
            if (goodBean.user_address != null && goodBean.user_address.size() > 0) {
                if (addressId == -1) {
                    showReceiver(goodBean.user_address.get(0).name, goodBean.user_address.get(0).mobile,
                            "收货人地址：" + goodBean.user_address.get(0).province_name + " " + goodBean.user_address.get(0).city_name + " "
                                    + goodBean.user_address.get(0).area_name + " " + goodBean.user_address.get(0).address + " [" + goodBean.user_address.get(0).zip_code + "]");
                    addressId = goodBean.user_address.get(0).id;
                }
                switchAddressText.setVisibility(View.GONE);
                addressLayout.setVisibility(View.VISIBLE);
            } else {
                switchAddressText.setVisibility(View.VISIBLE);
                addressLayout.setVisibility(View.GONE);
            }

            // Labels show the raw balance and point values from the latest response.
            balanceText.setText("(当前余额:¥ " + goodBean.user_money + ")");
            pointsText.setText("使用奖励积分抵扣(当前奖励积分:" + goodBean.points + ")");
            // Hides the whole coupon area when all three lists are null or empty; otherwise each
            // slot is shown only if its own list has entries.
            if ((goodBean.coupon.common == null || goodBean.coupon.common.size() <= 0) &&
                    (goodBean.coupon.store_common == null || goodBean.coupon.store_common.size() <= 0) &&
                    (goodBean.coupon.goods == null || goodBean.coupon.goods.size() <= 0)) {//无可用优惠券隐藏优惠券区域
                couponLayout.setVisibility(View.GONE);
            } else {
                couponLayout.setVisibility(View.VISIBLE);
                if (goodBean.coupon.common != null && goodBean.coupon.common.size() > 0) {
                    commonCouponLayout.setVisibility(View.VISIBLE);
                } else {
                    commonCouponLayout.setVisibility(View.GONE);
                }
                if (goodBean.coupon.store_common != null && goodBean.coupon.store_common.size() > 0) {
                    storeCouponLayout.setVisibility(View.VISIBLE);
                } else {
                    storeCouponLayout.setVisibility(View.GONE);
                }
                if (goodBean.coupon.goods != null && goodBean.coupon.goods.size() > 0) {
                    goodsCouponLayout.setVisibility(View.VISIBLE);
                } else {
                    goodsCouponLayout.setVisibility(View.GONE);
                }
            }
            // Only the store_common and goods use types fill a slot; any other use type changes no
            // slot but still clears the preset. couponTotal follows the same rule as in
            // showCouponDialog.
            if (presetCoupon != null) {
                try {
                    switch (presetCoupon.use_type) {
                        case "store_common":
                            storeCouponId = presetCoupon.id;//店铺通用红包id
                            storeCouponFee = Float.parseFloat(presetCoupon.coupon_fee);//店铺通用红包金额
                            storeCouponText.setText("使用" + presetCoupon.coupon_fee + "元店铺通用红包");
                            break;
                        case "goods":
                            goodsCouponId = presetCoupon.id;//商品红包id
                            goodsCouponFee = Float.parseFloat(presetCoupon.coupon_fee);//商品红包金额
                            goodsCouponText.setText("使用" + presetCoupon.coupon_fee + "元指定商品红包");
                            break;
                    }
                    if (goodsCouponId == 0) {
                        couponTotal = storeCouponFee + commonCouponFee;
                    } else {
                        couponTotal = goodsCouponFee;
                    }
                    presetCoupon = null;
                } catch (Exception e) {
                }
            }
            // Runs after the coupon fields are set, so the first displayed price already includes
            // any preset coupon.
            refreshPrice();//刷新价格
            // Two modes show both buttons and one mode hides the express button; the labels come
            // from the server's mode names.
            if (goodBean.shipping_modes.size() == 2) {
                pickupText.setText(goodBean.shipping_modes.get(0).name);
                expressText.setText(goodBean.shipping_modes.get(1).name);
                expressText.setVisibility(View.VISIBLE);
            }
            if (goodBean.shipping_modes.size() == 1) {
                pickupText.setText(goodBean.shipping_modes.get(0).name);
                expressText.setVisibility(View.GONE);
            }
            // The first load sets the delivery mode to the first entry; reloads keep any earlier
            // choice.
            if (shippingModeId == null) {
                shippingModeId = goodBean.shipping_modes.get(0).id;
                pickupText.setTextColor(getResources().getColor(R.color.colorMainBottomBlue));
                pickupText.setBackgroundResource(R.drawable.spec_blue);
            }
        }
    }

    /**
     * Parses the Alipay order string and hands it to AlipayHelper with empty result callbacks.
     * payFinished is then set, so the next onResume closes this screen and opens the order
     * details.
     */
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
            new AlipayHelper(aliPayBean.str, ConFirmOrderGoodActivity.this, new AlipayHelper.PayCallback() {
                @Override
                public void onPaySuccess(String payUnifiedOrderId) {

                }

                @Override
                public void onPayFailure(String payUnifiedOrderId) {

                }
            });
            payFinished = true;
        }
    }

    /**
     * Parses the WeChat payment parameters, starts WeChat Pay through WeChatPayUtils, and sets
     * WXPayEntryActivity.pendingPayType to 1. payFinished is not set on this path.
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
            WeChatPayUtils.startWeChatPay(context, wxPayBean);
            WXPayEntryActivity.pendingPayType = 1;
        }
    }

    /**
     * Passes the transaction number tn to UnionPayHelper. The cast requires the handler's context
     * to be an Activity.
     */
    class UnionPayCallback extends ApiResponseHandler {
        public UnionPayCallback(Context context) {
            super(context);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            yinLianPayBean = new Gson().fromJson(info, YinLianPayBean.class);
            LogUtil.logError(yinLianPayBean.toString());
            UnionPayHelper.startUnionPay(yinLianPayBean.tn, (Activity) context);
        }
    }

}
