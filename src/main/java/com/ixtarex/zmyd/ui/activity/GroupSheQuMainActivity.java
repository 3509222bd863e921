/*
 * Shows one group's header (image, name with member count, intro) above a paged list of its
 * community posts, for the group id passed as "gid". loadFirstPage and loadNextPage set
 * showLoading and pageIndex, then request a page with a new GroupListCallback. That callback
 * parses the response into the static groupMain, refills the header, and either replaces or
 * appends the adapter's rows. updateLoadMode turns pull-up on only after a full page. Coming back
 * from the posting screen with IsLoading true reloads page 1.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.CommunityAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.GroupMainBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;

/**
 * 功能——（群社区）
 * 
 */
public class GroupSheQuMainActivity extends BaseHeadActivity {

	private PullToRefreshListView listView;
	private Button postButton; // 发表
	private int groupId;
	/**
	 * Read by the GroupListCallback constructor and onStart, so it must be set before the callback
	 * is built: true shows a loading dialog, false shows the list's own refreshing header.
	 */
	private boolean showLoading;
	public static CommunityAdapter communityAdapter;
	/**
	 * Replaced by each parsed response, so it holds only the most recent page, not the whole list
	 * shown.
	 */
	public static GroupMainBean groupMain;
	private ImageView groupImg; // 群头像
	private TextView groupNameText, groupIntroText; // 群名称和人数、群介绍
	public static GroupSheQuMainActivity instance = null;
	public static final int REQUEST_CODE_POSTING = 11;
	/**
	 * pageIndex is the 1-based page last requested; pageSize is only compared with a response's
	 * size in updateLoadMode and is never sent.
	 */
	private int pageIndex = 1,pageSize = 10;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_shequ_main);
		instance = this;
		// Falls back to -1 when the extra is missing; that value is still sent with every request
		// and passed on to the posting screen.
		groupId = getIntent().getIntExtra("gid", -1);
		setHeadTitle("群社区", new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// initViews must run first, because the callback writes to the header views, listView and
		// communityAdapter.
		initViews();
		loadFirstPage();
	}
	private void initViews() {
		groupImg = (ImageView) findViewById(R.id.group_img);
		groupNameText = (TextView) findViewById(R.id.group_name_and_group_amount);
		groupIntroText = (TextView) findViewById(R.id.group_intro);
		listView = (PullToRefreshListView) findViewById(R.id.list);
		listView.setMode(Mode.BOTH);
		// The (false, true) proxy sets the pull-up labels at the end of the list; the (true,
		// false) proxy below sets the pull-down labels at the start.
		listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
		listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
		listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
		listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
		listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(), 
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadFirstPage();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(), 
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadNextPage();
			}
			
		});
		communityAdapter = new CommunityAdapter(context);
		listView.setAdapter(communityAdapter);
		postButton = (Button) findViewById(R.id.btn_posting);
		postButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(context, SheQuPostingActivity.class).putExtra("gid", groupId);
				startActivityForResult(it, REQUEST_CODE_POSTING);
			}
		});
	}
	// 首页
	private void loadFirstPage() {
		showLoading = true;
		pageIndex = 1;
		ApiRequests.getGroupCommunityList(context, groupId, pageIndex, new GroupListCallback(context));
	}
	// 下一页
	private void loadNextPage() {
		showLoading = false;
		// pageIndex is incremented before the request, and the callback decrements it again if the
		// page fails to load, so the next pull-up retries that page.
		pageIndex += 1;
		ApiRequests.getGroupCommunityList(context, groupId, pageIndex, new GroupListCallback(context));
	}
	// 更新刷新模式
	private void updateLoadMode() {
		// Example: 10 rows gives BOTH, so another pull-up can fetch the next page; 7 rows gives
		// PULL_FROM_START, because a short page marks the end. A size above pageSize matches
		// neither branch and leaves the mode unchanged.
		if (groupMain.communitys.size() == pageSize) {
			listView.onRefreshComplete();
			listView.setMode(Mode.BOTH);
		} else if (groupMain.communitys.size() < pageSize) {
			listView.onRefreshComplete();
			listView.setMode(Mode.PULL_FROM_START);
		}
	}
	class GroupListCallback extends ApiResponseHandler {
		/**
		 * Set when the callback is created, so it keeps the page this request asked for even if a
		 * later load changes pageIndex.
		 */
		private final int requestedPage = pageIndex;
		/**
		 * Becomes true only once onInfoString has parsed a response; onFinish reads it to tell a
		 * failed load from a good one.
		 */
		private boolean loaded;

		public GroupListCallback(Context context) {
			super(context);
			if (showLoading) {
				withLoading("正在加载,请稍候...");
			}
		}

		@Override
		public void onInfoString(String response) {
			super.onInfoString(response);
			groupMain = new Gson().fromJson(response, GroupMainBean.class);
			LogUtil.logError(groupMain.toString());
			loaded = true;
			// If the image URL is null or empty, the previous image stays in place.
			if (!TextUtils.isEmpty(groupMain.groups.group_img)) {
				ImageLoaderUtil.displayImage(groupMain.groups.group_img, groupImg);
			}
			groupNameText.setText(groupMain.groups.group_name + "（" + groupMain.groups.group_amount + "人）");
			groupIntroText.setText(groupMain.groups.group_intro);
			// Uses the shared pageIndex: page 1 replaces the rows and any later page appends to
			// them.
			if (pageIndex == 1) {
				updateLoadMode();
				communityAdapter.setItems(groupMain.communitys);
			} else {
				updateLoadMode();
				communityAdapter.addItems(groupMain.communitys);
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// Runs on success and on failure alike, so the pull indicator always stops.
			listView.onRefreshComplete();
			// Example: pull-up moves pageIndex from 2 to 3 and that load fails, so it goes back to
			// 2 and the next pull-up asks for page 3 again. Page 1 is never rolled back, and the
			// equality check leaves pageIndex alone if a pull-down reset it in the meantime.
			if (!loaded && requestedPage > 1 && pageIndex == requestedPage) {
				pageIndex--;
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			if (!showLoading) {
				listView.setRefreshing(true);
			}
		}
	}
	// 发表完成后的回调
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only when the posting screen returned RESULT_OK with IsLoading set to true; any
		// other result keeps the current list.
		if (requestCode ==  REQUEST_CODE_POSTING && resultCode == RESULT_OK
			      && data.getBooleanExtra("IsLoading", false) ) {
			loadFirstPage();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
