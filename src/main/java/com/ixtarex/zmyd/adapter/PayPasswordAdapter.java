/*
 * Fills a list of payment problems where each row shows only the bean's question text in its
 * content view; no other field is read.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.PayProblemBean;

public class PayPasswordAdapter extends BaseListAdapter<PayProblemBean> {

	public PayPasswordAdapter(Context context) {
		super(context, R.layout.item_pay_password);
	}

	@Override
	public void bindView(ViewHolder holder, PayProblemBean bean) {
		holder.setText(R.id.content, bean.question);
	}

}
