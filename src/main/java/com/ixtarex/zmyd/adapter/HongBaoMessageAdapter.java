/*
 * Lists messages, filling title, time, content and coupon_fee into each row and greying the text
 * once read_status is 1. A tap on a row sends a read request for its msg_id. When the server
 * answers, HongBaoReceiveCallback marks that message read and refreshes the list. It then opens
 * either the coupon details or the balance screen, depending on the message type.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.HongBaoMessageBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.activity.BalanceActivity;
import com.ixtarex.zmyd.ui.activity.CouponDetailsActivity;
import com.ixtarex.zmyd.unit.LogUtil;

public class HongBaoMessageAdapter extends BaseListAdapter<HongBaoMessageBean> {

    public HongBaoMessageAdapter(Context context) {
        super(context, R.layout.item_hongbao_message);
    }

    @Override
    public void bindView(final ViewHolder viewHolder, final HongBaoMessageBean message) {
        TextView title = (TextView) viewHolder.findView(R.id.title);
        TextView time = (TextView) viewHolder.findView(R.id.time);
        TextView content = (TextView) viewHolder.findView(R.id.content);
        TextView coupon_fee = (TextView) viewHolder.findView(R.id.coupon_fee);

        title.setText(message.title);
        time.setText(message.time);
        content.setText(message.content);
        coupon_fee.setText("￥" + message.coupon_fee);

        // Colours are set in both branches because row views are reused; setting only the read
        // colour would leave grey text on unread rows that take over a read row's view.
        if (message.read_status == 1) {
            title.setTextColor(Color.parseColor("#999999"));
            time.setTextColor(Color.parseColor("#999999"));
            content.setTextColor(Color.parseColor("#999999"));
        } else {
            title.setTextColor(Color.parseColor("#333333"));
            time.setTextColor(Color.parseColor("#333333"));
            content.setTextColor(Color.parseColor("#333333"));
        }
        viewHolder.setLayoutClick(R.id.layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is marked read and opened only inside the callback, after the server
                // replies.
                ApiRequests.readMessage(context, message.msg_id, new HongBaoReceiveCallback(context,message));
            }
        });
    }

    /**
     * Every item whose detail id matches is changed, not just the first. The list is not refreshed
     * here; the new status reaches the coupon screen when message.detail is serialised on the next
     * tap.
     */
    public void updateCouponStatus(int id) {
        for (HongBaoMessageBean item : getList()) {
            if (item.detail.id == id) {
                item.detail.coupon_status = "need_activated";
            }
        }
    }

    class HongBaoReceiveCallback extends ApiResponseHandler {
        private HongBaoMessageBean message;

        public HongBaoReceiveCallback(Context context, HongBaoMessageBean msgBean) {
            super(context);
            withLoading("请稍候...");
            this.message = msgBean;
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            LogUtil.logError(info);
            // Set locally so the row turns grey without reloading. The type then picks the screen:
            // "1" sends the detail as JSON with from set to message, "2" opens the balance, and
            // any other type only marks the message read.
            message.read_status = 1;
            HongBaoMessageAdapter.this.notifyDataSetChanged();
            if ("1".equals(message.type)) {
                //进入优惠券详情
                HongBaoMessageAdapter.this.context.startActivity(new Intent(HongBaoMessageAdapter.this.context, CouponDetailsActivity.class)
                .putExtra("conn",new Gson().toJson(message.detail))
                .putExtra("from","message"));
            } else if ("2".equals(message.type)) {
                //进入余额界面
                HongBaoMessageAdapter.this.context.startActivity(new Intent(HongBaoMessageAdapter.this.context, BalanceActivity.class));
            }
        }
    }

}
