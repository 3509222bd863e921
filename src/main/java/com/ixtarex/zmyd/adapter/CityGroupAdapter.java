/*
 * Shows cities grouped under a letter heading: each row of this list holds the group's letter and
 * a nested MyListViewForScrollView filled by a CityListAdapter with that group's cities. The group
 * list is owned by this adapter and is replaced or extended through setCities and addCities. Every
 * getView builds a fresh inner adapter for the row it binds.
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

public class CityGroupAdapter extends BaseAdapter {
    private Context context;

    private List<CityBean> cities;

    /**
     * Holds only the inner adapter created by the most recent getView call; each row's nested list
     * keeps its own adapter reference.
     */
    private CityListAdapter innerAdapter;

    public CityGroupAdapter(Context context) {
        super();
        this.context = context;
        cities = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return cities == null ? 0 : cities.size();
    }

    /**
     * Empties the owned list before adding, so passing null or an empty list leaves the adapter
     * with no groups.
     */
    public void setCities(List<CityBean> cities) {
        this.cities.clear();
        addCities(cities);
        notifyDataSetChanged();
    }


    public void addCities(List<CityBean> cities) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_city, null);
        }
        CityViewHolder holder = getViewHolder(convertView);
        CityBean group = cities.get(position);
        holder.letterView.setText(group.letter);

        // A new inner adapter on each bind means a recycled row never keeps the cities of the
        // group it showed before.
        innerAdapter = new CityListAdapter(context);
        holder.cityList.setAdapter(innerAdapter);
        innerAdapter.replaceCities(group.list);
        return convertView;
    }

    private CityViewHolder getViewHolder(View view) {
        CityViewHolder holder = (CityViewHolder) view.getTag();
        if (holder == null) {
            holder = new CityViewHolder(view);
            view.setTag(holder);
        }
        return holder;
    }

    private class CityViewHolder {
        private TextView letterView;

        private MyListViewForScrollView cityList;

        public CityViewHolder(View view) {
            letterView = (TextView) view.findViewById(R.id.city_char);
            cityList = (MyListViewForScrollView) view.findViewById(R.id.list);
        }
    }
}
