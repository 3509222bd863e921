/*
 * Shows the signed-in user's coupons in three tabs (usable, used and expired), backed by one
 * pull-to-refresh list whose adapter and request filter change with the selected tab. Selecting a
 * tab or pulling down loads page 1, and pulling up loads the next page. Each request gets a
 * CouponCallback, which parses the JSON into the list for the current status. That list either
 * replaces or extends the tab's adapter. The callback then sets the list's pull mode by whether a
 * full page came back, and rolls the page counter back if a next-page request delivered nothing.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.CouponAdapter2;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.CouponBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.List;

public class CouponsActivity extends BaseHeadActivity implements View.OnClickListener{

	/**
	 * Set to the running activity in onCreate, so other classes can reach the screen through this
	 * static.
	 */
	public static  CouponsActivity instance = null;
	/**
	 * Checked in onResume: while true, the usable-coupons adapter is told a purchase finished. It
	 * is not cleared here.
	 */
	public static boolean needRefresh = false;
	private PullToRefreshListView listView;
	
	private CouponAdapter2 useAdapter;
	private CouponAdapter2 usedAdapter;
	private CouponAdapter2 pastAdapter;
	
	private TextView useTab;
	private TextView usedTab;
	private TextView pastTab;
	
	/**
	 * One of "use", "used" or "past", set by selectTab. It is sent as the filter with every
	 * request, and the callback reads it to pick the list and adapter for the response.
	 */
	private String status;

	/**
	 * 1-based page number shared by all requests. loadNextPage raises it before sending, and the
	 * callback lowers it again if that page failed.
	 */
	private int page = 1;
	/**
	 * Not sent to the server; a response of exactly this many items is taken to mean more pages
	 * may follow.
	 */
	private int pageSize = 10;
	
	/**
	 * True for first-page loads and false for next-page loads; the callback reads it to choose
	 * between a loading dialog and the list's own refresh indicator.
	 */
	private boolean isRefresh;
	private Context mContext;
	private List<CouponBean> useList;
	private List<CouponBean> usedList;
	private List<CouponBean> pastList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupons);
		
		instance = this;
		mContext = this;
		
		setHeadTitle("", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setupViews();
		loadFirstPage();
	}

		
	private void setupViews() {
		useTab = (TextView) findViewById(R.id.use);
		usedTab = (TextView) findViewById(R.id.used);
		pastTab = (TextView) findViewById(R.id.past);
		
		useTab.setOnClickListener(this);
		usedTab.setOnClickListener(this);
		pastTab.setOnClickListener(this);
		
	    listView = (PullToRefreshListView) findViewById(R.id.list);  
	    listView.setMode(PullToRefreshBase.Mode.BOTH);
	    
	    // getLoadingLayoutProxy(false, true) targets only the pull-up (end) loading layout, and
	    // (true, false) below only the pull-down (start) one, so each direction gets its own
	    // labels.
	    listView.getLoadingLayoutProxy(false, true).setPullLabel("");  
	    listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("");  
	    listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
	        
	    listView.getLoadingLayoutProxy(true, false).setPullLabel("");  
	    listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("");  
	    listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");
	    
	    listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						mContext.getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadFirstPage();
				
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

				String label = DateUtils.formatDateTime(
						mContext.getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadNextPage();
				
			}
		});  
		
	    // The adapters and listView must exist before selectTab(0), which attaches an adapter and
	    // starts the first load.
	    useAdapter = new CouponAdapter2(mContext);
		usedAdapter = new CouponAdapter2(mContext);
		pastAdapter = new CouponAdapter2(mContext);
		
		selectTab(0);
		
	}

	/**
	 * Resetting page to 1 makes the response replace the adapter's items rather than append to
	 * them.
	 */
	private void loadFirstPage() {
		isRefresh = true;
		page = 1;
		ApiRequests.getCouponList(mContext, status, page,
				new CouponCallback(mContext));
	}
	
	/**
	 * The counter moves before the request, so the callback captures the new value: from page 1
	 * this asks for page 2, and if that fails onFinish puts page back to 1.
	 */
	private void loadNextPage() {
		isRefresh = false;
		++page;
		ApiRequests.getCouponList(mContext, status, page,
				new CouponCallback(mContext));
	}

	/**
	 * Resets all three tabs to the unselected colours, so selectTab only has to highlight the
	 * chosen one.
	 */
	public void initViews() {
		useTab.setTextColor(mContext.getResources().getColor(R.color.colorBackGroundGrey));
		useTab.setBackgroundColor(mContext.getResources().getColor(R.color.colorWhite));
		
		usedTab.setTextColor(mContext.getResources().getColor(R.color.colorBackGroundGrey));
		usedTab.setBackgroundColor(mContext.getResources().getColor(R.color.colorWhite));
		
		pastTab.setTextColor(mContext.getResources().getColor(R.color.colorBackGroundGrey));
		pastTab.setBackgroundColor(mContext.getResources().getColor(R.color.colorWhite));
	}
	
	/**
	 * Valid indexes are 0 to 2. Any other value leaves every tab unhighlighted, and the adapter
	 * and status unchanged, with no load.
	 */
	public void selectTab(int index) {
		initViews();
		switch (index) {
		case (0):
			useTab.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
			useTab.setBackgroundColor(mContext.getResources().getColor(R.color.colorOrderBackGroundBlue));
			// Each tab keeps its own adapter, so a tab shows the items it loaded earlier until the
			// new first page replaces them.
			listView.setAdapter(useAdapter);
			status  = "use";
			loadFirstPage();			
			break;
		case (1):
			usedTab.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
			usedTab.setBackgroundColor(mContext.getResources().getColor(R.color.colorOrderBackGroundBlue));
			listView.setAdapter(usedAdapter);
			status  = "used";
			loadFirstPage();			
			break;
		case (2):
			pastTab.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
			pastTab.setBackgroundColor(mContext.getResources().getColor(R.color.colorOrderBackGroundBlue));
			listView.setAdapter(pastAdapter);
			status  = "past";
			loadFirstPage();			
			break;
		default:
			break;
		}
		
		
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.use:
			selectTab(0);
			break;
		case R.id.used:
			selectTab(1);
			break;
		case R.id.past:
			selectTab(2);
			break;
		}
	}


	class CouponCallback extends ApiResponseHandler {
		/**
		 * Captured when the callback is built, after loadFirstPage or loadNextPage has set page,
		 * so onFinish can tell which page this request asked for.
		 */
		private final int requestedPage = page;
		private boolean loaded;

		public CouponCallback(Context context) {
			super(context);
			// isRefresh is read here, at construction, so only first-page loads show the blocking
			// loading dialog.
			if(isRefresh) {
				withLoading("正在加载,请稍候...");
			}
		}

		@Override
		public void onInfoString(String info) {
			super.onInfoString(info);
			// The target list is chosen by the status current when the response arrives, not by
			// the status the request was sent with.
			if("use".equals(status)) {
				showUseCoupons(info);
			}else if("used".equals(status)) {
				showUsedCoupons(info);
			}else if("past".equals(status)) {
				showPastCoupons(info);
			}
			loaded = true;

		}

		@Override
		public void onFinish() {
			super.onFinish();
			listView.onRefreshComplete();
			// The page is rolled back only when no data arrived, the request was past page 1, and
			// no later load has changed page. Example: page 2 fails while page is still 2, so page
			// becomes 1 and the next pull-up asks for page 2 again. If a pull-down has since reset
			// page to 1, page no longer equals requestedPage and is left alone.
			if (!loaded && requestedPage > 1 && page == requestedPage) {
				page--;
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			// Next-page loads show the list's refreshing state instead of a dialog.
			if(!isRefresh){
				listView.setRefreshing(true);
			}	
		}

	}


	private void showUseCoupons(String json) {
		useList = new Gson().fromJson(json,
				new TypeToken<List<CouponBean>>() {
				}.getType());
		LogUtil.logError(useList.toString());
		// Uses the shared page field: page 1 replaces the tab's items, and any later page appends
		// to them.
		if (page == 1) {
			updateUseFooter();
			useAdapter.setItems(useList);
		} else {
			updateUseFooter();
			useAdapter.addItems(useList);
		}
		useAdapter.notifyDataSetChanged();
	}
	
	/**
	 * A full page (10 items) keeps both pull directions. A short page, for example 7 items,
	 * switches to pull-down only, so no further page can be requested until a full page restores
	 * BOTH. More than pageSize items leaves the mode as it was.
	 */
	private void updateUseFooter() {
		if (useList.size() == pageSize) {
			listView.onRefreshComplete();
			listView.setMode(PullToRefreshBase.Mode.BOTH);
		} else {
			if (useList.size() < pageSize) {
				listView.onRefreshComplete();
				listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}

		}
	}
	
	/**
	 * Same parse, replace-or-append and footer steps as the usable tab, applied to the
	 * used-coupons list and adapter.
	 */
	private void showUsedCoupons(String json) {
		usedList = new Gson().fromJson(json,
				new TypeToken<List<CouponBean>>() {
				}.getType());
		LogUtil.logError(usedList.toString());
		if (page == 1) {
			updateUsedFooter();
			usedAdapter.setItems(usedList);
		} else {
			updateUsedFooter();
			usedAdapter.addItems(usedList);
		}
		usedAdapter.notifyDataSetChanged();
	}

	private void updateUsedFooter() {
		if (usedList.size() == pageSize) {
			listView.onRefreshComplete();
			listView.setMode(PullToRefreshBase.Mode.BOTH);
		} else {
			if (usedList.size() < pageSize) {
				listView.onRefreshComplete();
				listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}

		}
	}
	
	
	/**
	 * Same steps again for the expired-coupons list and adapter.
	 */
	private void showPastCoupons(String json) {
		pastList = new Gson().fromJson(json,
				new TypeToken<List<CouponBean>>() {
				}.getType());
		LogUtil.logError(pastList.toString());
		if (page == 1) {
			updatePastFooter();
			pastAdapter.setItems(pastList);
		} else {
			updatePastFooter();
			pastAdapter.addItems(pastList);
		}
		pastAdapter.notifyDataSetChanged();
	}

	private void updatePastFooter() {
		if (pastList.size() == pageSize) {
			listView.onRefreshComplete();
			listView.setMode(PullToRefreshBase.Mode.BOTH);
		} else {
			if (pastList.size() < pageSize) {
				listView.onRefreshComplete();
				listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}

		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only the usable-coupons adapter is notified, whichever tab is showing.
		if(needRefresh){
			useAdapter.onPurchaseDone();
		}
	}

	
}
