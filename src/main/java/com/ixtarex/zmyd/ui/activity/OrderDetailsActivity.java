/*
 * Shows one shopping order's details and lets the user act on it: cancel, pay through one of four
 * channels, confirm receipt, rate the goods, and open store, logistics, goods and after-sale
 * screens. onCreate reads the order id and caches the views, and every onResume re-requests the
 * order. OrderDetailCallback turns the JSON reply into orderBean and calls bindOrderData, which
 * drives all visible state from the status string. Click handlers and dialogs read orderBean, so
 * they assume a detail reply has already arrived. Action callbacks set static fields on the
 * order-list fragments, call their onResume directly, and then re-fetch this order.
 */
package com.ixtarex.zmyd.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.AliPayBean;
import com.ixtarex.zmyd.bean.MyOrderBean;
import com.ixtarex.zmyd.bean.WXPayBean;
import com.ixtarex.zmyd.bean.YinLianPayBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.ui.fragment.AwaitPayFragment;
import com.ixtarex.zmyd.ui.fragment.FinishedFragment;
import com.ixtarex.zmyd.ui.fragment.ShippedFragment;
import com.ixtarex.zmyd.unit.AlipayHelper;
import com.ixtarex.zmyd.unit.DecimalFormatter;
import com.ixtarex.zmyd.unit.DensityUtil;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.unit.UnionPayHelper;
import com.ixtarex.zmyd.unit.WeChatPayUtils;
import com.ixtarex.zmyd.view.BalancePopupWindow;
import com.ixtarex.zmyd.view.CommonDialog;
import com.ixtarex.zmyd.view.PwdEditText;
import com.ixtarex.zmyd.wxapi.WXPayEntryActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 订单详情
 */
public class OrderDetailsActivity extends BaseHeadActivity implements View.OnClickListener {

    /**
     * 订单id
     */
    private int orderId;

    /**
     * Set the first time an OrderDetailCallback is built, so only the first detail request of this
     * activity instance shows a loading indicator; later refreshes from onResume, payment or
     * rating load silently.
     */
    private boolean loadingShown;

    /**
     * Null until the first detail reply, then replaced by each new reply. Every handler that reads
     * it, including pay, cancel, receipt and rating, depends on that reply having arrived.
     */
    private MyOrderBean orderBean;

    /**
     * 顶部
     */
    private ImageView imageNotPay, imagePay, imageClose, imageFinish;
    /**
     * The four step images and labels form a progress strip in order: unpaid, paid, shipped,
     * finished. highlightStep lights a leading run of them.
     */
    private TextView textNotPay, textPay, textClose, textFinish;
    /**
     * 地址区域
     */
    private TextView nameText, sendWayText, phoneText, addressText, orderSnText;


    /**
     * 支付宝
     */
    private AliPayBean aliPayBean;
    /**
     * 银联
     */
    private YinLianPayBean yinLianPayBean;
    /**
     * 微信
     */
    private WXPayBean wxPayBean;

    private LinearLayout storeLayout;       //店铺 线性布局
    private TextView storeNameText;         //店铺
    /**商品区域*/
    private LinearLayout goodsLayout;       // 商品布局线性布局
    /**
     * Shows orderBean.order_amount with a yuan prefix.
     */
    private TextView allPricesText;

    /**未支付*/
    private LinearLayout awaitPayLayout;
    /**
     * Cancel and pay buttons of the unpaid panel; both are routed through onClick by view id.
     */
    private TextView cancelOrderText;
    private TextView payOrderText;
    /**待发货中*/
    private LinearLayout payedLayout;
    private TextView refundText;
    /**待收货*/
    private LinearLayout shippedLayout;
    private TextView shippedText;
    /**待发货*/
    private LinearLayout waitShippedLayout;
    private TextView waitShippedText;

    /**已收货*/
    private LinearLayout finishLayout;
    /**
     * Rate button, shown while orderBean.evalutaion is true. evaluatedText and finishStatusText
     * below follow orderBean.is_evalutaion instead.
     */
    private TextView evaluationText;
    private TextView evaluatedText;
    private TextView finishStatusText;
    /**已取消*/
    private TextView canceledText;

    /**
     * Points plus coupon value, balance used, and amount paid; filled on every bind, whatever the
     * status.
     */
    private TextView pointsText;
    private TextView yueText;
    private TextView jineText;

    /**已发货*/
    private LinearLayout deliveryLayout;
    private TextView linkOrderText; // 物流订单
    private View divider;
    private TextView logisticsText; // 物流信息
    /**
     * 待发货
     */
    private LinearLayout waitDeliveryLayout;
    private TextView waitText;
    /**
     * 支付信息
     */
    private TextView payMoneyAndTypeText; // 支付方式
    private TextView addTimeText; // 添加时间
    private TextView payTimeText; // 付款时间
    private TextView shippingTimeText; // 发货时间
    private TextView acceptTimeText; // 收货时间
    /**
     * 买家留言
     */
    private TextView buyerMsgText;
    /**
     * Made visible only when the order has an upgrade_from_order_id above zero; it is never hidden
     * again afterwards.
     */
    private TextView goodsText;
    /** 支付方式popup*/
    private BalancePopupWindow payPopup;

    /** 支付弹出框 */
    private AlertDialog payDialog;
    /**
     * Reassigned each time showPasswordDialog builds a new dialog; the input listener reads the
     * entered password back from it.
     */
    private PwdEditText pwdEditText;

    /**
     * 【待付款】订单
     */
    private LinearLayout payEndInfoLayout;
    /**
     * Shown only for unpaid orders. It breaks the total down into balance, points plus coupon, and
     * the remaining amount to pay.
     */
    private LinearLayout andNotPayLayout;
    private TextView andYueText; //余额:
    private TextView andIntAndCouText;
    private TextView andPayText;
    /**
     * 评论View
     */
    private AlertDialog commentDialog;
    /**
     * Reassigned by initCommentViews each time a rating dialog is built. submitComments later
     * reads the children of goodsContentLayout.
     */
    private ImageView closePopupImage;
    private LinearLayout goodsContentLayout;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);
        // When the extra is missing the id stays -1, and that value is still sent in the detail
        // request.
        orderId = getIntent().getIntExtra("order_id", -1);
        setHeadTitle("商品订单详情", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-fetching on every resume lets the page show the new status after returning from
        // payment, after-sale or set-password screens.
        initViews();
    }

    private void initViews() {
        // A new callback is made per request. Because loadingShown is already set, only the first
        // of these shows the loading dialog.
        ApiRequests.getOrderDetail(context, orderId, new OrderDetailCallback(context));
    }

    private void setupViews() {
        imageNotPay = (ImageView) findViewById(R.id.image_not_pay);
        // setViewSize sizes each step image to a sixth of the screen width on both sides. For
        // example, a 1080-pixel-wide screen gives 1080/6*1.0 = 180 for both height and width.
        setViewSize(imageNotPay, 6, 1.0, 1.0);
        textNotPay = (TextView) findViewById(R.id.text_not_pay);
        imagePay = (ImageView) findViewById(R.id.image_pay);
        setViewSize(imagePay, 6, 1.0, 1.0);
        textPay = (TextView) findViewById(R.id.text_pay);
        imageClose = (ImageView) findViewById(R.id.image_colse);
        setViewSize(imageClose, 6, 1.0, 1.0);
        textClose = (TextView) findViewById(R.id.text_colse);
        imageFinish = (ImageView) findViewById(R.id.image_finish);
        setViewSize(imageFinish, 6, 1.0, 1.0);
        textFinish = (TextView) findViewById(R.id.text_finish);

        // 地址区域
        nameText = (TextView) findViewById(R.id.name);
        sendWayText = (TextView) findViewById(R.id.tv_send_way);
        phoneText = (TextView) findViewById(R.id.phone);
        addressText = (TextView) findViewById(R.id.address);
        orderSnText = (TextView) findViewById(R.id.order_sn);
        /** 商品店铺区域*/
        storeLayout = (LinearLayout) findViewById(R.id.layout_store); // 店铺线性布局
        storeNameText = (TextView) findViewById(R.id.store_name);     // 店铺名称
        /** 商品区域*/
        allPricesText = (TextView) findViewById(R.id.order_all_prices);// 所有商品价格
        goodsLayout = (LinearLayout) findViewById(R.id.order_goods);   // 存放goods线性布局

        /** 待付款*/
        awaitPayLayout = (LinearLayout) findViewById(R.id.awaitpay_layout);
        cancelOrderText = (TextView) findViewById(R.id.order_cancel);
        payOrderText = (TextView) findViewById(R.id.order_pay);
        /**待发货中*/
        payedLayout = (LinearLayout) findViewById(R.id.payed_layout);
        refundText = (TextView) findViewById(R.id.order_tukuan); // 退款按钮
        // INVISIBLE rather than GONE keeps the button's space in the row.
        refundText.setVisibility(View.INVISIBLE);
        /**待收货*/
        shippedLayout = (LinearLayout) findViewById(R.id.shipped_layout);
        shippedText = (TextView) findViewById(R.id.order_shipped);
        /**待发货*/
        waitShippedLayout = (LinearLayout) findViewById(R.id.wait_shipped_layout);
        waitShippedText = (TextView) findViewById(R.id.wait_order_shipped);
        /**已收货*/
        finishLayout = (LinearLayout) findViewById(R.id.finish_layout);
        evaluationText = (TextView) findViewById(R.id.order_evalutaion); // 评论
        evaluatedText = (TextView) findViewById(R.id.order_evalutaioned);
        finishStatusText = (TextView) findViewById(R.id.order_sh_and_pj);
        canceledText = (TextView) findViewById(R.id.order_canceled);

        pointsText = (TextView) findViewById(R.id.text_jifen);
        yueText = (TextView) findViewById(R.id.text_yue);
        jineText = (TextView) findViewById(R.id.text_jine);

        /** 已发货*/
        deliveryLayout = (LinearLayout) findViewById(R.id.order_fahuo_layout); // 物流布局
        logisticsText = (TextView) findViewById(R.id.text_wuliu_message);//物流信息
        /** 待发货*/
        waitDeliveryLayout = (LinearLayout) findViewById(R.id.wait_order_fahuo_layout);
        waitText = (TextView) findViewById(R.id.tv_wait);
        /** 支付信息*/
        payMoneyAndTypeText = (TextView) findViewById(R.id.pay_money_and_pay_type);
        addTimeText = (TextView) findViewById(R.id.add_time);
        payTimeText = (TextView) findViewById(R.id.pay_time);
        shippingTimeText = (TextView) findViewById(R.id.shipping_time);
        acceptTimeText = (TextView) findViewById(R.id.accept_time);
        divider = findViewById(R.id.view);
        linkOrderText = (TextView) findViewById(R.id.link_order);
        // 买家留言
        buyerMsgText = (TextView) findViewById(R.id.buyer_msg);

        // All these views share this activity as listener; onClick picks the action from the view
        // id.
        cancelOrderText.setOnClickListener(this);
        payOrderText.setOnClickListener(this);
        shippedText.setOnClickListener(this);
        waitShippedText.setOnClickListener(this);
        evaluationText.setOnClickListener(this);
        storeLayout.setOnClickListener(this);
        logisticsText.setOnClickListener(this);
        refundText.setOnClickListener(this);
        linkOrderText.setOnClickListener(this);

        /**【待付款】订单*/
        payEndInfoLayout = (LinearLayout) findViewById(R.id.pay_end_info);
        andNotPayLayout = (LinearLayout) findViewById(R.id.and_notpay_layout);
        andYueText = (TextView) findViewById(R.id.and_yue);
        andIntAndCouText = (TextView) findViewById(R.id.and_int_and_cou);
        andPayText = (TextView) findViewById(R.id.and_pay);

        goodsText = (TextView) findViewById(R.id.tv_goods);
    }

    /**
     * Works in three passes: light the progress steps, switch the action and logistics panels by
     * order_status, then fill the text fields. Status strings are matched exactly. A status
     * outside the six known ones leaves panel visibility as the layout or the previous bind left
     * it.
     */
    private void bindOrderData() {

        // Steps are lit cumulatively. 待付款 lights one step, 待发货 two, 待收货 three, and 已收货 or 已完成 all
        // four; 已取消 lights none. highlightStep never un-lights, so a step lit by an earlier bind
        // stays lit.
        if("已收货".equals(orderBean.order_status)){
            highlightStep(imageNotPay, textNotPay);
            highlightStep(imagePay, textPay);
            highlightStep(imageClose, textClose);
            highlightStep(imageFinish, textFinish);
        } else if("已完成".equals(orderBean.order_status)){
            highlightStep(imageNotPay, textNotPay);
            highlightStep(imagePay, textPay);
            highlightStep(imageClose, textClose);
            highlightStep(imageFinish, textFinish);
        } else if("待收货".equals(orderBean.order_status)){
            highlightStep(imageNotPay, textNotPay);
            highlightStep(imagePay, textPay);
            highlightStep(imageClose, textClose);
        } else if("待发货".equals(orderBean.order_status)){
            highlightStep(imageNotPay, textNotPay);
            highlightStep(imagePay, textPay);
        }else if("待付款".equals(orderBean.order_status)){
            highlightStep(imageNotPay, textNotPay);
        }

        // Each branch sets the visibility of the panels it covers explicitly, so a rebind after a
        // status change hides panels left over from the old status.
        if ("待付款".equals(orderBean.order_status)) {
            awaitPayLayout.setVisibility(View.VISIBLE);
            payedLayout.setVisibility(View.GONE);
            shippedLayout.setVisibility(View.GONE);
            waitShippedLayout.setVisibility(View.GONE);
            finishLayout.setVisibility(View.GONE);
            canceledText.setVisibility(View.GONE);
            deliveryLayout.setVisibility(View.GONE);
            waitDeliveryLayout.setVisibility(View.GONE);
            // 显示 和待支付订单
            payEndInfoLayout.setVisibility(View.GONE);
            andNotPayLayout.setVisibility(View.VISIBLE);

        } else if ("待收货".equals(orderBean.order_status)) {
            awaitPayLayout.setVisibility(View.GONE);
            payedLayout.setVisibility(View.GONE);
            shippedLayout.setVisibility(View.VISIBLE);
            waitShippedLayout.setVisibility(View.GONE);
            finishLayout.setVisibility(View.GONE);
            canceledText.setVisibility(View.GONE);

            deliveryLayout.setVisibility(View.VISIBLE);
            //通过物流判断 快递给快递信息虚拟的不给
            if(!orderBean.shipping_mode_name.contains("快递")) {
                logisticsText.setText("等待到店领取");
            }

            waitDeliveryLayout.setVisibility(View.GONE);
            payEndInfoLayout.setVisibility(View.VISIBLE);
            andNotPayLayout.setVisibility(View.GONE);

        } else if ("待发货".equals(orderBean.order_status)) {
            awaitPayLayout.setVisibility(View.GONE);
            payedLayout.setVisibility(View.VISIBLE);
            shippedLayout.setVisibility(View.GONE);
            waitShippedLayout.setVisibility(View.VISIBLE);
            finishLayout.setVisibility(View.GONE);
            canceledText.setVisibility(View.GONE);

            deliveryLayout.setVisibility(View.GONE);
            waitDeliveryLayout.setVisibility(View.VISIBLE);
            //通过物流判断 快递给快递信息虚拟的不给
            if(!orderBean.shipping_mode_name.contains("快递")) {
                waitText.setText("等待到店领取");
            }

            payEndInfoLayout.setVisibility(View.VISIBLE);
            andNotPayLayout.setVisibility(View.GONE);

        } else if ("已收货".equals(orderBean.order_status)) {
            awaitPayLayout.setVisibility(View.GONE);
            payedLayout.setVisibility(View.GONE);
            shippedLayout.setVisibility(View.GONE);
            waitShippedLayout.setVisibility(View.GONE);
            finishLayout.setVisibility(View.VISIBLE);
            canceledText.setVisibility(View.GONE);

            deliveryLayout.setVisibility(View.VISIBLE);
            //通过物流判断 快递给快递信息虚拟的不给
            if(!orderBean.shipping_mode_name.contains("快递")) {
                logisticsText.setText("已领取");
            }

            waitDeliveryLayout.setVisibility(View.GONE);
            payEndInfoLayout.setVisibility(View.VISIBLE);
            andNotPayLayout.setVisibility(View.GONE);
        } else if ("已完成".equals(orderBean.order_status)) {
            awaitPayLayout.setVisibility(View.GONE);
            payedLayout.setVisibility(View.GONE);
            shippedLayout.setVisibility(View.GONE);
            waitShippedLayout.setVisibility(View.GONE);
            finishLayout.setVisibility(View.VISIBLE);
            canceledText.setVisibility(View.GONE);

            deliveryLayout.setVisibility(View.VISIBLE);
            //通过物流判断 快递给快递信息虚拟的不给
            if(!orderBean.shipping_mode_name.contains("快递")) {
                logisticsText.setText("已领取");
            }

            waitDeliveryLayout.setVisibility(View.GONE);
            payEndInfoLayout.setVisibility(View.VISIBLE);

        } else if ("已取消".equals(orderBean.order_status)) {
            awaitPayLayout.setVisibility(View.GONE);
            payedLayout.setVisibility(View.GONE);
            shippedLayout.setVisibility(View.GONE);
            waitShippedLayout.setVisibility(View.GONE);
            finishLayout.setVisibility(View.GONE);
            canceledText.setVisibility(View.VISIBLE);

            deliveryLayout.setVisibility(View.GONE);
            waitDeliveryLayout.setVisibility(View.GONE);
            payEndInfoLayout.setVisibility(View.GONE);
            andNotPayLayout.setVisibility(View.GONE);
        }

        // 评论
        if (orderBean.evalutaion) {
            evaluationText.setVisibility(View.VISIBLE);
        } else {
            evaluationText.setVisibility(View.INVISIBLE);
        }
        if (orderBean.is_evalutaion) { // 评论和收货
            evaluatedText.setVisibility(View.VISIBLE);
            finishStatusText.setText("交易完成");
        } else {
            evaluatedText.setVisibility(View.GONE);
            finishStatusText.setText("已收货");
        }
        //地址区域
        nameText.setText("收货人：" + orderBean.consignee);
        sendWayText.setText("配送方式：" + orderBean.shipping_mode_name);
        phoneText.setText("手机号码：" + orderBean.mobile);
        // Java string concatenation prints any null part as the text "null". The zipcode is
        // wrapped in square brackets at the end.
        addressText.setText("收货人地址：" + orderBean.province_name + " " + orderBean.city_name + " " + orderBean.area_name + " " + orderBean.address + "[" + orderBean.zipcode + "]");
        // A null or empty message shows 无 (none).
        buyerMsgText.setText(TextUtils.isEmpty(orderBean.buyer_msg) ? "买家留言:无" : "买家留言:"+orderBean.buyer_msg);
        orderSnText.setText("订单编号：" + orderBean.sn);

        storeNameText.setText(orderBean.store_name);

        /**商品区域*/
        goodsLayout.removeAllViews();
        for(int i=0; i < orderBean.goods.size(); i++){
            goodsLayout.addView(createGoodsView(context, orderBean.goods.get(i)));
        }
        allPricesText.setText("¥ " + orderBean.order_amount);

        //如果快递信息是快递，显示快递信息
        if(orderBean.shipping_mode_name.contains("快递")) {
            logisticsText.setText(" 物流订单(" + orderBean.shipping_name + ")："+orderBean.shipping_sn);
        }
        // wxpay alipay upay
        if (orderBean.pay_code.equals("wxpay")) {
            payMoneyAndTypeText.setText("微信支付");
        } else if (orderBean.pay_code.equals("alipay")) {
            payMoneyAndTypeText.setText("支付宝支付");
        } else if (orderBean.pay_code.equals("upay")) {
            payMoneyAndTypeText.setText("银联支付");
        } else if (orderBean.order_status.equals("待发货")) {
            payMoneyAndTypeText.setText("第三方支付");
        } else {
            payMoneyAndTypeText.setText("还需支付");
        }

        // This paid-summary line passes the points-plus-coupon sum through DecimalFormatter with
        // pattern ##0.0. The unpaid panel below prints the same sum raw.
        pointsText.setText("¥ " + DecimalFormatter.format(orderBean.points+orderBean.coupon_fee,"##0.0"));
        yueText.setText("¥ " + orderBean.surplus);
        jineText.setText("¥ " + orderBean.pay_fee);
        // 【待付款】订单
        andYueText.setText("¥ " + orderBean.surplus);
        andIntAndCouText.setText("¥ " + (orderBean.points + orderBean.coupon_fee));
        // Remaining amount = order_amount - surplus - points - coupon_fee. For example, 100 - 30 -
        // 10 - 5 gives 55. It is printed without formatting.
        andPayText.setText("¥ " + (orderBean.order_amount - orderBean.surplus - orderBean.points - orderBean.coupon_fee));


        addTimeText.setText("创建时间："+orderBean.add_time);

        // The server sends placeholder words such as 未付款 in the time fields when the event has not
        // happened. These are shown as-is with the label.
        if ("未付款".equals(orderBean.pay_time)) {
            payTimeText.setText("付款时间：未付款");
        } else {
            payTimeText.setText("付款时间：" + orderBean.pay_time);
        }
        if ("未发货".equals(orderBean.shipping_time)) {
            shippingTimeText.setText("发货时间：未发货");
        } else {
            shippingTimeText.setText("发货时间：" + orderBean.shipping_time);
        }
        if ("未收货".equals(orderBean.accept_time)) {
            acceptTimeText.setText("收货时间：未收货");
        } else {
            acceptTimeText.setText("收货时间：" + orderBean.accept_time);
        }
        //升级商品订单
        if(orderBean.upgrade_from_order_id > 0) {
            goodsText.setVisibility(View.VISIBLE);
        }
    }
    // 置亮，把对应的背景图设置为true图片
    private void highlightStep(ImageView imageView, TextView textView){
        textView.setTextColor(Color.parseColor("#FFFFFF"));
        imageView.setImageResource(R.mipmap.ic_order_background_true);
    }
    // 按屏幕比例调整图片大小
    private void setViewSize(View view, int scale, double ss, double dd){
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = (int) (MainActivity.screenWidth/scale*ss);
        lp.width = (int) (MainActivity.screenWidth/scale*dd);
        view.setLayoutParams(lp);
    }
    /**
     * 根据商品信息创建一个商品View布局
     */
    @SuppressWarnings("deprecation")
    public View createGoodsView(Context context, final MyOrderBean.Goods goods){
        //创建一个总布局（商品信息在里面）
        View view = View.inflate(context, R.layout.item_my_order_good, null);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout); // 外层布局 (跳转至商品详情)
        LinearLayout levelLayout = (LinearLayout) view.findViewById(R.id.level_layout); // 评分布局 （星级 和 放弃）
        ImageView imageView = (ImageView) view.findViewById(R.id.image); // 商品小图标

        TextView goodNameText = (TextView) view.findViewById(R.id.good_name); // 商品名称
        TextView priceText = (TextView) view.findViewById(R.id.price);
        TextView origPriceText = (TextView) view.findViewById(R.id.orig_price);
        // setFlags replaces every paint flag with strike-through alone, so anti-aliasing has to be
        // turned back on right after.
        origPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);  //加中划线
        origPriceText.getPaint().setAntiAlias(true);//抗锯齿

        TextView numText = (TextView) view.findViewById(R.id.num);
        LinearLayout pingfenLayout = (LinearLayout) view.findViewById(R.id.pingfen_layout);
        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.evaluationRatingBar);
        TextView giveUpText = (TextView) view.findViewById(R.id.give_up);
        TextView specText = (TextView) view.findViewById(R.id.spec);
        TextView shBtn = (TextView) view.findViewById(R.id.btn_sh);

        // 加载图片
        ImageLoaderUtil.displayImage(goods.goods_thumb, imageView);
        // 设置 商品名称
        goodNameText.setText( goods.goods_name);
        // 设置 现价
        priceText.setText("¥ " + goods.price);
        // 设置 原价
        origPriceText.setText("原价:¥ " + goods.orig_price);
        // 设置 数量
        numText.setText("数量：x" + goods.number);
        // 设置 评分
        ratingBar.setRating(goods.level);
        ratingBar.setEnabled(false);
        // The condition reduces to level != 0 || give_up. The rating row is shown when the item
        // has a rating or the rating was given up. An unrated item keeps the layout's default
        // visibility; for example, level 0 and give_up false leaves it unchanged.
        if(goods.level != 0 && !goods.give_up || goods.give_up) { // 没有评分的时候隐藏
            levelLayout.setVisibility(View.VISIBLE);
        }
        if (goods.give_up) { // 放弃评论的时候
            pingfenLayout.setVisibility(View.INVISIBLE);
            giveUpText.setVisibility(View.VISIBLE);
        } else {
            pingfenLayout.setVisibility(View.VISIBLE);
            giveUpText.setVisibility(View.INVISIBLE);
        }
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(OrderDetailsActivity.this.context, GoodsDateilsActivity.class).putExtra("id", goods.goods_id));
            }
        });

        specText.setText(goods.spec_item_title);
        // is_back drives the after-sale button. 1 (in progress), 2 (done) and 3 (failed) open the
        // after-sale details by back_id. 0 opens the application screen with order id, goods id
        // and spec ids. 99 shows a grey, unclickable label. Any other value leaves the button as
        // the layout defines it.
        if(goods.is_back == 1){
            // 正常售后申请
            shBtn.setText("申请中");
            shBtn.setTextColor( Color.parseColor("#5564a5"));

            shBtn.setVisibility(View.VISIBLE);
            shBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderDetailsActivity.this.context.startActivity(new Intent(OrderDetailsActivity.this.context, SHDetailsActivity.class).
                            putExtra("back_id", goods.back_id));
                }
            });
        } else if (goods.is_back == 0) {
            shBtn.setText("申请售后");
            shBtn.setTextColor( Color.parseColor("#5564a5"));
            shBtn.setVisibility(View.VISIBLE);
            shBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderDetailsActivity.this.context.startActivity(new Intent(OrderDetailsActivity.this.context, ShenQingSHActivity.class)
                            .putExtra("order_id", orderId)
                            .putExtra("goods_id", goods.goods_id)
                            .putExtra("spec_ids", goods.spec_item_id));
                }
            });
        } else if (goods.is_back == 2) {
            shBtn.setText("售后完成");
            shBtn.setTextColor( Color.parseColor("#5564a5"));
            shBtn.setVisibility(View.VISIBLE);
            shBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderDetailsActivity.this.context.startActivity(new Intent(OrderDetailsActivity.this.context, SHDetailsActivity.class).
                            putExtra("back_id", goods.back_id));
                }
            });
        }  else if (goods.is_back == 3) {
            shBtn.setText("售后失败");
            shBtn.setTextColor( Color.parseColor("#5564a5"));
            shBtn.setVisibility(View.VISIBLE);
            shBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderDetailsActivity.this.context.startActivity(new Intent(OrderDetailsActivity.this.context, SHDetailsActivity.class).
                            putExtra("back_id", goods.back_id));
                }
            });
        } else if (goods.is_back == 99) {
            shBtn.setText("申请售后");
            shBtn.setTextColor( Color.parseColor("#9e9e9e"));
            shBtn.setVisibility(View.VISIBLE);
            shBtn.setOnClickListener(null);
        }
        //加载商品原价
        origPriceText.setVisibility(View.VISIBLE);
        return view;
    }

    /**
     * 设置密码框弹出
     */
    private void showPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_input_password, null);
        pwdEditText = (PwdEditText) view.findViewById(R.id.pet_pwd);
        pwdEditText.setOnInputFinishListener(new PwdEditText.OnInputFinishListener() {
            @Override
            public void onInputFinished(String psw) {
                // Whether a payment password exists is checked only after input. If none is set,
                // the set-password screen opens and this dialog stays open behind it.
                if(SessionCache.getUserInfo().set_paypwd) {
                    payDialog.dismiss();
                    // The dialog is dismissed before the request is sent. The password is read
                    // back from the field and trimmed, and the order is identified by
                    // orderBean.sn.
                    ApiRequests.payBalance(context, orderBean.sn, pwdEditText.getText().toString().trim(), new BalancePayCallback(context));
                } else {
                    // 跳转到设置支付密码页面
                    startActivity(new Intent(context, SetPayPassWordActivity.class).putExtra("title","设置支付密码"));
                }
            }
        });
        payDialog = builder.create();
        payDialog.setView(view, 0, 0, 0, 0);
        // 显示时打开键盘
        payDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(pwdEditText, 1);
            }
        });
        payDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_store:
                // 店铺
                startActivity(new Intent(context, StoreDetailsActivity.class).putExtra("store_id", orderBean.store_id));
                break;
            case R.id.order_cancel:
                //确认取消订单
                showConfirmDialog("确定取消订单?", 0);
                break;
            case R.id.order_pay:
                //  显示选择 支付方式popupview
                payPopup = new BalancePopupWindow("请选择支付方式",this,payOptionClickListener);
                payPopup.hidePayOption(2);
                payPopup.setWindowAlpha(0.5f);
                payPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        payPopup.setWindowAlpha(1.0f);
                    }
                });
                // Anchored on layout_main and shown at the bottom, centred horizontally.
                payPopup.showAtLocation((View) findViewById(R.id.layout_main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.link_order://点击跳转物流信息
                context.startActivity(new Intent(context, LinkOrderActivity.class).putExtra("url", orderBean.shipping_link));
                break;
            case R.id.order_shipped:
                //  确认收货
                showConfirmDialog("确定收货?", 1);
                break;
            case R.id.order_evalutaion:
                showCommentDialog();
                break;
            case  R.id.text_wuliu_message:
                //点击跳转物流信息
                startActivity(new Intent(context,LinkOrderActivity.class).
                        putExtra("url",orderBean.shipping_link));

                break;
            default:
                break;
        }

    }
    /**
     * 支付选项点击监听
     */
    private View.OnClickListener payOptionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            payPopup.dismiss();
            switch (v.getId()) {
                case R.id.weixin_pay: // 微信支付
                    ApiRequests.requestWxPay(context, orderBean.sn, new WxPayCallback(context));
                    break;
                case R.id.zhifubao_pay: //阿里支付
                    ApiRequests.aliPay(context, orderBean.sn, new AliPayCallback(context));
                    break;
                case R.id.accont_pay: //银联支付
                    ApiRequests.requestUnionPay(context, orderBean.sn, new YinLianPayCallback(context));

                    break;
                case R.id.yue_pay: //余额支付
                    showPasswordDialog();
                    break;
                default:
                    break;
            }

        }
    };


    /**
     * 确定收货/或者取消alert对话框弹出
     */
    private void showConfirmDialog(String msg, final int targetStatus) {
        CommonDialog.Builder builder = new CommonDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage(msg);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (targetStatus == 0) {
                    ApiRequests.cancelOrder(context, orderBean.order_id, new CancelOrderCallback(context, dialog));
                } else if (targetStatus == 1){
                    // 收货
                    ApiRequests.confirmReceipt(context, orderBean.order_id, new ConfirmReceiptCallback(context, dialog));
                }
            }
        });
        CommonDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Marks this order for removal from the unpaid list and flags the shipped list for refresh,
     * calling onResume on their static instances directly. Any exception there is swallowed, so
     * the local re-fetch below still runs.
     */
    private void refreshAfterPay() {
        try {
            AwaitPayFragment.pendingRemovalOrderId = orderBean.order_id;
            if (AwaitPayFragment.instance != null) {
                AwaitPayFragment.instance.onResume();
            }
            ShippedFragment.refreshPending = true;
            if (ShippedFragment.instance != null) {
                ShippedFragment.instance.onResume();
            }
        } catch(Exception e) {
        }
        initViews();
    }

    /**
     * 评价 弹出框
     */
    @SuppressWarnings("deprecation")
    private void showCommentDialog(){
        LayoutInflater inflater = LayoutInflater.from(context);
        View view= inflater.inflate(R.layout.activity_gooods_comment,null);
        // Must run before the loop so goodsContentLayout, closePopupImage and submitButton point
        // at this new layout.
        initCommentViews(view);

        for (int i= 0; i < orderBean.goods.size(); i++) {
            goodsContentLayout.addView(createCommentItemView(context, orderBean.goods.get(i)));
        }
        closePopupImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentDialog.dismiss();
                // Closing without submitting still re-fetches the order, so the page reflects any
                // change made elsewhere.
                initViews();

            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitComments();
            }
        });

        commentDialog = new AlertDialog.Builder(context).create();
        commentDialog.show();
        // The content view is set after show(), replacing the dialog's default content. The window
        // attributes are then resized below.
        commentDialog.getWindow().setContentView(view);
        WindowManager.LayoutParams lp= commentDialog.getWindow().getAttributes();
        //设置窗体宽度
        lp.width=MainActivity.screenWidth-DensityUtil.dipToPx(context, 20.0f);
        //计算窗体高度
        int needHeight = orderBean.goods.size()*DensityUtil.dipToPx(context, 150.0f);
        if(needHeight > MainActivity.screenHeight-DensityUtil.dipToPx(context, 100.0f)) {
            lp.height = MainActivity.screenHeight-DensityUtil.dipToPx(context, 20.0f);
        } else {
            lp.height = needHeight + DensityUtil.dipToPx(context, 140.0f);
        }
        commentDialog.getWindow().setAttributes(lp);
    }

    /**
     * 根据商品信息创建一个评论项View布局
     */
    public View createCommentItemView(Context context, final MyOrderBean.Goods goods){
        //创建一个View
        View view = View.inflate(context, R.layout.item_goodscomment, null);
        view.setTag(goods);
        ImageView photoImage = (ImageView) view.findViewById(R.id.photo);
        TextView nameText = (TextView) view.findViewById(R.id.name);
        TextView priceText = (TextView) view.findViewById(R.id.price);
        TextView origPriceText = (TextView) view.findViewById(R.id.orig_price);
        origPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);  //加中划线
        origPriceText.getPaint().setAntiAlias(true);//抗锯齿
        TextView detailText = (TextView) view.findViewById(R.id.detail);
        TextView numText = (TextView) view.findViewById(R.id.num);
        final LinearLayout pingfenLayout = (LinearLayout) view.findViewById(R.id.pingfen_layout);

        final TextView giveUpText = (TextView) view.findViewById(R.id.give_up);

        ImageLoaderUtil.displayImage(goods.goods_thumb, photoImage);
        nameText.setText(goods.goods_name);
        detailText.setVisibility(View.GONE);
        priceText.setText("¥ "+goods.price);
        origPriceText.setText("¥ "+goods.orig_price);
        numText.setText("数量："+goods.number);
        // An item already marked as given up opens with its rating stars hidden and its toggle
        // offering to rate again.
        if (goods.give_up) {
            pingfenLayout.setVisibility(View.INVISIBLE);
            giveUpText.setText("评分");
        }
        giveUpText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written straight into the goods object tagged on this item view, so
                // submitComments reads the choice from that tag.
                goods.give_up = !goods.give_up;
                if (goods.give_up) {
                    pingfenLayout.setVisibility(View.INVISIBLE);
                    giveUpText.setText("评分");
                } else {
                    pingfenLayout.setVisibility(View.VISIBLE);
                    giveUpText.setText("放弃评分");
                }
            }
        });

        // 原价
        if(goods.is_promote == 1) {
            origPriceText.setVisibility(View.VISIBLE);
        } else {
            origPriceText.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * 提交评价
     */
    private void submitComments(){

        Map comments = new HashMap<>();
        for(int i = 0; i< orderBean.goods.size(); i++) {
            if (!((MyOrderBean.Goods) goodsContentLayout.getChildAt(i).getTag()).give_up) { // 不放弃评分
                View layout = goodsContentLayout.getChildAt(i);
                RatingBar ratingBar = (RatingBar) layout.findViewById(R.id.evaluationRatingBar);
                EditText commentETText = (EditText) layout.findViewById(R.id.comment);
                // The rating is cast to int, so a half-star is dropped; for example, 3.5 stars is
                // sent as "3".
                String rank = String.valueOf((int)ratingBar.getRating());
                String content = commentETText.getText().toString();
                if (TextUtils.isEmpty(content)) {
                }
                comments.put(orderBean.goods.get(i).goods_id, rank);
            } else { // 放弃评分
                comments.put(orderBean.goods.get(i).goods_id, "give_up");
            }
        }

        // 提交确认
        showCommentConfirm("确定评分?", comments);

    }

    /**
     * 确定评论的确认
     */
    private void showCommentConfirm(String msg, final Map comments) {
        CommonDialog.Builder builder = new CommonDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage(msg);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ApiRequests.submitComment(context, orderBean.order_id, comments, new CommentCallback(context));
            }
        });
        CommonDialog dialog = builder.create();
        dialog.show();
    }
    /**评论*/
    private void initCommentViews(View view){
        closePopupImage = (ImageView) view.findViewById(R.id.btn_popupwindow_close);
        goodsContentLayout = (LinearLayout) view.findViewById(R.id.goodsContent);
        submitButton = (Button) view.findViewById(R.id.submit);
    }


    /**************************************************
     * 网络接口回调
     */
    /**
     * 查询订单详情cb
     */
    class OrderDetailCallback extends ApiResponseHandler {
        public OrderDetailCallback(Context context) {
            super(context);
            if (!loadingShown) {
                withLoading("正在加载订单详情,请稍候...");
                loadingShown = true;
            }
        }
        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            orderBean = new Gson().fromJson(info, MyOrderBean.class);
            LogUtil.logError(orderBean.toString());
            bindOrderData();
        }
    }
    /**
     * 取消订单cb
     */
    class CancelOrderCallback extends ApiResponseHandler {
        private DialogInterface dialog;
        public CancelOrderCallback(Context context, DialogInterface dialog) {
            super(context);
            withLoading("正在取消订单,请稍候...");
            this.dialog = dialog;
        }
        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            dialog.dismiss();
            ToastUtils.showToast(info, OrderDetailsActivity.this.context);
            try {
                FinishedFragment.needRefresh = true;
                FinishedFragment.instance.onResume();

                AwaitPayFragment.pendingRemovalOrderId = orderBean.order_id;
                AwaitPayFragment.instance.onResume();
            } catch(Exception e) {}
            // 取消订单后退出
            finish();
        }
    }
    /**
     * 确认收货cb
     */
    class ConfirmReceiptCallback extends ApiResponseHandler {
        private DialogInterface dialog;
        public ConfirmReceiptCallback(Context context, DialogInterface dialog) {
            super(context);
            withLoading("正在确认收货,请稍候...");
            this.dialog = dialog;
        }
        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            dialog.dismiss();
            ToastUtils.showToast(info, OrderDetailsActivity.this.context);
            FinishedFragment.needRefresh = true;
            FinishedFragment.instance.onResume();
            ShippedFragment.removedOrderId = orderBean.order_id;
            ShippedFragment.instance.onResume();
            initViews();
            showCommentDialog(); // 收货成功这里调用默认弹出评价框
        }
    }
    /**
	 * 余额支付cb
	 */
	class BalancePayCallback extends ApiResponseHandler {
		public BalancePayCallback(Context context) {
			super(context);
            withLoading("正在支付,请稍候...");
		}
		@Override
		public void onInfoString(String info) {
			super.onInfoString(info);
            ToastUtils.showToast(info, OrderDetailsActivity.this.context);
            refreshAfterPay();
		}
	}


	/**
	 * 微信支付cb
	 */
    class WxPayCallback extends ApiResponseHandler {
        public WxPayCallback(Context context) {
            super(context);
            withLoading("请稍后...");
        }
        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            wxPayBean = new Gson().fromJson(info,
                    WXPayBean.class);// 获得商品订单，第三方支付
            LogUtil.logError(wxPayBean.toString());
            WeChatPayUtils.startWeChatPay(OrderDetailsActivity.this.context, wxPayBean);
            // These two static fields are written after the payment is started.
            WXPayEntryActivity.pendingPayType = 3;
            WXPayEntryActivity.pendingOrderId = orderBean.order_id;
        }
    }
    /**
     * 阿里支付cb
     */
    class AliPayCallback extends ApiResponseHandler {
        public AliPayCallback(Context context) {
            super(context);
            withLoading("请稍后...");
        }
        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            aliPayBean = new Gson().fromJson(info,
                    AliPayBean.class);// 获得订单，第三方支付
            LogUtil.logError(aliPayBean.toString());
            new AlipayHelper(aliPayBean.str, OrderDetailsActivity.this, new AlipayHelper.PayCallback() {
                @Override
                public void onPaySuccess(String info) {
                    refreshAfterPay();
                }
                @Override
                public void onPayFailure(String info) {
                }
            });
        }
    }
    /**
     * 银联支付cb
     */
    class YinLianPayCallback extends ApiResponseHandler {
        public YinLianPayCallback(Context context) {
            super(context);
            withLoading("请稍后...");
        }
        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            yinLianPayBean = new Gson().fromJson(info,
                    YinLianPayBean.class);// 获得银联订单，第三方支付
            LogUtil.logError(yinLianPayBean.toString());
            UnionPayHelper.startUnionPay(yinLianPayBean.tn, OrderDetailsActivity.this);
        }
    }

    /**
     * 评论 回调
     */
    class CommentCallback extends ApiResponseHandler {
        public CommentCallback(Context context) {
            super(context);
            withLoading("正在评分,请稍候...");
        }
        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            ToastUtils.showToast(info, OrderDetailsActivity.this.context);

            FinishedFragment.evaluatedOrderId = orderBean.order_id;
            FinishedFragment.instance.onResume();

            commentDialog.dismiss();
            initViews();// 刷新订单详情
        }
    }

}
