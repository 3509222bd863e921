/*
 * Shows one technician's profile and a paged list of their services, loaded through
 * ApiRequests.getTeacherDetails. onCreate reads the technician id and red-envelope flag from the
 * intent, builds the views, then requests page 1. Pull-down calls loadFirstPage and pull-up calls
 * loadNextPage, and both share the page and isRefreshing fields with DetailsCallback.
 * DetailsCallback parses each response into details, fills the header views, feeds the adapter and
 * picks the list's pull mode, and it moves page back when a later page fails.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.TeacherServiceAdapter;
import com.ixtarex.zmyd.bean.TeacherDetailsBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.view.CircleImageView;

//门店技师详情
public class StoreTeacherDeatilsActivity extends BaseHeadActivity {
	/**
	 * Read from the "id" extra, -1 when the intent has none, and sent unchanged with every details
	 * request.
	 */
	private int teacherId;
	private CircleImageView avatarView;
	private TextView nameView, workNoView,skillAgeView,serviceCountView,scoreView,descView;
	
	private PullToRefreshListView listView;
	private TeacherServiceAdapter adapter;
	/**
	 * Page number of the most recent request; 1 makes the callback replace the adapter's items,
	 * anything higher makes it append.
	 */
	private int page = 1;
	private int pageSize = 10;
	/**
	 * Only loadFirstPage sets this true; the DetailsCallback constructor reads it, so it must be
	 * set before the callback is created, and it decides whether the loading dialog is shown.
	 */
	private boolean isRefreshing;
	private String redEnvelope;
	/**
	 * Holds only the newest response, so updateLoadMode sees just the latest page's service list.
	 */
	private TeacherDetailsBean details;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_teacher_details);
		teacherId = getIntent().getIntExtra("id", -1);//获取技师的id
		try {
			redEnvelope=getIntent().getStringExtra("redEnvelope");
		} catch (Exception e) {
		}
		setHeadTitle("技师", new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// initViews has to run before the first load because the callback writes into listView,
		// adapter and the header views it creates.
		initViews();
		loadFirstPage();
		
		 
	}
 
	private void loadFirstPage() {
		isRefreshing = true;
		page = 1;
		ApiRequests.getTeacherDetails(context, teacherId, page, new DetailsCallback(context));
	}

	/**
	 * page is incremented before the request, so the callback sees the new page number and appends
	 * instead of replacing. For example, after the first load page goes 1 → 2, and back to 1 if
	 * the request fails.
	 */
	private void loadNextPage() {
		isRefreshing = false;
		page++;
		ApiRequests.getTeacherDetails(context, teacherId, page, new DetailsCallback(context));
	}

	private void updateLoadMode() {
		// A full page of 10 services keeps pull-up enabled. A shorter page, for example 7,
		// switches to PULL_FROM_START so only pull-down refresh remains. A list longer than
		// pageSize matches neither branch and leaves the mode as it was.
		if (details.service.size() == pageSize) {
			listView.onRefreshComplete();
			listView.setMode(Mode.BOTH);
		} else if (details.service.size() < pageSize) {
			listView.onRefreshComplete();
			listView.setMode(Mode.PULL_FROM_START);
		}
	}

	private void initViews() {
		avatarView = (CircleImageView) findViewById(R.id.store_teacher_image);
		nameView = (TextView) findViewById(R.id.store_teacher_name_and_type);
		workNoView = (TextView) findViewById(R.id.store_teacher_sn);
		skillAgeView= (TextView) findViewById(R.id.store_teacher_time);
		serviceCountView=(TextView) findViewById(R.id.store_teacher_times);
		scoreView=(TextView) findViewById(R.id.store_teacher_score);
		descView=(TextView) findViewById(R.id.store_teacher_desc);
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
		adapter = new TeacherServiceAdapter(context,redEnvelope);
		listView.setAdapter(adapter);
	}
	class DetailsCallback extends ApiResponseHandler {
		/**
		 * Initialised when the callback is constructed, right after the load method set page, so
		 * onFinish can tell whether this request's page is still the current one.
		 */
		private final int requestedPage = page;
		private boolean loaded;

		public DetailsCallback(Context context) {
			super(context);
			if (isRefreshing) {
				withLoading("正在加载中,请稍候...");
			}
		}

		@Override
		public void onInfoString(String resultString) {
			super.onInfoString(resultString);
			details  = new Gson().fromJson(resultString, TeacherDetailsBean.class);
			LogUtil.logError("技师详情数据"+details.toString());
			loaded = true;
			ImageLoaderUtil.displayImage(details.info.avatar, avatarView);
			nameView.setText(details.info.user_nickname+" "+details.info.job);
			workNoView.setText("技师编号："+details.info.work_no);
			skillAgeView.setText("工作年限："+details.info.skill_age);
			skillAgeView.setText("工作年限："+details.info.skill_age);
			// The string concatenation calls toString on the Spanned from Html.fromHtml, so the
			// tags in short_desc are parsed out and the text shows without styling.
			serviceCountView.setText("服务次数："+Html.fromHtml(details.info.short_desc));
			scoreView.setText("服务评分："+Html.fromHtml(details.info.short_desc));
			descView.setText("技师简介："+Html.fromHtml(details.info.short_desc));
			
			// Branches on the activity's current page, not on requestedPage.
			if (page == 1) {
				updateLoadMode();
				adapter.setItems(details.service);
			} else {
				updateLoadMode();
				adapter.addItems(details.service);
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// Also ends the pull animation when onInfoString did not run.
			listView.onRefreshComplete();
			// A failed request for page 3 puts page back to 2. If a pull-down has already reset
			// page to 1, requestedPage 3 no longer matches page and nothing changes.
			if (!loaded && requestedPage > 1 && page == requestedPage) {
				page--;
			}
		}
	}
}
