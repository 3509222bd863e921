/*
 * Shows a paged list of services requested with the store, service and source ids from the intent.
 * Pull down reloads page 1 and pull up asks for the next page. The activity and its callbacks
 * share page, isRefresh and services. Each callback records the page it was made for, so a failed
 * next-page load can step page back. When a page comes back with fewer than pageSize items,
 * pull-up is turned off until the next full page.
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
import com.ixtarex.zmyd.adapter.HomeServiceAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.ServiceBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.List;

public class ServiceUpgradeActivity extends BaseHeadActivity {
    private PullToRefreshListView listView ;
    private HomeServiceAdapter serviceAdapter ;
    private int storeId ;
    private int serviceId  ;
    private int fromOsId ;

    private int page = 1 ;
    private int pageSize = 10 ;
    private List<ServiceBean> services ;
    private boolean isRefresh ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_upgrade);
        setHeadTitle("", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Each of the three ids falls back to 0 when the extra is missing.
        storeId = getIntent().getIntExtra("store_id" , 0) ;
        serviceId = getIntent().getIntExtra("service_id" , 0);
        fromOsId = getIntent().getIntExtra("from_os_id" , 0) ;
        initViews() ;
        loadFirstPage();
    }

    private void initViews(){
        listView = (PullToRefreshListView) findViewById(R.id.list) ;
        // Both pull directions start enabled; updateLoadMode narrows this after each reply.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.getLoadingLayoutProxy(false, true).setPullLabel("");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        listView.getLoadingLayoutProxy(true, false).setPullLabel("");
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(context.getApplicationContext(), System
                        .currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                //当前请求第一页
                loadFirstPage() ;
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(context.getApplicationContext(), System
                        .currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadNextPage() ;
            }
        });
        serviceAdapter = new HomeServiceAdapter(context) ;
        listView.setAdapter(serviceAdapter);
        // The adapter receives the same source ids that are sent with the request.
        serviceAdapter.setFromOsId(fromOsId);
        serviceAdapter.setFromServiceId(serviceId);
    }

    /**
     * 拿刷新数据
     */
    private void loadFirstPage(){
        //拿第一页就 page
        isRefresh = true ;
        // page goes back to 1 before the request, and the literal 1 sent to the server matches it.
        page = 1 ;
        ApiRequests.getUpgradeServices(context, storeId, serviceId , fromOsId , 1 , new ServiceListCallback(context));
    }
    private void loadNextPage(){
        isRefresh = false ;
        // page is advanced before the callback is built, so the callback's requestedPage records
        // the new number.
        page++ ;
        ApiRequests.getUpgradeServices(context, storeId, serviceId , fromOsId , page , new ServiceListCallback(context));
    }

    /**
     * A full page of 10 keeps both directions. A short page, for example 7 items, is taken as the
     * last one, so only pull-from-start remains. A page larger than pageSize matches neither
     * branch and leaves the mode as it was.
     */
    private void updateLoadMode(){
        if(services.size() == pageSize){
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        }else if(services.size() < pageSize){
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START) ;
        }
    }

    private class ServiceListCallback extends ApiResponseHandler {
        /**
         * Read during construction, after loadFirstPage or loadNextPage has set page.
         */
        private final int requestedPage = page;
        private boolean loaded;

        public ServiceListCallback(Context context) {
            super(context);
            // The loading dialog appears only for first-page loads; next-page loads use the list's
            // own refreshing indicator in onStart.
            if(isRefresh){
                withLoading("");
            }
            disableToast();
        }

        @Override
        public void onInfoString(String msg) {
            super.onInfoString(msg);
            Gson gson = new Gson();
            services = gson.fromJson(msg , new TypeToken<List<ServiceBean>>(){}.getType());
            LogUtil.logError(services.toString());
            loaded = true;
            // The shared page, not requestedPage, decides whether the results replace the list or
            // are added to it.
            if(page == 1){
                updateLoadMode() ;
                serviceAdapter.setServices(services);
            }else {
                updateLoadMode() ;
                serviceAdapter.appendServices(services);
            }
            serviceAdapter.startRefresh();
        }

        @Override
        public void onFinish() {
            super.onFinish();
            listView.onRefreshComplete();
            // If this request got no data, asked for a page above 1 and no later request has moved
            // page, page steps back. For example, if page 3 fails, page returns to 2 and the next
            // pull-up asks for 3 again.
            if(!loaded && requestedPage > 1 && page == requestedPage){
                page--;
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            if(!isRefresh){
                listView.setRefreshing(true);
            }
        }
    }
}
