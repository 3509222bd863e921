/*
 * Shows the user's collected stores, one row per MyCollectionStoreBean, with logo, store number
 * and name. getView rebinds recycled rows through a cached ItemHolder. The delete button confirms,
 * then sends a cancel-collect request of type "store" with the store id; CancelCallback drops the
 * row from items when the reply arrives. Tapping a row opens StoreDetailsActivity for that store.
 */
package com.ixtarex.zmyd.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.MyCollectionStoreBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.activity.StoreDetailsActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CommonDialog;

import java.util.ArrayList;
import java.util.List;

public class MyCollectionStoreAdapter extends BaseAdapter {

	/**
	 * Sent with store_id to cancelCollect as the kind of collection entry to cancel.
	 */
	private final String type = "store";
	
	/**
	 * Public, and read by CancelCallback as well; every index into it must be within 0..size-1.
	 */
	public List<MyCollectionStoreBean> items;
	private Context context;

	public MyCollectionStoreAdapter(Context context) {
		this.items = new ArrayList<MyCollectionStoreBean>();
		this.context = context;
	}

	@Override
	public int getCount() {
		// Zero only if a caller sets the public field to null, since the constructor always
		// creates a list.
		return items == null ? 0 : items.size();
	}

	public void setItems(List<MyCollectionStoreBean> items) {
		// Clearing first makes this a replace; null or empty input leaves no rows.
		this.items.clear();
		this.addItems(items);
		this.notifyDataSetChanged();
	}

	public void addItems(List<MyCollectionStoreBean> items) {
		// Ignores null or empty input but still refreshes the view.
		if (items != null && items.size() > 0) {
			this.items.addAll(items);
		}
		this.notifyDataSetChanged();
	}

	public void removeItem(int position) {
		// Rows after the position move up by one; an invalid position throws.
		this.items.remove(position);
		this.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as id, so ids shift after removals.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only a null convertView is inflated; otherwise the recycled row is overwritten field by
		// field below.
		if (convertView == null)
			convertView = View.inflate(context, R.layout.item_my_collection_store, null);
		ItemHolder holder = getHolder(convertView);
		final MyCollectionStoreBean bean = items.get(position);
		// With no logo, the recycled row's image is cleared.
		ImageLoaderUtil.displayImage(bean.logo, holder.image);
		// The prefix is a fixed label placed before the store's code_number.
		holder.storeNumber.setText("店铺编号：" + bean.code_number);
		// A non-empty is_close greys the name and appends that text in brackets; the other branch
		// restores the normal colour for recycled rows.
		if (!TextUtils.isEmpty(bean.is_close)) {
			holder.storeName.setTextColor(Color.parseColor("#a9a9a9"));
			holder.storeName.setText(bean.store_name + "(" + bean.is_close + ")");
		} else {
			holder.storeName.setTextColor(Color.parseColor("#444444"));
			holder.storeName.setText(bean.store_name);
		}
		// Reset on every bind so the closure holds this row's bean and position.
		holder.deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonDialog.Builder builder = new CommonDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage("确定取消收藏?");
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The position passed to the callback is the one this row had when bound.
						ApiRequests.cancelCollect(context, bean.store_id, type, new CancelCallback(context, dialog,position));
					}
				});
				builder.create().show();
			}
		});
		// Unlike the goods and service lists, a closed store still opens its details; the extra
		// key here is "store_id", and the context must be an Activity.
		holder.layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) context).startActivityForResult(new Intent(context, StoreDetailsActivity.class).putExtra("store_id", bean.store_id), 11);
			}
		});
		return convertView;
	}

	/**
	 * The tag is empty only on a freshly inflated row, so the holder is made and attached once.
	 */
	private ItemHolder getHolder(View view) {
		ItemHolder holder = (ItemHolder) view.getTag();
		if (holder == null) {
			holder = new ItemHolder(view);
			view.setTag(holder);
		}
		return holder;
	}

	/**
	 * Caches the child views of item_my_collection_store.
	 */
	private class ItemHolder {
		
		private LinearLayout layout;
		private ImageView image;
		private TextView storeName;
		private TextView storeNumber;
        private Button deleteButton;

		public ItemHolder(View view) {
			layout = (LinearLayout) view.findViewById(R.id.layout);
			image = (ImageView) view.findViewById(R.id.image);
			storeName = (TextView) view.findViewById(R.id.store_name);
			storeNumber = (TextView) view.findViewById(R.id.store_number);
			deleteButton = (Button) view.findViewById(R.id.btn_delete);
		}
	}

	/**
	 * Reacts to the cancel-collect reply for one row; the constructor passes a wait message to
	 * withLoading.
	 */
	class CancelCallback extends ApiResponseHandler {

		private DialogInterface dialog;
		private int position;
		
		public CancelCallback(Context context, DialogInterface dialog, int position) {
			super(context);
			withLoading("请稍候...");
			this.dialog = dialog;
			this.position = position;
		}

		@Override
		public void onInfoString(String info) {
			// After the parent's handling, the dialog closes, a toast confirms, and the stored
			// position is removed before the list redraws.
			super.onInfoString(info);
			dialog.dismiss();
			ToastUtils.showToast("成功取消收藏", MyCollectionStoreAdapter.this.context);
			items.remove(position);
			notifyDataSetChanged();
		}
	}
}
