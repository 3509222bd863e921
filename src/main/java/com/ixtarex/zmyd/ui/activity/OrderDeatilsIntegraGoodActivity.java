/*
 * Shows one points-gift order. onCreate reads the order id from the launching intent and binds the
 * views, then initViews requests the order details. The response callback parses the JSON into
 * orderBean and fills the four-step progress bar and the consignee, goods and shipping fields. The
 * click handlers read orderBean's shipping_status to choose between a waiting dialog, the
 * logistics page or a confirm-receipt request. A successful confirmation calls initViews again, so
 * the same callback redraws the screen from the refreshed order.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.OrderDeatailsIntegralGoodBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CommonDialog;

public class OrderDeatilsIntegraGoodActivity extends BaseHeadActivity
{

	private ImageView notPayImage;
	private TextView notPayText;

	private ImageView payImage;
	private TextView payText;

	private ImageView closeImage;
	private TextView closeText;

	private ImageView finishImage;
	private TextView finishText;

	private TextView nameText;
	private TextView phoneText;
	private TextView addressText;
	private TextView orderSnText;

	private LinearLayout goodLayout;

	private ImageView photoImage;

	private TextView goodNameText;
	private TextView priceText;
	private TextView numText;
	private TextView orderAllPricesText;



	private TextView linkOrderText;
	private TextView orderShippedText;

	private TextView jifenText;
	private LinearLayout fahuoLayout;


	private TextView wuliuMessageText;
	private TextView addTimeText;
	private TextView shippingTimeText;
	private TextView acceptTimeText;


	/**
	 * Taken from the intent extra "id", or -1 when the extra is absent; it is passed unchanged to
	 * the details request.
	 */
	private int orderId;

	/**
	 * Null until the first details response is parsed, then replaced on each reload; the click
	 * listeners read its status, link and ids.
	 */
	public OrderDeatailsIntegralGoodBean orderBean;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_details_integral_good);

		super.setHeadTitle("礼品订单详情", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		// bindViews must run before initViews because the response callback writes into the bound
		// views.
		this.orderId = getIntent().getIntExtra("id", -1);
		bindViews();
		initViews();
	}

	private void initViews()
	{
		// Each call builds a new callback that shows a loading indicator; it is also called after
		// a receipt confirmation to reload the order.
		ApiRequests.getIntegralOrderDetails(context, orderId, new OrderDetailCallback(context));
	}

	private void bindViews()
	{
		notPayImage = (ImageView) findViewById(R.id.image_not_pay);
		resizeView(notPayImage, 6, 1, 1);
		notPayText = (TextView) findViewById(R.id.text_not_pay);

		payImage = (ImageView) findViewById(R.id.image_pay);
		resizeView(payImage, 6, 1, 1);
		payText = (TextView) findViewById(R.id.text_pay);

		closeImage = (ImageView) findViewById(R.id.image_colse);
		resizeView(closeImage, 6, 1, 1);
		closeText = (TextView) findViewById(R.id.text_colse);

		finishImage = (ImageView) findViewById(R.id.image_finish);
		resizeView(finishImage, 6, 1, 1);
		finishText = (TextView) findViewById(R.id.text_finish);

		nameText = (TextView) findViewById(R.id.name);
		phoneText = (TextView) findViewById(R.id.phone);
		addressText = (TextView) findViewById(R.id.address);
		orderSnText = (TextView) findViewById(R.id.order_sn);

		goodLayout = (LinearLayout) findViewById(R.id.layout_good);
		// orderBean is null until the details response arrives, so a tap before then is ignored.
		goodLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (orderBean == null)
				{
					return;
				}
				// Opens the gift's own details page using the order's integeralid, not the order
				// id.
				startActivity(new Intent(context, IntegralGoodDetailsActivity.class).putExtra("id", orderBean.integeralid));
			}
		});

		photoImage = (ImageView) findViewById(R.id.photo);
		goodNameText = (TextView) findViewById(R.id.good_name);
		priceText = (TextView) findViewById(R.id.price);
		numText = (TextView) findViewById(R.id.num);
		orderAllPricesText = (TextView) findViewById(R.id.order_all_prices);

		linkOrderText = (TextView) findViewById(R.id.link_order);
		linkOrderText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Shipping status 0 only shows an informational dialog whose two buttons both just
				// close it; status 1 opens the logistics page with the order's shipping_link; any
				// other value does nothing.
				if (orderBean.shipping_status == 0)
				{
					CommonDialog.Builder builder = new CommonDialog.Builder(context);
					builder.setTitle("提示");
					builder.setMessage("订单待发货中，请稍后查看");
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});

					builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
				else if (orderBean.shipping_status == 1)
				{
					//查看物流
					context.startActivity(new Intent(context, LinkOrderActivity.class).putExtra("url", orderBean.shipping_link));
				}

			}
		});
		orderShippedText = (TextView) findViewById(R.id.order_shipped);
		orderShippedText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Confirmation is offered only while shipping_status is 1; in any other state the
				// tap is ignored.
				if (orderBean.shipping_status == 1)
				{
					CommonDialog.Builder builder = new CommonDialog.Builder(context);
					builder.setTitle("提示");
					builder.setMessage("确定收货?");
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});

					builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The dialog stays open here and is handed to the callback, which
							// dismisses it in its success handler.
							ApiRequests.confirmIntegralOrderReceipt(context, orderBean.id, new ConfirmReceiptCallback(context, dialog));
						}
					});
					builder.create().show();
				}

			}

		});

		jifenText = (TextView) findViewById(R.id.text_jifen);
		fahuoLayout = (LinearLayout) findViewById(R.id.order_fahuo_layout);

		wuliuMessageText = (TextView) findViewById(R.id.text_wuliu_message);

		addTimeText = (TextView) findViewById(R.id.add_time);
		shippingTimeText = (TextView) findViewById(R.id.shipping_time);
		acceptTimeText = (TextView) findViewById(R.id.accept_time);
	}



	/**
	 * Sets height and width to screenWidth / offset, scaled by oh and wh respectively; offset 6
	 * with oh and wh of 1 gives a square, e.g. 180 by 180 on a 1080-wide screen.
	 */
	private void resizeView(View view, int offset, double oh, double wh)
	{
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = (int) ((MainActivity.screenWidth / offset) * oh);
		params.width = (int) ((MainActivity.screenWidth / offset) * wh);
		view.setLayoutParams(params);
	}

	/**
	 * Marks a progress step as reached with white text and the active background; nothing in this
	 * class switches a step back, so a reload can only add highlighted steps.
	 */
	private void setStepActive(ImageView bg, TextView text)
	{
		text.setTextColor(Color.parseColor("#FFFFFF"));
		bg.setImageResource(R.mipmap.ic_order_background_true);
	}

	/**
	 * Handles the details response: it enables the loading indicator on construction and, on
	 * success, replaces orderBean and redraws every field.
	 */
	class OrderDetailCallback extends ApiResponseHandler
	{
		public OrderDetailCallback(Context context)
		{
			super(context);
			enableLoading();
		}

		@Override
		public void onInfoString(String content)
		{
			super.onInfoString(content);

			orderBean = new Gson().fromJson(content, OrderDeatailsIntegralGoodBean.class);
			LogUtil.logError(orderBean.toString());

			// Status 99 leaves the first step unhighlighted only when shipping_status is also
			// outside 0 to 2, since each of those branches highlights it anyway.
			if (orderBean.status != 99)
			{
				setStepActive(notPayImage, notPayText);
			}
			// Shipping status sets how many steps are lit: 2 lights all four, hides both action
			// buttons and shows both the shipping and receipt times; 1 lights three and shows a
			// blue confirm button and the shipping time; 0 lights two, shows the buttons and hides
			// the shipping block and both times.
			if (orderBean.shipping_status == 2)
			{
				setStepActive(notPayImage, notPayText);
				setStepActive(payImage, payText);
				setStepActive(closeImage, closeText);
				setStepActive(finishImage, finishText);

				linkOrderText.setVisibility(View.GONE);
				orderShippedText.setVisibility(View.GONE);
				fahuoLayout.setVisibility(View.VISIBLE);
				shippingTimeText.setVisibility(View.VISIBLE);
				acceptTimeText.setVisibility(View.VISIBLE);
			}
			else if (orderBean.shipping_status == 1)
			{
				setStepActive(notPayImage, notPayText);
				setStepActive(payImage, payText);
				setStepActive(closeImage, closeText);

				linkOrderText.setVisibility(View.VISIBLE);
				orderShippedText.setVisibility(View.VISIBLE);
				orderShippedText.setBackgroundResource(R.drawable.btn_order_blue);
				orderShippedText.setTextColor(Color.parseColor("#ffffff"));
				fahuoLayout.setVisibility(View.VISIBLE);
				shippingTimeText.setVisibility(View.VISIBLE);

				acceptTimeText.setVisibility(View.GONE);
			}
			else if(orderBean.shipping_status == 0)
			{
				setStepActive(notPayImage, notPayText);
				setStepActive(payImage, payText);

				linkOrderText.setVisibility(View.VISIBLE);
				orderShippedText.setVisibility(View.VISIBLE);
				fahuoLayout.setVisibility(View.GONE);
				shippingTimeText.setVisibility(View.GONE);
				acceptTimeText.setVisibility(View.GONE);
			}

			nameText.setText("收货人：" + orderBean.consignee);
			phoneText.setText("手机号码：" + orderBean.mobile);
			// Joins province, city, area and street with spaces and appends the zip code in
			// brackets, e.g. "P C A Street[100000]".
			addressText.setText("收货人地址：" + orderBean.province + " " + orderBean.city + " " + orderBean.area + " " + orderBean.address + "[" + orderBean.zipcode + "]");
			orderSnText.setText("订单编号：" + orderBean.sn);

			ImageLoaderUtil.displayImage(orderBean.goods_thumb, photoImage);
			goodNameText.setText(orderBean.goods_name);
			priceText.setText("所需积分：" + orderBean.gift_integral);
			numText.setText("数量：" + orderBean.num);
			// The same goods_amount appears twice: as the order total and, with a minus sign in
			// front, as the points deducted, so 200 shows as 200 and -200.
			orderAllPricesText.setText(String.valueOf(orderBean.goods_amount));
			jifenText.setText(String.valueOf("-" + orderBean.goods_amount));

			wuliuMessageText.setText(" 物流订单(" + orderBean.shipping_name + ")：" + orderBean.shipping_sn);
			addTimeText.setText("创建时间：" + orderBean.add_time);
			shippingTimeText.setText("发货时间：" + orderBean.shipping_time);
			acceptTimeText.setText("收货时间：" + orderBean.accept_time);

		}
	}


	/**
	 * Handles the confirm-receipt response; it keeps the confirmation dialog so it can close it
	 * once the server answers.
	 */
	private class ConfirmReceiptCallback extends ApiResponseHandler
	{
		private DialogInterface dialog;

		public ConfirmReceiptCallback(Context context, DialogInterface dialog)
		{
			super(context);
			enableLoading();
			this.dialog = dialog;
		}

		@Override
		public void onInfoString(String content)
		{
			super.onInfoString(content);
			dialog.dismiss();
			ToastUtils.showToast(content, context);
			// Reloads the order so the steps and buttons reflect the new shipping status.
			initViews();
		}
	}
}
