/*
 * Shows a paged, pull-to-refresh list of services under one root category that arrives in the
 * intent as JSON, with three dropdown filters: category, sort order or promotion, and service card
 * type. A filter change, a search, or a pull-down calls requestFirstPage, and a pull-up calls
 * loadNextPage. Both send ApiRequests.loadServices with the shared fields serviceType, memberType,
 * typeId, filter, keyword, orderBy and page. A new ServiceListCallback then parses the reply and
 * either replaces or appends rows in serviceAdapter. onCreate must parse rootType and run
 * bindViews before it selects the category or sends the first request, because those steps read
 * allTypes, typeText and serviceAdapter.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.Intent;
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
import android.widget.Button;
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
import com.ixtarex.zmyd.adapter.HomeServiceAdapter;
import com.ixtarex.zmyd.adapter.OrderByAdapter;
import com.ixtarex.zmyd.adapter.ServiceTypeAdapter2;
import com.ixtarex.zmyd.bean.AllTypeBean;
import com.ixtarex.zmyd.bean.GoodsOrderByOrStoresOrderByBean;
import com.ixtarex.zmyd.bean.ServiceBean;
import com.ixtarex.zmyd.bean.ServiceTypeBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务列表
 */
public class ClassServicesList extends BaseHeadActivity {

    /**
     * Starts in both directions. After each reply, initViews narrows it to pull-down only when a
     * page comes back short.
     */
    private PullToRefreshListView pullListView;
    private HomeServiceAdapter serviceAdapter;


    /**
     * Holds only the last page parsed by the callback, not every row shown. initViews compares its
     * size with pageSize.
     */
    private List<ServiceBean> services;

    private ImageView backButton;
    private EditText keywordEdit;

    private ImageView searchButton;

    private LinearLayout typeLayout;
    private TextView typeText;

    private LinearLayout orderByLayout;
    private TextView orderByText;

    private ListView popupListView;

    /**
     * The level of categories the category popup lists. It starts as rootType.child, moves down to
     * a category's children when a parent category is picked, and goes back to rootType.child when
     * "all" is picked.
     */
    private List<AllTypeBean> allTypes;
    private AllTypeAdapter allTypeAdapter;

    private ArrayList<GoodsOrderByOrStoresOrderByBean> orderByOptions;
    private OrderByAdapter orderByAdapter;
    private PopupWindow popupWindow;

    private String orderBy = ""; // 服务列表的排序方式
    private int page = 1; // 页码
    /**
     * Only initViews reads this, and it is not passed to loadServices. Paging stops early or late
     * if the server returns pages of another size.
     */
    private int pageSize = 10; // 分页大小 默认为10
    private int typeMode = 0; //分类弹窗展开，0为全部分类，1为已选子分类
    private int orderMode = 0; //排序弹窗展开，0为综合排序，1为其他排序
    /**
     * Either "" or "is_promote". The order popup highlights its promotion row only for the second
     * value.
     */
    private String filter = "";

    /**
     * Defaults to -1 when the intent has no "type_id". A pick in the category popup replaces it,
     * and the "all" row restores it from the intent.
     */
    private int typeId; //分类id
    private AllTypeBean rootType;

    private Button addButton;

    /**
     * True for first-page requests. The callback's constructor shows a loading dialog when it is
     * true, and onStart shows the pull indicator when it is false.
     */
    private boolean isRefresh;

    private LinearLayout serviceLayout;
    private TextView serviceText;
    private ServiceTypeAdapter2 serviceTypeAdapter;
    private ArrayList<ServiceTypeBean> serviceTypes;

    /**
     * 0, 1 or 2, set from the service-type popup. Its default of 0 matches the "服务类型" entry.
     */
    private int serviceType;
    private ImageView typeSelectIcon,promoteCheck;
    private TextView allText;

    private LinearLayout promoteLayout;
    private TextView promoteText;

    private String keyword = "";
    private int memberType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_home_services_listview);
        // Both branches leave memberType equal to the user's member_type. With no logged-in user
        // it keeps the int default 0.
        if(SessionCache.isLoggedIn()){
            if(SessionCache.getUserInfo().member_type == 0){
                memberType = 0;
            }else{
                memberType = SessionCache.getUserInfo().member_type;
            }
        }
        this.typeId = getIntent().getIntExtra("type_id", -1);
        // If the "bean" extra is absent, Gson returns null and the next line throws when it reads
        // child.
        this.rootType = new Gson().fromJson(getIntent().getStringExtra("bean"), AllTypeBean.class);
        this.allTypes = rootType.child;

        // bindViews creates typeText and serviceAdapter, which initSelectedType and
        // requestFirstPage need, so the order of these calls matters.
        hideHeadArea();
        bindViews();

        initSelectedType();

        //排序方式
        String str = "[{\"orderby\":\"service_price\",\"name\":\"价格升序\",\"isselect\":\"false\"}, {\"orderby\":\"service_price_desc\",\"name\":\"价格降序\",\"isselect\":\"false\"}, {\"orderby\":\"buy_count\",\"name\":\"销量升序\",\"isselect\":\"false\"}, {\"orderby\":\"buy_count_desc\",\"name\":\"销量降序\",\"isselect\":\"false\"}]";
        // Parses the four fixed sort options (price and sales, each ascending and descending) that
        // the order popup lists by position.
        Type type = new TypeToken<List<GoodsOrderByOrStoresOrderByBean>>(){}.getType();
        this.orderByOptions =  new Gson().fromJson(str,type);
        // Flag 1 clears the sort options, not the categories.
        clearSelection(1);
        requestFirstPage();
    }

    // 根据返回条数决定是否还能上拉加载更多
    private void initViews() {
        // A page of exactly pageSize rows may have more behind it, so pull-up stays on; with 10
        // rows the mode becomes BOTH, with 7 it becomes PULL_FROM_START. A page larger than
        // pageSize matches neither branch and leaves the mode unchanged.
        if(services.size() == pageSize){
            pullListView.onRefreshComplete();
            pullListView.setMode(PullToRefreshBase.Mode.BOTH);
        }else if(services.size() < pageSize){
            pullListView.onRefreshComplete();
            pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }

    }


    private void requestFirstPage(){
        // Clearing the adapter before the request empties the list at once, even if the request
        // then fails.
        this.isRefresh = true;
        this.page = 1;
        serviceAdapter.clearServices();
        ApiRequests.loadServices(context, serviceType, memberType, typeId, filter, keyword, orderBy, page, new ServiceListCallback(context));
    }

    /**
     * The page number goes up before the request is sent. A failed request rolls it back, so the
     * next pull-up asks for the same page again.
     */
    private void loadNextPage(){
        this.isRefresh = false;
        this.page++;
        // ServiceListCallback copies page when it is built, so the increment above must come first
        // for the rollback in onFinish to target the right page.
        ApiRequests.loadServices(context, serviceType, memberType, typeId, filter, keyword, orderBy, page, new ServiceListCallback(context));
    }

    private void bindViews() {
        this.backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        this.keywordEdit = (EditText) findViewById(R.id.good_keyword);
        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action submits. Returning false leaves the event
                // unconsumed.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    submitSearch();
                }
                return false;
            }
        });

        this.searchButton = (ImageView) findViewById(R.id.good_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSearch();
            }
        });


        this.typeLayout = (LinearLayout) findViewById(R.id.type_layout);
        this.typeText = (TextView) findViewById(R.id.type);
        this.typeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypePopup();
            }
        });

        this.orderByLayout = (LinearLayout) findViewById(R.id.orderby_layout);
        this.orderByText = (TextView) findViewById(R.id.orderby);
        this.orderByLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrderPopup();
            }
        });

        this.serviceLayout = (LinearLayout) findViewById(R.id.service_layout);
        this.serviceText = (TextView) findViewById(R.id.service);
        this.serviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showServicePopup();
            }
        });

        pullListView = (PullToRefreshListView) findViewById(R.id.list);
        pullListView.setMode(PullToRefreshBase.Mode.BOTH);
        // (false, true) selects the labels for the end (pull-up) loader, and (true, false) below
        // selects those for the start (pull-down) loader.
        pullListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");// 刚上拉时，显示的提示
        pullListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");// 刷新时
        pullListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");// 上拉达到一定距离时，显示的提示
        pullListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        pullListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");// 刷新时
        pullListView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");// 下拉达到一定距离时，显示的提示
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Stamps the header with the current date and time in abbreviated form before
                // reloading.
                String label = DateUtils.formatDateTime(context.getApplicationContext(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                requestFirstPage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(context.getApplicationContext(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadNextPage();
            }
        });
        // requestFirstPage and every popup handler call into this adapter, so none of them may run
        // before this line.
        serviceAdapter = new HomeServiceAdapter(context);
        pullListView.setAdapter(serviceAdapter);

        addButton = (Button) findViewById(R.id.btn_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MyOrderServicesActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * 初始化当前选中的分类
     */
    private void initSelectedType() {
        LogUtil.logError(rootType.toString());
        //重置 选中状态
        clearSelection(0);
        // A type_id of 0 leaves the label and the selection untouched. Any other value, including
        // the -1 default, is marked only if it equals the root's own id.
        if(this.typeId == 0){
        }else{
            if(rootType.id == this.typeId){
                typeText.setText(rootType.name);
                rootType.isselect = true;
            }
        }
    }

    // 清空 选中状态
    private void clearSelection(int flag) {
        // Flag 0 resets only the category level currently held in allTypes. Any other flag resets
        // the sort options.
        if(flag == 0){
            for (AllTypeBean type: allTypes){
                type.isselect = false;
            }
        }else {
            for (GoodsOrderByOrStoresOrderByBean type: orderByOptions){
                type.isselect = false;
            }
        }
    }

    /**
     * 分类选择弹窗
     */
    private void showTypePopup(){
        // setCompoundDrawables draws with the drawable's bounds, so the bounds are set first. The
        // dismiss listener below swaps the arrow back.
        Drawable isOpenImg =  context.getResources().getDrawable( R.mipmap.ic_goods_type_icon3);
        isOpenImg.setBounds(0, 0, isOpenImg.getMinimumWidth(), isOpenImg.getMinimumHeight());
        typeText.setCompoundDrawables(null, null, isOpenImg, null);
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // All three popups inflate the same layout. The "all" row is reused as the root category
        // here, as 综合排序 in the order popup, and hidden in the service popup.
        View view  = View.inflate(context, R.layout.popupwindow_goods_type, null);
        allText = view.findViewById(R.id.all);
        allText.setText(rootType.name);
        typeSelectIcon = view.findViewById(R.id.type_select);
        // typeMode 0 means "all" is the current choice, so that row is highlighted and ticked.
        if(typeMode == 0){
            allText.setTextColor(Color.parseColor("#596490"));
            typeSelectIcon.setVisibility(View.VISIBLE);
        }else{
            allText.setTextColor(Color.parseColor("#444444"));
            typeSelectIcon.setVisibility(View.GONE);
        }
        allText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceAdapter.clearServices();
                // Choosing "all" goes back to the type_id from the intent and puts allTypes
                // back to the root's children, so the top-level types are listed again.
                typeId = getIntent().getIntExtra("type_id", -1);
                allTypes = rootType.child;
                typeText.setText(rootType.name);
                typeMode = 0;
                clearSelection(0);
                requestFirstPage();
                popupWindow.dismiss();

            }
        });
        popupListView = (ListView) view.findViewById(R.id.list);
        //adapter
        allTypeAdapter = new AllTypeAdapter(context);
        popupListView.setAdapter(allTypeAdapter);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                // typeMode 1 takes the highlight off the "all" row the next time the popup opens.
                typeMode = 1;
                serviceAdapter.clearServices();
                // A category with children is marked and loaded, then allTypes descends to its
                // children, so the next opening lists the sub-level. For example, with root
                // children A (children a1, a2) and B, picking A loads A's services and the popup
                // then shows a1 and a2.
                if(allTypes.get(position).child != null && allTypes.get(position).child.size()>0){
                    typeId = allTypes.get(position).id;
                    typeText.setText(allTypes.get(position).name);
                    clearSelection(0);
                    allTypes.get(position).isselect = true;
                    // Redraws the still-open list with the new mark before the popup closes.
                    allTypeAdapter.setData(allTypes);
                    requestFirstPage();
                    popupWindow.dismiss();
                    // This runs after requestFirstPage has already read typeId. Only allTypes
                    // changes here, which affects the next opening, not this request.
                    allTypes = allTypes.get(position).child;
                }else{
                    typeId = allTypes.get(position).id;
                    typeText.setText(allTypes.get(position).name);
                    clearSelection(0);
                    allTypes.get(position).isselect = true;
                    requestFirstPage();
                    popupWindow.dismiss();
                }

            }

        });
        layout.addView(view);
        // A new PopupWindow is built on every opening. The popupWindow field always refers to the
        // one opened last, and the item handlers dismiss through it.
        popupWindow = new PopupWindow(layout,
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        // Focusable and outside-touchable, together with the non-null background set below, let a
        // tap outside or the back key close the popup.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(typeLayout, 0, 0);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable isOpenImg =  context.getResources().getDrawable( R.mipmap.ic_goods_type_icon2);
                isOpenImg.setBounds(0, 0, isOpenImg.getMinimumWidth(), isOpenImg.getMinimumHeight());
                typeText.setCompoundDrawables(null, null, isOpenImg, null);
            }
        });
        // Fills the list from whatever level allTypes holds at this moment.
        allTypeAdapter.setData(allTypes);
    }

    /**
     *排序弹窗
     */
    private void showOrderPopup(){
        Drawable isOpenImg =  context.getResources().getDrawable( R.mipmap.ic_goods_type_icon3);
        isOpenImg.setBounds(0, 0, isOpenImg.getMinimumWidth(), isOpenImg.getMinimumHeight());
        orderByText.setCompoundDrawables(null, null, isOpenImg, null);
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        View view  = View.inflate(context, R.layout.popupwindow_goods_type, null);
        allText = view.findViewById(R.id.all);
        typeSelectIcon = view.findViewById(R.id.type_select);
        allText.setText("综合排序");
        // orderMode 0 means the default order is active, so the 综合排序 row is highlighted.
        if(orderMode == 0){
            allText.setTextColor(Color.parseColor("#596490"));
            typeSelectIcon.setVisibility(View.VISIBLE);
        }else{
            allText.setTextColor(Color.parseColor("#444444"));
            typeSelectIcon.setVisibility(View.GONE);
        }
        allText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceAdapter.clearServices();
                // The default order clears both the promotion filter and the sort key.
                filter = "";
                orderBy = "";
                orderByText.setText("综合排序");
                orderMode = 0;
                clearSelection(1);
                requestFirstPage();
                popupWindow.dismiss();
            }
        });

        // The promotion row is shown only in this popup. It is highlighted while filter is
        // "is_promote".
        promoteLayout = view.findViewById(R.id.promote_layout);
        promoteLayout.setVisibility(View.VISIBLE);
        promoteText = view.findViewById(R.id.promote);
        promoteCheck = view.findViewById(R.id.type_select2);
        if("is_promote".equals(filter)){
            promoteText.setTextColor(Color.parseColor("#596490"));
            promoteCheck.setVisibility(View.VISIBLE);
        }else{
            promoteText.setTextColor(Color.parseColor("#444444"));
            promoteCheck.setVisibility(View.GONE);
        }
        promoteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceAdapter.clearServices();
                // The promotion filter and a sort key are never sent together: this clears
                // orderBy, and picking a sort clears filter.
                filter = "is_promote";
                orderBy = "";
                orderByText.setText("限时特惠");
                orderMode = 1;
                clearSelection(1);
                requestFirstPage();
                popupWindow.dismiss();
            }
        });
        popupListView = (ListView) view.findViewById(R.id.list);
        //adapter
        orderByAdapter = new OrderByAdapter(context);
        popupListView.setAdapter(orderByAdapter);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                orderMode = 1;
                serviceAdapter.clearServices();
                filter = "";
                // Position maps straight into orderByOptions. Position 1, for example, sends
                // "service_price_desc" and shows 价格降序.
                orderBy = orderByOptions.get(position).orderby;
                orderByText.setText(orderByOptions.get(position).name);
                clearSelection(1);
                orderByOptions.get(position).isselect = true;
                requestFirstPage();
                popupWindow.dismiss();
            }

        });
        layout.addView(view);
        popupWindow = new PopupWindow(layout,
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(orderByLayout, 0, 0);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable isOpenImg =  context.getResources().getDrawable( R.mipmap.ic_goods_type_icon2);
                isOpenImg.setBounds(0, 0, isOpenImg.getMinimumWidth(), isOpenImg.getMinimumHeight());
                orderByText.setCompoundDrawables(null, null, isOpenImg, null);
            }
        });
        orderByAdapter.setData(orderByOptions);

    }

    /**
     * 服务类型弹窗
     */
    private void showServicePopup(){
        // The list is rebuilt on each opening from three fixed entries with service_type 0, 1 and
        // 2.
        serviceTypes = new ArrayList<ServiceTypeBean>();
        ServiceTypeBean all = new ServiceTypeBean();
        all.name = "服务类型";
        all.service_type = 0;
        all.isselect = true;
        ServiceTypeBean once = new ServiceTypeBean();
        once.name = "次卡服务";
        once.service_type = 1;
        once.isselect = false;
        ServiceTypeBean year = new ServiceTypeBean();
        year.name = "年卡服务";
        year.service_type = 2;
        year.isselect = false;
        serviceTypes.add(all);
        serviceTypes.add(once);
        serviceTypes.add(year);

        // The marked row follows the label currently shown in serviceText, which overrides the
        // isselect values set above. If the label matches no entry, no row is marked.
        for(int i =0; i < serviceTypes.size(); i++){
            if(serviceText.getText().toString().equals(serviceTypes.get(i).name)){
                serviceTypes.get(i).isselect = true;
            }else{
                serviceTypes.get(i).isselect = false;
            }
        }

        Drawable isOpenImg =  context.getResources().getDrawable( R.mipmap.ic_goods_type_icon3);
        isOpenImg.setBounds(0, 0, isOpenImg.getMinimumWidth(), isOpenImg.getMinimumHeight());
        serviceText.setCompoundDrawables(null, null, isOpenImg, null);
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        View view  = View.inflate(context, R.layout.popupwindow_goods_type, null);
        allText = view.findViewById(R.id.all);
        // The "all" row is hidden here because the first entry, service type 0, already stands for
        // every type.
        allText.setVisibility(View.GONE);

        popupListView = (ListView) view.findViewById(R.id.list);
        //adapter
        serviceTypeAdapter = new ServiceTypeAdapter2(context);
        popupListView.setAdapter(serviceTypeAdapter);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                serviceAdapter.clearServices();
                // Picking a service type also clears the promotion filter, but orderBy is kept.
                filter = "";
                serviceType = serviceTypes.get(position).service_type;
                serviceText.setText(serviceTypes.get(position).name);
                serviceTypes.get(position).isselect = true;
                requestFirstPage();
                popupWindow.dismiss();
            }

        });
        layout.addView(view);
        popupWindow = new PopupWindow(layout,
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(serviceLayout, 0, 0);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable isOpenImg =  context.getResources().getDrawable( R.mipmap.ic_goods_type_icon2);
                isOpenImg.setBounds(0, 0, isOpenImg.getMinimumWidth(), isOpenImg.getMinimumHeight());
                serviceText.setCompoundDrawables(null, null, isOpenImg, null);
            }
        });
        serviceTypeAdapter.setTypes(serviceTypes);

    }
    /**
     * 以下 为获取服务列表请求网络返回的结果
     */
    class ServiceListCallback extends ApiResponseHandler {
        /**
         * Holds the page number as it was when this callback was built, which is the page being
         * requested.
         */
        private final int requestedPage = page;
        /**
         * Set only when onInfoString has parsed a reply. onFinish uses it to tell success from
         * failure.
         */
        private boolean loaded;

        public ServiceListCallback(Context context) {
            super(context);
            // Only first-page requests show the blocking loading dialog. Next-page requests rely
            // on the pull indicator instead.
            if(isRefresh)
                withLoading("正在加载服务列表,请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            // The reply is a JSON array of ServiceBean, and it becomes the current page.
            services = new Gson().fromJson(info, new TypeToken<List<ServiceBean>>() {
            }.getType());
            LogUtil.logError(services.toString());
            loaded = true;
            // This reads the live page field, not requestedPage. Page 1 replaces the rows and any
            // later page appends them. initViews runs first so the pull mode follows this page's
            // row count.
            if(page == 1){
            	initViews();
                serviceAdapter.setServices(services);
            }else{
                initViews();
                serviceAdapter.appendServices(services);
            }
            serviceAdapter.notifyDataSetChanged();
            serviceAdapter.startRefresh();
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Stops the pull indicator whether the request succeeded or failed.
            pullListView.onRefreshComplete();
            // The rollback happens only for a page above 1 that loaded nothing, and only if no
            // other request has moved page since. For example, a failed request for page 3 returns
            // page to 2, so the next pull-up asks for 3 again. If a pull-down has since reset page
            // to 1, nothing changes.
            if (!loaded && requestedPage > 1 && page == requestedPage) {
                page--;
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Next-page requests show the refreshing indicator, because they get no loading
            // dialog.
            if(!isRefresh)
                pullListView.setRefreshing(true);
        }
    }

    /**
     * 搜索关键词
     */
    private void submitSearch(){
        // The trimmed keyword is kept and sent with every later request, including filter changes
        // and next pages, until the next search replaces it. An empty box sends "".
        this.keyword = keywordEdit.getText().toString().trim();
        requestFirstPage();
    }

}
