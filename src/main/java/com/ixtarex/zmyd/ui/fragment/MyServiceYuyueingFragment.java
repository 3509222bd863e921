/*
 * Shows orders of type 2 in a pull-to-refresh list, one server page at a time. Creating the view
 * or pulling down calls loadFirstPage, which resets pageIndex to 1. Pulling up calls loadNextPage,
 * which advances pageIndex. Each request gets its own YuyueingOrderCallback, which parses the JSON
 * reply, turns pull-up on or off through updateLoadState, and replaces or appends the adapter's
 * rows. The fragment fields pageIndex, isInitialLoad and orders are shared with every callback,
 * and onResume acts on the static reloadPending and pendingOrderId flags.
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
import com.ixtarex.zmyd.adapter.MyOrderServiceAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.MyOrderMyServiceBean;
import com.ixtarex.zmyd.ui.base.BaseHeadFragment;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.List;

/**
 * 服务订单 ---> 已预约
 */
public class MyServiceYuyueingFragment extends BaseHeadFragment {
	private View rootView;
	public static MyServiceYuyueingFragment instance = null;
	private PullToRefreshListView listView;
	private MyOrderServiceAdapter adapter;
	private List<MyOrderMyServiceBean> orders;
	/**
	 * Read by each callback's constructor and onStart. It picks the blocking loading dialog for a
	 * first-page load and the list's own refreshing indicator for later pages.
	 */
	private boolean isInitialLoad; // 是不是首页加载

	private final int orderType = 2; // 0代付款 1代预约 2代服务 5已完成

	private int pageIndex = 1;
	private int pageSize = 10;

	public static boolean reloadPending = false; // 是否在onResume时重新加载该界面
	/**
	 * This class only reads it, and onResume leaves it unchanged after passing it to the adapter.
	 */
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
			adapter.removeOrder(pendingOrderId);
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
		adapter = new MyOrderServiceAdapter(getActivity());
		listView.setAdapter(adapter);
	}

	/**
	 * 加载第一页数据
	 */
	private void loadFirstPage() {
		isInitialLoad = true;
		pageIndex = 1;
		ApiRequests.getYuyueOrders(getActivity(), orderType, pageIndex,
				new YuyueingOrderCallback(getActivity()));
	}

	/**
	 * 加载下一页数据
	 */
	private void loadNextPage() {
		isInitialLoad = false;
		// The page number advances before the request; the callback steps pageIndex back if the
		// request fails, so the next pull asks for the same page.
		pageIndex++;
		ApiRequests.getYuyueOrders(getActivity(), orderType, pageIndex,
				new YuyueingOrderCallback(getActivity()));
	}

	/**
	 * 更新加载状态
	 */
	private void updateLoadState() {
		// A full page of 10 rows may have more after it, so pull-up stays on. A short page, such
		// as 4 rows, switches to PULL_FROM_START so only pull-down remains. A page longer than
		// pageSize matches neither branch and leaves the mode as it was.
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
	class YuyueingOrderCallback extends ApiResponseHandler{
		/**
		 * Initialised when the callback is built, which is after loadFirstPage or loadNextPage has
		 * set pageIndex. It therefore keeps the page this request asked for, even if pageIndex
		 * moves later.
		 */
		private final int requestedPage = pageIndex;
		private boolean loaded;

		public YuyueingOrderCallback(Context context) {
			super(context);
			if (isInitialLoad) {
				withLoading("正在加载订单列表,请稍候...");
			}
			disableToast();
		}

		@Override
		public void onInfoString(String infoString) {
			super.onInfoString(infoString);
			// The reply is parsed as a JSON array, and the result overwrites the shared orders
			// field, which then holds only this page's rows.
			orders = new Gson().fromJson(infoString,
					new TypeToken<List<MyOrderMyServiceBean>>() {
					}.getType());
			LogUtil.logError(orders.toString());
			loaded = true;
			// The check uses the fragment's current pageIndex, not requestedPage: page 1 replaces
			// all rows, and any later page appends.
			if (pageIndex == 1) { // 加载初始数据
				updateLoadState();
				adapter.setItems(orders);
			} else { // 加载下一页数据
				updateLoadState();
				adapter.addItems(orders);
			}
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			listView.onRefreshComplete();
			// If no reply was parsed for a page after the first, pageIndex steps back, for example
			// from 3 to 2. The equality check skips this step when another load has moved
			// pageIndex since, for example a pull-down that reset it to 1.
			if (!loaded && requestedPage > 1 && pageIndex == requestedPage) {
				pageIndex--;
			}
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
