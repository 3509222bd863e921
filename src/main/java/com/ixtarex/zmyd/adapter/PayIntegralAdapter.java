/*
 * Binds each integral record to a list row: its add time after a time prefix as the title, and its
 * message as the content.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.PayIntegralBean;

public class PayIntegralAdapter extends BaseListAdapter<PayIntegralBean> {

	public PayIntegralAdapter(Context context) {
		super(context, R.layout.item_pay_integral);
	}

	@Override
	public void bindView(ViewHolder holder, PayIntegralBean bean) {
		holder.setText(R.id.title, "时间：" + bean.add_time);
		holder.setText(R.id.content, bean.msg);
	}

}
