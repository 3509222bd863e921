/*
 * Binds a list of order records to the rows of an order list and picks which action panel each row
 * shows from the order's status text. Row buttons start the order flows: payment through a popup
 * of payment methods, cancelling and confirming receipt through confirm dialogs, and rating
 * through a comment dialog. A pay click stores the chosen order in adapter fields, and the popup
 * listener, the password dialog and the payment callbacks read those fields later, so the pay
 * click must come first. Server replies arrive in inner ApiResponseHandler subclasses. These
 * remove the finished row, refresh the list and set static refresh fields on other screens before
 * calling their onResume.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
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
import com.ixtarex.zmyd.ui.activity.GoodsDateilsActivity;
import com.ixtarex.zmyd.ui.activity.GoodsUpgradeActivity;
import com.ixtarex.zmyd.ui.activity.LinkOrderActivity;
import com.ixtarex.zmyd.ui.activity.MainActivity;
import com.ixtarex.zmyd.ui.activity.MyOrderActivity;
import com.ixtarex.zmyd.ui.activity.OrderDetailsActivity;
import com.ixtarex.zmyd.ui.activity.SetPayPassWordActivity;
import com.ixtarex.zmyd.ui.fragment.FinishedFragment;
import com.ixtarex.zmyd.ui.fragment.ShippedFragment;
import com.ixtarex.zmyd.ui.fragment.ShoppingFragment;
import com.ixtarex.zmyd.unit.AlipayHelper;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Row listeners capture the bound order and position as finals. Callbacks created later change the
 * shared orders list by index.
 */
public class OrderListAdapter extends BaseAdapter {
    /**
     * Inflates views and starts activities. It is also cast to Activity for the popup, the window
     * alpha and the payment helpers, so those paths need an Activity context.
     */
    private Context context;
    private View contentView;
    /**
     * Reassigned each time the password dialog is built; the input-finish and on-show listeners
     * read this field, not a local.
     */
    private PwdEditText pwdEditText;
    /**
     * Created anew on every pay click; payClickListener dismisses whichever popup was created
     * last.
     */
    private BalancePopupWindow payPopup;
    /**
     * The comment dialog shown last; its close button and CommentCallback dismiss it through this
     * field.
     */
    private AlertDialog commentDialog;
    private AlertDialog passwordDialog;
    private ImageView closeButton;
    private LinearLayout commentGoodsContainer;
    private Button submitButton;
    private AliPayBean aliPayData;
    private WXPayBean wxPayData;
    private YinLianPayBean unionPayData;
    /**
     * Backing list. Callbacks remove entries from it by index before calling notifyDataSetChanged.
     */
    public List<MyOrderBean> orders = new ArrayList<>();
    /**
     * Order id saved as text on a pay click and parsed back with Integer.valueOf, so it must hold
     * the decimal form of order_id or the parse throws.
     */
    public String selectedOrderId;
    /**
     * Order serial number saved on a pay click and sent by every payment request in
     * payClickListener and the balance payment.
     */
    private String selectedSn;
    /**
     * Row index saved on a pay click; the Alipay success path and balance payment remove the row
     * at this index.
     */
    public int selectedPosition;

    public OrderListAdapter(Context context, View contentView) {
        this.context = context;
        this.contentView = contentView;
    }

    /**
     * The null check only matters if the public orders field is set to null from outside, since it
     * starts as an empty list.
     */
    @Override
    public int getCount() {
        return orders == null ? 0 : orders.size();
    }

    /**
     * Clears first, then reuses appendOrders, so null or empty input leaves the list empty; the
     * list is notified twice.
     */
    public void setOrders(List<MyOrderBean> orders) {
        this.orders.clear();
        appendOrders(orders);
        notifyDataSetChanged();
    }

    /**
     * Null or empty input leaves the list unchanged but still notifies, so callers can use it to
     * force a redraw.
     */
    public void appendOrders(List<MyOrderBean> orders) {
        if (orders != null && orders.size() > 0) {
            this.orders.addAll(orders);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    /**
     * The id is the current position, so an order's id shifts when an earlier row is removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses the recycled row when given one and inflates with a null parent otherwise. Every
     * listener and visibility is set again on each bind, because a recycled row still carries the
     * previous order's state.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context,R.layout.item_my_order,null);
        }

        // The holder is cached in the row's tag, so each inflated row does its view lookups only
        // once.
        OrderViewHolder holder = getHolder(convertView);
        final MyOrderBean order = orders.get(position);
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, OrderDetailsActivity.class)
                        .putExtra("order_id", order.order_id));
            }
        });
        holder.orderSn.setText("订单编号："+ order.sn);
        holder.totalPrice.setText("¥ "+order.order_amount);

        // Each status branch shows one panel or label and hides the other five. Both the received
        // and the completed statuses show finishLayout. A status matching no branch keeps whatever
        // visibility the recycled row had before.
        if ("待付款".equals(order.order_status)) {
            holder.awaitPayLayout.setVisibility(View.VISIBLE);
            holder.shippedLayout.setVisibility(View.GONE);
            holder.waitShippedLayout.setVisibility(View.GONE);
            holder.finishLayout.setVisibility(View.GONE);
            holder.canceledLabel.setVisibility(View.GONE);
            holder.refundLabel.setVisibility(View.GONE);
        }else if("待收货".equals(order.order_status)){
            holder.awaitPayLayout.setVisibility(View.GONE);
            holder.shippedLayout.setVisibility(View.VISIBLE);
            holder.waitShippedLayout.setVisibility(View.GONE);
            holder.finishLayout.setVisibility(View.GONE);
            holder.canceledLabel.setVisibility(View.GONE);
            holder.refundLabel.setVisibility(View.GONE);
        }else if("待发货".equals(order.order_status)){
            holder.awaitPayLayout.setVisibility(View.GONE);
            holder.shippedLayout.setVisibility(View.GONE);
            holder.waitShippedLayout.setVisibility(View.VISIBLE);
            holder.finishLayout.setVisibility(View.GONE);
            holder.canceledLabel.setVisibility(View.GONE);
            holder.refundLabel.setVisibility(View.GONE);
        }else if("已收货".equals(order.order_status)){
            holder.awaitPayLayout.setVisibility(View.GONE);
            holder.shippedLayout.setVisibility(View.GONE);
            holder.waitShippedLayout.setVisibility(View.GONE);
            holder.finishLayout.setVisibility(View.VISIBLE);
            holder.canceledLabel.setVisibility(View.GONE);
            holder.refundLabel.setVisibility(View.GONE);
        }else if("已完成".equals(order.order_status)){
            holder.awaitPayLayout.setVisibility(View.GONE);
            holder.shippedLayout.setVisibility(View.GONE);
            holder.waitShippedLayout.setVisibility(View.GONE);
            holder.finishLayout.setVisibility(View.VISIBLE);
            holder.canceledLabel.setVisibility(View.GONE);
            holder.refundLabel.setVisibility(View.GONE);
        }else if("已取消".equals(order.order_status)){
            holder.awaitPayLayout.setVisibility(View.GONE);
            holder.shippedLayout.setVisibility(View.GONE);
            holder.waitShippedLayout.setVisibility(View.GONE);
            holder.finishLayout.setVisibility(View.GONE);
            holder.canceledLabel.setVisibility(View.VISIBLE);
            holder.refundLabel.setVisibility(View.GONE);
        }else if("已退款".equals(order.order_status)){
            holder.awaitPayLayout.setVisibility(View.GONE);
            holder.shippedLayout.setVisibility(View.GONE);
            holder.waitShippedLayout.setVisibility(View.GONE);
            holder.finishLayout.setVisibility(View.GONE);
            holder.canceledLabel.setVisibility(View.GONE);
            holder.refundLabel.setVisibility(View.VISIBLE);
            // Both refund statuses share one label, so the label shows the status text itself.
            holder.refundLabel.setText(order.order_status);
        }else if("申请退款".equals(order.order_status)){
            holder.awaitPayLayout.setVisibility(View.GONE);
            holder.shippedLayout.setVisibility(View.GONE);
            holder.waitShippedLayout.setVisibility(View.GONE);
            holder.finishLayout.setVisibility(View.GONE);
            holder.canceledLabel.setVisibility(View.GONE);
            holder.refundLabel.setVisibility(View.VISIBLE);
            holder.refundLabel.setText(order.order_status);
        }

        //是否可预约
        if(order.can_book){
            // The booking button depends only on can_book, whatever the order status; it opens the
            // same details screen as a tap on the row.
            holder.bookButton.setVisibility(View.VISIBLE);
        }else{
            holder.bookButton.setVisibility(View.GONE);
        }
        //预约状态
        if(TextUtils.isEmpty(order.book_status_name)){
            // An empty or null booking status name hides the label, so a recycled row never shows
            // the previous order's status.
            holder.bookStatusLabel.setVisibility(View.GONE);
        }else{
            holder.bookStatusLabel.setVisibility(View.VISIBLE);
            holder.bookStatusLabel.setText(order.book_status_name);
        }

        holder.bookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, OrderDetailsActivity.class)
                        .putExtra("order_id", order.order_id));
            }
        });

        //是否可以评价
        if(order.evalutaion){
            // INVISIBLE rather than GONE keeps the button's space in the finish panel.
            holder.evaluateButton.setVisibility(View.VISIBLE);
        }else{
            holder.evaluateButton.setVisibility(View.INVISIBLE);
        }
        //是否已评价
        if(order.is_evalutaion){
            // Sets the finish panel's text from is_evalutaion alone: evaluated gives the "trade
            // complete" text and otherwise the "received" text.
            holder.evaluatedLabel.setVisibility(View.VISIBLE);
            holder.statusLabel.setText("交易完成");
        }else {
            holder.evaluatedLabel.setVisibility(View.GONE);
            holder.statusLabel.setText("已收货");
        }

        //待付款   支付
        holder.payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is stored before the popup opens, because payClickListener is
                // shared and has no other link to this row.
                selectedOrderId = String.valueOf(order.order_id);
                selectedSn = order.sn;
                selectedPosition = position;
                payPopup = new BalancePopupWindow("请选择支付方式", (Activity) context,
                        payClickListener);
                payPopup.hidePayOption(2);
                // Dims the screen while the popup is open; the dismiss listener restores full
                // opacity on any kind of dismiss.
                payPopup.setBackgroundAlpha(0.5F);
                payPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        payPopup.setBackgroundAlpha(1.0F);
                    }
                });
                // The popup is anchored to a view of the static MyOrderActivity.instance, so that
                // activity must exist when pay is clicked.
                payPopup.showAtLocation((View) MyOrderActivity.instance.findViewById(R.id.layout_main),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        //待付款   取消订单
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 0 makes showConfirmDialog send a cancel request for this order.
                showConfirmDialog("确定取消订单?", 0,order,position);
            }
        });

        //待发货
        holder.waitLinkOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both dialog buttons only dismiss; no request is made for an order waiting to
                // ship.
                CommonDialog.Builder builder = new CommonDialog.Builder(context);
                builder.setTitle("提示");
                builder.setMessage("订单待发货中，请稍后查看");
                builder.setNegativeButton("取消",
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                builder.setPositiveButton("确定",
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });

        holder.waitConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        //待收货
        holder.linkOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the shipping link of the order in LinkOrderActivity under the "url" extra.
                context.startActivity(new Intent(context, LinkOrderActivity.class)
                                .putExtra("url", order.shipping_link));
            }
        });

        holder.confirmReceiptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 1 makes showConfirmDialog send a confirm-receipt request.
                showConfirmDialog("确定收货?", 1,order,position);
            }
        });

        //已完成   评价
        holder.evaluateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentDialog(order);
            }
        });
        // 显示订单商品
        holder.goodsContainer.removeAllViews();
        // Clearing first is needed because a recycled row keeps the previous order's goods views;
        // without it the goods would pile up across binds.
        for (int i = 0; i < order.goods.size(); i++) {
            holder.goodsContainer.addView(createGoodsView(context,order.goods.get(i),order.store_id));
        }
        return convertView;
    }

    /**
     * The type picks the request on confirm: 0 cancels, 1 confirms receipt, and any other value
     * does nothing. The positive button does not dismiss the dialog itself; the dialog goes to the
     * callback, which dismisses it when the reply comes in onInfoString.
     */
    private void showConfirmDialog(String message, final int type, final MyOrderBean order, final int position) {
        CommonDialog.Builder builder = new CommonDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage(message);
        builder.setNegativeButton("取消",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton("确定",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        if (type == 0){
                            ApiRequests.cancelOrder(context,order.order_id,
                                    new CancelOrderCallback(context,dialog,position));
                        }else if(type == 1){
                            ApiRequests.confirmReceipt(context,order.order_id,
                                    new ConfirmReceiptCallback(context,dialog,position));
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * 创建商品view
     * @param context
     * @param goods 商品数据
     * @param storeId 店铺id
     * @return 商品view
     */
    public View createGoodsView(Context context, final MyOrderBean.Goods goods, final int storeId){
        // Builds one goods row with its image, name, spec, price, struck-through original price
        // and quantity. Its upgrade entry goes to a single goods screen or to an upgrade list,
        // chosen by upgrade_goods_count.
        View itemView = View.inflate(context,R.layout.item_my_order_good,null);
        ImageView image = (ImageView) itemView.findViewById(R.id.image);
        TextView good_name = (TextView) itemView.findViewById(R.id.good_name);
        TextView spec = (TextView) itemView.findViewById(R.id.spec);
        TextView price = (TextView) itemView.findViewById(R.id.price);
        TextView orig_price = (TextView) itemView.findViewById(R.id.orig_price);
        // setFlags replaces all paint flags with strike-through alone, which drops anti-aliasing,
        // so the next line turns it back on.
        orig_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        orig_price.getPaint().setAntiAlias(true);
        TextView num = (TextView) itemView.findViewById(R.id.num);

        LinearLayout upgradeLayout = (LinearLayout) itemView.findViewById(R.id.upgrape_layout);
        ImageLoaderUtil.displayImage(goods.goods_thumb,image);
        good_name.setText(goods.goods_name);
        spec.setText(goods.spec_item_title);
        price.setText("¥ "+goods.price);
        orig_price.setText("原价:¥ "+goods.orig_price);
        num.setText("数量："+"x"+goods.number);

        if(goods.can_upgrade){
            upgradeLayout.setVisibility(View.VISIBLE);
        }else{
            upgradeLayout.setVisibility(View.GONE);
        }
        upgradeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A count of 1 or less opens the details of the first upgrade goods. This needs
                // upgrade_goods to have at least one entry. For example, a count of 1 sends that
                // entry's goods_id and od_id. A count of 3 opens GoodsUpgradeActivity with od_id
                // and the store id instead.
                if(goods.upgrade_goods_count <= 1){
                    OrderListAdapter.this.context.startActivity(new Intent(OrderListAdapter.this.context, GoodsDateilsActivity.class)
                            .putExtra("id", goods.upgrade_goods.get(0).goods_id)
                            .putExtra("from_order_data_id", goods.od_id));
                }else{
                    OrderListAdapter.this.context.startActivity(new Intent(OrderListAdapter.this.context, GoodsUpgradeActivity.class)
                            .putExtra("from_order_data_id", goods.od_id)
                            .putExtra("store_id",storeId));
                }
            }
        });

        return itemView;
    }

    private OrderViewHolder getHolder(View convertView) {
        // A null tag means a newly inflated row. The holder is built once and stored back so later
        // binds reuse it.
        OrderViewHolder holder = (OrderViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new OrderViewHolder(convertView);
            convertView.setTag(holder);
        }
        return holder;
    }


    /**
     * Dismisses the popup first, then acts on the clicked option's id. WeChat, Alipay and the
     * union-pay option each request pay data for selectedSn, while the balance option opens the
     * password dialog. Any other id only dismisses.
     */
    private View.OnClickListener payClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            payPopup.dismiss();
            switch (view.getId()) {
                case R.id.weixin_pay:
                    ApiRequests.requestWxPay(context, selectedSn,new WxPayCallback(context));
                    break;
                case R.id.zhifubao_pay:
                    ApiRequests.aliPay(context, selectedSn,new AliPayCallback(context));
                    break;
                case R.id.accont_pay:
                    ApiRequests.requestUnionPay(context, selectedSn,new UnionPayCallback(context));
                    break;
                case R.id.yue_pay:
                    showPasswordDialog();
                    break;
            }

        }
    };

        /**
         * Caches the row's child views, grouped by the status panel they belong to.
         */
        private class OrderViewHolder {

        private LinearLayout layout;
        private TextView orderSn;
        private LinearLayout goodsContainer;
        private TextView totalPrice;
        private LinearLayout awaitPayLayout;
        private TextView cancelButton;
        private TextView payButton;
        private LinearLayout shippedLayout;
        private TextView linkOrderButton;
        private TextView confirmReceiptButton;
        private LinearLayout waitShippedLayout;
        private TextView waitLinkOrderButton;
        private TextView waitConfirmButton;
        private LinearLayout finishLayout;
        private TextView evaluateButton;
        private TextView evaluatedLabel;
        private TextView statusLabel;
        private TextView canceledLabel;
        private TextView refundLabel;
        private TextView bookButton;
        private TextView bookStatusLabel;

        public OrderViewHolder(View convertView) {
            layout = (LinearLayout) convertView.findViewById(R.id.layout);
            orderSn = (TextView) convertView.findViewById(R.id.order_sn);
            goodsContainer = (LinearLayout) convertView.findViewById(R.id.order_goods);
            totalPrice = (TextView) convertView.findViewById(R.id.order_all_prices);

            //待支付
            awaitPayLayout = (LinearLayout) convertView.findViewById(R.id.awaitpay_layout);
            cancelButton = (TextView) convertView.findViewById(R.id.order_cancel);
            payButton = (TextView) convertView.findViewById(R.id.order_pay);

            //待收货
            shippedLayout = (LinearLayout) convertView.findViewById(R.id.shipped_layout);
            linkOrderButton = (TextView) convertView.findViewById(R.id.link_order);
            confirmReceiptButton = (TextView) convertView.findViewById(R.id.order_shipped);

            //待发货
            waitShippedLayout = (LinearLayout) convertView.findViewById(R.id.wait_shipped_layout);
            waitLinkOrderButton = (TextView) convertView.findViewById(R.id.wait_link_order);
            waitConfirmButton = (TextView) convertView.findViewById(R.id.wait_order_shipped);

            //已收货
            finishLayout = (LinearLayout) convertView.findViewById(R.id.finish_layout);
            evaluateButton = (TextView) convertView.findViewById(R.id.order_evalutaion);
            evaluatedLabel = (TextView) convertView.findViewById(R.id.order_evalutaioned);
            statusLabel = (TextView) convertView.findViewById(R.id.order_sh_and_pj);
            canceledLabel = (TextView) convertView.findViewById(R.id.order_canceled);
            refundLabel = (TextView) convertView.findViewById(R.id.order_sh);

            //预约
            bookButton = (TextView) convertView.findViewById(R.id.tv_book);
            bookStatusLabel = (TextView) convertView.findViewById(R.id.tv_book_status);
        }
    }

    /**
     * Builds a new password dialog on each call. When input finishes, a user whose cached info has
     * set_paypwd gets the dialog dismissed and the trimmed field text sent as a balance payment. A
     * user without a pay password is sent to the set-password screen, and the dialog stays open.
     */
    private void showPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View passwordView = View.inflate(context, R.layout.dialog_input_password, null);
        pwdEditText = (PwdEditText) passwordView.findViewById(R.id.pet_pwd);
        pwdEditText.setOnInputFinishListener(new PwdEditText.OnInputFinishListener() {

            @Override
            public void onInputFinished(String inputedText) {
                if (SessionCache.getUserInfo().set_paypwd){
                    passwordDialog.dismiss();
                    ApiRequests.payBalance(context,selectedSn,pwdEditText.getText().toString().trim(),
                            new PayBalanceCallback(context, Integer.valueOf(selectedOrderId), selectedPosition));
                }else {
                    context.startActivity(new Intent(context, SetPayPassWordActivity.class).
                            putExtra("title", "设置支付密码"));
                }
            }
        });

        passwordDialog = builder.create();
        // Zero spacing lets the inflated password layout fill the dialog without the default
        // padding.
        passwordDialog.setView(passwordView, 0, 0, 0, 0);
        passwordDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The keyboard is requested in the on-show listener so that it targets the
                // password field once the dialog window is showing.
                InputMethodManager manager = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.showSoftInput(pwdEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        passwordDialog.show();
    }

    public void setWindowAlpha(float alpha) {
        // Changes the host activity's whole window alpha, so it needs an Activity context, and the
        // value stays until set again.
        WindowManager.LayoutParams lp = ((Activity)context).getWindow().getAttributes();
        lp.alpha = alpha;
        ((Activity)context).getWindow().setAttributes(lp);
    }

    private void showCommentDialog(final MyOrderBean order) {
        // A new layout is inflated on every call, and initCommentViews points the shared fields at
        // it. Child i of commentGoodsContainer is built from goods i, and submitComments relies on
        // that index match.
        View view = LayoutInflater.from(context).inflate(R.layout.activity_gooods_comment, null);
        initCommentViews(view);
        for (int i = 0; i < order.goods.size(); i++) {
            commentGoodsContainer.addView(createCommentGoodsView(context,order.goods.get(i)));
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentDialog.dismiss();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitComments(order);
            }
        });

        commentDialog = new AlertDialog.Builder(context).create();
        // The dialog is shown before setContentView so the custom view is installed after
        // AlertDialog has built its own window content.
        commentDialog.show();
        commentDialog.getWindow().setContentView(view);
        WindowManager.LayoutParams lp = commentDialog.getWindow().getAttributes();
        // Width is the screen width less 20dp, read from static fields on MainActivity.
        lp.width = MainActivity.screenWidth - DensityUtil.dpToPx(context, 20.0F);
        // Height grows by 150dp per goods item and is capped. With dpToPx doubling values and a
        // 1920px screen, 3 goods give 900px. That is under the 1720px limit, so the height is
        // 900+280=1180px. With 12 goods, 3600px is over the limit, so the height is
        // 1920-40=1880px.
        int layoutHeight = order.goods.size() * DensityUtil.dpToPx(context, 150.0F);
        if (layoutHeight > MainActivity.screenHeight - DensityUtil.dpToPx(context, 100.0F)) {
            lp.height = MainActivity.screenHeight - DensityUtil.dpToPx(context, 20.0F);
        } else {
            lp.height = layoutHeight + DensityUtil.dpToPx(context, 140.0F);
        }
        commentDialog.getWindow().setAttributes(lp);
    }

    /**
     * 创建商品评价view
     * @param context
     * @param goods 商品数据
     * @return 商品评价view
     */
    public View createCommentGoodsView(Context context,final MyOrderBean.Goods goods){
        // Builds a rating row for one goods item. Its give-up toggle writes to the goods bean
        // itself, so the choice carries over to submitComments and to later dialogs opened for the
        // same order object.
        View itemView = View.inflate(context,R.layout.item_goodscomment,null);
        ImageView photo = (ImageView) itemView.findViewById(R.id.photo);
        TextView name = (TextView) itemView.findViewById(R.id.name);
        TextView price = (TextView) itemView.findViewById(R.id.price);
        TextView orig_price = (TextView) itemView.findViewById(R.id.orig_price);
        orig_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        orig_price.getPaint().setAntiAlias(true);
        TextView detail = (TextView) itemView.findViewById(R.id.detail);
        TextView num = (TextView) itemView.findViewById(R.id.num);

        final LinearLayout pingfenLayout = (LinearLayout) itemView.findViewById(R.id.pingfen_layout);
        final TextView giveUpButton = (TextView) itemView.findViewById(R.id.give_up);
        ImageLoaderUtil.displayImage(goods.goods_thumb,photo);
        name.setText(goods.goods_name);
        // The detail text is always hidden in this row.
        detail.setVisibility(View.GONE);
        price.setText("¥ "+goods.price);
        orig_price.setText("原价:¥ "+goods.orig_price);
        num.setText("数量："+goods.number);
        // Only the given-up state is set here; otherwise the rating layout and button text keep
        // their layout defaults.
        if (goods.give_up) {
            pingfenLayout.setVisibility(View.INVISIBLE);
            giveUpButton.setText("评分");
        }

        giveUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the bean flag, then sets visibility and button text from the new value, so
                // the view always matches give_up.
                goods.give_up = !goods.give_up;
                if (goods.give_up) {
                    pingfenLayout.setVisibility(View.INVISIBLE);
                    giveUpButton.setText("评分");
                } else {
                    pingfenLayout.setVisibility(View.VISIBLE);
                    giveUpButton.setText("放弃评分");
                }
            }
        });
        return itemView;
    }


    /**
     * Builds a map from goods_id to a score string, or to "give_up" for skipped items, reading row
     * i for goods i. A rating of 3.5 becomes Math.round(3.5)=4 and is sent as "4". Two goods with
     * the same goods_id leave only the later entry.
     */
    private void submitComments(final MyOrderBean order) {
        Map map = new HashMap();
        for (int i = 0; i < order.goods.size(); i++) {
            if (!order.goods.get(i).give_up) {
                RatingBar ratingBar = (RatingBar) commentGoodsContainer.getChildAt(i).findViewById(R.id.evaluationRatingBar);
                EditText editText = (EditText) commentGoodsContainer.getChildAt(i).findViewById(R.id.comment);
                String score =  String.valueOf(Math.round(ratingBar.getRating()));
                if (TextUtils.isEmpty(editText.getText().toString())){
                }
                map.put(order.goods.get(i).goods_id, score);
            } else {
                map.put(order.goods.get(i).goods_id, "give_up");
            }
        }
        showCommentConfirm("确定评分?", map, order);
    }

    /**
     * Confirming dismisses only this confirm dialog; the comment dialog stays open until
     * CommentCallback succeeds.
     */
    private void showCommentConfirm(String message, final Map map, final MyOrderBean order) {
        CommonDialog.Builder builder = new CommonDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage(message);
        builder.setNegativeButton("取消",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton("确定",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        ApiRequests.submitComment(context,order.order_id,map,new CommentCallback(context,order));
                    }
                });
        builder.create().show();
    }

    /**
     * Rebinds the shared fields to the views of the newly inflated comment layout.
     */
    private void initCommentViews(View view) {
        closeButton = (ImageView) view.findViewById(R.id.btn_popupwindow_close);
        commentGoodsContainer = (LinearLayout) view.findViewById(R.id.goodsContent);
        submitButton = (Button) view.findViewById(R.id.submit);

    }

    /****************************************支付回调****************************************/
    class WxPayCallback extends ApiResponseHandler{
        /**
         * Parses the WeChat pay reply, starts WeChat pay, then stores the pay type and order id in
         * static fields of WXPayEntryActivity so its result handling knows which order was paid.
         */
        public WxPayCallback(Context context) {
            super(context);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            //解析json代码
            wxPayData= new Gson().fromJson(info, WXPayBean.class);
            LogUtil.logError(wxPayData.toString());
            WeChatPayUtils.startWeChatPay(context, wxPayData);

            WXPayEntryActivity.pendingPayType = 4;
            // The id comes from selectedOrderId, so it is the order of the pay click that opened
            // the popup.
            WXPayEntryActivity.pendingOrderId = Integer.valueOf(selectedOrderId);
        }
    }

    /**
     * Parses the reply and hands its str to AlipayHelper. On success it removes the row saved at
     * the pay click, refreshes ShoppingFragment through its static flag and instance, and opens
     * the order's details. Failure does nothing.
     */
    class AliPayCallback extends ApiResponseHandler{
        public AliPayCallback(Context context) {
            super(context);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            //解析json代码
            aliPayData = new Gson().fromJson(info, AliPayBean.class);
            LogUtil.logError(aliPayData.toString());
            new AlipayHelper(aliPayData.str,(Activity) context, new AlipayHelper.PayCallback() {
                @Override
                public void onPaySuccess(String message) {
                    orders.remove(selectedPosition);
                    notifyDataSetChanged();
                    ShoppingFragment.needRefresh = true;
                    ShoppingFragment.instance.onResume();
                    context.startActivity(new Intent(context, OrderDetailsActivity.class)
                            .putExtra("order_id", Integer.valueOf(selectedOrderId)));
                }

                @Override
                public void onPayFailure(String message) {

                }
            });

        }
    }

    /**
     * Parses the union-pay reply and passes its tn to UnionPayHelper; nothing in this callback
     * changes the list.
     */
    class UnionPayCallback extends ApiResponseHandler{
        public UnionPayCallback(Context context) {
            super(context);
            withLoading("请稍后...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            //解析json代码
            unionPayData = new Gson().fromJson(info, YinLianPayBean.class);
            LogUtil.logError(unionPayData.toString());
            UnionPayHelper.startUnionPay(unionPayData.tn,((Activity) context));
        }
    }

    /****************************************************************************************/
    /****************************************取消订单****************************************/
    class CancelOrderCallback extends ApiResponseHandler{
        /**
         * Runs after a successful cancel. It dismisses the confirm dialog, shows the server text,
         * removes the row at the position captured when the dialog opened, and refreshes
         * FinishedFragment.
         */
        private DialogInterface dialog;
        private int position;
        public CancelOrderCallback(Context context,DialogInterface dialog,int position) {
            super(context);
            withLoading("正在取消订单,请稍候...");
            this.dialog = dialog;
            this.position = position;
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            dialog.dismiss();
            ToastUtils.showToast(info,context);
            orders.remove(position);
            notifyDataSetChanged();
            FinishedFragment.needRefresh = true;
            FinishedFragment.instance.onResume();
        }
    }

    /****************************************确认收货****************************************/
    class ConfirmReceiptCallback extends ApiResponseHandler{
        /**
         * The comment dialog is opened from orders.get(position) before the row is removed;
         * swapping the two steps would open the dialog for the next order or go out of range.
         */
        private DialogInterface dialog;
        private int position;
        public ConfirmReceiptCallback(Context context,DialogInterface dialog,int position) {
            super(context);
            withLoading("正在确认收货,请稍候...");
            this.dialog = dialog;
            this.position = position;
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            dialog.dismiss();
            ToastUtils.showToast(info,context);
            showCommentDialog(orders.get(position));
            orders.remove(position);
            notifyDataSetChanged();
            FinishedFragment.needRefresh = true;
            FinishedFragment.instance.onResume();
        }
    }

    /****************************************余额支付****************************************/
    class PayBalanceCallback extends ApiResponseHandler{
        /**
         * The order id is passed in as an int because the details screen is opened after the row
         * is already gone. The list refresh then marks ShippedFragment through its static field.
         */
        private int orderId,position;
        public PayBalanceCallback(Context context,int orderId,int position) {
            super(context);
            withLoading("正在支付,请稍候...");
            this.orderId = orderId;
            this.position = position;
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            orders.remove(position);
            notifyDataSetChanged();
            ToastUtils.showToast(info,context);
            context.startActivity(new Intent(context, OrderDetailsActivity.class)
                    .putExtra("order_id", orderId));
            ShippedFragment.refreshPending = true;
            ShippedFragment.instance.onResume();
        }
    }

    /****************************************评论回调****************************************/
    class CommentCallback extends ApiResponseHandler{
        /**
         * After a successful rating, records the order id on FinishedFragment, resumes it, and
         * dismisses the comment dialog held in the shared field.
         */
        private MyOrderBean order;
        public CommentCallback(Context context,MyOrderBean order) {
            super(context);
            withLoading("正在评分,请稍候...");
            this.order = order;
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            ToastUtils.showToast(info,context);
            FinishedFragment.evaluatedOrderId = order.order_id;
            FinishedFragment.instance.onResume();
            commentDialog.dismiss();
        }
    }

}
