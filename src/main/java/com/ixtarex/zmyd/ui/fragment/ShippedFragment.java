/*
 * Shows the user's orders with status "shipped" in a paged pull-to-refresh list. onCreateView and
 * pull-down load page 1 and replace the adapter's orders. Pull-up asks for the page after page,
 * and only a successful reply advances page and appends. The public static fields let this
 * fragment be steered without a reference to it: refreshPending forces a reload on the next
 * onResume, removedOrderId drops that order from the shown list, and instance points at the
 * fragment whose view was created last.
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
import com.ixtarex.zmyd.adapter.OrderListAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.MyOrderBean;
import com.ixtarex.zmyd.ui.base.BaseHeadFragment;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.List;

public class ShippedFragment extends BaseHeadFragment {
    private View rootView;
    private PullToRefreshListView listView;
    private OrderListAdapter orderAdapter;
    private List<MyOrderBean> orders;
    private View contentLayout;
    private boolean isFirstPage;
    /**
     * Fixed order status sent with every list request.
     */
    private final String statusType="shipped";
    private int page = 1;
    /**
     * Size of a full page; a reply with fewer rows turns pull-up off in updateLoadMode.
     */
    private int pageSize = 10;
    /**
     * When true, the next onResume reloads page 1 and then clears the flag.
     */
    public static boolean refreshPending = false;
    /**
     * Only values above 0 count; onResume does not reset it, so it is looked up again on each
     * resume.
     */
    public static int removedOrderId = -1;
    public static int pendingOrderId = -1;
    public static int statusOrderId = -1;
    public static ShippedFragment instance = null;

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
        // A reload starts even when onCreateView has just started one.
        if (refreshPending) {
            loadFirstPage();
            refreshPending = false;
        }
        // Removes only the first order with this id from the adapter's list and refreshes the
        // view; no request is sent.
        if (removedOrderId > 0) {
            for (int i = 0; i < orderAdapter.orders.size(); i++) {
                if (removedOrderId == orderAdapter.orders.get(i).order_id) {
                    orderAdapter.orders.remove(i);
                    orderAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    private void initViews() {
        contentLayout = (View) rootView.findViewById(R.id.layout);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.list);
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
                String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadFirstPage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadNextPage();
            }
        });
        // The adapter also gets the fragment's content layout, not only the context.
        orderAdapter = new OrderListAdapter(getActivity(), contentLayout);
        listView.setAdapter(orderAdapter);

    }

    private void loadFirstPage() {
        isFirstPage = true;
        page = 1;
        // The callback reads isFirstPage when it is built and when the reply arrives, so it must
        // be set before this call.
        ApiRequests.getOrderList(getActivity(), statusType, page, new OrderListCallback(getActivity()));
    }

    private void loadNextPage() {
        // Example: with page 1, a pull-up requests 2; on success onInfoString raises page to 2 and
        // appends, and on failure page stays 1, so the next pull-up asks for 2 again.
        isFirstPage = false;
        // The page is advanced only once the request succeeds.
        ApiRequests.getOrderList(getActivity(), statusType, page + 1, new OrderListCallback(getActivity()));
    }

    private void updateLoadMode() {
        // Same rule as the services list: 10 rows keeps both directions, fewer disables pull-up.
        if (orders.size() == pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (orders.size() < pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    class OrderListCallback extends ApiResponseHandler {
        public OrderListCallback(Context context) {
            super(context);
            if (isFirstPage) {
                withLoading("正在加载订单列表,请稍候...");
            }
            // disableToast is called for every order request, whether first page or later.
            disableToast();
        }

        @Override
        public void onInfoString(String infoString) {
            super.onInfoString(infoString);
            orders = new Gson().fromJson(infoString, new TypeToken<List<MyOrderBean>>() {
            }.getType());
            LogUtil.logError(orders.toString());
            // A first-page reply leaves page at 1 and replaces the list; a next-page reply raises
            // page first, so the check below always appends.
            if (!isFirstPage) {
                page++;
            }
            if (page == 1) {
                updateLoadMode();
                orderAdapter.setOrders(orders);
            } else {
                updateLoadMode();
                orderAdapter.appendOrders(orders);
            }
            orderAdapter.notifyDataSetChanged();

        }
        
        @Override
        public void onFinish() {
            super.onFinish();
            // Ends the refresh indicator for every reply, including failed ones, where
            // updateLoadMode never runs.
            listView.onRefreshComplete();
        }

        @Override
        public void onStart() {
            super.onStart();
            if (!isFirstPage) {
                listView.setRefreshing(true);
            }
        }
    }

}
