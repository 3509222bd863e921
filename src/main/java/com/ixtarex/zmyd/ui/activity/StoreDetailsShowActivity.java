/*
 * Shows a store's profile, passed in as JSON through the launching intent, and lets a logged-in
 * non-member add the store to or remove it from their collection. onCreate decodes the store and
 * the starting collected flag, then initViews binds the fields and wires the collect, QQ and
 * WeChat taps. The two request callbacks flip the shared collected flag, and both exit paths hand
 * it back to the caller.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.StoreHomeBean;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CircleImageView;

public class StoreDetailsShowActivity extends BaseHeadActivity {

    /**
     * Decoded once in onCreate and read directly by initViews and the collect handler, so the
     * intent must carry a "StoreInfo" JSON string that decodes to this bean.
     */
    private StoreHomeBean.StoreInfoBean storeInfo;

    private ImageView backgroundImage;

    private CircleImageView logoImage;
    private TextView nameText;
    private TextView codeNumberText;
    private ImageView collectImage;
    /**
     * Seeded from the "isCollection" extra and changed only by the two callbacks; it decides which
     * request a tap sends.
     */
    private boolean collected;
    private LinearLayout collectionLayout;

    private TextView ownerNameText;
    private TextView sexText;
    private TextView ageText;

    private TextView openTimeText;
    private TextView descText;
    private TextView qqText;
    private TextView wechatText;

    private String title;

    /**
     * Sent as the result code on every exit, whether or not the flag changed, so the caller has to
     * read the "isCollection" extra to learn the final state.
     */
    public static final int RESULT_COLLECTION_CHANGED = 101;

    /**
     * Passed to cancelCollect along with the store id; collectStore takes only the id.
     */
    private final String type = "store";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store_details_show);

        String storeInfoJson = getIntent().getStringExtra("StoreInfo");
        Gson gson = new Gson();
        storeInfo = gson.fromJson(storeInfoJson, StoreHomeBean.StoreInfoBean.class);
        collected = getIntent().getBooleanExtra("isCollection", false);

        title = getIntent().getStringExtra("title");
        setHeadTitle(title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header back button returns the same result as the hardware back key in
                // onKeyDown.
                setResult(RESULT_COLLECTION_CHANGED, new Intent().putExtra("isCollection", collected));
                finish();
            }
        });

        initViews();
    }

    private void initViews() {

        backgroundImage = (ImageView) findViewById(R.id.store_background);
        logoImage = (CircleImageView) findViewById(R.id.store_logo);
        nameText = (TextView) findViewById(R.id.store_name);
        codeNumberText = (TextView) findViewById(R.id.store_code_number);
        collectImage = (ImageView) findViewById(R.id.store_collect);
        collectionLayout = (LinearLayout) findViewById(R.id.collection_layout);

        // The collect button is hidden for members
        if (SessionCache.isLoggedIn()){
            if (!SessionCache.isMember()){
                collectionLayout.setVisibility(View.VISIBLE);
            }else {
                collectionLayout.setVisibility(View.GONE);
            }
        }

        // The icon starts from the flag given by the intent, before any request is made; for
        // example, isCollection true shows the checked icon.
        if (collected){
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo_check);
        }else {
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo);
        }

        collectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless requireLogin returns true.
                if (SessionCache.requireLogin(context)){
                    // A tap toggles the state: when uncollected it sends a collect request, and
                    // when collected it sends a cancel request. The flag only changes once the
                    // matching callback runs.
                    if (!collected){
                        ApiRequests.collectStore(context, storeInfo.store_id, new CollectCallback(context));
                    }else {
                        ApiRequests.cancelCollect(context, storeInfo.store_id, type, new CancelCollectionCallback(context));
                    }
                }
            }
        });

        ownerNameText = (TextView) findViewById(R.id.store_user_name);
        sexText = (TextView) findViewById(R.id.store_user_sex);
        ageText = (TextView) findViewById(R.id.store_user_age);
        openTimeText = (TextView) findViewById(R.id.store_open_time);
        descText = (TextView) findViewById(R.id.store_desc);
        qqText = (TextView) findViewById(R.id.store_qq);
        wechatText = (TextView) findViewById(R.id.store_wechat);

        // Images load only for non-empty URLs, so an empty imgs or logo leaves the view's existing
        // drawable in place.
        if (!TextUtils.isEmpty(storeInfo.imgs)){
            ImageLoaderUtil.displayImage(storeInfo.imgs, backgroundImage);
        }
        if (!TextUtils.isEmpty(storeInfo.logo)){
            ImageLoaderUtil.displayImage(storeInfo.logo, logoImage);
        }

        nameText.setText(storeInfo.store_name);
        codeNumberText.setText("店铺编号："+storeInfo.code_number);
        ownerNameText.setText("掌柜："+storeInfo.owner_name);
        sexText.setText("性别："+storeInfo.sex);
        ageText.setText("年龄："+storeInfo.age);
        openTimeText.setText("开店时间："+storeInfo.pass_time);
        descText.setText(storeInfo.content);
        qqText.setText("联系店铺QQ："+storeInfo.qq);
        qqText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a QQ chat with the store's QQ number
                if (!TextUtils.isEmpty(storeInfo.qq)){
                    String url ="mqqwpa://im/chat?chat_type=wpa&uin=" +storeInfo.qq+"&version=1";
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }

            }
        });
        wechatText.setText("联系店铺微信："+storeInfo.wechat);
        wechatText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launches the WeChat app
                Intent intent = new Intent();
                // The explicit component opens WeChat's main screen; the store's WeChat id is only
                // displayed and is not passed along.
                ComponentName cmp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.LauncherUI");
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(cmp);
                startActivityForResult(intent, 0);
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down is handled, so holding back sets the result and finishes just
        // once; other keys fall through to default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            setResult(RESULT_COLLECTION_CHANGED, new Intent().putExtra("isCollection", collected));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    class CollectCallback extends ApiResponseHandler {

        public CollectCallback(Context mContext) {
            super(mContext);
            // Shows a loading message while the request runs.
            withLoading("正在收藏,请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            ToastUtils.showToast(info, StoreDetailsShowActivity.this.context);
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo_check);
            // No other handler method is overridden here, so any other response leaves the icon
            // and the flag unchanged.
            collected = true;
        }
    }

    class CancelCollectionCallback extends ApiResponseHandler {

        public CancelCollectionCallback(Context mContext) {
            super(mContext);
            withLoading("正在取消,请稍候..");
        }

        @Override
        public void onInfoString(String msg) {
            super.onInfoString(msg);
            // Unlike the collect callback, this ignores the server's message and always toasts a
            // fixed text before clearing the icon and the flag.
            ToastUtils.showToast("取消收藏", StoreDetailsShowActivity.this.context);
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo);
            collected = false;
        }
    }
}
