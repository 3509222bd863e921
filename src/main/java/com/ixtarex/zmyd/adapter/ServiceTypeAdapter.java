/*
 * Lists strings for one service. The first row shows the full block: count, price and duration
 * from setServiceInfo, with the first string as the name. Every later row hides that block and
 * puts its own string in the time field. setServiceInfo does not notify the view, so its values
 * appear only on the next redraw, such as the one that setItems triggers.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;

import java.util.ArrayList;
import java.util.List;

public class ServiceTypeAdapter extends BaseAdapter {

    public String durationMinutes;
    public String count;
    public float price;
    public String typeName;
    public List<String> items;
    private Context context;

    /**
     * Arguments map in order to typeName, count, price and durationMinutes.
     */
    public void setServiceInfo(String tn, String cnt, float p, String duration) {
        count = cnt;
        price = p;
        durationMinutes = duration;
        typeName = tn;
    }

    public ServiceTypeAdapter(Context context) {
        items = new ArrayList<>();
        this.context = context;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public void setItems(List<String> items) {
        this.items.clear();
        appendItems(items);
        notifyDataSetChanged();
    }

    public void appendItems(List<String> items) {
        if (null != items && items.size() > 0) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_main_home_service_details_type_item, null);
        }
        ViewHolder holder = getHolder(convertView);

        // Row 0 must make itemLayout visible again, because a recycled view from a later row
        // arrives with it hidden.
        if (position == 0) {
            holder.itemLayout.setVisibility(View.VISIBLE);
            holder.countText.setText(count + "次");
            // price is a float, so it prints in Java's float form; for example, 88 shows as "¥
            // 88.0".
            holder.priceText.setText("¥ " + price);
            // For example, a duration of "60" gives 服务时长：60分钟/次.
            holder.timeText.setText("服务时长：" + durationMinutes + "分钟/次");
            holder.nameText.setText(items.get(position));
        } else {
            // Later rows reuse the time field for their string rather than the name field.
            holder.timeText.setText(items.get(position));
            holder.itemLayout.setVisibility(View.GONE);
        }

        return convertView;
    }

    private ViewHolder getHolder(View convertView) {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (null == holder) {
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        return holder;
    }

    private class ViewHolder {

        private LinearLayout itemLayout;
        private TextView nameText;
        private TextView countText;
        private TextView priceText;
        private TextView timeText;

        public ViewHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.service_name);
            countText = (TextView) view.findViewById(R.id.service_num);
            priceText = (TextView) view.findViewById(R.id.service_jiage);
            timeText = (TextView) view.findViewById(R.id.service_time);
            itemLayout = (LinearLayout) view.findViewById(R.id.ll_item);
        }
    }
}
