/*
 * Lists store customer-service entries from KeFuBean.ServiceList, each row showing the store name,
 * its code number, the QQ and WeChat IDs and a logo. Tapping the row opens StoreDetailsActivity
 * for the store_id. The QQ area opens a QQ chat with the listed number through a mqqwpa URI, and
 * the WeChat area launches the WeChat app's main screen. When DensityUtil reports that the client
 * is missing, each area shows a toast asking the user to install it.
 */
package com.ixtarex.zmyd.adapter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.KeFuBean;
import com.ixtarex.zmyd.ui.activity.StoreDetailsActivity;
import com.ixtarex.zmyd.unit.DensityUtil;
import com.ixtarex.zmyd.unit.ToastUtils;

public class CustomerServiceAdapter extends BaseListAdapter<KeFuBean.ServiceList> {
    /**
     * Kept apart from the base class's context. It must be an Activity, because the WeChat handler
     * casts it in order to call startActivityForResult.
     */
    private Context context3;

    public CustomerServiceAdapter(Context context) {
        super(context,R.layout.item_customer_service);
        this.context3=context;
    }

    @Override
    public void bindView(ViewHolder holder, final KeFuBean.ServiceList item) {
        holder.setText(R.id.name,item.store_name);
        holder.setText(R.id.number,"店铺编号："+item.code_number);
        holder.setText(R.id.qq,item.qq);
        holder.setText(R.id.weixin,item.wechat);
        holder.setImageUrl(R.id.logo,item.logo);
        holder.setLayoutClick(R.id.layout, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context3.startActivity(new Intent(context3, StoreDetailsActivity.class).putExtra("store_id",item.store_id));
            }
        });
        holder.setLayoutClick(R.id.qq_layout, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (DensityUtil.isQQInstalled(context3)) {
                    // An empty QQ number does nothing and shows no message.
                    if (!TextUtils.isEmpty(item.qq)) {
                        String qqUrl = "mqqwpa://im/chat?chat_type=wpa&uin=" + item.qq + "&version=1";
                        context3.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(qqUrl)));
                    }
                } else {
                    ToastUtils.showToast("请先安装QQ客户端", context3);
                }
            }
        });
        holder.setLayoutClick(R.id.weixin_layout, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DensityUtil.isWeChatInstalled(context3)) {
                    // An explicit component for the WeChat launcher activity, with ACTION_MAIN and
                    // the launcher category, opens the app as if from the home screen; it only
                    // opens the app and does not start a chat with the listed ID.
                    Intent intent = new Intent();
                    ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(cmp);
                    ((Activity) context3).startActivityForResult(intent, 0);
                } else {
                    ToastUtils.showToast("请先安装微信客户端", context3);
                }
            }
        });
    }
}
