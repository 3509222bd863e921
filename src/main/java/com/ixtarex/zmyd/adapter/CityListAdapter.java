/*
 * Lists cities by name and returns the tapped one to the calling screen. replaceCities and
 * appendCities update the backing list and notify the view. getView binds each recycled row and
 * sets a click listener that puts the city's id and name into a result intent and finishes the
 * host, so the adapter's context must be an Activity.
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
import com.ixtarex.zmyd.bean.CityBean;

import java.util.ArrayList;
import java.util.List;

public class CityListAdapter extends BaseAdapter {
    private Context context;
    private List<CityBean.Citys> cities;

    public CityListAdapter(Context context){
        this.context = context;
        cities = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return cities == null ? 0 : cities.size();
    }

    /**
     * The list is cleared first, so a null or empty argument leaves it empty; appendCities then
     * adds the new cities and notifies.
     */
    public void replaceCities(List<CityBean.Citys> cities) {
        this.cities.clear();
        appendCities(cities);
        notifyDataSetChanged();
    }

    public void appendCities(List<CityBean.Citys> cities) {
        // Null or empty input adds nothing, but the view is still notified and redraws.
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
            convertView = View.inflate(context, R.layout.item_citys_city, null);
        }
        CityViewHolder holder = getHolder(convertView);
        final CityBean.Citys city = cities.get(position);
        holder.nameView.setText(city.name);
        // Reassigned on every bind because rows are recycled; a stale listener would return the
        // city the row showed before.
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity)context).setResult(((Activity)context).RESULT_OK,
                        new Intent().putExtra("region_id", city.id).putExtra("name", city.name));
                ((Activity)context).finish();
            }
        });
        return convertView;
    }

    /**
     * The holder is kept in the view's tag, so findViewById runs once per inflated row rather than
     * once per bind.
     */
    private CityViewHolder getHolder(View convertView) {
        CityViewHolder holder = (CityViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new CityViewHolder(convertView);
            convertView.setTag(holder);
        }
        return holder;
    }

    private class CityViewHolder {
        private TextView nameView;

        public CityViewHolder(View convertView) {
            nameView = (TextView) convertView.findViewById(R.id.city_name);
        }
    }
}
