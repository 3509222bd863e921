/*
 * Shows store shops as tiles with a title and an image whose height is the screen width divided by
 * 2.5. A tap opens StoreShopDetailsActivity for a result, passing the item's store info as JSON
 * along with its collect state. updateCollection later writes a new collect value back into the
 * listed items.
 */
package com.ixtarex.zmyd.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.StoreShopBean;
import com.ixtarex.zmyd.ui.activity.MainActivity;
import com.ixtarex.zmyd.ui.activity.StoreShopDetailsActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;

public class StoreShopAdapter extends BaseListAdapter<StoreShopBean.Res> {

    public StoreShopAdapter(Context context) {
        super(context, R.layout.item_shops);
    }

    @Override
    public void bindView(ViewHolder holder, final StoreShopBean.Res res) {
        holder.setText(R.id.title,res.type_name);
        ImageView image = (ImageView) holder.findView(R.id.image);
        setImageHeight(image);
        ImageLoaderUtil.displayImage(res.goods_thumb, image);

        holder.setLayoutClick(R.id.layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies store_id into store_info before serializing so the details screen
                // receives it; context must be an Activity for this cast, and 1 is the request
                // code.
                res.store_info.store_id = res.store_id;
                ((Activity) context).startActivityForResult(new Intent(context, StoreShopDetailsActivity.class)
                        .putExtra("StoreInfo",new Gson().toJson(res.store_info))
                        .putExtra("isCollection", res.store_info.collect == 1)
                        .putExtra("title",res.type_name)
                        .putExtra("shoppe_id",res.shoppe_id), 1);
            }
        });

    }

    private void setImageHeight(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = (int) (MainActivity.screenWidth / 2.5);
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(lp);
    }

    /**
     * Updates every listed item with that store_id; only the model changes, and the new value is
     * read when an item is next clicked.
     */
    public void updateCollection(int store_id,int collect){
        for (int i = 0; i < getList().size(); i++) {
            if (getList().get(i).store_id == store_id){
                getList().get(i).store_info.collect = collect; }
        }
    }
}
