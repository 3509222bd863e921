/*
 * Shows a paged list of service orders of type 2, using the same pull-to-refresh paging flow as
 * ServiceShouHouFragment. loadFirstPage or loadNextPage sets page and refreshing and sends
 * getOrders. YuyueingListCallback then fills or extends the adapter and turns pull-up off after a
 * short page. onResume reloads when the static needRefresh flag is set and removes the row whose
 * os_id matches pendingOrderId.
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

/** 服务订单-预约中
 */
public class ServiceYuyueingFragment extends BaseHeadFragment {
    private PullToRefreshListView listView;
    /**
     * Owned by this instance and rebuilt in initViews; onResume edits its orders list directly.
     */
    private OrderServiceAdapter adapter;

    /**
     * True for page-1 loads and false for next-page loads. The callback reads it to choose the
     * dialog or the list spinner and to decide what a failure means.
     */
    private boolean refreshing;
    private final int serviceType = 2;
    /**
     * pageSize is only compared with a reply's row count; it is not sent with the request.
     */
    private int page = 1, pageSize = 10;
    /**
     * Rows of the latest reply only, read by updateLoadMode.
     */
    private List<MyOrderServiceBean> orders;

    /**
     * When true, the next onResume reloads page 1 and clears the flag.
     */
    public static boolean needRefresh = false;
    private View rootView;

    /**
     * An os_id. On resume the first shown row with it is removed, and values of 0 or below are
     * ignored.
     */
    public static int pendingOrderId = -1;
    public static ServiceYuyueingFragment instance = null;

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
                    // Only the first match is removed, and the method returns at once, so indexes
                    // shifted by the removal are never read.
                    adapter.orders.remove(i);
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
        // Set before the callback is built, because its constructor reads refreshing.
        refreshing = true;
        page = 1;
        ApiRequests.getOrders(getActivity(), serviceType, page, new YuyueingListCallback(getActivity()));
    }

    /**
     * 加载下一页
     */
    private void loadNextPage(){
        refreshing = false;
        // For example, from page 1 a pull-up asks for page 2. If showError runs, page returns to
        // 1, so the next pull-up requests page 2 again.
        page ++;
        ApiRequests.getOrders(getActivity(), serviceType, page, new YuyueingListCallback(getActivity()));
    }

    // 更新显示模式: 显示翻一页、上下都显示
    private void updateLoadMode(){
        // For example, 10 rows keeps both pull directions, while 4 rows marks the last page and
        // allows only pull-down. More than pageSize rows leaves the mode as it was.
        if(orders.size() == pageSize){
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        }else if(orders.size() < pageSize){
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }


    class YuyueingListCallback extends ApiResponseHandler {
        public YuyueingListCallback(Context context){
            super(context);
            // The blocking dialog appears only for page-1 loads; next-page loads show the list's
            // own indicator from onStart.
            if(refreshing){
                withLoading("正在加载订单列表,请稍候...");
            }
            disableToast();
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);

            // The reply is a JSON array of orders, stored in orders so that updateLoadMode can
            // read its size.
            orders = new Gson().fromJson(info, new TypeToken<List<MyOrderServiceBean>>() {
            }.getType());

            LogUtil.logError(orders.toString());

            // Page 1 replaces the adapter's rows, and later pages are appended.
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
        public void onFinish() {
            super.onFinish();
            // Ends the pull indicator once the request completes, whether or not rows arrived.
            listView.onRefreshComplete();
        }

        @Override
        public void showError(String error) {
            super.showError(error);
            // A failed later page is requested again on the next pull-up. This exact server
            // message on the first page means the list is empty, so the shown rows are cleared.
            if (page > 1) {
                page--;
            } else if ("没有数据了".equals(error)) {
                adapter.setOrders(null);
            }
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
