/*
 * Lists community groups and lets the user act on each one by its status: 1 shows an "applying"
 * label, 2 hides the label and opens the group, and any other value offers to join. Joining goes
 * through a confirm dialog, then ApiRequests.applyJoinGroup with an ApplyJoinCallback. On a reply
 * the callback marks the group as applying, redraws the list and closes the dialog. The status
 * field on each Groups item is the shared state that both the label and the click handler read
 * when they run.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.SheQuBean;
import com.ixtarex.zmyd.bean.SheQuBean.Groups;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.activity.GroupSheQuMainActivity;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CommonDialog;

public class ShequGroupAdapter extends BaseListAdapter<SheQuBean.Groups> {

    public ShequGroupAdapter(Context context) {
        super(context, R.layout.item_shequ_groups_main);
    }

    @Override
    public void bindView(ViewHolder holder, final Groups groups) {
        holder.setImageUrl(R.id.group_img, groups.group_img);
        // Name and member count; for example, a group "Runners" with 12 members shows as
        // Runners（12人）.
        holder.setText(R.id.group_name_and_group_amount, groups.group_name + "（" + groups.group_amount + "人）");
        TextView status = (TextView) holder.findView(R.id.status);
        if (groups.status == 1) {
            status.setVisibility(View.VISIBLE);
            status.setText("申请中");
        } else if (groups.status == 2) {
            status.setVisibility(View.GONE);
            status.setText("");
        } else {
            status.setVisibility(View.VISIBLE);
            status.setText("加入该群");
        }
        holder.setText(R.id.group_intro, groups.group_intro);

        holder.setLayoutClick(R.id.layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads status at click time rather than bind time, so a status changed by
                // ApplyJoinCallback already applies to the next click.
                if (groups.status == 1) {
                    ToastUtils.showToast("正在审核中,请耐心等待!", context);
                } else if (groups.status == 2) {
                    context.startActivity(new Intent(context, GroupSheQuMainActivity.class).putExtra("gid", groups.gid));
                } else {
                    final CommonDialog.Builder builder = new CommonDialog.Builder(context);
                    builder.setTitle("提示");
                    builder.setMessage("确定申请加入该群吗?");
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            joinGroup(groups, dialog);
                        }
                    });
                    builder.create().show();
                }
            }
        });

    }

    private void joinGroup(Groups groups, DialogInterface dialog) {
        ApiRequests.applyJoinGroup(context, groups.gid, new ApplyJoinCallback(context, groups, dialog));
    }

    /**
     * Carries the group and the dialog so the reply can update that exact item and close the
     * dialog that started the request.
     */
    class ApplyJoinCallback extends ApiResponseHandler {
        private Groups group;
        private DialogInterface dialog;
        public ApplyJoinCallback(Context context,Groups group,DialogInterface dialog) {
            super(context);
            withLoading("请稍后...");
            this.group = group;
            this.dialog = dialog;
        }
        @Override
        public void onInfoString(String result) {
            super.onInfoString(result);
            LogUtil.logError(result.toString());
            ToastUtils.showToast(result, ShequGroupAdapter.this.context);
            // Setting status to 1 before notifyDataSetChanged makes the row rebind with the
            // applying label, and later clicks show the pending-review toast.
            group.status = 1;
            notifyDataSetChanged();
            dialog.dismiss();
        }
    }
}
