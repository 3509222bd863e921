/*
 * Shows one store's services as a paged, pull-to-refresh list under a store header, with a collect
 * toggle, a category filter popup and a sort/promotion popup. The filter popups change the shared
 * fields typeId, promoteKey and sortKey, clear the adapter and call refresh, which requests page 1
 * again. Pulling up calls loadNextPage for the page after pageIndex, and ServiceListCallback
 * either replaces or appends rows, then updateRefreshMode decides whether pull-up stays available.
 * The collect state is handed back to the caller with RESULT_COLLECTION when the user leaves
 * through the back key or the header.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.AllTypeAdapter;
import com.ixtarex.zmyd.adapter.HomeServiceAdapter;
import com.ixtarex.zmyd.adapter.OrderByAdapter;
import com.ixtarex.zmyd.bean.AllTypeBean;
import com.ixtarex.zmyd.bean.GoodsOrderByOrStoresOrderByBean;
import com.ixtarex.zmyd.bean.ServiceBean;
import com.ixtarex.zmyd.bean.StoreHomeBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class StoreServiceHotAndNewActivity extends BaseHeadActivity {
    private PullToRefreshListView listView;
    private HomeServiceAdapter serviceAdapter;
    private StoreHomeBean.StoreInfoBean storeInfo;
    private LinearLayout collectionLayout;
    private LinearLayout typeLayout;
    private LinearLayout orderByLayout;
    private TextView typeText;
    private TextView orderByText;
    private LinearLayout promoteLayout;//限时特惠
    private TextView promoteText;//限时特惠
    private ImageView promoteSelectIcon;//选中限时特惠时的图标
    /**
     * Current collect state; it starts from the intent extra and flips only in the collect and
     * cancel callbacks, so the toggle always sends the opposite request.
     */
    private boolean isCollection;
    private String title;
    private String storeType = "";
    /**
     * Category id sent to the list request; 0 stands for the "all categories" choice set by the
     * all row.
     */
    private int typeId;
    /**
     * Sort key sent to the list request; empty means default order, otherwise an orderby value
     * from orderByList.
     */
    private String sortKey = "";
    private List<ServiceBean> serviceList;
    private List<AllTypeBean> typeList;
    private ArrayList<GoodsOrderByOrStoresOrderByBean> orderByList;
    /**
     * Marks whether the next ServiceListCallback belongs to a refresh; the callback copies it in
     * its constructor.
     */
    private boolean isRefresh;
    /**
     * Last page that was successfully shown; refresh puts it back to 1 and only an appended page
     * moves it forward.
     */
    private int pageIndex = 1;
    /**
     * Expected rows per page, used only to judge whether more pages may exist.
     */
    private int pageSize = 10;
    private ListView popupListView;
    private TextView allTextView;
    private ImageView typeSelectIcon;
    /**
     * Holds whichever popup was built last, so the item listeners dismiss the popup that is open.
     */
    private PopupWindow popupWindow;
    private ImageView collectImage;
    /**
     * 0 when the "all categories" row is the active choice, 1 after a specific category is picked.
     */
    private int typeSelected = 0;
    /**
     * 0 when default sorting is active, 1 after promotion or an explicit sort is picked.
     */
    private int orderSelected = 0;
    public static final int RESULT_COLLECTION = 101;
    private AllTypeAdapter typeAdapter;
    private OrderByAdapter orderByAdapter;
    private String redEnvelope;
    /**
     * Either empty or "is_promote"; it and sortKey are never both set by the popup handlers.
     */
    private String promoteKey ="";
    private ImageView backgroundImage;
    private CircleImageView logoImage;
    private TextView storeNameView;
    private TextView codeNumberView;
    private final String targetType = "store";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_good);
        // Every view setup and request below reads storeInfo without checks, so the StoreInfo
        // extra has to be present before initViews runs.
        storeInfo = new Gson().fromJson(getIntent().getStringExtra("StoreInfo"), StoreHomeBean.StoreInfoBean.class);
        isCollection = getIntent().getBooleanExtra("isCollection", false);
        title = getIntent().getStringExtra("title");
        storeType = getIntent().getStringExtra("store_type");
        try {
            redEnvelope = getIntent().getStringExtra("redEnvelope");
        } catch (Exception e) {

        }
        // Leaving through the header returns the current collect state, the same as the back key
        // in onKeyDown.
        setHeadTitle(title, new View.OnClickListener() {//最热/最新的标题
            @Override
            public void onClick(View v) {
                setResult(RESULT_COLLECTION, new Intent().putExtra("isCollection", isCollection));
                finish();
            }
        });
        initViews();
        loadTypes();//加载分类
        //排序选项
        String orderByJson = "[{\"orderby\":\"service_price\",\"name\":\"价格升序\",\"isselect\":\"false\"}, {\"orderby\":\"service_price_desc\",\"name\":\"价格降序\",\"isselect\":\"false\"}, {\"orderby\":\"buy_count\",\"name\":\"销量升序\",\"isselect\":\"false\"}, {\"orderby\":\"buy_count_desc\",\"name\":\"销量降序\",\"isselect\":\"false\"}]";
        // Builds the four sort options from a fixed JSON array; this has to happen before
        // resetSelection(1) and before any order popup is shown.
        orderByList = new Gson().fromJson(orderByJson, new TypeToken<List<GoodsOrderByOrStoresOrderByBean>>() {
        }.getType());
        // Clears every isselect flag so no sort option is highlighted at first.
        resetSelection(1);
        // First page request; loadTypes above runs on its own, so the two responses can come back
        // in either order.
        refresh();
    }

    private void initViews() {
        backgroundImage = (ImageView) findViewById(R.id.store_background);
        logoImage = (CircleImageView) findViewById(R.id.store_logo);
        storeNameView = (TextView) findViewById(R.id.store_name);
        codeNumberView = (TextView) findViewById(R.id.store_code_number);
        collectImage = (ImageView) findViewById(R.id.store_collect);
        collectionLayout = (LinearLayout) findViewById(R.id.collection_layout);
        // Logged-in members get no collect button and other logged-in users see it; when nobody is
        // logged in the visibility stays as the layout sets it.
        if(SessionCache.isLoggedIn()){
            if(SessionCache.isMember()){
                collectionLayout.setVisibility(View.GONE);
            }else{
                collectionLayout.setVisibility(View.VISIBLE);
            }
        }
        // The icon mirrors the state passed in by the caller until a collect or cancel response
        // changes it.
        if (isCollection) {//已收藏
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo_check);
        } else {
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo);
        }
        collectionLayout.setOnClickListener(new View.OnClickListener() {//点击收藏
            @Override
            public void onClick(View v) {
                // Nothing is sent unless SessionCache.requireLogin returns true.
                if (SessionCache.requireLogin(context)) {
                    if (!isCollection) {
                        ApiRequests.collectStore(context, storeInfo.store_id, new CollectCallback(context));
                    } else { // 取消收藏
                        ApiRequests.cancelCollect(context, storeInfo.store_id, targetType, new CancelCollectCallback(context));
                    }
                }
            }
        });
        if(!TextUtils.isEmpty(storeInfo.imgs)){
            ImageLoaderUtil.displayImage(storeInfo.imgs,backgroundImage);
        }
        if(!TextUtils.isEmpty(storeInfo.logo)){
            ImageLoaderUtil.displayImage(storeInfo.logo,logoImage);
        }
        storeNameView.setText(storeInfo.store_name);
        codeNumberView.setText( "店铺编号："+storeInfo.code_number);
        typeLayout = (LinearLayout) findViewById(R.id.type_layout);
        typeText = (TextView) findViewById(R.id.type);
        typeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypePopup();
            }
        });
        orderByLayout = (LinearLayout) findViewById(R.id.orderby_layout);
        orderByText = (TextView) findViewById(R.id.orderby);
        orderByLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrderPopup();
            }
        });
        listView = (PullToRefreshListView) findViewById(R.id.list);
        // Both pull directions start enabled; updateRefreshMode narrows this once a short page
        // arrives.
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
                // The refresh header shows the current date and time as its last-updated label
                // before the request is sent.
                String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadNextPage();
            }
        });
        //加红包
        serviceAdapter = new HomeServiceAdapter(context, redEnvelope);
        listView.setAdapter(serviceAdapter);
    }

    private void refresh() {
        // isRefresh must be set before the callback is created, because its constructor copies the
        // flag; for example after three pages pageIndex is 3 and this puts it back to 1.
        isRefresh = true;
        pageIndex = 1;
        ApiRequests.getServiceList(context, storeInfo.store_id,
                typeId, promoteKey, "", sortKey, pageIndex, new ServiceListCallback(context));
    }

    /**
     * Leaves pageIndex alone and asks for the next page, so isRefresh false makes the callback
     * append rows and show the pull indicator in onStart.
     */
    private void loadNextPage() {
        isRefresh = false;
        ApiRequests.getServiceList(context, storeInfo.store_id,
                typeId, promoteKey, "", sortKey, pageIndex + 1, new ServiceListCallback(context));
    }

    private void updateRefreshMode() {
        // Judges only the latest page, not the total; with pageSize 10 a page of 10 rows keeps
        // both directions, while a page of 7 leaves only pull-down so no further page is asked
        // for.
        if (serviceList.size() == pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (serviceList.size() < pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press acts, since repeats are ignored, and returning true stops the
        // default back handling after the result is set.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            setResult(RESULT_COLLECTION, new Intent().putExtra("isCollection", isCollection));
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void loadTypes() {
        ApiRequests.loadServiceTypes(context, storeInfo.store_id,
                new ApiResponseHandler(context) {
                    @Override
                    public void onInfoString(String responseString) {
                        super.onInfoString(responseString);
                        // typeList stays null until this response arrives, which is why the all
                        // row checks it before resetting flags.
                        typeList = new Gson().fromJson(responseString, new TypeToken<List<AllTypeBean>>() {
                        }.getType());
                        LogUtil.logError(typeList.toString());
                        // Drops any selection flags that came from the server so only the local
                        // choice is marked.
                        resetSelection(0);
                        // If a category was already picked before the types arrived, its label and
                        // flag are restored from the fresh list.
                        if (typeId != 0) {
                            for (int i = 0; i < typeList.size(); i++) {
                                if (typeList.get(i).id == typeId) {
                                    typeText.setText(typeList.get(i).name);
                                    typeList.get(i).isselect = true;
                                }
                            }
                            typeSelected = 1;
                        }
                    }
                }
        );
    }

    /**
     * Flag 0 clears the category flags and any other value clears the sort flags; with flag 0,
     * typeList must already be loaded.
     */
    private void resetSelection(int flag) {
        if (flag == 0) {
            for (AllTypeBean bean : typeList) {
                bean.isselect = false;
            }
        } else {
            for (GoodsOrderByOrStoresOrderByBean bean : orderByList) {
                bean.isselect = false;
            }

        }

    }

    private void showTypePopup() {
        // The up arrow goes on the left of the category label while the popup is open; onDismiss
        // below puts the down arrow back.
        Drawable upDrawable = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon4);
        upDrawable.setBounds(0, 0, upDrawable.getMinimumWidth(), upDrawable.getMinimumHeight());
        typeText.setCompoundDrawables(upDrawable, null, null, null);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(params);
        // The popup content is inflated again on every open, so allTextView and typeSelectIcon
        // always point at the newest popup.
        View popupWindow_view = View.inflate(context, R.layout.popupwindow_goods_type, null);
        allTextView = (TextView) popupWindow_view.findViewById(R.id.all);
        typeSelectIcon = (ImageView) popupWindow_view.findViewById(R.id.type_select);
        // The all row gets the selected colour and check mark only while no specific category is
        // chosen.
        if (typeSelected == 0) {
            allTextView.setTextColor(Color.parseColor("#596490"));
            typeSelectIcon.setVisibility(View.VISIBLE);
        } else {
            allTextView.setTextColor(Color.parseColor("#444444"));
            typeSelectIcon.setVisibility(View.GONE);
        }
        allTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Old rows are cleared before the new request so results from the previous
                // category do not stay on screen.
                serviceAdapter.clearServices();
                typeId = 0;
                typeText.setText("全部分类");
                typeSelected = 0;
                if (typeList != null) {
                    resetSelection(0);
                }
                refresh();
                popupWindow.dismiss();
            }
        });
        popupListView = (ListView) popupWindow_view.findViewById(R.id.list);
        typeAdapter = new AllTypeAdapter(context);
        popupListView.setAdapter(typeAdapter);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                typeSelected = 1;
                // position indexes typeList directly because the popup adapter is filled from the
                // same list.
                typeId = typeList.get(position).id;
                typeText.setText(typeList.get(position).name);
                resetSelection(0);
                typeList.get(position).isselect = true;
                serviceAdapter.clearServices();
                // Passing the list again lets the popup adapter redraw with the new isselect flag.
                typeAdapter.setData(typeList);
                refresh();
                popupWindow.dismiss();
            }
        });
        linearLayout.addView(popupWindow_view);
        popupWindow = new PopupWindow(linearLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        // Focusable, outside-touchable and a non-null background together let a tap outside close
        // the popup.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(typeLayout, 0, 0);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //下箭头
                Drawable downDrawable = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon);
                downDrawable.setBounds(0, 0, downDrawable.getMinimumWidth(), downDrawable.getMinimumHeight());
                typeText.setCompoundDrawables(downDrawable, null, null, null);
            }
        });
        typeAdapter.setData(typeList);
    }

    private void showOrderPopup() {
        // The order label keeps its arrow on the right, unlike the category label, and onDismiss
        // restores the down arrow.
        Drawable upDrawable = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon3);
        upDrawable.setBounds(0, 0, upDrawable.getMinimumWidth(), upDrawable.getMinimumHeight());
        orderByText.setCompoundDrawables(null, null, upDrawable, null);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(params);
        View popupWindow_view = View.inflate(context, R.layout.popupwindow_goods_type, null);
        allTextView = (TextView) popupWindow_view.findViewById(R.id.all);
        typeSelectIcon = (ImageView) popupWindow_view.findViewById(R.id.type_select);
        // The same popup layout is reused, with its all row relabelled as the default sort.
        allTextView.setText("综合排序");
        if (orderSelected == 0) {
            allTextView.setTextColor(Color.parseColor("#596490"));
            typeSelectIcon.setVisibility(View.VISIBLE);
        } else {
            allTextView.setTextColor(Color.parseColor("#444444"));
            typeSelectIcon.setVisibility(View.GONE);
        }
        allTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing the default clears both the promotion and the sort key.
                serviceAdapter.clearServices();
                promoteKey = "";
                sortKey = "";
                orderByText.setText("综合排序");
                orderSelected = 0;
                resetSelection(1);
                refresh();
                popupWindow.dismiss();
            }
        });

        //加入限时特惠
        promoteLayout = (LinearLayout) popupWindow_view.findViewById(R.id.promote_layout);
        // The promotion row exists in the shared layout but is only made visible in this popup.
        promoteLayout.setVisibility(View.VISIBLE);
        promoteText = (TextView)popupWindow_view.findViewById(R.id.promote);
        promoteSelectIcon = (ImageView)popupWindow_view.findViewById(R.id.type_select2);
        // The promotion row is marked only while promoteKey holds "is_promote".
        if("is_promote".equals(promoteKey)){
            promoteText.setTextColor(Color.parseColor("#596490"));
            promoteSelectIcon.setVisibility(View.VISIBLE);
        }else{
            promoteText.setTextColor(Color.parseColor("#444444"));
            promoteSelectIcon.setVisibility(View.GONE);
        }
        promoteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceAdapter.clearServices();
                // Picking the promotion clears sortKey, and picking a sort item clears promoteKey,
                // so only one of them is sent.
                promoteKey = "is_promote";
                sortKey = "";
                orderByText.setText("限时特惠");
                // orderSelected is 1 for both promotion and explicit sort, so the default row
                // loses its highlight either way.
                orderSelected = 1;
                resetSelection(1);
                refresh();
                popupWindow.dismiss();
            }
        });

        popupListView = (ListView) popupWindow_view.findViewById(R.id.list);
        orderByAdapter = new OrderByAdapter(context);
        popupListView.setAdapter(orderByAdapter);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {//排序 item点击
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                orderSelected = 1;
                serviceAdapter.clearServices();
                promoteKey = "";
                // The key comes from the tapped option; for example position 1 sends
                // "service_price_desc".
                sortKey = orderByList.get(position).orderby;
                orderByText.setText(orderByList.get(position).name);
                resetSelection(1);
                orderByList.get(position).isselect = true;
                refresh();
                popupWindow.dismiss();
            }
        });
        linearLayout.addView(popupWindow_view);
        popupWindow = new PopupWindow(linearLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(orderByLayout, 0, 0);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //下箭头
                Drawable downDrawable = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon2);
                downDrawable.setBounds(0, 0, downDrawable.getMinimumWidth(), downDrawable.getMinimumHeight());
                orderByText.setCompoundDrawables(null, null, downDrawable, null);
            }
        });
        orderByAdapter.setData(orderByList);
    }

    class ServiceListCallback extends ApiResponseHandler {
        /**
         * Snapshot of isRefresh at creation, so a later refresh or next-page call cannot change
         * how this response is handled.
         */
        private final boolean refreshing;

        public ServiceListCallback(Context context) {
            super(context);
            refreshing = isRefresh;
            if (isRefresh) {
                // The loading dialog is shown only for refreshes; next-page loads rely on the pull
                // indicator.
                withLoading("正在加载列表,请稍候...");
            }
        }

        @Override
        public void onInfoString(String responseString) {
            super.onInfoString(responseString);
            // serviceList holds only the latest page, which updateRefreshMode measures.
            serviceList = new Gson().fromJson(responseString, new TypeToken<List<ServiceBean>>() {
            }.getType());
            LogUtil.logError(serviceList.toString());
            // A refresh replaces the adapter's rows and later pages are appended. pageIndex
            // advances only when a later page arrives, so a failed page is requested again.
            if (refreshing) {
                updateRefreshMode();//更新列表上拉/下拉状态
                serviceAdapter.setServices(serviceList);
            } else {
                pageIndex++;
                updateRefreshMode();//更新列表上拉/下拉状态
                serviceAdapter.appendServices(serviceList);
            }
            // The adapter is told to redraw after either setting or appending rows.
            serviceAdapter.notifyDataSetChanged();
            serviceAdapter.startRefresh();
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Stops the pull indicator in the list once the request finishes.
            listView.onRefreshComplete();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Reads the live isRefresh field, so for next-page loads the list shows its refreshing
            // state while the request runs.
            if (!isRefresh) {
                listView.setRefreshing(true);
            }
        }
    }

    class CollectCallback extends ApiResponseHandler {
        public CollectCallback(Context context) {
            super(context);
            withLoading("正在收藏,请稍候...");
        }

        @Override
        public void onInfoString(String responseString) {
            super.onInfoString(responseString);
            // The toast shows the server's response text as it is.
            ToastUtils.showToast(responseString, context);
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo_check);
            // Flipping the flag here makes the next tap send a cancel request.
            isCollection = true;
        }
    }

    class CancelCollectCallback extends ApiResponseHandler {
        public CancelCollectCallback(Context context) {
            super(context);
            withLoading("正在取消,请稍候..");
        }

        @Override
        public void onInfoString(String responseString) {
            super.onInfoString(responseString);
            // The cancel toast uses a fixed message rather than the response text.
            ToastUtils.showToast("取消收藏", context);
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo);
            // Resetting the flag makes the next tap send a collect request again.
            isCollection = false;
        }
    }
}
