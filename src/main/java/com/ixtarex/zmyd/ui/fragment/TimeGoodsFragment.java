/*
 * Lists goods requested with the "is_promote" argument, a page at a time, in a pull-to-refresh
 * list, filtered by a goods type and ordered by a sort key chosen from two drop-down popups. The
 * filter state (typeId, orderBy) and paging state (pageNo, showLoading) live in fields.
 * reloadGoods restarts at page 1 with a loading dialog, and loadMoreGoods requests the next page
 * with the list's own indicator. GoodsListCallback replaces or appends the results, sets which
 * pull directions stay enabled and undoes a failed page step. Choosing an entry in either popup
 * updates those fields, marks the chosen bean and reloads from page 1; the type list comes from
 * the server, the sort options from inline JSON.
 */
package com.ixtarex.zmyd.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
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
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.AllTypeBean;
import com.ixtarex.zmyd.bean.GoodBean;
import com.ixtarex.zmyd.bean.GoodsOrderByOrStoresOrderByBean;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadFragment;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class TimeGoodsFragment extends BaseHeadFragment {
    private View rootView;
    private PullToRefreshListView pullListView;
    private GoodsGridAdapter goodsAdapter;
    /**
     * Holds only the most recently received page, not the whole list; updatePullMode compares its
     * size with pageSize.
     */
    private List<GoodBean> goodsList;
    /**
     * Read by GoodsListCallback when it is built and when it starts, so it must be set before the
     * callback is constructed; true means a loading dialog, false means the list's refreshing
     * header.
     */
    private boolean showLoading;
    private int shopId = 0;
    private int typeId = 0;
    private String orderBy = "";
    /**
     * 1-based page of the latest request; moved forward before a load-more is sent and moved back
     * by onFinish if that page brings no data.
     */
    private int pageNo = 1;
    /**
     * One page's size; a response of exactly this many items keeps pull-up loading enabled.
     */
    private int pageSize = 10;
    private List<AllTypeBean> typeList;

    private LinearLayout topLayout;

    private LinearLayout typeLayout;

    private TextView typeText;

    private LinearLayout orderByLayout;

    private TextView orderByText;

    private PopupWindow popupWindow;

    private TextView allText;

    private ImageView selectIcon;

    private ListView popupListView;

    private AllTypeAdapter typeAdapter;

    private OrderByAdapter orderByAdapter;

    /**
     * Fixed sort options parsed from the JSON in onCreateView; popup row positions index straight
     * into this list.
     */
    private ArrayList<GoodsOrderByOrStoresOrderByBean> orderByList;

    /**
     * 0 while all types are shown, 1 once a specific type is chosen; decides whether the popup's
     * first row is highlighted.
     */
    private int typeSelected = 0;

    /**
     * Same for the sort popup: 0 for the default order, 1 once an option is chosen.
     */
    private int orderBySelected = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_main_home_goods_listvew, null);
        // Views and goodsAdapter are created first because reloadGoods clears the adapter.
        initListViews();
        // Runs asynchronously; goods are requested right away without waiting for the types.
        loadTypes();
        //价格排序 shop_price
        //价格降序 shop_price_desc
        //销量升序 buy_count
        //销量降序 buy_count_desc
        String orderStr = "[{\"orderby\":\"shop_price\",\"name\":\"价格升序\",\"isselect\":\"false\"}, " +
                "{\"orderby\":\"shop_price_desc\",\"name\":\"价格降序\",\"isselect\":\"false\"}, " +
                "{\"orderby\":\"buy_count\",\"name\":\"销量升序\",\"isselect\":\"false\"}, " +
                "{\"orderby\":\"buy_count_desc\",\"name\":\"销量降序\",\"isselect\":\"false\"}]";
        // The sort options must exist before resetSelection(1) below, which walks this list.
        orderByList = new Gson().fromJson(orderStr, new TypeToken<List<GoodsOrderByOrStoresOrderByBean>>() {
        }.getType());
        resetSelection(1);
        reloadGoods();
        return rootView;
    }


    /**
     * With pageSize 10, a page of 10 items leaves both pull directions on because another page may
     * follow, while 7 items means the end was reached and only pull-down refresh stays. A page
     * larger than pageSize matches neither branch and the mode is left unchanged.
     */
    private void updatePullMode() {
        if (goodsList.size() == pageSize) {
            pullListView.onRefreshComplete();
            pullListView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (goodsList.size() < pageSize) {
            pullListView.onRefreshComplete();
            pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    /**
     * showLoading and pageNo are set before the callback is built, since the callback reads both
     * at construction.
     */
    private void reloadGoods() {
        showLoading = true;
        pageNo = 1;
        goodsAdapter.clear();
        ApiRequests.getGoodsList(getActivity(),shopId,typeId,
                "is_promote", "",orderBy,pageNo,new GoodsListCallback(getActivity()));
    }

    /**
     * showLoading false here makes the callback use the list's refreshing header instead of a
     * dialog; e.g. after page 2 this requests page 3.
     */
    private void loadMoreGoods() {
        showLoading = false;
        ++pageNo;
        ApiRequests.getGoodsList(getActivity(),shopId,typeId,
                "is_promote", "",orderBy, pageNo, new GoodsListCallback(getActivity()));
    }

    private void initListViews() {
        topLayout = (LinearLayout) rootView.findViewById(R.id.top_layout);
        topLayout.setVisibility(View.GONE);
        typeLayout = (LinearLayout) rootView.findViewById(R.id.type_layout);
        typeText = (TextView) rootView.findViewById(R.id.type);
        typeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypePopup();
            }
        });
        orderByLayout = (LinearLayout) rootView.findViewById(R.id.orderby_layout);
        orderByText = (TextView) rootView.findViewById(R.id.orderby);
        orderByLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrderByPopup();
            }
        });
        pullListView = (PullToRefreshListView) rootView.findViewById(R.id.list);
        // 添加上拉加载更多
        pullListView.setMode(PullToRefreshBase.Mode.BOTH);
        // 上拉加载
        pullListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        pullListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        pullListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        // 下拉刷新
        pullListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        pullListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        pullListView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");
        // Pull-down restarts from page 1 and pull-up fetches the next page; both first stamp the
        // current date and time as the last-updated label.
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(
                        getActivity().getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                // 显示最后更新的时间
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                reloadGoods();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(
                        getActivity().getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadMoreGoods();
            }
        });
        goodsAdapter = new GoodsGridAdapter(getActivity());
        pullListView.setAdapter(goodsAdapter);
    }

    private void loadTypes() {
        // Guests ask with category 0, logged-in users with their member_type.
        int category_id = 0;
        if (SessionCache.isLoggedIn()) {
            category_id = SessionCache.getUserInfo().member_type;
        }
        ApiRequests.getGoodsTypes(getActivity(),category_id,new ApiResponseHandler(getActivity()){
            @Override
            public void onInfoString(String str) {
                super.onInfoString(str);
                typeList = new Gson().fromJson(str, new TypeToken<List<AllTypeBean>>() {
                }.getType());
                LogUtil.logError(typeList.toString());
                // Clears all marks on the fresh list, then, if a type was already chosen, marks
                // the entry whose id matches and shows its name so the choice survives the reload;
                // typeSelected becomes 1 even if no id matches.
                resetSelection(0);
                if (typeId != 0){
                    for (int i =0; i < typeList.size(); i++){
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

    // 0 分类  1 排序
    private void resetSelection(int selection){
        // 0 clears every type's mark and needs typeList to be loaded; any other value clears every
        // sort option's mark.
        if (selection == 0){
            for (AllTypeBean item: typeList) {
                item.isselect = false;
            }
        } else {
            for (GoodsOrderByOrStoresOrderByBean item: orderByList) {
                item.isselect = false;
            }
        }
    }

    /**
     * Builds a new popup each time it opens; the icon beside the type label is swapped while it is
     * shown and restored in onDismiss.
     */
    private void showTypePopup(){
        Drawable drawable_up = getActivity().getResources().getDrawable(R.mipmap.ic_goods_type_icon4);
        drawable_up.setBounds(0, 0, drawable_up.getMinimumWidth(), drawable_up.getMinimumHeight());
        typeText.setCompoundDrawables(drawable_up, null, null, null);

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        ViewGroup.LayoutParams vgParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(vgParams);

        View view = View.inflate(getActivity(), R.layout.popupwindow_goods_type, null);
        allText = view.findViewById(R.id.all);
        selectIcon = view.findViewById(R.id.type_select);
        if (typeSelected == 0){
            allText.setTextColor(Color.parseColor("#596490"));
            selectIcon.setVisibility(View.VISIBLE);
        } else {
            allText.setTextColor(Color.parseColor("#444444"));
            selectIcon.setVisibility(View.GONE);
        }
        // The first row clears the type filter (typeId 0), clears every mark and reloads from page
        // 1.
        allText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goodsAdapter.clear();
                typeId = 0;
                typeText.setText("全部分类");
                typeSelected = 0;
                resetSelection(0);
                reloadGoods();
                popupWindow.dismiss();
            }
        });
        popupListView = view.findViewById(R.id.list);
        typeAdapter = new AllTypeAdapter(getActivity());
        popupListView.setAdapter(typeAdapter);
        // The row position indexes typeList directly, which lines up because the adapter is fed
        // typeList itself at the end of this method.
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                typeSelected = 1;
                goodsAdapter.clear();
                typeId = typeList.get(position).id;
                typeText.setText(typeList.get(position).name);
                resetSelection(0);
                typeList.get(position).isselect = true;
                typeAdapter.setData(typeList);
                reloadGoods();
                popupWindow.dismiss();
            }
        });
        linearLayout.addView(view);
        popupWindow = new PopupWindow(linearLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        // Focusable and outside-touchable, so a tap outside the popup closes it and triggers
        // onDismiss.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(typeLayout, 0, 0);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable drawable = getActivity().getResources().getDrawable(R.mipmap.ic_goods_type_icon);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                typeText.setCompoundDrawables(drawable, null, null, null);
            }
        });
        typeAdapter.setData(typeList);
    }

    private void showOrderByPopup(){
        Drawable drawable_up = getActivity().getResources().getDrawable(R.mipmap.ic_goods_type_icon3);
        drawable_up.setBounds(0, 0, drawable_up.getMinimumWidth(), drawable_up.getMinimumHeight());
        orderByText.setCompoundDrawables(null, null, drawable_up, null);

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        ViewGroup.LayoutParams vgParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(vgParams);

        View view = View.inflate(getActivity(), R.layout.popupwindow_goods_type, null);
        allText = view.findViewById(R.id.all);
        selectIcon = view.findViewById(R.id.type_select);
        // Reuses the type popup layout, relabelling its first row as the default order.
        allText.setText("综合排序");
        if (orderBySelected == 0){
            allText.setTextColor(Color.parseColor("#596490"));
            selectIcon.setVisibility(View.VISIBLE);
        } else {
            allText.setTextColor(Color.parseColor("#444444"));
            selectIcon.setVisibility(View.GONE);
        }
        allText.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View v) {
                goodsAdapter.clear();
                // An empty orderBy asks for the default order.
                orderBy = "";
                orderByText.setText("综合排序");
                orderBySelected = 0;
                resetSelection(1);
                reloadGoods();
                popupWindow.dismiss();
            }
        });
        popupListView = view.findViewById(R.id.list);
        orderByAdapter = new OrderByAdapter(getActivity());
        popupListView.setAdapter(orderByAdapter);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                orderBySelected = 1;
                goodsAdapter.clear();
                // Takes the key of the chosen option, e.g. position 1 gives "shop_price_desc".
                orderBy = orderByList.get(position).orderby;
                orderByText.setText(orderByList.get(position).name);
                resetSelection(1);
                orderByList.get(position).isselect = true;
                reloadGoods();
                popupWindow.dismiss();
            }
        });
        linearLayout.addView(view);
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
                Drawable drawable = getActivity().getResources().getDrawable(R.mipmap.ic_goods_type_icon2);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                orderByText.setCompoundDrawables(null, null, drawable, null);
            }
        });
        orderByAdapter.setData(orderByList);
    }

    /**
     * One instance per request, so each keeps its own page number and result flag.
     */
    class GoodsListCallback extends ApiResponseHandler {

        /**
         * The field initializer runs when the callback is built, so it captures the page this
         * request asked for even if pageNo changes before the reply.
         */
        private final int requestedPage = pageNo;

        /**
         * Set only once a response has been parsed; onFinish uses it to tell a load that brought
         * data from one that did not.
         */
        private boolean received;

        public GoodsListCallback(Context context) {
            super(context);
            if (showLoading) {
                withLoading("正在加载商品列表,请稍候...");
            }
            disableToast();
        }

        @Override
        public void onInfoString(String str) {
            super.onInfoString(str);
            goodsList = new Gson().fromJson(str, new TypeToken<List<GoodBean>>() {
            }.getType());
            LogUtil.logError(goodsList.toString());
            received = true;
            // Whether to replace or append is decided by the current pageNo, not by requestedPage.
            if (pageNo == 1) {
                updatePullMode();
                goodsAdapter.setItems(goodsList);
            } else {
                updatePullMode();
                goodsAdapter.addItems(goodsList);
            }
            goodsAdapter.notifyDataSetChanged();
            goodsAdapter.startTicking();
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Ends the pull indicator here as well, since updatePullMode only runs when data is
            // parsed.
            pullListView.onRefreshComplete();
            // Undoes a load-more step that brought no data, so the next pull-up asks for the same
            // page again: if page 3 fails, pageNo goes from 3 back to 2. Page 1 is never rolled
            // back, and if another request has changed pageNo since, it is left alone.
            if (!received && requestedPage > 1 && pageNo == requestedPage) {
                --pageNo;
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Load-more requests show the list's own refreshing header in place of the dialog.
            if (!showLoading) {
                pullListView.setRefreshing(true);
            }
        }
    }
}
