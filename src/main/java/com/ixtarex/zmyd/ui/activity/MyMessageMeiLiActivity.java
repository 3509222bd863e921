/*
 * Shows reminder messages one page at a time in a pull-to-refresh list. loadFirstPage and
 * loadNextPage set pageIndex and isRefreshing, then send a request. The request's
 * MeiLiListCallback parses the JSON reply into messages and either replaces the adapter's items
 * (page 1) or appends them. After each reply, updateListMode allows pull-up loading only when that
 * page came back full. The callback reads the shared activity fields when it runs rather than when
 * it was built, except for the page number it captures.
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
import com.ixtarex.zmyd.adapter.MyMessageMeiliAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.MyMessageMeiliBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.List;

/**
 * 美丽提醒
 */
public class MyMessageMeiLiActivity extends BaseHeadActivity {
    private PullToRefreshListView listView;
    private MyMessageMeiliAdapter adapter;
    private boolean isRefreshing;
    /**
     * Holds only the most recent page returned; the adapter keeps the accumulated items.
     */
    private List<MyMessageMeiliBean> messages;
    private int pageIndex = 1;
    /**
     * Expected page length: a reply with exactly this many items is taken to mean more pages may
     * follow.
     */
    private int pageSize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message_meili);
        setHeadTitle("美丽提醒", new View.OnClickListener() {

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
        // Only pull-down is allowed until a full first page arrives, so a short or empty list
        // offers no pull-up for page 2.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Stamps the indicator with the current date and time as its last-updated label
                // before reloading.
                String label = DateUtils.formatDateTime(
                        context.getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadFirstPage();
            }

            //加载下一页
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(
                        context.getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadNextPage();
            }
        });
        adapter = new MyMessageMeiliAdapter(context);
        listView.setAdapter(adapter);
    }

    private void loadFirstPage() {
        // Marks this as a full reload, so the callback shows its loading message and the reply
        // replaces the list.
        isRefreshing = true;
        pageIndex = 1;
        ApiRequests.getMeiliMessageList(context, pageIndex, new MeiLiListCallback(context));
    }

    private void loadNextPage() {
        isRefreshing = false;
        // The page index is bumped before the request, so pageIndex already names the page being
        // fetched when onInfoString reads it. The callback lowers it again if the request fails.
        pageIndex++;
        ApiRequests.getMeiliMessageList(context, pageIndex, new MeiLiListCallback(context));
    }

    /**
     * Sets the pull direction from the last page's size. Example with pageSize 10: a page of 10
     * sets BOTH, so the user can pull up for the next page. A page of 7 or 0 returns to
     * PULL_FROM_START. A page larger than 10 matches neither branch and leaves the mode as it was.
     */
    private void updateListMode() {
        if (messages.size() == pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (messages.size() < pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    private class MeiLiListCallback extends ApiResponseHandler {
        /**
         * This field initializer runs when the callback is built, right after pageIndex was set,
         * so it records the page this request asked for even if pageIndex moves later.
         */
        private final int requestedPage = pageIndex;
        private boolean loaded;

        public MeiLiListCallback(Context context) {
            super(context);
            // isRefreshing is read at construction. First-page loads get a loading message, while
            // next-page loads rely on the list's own indicator, set in onStart.
            if (isRefreshing) {
                withLoading("正在加载,请稍候...");
            }
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            messages = new Gson().fromJson(info, new TypeToken<List<MyMessageMeiliBean>>() {}.getType());
            LogUtil.logError(messages.toString());
            loaded = true;
            // Decides by the current pageIndex, not requestedPage. Page 1 replaces the adapter
            // contents and any later page appends.
            if (pageIndex == 1) {
                updateListMode();
                adapter.setItems(messages);
            } else {
                updateListMode();
                adapter.addItems(messages);
            }
        }
        @Override
        public void onFinish() {
            super.onFinish();
            listView.onRefreshComplete();
            // Example: a pull-up raises pageIndex to 2 and the request fails. loaded is false,
            // requestedPage is 2 and pageIndex is still 2, so pageIndex drops back to 1 and the
            // next pull-up asks for page 2 again. If a pull-down has meanwhile reset pageIndex to
            // 1, the equality check leaves it alone.
            if (!loaded && requestedPage > 1 && pageIndex == requestedPage) {
                pageIndex--;
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            if (!isRefreshing) {
                listView.setRefreshing(true);
            }
        }
    }
}
