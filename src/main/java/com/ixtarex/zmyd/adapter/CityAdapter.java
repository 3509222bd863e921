/*
 * Shows a list of city names and lets the user pick one. Tapping a row saves that city as the
 * session location, asks the server for the region's details and closes the hosting screen. Row
 * views are recycled, and each keeps its holder in the view tag. setCities replaces the list and
 * addCities appends to it.
 */
package com.ixtarex.zmyd.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.SearchCityBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class CityAdapter extends BaseAdapter {
	private List<SearchCityBean> cities;
	private Context context;

	public CityAdapter(Context context) {
		this.context = context;
		cities = new ArrayList<SearchCityBean>();
	}

	@Override
	public int getCount() {
		if (cities == null) {
			return 0;
		} else {
			return cities.size();
		}
	}

	/**
	 * Clears the list and then delegates to addCities, so a null or empty argument leaves the
	 * adapter empty; observers are notified twice.
	 */
	public void setCities(List<SearchCityBean> cities) {
		this.cities.clear();
		addCities(cities);
		notifyDataSetChanged();
	}

	/**
	 * Appends the cities; null or empty input changes nothing, but observers are still notified.
	 */
	public void addCities(List<SearchCityBean> cities) {
		if (cities != null && cities.size() > 0) {
			this.cities.addAll(cities);
		}
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return cities.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so ids shift whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_citys_city, null);
		}
		CityViewHolder holder = getHolder(convertView);
		final SearchCityBean city = cities.get(position);
		holder.cityName.setText(city.name);
		holder.cityName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a one-element JSON array from region_id and name and parses it back with
				// Gson, giving the List<SearchCityBean> shape that saveLocation takes.
				String strUser = "[{\"region_id\":\"" + city.region_id + "\",\"name\":\"" + city.name + "\"}]";
				List<SearchCityBean> list = new Gson().fromJson(strUser, new TypeToken<List<SearchCityBean>>() {
				}.getType());
				SessionCache.saveLocation(list);

				LogUtil.logError("当前城市id  ========  " + city.region_id);
				// The response is only logged. The hosting Activity is finished right after the
				// request is sent, without waiting for it, and context must be an Activity for
				// that cast.
				ApiRequests.fetchRegionDetail(context, city.region_id, new ApiResponseHandler(context) {
					@Override
					public void onInfoString(String info) {
						super.onInfoString(info);
						LogUtil.logError(info);
					}

				});

				((Activity) context).finish();
			}
		});
		return convertView;
	}

	/**
	 * Reuses the holder stored in the view tag and creates one only the first time a row view is
	 * bound.
	 */
	private CityViewHolder getHolder(View view) {
		CityViewHolder holder = (CityViewHolder) view.getTag();
		if (holder == null) {
			holder = new CityViewHolder(view);
			view.setTag(holder);
		}
		return holder;
	}

	private class CityViewHolder {
		private TextView cityName;

		public CityViewHolder(View view) {
			this.cityName = (TextView) view.findViewById(R.id.city_name);
		}
	}
}
