/*
 * Shows one store's service list with a category filter and a sort/promotion filter, plus a button
 * to collect or uncollect the store. onCreate reads the store JSON, the collection flag, the title
 * and redEnvelope from the launching intent, then builds the views, starts the category request
 * and loads page one. Every list request goes through loadFirstPage or loadNextPage, which pass
 * the shared filter fields (typeId, promoteFilter, orderbyValue) and pageIndex;
 * ServiceListCallback then replaces or extends the adapter and sets which pull directions stay
 * enabled. Each popup rebuilds its view on every open, and its click handlers change the filter
 * fields, clear the list and reload from page one. Leaving the screen returns RESULT_COLLECTION
 * with the current collection flag.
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

public class StoreServiceActivity extends BaseHeadActivity {
    /**
     * Result code returned on both exit paths, the title listener and the back key, always with
     * the current collection flag under the isCollection extra.
     */
    public final static int RESULT_COLLECTION = 0x65;

    private ImageView backgroundImage;//店铺背景图
    private CircleImageView logoImage;//店铺logo图
    private ImageView collectImage;//收藏图标
    private TextView storeNameText;//店铺名
    private TextView codeNumberText;//店铺编号
    private LinearLayout typeLayout;//分类栏
    private TextView typeText;//分类
    private LinearLayout orderbyLayout;//排序栏
    private TextView orderbyText;//按某种方式排序
    private PullToRefreshListView listView;//列表
    private LinearLayout collectionLayout;

    private HomeServiceAdapter serviceAdapter;//服务适配器
    private AllTypeAdapter typeAdapter;//(商品或者服务)分类适配器
    private OrderByAdapter orderByAdapter;//排序适配器
    private PopupWindow popupWindow;//弹出框
    private TextView allTextView;//弹出框分类（或者排序）“全部”（或者综合排序）
    private ImageView allCheckIcon;//弹出框分类“全部”（或者综合排序）
    private ListView popupListView;//ListView显示弹出框分类（或者排序）列表
    private LinearLayout promoteLayout;//弹出框排序
    private TextView promoteTextView;//弹出框排序(限时特惠)文本
    private ImageView promoteCheckIcon;//弹出框排序（限时特惠）选中图标
    /**
     * Either empty or "is_promote"; the promotion option and the sort keys exclude each other, so
     * a non-empty value here goes with an empty orderbyValue.
     */
    private String promoteFilter = "";

    private String title;
    /**
     * Passed only to cancelCollect; the collect and list requests don't take it.
     */
    private final String bizType = "store";//业务类型
    /**
     * Category id sent with each list request; 0 means all categories and is also the initial
     * value.
     */
    private int typeId;
    private int pageIndex = 1;
    /**
     * Not sent to the server; used only in updateListMode to tell a full page (more may follow)
     * from a short last page.
     */
    private int pageSize = 10;
    /**
     * Empty for the default order, otherwise one orderby key from orderByList such as
     * "buy_count_desc".
     */
    private String orderbyValue = "";
    /**
     * 0 while "all" is chosen, 1 after a specific category; it only decides how the popup's "all"
     * row is drawn.
     */
    private int typeFilterState = 0;//默认分类全部选中
    private int orderFilterState = 0;//默认综合排序选中
    /**
     * Initialised from the intent and changed only by the collect and cancel success callbacks.
     */
    private boolean isCollected;//店铺是否收藏
    /**
     * Handed to HomeServiceAdapter when it is built in initViews.
     */
    private String redEnvelope;

    private StoreHomeBean.StoreInfoBean storeInfo;
    private List<AllTypeBean> typeList;
    private ArrayList<GoodsOrderByOrStoresOrderByBean> orderByList;
    /**
     * Holds only the most recently received page, not the whole list shown by the adapter.
     */
    private List<ServiceBean> serviceList;
    /**
     * True for a page-one load, false for a next-page load; ServiceListCallback reads it in its
     * constructor and in onStart, so it must be set before the callback is created.
     */
    private boolean isRefreshing;//是否是下拉刷新模式

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_good);
        // storeInfo must be parsed before initViews, which reads its fields for the header and for
        // every request.
        String storeJson = getIntent().getStringExtra("StoreInfo");
        storeInfo = new Gson().fromJson(storeJson, StoreHomeBean.StoreInfoBean.class);
        isCollected = getIntent().getBooleanExtra("isCollection", false);
        title = getIntent().getStringExtra("title");
        try {
            redEnvelope = getIntent().getStringExtra("redEnvelope");
        } catch (Exception ss) {

        }

        // The listener passed with the title sends the same result as onKeyDown before finishing,
        // so the caller gets the collection state whichever way the screen is left.
        setHeadTitle(title, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_COLLECTION, new Intent().putExtra("isCollection", isCollected));
                finish();
            }
        });
        initViews();
        loadTypes();
        // Four sort options with their server keys; each starts unselected.
        String temp = "[{\"orderby\":\"service_price\",\"name\":\"价格升序\",\"isselect\":\"false\"}, {\"orderby\":\"service_price_desc\",\"name\":\"价格降序\",\"isselect\":\"false\"}, {\"orderby\":\"buy_count\",\"name\":\"销量升序\",\"isselect\":\"false\"}, {\"orderby\":\"buy_count_desc\",\"name\":\"销量降序\",\"isselect\":\"false\"}]";
        orderByList = new Gson().fromJson(temp, new TypeToken<List<GoodsOrderByOrStoresOrderByBean>>() {
        }.getType());
        // This branch iterates orderByList without a null check, so the list must be parsed on the
        // line above first.
        resetSelection(1);
        // Must follow initViews, because the request's callback updates listView and
        // serviceAdapter.
        loadFirstPage();

    }

    private void initViews() {
        backgroundImage = (ImageView) findViewById(R.id.store_background);
        logoImage = (CircleImageView) findViewById(R.id.store_logo);
        storeNameText = (TextView) findViewById(R.id.store_name);
        codeNumberText = (TextView) findViewById(R.id.store_code_number);
        collectImage = (ImageView) findViewById(R.id.store_collect);
        collectionLayout = (LinearLayout) findViewById(R.id.collection_layout);
        // When nobody is logged in, visibility stays as the layout defines it; logged-in members
        // don't see the collect button at all.
        if (SessionCache.isLoggedIn()) {
            if (SessionCache.isMember()) {
                collectionLayout.setVisibility(View.GONE);
            } else {
                collectionLayout.setVisibility(View.VISIBLE);
            }
        }
        // The starting icon mirrors the flag from the intent; the callbacks switch it later.
        if (isCollected) {
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo_check);
        } else {
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo);
        }
        collectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // collectStore or cancelCollect is chosen from the local isCollected, which the two
                // callbacks below update only on a successful reply.
                if (SessionCache.requireLogin(context)) {
                    if (!isCollected) {
                        ApiRequests.collectStore(context, storeInfo.store_id, new CollectCallback(context));
                    } else {
                        ApiRequests.cancelCollect(context, storeInfo.store_id, bizType, new CancelCollectCallback(context));
                    }
                }
            }
        });
        if (!TextUtils.isEmpty(storeInfo.imgs)) {
            ImageLoaderUtil.displayImage(storeInfo.imgs, backgroundImage);
        }
        if (!TextUtils.isEmpty(storeInfo.logo)) {
            ImageLoaderUtil.displayImage(storeInfo.logo, logoImage);
        }
        storeNameText.setText(storeInfo.store_name);
        codeNumberText.setText("店铺编号：" + storeInfo.code_number);

        typeLayout = (LinearLayout) findViewById(R.id.type_layout);
        typeText = (TextView) findViewById(R.id.type);
        typeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTypePopup();
            }
        });
        orderbyLayout = (LinearLayout) findViewById(R.id.orderby_layout);
        orderbyText = (TextView) findViewById(R.id.orderby);
        orderbyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOrderPopup();
            }
        });
        listView = (PullToRefreshListView) findViewById(R.id.list);
        // Both directions start enabled; updateListMode turns pull-up off once a short page shows
        // there is nothing more.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // The (false, true) proxy is the end (pull-up, load more) header and the (true, false)
        // proxy the start (pull-down, refresh) header.
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                // Stamps the header with the current date and time before reloading page one.
                String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                pullToRefreshBase.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadFirstPage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                pullToRefreshBase.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Pull-up asks for the next page; onFinish in ServiceListCallback rolls pageIndex
                // back if that request fails.
                loadNextPage();
            }
        });
        serviceAdapter = new HomeServiceAdapter(context, redEnvelope);
        listView.setAdapter(serviceAdapter);
    }

    private void loadFirstPage() {
        // Set before the callback is built, since its constructor reads the flag to show a loading
        // dialog.
        isRefreshing = true;
        pageIndex = 1;
        // The empty argument is always passed blank here; typeId, promoteFilter and orderbyValue
        // carry the current filters.
        ApiRequests.getServiceList(context, storeInfo.store_id, typeId, promoteFilter,"", orderbyValue, pageIndex, new ServiceListCallback(context));
    }

    private void loadNextPage() {
        isRefreshing = false;
        // Incremented before the request so the callback records the page it is for, e.g. from 2
        // to 3, and requestedPage becomes 3.
        pageIndex++;
        ApiRequests.getServiceList(context, storeInfo.store_id, typeId, promoteFilter,"", orderbyValue, pageIndex, new ServiceListCallback(context));
    }

    /**
     * Uses the size of the page just received: 10 items keeps both directions, fewer (e.g. 7)
     * leaves only pull-down, and more than 10 changes nothing here.
     */
    private void updateListMode() {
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
        // A repeat count of 0 reacts only to the first key-down of a press; the event is consumed
        // so the default back handling doesn't finish without a result.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            setResult(RESULT_COLLECTION, new Intent().putExtra("isCollection", isCollected));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class ServiceListCallback extends ApiResponseHandler {
        /**
         * Field initialisers run when the callback is created, so this captures the page the
         * request was sent for, not the page current when the reply arrives.
         */
        private final int requestedPage = pageIndex;
        /**
         * Stays false unless onInfoString runs; onFinish uses it to tell a failed request from a
         * successful one.
         */
        private boolean succeeded;

        public ServiceListCallback(Context context) {
            super(context);
            // Only page-one loads get a blocking loading dialog; next-page loads use the list's
            // own indicator in onStart.
            if (isRefreshing) {
                withLoading("正在加载列表,请稍候...");
            }
        }

        @Override
        public void onInfoString(String jsonString) {
            super.onInfoString(jsonString);
            serviceList = new Gson().fromJson(jsonString, new TypeToken<List<ServiceBean>>() {
            }.getType());
            LogUtil.logError(serviceList.toString());
            succeeded = true;
            // Branches on the current pageIndex: page 1 replaces the adapter's content, any later
            // page is appended after the items already shown.
            if (pageIndex == 1) {
                updateListMode();
                serviceAdapter.setServices(serviceList);
            } else {
                updateListMode();
                serviceAdapter.appendServices(serviceList);
            }
            serviceAdapter.notifyDataSetChanged();
            serviceAdapter.startRefresh();
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // On failure of a later page, step back so the next pull-up asks for the same page
            // again, e.g. page 3 fails and pageIndex returns to 2. The equality check keeps this
            // from undoing a reset to page 1 made by a newer loadFirstPage.
            if (!succeeded && requestedPage > 1 && pageIndex == requestedPage) {
                pageIndex--;
            }
            // Ends the pull indicator whether the request succeeded or not.
            listView.onRefreshComplete();
        }

        @Override
        public void onStart() {
            super.onStart();
            // A next-page load shows the list's refreshing state instead of the dialog used for
            // page one.
            if (!isRefreshing) {
                listView.setRefreshing(true);
            }
        }
    }

    private void loadTypes() {
        ApiRequests.loadServiceTypes(context, storeInfo.store_id, new ApiResponseHandler(context) {
            @Override
            public void onInfoString(String infoString) {
                super.onInfoString(infoString);
                typeList = new Gson().fromJson(infoString, new TypeToken<List<AllTypeBean>>() {
                }.getType());
                LogUtil.logError(typeList.toString());
                // Clears every isselect flag the server may have sent, so no category starts
                // marked.
                resetSelection(0);
                // If a category was already chosen when the list arrives, its name and mark are
                // restored; the loop doesn't stop at the first match, so every entry with that id
                // is marked.
                if (typeId != 0) {
                    for (int i = 0; i < typeList.size(); i++) {
                        if (typeList.get(i).id == typeId) {
                            typeText.setText(typeList.get(i).name);
                            typeList.get(i).isselect = true;
                        }
                    }
                    typeFilterState = 1;
                }

            }
        });
    }

    // 0: 清除分类选中状态，其它: 清除排序选中状态
    private void resetSelection(int which) {
        // which == 0 touches typeList; any other value touches orderByList. typeList may still be
        // null before its request answers; orderByList must already be loaded.
        if (which == 0) {
            // The category request may not have answered yet, so an unloaded list is simply left
            // alone.
            if (typeList == null) {
                return;
            }
            for (AllTypeBean typeBean : typeList) {
                typeBean.isselect = false;
            }
        } else {
            for (GoodsOrderByOrStoresOrderByBean orderByBean : orderByList) {
                orderByBean.isselect = false;
            }
        }

    }

    private void showTypePopup() {
        // The icon is swapped while the popup is open and put back in the dismiss listener.
        // setBounds is needed because setCompoundDrawables draws with the drawable's own bounds.
        Drawable drawable = (Drawable) context.getResources().getDrawable(R.mipmap.ic_goods_type_icon4);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        typeText.setCompoundDrawables(drawable, null, null, null);

        // A new popup and view are built on every open, and popupWindow is overwritten, so the
        // click handlers below always dismiss the one currently showing.
        LinearLayout popupLayout = new LinearLayout(this);
        popupLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        popupLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View popupView = View.inflate(context, R.layout.popupwindow_goods_type, null);
        allTextView = (TextView) popupView.findViewById(R.id.all);
        allCheckIcon = (ImageView) popupView.findViewById(R.id.type_select);
        // The "all" row is drawn in the selected colour with its check icon only while
        // typeFilterState is 0.
        if (typeFilterState == 0) {
            allTextView.setTextColor(Color.parseColor("#596490"));
            allCheckIcon.setVisibility(View.VISIBLE);
        } else {
            allTextView.setTextColor(Color.parseColor("#444444"));
            allCheckIcon.setVisibility(View.GONE);
        }
        allTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choosing "all" empties the list right away, drops the category filter and
                // reloads page one with the other filters kept.
                serviceAdapter.clearServices();
                typeId = 0;
                typeText.setText("全部分类");
                typeFilterState = 0;
                resetSelection(0);
                loadFirstPage();
                popupWindow.dismiss();
            }
        });
        popupListView = (ListView) popupView.findViewById(R.id.list);
        typeAdapter = new AllTypeAdapter(context);
        popupListView.setAdapter(typeAdapter);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                typeFilterState = 1;
                // The click position indexes typeList directly, so the adapter must show the
                // entries in the same order it received them.
                typeId = typeList.get(position).id;
                typeText.setText(typeList.get(position).name);
                // Clearing first keeps exactly one category marked; setData below redraws the
                // marks.
                resetSelection(0);
                typeList.get(position).isselect = true;
                serviceAdapter.clearServices();
                typeAdapter.setData(typeList);
                loadFirstPage();
                popupWindow.dismiss();
            }
        });
        popupLayout.addView(popupView);
        // Full width and content height, dropped just under the category bar.
        popupWindow = new PopupWindow(popupLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A non-null background, with outside touch enabled, is what lets taps outside the popup
        // dismiss it on older platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(typeLayout, 0, 0);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable drawable = (Drawable) context.getResources().getDrawable(R.mipmap.ic_goods_type_icon);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                typeText.setCompoundDrawables(drawable, null, null, null);
            }
        });

        // typeList may still be null if the category request hasn't answered, in which case the
        // adapter gets null.
        typeAdapter.setData(typeList);
    }

    private void showOrderPopup() {
        Drawable drawable = (Drawable) context.getResources().getDrawable(R.mipmap.ic_goods_type_icon3);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        orderbyText.setCompoundDrawables(null, null, drawable, null);

        LinearLayout popupLayout = new LinearLayout(this);
        popupLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        popupLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View popupView = View.inflate(context, R.layout.popupwindow_goods_type, null);
        allTextView = (TextView) popupView.findViewById(R.id.all);
        allCheckIcon = (ImageView) popupView.findViewById(R.id.type_select);
        // The same popup layout serves both filters; here the "all" row becomes the default order
        // and the promotion row is made visible.
        allTextView.setText("综合排序");
        if (orderFilterState == 0) {
            allTextView.setTextColor(Color.parseColor("#596490"));
            allCheckIcon.setVisibility(View.VISIBLE);
        } else {
            allTextView.setTextColor(Color.parseColor("#444444"));
            allCheckIcon.setVisibility(View.GONE);
        }
        allTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                serviceAdapter.clearServices();
                // The default order clears both the promotion filter and the sort key, and it is
                // the only choice that sets orderFilterState back to 0.
                promoteFilter = "";
                orderbyValue = "";
                orderbyText.setText("综合排序");
                orderFilterState = 0;
                resetSelection(1);
                loadFirstPage();
                popupWindow.dismiss();
            }
        });
        // The "all" row follows orderFilterState, while the promotion row follows promoteFilter,
        // so at most one of them shows as selected.
        promoteLayout = (LinearLayout) popupView.findViewById(R.id.promote_layout);
        promoteLayout.setVisibility(View.VISIBLE);
        promoteTextView = (TextView) popupView.findViewById(R.id.promote);
        promoteCheckIcon = (ImageView) popupView.findViewById(R.id.type_select2);
        if ("is_promote".equals(promoteFilter)) {
            promoteTextView.setTextColor(Color.parseColor("#596490"));
            promoteCheckIcon.setVisibility(View.VISIBLE);
        } else {
            promoteTextView.setTextColor(Color.parseColor("#444444"));
            promoteCheckIcon.setVisibility(View.GONE);
        }
        promoteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                serviceAdapter.clearServices();
                // Promotion and sort key exclude each other: picking promotion blanks
                // orderbyValue, and resetSelection clears every sort mark.
                promoteFilter = "is_promote";
                orderbyValue = "";
                orderbyText.setText("限时特惠");
                orderFilterState = 1;
                resetSelection(1);
                loadFirstPage();
                popupWindow.dismiss();
            }
        });
        popupListView = (ListView) popupView.findViewById(R.id.list);
        orderByAdapter = new OrderByAdapter(context);
        popupListView.setAdapter(orderByAdapter);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                orderFilterState = 1;
                serviceAdapter.clearServices();
                promoteFilter = "";
                // The click position indexes orderByList, the same list given to the adapter
                // below, and picking a sort key clears the promotion filter.
                orderbyValue = orderByList.get(position).orderby;
                orderbyText.setText(orderByList.get(position).name);
                resetSelection(1);
                // Only the chosen entry stays marked after the reset; the list is not handed to
                // the adapter again here.
                orderByList.get(position).isselect = true;
                loadFirstPage();
                popupWindow.dismiss();
            }
        });
        popupLayout.addView(popupView);
        popupWindow = new PopupWindow(popupLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(orderbyLayout, 0, 0);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable drawable = (Drawable) context.getResources().getDrawable(R.mipmap.ic_goods_type_icon2);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                orderbyText.setCompoundDrawables(null, null, drawable, null);
            }
        });

        // orderByList keeps its marks between openings, so the popup shows the last sort key
        // chosen.
        orderByAdapter.setData(orderByList);
    }

    class CollectCallback extends ApiResponseHandler {
        public CollectCallback(Context context) {
            super(context);
            withLoading("正在收藏,请稍候...");
        }

        @Override
        public void onInfoString(String jsonString) {
            super.onInfoString(jsonString);
            // The toast shows the text returned by the server, while the cancel callback below
            // shows a fixed message.
            ToastUtils.showToast(jsonString, StoreServiceActivity.this.context);
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo_check);
            isCollected = true;

        }
    }

    class CancelCollectCallback extends ApiResponseHandler {
        public CancelCollectCallback(Context context) {
            super(context);
            withLoading("正在取消,请稍候..");
        }

        @Override
        public void onInfoString(String jsonString) {
            super.onInfoString(jsonString);
            // Icon and flag change only on a successful reply, so the next click on the collect
            // button chooses collect again.
            ToastUtils.showToast("取消收藏", StoreServiceActivity.this.context);
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo);
            isCollected = false;

        }
    }
}
