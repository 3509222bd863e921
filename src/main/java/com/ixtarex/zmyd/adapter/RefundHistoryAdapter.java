/*
 * Binds each refund application into a row: card number, bank, and apply time, each prefixed with
 * its label, the amount with a yuan sign, and a status label.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.ApplyForReFundHistoryBean;

/**
 * 退款历史记录适配器
 */
public class RefundHistoryAdapter extends BaseListAdapter<ApplyForReFundHistoryBean> {
	public RefundHistoryAdapter(Context context) {
		super(context, R.layout.item_apply_for_refund_history);
	}

	@Override
	public void bindView(ViewHolder holder, ApplyForReFundHistoryBean item) {
		holder.setText(R.id.code_number,"银行卡号："+ item.code_number);
		holder.setText(R.id.bank_name,"银行卡开户行：" + item.bank_name);
		holder.setText(R.id.refund_fee, "¥ " + item.refund_fee);
		holder.setText(R.id.apply_time,"申请时间：" + item.apply_time);
		// Status codes 0, 1, 2 and 99 map to four labels; any other code leaves the status view
		// untouched.
		if (item.status==0){
			holder.setText(R.id.status,"未审核");
		}else if (item.status==1){
			holder.setText(R.id.status,"已审核");
		}else if (item.status==2){
			holder.setText(R.id.status,"已转账");
		}else if (item.status==99){
			holder.setText(R.id.status,"驳回申请");
		}
	}
}
