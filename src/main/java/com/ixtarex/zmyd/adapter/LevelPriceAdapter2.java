/*
 * Shows one row per price level, each with a price and a level name. setPriceData replaces the
 * levels and stores two strings that every row shares. A non-empty strike value makes every row a
 * small struck-through price, and a non-empty min value replaces every row's price with that
 * minimum followed by "元起". Without a strike value, one row is made larger and drawn in
 * colorBackGroundRed: for a logged-in user it is the row whose current flag is set, otherwise it
 * is the first row.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.LevelPriceBean;
import com.ixtarex.zmyd.session.SessionCache;

import java.util.ArrayList;
import java.util.List;

public class LevelPriceAdapter2 extends BaseAdapter {

    private Context context;
    public List<LevelPriceBean> priceLevels;
    /**
     * Only its emptiness is checked; the text itself is never shown.
     */
    private String strikeText;
    /**
     * When non-empty, every row shows this value instead of its own level price.
     */
    private String minPriceText;

    public LevelPriceAdapter2(Context context) {
        priceLevels = new ArrayList<>();
        this.context = context;
    }

    @Override
    public int getCount() {
        return priceLevels == null ? 0 : priceLevels.size();
    }

    public void setPriceData(List<LevelPriceBean> specList, String min, String strike) {
        strikeText = strike;
        minPriceText = min;
        priceLevels.clear();
        // The two strings are stored before the rows are refilled, so the redraw that follows
        // already uses the new mode.
        appendPrices(specList);
        notifyDataSetChanged();
    }

    public void appendPrices(List<LevelPriceBean> specList) {
        if (null != specList && specList.size() > 0) {
            priceLevels.addAll(specList);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return priceLevels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_main_home_good_details_item, null);
        }
        ViewHolder holder = getHolder(convertView);
        if (!TextUtils.isEmpty(strikeText)) {
            // In strike mode every row is styled the same way; current and position play no part.
            holder.priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.priceText.setTextColor(context.getResources().getColor(R.color.colorMainHomeText));
            holder.priceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.priceText.getPaint().setAntiAlias(true);
            holder.levelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        } else {
            // Clears only the strike bit, keeping the paint's other flags, because a recycled row
            // may still carry it from an earlier strike-mode bind.
            holder.priceText.getPaint().setFlags(holder.priceText.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            if (SessionCache.isLoggedIn()) {
                // More than one level with current set means each of them is highlighted; none set
                // means none is.
                if (priceLevels.get(position).current) {
                    holder.priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    holder.priceText.setTextColor(context.getResources().getColor(R.color.colorBackGroundRed));
                    holder.levelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                } else {
                    holder.priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    holder.priceText.setTextColor(context.getResources().getColor(R.color.colorMainHomeText));
                    holder.levelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                }
            } else {
                // When logged out the first level is highlighted. For levels A, B and C, A shows
                // at 16sp in red while B and C show at 12sp with 10sp names.
                if (position == 0) {
                    holder.priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    holder.priceText.setTextColor(context.getResources().getColor(R.color.colorBackGroundRed));
                    holder.levelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                } else {
                    holder.priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    holder.priceText.setTextColor(context.getResources().getColor(R.color.colorMainHomeText));
                    holder.levelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                }
            }
        }

        if (TextUtils.isEmpty(minPriceText)) {
            holder.priceText.setText("¥ " + priceLevels.get(position).price);
        } else {
            holder.priceText.setText("¥ " + minPriceText + "元起");
        }
        holder.levelText.setText(priceLevels.get(position).name);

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
        private TextView priceText;
        private TextView levelText;

        public ViewHolder(View view) {
            priceText = (TextView) view.findViewById(R.id.good_jiage);
            levelText = (TextView) view.findViewById(R.id.user_dengji);
        }
    }
}
