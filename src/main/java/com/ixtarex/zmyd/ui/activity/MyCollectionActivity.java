/*
 * Lists the user's favourited goods, services or stores, one category at a time, with pull-down
 * refresh and pull-up paging. Which tabs appear comes from flags on the cached user info;
 * selectTab swaps in that category's adapter, sets the shared type field and reloads from page 1.
 * loadFirstPage and loadNextPage set page and refreshing before building a CollectionCallback,
 * which copies type and page at construction so it can drop replies for a tab switched away from
 * and undo the page increment of a failed next-page load. Accepted replies go by type to a show
 * method that replaces or appends adapter items and decides whether pull-up stays enabled.
 * onActivityResult drops an item from its adapter when a result reports it is no longer collected.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.MyCollectionGoodAdapter;
import com.ixtarex.zmyd.adapter.MyCollectionServiceAdapter;
import com.ixtarex.zmyd.adapter.MyCollectionStoreAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.MyCollectionGoodBean;
import com.ixtarex.zmyd.bean.MyCollectionServiceBean;
import com.ixtarex.zmyd.bean.MyCollectionStoreBean;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.List;

public class MyCollectionActivity extends BaseHeadActivity implements android.view.View.OnClickListener{
	/**
	 * Request code that onActivityResult matches, together with RESULT_COLLECTION_CHANGED, before
	 * removing an uncollected item.
	 */
	public static final int REQUEST_COLLECTION = 0x000B;
	public static final int RESULT_COLLECTION_CHANGED = 0x03F3;
	private PullToRefreshListView listView;
	private TextView goodsTab;
	private TextView storeTab;
	private TextView serviceTab;
	private LinearLayout tabLayout;
	private MyCollectionGoodAdapter goodsAdapter;
	private MyCollectionStoreAdapter storeAdapter;
	private MyCollectionServiceAdapter serviceAdapter;
	/**
	 * Category sent to loadCollection and compared by CollectionCallback: "goods", "service" or
	 * "store", or null until a tab is selected.
	 */
	private String type;
	private boolean showGoods;
	private boolean showService;
	private boolean showStore;
	/**
	 * Number of enabled tabs, 0 to 3; the tab bar is hidden only when exactly one is enabled.
	 */
	private int visibleTabCount = 0;
	private Context activityContext;
	/**
	 * True for a page-1 load, false for a next-page load; read by the CollectionCallback
	 * constructor for the loading message and by its onStart.
	 */
	private boolean refreshing;
	/**
	 * 1-based page of the most recent request; the show methods test it against 1 to choose
	 * between replacing and appending items.
	 */
	private int page = 1;
	/**
	 * Page length: a reply of exactly this many items keeps pull-up enabled, a shorter one turns
	 * it off.
	 */
	private int pageSize = 10;
	private List<MyCollectionGoodBean> goods;
	private List<MyCollectionServiceBean> services;
	private List<MyCollectionStoreBean> stores;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_collection);
		activityContext = MyCollectionActivity.this;
		setHeadTitle("我的收藏",new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setupViews();
		// When a tab is enabled, selectTab inside setupViews has already requested page 1 for the
		// same type, so this is a second page-1 request; both replies pass the type check in
		// CollectionCallback.
		loadFirstPage();
	}

	private void setupViews() {
		tabLayout = (LinearLayout) findViewById(R.id.layout);
		goodsTab = (TextView) findViewById(R.id.good);
		serviceTab = (TextView) findViewById(R.id.service);
		storeTab = (TextView) findViewById(R.id.store);
		// 获取用户是否显示商品,服务,商家标签的属性
		showGoods = SessionCache.getUserInfo().item.goods;
		showService = SessionCache.getUserInfo().item.service;
		showStore = SessionCache.getUserInfo().item.store;

		if (showGoods) {
			visibleTabCount++;
		}

		if (showService) {
			visibleTabCount++;
		}

		if (showStore) {
			visibleTabCount++;
		}

		// Zero enabled tabs also leaves the bar visible, since only a count of exactly one hides
		// it.
		if (visibleTabCount == 1)
			tabLayout.setVisibility(View.GONE);
		else
			tabLayout.setVisibility(View.VISIBLE);

		if (showGoods)
			goodsTab.setVisibility(View.VISIBLE);
		else
			goodsTab.setVisibility(View.GONE);

		if (showService)
			serviceTab.setVisibility(View.VISIBLE);
		else
			serviceTab.setVisibility(View.GONE);

		if (showStore)
			storeTab.setVisibility(View.VISIBLE);
		else
			storeTab.setVisibility(View.GONE);

		goodsTab.setOnClickListener(this);
		serviceTab.setOnClickListener(this);
		storeTab.setOnClickListener(this);

		listView = (PullToRefreshListView) findViewById(R.id.list);

		// Both ends start enabled; the paging helpers drop to PULL_FROM_START when a page comes
		// back short.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		// The (false,true) proxy holds the footer labels shown on pull-up, the (true,false) proxy
		// the header labels shown on pull-down.
		listView.getLoadingLayoutProxy(false,true).setPullLabel("上拉加载...");
		listView.getLoadingLayoutProxy(false,true).setRefreshingLabel("正在加载...");
		listView.getLoadingLayoutProxy(false,true).setReleaseLabel("松开加载更多...");
		listView.getLoadingLayoutProxy(true,false).setPullLabel("下拉刷新...");
		listView.getLoadingLayoutProxy(true,false).setRefreshingLabel("正在刷新...");
		listView.getLoadingLayoutProxy(true,false).setReleaseLabel("松开刷新数据...");

		listView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
						// Stamps the current date and time, abbreviated, as the last-updated label
						// before reloading from page 1.
						String label = DateUtils.formatDateTime(activityContext.getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						loadFirstPage();
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(activityContext.getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						loadNextPage();
					}
				});


		goodsAdapter = new MyCollectionGoodAdapter(activityContext);
		serviceAdapter = new MyCollectionServiceAdapter(activityContext);
		storeAdapter = new MyCollectionStoreAdapter(activityContext);
		// Picks the first enabled tab in the order goods, service, store; if none is enabled no
		// adapter is attached and type stays null.
		if (SessionCache.getUserInfo().item.goods) {
			selectTab(0);
		}else if (SessionCache.getUserInfo().item.service) {
			selectTab(1);
		}else if (SessionCache.getUserInfo().item.store) {
			selectTab(2);
		}
	}
	/**
	 * refreshing must be set before the callback is constructed, because the constructor reads it
	 * to decide on the loading message.
	 */
	private void loadFirstPage(){
		refreshing = true;
		page = 1;
		ApiRequests.loadCollection(activityContext,type,page,new CollectionCallback(activityContext));
	}
	private void loadNextPage(){
		// Marks a paging load so the callback shows the list's own refreshing state instead of a
		// loading message.
		refreshing = false;
		// The page counter is advanced before the response arrives; CollectionCallback steps it
		// back if the next-page load fails, so the next pull-up asks for the same page.
		page ++;
		ApiRequests.loadCollection(activityContext,type,page,new CollectionCallback(activityContext));
	}
	/**
	 * Resets all three tabs to the unselected colours, grey text on white; selectTab calls it
	 * first and then highlights just one.
	 */
	public void initViews() {
		goodsTab.setTextColor(activityContext.getResources().getColor(
				R.color.colorBackGroundGrey));
		goodsTab.setBackgroundColor(activityContext.getResources().getColor(
				R.color.colorWhite));
		serviceTab.setTextColor(activityContext.getResources().getColor(
				R.color.colorBackGroundGrey));
		serviceTab.setBackgroundColor(activityContext.getResources().getColor(
				R.color.colorWhite));
		storeTab.setTextColor(activityContext.getResources().getColor(
				R.color.colorBackGroundGrey));
		storeTab.setBackgroundColor(activityContext.getResources().getColor(
				R.color.colorWhite));
	}

	/**
	 * Maps index 0, 1, 2 to goods, service, store: highlights that tab in white on blue, attaches
	 * its adapter, sets type and reloads page 1. Any other index only clears the highlight.
	 */
	public void selectTab(int index) {
		initViews();
		switch (index) {
			case 0:
				goodsTab.setTextColor(activityContext.getResources().getColor(
						R.color.colorWhite));
				goodsTab.setBackgroundColor(activityContext.getResources().getColor(
						R.color.colorOrderBackGroundBlue));
				listView.setAdapter(goodsAdapter);
				// type is set before loadFirstPage so the new callback captures this category.
				type = "goods";
				loadFirstPage();
				break;
			case 1:
				serviceTab.setTextColor(activityContext.getResources().getColor(
						R.color.colorWhite));
				serviceTab.setBackgroundColor(activityContext.getResources().getColor(
						R.color.colorOrderBackGroundBlue));
				listView.setAdapter(serviceAdapter);
				type = "service";
				loadFirstPage();
				break;
			case 2:
				storeTab.setTextColor(activityContext.getResources().getColor(
						R.color.colorWhite));
				storeTab.setBackgroundColor(activityContext.getResources().getColor(
						R.color.colorOrderBackGroundBlue));
				listView.setAdapter(storeAdapter);
				type = "store";
				loadFirstPage();
				break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.good:
				selectTab(0);
				break;
			case R.id.service:
				selectTab(1);
				break;
			case R.id.store:
				selectTab(2);
				break;

		}
	}
	/**
	 * One instance per request; its field initializers copy type and page from the activity at
	 * construction, which is why loadFirstPage and loadNextPage update them before calling new.
	 */
	class CollectionCallback extends ApiResponseHandler{
		private final String requestType = type;
		private final int requestedPage = page;
		/**
		 * Set only when a reply for the still-selected type was parsed; onFinish reads it to spot
		 * a failed or discarded page load.
		 */
		private boolean loaded;

		public CollectionCallback(Context context) {
			super(context);
			// Only page-1 loads get the loading message; next-page loads show the list's
			// refreshing state in onStart instead.
			if(refreshing)
				this.withLoading("正在加载,请稍候...");
		}
		@Override
		public void onInfoString(String infoString) {
			super.onInfoString(infoString);

			// A reply for a tab that is no longer selected is ignored.
			if(requestType == null ? type != null : !requestType.equals(type)){
				return;
			}
			// type equals requestType at this point, so the reply is parsed as the bean list of
			// the tab that asked for it.
			if("goods".equals(type)){
				showGoods(infoString);
			}else if("service".equals(type)){
				showServices(infoString);
			}else if("store".equals(type)){
				showStores(infoString);
			}
			loaded = true;
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// Ends the pull indicator whether the request succeeded or not.
			listView.onRefreshComplete();
			// Example: on page 2 of goods, loadNextPage set page to 3; if no reply was accepted
			// and page and type are unchanged, page goes back to 2 so the next pull-up asks for 3
			// again. A refresh or tab switch in between changes page or type and leaves it alone.
			if(!loaded && requestedPage > 1 && page == requestedPage
					&& (requestType == null ? type == null : requestType.equals(type))){
				page--;
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			// A next-page load puts the list in its refreshing state so the footer spinner shows
			// until onFinish.
			if(!refreshing)
				listView.setRefreshing(true);
		}
	}

	/**
	 * 显示收藏的商家*/
	private void showStores(String infoString) {
		stores = new Gson().fromJson(infoString,
				new TypeToken<List<MyCollectionStoreBean>>(){}.getType());
		LogUtil.logError(stores.toString());
		// Uses the activity's current page, not the callback's requestedPage, to choose between
		// replacing and appending.
		if(page == 1){
			updateStorePaging();
			storeAdapter.setItems(stores);
		}else{
			updateStorePaging();
			storeAdapter.addItems(stores);

		}

		storeAdapter.notifyDataSetChanged();
	}

	/**
	 * Example with pageSize 10: 10 stores keep BOTH so pull-up can fetch the next page; 7 or 0
	 * switch to PULL_FROM_START, and only a later reply of exactly 10 turns pull-up back on. A
	 * reply longer than pageSize leaves the mode unchanged.
	 */
	private void updateStorePaging(){
		if(stores.size() == pageSize){
			listView.onRefreshComplete();//关闭刷新
			listView.setMode(PullToRefreshBase.Mode.BOTH);
		}else if (stores.size() < pageSize){
			listView.onRefreshComplete();
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}

	/**
	 * 显示收藏的服务*/
	private void showServices(String infoString) {
		services = new Gson().fromJson(infoString,
				new TypeToken<List<MyCollectionServiceBean>>(){}.getType());
		LogUtil.logError(services.toString());
		if(page == 1){
			updateServicePaging();
			serviceAdapter.setItems(services);
		}else{
			updateServicePaging();
			serviceAdapter.addItems(services);

		}

		serviceAdapter.notifyDataSetChanged();
	}

	/**
	 * Same rule as updateStorePaging, applied to the size of the services reply.
	 */
	private void updateServicePaging(){
		if(services.size() == pageSize){
			listView.onRefreshComplete();//关闭刷新
			listView.setMode(PullToRefreshBase.Mode.BOTH);
		}else if (services.size() < pageSize){
			listView.onRefreshComplete();
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}

	/**
	 * 显示收藏的商品*/
	private void showGoods(String infoString) {
		goods = new Gson().fromJson(infoString,
				new TypeToken<List<MyCollectionGoodBean>>(){}.getType());
		LogUtil.logError(goods.toString());

		if(page == 1){
			updateGoodsPaging();
			goodsAdapter.setItems(goods);
		}else{
			updateGoodsPaging();
			goodsAdapter.addItems(goods);
		}
		goodsAdapter.notifyDataSetChanged();

		// Unlike the service and store paths, the goods adapter is also told to startRefresh after
		// its data changes.
		goodsAdapter.startRefresh();
	}

	/**
	 * Same rule as updateStorePaging, applied to the size of the goods reply.
	 */
	private void updateGoodsPaging(){
		if(goods.size() == pageSize){
			listView.onRefreshComplete();//关闭刷新
			listView.setMode(PullToRefreshBase.Mode.BOTH);
		}else if (goods.size()<pageSize){
			listView.onRefreshComplete();
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on the collection request code with the changed result; other results pass
		// straight to super.
		if(requestCode == REQUEST_COLLECTION && resultCode == RESULT_COLLECTION_CHANGED){
			Boolean isCollect = data.getBooleanExtra("isCollect", false);
			// This local shadows the type field and is compared against "good" in the singular,
			// not the field's "goods".
			String type = data.getStringExtra("type");
			// -1 when the id extra is absent.
			int id = data.getIntExtra("id", -1);
			// Only an item that is no longer collected is removed; a true isCollect changes
			// nothing.
			if(!isCollect){
				switch (type) {
					case "good":
						for (int i = 0; i < goodsAdapter.items.size(); i++) {
							if(goodsAdapter.items.get(i).goods_id == id){
								goodsAdapter.removeItem(i);
							}
						}
						break;

					case "store":
						for (int i = 0; i < storeAdapter.items.size(); i++) {
							if(storeAdapter.items.get(i).store_id == id){
								storeAdapter.removeItem(i);
							}
						}
						break;
					case "service":
						for (int i = 0; i < serviceAdapter.items.size(); i++) {
							if(serviceAdapter.items.get(i).service_id == id){
								serviceAdapter.removeItem(i);
							}
						}
						break;

					default:
						break;
				}
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
