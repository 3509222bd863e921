/*
 * Renders service entries as rows with an image, name, price, hot and coupon markers, and, for
 * promoted entries, a promotion label with a live countdown. startRefresh sets running and runs
 * refreshTask, which reposts itself on the Handler every second and calls notifyDataSetChanged, so
 * getView recomputes each countdown. stopRefresh clears the flag, and the next pass then neither
 * reposts nor redraws. getView can also stop the refresh itself, once an expired countdown is met
 * and no promoted entry has time left. Clicking a row opens the service detail screen with the
 * service id, both from ids and the red envelope string.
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
import com.ixtarex.zmyd.bean.ServiceBean;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.activity.ServiceDetailsActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

/****
 * 首页的服务列表
 */

public class HomeServiceAdapter extends BaseAdapter {

    private Context context;
    private String redEnvelope;
    public List<ServiceBean> services;
    /**
     * Passed unchanged to every detail screen opened from this adapter; both stay 0 until their
     * setters are called.
     */
    private int fromOsId, fromServiceId;

    public void setFromOsId(int fromOsId) {
        this.fromOsId = fromOsId;
    }

    public void setFromServiceId(int fromServiceId) {
        this.fromServiceId = fromServiceId;
    }
    /**
     * Each pass reposts itself before redrawing. Once running is false the chain ends, because
     * nothing queues it again.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (running) {
                handler.postDelayed(this, 1000);
                notifyDataSetChanged();
            }
        }
    };
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs the
     * adapter, and refreshTask runs there.
     */
    private Handler handler = new Handler();
    // 是否正在运行
    private boolean running;

    public HomeServiceAdapter(Context context) {
        services = new ArrayList<>();
        this.context = context;
    }
    /**
     * With the one-argument constructor redEnvelope stays null and is put into the click intent as
     * null.
     */
    public HomeServiceAdapter(Context context,String redEnvelope) {
        services = new ArrayList<>();
        this.context = context;
        this.redEnvelope = redEnvelope;
    }

    @Override
    public int getCount() {
        return services == null ? 0 : services.size();
    }

    public void setServices(List<ServiceBean> list) {
        services.clear();
        appendServices(list);
        notifyDataSetChanged();
    }

    public void appendServices(List<ServiceBean> list) {
        if (null != list && list.size() > 0) {
            services.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void clearServices() {
        services.clear();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_main_home_serviices_list_item, null);
        }
        ViewHolder holder = getHolder(convertView);
        final ServiceBean serviceBean = services.get(position);
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, ServiceDetailsActivity.class)
                        .putExtra("from_os_id", fromOsId)
                        .putExtra("from_service_id", fromServiceId)
                        .putExtra("id", serviceBean.service_id).putExtra("redEnvelope",redEnvelope));
            }
        });

        ImageLoaderUtil.displayImage(serviceBean.goods_thumb, holder.image);
        holder.nameText.setText(serviceBean.goods_name);
        // Logged-in users see the current price, or min_price followed by "元起" when min_price is
        // set, plus the struck-through original price. Other users see only the original price,
        // placed in the main price field.
        if (SessionCache.isLoggedIn()) {
            if (TextUtils.isEmpty(serviceBean.min_price)) {
                holder.priceText.setText("¥ " + serviceBean.shop_price);
            } else {
                holder.priceText.setText("¥ " + serviceBean.min_price + "元起");
            }
            holder.originalPriceText.setVisibility(View.VISIBLE);
            holder.originalPriceText.setText("原价:¥ " + serviceBean.org_price);
        } else {
            holder.priceText.setText("原价:¥ " + serviceBean.org_price);
            holder.originalPriceText.setVisibility(View.GONE);
            // The text is cleared as well as hidden, so a recycled row carries no old price.
            holder.originalPriceText.setText("");
        }
        // is_hot must be non-null here; any value other than "0" shows the hot marker.
        if (serviceBean.is_hot.equals("0")) {
            holder.hotText.setVisibility(View.GONE);
        } else {
            holder.hotText.setVisibility(View.VISIBLE);
        }
        if (serviceBean.has_auto_coupon) {
            holder.redText.setVisibility(View.VISIBLE);
        } else {
            holder.redText.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(serviceBean.is_promote)) {
            holder.typeText.setText(serviceBean.is_promote);
            holder.typeText.setVisibility(View.VISIBLE);
            // The countdown is only worked out for promoted entries, and this call may stop the
            // refresh if this entry has expired.
            updateCountdown(serviceBean.end_date, holder.timeText);
            holder.timeText.setVisibility(View.VISIBLE);
        } else {
            holder.typeText.setVisibility(View.GONE);
            holder.timeText.setVisibility(View.GONE);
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
        private LinearLayout layout;
        private ImageView image;
        private TextView nameText;
        private TextView priceText;
        private TextView originalPriceText;
        private TextView timeText;
        private TextView typeText;
        private TextView redText;
        private TextView hotText;

        public ViewHolder(View view) {
            layout = (LinearLayout) view.findViewById(R.id.home_service_layout);
            image = (ImageView) view.findViewById(R.id.home_service_image);
            nameText = (TextView) view.findViewById(R.id.home_service_name);
            typeText = (TextView) view.findViewById(R.id.home_service_type);
            priceText = (TextView) view.findViewById(R.id.home_service_jiage);
            originalPriceText = (TextView) view.findViewById(R.id.home_good_yuanjia);
            // Set once when the holder is built; the flag stays on the paint when the row is
            // recycled.
            originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            originalPriceText.getPaint().setAntiAlias(true);
            timeText = (TextView) view.findViewById(R.id.home_service_time);
            redText = (TextView) view.findViewById(R.id.home_good_red);
            hotText = (TextView) view.findViewById(R.id.home_good_hot);
        }
    }

    /**
     * Runs the task at once on the calling thread: it draws once and schedules the next pass one
     * second later. Calling it again while running starts a second chain, which doubles the redraw
     * rate.
     */
    public void startRefresh() {
        running = true;
        refreshTask.run();
    }

    /**
     * Only clears the flag. A pass already queued still runs once, sees the flag off and ends
     * without redrawing.
     */
    public void stopRefresh() {
        running = false;
    }

    /**
     * endTime is in seconds and is multiplied by 1000 to compare with currentTimeMillis. The
     * refresh stops once no promoted service in the list has time left; a past end date shows
     * zero.
     */
    private void updateCountdown(long endTime, TextView textView) {
        long remainTime = endTime * 1000 - System.currentTimeMillis();
        if (remainTime <= 0) {
            textView.setText("仅剩0天0:0:0");
            if (!hasActivePromotion()) {
                stopRefresh();
            }
        } else {
            // Example: remainTime 93,784,000 ms is 1 day (86,400,000). The remaining 7,384,000
            // gives 2 hours, and 184,000 gives 3 minutes and 4 seconds, so the text is 仅剩1天2:3:4
            // with no zero padding.
            String countdownPrice = "仅剩" + remainTime / (1000 * 3600 * 24)
                    + "天"
                    + remainTime % (1000 * 3600 * 24) / (1000 * 3600)
                    + ":"
                    + remainTime % (1000 * 3600 * 24) % (1000 * 3600) / (1000 * 60)
                    + ":"
                    + remainTime % (1000 * 3600 * 24) % (1000 * 3600) % (1000 * 60) / 1000;
            textView.setText(countdownPrice);
        }
    }

    private boolean hasActivePromotion() {
        long now = System.currentTimeMillis();
        for (ServiceBean service : services) {
            // Scans the whole list, not only the visible rows. An entry counts only while its end,
            // scaled to milliseconds in long arithmetic, is strictly later than now.
            if (!TextUtils.isEmpty(service.is_promote) && service.end_date * 1000L > now) {
                return true;
            }
        }
        return false;
    }

}
