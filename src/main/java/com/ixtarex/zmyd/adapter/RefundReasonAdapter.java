/*
 * Binds each refund reason's name into a TextView through BaseListAdapter's ViewHolder, with the
 * width forced to MainActivity.screenWidth and the height set to wrap its text.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.RefundOrderBean;
import com.ixtarex.zmyd.ui.activity.MainActivity;

public class RefundReasonAdapter extends BaseListAdapter<RefundOrderBean.Reson.Receive> {
	public RefundReasonAdapter(Context context) {
		super(context, R.layout.item_refund);
	}

	@Override
	public void bindView(ViewHolder holder, RefundOrderBean.Reson.Receive reason) {
		TextView layout = (TextView) holder.findView(R.id.type);
		// The existing layout params are changed and set again so the view lays itself out with
		// the new size.
		ViewGroup.LayoutParams params = layout.getLayoutParams();
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.width = MainActivity.screenWidth;
		layout.setLayoutParams(params);
		layout.setText(reason.name);
	}
}
