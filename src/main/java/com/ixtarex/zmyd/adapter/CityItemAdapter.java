/*
 * Lists the cities of one letter group and makes each name tappable. A tap turns the city into a
 * one-entry SearchCityBean list and saves it as the location in SessionCache. It then requests the
 * region detail and closes the hosting screen. For this reason the context passed in must be an
 * Activity.
 */
package com.ixtarex.zmyd.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.CityBean.Citys;
import com.ixtarex.zmyd.bean.SearchCityBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class CityItemAdapter extends BaseAdapter {
	private Context context;
	private List<Citys> citys;

	public CityItemAdapter(Context context) {
		this.context = context;
		this.citys = new ArrayList<Citys>();
	}

	@Override
	public int getCount() {
		return citys == null ? 0 : citys.size();
	}

	public void setCitys(List<Citys> list) {
		this.citys.clear();
		addCitys(list);
		notifyDataSetChanged();
	}

	public void addCitys(List<Citys> list) {
		if (list != null && list.size() > 0) {
			this.citys.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return citys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_citys_city, null);
		}
		ViewHolder vh = getViewHolder(convertView);
		final Citys bean = citys.get(position);
		vh.nameView.setText(bean.name);
		vh.nameView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a one-element JSON array by hand and parses it with Gson, e.g. id 12 and
				// name "A" give [{"region_id":"12","name":"A"}] and one SearchCityBean.
				String info =	"[{\"region_id\":\""+bean.id+"\",\"name\":\""+bean.name+"\"}]";
				Gson gson = new Gson();
				List<SearchCityBean> scb = gson.fromJson(info, new TypeToken<List<SearchCityBean>>() {
		        }.getType());
				// Saves the location before any request, so it is stored whatever the server
				// answers.
				SessionCache.saveLocation(scb);
				// Only logs the reply; the activity is finished right after the request is sent,
				// without waiting for it.
				ApiRequests.fetchRegionDetail(context, bean.id, new ApiResponseHandler(context) {
					@Override
					public void onInfoString(String info) {
						super.onInfoString(info);
						LogUtil.logError(info);
					}
				});
				((Activity)context).finish();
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
		private TextView nameView;

		public ViewHolder(View convertView) {
			nameView = (TextView) convertView.findViewById(R.id.city_name);
		}
	}

}
