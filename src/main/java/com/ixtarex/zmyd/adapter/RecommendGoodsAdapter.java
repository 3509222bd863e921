/*
 * Supplies a list widget with rows that each show two recommended goods from one flat list.
 * Callers fill it through replaceGoods or appendGoods. getCount reports half the list size rounded
 * up, and getView maps row i to goods 2i and 2i+1, hiding the right cell when the last row has
 * only one. A row's child views are looked up once into a ViewHolder kept as the view's tag, and
 * are sized from MainActivity.screenWidth when that holder is made. Tapping a cell whose goods_id
 * is positive opens GoodsDateilsActivity with that id under the "id" extra.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.HomeBean;
import com.ixtarex.zmyd.ui.activity.GoodsDateilsActivity;
import com.ixtarex.zmyd.ui.activity.MainActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

public class RecommendGoodsAdapter extends BaseAdapter {
    private Context context;
    /**
     * Flat list in display order. It is created in the constructor and only changed in place, so
     * getView always indexes the same object.
     */
    private List<HomeBean.RecommendGoods> goodsList;

    public RecommendGoodsAdapter(Context context) {
        this.context = context;
        goodsList = new ArrayList<>();
    }

    // Each row shows two goods side by side.
    @Override
    public int getCount() {
        // Dividing by 2.0 keeps the fraction so ceil can round up: 5 goods give 2.5, so 3 rows,
        // and the last row holds only the fifth good.
        return goodsList == null ? 0 : (int) Math.ceil(goodsList.size() / 2.0);
    }

    public void replaceGoods(List<HomeBean.RecommendGoods> recommendGoodses) {
        // The same list is cleared and refilled, so null or empty input leaves the adapter with no
        // rows.
        goodsList.clear();
        appendGoods(recommendGoodses);
        notifyDataSetChanged();
    }

    public void appendGoods(List<HomeBean.RecommendGoods> goods) {
        // Null or empty input adds nothing, but the widget is still told to redraw.
        if (goods != null && goods.size() > 0) {
            goodsList.addAll(goods);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int i) {
        // The index is a position in the flat goods list, not a row number as counted by getCount.
        return goodsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        if(view==null){

            view = View.inflate(context,R.layout.item_home_good_ext,null);

        }
        ViewHolder viewHolder = getViewHolder(view);

        // Row 2 reads goods 4 and 5. With only 5 goods, 2*2+1 = 5 is not below 5, so good2 becomes
        // null and the right cell is hidden.
        final HomeBean.RecommendGoods good1 = goodsList.get(i * 2);
        final HomeBean.RecommendGoods good2;
        if(i*2+1<goodsList.size()){
            good2=goodsList.get(i*2+1);
        }else{
            good2= null;
        }
        viewHolder.name1.setText(good1.goods_name);
        viewHolder.price1.setText("¥ "+good1.shop_price);
        ImageLoaderUtil.displayImage(good1.goods_thumb,viewHolder.image1);
        // Rows are recycled, so a visibility is set in both branches every time; a row that last
        // hid its price must be made visible again.
        if (good1.goods_id <= 0) {
            viewHolder.price1.setVisibility(View.GONE);
        } else {
            viewHolder.price1.setVisibility(View.VISIBLE);
        }
        viewHolder.layout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(good1.goods_id>0){
                    context.startActivity(new Intent(context, GoodsDateilsActivity.class).putExtra("id",good1.goods_id));
                }
            }
        });
        if (good2 !=null) {
            viewHolder.name2.setText(good2.goods_name);
            viewHolder.price2.setText("¥ "+good2.shop_price);
            ImageLoaderUtil.displayImage(good2.goods_thumb, viewHolder.image2);
            if (good2.goods_id <= 0) {
                viewHolder.price2.setVisibility(View.GONE);
            } else {
                viewHolder.price2.setVisibility(View.VISIBLE);
            }
            viewHolder.layout2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (good2.goods_id > 0) {
                        context.startActivity(new Intent(context, GoodsDateilsActivity.class).putExtra("id", good2.goods_id));
                    }
                }
            });
            viewHolder.layout2.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the cell's layout space, so the row's layout does not
            // shift when the last good is alone.
            viewHolder.layout2.setVisibility(View.INVISIBLE);
        }
        return view;
    }
    private ViewHolder getViewHolder(View convertView){
        ViewHolder holder = (ViewHolder)convertView.getTag();
        // The first use of a freshly inflated view builds and caches the holder. Recycled views
        // reuse the tag, so lookup and resizing run once per view.
        if(holder == null){

            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        }
        return holder;
    }
    /**
     * Sets a view's size to screenWidth divided by div, times each factor. With a width of 1080
     * and div 2 the base is 540, so factor 1.0 gives 540 and 0.6 gives 324. The view must already
     * have layout params.
     */
    private void resizeView(View view, int div, double distance, double distance2) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = (int) ((MainActivity.screenWidth / div) * distance);
        layoutParams.width = (int) ((MainActivity.screenWidth / div) * distance2);
        view.setLayoutParams(layoutParams);
    }
    private class ViewHolder{
        private TextView name1;
        private TextView price1;
        private LinearLayout layout1;
        private ImageView image1;

        private LinearLayout layout2;
        private ImageView image2;

        private TextView name2;
        private TextView price2;

        public ViewHolder(View view){
            layout1 = (LinearLayout) view.findViewById(R.id.good_layout1);
            // Each cell becomes a square half the screen wide, and each image becomes a square 0.6
            // of that cell size.
            resizeView(layout1, 2, 1.0, 1.0);
            layout2 = (LinearLayout) view.findViewById(R.id.good_layout2);
            resizeView(layout2, 2, 1.0, 1.0);
            image1 = (ImageView) view.findViewById(R.id.good1);
            resizeView(image1, 2, 0.6, 0.6);
            image2 = (ImageView) view.findViewById(R.id.good2);
            resizeView(image2, 2, 0.6, 0.6);
            name1 = (TextView) view.findViewById(R.id.good_name1);
            name2 = (TextView) view.findViewById(R.id.good_name2);
            price1 = (TextView) view.findViewById(R.id.good_jiage1);
            price2 = (TextView) view.findViewById(R.id.good_jiage2);

        }
    }
}
