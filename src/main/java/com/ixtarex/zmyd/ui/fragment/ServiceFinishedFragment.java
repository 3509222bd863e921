/*
 * Shows orders of type 5 in a pull-to-refresh list, loading page 1 on creation and pull-down and
 * the next page on pull-up. Each request's FinishedOrderCallback parses the JSON reply, sets the
 * pull mode from the page size through updateLoadState, and replaces or appends the adapter's
 * rows. showError clears the list when page 1 gets the no-data text, and steps pageIndex back
 * after a failed later page. onResume reloads when reloadPending is set and redraws the list when
 * a row carries pendingOrderId.
 */
package com.ixtarex.zmyd.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.OrderServiceAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.MyOrderServiceBean;
import com.ixtarex.zmyd.ui.base.BaseHeadFragment;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.List;

/**
 *  服务订单 --> 已完成
 */
public class ServiceFinishedFragment extends BaseHeadFragment {
	private View rootView;
	public static ServiceFinishedFragment instance = null;
	private PullToRefreshListView listView;
	/**
	 * Public and static, unlike the other adapters. It is replaced each time initViews runs, so it
	 * refers to the adapter of the newest view.
	 */
	public static OrderServiceAdapter adapter;
	private List<MyOrderServiceBean> orders;
	private boolean isInitialLoad; // 是不是首页加载

	private final int orderType = 5; // 0代付款 1代预约 2代服务 5已完成

	private int pageIndex = 1;
	private int pageSize = 10;

	public static boolean reloadPending = false; // 是否在onResume时重新加载该界面
	public static int pendingOrderId = -1; // 大于0且在列表中时,onResume中刷新列表

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_my_order, null);
		instance = this;
		initViews();
		loadFirstPage();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (reloadPending) {
			loadFirstPage();
			reloadPending = false;
		}
		if (pendingOrderId > 0) {
			if (adapter.orders == null || adapter.orders.size() <= 0) {
				return;
			}
			// A match only triggers a redraw; no row is removed, and pendingOrderId keeps its
			// value.
			for (int i = 0; i < adapter.orders.size(); i++) {
				if (pendingOrderId == adapter.orders.get(i).os_id) {
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		listView = (PullToRefreshListView) rootView.findViewById(R.id.list);
		listView.setMode(Mode.BOTH);
		listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
		listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
		listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
		listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
		listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity()
						.getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadFirstPage();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity()
						.getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadNextPage();
			}
		});
		adapter = new OrderServiceAdapter(getActivity());
		listView.setAdapter(adapter);
	}

	/**
	 * 加载第一页数据
	 */
	private void loadFirstPage() {
		isInitialLoad = true;
		pageIndex = 1;
		// Without an attached activity the request is skipped, but pageIndex and isInitialLoad
		// have already been reset.
		if (getActivity() == null) {
			return;
		}
		ApiRequests.getOrders(getActivity(), orderType, pageIndex,
				new FinishedOrderCallback(getActivity()));
	}

	/**
	 * 加载下一页数据
	 */
	private void loadNextPage() {
		isInitialLoad = false;
		// Advanced before the request; showError steps it back if that page fails.
		pageIndex++;
		ApiRequests.getOrders(getActivity(), orderType, pageIndex,
				new FinishedOrderCallback(getActivity()));
	}

	/**
	 * 更新加载状态
	 */
	private void updateLoadState() {
		// A full page of 10 keeps pull-up available, and a short page, for example 2 rows, leaves
		// only pull-down. A page longer than 10 leaves the mode unchanged.
		if (orders.size() == pageSize) {
			listView.onRefreshComplete();
			listView.setMode(Mode.BOTH);
		} else if (orders.size() < pageSize) {
			listView.onRefreshComplete();
			listView.setMode(Mode.PULL_FROM_START);
		}
	}

	/**
	 * 回调函数
	 */
	class FinishedOrderCallback extends ApiResponseHandler {
		public FinishedOrderCallback(Context context) {
			super(context);
			if (isInitialLoad) {
				withLoading("正在加载订单列表,请稍候...");
			}
			disableToast();
		}

		@Override
		public void onInfoString(String infoString) {
			super.onInfoString(infoString);
			orders = new Gson().fromJson(infoString,
					new TypeToken<List<MyOrderServiceBean>>() {
					}.getType());
			LogUtil.logError(orders.toString());
			// Page 1 replaces the adapter's rows, and any later page appends to them.
			if (pageIndex == 1) { // 加载初始数据
				updateLoadState();
				adapter.setOrders(orders);
			} else { // 加载下一页数据
				updateLoadState();
				adapter.addOrders(orders);
			}
			adapter.notifyDataSetChanged();
		}

		@Override
		public void showError(String errorMsg) {
			super.showError(errorMsg);
			// The adapter is cleared only for this exact error text on the first page; other errors
			// keep the old rows.
			if("没有数据了".equals(errorMsg) && pageIndex == 1){
				adapter.setOrders(null);
			}			
			// Rolls back the increment from loadNextPage, for example from 3 to 2, so the next
			// pull-up requests the failed page again.
			if (pageIndex > 1) {
				pageIndex--;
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
			// Later pages show the list's own refreshing indicator, because only first-page loads
			// get the dialog from the constructor.
			if (!isInitialLoad) {
				listView.setRefreshing(true);
			}
		}
	}
}
