/*
 * Shows a paged community list with pull-down refresh and pull-up loading, plus a notice button
 * for group invitations. loadFirstPage and loadNextPage share the page counter and the refreshing
 * flag. Each SheQuListCallback reads them to choose between a loading dialog and the list's own
 * indicator, between replacing and appending rows, and whether to roll the page back after a
 * failed request. updateFooterMode turns pull-up off when a response is shorter than pageSize.
 * Invitations are fetched on creation into the static qunMessages, which drive the header badge
 * through initViews and the list in showMessageDialog.
 */
package com.ixtarex.zmyd.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.GroupInviteAdapter;
import com.ixtarex.zmyd.adapter.ShequAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.QunMessageBean;
import com.ixtarex.zmyd.bean.SheQuBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;

import java.util.List;

public class SheQuMainActivity extends BaseHeadActivity {

	private PullToRefreshListView pullListView;
	/**
	 * Static, so it outlives a single instance of this activity.
	 */
	public static ShequAdapter shequAdapter;

	private int page = 1;
	/**
	 * Full-page size that responses are compared against; the requests themselves send only page.
	 */
	private int pageSize = 10;

	private List<SheQuBean> sheQuList;
	/**
	 * Null until QunMessageCallback parses a response; the notice button checks for null and empty
	 * before opening the dialog.
	 */
	public static List<QunMessageBean> qunMessages;
	/**
	 * True for first-page loads, which show a loading dialog, and false for next-page loads, which
	 * use the list's pull indicator; each callback reads it when constructed and again when
	 * started.
	 */
	private boolean refreshing;

	private LinearLayout dialogLayout;
	private ListView messageList;
	private ImageView closeButton;
	private GroupInviteAdapter messageAdapter;

	public static AlertDialog messageDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shequ_main);
		setHeadTitle("社区", new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		setRightImageButton(R.mipmap.ic_notice, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (qunMessages != null && qunMessages.size() > 0) {
					showMessageDialog();
				} else {
					ToastUtils.showToast("暂无邀请消息", context);
				}
			}
		});

		initList();

		loadFirstPage();

		ApiRequests.getQunMessages(context, new QunMessageCallback(context));
	}

	private void initList() {
		pullListView = (PullToRefreshListView) findViewById(R.id.list);
		// BOTH allows pull-down refresh and pull-up paging; updateFooterMode narrows this once a
		// short page arrives.
		pullListView.setMode(PullToRefreshBase.Mode.BOTH);
		pullListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");// 设置上拉加载更多时显示的内容
		pullListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");// 设置正在加载时显示的内容
		pullListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");// 设置加松开手加载更多时显示的内容
		// 下拉的getLoadingLayoutProxy(true, false),对应PULL_FROM_START
		pullListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
		pullListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
		pullListView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");

		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Stamps the current date and time, abbreviated, as the last-updated label before
				// reloading.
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

		shequAdapter = new ShequAdapter(context);
		pullListView.setAdapter(shequAdapter);
	}

	private void loadFirstPage() {
		refreshing = true;
		// Resetting to 1 makes the callback replace the adapter's rows instead of appending to
		// them.
		page = 1;
		ApiRequests.getSheQuList(context, page, new SheQuListCallback(context));
	}

	private void loadNextPage() {
		refreshing = false;
		// The page is advanced before the response arrives, and the callback rolls it back if the
		// request fails.
		page++;
		ApiRequests.getSheQuList(context, page, new SheQuListCallback(context));
	}

	private class QunMessageCallback extends ApiResponseHandler {

		public QunMessageCallback(Context context) {
			super(context);
		}

		@Override
		public void onInfoString(String infoString) {
			super.onInfoString(infoString);

			Gson gson = new Gson();
			qunMessages = gson.fromJson(infoString, new TypeToken<List<QunMessageBean>>() {
			}.getType());

			LogUtil.logError(qunMessages.toString());

			// Updates the badge count once the invitations are parsed.
			initViews();
		}

	}

	class SheQuListCallback extends ApiResponseHandler {
		/**
		 * Captures page at creation (the initializer runs right after super returns), so onFinish
		 * can tell whether page moved while this request was in flight.
		 */
		private final int requestedPage = page;
		private boolean loaded;

		public SheQuListCallback(Context context) {
			super(context);

			if (refreshing) {
				withLoading("正在加载,请稍候...");
			}
		}

		@Override
		public void onInfoString(String infoString) {
			super.onInfoString(infoString);

			Gson gson = new Gson();
			sheQuList = gson.fromJson(infoString, new TypeToken<List<SheQuBean>>() {
			}.getType());

			LogUtil.logError(sheQuList.toString());
			loaded = true;

			// Branches on the current page rather than on requestedPage: page 1 replaces the rows,
			// and any later page appends to them.
			if (page == 1) {
				updateFooterMode();
				shequAdapter.setItems(sheQuList);
			} else {
				updateFooterMode();
				shequAdapter.addItems(sheQuList);
			}
		}

		@Override
		public void onStart() {
			super.onStart();

			if (!refreshing) {
				// Next-page loads show the list's own refreshing indicator instead of a loading
				// dialog.
				pullListView.setRefreshing(true);
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			pullListView.onRefreshComplete();
			// Example: requestedPage 3 fails, loaded stays false and page is still 3, so page
			// drops to 2 and the next pull-up asks for 3 again. If a pull-down reset page to 1 in
			// the meantime, page no longer equals requestedPage and nothing changes.
			if (!loaded && requestedPage > 1 && page == requestedPage) {
				page--;
			}
		}

	}

	private void updateFooterMode() {
		// Example: 10 rows equal pageSize, so more may exist and both pull directions stay on; 7
		// rows mark the last page and pull-up is disabled until a refresh returns a full page. A
		// size above pageSize matches neither branch and leaves the mode unchanged.
		if (sheQuList.size() == pageSize) {
			pullListView.onRefreshComplete();
			pullListView.setMode(PullToRefreshBase.Mode.BOTH);
		} else if (sheQuList.size() < pageSize) {
			pullListView.onRefreshComplete();
			pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}

	/**
	 * Static, working only on static state: it shows the invitation count on the badge when there
	 * is at least one, and hides the badge otherwise.
	 */
	public static void initViews() {
		if (qunMessages.size() > 0) {
			setMessageNumText(String.valueOf(qunMessages.size()));
			setMessageNumVisible(true);
		} else {
			setMessageNumVisible(false);
		}
	}

	private void showMessageDialog() {
		// A new view, adapter and dialog are built on every open; the static messageDialog holds
		// the latest one, which the close button dismisses.
		View view = LayoutInflater.from(context).inflate(R.layout.alertdialog_message, null);
		dialogLayout = (LinearLayout) view.findViewById(R.id.layout);
		dialogLayout.setGravity(Gravity.CENTER);
		closeButton = (ImageView) view.findViewById(R.id.close);

		messageList = (ListView) view.findViewById(R.id.list);
		messageAdapter = new GroupInviteAdapter(context);
		messageAdapter.setItems(qunMessages);
		messageList.setAdapter(messageAdapter);

		messageDialog = new AlertDialog.Builder(context).create();
		// show() comes before setting the window content because AlertDialog installs its own
		// layout when it is first shown, which would otherwise replace the custom view.
		messageDialog.show();

		// 使用window.setContentView,替换整个对话框窗口的布局
		messageDialog.getWindow().setContentView(view);

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				messageDialog.dismiss();
			}
		});
	}
}
