/*
 * Shows a paged goods list for one store, narrowed by category, sort order, promotion and a search
 * keyword, and reloads it from page 1 whenever one of these changes. onCreateView builds the
 * views, starts the category request, loads the fixed sort options and fetches page 1. The two
 * drop-down popups and a search broadcast change the shared filter fields (typeId, orderBy,
 * promoteFilter, keyWord) and then call refreshGoods. Every request goes through
 * GoodsListCallback, which replaces or appends adapter rows and uses the size of the returned page
 * to decide whether pull-up paging stays enabled. appContext and goodsAdapter must exist before
 * the first request, since every request and every adapter clear uses them.
 */
package com.ixtarex.zmyd.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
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
import com.ixtarex.zmyd.adapter.AllTypeAdapter;
import com.ixtarex.zmyd.adapter.GoodsGridAdapter;
import com.ixtarex.zmyd.adapter.OrderByAdapter;
import com.ixtarex.zmyd.bean.AllTypeBean;
import com.ixtarex.zmyd.bean.GoodBean;
import com.ixtarex.zmyd.bean.GoodsOrderByOrStoresOrderByBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseFragment;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.ArrayList;
import java.util.List;

/***
 * 商品列表
 *
 */
public class GoodsListViewFragment extends BaseFragment {
    /**
     * Custom broadcast action; an intent with this action and a non-empty keyWord extra restarts
     * the list from page 1 with that keyword.
     */
    private static final String SEARCH_ACTION = "GOODS_SEARCH_ACTION";
    /**
     * This is set on every onCreateView, so it holds this fragment's current host activity.
     * The receiver is registered and unregistered on this same context.
     */
    private Context appContext;
    private View rootView;
    private PullToRefreshListView goodsListView;
    private GoodsGridAdapter goodsAdapter;
    private List<GoodBean> goods;
    private IntentFilter searchFilter;
    private LinearLayout topLayout;
    private LinearLayout typeLayout;
    private TextView typeText;
    private ArrayList<GoodsOrderByOrStoresOrderByBean> orderByList;
    private LinearLayout orderByLayout;
    private TextView orderByText;
    private int storeId;
    private int typeId;
    private PopupWindow popupWindow;
    private List<AllTypeBean> typeList;
    private ListView typeListView;
    private AllTypeAdapter typeAdapter;
    private OrderByAdapter orderByAdapter;
    private ImageView typeSelectIcon;
    private TextView allText;
    /**
     * True for a page-1 reload and false for a next-page load. GoodsListCallback reads it in its
     * constructor to decide on the blocking loading message, and in onStart to decide on the list
     * spinner.
     */
    private boolean isRefresh;
    private LinearLayout promoteLayout;
    private ImageView promoteSelectIcon;
    private TextView promoteText;
    /**
     * Empty means no sort key is sent. It is set only from the sort popup and is cleared whenever
     * the promotion or default choice is taken, so a sort key and the promotion filter never apply
     * together.
     */
    private String orderBy = "";
    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case SEARCH_ACTION:
                    // The keyword is stored even when it is empty, but only a non-empty one
                    // triggers a reload; an empty value is then used by the next refresh or page
                    // load.
                    keyWord = intent.getStringExtra("keyWord");
                    if (!TextUtils.isEmpty(keyWord)) {
                        refreshGoods();
                    }
                    break;
            }
        }
    };
    /**
     * 1-based page number: refreshGoods resets it to 1, loadNextPage increments it, and
     * GoodsListCallback rolls it back when a later page fails.
     */
    private int page = 1;
    /**
     * Expected items per page; a response with exactly this many items keeps pull-up loading
     * enabled.
     */
    private int pageSize = 10;
    private int typeSelected = 0; //0 全部 1不是
    private int orderSelected = 0; //0 综合排序 1 其他
    private String promoteFilter = "";//筛选，"is_promote":限时特惠
    /**
     * Search keyword sent with every goods request; only the search broadcast changes it, and
     * nothing here clears it.
     */
    private String keyWord = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_main_home_goods_listvew, null);
        // Must be set before initViews and refreshGoods, which create the adapter and send the
        // request with this context.
        appContext = getActivity();

        // -1 is used when an argument is missing; a typeId of -1 also counts as a chosen type in
        // loadTypes, because it is non-zero.
        storeId = getArguments().getInt("store_id", -1);
        typeId = getArguments().getInt("type_id", -1);
        initViews();
        // Category loading is asynchronous. Its callback marks the initially chosen type when the
        // response arrives, independent of the first goods request below.
        loadTypes();
        // Fixed sort options parsed from a JSON literal; when an option is picked, its orderby
        // value is sent to the server as orderBy.
        orderByList = new Gson().fromJson("[{\"orderby\":\"shop_price\",\"name\":\"价格升序\",\"isselect\":\"false\"}, {\"orderby\":\"shop_price_desc\",\"name\":\"价格降序\",\"isselect\":\"false\"}, {\"orderby\":\"buy_count\",\"name\":\"销量升序\",\"isselect\":\"false\"}, {\"orderby\":\"buy_count_desc\",\"name\":\"销量降序\",\"isselect\":\"false\"}]",
                new TypeToken<List<GoodsOrderByOrStoresOrderByBean>>() {
                }.getType());
        // Must follow the parse above, because resetSelection(1) iterates orderByList; it leaves
        // every sort option unselected.
        resetSelection(1);
        refreshGoods();
        searchFilter = new IntentFilter(SEARCH_ACTION);
        // Paired with the unregister in onDestroyView, so a search broadcast reaches this fragment
        // only while its view exists.
        appContext.registerReceiver(searchReceiver, searchFilter);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        appContext.unregisterReceiver(searchReceiver);
    }

    /**
     * Called after each response, with goods holding only the newly received page. Example with
     * pageSize 10: 10 items keep Mode.BOTH, so pull-up can fetch the next page; 7 items switch to
     * PULL_FROM_START, which turns pull-up off. A page larger than pageSize leaves the mode
     * unchanged.
     */
    private void updateLoadMode() {
        if (goods.size() == pageSize) {
            goodsListView.onRefreshComplete();
            goodsListView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (goods.size() < pageSize) {
            goodsListView.onRefreshComplete();
            goodsListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    /**
     * Order matters: page must be 1 before the callback is built, since GoodsListCallback captures
     * page as requestedPage at construction. Clearing the adapter first empties the list while the
     * request is in flight.
     */
    private void refreshGoods() {
        isRefresh = true;
        page = 1;
        goodsAdapter.clear();
        ApiRequests.getGoodsList(appContext, storeId, typeId, promoteFilter, keyWord, orderBy, page, new GoodsListCallback(appContext));
    }

    /**
     * A page that fails to load is rolled back. The next pull-up asks for the same page again.
     */
    private void loadNextPage() {
        isRefresh = false;
        // Incremented before the callback is built, so requestedPage records the page being
        // fetched (for example 2 becomes 3). isRefresh false keeps the blocking loading message
        // off.
        page++;
        ApiRequests.getGoodsList(appContext, storeId, typeId, promoteFilter, keyWord, orderBy, page, new GoodsListCallback(appContext));
    }

    private void initViews() {
        typeLayout = (LinearLayout) rootView.findViewById(R.id.type_layout);
        topLayout = (LinearLayout) rootView.findViewById(R.id.top_layout);
        topLayout.setVisibility(View.GONE);
        typeText = (TextView) rootView.findViewById(R.id.type);
        //点击选择全部分类
        typeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypePopup();
            }
        });

        orderByLayout = (LinearLayout) rootView.findViewById(R.id.orderby_layout);
        orderByText = (TextView) rootView.findViewById(R.id.orderby);
        //点击选择综合排序
        orderByLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrderPopup();
            }
        });

        goodsListView = (PullToRefreshListView) rootView.findViewById(R.id.list);
        goodsListView.setMode(PullToRefreshBase.Mode.BOTH);
        // The (false, true) proxy sets the bottom pull-up labels and the (true, false) proxy sets
        // the top pull-down labels.
        goodsListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        goodsListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        goodsListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        goodsListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        goodsListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        goodsListView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");
        // OnRefreshListener2 separates the two gestures: pulling down reloads page 1 and pulling
        // up fetches the next page. Both first stamp the current date and time as the last-updated
        // label.
        goodsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(appContext.getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                refreshGoods();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(appContext.getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadNextPage();
            }
        });
        // Created here, before refreshGoods first runs, because refreshGoods clears this adapter.
        goodsAdapter = new GoodsGridAdapter(appContext);
        goodsListView.setAdapter(goodsAdapter);
    }

    private void loadTypes() {
        // A logged-out user requests categories with user type 0; a logged-in user sends their
        // member_type.
        int userType = 0;
        if (SessionCache.isLoggedIn()) {
            userType = SessionCache.getUserInfo().member_type;
        }
        ApiRequests.getGoodsTypes(appContext, userType, new ApiResponseHandler(appContext) {
            @Override
            public void onInfoString(String infoString) {
                super.onInfoString(infoString);
                typeList = new Gson().fromJson(infoString, new TypeToken<List<AllTypeBean>>() {
                }.getType());
                LogUtil.logError(typeList.toString());
                // Clears every isselect flag in the fresh list before the preselected type is
                // marked.
                resetSelection(0);
                // typeId 0 means all categories, so nothing is marked. Otherwise each top-level
                // type is checked by id and then its children. A top-level match stops the scan,
                // but the inner break leaves only the child loop, so scanning continues with later
                // top-level types.
                if (typeId != 0) {
                    for (int i = 0; i < typeList.size(); i++) {
                        if (typeList.get(i).id == typeId) {
                            typeText.setText(typeList.get(i).name);
                            typeList.get(i).isselect = true;
                            break;
                        } else {
                            if (typeList.get(i).child != null && typeList.get(i).child.size() > 0) {
                                for (int j = 0; j < typeList.get(i).child.size(); j++) {
                                    if (typeList.get(i).child.get(j).id == typeId) {
                                        typeText.setText(typeList.get(i).child.get(j).name);
                                        typeList.get(i).child.get(j).isselect = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Set for any non-zero typeId, including the -1 default, whether or not an
                    // item matched; the "all" row is then not highlighted in the popup.
                    typeSelected = 1;
                }
            }
        });
    }

    //重置选择
    private void resetSelection(int type) {
        // type 0 clears the category flags in typeList; any other value clears the sort flags in
        // orderByList. The chosen list must already be non-null.
        if (type == 0) {
            for (AllTypeBean item : typeList) {
                item.isselect = false;
            }
        } else {
            for (GoodsOrderByOrStoresOrderByBean item : orderByList) {
                item.isselect = false;
            }
        }
    }

    //显示选择全部分类弹出页
    private void showTypePopup() {
        // The type label shows one icon while the popup is open, and the dismiss listener swaps it
        // back.
        Drawable drawableTop = appContext.getResources().getDrawable(R.mipmap.ic_goods_type_icon4);
        drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());
        typeText.setCompoundDrawables(drawableTop, null, null, null);
        LinearLayout parent_layout = new LinearLayout(appContext);
        parent_layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        parent_layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Each call inflates a new popup and reassigns the shared fields allText, typeSelectIcon,
        // typeListView and popupWindow, which showOrderPopup also reuses. The listeners act on
        // whichever popup was built last.
        View view = View.inflate(appContext, R.layout.popupwindow_goods_type, null);
        allText = (TextView) view.findViewById(R.id.all);
        typeSelectIcon = (ImageView) view.findViewById(R.id.type_select);
        // The "all" row gets the first colour and its selection icon only when no category is
        // chosen (typeSelected 0).
        if (typeSelected == 0) {
            allText.setTextColor(Color.parseColor("#596490"));
            typeSelectIcon.setVisibility(View.VISIBLE);
        } else {
            allText.setTextColor(Color.parseColor("#444444"));
            typeSelectIcon.setVisibility(View.GONE);
        }
        allText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goodsAdapter.clear();
                // typeId 0 asks for goods of every category. The typeList check covers a tap made
                // before the category response arrived.
                typeId = 0;
                typeText.setText("全部分类");
                typeSelected = 0;
                if (typeList != null) {
                    resetSelection(0);
                }
                refreshGoods();
                popupWindow.dismiss();
            }
        });
        typeListView = (ListView) view.findViewById(R.id.list);
        typeAdapter = new AllTypeAdapter(appContext);
        typeListView.setAdapter(typeAdapter);
        typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Only top-level types are listed, so position indexes typeList directly. All
                // flags are cleared, the tapped one is marked, and the adapter gets the list again
                // so it redraws before the reload.
                typeSelected = 1;
                typeId = typeList.get(position).id;
                typeText.setText(typeList.get(position).name);
                resetSelection(0);
                typeList.get(position).isselect = true;
                goodsAdapter.clear();
                typeAdapter.setData(typeList);
                refreshGoods();
                popupWindow.dismiss();
            }
        });
        parent_layout.addView(view);
        popupWindow = new PopupWindow(parent_layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set so that, together with focusable and outside-touchable, a
        // touch outside or the back key dismisses the popup on older platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(typeLayout, 0, 0);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable drawableTop = appContext.getResources().getDrawable(R.mipmap.ic_goods_type_icon);
                drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());
                typeText.setCompoundDrawables(drawableTop, null, null, null);
            }
        });
        // Data is handed to the adapter after the popup is shown; typeList is whatever loadTypes
        // last parsed.
        typeAdapter.setData(typeList);
    }

    //显示选择综合排序弹出页
    private void showOrderPopup() {
        // Same pattern as showTypePopup, with the icon on the right of the sort label.
        Drawable drawableTop = appContext.getResources().getDrawable(R.mipmap.ic_goods_type_icon3);
        drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());
        orderByText.setCompoundDrawables(null, null, drawableTop, null);
        LinearLayout parent_layout = new LinearLayout(appContext);
        parent_layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        parent_layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Reuses the category popup layout: the "all" row is relabelled as the default-order
        // choice, and the promotion row is made visible.
        View view = View.inflate(appContext, R.layout.popupwindow_goods_type, null);
        allText = (TextView) view.findViewById(R.id.all);
        typeSelectIcon = (ImageView) view.findViewById(R.id.type_select);
        allText.setText("综合排序");
        // The default row is highlighted only while orderSelected is 0; the promotion choice and
        // the list choices both set it to 1.
        if (orderSelected == 0) {
            allText.setTextColor(Color.parseColor("#596490"));
            typeSelectIcon.setVisibility(View.VISIBLE);
        } else {
            allText.setTextColor(Color.parseColor("#444444"));
            typeSelectIcon.setVisibility(View.GONE);
        }
        allText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goodsAdapter.clear();
                // The default choice clears both the promotion filter and the sort key, then
                // clears every sort option's flag.
                promoteFilter = "";
                orderBy = "";
                orderByText.setText("综合排序");
                orderSelected = 0;
                resetSelection(1);
                refreshGoods();
                popupWindow.dismiss();
            }
        });
        promoteLayout = (LinearLayout) view.findViewById(R.id.promote_layout);
        promoteLayout.setVisibility(View.VISIBLE);
        promoteText = (TextView) view.findViewById(R.id.promote);
        promoteSelectIcon = (ImageView) view.findViewById(R.id.type_select2);
        // Highlighted from promoteFilter rather than from orderSelected, since orderSelected 1
        // alone cannot tell promotion apart from a sort option.
        if ("is_promote".equals(promoteFilter)) {
            promoteText.setTextColor(Color.parseColor("#596490"));
            promoteSelectIcon.setVisibility(View.VISIBLE);
        } else {
            promoteText.setTextColor(Color.parseColor("#444444"));
            promoteSelectIcon.setVisibility(View.GONE);
        }
        promoteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goodsAdapter.clear();
                // Promotion replaces any sort key and clears the list flags, so only the promotion
                // row shows as chosen next time.
                promoteFilter = "is_promote";
                orderBy = "";
                orderByText.setText("限时特惠");
                orderSelected = 1;
                resetSelection(1);
                refreshGoods();
                popupWindow.dismiss();
            }
        });
        typeListView = (ListView) view.findViewById(R.id.list);
        orderByAdapter = new OrderByAdapter(appContext);
        typeListView.setAdapter(orderByAdapter);
        typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                orderSelected = 1;
                goodsAdapter.clear();
                promoteFilter = "";
                // Example: position 1 sends orderBy "shop_price_desc" and shows that entry's name
                // on the sort label; promoteFilter is cleared so the two never combine.
                orderBy = orderByList.get(position).orderby;
                orderByText.setText(orderByList.get(position).name);
                resetSelection(1);
                orderByList.get(position).isselect = true;
                refreshGoods();
                popupWindow.dismiss();
            }
        });
        parent_layout.addView(view);
        popupWindow = new PopupWindow(parent_layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(orderByLayout, 0, 0);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable drawableTop = appContext.getResources().getDrawable(R.mipmap.ic_goods_type_icon2);
                drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());
                orderByText.setCompoundDrawables(null, null, drawableTop, null);
            }
        });
        orderByAdapter.setData(orderByList);
    }

    /**
     * One instance per request. requestedPage snapshots page at construction, so refreshGoods or
     * loadNextPage must set page first; loaded records whether a response was parsed.
     */
    class GoodsListCallback extends ApiResponseHandler {
        private final int requestedPage = page;
        private boolean loaded;

        public GoodsListCallback(Context context) {
            super(context);
            // isRefresh is read here, at construction, so only page-1 reloads get the loading
            // message from withLoading.
            if (isRefresh) {
                withLoading("正在加载商品列表,请稍候...");
            }
        }

        @Override
        public void onInfoString(String infoString) {
            super.onInfoString(infoString);
            // goods holds only this response's items; updateLoadMode reads it and the adapter
            // receives it.
            goods = new Gson().fromJson(infoString, new TypeToken<List<GoodBean>>() {
            }.getType());
            LogUtil.logError(goods.toString());
            loaded = true;
            // Checks the live page field, not requestedPage: page 1 replaces the rows and any
            // later page appends them.
            if (page == 1) {
                updateLoadMode();
                goodsAdapter.setItems(goods);
            } else {
                updateLoadMode();
                goodsAdapter.addItems(goods);
            }

            goodsAdapter.notifyDataSetChanged();

            goodsAdapter.startTicking();
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Ends the pull indicator whether the request succeeded or not.
            goodsListView.onRefreshComplete();
            // Rolls back only when nothing was parsed, the request was past page 1, and no newer
            // request has moved page. Example: page 3 fails while page is still 3, so page returns
            // to 2 and the next pull-up asks for 3 again. If a pull-down has reset page to 1 in
            // the meantime, 1 != 3 and nothing changes.
            if (!loaded && requestedPage > 1 && page == requestedPage) {
                page--;
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Next-page loads show the list's own refreshing indicator instead of the loading
            // message; isRefresh is read when the request starts, not captured earlier.
            if (!isRefresh) {
                goodsListView.setRefreshing(true);
            }
        }
    }
}
