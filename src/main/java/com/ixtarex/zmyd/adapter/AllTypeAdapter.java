/*
 * Shows a list of selectable type entries, one row per AllTypeBean, each with its name and a check
 * icon that appears only when the bean's isselect flag is true. Callers replace the whole list
 * with setData or append to it with addData, and both refresh the list view. Rows are recycled:
 * getView inflates the layout only when no view is passed in, and getViewHolder caches the
 * looked-up child views in the view's tag so later binds skip findViewById.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.AllTypeBean;

import java.util.ArrayList;
import java.util.List;

public class AllTypeAdapter extends BaseAdapter {
    private Context context;
    /**
     * Created empty in the constructor and changed in place by setData and addData, so the adapter
     * keeps its own list instead of holding the caller's.
     */
    private List<AllTypeBean> typeList;

    public AllTypeAdapter(Context context) {
        this.context = context;
        typeList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return typeList == null ? 0 : typeList.size();
    }

    public void setData(List<AllTypeBean> list) {
        // Clearing first makes setData a full replacement; a null or empty list leaves the adapter
        // empty.
        typeList.clear();
        addData(list);
        notifyDataSetChanged();
    }

    public void addData(List<AllTypeBean> list) {
        // A null or empty list adds nothing, but the list is still refreshed.
        if (list != null && list.size() > 0) {
            typeList.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return typeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_popwinido_goods_type, null);
        }

        ViewHolder viewHolder = getViewHolder(convertView);
        AllTypeBean typeBean = typeList.get(position);

        viewHolder.typeName.setText(typeBean.name);

        // Both branches set the text colour and the icon visibility, so a recycled row never keeps
        // the previous item's selected look.
        if (typeBean.isselect) {
            viewHolder.typeName.setTextColor(Color.parseColor("#596490"));
            viewHolder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.typeName.setTextColor(Color.parseColor("#444444"));
            viewHolder.selectIcon.setVisibility(View.GONE);
        }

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
        private TextView typeName;
        private ImageView selectIcon;

        public ViewHolder(View convertView) {
            typeName = (TextView) convertView.findViewById(R.id.type);
            selectIcon = (ImageView) convertView.findViewById(R.id.type_select);
        }
    }
}
