/*
 * Shows one kind of search result (goods, services, technicians or stores), chosen by the
 * "searchType" extra, in a pull-to-refresh list. Pulling down reloads page 1 and pulling up
 * requests the page after pageIndex. One response handler per kind parses the JSON with Gson, then
 * either replaces the adapter's items or appends to them, and sets the list's pull mode from the
 * page size. For goods and services, a category popup and a sort/promotion popup change typeId,
 * sortKey and promoteFilter and restart from page 1. Every load path shares pageIndex and
 * showLoading, so only one request should be relied on at a time.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.Intent;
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
import com.ixtarex.zmyd.adapter.StoreAdapter;
import com.ixtarex.zmyd.adapter.StoreTeacherAdapter;
import com.ixtarex.zmyd.bean.AllTypeBean;
import com.ixtarex.zmyd.bean.GoodBean;
import com.ixtarex.zmyd.bean.GoodsOrderByOrStoresOrderByBean;
import com.ixtarex.zmyd.bean.ServiceBean;
import com.ixtarex.zmyd.bean.StoreBean;
import com.ixtarex.zmyd.bean.StroeTeacherBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SearchResultActivity extends BaseHeadActivity {

    private LinearLayout goodsTypeBar;
    private LinearLayout typeLayout;
    private TextView typeText;
    private LinearLayout orderByLayout;
    private TextView orderByText;
    private PullToRefreshListView listView;
    private GoodsGridAdapter goodsAdapter;
    private StoreAdapter storeAdapter;
    private HomeServiceAdapter serviceAdapter;
    private StoreTeacherAdapter teacherAdapter;

    /**
     * Defaults to -1 when the caller passes no "store_id". It is sent with goods, service and
     * technician searches but not with store searches.
     */
    private int storeId;
    private String keyword;
    /**
     * Each of these four lists holds only the most recent page the server returned, not the
     * accumulated list. The adapters keep the accumulated rows.
     */
    private List<GoodBean> goods;
    private List<StoreBean> stores;
    private List<ServiceBean> services;
    private List<StroeTeacherBean> teachers;

    /**
     * True for first-page loads, which show a blocking loading message. False for next-page loads,
     * which use the list's own refresh indicator instead. Handlers read it when they are built, so
     * it must be set before each request is created.
     */
    private boolean showLoading;
    /**
     * The last page that has been applied to the list. It starts at 1 and only moves forward
     * inside a handler, once a next page has arrived.
     */
    private int pageIndex = 1;
    /**
     * Compared with the size of each returned page to decide whether more pages may exist. It is
     * not passed to any request here.
     */
    private int pageSize = 10;
    /**
     * Empty means the server's default order. Otherwise it holds the "orderby" value of the chosen
     * option, for example "shop_price_desc".
     */
    private String sortKey = "";

    private TextView allItemText;
    private ImageView allSelectIcon;
    private LinearLayout promoteLayout;
    private TextView promoteText;
    private ImageView promoteSelectIcon;
    private ListView popupListView;
    private AllTypeAdapter typeAdapter;

    /**
     * One of "商品", "服务", "技师" or "店铺". Any other value leaves the list with no adapter and loads
     * nothing.
     */
    private String searchType;
    /**
     * Result code returned to the caller from the header's back action, together with the extra
     * Loading=true.
     */
    private static final int RESULT_CODE = 101;

    /**
     * A typeSelected of 0 means the "all categories" row is active and 1 means a specific category
     * is active. A typeId of 0 sends no category filter.
     */
    private int typeId, typeSelected = 0;
    /**
     * The four sort choices built in onCreate for goods or services. Each row's isselect flag
     * marks the current choice.
     */
    private ArrayList<GoodsOrderByOrStoresOrderByBean> orderByOptions;
    /**
     * 0 when the default-sort row is active, 1 when either a specific sort or the promotion filter
     * is active.
     */
    private int orderBySelected = 0;
    private OrderByAdapter orderByAdapter;
    /**
     * The category list from the server. It stays null until the type request answers, which is
     * why resetSelection guards it.
     */
    private List<AllTypeBean> types;
    /**
     * Shared by both popups. Item listeners dismiss whichever window was created last, which is
     * the one currently shown.
     */
    private PopupWindow popupWindow;
    /**
     * Either "" or "is_promote". It is mutually exclusive with a non-empty sortKey, because each
     * popup choice clears the other.
     */
    private String promoteFilter = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        // Extras must be read before setupViews, which picks the adapter from searchType.
        storeId = getIntent().getIntExtra("store_id", -1);
        keyword = getIntent().getStringExtra("keyword");
        searchType = getIntent().getStringExtra("searchType");

        setHeadTitle("搜索结果", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller receives code 101 with Loading=true before this screen closes.
                setResult(RESULT_CODE, new Intent().putExtra("Loading", true));
                finish();
            }
        });
        setupViews();
        //根据类型加载相应内容
        if ("商品".equals(searchType)) {
            goodsTypeBar.setVisibility(View.VISIBLE);
            loadTypeList();
            Type orderByListType = new TypeToken<List<GoodsOrderByOrStoresOrderByBean>>() {
            }.getType();
            // The four sort options differ from the service list only in the price key: shop_price
            // here versus service_price there. The buy_count keys are the same.
            orderByOptions = new Gson().fromJson("[{\"orderby\":\"shop_price\",\"name\":\"价格升序\",\"isselect\":\"false\"}, {\"orderby\":\"shop_price_desc\",\"name\":\"价格降序\",\"isselect\":\"false\"}, {\"orderby\":\"buy_count\",\"name\":\"销量升序\",\"isselect\":\"false\"}, {\"orderby\":\"buy_count_desc\",\"name\":\"销量降序\",\"isselect\":\"false\"}]", orderByListType);
            // Clears every option's isselect flag so that none shows as chosen. The default sort
            // is shown through the "all" row instead.
            resetSelection(1);
            loadGoods();
        } else if ("服务".equals(searchType)) {
            goodsTypeBar.setVisibility(View.VISIBLE);
            loadTypeList();
            Type orderByListType = new TypeToken<List<GoodsOrderByOrStoresOrderByBean>>() {
            }.getType();
            orderByOptions = new Gson().fromJson("[{\"orderby\":\"service_price\",\"name\":\"价格升序\",\"isselect\":\"false\"}, {\"orderby\":\"service_price_desc\",\"name\":\"价格降序\",\"isselect\":\"false\"}, {\"orderby\":\"buy_count\",\"name\":\"销量升序\",\"isselect\":\"false\"}, {\"orderby\":\"buy_count_desc\",\"name\":\"销量降序\",\"isselect\":\"false\"}]", orderByListType);
            resetSelection(1);
            loadServices();
        } else if ("技师".equals(searchType)) {
            loadTeachers();
        } else if ("店铺".equals(searchType)) {
            loadStores();
        }
    }

    // A full page may have more after it, so pulling up stays enabled; a short page was the last one
    private void initViews() {

        // Example: a page of 10 teachers sets Mode.BOTH, and a page of 4 sets PULL_FROM_START. A
        // page of more than 10 matches neither branch and leaves the mode as it was.
        if (teachers.size() == pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (teachers.size() < pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        }
    }

    /**
     * First-page load: it resets pageIndex to 1 and sets showLoading so that the handler built on
     * the next line shows the blocking message and replaces rows.
     */
    private void loadTeachers() {
        showLoading = true;
        pageIndex = 1;
        ApiRequests.searchTeachers(context, storeId, keyword, pageIndex, new TeacherResponseHandler(context));
    }

    private void loadMoreTeachers() {
        showLoading = false;
        // The request asks for the next page; the handler advances pageIndex only when that page
        // arrives, then sees pageIndex > 1 and appends.
        ApiRequests.searchTeachers(context, storeId, keyword, pageIndex + 1, new TeacherResponseHandler(context));
    }

    /**
     * Same rule as initViews, applied to the last goods page: exactly pageSize rows keep pull-up
     * enabled, and fewer rows disable it.
     */
    private void updateGoodsListMode() {
        if (goods.size() == pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (goods.size() < pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    /**
     * Used on first entry, on pull-down and after every filter or sort change. The current typeId,
     * promoteFilter, keyword and sortKey all go into the request.
     */
    private void loadGoods() {
        showLoading = true;
        pageIndex = 1;
        // showLoading is true here, so the handler's nextPage is false and pageIndex stays 1 when
        // the reply arrives, which makes the handler call setItems.
        ApiRequests.getGoodsList(context, storeId, typeId, promoteFilter, keyword, sortKey, pageIndex, new GoodsResponseHandler(context));
    }

    private void loadMoreGoods() {
        showLoading = false;
        ApiRequests.getGoodsList(context, storeId, typeId, promoteFilter, keyword, sortKey, pageIndex + 1, new GoodsResponseHandler(context));
    }

    /**
     * Decides the pull mode from the size of the last store page alone, in the same way as
     * updateGoodsListMode.
     */
    private void updateStoreListMode() {
        if (stores.size() == pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (stores.size() < pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    /**
     * Store search sends only the keyword and the page, plus fixed 0, 0 and "" arguments. It
     * ignores storeId, category and sort.
     */
    private void loadStores() {
        showLoading = true;
        pageIndex = 1;
        ApiRequests.searchStores(context, keyword, 0, 0, pageIndex, "", new StoreResponseHandler(context));
    }

    private void loadMoreStores() {
        showLoading = false;
        ApiRequests.searchStores(context, keyword, 0, 0, pageIndex + 1, "", new StoreResponseHandler(context));
    }

    /**
     * Decides the pull mode from the size of the last service page alone. Example: 10 rows keep
     * pull-up, 3 rows remove it.
     */
    private void updateServiceListMode() {
        if (services.size() == pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (services.size() < pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    /**
     * Same flow as loadGoods, but against the service list endpoint.
     */
    private void loadServices() {
        showLoading = true;
        pageIndex = 1;
        ApiRequests.getServiceList(context, storeId, typeId, promoteFilter, keyword, sortKey, pageIndex, new ServiceResponseHandler(context));
    }

    private void loadMoreServices() {
        showLoading = false;
        ApiRequests.getServiceList(context, storeId, typeId, promoteFilter, keyword, sortKey, pageIndex + 1, new ServiceResponseHandler(context));
    }

    /**
     * Must run after the extras are read, because it attaches the adapter that matches searchType.
     */
    private void setupViews() {
        goodsTypeBar = (LinearLayout) findViewById(R.id.goods_type);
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
        // Starts in BOTH mode. The first handler that applies a page then narrows the mode to
        // PULL_FROM_START if that page is short.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // The (false, true) proxy customises the bottom pull-up labels and the (true, false) proxy
        // customises the top pull-down labels.
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");
        // Both callbacks stamp the current date and time as the "last updated" label, then
        // dispatch on searchType.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(
                        context.getApplicationContext(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Pull-down always restarts from page 1 for the current search kind.
                if ("商品".equals(searchType)) {
                    loadGoods();
                } else if ("服务".equals(searchType)) {
                    loadServices();
                } else if ("技师".equals(searchType)) {
                    loadTeachers();
                } else if ("店铺".equals(searchType)) {
                    loadStores();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(
                        context.getApplicationContext(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Pull-up asks for pageIndex + 1 without changing pageIndex. The handler advances
                // it only when the new page arrives.
                if ("商品".equals(searchType)) {
                    loadMoreGoods();
                } else if ("服务".equals(searchType)) {
                    loadMoreServices();
                } else if ("技师".equals(searchType)) {
                    loadMoreTeachers();
                } else if ("店铺".equals(searchType)) {
                    loadMoreStores();
                }
            }
        });
        // All four adapters are created, but only the one matching searchType is attached. The
        // filter listeners rely on the goods and service adapters existing.
        goodsAdapter = new GoodsGridAdapter(context);
        storeAdapter = new StoreAdapter(context);
        serviceAdapter = new HomeServiceAdapter(context);
        teacherAdapter = new StoreTeacherAdapter(context);
        if ("商品".equals(searchType)) {
            listView.setAdapter(goodsAdapter);
        } else if ("服务".equals(searchType)) {
            listView.setAdapter(serviceAdapter);
        } else if ("技师".equals(searchType)) {
            listView.setAdapter(teacherAdapter);
        } else if ("店铺".equals(searchType)) {
            listView.setAdapter(storeAdapter);
        }
    }

    /**
     * Applies a goods page to goodsAdapter. The same flow is repeated below for stores, services
     * and technicians.
     */
    class GoodsResponseHandler extends ApiResponseHandler {
        // Captured at construction: a next-page load advances pageIndex only once its page arrives.
        private final boolean nextPage = !showLoading;

        /**
         * For first-page loads it registers the loading message with the base handler. Next-page
         * loads rely on onStart to show the list's own indicator.
         */
        public GoodsResponseHandler(Context context) {
            super(context);
            if (showLoading) {
                withLoading("正在加载列表,请稍候...");
            }
        }

        @Override
        public void onInfoString(String json) {
            super.onInfoString(json);
            Type goodsListType = new TypeToken<List<GoodBean>>() {
            }.getType();
            // Overwrites goods with just this page. updateGoodsListMode therefore judges the pull
            // mode from this page's size alone.
            goods = new Gson().fromJson(json, goodsListType);
            LogUtil.logError(goods.toString());
            if (nextPage) {
                pageIndex++;
            }
            // Example: the first load leaves pageIndex at 1, so the rows are replaced. A pull-up
            // reply moves pageIndex from 1 to 2, so this page is appended after the first one.
            if (pageIndex == 1) {
                updateGoodsListMode();
                goodsAdapter.setItems(goods);
            } else {
                updateGoodsListMode();
                goodsAdapter.addItems(goods);
            }
            // Tells the list to redraw after either a replace or an append.
            goodsAdapter.notifyDataSetChanged();
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Ends the pull indicator that was started either by the user's pull or by onStart.
            listView.onRefreshComplete();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Reads the outer showLoading at the moment the request starts. For next-page loads
            // this shows the list's refreshing state instead of the blocking message.
            if (!showLoading) {
                listView.setRefreshing(true);
            }
        }
    }


    /**
     * Applies a store page to storeAdapter, using the same replace-or-append rule driven by
     * nextPage and pageIndex.
     */
    class StoreResponseHandler extends ApiResponseHandler {
        private final boolean nextPage = !showLoading;

        public StoreResponseHandler(Context context) {
            super(context);
            if (showLoading) {
                withLoading("正在加载列表,请稍候...");
            }
        }

        /**
         * The reply is parsed as a list of StoreBean. Page 1 replaces the stores in storeAdapter,
         * and later pages are appended.
         */
        @Override
        public void onInfoString(String json) {
            super.onInfoString(json);
            Type storeListType = new TypeToken<List<StoreBean>>() {
            }.getType();
            stores = new Gson().fromJson(json, storeListType);
            LogUtil.logError(stores.toString());
            if (nextPage) {
                pageIndex++;
            }
            if (pageIndex == 1) {
                updateStoreListMode();
                storeAdapter.setStores(stores);
            } else {
                updateStoreListMode();
                storeAdapter.addStores(stores);
            }
            storeAdapter.notifyDataSetChanged();
        }

        @Override
        public void onFinish() {
            super.onFinish();
            listView.onRefreshComplete();
        }

        @Override
        public void onStart() {
            super.onStart();
            if (!showLoading) {
                listView.setRefreshing(true);
            }
        }
    }

    /**
     * Applies a service page to serviceAdapter, following the same pattern as the goods handler.
     */
    class ServiceResponseHandler extends ApiResponseHandler {
        private final boolean nextPage = !showLoading;

        public ServiceResponseHandler(Context context) {
            super(context);
            if (showLoading) {
                withLoading("正在加载列表,请稍候...");
            }
        }

        @Override
        public void onInfoString(String json) {
            super.onInfoString(json);
            Type serviceListType = new TypeToken<List<ServiceBean>>() {
            }.getType();
            services = new Gson().fromJson(json, serviceListType);
            LogUtil.logError(services.toString());
            if (nextPage) {
                pageIndex++;
            }
            if (pageIndex == 1) {
                updateServiceListMode();
                serviceAdapter.setServices(services);
            } else {
                updateServiceListMode();
                serviceAdapter.appendServices(services);
            }
            serviceAdapter.notifyDataSetChanged();
            // This is the only handler that calls startRefresh on its adapter after notifying it
            // of the new data.
            serviceAdapter.startRefresh();
        }

        @Override
        public void onFinish() {
            super.onFinish();
            listView.onRefreshComplete();
        }

        @Override
        public void onStart() {
            super.onStart();
            if (!showLoading) {
                listView.setRefreshing(true);
            }
        }
    }

    /**
     * Applies a technician page to teacherAdapter through replaceTeachers or appendTeachers. It
     * does not call notifyDataSetChanged here.
     */
    class TeacherResponseHandler extends ApiResponseHandler {
        private final boolean nextPage = !showLoading;

        public TeacherResponseHandler(Context context) {

            super(context);
            if (showLoading) {
                withLoading("正在加载列表,请稍候...");
            }
        }

        @Override
        public void onInfoString(String json) {
            super.onInfoString(json);
            Type teacherListType = new TypeToken<List<StroeTeacherBean>>() {
            }.getType();
            teachers = new Gson().fromJson(json, teacherListType);
            LogUtil.logError("技师搜索结果" + teachers.toString());
            if (nextPage) {
                pageIndex++;
            }
            // Both branches call initViews first, so the pull mode reflects this page's size
            // before the rows are replaced or appended.
            if (pageIndex == 1) {
                initViews();
                teacherAdapter.replaceTeachers(teachers);
            } else {
                initViews();
                teacherAdapter.appendTeachers(teachers);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            listView.onRefreshComplete();
        }

        @Override
        public void onStart() {
            super.onStart();
            if (!showLoading) {
                listView.setRefreshing(true);
            }
        }
    }

    /**
     * Fetches the categories for the category popup. It sends nothing for technicians or stores.
     */
    private void loadTypeList() {
        // Guests send member type 0. A logged-in user's member_type from the session cache is sent
        // instead.
        int memberType = 0;
        if (SessionCache.isLoggedIn()) {
            memberType = SessionCache.getUserInfo().member_type;
        }
        if ("商品".equals(searchType)) {
            // Both the goods branch and the service branch feed their reply into the same
            // onTypesLoaded.
            ApiRequests.getGoodsTypes(context, memberType, new ApiResponseHandler(context) {
                @Override
                public void onInfoString(String json) {
                    super.onInfoString(json);
                    onTypesLoaded(json);
                }
            });
        } else if ("服务".equals(searchType)) {
            ApiRequests.loadServiceTypes(context, memberType, new ApiResponseHandler(context) {
                @Override
                public void onInfoString(String json) {
                    super.onInfoString(json);
                    onTypesLoaded(json);
                }
            });
        }
    }

    /**
     * Stores the category list, clears all flags, and re-marks the entry that matches a previously
     * chosen typeId so the popup and the label stay consistent.
     */
    private void onTypesLoaded(String json) {
        Type typeListType = new TypeToken<List<AllTypeBean>>() {
        }.getType();
        types = new Gson().fromJson(json, typeListType);
        LogUtil.logError(types.toString());
        resetSelection(0);
        // With typeId 0 ("all") no row is marked and typeSelected is left as it was.
        if (typeId != 0) {
            for (int i = 0; i < types.size(); i++) {
                if (types.get(i).id == typeId) {
                    typeText.setText(types.get(i).name);
                    types.get(i).isselect = true;
                }
            }
            typeSelected = 1;
        }
    }

    /**
     * Pass 0 to clear the category flags or any other value to clear the sort flags. The category
     * list is guarded because it may still be null; the sort options are set in onCreate before
     * any call with 1.
     */
    private void resetSelection(int i) {
        if (i == 0) {
            // A null types list is iterated as an empty list, so clearing before the categories
            // arrive does nothing.
            for (AllTypeBean type : types != null ? types : new ArrayList<AllTypeBean>()) {
                type.isselect = false;
            }
        } else {
            for (GoodsOrderByOrStoresOrderByBean type : orderByOptions) {
                type.isselect = false;
            }
        }
    }

    /**
     * Builds a new category popup each time it opens, because rows and listeners are rebuilt from
     * the current types and typeSelected.
     */
    private void showTypePopup() {
        //goods_type_icon4
        Drawable goods_type_icon4ll = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon4);
        // While the popup is open, the label's left icon switches to ic_goods_type_icon4. The
        // dismiss listener restores ic_goods_type_icon.
        goods_type_icon4ll.setBounds(0, 0, goods_type_icon4ll.getMinimumWidth(), goods_type_icon4ll.getMinimumHeight());
        typeText.setCompoundDrawables(goods_type_icon4ll, null, null, null);
        LinearLayout mLinerlayout = new LinearLayout(this);
        mLinerlayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mLinerlayout.setLayoutParams(layoutParams);
        View view = View.inflate(context, R.layout.popupwindow_goods_type, null);
        allItemText = (TextView) view.findViewById(R.id.all);
        allSelectIcon = (ImageView) view.findViewById(R.id.type_select);
        // The "all" row uses the highlight colour and shows its tick only when no specific
        // category is chosen.
        if (typeSelected == 0) {
            allItemText.setTextColor(Color.parseColor("#596490"));
            allSelectIcon.setVisibility(View.VISIBLE);
        } else {
            allItemText.setTextColor(Color.parseColor("#444444"));
            allSelectIcon.setVisibility(View.GONE);
        }
        // Choosing "all" drops the category filter, clears the shown rows, and reloads page 1 with
        // the current sort and promotion settings.
        allItemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typeId = 0;
                typeText.setText("全部分类");
                typeSelected = 0;
                resetSelection(0);
                if ("商品".equals(searchType)) {
                    // Emptying the adapter first means old rows disappear at once rather than
                    // staying until the new page replaces them.
                    goodsAdapter.clear();
                    loadGoods();
                } else if ("服务".equals(searchType)) {
                    serviceAdapter.clearServices();
                    loadServices();
                }
                popupWindow.dismiss();
            }
        });
        popupListView = (ListView) view.findViewById(R.id.list);
        typeAdapter = new AllTypeAdapter(context);
        popupListView.setAdapter(typeAdapter);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                typeSelected = 1;
                // The position indexes types directly, because typeAdapter receives the same types
                // list at the end of this method.
                typeId = types.get(position).id;
                typeText.setText(types.get(position).name);
                resetSelection(0);
                types.get(position).isselect = true;
                // Passes the list with only the chosen row flagged back to the adapter so that the
                // tick moves to that row.
                typeAdapter.setData(types);
                if ("商品".equals(searchType)) {
                    goodsAdapter.clear();
                    loadGoods();
                } else if ("服务".equals(searchType)) {
                    serviceAdapter.clearServices();
                    loadServices();
                }
                popupWindow.dismiss();
            }
        });

        // Wraps the inflated popup layout in a white, full-width container before it is handed to
        // the PopupWindow below. A background drawable is set on the window so that touches
        // outside it can dismiss it.
        mLinerlayout.addView(view);

        //创建PopupWindow，设置宽高
        popupWindow = new PopupWindow(mLinerlayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        //给弹出框添加点击动画
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);

        //设置弹出框可聚焦
        popupWindow.setFocusable(true);
        //设置在外部可点击
        popupWindow.setOutsideTouchable(true);
        //设置背景
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        //显示
        popupWindow.showAsDropDown(typeLayout, 0, 0);
        //添加刷新
        popupWindow.update();

        // The listener is added after the window is shown, but it still runs on any later
        // dismissal, whether by a choice or by a touch outside.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable goods_type_iconll = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon);
                goods_type_iconll.setBounds(0, 0, goods_type_iconll.getMinimumWidth(), goods_type_iconll.getMinimumHeight());
                typeText.setCompoundDrawables(goods_type_iconll, null, null, null);
            }
        });
        // Fills the list after the window is shown. If the category request has not answered yet,
        // types is still null here.
        typeAdapter.setData(types);
    }

    /**
     * Reuses the category popup layout. It relabels the "all" row as the default sort, shows the
     * promotion row, and lists the four sort options.
     */
    private void showOrderByPopup() {
        Drawable goods_type_icon3ll = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon3);
        goods_type_icon3ll.setBounds(0, 0, goods_type_icon3ll.getMinimumWidth(), goods_type_icon3ll.getMinimumHeight());
        orderByText.setCompoundDrawables(null, null, goods_type_icon3ll, null);
        LinearLayout mLinerlayout = new LinearLayout(this);
        mLinerlayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mLinerlayout.setLayoutParams(layoutParams);
        View view = View.inflate(context, R.layout.popupwindow_goods_type, null);
        allItemText = (TextView) view.findViewById(R.id.all);
        allSelectIcon = (ImageView) view.findViewById(R.id.type_select);
        // In this popup the "all" row means default order. Choosing it clears both sortKey and
        // promoteFilter.
        allItemText.setText("综合排序");
        if (orderBySelected == 0) {
            allItemText.setTextColor(Color.parseColor("#596490"));
            allSelectIcon.setVisibility(View.VISIBLE);
        } else {
            allItemText.setTextColor(Color.parseColor("#444444"));
            allSelectIcon.setVisibility(View.GONE);
        }
        allItemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets sorting and promotion but keeps the current category, then reloads page
                // 1.
                sortKey = "";
                promoteFilter = "";
                orderByText.setText("综合排序");
                orderBySelected = 0;
                resetSelection(1);
                if ("商品".equals(searchType)) {
                    goodsAdapter.clear();
                    loadGoods();
                } else if ("服务".equals(searchType)) {
                    serviceAdapter.clearServices();
                    loadServices();
                }
                popupWindow.dismiss();
            }
        });
        promoteLayout = (LinearLayout) view.findViewById(R.id.promote_layout);
        promoteLayout.setVisibility(View.VISIBLE);
        promoteText = (TextView) view.findViewById(R.id.promote);
        promoteSelectIcon = (ImageView) view.findViewById(R.id.type_select2);
        // The promotion row is highlighted only while promoteFilter is "is_promote". That state
        // also sets orderBySelected to 1, so the default row is not highlighted.
        if ("is_promote".equals(promoteFilter)) {
            promoteText.setTextColor(Color.parseColor("#596490"));
            promoteSelectIcon.setVisibility(View.VISIBLE);
        } else {
            promoteText.setTextColor(Color.parseColor("#444444"));
            promoteSelectIcon.setVisibility(View.GONE);
        }
        promoteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The promotion filter replaces any chosen sort and clears every sort option's
                // flag.
                promoteFilter = "is_promote";
                sortKey = "";
                orderByText.setText("限时特惠");
                orderBySelected = 1;
                resetSelection(1);
                if ("商品".equals(searchType)) {
                    goodsAdapter.clear();
                    loadGoods();
                } else if ("服务".equals(searchType)) {
                    serviceAdapter.clearServices();
                    loadServices();
                }
                popupWindow.dismiss();
            }
        });
        popupListView = (ListView) view.findViewById(R.id.list);
        orderByAdapter = new OrderByAdapter(context);
        popupListView.setAdapter(orderByAdapter);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                orderBySelected = 1;
                promoteFilter = "";
                // Example: position 1 for goods gives sortKey "shop_price_desc". The label changes
                // to that option's name, and the promotion filter is dropped.
                sortKey = orderByOptions.get(position).orderby;
                orderByText.setText(orderByOptions.get(position).name);
                resetSelection(1);
                // Flags only the chosen option after the reset. Unlike the category popup, this
                // does not pass the list back to the adapter before dismissing.
                orderByOptions.get(position).isselect = true;

                if ("商品".equals(searchType)) {
                    goodsAdapter.clear();
                    loadGoods();
                } else if ("服务".equals(searchType)) {
                    serviceAdapter.clearServices();
                    loadServices();
                }
                popupWindow.dismiss();
            }
        });

        mLinerlayout.addView(view);

        //创建PopupWindow，设置宽高
        popupWindow = new PopupWindow(mLinerlayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        //给弹出框添加点击动画
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);

        //设置弹出框可聚焦
        popupWindow.setFocusable(true);
        //设置在外部可点击
        popupWindow.setOutsideTouchable(true);
        //设置背景
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        //显示
        popupWindow.showAsDropDown(orderByLayout, 0, 0);
        //添加刷新
        popupWindow.update();

        // Restores the right-hand icon to ic_goods_type_icon2 once the sort popup closes.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable goods_type_iconll = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon2);
                goods_type_iconll.setBounds(0, 0, goods_type_iconll.getMinimumWidth(), goods_type_iconll.getMinimumHeight());
                orderByText.setCompoundDrawables(null, null, goods_type_iconll, null);
            }
        });
        // The adapter receives the shared orderByOptions list, so the flags set by earlier choices
        // show on the next opening.
        orderByAdapter.setData(orderByOptions);
    }
}
