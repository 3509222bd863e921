/*
 * Lists orders, each showing number, time, thumbnail, name, points taken and quantity, and handles
 * their shipping state. shipping_status picks the label and which of the two action views appear.
 * The tracking view opens the logistics link, or shows a notice dialog when there is no tracking
 * number. The confirm-receipt view asks for confirmation and sends the request.
 * ShippingReceiveCallback then marks the matching order as received, refreshes the list and closes
 * the dialog.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.IntegralOrderBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.activity.LinkOrderActivity;
import com.ixtarex.zmyd.ui.activity.OrderDeatilsIntegraGoodActivity;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CommonDialog;

public class IntegralOrderAdapter extends BaseListAdapter<IntegralOrderBean> {
    public IntegralOrderAdapter(Context context) {
        super(context, R.layout.item_integral_order);
    }

    @Override
    public void bindView(ViewHolder viewHolder, final IntegralOrderBean order) {
        // Set on each bind so the listener captures this row's order id.
        viewHolder.setLayoutClick(R.id.layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, OrderDeatilsIntegraGoodActivity.class)
                .putExtra("id",order.id));
            }
        });
        viewHolder.setText(R.id.sn,order.sn);
        viewHolder.setText(R.id.add_time, order.add_time);
        viewHolder.setImageUrl(R.id.goods_thumb, order.goods_thumb);
        viewHolder.setText(R.id.goods_name, order.goods_name);
        viewHolder.setText(R.id.gift_integral, "扣取积分：" + order.gift_integral);
        viewHolder.setText(R.id.num, "x" + order.num);
        TextView shipping_status = (TextView) viewHolder.findView(R.id.shipping_status);
        TextView shipping_sn = (TextView) viewHolder.findView(R.id.shipping_sn);
        TextView btn_shipped = (TextView) viewHolder.findView(R.id.btn_shipped);
        // Only 0, 1 and 2 are handled: 0 shows the tracking view without the confirm button, 1
        // shows both, and 2 hides tracking while keeping its space and removes the button.
        // Visibility is set in every branch because row views are reused.
        if (order.shipping_status==0){//待发货
            shipping_status.setText("待发货");
            shipping_sn.setVisibility(View.VISIBLE);
            btn_shipped.setVisibility(View.GONE);
        }else if (order.shipping_status==1){//待收货
            shipping_status.setText("已发货");
            shipping_sn.setVisibility(View.VISIBLE);
            btn_shipped.setVisibility(View.VISIBLE);
        }else if (order.shipping_status==2){//完成
            shipping_status.setText("已收货");
            shipping_sn.setVisibility(View.INVISIBLE);
            btn_shipped.setVisibility(View.GONE);
        }
        shipping_sn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//查看物流，待发货时提示
                // A null or empty tracking number is treated as not yet shipped, so the dialog
                // says so instead of opening a page; both of its buttons only close it.
                if (!TextUtils.isEmpty(order.shipping_sn)){
                    //查看物流
                    context.startActivity(new Intent(context, LinkOrderActivity.class)
                            .putExtra("url",order.shipping_link));
                }else {
                    CommonDialog.Builder builder = new CommonDialog.Builder(context);
                    builder.setTitle("提示");
                    builder.setMessage("订单待发货中，请稍后查看");
                    //取消
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    //确定
                    builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        });
        btn_shipped.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonDialog.Builder builder = new CommonDialog.Builder(context);
                builder.setTitle("提示");
                builder.setMessage("确定收货?");
                //取消
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                //确定
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is not dismissed here; it is passed to the callback, which
                        // closes it once the server has replied.
                        ApiRequests.confirmIntegralOrderReceipt(context, order.id, new ShippingReceiveCallback(context,dialog,order.id));
                    }
                });
                builder.create().show();
            }
        });
    }
    /**
     * Handles the confirm-receipt reply for one order id, with loading enabled while the request
     * is pending.
     */
    private class ShippingReceiveCallback extends ApiResponseHandler{
        private DialogInterface dialog;
        private int orderId;
        public ShippingReceiveCallback(Context context,DialogInterface dialog,int orderId) {
            super(context);
            enableLoading();
            this.dialog = dialog;
            this.orderId = orderId;
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            // The server's info string is shown as a toast exactly as received.
            ToastUtils.showToast(info,IntegralOrderAdapter.this.context);
            // Finds the first order with the same id and sets its status to 2, so its row rebinds
            // as received: label changed, tracking hidden, button gone.
            for (int i = 0; i < IntegralOrderAdapter.this.getList().size(); i++) {
                if (IntegralOrderAdapter.this.getList().get(i).id==orderId) {
                    IntegralOrderAdapter.this.getList().get(i).shipping_status = 2;
                    IntegralOrderAdapter.this.notifyDataSetChanged();
                    break;
                }
            }
            // The dialog closes only after the list update, so it stays up until the reply
            // arrives.
            dialog.dismiss();
        }
    }
}
