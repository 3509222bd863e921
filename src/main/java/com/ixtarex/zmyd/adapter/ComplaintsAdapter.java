/*
 * Shows each complaint category by its name in a single text field.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.ComplaintsBean;

public class ComplaintsAdapter extends BaseListAdapter<ComplaintsBean> {

	public ComplaintsAdapter(Context context) {
		super(context, R.layout.item_complaints);
	}


	@Override
	public void bindView(ViewHolder holder, ComplaintsBean item) {
		holder.setText(R.id.type, item.name);
	}

}
