/*
 * Loads a list of help categories for the id passed as "cat_id" and shows them under the title
 * passed as "title". It reuses the activity_help layout. onCreate attaches HelpTypeAdapter and
 * then makes one request. HelpTypeCallback parses the JSON array and passes it to the adapter.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.HelpTypeAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.HelpTypeBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.List;

/**
 * 功能——（使用帮助分类）
 * 
 */
public class HelpTypeActivity extends BaseHeadActivity {

	private ListView listView;
	private HelpTypeAdapter adapter;
	/**
	 * Defaults to -1 when "cat_id" is missing, and that value is sent unchanged.
	 */
	private int categoryId;
	private String title;
	private List<HelpTypeBean> helpTypeList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the same layout as the help entry screen; only the adapter and the request differ.
		setContentView(R.layout.activity_help);
		categoryId = getIntent().getIntExtra("cat_id", -1);
		title = getIntent().getStringExtra("title");
		setHeadTitle(title, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.list);
		adapter = new HelpTypeAdapter(context);
		// Attached while still empty, so the rows appear when the callback calls setData.
		listView.setAdapter(adapter);
		initViews();
	}

	private void initViews() {
		// This single request is the screen's only data load; nothing here reloads it.
		ApiRequests.getHelpTypeList(context, categoryId, new HelpTypeCallback(context));
	}

	class HelpTypeCallback extends ApiResponseHandler {
		public HelpTypeCallback(Context context) {
			super(context);
			// A loading dialog is shown for the request.
			withLoading("请稍候...");
		}

		@Override
		public void onInfoString(String response) {
			super.onInfoString(response);
			// The anonymous TypeToken subclass passes the list's element type to Gson, so it
			// builds HelpTypeBean objects.
			helpTypeList = new Gson().fromJson(response, new TypeToken<List<HelpTypeBean>>() {
			}.getType());
			LogUtil.logError(helpTypeList.toString());
			adapter.setData(helpTypeList);
		}
	}
}
