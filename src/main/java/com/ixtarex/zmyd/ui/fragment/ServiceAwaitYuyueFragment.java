/*
 * Shows orders of type 1 in a pull-to-refresh list, a page at a time. Creation and pull-down call
 * loadFirstPage, and pull-up calls loadNextPage. Each request gets a fresh AwaitYuyueOrderCallback
 * that records its own page number. On success the callback replaces or extends the adapter's
 * rows. On failure onFinish undoes the page increment, and showError reacts to the no-data text.
 * onResume reloads when reloadPending is set and may remove the row that matches pendingOrderId.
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
 * 服务订单 ---> 待预约
 */
public class ServiceAwaitYuyueFragment extends BaseHeadFragment {
	private View rootView;
	public static ServiceAwaitYuyueFragment instance = null;
	private PullToRefreshListView listView;
	private OrderServiceAdapter adapter;
	private List<MyOrderServiceBean> orders;
	private boolean isInitialLoad; // 是不是首页加载

	private final int orderType = 1; // 0代付款 1代预约 2代服务 5已完成

	private int pageIndex = 1;
	private int pageSize = 10;

	public static boolean reloadPending = false; // 是否在onResume时重新加载该界面
	public static int pendingOrderId = -1; // 大于0时在onResume中检查该订单,服务时间为"0"则移除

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
			// With no rows loaded, the check is skipped and pendingOrderId keeps its value.
			if (adapter.orders == null || adapter.orders.size() <= 0) {
				return;
			}
			for (int i = 0; i < adapter.orders.size(); i++) {
				if (pendingOrderId == adapter.orders.get(i).os_id) {
					// A row is removed only if its service_time is exactly "0"; a match with any
					// other value stays in the list. In both cases the search stops at the first
					// matching os_id. pendingOrderId is not reset, so the check runs again on
					// every later resume.
					if(adapter.orders.get(i).service_time.equals("0")){
						adapter.orders.remove(i);
						adapter.notifyDataSetChanged();
					}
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
		// Set before the callback is built, because its constructor and onStart read it.
		isInitialLoad = true;
		pageIndex = 1;
		ApiRequests.getOrders(getActivity(), orderType, pageIndex,
				new AwaitYuyueOrderCallback(getActivity()));
	}

	/**
	 * 加载下一页数据
	 */
	private void loadNextPage() {
		isInitialLoad = false;
		// Incremented before the request; the callback rolls it back if the load fails.
		pageIndex++;
		ApiRequests.getOrders(getActivity(), orderType, pageIndex,
				new AwaitYuyueOrderCallback(getActivity()));
	}

	/**
	 * 更新加载状态
	 */
	private void updateLoadState() {
		// With pageSize 10, a full page keeps both pull directions, and a short page, for example
		// 6 rows, leaves only pull-down. A page longer than 10 changes nothing.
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
	class AwaitYuyueOrderCallback extends ApiResponseHandler{
		/**
		 * Set during construction, after pageIndex has been set for this request, so showError and
		 * onFinish know which page this callback asked for.
		 */
		private final int page = pageIndex;
		private boolean loaded;

		public AwaitYuyueOrderCallback(Context context) {
			super(context);
			if (isInitialLoad) {
				withLoading("正在加载订单列表,请稍候...");
			}
			disableToast();
		}

		@Override
		public void showError(String errorMsg) {
			super.showError(errorMsg);
			// Only this exact message on the first page empties the adapter. Any other error keeps
			// the existing rows.
			if("没有数据了".equals(errorMsg)){
				// The no-data text on page 1 empties the list. On a later page it only turns
				// pull-up off, because the end of the list has been reached.
				if (page == 1) {
					adapter.setOrders(null);
				} else {
					listView.setMode(Mode.PULL_FROM_START);
				}
			}	
		}
		@Override
		public void onInfoString(String infoString) {
			super.onInfoString(infoString);
			orders = new Gson().fromJson(infoString,
					new TypeToken<List<MyOrderServiceBean>>() {
					}.getType());
			LogUtil.logError(orders.toString());
			loaded = true;
			// Chooses by the current pageIndex rather than page: page 1 replaces the rows, and
			// later pages are appended.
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
			// A later page that produced no parsed reply steps pageIndex back, for example from 2
			// to 1, so the next pull-up asks for it again. The check against page skips this if
			// another load has changed pageIndex since.
			if (!loaded && page > 1 && pageIndex == page) {
				pageIndex--;
			}
			listView.onRefreshComplete();
		}

		@Override
		public void onStart() {
			super.onStart();
			if (!isInitialLoad) {
				listView.setRefreshing(true);
			}
		}
	}
}
