/*
 * Shows one store's goods in a pull-to-refresh list, with a store header, a collect toggle, a
 * category filter and a sort or promotion filter. The store, its collected state, the header title
 * and an optional redEnvelope value arrive as intent extras, and the store id from them is sent
 * with every request. Each filter change clears the adapter, stores the new typeId, orderBy or
 * promoteType in fields and calls loadGoods, which restarts at page 1; pulling up calls
 * loadNextPage with the same filters. GoodsListCallback receives each response, replaces or
 * appends rows, and rolls the page back after a failed pull-up. Leaving by the header back button
 * or the back key returns RESULT_COLLECTION_CHANGED with the current collected flag.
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
import com.ixtarex.zmyd.adapter.GoodsGridAdapter;
import com.ixtarex.zmyd.adapter.OrderByAdapter;
import com.ixtarex.zmyd.bean.AllTypeBean;
import com.ixtarex.zmyd.bean.GoodBean;
import com.ixtarex.zmyd.bean.GoodsOrderByOrStoresOrderByBean;
import com.ixtarex.zmyd.bean.StoreHomeBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CircleImageView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The two popups share the popupWindow, allItemText, typeSelectIcon and typeListView fields, and
 * each popup reassigns them when it opens, so they always refer to the popup opened most recently.
 */
public class StoreGoodActivity extends BaseHeadActivity {

    private LinearLayout typeLayout;
    private LinearLayout orderbyLayout;
    private TextView typeText;
    private TextView orderbyView;
    private PullToRefreshListView listView;
    private TextView allItemText;
    private List<AllTypeBean> typeList;
    private ListView typeListView;
    /**
     * Rebuilt on every showTypePopup or showOrderPopup call, so the item click handlers dismiss
     * whichever popup was created last.
     */
    private PopupWindow popupWindow;
    private GoodsGridAdapter goodsAdapter;
    private AllTypeAdapter typeAdapter;
    /**
     * True while the first page is being loaded and false for a pull-up. GoodsListCallback reads
     * it to choose between a blocking loading message and the list's own refreshing indicator.
     */
    private boolean isRefreshing;
    private List<GoodBean> goodsList;
    /**
     * Passed to cancelCollect so the server knows the collected item is a store.
     */
    private final String sourceType = "store";
    /**
     * Category filter sent with every goods request; 0 means all categories and is also the value
     * restored by the all-categories item.
     */
    private int typeId = 0;
    /**
     * Sort key sent with every goods request. It is empty for the default sort or for the
     * promotion filter, and otherwise holds one of the orderby values from orderByList, such as
     * shop_price_desc.
     */
    private String orderBy = "";
    /**
     * One-based page number. loadGoods resets it to 1, loadNextPage increments it, and
     * GoodsListCallback decrements it after a failed pull-up.
     */
    private int page = 1;
    /**
     * Compared against the size of each returned page in onListLoaded; it is not sent with the
     * request.
     */
    private int pageSize = 10;
    private StoreHomeBean.StoreInfoBean storeInfo;
    private LinearLayout collectionLayout;
    private ImageView typeSelectIcon;
    /**
     * Controls whether the all-categories row is highlighted when the category popup opens.
     */
    private int typeFilterMode = 0;// 0全部,1某一个
    private LinearLayout goodsTypeLayout;
    private LinearLayout promoteLayout;// 特惠布局
    private TextView promoteText;
    private ImageView promoteSelectIcon;
    private OrderByAdapter orderAdapter;
    /**
     * Set to 1 for both the promotion filter and any explicit sort, so the default-sort row is
     * highlighted only when neither is active.
     */
    private int orderFilterMode = 0;// 0综合排序,1其他排序
    /**
     * Either empty or "is_promote". The promotion filter and the explicit sorts exclude each
     * other, because choosing one clears the other.
     */
    private String promoteType = "";
    /**
     * Result code set on every exit path, carrying an isCollection extra so the caller can update
     * its own copy of the collected state.
     */
    public static final int RESULT_COLLECTION_CHANGED = 101;
    /**
     * Parsed once in onCreate from a fixed JSON array. Its isselect flags mark the chosen sort for
     * OrderByAdapter.
     */
    private ArrayList<GoodsOrderByOrStoresOrderByBean> orderByList;
    private ImageView backgroundImage;
    private CircleImageView logoImage;
    private TextView storeNameView;
    private TextView codeNumberView;
    private ImageView collectIcon;
    /**
     * Starts from the isCollection extra and changes only after a collect or cancel request
     * succeeds, so it matches what the server has accepted.
     */
    private boolean isCollected;
    private String title;
    /**
     * Read with a try block and handed to GoodsGridAdapter when the adapter is built; it stays
     * null if the extra is absent.
     */
    private String redEnvelope;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_good);

        // initViews and every request read fields of storeInfo, so the StoreInfo extra must be
        // present and hold valid JSON for this activity to start.
        storeInfo = new Gson().fromJson(getIntent().getStringExtra("StoreInfo"), StoreHomeBean.StoreInfoBean.class);
        isCollected = getIntent().getBooleanExtra("isCollection", false);
        title = getIntent().getStringExtra("title");
        try {
            redEnvelope = getIntent().getStringExtra("redEnvelope");
        } catch (Exception e) {
        }
        setHeadTitle(title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the collected state back to the caller, the same way onKeyDown does.
                setResult(RESULT_COLLECTION_CHANGED, new Intent().putExtra("isCollection", isCollected));
                finish();
            }
        });
        // initViews must run first because the loadTypes callback writes to typeText and loadGoods
        // hands its results to goodsAdapter.
        initViews();
        loadTypes();
        Type type = new TypeToken<List<GoodsOrderByOrStoresOrderByBean>>() {
        }.getType();
        String jsonApplyString = "[{\"orderby\":\"shop_price\",\"name\":\"价格升序\",\"isselect\":\"false\"}, {\"orderby\":\"shop_price_desc\",\"name\":\"价格降序\",\"isselect\":\"false\"}, {\"orderby\":\"buy_count\",\"name\":\"销量升序\",\"isselect\":\"false\"}, {\"orderby\":\"buy_count_desc\",\"name\":\"销量降序\",\"isselect\":\"false\"}]";
        orderByList = new Gson().fromJson(jsonApplyString, type);
        // clearSelection(1) walks orderByList, so it is only valid after the parse above; a
        // freshly parsed list starts with every flag already unset.
        clearSelection(1);
        loadGoods();


    }

    private void initViews() {
        backgroundImage = (ImageView) this.findViewById(R.id.store_background);
        logoImage = (CircleImageView) this.findViewById(R.id.store_logo);
        storeNameView = (TextView) this.findViewById(R.id.store_name);
        codeNumberView = (TextView) this.findViewById(R.id.store_code_number);
        collectIcon = (ImageView) this.findViewById(R.id.store_collect);
        collectionLayout = (LinearLayout) this.findViewById(R.id.collection_layout);
        // Visibility is changed only for logged-in users, hidden for members and shown otherwise;
        // for logged-out users the layout's default visibility stays in effect.
        if (SessionCache.isLoggedIn()) {
            if (SessionCache.isMember()) {
                collectionLayout.setVisibility(View.GONE);
            } else {
                collectionLayout.setVisibility(View.VISIBLE);
            }
        }
        if (isCollected) {
            collectIcon.setImageResource(R.mipmap.ic_store_shoucan_logo_check);
        } else {
            collectIcon.setImageResource(R.mipmap.ic_store_shoucan_logo);
        }
        collectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests run only once requireLogin passes. The icon and isCollected change in
                // the callbacks, not here, so a failed request leaves both unchanged.
                if (SessionCache.requireLogin(context)) {
                    if (!isCollected) {
                        ApiRequests.collectStore(context, storeInfo.store_id, new CollectCallback(context));
                    } else {
                        ApiRequests.cancelCollect(context, storeInfo.store_id, sourceType, new CollectCancelCallback(context));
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
        storeNameView.setText(storeInfo.store_name);
        codeNumberView.setText("店铺编号：" + storeInfo.code_number);
        goodsTypeLayout = (LinearLayout) this.findViewById(R.id.goods_type_layout);
        goodsTypeLayout.setVisibility(View.VISIBLE);
        typeLayout = (LinearLayout) this.findViewById(R.id.type_layout);
        typeText = (TextView) this.findViewById(R.id.type);
        typeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypePopup();
            }
        });
        orderbyLayout = (LinearLayout) this.findViewById(R.id.orderby_layout);
        orderbyView = (TextView) this.findViewById(R.id.orderby);
        orderbyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrderPopup();
            }
        });

        listView = (PullToRefreshListView) this.findViewById(R.id.list);
        // BOTH lets a pull-down run loadGoods to refresh from page 1 and a pull-up run
        // loadNextPage to append the next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");// 刷新时
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");// 下来达到一定距离时，显示的提示
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");// 刷新时
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");// 下来达到一定距离时，显示的提示
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                String label = DateUtils.formatDateTime(
                        context.getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadGoods();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(
                        context.getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadNextPage();
            }
        });
        // The adapter must exist before any goods request completes, because GoodsListCallback
        // writes its results straight into it.
        goodsAdapter = new GoodsGridAdapter(context, redEnvelope);
        listView.setAdapter(goodsAdapter);


    }

    /**
     * Marks the request as a first-page load so GoodsListCallback shows a blocking loading
     * message, then asks for page 1 with the current filters. The adapter keeps its old rows until
     * the response replaces them, unless the caller has already cleared it.
     */
    private void loadGoods() {
        isRefreshing = true;
        page = 1;
        ApiRequests.getGoodsList(context, storeInfo.store_id, typeId, promoteType, "", orderBy,
                page, new GoodsListCallback(context));
    }

    private void loadNextPage() {
        isRefreshing = false;
        // The page is advanced before the request and rolled back if the request fails, so the
        // next pull-up asks for this page again.
        page++;
        ApiRequests.getGoodsList(context, storeInfo.store_id, typeId, promoteType, "", orderBy,
                page, new GoodsListCallback(context));
    }


    /**
     * Ends the refresh animation whenever the page holds no more than pageSize items; for example,
     * a page of 10 or of 7 both stop it. onFinish calls onRefreshComplete again on every response,
     * so a page larger than pageSize is handled there too.
     */
    private void onListLoaded() {
        if (goodsList.size() == pageSize) {
            listView.onRefreshComplete();
        } else if (goodsList.size() < pageSize) {
            listView.onRefreshComplete();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled, so held-key repeats go to the default handling.
        // The event is consumed after the result is set so the caller receives the collected flag.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            setResult(RESULT_COLLECTION_CHANGED, new Intent().putExtra("isCollection", isCollected));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fetches the store's categories once. If typeId is already nonzero when they arrive, the
     * matching category is re-marked and its name shown, so the popup highlights the active
     * filter.
     */
    private void loadTypes() {
        ApiRequests.getGoodsTypes(context, storeInfo.store_id, new ApiResponseHandler(context) {
            @Override
            public void onInfoString(String info) {
                super.onInfoString(info);
                Type type = new TypeToken<List<AllTypeBean>>() {
                }.getType();
                typeList = new Gson().fromJson(info, type);
                LogUtil.logError(typeList.toString());
                clearSelection(0);
                if (typeId != 0) {
                    for (int i = 0; i < typeList.size(); i++) {
                        if (typeList.get(i).id == typeId) {
                            typeText.setText(typeList.get(i).name);
                            typeList.get(i).isselect = true;
                        }
                    }
                    typeFilterMode = 1;
                }
            }
        });
    }

    /**
     * A state of 0 resets the category flags and does nothing if the categories have not loaded
     * yet; any other value resets the sort flags, which requires orderByList to be parsed.
     */
    private void clearSelection(int state) {
        if (state == 0) {
            if (typeList == null) {
                return;
            }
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
        // The icon to the left of the category label changes while the popup is open, and the
        // dismiss listener below restores it.
        Drawable nav_up = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon4);
        nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
        typeText.setCompoundDrawables(nav_up, null, null, null);
        LinearLayout view = new LinearLayout(this);
        view.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View typeView = View.inflate(context, R.layout.popupwindow_goods_type, null);
        allItemText = (TextView) typeView.findViewById(R.id.all);
        typeSelectIcon = (ImageView) typeView.findViewById(R.id.type_select);
        if (typeFilterMode == 0) {
            allItemText.setTextColor(Color.parseColor("#596490"));
            typeSelectIcon.setVisibility(View.VISIBLE);
        } else {
            allItemText.setTextColor(Color.parseColor("#444444"));
            typeSelectIcon.setVisibility(View.GONE);
        }
        allItemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the adapter first empties the list at once, and loadGoods then loads
                // page 1 with typeId back at 0.
                goodsAdapter.clear();
                typeId = 0;
                typeText.setText("全部分类");
                typeFilterMode = 0;
                clearSelection(0);
                loadGoods();
                popupWindow.dismiss();
            }
        });
        typeListView = (ListView) typeView.findViewById(R.id.list);
        typeAdapter = new AllTypeAdapter(context);
        typeListView.setAdapter(typeAdapter);
        typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                typeFilterMode = 1;
                goodsAdapter.clear();
                // The selected position indexes typeList directly, so the adapter must hold that
                // same list; it is passed again below after the flag changes.
                typeId = typeList.get(position).id;
                typeText.setText(typeList.get(position).name);
                clearSelection(0);
                typeList.get(position).isselect = true;
                typeAdapter.setData(typeList);
                loadGoods();
                popupWindow.dismiss();
            }
        });
        view.addView(typeView);
        popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set so that taps outside the focusable popup, or the back key,
        // can dismiss it on platform versions that require one.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(typeLayout, 0, 0);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable nav_up = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon);
                nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                typeText.setCompoundDrawables(nav_up, null, null, null);
            }
        });
        // typeList may still be null here if the categories request has not answered yet.
        typeAdapter.setData(typeList);
    }

    private void showOrderPopup() {
        // Mirrors the category popup, but the icon sits to the right of the sort label and the
        // shared layout's promotion row is made visible.
        Drawable nav_up = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon3);
        nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
        orderbyView.setCompoundDrawables(null, null, nav_up, null);
        LinearLayout view = new LinearLayout(this);
        view.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View typeView = View.inflate(context, R.layout.popupwindow_goods_type, null);
        allItemText = (TextView) typeView.findViewById(R.id.all);
        typeSelectIcon = (ImageView) typeView.findViewById(R.id.type_select);
        allItemText.setText("综合排序");
        if (orderFilterMode == 0) {
            allItemText.setTextColor(Color.parseColor("#596490"));
            typeSelectIcon.setVisibility(View.VISIBLE);
        } else {
            allItemText.setTextColor(Color.parseColor("#444444"));
            typeSelectIcon.setVisibility(View.GONE);
        }
        allItemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goodsAdapter.clear();
                promoteType = "";
                orderBy = "";
                orderbyView.setText("综合排序");
                orderFilterMode = 0;
                clearSelection(1);
                loadGoods();
                popupWindow.dismiss();
            }
        });
        promoteLayout = (LinearLayout) typeView.findViewById(R.id.promote_layout);
        promoteLayout.setVisibility(View.VISIBLE);
        promoteText = (TextView) typeView.findViewById(R.id.promote);
        promoteSelectIcon = (ImageView) typeView.findViewById(R.id.type_select2);
        // The promotion row is highlighted from promoteType rather than orderFilterMode, because
        // orderFilterMode is also 1 for explicit sorts.
        if ("is_promote".equals(promoteType)) {
            promoteText.setTextColor(Color.parseColor("#596490"));
            promoteSelectIcon.setVisibility(View.VISIBLE);
        } else {
            promoteText.setTextColor(Color.parseColor("#444444"));
            promoteSelectIcon.setVisibility(View.GONE);
        }
        promoteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting the promotion filter clears any sort key and unmarks every sort entry,
                // so only one of the two filters is ever sent.
                goodsAdapter.clear();
                promoteType = "is_promote";
                orderBy = "";
                orderbyView.setText("限时特惠");
                orderFilterMode = 1;
                clearSelection(1);
                loadGoods();
                popupWindow.dismiss();
            }
        });
        typeListView = (ListView) typeView.findViewById(R.id.list);
        orderAdapter = new OrderByAdapter(context);
        typeListView.setAdapter(orderAdapter);
        typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                orderFilterMode = 1;
                goodsAdapter.clear();
                promoteType = "";
                // For example, the second entry sets orderBy to shop_price_desc and shows that
                // entry's name as the label, while promoteType is cleared.
                orderBy = orderByList.get(position).orderby;
                orderbyView.setText(orderByList.get(position).name);
                clearSelection(1);
                orderByList.get(position).isselect = true;
                loadGoods();
                popupWindow.dismiss();
            }
        });
        view.addView(typeView);
        popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(orderbyLayout, 0, 0);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable nav_up = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon2);
                nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                orderbyView.setCompoundDrawables(null, null, nav_up, null);
            }
        });
        orderAdapter.setData(orderByList);
    }

    /**
     * One instance is created per goods request. It captures the page at creation so that a late
     * failure can tell whether a newer request has already changed the page.
     */
    class GoodsListCallback extends ApiResponseHandler {
        /**
         * Field initializers run after super(context) but before the constructor body, so this
         * holds the page that the request being built will ask for.
         */
        private final int requestedPage = page;
        private boolean loaded;

        public GoodsListCallback(Context context) {
            super(context);
            // Only first-page loads get the blocking loading message; pull-ups rely on the list's
            // refreshing header instead.
            if (isRefreshing) {
                withLoading("正在加载列表,请稍候...");
            }
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            Type type = new TypeToken<List<GoodBean>>() {
            }.getType();
            goodsList = new Gson().fromJson(info, type);
            LogUtil.logError(goodsList.toString());
            loaded = true;
            // Checks the shared page field rather than requestedPage. A response for page 1
            // replaces the rows, and any later page appends to them.
            if (page == 1) {
                onListLoaded();
                goodsAdapter.setItems(goodsList);
            } else {
                onListLoaded();
                goodsAdapter.addItems(goodsList);
            }
            goodsAdapter.notifyDataSetChanged();
            goodsAdapter.startTicking();
        }

        @Override
        public void onFinish() {
            super.onFinish();
            listView.onRefreshComplete();
            // A failed pull-up rolls back the increment made in loadNextPage. For example, page
            // goes from 2 to 3, the request fails, and page returns to 2. If a pull-down has reset
            // page to 1 in the meantime, page no longer equals requestedPage and nothing changes.
            if (!loaded && requestedPage > 1 && page == requestedPage) {
                page--;
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // During a pull-up the list's own refreshing indicator is shown, because the
            // constructor set no loading message for that case.
            if (!isRefreshing) {
                listView.setRefreshing(true);
            }
        }
    }

    /**
     * On success it shows the server's message, switches to the checked icon and sets isCollected,
     * which is later returned to the caller.
     */
    class CollectCallback extends ApiResponseHandler {

        public CollectCallback(Context context) {
            super(context);
            withLoading("正在收藏,请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            ToastUtils.showToast(info, StoreGoodActivity.this.context);
            collectIcon.setImageResource(R.mipmap.ic_store_shoucan_logo_check);
            isCollected = true;
        }
    }

    /**
     * On success it switches back to the unchecked icon and clears isCollected; unlike
     * CollectCallback, it shows fixed toast text instead of the server's message.
     */
    class CollectCancelCallback extends ApiResponseHandler {
        public CollectCancelCallback(Context context) {
            super(context);
            withLoading("正在取消,请稍候..");

        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            ToastUtils.showToast("取消收藏", StoreGoodActivity.this.context);
            collectIcon.setImageResource(R.mipmap.ic_store_shoucan_logo);
            isCollected = false;
        }
    }
}
