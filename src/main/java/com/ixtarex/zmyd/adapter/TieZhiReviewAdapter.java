/*
 * Binds one comment on a post: its formatted add time, its content, and name fields that depend on
 * whether the comment is a reply.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.TieZhiDetailsBean;
import com.ixtarex.zmyd.unit.TextFormatUtils;

/**
 * 帖子评论回复
 */
public class TieZhiReviewAdapter extends BaseListAdapter<TieZhiDetailsBean.Review> {
    public TieZhiReviewAdapter(Context context) {
        super(context, R.layout.item_content_tiezhi);
    }

    @Override
    public void bindView(ViewHolder holder, TieZhiDetailsBean.Review review) {
        TextView comre_nickname = (TextView)holder.findView(R.id.comre_nickname);
        TextView user_nickname = (TextView)holder.findView(R.id.user_nickname);
        holder.setText(R.id.addtime, TextFormatUtils.formatUnixTime(review.addtime,""));
        LinearLayout comre_layout = (LinearLayout)holder.findView(R.id.comre_layout);
        // A positive comreid marks a reply. The reply row is shown, with user_nickname in the
        // first name view and user_name in the second.
        if(review.comreid>0){
            //有回复
            comre_layout.setVisibility(View.VISIBLE);
            comre_nickname.setText(review.user_nickname);
            user_nickname.setText(review.user_name);
        }else{
            // The layout is hidden and the reply name cleared so that a recycled row does not keep
            // a previous reply's text.
            comre_layout.setVisibility(View.GONE);
            comre_nickname.setText("");
            user_nickname.setText(review.user_nickname);
        }
        holder.setText(R.id.content, review.content);
    }
}
