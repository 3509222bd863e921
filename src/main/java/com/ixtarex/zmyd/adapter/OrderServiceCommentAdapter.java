/*
 * Lists the bookings of one service order and lets the user rate a finished booking, either with
 * stars or by giving up the rating. The evaluate button stores its booking as selectedService and
 * opens a custom rating dialog filled from details, which must be set before that button is
 * pressed. Submitting checks the rating, asks for confirmation, then sends a map from booking id
 * to rating text. The reply callback writes the result onto selectedService, refreshes the list
 * and closes the rating dialog. The dialog and its views live in fields, so they refer to the
 * dialog opened most recently.
 */
package com.ixtarex.zmyd.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.MyOrderServiceDetailsBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CommonDialog;

import java.util.HashMap;
import java.util.Map;

public class OrderServiceCommentAdapter extends BaseListAdapter<MyOrderServiceDetailsBean.OrderService> {

	public MyOrderServiceDetailsBean details;

	public MyOrderServiceDetailsBean getDetails() {
		return details;
	}

	public void setDetails(MyOrderServiceDetailsBean details) {
		this.details = details;
	}

	public OrderServiceCommentAdapter(Context context) {
		super(context, R.layout.item_order_details_book);
	}

	public MyOrderServiceDetailsBean.OrderService selectedService;

	public MyOrderServiceDetailsBean.OrderService getSelectedService() {
		return selectedService;
	}

	public void setSelectedService(MyOrderServiceDetailsBean.OrderService selectedService) {
		this.selectedService = selectedService;
	}

	@Override
	public void bindView(ViewHolder holder, final MyOrderServiceDetailsBean.OrderService service) {
		holder.setText(R.id.book_time, service.book_time);
		holder.setText(R.id.the_time, "所属第" + service.the_time + "次服务");
		holder.setText(R.id.artificer_name, service.artificer_name);
		holder.setText(R.id.book_pass, service.book_pass);
		TextView status = (TextView) holder.findView(R.id.status);
		Button btn_pingfen = (Button) holder.findView(R.id.btn_pingfen);
		LinearLayout evalutaion_layout = (LinearLayout) holder.findView(R.id.evalutaion_layout);// 评价LinearLayout
		// Status 0 means in booking and 2 means cancelled; both hide the rate button and the
		// evaluation area. Any other status counts as finished, and has_evalutaion then decides
		// between showing the stored evaluation and offering the button.
		if (service.status == 0) {
			status.setText("预约中");
			status.setTextColor(Color.parseColor("#FE2F0D"));
			btn_pingfen.setVisibility(View.GONE);
			evalutaion_layout.setVisibility(View.GONE);
		} else if (service.status == 2) {
			status.setText("已取消");
			status.setTextColor(Color.parseColor("#8d8d8d"));
			btn_pingfen.setVisibility(View.GONE);
			evalutaion_layout.setVisibility(View.GONE);
		} else {
			status.setText("已完成服务");
			status.setTextColor(Color.parseColor("#444444"));
			if (service.has_evalutaion) {
				btn_pingfen.setVisibility(View.GONE);
				evalutaion_layout.setVisibility(View.VISIBLE);
			} else {
				btn_pingfen.setVisibility(View.VISIBLE);
				evalutaion_layout.setVisibility(View.GONE);
			}
		}
		holder.setText(R.id.time, service.evalutaion_time);
		TextView give_up = (TextView) holder.findView(R.id.give_up);
		RatingBar ratingBarView = (RatingBar) holder.findView(R.id.evaluationRatingBar);
		// The row's bar is display-only and shows the stored score. When giveUp is set, the
		// give_up label replaces the stars.
		ratingBarView.setEnabled(false);
		ratingBarView.setRating(service.evalutaion);	
		
			if (service.giveUp) {
				give_up.setVisibility(View.VISIBLE);
				ratingBarView.setVisibility(View.GONE);
			} else {
				give_up.setVisibility(View.GONE);
				ratingBarView.setVisibility(View.VISIBLE);
			}
		btn_pingfen.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The selection must come first, because the dialog, submitRating and the reply
				// callback all read selectedService; the id passed here only picks the dialog's
				// header details.
				setSelectedService(service);
				showCommentDialog(service.id);
			}
		});

	}

	/**
	 * 执行结束后的评分页面
	 */
	private ImageView btn_popupwindow_close;
	private ImageView photo;
	private TextView price;
	private TextView num;
	private TextView detail;
	private TextView detail2;
	private TextView name;
	private TextView give_up;
	private RatingBar ratingBar;
	private Button submit;
	private LinearLayout pingfen_layout;

	/**
	 * Fills the header from details.order and from the booking whose id equals curService. If no
	 * booking matches, the count, technician and time labels are left unset.
	 */
	private void initDialogViews(View view, int curService) {
		btn_popupwindow_close = (ImageView) view.findViewById(R.id.btn_popupwindow_close);
		photo = (ImageView) view.findViewById(R.id.photo);
		name = (TextView) view.findViewById(R.id.name);
		price = (TextView) view.findViewById(R.id.price);
		num = (TextView) view.findViewById(R.id.num);
		detail = (TextView) view.findViewById(R.id.detail);
		detail2 = (TextView) view.findViewById(R.id.detail2);
		// 设置值
		ImageLoaderUtil.displayImage(getDetails().order.service_thumb, photo);
		name.setText(getDetails().order.service_name);
		price.setText("¥ " + getDetails().order.order_amount);
		for (int i = 0; i < getDetails().book.size(); i++) {
			if (getDetails().book.get(i).id == curService) {
				num.setText("所属第" + getDetails().book.get(i).the_time + "次服务");
				detail.setText("服务技师：" + getDetails().book.get(i).artificer_name);
				detail2.setText("服务时间：" + getDetails().book.get(i).book_time);
			}
		}

		pingfen_layout = (LinearLayout) view.findViewById(R.id.pingfen_layout);
		ratingBar = (RatingBar) view.findViewById(R.id.evaluationRatingBar);
		give_up = (TextView) view.findViewById(R.id.give_up);
		submit = (Button) view.findViewById(R.id.submit);
	}

	/**
	 * Kept in a field so the close button and RatingCallback can dismiss the dialog opened last.
	 */
	private AlertDialog dialog;

	private void showCommentDialog(final int curService) {
		View view = LayoutInflater.from(context).inflate(R.layout.alertdialog_services_comment_one, null);
		// A freshly inflated dialog shows the stars, so the flag starts cleared to match it.
		getSelectedService().giveUp = false;
		initDialogViews(view, curService);
		btn_popupwindow_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Flips giveUp on the selected booking itself. While it is set, the stars are hidden and
		// the label offers rating again; toggling back restores both.
		give_up.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getSelectedService().giveUp = !getSelectedService().giveUp;
				if (getSelectedService().giveUp) {
					pingfen_layout.setVisibility(View.INVISIBLE);
					give_up.setText("评分");
				} else {
					pingfen_layout.setVisibility(View.VISIBLE);
					give_up.setText("放弃评分");
				}
			}
		});
		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRating();
			}
		});

		// setContentView on the window comes after show(), so the content the AlertDialog installs
		// while showing does not replace the inflated view.
		dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		dialog.getWindow().setContentView(view);
	}

	/**
	 * Builds a one-entry map from the selected booking id to either "give_up" or the star rating
	 * rounded to a whole number. For example, 3.5 stars rounds to 4 and is sent as "4". Anything
	 * under 0.5 rounds to 0, which stops here with a prompt to rate first.
	 */
	private void submitRating() {
		Map<Integer, String> ratings = new HashMap<Integer, String>();
		if (getSelectedService().giveUp) {
			ratings.put(getSelectedService().id, "give_up");
		} else {
			String rating = String.valueOf(Math.round(ratingBar.getRating()));
			LogUtil.logError("rating == " + rating);
			if ("0".equals(rating)) {
				ToastUtils.showToast("请先评分", context);
				return;
			}
			ratings.put(getSelectedService().id, rating);
		}
		confirmSubmit("确定评分?", ratings);
	}

	/**
	 * Nothing is sent until the positive button is pressed. Cancel closes only the confirmation
	 * and leaves the rating dialog open.
	 */
	private void confirmSubmit(String tip, final Map<Integer, String> ratings) {
		CommonDialog.Builder builder = new CommonDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage(tip);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ApiRequests.submitServiceRating(context,
						getDetails().order.os_id, ratings,
						new RatingCallback(context, ratings));
			}
		});
		builder.create().show();
	}

	/**
	 * Keeps the submitted map so the reply can recover what was sent for the selected booking.
	 */
	class RatingCallback extends ApiResponseHandler {
		private Map<Integer, String> ratings;

		public RatingCallback(Context context, Map<Integer, String> ratings) {
			super(context);
			withLoading("正在评分,请稍候...");
			this.ratings = ratings;
		}

		@Override
		public void onInfoString(String info) {
			super.onInfoString(info);
			// Writes to whatever selectedService holds when the reply arrives, using the map entry
			// for its id. "give_up" sets giveUp, and any other text is parsed as the integer
			// score. The refresh then shows the evaluation area in place of the button.
			getSelectedService().has_evalutaion = true;
			String ratingTxt = ratings.get(getSelectedService().id).toString();
			if ("give_up".equals(ratingTxt)) {
				getSelectedService().giveUp = true;
			} else {
				getSelectedService().evalutaion = Integer.valueOf(ratingTxt);
			}
			notifyDataSetChanged();
			ToastUtils.showToast(info, OrderServiceCommentAdapter.this.context);
			OrderServiceCommentAdapter.this.dialog.dismiss();
		}
	}
}
