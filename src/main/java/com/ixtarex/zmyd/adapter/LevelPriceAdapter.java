/*
 * Lists a product's price for each level, one row per entry, and chooses how each price is styled.
 * setData stores the fromPrice and strikeText settings for all rows and replaces the list. getView
 * then styles each row from those settings, the login state and the entry itself, and fills in the
 * price and level name.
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

/**
 * 描述:不同等及不同价格Adapter
 */
public class LevelPriceAdapter extends BaseAdapter {

    public List<LevelPriceBean> items = new ArrayList<>();
    private Context context;
    /**
     * 起售价
     */
    private String fromPrice;
    /**
     *标价
     */
    private String strikeText;


    public LevelPriceAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }


    /**
     * The two settings are stored before the list is refilled, so the refresh that follows already
     * uses them. They apply to every row until the next setData.
     */
    public void setData(List<LevelPriceBean> list,String fromPrice,String strikeText) {
        this.strikeText=strikeText;
        this.fromPrice=fromPrice;
        items.clear();
        addItems(list);
        notifyDataSetChanged();
    }

    public void addItems(List<LevelPriceBean> list) {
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
            convertView = View.inflate(context, R.layout.item_main_home_good_details_item, null);
        }
        ViewHolder vHolder = getHolder(convertView);

        // Any non-empty strikeText turns every row into a small struck-through price in
        // colorMainHomeText. The string's own content is never displayed.
        if (!TextUtils.isEmpty(strikeText)){
                vHolder.price.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                vHolder.price.setTextColor(context.getResources().getColor(R.color.colorMainHomeText));
                // setFlags replaces all paint flags, so anti-aliasing has to be turned back on
                // right after.
                vHolder.price.getPaint().setFlags(Paint. STRIKE_THRU_TEXT_FLAG); //中间横线
                vHolder.price.getPaint().setAntiAlias(true);//去掉锯齿
                vHolder.level.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);

        }else {
            // Clears only the strike flag, because a recycled row may still carry it from an
            // earlier strikeText rendering.
            vHolder.price.getPaint().setFlags(vHolder.price.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            // When logged in, the entry marked current is emphasised at 16sp in
            // colorBackGroundRed. When logged out, the first row is emphasised instead; for
            // example, with three entries row 0 is large and rows 1 and 2 use 12sp.
            if (SessionCache.isLoggedIn()){
                if (items.get(position).current){
                    vHolder.price.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                    vHolder.price.setTextColor(context.getResources().getColor(R.color.colorBackGroundRed));
                    vHolder.level.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                }else {
                    vHolder.price.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                    vHolder.price.setTextColor(context.getResources().getColor(R.color.colorMainHomeText));
                    vHolder.level.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
                }
            }else {
                if (position==0){
                    vHolder.price.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                    vHolder.price.setTextColor(context.getResources().getColor(R.color.colorBackGroundRed));
                    vHolder.level.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                }else {
                    vHolder.price.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                    vHolder.price.setTextColor(context.getResources().getColor(R.color.colorMainHomeText));
                    vHolder.level.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
                }
            }
        }

        // A non-empty fromPrice replaces each row's own price with the same "from" price.
        if (TextUtils.isEmpty(fromPrice))
            vHolder.price.setText("¥ "+items.get(position).price);
        else
            vHolder.price.setText("¥ "+fromPrice+"元起");
        vHolder.level.setText(items.get(position).name);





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
        private TextView price;
        private TextView level;

        public ViewHolder(View v) {
            price = (TextView) v.findViewById(R.id.good_jiage);
            level = (TextView) v.findViewById(R.id.user_dengji);

        }
    }

}
