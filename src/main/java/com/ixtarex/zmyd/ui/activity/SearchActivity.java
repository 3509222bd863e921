/*
 * Runs the search entry screen: a search-type dropdown, a keyword field and a list of recent
 * keywords. History comes from a comma-separated string in SessionCache when logged out, parsed in
 * onCreate, and from the server on every onResume when logged in. Search types are fetched once at
 * creation into typeNames, which the dropdown popup reads when it opens. The chosen type is kept
 * in the static searchType and sent with the trimmed keyword to SearchResultActivity.
 * historyKeywords is the one list the history adapter shows, and the local parse, saveKeyword and
 * the server callback all write to it.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.SearchHistoryAdapter;
import com.ixtarex.zmyd.adapter.SearchTypeAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.bean.SearchHistoryBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.MyListViewForScrollView;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseHeadActivity implements View.OnClickListener{
    /**
     * Static, so one value is shared by every instance; the popup sets it, performSearch reads it,
     * and onCreate resets it.
     */
    public static String searchType = "" ;
    private ImageView backButton ;
    private LinearLayout spinnerLayout ;
    private TextView spinnerText ;
    private ImageView spinnerArrow ;
    private EditText keywordInput ;
    private ImageView searchButton ;
    private LinearLayout historyLayout ;
    private MyListViewForScrollView historyList ;
    private SearchHistoryAdapter historyAdapter ;
    private TextView clearButton ;

    private PopupWindow typePopup ;
    private ListView typeList ;
    private ArrayList<String> typeNames ;
    private SearchTypeAdapter typeAdapter ;

    private static final int DEFAULT_INDEX = 0 ;
    private List<SearchHistoryBean> historyBeans ;
    /**
     * Newest keyword sits at index 0; it is filled from the local string, from the server response
     * or by saveKeyword.
     */
    private ArrayList<String> historyKeywords = new ArrayList<>() ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Clears any type chosen on an earlier visit so each new screen starts without a type.
        searchType = "";
        //解析搜索历史保存值
        hideHeadArea() ;
        // Only logged-out users read local history here; logged-in users get theirs from the
        // server in onResume.
        if(!SessionCache.isLoggedIn()){
            //保存历史记录走本地
            try {
                String history = SessionCache.getSearchHistory() ;
                // Reading runs backward so the last stored piece shows first; for example "a,b,c"
                // becomes [c, b, a], and empty pieces are skipped, so "a,,b" gives [b, a]. Any
                // exception while reading or splitting is swallowed and leaves the list empty.
                String[] histories = history.split(",") ;
                if(histories.length > 0){
                    for(int i = histories.length ; i > 0 ; --i){
                        if(!TextUtils.isEmpty(histories[i-1])){
                            historyKeywords.add(histories[i-1]) ;
                        }
                    }
                }
            }catch (Exception e){

            }
        }
        // findViews shows the history area only if the parse above already produced entries, and
        // bindClickListeners needs the views it looks up, so the order matters.
        findViews() ;
        bindClickListeners() ;

        initViews() ;
    }

    private void initViews(){
        // The reply arrives later in SearchTypeCallback, which stores the type names for the
        // dropdown.
        ApiRequests.getSearchTypes(context, 0, new SearchTypeCallback(context));
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Because this runs on every resume, coming back from the results screen reloads the
        // server history.
        if(SessionCache.isLoggedIn()){
            //如果登陆走接口拿历史记录
            loadSearchHistory() ;
        }
    }

    private void loadSearchHistory(){
        ApiRequests.getSearchHistory(context, new SearchHistoryCallback(context));
    }

    private void findViews(){
        backButton = (ImageView) findViewById(R.id.back);

        spinnerLayout = (LinearLayout) findViewById(R.id.spinner) ;
        spinnerText = (TextView) findViewById(R.id.spinner_text) ;
        spinnerArrow = (ImageView) findViewById(R.id.spinner_image) ;

        keywordInput = (EditText) findViewById(R.id.keyword) ;
        searchButton = (ImageView) findViewById(R.id.search) ;

        historyLayout = (LinearLayout) findViewById(R.id.content) ;
        historyList = (MyListViewForScrollView) findViewById(R.id.list) ;
        historyAdapter = new SearchHistoryAdapter(context) ;
        historyList.setAdapter(historyAdapter) ;

        clearButton = (TextView) findViewById(R.id.clear) ;
        //加载本地历史记录
        if(historyKeywords != null && historyKeywords.size() > 0){
            // The history area is shown only when local entries exist; otherwise it keeps the
            // visibility set in the layout.
            historyLayout.setVisibility(View.VISIBLE);
            historyAdapter.setHistory(historyKeywords);
        }
    }

    private void bindClickListeners(){
        backButton.setOnClickListener(this)  ;
        spinnerLayout.setOnClickListener(this) ;
        searchButton.setOnClickListener(this) ;
        clearButton.setOnClickListener(this) ;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.search://搜索
                performSearch() ;
                break ;
            case R.id.back://返回
                finish();
                break ;
            case R.id.spinner://展开搜索
                showTypePopup();
                break ;
            case R.id.clear://清除历史记录
                // Logged-in users clear on the server, and logged-out users get an empty local
                // string. In both cases the in-memory list and the view are cleared at once,
                // without waiting for the server reply.
                if(SessionCache.isLoggedIn()){
                    ApiRequests.clearSearchHistory(context, 0, new ApiResponseHandler(context) {
                        @Override
                        public void onStart() {
                            super.onStart();
                            withLoading("");
                        }

                        @Override
                        public void onInfoString(String msg) {
                            super.onInfoString(msg);
                            ToastUtils.showToast("清空历史记录成功", SearchActivity.this.context);
                        }
                    });
                }else {
                    SessionCache.saveSearchHistory("");
                }
                historyKeywords.clear();
                historyAdapter.clearHistory() ;
                historyLayout.setVisibility(View.GONE);
                break ;
        }
    }

    /**
     * 搜索框展开
     */
    private void showTypePopup(){
        // The arrow shows the close icon while the popup is open, and the dismiss listener below
        // puts the down icon back.
        spinnerArrow.setImageResource(R.mipmap.ic_spinner_close) ;

        // The popup, its list and its adapter are built again on every tap, so they always read
        // the current typeNames.
        LinearLayout contentLayout = new LinearLayout(this) ;
        contentLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        ViewGroup.LayoutParams contentParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT ,
                ViewGroup.LayoutParams.WRAP_CONTENT ) ;
        contentLayout.setLayoutParams(contentParams);

        View listView = View.inflate(context, R.layout.popupwindow_search_type , null)  ;
        typeList = (ListView) listView.findViewById(R.id.list) ;
        typeAdapter = new SearchTypeAdapter(context) ;
        typeList.setAdapter(typeAdapter);
        typeAdapter.setTypes(typeNames);
        typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //保存搜索类型
                searchType = typeNames.get(position) ;
                // The chosen name goes both to the static searchType used by performSearch and to
                // the visible label.
                spinnerText.setText(typeNames.get(position));
                typePopup.dismiss();
            }
        });
        contentLayout.addView(listView);

        typePopup=new PopupWindow(contentLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        //动画效果
        typePopup.setAnimationStyle(R.style.popwin_anim_style);
        typePopup.setFocusable(true);
        typePopup.setOutsideTouchable(true);//点击外部关闭。
        //设置一个透明的背景，不然无法实现点击弹框外，弹框消失
        typePopup.setBackgroundDrawable(new BitmapDrawable());
        // Anchored directly below the dropdown row, with zero offset.
        typePopup.showAsDropDown(spinnerLayout,0,0);
        typePopup.update();

        // Fires on every kind of dismissal: an item click, a touch outside or the back key.
        typePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                spinnerArrow.setImageResource(R.mipmap.ic_down_more_type) ;
            }
        });
    }

    /**
     * A blank or all-space keyword only shows a toast and starts nothing. Logged-in users do not
     * save history here. For them store_id is the user's member_type, and for logged-out users it
     * is 0.
     */
    private void performSearch(){
        String keyword = keywordInput.getText().toString().trim() ;
        if(TextUtils.isEmpty(keyword)){
            ToastUtils.showToast("", context);
        }else {
            if(!SessionCache.isLoggedIn()){
                //只保存本地
                saveKeyword(keyword);
            }
            int storeId = SessionCache.isLoggedIn() ? SessionCache.getUserInfo().member_type : 0 ;
            startActivity(new Intent(context , SearchResultActivity.class ).putExtra("keyword" , keyword).putExtra("searchType" , searchType)
            .putExtra("store_id" , storeId));
        }
    }

    /**
     * 保存搜索记录
     * @param keyword
     */
    private void saveKeyword(String keyword) {
        //判断是否相同
        String oldHistory = SessionCache.getSearchHistory();
        // An exact match with any comma-split piece returns early, so a repeated keyword is
        // neither stored nor added to the list. If the split throws, the duplicate check is
        // skipped and saving goes on.
        try {
            String[] oldArray = oldHistory.split(",");
            for (int i = 0; i < oldArray.length; i++) {
                if (oldArray[i].equals(keyword)) {
                    return;
                }
            }
        } catch (Exception e) {

        }
        // The keyword is appended to the end of the stored string, and onCreate reads that end
        // first.
        oldHistory = oldHistory + keyword + "" ;
        SessionCache.saveSearchHistory(oldHistory);
        //保存刷新View

        historyKeywords.add(0 , keyword) ;
        // The in-memory list gets the keyword at the front before the adapter refresh, matching
        // the newest-first order.
        historyAdapter.setHistory(historyKeywords);
        historyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Parses the reply as a JSON array of strings into typeNames, which the popup adapter later
     * reads.
     */
    class SearchTypeCallback extends ApiResponseHandler {
        public SearchTypeCallback(Context context) {
            super(context);
        }

        @Override
        public void onInfoString(String msg) {
            super.onInfoString(msg);
            Gson gson = new Gson();
            typeNames = gson.fromJson(msg, new TypeToken<List<String>>(){}.getType()) ;
            LogUtil.logError(typeNames.toString());
        }
    }

    /**
     * Shows the loading text as soon as it is built. The list is replaced only when the reply
     * holds at least one entry, so an empty server history leaves the current entries and their
     * visibility unchanged.
     */
    class SearchHistoryCallback extends ApiResponseHandler {
        public SearchHistoryCallback(Context context) {
            super(context);
            withLoading("正在加载,请稍候...");
        }

        @Override
        public void onInfoString(String msg) {
            super.onInfoString(msg);
            Gson gson = new Gson();
            historyBeans = gson.fromJson(msg , new TypeToken<List<SearchHistoryBean>>(){}.getType()) ;
            LogUtil.logError(historyBeans.toString());
            if(null != historyBeans && historyBeans.size() > 0){
                //显示历史记录
                historyKeywords.clear();
                for(SearchHistoryBean historyBean : historyBeans){
                    // Only the keywords field of each bean goes into the shown list.
                    historyKeywords.add(historyBean.keywords) ;
                }
                historyAdapter.setHistory(historyKeywords);
                historyLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
