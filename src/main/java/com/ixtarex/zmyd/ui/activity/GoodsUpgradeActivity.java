/*
 * Shows a paged, pull-to-refresh list returned by getUpgradeGoods for the store id and order-data
 * id passed in the intent. onCreate sets the header, reads both ids, builds the list and then
 * loads page 1. Pull-down reloads page 1 and pull-up steps page forward. UpgradeGoodsCallback
 * remembers the page it asked for, replaces or appends items, decides whether pull-up stays
 * enabled and steps page back when a next-page load delivers no data.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.GoodsGridAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.GoodBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.List;

public class GoodsUpgradeActivity extends BaseHeadActivity {
    private PullToRefreshListView refreshListView;
    private GoodsGridAdapter goodsAdapter;
    private int storeId;
    private int fromOrderDataId;
    private List<GoodBean> goodsList;
    private boolean isRefresh;
    private int page = 1;
    private int pageSize = 10;
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_goods_upgrade);
        setHeadTitle("商品升级", new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                finish();
            }
        });
        // Both ids are 0 when the extra is absent and are sent unchanged with every request.
        storeId=getIntent().getIntExtra("store_id", 0);
        fromOrderDataId=getIntent().getIntExtra("from_order_data_id", 0);
        initViews();
        reloadGoods();
    }
    /*
    初始化
     */
    private void initViews() {

        refreshListView = (PullToRefreshListView) findViewById(R.id.list);
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        refreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        refreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        refreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        refreshListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        refreshListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        refreshListView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");

        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh (PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                reloadGoods();
            }
            @Override
            public void onPullUpToRefresh (PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadNextPage();
            }
        });
        goodsAdapter = new GoodsGridAdapter(context);
        refreshListView.setAdapter(goodsAdapter);
        // fromOrderDataId goes to the adapter as well as to each request.
        goodsAdapter.setFromOrderDataId(fromOrderDataId);
    }
    /*
    刷新列表
     */
    private void reloadGoods() {
        // Nothing is cleared before the request; page 1's reply replaces the items through
        // setItems.
        isRefresh = true;
        page = 1;
        ApiRequests.getUpgradeGoods(context, storeId,fromOrderDataId,page, new UpgradeGoodsCallback(context));
    }
    /*
   加载下一页数据
    */
    private void loadNextPage() {
        isRefresh = false;
        // Incremented before the request and restored by the callback if the request fails.
        page++;
        ApiRequests.getUpgradeGoods(context, storeId,fromOrderDataId,page, new UpgradeGoodsCallback(context));
    }
    /*
    根据返回数量设置刷新模式
     */
    private void updateLoadMode() {
        // Example: 10 items keeps pull-up enabled, while 4 items marks the last page and leaves
        // only pull-down. A count above 10 changes nothing here.
        if (goodsList.size() == pageSize) {
            refreshListView.onRefreshComplete();
            refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (goodsList.size() < pageSize) {
            refreshListView.onRefreshComplete();
            refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }
    /**
     * 商品升级商品列表
     *
     */
    private class UpgradeGoodsCallback extends ApiResponseHandler {
        /**
         * The page number when the callback is built, which is the page this request asks for.
         */
        private final int requestedPage = page;
        private boolean loaded;

        public UpgradeGoodsCallback(Context context) {
            super(context);
            if (isRefresh) {
                withLoading("正在加载商品列表,请稍候...");
            }
            // Called for every request, whether it is a reload or a next page.
            disableToast();
        }

        @Override
        public void onInfoString (String infoString) {
            super.onInfoString(infoString);
            Gson gson = new Gson();
            goodsList = gson.fromJson(infoString,
                    new TypeToken<List<GoodBean>>() {
                    }.getType());
            LogUtil.logError(goodsList.toString());
            loaded = true;
            // Checks the outer page at reply time: page 1 replaces the adapter's items and later
            // pages append.
            if (page == 1) {
                updateLoadMode();
                goodsAdapter.setItems(goodsList);
            } else {
                updateLoadMode();
                goodsAdapter.addItems(goodsList);

            }
            goodsAdapter.startTicking();

        }
        @Override
        public void onFinish() {
            super.onFinish();
            refreshListView.onRefreshComplete();
            // Example: a pull-up that moved page to 3 without reaching onInfoString steps it back
            // to 2, so the next pull-up asks for page 3 again. Page-1 requests are never rolled
            // back, and neither is a page that a newer request has already changed.
            if (!loaded && requestedPage > 1 && page == requestedPage) {
                page--;
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Reloads rely on the constructor's loading message, so only next-page loads turn on
            // the list's refreshing indicator.
            if (!isRefresh) {
                refreshListView.setRefreshing(true);
            }
        }
    }
}
