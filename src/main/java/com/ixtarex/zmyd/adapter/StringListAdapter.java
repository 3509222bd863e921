/*
 * Shows plain strings, one per row, in a single-text layout. It reuses inflated rows and caches
 * their text view in a holder stored in the view's tag. No method here changes the public items
 * list, so callers change it directly and then call notifyDataSetChanged.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtarex.zmyd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 字符串列表填充器
 */
public class StringListAdapter extends BaseAdapter {
	private Context context;
	public List<String> items;

	public StringListAdapter(Context context) {
		this.context = context;
		items = new ArrayList<>();
	}

	@Override
	public int getCount() {
		// A null list counts as empty here, but getItem and getView index it with no such check.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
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
		getHolder(convertView).textView.setText(items.get(position));
		return convertView;
	}

	private StringViewHolder getHolder(View convertView) {
		StringViewHolder holder = (StringViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new StringViewHolder(convertView);
			convertView.setTag(holder);
		}
		return holder;
	}

	private class StringViewHolder {
		public TextView textView;

		public StringViewHolder(View convertView) {
			textView = (TextView) convertView.findViewById(R.id.text);
		}
	}
}
