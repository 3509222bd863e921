/*
 * Binds a list of service orders into rows of item_service_order and starts the detail, upgrade,
 * evaluation, cancel and payment flows from each row. A row's action area comes from its refund
 * record first and from its numeric status otherwise. Pressing pay saves that order's id, sn and
 * row position in adapter fields. The payment popup's listener then sends one of four request
 * paths, and the callbacks read those fields afterwards. A successful cancel, a balance payment or
 * an AliPayCallback success removes the row, and markEvaluated relies on setCurrentOrder having
 * been called from the evaluate button.
 */
package com.ixtarex.zmyd.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.AliPayBean;
import com.ixtarex.zmyd.bean.MyOrderServiceBean;
import com.ixtarex.zmyd.bean.WXPayBean;
import com.ixtarex.zmyd.bean.YinLianPayBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.activity.MyOrderServicesActivity;
import com.ixtarex.zmyd.ui.activity.OrderDetailsServiceActivity;
import com.ixtarex.zmyd.ui.activity.ServiceDetailsActivity;
import com.ixtarex.zmyd.ui.activity.ServiceUpgradeActivity;
import com.ixtarex.zmyd.ui.activity.SetPayPassWordActivity;
import com.ixtarex.zmyd.ui.fragment.ServiceFinishedFragment;
import com.ixtarex.zmyd.unit.AlipayHelper;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ServiceCommentDialog;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.unit.UnionPayHelper;
import com.ixtarex.zmyd.unit.WeChatPayUtils;
import com.ixtarex.zmyd.view.BalancePopupWindow;
import com.ixtarex.zmyd.view.CommonDialog;
import com.ixtarex.zmyd.view.PwdEditText;
import com.ixtarex.zmyd.wxapi.WXPayEntryActivity;

import java.util.ArrayList;
import java.util.List;

public class OrderServiceAdapter extends BaseAdapter {

    private Context context;
    /**
     * Id of the order whose pay button was pressed last; read by the balance password flow,
     * WxPayCallback and the AliPayCallback success handler.
     */
    public int orderId;
    /**
     * Row index saved with orderId on pay click; BalancePayCallback copies it, while the
     * AliPayCallback success handler reads it at the moment it runs.
     */
    public int position;
    /**
     * Serial of the order being paid, sent with every payment request from payClickListener and
     * the password dialog.
     */
    private String orderSn;
    /**
     * Backing list owned by the adapter; setOrders and addOrders copy items into it, and the
     * callbacks remove rows from it by index.
     */
    public List<MyOrderServiceBean> orders = new ArrayList<MyOrderServiceBean>();

    public OrderServiceAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // The null check covers the public field being reassigned, since the constructor path
        // always leaves a non-null list.
        return orders == null ? 0 : orders.size();
    }

    /**
     * Replaces the contents with a copy of the given list. Passing null leaves the adapter empty.
     */
    public void setOrders(List<MyOrderServiceBean> orders) {
        // Clearing first and then reusing addOrders means a null or empty argument ends with no
        // rows.
        this.orders.clear();
        addOrders(orders);
        notifyDataSetChanged();
    }

    public void addOrders(List<MyOrderServiceBean> orders) {
        // Null or empty input adds nothing, but observers are still notified.
        if (orders != null && orders.size() > 0) {
            this.orders.addAll(orders);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row index, so it shifts when a row is removed.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A recycled row keeps its inflated layout and the holder cached in its tag, so everything
        // below must reset every view it touches.
        if (view == null) {
            view = View.inflate(this.context, R.layout.item_service_order, null);
        }
        OrderViewHolder holder = getViewHolder(view);
        final MyOrderServiceBean order = orders.get(position);

        // Listeners are set again on every bind because a recycled view may last have shown a
        // different order; each one captures this bind's order.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the order has no refund record, back_id is sent as an empty string.
                context.startActivity(new Intent(context, OrderDetailsServiceActivity.class)
                        .putExtra("order_id", order.os_id)
                        .putExtra("type", "orderlist")
                        .putExtra("back_id", order.order_back == null ? "" : order.order_back.back_id));
            }
        });
        holder.orderSnText.setText("订单编号：" + order.os_sn);
        ImageLoaderUtil.displayImage(order.service_thumb, holder.thumb);
        holder.nameText.setText(order.service_name);
        if (order.can_upgrade) {
            holder.upgradeLayout.setVisibility(View.VISIBLE);
        } else {
            holder.upgradeLayout.setVisibility(View.GONE);
        }
        holder.upgradeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With one upgrade option or none, the details of the first entry in
                // upgrade_services open directly, carrying the source order and service ids. With
                // two or more, for example 3, the selection screen opens with the store id
                // instead.
                if (order.upgrade_service_count <= 1) {
                    context.startActivity(new Intent(context, ServiceDetailsActivity.class)
                            .putExtra("id", order.upgrade_services.get(0).service_id)
                            .putExtra("from_os_id", order.os_id)
                            .putExtra("from_service_id", order.service_id));
                } else {
                    context.startActivity(new Intent(context, ServiceUpgradeActivity.class)
                            .putExtra("from_os_id", order.os_id)
                            .putExtra("store_id", order.store_id)
                            .putExtra("service_id", order.service_id));
                }
            }
        });
        holder.amountText.setText("¥ " + order.order_amount);
        holder.originalPriceText.setText("原价:¥ " + order.orig_price);
        holder.serviceTimeText.setText("服务次数：" + order.service_time);
        holder.orderAmountText.setText("¥ " + order.order_amount);
        if (TextUtils.isEmpty(order.spec_item_title)) {
            // INVISIBLE rather than GONE keeps the spec line's space, so rows stay aligned when
            // there is no spec title.
            holder.specText.setVisibility(View.INVISIBLE);
        } else {
            holder.specText.setVisibility(View.VISIBLE);
            holder.specText.setText(order.spec_item_title);
        }
        // Any refund record whose status is not "4" overrides the order status: all four action
        // layouts are hidden and canceledText shows one of two labels, the "3" text or the other
        // one. A record with status "4" falls through to the status switch. The refund status must
        // be non-null here.
        if (order.order_back != null && !order.order_back.status.equals("4")) {
            holder.awaitPayLayout.setVisibility(View.GONE);
            holder.bespeakingLayout.setVisibility(View.GONE);
            holder.awaitBespeakLayout.setVisibility(View.GONE);
            holder.finishLayout.setVisibility(View.GONE);
            if (order.order_back.status.equals("3")) {
                holder.canceledText.setVisibility(View.VISIBLE);
                holder.canceledText.setText("已退款");
            } else {
                holder.canceledText.setVisibility(View.VISIBLE);
                holder.canceledText.setText("申请退款");
            }
        } else {
            // Statuses 0 to 4 each show exactly one of the five areas and hide the rest. Any other
            // value changes no visibility, so the row keeps what the recycled view last showed.
            if (order.status == 0) {
                holder.awaitPayLayout.setVisibility(View.VISIBLE);
                holder.bespeakingLayout.setVisibility(View.GONE);
                holder.awaitBespeakLayout.setVisibility(View.GONE);
                holder.finishLayout.setVisibility(View.GONE);
                holder.canceledText.setVisibility(View.GONE);
            } else if (order.status == 1) {
                holder.awaitPayLayout.setVisibility(View.GONE);
                holder.awaitBespeakLayout.setVisibility(View.VISIBLE);
                holder.bespeakingLayout.setVisibility(View.GONE);
                holder.finishLayout.setVisibility(View.GONE);
                holder.canceledText.setVisibility(View.GONE);
            } else if (order.status == 2) {
                holder.awaitPayLayout.setVisibility(View.GONE);
                holder.awaitBespeakLayout.setVisibility(View.GONE);
                holder.bespeakingLayout.setVisibility(View.VISIBLE);
                holder.finishLayout.setVisibility(View.GONE);
                holder.canceledText.setVisibility(View.GONE);
            } else if (order.status == 3) {
                holder.awaitPayLayout.setVisibility(View.GONE);
                holder.bespeakingLayout.setVisibility(View.GONE);
                holder.awaitBespeakLayout.setVisibility(View.GONE);
                holder.finishLayout.setVisibility(View.VISIBLE);
                holder.canceledText.setVisibility(View.GONE);
            } else if (order.status == 4) {
                holder.awaitPayLayout.setVisibility(View.GONE);
                holder.bespeakingLayout.setVisibility(View.GONE);
                holder.awaitBespeakLayout.setVisibility(View.GONE);
                holder.finishLayout.setVisibility(View.GONE);
                holder.canceledText.setVisibility(View.VISIBLE);
                // Restores the label captured from the layout, because the refund branch may have
                // overwritten this recycled TextView's text.
                holder.canceledText.setText(holder.canceledLabel);
            }
        }
        // The evaluated marker shows only for status 3 with an evaluation on record; in every
        // other case the evaluate button is visible.
        if (order.status == 3 && order.has_evalutaion) {
            holder.evaluateButton.setVisibility(View.GONE);
            holder.evaluatedButton.setVisibility(View.VISIBLE);
        } else {
            holder.evaluateButton.setVisibility(View.VISIBLE);
            holder.evaluatedButton.setVisibility(View.GONE);
        }
        holder.evaluateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Remembered so that markEvaluated can later flag this same order once the comment
                // flow finishes.
                setCurrentOrder(order);
                ServiceCommentDialog.showServiceComments(context, order.os_id, 2);
            }
        });

        holder.payButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup and its callbacks run after this handler returns, so the target order
                // is saved in adapter fields rather than passed along.
                orderId = order.os_id;
                orderSn = order.os_sn;
                OrderServiceAdapter.this.position = position;
                // A fresh popup is built on each click and kept in payDialog, because
                // payClickListener dismisses it through that field; the context must be an
                // Activity.
                payDialog = new BalancePopupWindow("请选择支付方式", (Activity) context, payClickListener);
                payDialog.hidePayOption(2);
                // The window is dimmed while the popup is open, and the dismiss listener restores
                // full alpha.
                payDialog.setWindowAlpha(0.5f);
                payDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        payDialog.setWindowAlpha(1.0f);
                    }
                });
                // The popup is anchored to layout_main of the static
                // MyOrderServicesActivity.instance, so that activity must exist when pay is
                // pressed.
                payDialog.showAtLocation((View) MyOrderServicesActivity.instance.findViewById(R.id.layout_main),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        holder.cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCancelConfirm("确定取消订单?", order, position);
            }
        });

        return view;
    }

    /**
     * On confirm, sends the cancel request with a callback that carries the confirm dialog and row
     * index, so the callback can close the dialog and drop the row after the response.
     */
    private void showCancelConfirm(final String message, final MyOrderServiceBean order, final int position) {
        CommonDialog.Builder builder = new CommonDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage(message);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApiRequests.serviceCancel(context, order.os_id, new CancelOrderCallback(context, dialog, position));
            }
        });
        builder.create().show();
    }

    /**
     * The first bind of a view creates its holder and runs the findViewById lookups once; later
     * binds of the same view reuse the holder from the tag.
     */
    private OrderViewHolder getViewHolder(View view) {
        OrderViewHolder holder = (OrderViewHolder) view.getTag();
        if (holder == null) {
            holder = new OrderViewHolder(view);
            view.setTag(holder);
        }
        return holder;
    }

    private class OrderViewHolder {
        private LinearLayout layout;
        private TextView orderSnText;
        private ImageView thumb;
        private TextView nameText;
        private TextView amountText;
        private TextView originalPriceText;
        private TextView serviceTimeText;
        private TextView orderAmountText;
        private LinearLayout awaitPayLayout;
        private TextView cancelButton;
        private TextView payButton;
        private LinearLayout awaitBespeakLayout;
        private TextView bespeakButton;
        private LinearLayout bespeakingLayout;
        private TextView lookBespeakButton;
        private LinearLayout finishLayout;
        private LinearLayout upgradeLayout;
        private TextView evaluateButton;
        private TextView evaluatedButton;
        private TextView canceledText;
        /**
         * The order_canceled text as inflated, saved before any setText so that status 4 can
         * restore it.
         */
        private CharSequence canceledLabel;
        private TextView specText;

        public OrderViewHolder(View view) {
            layout = (LinearLayout) view.findViewById(R.id.layout);
            orderSnText = (TextView) view.findViewById(R.id.os_sn);
            thumb = (ImageView) view.findViewById(R.id.service_thumb);
            nameText = (TextView) view.findViewById(R.id.service_name);
            amountText = (TextView) view.findViewById(R.id.service_amount);
            originalPriceText = (TextView) view.findViewById(R.id.service_yuanjia);
            // setFlags replaces every paint flag, so anti-aliasing is turned back on in the next
            // line after striking through the original price.
            originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            originalPriceText.getPaint().setAntiAlias(true);
            serviceTimeText = (TextView) view.findViewById(R.id.service_time);
            orderAmountText = (TextView) view.findViewById(R.id.order_amount);
            awaitPayLayout = (LinearLayout) view.findViewById(R.id.awaitpay_layout);
            cancelButton = (TextView) view.findViewById(R.id.order_cancel);
            payButton = (TextView) view.findViewById(R.id.order_pay);
            awaitBespeakLayout = (LinearLayout) view.findViewById(R.id.awaitbespeak_layout);
            bespeakButton = (TextView) view.findViewById(R.id.order_bespeak);
            bespeakingLayout = (LinearLayout) view.findViewById(R.id.bespeaking_layout);
            lookBespeakButton = (TextView) view.findViewById(R.id.order_lookbespeak);
            finishLayout = (LinearLayout) view.findViewById(R.id.finish_layout);
            upgradeLayout = (LinearLayout) view.findViewById(R.id.upgrape_layout);
            evaluateButton = (TextView) view.findViewById(R.id.order_evalutaion);
            evaluatedButton = (TextView) view.findViewById(R.id.order_evalutaioned);
            canceledText = (TextView) view.findViewById(R.id.order_canceled);
            canceledLabel = canceledText.getText();
            specText = (TextView) view.findViewById(R.id.tv_spec);
        }
    }

    /**
     * Response handler for a cancel request; withLoading shows the given message while the request
     * runs.
     */
    class CancelOrderCallback extends
            com.ixtarex.zmyd.net.ApiResponseHandler {
        private DialogInterface dialog;
        private int position;

        public CancelOrderCallback(Context context, DialogInterface dialog, int position) {
            super(context);
            withLoading("正在取消订单,请稍候...");
            this.dialog = dialog;
            this.position = position;
        }

        @Override
        public void onInfoString(String infoContent) {
            // The confirm dialog stays open until the response arrives and is closed here, then
            // the row at the index captured at confirm time is removed.
            super.onInfoString(infoContent);
            dialog.dismiss();
            ToastUtils.showToast(infoContent, context);
            orders.remove(position);
            notifyDataSetChanged();
            // Sets the static reload flag on ServiceFinishedFragment and calls onResume on its
            // static instance, which must be non-null at this point.
            ServiceFinishedFragment.reloadPending = true;
            ServiceFinishedFragment.instance.onResume();
        }
    }

    private PwdEditText passwordInput;

    /**
     * Kept in a field so the input-finished listener, created before the dialog, can dismiss it.
     */
    private AlertDialog passwordDialog;

    /**
     * Runs after the balance option is picked. Once the password is fully typed, a user with a pay
     * password set gets the dialog closed and a payBalance request sent with orderSn and the
     * trimmed input. A user without one is sent to SetPayPassWordActivity, and the dialog stays
     * open.
     */
    private void showPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_input_password, null);
        passwordInput = (PwdEditText) view.findViewById(R.id.pet_pwd);
        passwordInput.setOnInputFinishListener(new PwdEditText.OnInputFinishListener() {
            @Override
            public void onInputFinished(String password) {
                if (SessionCache.getUserInfo().set_paypwd) {
                    passwordDialog.dismiss();
                    LogUtil.logError(orderSn);
                    ApiRequests.payBalance(context, orderSn, passwordInput.getText().toString().trim(),
                            new BalancePayCallback(context, orderId, position));
                } else {
                    context.startActivity(new Intent(context, SetPayPassWordActivity.class)
                            .putExtra("title", "设置支付密码"));
                }
            }
        });
        passwordDialog = builder.create();
        passwordDialog.setView(view, 0, 0, 0, 0);
        // Asks for the soft keyboard only once the dialog is on screen, so the password field can
        // take input right away.
        passwordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        passwordDialog.show();
    }

    /**
     * Response handler for balance payment; it keeps its own copies of the order id and row so
     * later pay clicks cannot change which row it removes.
     */
    class BalancePayCallback extends
            com.ixtarex.zmyd.net.ApiResponseHandler {
        private int orderId;
        private int position;

        public BalancePayCallback(Context context, int orederId, int position) {
            super(context);
            withLoading("正在支付,请稍候...");
            this.orderId = orederId;
            this.position = position;
        }

        @Override
        public void onInfoString(String infoContent) {
            super.onInfoString(infoContent);
            // Removes the paid row, tells the user, then opens that order's detail page.
            orders.remove(position);
            notifyDataSetChanged();
            ToastUtils.showToast(infoContent, context);
            context.startActivity(new Intent(context, OrderDetailsServiceActivity.class)
                    .putExtra("order_id", orderId)
                    .putExtra("type",
                            "orderlist"));
        }
    }

    private BalancePopupWindow payDialog;

    /**
     * The popup is dismissed before dispatching on the clicked option's id; an unknown id only
     * closes the popup. The first three options send a request for orderSn, while the balance
     * option first asks for a password.
     */
    private View.OnClickListener payClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            payDialog.dismiss();
            switch (v.getId()) {
                case R.id.weixin_pay:// 微信支付
                    LogUtil.logError(orderSn);
                    ApiRequests.requestWxPay(context, orderSn, new WxPayCallback(context));
                    break;
                case R.id.zhifubao_pay:// 支付宝支付
                    LogUtil.logError(orderSn);
                    ApiRequests.aliPay(context, orderSn, new AliPayCallback(context));
                    break;
                case R.id.accont_pay:// 银联支付
                    ApiRequests.requestUnionPay(context, orderSn, new YinLianPayCallback(context));
                    break;
                case R.id.yue_pay:// 余额支付
                    showPasswordDialog();
                    break;
                default:
                    break;
            }
        }
    };

    private WXPayBean wxPayBean;

    class WxPayCallback extends
            com.ixtarex.zmyd.net.ApiResponseHandler {

        public WxPayCallback(Context context) {
            super(context);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString(String infoContent) {
            super.onInfoString(infoContent);
            // The response is parsed as WXPayBean and handed to WeChatPayUtils, and the pending
            // type 8 and current orderId are left in WXPayEntryActivity's static fields. Unlike
            // the balance path, no row is removed here.
            wxPayBean = new Gson().fromJson(infoContent, WXPayBean.class);
            LogUtil.logError(wxPayBean.toString());
            WeChatPayUtils.startWeChatPay(context, wxPayBean);
            // 设置待处理
            WXPayEntryActivity.pendingPayType = 8;
            WXPayEntryActivity.pendingOrderId = orderId;
        }
    }

    private AliPayBean aliPayBean;

    class AliPayCallback extends
            com.ixtarex.zmyd.net.ApiResponseHandler {

        public AliPayCallback(Context context) {
            super(context);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString(String infoContent) {
            super.onInfoString(infoContent);
            // The parsed str field is handed to AlipayHelper. On success the row at the adapter's
            // current position is removed and the detail page for orderId opens; a failure does
            // nothing.
            aliPayBean = new Gson().fromJson(infoContent, AliPayBean.class);
            LogUtil.logError(aliPayBean.toString());
            new AlipayHelper(aliPayBean.str, (Activity) context, new AlipayHelper.PayCallback() {

                @Override
                public void onPaySuccess(String result) {
                    orders.remove(OrderServiceAdapter.this.position);
                    notifyDataSetChanged();
                    context.startActivity(new Intent(context, OrderDetailsServiceActivity.class)
                            .putExtra("order_id", orderId)
                            .putExtra("type", "orderlist"));
                }

                @Override
                public void onPayFailure(String result) {

                }
            });
        }
    }

    private YinLianPayBean yinLianPayBean;

    class YinLianPayCallback extends
            com.ixtarex.zmyd.net.ApiResponseHandler {

        public YinLianPayCallback(Context context) {
            super(context);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString(String infoContent) {
            super.onInfoString(infoContent);
            // The response is parsed as YinLianPayBean and its tn is passed to UnionPayHelper with
            // the context as an Activity; no row is removed here.
            yinLianPayBean = new Gson().fromJson(infoContent, YinLianPayBean.class);
            LogUtil.logError(yinLianPayBean.toString());
            UnionPayHelper.startUnionPay(yinLianPayBean.tn, (Activity) context);
        }
    }

    /**
     * Set by the evaluate button before the comment dialog opens; markEvaluated reads it.
     */
    public MyOrderServiceBean currentOrder;

    public MyOrderServiceBean getCurrentOrder() {
        return currentOrder;
    }

    public void setCurrentOrder(MyOrderServiceBean currentOrder) {
        this.currentOrder = currentOrder;
    }

    /**
     * Needs setCurrentOrder to have run first. Setting the flag and notifying shows the evaluated
     * marker on that row when its status is 3.
     */
    public void markEvaluated() {
        getCurrentOrder().has_evalutaion = true;
        notifyDataSetChanged();
    }

}
