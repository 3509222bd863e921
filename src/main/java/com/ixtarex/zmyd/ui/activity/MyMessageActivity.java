package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.GetMessageContentBean;
import com.ixtarex.zmyd.bean.GetMessageNumberBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

/**
 * Message centre with three channels: customer service, tips and coupon messages, each with latest
 * content and an unread badge.
 */
public class MyMessageActivity extends BaseHeadActivity{
	private LinearLayout kefuLayout;
	private TextView kefuTitle;
	private TextView kefuTime;
	private TextView kefuContent;
	private TextView kefuBadge;

	private LinearLayout meiliLayout;
	private TextView meiliTitle;
	private TextView meiliTime;
	private TextView meiliContent;
	private TextView meiliBadge;

	private LinearLayout hongbaoLayout;
	private TextView hongbaoTitle;
	private TextView hongbaoTime;
	private TextView hongbaoContent;
	private TextView hongbaoBadge;


	private GetMessageContentBean  contentBean;
	/**
	 * Static handle to the last created instance, set in onCreate and never cleared here.
	 */
	public static MyMessageActivity instance = null;
	private GetMessageNumberBean numberBean;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_message);
		instance = this;
		setHeadTitle("我的消息",new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Both requests run on every resume so the previews and badge counts reflect messages read
		// in the detail screens.
		ApiRequests.loadMessageContent(context,new MessageContentCallback(context));
		ApiRequests.fetchMessageCount(context,new MessageNumberCallback(context));
	}

	private void initViews() {
		kefuLayout = (LinearLayout) findViewById(R.id.layout_kefu);
		kefuTitle = (TextView) findViewById(R.id.title_kefu);
		kefuTime = (TextView) findViewById(R.id.time_kefu);
		kefuContent = (TextView) findViewById(R.id.content_kefu);
		kefuBadge = (TextView) findViewById(R.id.message_kefu);

		meiliLayout = (LinearLayout) findViewById(R.id.layout_meili);
		meiliTitle = (TextView) findViewById(R.id.title_meili);
		meiliTime = (TextView) findViewById(R.id.time_meili);
		meiliContent = (TextView) findViewById(R.id.content_meili);
		meiliBadge = (TextView) findViewById(R.id.message_meili);

		hongbaoLayout = (LinearLayout) findViewById(R.id.layout_hongbao);
		hongbaoTitle = (TextView) findViewById(R.id.title_hongbao);
		hongbaoTime = (TextView) findViewById(R.id.time_hongbao);
		hongbaoContent = (TextView) findViewById(R.id.content_hongbao);
		hongbaoBadge = (TextView) findViewById(R.id.message_hongbao);

		kefuLayout.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, MyMessageKeFuActivity.class));
				// Hidden at once on tap, ahead of the next count reload; the other two channels
				// keep their badge until the counts are fetched again.
				kefuBadge.setVisibility(View.GONE);
			}
		});


		meiliLayout.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, MyMessageMeiLiActivity.class));

			}
		});

		hongbaoLayout.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, HongBaoMessageActivity.class));

			}
		});

	}

	private class MessageContentCallback extends ApiResponseHandler{
		public MessageContentCallback(Context context) {
			super(context);
			// Only the content request shows a loading indicator; the count request runs silently
			// alongside it.
			this.enableLoading();
		}

		@Override
		public void onInfoString(String infoString) {
			super.onInfoString(infoString);
			 contentBean = new Gson().fromJson(infoString, GetMessageContentBean.class);
			LogUtil.logError(contentBean.toString());
			
			// Assumes the server always returns reply, tip and coupon_msg objects; a missing one
			// makes these field reads fail with a null reference.
			kefuTime.setText(contentBean.reply.reply_time);
			meiliTime.setText(contentBean.tip.time);
			hongbaoTime.setText(contentBean.coupon_msg.time);
			
			kefuContent.setText(contentBean.reply.content);
			meiliContent.setText(contentBean.tip.content);
			hongbaoContent.setText(contentBean.coupon_msg.content);
		}
	}

	private class MessageNumberCallback extends ApiResponseHandler{

		public MessageNumberCallback(Context context) {
			super(context);
		}

		@Override
		public void onInfoString(String infoString) {
			super.onInfoString(infoString);
			numberBean = new Gson().fromJson(infoString, GetMessageNumberBean.class);
			LogUtil.logError(numberBean.toString());
			// A badge shows only for a count above zero; the text is still set for zero, but the
			// view is gone.
			if(numberBean.reply_count>0){
				kefuBadge.setVisibility(View.VISIBLE);
			}else{
				kefuBadge.setVisibility(View.GONE);
			}
			if(numberBean.tip_count>0){
				meiliBadge.setVisibility(View.VISIBLE);
			}else{
				meiliBadge.setVisibility(View.GONE);
			}
			if(numberBean.coupon_msg_count>0){
				hongbaoBadge.setVisibility(View.VISIBLE);
			}else{
				hongbaoBadge.setVisibility(View.GONE);
			}
			kefuBadge.setText(String.valueOf(numberBean.reply_count));
			meiliBadge.setText(String.valueOf(numberBean.tip_count));
			hongbaoBadge.setText(String.valueOf(numberBean.coupon_msg_count));
		}
	}
}
