/*
 * Shows a paged list of messages with pull-down reload and pull-up for further pages.
 * loadFirstPage asks for page 1 and loadNextPage asks for pageIndex + 1. Both hand the response to
 * a new HongBaoMessageCallback, which parses it into messageList, replaces or appends the
 * adapter's rows, and calls updateLoadMode. showLoading must be set before each callback is built,
 * because it decides the kind of loading indicator and whether the response counts as page 1 or a
 * later page. pageIndex tracks the last page that actually arrived.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.HongBaoMessageAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.HongBaoMessageBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.List;

/**
 * 功能——（红包消息）
 * 
 */
public class HongBaoMessageActivity extends BaseHeadActivity {

	private PullToRefreshListView listView;
	public static HongBaoMessageAdapter adapter;
	/**
	 * pageIndex is the last page displayed and rises only when a later page arrives; pageSize is
	 * the count that marks a full page.
	 */
	private int pageIndex = 1, pageSize = 10;
	/**
	 * Read by the callback's constructor, its nextPage initializer and onStart, so each loader
	 * sets it first.
	 */
	private boolean showLoading;
	/**
	 * Holds only the page most recently parsed, not everything the adapter shows.
	 */
	private List<HongBaoMessageBean> messageList;
	public static HongBaoMessageActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hongbao_message);
		instance = this;
		setHeadTitle("红包消息", new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initViews();
		// Comes after initViews, because the callback needs listView and adapter to exist.
		loadFirstPage();
	}

	private void initViews() {
		listView = (PullToRefreshListView) findViewById(R.id.list);
		// Pull-up stays off until updateLoadMode sees a full first page.
		listView.setMode(Mode.PULL_FROM_START);
		listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
		listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
		listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
		listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
		listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A pull-down always goes back to page 1 and replaces the rows.
				loadFirstPage();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadNextPage();
			}

		});
		adapter = new HongBaoMessageAdapter(context);
		listView.setAdapter(adapter);
	}

	private void loadFirstPage() {
		showLoading = true;
		// Resets the counter so that later pull-ups continue from page 2.
		pageIndex = 1;
		ApiRequests.getHongBaoMessageList(context, pageIndex, new HongBaoMessageCallback(context));
	}

	private void loadNextPage() {
		showLoading = false;
		// Incremented only when the page arrives, so a failed page is retried by the next pull-up.
		ApiRequests.getHongBaoMessageList(context, pageIndex + 1, new HongBaoMessageCallback(context));
	}

	/**
	 * Example: 10 messages gives BOTH, so pull-up can fetch more; 4 messages gives
	 * PULL_FROM_START, because a short page is the last one.
	 */
	private void updateLoadMode() {
		if (messageList.size() == pageSize) {
			listView.onRefreshComplete();
			listView.setMode(Mode.BOTH);
		} else if (messageList.size() < pageSize) {
			listView.onRefreshComplete();
			listView.setMode(Mode.PULL_FROM_START);
		}
	}

	private class HongBaoMessageCallback extends ApiResponseHandler {

		/**
		 * Fixed when the callback is created: true only for callbacks made by loadNextPage, where
		 * showLoading is false.
		 */
		private final boolean nextPage = !showLoading;

		public HongBaoMessageCallback(Context context) {
			super(context);
			if (showLoading) {
				withLoading("正在加载,请稍候...");
			}
		}

		@Override
		public void onInfoString(String response) {
			super.onInfoString(response);
			// The TypeToken tells Gson to build a list of HongBaoMessageBean.
			messageList = new Gson().fromJson(response, new TypeToken<List<HongBaoMessageBean>>() {
			}.getType());
			LogUtil.logError(messageList.toString());
			// Page 1 replaces the adapter's items and later pages append. pageIndex advances when
			// a later page arrives.
			if (!nextPage) {
				updateLoadMode();
				adapter.setItems(messageList);
			} else {
				// Example: with pageIndex 2, loadNextPage requests 3, and when it arrives
				// pageIndex becomes 3, so the next pull-up requests 4.
				pageIndex += 1;
				updateLoadMode();
				adapter.addItems(messageList);
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// Called on success and on failure, so the refresh indicator never stays spinning.
			listView.onRefreshComplete();
		}

		@Override
		public void onStart() {
			super.onStart();
			// Pull-up loads show the list's own refreshing header instead of a dialog.
			if (!showLoading) {
				listView.setRefreshing(true);
			}
		}
	}

}
