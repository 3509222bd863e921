/*
 * Shows a paged list of records from loadTxRecords; each reply is one TXreCordBean whose info list
 * feeds TxRecordAdapter. Pull-down reloads page 1 and replaces the rows, while pull-up increments
 * page before requesting it and appends the reply. Each RecordListCallback tracks whether its
 * reply was applied. If a next-page request ends without one, onFinish steps page back, so the
 * next pull-up asks for the same page again.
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
import com.ixtarex.zmyd.adapter.TxRecordAdapter;
import com.ixtarex.zmyd.bean.TXreCordBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

public class TXreCordActivity extends BaseHeadActivity {

    private PullToRefreshListView listView;
    /**
     * Set before each request; the callback reads it live in onStart and onFinish rather than
     * capturing it.
     */
    private boolean isRefreshing;
    private TxRecordAdapter recordAdapter;
    /**
     * Holds only the latest reply; updatePagingMode sets the mode from its info list.
     */
    private TXreCordBean record;

    /**
     * 分页
     */
    private int page = 1;
    private int pageSize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_txre_cord);
        setHeadTitle("兑换记录",new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initViews();
        loadFirstPage();
    }

    private void initViews() {
        listView = (PullToRefreshListView) findViewById(R.id.list);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");

        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadFirstPage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadNextPage();
            }
        });
        recordAdapter = new TxRecordAdapter(context);
        listView.setAdapter(recordAdapter);
    }

    private void loadFirstPage()
    {
        isRefreshing = true;
        // Rows are not cleared here; setItems replaces them when the reply lands, so the old list
        // stays visible if the reload fails.
        page = 1;
        ApiRequests.loadTxRecords(context,page,
                new RecordListCallback(context));
    }

    private void loadNextPage()
    {
        isRefreshing = false;
        // Incremented before the request. RecordListCallback.onFinish undoes this when no reply is
        // applied, e.g. page 3 goes back to 2.
        page++;
        ApiRequests.loadTxRecords(context,page,
                new RecordListCallback(context));
    }

    private void updatePagingMode()
    {
        // A full page of 10 keeps pull-up available for more. Fewer rows, e.g. 4, leave only
        // pull-down. More than pageSize leaves the mode as it is.
        if (record.info.size() == pageSize)
        {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        }
        else if (record.info.size() < pageSize)
        {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    private class RecordListCallback extends ApiResponseHandler
    {
        /**
         * Per-request flag, set only after a reply has been applied to the adapter.
         */
        private boolean loaded;

        public RecordListCallback(Context context)
        {
            super(context);
        }

        @Override
        public void onStart()
        {
            super.onStart();
            // Next-page loads show the list's own refresh indicator instead of a dialog.
            if (!isRefreshing) listView.setRefreshing(true);
        }

        @Override
        public void onInfoString(String info)
        {
            super.onInfoString(info);
            record = new Gson().fromJson(info, TXreCordBean.class);
            LogUtil.logError(record.toString());
            // Page already holds the requested number here, so 1 means a reload and any higher
            // value means a page to append.
            if (page == 1)
            {
                updatePagingMode();
                recordAdapter.setItems(record.info);
            }
            else
            {
                updatePagingMode();
                recordAdapter.addItems(record.info);
            }
            loaded = true;
        }

        @Override
        public void onFinish()
        {
            super.onFinish();
            // Undoes loadNextPage's increment when onInfoString did not run for this request; a
            // page of 1 is never decremented.
            if (!loaded && !isRefreshing && page > 1) page--;
            listView.onRefreshComplete();
        }
    }
}
