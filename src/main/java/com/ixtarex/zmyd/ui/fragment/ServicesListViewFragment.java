/*
 * Shows a paged pull-to-refresh list of services for one store and category, narrowed by a
 * category popup, a sort and promotion popup, and a search broadcast. Each filter change writes
 * the shared fields typeId, orderBy, promoteFilter and searchKeyword, then calls loadFirstPage,
 * which empties the list and requests page 1 with all of them. Pull-up calls loadNextPage for the
 * following page with the same filters. Each request gets its own ServiceListCallback, which
 * parses the reply into services, replaces or appends the adapter's rows, and uses the reply size
 * to turn pull-up on or off. Categories arrive asynchronously from loadTypes, while the four sort
 * choices are built locally from a fixed JSON array.
 */
package com.ixtarex.zmyd.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.ixtarex.zmyd.adapter.HomeServiceAdapter;
import com.ixtarex.zmyd.adapter.OrderByAdapter;
import com.ixtarex.zmyd.adapter.AllTypeAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.AllTypeBean;
import com.ixtarex.zmyd.bean.GoodsOrderByOrStoresOrderByBean;
import com.ixtarex.zmyd.bean.ServiceBean;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseFragment;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ServicesListViewFragment extends BaseFragment {
    private View rootView;
    private PullToRefreshListView listView;
    private Button addButton;
    /**
     * Set on every onCreateView, so it holds this fragment's current host activity; the broadcast
     * receiver is registered on this context and unregistered on this fragment's own activity.
     */
    private Context appContext;
    private HomeServiceAdapter servicesAdapter;
    //筛选弹出框
    private LinearLayout typeLayout, topLayout, orderByLayout, promoteLayout;
    private TextView typeText, orderByText, promoteText;
    private ImageView typeSelectIcon, promoteSelectIcon;
    private List<AllTypeBean> allTypes;
    private AllTypeAdapter popupTypeAdapter;
    /**
     * allText, typeSelectIcon, popupListView and popupWindow are shared by both popups: each show
     * call builds a new popup and overwrites them, so the click handlers dismiss whichever popup
     * was built last.
     */
    private TextView allText;
    private ListView popupListView;
    private OrderByAdapter popupOrderAdapter;
    /**
     * Built once in onCreateView; its isselect flags persist between openings of the sort popup
     * and are handed to OrderByAdapter through setData.
     */
    private ArrayList<GoodsOrderByOrStoresOrderByBean> orderByList;
    private PopupWindow popupWindow;
    //搜索广播
    private IntentFilter searchFilter;
    /**
     * Only matches the SERVICE_SEARCH_ACTION filter it is registered with in onCreateView.
     */
    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "SERVICE_SEARCH_ACTION":
                    // The keyword is stored before the emptiness check, so an empty keyWord, or
                    // null when the extra is missing, replaces the stored search without a reload;
                    // the next load then sends that value.
                    searchKeyword = intent.getStringExtra("keyWord");
                    if (!TextUtils.isEmpty(searchKeyword)) {
                        loadFirstPage();
                    }
                    break;
            }
        }
    };
    //传进来的参数
    private int storeId, typeId;
    /**
     * Empty means no explicit sort key; otherwise it holds the orderby value of the chosen entry
     * in orderByList.
     */
    private String orderBy="";
    //类型选中与否
    private int typeSelected=0, orderBySelected=0;
    //前选中状态
    private String promoteFilter="";
    private String searchKeyword="";

    /**
     * Holds only the rows of the latest reply, not the whole list; updateLoadMode judges whether
     * more pages exist from its size.
     */
    private List<ServiceBean> services;
    /**
     * Page of the latest request: loadFirstPage sets 1, loadNextPage raises it, and a failed
     * next-page callback lowers it again.
     */
    private int page = 1;
    private int pageSize = 10;
    /**
     * Read by ServiceListCallback to choose between a blocking loading dialog for page 1 and the
     * list's own refresh indicator for later pages.
     */
    private boolean isFirstPage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_main_home_services_listview, null);
        appContext = getActivity();

        // getArguments() must not be null here. A missing id defaults to -1; both ids go into
        // every list request, and typeId is later replaced when a category is picked.
        storeId = getArguments().getInt("store_id", -1);
        typeId = getArguments().getInt("type_id_s", -1);
        // initViews must run before loadTypes and loadFirstPage, because it creates
        // servicesAdapter, which loadFirstPage clears, and typeText, which the category reply
        // writes into.
        initViews();
        //加载所有分类
        loadTypes();
        // Four fixed sort entries, by service price and by buy count, each ascending and
        // descending; orderby is sent as the request's sort key and name becomes the header label.
        String orderbyJson="[{\"orderby\":\"service_price\",\"name\":\"价格升序\",\"isselect\":\"false\"}, {\"orderby\":\"service_price_desc\",\"name\":\"价格降序\",\"isselect\":\"false\"}, {\"orderby\":\"buy_count\",\"name\":\"销量升序\",\"isselect\":\"false\"}, {\"orderby\":\"buy_count_desc\",\"name\":\"销量降序\",\"isselect\":\"false\"}]";
        // orderByList has to exist before clearSelection(1) below, which loops over it without a
        // null check.
        orderByList=new Gson().fromJson(orderbyJson, new TypeToken<List<GoodsOrderByOrStoresOrderByBean>>(){}.getType());
        //排序“选中”状态初始化
        clearSelection(1);
        //加载服务列表
        loadFirstPage();
        //注册搜索广播
        searchFilter = new IntentFilter("SERVICE_SEARCH_ACTION");
        // Registration follows the first load, so from here on each broadcast carrying a non-empty
        // keyword restarts the list at page 1 with the other filters kept.
        appContext.registerReceiver(searchReceiver, searchFilter);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //解除注册
        getActivity().unregisterReceiver(searchReceiver);
    }

    /**
     * A full page means more rows may follow, so both pull directions stay on; a short page turns
     * pull-up off. Example: 10 rows keeps BOTH, 7 rows switches to PULL_FROM_START. More than
     * pageSize rows changes neither, and onFinish still ends the refresh.
     */
    private void updateLoadMode() {
        if (services.size() == pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (services.size() < pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    class ServiceListCallback extends ApiResponseHandler {
        /**
         * Field initializers run right after super(context) and before the constructor body;
         * because both load methods set page before building the callback, this captures the page
         * that request asks for.
         */
        private final int requestedPage = page;
        private boolean loaded;

        public ServiceListCallback(Context context) {
            super(context);
            // Only a first-page load shows the loading dialog; later pages rely on the indicator
            // started in onStart.
            if (isFirstPage) {
                withLoading("正在加载服务列表,请稍候...");
            }
        }

        @Override
        public void onInfoString(String infoString) {
            super.onInfoString(infoString);
            // Overwrites the shared services field with this reply's rows, which updateLoadMode
            // then measures.
            services = new Gson().fromJson(infoString, new TypeToken<List<ServiceBean>>() {
            }.getType());
            LogUtil.logError(services.toString());
            loaded = true;
            //添加到adapter
            if (page == 1) {
                // Checks the current page rather than requestedPage: page 1 means a first-page
                // load whose rows replace the list, any higher page appends.
                updateLoadMode();
                servicesAdapter.setServices(services);
            } else {
                updateLoadMode();
                servicesAdapter.appendServices(services);
            }
            servicesAdapter.notifyDataSetChanged();
            servicesAdapter.startRefresh();
        }

        @Override
        public void onFinish() {
            super.onFinish();
            listView.onRefreshComplete();
            // Rolls back only a next page that got no data and is still the latest request.
            // Example: page 3 fails while page is 3, so page drops to 2 and the next pull-up asks
            // for 3 again. If loadFirstPage has since reset page to 1, nothing changes.
            if (!loaded && requestedPage > 1 && page == requestedPage) {
                page--;
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // A pull-up has already moved the list into its refreshing state, so this only matters
            // when the load was started from code.
            if (!isFirstPage) {
                listView.setRefreshing(true);
            }
        }
    }


    /**
     * 首页
     */
    private void loadFirstPage() {
        // Clearing the adapter before sending the request leaves the list empty until the reply
        // arrives; the callback then replaces the rows because page is 1.
        isFirstPage = true;
        page = 1;
        servicesAdapter.clearServices();
        ApiRequests.getServiceList(appContext, storeId, typeId, promoteFilter, searchKeyword, orderBy, page, new ServiceListCallback(appContext));
    }

    private void loadNextPage() {
        isFirstPage = false;
        // The page is incremented before the request and rolled back if the load fails, so the
        // next pull-up asks for that page again.
        page++;
        // Sends the same filters as loadFirstPage, so the next page continues the currently
        // filtered, sorted and searched list.
        ApiRequests.getServiceList(appContext, storeId, typeId, promoteFilter, searchKeyword, orderBy, page, new ServiceListCallback(appContext));
    }

    private void initViews() {
        //类型，topLayout并赋予监听
        typeLayout = (LinearLayout) rootView.findViewById(R.id.type_layout);
        topLayout = (LinearLayout) rootView.findViewById(R.id.top_layout);
        // The top bar and the add button are hidden in this fragment; only the category and sort
        // headers stay visible.
        topLayout.setVisibility(View.GONE);
        typeText = (TextView) rootView.findViewById(R.id.type);
        typeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTypePopup();
            }
        });
        //排序，orderLayout并赋予监听
        orderByLayout = (LinearLayout) rootView.findViewById(R.id.orderby_layout);
        orderByText = (TextView) rootView.findViewById(R.id.orderby);
        orderByLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOrderByPopup();
            }
        });
        //列表
        listView = (PullToRefreshListView) rootView.findViewById(R.id.list);
        // Starts with both directions on; updateLoadMode narrows this after each reply.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");// 刚上拉时，显示的提示
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");// 刷新时
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");// 上拉达到一定距离时，显示的提示
        //设置下拉刷新时，显示的label、状态
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The last-updated label shows the current date and time in abbreviated form
                // before the reload starts.
                String label = DateUtils.formatDateTime(appContext.getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadFirstPage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(appContext.getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadNextPage();
            }
        });
        //设置ListView的Adapter
        servicesAdapter = new HomeServiceAdapter(appContext);
        listView.setAdapter(servicesAdapter);

        addButton = (Button) rootView.findViewById(R.id.btn_add);
        addButton.setVisibility(View.GONE);
    }

    //加载所有分类
    private void loadTypes() {
        // Guests request categories with user type 0; logged-in users send their member_type.
        int userType = 0;
        if (SessionCache.isLoggedIn()) {
            userType = SessionCache.getUserInfo().member_type;
        }
        ApiRequests.loadServiceTypes(appContext, userType, new ApiResponseHandler(appContext) {
            @Override
            public void onInfoString(String infoString) {
                super.onInfoString(infoString);
                // allTypes stays null until this response arrives. Opening the type popup before
                // then reads null; clearSelection(0) skips the category flags while it is null.
                allTypes = new Gson().fromJson(infoString, new TypeToken<List<AllTypeBean>>(){}.getType());
                LogUtil.logError(allTypes.toString());
                clearSelection(0);
                //初始化“选中”状态
                if (typeId!=0) {
                    for (int count=0;count<allTypes.size(); count++) {
                        if (allTypes.get(count).id==typeId) {
                            typeText.setText(allTypes.get(count).name);
                            allTypes.get(count).isselect=true;
                        }
                    }
                    typeSelected=1;
                }
            }
        });
    }

    /**
     * 0 resets the category flags and is skipped while allTypes is still null; any other value
     * resets the sort flags.
     */
    private void clearSelection(int position) {
        if (position==0) {
            if (allTypes != null) {
                for (AllTypeBean allType : allTypes) {
                    allType.isselect=false;
                }
            }
        }else {
            for (GoodsOrderByOrStoresOrderByBean orderByBean : orderByList) {
                orderByBean.isselect=false;
            }
        }
    }


    /**
     * Builds a new popup on every call, using the current allTypes and typeSelected to show which
     * row is chosen.
     */
    private void showTypePopup() {
        Drawable nav_up_type_icon = appContext.getResources().getDrawable(R.mipmap.ic_goods_type_icon4);
        nav_up_type_icon.setBounds(0, 0, nav_up_type_icon.getMinimumWidth(), nav_up_type_icon.getMinimumHeight());
        // The icon is swapped while the popup is open; the dismiss listener below puts back the
        // other icon.
        typeText.setCompoundDrawables(nav_up_type_icon, null, null, null);

        LinearLayout layout = new LinearLayout(appContext);
        layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View popupView = View.inflate(appContext, R.layout.popupwindow_goods_type, null);
        //全部
        allText = (TextView) popupView.findViewById(R.id.all);
        typeSelectIcon = (ImageView) popupView.findViewById(R.id.type_select);
        // The "all" row is highlighted and ticked only when no specific category is chosen.
        if (typeSelected==0) {
            allText.setTextColor(Color.parseColor("#596490"));
            typeSelectIcon.setVisibility(View.VISIBLE);
        }else {
            allText.setTextColor(Color.parseColor("#444444"));
            typeSelectIcon.setVisibility(View.GONE);
        }
        allText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                servicesAdapter.clearServices();
                // typeId 0 requests all categories; the other filters are kept.
                typeId=0;
                typeText.setText("全部分类");
                typeSelected=0;
                //全部分类下点击后到这里并更新adapter
                clearSelection(0);
                loadFirstPage();
                popupWindow.dismiss();
            }
        });
        popupListView = (ListView) popupView.findViewById(R.id.list);
        popupTypeAdapter = new AllTypeAdapter(appContext);
        popupListView.setAdapter(popupTypeAdapter);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //点击列表后到这里，类型框下面更新
                typeSelected=1;
                // position indexes allTypes directly, because the adapter was given that same
                // list.
                typeId=allTypes.get(position).id;
                typeText.setText(allTypes.get(position).name);
                clearSelection(0);
                allTypes.get(position).isselect=true;
                servicesAdapter.clearServices();
                popupTypeAdapter.setData(allTypes);
                loadFirstPage();
                popupWindow.dismiss();
            }
        });
        layout.addView(popupView);
        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(typeLayout, 0, 0);
        //更新popView
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //箭头向下
                Drawable nav_up_type_icon = appContext.getResources().getDrawable(R.mipmap.ic_goods_type_icon);
                nav_up_type_icon.setBounds(0, 0, nav_up_type_icon.getMinimumWidth(), nav_up_type_icon.getMinimumHeight());
                typeText.setCompoundDrawables(nav_up_type_icon, null, null, null);
            }
        });
        // The rows are filled after the popup is shown, from allTypes with its current isselect
        // flags.
        popupTypeAdapter.setData(allTypes);
    }

    /**
     * Reuses the category popup layout: the "all" row is relabelled as the overall sort, and the
     * promotion row is made visible.
     */
    private void showOrderByPopup() {
        Drawable nav_up_type_icon = appContext.getResources().getDrawable(R.mipmap.ic_goods_type_icon3);
        nav_up_type_icon.setBounds(0, 0, nav_up_type_icon.getMinimumWidth(), nav_up_type_icon.getMinimumHeight());
        orderByText.setCompoundDrawables(null, null, nav_up_type_icon, null);

        LinearLayout layout = new LinearLayout(appContext);
        layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View popupView = View.inflate(appContext, R.layout.popupwindow_goods_type, null);
        //全部
        allText = (TextView) popupView.findViewById(R.id.all);
        typeSelectIcon = (ImageView) popupView.findViewById(R.id.type_select);
        allText.setText("综合排序");
        // The overall row is highlighted only when neither promotion nor a sort entry is chosen.
        if (orderBySelected==0) {
            allText.setTextColor(Color.parseColor("#596490"));
            typeSelectIcon.setVisibility(View.VISIBLE);
        }else {
            allText.setTextColor(Color.parseColor("#444444"));
            typeSelectIcon.setVisibility(View.GONE);
        }
        allText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                servicesAdapter.clearServices();
                // Overall sort clears both the promotion filter and the sort key, leaving the
                // category and search untouched.
                promoteFilter="";
                orderBy="";
                orderByText.setText("综合排序");
                orderBySelected=0;
                //全部分类下点击后到这里并更新adapter
                clearSelection(1);
                loadFirstPage();
                popupWindow.dismiss();
            }
        });
        //优惠
        promoteLayout = (LinearLayout) popupView.findViewById(R.id.promote_layout);
        // Only the sort popup shows this promotion row; its highlight follows promoteFilter, not
        // orderBySelected.
        promoteLayout.setVisibility(View.VISIBLE);
        promoteText = (TextView) popupView.findViewById(R.id.promote);
        promoteSelectIcon = (ImageView) popupView.findViewById(R.id.type_select2);
        if ("is_promote".equals(promoteFilter)) {
            promoteText.setTextColor(Color.parseColor("#596490"));
            promoteSelectIcon.setVisibility(View.VISIBLE);
        }else {
            promoteText.setTextColor(Color.parseColor("#444444"));
            promoteSelectIcon.setVisibility(View.GONE);
        }
        promoteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击优惠后
                servicesAdapter.clearServices();
                // Promotion and an explicit sort key never combine here: picking promotion clears
                // orderBy and every sort flag.
                promoteFilter="is_promote";
                orderBy="";
                orderByText.setText("限时特惠");
                orderBySelected=1;
                clearSelection(1);
                loadFirstPage();
                popupWindow.dismiss();
            }
        });

        popupListView = (ListView) popupView.findViewById(R.id.list);
        popupOrderAdapter = new OrderByAdapter(appContext);
        popupListView.setAdapter(popupOrderAdapter);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //点击列表后到这里，类型框下面更新
                orderBySelected=1;
                servicesAdapter.clearServices();
                // Choosing a sort entry clears promotion, sets the request's sort key and marks
                // only that entry as selected.
                promoteFilter="";
                orderBy =orderByList.get(position).orderby;
                orderByText.setText(orderByList.get(position).name);
                clearSelection(1);
                orderByList.get(position).isselect=true;
                loadFirstPage();
                popupWindow.dismiss();
            }
        });
        layout.addView(popupView);
        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(orderByLayout, 0, 0);
        //更新popView
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //箭头向下
                Drawable nav_up_type_icon = appContext.getResources().getDrawable(R.mipmap.ic_goods_type_icon2);
                nav_up_type_icon.setBounds(0, 0, nav_up_type_icon.getMinimumWidth(), nav_up_type_icon.getMinimumHeight());
                orderByText.setCompoundDrawables(null, null, nav_up_type_icon, null);
            }
        });
        // Fills the rows from orderByList, whose flags carry the last choice across openings.
        popupOrderAdapter.setData(orderByList);
    }

}
