/*
 * Shows the goods of one store on the order confirmation screen: image, name, price, quantity and
 * spec. The minus and plus buttons change the quantity stored in the bean and send updateCart with
 * the new count. When the server answers, the adapter calls onResume on the running
 * ConFirmOrderGoodsActivity, so that screen must exist while these buttons are used. The quantity
 * text is not redrawn here after a tap.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.ConFirmOrderGoodsBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.activity.ConFirmOrderGoodsActivity;
import com.ixtarex.zmyd.ui.activity.MainActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ConfirmGoodsAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Public live list; setGoods and addGoods change it in place.
	 */
	public List<ConFirmOrderGoodsBean.StoreBean.GoodsBean> goods;

	public ConfirmGoodsAdapter(Context context) {
		this.context = context;
		this.goods = new ArrayList<ConFirmOrderGoodsBean.StoreBean.GoodsBean>();
	}

	@Override
	public int getCount() {
		return goods == null ? 0 : goods.size();
	}

	public void setGoods(List<ConFirmOrderGoodsBean.StoreBean.GoodsBean> list) {
		this.goods.clear();
		addGoods(list);
		notifyDataSetChanged();
	}

	public void addGoods(List<ConFirmOrderGoodsBean.StoreBean.GoodsBean> list) {
		if (list != null && list.size() > 0) {
			this.goods.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return goods.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context,
					R.layout.item_confirm_order_item, null);
		}
		ViewHolder vh = getViewHolder(convertView);
		final ConFirmOrderGoodsBean.StoreBean.GoodsBean goodsBean = goods.get(position);
		vh.goodName.setText(goodsBean.goods_name);
		// Prefixes the price with the yuan sign, e.g. a price of 12.5 shows as "¥ 12.5".
		vh.price.setText("¥ " + goodsBean.shop_price);
		vh.num.setText(String.valueOf(goodsBean.number));
		vh.spec.setText(goodsBean.spec_name);
		ImageLoaderUtil.displayImage(goodsBean.goods_thumb, vh.image);
		vh.image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		vh.down.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keeps the quantity at least 1: at 3 it becomes 2 and updateCart is sent with 2;
				// at 1 only a toast appears and no request is made.
				if(goodsBean.number > 1){
					goodsBean.number--;
					updateCart(goodsBean.goods_id, goodsBean.number, goodsBean.spec_item);
				}else{
					ToastUtils.showToast("商品数量不能低于1", context);
				}
			}
		});
		vh.up.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Has no upper limit here; the bean is changed before the server answers.
				goodsBean.number++;
				updateCart(goodsBean.goods_id, goodsBean.number, goodsBean.spec_item);
			}
		});
		return convertView;
	}

	private ViewHolder getViewHolder(View convertView) {
		ViewHolder vh = (ViewHolder) convertView.getTag();
		if (vh == null) {
			vh = new ViewHolder(convertView);
			convertView.setTag(vh);
		}
		return vh;
	}

	private class ViewHolder {
		private ImageView image;
		private TextView goodName;
		private TextView price;
		private TextView num;
		private TextView spec;
		private ImageView down;
		private ImageView up;
		
		public ViewHolder(View convertView) {
			image = (ImageView) convertView.findViewById(R.id.image);
			// Makes the image a square whose side is a quarter of the screen width.
			setImageSize(image, 4, 1, 1);
			goodName = (TextView) convertView.findViewById(R.id.good_name);
			price = (TextView) convertView.findViewById(R.id.price);
			spec = (TextView) convertView.findViewById(R.id.spec);
			down =  (ImageView) convertView.findViewById(R.id.dowm);
			num = (TextView) convertView.findViewById(R.id.num);
			up = (ImageView) convertView.findViewById(R.id.up);
		}
	}
	
	private void setImageSize(View itemView, int size, double height, double width) {
		ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
		// Divides the screen width by size, then scales it, e.g. width 1080 and size 4 give 270
		// for both sides when height and width are 1.
		layoutParams.height = (int) (MainActivity.screenWidth / size * height);
		layoutParams.width = (int) (MainActivity.screenWidth / size * width);
		itemView.setLayoutParams(layoutParams);
	}
	
	/**
	 * Shows a loading message from onStart; any answer makes the confirmation screen run onResume
	 * again.
	 */
	private void updateCart(int goodsId, int numbers, String specItem){
		ApiRequests.updateCart(context, goodsId, numbers, 
				specItem, new ApiResponseHandler(context){
					@Override
					public void onStart() {
						super.onStart();
						withLoading("请稍候...");
					}
					@Override
					public void onInfoString(String info) {
						super.onInfoString(info);
						ConFirmOrderGoodsActivity.instance.onResume();
					}
		});
	}
}
