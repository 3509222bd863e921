/*
 * Lists a store's technicians page by page through ApiRequests.searchTeachers, using the store id
 * and title passed in the intent. Pull-down reloads page 1 and pull-up requests the next page.
 * TeachersCallback parses each response into the shared teachers field, sets the pull mode from
 * its size, and replaces or appends the adapter's rows. When a later page fails, page moves back
 * so the next pull-up asks for that page again.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.StoreTeacherAdapter;
import com.ixtarex.zmyd.bean.StroeTeacherBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.List;

//门店技师列表
public class StoreTeachersActivity extends BaseHeadActivity {
	/**
	 * From the "store_id" extra, -1 if absent, and sent with every search.
	 */
	private int storeId;
	/**
	 * Used only as the header title.
	 */
	private String title;
 
	
	private PullToRefreshListView listView;
	private StoreTeacherAdapter adapter;
	private int page = 1;
	private int pageSize = 10;
	/**
	 * Only loadFirstPage sets this true, and that makes TeachersCallback show its loading dialog;
	 * pull-up loads run without the dialog.
	 */
	private boolean isRefreshing;
	private String redEnvelope;//是否有红包的标识;
	/**
	 * Holds only the latest response page, not every row on screen; updateLoadMode reads its size.
	 */
	private List<StroeTeacherBean> teachers;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_teachers);
		 
		storeId = getIntent().getIntExtra("store_id", -1);
		title = getIntent().getStringExtra("title");
		try {
			redEnvelope=getIntent().getStringExtra("redEnvelope");
		} catch (Exception e) {
		}
		setHeadTitle(title, new OnClickListener() {
			@Override
			public void onClick(View v) {   
				finish(); 
			}
		});
		initViews();
		loadFirstPage();
		 
	}

	private void loadFirstPage() {
		isRefreshing = true;
		// Reset before the callback is built, so the callback captures 1 and replaces the whole
		// list.
		page = 1;
		ApiRequests.searchTeachers(context, storeId, "", page, new TeachersCallback(context));
	}

	/**
	 * page is advanced before the request, so the callback sees a value above 1 and appends; the
	 * callback moves it back if the request fails.
	 */
	private void loadNextPage() {
		isRefreshing = false;
		page++;
		ApiRequests.searchTeachers(context, storeId, "", page, new TeachersCallback(context));
	}

	private void updateLoadMode() {
		// Exactly 10 rows keeps pull-up enabled. Fewer, for example 4, turns pull-up off and
		// treats that page as the last one.
		if (teachers.size() == pageSize) {
			listView.onRefreshComplete();
			listView.setMode(Mode.BOTH);
		} else if (teachers.size() < pageSize) {
			listView.onRefreshComplete();
			listView.setMode(Mode.PULL_FROM_START);
		}
	}
	
	private void initViews() {
		listView = (PullToRefreshListView) findViewById(R.id.list);
		listView.setMode(Mode.BOTH);
		listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
		listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
		listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
		listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
		listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadFirstPage();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadNextPage();
			}
		});
		adapter = new StoreTeacherAdapter(context,redEnvelope);
		listView.setAdapter(adapter);
	}

	class TeachersCallback extends ApiResponseHandler {
		/**
		 * Snapshot of page taken when the request is sent, compared against page again in
		 * onFinish.
		 */
		private final int requestedPage = page;
		private boolean loaded;

		public TeachersCallback(Context context) {
			super(context);
			if (isRefreshing) {
				withLoading("正在加载中,请稍候...");
			}
		}

		@Override
		public void onInfoString(String resultString) {
			super.onInfoString(resultString);
			// The TypeToken carries the List<StroeTeacherBean> element type, which a plain class
			// literal cannot express after type erasure.
			teachers  = new Gson().fromJson(resultString, new TypeToken<List<StroeTeacherBean>>(){}.getType());
			LogUtil.logError(teachers.toString());
			loaded = true;
			// teachers is assigned above before this point, so updateLoadMode sees the size of
			// this response.
			if (page == 1) {
				updateLoadMode();
				adapter.replaceTeachers(teachers);
			} else {
				updateLoadMode();
				adapter.appendTeachers(teachers);
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			listView.onRefreshComplete();
			// If page 2 fails and page is still 2, page drops to 1 so the next pull-up requests
			// page 2 again. A pull-down in the meantime resets page to 1, and this check then
			// leaves it alone.
			if (!loaded && requestedPage > 1 && page == requestedPage) {
				page--;
			}
		}
	}
	
	
	
}
