/*
 * Shows a paged, pull-to-refresh list of goods for one category, filtered by category id, sort
 * key, promotion flag and search keyword. Every filter change goes through reloadGoods, which
 * resets to page 1 and bumps a generation counter; pull-up goes through loadNextPage. Each request
 * gets its own GoodsListCallback, which captures the generation and page when it is created. It
 * drops responses from an older generation, replaces or appends items by page, and rolls the page
 * back if a next-page request fails. Two popups are rebuilt on each open, one for categories and
 * one for sort and promotion. Both change the shared filter fields and selection flags before
 * reloading.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.GoodsGridAdapter;
import com.ixtarex.zmyd.adapter.OrderByAdapter;
import com.ixtarex.zmyd.adapter.AllTypeAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.AllTypeBean;
import com.ixtarex.zmyd.bean.GoodBean;
import com.ixtarex.zmyd.bean.GoodsOrderByOrStoresOrderByBean;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 类别商品列表
 */

public class ClassGoodsList extends BaseHeadActivity {
	
	/**
	 * Sent as the first argument of every goods request; it stays 0 when nobody is logged in.
	 */
	private int memberType = 0;//用户类型
	/**
	 * Taken from the intent, or -1 if absent. A value of 0 makes initSelectedType skip marking the
	 * category.
	 */
	private int typeId;//分类ID
	/**
	 * An empty string means comprehensive order; otherwise it holds one of the orderby values from
	 * orderByList.
	 */
	private String orderBy = "";//排序ID
	private int page = 1;
	/**
	 * Not sent with requests; it is only compared with the size of each response to decide whether
	 * pull-up stays enabled.
	 */
	private int pageSize = 10;
	/**
	 * Both modes only decide whether the first row of their popup is highlighted when it opens.
	 */
	private int typeMode = 0;//0初始状态 1手动选择状态
	private int orderMode = 0;//0初始状态 1手动选择状态
	/**
	 * Holds either "is_promote" or "". The order popup keeps it and orderBy mutually exclusive.
	 */
	private String promoteFilter = "";//是否促销
	private String keyword = "";//商品关键字
	private ArrayList<GoodsOrderByOrStoresOrderByBean> orderByList;//排序方式集合
	private AllTypeBean selectedType;
	
	private ImageView backButton;///返回键图标
	private EditText keywordEdit;//搜索关键字输入框
	private ImageView searchButton;//搜索图标
	private LinearLayout typeLayout;//分类按钮
	private TextView typeText;//分类按钮
	private LinearLayout orderByLayout;//排序按钮
	private TextView orderByText;//排序按钮
	private PullToRefreshListView pullListView;//刷新
	private ListView listView;//弹窗列表

	private LinearLayout promoteLayout;//筛选layout
	private TextView promoteText;//筛选text
	private ImageView promoteSelectIcon;//选择
	
	private ImageView typeSelectIcon ;//选择
	private TextView allTypeText;//全部分类
	private OrderByAdapter promoteAdapter;
	private GoodsGridAdapter goodsAdapter;//商品adapter
	private AllTypeAdapter typeAdapter;//类型adapter
	private PopupWindow popupWindow;
	
	private List<GoodBean> goodsList;
	/**
	 * Starts as the intent bean's child list and moves one level down whenever a category that has
	 * children is picked.
	 */
	private List<AllTypeBean> typeList;//类型集合
	/**
	 * True for page-1 reloads and false for next-page loads. The callback reads it to choose
	 * between a loading dialog and the list's own refreshing indicator.
	 */
	private boolean reloading;
	/**
	 * Each reload increments this, which marks every callback still in flight as stale.
	 */
	private int reloadGeneration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_home_goods_listvew);
		if(SessionCache.isLoggedIn()) {
			// Both branches leave memberType equal to the logged-in member_type.
			if(SessionCache.getUserInfo().member_type == 0) {
				memberType = 0;
			}else {
				memberType = SessionCache.getUserInfo().member_type;
			}
		}
		this.typeId = getIntent().getIntExtra("type_id", -1);//获得分类Id
		// The "bean" extra is required: its child list becomes typeList, which resetSelection(0)
		// iterates right away.
		selectedType = new Gson().fromJson(getIntent().getStringExtra("bean"), AllTypeBean.class);
		typeList = selectedType.child;
		//隐藏顶部栏
		hideHeadArea();
		// Must run before initSelectedType, which writes typeText, and before reloadGoods, which
		// clears goodsAdapter.
		setupViews();
		initSelectedType();
		// Built after initSelectedType but before resetSelection(1), which iterates it. It holds
		// four fixed options: price ascending and descending, then sales ascending and descending.
		orderByList = new Gson().fromJson("[{\"orderby\":\"shop_price\",\"name\":\"价格升序\",\"isselect\":\"false\"}, " +
				"{\"orderby\":\"shop_price_desc\",\"name\":\"价格降序\",\"isselect\":\"false\"}, " +
				"{\"orderby\":\"buy_count\",\"name\":\"销量升序\",\"isselect\":\"false\"}, " +
				"{\"orderby\":\"buy_count_desc\",\"name\":\"销量降序\",\"isselect\":\"false\"}]", 
				new TypeToken<List<GoodsOrderByOrStoresOrderByBean>>(){}.getType());
		resetSelection(1);
		reloadGoods();
	}
	
	/**
	 * Sets the pull mode from the last response size. A full page of 10 keeps pull-up enabled,
	 * while fewer (for example 7) marks the last page and leaves only pull-down. A response larger
	 * than pageSize leaves the mode unchanged.
	 */
	private void initViews(){
		if (goodsList.size() == pageSize) {
			pullListView.onRefreshComplete();
			pullListView.setMode(PullToRefreshBase.Mode.BOTH);
		}else if (goodsList.size() < pageSize) {
			pullListView.onRefreshComplete();
			pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}

	/**
	 * Clears the shown items before requesting, so the list is empty until page 1 arrives.
	 */
	private void reloadGoods() {
		reloading = true;
		reloadGeneration++;
		// Reset before the callback is constructed below, so the callback captures page 1.
		page = 1;//初始化页码
		goodsAdapter.clear();
		LogUtil.logError("店铺ID == "+memberType);
		LogUtil.logError("分类ID == "+typeId);
		LogUtil.logError("排序ID == "+orderBy);
		LogUtil.logError("是否促销 == "+promoteFilter);
		LogUtil.logError("关键字 == "+keyword);
		LogUtil.logError("页数 == "+page);
		ApiRequests.getGoodsList(context, memberType, typeId, promoteFilter, keyword, orderBy, page,
				new GoodsListCallback(context));
	}
	
	/**
	 * page is raised before the request; GoodsListCallback lowers it again if the request fails, so
	 * the next pull-up asks for the same page.
	 */
	private void loadNextPage(){
		// Cleared before the callback is built, so the callback shows the pull-list spinner
		// instead of a loading dialog.
		reloading = false;
		page++;
		ApiRequests.getGoodsList(context, memberType, typeId, promoteFilter, keyword, orderBy, page, 
				new GoodsListCallback(context));
	}
	
	private void setupViews() {
		backButton = (ImageView) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		keywordEdit = (EditText) findViewById(R.id.good_keyword);
		keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false lets the editor still apply its default handling of the action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					onSearch();
				}
				return false;
			}
		});
		searchButton = (ImageView) findViewById(R.id.good_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearch();
			}
		});
		typeLayout = (LinearLayout) findViewById(R.id.type_layout);
		typeText = (TextView) findViewById(R.id.type);
		typeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTypePopup();
			}
		});
		orderByLayout = (LinearLayout) findViewById(R.id.orderby_layout);
		orderByText = (TextView) findViewById(R.id.orderby);
		orderByLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrderPopup();
			}
		});
		pullListView = (PullToRefreshListView) findViewById(R.id.list);
		// Starts with both directions enabled; initViews narrows this after each response.
		pullListView.setMode(PullToRefreshBase.Mode.BOTH);
		// Here (false, true) addresses the pull-up end, while (true, false) below addresses the
		// pull-down end.
		pullListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
		pullListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		pullListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
		pullListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
		pullListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
		pullListView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Pull-down always starts over from page 1 with the current filters.
				reloadGoods();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadNextPage();
			}
		});

		// Created here because reloadGoods and every callback use the adapter.
		goodsAdapter = new GoodsGridAdapter(context);

		pullListView.setAdapter(goodsAdapter);
	}

	/**
	 * First clears the flags in typeList. The bean's name and selection are applied only when
	 * type_id is non-zero and equals the bean's id: type_id 5 with bean id 5 marks it, while -1
	 * leaves the label as it is.
	 */
	private void initSelectedType() {
		LogUtil.logError(selectedType.toString());

		resetSelection(0);
		if (typeId != 0) {
			if (selectedType.id == typeId) {
				typeText.setText(selectedType.name);
				selectedType.isselect = true;
			}
		}
	}

	/**
	 * Any value other than 0 clears the sort list instead of the category list.
	 */
	private void resetSelection(int i) {
		if (i == 0) {
			for (AllTypeBean index : typeList) {
				index.isselect = false;
			}
		}else {
			for (GoodsOrderByOrStoresOrderByBean index : orderByList) {
				index.isselect = false;
			}
		}
	}

	/**
	 * Builds a fresh popup on every open and swaps the arrow icon while it shows; onDismiss
	 * restores it. The first row always shows the bean's category name and is highlighted while
	 * typeMode is 0.
	 */
	private void showTypePopup() {
		Drawable drawable2 = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon4);
		drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
		typeText.setCompoundDrawables(drawable2, null, null, null);
		LinearLayout popupWindowContentView = new LinearLayout(this);
		popupWindowContentView.setBackgroundColor(getResources().getColor(R.color.colorWhite));
		popupWindowContentView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// 内层显示内容
		View innerView = View.inflate(context, R.layout.popupwindow_goods_type, null);
		// 外层：分类
		allTypeText = (TextView)innerView.findViewById(R.id.all);
		allTypeText.setText(selectedType.name);
		typeSelectIcon = (ImageView) innerView.findViewById(R.id.type_select);
		if(typeMode == 0) {
			allTypeText.setTextColor(Color.parseColor("#596490"));
			typeSelectIcon.setVisibility(View.VISIBLE);
		}else {
			allTypeText.setTextColor(Color.parseColor("#444444"));
			typeSelectIcon.setVisibility(View.GONE);
		}
		allTypeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 清空视图
				goodsAdapter.clear();
				// 重新获取分类id
				typeId = getIntent().getIntExtra("type_id", -1);
				// Filters on the intent's type id again, meaning the top category, and
				// un-highlights every listed category.
				typeText.setText(selectedType.name);
				typeMode = 0;
				resetSelection(0);
				reloadGoods();
				popupWindow.dismiss();
			}
		});
		listView = (ListView) innerView.findViewById(R.id.list);
		// 初始化adapter数据适配器
		typeAdapter = new AllTypeAdapter(context);
		listView.setAdapter(typeAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				typeMode = 1;
				goodsAdapter.clear();
				//先判断是不是又点击的这个对象里面有没有子类
				if(typeList.get(position).child != null && typeList.get(position).child.size() > 0) {
					typeId = typeList.get(position).id;
					typeText.setText(typeList.get(position).name);
					resetSelection(0);
					typeList.get(position).isselect = true;
					typeAdapter.setData(typeList);
					reloadGoods();
					popupWindow.dismiss();
					//重新定位类型
					typeList = typeList.get(position).child;
				}else {
					//如果没有的话就直接搜索
					typeId = typeList.get(position).id;
					typeText.setText(typeList.get(position).name);
					resetSelection(0);
					typeList.get(position).isselect = true;
					reloadGoods();
					popupWindow.dismiss();
				}
			}
		});
		popupWindowContentView.addView(innerView);
		// 创建popupWindow弹窗
		int popupWidth = ViewGroup.LayoutParams.MATCH_PARENT;
		int popupHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		popupWindow = new PopupWindow(popupWindowContentView, popupWidth, popupHeight);
		popupWindow.setAnimationStyle(R.style.popwin_anim_style);
		// Focusable plus outside-touchable, with a background drawable set, lets a touch outside
		// dismiss the popup.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAsDropDown(typeLayout, 0, 0);
		popupWindow.update();
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				Drawable drawable1 = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon);
				drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
				typeText.setCompoundDrawables(drawable1, null, null, null);
			}
		});
		// 显示列表的分类数据
		typeAdapter.setData(typeList);
	}

	/**
	 * The allTypeText and typeSelectIcon fields are reused here, so they hold whichever popup was
	 * opened last. Offers three exclusive choices: comprehensive order, promotion only, or one of
	 * the four sort keys.
	 */
	private void showOrderPopup() {
		Drawable drawable1 = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon3);
		drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
		orderByText.setCompoundDrawables(null, null, drawable1, null);
		LinearLayout popupWindowContentView = new LinearLayout(this);
		popupWindowContentView.setBackgroundColor(getResources().getColor(R.color.colorWhite));
		popupWindowContentView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// 内层显示内容
		View innerView = View.inflate(context, R.layout.popupwindow_goods_type, null);
		// 外层：综合
		allTypeText = (TextView)innerView.findViewById(R.id.all);
		typeSelectIcon = (ImageView) innerView.findViewById(R.id.type_select);
		allTypeText.setText("综合排序");
		if(orderMode == 0) {
			allTypeText.setTextColor(Color.parseColor("#596490"));
			typeSelectIcon.setVisibility(View.VISIBLE);
		}else {
			allTypeText.setTextColor(Color.parseColor("#444444"));
			typeSelectIcon.setVisibility(View.GONE);
		}
		allTypeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 清空视图
				goodsAdapter.clear();
				// Comprehensive order clears both the promotion filter and the sort key.
				promoteFilter = "";
				orderBy = "";
				orderByText.setText("综合排序");
				orderMode = 0;
				resetSelection(1);
				reloadGoods();
				popupWindow.dismiss();
			}
		});
		promoteLayout = (LinearLayout) innerView.findViewById(R.id.promote_layout);
		promoteLayout.setVisibility(View.VISIBLE);
		promoteText = (TextView) innerView.findViewById(R.id.promote);
		promoteSelectIcon = (ImageView) innerView.findViewById(R.id.type_select2);

		// Highlighted only while the promotion filter is active, independent of orderMode.
		if("is_promote".equals(promoteFilter)) {
			promoteText.setTextColor(Color.parseColor("#596490"));
			promoteSelectIcon.setVisibility(View.VISIBLE);
		}else {
			promoteText.setTextColor(Color.parseColor("#444444"));
			promoteSelectIcon.setVisibility(View.GONE);
		}
		promoteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 清空视图
				goodsAdapter.clear();
				// Promotion drops any sort key and sets orderMode 1, which un-highlights the
				// comprehensive row next time.
				promoteFilter = "is_promote";
				orderBy = "";
				orderByText.setText("限时特惠");
				orderMode = 1;
				resetSelection(1);
				reloadGoods();
				popupWindow.dismiss();
			}
		});
		listView = (ListView) innerView.findViewById(R.id.list);
		// 初始化adapter数据适配器
		promoteAdapter = new OrderByAdapter(context);
		listView.setAdapter(promoteAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				orderMode = 1;
				goodsAdapter.clear();
				promoteFilter = "";
				// For example, position 1 sends "shop_price_desc" and labels the button with that
				// option's name. The promotion filter is cleared.
				orderBy = orderByList.get(position).orderby;
				orderByText.setText(orderByList.get(position).name);
				resetSelection(1);
				orderByList.get(position).isselect = true;
				reloadGoods();
				popupWindow.dismiss();
			}
		});
		popupWindowContentView.addView(innerView);
		// 创建popupWindow弹窗
		int popupWidth = ViewGroup.LayoutParams.MATCH_PARENT;
		int popupHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		popupWindow = new PopupWindow(popupWindowContentView, popupWidth, popupHeight);
		popupWindow.setAnimationStyle(R.style.popwin_anim_style);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAsDropDown(orderByLayout, 0, 0);
		popupWindow.update();
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				Drawable drawable2 = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon2);
				drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
				orderByText.setCompoundDrawables(null, null, drawable2, null);
			}
		});
		// 显示列表的排序方式数据
		promoteAdapter.setData(orderByList);
	}

	/**
	 * Keeps the category, sort and promotion filters. An empty or all-blank entry searches with an
	 * empty keyword.
	 */
	private void onSearch() {
		keyword = keywordEdit.getText().toString().trim();
		reloadGoods();
	}
	
	/**
	 * Inner class: reads reloading when each callback runs, not when the request was
	 * made, so a newer request can change it in between.
	 */
	class GoodsListCallback extends ApiResponseHandler{
		/**
		 * Field initializers run when the callback is constructed, which happens after reloadGoods
		 * or loadNextPage has updated reloadGeneration and page, so these hold that request's
		 * values.
		 */
		private final int generation = reloadGeneration;
		private final int requestPage = page;
		private boolean loaded;

		public GoodsListCallback(Context context) {
			super(context);
			// Only page-1 reloads show the blocking loading dialog.
			if(reloading)withLoading("正在加载商品列表,请稍候...");
		}

		@Override
		public void onInfoString(String info) {
			super.onInfoString(info);
			// A response whose generation is older than the current one is ignored. For example, a
			// page-2 reply arriving after a new search cannot append to the new list.
			if (generation != reloadGeneration) {
				return;
			}
			// Replaces goodsList with just this response's items; initViews measures this batch,
			// not the accumulated list.
			goodsList = new Gson().fromJson(info, new TypeToken<List<GoodBean>>(){}.getType());
			LogUtil.logError(goodsList.toString());
			loaded = true;
			// Page 1 replaces the adapter's items, and any later page appends to them.
			if(requestPage == 1) {
				initViews();
				goodsAdapter.setItems(goodsList);
			}else {
				initViews();
				goodsAdapter.addItems(goodsList);
			}
			goodsAdapter.notifyDataSetChanged();
			goodsAdapter.startTicking();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// Always ends the pull spinner, whether the request succeeded or not.
			pullListView.onRefreshComplete();
			// Rolls back only when this request is still current, asked for a page beyond 1, and
			// no later pull has moved page on. For example, a failed page-3 request sets page back
			// to 2. A stale response also leaves loaded false, but its generation differs, so page
			// is not touched.
			if (!loaded && generation == reloadGeneration && requestPage > 1 && page == requestPage) {
				page--;
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			// Next-page loads show the list's own refreshing state instead of a dialog.
			if(!reloading) {
				pullListView.setRefreshing(true);
			}
		}
		
	}

}
