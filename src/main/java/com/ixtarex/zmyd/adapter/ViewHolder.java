/*
 * A generic row holder for list adapters. It inflates a layout, tags the root with itself, and
 * caches child views by id so that each id is found once. obtain is the entry point: it creates a
 * holder for a new row or takes the one from a recycled view's tag. The setters then bind data,
 * and each returns the holder so that calls can be chained.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixtarex.zmyd.unit.ImageLoaderUtil;

public class ViewHolder {
	private View root;
	private int position;
	private SparseArray<View> views;

	public ViewHolder(Context context, ViewGroup parent, int id, int position) {
		this.position = position;
		this.views = new SparseArray<>();
		// Passing the parent with attach false applies its layout params without adding the row to
		// it.
		this.root = LayoutInflater.from(context).inflate(id, parent, false);
		this.root.setTag(this);
	}

	public static ViewHolder obtain(Context context, View convertView, ViewGroup parent, int id, int position) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder(context, parent, id, position);
		} else {
			// A recycled view must have been built by this class, or its tag is not a ViewHolder
			// and the cast fails.
			holder = (ViewHolder) convertView.getTag();
			holder.position = position;
		}
		return holder;
	}

	public <T extends View> T findView(int id) {
		View view = views.get(id);
		// A null lookup result is stored too, but get still returns null, so a missing id is
		// searched again on each call.
		if (view == null) {
			view = root.findViewById(id);
			views.put(id, view);
		}
		// Unchecked cast: the caller's target type decides it, and a wrong type throws at the
		// assignment.
		return (T) view;
	}

	public View getRootView() {
		return root;
	}

	public ViewHolder setText(int id, String text) {
		TextView view = findView(id);
		view.setText(text);
		return this;
	}

	public ViewHolder setImageResource(int id, int resId) {
		ImageView view = findView(id);
		view.setImageResource(resId);
		return this;
	}

	public ViewHolder setImageUrl(int id, String url) {
		ImageView view = findView(id);
		// An empty or null URL skips the load; setImageUrlAlways below passes every URL through.
		if (!TextUtils.isEmpty(url)) {
			ImageLoaderUtil.displayImage(url, view);
		}
		return this;
	}

	public ViewHolder setImageUrlAlways(int id, String url) {
		ImageView view = findView(id);
		ImageLoaderUtil.displayImage(url, view);
		return this;
	}

	public ViewHolder setBitmap(int id, Bitmap bitmap) {
		ImageView view = findView(id);
		view.setImageBitmap(bitmap);
		return this;
	}

	public ViewHolder setButtonClick(int id, View.OnClickListener listener) {
		Button view = findView(id);
		view.setOnClickListener(listener);
		return this;
	}

	public ViewHolder setLayoutClick(int id, View.OnClickListener listener) {
		LinearLayout view = findView(id);
		view.setOnClickListener(listener);
		return this;
	}

	public ViewHolder setTextClick(int id, View.OnClickListener listener) {
		TextView view = findView(id);
		view.setOnClickListener(listener);
		return this;
	}

	/**
	 * True makes the bar an indicator only: it is disabled, so the user cannot change it.
	 */
	public ViewHolder setRating(int id, int rating, boolean isIndicator) {
		RatingBar view = findView(id);
		view.setRating(rating);
		view.setEnabled(!isIndicator);
		return this;
	}
}
