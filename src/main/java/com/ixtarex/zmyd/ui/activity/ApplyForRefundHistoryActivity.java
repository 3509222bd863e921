/*
 * Shows the user's refund history as a paged pull-to-refresh list. Pulling down calls
 * loadFirstPage and pulling up calls loadNextPage. Both set the shared isRefreshing flag before
 * building a RefundHistoryCallback, and that flag decides whether the callback shows a loading
 * dialog, whether it replaces or appends the adapter's items, and whether it advances page. A
 * short page turns the list to pull-down only, which stops further page requests.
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
import com.ixtarex.zmyd.adapter.RefundHistoryAdapter;
import com.ixtarex.zmyd.bean.ApplyForReFundHistoryBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.List;

/**
 * 退款记录
 */
public class ApplyForRefundHistoryActivity extends BaseHeadActivity {
	private PullToRefreshListView listView;//列表
	private RefundHistoryAdapter adapter;//适配器
	private List<ApplyForReFundHistoryBean> refundList;//列表数据
	/**
	 * page is the last page loaded and starts at 1.
	 */
	private int page = 1;
	/**
	 * A response with exactly this many items is taken to mean that another page may follow.
	 */
	private int pageSize = 10;
	/**
	 * True for a first-page load and false for a next-page load; the callback reads it later, so
	 * it reflects the latest request made.
	 */
	private boolean isRefreshing;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_for_refound_history);
		setHeadTitle("退款记录", new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initViews();
		loadFirstPage();
	}

	/**
	 * 初始化view
	 */
	private void initViews(){
		listView = (PullToRefreshListView) findViewById(R.id.list);
		// BOTH allows pulling at both ends; the proxies below label each end separately, with
		// (false, true) for the end and (true, false) for the start.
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
				// Each pull stamps the current date and time as the last-updated label before
				// loading.
				String label = DateUtils.formatDateTime(
						context.getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// 下拉刷新业务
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
				// 上拉加载业务
				loadNextPage();
			}
		});

		adapter = new RefundHistoryAdapter(context);
		listView.setAdapter(adapter);
	}

	/**
	 * 加载第一页数据
	 */
	private void loadFirstPage() {
		isRefreshing = true;
		page = 1;
		ApiRequests.getRefundHistory(context, page, new RefundHistoryCallback(context));
	}

	/**
	 * 加载下一页数据
	 */
	private void loadNextPage() {
		isRefreshing = false;
		// The next page number is requested, and the page number is raised only once that page
		// arrives. The callback uses isRefreshing to choose between append and replace.
		ApiRequests.getRefundHistory(context, page + 1, new RefundHistoryCallback(context));
	}

	/**
	 * 更新加载模式，根据返回的个数决定是否还能上拉加载
	 */
	private void updateLoadMode() {
		// A full page (10 of 10) keeps pull-up available. A shorter one, such as 4 items, leaves
		// only pull-down until a refresh returns a full first page and restores BOTH. A size above
		// pageSize leaves the mode unchanged.
		if (refundList.size() == pageSize) {
			listView.onRefreshComplete();
			listView.setMode(PullToRefreshBase.Mode.BOTH);
		} else if (refundList.size() < pageSize) {
			listView.onRefreshComplete();
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}


	/**
	 * 数据加载回调
	 */
	class RefundHistoryCallback extends ApiResponseHandler{

		public RefundHistoryCallback(Context context) {
			super(context);
			// Only first-page loads show the loading dialog; next-page loads use the list's own
			// refreshing indicator in onStart instead.
			if (isRefreshing) {
				withLoading("正在加载,请稍候...");
			}
		}
		@Override
		public void onInfoString(String infoString) {
			super.onInfoString(infoString);
			refundList = new Gson().fromJson(infoString,new TypeToken<List<ApplyForReFundHistoryBean>>(){}.getType());
			LogUtil.logError(refundList.toString());
			if (isRefreshing) {
				updateLoadMode();
				adapter.setItems(refundList);
			} else {
				// page advances only after the next page has arrived, so a request that never
				// reaches here asks for the same page number on the next pull.
				page += 1;
				updateLoadMode();
				adapter.addItems(refundList);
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
			if (!isRefreshing) {
				listView.setRefreshing(true);
			}

		}
	}

}
