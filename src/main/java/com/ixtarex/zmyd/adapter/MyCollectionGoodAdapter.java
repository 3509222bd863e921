/*
 * Shows the user's collected goods in a list, one row per MyCollectionGoodBean, with price,
 * struck-through original price, promotion label and a live countdown to the promotion's end.
 * Callers fill the list through setItems or addItems, and getView binds each row through a cached
 * ItemHolder. The delete button asks for confirmation and sends a cancel-collect request of type
 * "goods"; CancelCallback then drops the row when the reply arrives. While startRefresh is in
 * effect, refreshTask re-posts itself every second and calls notifyDataSetChanged, so getView
 * re-runs updateCountdown for each visible row. The loop ends when stopRefresh is called, or when
 * updateCountdown finds no promotion still running.
 */
package com.ixtarex.zmyd.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.MyCollectionGoodBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.activity.GoodsDateilsActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CommonDialog;
import com.ixtarex.zmyd.view.ScaleImageView;

import java.util.ArrayList;
import java.util.List;

public class MyCollectionGoodAdapter extends BaseAdapter {

	/**
	 * Passed to cancelCollect with the goods id as the kind of collection entry to cancel.
	 */
	private final String type = "goods";

	/**
	 * Public and shared with CancelCallback and hasActivePromotion; getView, getItem and
	 * removeItem index it directly, so positions must lie in 0..size-1.
	 */
	public List<MyCollectionGoodBean> items;
	private Context context;

	public MyCollectionGoodAdapter(Context context) {
		this.items = new ArrayList<MyCollectionGoodBean>();
		this.context = context;
	}

	@Override
	public int getCount() {
		// The null guard only matters if a caller reassigns the public field; the constructor
		// always starts with an empty list.
		return items == null ? 0 : items.size();
	}

	public void setItems(List<MyCollectionGoodBean> items) {
		// Clears first so the new list replaces rather than appends; a null or empty argument
		// leaves the adapter empty.
		this.items.clear();
		this.addItems(items);
		this.notifyDataSetChanged();
	}

	public void addItems(List<MyCollectionGoodBean> items) {
		// Null or empty input adds nothing but still notifies the view.
		if (items != null && items.size() > 0) {
			this.items.addAll(items);
		}
		this.notifyDataSetChanged();
	}

	public void removeItem(int position) {
		// An out-of-range position throws IndexOutOfBoundsException; rows after it shift down by
		// one.
		this.items.remove(position);
		this.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids change whenever a row before it is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are recycled: only a null convertView is inflated, otherwise an old row is rebound,
		// so every text, colour, visibility and listener below must be set again for the new bean.
		if (convertView == null)
			convertView = View.inflate(context, R.layout.item_my_collection_good, null);
		ItemHolder holder = getHolder(convertView);
		final MyCollectionGoodBean bean = items.get(position);
		ImageLoaderUtil.displayImage(bean.goods_thumb, holder.image);
		holder.price.setText("¥ " + bean.shop_price);
		holder.yuanPrice.setText("¥ " + bean.org_price);
		// setFlags replaces the whole flag set, including anti-aliasing, which is why
		// anti-aliasing is turned back on right after.
		holder.yuanPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		holder.yuanPrice.getPaint().setAntiAlias(true);
		// The label is set even when is_promote is empty; such rows hide it just below.
		holder.promote.setText(bean.is_promote + "：");
        // Runs for every row, including rows with no promotion, so binding a row whose end_date is
        // past or zero can stop the refresh through updateCountdown.
        updateCountdown(bean.end_date, holder.time);
		// Original price, label and countdown show only for promoted rows; both branches set
		// visibility because a recycled row may come from the other case.
		if (!TextUtils.isEmpty(bean.is_promote)) {
			holder.yuanPrice.setVisibility(View.VISIBLE);
			holder.promote.setVisibility(View.VISIBLE);
			holder.time.setVisibility(View.VISIBLE);
		} else {
			holder.yuanPrice.setVisibility(View.GONE);
			holder.promote.setVisibility(View.GONE);
			holder.time.setVisibility(View.GONE);
		}
		// A non-empty on_sale greys the name, appends the on_sale text in brackets, and makes the
		// row click below do nothing.
		if (!TextUtils.isEmpty(bean.on_sale)) {
			holder.goodName.setTextColor(Color.parseColor("#a9a9a9"));
			holder.goodName.setText(bean.goods_name + "("+ bean.on_sale +")");
		} else {
			holder.goodName.setTextColor(Color.parseColor("#444444"));
			holder.goodName.setText(bean.goods_name);
		}
		// Listeners are reset on every bind so a recycled button captures this row's bean and
		// position rather than the previous one's.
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
						// The callback receives the dialog and the position this row had when it
						// was bound.
						ApiRequests.cancelCollect(context, bean.goods_id, type, new CancelCallback(context, dialog,position));
					}
				});
				builder.create().show();
			}
		});
		holder.layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only rows with an empty on_sale open details; the context must be an Activity
				// for the cast, and request code 11 returns to that activity's onActivityResult.
				if (TextUtils.isEmpty(bean.on_sale)) {
					((Activity) context).startActivityForResult(new Intent(context, GoodsDateilsActivity.class).putExtra("id", bean.goods_id), 11);
				}
			}
		});
		return convertView;
	}

	/**
	 * A freshly inflated view has no tag, so the holder is built and stored once; later binds of
	 * the same view reuse it and skip the findViewById calls.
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
	 * Holds one row's child views from item_my_collection_good, looked up once by id.
	 */
	private class ItemHolder {
		private LinearLayout layout;
		private ScaleImageView image;
		private TextView goodName;
		private TextView price;
		private TextView yuanPrice;
		private TextView promote;
		private TextView time;
        private Button deleteButton;

		public ItemHolder(View view) {
			layout = (LinearLayout) view.findViewById(R.id.layout);
			image = (ScaleImageView) view.findViewById(R.id.image);
			goodName = (TextView) view.findViewById(R.id.good_name);
			price = (TextView) view.findViewById(R.id.price);
			yuanPrice = (TextView) view.findViewById(R.id.yuan_price);
			time = (TextView) view.findViewById(R.id.time);
			promote = (TextView) view.findViewById(R.id.promote);
			deleteButton = (Button) view.findViewById(R.id.btn_delete);
		}
	}

	/**
	 * Handles the cancel-collect reply for one row; the constructor passes a wait message to
	 * withLoading.
	 */
	class CancelCallback extends ApiResponseHandler {

		private DialogInterface dialog;
		private int position;

		public CancelCallback(Context context, DialogInterface dialog,int position) {
			super(context);
			withLoading("请稍候...");
			this.dialog = dialog;
			this.position = position;
		}

		@Override
		public void onInfoString(String info) {
			// After the parent handles the reply, the confirmation dialog is closed, a toast
			// confirms, and the stored position is removed from items before the list redraws.
			super.onInfoString(info);
			dialog.dismiss();
			ToastUtils.showToast("成功取消收藏", MyCollectionGoodAdapter.this.context);
			items.remove(position);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * True between startRefresh and stopRefresh; once it is cleared, the run already posted does
	 * nothing and makes no new post.
	 */
	private boolean running;
	
	//启动计时器
	public void startRefresh() {
		running = true;
		// Runs the first tick at once instead of waiting a second.
		refreshTask.run();
	}
	
	//关闭计时器
	public void stopRefresh(){
		running = false;
	}
	
	//设置倒计时
	private void updateCountdown(long endTime, TextView textView) {
		// endTime is in Unix seconds. A past end time shows all zeros; the refresh stops once no
		// promotion in the list is still running.
		long millis = endTime * 1000L - System.currentTimeMillis();
		if(millis <= 0L){	//时间到了 结束？
			textView.setText("0天0:0:0");
			// Stopping here ends the timer for the whole list once no row has a promotion whose
			// end is still ahead.
			if (!hasActivePromotion()) {
				stopRefresh();
			}
		}else{
			// Splits millis into days, hours, minutes and seconds with no zero padding: 90,061,000
			// ms gives 1天1:1:1, and 1,000,000 ms gives 0天0:16:40.
			textView.setText(millis / 86400000L 
					+ "天" + millis % 86400000L / 3600000L 
					+ ":" + millis % 86400000L % 3600000L / 60000L 
					+ ":" + millis % 86400000L % 3600000L % 60000L  / 1000L);
		}
	}

	/**
	 * Scans every row; only a non-empty is_promote with end_date, in seconds, later than now
	 * counts, so an empty list returns false.
	 */
	private boolean hasActivePromotion() {
		long now = System.currentTimeMillis();
		for (MyCollectionGoodBean bean : items) {
			if (!TextUtils.isEmpty(bean.is_promote) && bean.end_date * 1000L > now) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Built without a Looper argument, so posts run on the thread that constructed the adapter,
	 * which must have a Looper.
	 */
	private Handler handler = new Handler();
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			if (running) {
				// Re-posts before redrawing, giving one tick per second until running is cleared.
				handler.postDelayed(this, 1000L);
				MyCollectionGoodAdapter.this.notifyDataSetChanged();
			}
		}
	};
}
