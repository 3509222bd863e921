/*
 * Lists help categories from HelpTypeBean by name and routes taps by the child flag. A category
 * with children opens another HelpTypeActivity with its id as "cat_id", so categories can nest to
 * any depth, while a leaf opens HelpActivity with its id as "id". Both pass the name as "title".
 * setData replaces the entries and addData appends to them, and rows reuse the item_help layout
 * with a holder cached in the view tag.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.HelpTypeBean;
import com.ixtarex.zmyd.ui.activity.HelpActivity;
import com.ixtarex.zmyd.ui.activity.HelpTypeActivity;

import java.util.ArrayList;
import java.util.List;

public class HelpTypeAdapter extends BaseAdapter {
    private Context context;
    /**
     * Owned by the adapter, created empty and only ever changed in place.
     */
    private List<HelpTypeBean> helpTypeList;

    public HelpTypeAdapter(Context context) {
        this.context = context;
        helpTypeList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return helpTypeList == null ? 0 : helpTypeList.size();
    }

    public void setData(List<HelpTypeBean> list) {
        helpTypeList.clear();
        addData(list);
        notifyDataSetChanged();
    }

    public void addData(List<HelpTypeBean> list) {
        // Null or empty input adds nothing, but the list still refreshes.
        if (list != null && list.size() > 0) {
            helpTypeList.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return helpTypeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_help, null);
        }

        ViewHolder viewHolder = getViewHolder(convertView);
        final HelpTypeBean helpType = helpTypeList.get(position);
        viewHolder.titleView.setText(helpType.name);
        // The listener is set again on each bind with the current helpType captured, so a recycled
        // row routes by the category it now shows.
        viewHolder.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two screens read the id under different extra keys, "cat_id" and "id", so
                // keep them apart when changing either branch.
                if (helpType.child) {
                    context.startActivity(new Intent(context, HelpTypeActivity.class).putExtra("cat_id", helpType.id).putExtra("title", helpType.name));
                } else {
                    context.startActivity(new Intent(context, HelpActivity.class).putExtra("id", helpType.id).putExtra("title", helpType.name));
                }
            }
        });

        return convertView;
    }

    private ViewHolder getViewHolder(View convertView) {
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        return viewHolder;
    }

    private class ViewHolder {
        private TextView titleView;

        public ViewHolder(View convertView) {
            titleView = (TextView) convertView.findViewById(R.id.help_name);
        }
    }
}
