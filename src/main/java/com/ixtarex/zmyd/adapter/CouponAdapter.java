/*
 * Binds one coupon from the order-confirmation coupon list into a dialog_item_coupon row. It shows
 * the names, a scope label and background color chosen by use_type, the coupon value, the price or
 * a free label, the thumbnail and the validity range.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.ConfirmOrderCouponBean;
import com.ixtarex.zmyd.unit.TextFormatUtils;

public class CouponAdapter extends BaseListAdapter<ConfirmOrderCouponBean.CouponList> {

    public CouponAdapter(Context c) {
        super(c, R.layout.dialog_item_coupon);
    }

    @Override
    public void bindView(ViewHolder holder, ConfirmOrderCouponBean.CouponList data) {
        holder.setText(R.id.coupon_name, data.coupon_name);
        holder.setText(R.id.title, data.title);

        LinearLayout linearLayout = (LinearLayout) holder.findView(R.id.content_layout);
        // Only "goods", "store_common" and "common" are matched. Any other use_type leaves the
        // conpon_desc text and the content_layout background as they were before this bind.
        if ("goods".equals(data.use_type)) {
            holder.setText(R.id.conpon_desc, "指定商品");
            linearLayout.setBackgroundColor(Color.parseColor("#ffcd99"));
        }else if ("store_common".equals(data.use_type)) {
            holder.setText(R.id.conpon_desc, "店铺通用");
            linearLayout.setBackgroundColor(Color.parseColor("#cbe7ef"));
        } else if ("common".equals(data.use_type)) {
            holder.setText(R.id.conpon_desc, "全场通用");
            linearLayout.setBackgroundColor(Color.parseColor("#a9d18f"));
        }

        holder.setText(R.id.coupon_fee, "¥ " + data.coupon_fee);
        TextView priceTextView = (TextView) holder.findView(R.id.price_show);
        // A price of zero or less hides price_show and shows the free label. For example, 0 gives
        // "免费领取" and 9.9 gives "¥ 9.9".
        if (data.old_buy_fee <= 0f) {
            priceTextView.setVisibility(View.GONE);
            holder.setText(R.id.old_buy_fee, "免费领取");
        } else {
            priceTextView.setVisibility(View.VISIBLE);
            holder.setText(R.id.old_buy_fee, "¥ " + data.old_buy_fee);
        }

        holder.setImageUrl(R.id.thumb, data.thumb);
        // star_time and end_time are treated as Unix seconds, formatted with the same pattern and
        // joined by "-".
        holder.setText(R.id.time, "有效期：" + TextFormatUtils.formatUnixSeconds(data.star_time, "yyyy-MM-dd HH:mm:ss") + "-" + TextFormatUtils.formatUnixSeconds(data.end_time, "yyyy-MM-dd HH:mm:ss"));
    }
}
