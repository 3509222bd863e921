/*
 * Shows a paged list of shops in a pull-to-refresh list: pulling down reloads page 1 and pulling
 * up asks for the next page. The shop type and member flag sent with every request are fixed in
 * onCreate from the session; a logged-in user with a positive member_type sends that type with
 * flag 0, and everyone else sends type 0 with flag 1. The refreshing field, set just before each
 * request, tells the callback built in the same call which page it asked for and whether to show a
 * blocking loading dialog. The page counter advances only when a response arrives, and a page
 * shorter than pageSize turns off pull-up loading.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.StoreShopAdapter;
import com.ixtarex.zmyd.bean.StoreShopBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

/**
 * 专柜列表
 */
public class ShopsActivity extends BaseHeadActivity {
    private PullToRefreshListView listView;

    /**
     * Static, so each new instance replaces it with its own adapter.
     */
    public static StoreShopAdapter adapter;
    /**
     * Last response; updateRefreshMode reads its item count.
     */
    private StoreShopBean shopBean;

    // 当前页码
    private int page = 1;
    /**
     * Not sent with the request; only compared with the number of items returned to decide whether
     * more pages may exist.
     */
    private int pageSize = 10;

    private int shopType;// 商铺类型
    private int memberFlag;// 会员标记
    /**
     * True for a first-page load and false for a next-page load; the callback constructor and
     * onStart both read it.
     */
    private boolean refreshing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shops);
        setHeadTitle("专柜列表", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if(SessionCache.isLoggedIn()){
            if(SessionCache.getUserInfo().member_type>0){
                shopType = SessionCache.getUserInfo().member_type;
                memberFlag = 0;
            }else{
                shopType = 0;
                memberFlag = 1;
            }
        }else{
            shopType = 0;
            memberFlag = 1;
        }
        // Views must exist before loadFirstPage, because its callback uses listView and adapter.
        initViews();

        loadFirstPage();
    }

    private void initViews() {
        listView = (PullToRefreshListView)findViewById(R.id.list);
        // Both directions start enabled; updateRefreshMode may later limit this to pull-down only.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // 上拉加载与下拉刷新的提示文字
        listView.getLoadingLayoutProxy(false, true)
                .setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true)
                .setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true)
                .setReleaseLabel("松开加载更多...");

        listView.getLoadingLayoutProxy(true, false)
                .setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false)
                .setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false)
                .setReleaseLabel("松开刷新数据...");
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Records the time of this refresh as the "last updated" label.
                String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadFirstPage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // 加载更多
                loadNextPage();

            }
        });


        adapter = new StoreShopAdapter(context);
        listView.setAdapter(adapter);

    }

    /**
     * 请求网络
     */
    private void loadFirstPage() {
        // Must be set before the callback is constructed, since the constructor reads it to pick
        // page 1 and show the dialog.
        refreshing = true;
        page = 1;
        // 请求网络
        ApiRequests.getStoreShopList(context, shopType, memberFlag, page, new ShopsListCallback(context));

    }

    private void loadNextPage() {
        // Set to false before the callback is built, so it records page + 1 and skips the blocking
        // dialog.
        refreshing = false;
        // The page number goes up only once the response arrives.
        ApiRequests.getStoreShopList(context, shopType, memberFlag, page+1, new ShopsListCallback(context));
    }

    private void updateRefreshMode() {
        // 根据返回的数目判断是否还能加载更多
        if(shopBean.res.size() == pageSize){
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        }else if(shopBean.res.size() < pageSize){
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    /**
     * 获取专柜列表
     */
    class ShopsListCallback extends ApiResponseHandler {

        /**
         * Fixed when the request is made, so a failed next-page load leaves page unchanged and the
         * next pull-up asks for the same page again, e.g. page 2 → request 3 → failure → request 3
         * again.
         */
        private final int requestedPage;

        public ShopsListCallback(Context context) {
            super(context);
            requestedPage = refreshing ? 1 : page + 1;
            // 第一页加载才显示等待框
            if(refreshing) {
                withLoading("正在加载,请稍候...");
            }
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            shopBean = new Gson().fromJson(info, StoreShopBean.class);
            LogUtil.logError(shopBean.toString());
            // Page 1 replaces the adapter's items, while any later page is appended to them.
            page = requestedPage;
                if(page == 1){

                    updateRefreshMode();
                    adapter.setItems(shopBean.res);
                }else{

                    updateRefreshMode();
                    adapter.addItems(shopBean.res);
                }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Ends the pull indicator after each request; on success updateRefreshMode may already
            // have done so.
            listView.onRefreshComplete();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Next-page loads show the list's own refreshing indicator instead of the blocking
            // dialog.
            if (!refreshing) {
                listView.setRefreshing(true);
            }
        }

    }

}
