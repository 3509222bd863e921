/*
 * Lists help articles from HelpBean, one title per row. Tapping a title opens WebActivity with the
 * article's content in "extras_data" and its title in "extras_title". setData replaces the entries
 * and addData appends to them. Rows are recycled through a holder kept in each view's tag.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.HelpBean;
import com.ixtarex.zmyd.ui.activity.WebActivity;

import java.util.ArrayList;
import java.util.List;

public class HelpAdapter extends BaseAdapter {
    private Context context;
    /**
     * Created in the constructor and changed only in place, by setData and addData.
     */
    private List<HelpBean> helpList;

    public HelpAdapter(Context context) {
        this.context = context;
        helpList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return helpList == null ? 0 : helpList.size();
    }

    public void setData(List<HelpBean> list) {
        // Clearing first makes setData a full replacement; passing null leaves the list empty.
        helpList.clear();
        addData(list);
        notifyDataSetChanged();
    }

    public void addData(List<HelpBean> list) {
        // Null or empty input is skipped, but notifyDataSetChanged still runs.
        if (list != null && list.size() > 0) {
            helpList.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return helpList.get(position);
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
        final HelpBean helpBean = helpList.get(position);
        viewHolder.titleView.setText(helpBean.title);
        // The listener is replaced on every bind and captures the final helpBean for this
        // position, so a recycled row opens the article it shows now and not the one it first
        // showed.
        viewHolder.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, WebActivity.class).putExtra("extras_data",helpBean.content).putExtra("extras_title",helpBean.title));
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
