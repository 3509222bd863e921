/*
 * Shows recommended services two to a row. Callers load data through replaceServices or
 * appendServices, which refresh the view. getCount reports half the item count rounded up, and
 * getView maps row n to items 2n and 2n+1, hiding the second cell when no item is left for it.
 * Each cell shows name, price and thumbnail, and a tap opens the service details by service_id.
 * Cell and image sizes are set from the screen width when a row view is first inflated.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.HomeBean;
import com.ixtarex.zmyd.ui.activity.MainActivity;
import com.ixtarex.zmyd.ui.activity.ServiceDetailsActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

public class ServiceGridAdapter extends BaseAdapter {
    private Context context;
    private List<HomeBean.RecommendService> services;

    public ServiceGridAdapter(Context context) {
        this.context = context;
        services = new ArrayList<>();
    }

    /**
     * 每行显示两个服务
     */
    @Override
    public int getCount() {
        // Counts rows, not items: 5 services give ceil(5 / 2.0) = 3 rows. Dividing by 2.0 keeps
        // the half, so a last odd item still gets its own row.
        return services == null ? 0 : (int) Math.ceil(services.size() / 2.0);
    }

    /**
     * 全部替换列表数据
     */
    public void replaceServices(List<HomeBean.RecommendService> services) {
        // Clearing before appending means null or empty input empties the list.
        this.services.clear();
        this.appendServices(services);
        notifyDataSetChanged();
    }

    /**
     * 添加附加列表数据
     */
    public void appendServices(List<HomeBean.RecommendService> services) {
        // Null or empty input adds nothing, but the view is still refreshed.
        if (services != null && services.size() > 0) {
            this.services.addAll(services);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return services.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_home_good_ext, null);
        }

        ServiceViewHolder holder = getHolder(convertView);

        // For row 2 of 5 services, data1 is index 4 and index 5 is out of range, so data2 is null.
        final HomeBean.RecommendService data1 = services.get(position * 2);
        final HomeBean.RecommendService data2 = (position * 2 + 1 < services.size()) ? services.get(position * 2 + 1) : null;

        holder.name1.setText(data1.goods_name);
        holder.price1.setText("¥ " +data1.uniform_price);
        // An empty thumbnail skips loading and leaves whatever the image view already shows.
        if (!TextUtils.isEmpty(data1.goods_thumb)) {
            ImageLoaderUtil.displayImage(data1.goods_thumb, holder.image1);
        }
        holder.layout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, ServiceDetailsActivity.class).putExtra("id", data1.service_id));
            }
        });

        if (data2 != null) {
            holder.name2.setText(data2.goods_name);
            holder.price2.setText("¥ " + data2.uniform_price);
            if (!TextUtils.isEmpty(data2.goods_thumb)) {
                ImageLoaderUtil.displayImage(data2.goods_thumb, holder.image2);
            }
            holder.layout2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, ServiceDetailsActivity.class).putExtra("id", data2.service_id));
                }
            });
            // Visibility is set in both branches because a reused row may have had its second cell
            // hidden; INVISIBLE keeps the cell's space in the row.
            holder.layout2.setVisibility(View.VISIBLE);
        } else {
            holder.layout2.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * 获取ViewHolder
     */
    private ServiceViewHolder getHolder(View convertView) {
        ServiceViewHolder holder = (ServiceViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ServiceViewHolder(convertView);
            convertView.setTag(holder);
        }
        return holder;
    }

    private class ServiceViewHolder {
        private LinearLayout layout1, layout2;
        private TextView name1,name2,price1,price2;
        private ImageView image1,image2;

        public ServiceViewHolder(View convertView) {
            layout1 = (LinearLayout) convertView.findViewById(R.id.good_layout1);
            // With a screen width of 1080, each cell becomes 540 by 540 and each image 540 × 0.6 =
            // 324 by 324.
            scaleLayout(layout1, 2, 1, 1);
            layout2 = (LinearLayout) convertView.findViewById(R.id.good_layout2);
            scaleLayout(layout2, 2, 1, 1);
            image1 = (ImageView) convertView.findViewById(R.id.good1);
            scaleLayout(image1, 2, 0.6, 0.6);
            image2 = (ImageView) convertView.findViewById(R.id.good2);
            scaleLayout(image2, 2, 0.6, 0.6);
            name1 = (TextView) convertView.findViewById(R.id.good_name1);
            name2 = (TextView) convertView.findViewById(R.id.good_name2);
            price1 = (TextView) convertView.findViewById(R.id.good_jiage1);
            price2 = (TextView) convertView.findViewById(R.id.good_jiage2);
        }
    }

    /**
     * 调整视图尺寸
     */
    private void scaleLayout(View view, int column, double heightRatio, double widthRatio) {
        // Each side is screenWidth divided by column, times its ratio, written back through the
        // view's own layout params.
        ViewGroup.LayoutParams param = view.getLayoutParams();
        param.height = (int) (MainActivity.screenWidth / column * heightRatio);
        param.width = (int) (MainActivity.screenWidth / column * widthRatio);
        view.setLayoutParams(param);
    }
}
