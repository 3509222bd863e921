/*
 * Binds each recharge record into a row, showing its pay time and amount strings as given, with no
 * formatting or conversion.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.RechargeListBean;

/**
 * 余额充值记录适配器
 */
public class BalanceHistoryAdapter extends BaseListAdapter<RechargeListBean> {
	public BalanceHistoryAdapter(Context context) {
		super(context, R.layout.item_balance_history);
	}

	@Override
	public void bindView(ViewHolder holder, RechargeListBean item) {
		holder.setText(R.id.id_time, item.pay_time);
		holder.setText(R.id.id_money, item.amount);
	}
}
