/*
 * Lists shop messages, one MyMessageMeiliBean per row, greying the text of read messages and
 * opening MyMessageMeiliDetails on tap. A tap also marks the bean read in memory and redraws, so
 * the row turns grey at once.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.MyMessageMeiliBean;
import com.ixtarex.zmyd.ui.activity.MyMessageMeiliDetails;
import com.ixtarex.zmyd.unit.TextFormatUtils;

public class MyMessageMeiliAdapter extends BaseListAdapter<MyMessageMeiliBean> {

    public MyMessageMeiliAdapter(Context context) {
        super(context, R.layout.item_message_meili);
    }

    @Override
    public void bindView(ViewHolder holder, final MyMessageMeiliBean bean) {
        TextView title = (TextView) holder.findView(R.id.title);
        TextView time = (TextView) holder.findView(R.id.time);
        TextView storeName = (TextView) holder.findView(R.id.store_name);

        // Only read_status 1 counts as read; any other value gets the dark colour, and both
        // branches set all three colours because rows are recycled.
        if (bean.read_status == 1) {
            storeName.setTextColor(Color.parseColor("#999999"));
            title.setTextColor(Color.parseColor("#999999"));
            time.setTextColor(Color.parseColor("#999999"));
        } else {
            storeName.setTextColor(Color.parseColor("#333333"));
            title.setTextColor(Color.parseColor("#333333"));
            time.setTextColor(Color.parseColor("#333333"));
        }

        storeName.setText(bean.name);
        title.setText(bean.title);
        time.setText(TextFormatUtils.formatUnixTime(bean.time ,""));
        holder.setImageUrl(R.id.store_logo, bean.store_logo);
        holder.setLayoutClick(R.id.layout, new OnClickListener() {   //我是详情入口
            @Override
            public void onClick(View v) {
                // The message's mid goes as the "id" extra; the read flag is changed only locally
                // here.
                context.startActivity(new Intent(context, MyMessageMeiliDetails.class).putExtra("id", bean.mid));
                bean.read_status = 1;
                notifyDataSetChanged();
            }
        });
    }
}
