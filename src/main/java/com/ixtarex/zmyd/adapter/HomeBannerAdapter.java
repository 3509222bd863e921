/*
 * Supplies banner image rows from a list of HomeBean.Top2 entries, which setBanners replaces and
 * appendBanners extends. Each row loads slide_pic into an image a third of the screen wide and
 * attaches a click handler that picks a destination from the entry's type. Type 7 opens a web page
 * at slide_url; types 1 to 6 and 8 open list or detail screens keyed by ids; any other type shows
 * a toast. The list screens also receive a store_id, which is the logged-in user's member_type or
 * 0 when nobody is logged in.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.HomeBean;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.activity.GoodsDateilsActivity;
import com.ixtarex.zmyd.ui.activity.GoodsListViewActivity;
import com.ixtarex.zmyd.ui.activity.MainActivity;
import com.ixtarex.zmyd.ui.activity.ServiceDetailsActivity;
import com.ixtarex.zmyd.ui.activity.ServicesAndGoodsListActivity;
import com.ixtarex.zmyd.ui.activity.ServicesListViewActivity;
import com.ixtarex.zmyd.ui.activity.StoreTeacherDeatilsActivity;
import com.ixtarex.zmyd.ui.activity.WebActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeBannerAdapter extends BaseAdapter {

    /**
     * Public, so callers can change it directly, but the view is only told through setBanners or
     * appendBanners.
     */
    public List<HomeBean.Top2> banners;
    private Context context;

    public HomeBannerAdapter(Context context) {
        banners = new ArrayList<>();
        this.context = context;
    }

    @Override
    public int getCount() {
        return banners == null ? 0 : banners.size();
    }

    public void setBanners(List<HomeBean.Top2> banners) {
        this.banners.clear();
        appendBanners(banners);
        notifyDataSetChanged();
    }

    public void appendBanners(List<HomeBean.Top2> banners) {
        if (null != banners && banners.size() > 0) {
            this.banners.addAll(banners);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return banners.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_main_home_time, null);
        }
        ViewHolder holder = getHolder(convertView);
        ImageLoaderUtil.displayImage(banners.get(position).slide_pic, holder.image);

        // A new listener is set on every bind, so a recycled image always opens the entry at its
        // current position.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A negative ids means no target. The check comes before the type test, so even a
                // type-7 web banner with a negative ids does nothing.
                if (banners.get(position).ids < 0) {
                    return;
                }
                if (banners.get(position).type == 7) {
                    context.startActivity(new Intent(context, WebActivity.class).putExtra("extras_url", banners.get(position).slide_url));
                } else {
                    switch (banners.get(position).type) {
                        case 1:
                            // store_id is member_type when logged in, else 0; cases 4 and 8 use
                            // the same rule.
                            context.startActivity(new Intent(context, GoodsListViewActivity.class).putExtra("type_id", banners.get(position).ids).putExtra("store_id", SessionCache.isLoggedIn() ? SessionCache.getUserInfo().member_type : 0));
                            break;
                        case 2:
                            context.startActivity(new Intent(context, GoodsDateilsActivity.class).putExtra("id", banners.get(position).ids));
                            break;
                        case 3:
                            context.startActivity(new Intent(context, ServiceDetailsActivity.class).putExtra("id", banners.get(position).ids));
                            break;
                        case 4:
                            context.startActivity(new Intent(context, ServicesListViewActivity.class).putExtra("type_id", banners.get(position).ids).putExtra("store_id", SessionCache.isLoggedIn() ? SessionCache.getUserInfo().member_type : 0));
                            break;
                        case 5:
                            context.startActivity(new Intent(context, StoreTeacherDeatilsActivity.class).putExtra("id", banners.get(position).ids));
                            break;
                        case 6:
                            // Type 6 goes to the same goods detail screen as type 2.
                            context.startActivity(new Intent(context, GoodsDateilsActivity.class).putExtra("id", banners.get(position).ids));
                            break;
                        case 8:
                            // Case 8 passes two ids at once: ids as type_id and ids_2 as
                            // type_id_s.
                            context.startActivity(new Intent(context, ServicesAndGoodsListActivity.class).putExtra("type_id", banners.get(position).ids).putExtra("type_id_s", banners.get(position).ids_2).putExtra("store_id", SessionCache.isLoggedIn() ? SessionCache.getUserInfo().member_type : 0));
                            break;
                        default:
                            // Any type not listed above, including 0, shows a toast instead of
                            // opening a screen.
                            ToastUtils.showToast("未设置", context);
                            break;
                    }
                }
            }
        });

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

    private void resizeView(View view, int x, double height, double width) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Sizes are fractions of a slot that is screenWidth / x wide. With a screen width of 1080
        // and x of 3, a slot is 360, so a height factor of 1.2 gives 432 and a width factor of 1
        // gives 360.
        lp.height = (int) ((MainActivity.screenWidth / x) * height);
        lp.width = (int) ((MainActivity.screenWidth / x) * width);
        view.setLayoutParams(lp);
    }

    private class ViewHolder {
        private ImageView image;

        public ViewHolder(View view) {
            image = (ImageView) view.findViewById(R.id.main_home_time_image);
            // Runs once per holder, so once per inflated row. The banner image becomes one third
            // of the screen wide and 1.2 times that tall.
            resizeView(image, 3, 1.2, 1);
        }
    }

}
