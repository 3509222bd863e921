/*
 * Shows pending group invitations as list rows and lets the user accept or refuse each one through
 * a confirmation dialog. Tapping a row opens the dialog. Its negative button sends a refusal
 * request with the invite id. Its positive button sends a join request with the invite id and the
 * group id. When the reply arrives, the callbacks remove the invite from the activity's static
 * invite list, refresh this adapter and the activity, toast the server text, and close both the
 * confirmation dialog and the activity's message dialog. Joining also sets status 2 on the
 * matching group in the activity's community adapter.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.QunMessageBean;
import com.ixtarex.zmyd.bean.SheQuBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.ui.activity.SheQuMainActivity;
import com.ixtarex.zmyd.view.CommonDialog;

public class GroupInviteAdapter extends BaseListAdapter<QunMessageBean> {

	public GroupInviteAdapter(Context context) {
		super(context, R.layout.item_qunmessage);
	}
	@Override
	public void bindView(final ViewHolder holder, final QunMessageBean bean) {
		holder.setText(R.id.group_name, bean.group_name + " 邀请您入群");
		holder.setText(R.id.group_amount, "人数：(" + bean.group_amount + ")");
		holder.setImageUrl(R.id.group_img, bean.group_img);
		holder.setText(R.id.group_intro, "群介绍：" + bean.group_intro);
		holder.setText(R.id.group_system, "群规章制度：" + bean.group_system);

		// The listener is set again on every bind and closes over this row's bean, so the dialog
		// always acts on the invite currently shown in the row.
		holder.setLayoutClick(R.id.layout, new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonDialog.Builder builder = new CommonDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage("确定加入该群吗?");
				builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, int which) {
						// Refusal sends only the invite id, and the callback keeps the same id so
						// it can drop the matching entry once the server answers.
						ApiRequests.rejectGroupInvite(context, bean.id, new RejectCallback(context, dialog, bean.id));
					}
				});
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which) {
						ApiRequests.joinGroup(context, bean.id, bean.gid, new JoinCallback(context, dialog, bean.id, bean.gid));
					}
				});
				builder.create().show();
			}
		});
	}

	/**
	 * Built as the request's own argument, so the loading display is enabled before the request is
	 * sent.
	 */
	private class RejectCallback extends ApiResponseHandler {
		private DialogInterface dialog;
		private int id;

		public RejectCallback(Context context, DialogInterface dialog, int id) {
			super(context);
			enableLoading();
			this.dialog = dialog;
			this.id=id;
		}

		@Override
		public void onInfoString(String info) {
			// The local list changes only here, in the reply handler, after the base handling has
			// run, not at the moment the button is pressed.
			super.onInfoString(info);				
			removeGroup(id);
			ToastUtils.showToast(info, GroupInviteAdapter.this.context);
			dialog.dismiss();
			SheQuMainActivity.messageDialog.dismiss();
		}
	}

	/**
	 * Keeps both ids: gid to find the group in the community list, and id to drop the invite.
	 */
	private class JoinCallback extends ApiResponseHandler {
		private DialogInterface dialog;
		private int id;
		private int gid;
		public JoinCallback(Context context, DialogInterface dialog, int id, int gid) {
			super(context);
			enableLoading();
			this.dialog = dialog;
			this.id=id;
			this.gid=gid;
		}		
		@Override
		public void onInfoString(String info) {
			super.onInfoString(info);
			// Scans every community's groups and sets status 2 on each one whose gid matches. The
			// community adapter is refreshed once per match, so if group 7 appears under two
			// communities it is marked and refreshed twice.
			for (int i = 0; i < SheQuMainActivity.shequAdapter.getList().size(); i++) {
				for (int j = 0; j < ((SheQuBean) SheQuMainActivity.shequAdapter.getList().get(i)).groups.size(); j++) {
					if (((SheQuBean) SheQuMainActivity.shequAdapter.getList().get(i)).groups.get(j).gid==gid) {
						((SheQuBean) SheQuMainActivity.shequAdapter.getList().get(i)).groups.get(j).status=2;
						SheQuMainActivity.shequAdapter.notifyDataSetChanged();
					}
				}
			}
			removeGroup(id);
			ToastUtils.showToast(info, GroupInviteAdapter.this.context);
			dialog.dismiss();
			SheQuMainActivity.messageDialog.dismiss();
		}
	}

	/**
	 * Deletes invites with the given id from the activity's static list. It then refreshes this
	 * adapter and calls the activity's static initViews, so both show the shorter list.
	 */
	private void removeGroup(int id) {
		for (int i = 0; i < SheQuMainActivity.qunMessages.size(); i++) {
			if (SheQuMainActivity.qunMessages.get(i).id==id) {
				SheQuMainActivity.qunMessages.remove(i);
			}
		}
		notifyDataSetChanged();
		SheQuMainActivity.initViews();
	}
}
