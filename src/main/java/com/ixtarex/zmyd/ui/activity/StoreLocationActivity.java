/*
 * Shows the city list for choosing an area and lets the user search it by keyword. One ListView
 * switches between two adapters that live as long as the screen: cityAdapter is filled once when
 * the screen opens, and searchAdapter is filled by each search. Both requests answer through inner
 * ApiResponseHandler subclasses. Each shows a loading message, reads the info string as a JSON
 * array with Gson and passes the list to its adapter.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.CityGroupAdapter;
import com.ixtarex.zmyd.adapter.SearchCityListAdapter;
import com.ixtarex.zmyd.bean.CityBean;
import com.ixtarex.zmyd.bean.SearchCityBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.ToastUtils;

import java.util.List;

/**
 * 选择区域 for the stores list: the city list by letter, or the cities found by keyword. Tapping a
 * city (CityListAdapter / SearchCityListAdapter) returns RESULT_OK with "region_id" and "name".
 */
public class StoreLocationActivity extends BaseHeadActivity {

    private EditText keywordInput;
    private ListView listView;
    private CityGroupAdapter cityAdapter;
    private SearchCityListAdapter searchAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_location);
        setHeadTitle("选择区域", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        keywordInput = (EditText) findViewById(R.id.keyword);
        // Clearing the keyword shows the whole city list again.
        keywordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only an empty field switches the list, so typing alone never starts a search.
                // Clearing the text brings back the city list already loaded, with no new request.
                if (TextUtils.isEmpty(s)) {
                    listView.setAdapter(cityAdapter);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a spaces-only entry count as empty, so "  " gives the toast and
                // sends no request.
                String keyword = keywordInput.getText().toString().trim();
                if (TextUtils.isEmpty(keyword)) {
                    ToastUtils.showToast("请输入关键字", context);
                } else {
                    // The list shows searchAdapter at once. Its rows change only when
                    // CitySearchCallback hands over the new results.
                    listView.setAdapter(searchAdapter);
                    ApiRequests.searchCities(context, keyword, new CitySearchCallback(context));
                }
            }
        });
        // The listeners above read listView and the adapters only when the user types or taps, and
        // by then these lines have set them.
        listView = (ListView) findViewById(R.id.list);
        cityAdapter = new CityGroupAdapter(context);
        searchAdapter = new SearchCityListAdapter(context);
        // The city list is attached while still empty and fills when CityListCallback gets its
        // answer.
        listView.setAdapter(cityAdapter);
        ApiRequests.fetchCityList(context, new CityListCallback(context));
    }

    /**
     * An inner, non-static class, so the response can reach the activity's cityAdapter.
     */
    class CityListCallback extends ApiResponseHandler {

        public CityListCallback(Context context) {
            super(context);
            withLoading("加载城市列表中,请稍候..");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            // The anonymous TypeToken subclass keeps the generic type List<CityBean>, which a
            // plain class literal cannot express for Gson.
            List<CityBean> cities = new Gson().fromJson(info, new TypeToken<List<CityBean>>() {
            }.getType());
            cityAdapter.setCities(cities);
        }
    }

    class CitySearchCallback extends ApiResponseHandler {

        public CitySearchCallback(Context context) {
            super(context);
            withLoading("正在搜索中,请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            List<SearchCityBean> cities = new Gson().fromJson(info, new TypeToken<List<SearchCityBean>>() {
            }.getType());
            // Each search hands the adapter the complete result list of that keyword.
            searchAdapter.replaceSearchCities(cities);
        }
    }
}
