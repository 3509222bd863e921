/*
 * Shows a paged list of service orders of type 6, which can be pulled down to reload and pulled up
 * to fetch more. loadFirstPage and loadNextPage set the shared page and refreshing fields and send
 * a getOrders request. ShouHouListCallback parses the JSON reply, replaces or appends the
 * adapter's rows, and turns pull-up off when a page comes back short. Static fields let other code
 * ask for a reload or a redraw, and onResume carries these out.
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
import com.ixtarex.zmyd.adapter.OrderServiceAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.MyOrderServiceBean;
import com.ixtarex.zmyd.ui.base.BaseHeadFragment;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.List;

/** 服务订单-售后服务
 */
public class ServiceShouHouFragment extends BaseHeadFragment {
    private PullToRefreshListView listView;

    /**
     * True while the current load is of page 1 and false for a next-page load. The callback reads
     * it when built, in onStart and in showError to choose between the loading dialog and the list
     * spinner, and how to treat an empty result.
     */
    private boolean refreshing;
    private final int serviceType = 6;
    /**
     * page is the 1-based page last requested. pageSize is not sent with the request; it is only
     * compared with the number of rows in a reply.
     */
    private int page = 1, pageSize = 10;
    /**
     * Holds the rows of the latest reply only; the adapter keeps the rows of all loaded pages.
     */
    private List<MyOrderServiceBean> orders;

    /**
     * Static, and replaced in initViews each time the view is created.
     */
    public static OrderServiceAdapter adapter;
    /**
     * When true, the next onResume reloads page 1 and clears the flag.
     */
    public static boolean needRefresh = false;
    private View rootView;

    /**
     * An os_id. If a shown row has it, onResume redraws the list without changing its rows. Values
     * of 0 or below are ignored.
     */
    public static int pendingOrderId = -1;
    public static ServiceShouHouFragment instance = null;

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
        if(needRefresh){
            loadFirstPage();
            needRefresh = false;
        }

        if(pendingOrderId > 0 && adapter.orders != null && adapter.orders.size() > 0){
            for(int i = 0; i < adapter.orders.size(); i++){
                if(pendingOrderId == adapter.orders.get(i).os_id){
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    private void initViews(){
        listView = (PullToRefreshListView) rootView.findViewById(R.id.list);
        listView.setMode(PullToRefreshBase.Mode.BOTH); // 首先支持两个方向的刷新

        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");
        // Pull-down reloads from page 1 and pull-up fetches the next page. Both first set the
        // header's last-updated label to the current date and time.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Do work to refresh the list here.
                String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                loadFirstPage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Do work to refresh the list here.
                String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                loadNextPage();
            }
        });

        adapter = new OrderServiceAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    /**
     * 加载第一页
     */
    private void loadFirstPage(){
        // Set before the callback is built, because its constructor reads refreshing to decide on
        // the dialog.
        refreshing = true;
        page = 1;
        // With no attached activity no request is sent, so page stays 1 and the list is not
        // touched.
        if(getActivity() != null){
            ApiRequests.getOrders(getActivity(), serviceType, page, new ShouHouListCallback(getActivity()));
        }
    }

    /**
     * 加载下一页
     */
    private void loadNextPage(){
        refreshing = false;
        // page is advanced before the request and is rolled back in onFinish if the request fails.
        page ++;
        ApiRequests.getOrders(getActivity(), serviceType, page, new ShouHouListCallback(getActivity()));
    }

    // 更新显示模式: 显示翻一页、上下都显示
    private void updateLoadMode(){
        // For example, a reply of 10 rows keeps both directions, while 7 rows marks the last page
        // and disables pull-up. A reply of more than pageSize rows leaves the mode unchanged.
        if(orders.size() == pageSize){
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        }else if(orders.size() < pageSize){
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    class ShouHouListCallback extends ApiResponseHandler {
        /**
         * Set only after a reply has been parsed; onFinish uses it to tell a failed or empty
         * next-page load from a successful one.
         */
        private boolean loaded;

        public ShouHouListCallback(Context context){
            super(context);
            // Only page-1 loads show the blocking dialog; next-page loads use the list's own
            // indicator, started in onStart.
            if(refreshing){
                withLoading("正在加载订单列表,请稍候...");
            }
            disableToast();
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);

            orders = new Gson().fromJson(info, new TypeToken<List<MyOrderServiceBean>>() {
            }.getType());

            LogUtil.logError(orders.toString());
            loaded = true;

            // Page 1 replaces the adapter's rows, and any later page is appended after them.
            if (page == 1) {
                updateLoadMode();
                adapter.setOrders(orders);
            } else {
                updateLoadMode();
                adapter.addOrders(orders);
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void showError(String error) {
            super.showError(error);
            // The server signals an empty result with this exact error text. On a first-page load
            // the list is then cleared, instead of keeping stale rows; on a later page paging stops.
            if ("没有数据了".equals(error)) {
                if (refreshing) {
                    adapter.setOrders(null);
                } else {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // For example, a pull-up from page 2 advances page to 3. If nothing loads, page
            // returns to 2, so the next pull-up asks for page 3 again.
            if (!loaded && page > 1) {
                page--;
            }
            listView.onRefreshComplete();
        }

        @Override
        public void onStart() {
            super.onStart();

            if(!refreshing){
                listView.setRefreshing(true);
            }
        }
    }

}
