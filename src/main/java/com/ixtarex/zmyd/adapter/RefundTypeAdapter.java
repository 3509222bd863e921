/*
 * Shows refund types as plain strings, one per row, each widened to the screen width stored
 * statically on MainActivity.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.ui.activity.MainActivity;

public class RefundTypeAdapter extends BaseListAdapter<String> {

	public RefundTypeAdapter(Context context) {
		super(context, R.layout.item_refund);
	}

	@Override
	public void bindView(ViewHolder holder, String bean) {
		TextView type = (TextView) holder.findView(R.id.type);
		// On every bind the height is reset to wrap the text and the width is forced to that
		// stored value.
		ViewGroup.LayoutParams params = type.getLayoutParams();
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.width = MainActivity.screenWidth;
		type.setLayoutParams(params);
		type.setText(bean);
	}
}
