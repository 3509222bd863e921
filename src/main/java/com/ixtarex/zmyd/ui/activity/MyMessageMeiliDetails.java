/*
 * Opens one reminder message by its integer "id" extra and requests its details. When the JSON
 * reply arrives, it fills the logo, name, title, time and content views from the parsed bean.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.MyMessageMeiLiDetailsBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.TextFormatUtils;

/** 美丽提醒_详情 */
public class MyMessageMeiliDetails extends BaseHeadActivity {
    private MyMessageMeiLiDetailsBean details;
    private ImageView logoView;
    private TextView userNameView, titleView, timeView, contentView;
    private int itemId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message_details);
        // Falls back to -1 when the extra is absent, and that value is still sent with the
        // request.
        itemId=getIntent().getIntExtra("id",-1);
        setHeadTitle("美丽消息", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Views are bound before the request starts, because the callback writes straight into
        // them.
        bindViews();
        initViews();
    }

    private void initViews() {
        ApiRequests.getMeiliMessageDetails(context,itemId,new DetailsCallback(context));
    }

    private void bindViews() {
        logoView = (ImageView) findViewById(R.id.store_logo);
        userNameView = (TextView) findViewById(R.id.user_login);
        titleView = (TextView) findViewById(R.id.title);
        timeView = (TextView) findViewById(R.id.time);
        contentView = (TextView) findViewById(R.id.content);
    }

    private class DetailsCallback extends ApiResponseHandler {

        public DetailsCallback(Context context) {
            super(context);
            // Calls showLoading as the callback is constructed, which happens just before the
            // request is sent.
            showLoading();
        }
        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            details = new Gson().fromJson(info, MyMessageMeiLiDetailsBean.class);
            LogUtil.logError(details.toString());
            userNameView.setText(details.name);
            titleView.setText(details.title);
            timeView.setText(TextFormatUtils.formatUnixTime(details.time, ""));
            // The content field is rendered as HTML markup, not as plain text.
            contentView.setText(Html.fromHtml(details.content));
            // With no logo URL, the image view keeps whatever the layout gives it.
            if (!TextUtils.isEmpty(details.store_logo)) {
                ImageLoaderUtil.displayImage(details.store_logo, logoView);
            }
        }
    }
}
