/*
 * Shows a store's header and one pull-to-refresh list that switches between the store's goods and
 * its services, with the same collect and cancel button as the goods-only screen. onCreate reads
 * the store and the flags from the intent, saves the store into SessionCache, builds views and
 * adapters in setupViews, and then picks the starting tab from haveGoods and haveServices.
 * selectTab swaps the list's adapter, records tabType and reloads page 1. reloadList and
 * loadMoreList dispatch on tabType to GoodsListCallback or ServiceListCallback, which share one
 * page counter and one refreshing flag. Back and the header button return isCollection to the
 * caller.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.GoodsGridAdapter;
import com.ixtarex.zmyd.adapter.HomeServiceAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.GoodBean;
import com.ixtarex.zmyd.bean.ServiceBean;
import com.ixtarex.zmyd.bean.StoreHomeBean;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CircleImageView;

import java.util.List;

public class StorePromoteGoodAndSerivceActivity extends BaseHeadActivity {
    /**
     * Set to this activity in onCreate and used as the context for every request, resource lookup,
     * toast and adapter.
     */
    public Context context5;
    private ImageView backgroundImage;
    private CircleImageView logoImage;
    private TextView nameText;
    private TextView codeNumberText;
    private ImageView collectImage;
    private StoreHomeBean.StoreInfoBean storeInfo;
    private PullToRefreshListView listView;
    private GoodsGridAdapter goodAdapter;
    private LinearLayout collectionLayout;
    private boolean isCollection;
    private String title;
    /**
     * Holds only the last goods page received; updateGoodsLoadState measures it against pageSize.
     */
    private List<GoodBean> goods;
    private TextView goodsTab;
    private TextView servicesTab;
    private HomeServiceAdapter serviceAdapter;
    /**
     * Like goods, holds only the last services page received, which updateServiceLoadState
     * measures.
     */
    private List<ServiceBean> services;
    /**
     * Either "goods" or "service"; it stays null when neither tab is chosen, and then reloadList
     * and loadMoreList send no request.
     */
    public String tabType;
    public boolean haveGoods;
    public boolean haveServices;
    /**
     * Optional value read from the intent and passed to both adapters when they are built.
     */
    public String redEnvelope;

    /**
     * True for a page-1 reload and false for a load-more; both list callbacks read it when built
     * and when started.
     */
    private boolean refreshing;
    private final String storeType = "store";
    /**
     * Result code the caller receives together with the isCollection extra when this screen
     * closes.
     */
    public final int RESULT_CODE = 101;

    private int page = 1;
    private int pageSize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_good_and_service);
        context5 = this;
        haveGoods = getIntent().getBooleanExtra("haveGoods", false);
        haveServices = getIntent().getBooleanExtra("haveServices", false);
        // The "StoreInfo" extra must hold a store JSON object, because setupViews reads its fields
        // without a null check.
        storeInfo = new Gson().fromJson(getIntent().getStringExtra("StoreInfo"), StoreHomeBean.StoreInfoBean.class);
        // Any exception here leaves redEnvelope null, the same as a missing extra.
        try {
            redEnvelope = getIntent().getStringExtra("redEnvelope");
        }
        catch (Exception e) {

        }
        // List requests read the store id back through SessionCache.getStoreInfo(), not from the
        // storeInfo field, so this save must come before any of them.
        SessionCache.saveStoreInfo(storeInfo);
        isCollection = getIntent().getBooleanExtra("isCollection", false);
        title = getIntent().getStringExtra("title");
        setHeadTitle(title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CODE, new Intent().putExtra("isCollection", isCollection));
                finish();
            }
        });
        // Must run before the tab choice: selectTab uses both tabs, listView and both adapters,
        // all created in setupViews, and the adapters take redEnvelope, which is read above.
        setupViews();
        // When both flags are true, the goods tab opens first. With only one flag set, the other
        // tab is hidden. With neither, no tab is selected, no adapter is attached and tabType
        // stays null.
        if (haveGoods && haveServices) {
            tabType = "goods";
            goodsTab.setVisibility(View.VISIBLE);
            servicesTab.setVisibility(View.VISIBLE);
            selectTab(0);
        } else {
            if (haveServices) {
                tabType = "service";
                goodsTab.setVisibility(View.GONE);
                servicesTab.setVisibility(View.VISIBLE);
                selectTab(1);
            }
            if (haveGoods) {
                tabType = "goods";
                goodsTab.setVisibility(View.VISIBLE);
                servicesTab.setVisibility(View.GONE);
                selectTab(0);
            }
        }
        // With no tab chosen, tabType is null and this sends no request.
        reloadList();
    }

    /**
     * Resets both tabs to the unselected colours so that selectTab can highlight just one.
     */
    public void initViews() {
        goodsTab.setTextColor(context5.getResources().getColor(R.color.colorBackGroundGrey));
        goodsTab.setBackgroundColor(context5.getResources().getColor(R.color.colorWhite));

        servicesTab.setTextColor(context5.getResources().getColor(R.color.colorBackGroundGrey));
        servicesTab.setBackgroundColor(context5.getResources().getColor(R.color.colorWhite));
    }

    /**
     * Position 0 is goods and 1 is services. Each highlights its tab, points the list at that
     * tab's adapter and reloads page 1, which also resets the shared page counter. Any other
     * position only clears both highlights.
     */
    public void selectTab(int position) {
        initViews();
        switch (position) {
            case 0:
                goodsTab.setTextColor(context5.getResources().getColor(R.color.colorWhite));
                goodsTab.setBackgroundColor(context5.getResources().getColor(R.color.colorOrderBackGroundBlue));
                tabType = "goods";
                listView.setAdapter(goodAdapter);
                reloadList();
                break;
            case 1:
                servicesTab.setTextColor(context5.getResources().getColor(R.color.colorWhite));
                servicesTab.setBackgroundColor(context5.getResources().getColor(R.color.colorOrderBackGroundBlue));
                tabType = "service";
                listView.setAdapter(serviceAdapter);
                reloadList();
                break;
        }
    }

    private void setupViews() {
        backgroundImage = (ImageView) findViewById(R.id.store_background);
        logoImage = (CircleImageView) findViewById(R.id.store_logo);
        nameText = (TextView) findViewById(R.id.store_name);
        codeNumberText = (TextView) findViewById(R.id.store_code_number);
        collectImage = (ImageView) findViewById(R.id.store_collect);
        collectionLayout = (LinearLayout) findViewById(R.id.collection_layout);
        // Visibility is set only for a logged-in user, hiding the button for members; when logged
        // out it keeps the layout's visibility, and a tap goes through requireLogin.
        if (SessionCache.isLoggedIn()) {
            if (SessionCache.isMember()) {
                collectionLayout.setVisibility(View.GONE);
            } else {
                collectionLayout.setVisibility(View.VISIBLE);
            }
        }
        if (isCollection) {
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo_check);
        } else {
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo);
        }

        collectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request sent depends on the current flag, so each tap toggles between
                // collect and cancel; the icon changes only in the callbacks.
                if (SessionCache.requireLogin(context5)) {
                    if (!isCollection) {
                        ApiRequests.collectStore(context5, storeInfo.store_id, new StorePromoteGoodAndSerivceActivity.CollectCallback(context5));
                    } else {
                        ApiRequests.cancelCollect(context5, storeInfo.store_id,
                                storeType, new StorePromoteGoodAndSerivceActivity.CancelCollectCallback(context5));
                    }
                }
            }
        });

        // Images load only for non-empty URLs, so an empty value leaves the layout's default
        // image.
        if (!TextUtils.isEmpty(storeInfo.imgs))
            ImageLoaderUtil.displayImage(storeInfo.imgs, backgroundImage);
        if (!TextUtils.isEmpty(storeInfo.logo))
            ImageLoaderUtil.displayImage(storeInfo.logo, logoImage);
        nameText.setText(storeInfo.store_name);
        codeNumberText.setText("店铺编号：" + storeInfo.code_number);

        goodsTab = (TextView) findViewById(R.id.goods);
        servicesTab = (TextView) findViewById(R.id.services);

        // Tapping a tab reloads page 1 even if that tab is already selected.
        goodsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
            }
        });
        servicesTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });

        listView = (PullToRefreshListView) findViewById(R.id.list);
        // BOTH allows pull-down reload and pull-up load-more; the load-state methods narrow it to
        // pull-down once a short page arrives.
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载...");// 刚拉动时显示的提示
        endLabels.setRefreshingLabel("正在加载...");// 刷新时
        endLabels.setReleaseLabel("松开加载更多...");// 拉动达到一定距离时显示的提示
        ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");// 刚拉动时显示的提示
        startLabels.setRefreshingLabel("正在刷新...");// 刷新时
        startLabels.setReleaseLabel("松开刷新数据...");// 拉动达到一定距离时显示的提示
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(context5.getApplicationContext(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Reloads page 1 of whichever tab tabType names.
                reloadList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(context5.getApplicationContext(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Asks for the next page of the current tab.
                loadMoreList();
            }

        });

        // Neither adapter is attached here; selectTab attaches the one for the active tab.
        goodAdapter = new GoodsGridAdapter(context5, redEnvelope);
        serviceAdapter = new HomeServiceAdapter(context5, redEnvelope);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back event is handled; key repeats go to the superclass, and returning
        // true consumes the event after finish.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            setResult(RESULT_CODE, new Intent().putExtra("isCollection", isCollection));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // A full page may be followed by more; a short page disables pull-up loading
    private void updateGoodsLoadState() {
        // With pageSize 10, a goods page of 10 keeps pull-up open and a page of 6 leaves only
        // pull-down.
        if (goods.size() == pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (goods.size() < pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    private void updateServiceLoadState() {
        // The same rule for services: 10 items keep pull-up, while 4 items switch the list to
        // pull-down only.
        if (services.size() == pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (services.size() < pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    private void reloadList() {
        // The flag must be set before the callback is built, since its constructor reads it to
        // show the loading message.
        refreshing = true;
        page = 1;
        // TextUtils.equals accepts a null tabType, so with no tab chosen neither branch runs.
        if (TextUtils.equals("goods", tabType)) {
            // The store id comes from SessionCache, which onCreate filled with this store.
            ApiRequests.getGoodsList(context5, SessionCache.getStoreInfo().store_id, page,
                    new StorePromoteGoodAndSerivceActivity.GoodsListCallback(context5));
        } else if (TextUtils.equals("service", tabType)) {
            ApiRequests.getServiceList(context5, SessionCache.getStoreInfo().store_id, page,
                    new StorePromoteGoodAndSerivceActivity.ServiceListCallback(context5));
        }
    }

    private void loadMoreList() {
        // page is shared by both tabs; a pull-up on services after three goods pages still
        // continues from the services count only because selectTab reset it.
        refreshing = false;
        // page is shared by both tabs and advanced before the request, so switching tabs relies on
        // selectTab resetting it to 1 through reloadList. A failed request rolls it back.
        page++;
        if (TextUtils.equals("goods", tabType)) {
            ApiRequests.getGoodsList(context5, SessionCache.getStoreInfo().store_id, page,
                    new StorePromoteGoodAndSerivceActivity.GoodsListCallback(context5));
        } else if (TextUtils.equals("service", tabType)) {
            ApiRequests.getServiceList(context5, SessionCache.getStoreInfo().store_id, page,
                    new StorePromoteGoodAndSerivceActivity.ServiceListCallback(context5));
        }
    }

    class GoodsListCallback extends ApiResponseHandler {
        /**
         * The page this request asked for, captured after loadMoreList has advanced it.
         */
        private final int requestedPage = page;
        /**
         * Set only by a successful response, so onFinish can tell a failed request from a
         * successful one.
         */
        private boolean loaded;

        public GoodsListCallback(Context context) {
            super(context);
            // Only page-1 reloads show the blocking loading message; load-more uses the list
            // indicator set in onStart.
            if (refreshing)
                withLoading("正在加载商品列表,请稍候...");
            disableToast();
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            goods = new Gson().fromJson(info,
                    new TypeToken<List<GoodBean>>() {
                    }.getType());
            LogUtil.logError(goods.toString());
            loaded = true;
            // Reads the live page field: page 1 replaces the goods adapter's items, and any later
            // page is appended.
            if (page == 1) {
                updateGoodsLoadState();
                goodAdapter.setItems(goods);
            } else {
                updateGoodsLoadState();
                goodAdapter.addItems(goods);
            }
            goodAdapter.startTicking();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Load-more shows the list's own refreshing state, since it asked for no loading
            // message.
            if (!refreshing)
                listView.setRefreshing(true);
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Ends the pull indicator on success and on failure alike.
            listView.onRefreshComplete();
            // Undoes a failed load-more only if page still equals this request's page. If the user
            // switched tabs in the meantime, selectTab has already reset page to 1, so nothing is
            // rolled back.
            if (!loaded && requestedPage > 1 && page == requestedPage) {
                page--;
            }
        }
    }

    class CollectCallback extends ApiResponseHandler {

        public CollectCallback(Context context) {
            super(context);
            withLoading("正在收藏,请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            // The icon and the flag change only after the server confirms the collect.
            ToastUtils.showToast(info, context5);
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo_check);
            isCollection = true;
        }
    }

    class CancelCollectCallback extends ApiResponseHandler {

        public CancelCollectCallback(Context context) {
            super(context);
            withLoading("正在取消,请稍候..");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            // Shows a fixed message rather than the response text, then restores the icon for a
            // store that is not collected.
            ToastUtils.showToast("取消收藏", context5);
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo);
            isCollection = false;
        }

    }

    class ServiceListCallback extends ApiResponseHandler {
        /**
         * Page this services request asked for, read after any advance made by loadMoreList.
         */
        private final int requestedPage = page;
        private boolean loaded;

        public ServiceListCallback(Context context) {
            super(context);
            // As for goods, only a page-1 reload shows the blocking loading message.
            if (refreshing)
                withLoading("正在加载服务列表,请稍候...");
            disableToast();
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            // Parses the response as a list of services; only this latest page is kept in
            // services.
            services = new Gson().fromJson(info,
                    new TypeToken<List<ServiceBean>>() {
                    }.getType());
            LogUtil.logError(services.toString());
            loaded = true;
            // Page 1 replaces the service adapter's items, and any later page is appended to them.
            if (page == 1) {
                updateServiceLoadState();
                serviceAdapter.setServices(services);
            } else {
                updateServiceLoadState();
                serviceAdapter.appendServices(services);
            }
            serviceAdapter.startRefresh();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Load-more shows the list's refreshing state in place of a loading message.
            if (!refreshing)
                listView.setRefreshing(true);
        }

        @Override
        public void onFinish() {
            super.onFinish();
            listView.onRefreshComplete();
            // The same rollback as for goods: if page 1 was advanced to 2 and the request failed,
            // page returns to 1, so the next pull-up asks for page 2 again.
            if (!loaded && requestedPage > 1 && page == requestedPage) {
                page--;
            }
        }
    }

}
