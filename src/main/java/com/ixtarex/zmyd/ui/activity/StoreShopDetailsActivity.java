/*
 * Shows a store header and a paged goods list for one store and one shoppe id, loaded through
 * getStoreShopDetails into StoreShopGoodsAdapter. Paging works as on the store screen: pull-down
 * resets to page 1 and replaces items, pull-up advances currentPage and appends, and each
 * StoreShopDetailsListCallback keeps the page it asked for so that a failed later page can be
 * undone. Collect and cancel requests update the header icon and, through ShopsActivity's static
 * adapter, the store's row in the shop list. On close, the collection state is returned under
 * result code 101.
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
import com.ixtarex.zmyd.adapter.StoreShopGoodsAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.StoreHomeBean;
import com.ixtarex.zmyd.bean.StoreShopDetailsBean;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CircleImageView;

/**
 * Needs the "StoreInfo" JSON extra; "shoppe_id" defaults to -1 and "isCollection" defaults to
 * false when those extras are absent.
 */
public class StoreShopDetailsActivity extends BaseHeadActivity {

    /**
     * Used as a result code, not a request code. Its value 101 equals
     * StoreShopActivity.RESULT_COLLECTION_CHANGED, so that screen's onActivityResult accepts it.
     */
    public static final int REQUEST_COLLECTION_RESULT = 101;

    private StoreHomeBean.StoreInfoBean storeInfo;
    private boolean isCollection;
    private String title;
    /**
     * Sent with every page request alongside store_id, and is -1 when the extra is missing.
     */
    private int shoppeId;
    private String redEnvelope;//红包

    private ImageView backgroundImage;
    private CircleImageView logoImage;
    private TextView nameText;
    private TextView codeText;
    private ImageView collectImage;

    private LinearLayout goodsTypeLayout;
    private PullToRefreshListView listView;
    private StoreShopGoodsAdapter adapter;

    private StoreShopDetailsBean shopDetailsBean;
    private int currentPage = 1;
    /**
     * A page with fewer items than this turns pull-up paging off.
     */
    private int pageSize=10;
    /**
     * True while the latest request is for page 1, and picks a blocking loading message over the
     * list spinner.
     */
    private boolean isFirstPageLoad;
    private LinearLayout collectLayout;
    private final String storeType="store";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_good);
        storeInfo = new Gson().fromJson(getIntent().getStringExtra("StoreInfo"), StoreHomeBean.StoreInfoBean.class);

        isCollection = getIntent().getBooleanExtra("isCollection", false);
        title = getIntent().getStringExtra("title");
        shoppeId = getIntent().getIntExtra("shoppe_id",-1);
        // Any exception from the read leaves redEnvelope null and lets onCreate continue.
        try {
            redEnvelope = getIntent().getStringExtra("redEnvelope");
        }catch (Exception e){

        }
        setHeadTitle(title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(REQUEST_COLLECTION_RESULT, new Intent().putExtra("isCollection",isCollection));
                finish();
            }
        });
        // Views and the adapter must exist before loadFirstPage, because its callback uses them.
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

        // Hidden only for a logged-in member; logged-out users see the button, and a tap must
        // still pass requireLogin before any request is sent.
        if (SessionCache.isLoggedIn() && SessionCache.isMember()) {
            collectLayout.setVisibility(View.GONE);
        } else {
            collectLayout.setVisibility(View.VISIBLE);
        }
        if (isCollection) {
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo_check);
        } else {
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo);
        }

        collectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(SessionCache.requireLogin(context)) {
                    if (!isCollection) {
                        ApiRequests.collectStore(context, storeInfo.store_id, new ApiResponseHandler(context) {
                            @Override
                            public void onStart() {
                                super.onStart();
                                // Here the loading message is set in onStart, when the request
                                // begins, rather than in the constructor.
                                withLoading("正在收藏,请稍候...");
                            }

                            @Override
                            public void onInfoString(String info) {
                                super.onInfoString(info);
                                ToastUtils.showToast(info, StoreShopDetailsActivity.this.context);
                                collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo_check);
                                isCollection = true;
                                //同步店铺列表中的收藏状态
                                try {
                                    // Any exception from the static adapter, including a
                                    // NullPointerException if that field is null, is caught and
                                    // ignored, so the local collected state still stands. 1 is
                                    // passed after collecting and 0 after cancelling.
                                    ShopsActivity.adapter.updateCollection(storeInfo.store_id, 1);
                                } catch (Exception e) {

                                }
                            }
                        });
                    } else {
                        ApiRequests.cancelCollect(context, storeInfo.store_id,storeType, new ApiResponseHandler(context) {
                            @Override
                            public void onStart() {
                                super.onStart();
                                withLoading("正在取消,请稍候..");
                            }

                            @Override
                            public void onInfoString(String info) {
                                super.onInfoString(info);
                                ToastUtils.showToast("取消收藏", StoreShopDetailsActivity.this.context);
                                collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo);
                                // The flag is cleared only after the server has answered, so a
                                // failed cancel keeps the screen showing the store as collected.
                                isCollection = false;
                                //同步店铺列表中的收藏状态
                                try {
                                    ShopsActivity.adapter.updateCollection(storeInfo.store_id, 0);
                                } catch (Exception e) {

                                }
                            }
                        });
                    }
                }
            }
        });
        // bgimgs is only a fallback: it loads when imgs is empty, and a non-empty imgs takes over
        // in the next check.
        if(TextUtils.isEmpty(storeInfo.imgs) && !TextUtils.isEmpty(storeInfo.bgimgs)){
            ImageLoaderUtil.displayImage(storeInfo.bgimgs,backgroundImage);
        }
        if (!TextUtils.isEmpty(storeInfo.imgs)) {
            ImageLoaderUtil.displayImage(storeInfo.imgs, backgroundImage);
        }
        if (!TextUtils.isEmpty(storeInfo.logo)) {
            ImageLoaderUtil.displayImage(storeInfo.logo, logoImage);
        }
        nameText.setText(storeInfo.store_name);
        codeText.setText("店铺编号：" + storeInfo.code_number);

        goodsTypeLayout = (LinearLayout) findViewById(R.id.goods_type_layout);
        // The goods-type row in this layout is always hidden on this screen.
        goodsTypeLayout.setVisibility(View.GONE);

        listView = (PullToRefreshListView) findViewById(R.id.list);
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
        // This adapter receives only the red envelope extra, and no store or collection state.
        adapter = new StoreShopGoodsAdapter(context,redEnvelope);
        listView.setAdapter(adapter);
    }

    private void loadFirstPage(){
        isFirstPageLoad = true;
        currentPage = 1;
        // Page 1 is requested with the shoppe id, and the response replaces the adapter's items.
        ApiRequests.getStoreShopDetails(context, storeInfo.store_id,shoppeId,currentPage,new StoreShopDetailsListCallback(context));
    }

    private void loadNextPage(){
        isFirstPageLoad = false;
        currentPage++;
        // currentPage advances before the request and is restored by the callback if it fails.
        ApiRequests.getStoreShopDetails(context, storeInfo.store_id,shoppeId,currentPage,new StoreShopDetailsListCallback(context));
    }

    //根据分页模式来判断
    private void updatePagingMode(){
        if(shopDetailsBean.res.size()==pageSize){
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        }else if(shopDetailsBean.res.size()<pageSize){
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    /**
     * requestedPage is copied from currentPage at construction, right after loadFirstPage or
     * loadNextPage has set it.
     */
    class StoreShopDetailsListCallback extends ApiResponseHandler{
        private final int requestedPage = currentPage;
        private boolean loaded;

        public StoreShopDetailsListCallback(Context context) {
            super(context);
            // Only first-page loads show the blocking message; later pages rely on the spinner
            // from onStart.
            if (isFirstPageLoad)withLoading("正在加载列表,请稍候...");
        }

        @Override
        public void onStart() {
            super.onStart();
            if (!isFirstPageLoad)listView.setRefreshing(true);
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            // Replaced before updatePagingMode runs, because that method reads its res list.
            shopDetailsBean = new Gson().fromJson(info, StoreShopDetailsBean.class);
            LogUtil.logError(shopDetailsBean.toString());
            loaded = true;
            // Whether to replace or append is chosen from currentPage when the response arrives.
            if(currentPage==1){
                updatePagingMode();
                adapter.setItems(shopDetailsBean.res);
            }else{
                updatePagingMode();
                adapter.addItems(shopDetailsBean.res);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            listView.onRefreshComplete();
            // For example, if page 4 fails while currentPage is still 4, it drops to 3 and the
            // next pull-up asks for page 4 again; a failed page 1, or a page that later loads have
            // moved past, is left alone.
            if(!loaded && requestedPage > 1 && currentPage == requestedPage){
                currentPage--;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the first back key-down and consumes it, returning the collection state
        // under code 101 before closing.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            setResult(REQUEST_COLLECTION_RESULT,new Intent().putExtra("isCollection",isCollection));
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
