/*
 * Shows one post, loaded by the id passed in the "cid" extra, and lets the user share it, like it
 * and reply to it or to one of its reviews. DetailHandler parses the response into detailBean, the
 * shared state that every click handler reads, and fills the header, body, image list and review
 * list from it. A successful reply reloads the whole detail. A successful like updates the like
 * count on screen and in GroupSheQuMainActivity's static community list. replyToId decides whether
 * a reply goes to the post (0) or to a tapped review.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.TieZhiReviewAdapter;
import com.ixtarex.zmyd.adapter.TieZhiImageAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.TieZhiDetailsBean;
import com.ixtarex.zmyd.session.ShareDialog;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.TextFormatUtils;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.MyListViewForScrollView;

/**
 * 贴子详情
 */
public class TieZhiDetailsActivity extends BaseHeadActivity {

    private ImageView essenceIcon;
    private TextView titleText;
    private ImageView shareButton;
    private ImageView avatarImage;
    private TextView nicknameText;
    private TextView addTimeText;
    private TextView likeCountText;
    private ImageView likeIcon;
    private TextView replyCountText;
    private TextView contentText;
    private MyListViewForScrollView imageList;
    private TieZhiImageAdapter imageAdapter;
    private LinearLayout reviewLayout;
    private MyListViewForScrollView reviewList;
    private TieZhiReviewAdapter reviewAdapter;
    private EditText replyInput;
    private Button sendButton;
    private Button cancelButton;

    /**
     * Post id from the "cid" extra, or -1 when the extra is missing. It is used for the detail and
     * like requests and matched against community cids after a like.
     */
    private int categoryId;
    /**
     * Null until the first detail response arrives and replaced on every reload. The share, like
     * and send handlers all return early or do nothing while it is unset.
     */
    private TieZhiDetailsBean detailBean;

    /**
     * 0 means a reply to the post itself. Tapping a review sets it to that review's id, and only
     * the cancel button sets it back; a successful send leaves it unchanged.
     */
    private int replyToId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tiezi_details);
        categoryId = getIntent().getIntExtra("cid", -1);
        setHeadTitle("帖子详情", new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initViews();
        loadDetail();
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.title);
        essenceIcon = (ImageView) findViewById(R.id.jinpin_src);
        shareButton = (ImageView) findViewById(R.id.share);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses detailBean, so a tap before the detail has loaded does nothing.
                if (detailBean == null || detailBean.posts == null) {
                    return;
                }
                // ShareDialog receives its context through a static field, so it is assigned
                // before the dialog is shown.
                ShareDialog.context=context;
                ShareDialog.showShareDialog(detailBean.posts.avatar,
                        detailBean.share_link,
                        detailBean.posts.title,
                        "来自于示例应用分享");
            }
        });
        avatarImage = (ImageView) findViewById(R.id.avatar);
        nicknameText = (TextView) findViewById(R.id.user_nickname);
        addTimeText = (TextView) findViewById(R.id.addtime);
        likeCountText = (TextView) findViewById(R.id.like);
        likeIcon = (ImageView) findViewById(R.id.zan_icon);
        likeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (detailBean == null || detailBean.posts == null) {
                    return;
                }
                // A like_status of 1 only shows a toast; any other value sends a like request for
                // categoryId.
                if (detailBean.posts.like_status == 1) {
                    ToastUtils.showToast("已经点赞过了",context);
                } else {
                    ApiRequests.likeCommunity(context, categoryId, new LikeHandler(context));
                }
            }
        });
        replyCountText = (TextView) findViewById(R.id.count);
        contentText = (TextView) findViewById(R.id.content);
        imageList = (MyListViewForScrollView) findViewById(R.id.image_list);
        imageAdapter = new TieZhiImageAdapter(context);
        imageList.setAdapter(imageAdapter);
        reviewLayout = (LinearLayout) findViewById(R.id.review_layout);
        reviewList = (MyListViewForScrollView) findViewById(R.id.content_list);
        reviewAdapter = new TieZhiReviewAdapter(context);
        reviewList.setAdapter(reviewAdapter);
        reviewList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes detailBean.review directly, which matches the list
                // because DetailHandler passes that same list to the review adapter. Reviews are
                // only shown once a detail has loaded.
                replyToId = detailBean.review.get(position).id;
                replyInput.setHint("回复" + detailBean.review.get(position).user_nickname + "：限200字内");
                replyInput.setText("");
            }
        });
        replyInput = (EditText) findViewById(R.id.edt_content);
        sendButton = (Button) findViewById(R.id.send);
        cancelButton = (Button) findViewById(R.id.cancle);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed before checking. Empty input and input over 200 characters
                // are refused with a toast, so 200 characters pass and 201 fail. The reply goes to
                // the post's own cid from detailBean, with replyToId as its target.
                String input = replyInput.getText().toString().trim();
                if (TextUtils.isEmpty(input)) {
                    ToastUtils.showToast("请先输入评论内容",context);
                } else if (input.length() > 200) {
                    ToastUtils.showToast("回复字数超过上限",context);
                } else {
                    if (detailBean != null && detailBean.posts != null) {
                        ApiRequests.replyPost(context, detailBean.posts.cid, replyToId, input,
                                new ReplyHandler(context));
                    }
                }
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to replying to the post itself and restores the default hint.
                replyToId = 0;
                replyInput.setHint("回贴：限200字内");
                replyInput.setText("");
            }
        });
    }

    private void loadDetail() {
        ApiRequests.getPostDetails(context, categoryId, new DetailHandler(context));
    }


    /**
     * 回复
     */
    private class ReplyHandler extends ApiResponseHandler {

        public ReplyHandler(Context context) {
            super(context);
            // Turns on the base handler's loading indicator for the reply request.
            enableLoading();
        }

        @Override
        public void onInfoString(String response) {
            super.onInfoString(response);
            // Shows the server's response text as the toast.
            ToastUtils.showToast(response,TieZhiDetailsActivity.this.context);
            replyInput.setText("");
            // Reloads the detail so the new review and updated counts come from the server.
            loadDetail();
        }
    }

    /**
     * 点赞
     */
    private class LikeHandler extends ApiResponseHandler{

        public LikeHandler(Context context) {
            super(context);
            enableLoading();
        }

        @Override
        public void onInfoString(String response) {
            super.onInfoString(response);
            ToastUtils.showToast(response,TieZhiDetailsActivity.this.context);
            likeIcon.setImageResource(R.mipmap.ic_icon_zan2);
            // Shows like_num + 1 from the cached bean without changing the bean itself.
            likeCountText.setText(String.valueOf(detailBean.posts.like_num + 1));
            // Walks GroupSheQuMainActivity's static community list and, for every entry whose cid
            // equals categoryId, adds one like, marks it liked and refreshes its adapter. This
            // requires groupMain and communityAdapter to be set.
            for (int i = 0; i < GroupSheQuMainActivity.groupMain.communitys.size(); i++) {
                if (categoryId == GroupSheQuMainActivity.groupMain.communitys.get(i).cid) {
                    GroupSheQuMainActivity.groupMain.communitys.get(i).like_num += 1;
                    GroupSheQuMainActivity.groupMain.communitys.get(i).like_status = 1;
                    GroupSheQuMainActivity.communityAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * 贴子详情
     */
    private class DetailHandler extends ApiResponseHandler {

        public DetailHandler(Context context) {
            super(context);
            enableLoading();
        }

        @Override
        public void onInfoString(String response) {
            super.onInfoString(response);
            // Replaces detailBean with the whole parsed response before any view is filled.
            detailBean = new Gson().fromJson(response, TieZhiDetailsBean.class);
            LogUtil.logError(detailBean.toString());
            titleText.setText(detailBean.posts.title);
            // Type 1 hides the essence icon and type 2 shows it; any other type leaves its
            // visibility as it was.
            if (detailBean.posts.type == 1) {
                essenceIcon.setVisibility(View.GONE);
            } else if (detailBean.posts.type == 2) {
                essenceIcon.setVisibility(View.VISIBLE);
            }

            ImageLoaderUtil.displayImage(detailBean.posts.avatar, avatarImage);
            nicknameText.setText(detailBean.posts.user_nickname);
            addTimeText.setText(TextFormatUtils.formatUnixTime(detailBean.posts.addtime, ""));
            likeCountText.setText(String.valueOf(detailBean.posts.like_num));
            if (detailBean.posts.like_status == 1) {
                likeIcon.setImageResource(R.mipmap.ic_icon_zan2);
            } else {
                likeIcon.setImageResource(R.mipmap.ic_icon_zan);
            }
            replyCountText.setText(String.valueOf(detailBean.posts.count));
            contentText.setText(detailBean.posts.content);
            // The image list is filled from posts.imgs on every load.
            imageAdapter.setItems(detailBean.posts.imgs);

            // The review section is shown only when reviews exist. When it is hidden, the review
            // adapter keeps whatever items it had before.
            if (detailBean.review != null && detailBean.review.size() > 0) {
                reviewLayout.setVisibility(View.VISIBLE);
                reviewAdapter.setItems(detailBean.review);
            } else {
                reviewLayout.setVisibility(View.GONE);
            }
        }
    }

}
