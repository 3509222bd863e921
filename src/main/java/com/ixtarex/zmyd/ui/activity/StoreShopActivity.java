/*
 * Loads one store from the JSON "StoreInfo" extra, fills the header from it, and pages the store's
 * list through getStoreShopList into StoreShopAdapter2. Pull-down reloads page 1 and replaces the
 * adapter's items, and pull-up requests the next page and appends. currentPage, isFirstPageLoad
 * and shopBean are shared between the load methods and every StoreShopListCallback, so a callback
 * reads whatever values they hold when its response arrives. The collection flag changes through
 * the collect and cancel requests or through a result from a child screen, and each change is
 * copied into the header icon and the adapter.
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.StoreShopAdapter2;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.StoreHomeBean;
import com.ixtarex.zmyd.bean.StoreShopBean;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CircleImageView;

/**
 * Shows one store's header (background, logo, name, code number) above a paged list from
 * getStoreShopList, and lets the user collect or uncollect the store. The collection state is handed
 * back to the caller on finish.
 */
public class StoreShopActivity extends BaseHeadActivity {
    //接收收藏按钮的结果
    public static final int REQUEST_COLLECTION = 1;
    //发送收藏变化的 状态
    public static  final int RESULT_COLLECTION_CHANGED = 101;

    /**
     * Parsed from JSON in onCreate, and every later method reads its fields without a null check,
     * so the starting Intent must carry the "StoreInfo" extra.
     */
    private StoreHomeBean.StoreInfoBean storeInfo;
    /**
     * Seeded from the Intent and handed back in the result on both close paths, the header back
     * button and the back key, whether it changed or not.
     */
    private boolean isCollection;
    private String title;
    /**
     * Passed unchanged to the adapter, and stays null when the Intent has no such extra.
     */
    private String redEnvelope;

    private ImageView backgroundImage;//背景
    private CircleImageView logoImage;//logo 图片
    private TextView nameText;//商铺名称
    private TextView codeText;//编号
    private ImageView collectImage;
    private LinearLayout collectLayout;

    private PullToRefreshListView listView;
    private StoreShopAdapter2 adapter;

    /**
     * Last parsed page response, replaced on each successful load and read by updatePagingMode.
     */
    private StoreShopBean shopBean;
    /**
     * True while the latest request is for page 1, and picks whether a callback shows a blocking
     * loading message or the list's own refresh spinner.
     */
    private boolean isFirstPageLoad;
    /**
     * Fixed type argument sent with every cancelCollect request from this screen.
     */
    private final String storeType = "store";
    private int currentPage = 1;
    /**
     * Item count of a full page; a shorter page means the end of the list has been reached.
     */
    private int pageSize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_shop);
        storeInfo = new Gson().fromJson(getIntent().getStringExtra("StoreInfo"), StoreHomeBean.StoreInfoBean.class);
        isCollection = getIntent().getBooleanExtra("isCollection", false);
        title = getIntent().getStringExtra("title");
        // Wrapped so that any exception leaves redEnvelope null instead of aborting onCreate.
        try {
            redEnvelope = getIntent().getStringExtra("redEnvelope");
        } catch (Exception e) {

        }
        // The header back button returns the collection state under result code 101 and closes,
        // the same as the back key does.
        setHeadTitle(title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_COLLECTION_CHANGED, new Intent().putExtra("isCollection", isCollection));
                finish();
            }
        });
        // initViews must run before loadFirstPage, because the list callbacks use listView and
        // adapter.
        initViews();
        loadFirstPage();
    }

    private void initViews() {
        backgroundImage = (ImageView) findViewById(R.id.store_background);
        logoImage = (CircleImageView) findViewById(R.id.store_logo);
        nameText = (TextView) findViewById(R.id.store_name);
        codeText = (TextView) findViewById(R.id.store_code_number);
        collectImage = (ImageView) findViewById(R.id.store_collect);
        collectLayout = (LinearLayout) findViewById(R.id.collection_layout);

        // When the user is not logged in neither branch runs, so the collect button keeps the
        // visibility set in the layout; logged-in members get it hidden.
        if (SessionCache.isLoggedIn()) {
            if (SessionCache.isMember()) {
                collectLayout.setVisibility(View.GONE);
            } else {
                collectLayout.setVisibility(View.VISIBLE);
            }
        }
        //如果已经收藏
        if (isCollection) {
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo_check);
        } else {
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo);
        }

        collectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless requireLogin returns true, and the current flag picks the
                // request, so one tap either collects or cancels.
                if (SessionCache.requireLogin(context)) {
                    if (!isCollection) {
                        ApiRequests.collectStore(context, storeInfo.store_id, new CollectCallback(context));
                    } else {
                        ApiRequests.cancelCollect(context, storeInfo.store_id, storeType, new CancelCollectCallback(context));
                    }
                }
            }
        });
        // Images are requested only for non-empty URLs; otherwise the layout's own drawables stay
        // in place.
        if (!TextUtils.isEmpty(storeInfo.imgs)) {
            ImageLoaderUtil.displayImage(storeInfo.imgs, backgroundImage);
        }
        if (!TextUtils.isEmpty(storeInfo.logo)) {
            ImageLoaderUtil.displayImage(storeInfo.logo, logoImage);
        }
        nameText.setText(storeInfo.store_name);
        codeText.setText("店铺编号：" + storeInfo.code_number);

        listView = (PullToRefreshListView) findViewById(R.id.list);
        // BOTH allows pull-down refresh and pull-up paging. updatePagingMode narrows this to
        // pull-down only once a short page arrives.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // The (false, true) proxy is the pull-up footer, and the (true, false) proxy set below is
        // the pull-down header.
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadFirstPage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadNextPage();
            }
        });
        // The adapter starts with the store, the red envelope extra and the initial flag; later
        // changes reach it only through setCollection.
        adapter = new StoreShopAdapter2(context, storeInfo, redEnvelope, isCollection);
        listView.setAdapter(adapter);
    }

    /**
     * Picks the list mode from the size of the page just parsed. With 10 items more may follow, so
     * pull-up stays on; with 7 items it was the last page, so only pull-down remains. A page
     * longer than pageSize matches neither branch and leaves the mode unchanged.
     */
    private void updatePagingMode() {
        if (shopBean.res.size() == pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (shopBean.res.size() < pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    /**
     * Resets to page 1, so the response replaces the adapter's items and the callback shows the
     * loading message.
     */
    private void loadFirstPage() {
        isFirstPageLoad = true;
        currentPage = 1;
        // The 0 argument is passed as a fixed value to getStoreShopList.
        ApiRequests.getStoreShopList(context, storeInfo.store_id, 0, currentPage, new StoreShopListCallback(context));
    }

    private void loadNextPage() {
        isFirstPageLoad = false;
        // Incremented before the request; the callback rolls it back if the request fails, so the
        // next pull-up asks for the same page again.
        currentPage++;
        ApiRequests.getStoreShopList(context, storeInfo.store_id, 0, currentPage, new StoreShopListCallback(context));
    }

    /**
     * One instance per request. The field initializer copies currentPage when the load method
     * creates the callback, so each callback keeps the page it asked for even after later loads
     * change currentPage.
     */
    class StoreShopListCallback extends ApiResponseHandler {
        private final int page = currentPage;
        private boolean succeeded;

        public StoreShopListCallback(Context context) {
            super(context);
            // isFirstPageLoad is read here at construction: first-page loads get a blocking
            // loading message, and later pages use the list spinner started in onStart.
            if (isFirstPageLoad)
                withLoading("正在加载列表,请稍候...");
        }

        @Override
        public void onStart() {
            super.onStart();
            //如果不是第一页
            if (!isFirstPageLoad) listView.setRefreshing(true);
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            // shopBean must be replaced before updatePagingMode runs, because that method reads
            // its res list.
            shopBean = new Gson().fromJson(info, StoreShopBean.class);
            LogUtil.logError(shopBean.toString());
            succeeded = true;
            // Whether to replace or append is decided by currentPage when the response arrives,
            // not by the captured page.
            if (currentPage == 1) {//如果是第一页
                updatePagingMode();
                adapter.setItems(shopBean.res);
            } else {
                updatePagingMode();
                adapter.addItems(shopBean.res);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Rolls back only a failed page after the first, and only while currentPage still
            // names it. For example, currentPage goes from 2 to 3 and the page-3 request fails, so
            // it returns to 2; if a pull-down has reset it to 1 meanwhile, it stays 1.
            if (!succeeded && page > 1 && currentPage == page) {
                currentPage--;
            }
            // Ends the refresh animation after success and failure alike, since updatePagingMode
            // runs only on success.
            listView.onRefreshComplete();
        }
    }

    // 取消收藏
    class CancelCollectCallback extends ApiResponseHandler {

        public CancelCollectCallback(Context context) {
            super(context);
            withLoading("正在取消,请稍候..");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            ToastUtils.showToast("取消收藏", StoreShopActivity.this.context);
            //变成未收藏样式
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo);
            // The flag is updated before it is handed to the adapter, so list rows show the
            // uncollected state.
            isCollection = false;
            adapter.setCollection(isCollection);
        }
    }

    //收藏的请求的回调
    class CollectCallback extends ApiResponseHandler {

        public CollectCallback(Context context) {
            super(context);
            withLoading("正在收藏,请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            //显示返回信息
            ToastUtils.showToast(info, StoreShopActivity.this.context);
            //变成已经收藏样式
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo_check);
            // Kept together with the icon change so the header and adapter agree on the collected
            // state.
            isCollection = true;
            adapter.setCollection(isCollection);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result is applied only when both codes match; any other result leaves the flag, icon
        // and adapter as they were.
        if (requestCode == REQUEST_COLLECTION && resultCode == RESULT_COLLECTION_CHANGED) {
            // data is dereferenced without a null check. It is only safe when the child set
            // RESULT_COLLECTION_CHANGED with an Intent, which StoreShopDetailsActivity does with
            // the same value 101. The adapter is updated here too.
            isCollection = data.getBooleanExtra("isCollection", false);
            adapter.setCollection(isCollection);
            if (isCollection) {
                collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo_check);
            } else {
                collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a held back key is handled, and returning true consumes it so
        // the default back handling does not also run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            setResult(RESULT_COLLECTION_CHANGED, new Intent().putExtra("isCollection", isCollection));
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
