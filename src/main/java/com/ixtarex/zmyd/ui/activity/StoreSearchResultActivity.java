/*
 * Shows one store's search results as a paged pull-to-refresh list of goods, services or teachers,
 * chosen by the searchType intent extra (0, 1 or 2). onCreate reads the extras and wires the
 * views. For goods and services it also requests the category filter and builds a fixed four-entry
 * sort list before loading the first page. Each load goes through ApiRequests with a callback
 * inner class that parses the JSON with Gson, replaces or appends the adapter's items, and decides
 * whether pull-up paging stays enabled. The shared pageIndex and reloading fields link these
 * steps: refresh methods reset to page 1, load-more methods advance the page, and the callbacks
 * read both when they are created and when they finish.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.ixtarex.zmyd.adapter.AllTypeAdapter;
import com.ixtarex.zmyd.adapter.GoodsGridAdapter;
import com.ixtarex.zmyd.adapter.HomeServiceAdapter;
import com.ixtarex.zmyd.adapter.OrderByAdapter;
import com.ixtarex.zmyd.adapter.StoreTeacherAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.AllTypeBean;
import com.ixtarex.zmyd.bean.GoodBean;
import com.ixtarex.zmyd.bean.GoodsOrderByOrStoresOrderByBean;
import com.ixtarex.zmyd.bean.ServiceBean;
import com.ixtarex.zmyd.bean.StroeTeacherBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * desc   : 搜索结果
 */

public class StoreSearchResultActivity extends BaseHeadActivity {

    /**
     * Falls back to -1 when the intent carries no store_id; it is passed unchanged to every
     * request.
     */
    private int storeId;
    /**
     * 0 means goods, 1 services and 2 teachers. Any other value, including the -1 default, matches
     * no branch, so no adapter is set and nothing is loaded.
     */
    private int searchType;
    private String keyword;
    /**
     * 0 stands for all categories. Picking a row in the type popup sets it to that category's id,
     * and the value is sent with each goods or service request.
     */
    private int typeId;
    /**
     * Empty means the default ordering. Otherwise it holds one orderby key from orderByList. It is
     * cleared whenever the promotion filter is chosen, so the two never apply together.
     */
    private String orderByValue = "";
    /**
     * 1-based page number shared by all three paging paths. Only one result type is active per
     * activity, so the paths never compete for it.
     */
    private int pageIndex = 1;
    /**
     * Used only to compare against the size of each returned page. A page of exactly 10 items
     * keeps pull-up loading enabled; a shorter page turns it off.
     */
    private int pageSize = 10;
    private String redEnvelope;

    private PullToRefreshListView listView;
    /**
     * True for page-1 loads and false for load-more. The callbacks read it in their constructor to
     * decide on a blocking loading dialog, and in onStart to decide on the list's own refreshing
     * indicator.
     */
    private boolean reloading;
    private GoodsGridAdapter goodsAdapter;
    private HomeServiceAdapter serviceAdapter;
    private StoreTeacherAdapter teacherAdapter;
    private LinearLayout goodsTypeLayout;

    /**
     * Stays null until the category response arrives, so code that can run before then must check
     * for null.
     */
    private List<AllTypeBean> allTypes;

    private List<GoodBean> goodsList;
    private List<ServiceBean> serviceList;
    private List<StroeTeacherBean> teacherList;
    private LinearLayout typeLayout;
    private TextView typeText;
    private LinearLayout orderByLayout;
    private TextView orderByText;
    private PopupWindow popupWindow;
    private ListView popupListView;
    private AllTypeAdapter typeAdapter;
    private OrderByAdapter orderByAdapter;
    private TextView allTypeText;
    private ImageView typeSelectIcon,promoteSelectIcon;
    private LinearLayout promoteLayout;
    private TextView promoteText;
    /**
     * 0 highlights the all-categories row in the type popup; 1 means a specific category was
     * picked.
     */
    private int typeSelected = 0;
    /**
     * 0 highlights the default-order row; 1 is set by both the promotion row and any sort-list
     * row.
     */
    private int orderBySelected = 0;
    private ArrayList<GoodsOrderByOrStoresOrderByBean> orderByList;
    /**
     * Either empty or is_promote. Selecting a sort-list row or the default row resets it to empty.
     */
    private String promoteFilter = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        storeId = getIntent().getIntExtra("store_id" , -1);
        keyword = getIntent().getStringExtra("keyword");
        searchType = getIntent().getIntExtra("searchType" ,-1 );
        try {
            redEnvelope = getIntent().getStringExtra("redEnvelope");
        } catch (Exception e) {
        }
        setHeadTitle("搜索结果" , new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setupViews();
        // Goods and services share the same setup steps and differ only in their sort keys and
        // their list request.
        if (searchType == 0){
            goodsTypeLayout.setVisibility(View.VISIBLE);
            // Runs asynchronously, so the first goods page is requested before the categories
            // arrive.
            loadFilters();
            // The orderby values are the keys sent as orderByValue: shop_price and buy_count, each
            // with an ascending and a _desc variant. The name values are the labels shown in the
            // popup and on the sort button.
            String orderByString = "[{\"orderby\":\"shop_price\",\"name\":\"价格升序\",\"isselect\":\"false\"}, {\"orderby\":\"shop_price_desc\",\"name\":\"价格降序\",\"isselect\":\"false\"}, {\"orderby\":\"buy_count\",\"name\":\"销量升序\",\"isselect\":\"false\"}, {\"orderby\":\"buy_count_desc\",\"name\":\"销量降序\",\"isselect\":\"false\"}]";
            orderByList = new Gson().fromJson(orderByString, new TypeToken<List<GoodsOrderByOrStoresOrderByBean>>() {
            }.getType());
            // Must come after the parse, because clearSelected(1) iterates orderByList and would
            // fail on a null list.
            clearSelected(1);
            refreshGoods();
        }else if (searchType == 1){
            goodsTypeLayout.setVisibility(View.VISIBLE);
            loadFilters();
            // Same four sort options as the goods list, but price sorting uses the service_price
            // keys.
            String orderByString = "[{\"orderby\":\"service_price\",\"name\":\"价格升序\",\"isselect\":\"false\"}, {\"orderby\":\"service_price_desc\",\"name\":\"价格降序\",\"isselect\":\"false\"}, {\"orderby\":\"buy_count\",\"name\":\"销量升序\",\"isselect\":\"false\"}, {\"orderby\":\"buy_count_desc\",\"name\":\"销量降序\",\"isselect\":\"false\"}]";
            orderByList = new Gson().fromJson(orderByString, new TypeToken<List<GoodsOrderByOrStoresOrderByBean>>() {
            }.getType());
            clearSelected(1);
            refreshServices();
        }else if (searchType == 2){
            // Teacher mode does not make the filter bar visible and builds no sort list, so
            // orderByList stays null in this mode.
            initViews();
        }

    }

    /**
     * Loads the first teacher page. The teacher search sends only the store, the keyword and the
     * page; it ignores the type, sort and promotion filters.
     */
    private void initViews() {
        reloading = true;
        pageIndex=1;
        ApiRequests.searchTeachers(context , storeId , keyword , pageIndex , new TeacherCallback(context));
    }

    /**
     * Increments before building the callback, so TeacherCallback's requestedPage records the new
     * page. This lets onFinish roll the page back if the load fails.
     */
    private void loadMoreTeachers() {
        reloading = false;
        pageIndex++;
        ApiRequests.searchTeachers(context , storeId , keyword , pageIndex , new TeacherCallback(context));
    }

    /**
     * Example: a page of 10 teachers keeps Mode.BOTH so the user can pull up for more; a page of 7
     * switches to PULL_FROM_START only. A page larger than 10 matches neither branch and leaves
     * the mode unchanged.
     */
    private void updateTeacherFooter() {
        if (teacherList.size() == pageSize) {
            // 还有更多
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (teacherList.size() < pageSize) {
            // 没有更多
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    /**
     * Restarts the service list from page 1 using the current category, promotion, keyword and
     * sort filters. ServiceCallback shows a loading dialog because reloading is true.
     */
    private void refreshServices() {
        reloading=true;
        pageIndex=1;
        ApiRequests.getServiceList(context,storeId,typeId,promoteFilter,keyword,orderByValue,pageIndex,new ServiceCallback(context));
    }

    /**
     * Keeps every filter and asks for the following page. The callback appends the results rather
     * than replacing them.
     */
    private void loadMoreServices() {
        reloading=false;
        pageIndex++;
        ApiRequests.getServiceList(context,storeId,typeId,promoteFilter,keyword,orderByValue,pageIndex,new ServiceCallback(context));
    }

    /**
     * Same paging rule as the teacher list, applied to the last service page received.
     */
    private void updateServiceFooter() {
        if (serviceList.size() == pageSize) {
            // 还有更多
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (serviceList.size() < pageSize) {
            // 没有更多
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    /**
     * Same paging rule again, applied to the last goods page received; serviceList and teacherList
     * play this role for the other modes.
     */
    private void updateGoodsFooter() {
        if (goodsList.size() == pageSize) {
            // 还有更多
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (goodsList.size() < pageSize) {
            // 没有更多
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }


    /**
     * Every filter change in the popups ends here or in refreshServices, so a changed filter
     * always restarts from page 1.
     */
    private void refreshGoods() {
        reloading=true;
        pageIndex=1;
        ApiRequests.getGoodsList(context,storeId,typeId,promoteFilter,keyword,orderByValue,pageIndex,new GoodsCallback(context));
    }

    /**
     * Increments the page before GoodsCallback is built, for the same rollback reason as
     * loadMoreTeachers.
     */
    private void loadMoreGoods() {
        reloading=false;
        pageIndex++;
        ApiRequests.getGoodsList(context,storeId,typeId,promoteFilter,keyword,orderByValue,pageIndex,new GoodsCallback(context));
    }


    /**
     * Binds the filter bar and the pull-to-refresh list, then attaches the adapter that matches
     * searchType.
     */
    private void setupViews() {
        goodsTypeLayout = (LinearLayout) findViewById(R.id.goods_type);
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
                showOrderByPopup();
            }
        });
        listView = (PullToRefreshListView) findViewById(R.id.list);
        // 设置刷新模式
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // 底部文字提示设定
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        // 顶部文字提示设定
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");
        // 刷新事件监听
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            // 下拉刷新
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> arg0) {
                // Shows the current date and time, abbreviated, as the last-updated label of the
                // layout being pulled.
                String label = DateUtils.formatDateTime(
                        context.getApplicationContext(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                arg0.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // A pull-down always restarts at page 1 for the active mode.
                if (searchType == 0){
                    refreshGoods();
                }else if (searchType == 1){
                    refreshServices();
                }else if (searchType == 2){
                    initViews();
                }

            }

            // 上拉加载更多
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> arg0) {
                String label = DateUtils.formatDateTime(
                        context.getApplicationContext(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                arg0.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // A pull-up fetches the next page for the active mode. It is only possible while
                // the mode is BOTH.
                if (searchType == 0){
                    loadMoreGoods();
                }else if (searchType == 1){
                    loadMoreServices();
                }else if (searchType == 2){
                    loadMoreTeachers();
                }


            }

        });
        // All three adapters are created whatever the mode, since the popup handlers call
        // goodsAdapter.clear() in service mode as well. Each adapter receives the redEnvelope
        // extra.
        goodsAdapter = new GoodsGridAdapter(context , redEnvelope);
        serviceAdapter = new HomeServiceAdapter(context , redEnvelope);
        teacherAdapter = new StoreTeacherAdapter(context , redEnvelope);

        // Only one adapter is attached, matching searchType.
        if (searchType == 0){
            listView.setAdapter(goodsAdapter);
        }else if (searchType == 1){
            listView.setAdapter(serviceAdapter);
        }else if (searchType == 2){
            listView.setAdapter(teacherAdapter);
        }


    }

    /**
     * Fetches the category list for the type popup. Goods and services use different endpoints,
     * but both responses go to applyTypes; teacher mode never calls this.
     */
    private void loadFilters() {
        if (searchType == 0){
            ApiRequests.getGoodsTypes(context, storeId, new ApiResponseHandler(context) {
                @Override
                public void onInfoString(String info) {
                    super.onInfoString(info);
                    applyTypes(info);
                }
            });
        }else if (searchType == 1){
            ApiRequests.loadServiceTypes(context, storeId, new ApiResponseHandler(context) {
                @Override
                public void onInfoString(String info) {
                    super.onInfoString(info);
                    applyTypes(info);
                }
            });
        }

    }

    /**
     * Replaces allTypes with the parsed response and resets every isselect flag.
     */
    private void applyTypes(String info) {
        allTypes = new Gson().fromJson(info, new TypeToken<List<AllTypeBean>>() {
        }.getType());
        LogUtil.logError(allTypes.toString());
        clearSelected(0);
        // If the user picked a category before this response arrived, the matching entry is marked
        // again and the button label is restored. Example: typeId 5 marks the entry whose id is 5.
        if (typeId != 0) {
            for (int i = 0; i < allTypes.size(); i++) {
                if (allTypes.get(i).id == typeId) {
                    typeText.setText(allTypes.get(i).name);
                    allTypes.get(i).isselect = true;
                }
            }
            // The type popup then no longer highlights the all-categories row.
            typeSelected = 1;
        }
    }

    /**
     * 0 resets the category flags; any other value resets the sort flags. Neither branch checks
     * for null, so the chosen list must already exist.
     */
    private void clearSelected(int value) {
        if (value == 0) {//全部分类
            for (AllTypeBean item : allTypes) {
                item.isselect = false;
            }
        } else {
            for (GoodsOrderByOrStoresOrderByBean item : orderByList) {
                item.isselect = false;
            }
        }

    }

    /**
     * Builds a new popup on every tap. It swaps in an open-state icon on the type button now and
     * restores the closed icon when the popup is dismissed.
     */
    private void showTypePopup() {
        Drawable drawable = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon4);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        typeText.setCompoundDrawables(drawable, null, null, null);
        // Wraps the inflated popup in a white, full-width container that becomes the PopupWindow's
        // content.
        LinearLayout layout = new LinearLayout(this);//提示的布局
        layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View popupWindow_view = View.inflate(context, R.layout.popupwindow_goods_type, null);
        allTypeText = (TextView) popupWindow_view.findViewById(R.id.all);
        typeSelectIcon = (ImageView) popupWindow_view.findViewById(R.id.type_select);
        // Highlights the all-categories row with the accent color and tick when no specific
        // category is active; otherwise draws it in the plain gray.
        if (typeSelected == 0) {
            allTypeText.setTextColor(Color.parseColor("#596490"));
            typeSelectIcon.setVisibility(View.VISIBLE);
        } else {
            allTypeText.setTextColor(Color.parseColor("#444444"));
            typeSelectIcon.setVisibility(View.GONE);
        }
        // Choosing all categories resets typeId to 0 and the label, clears the current items and
        // reloads page 1.
        allTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goodsAdapter.clear();
                typeId = 0;
                typeText.setText("全部分类");
                typeSelected = 0;
                // Categories may not have arrived yet, and clearSelected(0) would fail on a null
                // list.
                if (allTypes != null) {
                    clearSelected(0);
                }
                if (searchType == 0){
                    goodsAdapter.clear();
                    refreshGoods();
                }else if (searchType == 1){
                    serviceAdapter.clearServices();
                    refreshServices();
                }
                popupWindow.dismiss();
            }
        });
        popupListView = (ListView) popupWindow_view.findViewById(R.id.list);
        typeAdapter = new AllTypeAdapter(context);
        popupListView.setAdapter(typeAdapter);
        // position indexes allTypes directly, which holds because typeAdapter is filled with that
        // same list.
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                typeSelected = 1;
                goodsAdapter.clear();
                typeId = allTypes.get(position).id;
                typeText.setText(allTypes.get(position).name);
                clearSelected(0);
                allTypes.get(position).isselect = true;
                // Hands the updated flags back to the adapter so the tick moves if the list is
                // shown again.
                typeAdapter.setData(allTypes);
                if (searchType == 0){
                    goodsAdapter.clear();
                    refreshGoods();
                }else if (searchType == 1){
                    serviceAdapter.clearServices();
                    refreshServices();
                }
                popupWindow.dismiss();
            }
        });
        layout.addView(popupWindow_view);
        // The popupWindow field is shared with the sort popup and always refers to the most
        // recently opened one, which the click handlers dismiss.
        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        //设置可以获取焦点
        popupWindow.setFocusable(true);
        //设置可以触摸弹出框以外的区域
        popupWindow.setOutsideTouchable(true);
        // An empty background drawable lets outside touches and the back key dismiss the popup on
        // older platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 以下拉的方式显示，并且可以设置显示的位置
        popupWindow.showAsDropDown(typeLayout, 0, 0);
        // Re-applies the focus and touch settings to the window that is already showing.
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                Drawable drawable = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                typeText.setCompoundDrawables(drawable, null, null, null);
            }
        });
        // Filled after the popup is shown, from allTypes in its current state, which may be null
        // before the category response arrives.
        typeAdapter.setData(allTypes);
    }

    /**
     * Reuses the category popup layout for sorting. It has three kinds of row: default order, a
     * promotion row that is visible only here, and the four entries of orderByList.
     */
    private void showOrderByPopup() {
        Drawable drawable = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon3);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        orderByText.setCompoundDrawables(null, null, drawable, null);
        LinearLayout layout = new LinearLayout(this);//提示的布局
        layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View popupWindow_view = View.inflate(context, R.layout.popupwindow_goods_type, null);
        allTypeText = (TextView) popupWindow_view.findViewById(R.id.all);
        typeSelectIcon = (ImageView) popupWindow_view.findViewById(R.id.type_select);
        // The all row of the shared layout is relabeled as default ordering.
        allTypeText.setText("综合排序");
        if (orderBySelected == 0) {
            allTypeText.setTextColor(Color.parseColor("#596490"));
            typeSelectIcon.setVisibility(View.VISIBLE);
        } else {
            allTypeText.setTextColor(Color.parseColor("#444444"));
            typeSelectIcon.setVisibility(View.GONE);
        }
        // Default ordering clears both promoteFilter and orderByValue before reloading page 1.
        allTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goodsAdapter.clear();
                promoteFilter = "";
                orderByValue = "";
                orderByText.setText("综合排序");
                orderBySelected = 0;
                clearSelected(1);
                if (searchType == 0){
                    refreshGoods();
                }else if (searchType == 1){
                    refreshServices();
                }
                popupWindow.dismiss();
            }
        });
        // The promotion row is hidden in the shared layout and made visible only in this popup.
        promoteLayout = (LinearLayout)popupWindow_view.findViewById(R.id.promote_layout);
        promoteLayout.setVisibility(View.VISIBLE);
        promoteText = (TextView)popupWindow_view.findViewById(R.id.promote);
        promoteSelectIcon = (ImageView)popupWindow_view.findViewById(R.id.type_select2);
        // The promotion row's highlight is driven by promoteFilter rather than orderBySelected,
        // because orderBySelected is also 1 after a sort-list pick.
        if ("is_promote".equals(promoteFilter)){
            promoteText.setTextColor(Color.parseColor("#596490"));
            promoteSelectIcon.setVisibility(View.VISIBLE);
        }else {
            promoteText.setTextColor(Color.parseColor("#444444"));
            promoteSelectIcon.setVisibility(View.GONE);
        }
        // The promotion filter replaces any sort key, so orderByValue is cleared and every sort
        // flag is reset.
        promoteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goodsAdapter.clear();
                promoteFilter = "is_promote";
                orderByValue = "";
                orderByText.setText("限时特惠");
                orderBySelected = 1;
                clearSelected(1);
                if (searchType == 0){
                    goodsAdapter.clear();
                    refreshGoods();
                }else if (searchType == 1){
                    serviceAdapter.clearServices();
                    refreshServices();
                }
                popupWindow.dismiss();
            }
        });
        popupListView = (ListView) popupWindow_view.findViewById(R.id.list);
        orderByAdapter = new OrderByAdapter(context);
        popupListView.setAdapter(orderByAdapter);
        // A sort pick clears the promotion filter and marks only the chosen entry.
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                orderBySelected = 1;
                goodsAdapter.clear();
                promoteFilter = "";
                // Example: in goods mode, position 1 gives shop_price_desc, and that key is sent
                // with the next refreshGoods call.
                orderByValue = orderByList.get(position).orderby;
                orderByText.setText(orderByList.get(position).name);
                clearSelected(1);
                orderByList.get(position).isselect = true;
                if (searchType == 0){
                    refreshGoods();
                }else if (searchType == 1){
                    refreshServices();
                }
                popupWindow.dismiss();
            }
        });
        layout.addView(popupWindow_view);
        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        //设置可以获取焦点
        popupWindow.setFocusable(true);
        //设置可以触摸弹出框以外的区域
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 以下拉的方式显示，并且可以设置显示的位置
        popupWindow.showAsDropDown(orderByLayout, 0, 0);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                Drawable drawable = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon2);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                orderByText.setCompoundDrawables(null, null, drawable, null);
            }
        });
        // orderByList is built in onCreate only for goods and services, the two modes that show
        // this button.
        orderByAdapter.setData(orderByList);
    }

    /**
     * Handles one goods page request; the fields below belong to that single request.
     */
    class GoodsCallback extends ApiResponseHandler {
        /**
         * The field initializer runs when the callback is constructed, after any load-more
         * increment, so it records the page this request asked for.
         */
        private final int requestedPage = pageIndex;
        private boolean loaded;

        public GoodsCallback(Context context) {
            super(context);
            // Only page-1 loads show the blocking loading dialog. Load-more requests rely on the
            // list's own footer indicator, started in onStart.
            if (reloading) {
                withLoading("正在加载列表,请稍候...");
            }
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            // goodsList holds only the latest page, which is why the footer check measures a
            // single page and not the whole list.
            goodsList = new Gson().fromJson(info, new TypeToken<List<GoodBean>>() {
            }.getType());
            LogUtil.logError(goodsList.toString());
            loaded = true;
            // Replaces the items on page 1 and appends them on later pages, judged by the current
            // pageIndex rather than requestedPage.
            if (pageIndex == 1) {
                updateGoodsFooter();
                goodsAdapter.setItems(goodsList);
            } else {
                updateGoodsFooter();
                goodsAdapter.addItems(goodsList);
            }
            // startTicking runs after the new items are set, so every row, appended ones included,
            // is covered.
            goodsAdapter.notifyDataSetChanged();
            goodsAdapter.startTicking();
        }

        /**
         * Ends the pull animation whether the request succeeded or failed.
         */
        @Override
        public void onFinish() {
            super.onFinish();
            listView.onRefreshComplete();
            // Example: a pull-up raises pageIndex to 2; if that request never delivers data,
            // pageIndex goes back to 1 and the next pull-up asks for page 2 again. The rollback is
            // skipped if a newer request has already changed pageIndex.
            if (!loaded && requestedPage > 1 && pageIndex == requestedPage) {
                pageIndex--;
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            if (!reloading) {
                listView.setRefreshing(true);
            }
        }
    }

    /**
     * Same request cycle as GoodsCallback, applied to the service list and serviceAdapter.
     */
    class ServiceCallback extends ApiResponseHandler {
        private final int requestedPage = pageIndex;
        private boolean loaded;

        public ServiceCallback(Context context) {
            super(context);
            if (reloading) {
                withLoading("正在加载列表,请稍候...");
            }
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            // serviceList likewise holds only the latest page for the footer check.
            serviceList = new Gson().fromJson(info, new TypeToken<List<ServiceBean>>() {
            }.getType());
            LogUtil.logError(serviceList.toString());
            loaded = true;
            if (pageIndex == 1) {
                updateServiceFooter();
                serviceAdapter.setServices(serviceList);
            } else {
                updateServiceFooter();
                serviceAdapter.appendServices(serviceList);
            }
            serviceAdapter.notifyDataSetChanged();
            serviceAdapter.startRefresh();
        }

        @Override
        public void onFinish() {
            super.onFinish();
            listView.onRefreshComplete();
            if (!loaded && requestedPage > 1 && pageIndex == requestedPage) {
                pageIndex--;
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            if (!reloading) {
                listView.setRefreshing(true);
            }
        }
    }

    /**
     * Same request cycle as the other callbacks, applied to teacher results.
     */
    class TeacherCallback extends ApiResponseHandler {
        private final int requestedPage = pageIndex;
        private boolean loaded;

        public TeacherCallback(Context context) {
            super(context);
            if (reloading) {
                withLoading("正在加载列表,请稍候...");
            }
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            // teacherList holds only the latest page of teachers, and the footer check measures it
            // alone.
            teacherList = new Gson().fromJson(info, new TypeToken<List<StroeTeacherBean>>() {
            }.getType());
            LogUtil.logError("技师搜索结果" + teacherList.toString());
            loaded = true;
            if (pageIndex == 1) {
                updateTeacherFooter();
                // Page 1 replaces the teacher rows and later pages are appended; no separate
                // notify call follows in this callback.
                teacherAdapter.replaceTeachers(teacherList);
            } else {
                updateTeacherFooter();
                teacherAdapter.appendTeachers(teacherList);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            listView.onRefreshComplete();
            // Same page rollback as in GoodsCallback, so a failed teacher load-more can be
            // retried.
            if (!loaded && requestedPage > 1 && pageIndex == requestedPage) {
                pageIndex--;
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            if (!reloading) {
                listView.setRefreshing(true);
            }
        }
    }
}
