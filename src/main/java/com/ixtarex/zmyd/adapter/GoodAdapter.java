/*
 * Shows goods with an image, name, price and a promotion countdown. Logged-in users see shop_price
 * with org_price struck through beside it; other users see only org_price. startCountdown runs a
 * Handler task that re-posts itself every second and calls notifyDataSetChanged, so getView
 * redraws each remaining time. showRemaining stops the loop once no good has a future end_date.
 * stopCountdown only clears the flag, so one pending tick still runs and then does not re-post.
 */
package com.ixtarex.zmyd.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.GoodBean;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.activity.GoodsDateilsActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

public class GoodAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The list is public and changed in place, so outside changes need notifyDataSetChanged.
	 */
	public List<GoodBean> goods;

	/**
	 * countdownTask reads this flag before re-posting, so clearing it ends the loop at the next
	 * tick.
	 */
	private boolean running;
	private Handler handler;
	private Runnable countdownTask = new Runnable() {
		public void run() {
			if (running) {
				// The task re-posts before notifying, so ticks keep arriving every 1000 ms while
				// running is true.
				handler.postDelayed(this, 1000);
				notifyDataSetChanged();
			}
		}
	};

	public GoodAdapter(Context context) {
		// The no-argument Handler uses the constructing thread's Looper, so the adapter must be
		// built on a thread that has one, such as the UI thread.
		handler = new Handler();
		goods = new ArrayList<GoodBean>();
		this.context = context;
	}

	@Override
	public int getCount() {
		if (goods == null) {
			return 0;
		} else {
			return goods.size();
		}
	}

	public void setGoods(List<GoodBean> goods) {
		this.goods.clear();
		addGoods(goods);
		notifyDataSetChanged();
	}

	public void addGoods(List<GoodBean> goods) {
		if (goods != null && goods.size() > 0) {
			this.goods.addAll(goods);
		}
		notifyDataSetChanged();
	}

	public void clearGoods() {
		goods.clear();
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return goods.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_search_good, null);
		}
		GoodViewHolder holder = getHolder(convertView);
		final GoodBean good = goods.get(position);
		ImageLoaderUtil.displayImage(good.goods_thumb, holder.image);
		holder.goodName.setText(good.goods_name);
		// setFlags replaces every paint flag, which drops anti-aliasing; the next line turns it
		// back on.
		holder.yuanPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		holder.yuanPrice.getPaint().setAntiAlias(true);
		if (!SessionCache.isLoggedIn()) {
			holder.price.setText("¥ " + good.org_price);
			holder.yuanPrice.setVisibility(View.GONE);
			holder.yuanPrice.setText("");
		} else {
			holder.price.setText("¥ " + good.shop_price);
			holder.yuanPrice.setVisibility(View.VISIBLE);
			holder.yuanPrice.setText("原价:¥ " + good.org_price);
		}
		// The promotion label is always set, even when is_promote is empty; visibility below
		// decides whether it shows.
		holder.promote.setText(good.is_promote + "：");
		// This runs for every row, including rows without a promotion, so an ended row can trigger
		// the stop check.
		showRemaining(good.end_date, holder.time);
		if (!TextUtils.isEmpty(good.is_promote)) {
			holder.promote.setVisibility(View.VISIBLE);
			holder.time.setVisibility(View.VISIBLE);
		} else {
			holder.promote.setVisibility(View.GONE);
			holder.time.setVisibility(View.GONE);
		}

		// Opens the details screen with goods_id under "id" and request code 11, so the result
		// returns to the hosting Activity's onActivityResult.
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) context).startActivityForResult(new Intent(context, GoodsDateilsActivity.class).putExtra("id", good.goods_id), 11);
			}
		});

		return convertView;
	}

	private GoodViewHolder getHolder(View view) {
		GoodViewHolder holder = (GoodViewHolder) view.getTag();
		if (holder == null) {
			holder = new GoodViewHolder(view);
			view.setTag(holder);
		}
		return holder;
	}

	private class GoodViewHolder {
		private LinearLayout layout;
		private ImageView image;
		private TextView goodName;
		private TextView price;
		private TextView promote;
		private TextView time;
		private TextView yuanPrice;

		public GoodViewHolder(View view) {
			this.layout = (LinearLayout) view.findViewById(R.id.layout);
			this.image = (ImageView) view.findViewById(R.id.image);
			this.goodName = (TextView) view.findViewById(R.id.good_name);
			this.price = (TextView) view.findViewById(R.id.price);
			this.yuanPrice = (TextView) view.findViewById(R.id.yuan_price);
			this.time = (TextView) view.findViewById(R.id.time);
			this.promote = (TextView) view.findViewById(R.id.promote);
		}
	}

	/**
	 * Runs the task at once on the caller's thread; that run posts the next tick.
	 */
	public void startCountdown() {
		running = true;
		countdownTask.run();
	}

	public void stopCountdown() {
		running = false;
	}

	// end time is in seconds; shows the remaining days and h:m:s
	private void showRemaining(long time, TextView timeText) {
		// Turns end_date seconds into milliseconds left. For example, 90061000 ms left splits into
		// 1 day (86400000), 1 hour (3600000), 1 minute (60000) and 1 second, giving "1天1:1:1".
		// Fields are not zero-padded.
		time *= 1000;
		time -= System.currentTimeMillis();
		// An ended promotion shows zero; the countdown stops once no promotion in the list is still
		// running.
		if (time <= 0) {
			timeText.setText("0天0:0:0");
			if (!hasActivePromotion()) {
				stopCountdown();
			}
		} else {
			timeText.setText(time / (24 * 60 * 60 * 1000) + "天" + (time % (24 * 60 * 60 * 1000)) / (1000 * 60 * 60) + ":" + ((time % (24 * 60 * 60 * 1000))) % (1000 * 60 * 60) / (1000 * 60) + ":" + ((time % (24 * 60 * 60 * 1000))) % (1000 * 60 * 60) % (1000 * 60) / 1000);
		}
	}

	/**
	 * Returns true at the first good whose end_date, scaled to milliseconds, is after now. An
	 * empty list returns false.
	 */
	private boolean hasActivePromotion() {
		long now = System.currentTimeMillis();
		for (GoodBean good : goods) {
			if (good.end_date * 1000L > now) {
				return true;
			}
		}
		return false;
	}
}
