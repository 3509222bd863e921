/*
 * Shows a pull-to-refresh list of services fetched page by page, with optional popups that filter
 * by service type and change the sort order. onCreateView wires the views, starts an asynchronous
 * type load, builds the fixed sort options and requests page one. The filter state (typeId,
 * orderBy), the paging state (pageNo) and the showLoadingDialog flag are shared fields: each load
 * method sets them before creating a ServiceListHandler, which reads them when it is built and
 * again when the response arrives. A filter or sort change always clears the list and restarts
 * from page one.
 */
package com.ixtarex.zmyd.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.activity.MyOrderServicesActivity;
import com.ixtarex.zmyd.ui.base.BaseHeadFragment;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 计时业务
 */
public class TimeServicesFragment extends BaseHeadFragment {

    /**
     * Inflated layout that initViews searches for every child view, so it must be set before
     * initViews runs.
     */
    private View rootView;

    private PullToRefreshListView listView;
    private HomeServiceAdapter goodsAdapter;
    /**
     * Fixed sort choices parsed in onCreateView; its positions match the rows of the order popup
     * because that adapter is given this same list.
     */
    private ArrayList<GoodsOrderByOrStoresOrderByBean> orderByList;
    /**
     * Holds only the rows of the most recent response, not the whole list shown; updateLoadMode
     * reads its size.
     */
    private List<ServiceBean> serviceList;

    private AllTypeAdapter typeAdapter;
    private PopupWindow popupWindow;
    private TextView allText;
    private ImageView typeSelectIcon;
    private ListView popupListView;

    private OrderByAdapter orderByAdapter;

    /**
     * Passed unchanged to every service list request; nothing shown here changes it.
     */
    private int listType = 0;
    /**
     * 0 while the "all types" row is the active choice, 1 once a specific type has been picked;
     * used only to colour the top popup row.
     */
    private int typeSelected = 0;
    /**
     * 0 means no type filter; otherwise the id of the picked AllTypeBean.
     */
    private int typeId = 0;//type_id
    /**
     * Empty string requests the default order; otherwise one of the orderby keys from orderByList.
     */
    private String orderBy = "";
    /**
     * 1-based page number; reset to 1 by loadFirstPage, raised by loadNextPage and lowered again
     * by ServiceListHandler.onFinish when a next-page load delivers nothing.
     */
    private int pageNo = 1;
    /**
     * updateLoadMode compares each response's row count with this; the shown requests pass only
     * pageNo.
     */
    private int pageSize =10;
    /**
     * Same 0/1 meaning as typeSelected, for the sort popup.
     */
    private int orderBySelected = 0;

    private LinearLayout topLayout;//筛选父布局
    private LinearLayout typeLayout;//筛选分类父布局
    private TextView typeText;//分类文本
    private LinearLayout orderByLayout;//筛选综合排序父布局
    private TextView orderByText;//综合排序文本
    private Button addButton;
    /**
     * Read by the ServiceListHandler constructor and onStart, so it must be set before the handler
     * is created.
     */
    private boolean showLoadingDialog;
    /**
     * Filled asynchronously by loadTypes and stays null until that response arrives.
     */
    private List<AllTypeBean> typeList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order of the calls below matters: initViews creates goodsAdapter, which loadFirstPage
        // clears, and orderByList must exist before clearSelection(1) walks it.
        rootView = inflater.inflate(R.layout.activity_main_home_services_listview, null);
        initViews();
        loadTypes();
        orderByList = new Gson().fromJson("[{\"orderby\":\"service_price\",\"name\":\"价格升序\",\"isselect\":\"false\"}, {\"orderby\":\"service_price_desc\",\"name\":\"价格降序\",\"isselect\":\"false\"}, {\"orderby\":\"buy_count\",\"name\":\"销量升序\",\"isselect\":\"false\"}, {\"orderby\":\"buy_count_desc\",\"name\":\"销量降序\",\"isselect\":\"false\"}]", new TypeToken<List<GoodsOrderByOrStoresOrderByBean>>() {
        }.getType());
        clearSelection(1);
        loadFirstPage();
        return rootView;
    }

    /**
     * Picks the pull mode from the size of the last response. With pageSize 10, a response of 10
     * rows keeps pull-up enabled (BOTH), while 7 rows means the last page was reached and only
     * pull-down remains (PULL_FROM_START); a size above pageSize matches neither branch and leaves
     * the mode unchanged.
     */
    private void updateLoadMode() {
        if (serviceList.size() == pageSize) {
            // 此次获取的数量和请求的数量相等，下次请求的时候可以上拉
            listView.onRefreshComplete();
// 下拉刷新上拉刷新都可用
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (serviceList.size() < pageSize) {
            // 此次获取的数量小雨分页数量，下次不可以上拉
            listView.onRefreshComplete();
// 只有下拉刷新，不可以上拉加载
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    private void loadFirstPage() {
        // A fresh load shows the blocking dialog rather than the list's refresh indicator.
        showLoadingDialog = true;
        pageNo = 1;
        // Empties the list at once so rows from an older filter are not shown while the new page
        // loads.
        goodsAdapter.clearServices();
        // The handler is created last among the arguments, after pageNo is already 1, so its
        // requestedPage is 1 and onFinish never rolls this page back.
        ApiRequests.getServiceList(getActivity(), listType, typeId,
                "is_promote", "", orderBy, pageNo, new ServiceListHandler(getActivity()));
    }

    /**
     * 加载下一页
     */
    private void loadNextPage() {
        // Pull-up uses the list's own indicator instead of the dialog (see
        // ServiceListHandler.onStart).
        showLoadingDialog = false;
        // Raised before the request so the handler records the new page; if the load fails,
        // onFinish lowers it again. Example: pageNo 2 becomes 3, the request fails, onFinish
        // restores 2 and the next pull-up asks for page 3 again.
        pageNo++;
        ApiRequests.getServiceList(getActivity(), listType, typeId,
                "is_promote", "", orderBy, pageNo, new ServiceListHandler(getActivity()));
    }

    private void initViews() {
        topLayout = (LinearLayout) rootView.findViewById(R.id.top_layout);
        // The filter bar is hidden, so the type and sort popups below cannot be reached by the
        // user while it stays GONE.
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
        listView = (PullToRefreshListView) rootView.findViewById(R.id.list);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // (false, true) selects the bottom, pull-up loading layout; the three lines after it set
        // the top, pull-down layout.
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Stamps the current date and time as the "last updated" text before reloading.
                String label = DateUtils.formatDateTime(getActivity().getApplicationContext(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // 下拉
                loadFirstPage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getActivity().getApplicationContext(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // 上拉
                loadNextPage();
            }
        });
        // Created before loadFirstPage is first called, which relies on it.
        goodsAdapter = new HomeServiceAdapter(getActivity());
        listView.setAdapter(goodsAdapter);
        addButton = (Button) rootView.findViewById(R.id.btn_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 增加服务的入口点
                if (SessionCache.requireLogin(getActivity())) {
                    startActivity(new Intent(getActivity(), MyOrderServicesActivity.class));
                }
            }
        });
    }

    /**
     * 加载所有的分类
     */
    private void loadTypes() {
        // Guests send member type 0; logged-in users send the type from their cached profile.
        int memberType = 0;
        if (SessionCache.isLoggedIn()) {
            memberType = SessionCache.getUserInfo().member_type;
        }
        ApiRequests.loadServiceTypes(getActivity(), memberType, new ApiResponseHandler(getActivity()) {
            @Override
            public void onInfoString(String s) {
                super.onInfoString(s);
                // Replaces the whole type list each time the response arrives, so earlier
                // selection flags are lost and rebuilt below.
                typeList = new Gson().fromJson(s, new TypeToken<List<AllTypeBean>>() {
                }.getType());
                LogUtil.logError(typeList.toString());
                // Clears every flag before the loop re-marks the one whose id equals the current
                // typeId.
                clearSelection(0);
                // When a type filter is already active, the loop restores its label and highlight
                // and sets typeSelected so the popup does not highlight the "all" row.
                if (typeId != 0) {
                    for (int i=0; i<typeList.size(); i++) {
                        if (typeList.get(i).id == typeId) {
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
     * i == 0 clears the flags on typeList, any other value clears the flags on orderByList.
     */
    private void clearSelection(int i) {
        //i=0全部分类，i=1综合排序
        if (i == 0) {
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
        // Shows the "open" icon on the type label while the popup is up; the dismiss listener puts
        // back the normal icon.
        Drawable drawableNormal = getActivity().getResources().getDrawable(R.mipmap.ic_goods_type_icon4);
        drawableNormal.setBounds(0, 0, drawableNormal.getMinimumWidth(), drawableNormal.getMinimumHeight());
        typeText.setCompoundDrawables(drawableNormal, null, null, null);

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // A new popup, adapter and content view are built on every open; allText, typeSelectIcon
        // and popupListView are overwritten and are shared with the sort popup.
        View contentView = View.inflate(getActivity(), R.layout.popupwindow_goods_type, null);
        allText = (TextView) contentView.findViewById(R.id.all);
        typeSelectIcon = (ImageView) contentView.findViewById(R.id.type_select);
        // Highlights the top "all" row and shows its check icon only when no specific type is
        // chosen.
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
                // Picking "all" drops the type filter, resets every type flag and reloads from
                // page one.
                goodsAdapter.clearServices();
                typeId = 0;
                typeText.setText("全部分类");
                typeSelected = 0;
                clearSelection(0);
                loadFirstPage();
                // Dismisses through the field, which holds the popup most recently shown.
                popupWindow.dismiss();
            }
        });
        popupListView = (ListView) contentView.findViewById(R.id.list);
        typeAdapter = new AllTypeAdapter(getActivity());
        popupListView.setAdapter(typeAdapter);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                typeSelected = 1;
                goodsAdapter.clearServices();
                // position indexes typeList directly, which holds because typeAdapter is given the
                // same list.
                typeId = typeList.get(position).id;
                typeText.setText(typeList.get(position).name);
                // Clears all type flags first so that only the tapped entry stays selected.
                clearSelection(0);
                typeList.get(position).isselect = true;
                typeAdapter.setData(typeList);
                loadFirstPage();
                popupWindow.dismiss();
            }
        });

        linearLayout.addView(contentView);

        popupWindow = new PopupWindow(linearLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        // Focusable, outside-touchable and a non-null background together let a touch outside the
        // popup or the back key close it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Drops the popup directly under the type bar.
        popupWindow.showAsDropDown(typeLayout, 0, 0);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable drawableNormal = getActivity().getResources().getDrawable(R.mipmap.ic_goods_type_icon);
                drawableNormal.setBounds(0, 0, drawableNormal.getMinimumWidth(), drawableNormal.getMinimumHeight());
                typeText.setCompoundDrawables(drawableNormal, null, null, null);
            }
        });
        // The adapter gets its rows only after the popup is shown.
        typeAdapter.setData(typeList);
    }

    private void showOrderByPopup() {
        // Same open/close icon swap as the type popup, but on the right side of the sort label.
        Drawable drawableNormal = getActivity().getResources().getDrawable(R.mipmap.ic_goods_type_icon3);
        drawableNormal.setBounds(0, 0, drawableNormal.getMinimumWidth(), drawableNormal.getMinimumHeight());
        orderByText.setCompoundDrawables(null, null, drawableNormal, null);

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        View contentView = View.inflate(getActivity(), R.layout.popupwindow_goods_type, null);
        allText = (TextView) contentView.findViewById(R.id.all);
        typeSelectIcon = (ImageView) contentView.findViewById(R.id.type_select);
        // Reuses the type popup layout, relabelling its top row as the default sort.
        allText.setText("综合排序");
        // Highlights the default-sort row only when no explicit sort has been chosen.
        if (orderBySelected == 0) {
            allText.setTextColor(Color.parseColor("#596490"));
            typeSelectIcon.setVisibility(View.VISIBLE);
        } else {
            allText.setTextColor(Color.parseColor("#444444"));
            typeSelectIcon.setVisibility(View.GONE);
        }
        allText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking the default sort empties orderBy, clears all sort flags and reloads from
                // page one.
                goodsAdapter.clearServices();
                orderBy = "";
                orderByText.setText("综合排序");
                orderBySelected = 0;
                clearSelection(1);
                loadFirstPage();
                popupWindow.dismiss();
            }
        });
        popupListView = (ListView) contentView.findViewById(R.id.list);
        orderByAdapter = new OrderByAdapter(getActivity());
        popupListView.setAdapter(orderByAdapter);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                orderBySelected = 1;
                goodsAdapter.clearServices();
                // position indexes orderByList, the same list given to orderByAdapter below.
                orderBy = orderByList.get(position).orderby;
                orderByText.setText(orderByList.get(position).name);
                // Clears all sort flags so only the tapped entry is marked.
                clearSelection(1);
                orderByList.get(position).isselect = true;
                loadFirstPage();
                popupWindow.dismiss();
            }
        });

        linearLayout.addView(contentView);

        popupWindow = new PopupWindow(linearLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Drops the popup under the sort bar.
        popupWindow.showAsDropDown(orderByLayout, 0, 0);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable drawableNormal = getActivity().getResources().getDrawable(R.mipmap.ic_goods_type_icon2);
                drawableNormal.setBounds(0, 0, drawableNormal.getMinimumWidth(), drawableNormal.getMinimumHeight());
                orderByText.setCompoundDrawables(null, null, drawableNormal, null);
            }
        });
        orderByAdapter.setData(orderByList);
    }

    /**
     * Inner class, so it reads and writes the fragment's pageNo, showLoadingDialog, listView and
     * adapter directly; one instance is made per request.
     */
    class ServiceListHandler extends ApiResponseHandler {

        // The page this handler was created for, read at construction like showLoadingDialog.
        private final int requestedPage = pageNo;
        /**
         * Set only once a response has been parsed; onFinish uses it to tell a delivered page from
         * a failed one.
         */
        private boolean loaded;

        public ServiceListHandler(Context context) {
            super(context);
            // Reads the flag as set by the caller just before construction: true for a first page,
            // false for a pull-up.
            if (showLoadingDialog) {
                withLoading("正在加载服务列表,请稍候...");
            }
            // Turns off the toast for this handler.
            disableToast();
        }

        @Override
        public void onInfoString(String s) {
            super.onInfoString(s);
            serviceList = new Gson().fromJson(s, new TypeToken<List<ServiceBean>>() {
            }.getType());
            LogUtil.logError(serviceList.toString());
            loaded = true;
            // Chooses replace versus append from the current pageNo field, not from requestedPage:
            // page 1 replaces the adapter rows, later pages add to them.
            if (pageNo == 1) {
                updateLoadMode();
                goodsAdapter.setServices(serviceList);
            } else {
                updateLoadMode();
                goodsAdapter.appendServices(serviceList);
            }
            // Notifies the list after either branch so the new rows are drawn.
            goodsAdapter.notifyDataSetChanged();
            goodsAdapter.startRefresh();
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // A next-page load that did not deliver rows gives its page number back, so the same
            // page is requested again on the next pull-up.
            if (!loaded && requestedPage > 1 && pageNo == requestedPage) {
                pageNo--;
            }
            // Ends the pull indicator whether the request succeeded or not.
            listView.onRefreshComplete();
        }

        @Override
        public void onStart() {
            super.onStart();
            // For pull-up loads, which show no dialog, the list's refresh indicator shows progress
            // instead.
            if (!showLoadingDialog) {
                listView.setRefreshing(true);
            }
        }
    }

}
