/*
 * Shows orders of type "await_pay" in a pull-to-refresh list, ten per page. Pulling down reloads
 * page 1 and replaces the adapter's orders; pulling up requests the next page and appends it. Each
 * request gets an OrderListCallback, which parses the JSON list with Gson and sets the pull mode
 * from how full the page was. On finish, the callback rolls page back if a next-page request
 * produced no data. Static fields let other code reach the current instance, ask for a reload, or
 * ask for one order to be removed on the next resume.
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
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.OrderListAdapter;
import com.ixtarex.zmyd.bean.MyOrderBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.base.BaseHeadFragment;
import com.ixtarex.zmyd.unit.LogUtil;

import java.lang.reflect.Type;
import java.util.List;

public class AwaitPayFragment extends BaseHeadFragment {
	
	/**
	 * Shadows the base class's rootView; onCreateView here does not call super, so the base
	 * class's header view fields stay unassigned.
	 */
	private View rootView;

	private final String orderType = "await_pay";
	
	private int page = 1;
	
	private int pageSize = 10;
	
	/**
	 * True for a first-page load and false for a next page. The callback's constructor and onStart
	 * read it to choose between a loading message and the list's own refreshing indicator.
	 */
	private boolean refreshing;
	
	private List<MyOrderBean> orders;
	private OrderListAdapter orderAdapter;
	private PullToRefreshListView orderListView;
	private View emptyView;
	public static AwaitPayFragment instance = null;
	
	/**
	 * Set elsewhere to make the next onResume reload page 1, after which it is cleared.
	 */
	public static boolean needsReload = false;
	/**
	 * Order id to drop from the adapter on the next onResume; any value of 0 or less means none.
	 */
	public static int pendingRemovalOrderId = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's layout params from XML are not applied.
		this.rootView = inflater.inflate(R.layout.fragment_my_order, null);
		instance = this;
		initViews();
		loadFirstPage();
		return rootView;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		if (needsReload == true) {
			loadFirstPage();
			needsReload = false;
		}
		
		// Removes only the first matching order, then resets the id and returns; if nothing
		// matches, the id stays pending for later resumes.
		if(pendingRemovalOrderId>0){
			for (int i = 0; i < orderAdapter.orders.size(); i++) {
				MyOrderBean order = orderAdapter.orders.get(i);
				if(pendingRemovalOrderId == order.order_id){
					orderAdapter.orders.remove(i);
					orderAdapter.notifyDataSetChanged();
					pendingRemovalOrderId = -1;
					return;
				}
			}
			
		}
	}

	private void initViews() {
		emptyView = rootView.findViewById(R.id.layout);
		orderListView = (PullToRefreshListView) rootView.findViewById(R.id.list);
		// BOTH enables pull-down refresh and pull-up loading; updateLoadMode narrows this to
		// PULL_FROM_START when a page comes back short.
		orderListView.setMode(PullToRefreshBase.Mode.BOTH);

		orderListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
		orderListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		orderListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");

		orderListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
		orderListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
		orderListView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");

		orderListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(getActivity()
								.getApplicationContext(), System
								.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);
						
						loadFirstPage();
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(getActivity()
								.getApplicationContext(), System
								.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);
						loadNextPage();

					}
				});
		orderAdapter = new OrderListAdapter(getActivity(), emptyView);
		orderListView.setAdapter(orderAdapter);
	}
	
	private void loadFirstPage(){
		refreshing = true;
		page = 1;
		
		// Without an attached activity nothing is sent, but page and refreshing are still reset.
		if(AwaitPayFragment.this.getActivity()!=null){
			ApiRequests.getOrderList(AwaitPayFragment.this.getActivity(), orderType, page, new OrderListCallback(
					AwaitPayFragment.this.getActivity()));
		}
	}
	
	private void loadNextPage(){
		refreshing = false;
		// The page advances before the response arrives; a failed request rolls it back.
		page +=1;
		ApiRequests.getOrderList(AwaitPayFragment.this.getActivity(), orderType, page, new OrderListCallback(
				AwaitPayFragment.this.getActivity()));
	}
	
	private void updateLoadMode(){
		// Example: a page of 10 keeps pull-up on, while 7 or 0 switches to pull-down only since
		// nothing more is expected. More than 10 leaves the mode unchanged.
		if(orders.size() == pageSize){
			orderListView.onRefreshComplete();
			orderListView.setMode(PullToRefreshBase.Mode.BOTH);
			
		}else if (orders.size() < pageSize) {
			orderListView.onRefreshComplete();
			orderListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			
		}
	}
	
	
	class OrderListCallback extends ApiResponseHandler {
		/**
		 * Captures page at construction, which is the page this request asks for, so onFinish can
		 * tell whether page has moved since.
		 */
		private final int requestedPage = page;
		private boolean loaded;

		public OrderListCallback(Context ctx) {
			super(ctx);

			// Only first-page loads show the loading message; disableToast() is called for every
			// request.
			if (refreshing == true) {
				withLoading("正在加载订单列表,请稍候...");
			}
			disableToast();
		}

		@Override
		public void onInfoString(String info) {
			super.onInfoString(info);

			Gson gson = new Gson();

			TypeToken<List<MyOrderBean>> typeToken = new TypeToken<List<MyOrderBean>>() {
			};
			Type listType = typeToken.getType();
			// orders holds only this response's page, which is what updateLoadMode compares
			// against pageSize.
			orders = gson.fromJson(info, listType);
			LogUtil.logError(orders.toString());
			loaded = true;
			// Branches on the current page field: page 1 replaces the adapter's data, and later
			// pages append to it.
			if(page == 1){
				updateLoadMode();
				orderAdapter.setOrders(orders);
			}else{
				updateLoadMode();
				orderAdapter.appendOrders(orders);
			}
			orderAdapter.notifyDataSetChanged();
		}

		@Override
		public void onFinish() {
			super.onFinish();

			orderListView.onRefreshComplete();
			// Example: at page 2, pull-up sets page to 3; if that request ends without
			// onInfoString, page drops back to 2, so the next pull-up asks for 3 again. The page
			// == requestedPage check skips the rollback once a newer load has changed page.
			if (!loaded && requestedPage > 1 && page == requestedPage) {
				page--;
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			// Next-page loads show the list's refreshing indicator instead of the loading message.
			if (refreshing == false) {
				orderListView.setRefreshing(true);
			}

		}

	}
	

}
