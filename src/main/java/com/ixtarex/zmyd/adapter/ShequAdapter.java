/*
 * Binds each community store row with its logo (set only when the logo is non-empty), the store
 * name, and a nested list filled with the store's groups.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.SheQuBean;
import com.ixtarex.zmyd.view.MyListViewForScrollView;

public class ShequAdapter extends BaseListAdapter<SheQuBean> {
	public ShequAdapter(Context context) {
		super(context, R.layout.item_shequ_main);
	}

	@Override
	public void bindView(ViewHolder holder, SheQuBean t) {
		if (!TextUtils.isEmpty(t.logo)) {
			holder.setImageUrl(R.id.logo, t.logo);
		}
		holder.setText(R.id.store_name, t.store_name);
		MyListViewForScrollView list = (MyListViewForScrollView) holder.findView(R.id.list);
		// A new group adapter is attached on each bind, so the nested list always shows this
		// store's groups.
		ShequGroupAdapter adapter = new ShequGroupAdapter(context);
		list.setAdapter(adapter);
		adapter.setItems(t.groups);
	}

}
