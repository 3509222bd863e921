/*
 * Shows the user's points exchange records as a paged pull-to-refresh list. It loads page 1 on
 * start and on pull-down, and the following page on pull-up. Each request gets a new
 * IntegralOrderListCallback that captures the page it asks for when constructed, so loading and
 * page must be set before it is built. The callback parses the reply as a JSON array and either
 * replaces or extends the adapter's items. updatePagingMode then turns pull-up off once a page
 * holds fewer than pageSize records.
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
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.IntegralOrderAdapter;
import com.ixtarex.zmyd.bean.IntegralOrderBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.List;

/**
 * 积分兑换记录
 */
public class IntegralOrderActivity extends BaseHeadActivity {

	private PullToRefreshListView listView;
	private IntegralOrderAdapter adapter;
	/**
	 * Last parsed page of records; updatePagingMode reads its size.
	 */
	private List<IntegralOrderBean> orders;
	/**
	 * True for a first-page load and false for a pull-up. It sets the callback's requested page,
	 * whether a loading dialog appears, and whether onStart shows the list's refresh header.
	 */
	private boolean loading;

	/**
	 * Last page that loaded successfully, starting at 1.
	 */
	private int page = 1;
	/**
	 * Records in a full page; a shorter page is taken as the last one.
	 */
	private int pageSize = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_integral_order);
		setHeadTitle("兑换记录", new OnClickListener() {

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
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
		listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
		listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
		listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
		listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						context.getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadFirstPage();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						context.getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadNextPage();
			}
		});
		adapter = new IntegralOrderAdapter(context);
		listView.setAdapter(adapter);
	}

	private void loadFirstPage() {
		loading = true;
		page = 1;
		ApiRequests.getIntegralOrders(context, page, new IntegralOrderListCallback(context));
	}

	private void loadNextPage() {
		// Set before the callback is built, so its requestPage evaluates to page + 1 and matches
		// the page sent.
		loading = false;
		// The page advances only once the requested page has arrived.
		ApiRequests.getIntegralOrders(context, page + 1, new IntegralOrderListCallback(context));
	}

	class IntegralOrderListCallback extends ApiResponseHandler {

		/**
		 * Evaluated at construction: after a first-page load it is 1, and after a pull-up from
		 * page 2 it is 3.
		 */
		private final int requestPage = loading ? 1 : page + 1;

		public IntegralOrderListCallback(Context context) {
			super(context);
			if (loading) {
				this.withLoading("正在加载,请稍候...");
			}
		}

		@Override
		public void onInfoString(String info) {
			super.onInfoString(info);
			Gson gson = new Gson();
			// The reply is a JSON array of order records; the TypeToken supplies the generic List
			// type that Gson needs.
			orders = gson.fromJson(info,
					new TypeToken<List<IntegralOrderBean>>() {
					}.getType());
			LogUtil.logError(orders.toString());
			page = requestPage;
			// Page 1 replaces the list; later pages are appended.
			if (page == 1) {
				updatePagingMode();
				adapter.setItems(orders);
			} else {
				updatePagingMode();
				adapter.addItems(orders);
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			listView.onRefreshComplete();
		}

		@Override
		public void onStart() {
			super.onStart();
			if (!loading)
				listView.setRefreshing(true);
		}
	}

	/**
	 * With pageSize 10, a page of 10 keeps both pull directions. A page of 4 switches to pull-down
	 * only, so no further page is asked for. More than 10 changes nothing.
	 */
	private void updatePagingMode() {
		if (orders.size() == pageSize) {
			listView.onRefreshComplete();
			listView.setMode(PullToRefreshBase.Mode.BOTH);
		} else if (orders.size() < pageSize) {
			listView.onRefreshComplete();
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}
}
