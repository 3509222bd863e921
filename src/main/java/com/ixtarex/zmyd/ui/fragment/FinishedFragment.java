/*
 * Lists the user's orders of the type given by the "type" argument in a pull-to-refresh list.
 * Pulling down reloads page 1 and pulling up requests the next page; each request gets its own
 * OrderListCallback. Page 1 replaces the adapter's orders and later pages append, and
 * updateLoadMode turns off pull-up once a page comes back shorter than pageSize. In onResume the
 * static needRefresh, cancelledOrderId and evaluatedOrderId fields trigger a reload, remove a
 * cancelled order or mark an evaluated one.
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
import com.ixtarex.zmyd.adapter.OrderListAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.MyOrderBean;
import com.ixtarex.zmyd.ui.base.BaseHeadFragment;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.List;

public class FinishedFragment extends BaseHeadFragment{

	private View rootView;
	public static FinishedFragment instance=null;
	private PullToRefreshListView orderListView;
	private OrderListAdapter orderAdapter;
	private String orderType;
	
	private View emptyLayout;
	
	private List<MyOrderBean> orders;
	
	public static boolean needRefresh=false;
	/**
	 * Only values above 0 are applied. onResume never resets them, so they are applied again on
	 * every resume.
	 */
	public static int cancelledOrderId=-1;
	public static int evaluatedOrderId=-1;
	public static int unusedOrderId=-1;
	public static int unusedId=-1;
	
	/**
	 * True while page 1 loads; OrderListCallback uses it to choose between the loading dialog and
	 * the list's refreshing header.
	 */
	private boolean isRefreshing;
	/**
	 * 1-based page last requested. loadNextPage advances it before the request, and onFinish steps
	 * it back if that page failed.
	 */
	private int pageNumber=1;
	private int pageSize=10;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView=inflater.inflate(R.layout.fragment_my_order, null);
		orderType=getArguments().getString("type");
		instance=this;
		
		initViews();
		
		loadFirstPage();
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(needRefresh){
			loadFirstPage();
			
			needRefresh=false;
		}
		// Removes only the first order with that id.
		if(cancelledOrderId>0){
			for(int i=0;i<orderAdapter.orders.size();i++){
				if(cancelledOrderId==orderAdapter.orders.get(i).order_id){
					orderAdapter.orders.remove(i);
					orderAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
		if(evaluatedOrderId>0){
			for(int i=0;i<orderAdapter.orders.size();i++){
				if(evaluatedOrderId==orderAdapter.orders.get(i).order_id){
					orderAdapter.orders.get(i).evalutaion=false;
					orderAdapter.orders.get(i).is_evalutaion=true;
					orderAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}
	
	private void initViews(){
		emptyLayout=rootView.findViewById(R.id.layout);
		orderListView=(PullToRefreshListView) rootView.findViewById(R.id.list);
		// BOTH allows pull-down refresh and pull-up paging; updateLoadMode narrows it to pull-down
		// when no more pages are expected.
		orderListView.setMode(Mode.BOTH);
		orderListView.getLoadingLayoutProxy(false, true).setPullLabel("");// 刚上拉时，显示的提示  
		orderListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("");// 刷新时  
		orderListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");// 上拉达到一定距离时，显示的提示

		orderListView.getLoadingLayoutProxy(true, false).setPullLabel("");// 刚下拉时，显示的提示  
		orderListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("");// 刷新时  
		orderListView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");// 下拉达到一定距离时，显示的提示
		orderListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Update the LastUpdatedLabel
	            String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(),
	                           DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
	            loadFirstPage();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Update the LastUpdatedLabel
	            String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(),
	                           DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
	            loadNextPage();
			}
		});
		orderAdapter=new OrderListAdapter(getActivity(), emptyLayout);
		orderListView.setAdapter(orderAdapter);
	}
	
	private void loadFirstPage(){
		isRefreshing=true;
		pageNumber=1;
		// pageNumber is reset before the callback is built, because OrderListCallback captures it
		// when constructed.
		ApiRequests.getOrderList(getActivity(), orderType, pageNumber, new OrderListCallback(getActivity()));
	}
	
	private void loadNextPage(){
		isRefreshing=false;
		pageNumber+=1;
		ApiRequests.getOrderList(getActivity(), orderType, pageNumber, new OrderListCallback(getActivity()));
	}
	class OrderListCallback extends ApiResponseHandler{
		/**
		 * Captured at construction so onFinish can tell whether pageNumber has moved on since this
		 * request.
		 */
		private final int requestedPage = pageNumber;
		private boolean loaded;

		public OrderListCallback(Context context) {
			super(context);
			if(isRefreshing){
				withLoading("");
			}
			disableToast();
		}

		@Override
		public void onInfoString(String response) {
			super.onInfoString(response);
			orders=new Gson().fromJson(response, new TypeToken<List<MyOrderBean>>() {}.getType());
			LogUtil.logError(orders.toString());
			loaded = true;
			
			// Page 1 replaces the adapter's orders and later pages append; both first let
			// updateLoadMode set the pull mode.
			if(pageNumber==1){
				updateLoadMode();
				orderAdapter.setOrders(orders);
			}else{
				LogUtil.logError("");
				updateLoadMode();
				orderAdapter.appendOrders(orders);
			}
			orderAdapter.notifyDataSetChanged();
			
		}

		@Override
		public void onFinish() {
			super.onFinish();
			orderListView.onRefreshComplete();
			// A next-page request that did not load rolls pageNumber back, so the next pull-up
			// retries that page. For example, page 3 fails and pageNumber returns to 2. This is
			// skipped if another request has changed pageNumber since.
			if(!loaded && requestedPage>1 && pageNumber==requestedPage){
				pageNumber--;
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			// Only next-page loads show the refreshing header here; page-1 loads use the loading
			// indicator set in the constructor.
			if(!isRefreshing)
				orderListView.setRefreshing(true);
		}
		
	}
	
	/**
	 * 判定加载模式
	 * */
	private void updateLoadMode(){
		// With pageSize 10, a page of 10 keeps pull-up on and a page of 0 to 9 turns it off; a
		// page longer than 10 leaves the mode unchanged.
		if(orders.size()==pageSize){//***可以继续加载***//
			orderListView.onRefreshComplete();
			orderListView.setMode(Mode.BOTH);
		}
		else if(orders.size()<pageSize)
		{//***不可以继续加载***//
			orderListView.onRefreshComplete();
			orderListView.setMode(Mode.PULL_FROM_START);
		}
	}
}
