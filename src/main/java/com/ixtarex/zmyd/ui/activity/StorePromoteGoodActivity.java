/*
 * Shows one store's header (background, logo, name, number), a paged pull-to-refresh list of its
 * goods and a button that adds the store to or removes it from the user's collection. onCreate
 * parses the store from the intent, builds the views and loads page 1. Pull-down reloads page 1
 * and pull-up asks for the next page; both go through GoodsListCallback, which replaces or appends
 * items and sets the list mode from the size of the page. The page counter and the refreshing flag
 * must be set before a callback is built, because the callback reads both. Leaving by the header
 * button or Back returns isCollection to the caller.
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
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.GoodsGridAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.GoodBean;
import com.ixtarex.zmyd.bean.StoreHomeBean;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CircleImageView;

import java.util.List;

public class StorePromoteGoodActivity extends BaseHeadActivity {
    private ImageView backgroundImage;
    private CircleImageView logoImage;
    private TextView nameText;
    private TextView codeNumberText;
    private ImageView collectImage;
    /**
     * Static, so it outlives this activity and is overwritten by each new instance; it is set from
     * the "StoreInfo" extra in onCreate, restored from this instance's store in onResume, and read
     * by every request below.
     */
    public static StoreHomeBean.StoreInfoBean storeInfo;
    /**
     * This instance's own store, kept so onResume can put it back into the static field after
     * another instance has replaced it.
     */
    private StoreHomeBean.StoreInfoBean ownStoreInfo;
    private PullToRefreshListView listView;
    private GoodsGridAdapter goodAdapter;
    private LinearLayout collectionLayout;
    /**
     * Whether the store is in the user's collection: seeded from the intent, flipped only by a
     * successful collect or cancel response, and sent back as the result on exit.
     */
    private boolean isCollection;
    private String title;
    /**
     * Holds only the last page received, not the whole list; updateLoadState measures it against
     * pageSize.
     */
    private List<GoodBean> goods;

    /**
     * True for a page-1 reload and false for a load-more; each new callback reads it when built
     * and when started, to choose between a blocking loading message and the list's own refreshing
     * indicator.
     */
    private boolean refreshing;
    /**
     * Type tag sent with a cancel request so the server treats the collected item as a store.
     */
    private final String storeType = "store";

    private int page = 1;
    private int pageSize = 10;
    /**
     * Result code the caller receives together with the isCollection extra when this screen
     * closes.
     */
    public static final int RESULT_CODE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_good);

        // The "StoreInfo" extra must hold a store JSON object, because initViews and every list
        // request read fields from the result without a null check.
        storeInfo = new Gson().fromJson(getIntent().getStringExtra("StoreInfo"), StoreHomeBean.StoreInfoBean.class);
        ownStoreInfo = storeInfo;
        isCollection = getIntent().getBooleanExtra("isCollection", false);
        title = getIntent().getStringExtra("title");
        // The header's back button ends the screen with the same result as the Back key in
        // onKeyDown.
        setHeadTitle(title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CODE, new Intent().putExtra("isCollection", isCollection));
                finish();
            }
        });
        initViews();
        // Runs after initViews because the callback drives listView and goodAdapter, which exist
        // only from there on.
        loadGoods();
    }

    @Override
    protected void onResume() {
        super.onResume();
        storeInfo = ownStoreInfo;
    }

    private void initViews() {
        backgroundImage = (ImageView) findViewById(R.id.store_background);
        logoImage = (CircleImageView) findViewById(R.id.store_logo);
        nameText = (TextView) findViewById(R.id.store_name);
        codeNumberText = (TextView) findViewById(R.id.store_code_number);
        collectImage = (ImageView) findViewById(R.id.store_collect);
        collectionLayout = (LinearLayout) findViewById(R.id.collection_layout);
        // Visibility is set only for a logged-in user, hiding the button for members; when logged
        // out it keeps the layout's own visibility, and a tap then goes through requireLogin.
        if (SessionCache.isLoggedIn()) {
            if (SessionCache.isMember()) {
                collectionLayout.setVisibility(View.GONE);
            } else {
                collectionLayout.setVisibility(View.VISIBLE);
            }
        }

        if (isCollection) {
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo_check);
        } else {
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo);
        }

        collectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request sent depends on the current flag, so each tap toggles between
                // collect and cancel, while the icon changes only once the server answers.
                if (SessionCache.requireLogin(context)) {
                    if (!isCollection) {
                        ApiRequests.collectStore(context, storeInfo.store_id,new CollectCallback(context));
                    } else {
                        ApiRequests.cancelCollect(context, storeInfo.store_id,
                                storeType, new CancelCollectCallback(context));
                    }
                }
            }
        });

        // Images load only for non-empty URLs, so an empty value leaves the layout's default image
        // in place.
        if (!TextUtils.isEmpty(storeInfo.imgs))
            ImageLoaderUtil.displayImage(storeInfo.imgs, backgroundImage);
        if (!TextUtils.isEmpty(storeInfo.logo))
            ImageLoaderUtil.displayImage(storeInfo.logo, logoImage);
        nameText.setText(storeInfo.store_name);
        codeNumberText.setText("店铺编号：" + storeInfo.code_number);

        listView = (PullToRefreshListView) findViewById(R.id.list);
        // BOTH allows pull-down reload and pull-up load-more; updateLoadState narrows it to
        // pull-down only once a short page arrives.
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载...");// 刚拉动时显示的提示
        endLabels.setRefreshingLabel("正在加载...");// 刷新时
        endLabels.setReleaseLabel("松开加载更多...");// 拉动达到一定距离时显示的提示
        ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");// 刚拉动时显示的提示
        startLabels.setRefreshingLabel("正在刷新...");// 刷新时
        startLabels.setReleaseLabel("松开刷新数据...");// 拉动达到一定距离时显示的提示
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(context.getApplicationContext(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Resets page to 1, and pull-up comes back on if the first page returns full.
                loadGoods();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(context.getApplicationContext(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadMoreGoods();
            }

        });

        goodAdapter = new GoodsGridAdapter(context);
        listView.setAdapter(goodAdapter);
    }

    private void loadGoods() {
        refreshing = true;
        // A reload starts from page 1 whatever pages were appended before, and the result replaces
        // the adapter's items.
        page = 1;
        ApiRequests.getGoodsList(context, storeInfo.store_id, page,
                new GoodsListCallback(context));

    }

    private void loadMoreGoods() {
        refreshing = false;
        // The page is advanced before the request and rolled back if the load-more fails, so the
        // next pull-up asks for that page again; only loadGoods resets it to 1.
        page++;
        ApiRequests.getGoodsList(context, storeInfo.store_id, page,
                new GoodsListCallback(context));
    }

    // A full page may be followed by more; a short page disables pull-up loading
    private void updateLoadState() {
        // With pageSize 10, a page of 10 items keeps both directions open, while a page of 7
        // leaves only pull-down, so no further request is made past the last page.
        if (goods.size() == pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (goods.size() < pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    class GoodsListCallback extends ApiResponseHandler {
        /**
         * Captures page as it stands when the callback is built, after loadMoreGoods has advanced
         * it, so onFinish knows which page this request asked for.
         */
        private final int requestedPage = page;
        /**
         * Set only by a successful response; onFinish uses it to tell a failed request from a
         * successful one.
         */
        private boolean loaded;

        public GoodsListCallback(Context context) {
            super(context);
            // Only page-1 reloads show the blocking loading message; load-more relies on the
            // list's own indicator, set in onStart.
            if (refreshing)
                withLoading("正在加载列表,请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            goods = new Gson().fromJson(info,
                    new TypeToken<List<GoodBean>>() {
                    }.getType());
            LogUtil.logError(goods.toString());
            loaded = true;
            // Reads the live page field: page 1 replaces the adapter's items with this page, and
            // any later page is appended to them.
            if (page == 1) {
                updateLoadState();
                goodAdapter.setItems(goods);
            } else {
                updateLoadState();
                goodAdapter.addItems(goods);
            }
            goodAdapter.notifyDataSetChanged();
            goodAdapter.startTicking();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Load-more shows the list's refreshing state instead, since no loading message was
            // requested for it.
            if (!refreshing)
                listView.setRefreshing(true);
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Ends the pull indicator whether the request succeeded or failed.
            listView.onRefreshComplete();
            // Rolls back only a failed load-more whose page has not moved since. For example, page
            // 2 is advanced to 3 and the request fails: page returns to 2, and the next pull-up
            // asks for 3 again. A reload in between sets page to 1, so nothing is undone.
            if (!loaded && requestedPage > 1 && page == requestedPage) {
                page--;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back event is handled here; repeats from a held key go to the superclass.
        // Returning true consumes the event after finish.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            setResult(RESULT_CODE, new Intent().putExtra("isCollection", isCollection));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class CollectCallback extends ApiResponseHandler {

        public CollectCallback(Context context) {
            super(context);
            withLoading("正在收藏,请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            // Shows the server's info text; the icon and the flag change only here, after the
            // server confirms.
            ToastUtils.showToast(info, context);
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo_check);
            isCollection = true;
        }
    }

    class CancelCollectCallback extends ApiResponseHandler {

        public CancelCollectCallback(Context context) {
            super(context);
            withLoading("正在取消,请稍候..");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            // Shows a fixed message rather than the response text, then restores the icon for a
            // store that is not collected.
            ToastUtils.showToast("取消收藏",context);
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo);
            isCollection = false;
        }

    }

}
