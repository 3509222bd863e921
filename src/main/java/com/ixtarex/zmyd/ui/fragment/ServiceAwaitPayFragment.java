/*
 * Shows orders of type 0 in a pull-to-refresh list, loaded from the server in pages. View creation
 * and pull-down call loadFirstPage, which resets pageIndex to 1, and pull-up calls loadNextPage,
 * which increments it. Each request's AwaitPayOrderCallback parses the reply, sets the pull mode
 * through updateLoadState, and replaces or appends the adapter's rows; an error on a later page
 * steps pageIndex back in showError. onResume reloads when reloadPending is set and removes the
 * row whose os_id equals pendingOrderId.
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
 *  服务订单 ---> 待支付
 */
public class ServiceAwaitPayFragment extends BaseHeadFragment {
	private View rootView;
	public static ServiceAwaitPayFragment instance = null;
	private PullToRefreshListView listView;
	private OrderServiceAdapter adapter;
	private List<MyOrderServiceBean> orders;
	private boolean isInitialLoad; // 是不是首页加载

	/**
	 * Sent with every request to choose which orders the server returns.
	 */
	private final int orderType = 0; // 0代付款 1代预约 2代服务 5已完成

	private int pageIndex = 1;
	private int pageSize = 10;

	public static boolean reloadPending = false; // 是否在onResume时重新加载该界面
	public static int pendingOrderId = -1; // 大于0时在onResume中从列表移除该订单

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
			// An empty or missing list returns early and keeps pendingOrderId, so the removal is
			// tried again on the next resume.
			if (adapter.orders == null || adapter.orders.size() <= 0) {
				return;
			}
			// The scan stops at the first matching os_id. For example, with ids 5, 7 and 9 and
			// pendingOrderId 7, index 1 is removed, leaving 5 and 9, and the id resets to -1. If
			// no row matches, the id stays set.
			for (int i = 0; i < adapter.orders.size(); i++) {
				if (pendingOrderId == adapter.orders.get(i).os_id) {
					adapter.orders.remove(i);
					adapter.notifyDataSetChanged();
					pendingOrderId = -1;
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
		// Must be set before the callback is built, because the constructor reads it to decide
		// whether to show the loading dialog.
		isInitialLoad = true;
		pageIndex = 1;
		ApiRequests.getOrders(getActivity(), orderType, pageIndex,
				new AwaitPayOrderCallback(getActivity()));
	}

	/**
	 * 加载下一页数据
	 */
	private void loadNextPage() {
		isInitialLoad = false;
		// The page number is incremented before the request and is rolled back in showError.
		pageIndex++;
		ApiRequests.getOrders(getActivity(), orderType, pageIndex,
				new AwaitPayOrderCallback(getActivity()));
	}

	/**
	 * 更新加载状态
	 */
	private void updateLoadState() {
		// With pageSize 10, a page of exactly 10 rows keeps pull-up enabled, and fewer rows, for
		// example 3, leaves only pull-down. A page longer than 10 changes nothing.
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
	class AwaitPayOrderCallback extends ApiResponseHandler {
		public AwaitPayOrderCallback(Context context) {
			super(context);
			if (isInitialLoad) {
				withLoading("正在加载订单列表,请稍候...");
			}
			disableToast();
		}

		@Override
		public void showError(String errorMsg) {
			super.showError(errorMsg);
			// A failed later page rolls back the page number. On the first page, the list is cleared
			// only when the error text matches exactly; other errors leave the current items in place.
			if (pageIndex > 1) {
				pageIndex--;
			} else if("没有数据了".equals(errorMsg)){
				adapter.setOrders(null);
			}	
		}
		@Override
		public void onInfoString(String infoString) {
			super.onInfoString(infoString);
			// Parsed as a JSON array of orders into the shared orders field, which updateLoadState
			// then measures.
			orders = new Gson().fromJson(infoString,
					new TypeToken<List<MyOrderServiceBean>>() {
					}.getType());
			LogUtil.logError(orders.toString());
			// The current pageIndex decides whether the rows replace or extend the list, so a
			// rollback in showError between requests affects this choice.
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
		public void onFinish() {
			super.onFinish();
			// Only dismisses the pull indicator; page rollback happens in showError, not here.
			listView.onRefreshComplete();
		}

		@Override
		public void onStart() {
			super.onStart();
			// First-page loads already show the dialog from the constructor, so only later pages
			// start the list's refreshing animation.
			if (!isInitialLoad) {
				listView.setRefreshing(true);
			}
		}
	}
}
