/*
 * Binds coupon rows through BaseListAdapter's ViewHolder helpers: store name, coupon name and fee,
 * validity range, price and thumbnail. use_type picks the label and background colour: "common",
 * "store_common", and any other value, null included, falls into the last branch. The row and its
 * button both open RedBaoDetailsActivity with the whole coupon serialised by Gson under "conn".
 * Either one does so only after SessionCache.requireLogin returns true.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.RedBaoBean;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.activity.RedBaoDetailsActivity;

public class RedBaoAdapter extends BaseListAdapter<RedBaoBean> {

	public RedBaoAdapter(Context context) {
		super(context, R.layout.item_redbaos);
	}

	@Override
	public void bindView(ViewHolder holder, final RedBaoBean bean) {
		holder.setText(R.id.title, bean.store_name);
		LinearLayout contentLayout = (LinearLayout) holder.findView(R.id.content_layout);
		holder.setText(R.id.coupon_name, bean.coupon_name);
		holder.setText(R.id.coupon_fee, "￥" + bean.coupon_fee);
		TextView tv = (TextView) holder.findView(R.id.coupon_fee);
		// Fake bold draws the fee in bold through the paint, with no bold typeface needed.
		tv.getPaint().setFakeBoldText(true);
		holder.setText(R.id.time, "有效期：" + bean.star_time + "-" + bean.end_time);
		TextView price = (TextView) holder.findView(R.id.show_price);
		// A zero fee hides the show_price label and shows the free text. Any other value, negative
		// included, shows the amount.
		if (bean.buy_fee == 0) {
			price.setVisibility(View.GONE);
			holder.setText(R.id.buy_fee, "免费领取");
		} else {
			price.setVisibility(View.VISIBLE);
			holder.setText(R.id.buy_fee, "¥ " + bean.buy_fee);
		}
		// The thumbnail is set only when thumb is non-empty.
		if (!TextUtils.isEmpty(bean.thumb)) {
			holder.setImageUrl(R.id.thumb, bean.thumb);
		}
		// The constant is the receiver of equals, so a null use_type falls through to the last
		// branch without an exception.
		if ("common".equals(bean.use_type)) {
			holder.setText(R.id.conpon_desc, "全场通用");
			contentLayout.setBackgroundColor(Color.parseColor("#a9d18f"));
		} else if ("store_common".equals(bean.use_type)) {
			holder.setText(R.id.conpon_desc, "店铺通用");
			contentLayout.setBackgroundColor(Color.parseColor("#cbe7ef"));
		} else {
			holder.setText(R.id.conpon_desc, "指定商品");
			contentLayout.setBackgroundColor(Color.parseColor("#ffcd99"));
		}
		Button redBaoButton = (Button) holder.findView(R.id.use_type);
		// The button text uses buy_fee > 0, while the price display above tests only for zero.
		if (bean.buy_fee > 0) {
			redBaoButton.setText("立即购买 >>");
		} else {
			redBaoButton.setText("立即领取 >>");
		}
		holder.setLayoutClick(R.id.layout, new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// When requireLogin returns false the click does nothing more.
				if (!SessionCache.requireLogin(context)) {
					return;
				}
				context.startActivity(new Intent(context, RedBaoDetailsActivity.class).putExtra("conn", new Gson().toJson(bean)));
			}
		});
		redBaoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SessionCache.requireLogin(context)) {
					return;
				}
				context.startActivity(new Intent(context, RedBaoDetailsActivity.class).putExtra("conn", new Gson().toJson(bean)));
			}
		});
	}
}
