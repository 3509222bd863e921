/*
 * Binds customer-service message threads: each MyMessageBean row shows the user's own message with
 * title, name, content and formatted reply time, followed by one freshly inflated view per entry
 * in its replys list. BaseListAdapter calls bindView with the row's ViewHolder and bean.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.MyMessageBean;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.TextFormatUtils;

public class MyMessageKefuAdapter extends BaseListAdapter<MyMessageBean> {

    public MyMessageKefuAdapter(Context context) {
        super(context, R.layout.item_my_message_kefu);
    }

    @Override
    public void bindView(final ViewHolder holder, final MyMessageBean more) {
        holder.setText(R.id.user_title, more.title);
        // The avatar is the logged-in user's own, not one from the message; with nobody logged in,
        // the image is not set here.
        if (SessionCache.isLoggedIn()) {
            holder.setImageUrl(R.id.user_image, SessionCache.getUserInfo().avatar);
        }
        holder.setText(R.id.user_name, more.user_login);
        TextView textView = (TextView) holder.findView(R.id.user_content);
        if (!TextUtils.isEmpty(more.content)) {
            textView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the row's layout space when content is empty.
            textView.setVisibility(View.INVISIBLE);
        }
        textView.setText(more.content);
        // reply_time is read as Unix seconds and printed with this date-time pattern.
        holder.setText(R.id.user_time, TextFormatUtils.formatUnixSeconds(more.reply_time, "yyyy-MM-dd HH:mm:ss"));
        LinearLayout llyReplys = (LinearLayout) holder.findView(R.id.kefu_layout);
        // Emptied first because a recycled row still holds the previous message's replies; replys
        // must not be null.
        llyReplys.removeAllViews();
        for (int i=0; i<more.replys.size(); i++) {
            llyReplys.addView(createReplyView(context ,more.replys.get(i)));
        }
    }

    /**
     * 创建一条回复的view
     */
    public View createReplyView(Context context, MyMessageBean.KeFuMessage reply) {
        // A new view per reply, with no parent and no recycling.
        View view = View.inflate(context, R.layout.item_message_kefu, null);
        ImageView image = (ImageView) view.findViewById(R.id.kefu_image);
        TextView name = (TextView) view.findViewById(R.id.kefu_name);
        TextView content = (TextView) view.findViewById(R.id.kefu_content);
        TextView time = (TextView) view.findViewById(R.id.kefu_time);
        name.setText(reply.user_login);
        if (!TextUtils.isEmpty(reply.content)) {
            content.setVisibility(View.VISIBLE);
        } else {
            content.setVisibility(View.INVISIBLE);
        }
        content.setText(reply.content);
        time.setText(TextFormatUtils.formatUnixSeconds(reply.solve_time, "yyyy-MM-dd HH:mm:ss"));
        // An empty logo or the literal text "null" is skipped, so the layout's own image stays.
        if(!TextUtils.isEmpty(reply.logo) && !TextUtils.equals(reply.logo, "null")) {
            ImageLoaderUtil.displayImage(reply.logo, image);
        }
        return view;
    }
}
