/*
 * Lists a store's goods with thumbnail, name and yuan price. Tapping a row opens
 * GoodsDateilsActivity with the goods id and the red envelope value.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.StoreShopDetailsBean;
import com.ixtarex.zmyd.ui.activity.GoodsDateilsActivity;

/**
 * 门店商品列表
 */
public class StoreShopGoodsAdapter extends BaseListAdapter<StoreShopDetailsBean.Res> {
	/**
	 * Stays null under the one-argument constructor and is then sent as a null extra.
	 */
	private String redEnvelope;
	public StoreShopGoodsAdapter(Context context) {
		super(context, R.layout.item_store_shop_good);
	}
	public StoreShopGoodsAdapter(Context context,String redEnvelope) {
		super(context, R.layout.item_store_shop_good);
		this.redEnvelope = redEnvelope;
	}
	@Override
	public void bindView(ViewHolder holder, final StoreShopDetailsBean.Res goods) {
		// setImageUrl skips the load when the thumbnail URL is empty or null.
		holder.setImageUrl(R.id.goods_thumb, goods.goods_thumb);
		holder.setText(R.id.goods_name, goods.goods_name);
		holder.setText(R.id.shop_price, "¥ " + goods.shop_price);
		holder.setLayoutClick(R.id.layout, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context, GoodsDateilsActivity.class).putExtra("id", goods.goods_id).putExtra("redEnvelope",redEnvelope));
			}
		});
	}
}
