/*
 * Shows customer-service messages in a pull-to-refresh list that loads page 1 on open and on
 * pull-down, and the next page on pull-up. loadFirstPage and loadNextPage set page and refreshing
 * before building a KeFuMessageCallback, which records the page it was made for. Its reply either
 * replaces or appends the adapter's items, depending on page, and sets whether pull-up stays
 * enabled. The list starts with pull-down only, and pull-up is enabled once a reply holds exactly
 * pageSize messages.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.MyMessageKefuAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.MyMessageBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.List;

public class MyMessageKeFuActivity extends BaseHeadActivity{

	private PullToRefreshListView listView;
	private boolean refreshing;
	private int page = 1;
	private int pageSize = 10;
	private List<MyMessageBean> messages;
	private MyMessageKefuAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_message_kefu);
		setHeadTitle("客服消息",new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initViews();
		loadFirstPage();
	}

	private void initViews() {
		listView = (PullToRefreshListView) findViewById(R.id.list);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		// The (false,true) proxy holds the footer labels shown on pull-up, the (true,false) proxy
		// the header labels shown on pull-down.
		listView.getLoadingLayoutProxy(false,true).setPullLabel("上拉加载...");
		listView.getLoadingLayoutProxy(false,true).setRefreshingLabel("正在加载...");
		listView.getLoadingLayoutProxy(false,true).setReleaseLabel("松开加载更多...");
		listView.getLoadingLayoutProxy(true,false).setPullLabel("下拉刷新...");
		listView.getLoadingLayoutProxy(true,false).setRefreshingLabel("正在刷新...");
		listView.getLoadingLayoutProxy(true,false).setReleaseLabel("松开刷新数据...");

		listView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(context.getApplicationContext(),
								System.currentTimeMillis(),
								 DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						loadFirstPage();
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(context.getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						loadNextPage();
					}
				});

		adapter = new MyMessageKefuAdapter(context);
		listView.setAdapter(adapter);
	}

	/**
	 * refreshing is set before the callback is built because its constructor reads it to decide on
	 * the loading message.
	 */
	private void loadFirstPage(){
		refreshing = true;
		page = 1;
		ApiRequests.loadKefuMessages(context,page,new KeFuMessageCallback(context));
	}
	private void loadNextPage(){
		refreshing = false;
		// Advanced before the request; KeFuMessageCallback steps it back if no reply was parsed.
		page ++;
		ApiRequests.loadKefuMessages(context,page,new KeFuMessageCallback(context));
	}

	/**
	 * With pageSize 10: 10 messages turn on both ends; fewer, including 0, leave only pull-down,
	 * so paging stops until a later full reply.
	 */
	private void updatePagingMode(){
		if(messages.size() == pageSize){
			listView.onRefreshComplete();//关闭刷新
			listView.setMode(PullToRefreshBase.Mode.BOTH);
		}else if (messages.size()<pageSize){
			listView.onRefreshComplete();
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}

	private class KeFuMessageCallback extends ApiResponseHandler{
		/**
		 * Page at construction, taken after loadFirstPage or loadNextPage updated the field.
		 */
		private final int requestedPage = page;
		private boolean loaded;

		public KeFuMessageCallback(Context context) {
			super(context);
			if(refreshing)
				this.withLoading("正在加载,请稍候...");
		}
		@Override
		public void onInfoString(String infoString) {
			super.onInfoString(infoString);
			messages = new Gson().fromJson(infoString,
					new TypeToken<List<MyMessageBean>>(){}.getType());
			LogUtil.logError(messages.toString());
			// Set before the adapter update so onFinish treats this page as received.
			loaded = true;
			// Uses the activity's current page: a page-1 reply replaces the list, later pages
			// append.
			if(page == 1){
				updatePagingMode();
				adapter.setItems(messages);
			}else{
				updatePagingMode();
				adapter.addItems(messages);
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			listView.onRefreshComplete();
			// Example: pull-up from page 2 sets page 3; if that request fails and nothing reset
			// page, it returns to 2 and the next pull-up retries 3. A page-1 request is never
			// stepped back.
			if(!loaded && requestedPage > 1 && page == requestedPage){
				page--;
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			// A next-page load puts the list in its refreshing state so the footer spinner shows
			// until onFinish.
			if(!refreshing)
				listView.setRefreshing(true);
		}
	}
}
