/*
 * Binds each store bean to a row of the switch-store dialog list, showing only its store name; no
 * click handling is set here.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.AlertDialogSwitchBean;

public class StoreSwitchAdapter extends BaseListAdapter<AlertDialogSwitchBean> {

	public StoreSwitchAdapter(Context context) {
		super(context, R.layout.item_alertdialog_switch_store);
	}

	@Override
	public void bindView(ViewHolder holder, AlertDialogSwitchBean bean) {
		holder.setText(R.id.store_name, bean.store_name);
	}
}
