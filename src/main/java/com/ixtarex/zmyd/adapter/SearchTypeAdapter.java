/*
 * Shows a plain list of search-type labels, one TextView per row, for the
 * item_popwinido_search_type layout. Row views are recycled, and each keeps its holder in the view
 * tag. setTypes replaces the labels and addTypes appends to them. The adapter sets no click
 * listeners.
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

public class SearchTypeAdapter extends BaseAdapter {
	private Context context;
	private List<String> types;

	public SearchTypeAdapter(Context context) {
		this.context = context;
		types = new ArrayList<String>();
	}

	@Override
	public int getCount() {
		if (types == null) {
			return 0;
		} else {
			return types.size();
		}
	}

	/**
	 * Clears the list and then delegates to addTypes, so null or empty input leaves the list
	 * empty.
	 */
	public void setTypes(List<String> types) {
		this.types.clear();
		addTypes(types);
		notifyDataSetChanged();
	}

	/**
	 * Null or empty input adds nothing, but observers are still notified.
	 */
	public void addTypes(List<String> types) {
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
		// The id is the position, so it is not stable across setTypes calls.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_popwinido_search_type, null);
		}
		SearchTypeViewHolder holder = getHolder(convertView);
		holder.typeText.setText(this.types.get(position));

		return convertView;
	}

	/**
	 * Reuses the holder in the view tag and creates one only for a newly inflated row.
	 */
	private SearchTypeViewHolder getHolder(View view) {
		SearchTypeViewHolder holder = (SearchTypeViewHolder) view.getTag();
		if (holder == null) {
			holder = new SearchTypeViewHolder(view);
			view.setTag(holder);
		}
		return holder;
	}

	private class SearchTypeViewHolder {
		private TextView typeText;

		public SearchTypeViewHolder(View view) {
			this.typeText = (TextView) view.findViewById(R.id.type);
		}
	}
}
