/*
 * Shows home banners in a ViewPager. Each page loads its image by URL, and a tap opens a screen
 * chosen by the banner's type and ids. The class also implements OnPageChangeListener so that,
 * once registered with the pager, it keeps a row of dot ImageViews in step with the selected page.
 * Pages are built through RecyclingPagerAdapter, which passes recycled views into getView; getView
 * then reuses a BannerHolder stored in the view's tag. After the list changes, refresh() must run
 * so the dot row again has one child per banner, because onPageSelected casts and updates those
 * children by index.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.HomeBean;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.activity.GoodsDateilsActivity;
import com.ixtarex.zmyd.ui.activity.GoodsListViewActivity;
import com.ixtarex.zmyd.ui.activity.ServiceDetailsActivity;
import com.ixtarex.zmyd.ui.activity.ServicesAndGoodsListActivity;
import com.ixtarex.zmyd.ui.activity.ServicesListViewActivity;
import com.ixtarex.zmyd.ui.activity.StoreTeacherDeatilsActivity;
import com.ixtarex.zmyd.ui.activity.WebActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.ToastUtils;

import java.util.List;

public class ImagePagerAdapter extends RecyclingPagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * Holds the caller's list reference itself, so changes the caller makes are seen here and
     * clear() empties the caller's list too.
     */
    public List<HomeBean.Banner> banners;
    private Context context;
    private boolean infiniteLoop;
    private LinearLayout indicatorLayout;

    public ImagePagerAdapter(Context context, LinearLayout indicatorLayout, List<HomeBean.Banner> list) {
        this.context = context;
        this.infiniteLoop = false;
        this.indicatorLayout = indicatorLayout;
        banners = list;
    }

    /**
     * Only notifies the pager. The dot row is not rebuilt until refresh() is called.
     */
    public void clear() {
        banners.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list gives zero pages instead of failing.
        return banners == null ? 0 : banners.size();
    }

    /**
     * get really position
     */
    private int getRealPosition(int position) {
        // Returns the position unchanged. Every index in this class passes through it, so banner
        // index and page position are the same.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup container) {

        // A null view means no recycled view was available, so include_banner is inflated fresh.
        if (view == null) {
            view = View.inflate(context, R.layout.include_banner, null);
        }

        BannerHolder holder = getViewHolder(view);

        // getCount equals the list size, so positions run from 0 to size-1 and the modulo leaves
        // them as they are. With 3 banners, position 2 maps to index 2.
        ImageLoaderUtil.displayImage(banners.get(getRealPosition(position % banners.size())).slide_pic, holder.bannerImage);
        // The listener is replaced on every bind and captures this call's position. A recycled
        // view therefore always acts for the banner it currently shows.
        holder.bannerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 7 opens the web screen with slide_url whatever ids holds. Every other type
                // needs ids of 0 or more; a negative ids makes the tap do nothing.
                if (banners.get(position%banners.size()).type == 7) {
                    context.startActivity(new Intent(context, WebActivity.class)//H5
                            .putExtra("extras_url", banners.get(getRealPosition(position % banners.size())).slide_url));
                } else if (banners.get(getRealPosition(position%banners.size())).ids >= 0) {
                    // The store_id extra carries the cached user's member_type, or -1 when nobody
                    // is logged in.
                    int store_id = -1;
                    if (SessionCache.isLoggedIn()) {
                        store_id = SessionCache.getUserInfo().member_type;
                    }
                    Log.e("123", getRealPosition(position % banners.size()) + "  ");

                    // Types 1 and 4 open list screens with ids as type_id. Types 2, 3, 5 and 6
                    // open detail screens with ids as id, and 2 and 6 open the same goods screen.
                    // Any other type shows a toast.
                    switch (banners.get(getRealPosition(position % banners.size())).type) {
                        case 1:
                            context.startActivity(new Intent(context, GoodsListViewActivity.class)//商品列表
                                    .putExtra("type_id", banners.get(getRealPosition(position % banners.size())).ids)
                                    .putExtra("store_id", store_id));
                            break;
                        case 2:
                            context.startActivity(new Intent(context, GoodsDateilsActivity.class)//商品详情
                                    .putExtra("id", banners.get(getRealPosition(position % banners.size())).ids));
                            break;
                        case 3:
                            context.startActivity(new Intent(context, ServiceDetailsActivity.class)//服务详情
                                    .putExtra("id", banners.get(getRealPosition(position % banners.size())).ids));
                            break;
                        case 4:
                            context.startActivity(new Intent(context, ServicesListViewActivity.class)//服务列表
                                    .putExtra("type_id", banners.get(getRealPosition(position % banners.size())).ids)
                                    .putExtra("store_id", store_id));
                            break;
                        case 5:
                            context.startActivity(new Intent(context, StoreTeacherDeatilsActivity.class)//美容师详情
                                    .putExtra("id", banners.get(getRealPosition(position % banners.size())).ids));
                            break;
                        case 6:
                            context.startActivity(new Intent(context, GoodsDateilsActivity.class)//商品的详情
                                    .putExtra("id", banners.get(getRealPosition(position % banners.size())).ids));
                            break;
                        // Passes both ids and ids_2, and uses 0 for store_id when nobody is logged
                        // in.
                        case 8:
                            context.startActivity(new Intent(context, ServicesAndGoodsListActivity.class)//服务商品列表
                                    .putExtra("type_id", banners.get(position).ids)
                                    .putExtra("type_id_s", banners.get(position).ids_2)
                                    .putExtra("store_id", SessionCache.isLoggedIn() ?
                                            SessionCache.getUserInfo().member_type : 0));
                            break;
                        default:
                            ToastUtils.showToast("未设置", context);
                            break;
                    }
                }
            }
        });

        return view;
    }

    /**
     * The holder is cached in the view tag, so a recycled view skips findViewById.
     */
    private BannerHolder getViewHolder(View view) {
        BannerHolder holder = (BannerHolder) view.getTag();
        if (holder == null) {
            holder = new BannerHolder(view);
            view.setTag(holder);
        }
        return holder;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    /**
     * set selected
     */
    private void setImageBackground(int position) {
        // Needs indicatorLayout to hold at least one ImageView per banner, as buildIndicators
        // leaves it. The selected index gets the yellow dot and every other index gets a white
        // one.
        for (int i = 0; i < banners.size(); i++) {
            if (getRealPosition(position) == i) {

                ((ImageView) indicatorLayout.getChildAt(i)).setImageResource(R.mipmap.ic_dot_yellow);
            } else {

                ((ImageView) indicatorLayout.getChildAt(i)).setImageResource(R.mipmap.ic_dot_white);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        setImageBackground(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public boolean isInfiniteLoop() {
        return infiniteLoop;
    }

    public ImagePagerAdapter setInfiniteLoop(boolean infiniteLoop) {
        this.infiniteLoop = infiniteLoop;
        return this;
    }

    /**
     * Runs notifyDataSetChanged first, which scraps the recycler's active views and updates the
     * pager. It then rebuilds the dots from the current list size.
     */
    public void refresh() {
        notifyDataSetChanged();
        buildIndicators();
    }

    private void buildIndicators() {
        if (indicatorLayout != null) {
            // removeAllViewsInLayout skips the layout request; the addView calls below request one
            // anyway.
            indicatorLayout.removeAllViewsInLayout();
        }
        for (int i = 0; i < banners.size(); i++) {
            ImageView indicator = new ImageView(context);
            // Sizes are raw pixels: 20x20 with a 5 px right margin, not scaled by screen density.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(20, 20);
            layoutParams.rightMargin = 5;
            indicator.setLayoutParams(layoutParams);

            // The first dot starts yellow to match page 0, which is shown first.
            if (i == 0) {
                indicator.setImageResource(R.mipmap.ic_dot_yellow);
            } else {
                indicator.setImageResource(R.mipmap.ic_dot_white);
            }
            indicatorLayout.addView(indicator);
        }
    }

    private class BannerHolder {

        public ImageView bannerImage;

        public BannerHolder(View view) {
            bannerImage = (ImageView) view.findViewById(R.id.banner_image);
        }

    }
}
