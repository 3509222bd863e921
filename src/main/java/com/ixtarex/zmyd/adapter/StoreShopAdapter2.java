/*
 * Shows a store's shop categories as image tiles and opens the details screen for the tapped one.
 * Each row gets its title, an image sized from the screen width, and a click handler that starts
 * StoreShopDetailsActivity for a result with request code 1. The launch passes the store info as
 * JSON, the collection flag, the title, the shoppe_id and the red envelope value.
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
import com.ixtarex.zmyd.bean.StoreHomeBean;
import com.ixtarex.zmyd.bean.StoreShopBean;
import com.ixtarex.zmyd.ui.activity.MainActivity;
import com.ixtarex.zmyd.ui.activity.StoreShopDetailsActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;

/**
 * 门店展示
 */
public class StoreShopAdapter2 extends BaseListAdapter<StoreShopBean.Res> {
	private boolean isCollection;
	private Context context2;
	private StoreHomeBean.StoreInfoBean storeInfo;
	/**
	 * Null when the three-argument constructor is used, and then passed on as a null extra.
	 */
	private String redEnvelope;
	public StoreShopAdapter2(Context context, StoreHomeBean.StoreInfoBean storeInfo, boolean isCollection) {
		super(context, R.layout.item_store_shop);
		this.context2 = context;
		this.storeInfo = storeInfo;
		this.isCollection = isCollection;
	}

	public StoreShopAdapter2(Context context, StoreHomeBean.StoreInfoBean storeInfo,String redEnvelope, boolean isCollection) {
		super(context, R.layout.item_store_shop);
		this.context2 = context;
		this.storeInfo = storeInfo;
		this.isCollection = isCollection;
		this.redEnvelope = redEnvelope;
	}
	/**
	 * The click handler reads this field at tap time, so a change applies to later taps without
	 * rebinding.
	 */
	public void setCollection(boolean isCollection){
		this.isCollection = isCollection;
	}
	@Override
	public void bindView(ViewHolder holder, final StoreShopBean.Res booking) {
		holder.setText(R.id.title, booking.type_name);
		ImageView image = (ImageView) holder.findView(R.id.image);
		setItemHeight(image);
		ImageLoaderUtil.displayImage(booking.goods_thumb, image);
		// context2 must be an Activity for the cast inside this handler to succeed.
		holder.setLayoutClick(R.id.layout, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity)context2).startActivityForResult(new Intent(context2, StoreShopDetailsActivity.class).
						putExtra("StoreInfo",new Gson().toJson(storeInfo)).
						putExtra("isCollection",isCollection).
						putExtra("title",booking.type_name).
						putExtra("shoppe_id",booking.shoppe_id).putExtra("redEnvelope",redEnvelope),1);
			}
		});
	}

	private void setItemHeight(View view){
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// The height is the screen width divided by 2.5, truncated: a 1080-pixel screen gives 432.
		params.height = (int)(MainActivity.screenWidth / 2.5);//设置item高度
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;//宽度
		view.setLayoutParams(params);
	}
}
