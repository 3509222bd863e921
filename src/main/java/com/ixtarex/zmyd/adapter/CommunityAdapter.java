/*
 * Binds community posts (GroupMainBean.Communitys) into rows of a list built on BaseListAdapter:
 * the title with an optional badge, the text, the first image, the author, the like state and
 * count, the reply count and the post time. Tapping the row opens TieZhiDetailsActivity with the
 * post's cid. Tapping the like icon shows a toast if the post is already liked, or else sends
 * ApiRequests.likeCommunity. LikeCallback then finds the post by cid in the adapter's list, marks
 * it liked, adds one to its like count and refreshes, so the change survives view recycling.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.GroupMainBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.activity.TieZhiDetailsActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.TextFormatUtils;
import com.ixtarex.zmyd.unit.ToastUtils;

public class CommunityAdapter extends BaseListAdapter<GroupMainBean.Communitys> {

    public CommunityAdapter(Context context) {
        super(context, R.layout.item_groups_main);
    }

    @Override
    public void bindView(ViewHolder holder, final GroupMainBean.Communitys item) {
        TextView titleView = (TextView) holder.findView(R.id.title);
        titleView.setText(item.title);
        ImageView imgsView = (ImageView) holder.findView(R.id.imgs);

        // The drawables are cleared here so that a recycled row does not keep the badge from
        // another post.
        if (item.type == 1) {  // type 为 1 时不显示精品图标
            titleView.setCompoundDrawables(null, null, null, null);
        } else {
            Drawable drawable = context.getResources().getDrawable(R.mipmap.ic_groups_jingpin);// 精品帖
            // setCompoundDrawables draws nothing unless bounds are set, so the drawable's own
            // minimum size is used as its bounds.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            titleView.setCompoundDrawables(null, null, drawable, null);
        }
        //帖子的不同展现形式
        if (!TextUtils.isEmpty(item.content) && !TextUtils.equals(item.content,"null")) {//有文本内容
            // When there is no content the text is cleared, so a recycled row does not keep the
            // previous post's content.
            holder.setText(R.id.content, item.content);
        } else {
            ((TextView) holder.findView(R.id.content)).setText("");
        }

        // Only the first image is shown, and the literal string "null" counts as no image, the
        // same as for the content above.
        if (item.imgs != null && item.imgs.size() > 0 && !TextUtils.isEmpty(item.imgs.get(0)) && !TextUtils.equals(item.imgs.get(0),"null")) {//带有图片
            //显示第一张图片
            imgsView.setVisibility(View.VISIBLE);
            ImageLoaderUtil.displayImage(item.imgs.get(0), imgsView);
        } else {
            //没有图片时隐藏
            imgsView.setVisibility(View.GONE);
        }

        holder.setText(R.id.user_nickname, item.user_nickname);
        final ImageView zanIcon = (ImageView) holder.findView(R.id.zan_icon);
        if(item.like_status == 1){
            //已点赞
            zanIcon.setImageResource(R.mipmap.ic_icon_zan2);
        }else{
            //未点赞
            zanIcon.setImageResource(R.mipmap.ic_icon_zan);
        }
        TextView likeView = (TextView) holder.findView(R.id.like);
        likeView.setText(String.valueOf(item.like_num));

        zanIcon.setOnClickListener(new View.OnClickListener() {  // 点赞按钮
            @Override
            public void onClick(View v) {
                if(item.like_status == 1){
                    ToastUtils.showToast("已经点赞过了", context);
                }else{
                    // The tapped zanIcon is handed to the callback so that it can switch this view
                    // to the liked image once the callback runs.
                    ApiRequests.likeCommunity(context,item.cid,new LikeCallback(context,item.cid,zanIcon));
                }
            }
        });

        holder.setText(R.id.count, String.valueOf(item.count));
        holder.setText(R.id.addtime, TextFormatUtils.formatUnixTime(item.addtime, ""));
        holder.setLayoutClick(R.id.layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, TieZhiDetailsActivity.class).putExtra("cid", item.cid));
            }
        });
    }

    /**
     * Handler for one like request; it remembers the post id and the icon that was tapped.
     */
    private class LikeCallback extends ApiResponseHandler {

        private int communityId;
        private ImageView zanIcon;

        public LikeCallback(Context context, int communityId, ImageView icon) {
            super(context);
            enableLoading();
            this.communityId = communityId;
            this.zanIcon = icon;
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            ToastUtils.showToast(info, context);

            // The post is matched by cid rather than by position, because the list may change
            // between the tap and the response. Each item with that cid gets like_status 1 and
            // like_num plus one, so 7 becomes 8. Writing the change to the bean, and not only to
            // the view, keeps the liked state when the row is bound again.
            for(int i=0;i<getList().size();i++){
                if(getList().get(i).cid == communityId){
                    getList().get(i).like_status = 1;//帖子赞的状态为已赞
                    getList().get(i).like_num += 1;//被赞的次数加1
                    zanIcon.setImageResource(R.mipmap.ic_icon_zan2);
                    notifyDataSetChanged();
                }
            }
        }
    }
}
