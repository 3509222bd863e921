/*
 * Runs the order confirmation screen. On every resume it loads the cart's order preview by cart id
 * and shows the goods, the address, the shipping modes and the wallet amounts. The user can then
 * combine balance, reward points and one external payment method. The toggle methods set the flag
 * strings and payType, and refreshPaymentView turns them into the displayed amounts and
 * payCoveredByWallet. Submitting calls confirmOrder, with a pay password dialog first whenever
 * balance or points are used; the confirm callback then requests Alipay, WeChat or UnionPay data
 * for the parent order serial, or leaves for the order screens. A static payFinished flag, set
 * after Alipay is launched, makes the next resume close this screen and open the order.
 */
package com.ixtarex.zmyd.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.ConfirmStoreAdapter;
import com.ixtarex.zmyd.bean.AliPayBean;
import com.ixtarex.zmyd.bean.ConFirmOrderBean;
import com.ixtarex.zmyd.bean.ConFirmOrderGoodsBean;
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
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.TextFormatUtils;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.unit.UnionPayHelper;
import com.ixtarex.zmyd.unit.WeChatPayUtils;
import com.ixtarex.zmyd.view.MyListViewForScrollView;
import com.ixtarex.zmyd.view.PwdEditText;
import com.ixtarex.zmyd.wxapi.WXPayEntryActivity;

public class ConFirmOrderGoodsActivity extends BaseHeadActivity {
    /**
     * Request code for the address picker. onActivityResult acts only when this code comes back
     * together with RESULT_ADDRESS_SELECTED; any other result leaves the current address in place.
     */
    public static final int REQUEST_SELECT_ADDRESS = 0xb;
    public static final int RESULT_ADDRESS_SELECTED = 0x3f3;
    /**
     * Assigned in each onCreate, so it refers to the most recently created screen.
     */
    public static ConFirmOrderGoodsActivity instance = null;
    /**
     * Static so it keeps its value while the payment app is in front. AliPayCallback sets it, and
     * onResume consumes it and resets it.
     */
    public static boolean payFinished = false;
    /**
     * Static views, assigned in setupViews. refreshPaymentView writes the wallet-paid amount into
     * yuePrices and the amount due into allPrice.
     */
    public static TextView yuePrices;
    public static TextView allPrice;
    private ImageView alipayCheck;
    private LinearLayout rewardLayout;
    private Button okButton;
    private LinearLayout upayLayout;
    private TextView couponText;
    /**
     * External payment method: "alipay", "wxpay" or "upay". It is empty when none is chosen or
     * when the wallet covers the total. ConfirmOrderCallback switches on this value.
     */
    private String payType = "";
    private PwdEditText pwdEditText;
    private AlertDialog passwordDialog;
    /**
     * "balance" while the balance is applied, otherwise empty. It is sent to confirmOrder and read
     * by refreshPaymentView and isPaidByWallet.
     */
    private String balancePayFlag = "";
    /**
     * "points" while reward points are applied, otherwise empty. It is used the same way as
     * balancePayFlag.
     */
    private String pointsPayFlag = "";
    private String cartId;
    private String shippingId;
    private String remark;
    /**
     * Recomputed by every refreshPaymentView call. When false, the wallet-only submit path shows a
     * toast asking the user to finish paying.
     */
    private boolean payCoveredByWallet = true;
    /**
     * Check states of the two toggles, kept apart from the flag strings. togglePoints and
     * toggleBalance flip them after acting, and each reads the other's state to work out the
     * amount left.
     */
    private boolean balanceSelected = false;
    private boolean pointsSelected = false;
    private LinearLayout sendLayout;
    private TextView pickupText;
    private TextView expressText;
    private MyListViewForScrollView goodsListView;
    private ConfirmStoreAdapter goodsAdapter;
    private LinearLayout addressLayout;
    private TextView switchAddressText;
    private LinearLayout myAddressLayout;
    private TextView usernameText;
    private TextView phoneText;
    private TextView addressText;
    private LinearLayout couponLayout;
    private TextView pointsText;
    private ImageView pointsCheck;
    private LinearLayout yuePricesLayout;
    private EditText remarkEdit;
    private LinearLayout balanceLayout;
    private TextView balanceText;
    private ImageView balanceCheck;
    private LinearLayout alipayLayout;
    private LinearLayout wxpayLayout;
    private ImageView wxpayCheck;
    private ImageView upayCheck;
    private TextView payTypeTitle;
    private ConFirmOrderBean orderBean;
    private AliPayBean aliPayBean;
    private WXPayBean wxPayBean;
    private YinLianPayBean yinLianPayBean;
    /**
     * -1 means no address is chosen, and submit is blocked in that state. LoadOrderCallback fills
     * in the first saved address only while the value is -1, so an address the user picked
     * survives the reload on each resume.
     */
    private int addressId = -1;
    /**
     * Order preview from loadOrder. It stays null until the first response arrives. The click
     * handlers and the wallet methods all read it.
     */
    private ConFirmOrderGoodsBean goodsBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_order_goods);
        instance = this;
        // Cart id from the launching intent. Every loadOrder and confirmOrder call sends it.
        cartId = getIntent().getStringExtra("cart_id");
        setHeadTitle("确认订单", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Only binds views and listeners; the data arrives later through onResume.
        setupViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // payFinished is only set after Alipay is launched. The orderBean from the confirm
        // response then decides which screen opens.
        if (payFinished) {
            // finish() does not stop this method, so the next activity below is still started.
            finish();
            // A single order with a positive id opens its details. More than one order opens the
            // order list with selectedIndex 1; for example, order_count 2 goes to MyOrderActivity.
            if (orderBean.order_count == 1) {
                if (Integer.valueOf(orderBean.order_id) > 0) {
                    startActivity(new Intent(context, OrderDetailsActivity.class).putExtra("order_id", Integer.valueOf(orderBean.order_id)));
                }
            } else {
                MyOrderActivity.selectedIndex = 1;
                startActivity(new Intent(context, MyOrderActivity.class));
            }
            // Reset here so that a later resume does not repeat the navigation.
            payFinished = false;
        }
        // Reloads on every resume, including returns from the address, add-address and password
        // screens, so new addresses and amounts appear.
        initViews();
    }

    private void initViews() {
        // The callback replaces goodsBean and refreshes the address, goods, wallet and shipping
        // views.
        ApiRequests.loadOrder(context, cartId, new LoadOrderCallback(context));
    }

    private void setupViews() {
        sendLayout = (LinearLayout) findViewById(R.id.linear_send);
        pickupText = (TextView) findViewById(R.id.tv_daodian);
        expressText = (TextView) findViewById(R.id.tv_kuaidi);
        goodsListView = (MyListViewForScrollView) findViewById(R.id.list);
        goodsAdapter = new ConfirmStoreAdapter(context);
        goodsListView.setAdapter(goodsAdapter);
        addressLayout = (LinearLayout) findViewById(R.id.shouhuo);
        switchAddressText = (TextView) findViewById(R.id.switch_address);
        myAddressLayout = (LinearLayout) findViewById(R.id.my_address);
        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no saved address the user is sent to add one, and the reload on return
                // makes it the default. Otherwise the picker opens for a result.
                if (goodsBean.user_address == null || goodsBean.user_address.size() <= 0) {
                    startActivity(new Intent(context, AddAddressActivity.class));
                } else {
                    startActivityForResult(new Intent(context, SwitchAddressActivity.class)
                            .putExtra("title", "请选择收货地址"), REQUEST_SELECT_ADDRESS);
                }
            }
        });
        usernameText = (TextView) findViewById(R.id.username);
        phoneText = (TextView) findViewById(R.id.phone);
        addressText = (TextView) findViewById(R.id.address);

        couponLayout = (LinearLayout) findViewById(R.id.youhuiquan);
        // Hidden at setup; nothing in this class makes the coupon row visible again.
        couponLayout.setVisibility(View.GONE);
        couponText = (TextView) findViewById(R.id.youhuiquan_text);

        rewardLayout = (LinearLayout) findViewById(R.id.jianli);
        pointsText = (TextView) findViewById(R.id.jifen);
        pointsCheck = (ImageView) findViewById(R.id.is_jiangli);
        yuePricesLayout = (LinearLayout) findViewById(R.id.yue_prices_layout);
        yuePrices = (TextView) findViewById(R.id.yue_prices);
        allPrice = (TextView) findViewById(R.id.all_price);
        okButton = (Button) findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards the submit. addressId is set either by the first load or by the picker.
                if (addressId == -1) {
                    ToastUtils.showToast("请先选择地址", context);
                    return;
                }
                // Stored in a field so the password dialog path later sends the same remark.
                remark = remarkEdit.getText().toString().trim();
                // Paying with balance or points needs the pay password first
                if (TextUtils.isEmpty(balancePayFlag) && TextUtils.isEmpty(pointsPayFlag)) {
                    // Sends an empty password string, because neither balance nor points is used
                    // on this path.
                    ApiRequests.confirmOrder(context, shippingId, cartId, payType, addressId, balancePayFlag, pointsPayFlag, "", remark, new ConfirmOrderCallback(context));
                } else {
                    showPasswordDialog();
                }

            }
        });

        balanceLayout = (LinearLayout) findViewById(R.id.yue_layout);
        balanceText = (TextView) findViewById(R.id.text_yue);
        balanceCheck = (ImageView) findViewById(R.id.yue_image);
        balanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBalance();
            }
        });
        pointsCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePoints();
            }
        });
        alipayLayout = (LinearLayout) findViewById(R.id.zhifubao_layout);
        alipayCheck = (ImageView) findViewById(R.id.zhifubao_image);
        alipayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An external method can only be chosen while the wallet does not already cover
                // the total. Choosing one marks its own check, clears the other two and sets
                // payType.
                if (!isPaidByWallet()) {
                    alipayCheck.setImageResource(R.mipmap.ic_order_gou_icon);
                    wxpayCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
                    upayCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
                    payType = "alipay";
                }
            }
        });
        wxpayLayout = (LinearLayout) findViewById(R.id.weixin_layout);
        wxpayCheck = (ImageView) findViewById(R.id.weixin_image);

        wxpayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPaidByWallet()) {
                    alipayCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
                    wxpayCheck.setImageResource(R.mipmap.ic_order_gou_icon);
                    upayCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
                    payType = "wxpay";
                }
            }
        });
        upayLayout = (LinearLayout) findViewById(R.id.yinlian_layout);
        upayCheck = (ImageView) findViewById(R.id.yinlian_image);
        upayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPaidByWallet()) {
                    alipayCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
                    wxpayCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
                    upayCheck.setImageResource(R.mipmap.ic_order_gou_icon);
                    payType = "upay";
                }
            }
        });
        pickupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expressText.setTextColor(getResources().getColor(R.color.colorBackGroundBlue));
                expressText.setBackgroundResource(R.drawable.view_login_background);
                // Pickup maps to shipping_modes index 0 and express to index 1. Both handlers read
                // goodsBean, so they rely on a completed load, and the express handler relies on
                // there being two modes.
                shippingId = goodsBean.shipping_modes.get(0).id;
                pickupText.setTextColor(getResources().getColor(R.color.colorMainBottomBlue));
                pickupText.setBackgroundResource(R.drawable.spec_blue);
            }
        });
        expressText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickupText.setTextColor(getResources().getColor(R.color.colorBackGroundBlue));
                pickupText.setBackgroundResource(R.drawable.view_login_background);
                shippingId = goodsBean.shipping_modes.get(1).id;
                expressText.setTextColor(getResources().getColor(R.color.colorMainBottomBlue));
                expressText.setBackgroundResource(R.drawable.spec_blue);
            }
        });
        payTypeTitle = (TextView) findViewById(R.id.yue_title);
        remarkEdit = (EditText) findViewById(R.id.liuyan);
    }

    // True (with a hint to the user) when the selected balance or points already cover the total
    private boolean isPaidByWallet() {
        // Balance is checked first. Points are checked only when the balance flag is off or the
        // balance alone is below the total.
        if ("balance".equals(balancePayFlag) && goodsBean.user_money >= goodsBean.total) {
            ToastUtils.showToast("余额足够,无需选择支付方式", context);
        } else if ("points".equals(pointsPayFlag) && goodsBean.points >= goodsBean.total) {
            ToastUtils.showToast("抵扣积分足够,无需选择支付方式", context);
        } else {
            return false;
        }
        return true;
    }

    private void togglePoints() {
        // prices becomes the amount left for points once the balance is taken off. Example: total
        // 100 with balance selected and user_money 30 gives 70. If the balance already covers the
        // total, points can still be removed but not added.
        float prices = goodsBean.total;
        if (balanceSelected) {
            if (goodsBean.user_money >= prices) {
                if (!pointsSelected) {
                    ToastUtils.showToast("无需使用奖励积分", context);
                    return;
                }
            } else {
                prices -= goodsBean.user_money;
            }
        }
        // With zero points the flag is cleared, a toast is shown, and pointsSelected stays
        // unchanged.
        if (goodsBean.points > 0) {
            if (pointsSelected) {
                pointsCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
                pointsPayFlag = "";
                refreshPaymentView();
            } else {
                // The only call passes 0 as userMoney, because prices already has the balance
                // subtracted.
                applyPoints(prices, 0);
            }
            // Flipped after either branch, so the next tap takes the opposite path.
            pointsSelected = !pointsSelected;
        } else {
            pointsPayFlag = "";
            ToastUtils.showToast("奖励积分不足", context);
        }
    }

    /**
     * When points cover prices, every external method is unchecked and payType is cleared, since
     * nothing is left to pay. Otherwise points are applied in part and the chosen method stays.
     * Example: prices 70 and points 80 clears payType; points 50 leaves 20 due externally.
     */
    private void applyPoints(float prices, float userMoney) {
        if (goodsBean.points + userMoney >= prices) {
            pointsCheck.setImageResource(R.mipmap.ic_order_gou_icon);
            pointsPayFlag = "points";
            alipayCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
            wxpayCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
            upayCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
            payType = "";
            refreshPaymentView();
        } else if (goodsBean.points + userMoney < prices) {
            pointsCheck.setImageResource(R.mipmap.ic_order_gou_icon);
            pointsPayFlag = "points";
            refreshPaymentView();
        }
    }

    private void toggleBalance() {
        // prices becomes the amount left for the balance once points are taken off. Example: total
        // 100 with points selected and points 40 gives 60. If points already cover the total, the
        // balance can be removed but not added.
        float prices = goodsBean.total;
        if (pointsSelected) {
            if (goodsBean.points >= prices) {
                if (!balanceSelected) {
                    ToastUtils.showToast("无需使用余额", context);
                    return;
                }
            } else {
                prices -= goodsBean.points;
            }
        }
        // With a zero balance the flag is cleared, a toast is shown, and balanceSelected stays
        // unchanged.
        if (goodsBean.user_money > 0) {
            if (balanceSelected) {
                balanceCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
                balancePayFlag = "";
                refreshPaymentView();
            } else {
                // The only call passes 0 as userPoints, because prices already has the points
                // subtracted.
                applyBalance(prices, 0);
            }
            balanceSelected = !balanceSelected;
        } else {
            balancePayFlag = "";
            ToastUtils.showToast("余额不足", context);
        }
    }

    /**
     * Works the same way as applyPoints for the balance. The second branch also needs user_money
     * above 0, which toggleBalance already guarantees before calling.
     */
    private void applyBalance(float prices, float userPoints) {
        if (goodsBean.user_money + userPoints >= prices) {
            balanceCheck.setImageResource(R.mipmap.ic_order_gou_icon);
            balancePayFlag = "balance";
            alipayCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
            wxpayCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
            upayCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
            payType = "";
            refreshPaymentView();
        } else if (goodsBean.user_money > 0 && goodsBean.user_money + userPoints < prices) {
            balanceCheck.setImageResource(R.mipmap.ic_order_gou_icon);
            balancePayFlag = "balance";
            refreshPaymentView();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SELECT_ADDRESS && resultCode == RESULT_ADDRESS_SELECTED) {
            // The picker returns the address as a JSON string under "address". Its id becomes the
            // addressId sent on submit.
            ManagerAddressBean addressBean = new Gson().fromJson(data.getStringExtra("address"), ManagerAddressBean.class);
            addressId = addressBean.id;
            setAddressInfo(addressBean.name, addressBean.mobile,
                    "收货人地址：" + addressBean.province_name + " " + addressBean.city_name + addressBean.area_name + " " + addressBean.address + " [" + addressBean.zip_code + "]");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setAddressInfo(String username, String phone, String address) {
        usernameText.setText("收货人：" + username);
        phoneText.setText("电话：" + phone);
        addressText.setText(address);
    }

    /**
     * Builds a new dialog on each submit that uses balance or points. The PwdEditText reports the
     * finished input through its listener.
     */
    private void showPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_input_password, null);
        pwdEditText = (PwdEditText) view.findViewById(R.id.pet_pwd);
        pwdEditText.setOnInputFinishListener(new PwdEditText.OnInputFinishListener() {
            @Override
            public void onInputFinished(String text) {
                // If no pay password is set, the dialog stays open and the user is sent to set
                // one.
                if (SessionCache.getUserInfo().set_paypwd) {
                    passwordDialog.dismiss();
                    // Sends the entered text as the pay password, together with both wallet flags
                    // and the current payType.
                    ApiRequests.confirmOrder(context, shippingId, cartId, payType, addressId, balancePayFlag, pointsPayFlag, text, remark, new ConfirmOrderCallback(context));
                } else {
                    startActivity(new Intent(context, SetPayPassWordActivity.class).putExtra("title", "设置支付密码"));
                }
            }
        });
        passwordDialog = builder.create();
        passwordDialog.setView(view, 0, 0, 0, 0);
        passwordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The keyboard is requested only once the dialog is showing, when the password
                // field belongs to a visible window.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(pwdEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        passwordDialog.show();
    }

    /**
     * This sets the text for the wallet-paid part and the amount due, and it sets
     * payCoveredByWallet. A wallet amount that reaches the total, exactly equal included, sets
     * payCoveredByWallet. Example: total 100,
     * points 20, user_money 30 shows "¥ 50.0" from the wallet and "需支付：¥ 50.0".
     */
    private void refreshPaymentView() {
        // Checks run in this order: both wallet sources, balance alone, points alone, then none. A
        // combined selection is therefore never shown as a single source.
        if ("points".equals(pointsPayFlag) && "balance".equals(balancePayFlag)) {
            payTypeTitle.setText("您选择余额及抵扣积分支付：");
            yuePricesLayout.setVisibility(View.VISIBLE);
            if (goodsBean.points + goodsBean.user_money >= goodsBean.total) {
                // When the wallet covers the total, the wallet-paid figure shows the total itself,
                // not the larger sum of funds.
                yuePrices.setText("¥ " + goodsBean.total);
                allPrice.setText("需支付：" + TextFormatUtils.formatCurrency(0.0F));
                payCoveredByWallet = true;
            } else {
                yuePrices.setText("¥ " + DecimalFormatter.format((goodsBean.points + goodsBean.user_money), "##0.0"));
                allPrice.setText("需支付：¥ " + DecimalFormatter.format((goodsBean.total - goodsBean.points - goodsBean.user_money), "##0.0"));
                payCoveredByWallet = false;
            }
        } else if ("balance".equals(balancePayFlag)) {
            payTypeTitle.setText("您选择余额支付：");
            yuePricesLayout.setVisibility(View.VISIBLE);
            if (goodsBean.user_money >= goodsBean.total) {
                yuePrices.setText("¥ " + goodsBean.total);
                allPrice.setText("需支付：" + TextFormatUtils.formatCurrency(0.0F));
                payCoveredByWallet = true;
            } else {
                yuePrices.setText("¥ " + goodsBean.user_money);
                allPrice.setText("需支付：¥ " + DecimalFormatter.format((goodsBean.total - goodsBean.user_money), "##0.0"));
                payCoveredByWallet = false;
            }
        } else if ("points".equals(pointsPayFlag)) {
            payTypeTitle.setText("您选择抵扣积分支付：");
            yuePricesLayout.setVisibility(View.VISIBLE);
            if (goodsBean.points >= goodsBean.total) {
                yuePrices.setText("¥ " + goodsBean.total);
                allPrice.setText("需支付：" + TextFormatUtils.formatCurrency(0.0F));
                payCoveredByWallet = true;
            } else {
                yuePrices.setText("¥ " + goodsBean.points);
                allPrice.setText("需支付：¥ " + DecimalFormatter.format((goodsBean.total - goodsBean.points), "##0.0"));
                payCoveredByWallet = false;
            }
        } else {
            payTypeTitle.setText("");
            yuePrices.setText("");
            // INVISIBLE rather than GONE, so the row keeps its space in the layout.
            yuePricesLayout.setVisibility(View.INVISIBLE);
            // With no wallet source, the raw total float is shown without the formatter.
            allPrice.setText("需支付：¥ " + goodsBean.total);
            payCoveredByWallet = false;
        }
    }

    /**
     * Requests UnionPay data and hands its tn to UnionPayHelper. This path does not set
     * payFinished.
     */
    class YinLianPayCallback extends ApiResponseHandler {
        public YinLianPayCallback(Context ctx) {
            super(ctx);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString(String jsonInfo) {
            super.onInfoString(jsonInfo);
            yinLianPayBean = new Gson().fromJson(jsonInfo, YinLianPayBean.class);
            LogUtil.logError(yinLianPayBean.toString());
            UnionPayHelper.startUnionPay(yinLianPayBean.tn, (Activity) context);
        }
    }

    /**
     * Launches WeChat pay from the response bean, then sets pendingPayType on WXPayEntryActivity
     * to 2. This path does not set payFinished.
     */
    class WxPayCallback extends ApiResponseHandler {
        public WxPayCallback(Context ctx) {
            super(ctx);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString(String jsonInfo) {
            super.onInfoString(jsonInfo);
            wxPayBean = new Gson().fromJson(jsonInfo, WXPayBean.class);
            LogUtil.logError(wxPayBean.toString());
            WeChatPayUtils.startWeChatPay(context, wxPayBean);
            WXPayEntryActivity.pendingPayType = 2;
        }
    }

    /**
     * Starts AlipayHelper with the order string from the response.
     */
    class AliPayCallback extends ApiResponseHandler {
        public AliPayCallback(Context ctx) {
            super(ctx);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString(String jsonInfo) {
            super.onInfoString(jsonInfo);
            aliPayBean = new Gson().fromJson(jsonInfo, AliPayBean.class);
            LogUtil.logError(aliPayBean.toString());
            new AlipayHelper(aliPayBean.str, ConFirmOrderGoodsActivity.this, new AlipayHelper.PayCallback() {
                @Override
                public void onPaySuccess(String result) {
                }

                @Override
                public void onPayFailure(String result) {
                }
            });
            // Set as soon as the helper is created, whatever the outcome. The next onResume then
            // closes this screen and opens the order. Both helper callbacks are empty.
            payFinished = true;
        }
    }

    /**
     * Handles the submit response: it stores orderBean, refreshes the cart, and either requests
     * external payment data or leaves for the order screens.
     */
    class ConfirmOrderCallback extends ApiResponseHandler {
        public ConfirmOrderCallback(Context ctx) {
            super(ctx);
            withLoading("正在确认订单,请稍候...");
        }

        @Override
        public void onInfoString(String jsonInfo) {
            super.onInfoString(jsonInfo);
            orderBean = new Gson().fromJson(jsonInfo, ConFirmOrderBean.class);
            LogUtil.logError(orderBean.toString());
            // Marks the cart fragment for refresh and calls its onResume directly through its
            // static instance, because the ordered items have left the cart.
            ShoppingFragment.needRefresh = true;
            ShoppingFragment.instance.onResume();
            // The external methods all pay by order_parent_sn. An empty payType, meaning wallet
            // only or no method chosen, takes the default branch.
            switch (payType) {
                case "alipay":
                    ApiRequests.aliPay(context, orderBean.order_parent_sn, new AliPayCallback(context));
                    break;
                case "wxpay":
                    ApiRequests.requestWxPay(context, orderBean.order_parent_sn, new WxPayCallback(context));
                    break;
                case "upay":
                    ApiRequests.requestUnionPay(context, orderBean.order_parent_sn, new YinLianPayCallback(context));
                    break;
                default:
                    finish();
                    // The toast appears only when the wallet did not cover the total, so part of
                    // the amount is still unpaid.
                    if (!payCoveredByWallet) {
                        ToastUtils.showToast("下单成功，请继续完成支付", context);
                    }
                    // Uses the same navigation rule as onResume: one order opens its details,
                    // several open the order list.
                    if (orderBean.order_count == 1) {
                        if (Integer.valueOf(orderBean.order_id) > 0) {
                            startActivity(new Intent(context, OrderDetailsActivity.class).putExtra("order_id", Integer.valueOf(orderBean.order_id)));
                        }
                    } else {
                        MyOrderActivity.selectedIndex = 1;
                        startActivity(new Intent(context, MyOrderActivity.class));
                    }
                    break;
            }
        }
    }

    /**
     * Loads the order preview. It shows a loading message while the request runs and turns off the
     * handler's toast.
     */
    class LoadOrderCallback extends ApiResponseHandler {
        public LoadOrderCallback(Context ctx) {
            super(ctx);
            withLoading("正在加载订单信息,请稍候...");
            disableToast();
        }

        @Override
        public void onInfoString(String jsonInfo) {
            super.onInfoString(jsonInfo);
            goodsBean = new Gson().fromJson(jsonInfo, ConFirmOrderGoodsBean.class);
            LogUtil.logError(goodsBean.toString());
            // With no saved address, the "switch address" prompt is shown and addressId stays at
            // its previous value. Otherwise the first saved address becomes the default when none
            // has been chosen yet.
            if (goodsBean.user_address == null || goodsBean.user_address.size() <= 0) {
                switchAddressText.setVisibility(View.VISIBLE);
                myAddressLayout.setVisibility(View.GONE);
            } else if (addressId == -1) {
                setAddressInfo(goodsBean.user_address.get(0).name, goodsBean.user_address.get(0).mobile,
                        "收货人地址：" + goodsBean.user_address.get(0).province_name
                                + " " + goodsBean.user_address.get(0).city_name + " " + goodsBean.user_address.get(0).area_name + " " + goodsBean.user_address.get(0).address + " [" + goodsBean.user_address.get(0).zip_code + "]");
                addressId = goodsBean.user_address.get(0).id;
                switchAddressText.setVisibility(View.GONE);
                myAddressLayout.setVisibility(View.VISIBLE);
            }
            goodsAdapter.setStores(goodsBean.list);
            // Wallet amounts are shown as raw floats.
            balanceText.setText("(当前余额：¥ " + goodsBean.user_money + ")");
            pointsText.setText("使用奖励积分抵扣(当前奖励积分:" + goodsBean.points + ")");
            // Recomputes the amounts with the current flags, which persist across reloads.
            refreshPaymentView();
            // One mode hides the express button. Two modes show both buttons. On the first load the
            // first mode is preselected below, which assumes the list is not empty.
            if (goodsBean.shipping_modes.size() == 2) {
                // Any list size other than 1 or 2 leaves the button texts and express visibility
                // as they were.
                pickupText.setText(goodsBean.shipping_modes.get(0).name);
                expressText.setText(goodsBean.shipping_modes.get(1).name);
                expressText.setVisibility(View.VISIBLE);
            }
            if (goodsBean.shipping_modes.size() == 1) {
                pickupText.setText(goodsBean.shipping_modes.get(0).name);
                expressText.setVisibility(View.GONE);
            }
            // Only the first load preselects the first mode. Later reloads keep the user's choice.
            if (shippingId == null) {
                shippingId = goodsBean.shipping_modes.get(0).id;
                pickupText.setTextColor(getResources().getColor(R.color.colorMainBottomBlue));
                pickupText.setBackgroundResource(R.drawable.spec_blue);
            }
        }
    }
}
