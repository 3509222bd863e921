/*
 * Lists city search results by name and hands the tapped one back to the caller.
 * replaceSearchCities and appendSearchCities change the backing list and notify the view. getView
 * binds each recycled row and attaches a click listener that sets an OK result carrying region_id
 * and name, then finishes the host, so the context must be an Activity.
 */
package com.ixtarex.zmyd.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.SearchCityBean;

import java.util.ArrayList;
import java.util.List;

public class SearchCityListAdapter extends BaseAdapter {
    private Context context;
    private List<SearchCityBean> searchCities;

    public SearchCityListAdapter(Context context){
        this.context = context;
        searchCities = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return searchCities == null ? 0 : searchCities.size();
    }

    /**
     * Clearing first means a null or empty argument empties the list.
     */
    public void replaceSearchCities(List<SearchCityBean> cities) {
        this.searchCities.clear();
        appendSearchCities(cities);
        notifyDataSetChanged();
    }

    public void appendSearchCities(List<SearchCityBean> cities) {
        // Empty input still notifies, so the view reflects the current list.
        if (cities != null && cities.size() > 0) {
            this.searchCities.addAll(cities);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return searchCities.get(position);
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
        SearchCityViewHolder holder = getHolder(convertView);
        final SearchCityBean city = searchCities.get(position);
        holder.nameView.setText(city.name);
        // Bound anew in every getView because rows are recycled. The result takes its region_id
        // extra from the bean's region_id field.
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity)context).setResult(((Activity)context).RESULT_OK,
                        new Intent().putExtra("region_id", city.region_id).putExtra("name", city.name));
                ((Activity)context).finish();
            }
        });
        return convertView;
    }

    /**
     * Reads the holder cached in the tag and creates it on the first bind of a freshly inflated
     * row, so the lookup is not repeated.
     */
    private SearchCityViewHolder getHolder(View convertView) {
        SearchCityViewHolder holder = (SearchCityViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new SearchCityViewHolder(convertView);
            convertView.setTag(holder);
        }
        return holder;
    }

    private class SearchCityViewHolder {
        private TextView nameView;

        public SearchCityViewHolder(View convertView) {
            nameView = (TextView) convertView.findViewById(R.id.city_name);
        }
    }
}
