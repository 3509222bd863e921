/*
 * Shows a list of shoppes, each as a name and a picture scaled from the screen width, and opens
 * the store details screen when the picture is tapped. setItems and addItems fill the shared list,
 * and getView binds one entry per row through a ViewHolder kept in the view's tag. The tap handler
 * passes the entry's store info as JSON, along with its collect flag, name and id.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.HomeBean;
import com.ixtarex.zmyd.ui.activity.MainActivity;
import com.ixtarex.zmyd.ui.activity.StoreShopDetailsActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述:商圈Adapter
 */
public class ShoppeAdapter extends BaseAdapter {

    public List<HomeBean.Shoppe> items = new ArrayList<>();
    private Context context;

    public ShoppeAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // One row per entry; 0 rows when the list is empty.
        return items == null ? 0 : items.size();
    }


    /**
     * Clears and refills the same list object; null or empty input leaves the list empty.
     */
    public void setItems(List<HomeBean.Shoppe> list) {
        items.clear();
        addItems(list);
        notifyDataSetChanged();
    }

    public void addItems(List<HomeBean.Shoppe> list) {
        if (list != null && list.size() > 0) {
            items.addAll(list);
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_main_zhuangui, null);
        }
        ViewHolder vHolder = getHolder(convertView);

        vHolder.name.setText(items.get(position).slide_name);

        // Without a picture, the image view is cleared instead of keeping what a recycled row showed.
        ImageLoaderUtil.displayImage(items.get(position).slide_pic, vHolder.image);
        // The listener looks up the entry by position when the tap happens, so it reads whatever
        // the list holds at that index at that moment.
        vHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // storemain is serialised with Gson, and the remaining fields go into the extras
                // StoreInfo, isCollection, title and shoppe_id.
                context.startActivity(new Intent(context,
                        StoreShopDetailsActivity.class)
                        .putExtra("StoreInfo", new Gson().toJson(items.get(position).storemain))
                        .putExtra("isCollection", items.get(position).collect)
                        .putExtra("title", items.get(position).slide_name)
                        .putExtra("shoppe_id", items.get(position).ids));
            }
        });
        return convertView;
    }

    private ViewHolder getHolder(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        if (holder == null) {
            holder = new ViewHolder(v);
            v.setTag(holder);
        }
        return holder;
    }

    private class ViewHolder {
        private TextView name;
        private ImageView image;

        public ViewHolder(View v) {
            name = (TextView) v.findViewById(R.id.main_home_time_name);
            image = (ImageView) v.findViewById(R.id.main_home_time_image);
            // Height is 1.2 times the width: on a 1080-pixel screen with four per row, the image
            // is 270 wide and 324 high.
            resizeView(image, 4, 1.2, 1.0);
        }
    }

    /**
     * @param v        重置尺寸的view
     * @param measure  每行显示的个数
     * @param rateOne  高度变化比率
     * @param rateTwo  宽度变化比率
     */
    private void resizeView(View v, int measure, double rateOne, double rateTwo) {
        // Relies on the inflated layout having already given the view layout params, which are
        // changed in place and then set back.
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.height = (int) (MainActivity.screenWidth / measure * rateOne);
        params.width = (int) (MainActivity.screenWidth / measure * rateTwo);
        v.setLayoutParams(params);
    }
}
