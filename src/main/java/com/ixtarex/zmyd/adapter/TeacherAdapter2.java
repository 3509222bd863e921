/*
 * Binds each teacher of a service order to a row of the order-details dialog layout, showing only
 * the user's nickname.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.MyOrderServiceDetailsBean;

public class TeacherAdapter2 extends BaseListAdapter<MyOrderServiceDetailsBean.OrderTeacher> {

	public TeacherAdapter2(Context context) {
		super(context, R.layout.item_order_details_service_dialog);
	}

	@Override
	public void bindView(ViewHolder holder, MyOrderServiceDetailsBean.OrderTeacher bean) {
		holder.setText(R.id.name, bean.user_nickname);
	}
}
