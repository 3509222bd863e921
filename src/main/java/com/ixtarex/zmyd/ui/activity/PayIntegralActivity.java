/*
 * Lists the user's points records page by page in a pull-to-refresh list. Pulling down calls
 * loadFirstPage, which resets to page 1 and shows a loading dialog; pulling up calls loadNextPage,
 * which advances pageIndex. Both send the same request with a PayIntegralCallback. That callback
 * either replaces or appends the adapter's items, and it uses the page's size to decide whether
 * pull-up stays enabled. pageIndex, isRefreshing and records are shared between the loaders and
 * the callback.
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
import com.ixtarex.zmyd.adapter.PayIntegralAdapter;
import com.ixtarex.zmyd.bean.PayIntegralBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.List;

/**
 * 积分明细
 */
public class PayIntegralActivity extends BaseHeadActivity
{
	private PullToRefreshListView listView;
	private PayIntegralAdapter adapter;

	/**
	 * True for a page-1 load and false for load-more; the callback reads it when it is constructed
	 * and when it starts, to choose between the loading dialog and the list's own indicator.
	 */
	private boolean isRefreshing;

	private int pageIndex = 1;
	/**
	 * A page with exactly this many records keeps load-more enabled; a shorter one ends it.
	 */
	private int pageSize = 10;

	private List<PayIntegralBean> records;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_integral_mingxi);
		super.setHeadTitle("积分明细", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		initViews();
		loadFirstPage();
	}

	private void initViews()
	{
		this.listView = (PullToRefreshListView) findViewById(R.id.list);
		// BOTH enables pull-down refresh and pull-up load-more; the first argument of
		// getLoadingLayoutProxy selects the header labels and the second the footer labels.
		this.listView.setMode(PullToRefreshBase.Mode.BOTH);
		this.listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
		this.listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		this.listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
		this.listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
		this.listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
		this.listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");

		this.listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(), (DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadFirstPage();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(), (DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadNextPage();
			}
		});

		this.adapter = new PayIntegralAdapter(context);
		listView.setAdapter(adapter);
	}


	private void loadFirstPage()
	{
		isRefreshing = true;
		pageIndex = 1;
		ApiRequests.getIntegralRecords(context, pageIndex, new PayIntegralCallback(context));
	}

	private void loadNextPage()
	{
		isRefreshing = false;
		// The index moves up before the response arrives and is rolled back if the request
		// fails.
		pageIndex++;
		ApiRequests.getIntegralRecords(context, pageIndex, new PayIntegralCallback(context));
	}


	private void updateListMode()
	{
		// 10 records keeps both modes; fewer, e.g. 4 on the last page, switches to pull-down only
		// so no further page is requested; a larger count changes the mode in neither branch.
		if (records.size() == pageSize)
		{
			listView.onRefreshComplete();
			listView.setMode(PullToRefreshBase.Mode.BOTH);
		}
		else if (records.size() < pageSize)
		{
			listView.onRefreshComplete();
			// 代表结束
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}




	private class PayIntegralCallback extends ApiResponseHandler
	{
		/**
		 * Captured when the callback is built, which loadNextPage does after incrementing, so it
		 * holds the page this request asks for.
		 */
		private final int requestedPage = pageIndex;
		private boolean loaded;

		public PayIntegralCallback(Context context)
		{
			super(context);
			if (isRefreshing)
				withLoading("正在加载,请稍候...");
		}

		@Override
		public void onInfoString(String content)
		{
			super.onInfoString(content);
			records = new Gson().fromJson(content, new TypeToken<List<PayIntegralBean>>()
			{
			}.getType());

			LogUtil.logError(records.toString());
			loaded = true;

			// Uses the current pageIndex: page 1 replaces the adapter's items, and later pages are
			// appended to them.
			if (pageIndex == 1)
			{
				updateListMode();
				adapter.setItems(records);
			}
			else
			{
				updateListMode();
				adapter.addItems(records);

			}

		}

		@Override
		public void onFinish()
		{
			super.onFinish();
			listView.onRefreshComplete();
			// Rolls back only a failed load-more, and only if no newer load has moved pageIndex
			// since; e.g. a failed page 3 sets it back to 2, so the next pull-up asks for 3 again.
			if (!loaded && requestedPage > 1 && pageIndex == requestedPage)
				pageIndex--;
		}

		@Override
		public void onStart()
		{
			super.onStart();
			// Load-more requests show the list's own refreshing indicator instead of the dialog
			// used for page 1.
			if (!isRefreshing)
				listView.setRefreshing(true);
		}
	}
}
