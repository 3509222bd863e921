/*
 * Shows a paged, pull-to-refresh list of goods for one store, narrowed by category, keyword, a
 * promotion filter and a sort order. Each of these choices restarts the list from page 1. onCreate
 * wires the views first, then starts the category request and the first goods request, and both
 * answers arrive later through ApiResponseHandler subclasses. The query state (typeId, filter,
 * keyword, orderBy, page) lives in fields shared by the popups, the search box and the pull
 * handlers, and each request reads it when it is sent. GoodsListCallback remembers the page it
 * asked for, shows the result, decides whether pull-up stays enabled and steps page back when a
 * next-page load delivers no data.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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
import com.ixtarex.zmyd.adapter.GoodsGridAdapter;
import com.ixtarex.zmyd.adapter.OrderByAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.AllTypeBean;
import com.ixtarex.zmyd.bean.GoodBean;
import com.ixtarex.zmyd.bean.GoodsOrderByOrStoresOrderByBean;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class GoodsListViewActivity extends BaseHeadActivity {
    private PullToRefreshListView refreshListView;
    private GoodsGridAdapter goodsAdapter;
    private List<GoodBean> goodsList;
    /**
     * True for a page-1 reload and false for a next-page load. GoodsListCallback's constructor and
     * onStart read it to choose between a loading message and the list's own spinner.
     */
    private boolean isRefresh;
    /**
     * storeId and typeId are -1 when the intent has no such extra, and both are sent with every
     * goods request.
     */
    private  int storeId;
    private  int typeId;
    private ImageView backButton;
    private EditText keywordEdit;
    private ImageView searchButton;
    private LinearLayout typeLayout;
    private TextView typeText;
    private LinearLayout orderByLayout;
    private TextView orderByText;
    /**
     * Sort key sent with requests, where empty means the default order. It is taken from
     * orderByList entries and is emptied whenever the promotion filter is chosen.
     */
    private  String orderBy="";
    private int page = 1;
    /**
     * Not sent with the request; it is only compared with the number of items returned to decide
     * whether another page may exist.
     */
    private int pageSize = 10;
    private List<AllTypeBean> typeList;
    private PopupWindow popupWindow;
    private TextView allTypeText;
    private ImageView typeSelectIcon;
    private ListView popupListView;
    private AllTypeAdapter categoryAdapter;
    /**
     * 0 while "all categories" is the choice and 1 once a category is picked. It drives the
     * highlight of the "all" row in the category popup.
     */
    private int typeSelected = 0;
    /**
     * 0 for the default sort and 1 for either the promotion option or a sort entry.
     */
    private int orderBySelected = 0;
    private ArrayList<GoodsOrderByOrStoresOrderByBean> orderByList;
    private OrderByAdapter orderByAdapter;
    private LinearLayout promoteLayout;
    private TextView promoteText;
    private ImageView promoteSelectIcon;
    /**
     * "is_promote" when the promotion option is chosen, otherwise empty.
     */
    private String filter="";
    private String keyword="";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main_home_goods_listvew);
        storeId=getIntent().getIntExtra("store_id",-1);
        typeId=getIntent().getIntExtra("type_id",-1);
        hideHeadArea();
        // Must run before reloadGoods, which clears the adapter that bindViews creates.
        bindViews();
        // The category answer arrives asynchronously, so the goods request started below may be
        // answered first.
        loadTypes();
        String jsonStr="[{\"orderby\":\"shop_price\",\"name\":\"价格升序\",\"isselect\":\"false\"}, {\"orderby\":\"shop_price_desc\",\"name\":\"价格降序\",\"isselect\":\"false\"},"
                +"{\"orderby\":\"buy_count\",\"name\":\"销量升序\",\"isselect\":\"false\"},{\"orderby\":\"buy_count_desc\",\"name\":\"销量降序\",\"isselect\":\"false\"}]";
        Gson gson = new Gson();
        // The sort options are fixed here rather than fetched. Each entry's orderby is sent as the
        // sort key and its name is shown as the label.
        orderByList = gson.fromJson(jsonStr,
                new TypeToken<List<GoodsOrderByOrStoresOrderByBean>>() {
                }.getType());
        // Needs orderByList already parsed, because clearing the sort list iterates it.
        clearSelections(1);
        reloadGoods();
    }
    /*
    根据返回数量设置刷新模式
     */
    private void initViews() {
        // Example: 10 items returned equals pageSize, so pull-up stays enabled for page 2. 7 items
        // marks the last page, so only pull-down remains. More than 10 matches neither branch and
        // leaves the mode unchanged.
        if (goodsList.size() == pageSize) {
            refreshListView.onRefreshComplete();
            refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (goodsList.size() < pageSize) {
            refreshListView.onRefreshComplete();
            refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }
    /*
    刷新列表
     */
    private void reloadGoods() {
        // isRefresh and page must be set before the callback is built, because its constructor and
        // requestedPage read them.
        isRefresh = true;
        page = 1;
        // The old rows go at once. Page 1's reply then fills the adapter through setItems.
        goodsAdapter.clear();
        ApiRequests.getGoodsList(context, storeId,typeId,filter,keyword,orderBy,page, new GoodsListCallback(context));
    }
    /*
    加载下一页数据
     */
    private void loadNextPage() {
        isRefresh = false;
        // Incremented before the request and rolled back if the request fails, so the next
        // pull-up asks for that page again.
        page++;
        // Reuses the current filter fields, so later pages follow whatever query the last reload
        // used.
        ApiRequests.getGoodsList(context, storeId,typeId,filter,keyword,orderBy,page, new GoodsListCallback(context));
    }
    /*
    初始化事件
     */
    private void bindViews() {
        backButton=(ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                finish();
            }
        });
        keywordEdit=(EditText)findViewById(R.id.good_keyword);
        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both the keyboard's search action and the search button lead to the same
                // search().
                if(actionId ==EditorInfo.IME_ACTION_SEARCH){
                    search();
                }
                // Returning false leaves the editor action unconsumed, so the keyboard's default
                // handling still runs after the search starts.
                return false;
            }
        });
        searchButton=(ImageView) findViewById(R.id.good_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                search();
            }
        });
        typeLayout=(LinearLayout) findViewById(R.id.type_layout);
        typeText=(TextView) findViewById(R.id.type);
        typeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypePopup();
            }
        });
        orderByLayout=(LinearLayout) findViewById(R.id.orderby_layout);
        orderByText=(TextView) findViewById(R.id.orderby);
        orderByLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                showOrderByPopup();
            }
        });
        refreshListView = (PullToRefreshListView) findViewById(R.id.list);
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        // The (false, true) proxies label the pull-up footer; the (true, false) proxies below
        // label the pull-down header.
        refreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        refreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        refreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        refreshListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        refreshListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        refreshListView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");

        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh (PullToRefreshBase<ListView> refreshView) {
                // The last-updated label records when the pull happened, not when data arrived.
                String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                reloadGoods();
            }
            @Override
            public void onPullUpToRefresh (PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadNextPage();
            }
        });
        // Created only here, so every later use of goodsAdapter depends on bindViews having run.
        goodsAdapter = new GoodsGridAdapter(context);
        refreshListView.setAdapter(goodsAdapter);

    }
    /*
    读取商品分类列表
     */
    private void loadTypes() {
        // A guest sends member type 0; a logged-in user sends the cached member_type.
        int member_type=0;
        if(SessionCache.isLoggedIn()){
            member_type=SessionCache.getUserInfo().member_type;
        }
        ApiRequests.getGoodsTypes(context,member_type, new ApiResponseHandler(context) {
            @Override
            public void onInfoString (String infoString) {
                super.onInfoString(infoString);
                Gson gson = new Gson();
                typeList = gson.fromJson(infoString,
                        new TypeToken<List<AllTypeBean>>() {
                        }.getType());
                LogUtil.logError(typeList.toString());
                // Clears only top-level flags. Child entries keep whatever the server sent.
                clearSelections(0);
                // typeId is -1 when the intent had no type_id, which also enters this branch.
                // typeSelected is then set to 1 even when no entry matched, so the "all" row is
                // not highlighted.
                if(typeId!=0){
                    // Checks each top-level entry, then its children. Example: typeId 12 matching
                    // a child of the third entry puts that child's name in typeText. The inner
                    // break ends only the child loop, so the outer scan goes on over later
                    // entries.
                    for(int i=0;i<typeList.size();i++){
                        if(typeList.get(i).id==typeId){
                            typeText.setText(typeList.get(i).name);
                            typeList.get(i).isselect=true;
                            break;
                        }else if(typeList.get(i).child!=null&&typeList.get(i).child.size()>0){
                            for(int j=0;j<typeList.get(i).child.size();j++){
                                if(typeList.get(i).child.get(j).id==typeId){
                                    typeText.setText(typeList.get(i).child.get(j).name);
                                    typeList.get(i).child.get(j).isselect=true;
                                    break;
                                }
                            }
                        }

                    }
                    typeSelected=1;
                }

            }
        });
    }
    /*
    清除分类或排序选中状态
     */
    private  void clearSelections(int item){
        // 0 clears the category list; any other value clears the sort list. Category clearing
        // does nothing until typeList has loaded.
        if(item==0){
            if (typeList != null) {
                for (AllTypeBean type : typeList) {
                    type.isselect = false;
                }
            }
        }else{
            for (GoodsOrderByOrStoresOrderByBean type : orderByList) {
                type.isselect = false;
            }
        }
    }
    /*
    显示分类选择弹窗
     */
    private void showTypePopup() {
        // Shows a different icon while the popup is open; the dismiss listener restores
        // ic_goods_type_icon.
        Drawable drawable = context.getResources().getDrawable(
                R.mipmap.ic_goods_type_icon4);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        typeText.setCompoundDrawables(drawable, null, null, null);

        LinearLayout linear = new LinearLayout(this);
        linear.setBackgroundColor(getResources().getColor(
                R.color.colorWhite));
        linear.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        View view = View.inflate(context, R.layout.popupwindow_goods_type,
                null);
        allTypeText = (TextView) view.findViewById(R.id.all);
        typeSelectIcon=(ImageView)view.findViewById(R.id.type_select);
        // The "all" row is highlighted only while no category is chosen.
        if(typeSelected==0){
            allTypeText.setTextColor(Color.parseColor("#596490"));
            typeSelectIcon.setVisibility(View.VISIBLE);
        }else{
            allTypeText.setTextColor(Color.parseColor("#444444"));
            typeSelectIcon.setVisibility(View.GONE);
        }
        allTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets to all categories: typeId 0, top-level flags cleared and the list
                // reloaded from page 1.
                goodsAdapter.clear();
                typeId=0;
                typeText.setText("全部分类");
                typeSelected=0;//默认选中
                clearSelections(0);
                reloadGoods();
                popupWindow.dismiss();
            }
        });
        popupListView = (ListView) view.findViewById(R.id.list);
        categoryAdapter = new AllTypeAdapter(context);
        popupListView.setAdapter(categoryAdapter);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                typeSelected=1;
                typeId=typeList.get(position).id;
                typeText.setText(typeList.get(position).name);
                // Clears every top-level flag before marking the chosen one, so at most one
                // top-level entry stays selected.
                clearSelections(0);
                typeList.get(position).isselect=true;
                goodsAdapter.clear();
                categoryAdapter.setData(typeList);
                reloadGoods();
                popupWindow.dismiss();
            }
        });
        linear.addView(view);
        // A new PopupWindow replaces the field each time. The click handlers above dismiss through
        // the field, which by then holds this window.
        popupWindow = new PopupWindow(linear,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setFocusable(true);
        // 设置可以点击屏幕其它部分退出
        popupWindow.setOutsideTouchable(true);
        // setOutsideTouchable depends on a background drawable being set for outside touches to
        // dismiss the window on older platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(typeLayout, 0, 0);
        popupWindow.update();

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable drawable = context
                        .getResources()
                        .getDrawable(
                                R.mipmap.ic_goods_type_icon);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                typeText.setCompoundDrawables(drawable,
                        null, null, null);
            }
        });
        // Fills the list after the window is shown. If the category request has not answered yet,
        // typeList is still null here.
        categoryAdapter.setData(typeList);
    }
    /*
    显示排序方式选择弹窗
     */
    private void showOrderByPopup() {
        // Shows a different icon while the popup is open; the dismiss listener restores
        // ic_goods_type_icon2.
        Drawable drawable = context.getResources().getDrawable(
                R.mipmap.ic_goods_type_icon3);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        orderByText.setCompoundDrawables(null, null, drawable, null);
        LinearLayout linear = new LinearLayout(this);
        linear.setBackgroundColor(getResources().getColor(
                R.color.colorWhite));
        linear.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        View view = View.inflate(context, R.layout.popupwindow_goods_type,
                null);
        // Reuses the category popup layout and the same view fields, with the "all" row relabelled
        // as the default sort option.
        allTypeText = (TextView) view.findViewById(R.id.all);
        typeSelectIcon=(ImageView)view.findViewById(R.id.type_select);
        allTypeText.setText("综合排序");
        if(orderBySelected==0){
            allTypeText.setTextColor(Color.parseColor("#596490"));
            typeSelectIcon.setVisibility(View.VISIBLE);
        }else{
            allTypeText.setTextColor(Color.parseColor("#444444"));
            typeSelectIcon.setVisibility(View.GONE);
        }
        allTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goodsAdapter.clear();
                // The default sort clears both the promotion filter and the sort key.
                filter="";
                orderBy="";
                orderByText.setText("综合排序");
                orderBySelected=0;//默认选中
                clearSelections(1);
                reloadGoods();
                popupWindow.dismiss();
            }
        });
        promoteLayout=(LinearLayout) view.findViewById(R.id.promote_layout);
        promoteLayout.setVisibility(View.VISIBLE);
        promoteText=(TextView) view.findViewById(R.id.promote);
        promoteSelectIcon=(ImageView)view.findViewById(R.id.type_select2);
        // The promotion row is highlighted from filter, not from orderBySelected, because
        // orderBySelected is 1 for both the promotion row and the sort entries.
        if("is_promote".equals(filter)){
            promoteText.setTextColor(Color.parseColor("#596490"));
            promoteSelectIcon.setVisibility(View.VISIBLE);
        }else{
            promoteText.setTextColor(Color.parseColor("#444444"));
            promoteSelectIcon.setVisibility(View.GONE);
        }
        promoteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goodsAdapter.clear();
                // Promotion and a sort key exclude each other: choosing promotion empties orderBy,
                // and choosing a sort entry below empties filter.
                filter="is_promote";
                orderBy="";
                orderByText.setText("限时特惠");
                orderBySelected=1;
                clearSelections(1);
                reloadGoods();
                popupWindow.dismiss();
            }
        });
        popupListView = (ListView) view.findViewById(R.id.list);
        orderByAdapter = new OrderByAdapter(context);
        popupListView.setAdapter(orderByAdapter);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                orderBySelected=1;
                goodsAdapter.clear();
                filter="";
                // Example: position 1 sets orderBy to "shop_price_desc" and shows that entry's
                // name as the label.
                orderBy=orderByList.get(position).orderby;
                orderByText.setText(orderByList.get(position).name);
                clearSelections(1);
                orderByList.get(position).isselect=true;
                reloadGoods();
                popupWindow.dismiss();
            }
        });
        linear.addView(view);
        popupWindow = new PopupWindow(linear,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setFocusable(true);
        // 设置可以点击屏幕其它部分退出
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(orderByLayout, 0, 0);
        popupWindow.update();

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable drawable = context
                        .getResources()
                        .getDrawable(
                                R.mipmap.ic_goods_type_icon2);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                orderByText.setCompoundDrawables(null,
                        null, drawable, null);
            }
        });
        orderByAdapter.setData(orderByList);
    }
    /*
    搜索商品
     */
    private void search(){
        // An empty, trimmed keyword drops the search. The keyword then stays in force for later
        // reloads and next pages until the next search.
        keyword=keywordEdit.getText().toString().trim();
        reloadGoods();
    }
    /**
     * 更新商品列表
     *
     */
    class GoodsListCallback extends ApiResponseHandler {
        /**
         * Copied from the outer page when the callback is built, which is the page this request
         * asks for.
         */
        private final int requestedPage = page;
        private boolean loaded;

        public GoodsListCallback(Context context) {
            super(context);
            // Only page-1 reloads show the blocking loading message; next-page loads use the list
            // spinner started in onStart.
            if (isRefresh) {
                withLoading("正在加载商品列表,请稍候...");
            }
        }

        @Override
        public void onInfoString (String infoString) {
            super.onInfoString(infoString);
            Gson gson = new Gson();
            // goodsList holds only this reply's page, and initViews measures its size.
            goodsList = gson.fromJson(infoString,
                    new TypeToken<List<GoodBean>>() {
                    }.getType());
            LogUtil.logError(goodsList.toString());
            loaded = true;
            // Tests the outer page at reply time, not requestedPage. Page 1 replaces the adapter's
            // items and later pages append to them.
            if (page == 1) {
                initViews();
                goodsAdapter.setItems(goodsList);
            } else {
                initViews();
                 goodsAdapter.addItems(goodsList);

            }
            goodsAdapter.notifyDataSetChanged();
            goodsAdapter.startTicking();

        }
        @Override
        public void onFinish() {
            super.onFinish();
            // Ends the pull spinner on every finish, including when no data arrived.
            refreshListView.onRefreshComplete();
            // Example: pull-up moves page from 1 to 2. If onInfoString never ran for this
            // callback, page returns to 1, so the next pull-up asks for page 2 again. Page-1
            // requests are skipped, and so is any case where a newer reload or load has already
            // changed page.
            if (!loaded && requestedPage > 1 && page == requestedPage) {
                page--;
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // A reload already shows the loading message from the constructor, so only next-page
            // loads turn on the list's refreshing indicator.
            if (!isRefresh) {
                refreshListView.setRefreshing(true);
            }
        }
    }

}
