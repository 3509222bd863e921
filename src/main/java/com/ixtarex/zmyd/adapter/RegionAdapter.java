/*
 * Shows regions by name in the same single-text row layout the string list adapters use, recycling
 * rows through a holder kept in each view's tag. No method here changes the public regions list,
 * so callers fill it directly and then call notifyDataSetChanged.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.RegionBean;

import java.util.ArrayList;
import java.util.List;

public class RegionAdapter extends BaseAdapter {
	private Context context;
	public List<RegionBean> regions;

	public RegionAdapter(Context context) {
		this.context = context;
		regions = new ArrayList<>();
	}

	@Override
	public int getCount() {
		return regions == null ? 0 : regions.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the RegionBean itself, so a selection handler can cast it back to read the
		// region.
		return regions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_altertdialog, null);
		}
		getHolder(convertView).textView.setText(regions.get(position).name);
		return convertView;
	}

	private RegionViewHolder getHolder(View convertView) {
		RegionViewHolder holder = (RegionViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new RegionViewHolder(convertView);
			convertView.setTag(holder);
		}
		return holder;
	}

	private class RegionViewHolder {
		public TextView textView;

		public RegionViewHolder(View convertView) {
			textView = (TextView) convertView.findViewById(R.id.text);
		}
	}
}
