/*
 * Loads, shows and submits a service order. On creation it reads the service id, spec, source ids
 * and an optional coupon JSON from the launching Intent, then requests the order details;
 * OrderInfoCallback stores the reply in orderInfo and fills the views. Coupon dialogs, the balance
 * and points toggles and the channel rows all change shared fields: the coupon ids and fees,
 * couponTotal, the "balance" and "points" markers, and payType. refreshPaymentSummary turns these
 * fields into the deducted amount and the amount due. Submitting checks the name and phone, then
 * either commits at once or asks for a payment password first. OrderCommitCallback then starts the
 * chosen channel's payment with the returned os_sn, or, with no channel, closes the page and opens
 * the order details.
 */
package com.ixtarex.zmyd.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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
import com.ixtarex.zmyd.bean.ConFirmOrderServiceBean;
import com.ixtarex.zmyd.bean.ConFirmOrderServiceCommitBean;
import com.ixtarex.zmyd.bean.ConfirmOrderCouponBean;
import com.ixtarex.zmyd.bean.CouponBean;
import com.ixtarex.zmyd.bean.WXPayBean;
import com.ixtarex.zmyd.bean.YinLianPayBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.AlipayHelper;
import com.ixtarex.zmyd.unit.DensityUtil;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.SharedPrefsHelper;
import com.ixtarex.zmyd.unit.TextFormatUtils;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.unit.UnionPayHelper;
import com.ixtarex.zmyd.unit.WeChatPayUtils;
import com.ixtarex.zmyd.view.PwdEditText;
import com.ixtarex.zmyd.wxapi.WXPayEntryActivity;

import java.util.List;

/**
 * Click handlers and the summary code read orderInfo, so they rely on OrderInfoCallback having
 * stored the server reply first.
 */
public class ConFirmOrderServiceActivity extends BaseHeadActivity {
    private EditText nameEdit;
    private EditText phoneEdit;
    private LinearLayout storeLayout;
    private TextView storeNameText;
    private ImageView goodsImage;
    private TextView serviceNameText;
    private TextView priceText;
    private TextView numText;  // 服务次数
    private TextView specText;
    private LinearLayout couponLayout;
    private LinearLayout commonCouponLayout;
    private TextView commonCouponText;
    private LinearLayout storeCommonCouponLayout;
    private TextView storeCommonCouponText;
    private LinearLayout goodsCouponLayout;
    private TextView goodsCouponText;
    private LinearLayout rewardLayout;
    private TextView pointsText;
    private ImageView rewardCheck;
    private TextView balanceTitleText;
    /**
     * These two are static, so each instance's setupViews points them at that instance's views.
     */
    public static TextView balancePriceText;
    public static TextView totalPriceText;
    private Button submitButton;
    private LinearLayout balanceLayout;
    private TextView balanceText;
    private LinearLayout alipayLayout;
    private ImageView alipayCheck;
    private LinearLayout wechatLayout;
    private ImageView wechatCheck;
    private LinearLayout unionPayLayout;
    private ImageView unionPayCheck;
    private ImageView balanceCheck;

    /**
     * Provides os_id and os_sn to onResume, the no-channel branch and the payment callbacks; it is
     * assigned only when a commit reply is parsed.
     */
    private ConFirmOrderServiceCommitBean commitBean;  //提交订单后返回的数据

    private AliPayBean aliPayBean;
    private WXPayBean wxPayBean;
    private YinLianPayBean unionPayBean;

    private String specItem;
    private int fromOsId;
    private int fromServiceId;
    /**
     * Holds "alipay", "wxpay", "upay" or empty. Full coverage by balance or points sets it back to
     * empty, and an empty value makes OrderCommitCallback skip external payment.
     */
    private String payType = "";

    private ConFirmOrderServiceBean orderInfo;
    private String userName;
    private String userPhone;

    private PwdEditText passwordInput;
    private AlertDialog passwordDialog;
    /**
     * updatePriceSummary rewrites it from the displayed amount due each time the summary is drawn.
     */
    private boolean totalIsZero = true;  // 判断是否为零元支付（不需要继续支付直接完成）
    /**
     * Zero means no coupon of that kind is chosen. The click handlers keep a goods coupon
     * exclusive of the common and store coupons.
     */
    private int commonCouponId = 0, storeCouponId = 0, goodsCouponId = 0;
    private int serviceId;
    /**
     * Face values of the chosen coupons. couponTotal is recomputed from them after every choice or
     * clear.
     */
    private float commonCouponFee = 0f, storeCouponFee = 0f, goodsCouponFee = 0f;
    public static final int REQUEST_CODE_SERVICE = 1011;
    public static final int RESULT_CODE_PAID = 11;
    /**
     * onResume checks this static flag. When it is set, the page opens the committed order's
     * details if os_id is positive, then finishes and resets the flag to false.
     */
    public static boolean shouldFinishOnResume = false;

    /**
     * balanceUsed is the toggle state that toggleBalance flips. balanceUseType is the marker sent
     * with the commit and read by the summary.
     */
    private boolean balanceUsed = false;    // 判断是否使用过余额
    private String balanceUseType = "";      // 使用余额的标记，标记为balance,表示使用余额，标记为空表示不使用余额
    private boolean pointsUsed = false;     // 判断是否使用积分
    private String pointsUseType = "";      // 使用积分的标记，标记为points，表示用积分，标记为空表示不使用积分
    /**
     * Equals the goods coupon fee when a goods coupon is chosen, otherwise the common fee plus the
     * store fee; it stays 0 until a coupon is applied.
     */
    private float couponTotal;   // 总的红包可抵扣金额
    /**
     * OrderInfoCallback applies it once after the order info arrives and then sets it to null.
     */
    private CouponBean redEnvelope;  // 外部传入的红包类(可能是店铺通用红包，也可能是指定服务红包)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_order_service);

        // 重置下单成功标记
        SharedPrefsHelper.putInt("zcr_order_success", 0);

        // Defaults to -1 when the extra is absent; the value is passed unchanged to both the load
        // and the commit requests.
        serviceId = getIntent().getIntExtra("service_id", -1);

        setHeadTitle("确认订单", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Each extra is read in its own try block, so a failure leaves that field at its default
        // (null spec, 0 ids) without affecting the others.
        try {
            specItem = getIntent().getStringExtra("spec_item");
        } catch (Exception e) {
        }
        try {
            fromServiceId = getIntent().getIntExtra("from_service_id", 0);
        } catch (Exception e) {
        }
        try {
            fromOsId = getIntent().getIntExtra("from_os_id", 0);
        } catch (Exception e) {
        }
        // Views are bound before the load starts, because the load callback writes into them.
        setupViews();

        // 获取外部传入的红包数据
        try {
            // A missing extra gives a null string, and Gson returns null for it, so redEnvelope
            // stays null; a parse failure is swallowed with the same result.
            String couponStr = getIntent().getStringExtra("redEnvelope");
            redEnvelope = new Gson().fromJson(couponStr, CouponBean.class);
        } catch (Exception e) {
        }

        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 外部置位后关闭页面
        if (shouldFinishOnResume) {
            // The detail page opens only for a positive os_id; the page finishes either way.
            if (commitBean.os_id > 0) {// 跳转到生成的服务订单详情
                startActivity(new Intent(context, OrderDetailsServiceActivity.class)
                        .putExtra("order_id", commitBean.os_id)
                        .putExtra("type", "servicelist"));
            }
            finish();
            shouldFinishOnResume = false;
        }
    }

    private void initViews() {
        // The server reply goes to OrderInfoCallback, which closes the page on error.
        ApiRequests.loadConfirmOrder(context, specItem, fromOsId, fromServiceId, serviceId,
                new OrderInfoCallback(context));
    }

    private void setupViews() {
        nameEdit = findViewById(R.id.name);
        phoneEdit = findViewById(R.id.phone);
        storeLayout = findViewById(R.id.enter);
        storeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, StoreDetailsActivity.class).putExtra("store_id", Integer.valueOf(orderInfo.list.store_id)));
            }
        });
        storeNameText = findViewById(R.id.store_name);
        goodsImage = findViewById(R.id.image);
        // With scale 4 and both ratios 1, a 1080 px wide screen gives a 270 x 270 image.
        setViewSizeByScreen(goodsImage, 4, 1, 1);
        serviceNameText = findViewById(R.id.service_name);
        priceText = findViewById(R.id.price);
        numText = findViewById(R.id.num_show);
        specText = findViewById(R.id.tv_spec);
        couponLayout = findViewById(R.id.youhuiquan);
        // Stays hidden until the order reply shows that at least one coupon list is non-empty.
        couponLayout.setVisibility(View.GONE);
        couponLayout = findViewById(R.id.youhuiquan);
        commonCouponLayout = findViewById(R.id.common_layout);
        commonCouponLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing a coupon is refused when balance and/or points already cover the total
                // (isPaidByWallet shows its own toast), and also while a goods coupon is set. Type
                // 0 selects the common fields.
                if (!isPaidByWallet()) {
                    if (goodsCouponId == 0) {
                        showCouponDialog(orderInfo.coupon.common, 0);
                    } else {
                        ToastUtils.showToast("指定服务红包不能与其他红包一起使用", context);
                    }
                }
            }
        });
        commonCouponText = findViewById(R.id.common_text);
        storeCommonCouponLayout = findViewById(R.id.store_common_layout);
        storeCommonCouponLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPaidByWallet()) {
                    if (goodsCouponId == 0) {
                        // Type 1 writes the store coupon fields.
                        showCouponDialog(orderInfo.coupon.store_common, 1);
                    } else {
                        ToastUtils.showToast("指定服务红包不能与其他红包一起使用", context);
                    }
                }
            }
        });
        storeCommonCouponText = findViewById(R.id.store_common_text);
        goodsCouponLayout = findViewById(R.id.goods_layout);
        goodsCouponLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPaidByWallet()) {
                    LogUtil.logError(commonCouponId + "*************" + storeCouponId);
                    // A goods coupon (type 2) can be opened only when neither a common nor a store
                    // coupon is set.
                    if (commonCouponId == 0 && storeCouponId == 0) {
                        showCouponDialog(orderInfo.coupon.goods, 2);
                    } else {
                        ToastUtils.showToast("指定服务红包不能与其他红包一起使用", context);
                    }
                }
            }
        });
        goodsCouponText = findViewById(R.id.goods_text);
        rewardLayout = findViewById(R.id.jianli);
        pointsText = findViewById(R.id.jifen);
        rewardCheck = findViewById(R.id.is_jiangli);
        balanceTitleText = findViewById(R.id.yue_title);
        balancePriceText = findViewById(R.id.yue_prices);
        totalPriceText = findViewById(R.id.all_price);
        submitButton = findViewById(R.id.btn_ok);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userName = nameEdit.getText().toString().trim();
                userPhone = phoneEdit.getText().toString().trim();
                // The checks run in order and stop at the first failure: empty name, empty phone,
                // name characters, phone format. Only after all four pass is the password rule
                // applied.
                if (TextUtils.isEmpty(userName)) {
                    ToastUtils.showToast("请输入您的姓名", context);
                } else if (TextUtils.isEmpty(userPhone)) {
                    ToastUtils.showToast("请输入您的手机号码", context);
                } else if (!TextFormatUtils.isChineseOrLetters(userName)) {
                    ToastUtils.showToastResource(R.string.error_name_is_error, context);
                } else if (!TextFormatUtils.isMobileNumber(userPhone)) {
                    ToastUtils.showToast("请输入正确的手机号码", context);
                } else if (TextUtils.isEmpty(balanceUseType) && TextUtils.isEmpty(pointsUseType) && (couponTotal < orderInfo.coupon_limit)) {   // 未使用余额、积分且红包金额低于限额时无需支付密码
                    // This path commits without a password prompt, sending an empty password
                    // string; the reply goes to OrderCommitCallback.
                    ApiRequests.commitServiceOrder(context, specItem, fromOsId, fromServiceId, payType, balanceUseType, pointsUseType, serviceId, "",
                            userName, userPhone, commonCouponId, storeCouponId, goodsCouponId, new OrderCommitCallback(context));
                } else {
                    // Any use of balance or points, or coupons worth at least coupon_limit (for
                    // example 50 against a limit of 50), goes through the password dialog, which
                    // commits once the input is complete.
                    showPasswordDialog();
                }
            }
        });
        balanceLayout = findViewById(R.id.yue_layout);
        balanceText = findViewById(R.id.text_yue);
        balanceCheck = findViewById(R.id.yue_image);
        balanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle updates the markers first, and the summary is then redrawn from them.
                toggleBalance();
                refreshPaymentSummary();
            }
        });

        rewardCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRewardPoints();
                refreshPaymentSummary(); // 更新界面数据
            }
        });

        alipayLayout = findViewById(R.id.zhifubao_layout);
        alipayCheck = findViewById(R.id.zhifubao_image);
        alipayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Channel rows ignore clicks while balance, coupons or points alone cover the
                // total. The three check icons act as a single choice, and the selected row sets
                // payType.
                if (!isPaidByBalanceOrCoupon()) {
                    alipayCheck.setImageResource(R.mipmap.ic_order_gou_icon);
                    wechatCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
                    unionPayCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
                    payType = "alipay";
                }
            }
        });
        wechatLayout = findViewById(R.id.weixin_layout);
        wechatCheck = findViewById(R.id.weixin_image);
        wechatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPaidByBalanceOrCoupon()) {
                    alipayCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
                    wechatCheck.setImageResource(R.mipmap.ic_order_gou_icon);
                    unionPayCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
                    payType = "wxpay";
                }
            }
        });
        unionPayLayout = findViewById(R.id.yinlian_layout);
        unionPayCheck = findViewById(R.id.yinlian_image);
        unionPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPaidByBalanceOrCoupon()) {
                    alipayCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
                    wechatCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
                    unionPayCheck.setImageResource(R.mipmap.ic_order_gou_icon);
                    payType = "upay";
                }
            }
        });
    }

    /**
     * Each source is tested alone against the full total. For example, total 80 with couponTotal
     * 80 returns true, while balance 60 plus points 50 on a total of 100 returns false, because
     * neither source covers 100 by itself. Coupons need no marker to count here.
     */
    private boolean isPaidByBalanceOrCoupon() {
        boolean flag = false;
        if ("balance".equals(balanceUseType) && orderInfo.user_money >= orderInfo.total) {
            ToastUtils.showToast("余额足够,无需选择支付方式", context);
            flag = true;
        } else if ((orderInfo.total - couponTotal) <= 0) {
            ToastUtils.showToast("红包足够,无需选择支付方式", context);
            flag = true;
        } else if ("points".equals(pointsUseType) && orderInfo.points >= orderInfo.total) {
            ToastUtils.showToast("抵扣积分足够,无需选择支付方式", context);
            flag = true;
        }
        return flag;
    }

    /**
     * Returns true with a toast when balance and points together, points alone, or balance alone
     * cover the whole total; coupons are not counted. For example, both markers set with balance
     * 40 and points 70 give 110, which covers a total of 100.
     */
    private boolean isPaidByWallet() {
        boolean flag = true;
        if ("balance".equals(balanceUseType) && "points".equals(pointsUseType) && (orderInfo.user_money + orderInfo.points >= orderInfo.total)) {
            ToastUtils.showToast("余额与抵扣积分足够,无需选择", context);
        } else if ("points".equals(pointsUseType) && orderInfo.points >= orderInfo.total) {
            ToastUtils.showToast("抵扣积分足够,无需选择", context);
        } else if ("balance".equals(balanceUseType) && orderInfo.user_money >= orderInfo.total) {
            ToastUtils.showToast("余额足够,无需选择", context);
        } else {
            flag = false;
        }
        return flag;
    }

    // 点击使用奖励积分调用此方法
    private void toggleRewardPoints() {
        // This is what remains after coupons; for example, a total of 100 with 30 in coupons
        // leaves 70.
        float needForRewardPoints = orderInfo.total - couponTotal;
        if (needForRewardPoints > 0) {
            // If balance is on and covers the remainder by itself, turning points on is refused,
            // though turning them off is still allowed. Otherwise the balance is subtracted first,
            // so 70 minus a balance of 50 leaves 20 for points.
            if (balanceUsed) {
                if (orderInfo.user_money >= needForRewardPoints) {
                    if (pointsUsed) {

                    } else {
                        ToastUtils.showToast("无需使用奖励积分", context);
                        return;
                    }
                } else {
                    needForRewardPoints -= orderInfo.user_money;
                }
            }
            // With zero points the marker is cleared, a toast is shown and pointsUsed is left
            // unchanged.
            if (orderInfo.points > 0) {
                if (pointsUsed) {
                    rewardCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
                    pointsUseType = "";
                } else if (balanceUsed) {
                    // The balance is passed as well, and useRewardPoints compares points plus this
                    // amount with needForRewardPoints.
                    useRewardPoints(needForRewardPoints, orderInfo.user_money);
                } else {
                    useRewardPoints(needForRewardPoints, 0f);
                }
                // 改变积分抵扣状态
                pointsUsed = !pointsUsed;
            } else {   // 积分不足
                pointsUseType = "";
                ToastUtils.showToast("奖励积分不足", context);
            }
        } else {
            ToastUtils.showToast("无需使用奖励积分", context);
        }
    }

    // 使用奖励积分抵扣
    private void useRewardPoints(float needForRewardPoints, float userMoney) {
        // 积分和余额足够抵扣
        if ((orderInfo.points + userMoney) >= needForRewardPoints) {
            // Full coverage clears every channel icon and empties payType, so the commit will not
            // start an external payment.
            rewardCheck.setImageResource(R.mipmap.ic_order_gou_icon);
            pointsUseType = "points";
            alipayCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
            wechatCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
            unionPayCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
            payType = "";
            // 积分和余额不足以抵扣
        } else if ((orderInfo.points + userMoney) < needForRewardPoints) {
            // Partial coverage sets the marker but keeps any chosen channel for the rest of the
            // amount.
            rewardCheck.setImageResource(R.mipmap.ic_order_gou_icon);
            pointsUseType = "points";
        }
    }

    /**
     * 点击选择余额调用此方法
     */
    private void toggleBalance() {
        // Mirrors toggleRewardPoints with the roles of balance and points swapped.
        float needForBalance = orderInfo.total - couponTotal;  // 先用红包抵扣后计算还差多少钱
        if (needForBalance > 0) {   // 如果还需支付金额大于0
            if (pointsUsed) {   // 如果使用了积分
                if (orderInfo.points >= needForBalance) {  // 判断使用的积分是否足以抵扣金额
                    if (balanceUsed) {

                    } else {
                        ToastUtils.showToast("无需使用余额", context);
                        return;
                    }
                } else {
                    // Points are subtracted first; for example, 70 due with 30 points leaves 40
                    // for the balance.
                    needForBalance -= orderInfo.points;
                }
            }
            // A zero balance clears the marker and shows a toast without flipping balanceUsed.
            if (orderInfo.user_money > 0) {
                if (balanceUsed) {
                    balanceCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
                    balanceUseType = "";
                } else if (pointsUsed) {
                    // Points are passed so that useBalance compares balance plus points with
                    // needForBalance.
                    useBalance(needForBalance, orderInfo.points);
                } else {
                    useBalance(needForBalance, 0f);
                }
                //改变余额抵扣状态
                balanceUsed = !balanceUsed;
            } else {
                balanceUseType = "";
                ToastUtils.showToast("余额不足", context);
            }  // 余额不够用
        } else {   // 无需再支付时提示无需使用余额
            ToastUtils.showToast("无需使用余额", context);
        }
    }

    // 使用余额抵扣
    private void useBalance(float needForBalance, float userPoints) {
        // 余额和积分足够抵扣
        if ((orderInfo.user_money + userPoints) >= needForBalance) {
            // Full coverage clears the channel icons and empties payType, the same as in
            // useRewardPoints.
            balanceCheck.setImageResource(R.mipmap.ic_order_gou_icon);
            balanceUseType = "balance";
            alipayCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
            wechatCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
            unionPayCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
            payType = "";
            // 余额不够
        } else if (((orderInfo.user_money + userPoints) > 0) && (orderInfo.user_money + userPoints) < needForBalance) {
            // Partial coverage keeps the chosen channel, which pays the remainder.
            balanceCheck.setImageResource(R.mipmap.ic_order_gou_icon);
            balanceUseType = "balance";
        }
    }

    /**
     * 刷新积分、余额、红包的抵扣情况
     */
    private void refreshPaymentSummary() {
        // Branches are tried in order, and the markers decide which amounts go to
        // updatePriceSummary. For example, only "points" set with 20 in coupons reaches the second
        // branch and passes points and 20.
        if (couponTotal >= 0 && "balance".equals(balanceUseType) && "points".equals(pointsUseType)) {   // 余额和积分都被使用
            balanceTitleText.setText("您选择使用优惠红包，抵扣积分及余额支付：");
            updatePriceSummary(orderInfo.total, orderInfo.points, orderInfo.user_money, couponTotal);
        } else if (couponTotal >= 0 && "points".equals(pointsUseType)) {   // 只用积分
            balanceTitleText.setText("您选择使用优惠红包及抵扣积分支付：");
            updatePriceSummary(orderInfo.total, orderInfo.points, 0f, couponTotal);
        } else if (couponTotal >= 0 && "balance".equals(balanceUseType)) {   // 只用余额
            balanceTitleText.setText("您选择使用优惠红包及余额支付：");
            updatePriceSummary(orderInfo.total, 0f, orderInfo.user_money, couponTotal);
        } else if (("points".equals(pointsUseType)) && "balance".equals(balanceUseType)) { // 只用积分和余额
            balanceTitleText.setText("您选择余额及抵扣积分支付：");
            updatePriceSummary(orderInfo.total, orderInfo.points, orderInfo.user_money, 0f);
        } else if (couponTotal >= 0) {   // 只用优惠券
            balanceTitleText.setText("您选择使用优惠红包支付：");
            updatePriceSummary(orderInfo.total, 0f, 0f, couponTotal);
        } else if ("balance".equals(balanceUseType)) {   // 只用余额
            balanceTitleText.setText("您选择余额支付：");
            updatePriceSummary(orderInfo.total, 0f, orderInfo.user_money, 0f);
        } else if ("points".equals(pointsUseType)) {   // 只用积分
            balanceTitleText.setText("您选择抵扣积分支付：");
            updatePriceSummary(orderInfo.total, orderInfo.points, 0f, 0f);
        } else {
            balanceTitleText.setText("");
            updatePriceSummary(orderInfo.total, 0f, 0f, 0f);
        }
    }

    // 刷新价格
    private void updatePriceSummary(float totalPrice, float pointPrice, float balancePrice, float couponPrice) {
        // When the deductions together reach or exceed the total, the deducted amount shown is capped at
        // the total and the amount due shows as zero. For example, total 100 with points 60 and
        // balance 50 shows "¥ 100.0" and a zero amount due.
        if ((pointPrice + balancePrice + couponPrice) >= totalPrice) {
            balancePriceText.setText("¥ " + totalPrice);
            totalPriceText.setText("需支付：" + TextFormatUtils.formatCurrency(0f));
        } else {
            // When there are no deductions at all, the deducted-amount field is left blank.
            if ((pointPrice + balancePrice + couponPrice) == 0) {
                balancePriceText.setText("");
            } else {
                // Shows float text; for example, points 10 and coupons 20 on a total of 100 show
                // "¥ 30.0".
                balancePriceText.setText("¥ " + (pointPrice + balancePrice + couponPrice));
            }
            // The amount due is also float text, so 100 - 30 shows "¥ 70.0".
            totalPriceText.setText("需支付：¥ " + (totalPrice - pointPrice - balancePrice - couponPrice));
        }
        // totalIsZero becomes true only if the displayed due text contains "0.00". The uncapped
        // branch writes plain float text such as "70.0", while the capped branch uses
        // formatCurrency.
        if (totalPriceText.getText().toString().trim().indexOf("0.00") > -1) { // 判断是否为零元支付
            totalIsZero = true;
        } else {
            totalIsZero = false;
        }
    }

    /**
     * Both sides are MainActivity.screenWidth divided by scale, then multiplied by ratioLen for
     * the height and ratioWidth for the width.
     */
    private void setViewSizeByScreen(View view, int scale, double ratioLen, double ratioWidth) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = (int) (MainActivity.screenWidth / scale * ratioLen);
        layoutParams.width = (int) (MainActivity.screenWidth / scale * ratioWidth);
        view.setLayoutParams(layoutParams);
    }

    // 显示支付密码弹框
    private void showPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_input_password, null);
        passwordInput = view.findViewById(R.id.pet_pwd);
        passwordInput.setOnInputFinishListener(new PwdEditText.OnInputFinishListener() {
            @Override
            public void onInputFinished(String password) {
                // The commit runs only when the cached user already has a payment password set.
                // Otherwise the password setup screen opens and this dialog stays on screen.
                if (SessionCache.getUserInfo().set_paypwd) {
                    // The dialog is dismissed before the request so that the loading indicator
                    // shows alone.
                    passwordDialog.dismiss();
                    ApiRequests.commitServiceOrder(context, specItem, fromOsId, fromServiceId, payType, balanceUseType, pointsUseType, serviceId, password,
                            userName, userPhone, commonCouponId, storeCouponId, goodsCouponId, new OrderCommitCallback(context));
                } else {
                    startActivity(new Intent(context, SetPayPassWordActivity.class).putExtra("title", "设置支付密码"));
                }
            }
        });
        passwordDialog = builder.create();
        // Zero spacing lets the password layout fill the dialog.
        passwordDialog.setView(view, 0, 0, 0, 0);
        passwordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The soft keyboard is requested once the dialog is visible, so the password field
                // can take input at once.
                InputMethodManager inputMethodManager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
                inputMethodManager.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        passwordDialog.show();
    }

    /**
     * 显示优惠券列表
     */
    private void showCouponDialog(List<ConfirmOrderCouponBean.CouponList> list, final int couponType) {
        // couponType 0, 1 or 2 chooses which id, fee and label the two handlers below write.
        View pdView = LayoutInflater.from(context).inflate(R.layout.alterdialog_switch_coupons, null);
        Button notCouponButton = pdView.findViewById(R.id.not_coupon);
        ListView couponListView = pdView.findViewById(R.id.list);
        CouponAdapter adapter = new CouponAdapter(context);
        couponListView.setAdapter(adapter);
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
        // The dialog is shown before its window content is replaced and resized; the height is
        // fixed at 500 dp converted to pixels.
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialog.getWindow().setContentView(pdView);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = DensityUtil.dpToPx(context, 500);
        dialog.getWindow().setAttributes(layoutParams);

        notCouponButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing resets only the id, fee and label of this type, then recomputes the
                // total.
                if (couponType == 0) {
                    commonCouponId = 0;
                    commonCouponFee = 0f;
                    commonCouponText.setText("全场通用红包");
                } else if (couponType == 1) {
                    storeCouponId = 0;
                    storeCouponFee = 0f;
                    storeCommonCouponText.setText("店铺通用红包");
                } else if (couponType == 2) {
                    goodsCouponId = 0;
                    goodsCouponFee = 0f;
                    goodsCouponText.setText("指定服务红包");
                }
                // The goods fee alone counts when it is set, otherwise common plus store; for
                // example, common 10 and store 5 give 15.
                if (goodsCouponId == 0) {
                    couponTotal = storeCouponFee + commonCouponFee;
                } else {
                    couponTotal = goodsCouponFee;
                }
                refreshPaymentSummary();   // 刷新红包选择状态
                LogUtil.logError("allCouponPrice = " + couponTotal);
                dialog.dismiss();
            }
        });

        couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (couponType == 0) {
                    // position indexes the same list the adapter displays.
                    commonCouponId = list.get(position).coupon_id;
                    commonCouponFee = list.get(position).coupon_fee;
                    commonCouponText.setText("使用" + list.get(position).coupon_fee + "元全场通用红包");
                } else if (couponType == 1) {
                    storeCouponId = list.get(position).coupon_id;
                    storeCouponFee = list.get(position).coupon_fee;
                    storeCommonCouponText.setText("使用" + list.get(position).coupon_fee + "元店铺通用红包");
                } else if (couponType == 2) {
                    goodsCouponId = list.get(position).coupon_id;
                    goodsCouponFee = list.get(position).coupon_fee;
                    goodsCouponText.setText("使用" + list.get(position).coupon_fee + "元指定服务红包");
                }
                if (goodsCouponId == 0) {
                    couponTotal = storeCouponFee + commonCouponFee;
                } else {
                    couponTotal = goodsCouponFee;
                }
                refreshPaymentSummary();   // 刷新红包选择状态
                LogUtil.logError("allCouponPrice = " + couponTotal);
                dialog.dismiss();
            }
        });
    }

    class OrderInfoCallback extends ApiResponseHandler {
        public OrderInfoCallback(Context context) {
            super(context);
            // The loading message is attached when the callback is created, before the request is
            // sent.
            withLoading("正在加载订单信息,请稍候...");
        }

        @Override
        public void showError(String message) {
            super.showError(message);
            // A failed load closes the page, because the form cannot work without orderInfo.
            finish();
        }

        @Override
        public void onInfoString (String info) {
            super.onInfoString(info);
            // Every later read of orderInfo in this class depends on this assignment.
            orderInfo = new Gson().fromJson(info, ConFirmOrderServiceBean.class);
            LogUtil.logError(orderInfo.toString());
            // 给控件设值
            // 商家店铺名
            storeNameText.setText(orderInfo.list.store_name);
            // 商品主图
            ImageLoaderUtil.displayImage(orderInfo.list.goods_thumb, goodsImage);
            // 商品名字
            serviceNameText.setText(orderInfo.list.goods_name);
            // 商品价格
            priceText.setText("¥ " + orderInfo.list.service_price);
            // 商品数量...次数
            numText.setText("次数：" + orderInfo.list.service_time + "次");
            // 商品规格
            specText.setText(orderInfo.list.spec_name);
            // When the nickname equals the login name, the name field is left empty for the user
            // to fill in. The login name always goes into the phone field.
            if (orderInfo.user.user_nickname.equals(orderInfo.user.user_login)) {
                nameEdit.setText("");
            } else {
                nameEdit.setText(orderInfo.user.user_nickname);
            }
            phoneEdit.setText(orderInfo.user.user_login);
            // 余额
            balanceText.setText("(当前余额：¥ " + orderInfo.user_money + ")");
            pointsText.setText("使用奖励积分抵扣(当前奖励积分:" + orderInfo.points + ")");
            // 优惠券
            if (((orderInfo.coupon.common != null && orderInfo.coupon.common.size() > 0) ||
                    (orderInfo.coupon.store_common != null && orderInfo.coupon.store_common.size() > 0) ||
                    (orderInfo.coupon.goods != null && orderInfo.coupon.goods.size() > 0))) {
                // Each coupon row is shown only if its own list is non-null and non-empty.
                couponLayout.setVisibility(View.VISIBLE);
                if (orderInfo.coupon.common != null && orderInfo.coupon.common.size() > 0) {
                    commonCouponLayout.setVisibility(View.VISIBLE);
                } else {
                    commonCouponLayout.setVisibility(View.GONE);
                }
                if (orderInfo.coupon.store_common != null && orderInfo.coupon.store_common.size() > 0) {
                    storeCommonCouponLayout.setVisibility(View.VISIBLE);
                } else {
                    storeCommonCouponLayout.setVisibility(View.GONE);
                }
                if (orderInfo.coupon.goods != null && orderInfo.coupon.goods.size() > 0) {
                    goodsCouponLayout.setVisibility(View.VISIBLE);
                } else {
                    goodsCouponLayout.setVisibility(View.GONE);
                }
            } else {
                couponLayout.setVisibility(View.GONE);
            }

            // The first summary is drawn with no deductions, before any passed-in coupon is
            // applied.
            refreshPaymentSummary();
            try {
                if (redEnvelope != null) {
                    // Only the "store_common" and "goods" use types set fields; any other type
                    // still reaches the recomputation of couponTotal below.
                    switch (redEnvelope.use_type) {
                        case "store_common":
                            storeCouponId = redEnvelope.id;
                            // If parsing throws, the id stays set while the fee, the label and the
                            // total keep their earlier values, and the catch block swallows the
                            // error.
                            storeCouponFee = Float.parseFloat(redEnvelope.coupon_fee);
                            storeCommonCouponText.setText("使用" + redEnvelope.coupon_fee + "元店铺通用红包");
                            break;
                        case "goods":
                            goodsCouponId = redEnvelope.id;
                            goodsCouponFee = Float.parseFloat(redEnvelope.coupon_fee);
                            goodsCouponText.setText("使用" + redEnvelope.coupon_fee + "元指定服务红包");
                            break;
                    }
                    if (goodsCouponId == 0) {
                        couponTotal = storeCouponFee + commonCouponFee;
                    } else {
                        couponTotal = goodsCouponFee;
                    }
                    // Cleared so that the passed-in coupon is applied only once.
                    redEnvelope = null;
                    refreshPaymentSummary();
                }
            } catch (Exception e) {
            }
        }
    }

    class OrderCommitCallback extends ApiResponseHandler {
        public OrderCommitCallback(Context context) {
            super(context);
            withLoading("正在确认订单,请稍候...");
        }

        @Override
        public void onInfoString (String info) {
            super.onInfoString(info);
            // 重置下单成功标记
            SharedPrefsHelper.putInt("zcr_order_success", 0);
            commitBean = new Gson().fromJson(info, ConFirmOrderServiceCommitBean.class);
            LogUtil.logError(commitBean.toString());
            // The channel follows payType, and the returned os_sn identifies the order in each
            // payment request.
            switch (payType) {
                case "alipay":
                    ApiRequests.aliPay(context, commitBean.os_sn, new AliPayCallback(context));
                    break;
                case "wxpay":
                    ApiRequests.requestWxPay(context, commitBean.os_sn, new WxPayCallback(context));
                    break;
                case "upay":
                    ApiRequests.requestUnionPay(context, commitBean.os_sn, new UnionPayCallback(context));
                    break;
                default:
                    // With no channel, the page finishes, and when os_id is positive the details
                    // page opens.
                    finish();
                    if (commitBean.os_id > 0) {
                        // When the amount due was not zero, "zcr_order_success" is set to 1 and a
                        // toast asks the user to finish paying.
                        if (!totalIsZero) {
                            SharedPrefsHelper.putInt("zcr_order_success", 1);
                            ToastUtils.showToast("下单成功，请继续完成支付", context);
                        }
                        // 跳转到生成的服务订单详情
                        startActivity(new Intent(context, OrderDetailsServiceActivity.class)
                                .putExtra("order_id", commitBean.os_id)
                                .putExtra("type", "servicelist"));
                    }
                    break;
            }
        }
    }

    class AliPayCallback extends ApiResponseHandler {
        public AliPayCallback(Context context) {
            super(context);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString (String info) {
            super.onInfoString(info);
            aliPayBean = new Gson().fromJson(info, AliPayBean.class);
            LogUtil.logError(aliPayBean.toString());
            // AlipayHelper receives the order string and this activity. On success the details
            // page opens for a positive os_id and the page finishes.
            new AlipayHelper(aliPayBean.str, (Activity) context, new AlipayHelper.PayCallback() {
                @Override
                public void onPaySuccess(String result) {
                    if (commitBean.os_id > 0) {
                        startActivity(new Intent(context, OrderDetailsServiceActivity.class).putExtra("order_id", commitBean.os_id).putExtra("type", "servicelist"));
                    }
                    finish();
                }

                @Override
                public void onPayFailure(String result) {
                    // On failure only a log entry is written, and the page stays open.
                    Log.i("data", result);
                }
            });
        }
    }

    class WxPayCallback extends ApiResponseHandler {
        public WxPayCallback(Context context) {
            super(context);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString (String info) {
            super.onInfoString(info);
            wxPayBean = new Gson().fromJson(info, WXPayBean.class);
            LogUtil.logError(wxPayBean.toString());
            // After the payment start call, the pending type and the order id are written to
            // WXPayEntryActivity's static fields.
            WeChatPayUtils.startWeChatPay(context, wxPayBean);
            WXPayEntryActivity.pendingPayType = 9;
            WXPayEntryActivity.pendingOrderId = commitBean.os_id;
        }
    }

    class UnionPayCallback extends ApiResponseHandler {
        public UnionPayCallback(Context context) {
            super(context);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString (String info) {
            super.onInfoString(info);
            unionPayBean = new Gson().fromJson(info, YinLianPayBean.class);
            LogUtil.logError(unionPayBean.toString());
            // Only the tn field of the reply is passed on together with this activity; no result
            // is handled here.
            UnionPayHelper.startUnionPay(unionPayBean.tn, (Activity) context);

        }
    }
}
