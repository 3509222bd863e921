/*
 * Shows a list of plain strings, one per row, in an inflated single-text layout. No method here
 * adds or replaces items, so callers fill the public items list directly and then call
 * notifyDataSetChanged to redraw the list. Rows are recycled: getView inflates only when no
 * convertView is given, and it caches the text view in a holder stored as the view's tag.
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

/**
 * 字符串列表填充器
 */
public class AlertStringAdapter extends BaseAdapter {
    private Context context;
    /**
     * Public and mutable. getCount treats null as empty, but getItem and getView index it with no
     * such check.
     */
    public List<String> items;

    public AlertStringAdapter(Context context){
        this.context = context;
        items = new ArrayList<>();
    }
    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return  items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_altertdialog, null);
        }
        getHolder(convertView).textView.setText(items.get(position));
        return convertView;
    }

    private AlertStringViewHolder getHolder(View convertView) {
        AlertStringViewHolder holder = (AlertStringViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new AlertStringViewHolder(convertView);
            convertView.setTag(holder);
        }
        return holder;
    }

    private class AlertStringViewHolder {
        public TextView textView;

        public AlertStringViewHolder(View convertView) {
            textView = (TextView) convertView.findViewById(R.id.text);
        }
    }
}
