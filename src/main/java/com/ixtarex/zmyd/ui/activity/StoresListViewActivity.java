/*
 * Shows a searchable, paged list of stores filtered by keyword, category, region and sort key, and
 * every filter change restarts from page 1. Requests go through loadFirstPage or loadNextPage,
 * which read the shared filter fields (keyword box, selectedTypeId, regionId, orderby) and hand
 * the reply to a StoreListCallback that replaces or appends the adapter's rows. The category and
 * sort pickers are PopupWindows rebuilt on each open. Picking an entry updates the filter field
 * and its label, marks that entry as selected in typeList or orderbyList, and reloads. The region
 * comes back from StoreLocationActivity through onActivityResult. After each page, pull-up stays
 * enabled only while the latest page came back full.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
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
import com.ixtarex.zmyd.adapter.OrderByAdapter;
import com.ixtarex.zmyd.adapter.StoreAdapter;
import com.ixtarex.zmyd.bean.AllTypeBean;
import com.ixtarex.zmyd.bean.GoodsOrderByOrStoresOrderByBean;
import com.ixtarex.zmyd.bean.StoreBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *   商家列表
 */
public class StoresListViewActivity extends BaseHeadActivity {
    private android.widget.ImageView backButton;
    private TextView regionText; //区域
    private EditText keywordInput;
    private android.widget.ImageView searchButton;
    private android.widget.LinearLayout typeLayout;
    private TextView typeText;
    private android.widget.LinearLayout orderbyLayout;
    private TextView orderbyText;
    private PullToRefreshListView pullListView;
    private StoreAdapter storeAdapter;
    /**
     * Holds only the rows of the most recent reply, not the whole list; initViews sets the paging
     * mode from its size.
     */
    private List<StoreBean> stores;

    /**
     * StoreListCallback copies this flag when it is constructed to tell a reload from a next-page
     * request, so it must be set before the callback is created.
     */
    private boolean isRefreshing;  //刷新列表标志
    /**
     * Filled only when the loadTypes reply arrives; clearSelection(0) and the category popup read
     * it.
     */
    private List<AllTypeBean> typeList; //全部分类
    private ListView popupList;
    private PopupWindow popupWindow;
    private AllTypeAdapter typeAdapter;
    private TextView allText;
    private ImageView typeSelectIcon;
    private LinearLayout allLayout;
    /**
     * Sort options built in onCreate; each carries the key passed to searchStores, a label and an
     * isselect flag the popup renders.
     */
    private ArrayList<GoodsOrderByOrStoresOrderByBean> orderbyList;//排序集合
    private OrderByAdapter orderbyAdapter;


    /**
     *
     *  页码信息
     *
     */
    private int selectedTypeId = 101;//分类id
    /**
     * Empty string requests the default 综合排序 order; orderbyMode is 0 then, and 1 once a listed
     * option is chosen.
     */
    private String orderby = "";
    /**
     * 0 until a region is picked; afterwards it comes from the region_id extra, with -1 when that
     * extra is missing.
     */
    private int regionId = 0;
    /**
     * Number of the last page applied to the list; loadFirstPage resets it to 1.
     */
    private int page = 1;
    /**
     * Not sent with requests; it is only compared with the reply size to decide whether another
     * page may exist.
     */
    private int pageSize = 10;
    private int orderbyMode = 0;
    /**
     * Lets loadTypes write the category label only once, even if several types share the selected
     * id.
     */
    private boolean typeLabelSet=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_home_stores_listvew);
        context = StoresListViewActivity.this;
        hideHeadArea();
        setupViews();
        // The category list arrives asynchronously, while the sort list below is built
        // synchronously.
        loadTypes();
        // Two fixed sort options, both unselected; Gson fills the beans from the JSON field names.
        orderbyList = new Gson().fromJson("[{\"orderby\":\"sales_desc\",\"name\":\"销量优先\",\"isselect\":\"false\"}, {\"orderby\":\"collect_desc\",\"name\":\"收藏优先\",\"isselect\":\"false\"}]", new TypeToken<List<GoodsOrderByOrStoresOrderByBean>>() {
        }.getType());
        // Starts with no listed sort option marked, so the popup highlights 综合排序; orderbyList must
        // exist before this call.
        clearSelection(1);
        // The first load uses the initial category, region 0, an empty sort key and whatever the
        // keyword box holds.
        loadFirstPage();
    }

    /**
     *   页码的控制
     */

    private void initViews(){
        // A full page, e.g. 10 rows with pageSize 10, may have a successor, so pull-up stays on. A
        // page of 7 switches to PULL_FROM_START and hides load-more. A reply longer than pageSize
        // leaves the mode unchanged.
        if (stores.size() == pageSize) {
            pullListView.onRefreshComplete();
            pullListView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (stores.size() < pageSize) {
            pullListView.onRefreshComplete();
            pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }
    private void loadFirstPage(){
        // Must come before the callback is constructed, because StoreListCallback reads
        // isRefreshing in its field initializer.
        isRefreshing =true;
        page =1;
        // Rows are cleared before the request, so the list is empty while the reload is in flight
        // and stays empty if no reply is applied.
        storeAdapter.clearStores();
        // The keyword is trimmed, and all current filters go with every request.
        ApiRequests.searchStores(context,keywordInput.getText().toString().trim(),selectedTypeId,regionId,page,orderby,new StoreListCallback(context));
    }

    /**
     * The request asks for page + 1, and page is incremented only when that reply arrives.
     * StoreListCallback compares page with 1 to decide whether to append the results.
     */
    private void loadNextPage()
    {
        // Marks this as a next-page request, so the new callback advances page when its reply
        // lands and shows no loading dialog.
        isRefreshing=false;
        ApiRequests.searchStores(context,keywordInput.getText().toString().trim(),selectedTypeId,regionId,page + 1,orderby,new StoreListCallback(context));
    }

    /**
     *  初始化控件
     */
    private void setupViews(){
        backButton=(ImageView)findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        regionText=(TextView)findViewById(R.id.region);

        regionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked region is handled in onActivityResult under REQUEST_REGION.
                startActivityForResult(new Intent(context,StoreLocationActivity.class),REQUEST_REGION);
            }
        });
        keywordInput=(EditText)findViewById(R.id.keyword);
        searchButton=(ImageView)findViewById(R.id.search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        typeLayout = (LinearLayout)findViewById(R.id.type_layout);
        typeText = (TextView)findViewById(R.id.type);
        typeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypePopup();
            }
        });

        orderbyLayout = (LinearLayout)findViewById(R.id.orderby_layout);
        orderbyText = (TextView)findViewById(R.id.orderby);
        orderbyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrderbyPopup();
            }
        });

        pullListView = (PullToRefreshListView) findViewById(R.id.list);
        // Both gestures start enabled; initViews narrows this after each reply.
        pullListView.setMode(PullToRefreshBase.Mode.BOTH);
        // getLoadingLayoutProxy(false, true) targets the footer shown on pull-up; the (true,
        // false) calls below target the pull-down header.
        pullListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        pullListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        pullListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");

        pullListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        pullListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        pullListView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Before loading, the last-updated label shows the current date and time in
                // abbreviated form.
                String label=DateUtils.formatDateTime(context.getApplicationContext(),System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadFirstPage();
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label=DateUtils.formatDateTime(context.getApplicationContext(),System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadNextPage();
            }
        });

        // The adapter starts empty, and StoreListCallback fills it.
        storeAdapter= new StoreAdapter(context);
        pullListView.setAdapter(storeAdapter);


    }



    private void search(){
        // A blank or whitespace-only keyword shows a toast and sends nothing. The other reload
        // triggers still send the keyword box as it stands.
        if(TextUtils.isEmpty(keywordInput.getText().toString().trim())){
            ToastUtils.showToast("请输入关键字",context);
        }else{
            loadFirstPage();
        }
    }


    /**
     *  显示分类弹窗
     */
    private void showTypePopup() {
        // Shows the open-state icon while the popup is up; onDismiss puts back the closed icon.
        Drawable drawable = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon4);
        /// 这一步必须要做,否则不会显示.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        typeText.setCompoundDrawables(drawable, null, null, null);

        // A fresh container, adapter and PopupWindow are built on every open.
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        View view = View.inflate(context, R.layout.popupwindow_goods_type, null);

        allLayout = (LinearLayout)view.findViewById(R.id.all_layout);
        // The all_layout row is hidden for categories; the sort popup reuses this layout and turns
        // that row into 综合排序.
        allLayout.setVisibility(View.GONE);

        popupList = (ListView)view.findViewById(R.id.list);
        typeAdapter = new AllTypeAdapter(context);
        popupList.setAdapter(typeAdapter);
        popupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes typeList directly, so the adapter must hold that same list
                // in the same order.
                selectedTypeId = typeList.get(position).id;
                typeText.setText(typeList.get(position).name);
                // Clears every category and then marks only the tapped one, so exactly one stays
                // selected.
                clearSelection(0);
                typeList.get(position).isselect = true;

                typeAdapter.setData(typeList);
                // Reloads before dismissing, so the new category applies from page 1.
                loadFirstPage();
                popupWindow.dismiss();
            }
        });

        layout.addView(view);
        // Both popups share this field, and it always refers to the most recently opened one.
        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable, together with outside-touchable, lets a tap outside the popup
        // dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(typeLayout, 0, 0);
        popupWindow.update();

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
            @Override
            public void onDismiss() {
                Drawable drawable = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon);

                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                typeText.setCompoundDrawables(drawable, null, null, null);
            }
        });

        // Data is set after the window is shown; the adapter renders the isselect flags from
        // typeList.
        typeAdapter.setData(typeList);
    }

    private void showOrderbyPopup() {
        Drawable drawable = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon3);

        /// 这一步必须要做,否则不会显示.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        orderbyText.setCompoundDrawables(null, null, drawable, null);

        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        View view = View.inflate(context, R.layout.popupwindow_goods_type, null);

        allText = (TextView)view.findViewById(R.id.all);
        typeSelectIcon = (ImageView)view.findViewById(R.id.type_select);

        // The reused top row becomes the default sort entry.
        allText.setText("综合排序");

        // The default row is highlighted and ticked only while no listed sort option is active.
        if (orderbyMode == 0){
            allText.setTextColor(Color.parseColor("#596490"));
            typeSelectIcon.setVisibility(View.VISIBLE);
        }
        else{
            allText.setTextColor(Color.parseColor("#444444"));
            typeSelectIcon.setVisibility(View.GONE);
        }
        allText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty key asks searchStores for the default order.
                orderby = "";
                orderbyText.setText("综合排序");
                orderbyMode = 0;
                // Unmarks both listed options, so neither shows a tick on the next open.
                clearSelection(1);

                loadFirstPage();

                popupWindow.dismiss();
            }
        });

        popupList = (ListView)view.findViewById(R.id.list);
        orderbyAdapter = new OrderByAdapter(context);
        popupList.setAdapter(orderbyAdapter);
        popupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Mode 1 makes the next open show the default row unhighlighted and without its
                // tick.
                orderbyMode = 1;
                // The position indexes orderbyList, which the adapter receives at the end of this
                // method.
                orderby = orderbyList.get(position).orderby;
                orderbyText.setText(orderbyList.get(position).name);
                clearSelection(1);
                orderbyList.get(position).isselect = true;

                loadFirstPage();
                popupWindow.dismiss();
            }
        });

        layout.addView(view);
        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(orderbyLayout, 0, 0);
        popupWindow.update();

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
            @Override
            public void onDismiss() {
                Drawable drawable = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon2);

                /// 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                orderbyText.setCompoundDrawables(null, null, drawable, null);
            }
        });

        orderbyAdapter.setData(orderbyList);
    }

    private void loadTypes(){
        ApiRequests.getAllTypes(context, new ApiResponseHandler(context){

            @Override
            public void onInfoString(String info) {
                super.onInfoString(info);
                // The reply replaces typeList as a whole, dropping any earlier selection flags.
                typeList = new Gson().fromJson(info,new TypeToken<List<AllTypeBean>>(){}.getType());
                LogUtil.logError(typeList.toString());
                clearSelection(0);

                // Marks the current category again. For example, every entry whose id equals
                // selectedTypeId gets isselect true, and the first one also supplies the label.
                if (selectedTypeId != 0){

                    for(int i=0; i<typeList.size(); i++){
                        if (typeList.get(i).id == selectedTypeId) {
                            // Only the first match sets the label, and the flag stops any later
                            // match from overwriting it.
                            if (typeLabelSet){
                                typeText.setText(typeList.get(i).name);
                                typeLabelSet = false;
                            }
                            typeList.get(i).isselect = true;
                        }

                    }
                }
            }
        });
    }

    // 0：清除分类选中状态，其他：清除排序选中状态
    private  void clearSelection(int parentId){
        // The item-click handlers call this and then mark one entry, which keeps a single
        // selection.
        if (parentId==0)
        {
            for (AllTypeBean item : typeList) {
                item.isselect = false;
            }
        }
        else
        {
            for (GoodsOrderByOrStoresOrderByBean item2 : orderbyList)
            {
                item2.isselect = false;
            }
        }
    }


    // 选择区域的请求码
    public static final int REQUEST_REGION = 11;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled picks only reach super, leaving the filters unchanged.
        if(requestCode == REQUEST_REGION && resultCode == RESULT_OK){
            regionText.setText(data.getStringExtra("name"));
            // -1 is used when the extra is missing, and it is then sent as the region filter.
            regionId = data.getIntExtra("region_id", -1);
            loadFirstPage();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     *         分页加载的数据
     */
    class StoreListCallback extends ApiResponseHandler{

        /**
         * Evaluated after super(context) returns and before the constructor body, so it captures
         * isRefreshing as it was when this callback was built, not when the reply arrives.
         */
        private final boolean nextPage = !isRefreshing;

        public StoreListCallback(Context context) {
            super(context);
            // Only first-page loads show the blocking loading dialog; next-page loads use the pull
            // indicator started in onStart.
            if(isRefreshing){
                withLoading("正在加载列表,请稍候...");
            }
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            // After this, stores holds only this page's rows.
            stores = new Gson().fromJson(info,new TypeToken<List<StoreBean>>(){}.getType());
            LogUtil.logError(stores.toString());
            // Page advances only when a next-page reply arrives. For example, page 1 with a
            // pull-up reply becomes 2 and the rows are appended, while a reload reply keeps page
            // at 1 and replaces the rows.
            if (nextPage) {
                page++;
            }
            if (page==1)
            {
                initViews();
                storeAdapter.setStores(stores);
            }
            else
            {
                initViews();
                storeAdapter.addStores(stores);
            }
            storeAdapter.notifyDataSetChanged();

        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Stops the pull indicator however the request ends, including when no reply was
            // applied and initViews never ran.
            pullListView.onRefreshComplete();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Reads the live flag, not the value captured in nextPage.
            if (!isRefreshing)
            {
                pullListView.setRefreshing(true);
            }
        }
    }
}
