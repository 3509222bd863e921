/*
 * Shows one store's goods in a paged pull-to-refresh list, under a header with the store's images,
 * name and code number, a collect toggle, and two drop-down popups for goods type and sort order.
 * The store arrives as a JSON intent extra. Every list request is built from shared fields:
 * typeId, filterKey, orderbyKey, page and storeType. reloadData or loadNextPage sets page and
 * isRefresh before each GoodsListCallback is built, because the callback reads both. Leaving by
 * the head back button or the back key returns the collected flag under RESULT_COLLECTION.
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
import com.ixtarex.zmyd.adapter.GoodsGridAdapter;
import com.ixtarex.zmyd.adapter.OrderByAdapter;
import com.ixtarex.zmyd.adapter.AllTypeAdapter;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.AllTypeBean;
import com.ixtarex.zmyd.bean.GoodBean;
import com.ixtarex.zmyd.bean.GoodsOrderByOrStoresOrderByBean;
import com.ixtarex.zmyd.bean.StoreHomeBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class StoreGoodHotAndNewActivity extends BaseHeadActivity {
    /**
     * Result code used on both exit paths; its intent carries the boolean extra "isCollection"
     * with the current collected state.
     */
    public static final int RESULT_COLLECTION = 101;
    private String title;
    private CircleImageView storeLogo;
    private ImageView storeBackground;
    private TextView storeName,storeCodeNumber;
    private ImageView collectImage;
    private LinearLayout collectionLayout;
    private LinearLayout typeLayout,orderbyLayout;
    private TextView typeText,orderbyText;
    private LinearLayout goodsTypeLayout;
    private PullToRefreshListView listView;
    private GoodsGridAdapter goodsAdapter;
    private TextView popupAllText;
    private ImageView popupTypeSelect;
    private LinearLayout promoteLayout; //限时特惠
    private TextView promoteText;
    private ImageView promoteSelect;
    private ListView popupListView;
    private List<AllTypeBean> typeList;
    private AllTypeAdapter typeAdapter;
    private OrderByAdapter orderbyAdapter;
    private List<GoodBean> goods;
    private PopupWindow popupWindow;
    private ArrayList<GoodsOrderByOrStoresOrderByBean> orderbyList;
    private StoreHomeBean.StoreInfoBean storeInfo;
    /**
     * Starts from the "isCollection" extra and changes only in the collect and cancel success
     * callbacks, so it tracks the last confirmed server state.
     */
    private boolean collected;
    /**
     * Sent only with cancelCollect, to name what kind of item is being un-collected.
     */
    private final String sourceType = "store";
    private String redEnvelope;
    /**
     * 0 means every type; a type popup pick replaces it with that type's id.
     */
    private int typeId = 0;
    /**
     * Empty means default order. The orderby popup keeps it and filterKey mutually exclusive:
     * picking one clears the other.
     */
    private String orderbyKey = "";
    private String storeType = "";
    /**
     * Tells GoodsListCallback whether the request is a page-1 reload (loading dialog) or a next
     * page (footer spinner), so it must be set before the callback is constructed.
     */
    private boolean isRefresh; //判断是否需要显示刷新提示
    private int page = 1; //页数
    /**
     * Not sent with the request; updateListState compares each response's size against it to
     * decide whether another page can exist.
     */
    private int pageSize = 10; //每页条数
    /**
     * Decides whether the popup's top "all" row is drawn as selected.
     */
    private int typeSelected = 0; //0 表示未选择
    private int orderbySelected = 0; //0 表示未选择
    /**
     * Either empty or "is_promote", the limited-time-offer filter.
     */
    private String filterKey = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_good);
        // Everything below dereferences storeInfo, so the caller must put a store JSON object in
        // the "StoreInfo" extra.
        storeInfo = new Gson().fromJson(getIntent().getStringExtra("StoreInfo"), StoreHomeBean.StoreInfoBean.class);
        collected = getIntent().getBooleanExtra("isCollection", false);
        title = getIntent().getStringExtra("title");
        storeType = getIntent().getStringExtra("store_type");

        try {
            // Optional; stays null when absent and is handed as-is to GoodsGridAdapter.
            redEnvelope = getIntent().getStringExtra("redEnvelope");
        } catch (Exception e) {

        }
        // The head back button reports the collected flag the same way onKeyDown does, so the
        // caller learns of a change either way.
        setHeadTitle(title,new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_COLLECTION,new Intent().putExtra("isCollection", collected));
                finish();
            }
        });
        initViews();
        // The types request is asynchronous. typeList stays null until it answers, which
        // clearSelection(0) tolerates.
        loadTypes();
        // The four fixed sort options. Each orderby value becomes orderbyKey when picked, so
        // position 1 sends "shop_price_desc".
        orderbyList = new Gson().fromJson("[" +
                "{\"orderby\":\"shop_price\",\"name\":\"价格升序\",\"isselect\":\"false\"}, " +
                "{\"orderby\":\"shop_price_desc\",\"name\":\"价格降序\",\"isselect\":\"false\"}, " +
                "{\"orderby\":\"buy_count\",\"name\":\"销量升序\",\"isselect\":\"false\"}, "+
                "{\"orderby\":\"buy_count_desc\",\"name\":\"销量降序\",\"isselect\":\"false\"}]",
                new TypeToken<List<GoodsOrderByOrStoresOrderByBean>>(){}.getType());
        // Resets every sort option's flag. It must come after orderbyList is built, since branch 1
        // of clearSelection iterates it unguarded.
        clearSelection(1);
        reloadData();
    }
    private void initViews() {
        storeBackground = (ImageView) findViewById(R.id.store_background);
        storeLogo = (CircleImageView) findViewById(R.id.store_logo);
        storeName = (TextView) findViewById(R.id.store_name);
        storeCodeNumber = (TextView) findViewById(R.id.store_code_number);
        collectImage = (ImageView) findViewById(R.id.store_collect);
        collectionLayout = (LinearLayout) findViewById(R.id.collection_layout);
        // Logged-in members get the layout hidden and logged-in non-members get it shown. When
        // nobody is logged in, the layout keeps its XML visibility.
        if (SessionCache.isLoggedIn()){
            if(SessionCache.isMember()){
                collectionLayout.setVisibility(View.GONE);
            }else {
                collectionLayout.setVisibility(View.VISIBLE);
            }
        }
        if (collected) {
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo_check);
        } else {
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo);
        }

        collectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when requireLogin returns true, then picks collect or cancel from the
                // current flag. The icon and the flag change only in the success callbacks.
                if (SessionCache.requireLogin(context)) {
                    if (!collected) {
                        ApiRequests.collectStore(context, storeInfo.store_id, new CollectCallback(context));
                    } else {
                        ApiRequests.cancelCollect(context, storeInfo.store_id, sourceType, new CancelCollectCallback(context));
                    }
                }
            }
        });

        // Each image loads only for a non-empty URL; otherwise the layout's default drawable
        // stays.
        if (!TextUtils.isEmpty(storeInfo.imgs)) {
            ImageLoaderUtil.displayImage(storeInfo.imgs, storeBackground);
        }
        if (!TextUtils.isEmpty(storeInfo.logo)) {
            ImageLoaderUtil.displayImage(storeInfo.logo, storeLogo);
        }
        storeName.setText(storeInfo.store_name);
         storeCodeNumber.setText("店铺编号："+storeInfo.code_number);

        goodsTypeLayout = (LinearLayout) findViewById(R.id.goods_type_layout);
        goodsTypeLayout.setVisibility(View.VISIBLE);
        typeLayout = (LinearLayout) findViewById(R.id.type_layout);
        typeText = (TextView) findViewById(R.id.type);
        typeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypePopup();
            }
        });

        orderbyLayout= (LinearLayout) findViewById(R.id.orderby_layout);
        orderbyText = (TextView) findViewById(R.id.orderby);
        orderbyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrderbyPopup();
            }
        });

        listView = (PullToRefreshListView) findViewById(R.id.list);
         // Starts with pulls in both directions. updateListState narrows this to pull-down only
         // after a short page.
         listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");// 刚上拉时，显示的提示
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");// 刷新时
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");// 上拉达到一定距离时，显示的提示
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");// 刷新时
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");// 下拉达到一定距离时，显示的提示
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // Stamps the current date and time as the loader's last-updated label before the
                // request goes out; pull-up below does the same.
                String label = DateUtils.formatDateTime(context.getApplicationContext(), System
                        .currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
                listViewPullToRefreshBase.getLoadingLayoutProxy().setLastUpdatedLabel(label);;
                reloadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                String label = DateUtils.formatDateTime(context.getApplicationContext(), System
                        .currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
                listViewPullToRefreshBase.getLoadingLayoutProxy().setLastUpdatedLabel(label);;
                loadNextPage();
            }
        });
        // The adapter is created once here. Later filter changes only clear it or replace and
        // append its items.
        goodsAdapter = new GoodsGridAdapter(context,redEnvelope);
        listView.setAdapter(goodsAdapter);
    }

    /**
     * Restarts at page 1. It does not clear the adapter: the page-1 response replaces the items
     * through setItems, and the popup handlers clear it themselves first.
     */
    private void reloadData(){
        isRefresh = true;
        page = 1;
        ApiRequests.getStoreGoods(context,storeInfo.store_id,typeId,filterKey,"",orderbyKey,page,storeType,new GoodsListCallback(context));

    }

    /**
     * page moves forward before the request. If that request fails, GoodsListCallback.onFinish
     * moves it back, so a failed pull-up from page 2 to 3 leaves page at 2 and the next pull-up
     * asks for 3 again.
     */
    private void loadNextPage(){
        isRefresh = false;
        page ++;
        ApiRequests.getStoreGoods(context,storeInfo.store_id,typeId,filterKey,"",orderbyKey,page,storeType,new GoodsListCallback(context));

    }

    /**收藏的回调*/
    class CollectCallback extends ApiResponseHandler {

        /**
         * The loading dialog shows while the collect request runs.
         */
        public CollectCallback(Context context) {
            super(context);
            withLoading("正在收藏,请稍候...");
        }

        @Override
        public void onInfoString(String str) {
            // Success shows the server's message, switches to the checked icon and marks the store
            // as collected.
            super.onInfoString(str);
            ToastUtils.showToast(str, StoreGoodHotAndNewActivity.this.context);
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo_check);
            collected = true;
        }
    }
    /**取消关注的回调*/
    class CancelCollectCallback extends ApiResponseHandler {

        public CancelCollectCallback(Context context) {
            super(context);
            withLoading("正在取消,请稍候..");
        }

        @Override
        public void onInfoString(String str) {
            super.onInfoString(str);
            // Unlike collecting, this shows a fixed toast text rather than the server's message.
            ToastUtils.showToast("取消收藏", StoreGoodHotAndNewActivity.this.context);
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo);
            collected = false;
        }
    }

 /**商品列表的回调*/

    class GoodsListCallback extends ApiResponseHandler {
        /**
         * Field initialisers run at construction, so this holds the page value of the request this
         * callback belongs to, even if page changes later.
         */
        private final int requestedPage = page;
        /**
         * Set only when onInfoString runs. onFinish reads it to know whether the request failed.
         */
        private boolean succeeded;
        public GoodsListCallback(Context context) {
            super(context);
            // Only page-1 reloads get a blocking dialog; next-page loads use the list footer from
            // onStart instead.
            if (isRefresh) {
                withLoading("正在加载列表,请稍候...");
            }
        }

        @Override
        public void onInfoString(String str) {
            super.onInfoString(str);
            // Replaces the shared goods field with this response's list, which updateListState
            // then measures.
            goods = new Gson().fromJson(str, new TypeToken<List<GoodBean>>(){}.getType());
            LogUtil.logError(goods.toString());
            succeeded = true;
            // Chooses by the current page field. Page 1 replaces the adapter's items, and any
            // later page appends to them.
            if (page == 1){
                updateListState(); //加载列表下拉、上拉事件处理、提示
                goodsAdapter.setItems(goods);
            } else {
                updateListState();
                goodsAdapter.addItems(goods);
            }
            goodsAdapter.notifyDataSetChanged();
            goodsAdapter.startTicking();
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Ends the header or footer spinner whether the request succeeded or not.
            listView.onRefreshComplete();
            // Rolls page back only for a failed next-page request that is still the latest one.
            // With requestedPage 3 and a failure, page 3 becomes 2. If reloadData has already
            // reset page to 1, page no longer equals 3 and nothing changes.
            if (!succeeded && requestedPage > 1 && page == requestedPage) {
                page--;
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Next-page loads show the footer's refreshing state while the request runs.
            if (!isRefresh) {
                listView.setRefreshing(true);
            }
        }
    }
    /**
     * A full page (10 items) keeps both pull directions open. A short page, say 7 items, switches
     * to pull-down only, so pull-up stops until a later full page restores BOTH. A response larger
     * than pageSize leaves the mode unchanged.
     */
    private void updateListState() {
        if (goods.size() == pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (goods.size() < pageSize) {
            listView.onRefreshComplete();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the first down event of a back press. Returning true consumes it, so the
        // default back handling does not also run.
        if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)){
            setResult(RESULT_COLLECTION,new Intent().putExtra("isCollection", collected));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * After the types arrive, every flag is cleared. If typeId is already non-zero, the matching
     * entry is marked and its name shown. typeSelected becomes 1 even when no entry matches.
     */
    private void loadTypes(){
        ApiRequests.getGoodsTypes(context, storeInfo.store_id, new ApiResponseHandler(context){
            @Override
            public void onInfoString(String str) {
                super.onInfoString(str);
                typeList = new Gson().fromJson(str, new TypeToken<List<AllTypeBean>>(){}.getType());
                LogUtil.logError(typeList.toString());
                clearSelection(0);
                if (typeId != 0 ){
                    for (int i = 0; i < typeList.size(); i++) {
                        if (typeList.get(i).id == typeId){
                            typeText.setText(typeList.get(i).name);
                            typeList.get(i).isselect = true;
                        }
                    }
                    typeSelected = 1;
                }
            }
        });
    }

    /**
     * 清空字段
     * @param which    0 表示 店铺所有分类的字段，1表示排序的字段
     */
    private void clearSelection(int which){
        // Branch 0 returns when the types have not loaded yet. Any other value resets the sort
        // options.
        if(which == 0){
            if (typeList == null) {
                return;
            }
            for(AllTypeBean item :typeList){
                item.isselect = false;
            }
        }else{
            for (GoodsOrderByOrStoresOrderByBean item :orderbyList){
                item.isselect=false;
            }
        }

    }
    /**
     * Builds a fresh popup on each open and replaces the popupWindow field. The up-arrow icon
     * shows while it is open and the normal icon returns on dismiss. Every pick clears the list,
     * updates typeId and the label, reloads page 1 and closes the popup.
     */
    private void showTypePopup() {
        /*在PopuWindow显示的时候,将箭头转向上*/
        Drawable drawable= context.getResources().getDrawable(R.mipmap.ic_goods_type_icon4);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
        typeText.setCompoundDrawables(drawable, null, null, null);

        LinearLayout linearLayout = new LinearLayout(this);    //加入所有元素的布局
        linearLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        //头部全部分类的布局
        View view = View.inflate(context,R.layout.popupwindow_goods_type,null);
        popupAllText= (TextView) view.findViewById(R.id.all);
        popupTypeSelect= (ImageView) view.findViewById(R.id.type_select);
        // Highlight colour and tick for the "all" row when no type is chosen; otherwise normal
        // text with no tick.
        if (typeSelected == 0){
            popupAllText.setTextColor(Color.parseColor("#596490"));
            popupTypeSelect.setVisibility(View.VISIBLE);
        }else{
            popupAllText.setTextColor(Color.parseColor("#444444"));
            popupTypeSelect.setVisibility(View.GONE);
        }
        popupAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the list first means the old type's goods don't stay visible while page
                // 1 of the new filter loads.
                goodsAdapter.clear();
                typeId = 0;
                typeText.setText("全部分类");
                typeSelected = 0;
                clearSelection(0);
                reloadData();
                popupWindow.dismiss();
            }
        });
        popupListView = (ListView) view.findViewById(R.id.list);
        typeAdapter = new AllTypeAdapter(context);
        popupListView.setAdapter(typeAdapter);
        //设置item对应的点击事件
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                typeSelected = 1;
                goodsAdapter.clear();
                // The list position indexes typeList directly, because typeAdapter is fed the same
                // list below.
                typeId = typeList.get(position).id;
                typeText.setText(typeList.get(position).name);
                // Flags are cleared before the picked entry is marked, so at most one type shows
                // as selected.
                clearSelection(0);
                typeList.get(position).isselect=true;

                typeAdapter.setData(typeList); //通知listview更新
                reloadData();
                popupWindow.dismiss();

            }
        });
        linearLayout.addView(view);
        // Full width, content height. Setting focusable, outside-touchable and a background
        // drawable lets taps outside the popup or the back key dismiss it.
        popupWindow = new PopupWindow(linearLayout,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(typeLayout, 0, 0);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable drawable= context.getResources().getDrawable(R.mipmap.ic_goods_type_icon);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
                typeText.setCompoundDrawables(drawable, null, null, null);
            }
        });
        typeAdapter.setData(typeList);
    }
    /**
     * Uses the same popup layout as the type popup. Here the top row means default sort, and the
     * limited-time-offer row is shown. The default row and the promote row both clear orderbyKey;
     * the default row and list picks both clear filterKey, so at most one of the two is active.
     */
    private void showOrderbyPopup() {
        /*在PopuWindow显示的时候,将箭头转向上*/
        Drawable drawable= context.getResources().getDrawable(R.mipmap.ic_goods_type_icon3);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
       orderbyText.setCompoundDrawables(null,null,drawable, null);

        LinearLayout linearLayout = new LinearLayout(this);    //加入所有元素的布局
        linearLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        //头部全部分类的布局
        View view = View.inflate(context,R.layout.popupwindow_goods_type,null);
        popupAllText= (TextView) view.findViewById(R.id.all);
        popupTypeSelect= (ImageView) view.findViewById(R.id.type_select);
        // The reused "all" row is relabelled as default ordering.
        popupAllText.setText("综合排序");
        if (orderbySelected == 0){
            popupAllText.setTextColor(Color.parseColor("#596490"));
            popupTypeSelect.setVisibility(View.VISIBLE);
        }else{
            popupAllText.setTextColor(Color.parseColor("#444444"));
            popupTypeSelect.setVisibility(View.GONE);
        }
        popupAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goodsAdapter.clear();
                 filterKey = "";
                orderbyKey = "";
                orderbyText.setText("综合排序");
                orderbySelected = 0;
                clearSelection(1);
                reloadData();
                popupWindow.dismiss();
            }
        });

        //限时特惠布局
        promoteLayout = (LinearLayout) view.findViewById(R.id.promote_layout);
        promoteLayout.setVisibility(View.VISIBLE);
        promoteText = (TextView) view.findViewById(R.id.promote);
        promoteSelect = (ImageView) view.findViewById(R.id.type_select2);
        // The promote row shows as selected while the promote filter is active.
        if ("is_promote".equals(filterKey)) {
            promoteText.setTextColor(Color.parseColor("#596490"));
            promoteSelect.setVisibility(View.VISIBLE);
        }else {
            promoteText.setTextColor(Color.parseColor("#444444"));
            promoteSelect.setVisibility(View.GONE);
        }
        promoteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goodsAdapter.clear();
                filterKey = "is_promote";
                orderbyKey = "";
                orderbyText.setText("限时特惠");
                // The promote choice marks no sort option, but orderbySelected = 1 still keeps the
                // default row from looking selected.
                orderbySelected = 1;
                clearSelection(1);
                reloadData();
                popupWindow.dismiss();
            }
        });

        popupListView = (ListView) view.findViewById(R.id.list);
        orderbyAdapter = new OrderByAdapter(context);
        popupListView.setAdapter(orderbyAdapter);
        //设置item对应的点击事件
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                orderbySelected = 1;
                goodsAdapter.clear();
                filterKey = "";
                // Picking a sort option drops the promote filter and sends that option's key, with
                // the option's name as the label.
                orderbyKey = orderbyList.get(position).orderby;
                orderbyText.setText(orderbyList.get(position).name);
                clearSelection(1);
                orderbyList.get(position).isselect=true;
                reloadData();
                popupWindow.dismiss();

            }
        });
        linearLayout.addView(view);
        popupWindow = new PopupWindow(linearLayout,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(orderbyLayout, 0, 0);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable drawable= context.getResources().getDrawable(R.mipmap.ic_goods_type_icon2);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
                orderbyText.setCompoundDrawables(null,null,drawable, null);
            }
        });
        // The adapter is filled last, with the flags as set by earlier picks, so a reopened popup
        // shows the current choice.
        orderbyAdapter.setData(orderbyList);
    }
}
