/*
 * Shows sort options from GoodsOrderByOrStoresOrderByBean in the same row layout as the type
 * picker. Each row shows the option's name, coloured and marked with a check icon when its
 * isselect flag is set. setData replaces the options and addData appends to them, and both refresh
 * the list. Each bind also logs the option's name and flag through LogUtil.logError. Rows reuse
 * views and keep a holder in the view tag.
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
import com.ixtarex.zmyd.bean.GoodsOrderByOrStoresOrderByBean;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class OrderByAdapter extends BaseAdapter {
    private Context context;
    /**
     * Created empty here and only changed in place. The items are the caller's own bean objects,
     * so flipping isselect on them and then refreshing changes which row is highlighted.
     */
    private List<GoodsOrderByOrStoresOrderByBean> orderList;

    public OrderByAdapter(Context context) {
        this.context = context;
        orderList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return orderList == null ? 0 : orderList.size();
    }

    public void setData(List<GoodsOrderByOrStoresOrderByBean> list) {
        orderList.clear();
        addData(list);
        notifyDataSetChanged();
    }

    public void addData(List<GoodsOrderByOrStoresOrderByBean> list) {
        // Null or empty input adds nothing, but the list is still refreshed.
        if (list != null && list.size() > 0) {
            orderList.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return orderList.get(position);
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
        GoodsOrderByOrStoresOrderByBean typeBean = orderList.get(position);

        viewHolder.typeName.setText(typeBean.name);
        LogUtil.logError(typeBean.name+typeBean.isselect);
        // Both branches set the text colour and the icon visibility, so a recycled row never keeps
        // the look of its previous option.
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
