/*
 * Builds one row per order for the user's order list, covering goods orders (order_type 2) and all
 * other orders. Each row shows the price, the struck-through original price, the service count and
 * the spec. It chooses which status layouts and evaluation labels to show from book_status for
 * goods orders or from status for the others. It also fills nested views for bookings and, for
 * goods orders, for each good. Tapping the row opens a details screen chosen by order type. The
 * public selected field is shared state: bindView sets it to the row being bound, the evaluate
 * button sets it to its own row, and markEvaluated reads it.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.MyOrderMyServiceBean;
import com.ixtarex.zmyd.bean.MyOrderMyServiceBean.OrderMark;
import com.ixtarex.zmyd.bean.MyOrderMyServiceBean.OrderService;
import com.ixtarex.zmyd.ui.activity.OrderDetailsActivity;
import com.ixtarex.zmyd.ui.activity.OrderDetailsServiceActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.ServiceCommentUtil;

import java.util.List;

public class MyOrderServiceAdapter extends BaseListAdapter<MyOrderMyServiceBean> {

	public MyOrderServiceAdapter(Context context) {
		super(context, R.layout.item_service_order_my);
	}

	/**
	 * Has no fixed row; it points at whichever bean last set it, so its meaning depends on the
	 * order of binds and clicks.
	 */
	public MyOrderMyServiceBean selected;

	public MyOrderMyServiceBean getSelected() {
		return selected;
	}

	public void setSelected(MyOrderMyServiceBean selected) {
		this.selected = selected;
	}

	@Override
	public void bindView(final ViewHolder holder, final MyOrderMyServiceBean bean) {
		// Each bind overwrites selected, so after a list pass it holds the last bound row until an
		// evaluate button sets it to its own row; the spec, original price and goods reads below
		// depend on it being this row's bean.
		setSelected(bean);
		holder.setLayoutClick(R.id.layout, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Order type 2 opens the general order details screen. Every other type opens the
				// service details screen with the extra "type" set to "orderlist". Both pass os_id
				// as order_id.
				if (bean.order_type == 2) {
					context.startActivity(new Intent(context, OrderDetailsActivity.class).putExtra("order_id", bean.os_id));
				} else {
					context.startActivity(new Intent(context, OrderDetailsServiceActivity.class).putExtra("order_id", bean.os_id)
							.putExtra("type", "orderlist"));
				}
			}
		});
		holder.setText(R.id.os_sn, bean.os_sn);
		holder.setImageUrl(R.id.service_thumb, bean.service_thumb);
		holder.setText(R.id.service_name, bean.service_name);
		holder.setText(R.id.service_amount, "¥ " + bean.order_amount);// 售价
		TextView service_yuanjia = (TextView) holder.findView(R.id.service_yuanjia);// 原价
		TextView tv_spec = (TextView) holder.findView(R.id.tv_spec);// 规格

		// setFlags replaces all paint flags with the strike-through flag alone, which is why
		// anti-aliasing has to be switched on again on the next line.
		service_yuanjia.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);// 中划线
		service_yuanjia.getPaint().setAntiAlias(true);// 抗锯齿
		service_yuanjia.setText("原价:¥ " + selected.orig_price);
		holder.setText(R.id.service_time, "服务次数：" + bean.service_time);// 次数
		holder.setText(R.id.order_amount, "¥ " + bean.order_amount);// 总额
		LinearLayout awaitpay_layout = (LinearLayout) holder.findView(R.id.awaitpay_layout);// 待付款
		LinearLayout bespeaking_layout = (LinearLayout) holder.findView(R.id.bespeaking_layout);// 预约中
		LinearLayout awaitbespeak_layout = (LinearLayout) holder.findView(R.id.awaitbespeak_layout);// 待预约
		LinearLayout finish_layout = (LinearLayout) holder.findView(R.id.finish_layout);// 已完成
		LinearLayout order_goods = (LinearLayout) holder.findView(R.id.order_goods);// 商品
		LinearLayout order_service = (LinearLayout) holder.findView(R.id.order_service);// 服务
		TextView order_canceled = (TextView) holder.findView(R.id.order_canceled);// 已取消
		TextView order_evalutaion = (TextView) holder.findView(R.id.order_evalutaion);// 待评价
		TextView order_evalutaioned = (TextView) holder.findView(R.id.order_evalutaioned);// 已评价

		// A null or empty spec title hides the label with INVISIBLE rather than GONE, so the label
		// keeps its space in the row either way.
		if (TextUtils.isEmpty(selected.spec_item_title)) {
			tv_spec.setVisibility(View.INVISIBLE);
		} else {
			tv_spec.setVisibility(View.VISIBLE);
			tv_spec.setText(selected.spec_item_title);
		}

		// Goods orders use book_status. A value of 1 shows the in-booking layout, 2 shows the
		// finished layout, and any other value hides all five status views. The evaluate label
		// shows only when book_status is 2 and has_evalutaion is false; otherwise the evaluated
		// label shows.
		if (selected.order_type == 2) {
			if (bean.book_status == 2 && !bean.has_evalutaion) {
				order_evalutaion.setVisibility(View.VISIBLE);
				order_evalutaioned.setVisibility(View.GONE);
			} else {
				order_evalutaion.setVisibility(View.GONE);
				order_evalutaioned.setVisibility(View.VISIBLE);
			}
			if (bean.book_status == 1) {// 预约中
				awaitpay_layout.setVisibility(View.GONE);
				awaitbespeak_layout.setVisibility(View.GONE);
				bespeaking_layout.setVisibility(View.VISIBLE);
				finish_layout.setVisibility(View.GONE);
				order_canceled.setVisibility(View.GONE);
			} else if (bean.book_status == 2) {
				awaitpay_layout.setVisibility(View.GONE);
				bespeaking_layout.setVisibility(View.GONE);
				awaitbespeak_layout.setVisibility(View.GONE);
				finish_layout.setVisibility(View.VISIBLE);
				order_canceled.setVisibility(View.GONE);
			} else {
				awaitpay_layout.setVisibility(View.GONE);
				bespeaking_layout.setVisibility(View.GONE);
				awaitbespeak_layout.setVisibility(View.GONE);
				finish_layout.setVisibility(View.GONE);
				order_canceled.setVisibility(View.GONE);
			}
		} else {
			// Other orders use status 0 to 4, and each value shows exactly one of the five status
			// views. A status outside 0..4 changes none of them, so the row keeps whatever
			// visibilities its view already had.
			if (bean.status == 0) {// 待付款
				awaitpay_layout.setVisibility(View.VISIBLE);
				bespeaking_layout.setVisibility(View.GONE);
				awaitbespeak_layout.setVisibility(View.GONE);
				finish_layout.setVisibility(View.GONE);
				order_canceled.setVisibility(View.GONE);
			} else if (bean.status == 1) {// 待预约
				awaitpay_layout.setVisibility(View.GONE);
				awaitbespeak_layout.setVisibility(View.VISIBLE);
				bespeaking_layout.setVisibility(View.GONE);
				finish_layout.setVisibility(View.GONE);
				order_canceled.setVisibility(View.GONE);
			} else if (bean.status == 2) {// 预约中
				awaitpay_layout.setVisibility(View.GONE);
				awaitbespeak_layout.setVisibility(View.GONE);
				bespeaking_layout.setVisibility(View.VISIBLE);
				finish_layout.setVisibility(View.GONE);
				order_canceled.setVisibility(View.GONE);
			} else if (bean.status == 3) {// 已完成
				awaitpay_layout.setVisibility(View.GONE);
				bespeaking_layout.setVisibility(View.GONE);
				awaitbespeak_layout.setVisibility(View.GONE);
				finish_layout.setVisibility(View.VISIBLE);
				order_canceled.setVisibility(View.GONE);
			} else if (bean.status == 4) {// 已取消
				awaitpay_layout.setVisibility(View.GONE);
				bespeaking_layout.setVisibility(View.GONE);
				awaitbespeak_layout.setVisibility(View.GONE);
				finish_layout.setVisibility(View.GONE);
				order_canceled.setVisibility(View.VISIBLE);
			}
			// For example, status 3 with has_evalutaion false shows the evaluate button. Status 3
			// with has_evalutaion true, or any other status, shows the evaluated label instead.
			if (bean.status == 3 && !bean.has_evalutaion) {
				order_evalutaion.setVisibility(View.VISIBLE);
				order_evalutaioned.setVisibility(View.GONE);
			} else {
				order_evalutaion.setVisibility(View.GONE);
				order_evalutaioned.setVisibility(View.VISIBLE);
			}
		}
		// Replaced on every bind, so it passes the os_id of the row's current bean to the comment
		// screen.
		order_evalutaion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelected(bean);
				ServiceCommentUtil.showServiceComments(context, bean.os_id,1);
			}
		});

		// 包含的服务
		LinearLayout ll = (LinearLayout) holder.findView(R.id.book);
		 List<OrderService> list= bean.book;
		 // Old children are removed first, so a recycled row never shows another order's bookings.
		 ll.removeAllViews();//要先清楚下
		 // A null or empty booking list leaves the container with no children.
		 if (list!=null&&list.size()>0) {
			for (int i = 0; i < list.size(); i++) {
				OrderService os=list.get(i);
				 View view=createBookView(context, os);
				 ll.addView(view);
			}
		}
		// 包含的商品
		if (selected.order_type == 2) {
			order_goods.setVisibility(View.VISIBLE);
			order_service.setVisibility(View.GONE);
			order_goods.removeAllViews();
			for (int position = 0; position < selected.goods.size(); position++) {
				order_goods.addView(createGoodView(context, selected.goods.get(position)));
			}
		} else {
			order_service.setVisibility(View.VISIBLE);
			order_goods.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates a fresh booking view with no parent and hides its evaluation area. Status 0 reads
	 * as in booking in red; any other value reads as finished in grey. For example, the_time 3
	 * reads as belonging to the 3rd service.
	 */
	public View createBookView(Context context, OrderService bean) {
		View view = View.inflate(context, R.layout.item_order_details_book, null);
		TextView book_time = (TextView) view.findViewById(R.id.book_time);
		TextView the_time = (TextView) view.findViewById(R.id.the_time);
		TextView artificer_name = (TextView) view.findViewById(R.id.artificer_name);
		TextView status = (TextView) view.findViewById(R.id.status);
		TextView book_pass = (TextView) view.findViewById(R.id.book_pass);

		LinearLayout evalutaion_layout = (LinearLayout) view.findViewById(R.id.evalutaion_layout);// 评价LinearLayout
		evalutaion_layout.setVisibility(View.GONE);
		// 设置值
		book_time.setText(bean.book_time);
		the_time.setText("所属第" + bean.the_time + "次服务");
		artificer_name.setText(bean.artificer_name);
		if (bean.status == 0) {
			status.setText("预约中");
			status.setTextColor(Color.parseColor("#FE2F0D"));
		} else {
			status.setText("已完成服务");
			status.setTextColor(Color.parseColor("#444444"));
		}
		book_pass.setText(bean.book_pass);

		return view;
	}

	/**
	 * Inflates one goods line with no parent and hides its divider view. The original price gets
	 * strike-through, with anti-aliasing set again after setFlags for the same reason as in
	 * bindView.
	 */
	public View createGoodView(Context context, OrderMark bean) {
		View view = View.inflate(context, R.layout.item_my_order_good, null);
		ImageView image = (ImageView) view.findViewById(R.id.image);
		TextView good_name = (TextView) view.findViewById(R.id.good_name);
		TextView spec = (TextView) view.findViewById(R.id.spec);
		TextView price = (TextView) view.findViewById(R.id.price);
		TextView orig_price = (TextView) view.findViewById(R.id.orig_price);// 中划线
		View view1 = (View) view.findViewById(R.id.view);// 横线
		orig_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		orig_price.getPaint().setAntiAlias(true);// 抗锯齿

		TextView num = (TextView) view.findViewById(R.id.num);

		ImageLoaderUtil.displayImage(bean.goods_thumb, image);
		good_name.setText(bean.goods_name);
		spec.setText(bean.spec_item_title);
		price.setText("¥ " + bean.price);
		orig_price.setText("原价:¥ " + bean.orig_price);
		num.setText("数量：x" + bean.number);
		view1.setVisibility(View.GONE);

		return view;
	}

	/**
	 * Removes only the first order whose os_id matches, then refreshes and stops; a later
	 * duplicate stays in the list. If nothing matches, neither the list nor the view changes.
	 */
	public void removeOrder(int os_id) {
		for (int i = 0; i < getItems().size(); i++) {
			if (getItems().get(i).os_id == os_id) {
				getItems().remove(i);
				notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Refreshes the list only when some item's os_id equals the argument, stopping at the first
	 * such item. Otherwise it does nothing.
	 */
	public void updateOrder(int status) {
		for (int i = 0; i < getItems().size(); i++) {
			if (status == getItems().get(i).os_id) {
				notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Marks the selected bean as evaluated; its evaluate button sets it to that row before opening.
	 */
	public void markEvaluated() {
		// Needs selected to be non-null, which holds once any row has been bound or any evaluate
		// button pressed.
		getSelected().has_evalutaion = true;
		notifyDataSetChanged();
	}
}
