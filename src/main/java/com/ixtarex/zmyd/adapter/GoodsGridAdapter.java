/*
 * Shows goods two to a row, with prices chosen by login state, plus hot, coupon and promotion
 * markers and a running countdown for promoted goods. items is a flat list: getCount halves its
 * size and rounds up, and getView binds goods 2r and 2r+1 into a recycled row through a ViewHolder
 * kept in the tag. Countdown text is refreshed only while ticking. startTicking runs a runnable
 * that reposts itself every second on the adapter's Handler and calls notifyDataSetChanged, so
 * getView, and with it showCountdown, runs again. Ticking ends on stopTicking, or when
 * showCountdown finds an expired promotion and no running one is left. A tap opens the details
 * screen for that goods item.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.GoodBean;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.activity.GoodsDateilsActivity;
import com.ixtarex.zmyd.ui.activity.MainActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述:商品网格适配器
 */
public class GoodsGridAdapter extends BaseAdapter {

    public List<GoodBean> items = new ArrayList<>();
    private Context context;
    /**
     * Forwarded unchanged to the details screen; it is null when the one-argument constructor is
     * used.
     */
    private String redEnvelope;
    /**
     * Also forwarded to the details screen; it stays 0 until setFromOrderDataId is called.
     */
    private int fromOrderDataId;

    public GoodsGridAdapter(Context context) {
        this.context = context;
    }

    public GoodsGridAdapter(Context context,String redEnvelope) {
        this.context = context;
        this.redEnvelope = redEnvelope;
    }

    public void setFromOrderDataId(int fromOrderDataId) {
        this.fromOrderDataId = fromOrderDataId;
    }

    @Override
    public int getCount() {
        // Two goods per row: 5 goods give ceil(2.5) = 3 rows.
        return items == null ? 0 : (int) Math.ceil(items.size() / 2.0);
    }


    public void setItems(List<GoodBean> list) {
        items.clear();
        addItems(list);
        notifyDataSetChanged();
    }

    public void addItems(List<GoodBean> list) {
        if (list != null && list.size() > 0) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }
    /**
     * Empties the grid without changing the ticking state.
     */
    public void clear(){
        items.clear();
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
            convertView = View.inflate(context, R.layout.item_main_home_goods_list_item, null);
        }
        ViewHolder vHolder = getHolder(convertView);
        final GoodBean goods = items.get(position * 2);
        // position + position + 1 is the same index as position * 2 + 1. With 5 goods, row 2 reads
        // index 4, and index 5 is out of range, so good2 is null.
        final GoodBean good2 = position + position + 1 < items.size() ? items.get(position * 2 + 1) : null;

        vHolder.layout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fromOrderDataId is read when the tap happens, so a later setFromOrderDataId call
                // also applies to rows already on screen.
                context.startActivity(new Intent(context, GoodsDateilsActivity.class).putExtra("id", goods.goods_id).putExtra("from_order_data_id",fromOrderDataId).putExtra("redEnvelope",redEnvelope));
            }
        });
        ImageLoaderUtil.displayImage(goods.goods_thumb, vHolder.image1);
        vHolder.name1.setText(goods.goods_name);
        // Logged-in users see the selling price, or min_price with a "from" suffix when min_price
        // is set, together with the struck-through original price. Other users see only the
        // original price, shown in the main price field.
        if (SessionCache.isLoggedIn()){
            if (TextUtils.isEmpty(goods.min_price))
                vHolder.price1.setText("¥ " + goods.shop_price);
            else
                vHolder.price1.setText("¥ " + goods.min_price+"元起");
            vHolder.originalPrice1.setVisibility(View.VISIBLE);
            vHolder.originalPrice1.setText("原价:" + "¥ " + goods.org_price);
        }else {
            vHolder.price1.setText("原价:" + "¥ " + goods.org_price);
            vHolder.originalPrice1.setVisibility(View.GONE);
            // The text is cleared as well as hidden, so a recycled cell keeps no value from an
            // earlier binding.
            vHolder.originalPrice1.setText("");
        }

        if (goods.has_auto_coupon){
            vHolder.red1.setVisibility(View.VISIBLE);
        }else {
            vHolder.red1.setVisibility(View.GONE);
        }
        // Any is_hot value other than "0" shows the hot badge.
        if (goods.is_hot.equals("0")){
            vHolder.hot1.setVisibility(View.GONE);
        }else {
            vHolder.hot1.setVisibility(View.VISIBLE);
        }

        // A non-empty is_promote is shown as a label ending in a full-width colon, with the
        // countdown next to it.
        if (!TextUtils.isEmpty(goods.is_promote)){
            vHolder.type1.setText(goods.is_promote+"：");
            vHolder.type1.setVisibility(View.VISIBLE);
            showCountdown(goods.end_date,vHolder.time1);
            vHolder.time1.setVisibility(View.VISIBLE);
        }else {
            // INVISIBLE keeps the space of the label and timer, so cells with and without a
            // promotion keep the same layout.
            vHolder.type1.setVisibility(View.INVISIBLE);
            vHolder.time1.setVisibility(View.INVISIBLE);
        }

        if (good2 == null) {
            vHolder.layout2.setVisibility(View.INVISIBLE);
        } else {
            // Made visible again because a recycled row may have hidden this cell for an odd-sized
            // last row.
            vHolder.layout2.setVisibility(View.VISIBLE);

            ImageLoaderUtil.displayImage(good2.goods_thumb, vHolder.image2);
            vHolder.name2.setText(good2.goods_name);
            if (SessionCache.isLoggedIn()) {
                if (TextUtils.isEmpty(good2.min_price))
                    vHolder.price2.setText("¥ " + good2.shop_price);
                else
                    vHolder.price2.setText("¥ " + good2.min_price+"元起");
                vHolder.originalPrice2.setVisibility(View.VISIBLE);
                vHolder.originalPrice2.setText("原价:" + "¥ " + good2.org_price);
            } else {
                vHolder.price2.setText("原价:" + "¥ " + good2.org_price);
                vHolder.originalPrice2.setVisibility(View.GONE);
                vHolder.originalPrice2.setText("");
            }

            if (good2.is_hot.equals("0")){
                vHolder.hot2.setVisibility(View.GONE);
            }else {
                vHolder.hot2.setVisibility(View.VISIBLE);
            }

            if (good2.has_auto_coupon){
                vHolder.red2.setVisibility(View.VISIBLE);
            }else {
                vHolder.red2.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(good2.is_promote)){
                vHolder.type2.setText(good2.is_promote+"：");
                vHolder.type2.setVisibility(View.VISIBLE);
                showCountdown(good2.end_date,vHolder.time2);
                vHolder.time2.setVisibility(View.VISIBLE);
            }else {
                vHolder.type2.setVisibility(View.INVISIBLE);
                vHolder.time2.setVisibility(View.INVISIBLE);
            }


            vHolder.layout2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, GoodsDateilsActivity.class).putExtra("id", good2.goods_id).putExtra("from_order_data_id",fromOrderDataId).putExtra("redEnvelope",redEnvelope));
                }
            });
        }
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
        private LinearLayout layout1;
        private ImageView image1;
        private TextView name1;
        private TextView price1;
        private TextView originalPrice1;
        private TextView time1;
        private TextView type1;
        private TextView red1;
        private TextView hot1;
        private LinearLayout layout2;
        private ImageView image2;
        private TextView name2;
        private TextView price2;
        private TextView originalPrice2;
        private TextView time2;
        private TextView type2;
        private TextView red2;
        private TextView hot2;

        public ViewHolder(View v) {
            layout1 = (LinearLayout) v.findViewById(R.id.home_good_layout1);
            image1 = (ImageView) v.findViewById(R.id.home_good_image1);
            // The image becomes a square half the screen width, less 6 pixels, on a side (see
            // resizeView).
            resizeView(image1, 2, 1.0, 1.0);
            name1 = (TextView) v.findViewById(R.id.home_good_name1);
            price1 = (TextView) v.findViewById(R.id.home_good_jiage1);
            originalPrice1 = (TextView) v.findViewById(R.id.home_good_yuanjia1);
            // setFlags replaces every paint flag with the strike flag alone, which is why
            // anti-aliasing is switched back on in the next line.
            originalPrice1.getPaint().setFlags(Paint. STRIKE_THRU_TEXT_FLAG); //中间横线
            originalPrice1.getPaint().setAntiAlias(true);//去掉锯齿
            time1 = (TextView)v.findViewById(R.id.home_good_time1);
            type1 = (TextView)v.findViewById(R.id.home_good_type1);
            red1 = (TextView) v.findViewById(R.id.home_good_red);
            hot1 = (TextView) v.findViewById(R.id.home_good_hot);
            layout2 = (LinearLayout) v.findViewById(R.id.home_good_layout2);
            image2 = (ImageView) v.findViewById(R.id.home_good_image2);
            resizeView(image2, 2, 1.0, 1.0);
            name2 = (TextView) v.findViewById(R.id.home_good_name2);
            price2 = (TextView) v.findViewById(R.id.home_good_jiage2);
            originalPrice2 = (TextView) v.findViewById(R.id.home_good_yuanjia2);
            originalPrice2.getPaint().setFlags(Paint. STRIKE_THRU_TEXT_FLAG); //中间横线
            originalPrice2.getPaint().setAntiAlias(true);//去掉锯齿
            time2 = (TextView)v.findViewById(R.id.home_good_time2);
            type2 = (TextView)v.findViewById(R.id.home_good_type2);
            red2 = (TextView) v.findViewById(R.id.home_good_red2);
            hot2 = (TextView) v.findViewById(R.id.home_good_hot2);
        }
    }

    /**
     * @param v        重置尺寸的view
     * @param measure  每行显示的个数
     * @param rateOne  高度变化比率
     * @param rateTwo  宽度变化比率
     */
    private void resizeView(View v, int measure, double rateOne, double rateTwo) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        // Half-width cells: on a 1080-pixel screen with measure 2, both sides come out at 540 - 6
        // = 534.
        params.height = (int) (MainActivity.screenWidth / measure * rateOne) - 6;
        params.width = (int) (MainActivity.screenWidth / measure * rateTwo) - 6;
        v.setLayoutParams(params);
    }


    /**
     * Runs once straight away from startTicking, then every 1000 ms while ticking is true. Once
     * ticking is false, the next run neither reposts nor refreshes, so the chain ends there.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (ticking) {
                handler.postDelayed(this, 1000);
                notifyDataSetChanged();
            }
        }
    };
    /**
     * Read and written by the runnable, startTicking, stopTicking and, through stopTicking,
     * showCountdown.
     */
    private boolean ticking;
    private Handler handler = new Handler();

    /**
     * Does the first refresh right away; that run posts the next one a second later.
     */
    public void startTicking() {
        ticking = true;
        tickRunnable.run();
    }

    /**
     * Takes effect at the next tick: the post already pending still runs once, sees false and does
     * nothing.
     */
    public void stopTicking() {
        ticking = false;
    }


    /**
     * 倒计时
     */
    private void showCountdown(long enDate,TextView visTextView) {
        // end_date is in seconds, so it is scaled to milliseconds before it is compared with the
        // clock.
        long endTime = enDate * 1000;
        long timeNow = System.currentTimeMillis();
        long diff = endTime - timeNow;

        // An end date that has passed shows a zero countdown; ticking stops once no promotion in
        // the list is still running.
        if (diff <= 0) {
            visTextView.setText("0天0:0:0");
            if (!hasActivePromotion()) {
                stopTicking();
            }
            return;
        }
        // Splits the remaining time into days, hours, minutes and seconds, with no zero padding.
        // For example, diff = 90,061,000 ms gives 1 day (86,400,000), leaving 3,661,000 = 1 hour,
        // then 61,000 = 1 minute and 1 second, shown as 1天1:1:1.
        long days = diff / (24 * 3600 * 1000);
        long hours = (diff % (24 * 3600 * 1000)) / (3600 * 1000);
        long minutes = ((diff % (24 * 3600 * 1000)) % (3600 * 1000)) / (60 * 1000);
        long seconds = (((diff % (24 * 3600 * 1000)) % (3600 * 1000)) % (60 * 1000)) / 1000;
        visTextView.setText(days + "天" + hours + ":" + minutes + ":" + seconds);
    }

    /**
     * Checks every loaded item, not just visible rows, for a promotion label whose end time is
     * still ahead. end_date is in seconds, hence the multiplication by 1000L.
     */
    private boolean hasActivePromotion() {
        long now = System.currentTimeMillis();
        for (GoodBean good : items) {
            if (!TextUtils.isEmpty(good.is_promote) && good.end_date * 1000L > now) {
                return true;
            }
        }
        return false;
    }

}
