/*
 * Shows a paged list of reward-point records for the level picked by one of two tabs, with that
 * level's running total above it. Tab clicks and pull-down call loadFirstPage, and pull-up calls
 * loadNextPage. Each request gets a new IntegralMingXiListCallback that captures the level, the
 * requested page and a serial when it is constructed, so loading and page must already be set by
 * then. Only the callback of the latest request fills the adapter, and updatePagingMode then turns
 * pull-up on or off from the size of the page.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.IntegralLogAdapter;
import com.ixtarex.zmyd.bean.IntegralMingXiBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

/**
 * 奖励积分明细
 */
public class IntegralMingXiActivity extends BaseHeadActivity implements
		OnClickListener {

	private PullToRefreshListView listView;
	private IntegralLogAdapter adapter;
	private TextView firstLevelTab;
	private TextView secondLevelTab;
	/**
	 * True for a first-page load (start, tab click or pull-down) and false for a pull-up.
	 * Callbacks read it to pick the requested page, to decide whether to show a loading dialog,
	 * and in onStart to decide whether to show the list's refresh header.
	 */
	private boolean loading;

	/**
	 * Holds the last accepted response; updatePagingMode reads the size of its info list.
	 */
	private IntegralMingXiBean integralBean;

	/**
	 * Either 1 or 2, the level whose records are shown; selectLevel reacts only to these two
	 * values.
	 */
	private int level = 1;

	/**
	 * Page numbers start at 1. The callback sets this field to the page it loaded, once that
	 * page has arrived.
	 */
	private int page = 1;
	/**
	 * Counts requests so that only the callback of the latest one updates the list.
	 */
	private int requestSerial;
	/**
	 * A full page holds this many records; a shorter page is taken as the last one.
	 */
	private int pageSize = 10;

	private TextView integralTypeText;
	private TextView rebatesFeeText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_integral_mingxi);
		setHeadTitle("奖励积分明细", new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initViews();
		selectLevel();
	}

	private void initViews() {
		firstLevelTab = (TextView) findViewById(R.id.yiji);
		firstLevelTab.setOnClickListener(this);
		secondLevelTab = (TextView) findViewById(R.id.erji);
		secondLevelTab.setOnClickListener(this);
		integralTypeText = (TextView) findViewById(R.id.integral_type);
		rebatesFeeText = (TextView) findViewById(R.id.rebates_fee);
		listView = (PullToRefreshListView) findViewById(R.id.list);
		// BOTH allows pull-down refresh and pull-up paging; updatePagingMode may later narrow this
		// to pull-down only.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		// getLoadingLayoutProxy(false, true) addresses the bottom, pull-up header and (true,
		// false) the top one, so each group of labels goes to one end of the list.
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
		adapter = new IntegralLogAdapter(context);
		listView.setAdapter(adapter);
	}

	private void resetTabStyles() {
		firstLevelTab.setTextColor(Color.parseColor("#ffffff"));
		firstLevelTab.setBackgroundColor(Color.parseColor("#818ec6"));
		secondLevelTab.setTextColor(Color.parseColor("#ffffff"));
		secondLevelTab.setBackgroundColor(Color.parseColor("#818ec6"));
	}

	// 点击一级、二级会执行这个方法
	private void selectLevel() {
		// Resets both tabs, highlights the chosen one, then reloads from page 1; any level other
		// than 1 or 2 does nothing.
		switch (level) {
		case 1:
			resetTabStyles();
			firstLevelTab.setTextColor(Color.parseColor("#333333"));
			firstLevelTab.setBackgroundColor(Color.parseColor("#ffd40e"));
			loadFirstPage();
			break;
		case 2:
			resetTabStyles();
			secondLevelTab.setTextColor(Color.parseColor("#333333"));
			secondLevelTab.setBackgroundColor(Color.parseColor("#ffd40e"));
			loadFirstPage();
			break;
		}
	}

	private void loadFirstPage() {
		loading = true;
		page = 1;
		ApiRequests.getIntegralMingXi(context, level, page,
				new IntegralMingXiListCallback(context));
	}

	private void loadNextPage() {
		// Marks this as a pull-up, so the callback built below asks for page + 1 and shows the
		// list's refresh header instead of a loading dialog.
		loading = false;
		// The page only moves forward once the response arrives. On failure the next pull-up
		// asks for the same page again.
		int nextPage = page + 1;
		ApiRequests.getIntegralMingXi(context, level, nextPage,
				new IntegralMingXiListCallback(context));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.yiji:
			level = 1;
			selectLevel();
			break;
		case R.id.erji:
			level = 2;
			selectLevel();
			break;
		}
	}

	/**
	 * Handles one request. Its fields are fixed when it is created, so a later tab switch or pull
	 * cannot change which level and page it reports.
	 */
	private class IntegralMingXiListCallback extends ApiResponseHandler {

		private final int requestLevel = level;
		/**
		 * Must match the page actually sent: with page at 3, a pull-up builds this with loading
		 * false, so requestPage is 4, the same as nextPage.
		 */
		private final int requestPage = loading ? 1 : page + 1;
		/**
		 * Each new callback takes the next serial. A response is dropped once a newer request has
		 * started, for example a level-1 reply that arrives after the user switched to level 2.
		 */
		private final int serial = ++requestSerial;

		public IntegralMingXiListCallback(Context context) {
			super(context);
			if (loading) {
				this.withLoading("正在加载,请稍候...");
			}
		}

		@Override
		public void onInfoString(String info) {
			super.onInfoString(info);
			if (serial != requestSerial) {
				return;
			}
			Gson gson = new Gson();
			integralBean = gson.fromJson(info, IntegralMingXiBean.class);
			LogUtil.logError(integralBean.toString());
			// Uses the level captured at request time rather than the current field, so the label
			// matches the data shown.
			if(requestLevel == 1){
				integralTypeText.setText("一级会员累计奖励积分：");
			}else if(requestLevel == 2){
				integralTypeText.setText("二级会员累计奖励积分：");
			}
			rebatesFeeText.setText(integralBean.rebates_fee + "分");
			page = requestPage;
			// Page 1 replaces the list; any later page is appended to it.
			if (requestPage == 1) {
				updatePagingMode();
				adapter.setItems(integralBean.info);
			} else {
				updatePagingMode();
				adapter.addItems(integralBean.info);
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// Ends the pull animation once the request finishes.
			listView.onRefreshComplete();
		}

		@Override
		public void onStart() {
			super.onStart();
			// Reads the shared loading flag when the request starts; for a pull-up it makes the
			// list show its refresh header.
			if (!loading)
				listView.setRefreshing(true);
		}
	}

	/**
	 * With pageSize 10, a page of 10 items keeps pull-up on, and 7 items leave only pull-down, so
	 * no further page is asked for. More than 10 items leaves the mode unchanged.
	 */
	private void updatePagingMode() {
		if (integralBean.info.size() == pageSize) {
			listView.onRefreshComplete();
			listView.setMode(PullToRefreshBase.Mode.BOTH);
		} else if (integralBean.info.size() < pageSize) {
			listView.onRefreshComplete();
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}

}
