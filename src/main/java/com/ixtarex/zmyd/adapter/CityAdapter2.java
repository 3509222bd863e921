/*
 * Builds a two-level city picker. Each row shows one letter heading and a nested
 * MyListViewForScrollView. That inner list gets its own CityItemAdapter, filled from the
 * CityBean's list of cities. setCities replaces the groups and addCities appends them, and both
 * refresh the list.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.CityBean;
import com.ixtarex.zmyd.view.MyListViewForScrollView;

import java.util.ArrayList;
import java.util.List;

public class CityAdapter2 extends BaseAdapter {
	private Context context;
	private List<CityBean> cities;
	private CityItemAdapter citysAdapter;

	public CityAdapter2(Context context) {
		this.context = context;
		this.cities = new ArrayList<CityBean>();
	}

	@Override
	public int getCount() {
		return cities == null ? 0 : cities.size();
	}

	/**
	 * Clears and refills the same list; a null or empty argument leaves no rows.
	 */
	public void setCities(List<CityBean> list) {
		this.cities.clear();
		addCities(list);
		notifyDataSetChanged();
	}

	public void addCities(List<CityBean> list) {
		if (list != null && list.size() > 0) {
			this.cities.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return cities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_city, null);
		}
		ViewHolder vh = getViewHolder(convertView);
		final CityBean bean = cities.get(position);
		vh.letterView.setText(bean.letter);

		// Makes a fresh inner adapter on every getView, including recycled rows, so the field only
		// points to the adapter built most recently.
		citysAdapter = new CityItemAdapter(context);
		vh.citysList.setAdapter(citysAdapter);
		citysAdapter.setCitys(bean.list);
		return convertView;
	}

	/**
	 * Caches the holder in the view's tag, so the findViewById lookups run once per inflated view.
	 */
	private ViewHolder getViewHolder(View convertView) {
		ViewHolder vh = (ViewHolder) convertView.getTag();
		if (vh == null) {
			vh = new ViewHolder(convertView);
			convertView.setTag(vh);
		}
		return vh;
	}

	private class ViewHolder {
		private TextView letterView;
		private MyListViewForScrollView citysList;

		public ViewHolder(View convertView) {
			letterView = (TextView) convertView.findViewById(R.id.city_char);
			citysList = (MyListViewForScrollView) convertView.findViewById(R.id.list);
		}
	}

}
