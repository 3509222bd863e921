/*
 * Shows a paged list of services fetched from the server, narrowed by a category, a sort order or
 * promotion filter, a service-type choice and a typed keyword. Each filter control writes its
 * choice into the activity's fields (typeId, orderby, filter, serviceType, keyword) and then calls
 * loadFirstPage, which empties the adapter and requests page 1; pulling up calls loadNextPage for
 * page + 1 instead. Every request gets a new ServiceListCallback, which reads isRefresh when it is
 * built, so isRefresh has to be set before the callback is constructed. The callback parses the
 * JSON reply, advances page only for next-page replies, and either replaces or appends the
 * adapter's rows, turning pull-up off when a reply holds fewer than pageSize items.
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
import com.ixtarex.zmyd.unit.Logger;

import java.util.ArrayList;
import java.util.List;

public class ServicesListViewActivity extends BaseHeadActivity {
    private ImageView backButton;
    private EditText keywordEdit;
    private ImageView searchButton;
    private LinearLayout typeLayout;
    private TextView typeText;
    private LinearLayout orderByLayout;
    private TextView orderByText;
    private PullToRefreshListView pullListView;

    private HomeServiceAdapter serviceAdapter;
    private AllTypeAdapter typeAdapter;
    private OrderByAdapter orderByAdapter;
    private List<ServiceBean> services;
    private List<AllTypeBean> typeList;
    private ArrayList<GoodsOrderByOrStoresOrderByBean> orderByList;

    private PopupWindow popupWindow;
    private ListView popupListView;
    private TextView allText;
    private ImageView typeSelectIcon;
    private LinearLayout promoteLayout;
    private TextView promoteText;
    private ImageView promoteSelectIcon;

    /**
     * Extra filter sent with each list request; empty means none. The order popup sets it to
     * "is_promote" for the promotion row and resets it to empty when a sort option or the default
     * order is picked.
     */
    private String filter = "";
    /**
     * Sort key sent with each request, copied from an orderByList entry such as
     * service_price_desc; empty asks for the default order.
     */
    private String orderby = "";
    /**
     * Number of the last page shown. loadFirstPage resets it to 1, and it is advanced only when a
     * next-page reply arrives.
     */
    private int page = 1;
    /**
     * Item count of a full page as judged by initViews: a reply of exactly this many items keeps
     * pull-up loading on, and a shorter one turns it off.
     */
    private int pageSize = 10;
    /**
     * True while the pending request is a first-page load; ServiceListCallback copies it at
     * construction to decide whether to show the loading message and whether to advance page.
     */
    private boolean isRefresh;

    /**
     * Both start from intent extras, with -1 when an extra is absent, and both are sent with every
     * list request; the category popup later overwrites typeId.
     */
    private int storeId;
    private int typeId;
    private String keyword = "";

    /**
     * 0 while the default row of the category or order popup is the active choice, 1 once a
     * specific entry is chosen; the popups use these to highlight their default row.
     */
    private int typeFilterState = 0;
    private int orderFilterState = 0;


    private Button addButton;

    /**
     * Three fixed entries rebuilt each time the service-type popup opens, with their selection
     * taken from serviceText's current label.
     */
    private ArrayList<ServiceTypeBean> serviceTypes;
    private ServiceTypeAdapter2 serviceTypeAdapter;
    private LinearLayout serviceLayout;
    private TextView serviceText;

    /**
     * Service-type code sent with list requests: 0 for the first entry built in showServicePopup,
     * 1 and 2 for the other two; the field starts at 0.
     */
    private int serviceType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_home_services_listview);
        // A missing extra gives -1, which goes to the request unchanged.
        storeId = getIntent().getIntExtra("store_id",-1);
        typeId = getIntent().getIntExtra("type_id",-1);

        hideHeadArea();
        // The views must be bound first, because loadFirstPage below calls serviceAdapter, which
        // setupViews creates.
        setupViews();
        // Fills typeList from the server; until that reply arrives typeList stays null, which
        // clearSelection(0) tolerates.
        loadTypes();
        Gson gsion = new Gson();
        // Sort options come from a fixed JSON array, giving four entries whose orderby values are
        // sent to the server as they are.
        String dic = "[{\"orderby\":\"service_price\",\"name\":\"价格升序\",\"isselect\":\"false\"}, " +
                "{\"orderby\":\"service_price_desc\",\"name\":\"价格降序\",\"isselect\":\"false\"}, " +
                "{\"orderby\":\"buy_count\",\"name\":\"销量升序\",\"isselect\":\"false\"}, " +
                "{\"orderby\":\"buy_count_desc\",\"name\":\"销量降序\",\"isselect\":\"false\"}]";
        orderByList = gsion.fromJson(dic,new TypeToken<List<GoodsOrderByOrStoresOrderByBean>>(){}.getType());
        // Has to follow the parse above, because clearSelection(1) walks orderByList without a
        // null check.
        clearSelection(1);
        loadFirstPage();

    }

    /**
     * Runs after each parsed reply. A full page keeps both pull directions, and a shorter page
     * allows only pull-down, so no request is made past the end. For example, 10 items keep
     * Mode.BOTH, while 7 items switch to PULL_FROM_START.
     */
    private void initViews() {

        if (services.size() == pageSize) {
            pullListView.onRefreshComplete();
            pullListView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (services.size() < pageSize) {
            pullListView.onRefreshComplete();
            pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    /**
     * Starts a new listing with the current filter fields. isRefresh is set before the callback is
     * built because the callback reads it in its field initializer and constructor. The adapter is
     * emptied at once, so old rows disappear before the reply.
     */
    private void loadFirstPage() {
        isRefresh = true;
        page = 1;
        serviceAdapter.clearServices();
        ApiRequests.loadServices(context, serviceType, storeId, typeId, filter, keyword, orderby, page, new ServiceListCallback(context));
    }

    /**
     * The next page number is requested, and the counter is incremented only when that page
     * arrives. The callback then compares it with 1 to choose between replacing and appending the
     * list.
     */
    private void loadNextPage() {
        isRefresh = false;
        ApiRequests.loadServices(context, serviceType, storeId,typeId, filter, keyword, orderby, page + 1, new ServiceListCallback(context));
    }

    /**
     * Binds every view and listener; it has to run before any load, since the callbacks and
     * loadFirstPage use serviceAdapter and pullListView.
     */
    private void setupViews() {
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        keywordEdit = (EditText) findViewById(R.id.good_keyword);
        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning false leaves the editor's default handling of the action in place
                // after the search starts.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    search();
                }
                return false;
            }
        });
        
        searchButton = (ImageView) findViewById(R.id.good_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
            }
        });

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

        pullListView = (PullToRefreshListView) findViewById(R.id.list);
        // Starts with both directions; initViews narrows the mode after each reply.
        pullListView.setMode(PullToRefreshBase.Mode.BOTH);
        // getLoadingLayoutProxy(false, true) targets the pull-up footer and (true, false) the
        // pull-down header, so each group of labels applies to one end only.
        pullListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");// 刚上拉时，显示的提示
        pullListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");// 刷新时
        pullListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");// 上拉达到一定距离时，显示的提示
        pullListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        pullListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");// 刷新时
        pullListView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");// 下拉达到一定距离时，显示的提示
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Update the LastUpdatedLabel
                String label = DateUtils.formatDateTime(context.getApplicationContext(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Pull-down always reloads page 1 with the current filters.
                loadFirstPage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Update the LastUpdatedLabel
                String label = DateUtils.formatDateTime(context.getApplicationContext(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Pull-up is only possible while the mode includes the bottom end, which initViews
                // allows only after a full page.
                loadNextPage();
            }

        });

        serviceAdapter = new HomeServiceAdapter(context);
        pullListView.setAdapter(serviceAdapter);

        addButton = (Button) findViewById(R.id.btn_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order screen opens only when requireLogin returns true.
                if(SessionCache.requireLogin(context)) {
                    startActivity(new Intent(context, MyOrderServicesActivity.class));
                }
            }
        });
        serviceLayout = (LinearLayout) findViewById(R.id.service_layout);
        serviceText = (TextView) findViewById(R.id.service);
        serviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showServicePopup();
            }
        });

    }
    /**
     * Requests the category list for the signed-in user's member type, or type 0 when nobody is
     * logged in.
     */
    private void loadTypes() {
        int memberType = 0;
        if(SessionCache.isLoggedIn()) {
            memberType = SessionCache.getUserInfo().member_type;
        }
        ApiRequests.loadServiceTypes(context, memberType, new ApiResponseHandler(context) {
            @Override
            public void onInfoString(String info) {
                super.onInfoString(info);
                Gson gson = new Gson();
                typeList = gson.fromJson(info, new TypeToken<List<AllTypeBean>>() {
                }.getType());
                Logger.logError(typeList.toString());
                // Clears any flags that arrived in the reply before marking the category that came
                // with the intent.
                clearSelection(0);
                // Any nonzero typeId, including the -1 default, takes this branch. With typeId 5,
                // the entry whose id is 5 gets isselect true and its name appears in typeText.
                if(typeId != 0) {
                    for (int i = 0; i < typeList.size(); i++) {
                        if(typeList.get(i).id == typeId){
                            typeText.setText(typeList.get(i).name);
                            typeList.get(i).isselect = true;
                        }
                    }
                    typeFilterState = 1;
                }
            }
        });
    }
    /**
     * 清除列表中的选中状态
     * @param allOrOrderBy 0类型, 1排序
     */
    private void clearSelection(int allOrOrderBy) {
        // A null typeList means the categories have not arrived yet, so there is nothing to clear.
        if(allOrOrderBy == 0) {
            if (typeList == null) {
                return;
            }
            for (AllTypeBean bean : typeList) {
                bean.isselect = false;
            }
        }else {
            for (GoodsOrderByOrStoresOrderByBean bean : orderByList) {
                bean.isselect =false;
            }
        }
    }

    /**
     * Builds a new popup on each opening, so its views, adapter and listeners are new each time.
     * The arrow on typeText is swapped while the popup is open and swapped back in the dismiss
     * listener.
     */
    private void showTypePopup() {
        Drawable drawable = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon3);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        typeText.setCompoundDrawables(null, null, drawable, null);

        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View view = View.inflate(context, R.layout.popupwindow_goods_type, null);

        allText = (TextView) view.findViewById(R.id.all);
        typeSelectIcon = (ImageView) view.findViewById(R.id.type_select);
        // The "all" row is highlighted only while no specific category is chosen.
        if (typeFilterState == 0) {
            allText.setTextColor(Color.parseColor("#596490"));
            typeSelectIcon.setVisibility(View.VISIBLE);
        } else {
            allText.setTextColor(Color.parseColor("#444444"));
            typeSelectIcon.setVisibility(View.GONE);
        }
        // Choosing "all" sends typeId 0, clears every category flag and reloads page 1.
        allText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceAdapter.clearServices();
                typeId = 0;
                typeText.setText("全部分类");
                typeFilterState = 0;
                clearSelection(0);
                loadFirstPage();
                popupWindow.dismiss();
            }
        });
        
        popupListView = (ListView) view.findViewById(R.id.list);
        typeAdapter = new AllTypeAdapter(context);
        popupListView.setAdapter(typeAdapter);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                typeFilterState = 1;
                // position indexes typeList directly, because the popup's adapter is given
                // typeList below.
                typeId = typeList.get(position).id;
                typeText.setText(typeList.get(position).name);
                // Clearing before setting keeps at most one category flagged; the adapter then
                // gets the list again so the popup reflects the change.
                clearSelection(0);
                typeList.get(position).isselect = true;

                serviceAdapter.clearServices();
                typeAdapter.setData(typeList);
                loadFirstPage();
                popupWindow.dismiss();
            }
        });
        layout.addView(view);
        // Being focusable, with a background drawable and outside touch enabled, lets a tap
        // outside the popup or the back key dismiss it, which runs the dismiss listener below.
        popupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(typeLayout, 0, 0);
        popupWindow.update();

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable drawable1 = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon2);
                drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
                typeText.setCompoundDrawables(null, null, drawable1, null);
            }
        });
        typeAdapter.setData(typeList);
    }


    /**
     * Reuses the category popup layout: the "all" row becomes the default order, the promotion row
     * is made visible, and the list holds the four sort options.
     */
    private void showOrderPopup() {
        Drawable drawable = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon3);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        orderByText.setCompoundDrawables(null, null, drawable, null);

        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View view = View.inflate(context, R.layout.popupwindow_goods_type, null);

        allText = (TextView) view.findViewById(R.id.all);
        typeSelectIcon = (ImageView) view.findViewById(R.id.type_select);
        allText.setText("综合排序");
        // The default-order row is highlighted only while orderFilterState is 0.
        if (orderFilterState == 0) {
            allText.setTextColor(Color.parseColor("#596490"));
            typeSelectIcon.setVisibility(View.VISIBLE);
        } else {
            allText.setTextColor(Color.parseColor("#444444"));
            typeSelectIcon.setVisibility(View.GONE);
        }
        allText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceAdapter.clearServices();
                filter = "";
                orderby = "";
                orderByText.setText("综合排序");
                orderFilterState = 0;
                clearSelection(1);
                loadFirstPage();
                popupWindow.dismiss();
            }
        });
        promoteLayout = (LinearLayout)view.findViewById(R.id.promote_layout);
        promoteLayout.setVisibility(View.VISIBLE);
        promoteText = (TextView) view.findViewById(R.id.promote);
        promoteSelectIcon = (ImageView)view.findViewById(R.id.type_select2);
        // The promotion row is highlighted by checking filter rather than orderFilterState,
        // because both the promotion row and a sort option set that state to 1.
        if ("is_promote".equals(filter)) {
            promoteText.setTextColor(Color.parseColor("#596490"));
            promoteSelectIcon.setVisibility(View.VISIBLE);
        } else {
            promoteText.setTextColor(Color.parseColor("#444444"));
            promoteSelectIcon.setVisibility(View.GONE);
        }
        // Promotion and sorting exclude each other: this row sets filter and clears orderby, while
        // a sort option does the reverse.
        promoteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceAdapter.clearServices();
                filter = "is_promote";
                orderby = "";
                orderByText.setText("限时特惠");
                orderFilterState = 1;
                clearSelection(1);
                loadFirstPage();
                popupWindow.dismiss();
            }
        });

        popupListView = (ListView) view.findViewById(R.id.list);
        orderByAdapter = new OrderByAdapter(context);
        popupListView.setAdapter(orderByAdapter);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                orderFilterState =1;
                serviceAdapter.clearServices();
                filter = "";
                // For example, position 1 sends orderby service_price_desc and shows its name in
                // orderByText.
                orderby = orderByList.get(position).orderby;
                orderByText.setText(orderByList.get(position).name);
                clearSelection(1);
                orderByList.get(position).isselect = true;
                loadFirstPage();
                popupWindow.dismiss();
            }
        });
        layout.addView(view);
        popupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(orderByLayout, 0, 0);
        popupWindow.update();

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable drawable1 = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon2);
                drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
                orderByText.setCompoundDrawables(null, null, drawable1, null);
            }
        });
        orderByAdapter.setData(orderByList);

    }

    /**
     * Rebuilds the three service-type entries on each opening and then marks the one whose name
     * matches serviceText's label, so the choice carries over between openings without stored
     * flags.
     */
    private void showServicePopup() {
        serviceTypes = new ArrayList<ServiceTypeBean>();
        ServiceTypeBean typeAll = new ServiceTypeBean();
        typeAll.name = "服务类型";
        typeAll.service_type = 0;
        typeAll.isselect = true;
        ServiceTypeBean typeTimesCard = new ServiceTypeBean();
        typeTimesCard.name = "次卡服务";
        typeTimesCard.service_type = 1;
        typeTimesCard.isselect = false;
        ServiceTypeBean typeYearCard = new ServiceTypeBean();
        typeYearCard.name = "年卡服务";
        typeYearCard.service_type = 2;
        typeYearCard.isselect = false;

        serviceTypes.add(typeAll);
        serviceTypes.add(typeTimesCard);
        serviceTypes.add(typeYearCard);
  // 这样写，需要下面这个for循环判断和设置
       for (int i = 0 ; i < serviceTypes.size() ; i++){
           // If serviceText shows the second entry's name, only that entry stays selected; a label
           // matching no entry leaves none selected.
           if(serviceText.getText().toString().equals(serviceTypes.get(i).name)){
                serviceTypes.get(i).isselect = true;
           }else {
               serviceTypes.get(i).isselect = false;
            }
       }
        Drawable drawable = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon3);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        serviceText.setCompoundDrawables(null, null, drawable, null);

        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View view = View.inflate(context, R.layout.popupwindow_goods_type, null);

        allText = (TextView) view.findViewById(R.id.all);
        // The "all" row is hidden, because the first list entry already stands for all types with
        // service_type 0.
        allText.setVisibility(View.GONE);
        popupListView = (ListView) view.findViewById(R.id.list);
        serviceTypeAdapter = new ServiceTypeAdapter2(context);
        popupListView.setAdapter(serviceTypeAdapter);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                serviceAdapter.clearServices();
                // This choice clears filter, so an active promotion filter is dropped, while
                // orderby, typeId and keyword keep their values.
                filter = "";
                serviceType = serviceTypes.get(position).service_type;
                serviceText.setText(serviceTypes.get(position).name);
                serviceTypes.get(position).isselect = true;
                loadFirstPage();
                popupWindow.dismiss();
            }
        });
        layout.addView(view);
        popupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(serviceLayout, 0, 0);
        popupWindow.update();

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable drawable1 = context.getResources().getDrawable(R.mipmap.ic_goods_type_icon2);
                drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
                serviceText.setCompoundDrawables(null, null, drawable1, null);
            }
        });
        serviceTypeAdapter.setTypes(serviceTypes);

    }

    /**
     * The trimmed text stays in keyword for every later load, including paging and filter changes,
     * until the next search.
     */
    private void search(){
        keyword = keywordEdit.getText().toString().trim();
        loadFirstPage();
    }

    /**
     * Handles one list request. nextPage is fixed when the callback is built, so a later change to
     * isRefresh does not affect how this reply is applied.
     */
    class ServiceListCallback extends ApiResponseHandler {

        private final boolean nextPage = !isRefresh;

        public ServiceListCallback(Context context) {
            super(context);

            // Only first-page loads show the loading message; paging relies on the list's own
            // footer indicator.
            if (isRefresh) {
                withLoading("正在加载服务列表,请稍候...");
            }
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);

            Gson gson = new Gson();
            services = gson.fromJson(info, new TypeToken<List<ServiceBean>>() {
            }.getType());
            Logger.logError(services.toString());
            // On page 2, a next-page reply makes page 3 and its items are appended; a first-page
            // reply leaves page at 1 and replaces the rows.
            if (nextPage) {
                page++;
            }
            if (page == 1) {
                initViews();
                serviceAdapter.setServices(services);
            } else {
                initViews();
                serviceAdapter.appendServices(services);
            }

            serviceAdapter.notifyDataSetChanged();
            serviceAdapter.startRefresh();

        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Stops the pull indicator when the request ends, apart from initViews, which runs
            // only after a reply is parsed.
            pullListView.onRefreshComplete();
        }

        @Override
        public void onStart() {
            super.onStart();
            // For next-page loads the footer spinner is started here; isRefresh is read at this
            // moment rather than taken from nextPage.
            if (!isRefresh) {
                pullListView.setRefreshing(true);
            }
        }
    }

}
