/*
 * Lists a teacher's services with thumbnail, name, price, sales count, and hot and coupon badges.
 * Each row has two click targets. The row opens ServiceDetailsActivity with the service id as
 * "id", and the buy button opens ConFirmOrderServiceActivity with it as "service_id". Both
 * launches carry the red envelope value, which is null under the one-argument constructor.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.TeacherDetailsBean;
import com.ixtarex.zmyd.ui.activity.ConFirmOrderServiceActivity;
import com.ixtarex.zmyd.ui.activity.ServiceDetailsActivity;

/**
 * 老师服务
 */
public class TeacherServiceAdapter extends BaseListAdapter<TeacherDetailsBean.TeacherServiceList> {
    private String redEnvelope;
    public TeacherServiceAdapter(Context context) {
        super(context, R.layout.item_teacher_service);
    }

    public TeacherServiceAdapter(Context context,String redEnvelope) {
        super(context, R.layout.item_teacher_service);
        this.redEnvelope = redEnvelope;
    }
    @Override
    public void bindView(ViewHolder holder, final TeacherDetailsBean.TeacherServiceList item) {
        holder.setImageUrl(R.id.goods_thumb, item.goods_thumb);
        holder.setText(R.id.goods_name, item.goods_name);
        TextView home_good_hot = (TextView) holder.findView(R.id.home_good_hot);
        TextView service_price = (TextView) holder.findView(R.id.service_price);
        // Only the string "0" hides the hot badge; any other value, null included, shows it.
        if ("0".equals(item.is_hot)) {
            home_good_hot.setVisibility(View.GONE);
        } else {
            home_good_hot.setVisibility(View.VISIBLE);
        }
        // An empty or null min_price falls back to the fixed service price. Otherwise the row
        // shows a starting price, so "99" becomes "¥ 99元起".
        if (TextUtils.isEmpty(item.min_price)) {
            service_price.setText("¥ " + item.service_price);
        } else {
            service_price.setText("¥ " + item.min_price + "元起");
        }
        // buy_count is appended as is after the sold label.
        holder.setText(R.id.num, "已售" + item.buy_count);
        TextView home_good_red = (TextView) holder.findView(R.id.home_good_red);
        // Both visibility branches are set explicitly because recycled rows keep the state of
        // their last item.
        if (item.has_auto_coupon) {
            home_good_red.setVisibility(View.VISIBLE);
        } else {
            home_good_red.setVisibility(View.GONE);
        }
        holder.setLayoutClick(R.id.layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, ServiceDetailsActivity.class).putExtra("id", item.service_id).putExtra("redEnvelope",redEnvelope));
            }
        });
        holder.setButtonClick(R.id.btn_buy, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, ConFirmOrderServiceActivity.class).putExtra("service_id", item.service_id).putExtra("redEnvelope",redEnvelope));
            }
        });
    }
}
