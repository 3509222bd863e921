/*
 * Lists stores with a logo, store number and name. When is_close is non-empty, the name is drawn
 * grey with that text added in parentheses; otherwise it is dark. Tapping a row opens
 * StoreDetailsActivity with the store's store_id. setStores replaces the list, addStores appends
 * to it and clearStores empties it, and each one notifies observers. Row views are recycled
 * through a holder kept in the view tag.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.StoreBean;
import com.ixtarex.zmyd.ui.activity.StoreDetailsActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class StoreAdapter extends BaseAdapter {
	/**
	 * Public and changed in place, so outside edits need notifyDataSetChanged to show.
	 */
	public List<StoreBean> stores;
	private Context context;

	public StoreAdapter(Context context) {
		this.stores = new ArrayList<StoreBean>();
		this.context = context;
	}

	@Override
	public int getCount() {
		if (stores == null) {
			return 0;
		} else {
			return stores.size();
		}
	}

	/**
	 * Clears the list and then delegates to addStores, so null or empty input leaves the adapter
	 * empty.
	 */
	public void setStores(List<StoreBean> stores) {
		this.stores.clear();
		addStores(stores);
		notifyDataSetChanged();
	}

	/**
	 * Null or empty input adds nothing, but observers are still notified.
	 */
	public void addStores(List<StoreBean> stores) {
		if (stores != null && stores.size() > 0) {
			this.stores.addAll(stores);
		}
		notifyDataSetChanged();
	}

	public void clearStores() {
		stores.clear();
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return stores.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, not a store id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_search_store, null);
		}
		StoreViewHolder holder = getHolder(convertView);
		final StoreBean store = stores.get(position);
		// With no logo the image is cleared, so a recycled row does not show the previous store's
		// logo.
		ImageLoaderUtil.displayImage(store.logo, holder.image);

		// code_number is concatenated as-is, so a null value shows as the text "null".
		holder.storeNumber.setText("店铺编号：" + store.code_number);

		// Both branches set the colour, because a recycled row keeps the colour from its last
		// bind. For example, is_close "X" shows "name(X)" in #a9a9a9.
		if (!TextUtils.isEmpty(store.is_close)) {
			holder.storeName.setTextColor(Color.parseColor("#a9a9a9"));
			holder.storeName.setText(store.store_name + "(" + store.is_close + ")");
		} else {
			holder.storeName.setTextColor(Color.parseColor("#444444"));
			holder.storeName.setText(store.store_name);
		}

		// The listener is replaced on every bind, so a recycled row opens the store it now shows.
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context, StoreDetailsActivity.class).putExtra("store_id", store.store_id));
			}
		});

		return convertView;
	}

	/**
	 * Reuses the holder in the view tag and creates one only for a newly inflated row.
	 */
	private StoreViewHolder getHolder(View view) {
		StoreViewHolder holder = (StoreViewHolder) view.getTag();
		if (holder == null) {
			holder = new StoreViewHolder(view);
			view.setTag(holder);
		}
		return holder;
	}

	private class StoreViewHolder {
		private LinearLayout layout;
		private CircleImageView image;
		private TextView storeName;
		private TextView storeNumber;

		public StoreViewHolder(View view) {
			this.layout = (LinearLayout) view.findViewById(R.id.layout);
			this.image = (CircleImageView) view.findViewById(R.id.image);
			this.storeName = (TextView) view.findViewById(R.id.store_name);
			this.storeNumber = (TextView) view.findViewById(R.id.store_number);
		}
	}
}
