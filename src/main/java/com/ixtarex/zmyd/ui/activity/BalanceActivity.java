/*
 * Shows the account balance with two tabs: a recharge form and a paged, pull-to-refresh recharge
 * history. onCreate binds the views and loads page 1 of the history, whose response also carries
 * the balance shown at the top. Tapping the button with an amount entered creates a recharge order
 * on the server. Its response opens a popup of payment methods, and the chosen method asks the
 * server for that channel's payment data and hands it to the WeChat, Alipay or UnionPay helper.
 * Outcomes are reported by toast, through the static paySuccess flag read in onResume, or through
 * onActivityResult.
 */
package com.ixtarex.zmyd.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.BalanceHistoryAdapter;
import com.ixtarex.zmyd.bean.AliPayBean;
import com.ixtarex.zmyd.bean.OrderSnBean;
import com.ixtarex.zmyd.bean.RechargeBean;
import com.ixtarex.zmyd.bean.WXPayBean;
import com.ixtarex.zmyd.bean.YinLianPayBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.AlipayHelper;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.unit.UnionPayHelper;
import com.ixtarex.zmyd.unit.WeChatPayUtils;
import com.ixtarex.zmyd.view.BalancePopupWindow;
import com.ixtarex.zmyd.view.CommonDialog;
import com.ixtarex.zmyd.wxapi.WXPayEntryActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户余额
 */
public class BalanceActivity extends BaseHeadActivity implements View.OnClickListener {
    /**
     * Public and static, so it can be set from outside this activity. onResume shows a success
     * toast, reloads page 1 and clears it, so each time it is set causes one reload.
     */
    public static boolean paySuccess = false;

    private TextView balanceText;
    private TextView rechargeTab;
    private TextView historyTab;

    private RelativeLayout rechargeLayout;
    private EditText amountInput;
    private Button rechargeButton;

    private LinearLayout historyLayout;
    private PullToRefreshListView refreshListView;
    private BalanceHistoryAdapter rechargeAdapter;

    private BalancePopupWindow payPopup;

    /**
     * Last history response. showBalance and updateListMode both read it, so they may only run
     * after a response has arrived.
     */
    private RechargeBean rechargeInfo;
    /**
     * Order created by OrderCallback. Its oder_sn is what every payment request sends, so a
     * payment option only works after an order exists.
     */
    private OrderSnBean orderInfo;
    private AliPayBean aliPayInfo;
    private WXPayBean wxPayInfo;
    private YinLianPayBean unionPayInfo;

    /**
     * Set true by loadFirstPage and false by loadNextPage. RechargeListCallback reads it in its
     * constructor to pick its progress display, and in onInfoString to decide whether page
     * advances.
     */
    private boolean refreshing;
    /**
     * Number of the last page shown in the list; it is 1 after any first-page load.
     */
    private int page = 1;
    /**
     * A response with exactly this many items is taken to mean another page may follow.
     */
    private int pageSize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);

        setHeadTitle("账户余额", new View.OnClickListener() {
            public void onClick(final View v) {
                BalanceActivity.this.finish();
            }
        });
        // A refund request goes through a confirmation dialog first. Only the positive button
        // opens ApplyForRefundActivity, and either button closes the dialog.
        setRightButton("申请退款", new View.OnClickListener() {
            public void onClick(View v) {
                CommonDialog.Builder builder = new CommonDialog.Builder(context);
                builder.setTitle("提示");
                builder.setMessage("保障您的资金安全，我们的退款处理由人工亲自审核，到账时间较长，您还需要退款吗?");
                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                startActivity(new Intent(context,ApplyForRefundActivity.class));
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });
        // The views must be bound before loadFirstPage, because its callback writes to the balance
        // text and the list adapter.
        setupViews();
        loadFirstPage();
    }

    private void showBalance() {
        // total_money arrives with every history response, so the balance is refreshed on each
        // page load, pull-up loads included.
        balanceText.setText("¥ " + rechargeInfo.total_money);
    }

    private void loadFirstPage() {
        // Must be set before the callback is built, because its constructor reads it to decide
        // whether to show the blocking loading dialog.
        refreshing = true;
        // Resetting to 1 makes the callback replace the list instead of appending to it.
        page = 1;
        ApiRequests.getRechargeList(context, page, new RechargeListCallback(context));
    }

    /**
     * Requests the next page; the counter moves on once the callback appends the returned items.
     */
    private void loadNextPage() {
        refreshing = false;
        // Example: after page 1 this asks for page 2, and page becomes 2 only inside onInfoString.
        // If that method is not reached, page stays 1 and the next pull-up asks for page 2 again.
        ApiRequests.getRechargeList(context, page + 1, new RechargeListCallback(context));
    }

    private void setupViews() {
        balanceText = (TextView) findViewById(R.id.id_money_have);
        rechargeTab = (TextView) findViewById(R.id.recharge);
        historyTab = (TextView) findViewById(R.id.history);

        amountInput = (EditText) findViewById(R.id.id_amount);
        rechargeButton = (Button) findViewById(R.id.btn_recharge);
        // Keeps the amount a plain decimal with at most two fractional digits. Each setText inside
        // onTextChanged fires this watcher again, so the new text passes through the same checks.
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Trims extra decimals. For "12.345" the dot is at index 2 and 6 - 1 - 2 = 3
                // digits follow it, so the text is cut at index 2 + 3, giving "12.34", and the
                // cursor moves to the end.
                if (charSequence.toString().contains(".")) {
                    if (charSequence.length() - 1 - charSequence.toString().indexOf(".") > 2) {
                        charSequence = charSequence.toString().subSequence(0,
                                charSequence.toString().indexOf(".") + 3);
                        amountInput.setText(charSequence);
                        amountInput.setSelection(charSequence.length());
                    }
                }
                // A lone "." becomes "0.", with the cursor placed after the dot.
                if (charSequence.toString().trim().substring(0).equals(".")) {
                    charSequence = "0" + charSequence;
                    amountInput.setText(charSequence);
                    amountInput.setSelection(2);
                }

                // A leading zero may only be followed by a dot: "05" is cut back to "0", while
                // "0.5" is kept.
                if (charSequence.toString().startsWith("0")
                        && charSequence.toString().trim().length() > 1) {
                    if (!charSequence.toString().substring(1, 2).equals(".")) {
                        amountInput.setText(charSequence.subSequence(0, 1));
                        amountInput.setSelection(1);
                        return;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The recharge button is enabled, and drawn in its active colours, only while the
                // field holds text.
                if (editable.length() > 0) {
                    rechargeButton.setTextColor(Color.parseColor("#FFFFFF"));
                    rechargeButton.setBackgroundColor(Color.parseColor("#596490"));
                    rechargeButton.setEnabled(true);
                } else {
                    rechargeButton.setTextColor(Color.parseColor("#A9A9A9"));
                    rechargeButton.setBackgroundColor(Color.parseColor("#F0F0F0"));
                    rechargeButton.setEnabled(false);
                }
            }
        });

        rechargeLayout = (RelativeLayout) findViewById(R.id.layout_recharge);
        historyLayout = (LinearLayout) findViewById(R.id.layout_history);
        refreshListView = (PullToRefreshListView)findViewById(R.id.list);

        // BOTH allows pull-down to reload page 1 and pull-up to load the next page. updateListMode
        // narrows this once a short page shows there is nothing more to load.
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        // The (false, true) proxy carries the pull-up labels and the (true, false) proxy the
        // pull-down labels.
        refreshListView.getLoadingLayoutProxy(false,true).setPullLabel("上拉加载...");
        refreshListView.getLoadingLayoutProxy(false,true).setRefreshingLabel("正在加载...");
        refreshListView.getLoadingLayoutProxy(false,true).setReleaseLabel("松开加载更多...");
        refreshListView.getLoadingLayoutProxy(true,false).setPullLabel("下拉刷新...");
        refreshListView.getLoadingLayoutProxy(true,false).setRefreshingLabel("正在刷新...");
        refreshListView.getLoadingLayoutProxy(true,false).setReleaseLabel("松开刷新数据...");

        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Both pull directions stamp the current date and time as the last-updated label
                // before loading.
                String label = DateUtils.formatDateTime(context.getApplicationContext(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadFirstPage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(context.getApplicationContext(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadNextPage();
            }
        });

        rechargeAdapter = new BalanceHistoryAdapter(context);
        refreshListView.setAdapter(rechargeAdapter);
        rechargeTab.setOnClickListener(this);
        historyTab.setOnClickListener(this);
        rechargeButton.setOnClickListener(this);
    }

    /**
     * Index 0 shows the recharge form and index 1 the history list. initViews first resets both
     * tabs to unselected, so any other index leaves both unselected and the panels as they were.
     */
    public void selectTab(int index) {
        initViews();
        switch (index) {
            case 0:
                rechargeTab.setTextColor(Color.parseColor("#333333"));
                rechargeTab.setBackgroundColor(Color.parseColor("#ffd40e"));
                rechargeLayout.setVisibility(View.VISIBLE);
                historyLayout.setVisibility(View.GONE);
                break;

            case 1:
                historyTab.setTextColor(Color.parseColor("#333333"));
                historyTab.setBackgroundColor(Color.parseColor("#ffd40e"));
                rechargeLayout.setVisibility(View.GONE);
                historyLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Only the tab colours are reset here; selectTab sets which panel is visible.
     */
    public void initViews() {
        rechargeTab.setTextColor(Color.parseColor("#ffffff"));
        rechargeTab.setBackgroundColor(Color.parseColor("#818ec6"));
        historyTab.setTextColor(Color.parseColor("#ffffff"));
        historyTab.setBackgroundColor(Color.parseColor("#818ec6"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recharge:
                selectTab(0);
                break;
            case R.id.history:
                selectTab(1);
                break;
            case R.id.btn_recharge:
                submitRecharge();
                break;
        }
    }

    /**
     * Only an empty amount is rejected here, since the text watcher already limits the format. The
     * trimmed string is sent unchanged to create the order.
     */
    private void submitRecharge() {
        String amount = amountInput.getText().toString().trim();
        View focusView = null;
        boolean cancel = false;

        if (TextUtils.isEmpty(amount)) {
            focusView = amountInput;
            cancel = true;
            ToastUtils.showToast("请先输入金额", context);
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            ApiRequests.createRechargeOrder(context, amount, new OrderCallback(context));
        }
    }

    /**
     * A full page of exactly pageSize (10) items keeps pull-up on for another page. A shorter page
     * leaves only pull-down, as no further page is expected. A longer list matches neither branch
     * and leaves the mode unchanged. Both branches end the refresh animation first.
     */
    private void   updateListMode() {
        if (rechargeInfo.list.size() == pageSize) {
            refreshListView.onRefreshComplete();
            refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (rechargeInfo.list.size() < pageSize) {
            refreshListView.onRefreshComplete();
            refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    /**
     * Serves both first-page and next-page loads. The refreshing value read in its constructor and
     * in onInfoString is expected to be the one set by the call that created it.
     */
    class RechargeListCallback extends ApiResponseHandler {
        public RechargeListCallback(Context context) {
            super(context);
            // First-page loads block with a loading dialog; next-page loads use the list's own
            // indicator from onStart instead.
            if (refreshing) {
                withLoading("正在加载,请稍候...");
            }
        }

        @Override
        public void onInfoString(final String info) {
            super.onInfoString(info);
            rechargeInfo = new Gson().fromJson(info, RechargeBean.class);
            LogUtil.logError(rechargeInfo.toString());
            // Only next-page loads advance the counter, so page stays 1 after a reload and goes 1,
            // 2, 3 with each successful pull-up.
            if (!refreshing) {
                page++;
            }
            showBalance();
            // After a reload page is 1 and the adapter's items are replaced. After a pull-up page
            // is above 1 and the new items are appended.
            if (page == 1) {
                updateListMode();
                rechargeAdapter.setItems(rechargeInfo.list);
            } else {
                updateListMode();
                rechargeAdapter.addItems(rechargeInfo.list);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Stops the pull animation after every response, including one where onInfoString is
            // not reached.
            refreshListView.onRefreshComplete();

        }

        @Override
        public void onStart() {
            super.onStart();
            if (!refreshing) {
                refreshListView.setRefreshing(true);
            }
        }
    }

    /**
     * Creates the order from the entered amount. Once the order number is back, it opens the
     * payment-method popup at the bottom of layout_main.
     */
    class OrderCallback extends ApiResponseHandler {
        public OrderCallback(Context context) {
            super(context);
            withLoading("请稍候...");
        }

        @Override
        public void onInfoString(final String info) {
            super.onInfoString(info);
            orderInfo = new Gson().fromJson(info, OrderSnBean.class);
            LogUtil.logError(orderInfo.toString());
            payPopup = new BalancePopupWindow("请选择充值方式", BalanceActivity.this, payClickListener);
            // Options 2 and 3 are hidden, so only the remaining buttons can be chosen.
            payPopup.hidePayOption(2);
            payPopup.hidePayOption(3);
            // Dims the window while the popup is shown. The dismiss listener restores full opacity
            // however the popup closes.
            payPopup.setWindowAlpha(0.5f);
            payPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    payPopup.setWindowAlpha(1f);
                }
            });
            payPopup.showAtLocation((View) findViewById(R.id.layout_main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * Dismisses the popup before dispatching on the clicked button's id. Each branch sends the
     * order number from orderInfo, which is set before the popup is created.
     */
    private View.OnClickListener payClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            payPopup.dismiss();
            switch (v.getId()) {
                case R.id.weixin_pay:
                    ApiRequests.requestWxPay(context, orderInfo.oder_sn,
                            new WeChatPayCallback(context));
                    break;

                case R.id.zhifubao_pay:
                    ApiRequests.aliPay(context, orderInfo.oder_sn,
                            new AliPayCallback(context));
                    break;

                case R.id.accont_pay:
                    ApiRequests.requestUnionPay(context, orderInfo.oder_sn,
                            new UnionPayCallback(context));
                    break;
            }
        }
    };

    class WeChatPayCallback extends ApiResponseHandler {
        public WeChatPayCallback(Context context) {
            super(context);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            wxPayInfo = new Gson().fromJson(info, WXPayBean.class);
            LogUtil.logError(wxPayInfo.toString());
            WeChatPayUtils.startWeChatPay(BalanceActivity.this.context, wxPayInfo);
            WXPayEntryActivity.pendingPayType = 7;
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
            aliPayInfo = new Gson().fromJson(info, AliPayBean.class);
            LogUtil.logError(aliPayInfo.toString());
            // Passes the str field of the response, together with this activity, to AlipayHelper.
            // Success shows a toast; failure takes no action here.
            new AlipayHelper(aliPayInfo.str, (Activity) BalanceActivity.this.context,
                    new AlipayHelper.PayCallback() {
                        @Override
                        public void onPaySuccess(String transactionId) {
                            ToastUtils.showToast("充值成功", BalanceActivity.this.context);
                        }

                        @Override
                        public void onPayFailure(String errorInfo) {
                        }
                    });
        }
    }

    class UnionPayCallback extends ApiResponseHandler {
        public UnionPayCallback(Context context) {
            super(context);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            unionPayInfo = new Gson().fromJson(info, YinLianPayBean.class);
            LogUtil.logError(unionPayInfo.toString());
            UnionPayHelper.startUnionPay(unionPayInfo.tn, (Activity) BalanceActivity.this.context);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag after the reload means returning to this screen again does not repeat
        // the toast or the reload.
        if (paySuccess) {
            ToastUtils.showToast("充值成功", context);
            loadFirstPage();
            paySuccess = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result that carries an Intent shows the payment dialog, whatever the request code;
        // the pay_result extra chooses the message.
        if (data != null) {
            String str = "";
            Bundle bundle = data.getExtras();
            String result = bundle.getString("pay_result");
            // A success that carries result_data counts only when it parses as JSON holding both
            // sign and data. A parse failure leaves str empty, so the dialog shows no message. A
            // success without result_data is reported directly.
            if (result.equalsIgnoreCase("success")) {
                if (data.hasExtra("result_data")) {
                    String resultString = bundle.getString("result_data");
                    try {
                        JSONObject resultJson = new JSONObject(resultString);
                        String sign = resultJson.getString("sign");
                        String dataOrg = resultJson.getString("data");
                        str = "支付成功！";
                    } catch (JSONException e) {
                    }
                } else {
                    str = "支付成功！";
                }
            } else if (result.equalsIgnoreCase("fail")) {
                str = "支付失败！";
            } else if (result.equalsIgnoreCase("cancel")) {
                str = "用户取消了支付";
            }
            // A pay_result other than success, fail or cancel also reaches this point, with an
            // empty message.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("支付结果通知");
            builder.setMessage(str);
            builder.setInverseBackgroundForced(true);
            builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

    }

}
