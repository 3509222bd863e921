/*
 * Base for single-layout list adapters that keep their rows in an ArrayList created once in the
 * constructor. getView gets a ViewHolder for the given layout, reusing convertView where possible,
 * and passes it to the subclass's bindView together with the item at that position.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {

	protected Context context;

	/**
	 * Layout ID of item view
	 */
	private int layoutId;

	protected List<T> items;

	protected LayoutInflater inflater;

	protected ViewGroup parent;

	public BaseListAdapter(Context context, int layoutId) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		items = new ArrayList<T>();
		this.layoutId = layoutId;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Replaces the contents in place, so the list returned by getList stays the same object; a
	 * null or empty argument just empties it.
	 */
	public void setItems(List<T> items) {
		this.items.clear();
		addItems(items);
		notifyDataSetChanged();
	}

	public void addItems(List<T> items) {
		if (items != null && items.size() > 0) {
			this.items.addAll(items);
		}
		notifyDataSetChanged();
	}

	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	public List<T> getItems() {
		return items;
	}

	/**
	 * Returns the live list; a caller that changes it must call notifyDataSetChanged, as
	 * BankCardAdapter's DeleteTask does after a removal.
	 */
	public List<T> getList() {
		return items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Keeps the most recent parent for subclasses.
		this.parent = parent;
		ViewHolder h = ViewHolder.obtain(context, convertView,
				parent, layoutId, position);
		bindView(h, getItem(position));
		return h.getRootView();
	}

	public abstract void bindView(ViewHolder holder, T item);

}
