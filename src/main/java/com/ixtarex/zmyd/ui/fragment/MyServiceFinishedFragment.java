/*
 * Shows a paged list of service orders fetched with a fixed order type. It loads page 1 when the
 * view is created, on pull-down, and when a static flag asks for it, and it appends later pages on
 * pull-up. Static fields let other code reach the current fragment and adapter and queue work for
 * onResume: a full reload, the removal of one order, or the update of one order. Paging works like
 * the goods list: OrderListCallback snapshots the requested page, replaces or appends rows, turns
 * pull-up off after a short page, and rolls the page back when a later page fails.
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
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.MyOrderServiceAdapter;
import com.ixtarex.zmyd.bean.MyOrderMyServiceBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.base.BaseHeadFragment;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.List;

public class MyServiceFinishedFragment extends BaseHeadFragment {
    /**
     * Points to the fragment that last built its view; set in onCreateView and never cleared here.
     */
    public static MyServiceFinishedFragment instance = null;
    /**
     * Static, and replaced by initViews on each view creation. onResume uses it, and it is
     * non-null by then because onCreateView runs before onResume.
     */
    public static MyOrderServiceAdapter orderAdapter;
    /**
     * Flags consumed in onResume: needsRefresh is reset after the reload, while the two ids take
     * effect only when positive and are not cleared here.
     */
    public static boolean needsRefresh = false;
    public static int pendingOrderId = -1;
    public static int pendingStatusId = -1;
    /**
     * Sent unchanged with every order request.
     */
    private final int orderType = 3;
    private View rootView;
    private PullToRefreshListView listView;
    private int page = 1;
    private int pageSize = 10;
    private List<MyOrderMyServiceBean> orderList;
    private boolean isRefreshing;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_order, null);
        instance = this;
        initViews();
        loadFirstPage();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared after the request starts, so one set flag triggers one reload.
        if (needsRefresh) {
            loadFirstPage();
            needsRefresh = false;
        }
        // Neither id is reset in this method, so every resume repeats the call while the value
        // stays positive.
        if (pendingOrderId > 0) {
            orderAdapter.removeOrder(pendingOrderId);
        }
        if (pendingStatusId > 0) {
            orderAdapter.updateOrder(pendingStatusId);
        }
    }

    private void initViews() {
        listView = (PullToRefreshListView) rootView.findViewById(R.id.list);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // 下拉刷新业务代码
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadFirstPage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // 上拉加载更多业务代码
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadNextPage();
            }
        });
        orderAdapter = new MyOrderServiceAdapter(getActivity());
        listView.setAdapter(orderAdapter);
    }

    /**
     * page is set before the callback is built, because OrderListCallback captures it as
     * requestedPage.
     */
    private void loadFirstPage() {
        isRefreshing = true;
        page = 1;
        ApiRequests.getYuyueOrders(getActivity(), orderType, page, new OrderListCallback(getActivity()));
    }

    private void loadNextPage() {
        isRefreshing = false;
        page++;
        ApiRequests.getYuyueOrders(getActivity(), orderType, page, new OrderListCallback(getActivity()));
    }

    //加载提示
    private void updateLoadMode() {
        // Example with pageSize 10: 10 orders keep pull-up enabled, and 4 orders switch to
        // pull-down only.
        if (orderList.size() == pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (orderList.size() < pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    class OrderListCallback extends ApiResponseHandler {
        private final int requestedPage = page;
        private boolean loaded;

        public OrderListCallback(Context context) {
            super(context);
            if (isRefreshing) {
                withLoading("正在加载订单列表,请稍候...");
            }
            // Called for every request, after the optional loading message.
            disableToast();
        }

        @Override
        public void onInfoString(String infoString) {
            super.onInfoString(infoString);
            orderList = new Gson().fromJson(infoString, new TypeToken<List<MyOrderMyServiceBean>>() {
            }.getType());
            LogUtil.logError(orderList.toString());
            loaded = true;
            // Uses the live page field: 1 replaces all rows and higher pages append.
            if (page == 1) {
                updateLoadMode();
                orderAdapter.setItems(orderList);
            } else {
                updateLoadMode();
                orderAdapter.addItems(orderList);
            }
            orderAdapter.notifyDataSetChanged();
        }

        @Override
        public void onFinish() {
            super.onFinish();
            listView.onRefreshComplete();
            // Same rollback rule as the goods list: a failed page 3 returns page to 2, unless a
            // newer request has already changed page.
            if (!loaded && requestedPage > 1 && page == requestedPage) {
                page--;
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Next-page loads show the list's own refreshing indicator, because they get no
            // loading message.
            if (!isRefreshing) {
                listView.setRefreshing(true);
            }
        }
    }
}
