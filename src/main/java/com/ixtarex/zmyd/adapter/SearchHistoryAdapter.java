/*
 * Shows saved search keywords. Tapping one opens SearchResultActivity with the keyword, the static
 * SearchActivity.searchType and a "store_id" extra taken from the user's member_type, or 0 when no
 * one is logged in. setHistory replaces the list, addHistory appends to it and clearHistory
 * empties it, and each one notifies observers.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.activity.SearchActivity;
import com.ixtarex.zmyd.ui.activity.SearchResultActivity;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryAdapter extends BaseAdapter {
	private Context context;
	private List<String> history;

	public SearchHistoryAdapter(Context context) {
		this.context = context;
		history = new ArrayList<String>();
	}

	@Override
	public int getCount() {
		if (history == null) {
			return 0;
		} else {
			return history.size();
		}
	}

	/**
	 * Clears the list and then delegates to addHistory, so a null or empty argument leaves the
	 * list empty.
	 */
	public void setHistory(List<String> history) {
		this.history.clear();
		addHistory(history);
		notifyDataSetChanged();
	}

	public void clearHistory() {
		history.clear();
		notifyDataSetChanged();
	}

	/**
	 * Null or empty input adds nothing, but observers are still notified.
	 */
	public void addHistory(List<String> history) {
		if (history != null && history.size() > 0) {
			this.history.addAll(history);
		}
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return history.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_search_history, null);
		}
		HistoryViewHolder holder = getHolder(convertView);
		holder.historyText.setText(history.get(position));
		holder.historyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getUserInfo is read only after isLoggedIn passes; otherwise the default of 0 is
				// sent.
				int memberType = 0;
				if (SessionCache.isLoggedIn()) {
					memberType = SessionCache.getUserInfo().member_type;
				}
				// SearchActivity.searchType is read at click time, so it carries whatever value
				// the static field holds then.
				context.startActivity(new Intent(context, SearchResultActivity.class).putExtra("keyword", history.get(position)).putExtra("searchType", SearchActivity.searchType).putExtra("store_id", memberType));
			}
		});

		return convertView;
	}

	private HistoryViewHolder getHolder(View view) {
		HistoryViewHolder holder = (HistoryViewHolder) view.getTag();
		if (holder == null) {
			holder = new HistoryViewHolder(view);
			view.setTag(holder);
		}
		return holder;
	}

	private class HistoryViewHolder {
		private TextView historyText;

		public HistoryViewHolder(View view) {
			this.historyText = (TextView) view.findViewById(R.id.history);
		}
	}
}
