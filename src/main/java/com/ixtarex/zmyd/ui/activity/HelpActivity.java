/*
 * Shows a list of help entries for the id passed as "id", under the title passed as "title".
 * onCreate attaches the adapter and then calls initViews, which makes one request. HelpCallback
 * parses the JSON array and hands it to the adapter.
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
import com.ixtarex.zmyd.adapter.HelpAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.HelpBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.List;

/**
 * 功能——（使用帮助）
 * 
 */
public class HelpActivity extends BaseHeadActivity {

	private ListView listView;
	private HelpAdapter adapter;
	private int helpId;
	/**
	 * getStringExtra returns null when the extra is missing, and that null is what reaches
	 * setHeadTitle.
	 */
	private String title;
	private List<HelpBean> helpList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		helpId = getIntent().getIntExtra("id", -1);
		title = getIntent().getStringExtra("title");
		setHeadTitle(title, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.list);
		// The adapter is attached before the request, so the callback only has to call setData.
		adapter = new HelpAdapter(context);
		listView.setAdapter(adapter);
		initViews();
	}

	private void initViews() {
		// Despite its name, this only starts the data load; all views are already set up in
		// onCreate.
		ApiRequests.getHelpList(context, helpId, new HelpCallback(context));
	}

	class HelpCallback extends ApiResponseHandler{
		public HelpCallback(Context context) {
			super(context);
			// Every request shows this dialog.
			withLoading("请稍候...");
		}

		@Override
		public void onInfoString(String response) {
			super.onInfoString(response);
			// The TypeToken keeps the element type, so Gson builds a list of HelpBean instead of
			// generic maps.
			helpList = new Gson().fromJson(response, new TypeToken<List<HelpBean>>() {
			}.getType());
			LogUtil.logError(helpList.toString());
			adapter.setData(helpList);
		}
	}
}
