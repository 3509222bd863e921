/*
 * Shows each item of an order, passed as JSON in the "conn" intent extra, as an inflated row with
 * a rating bar and a comment field. On submit it collects each row's rating keyed by goods id.
 * Rows are matched to order.goods by position, so goodsContainer must hold exactly the rows added
 * in onCreate, in the same order. After the user confirms, the ratings go to the server with the
 * order id, and on reply the screen closes and FinishedFragment's static fields are set so that
 * fragment refreshes with the rated order id.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.MyOrderBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.ui.fragment.FinishedFragment;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CommonDialog;

import java.util.HashMap;
import java.util.Map;

public class GoodsCommentActivity extends BaseHeadActivity {

	private MyOrderBean order;

	private LinearLayout goodsContainer;
	private Button submitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gooods_comment);
		initViews();
		// The "conn" extra must hold MyOrderBean JSON with a goods list, because the loop below
		// reads order.goods straight away.
		String connJsonString = getIntent().getStringExtra("conn");
		Gson gson = new Gson();
		order = gson.fromJson(connJsonString, MyOrderBean.class);
		setHeadTitle("评价", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Rows are added in list order, so child index i in goodsContainer matches order.goods
		// index i, which submitRatings relies on.
		for (int i = 0; i < order.goods.size(); i++) {
			goodsContainer.addView(createGoodsItemView(context, order.goods.get(i)));
		}
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				submitRatings();
			}
		});
	}

	/**
	 * Fills one item_goodscomment row from a goods entry. The detail view is always hidden, and
	 * the struck-through original price only shows when is_promote is 1; for example, a price of
	 * 12.5 is shown as "¥ 12.5".
	 */
	public View createGoodsItemView(final Context context,
			final MyOrderBean.Goods goods) {
		View view = View.inflate(context, R.layout.item_goodscomment, null);
		ImageView photo = (ImageView) view.findViewById(R.id.photo);
		TextView name = (TextView) view.findViewById(R.id.name);
		TextView price = (TextView) view.findViewById(R.id.price);
		TextView originalPrice = (TextView) view.findViewById(R.id.orig_price);
		// setFlags replaces every paint flag with strike-through, which is why anti-aliasing has
		// to be turned back on in the next line.
		originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		originalPrice.getPaint().setAntiAlias(true);// 抗锯齿
		TextView detail = (TextView) view.findViewById(R.id.detail);
		TextView num = (TextView) view.findViewById(R.id.num);

		ImageLoaderUtil.displayImage(goods.goods_thumb,photo);
		name.setText(goods.goods_name);
		detail.setVisibility(View.GONE);
		price.setText("¥ " + goods.price);
		originalPrice.setText("原价:¥ " + goods.orig_price);
		num.setText("数量：" + goods.number);
		if (goods.is_promote == 1) {
			originalPrice.setVisibility(View.VISIBLE);
		} else {
			originalPrice.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * 提交评分
	 * 
	 */
	private void submitRatings() {
		// Reads each row's rating bar and stores it under that item's goods_id. The int cast drops
		// fractions, so 3.5 stars becomes 3, and a repeated goods_id keeps only the last row's
		// rating. Only ratings go into params.
		View child = null;
		RatingBar evaluationRatingBar = null;
		EditText comment = null;
		Map params = new HashMap<>();
		for (int i = 0; i < order.goods.size(); i++) {
			child = goodsContainer.getChildAt(i);
			evaluationRatingBar = (RatingBar) child
					.findViewById(R.id.evaluationRatingBar);
			comment=(EditText)child.findViewById(R.id.comment);
			int yourGrade = (int) evaluationRatingBar.getRating();
			if(TextUtils.isEmpty(comment.getText().toString())){
			}
			params.put(order.goods.get(i).goods_id, yourGrade);
		}
		showConfirmDialog("确定评分?",params);
	}

	/**
	 * Nothing is sent until the confirm button is pressed; cancel only dismisses the dialog and
	 * leaves the rows as they are for more edits.
	 */
	private void showConfirmDialog(String msg, final Map params) {
		CommonDialog.Builder builder = new CommonDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage(msg);
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ApiRequests.submitComment(GoodsCommentActivity.this.context, order.order_id,
								params, new SubmitRatingCallback(GoodsCommentActivity.this.context));
					}
				});
		builder.create().show();
	}
	
	class SubmitRatingCallback extends ApiResponseHandler {
		
		public SubmitRatingCallback(Context context) {
			super(context);
			this.withLoading("正在评分,请稍候...");
		}
		@Override
		public void onInfoString(String infoString) {
			// After showing the server text and closing this screen, it sets
			// FinishedFragment.evaluatedOrderId before calling onResume on the static instance, so
			// the fragment sees which order was just rated.
			super.onInfoString(infoString);
			ToastUtils.showToast(infoString, GoodsCommentActivity.this.context);
			GoodsCommentActivity.this.finish();
			FinishedFragment.evaluatedOrderId=order.order_id;
			FinishedFragment.instance.onResume();
		}
	}


	/**
	 * Must run after setContentView and before onCreate adds rows to goodsContainer or sets the
	 * submit listener.
	 */
	private void initViews() {
		goodsContainer = (LinearLayout) findViewById(R.id.goodsContent);
		submitButton = (Button) findViewById(R.id.submit);
	}
}
