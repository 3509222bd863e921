/*
 * Shows product specs as selectable rows: the row at selectedPosition gets the blue background and
 * dark text, and every other row is grey. specList and selectedPosition are public and have no
 * setter here, so callers fill or change them directly and must call notifyDataSetChanged for the
 * rows to redraw.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.GoodDetailsBean;

import java.util.ArrayList;
import java.util.List;

public class SpecsSelectAdapter extends BaseAdapter {

    private Context context;

    public List<GoodDetailsBean.Specs> specList;

    /**
     * Starts at 0, so the first spec shows as selected before any change; a value outside the list
     * highlights no row.
     */
    public int selectedPosition = 0; // 选中的位置

    public SpecsSelectAdapter(Context context) {
        this.context = context;
        specList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return specList == null ? 0 : specList.size();
    }

    @Override
    public Object getItem(int position) {
        return specList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if(view == null){
            // Inflating against the parent without attaching it gives the root view layout params
            // from the list.
            view = LayoutInflater.from(context).inflate(R.layout.list_item_good_selete_type,viewGroup,false);
        }

        ViewHolder viewHolder = getViewHolder(view);

        GoodDetailsBean.Specs specs = specList.get(position);

        // Forces the name to fill the row width on every bind, whatever width the layout file
        // gives it.
        ViewGroup.LayoutParams layoutParams = viewHolder.nameView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        viewHolder.nameView.setLayoutParams(layoutParams);

        // Each branch sets both the background and the text colour, so a recycled row drops its
        // previous state.
        if (selectedPosition == position) {//选中状态
            viewHolder.layout.setBackgroundResource(R.drawable.spec_blue);
            viewHolder.nameView.setTextColor(Color.parseColor("#4b5996"));
        } else {//未选状态
            viewHolder.layout.setBackgroundResource(R.drawable.spec_gray);
            viewHolder.nameView.setTextColor(Color.parseColor("#a9a9a9"));
        }

        viewHolder.nameView.setText(specs.name);

        return view;
    }

    private ViewHolder getViewHolder(View convertView){
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        return viewHolder;
    }

    private class ViewHolder {
        private LinearLayout layout;
        private TextView nameView;

        public ViewHolder(View convertView) {
            layout = (LinearLayout) convertView.findViewById(R.id.layout);
            nameView = (TextView) convertView.findViewById(R.id.name);
        }
    }
}
