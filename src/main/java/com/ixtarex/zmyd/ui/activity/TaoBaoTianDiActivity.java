/*
 * Shows a paged, pull-to-refresh list of RedBaoBean items from the server, filtered by a fee tab
 * (feeType), a search type picked in a popup (the static searchType) and the trimmed keyword.
 * loadFirstPage resets to page 1 and marks the load as a refresh, and loadNextPage advances the
 * page. Both send ApiRequests.getRedBaoList with a new ResultHandler, which records the page it
 * was built for. On success handleResponse parses the JSON array and either replaces or appends
 * the adapter's items. updatePullMode then allows pull-up only while full pages keep arriving, and
 * ResultHandler rolls back a failed next-page request so it can be retried.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.ixtarex.zmyd.adapter.RedBaoAdapter;
import com.ixtarex.zmyd.adapter.SearchTypeAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.RedBaoBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 淘宝天地
 */
public class TaoBaoTianDiActivity extends BaseHeadActivity implements OnClickListener {

    private int feeType = 1;//1: 收费, 2: 免费
    private TextView backButton;
    private EditText keywordInput;
    private ImageView searchButton;
    private LinearLayout spinnerLayout;
    private ImageView spinnerImage;
    private TextView spinnerText;
    private TextView chargeTab;
    private TextView freeTab;
    private PullToRefreshListView refreshListView;
    private RedBaoAdapter resultAdapter;
    /**
     * True for first-page loads and false for next-page loads. ResultHandler reads it in its
     * constructor to decide on a loading dialog, and in onStart to decide on the list's own
     * refreshing indicator.
     */
    private boolean isRefreshing;
    private List<RedBaoBean> redBaoList;
    /**
     * One-based page sent with each request. ResultHandler copies it when constructed, and
     * handleResponse compares it with 1 to choose between replacing and appending.
     */
    private int pageNumber = 1;
    /**
     * Not sent to the server. It is only compared with the size of each response to decide whether
     * more pages may exist.
     */
    private int pageSize = 10;

    private PopupWindow spinnerPopup;

    private ArrayList<String> searchTypeList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taobao_tiandi);
        searchTypeList.add("店铺红包");
        searchTypeList.add("个人红包");
        hideHeadArea();
        setupViews();
        // setupViews has already sent one first-page request through selectTab(0), using whatever
        // value the static searchType held before. Setting it to 1 here and loading again sends a
        // second request, so the list is also requested with search type 1.
        searchType = 1;
        loadFirstPage();
    }

    private void setupViews() {
        backButton = (TextView) findViewById(R.id.back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        keywordInput = (EditText) findViewById(R.id.keyword);
        searchButton = (ImageView) findViewById(R.id.search);
        searchButton.setOnClickListener(this);
        spinnerLayout = (LinearLayout) findViewById(R.id.spinner);
        spinnerLayout.setOnClickListener(this);
        spinnerText = (TextView) findViewById(R.id.spinner_text);
        spinnerImage = (ImageView) findViewById(R.id.spinner_image);
        chargeTab = (TextView) findViewById(R.id.charge);
        freeTab = (TextView) findViewById(R.id.free);
        chargeTab.setOnClickListener(this);
        freeTab.setOnClickListener(this);

        refreshListView = (PullToRefreshListView) findViewById(R.id.list);
        // BOTH enables pull-down (reload page 1) and pull-up (next page); updatePullMode later
        // narrows this to pull-down only when a short page arrives.
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        // getLoadingLayoutProxy(false, true) addresses only the end (pull-up) loading layout, and
        // the three calls after these address only the start (pull-down) one.
        refreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        refreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        refreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        refreshListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        refreshListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        refreshListView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Stamps the current date and time, abbreviated, as the last-updated label before
                // reloading.
                String label = DateUtils.formatDateTime(context.getApplicationContext(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadFirstPage();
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

        resultAdapter = new RedBaoAdapter(context);
        refreshListView.setAdapter(resultAdapter);
        // Highlights the charge tab, sets feeType to 1 and sends the first request, so the views
        // must all be bound before this call.
        selectTab(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void loadFirstPage() {
        // isRefreshing must be set and pageNumber reset before the request, because
        // ResultHandler's field initializer and constructor read both while it is built in the
        // call below.
        isRefreshing = true;
        pageNumber = 1;
        ApiRequests.getRedBaoList(context, feeType, searchType,
                keywordInput.getText().toString().trim(), pageNumber, new ResultHandler(context));
    }

    /**
     * Called from the pull-up listener. Setting isRefreshing to false makes ResultHandler show the
     * list's refreshing indicator in onStart instead of a loading dialog.
     */
    private void loadNextPage() {
        // The page number advances before the request; ResultHandler steps it back if the request
        // fails, so the next pull-up asks for the same page again.
        isRefreshing = false;
        pageNumber++;
        ApiRequests.getRedBaoList(context, feeType, searchType,
                keywordInput.getText().toString().trim(), pageNumber, new ResultHandler(context));
    }

    public void initViews() {
        // Puts both tabs back to the unselected colours, so selectTab can then highlight just one.
        chargeTab.setTextColor(Color.parseColor("#2a2a2a"));
        chargeTab.setBackgroundColor(Color.parseColor("#ffd30e"));
        freeTab.setTextColor(Color.parseColor("#2a2a2a"));
        freeTab.setBackgroundColor(Color.parseColor("#ffd30e"));
    }

    /**
     * 选项卡切换
     */
    public void selectTab(int index) {
        initViews();
        // Index 0 selects feeType 1 and index 1 selects feeType 2, and each reloads from page 1.
        // Any other index only clears both highlights and sends no request.
        switch (index) {
            case 0:
                chargeTab.setTextColor(Color.parseColor("#ffffff"));
                chargeTab.setBackgroundColor(Color.parseColor("#313856"));
                feeType = 1;
                loadFirstPage();
                break;
            case 1:
                freeTab.setTextColor(Color.parseColor("#ffffff"));
                freeTab.setBackgroundColor(Color.parseColor("#313856"));
                feeType = 2;
                loadFirstPage();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Search reloads page 1 with the current keyword, the spinner opens the type popup,
            // and each tab changes feeType and reloads.
            case R.id.search:
                loadFirstPage();
                break;
            case R.id.spinner:
                showSpinnerPopup();
                break;
            case R.id.charge:
                selectTab(0);
                break;
            case R.id.free:
                selectTab(1);
                break;
            default:
                break;
        }
    }


    /**
     * 处理请求返回的结果
     */
    private void handleResponse(String response) {
        Gson gson = new Gson();
        // Overwrites redBaoList with just this response's items, which updatePullMode then
        // measures.
        redBaoList = gson.fromJson(response, new TypeToken<List<RedBaoBean>>() {
        }.getType());
        LogUtil.logError(redBaoList.toString());
        // Uses the live pageNumber: page 1 replaces the adapter's items, and any later page
        // appends to them.
        if (pageNumber == 1) {
            updatePullMode();
            resultAdapter.setItems(redBaoList);
        } else {
            updatePullMode();
            resultAdapter.addItems(redBaoList);
        }
    }

    /**
     * 根据返回的数量设置刷新模式
     */
    private void updatePullMode() {
        // With pageSize 10, a response of 10 items keeps mode BOTH. A response of 7 switches to
        // PULL_FROM_START, so pull-up stays off until a page-1 reload returns a full page. A
        // response larger than pageSize matches neither branch and leaves the mode unchanged.
        if (redBaoList.size() == pageSize) {//满一页，可继续上拉加载
            refreshListView.onRefreshComplete();
            refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        } else if (redBaoList.size() < pageSize) {//不足一页，只允许下拉刷新
            refreshListView.onRefreshComplete();
            refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }


    /**
     * Static, so the chosen type is kept across instances of this activity. The popup sets it to 1
     * or 2, and every list request sends it.
     */
    public static int searchType;
    private SearchTypeAdapter typeAdapter;
    private ListView popupList;

    /**
     * 显示搜索类型选择的PopupWindow
     */
    private void showSpinnerPopup() {
        // Flips the arrow upward while the popup is open; the dismiss listener below flips it
        // back.
        spinnerImage.setImageResource(R.mipmap.ic_spinner_up);
        // White wrapper that holds the inflated list and becomes the popup's content view. The
        // popup and its adapter are rebuilt on every open.
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        View view = View.inflate(context, R.layout.popupwindow_search_type, null);
        popupList = (ListView) view.findViewById(R.id.list);
        typeAdapter = new SearchTypeAdapter(context);
        popupList.setAdapter(typeAdapter);
        typeAdapter.setTypes(searchTypeList);
        popupList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps the row to a one-based type: position 0 gives 1 and position 1 gives 2. The
                // list is reloaded before the popup closes.
                searchType = position + 1;
                spinnerText.setText(searchTypeList.get(position));
                loadFirstPage();
                spinnerPopup.dismiss();
            }
        });
        layout.addView(view);
        spinnerPopup = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        spinnerPopup.setAnimationStyle(R.style.popwin_anim_style);
        // A focusable popup with outside touch enabled and a background drawable set closes when
        // the user taps outside it.
        spinnerPopup.setFocusable(true);
        spinnerPopup.setOutsideTouchable(true);
        spinnerPopup.setBackgroundDrawable(new BitmapDrawable());
        spinnerPopup.showAsDropDown(spinnerLayout, 0, 0);
        spinnerPopup.update();

        // Runs on every dismissal, whether from choosing an item or from tapping outside.
        spinnerPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                spinnerImage.setImageResource(R.mipmap.ic_spinner_down);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity that reports result code 200 triggers a reload of page 1; the
        // request code is not checked.
        if (resultCode == 200) {
            loadFirstPage();
        }
    }

    /**
     * Built once per list request, so each instance tracks only its own request's outcome.
     */
    class ResultHandler extends ApiResponseHandler {

        /**
         * Field initializers run during construction, so this holds the page number current when
         * the request was sent.
         */
        private final int requestedPage = pageNumber;
        /**
         * Set only after handleResponse returns. A failed request, or a response whose handling
         * throws, leaves it false.
         */
        private boolean received;

        public ResultHandler(Context context) {
            super(context);
            if (isRefreshing) {
                // Only first-page loads show a blocking loading dialog.
                withLoading("正在加载,请稍候...");
            }
        }

        @Override
        public void onInfoString(String response) {
            super.onInfoString(response);
            TaoBaoTianDiActivity.this.handleResponse(response);
            received = true;
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Ends the pull indicator whether the request succeeded or failed.
            refreshListView.onRefreshComplete();
            // The rollback needs all three conditions. For example, if page 3 fails while
            // pageNumber is still 3, pageNumber drops to 2. If a pull-down has reset it to 1 in
            // the meantime, the check fails and nothing changes.
            if (!received && requestedPage > 1 && pageNumber == requestedPage) {
                pageNumber--;
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            if (!isRefreshing) {
                refreshListView.setRefreshing(true);
            }
        }
    }


}
