/*
 * Lists the stores on the order confirmation screen. Each row shows the store name and a nested
 * goods list backed by a new ConfirmGoodsAdapter. It also has an entry area that opens
 * StoreDetailsActivity for that store. The static stores field shares the live store list with
 * other code.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.ConFirmOrderGoodsBean;
import com.ixtarex.zmyd.ui.activity.StoreDetailsActivity;
import com.ixtarex.zmyd.view.MyListViewForScrollView;

import java.util.ArrayList;
import java.util.List;

public class ConfirmStoreAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Points to the storeList of the adapter built most recently; because setStores and addStores
	 * change that list in place, readers of this field see every update.
	 */
	public static List<ConFirmOrderGoodsBean.StoreBean> stores;
	private List<ConFirmOrderGoodsBean.StoreBean> storeList;
	private ConfirmGoodsAdapter goodsAdapter;

	public ConfirmStoreAdapter(Context context) {
		storeList = new ArrayList<ConFirmOrderGoodsBean.StoreBean>();
		stores = storeList;
		this.context = context;
	}

	@Override
	public int getCount() {
		return storeList == null ? 0 : storeList.size();
	}

	/**
	 * Clears and refills the same list object rather than replacing it, so the static alias stays
	 * valid.
	 */
	public void setStores(List<ConFirmOrderGoodsBean.StoreBean> list) {
		storeList.clear();
		addStores(list);
		notifyDataSetChanged();
	}

	public void addStores(List<ConFirmOrderGoodsBean.StoreBean> list) {
		if (list != null && list.size() > 0) {
			storeList.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return storeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_confirm_order,
					null);
		}
		ViewHolder vh = getViewHolder(convertView);
		final ConFirmOrderGoodsBean.StoreBean store = storeList.get(position);

		// Builds a fresh goods adapter for every row drawn; the field keeps only the last one.
		goodsAdapter = new ConfirmGoodsAdapter(context);
		vh.goodsList.setAdapter(goodsAdapter);
		goodsAdapter.setGoods(store.goods_list);
		vh.storeName.setText(store.store_name);
		vh.enter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the store's id under the "store_id" extra.
				context.startActivity(new Intent(context, StoreDetailsActivity.class).putExtra("store_id", store.store_id));
			}
		});
		return convertView;
	}

	private ViewHolder getViewHolder(View convertView) {
		ViewHolder vh = (ViewHolder) convertView.getTag();
		if (vh == null) {
			vh = new ViewHolder(convertView);
			convertView.setTag(vh);
		}
		return vh;
	}

	private class ViewHolder {
		private LinearLayout enter;
		private TextView storeName;
		private MyListViewForScrollView goodsList;

		public ViewHolder(View convertView) {
			enter = (LinearLayout) convertView.findViewById(R.id.enter);
			storeName = (TextView) convertView.findViewById(R.id.store_name);
			goodsList = (MyListViewForScrollView) convertView
					.findViewById(R.id.list);
		}
	}

}
