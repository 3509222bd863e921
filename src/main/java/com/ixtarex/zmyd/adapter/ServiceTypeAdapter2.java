/*
 * Shows service types as rows with a name and a selection icon, styled from each bean's isselect
 * flag. The adapter owns its list, and setTypes and addTypes copy items into it; this code never
 * changes the selection, so callers set isselect and then notify.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.ServiceTypeBean;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ServiceTypeAdapter2 extends BaseAdapter {

	private Context context;
	private List<ServiceTypeBean> types;

	public ServiceTypeAdapter2(Context context) {
		this.context = context;
		types = new ArrayList<ServiceTypeBean>();
	}

	@Override
	public int getCount() {
		// The list is created in the constructor, so the null check only matters if it is replaced
		// some other way.
		return types == null ? 0 : types.size();
	}

	/**
	 * Clears and then appends, so null or an empty list leaves no rows; addTypes already notifies
	 * before the extra call here.
	 */
	public void setTypes(List<ServiceTypeBean> types) {
		this.types.clear();
		addTypes(types);
		notifyDataSetChanged();
	}

	public void addTypes(List<ServiceTypeBean> types) {
		if (types != null && types.size() > 0) {
			this.types.addAll(types);
		}
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return types.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = View.inflate(context, R.layout.item_popwinido_goods_type,
					null);
		}

		TypeViewHolder holder = getViewHolder(view);

		ServiceTypeBean type = types.get(position);
		holder.nameText.setText(type.name);
		// Logs each bound type's name together with its flag.
		LogUtil.logError(type.name+type.isselect);

		// A selected type gets the #596490 text colour and a visible icon. Every other type resets
		// to #444444 and hides the icon, which undoes a recycled row's earlier selected look.
		if (type.isselect) {
			holder.nameText.setTextColor(Color.parseColor("#596490"));
			holder.selectedIcon.setVisibility(View.VISIBLE);
		} else {
			holder.nameText.setTextColor(Color.parseColor("#444444"));
			holder.selectedIcon.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * The holder is created once per inflated view and kept in its tag, so lookups happen only on
	 * the first bind.
	 */
	private TypeViewHolder getViewHolder(View view) {
		TypeViewHolder holder = (TypeViewHolder) view.getTag();
		if (holder == null) {
			holder = new TypeViewHolder(view);
			view.setTag(holder);
		}
		return holder;
	}

	private class TypeViewHolder {
		private TextView nameText;
		private ImageView selectedIcon;

		public TypeViewHolder(View view) {
			nameText = (TextView) view.findViewById(R.id.type);
			selectedIcon = (ImageView) view.findViewById(R.id.type_select);
		}
	}

}
