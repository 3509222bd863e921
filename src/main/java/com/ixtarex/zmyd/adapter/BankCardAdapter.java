/*
 * Lists the user's bank cards through BaseListAdapter, showing each card's name, type and masked
 * number. Tapping a row stores that card's ubd_id in bankCardId and opens a BankCardPopupWindow at
 * the bottom of BankCardActivity's list. The popup's delete button opens a confirmation dialog,
 * and confirming sends deleteBankCard with a DeleteTask. When the server replies, DeleteTask
 * removes the matching card from the adapter's list and refreshes it. The row click must run
 * before the popup listener, because the listener reads the popupWindow and bankCardId fields that
 * the click sets.
 */
package com.ixtarex.zmyd.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.BankCardBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.activity.BankCardActivity;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.BankCardPopupWindow;
import com.ixtarex.zmyd.view.CommonDialog;

public class BankCardAdapter extends BaseListAdapter<BankCardBean.InFo> {

	private BankCardPopupWindow popupWindow;
	/**
	 * Id of the card whose row was tapped last; the confirm button reads it when pressed, so it
	 * always targets the most recent tap.
	 */
	private int bankCardId;

	public BankCardAdapter(Context context) {
		super(context, R.layout.item_bankcard);
	}

	@Override
	public void bindView(ViewHolder h, final BankCardBean.InFo item) {
		h.setText(R.id.bank_name, item.code_name);
		h.setText(R.id.cardtype, item.bank_name);
		try {
			// Shows only the last four characters, e.g. "6222001234567890" becomes "7890"; a
			// number shorter than four characters makes substring throw, and the catch shows the
			// full number instead.
			h.setText(R.id.code_number, item.code_number.substring(item.code_number.length() -4, item.code_number.length()));
		} catch (Exception e) {
			h.setText(R.id.code_number, item.code_number);
		}
		LinearLayout layout=h.findView(R.id.layout);
		layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				bankCardId=item.ubd_id;
				popupWindow = new BankCardPopupWindow(
						(Activity) context, popupClickListener);
				// Dims the screen while the popup is open; the dismiss listener below restores
				// full opacity however the popup closes.
				popupWindow.setWindowAlpha(0.5f);
				popupWindow
						.setOnDismissListener(new PopupWindow.OnDismissListener() {
							@Override
							public void onDismiss() {
								popupWindow.setWindowAlpha(1.0f);
							}
						});
				// Anchors to the list inside BankCardActivity.instance, so that activity must be
				// live when a row is tapped.
				popupWindow.showAtLocation(
						(View) BankCardActivity.instance.findViewById(R.id.list),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
	}

	private OnClickListener popupClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Closes the popup for every button before the switch; only the delete button opens
			// the dialog.
			popupWindow.dismiss();
			switch (v.getId()) {
			case R.id.delete_bankcard: // 删除
				CommonDialog.Builder builder = new CommonDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage("确定删除该银行卡?");
				builder.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The id is read at the moment of confirmation and is handed to
								// DeleteTask so the response removes the same card.
								ApiRequests.deleteBankCard(context,
										bankCardId, new DeleteTask(
												context, dialog,bankCardId));
							}
						});
				builder.create().show();
				break;
			}
		}
	};

	private class DeleteTask extends ApiResponseHandler {
		private DialogInterface dialog;
		private int bankCardId;

		public DeleteTask(Context context, DialogInterface dialog,int bankCardId) {
			super(context);
			withLoading("正在删除中,请稍候...");
			this.dialog = dialog;
			// Keeps its own copy, so tapping another row while the request runs does not change
			// which entry is removed.
			this.bankCardId=bankCardId;
		}

		@Override
		public void onInfoString(String info) {
			super.onInfoString(info);
			// Removes only the first entry with the matching id, then stops; if no entry matches,
			// the list stays as it is, but the dialog is still closed and the message shown.
			for(int i=0;i<getList().size();i++){
				if(getList().get(i).ubd_id==bankCardId){
					getList().remove(i);
					notifyDataSetChanged();
					break;
				}
			}
			dialog.dismiss();
			ToastUtils.showToast(info, BankCardAdapter.this.context);
		}

	}
}
