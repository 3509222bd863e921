/*
 * Shows a list of plain strings, one per row, in the item_good_details_desc layout. setData
 * replaces the contents and addData appends to them, and both refresh the view. Rows are recycled,
 * and each view keeps a holder in its tag, so the text view is looked up only once per row view.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtarex.zmyd.R;

import java.util.ArrayList;
import java.util.List;

public class GoodsDescAdapter extends BaseAdapter {
    private Context context;
    /**
     * Owned by the adapter and changed in place; the caller's lists are only copied in with
     * addAll.
     */
    private List<String> descList;

    public GoodsDescAdapter(Context context) {
        this.context = context;
        descList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return descList == null ? 0 : descList.size();
    }

    public void setData(List<String> list) {
        descList.clear();
        addData(list);
        notifyDataSetChanged();
    }

    public void addData(List<String> list) {
        // A null or empty list is ignored, but the list is still refreshed, so setData(null)
        // simply empties it.
        if (list != null && list.size() > 0) {
            descList.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return descList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_good_details_desc, null);
        }

        ViewHolder viewHolder = getViewHolder(convertView);
        viewHolder.descView.setText(descList.get(position));

        return convertView;
    }

    private ViewHolder getViewHolder(View convertView) {
        // The tag is null only on a newly inflated view, so the holder is built once for each row
        // view.
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        return viewHolder;
    }

    private class ViewHolder {
        private TextView descView;

        public ViewHolder(View convertView) {
            descView = (TextView) convertView.findViewById(R.id.desc);
        }
    }
}
