/*
 * Shows the user's points screen for two point types. Picking a type tab restyles the tabs,
 * reveals that type's summary panel and requests page one of point info, filtered by the current
 * floor and ceiling. A separate request fetches the point ranges and builds one tab per range;
 * tapping a range stores its bounds and reloads page one. Point info arrives in InfoCallback,
 * which fills the summary figures and, for type 1, the pull-to-refresh list, whose pull mode
 * depends on whether a full page came back. Pull-down reloads page one and pull-up asks for the
 * next page, and the loaders and callbacks share page, reloading, floor and ceiling.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.IntegralGoodAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.IntegralRangesBean;
import com.ixtarex.zmyd.bean.JiangLiIntegralBean;
import com.ixtarex.zmyd.bean.XiaoFeiIntegralBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CommonDialog;
import com.zhy.autolayout.c.e;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Handles taps on both type tabs, the detail and record panels, the apply button and the record
 * text through one onClick switch on the view id.
 */
public class IntegralActivity extends BaseHeadActivity implements OnClickListener {

	/**
	 * 1 selects the first point type and 2 the second; it is -1 when the starting intent has no
	 * "type" extra.
	 */
	private int integralType;

	private TextView consumeTab;
	private TextView rewardTab;
	private LinearLayout consumeLayout;// 消费积分
	private LinearLayout rewardLayout;// 消费奖励
	private LinearLayout mingxiLayout;//明细

	private TextView havingText;
	private TextView incomeText;
	private TextView deductedText;
	private TextView lockedText;
	private TextView applyText;
	private TextView recordText;

	/**
	 * True for page-one loads and false for next-page loads; InfoCallback reads it to choose
	 * between a blocking loading dialog (true) and the list's own refreshing indicator (false).
	 */
	private boolean reloading;

	private int tabIndex = 1;
	/**
	 * 1-based page number sent with each info request.
	 */
	private int page = 1;
	/**
	 * Item count of a full page; it only decides whether more pages may follow and is not sent
	 * with the request.
	 */
	private int pageSize = 10;

	/**
	 * Last parsed response for each type; rewardBean stays null until a type 2 response is parsed,
	 * and the apply button checks for that.
	 */
	private XiaoFeiIntegralBean consumeBean;
	private JiangLiIntegralBean rewardBean;

	private LinearLayout rangeLayout;
	/**
	 * rangeViews[i] is the tab built for ranges.get(i), and each tab's tag holds that index.
	 */
	private List<IntegralRangesBean> ranges;
	private TextView[] rangeViews;
	/**
	 * Bounds of the chosen range, sent with every info request; both stay empty strings until a
	 * range is chosen.
	 */
	private String floor = "";
	private String ceiling = "";

	private PullToRefreshListView listView;
	private IntegralGoodAdapter adapter;

	private TextView rangeTabOne, rangeTabTwo, rangeTabThree;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_integral);
		setHeadTitle("积分", new OnClickListener() {

			@Override
			public void onClick(View v) {
				IntegralActivity.this.finish();
			}
		});

		// Falls back to -1 when the extra is absent, which takes the failure-toast branch below.
		integralType = getIntent().getIntExtra("type", -1);

		bindViews();
		if (integralType != -1) {
			updateTypeView();
		} else {
			ToastUtils.showToast("加载失败", context);
		}

		// Ranges are requested whatever the type, and their callback starts another page-one load
		// once it selects the first range.
		ApiRequests.getIntegralRanges(context, new RangesCallback(context));
	}

	/**
	 * Returns both type tabs to the unselected colors and hides both panels, so updateTypeView
	 * only has to highlight one.
	 */
	private void resetTypeTabs() {
		consumeTab.setTextColor(Color.parseColor("#ffffff"));
		consumeTab.setBackgroundColor(Color.parseColor("#818ec6"));

		rewardTab.setTextColor(Color.parseColor("#ffffff"));
		rewardTab.setBackgroundColor(Color.parseColor("#818ec6"));

		consumeLayout.setVisibility(View.GONE);
		rewardLayout.setVisibility(View.GONE);
	}

	private void updateTypeView() {
		// Any value other than 1 or 2 leaves the tabs as they are and loads nothing.
		switch (integralType) {
		case 1:// 消费积分
			resetTypeTabs();
			consumeTab.setTextColor(Color.parseColor("#333333"));
			consumeTab.setBackgroundColor(Color.parseColor("#ffd40e"));
			consumeLayout.setVisibility(View.VISIBLE);
			loadFirstPage();
			break;
		case 2:// 奖励积分
			resetTypeTabs();
			rewardTab.setTextColor(Color.parseColor("#333333"));
			rewardTab.setBackgroundColor(Color.parseColor("#ffd40e"));
			rewardLayout.setVisibility(View.VISIBLE);
			loadFirstPage();
			break;
		}

	}

	public void initViews() {
		rangeTabOne.setTextColor(Color.parseColor("#ffffff"));
		rangeTabOne.setBackgroundColor(Color.parseColor("#818ec6"));

		rangeTabTwo.setTextColor(Color.parseColor("#ffffff"));
		rangeTabTwo.setBackgroundColor(Color.parseColor("#818ec6"));

		rangeTabThree.setTextColor(Color.parseColor("#ffffff"));
		rangeTabThree.setBackgroundColor(Color.parseColor("#818ec6"));
	}

	public void selectRangeTab() {
		initViews();
		switch (tabIndex) {
		case 1:
			rangeTabOne.setTextColor(Color.parseColor("#333333"));
			rangeTabOne.setBackgroundColor(Color.parseColor("#ffd40e"));
			adapter.clear();
			loadFirstPage();
			break;
		case 2:
			rangeTabTwo.setTextColor(Color.parseColor("#333333"));
			rangeTabTwo.setBackgroundColor(Color.parseColor("#ffd40e"));
			adapter.clear();
			loadFirstPage();
			break;
		case 3:
			rangeTabThree.setTextColor(Color.parseColor("#333333"));
			rangeTabThree.setBackgroundColor(Color.parseColor("#ffd40e"));
			adapter.clear();
			loadFirstPage();
			break;
		}
	}

	/**
	 * Resetting to page 1 with reloading set makes InfoCallback replace the list instead of
	 * appending and show the loading dialog; the new callback captures page 1.
	 */
	private void loadFirstPage() {
		reloading = true;
		page = 1;

		ApiRequests.getIntegralInfo(context, integralType, floor, ceiling, page, new InfoCallback(context));
	}

	/**
	 * page is raised before the request; InfoCallback lowers it again if the request fails, so the
	 * next pull asks for the same page.
	 */
	private void loadNextPage() {
		// Cleared so the callback shows the list's pull-up indicator rather than the loading
		// dialog.
		reloading = false;
		page++;

		ApiRequests.getIntegralInfo(context, integralType, floor, ceiling, page, new InfoCallback(context));
	}

	/**
	 * Keeps pull-up enabled only after a full page: with pageSize 10, a page of 10 items gives
	 * Mode.BOTH and 7 items give PULL_FROM_START; a page larger than pageSize leaves the mode
	 * unchanged. It reads consumeBean, so it is only called after a type 1 response is parsed.
	 */
	private void updateRefreshMode() {
		if (consumeBean.res.size() == pageSize) {
			listView.onRefreshComplete();
			listView.setMode(Mode.BOTH);
		} else if (consumeBean.res.size() < pageSize) {
			listView.onRefreshComplete();
			listView.setMode(Mode.PULL_FROM_START);
		}
	}

	/**
	 * A new instance is made for each info request, so its fields describe that request alone.
	 */
	private class InfoCallback extends ApiResponseHandler {
		/**
		 * The field initializer runs at construction, after loadNextPage has already raised page,
		 * so it holds the page this request asked for.
		 */
		private final int requestedPage = page;
		/**
		 * Set only when the response is parsed for type 1 or 2; onFinish uses it to spot a
		 * next-page load that did not arrive.
		 */
		private boolean loaded;

		public InfoCallback(Context context) {
			super(context);

			// Only page-one loads get the blocking dialog.
			if (reloading) {
				withLoading("正在加载,请稍候...");
			}
		}

		@Override
		public void onInfoString(String infoString) {
			super.onInfoString(infoString);
			if (integralType == 1) {
				consumeBean = new Gson().fromJson(infoString, XiaoFeiIntegralBean.class);
				LogUtil.logError(consumeBean.toString());
				loaded = true;
				xiaofeiHavingText.setText(consumeBean.consumeintl.pay_score);
				xiaofeiAllText.setText(consumeBean.consumeintl.score);
				xiaofeiUsedText.setText(consumeBean.consumeintl.cut);

				// Page 1 replaces the list contents and any later page appends to them; both paths
				// recompute the pull mode first.
				if (page == 1) {
					updateRefreshMode();
					adapter.setItems(consumeBean.res);
				} else {
					updateRefreshMode();
					adapter.addItems(consumeBean.res);
				}

			} else if (integralType == 2) {
				// Type 2 only fills the four summary figures, and the list keeps whatever it
				// showed before.
				rewardBean = new Gson().fromJson(infoString, JiangLiIntegralBean.class);
				LogUtil.logError(rewardBean.toString());
				loaded = true;

				// The "##0.00" pattern always shows two decimals and no grouping, so 5 becomes
				// "5.00" and 1234.5 becomes "1234.50".
				havingText.setText(String.valueOf(new DecimalFormat("##0.00").format(rewardBean.canintegral)));
				incomeText.setText(String.valueOf(new DecimalFormat("##0.00").format(rewardBean.addintegral)));
				deductedText.setText(new DecimalFormat("##0.00").format(rewardBean.deductionintegral));
				lockedText.setText(new DecimalFormat("##0.00").format(rewardBean.allintegral));
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			listView.onRefreshComplete();
			// Rolls back only if no other request has moved page since. For example, page 3 was
			// requested, nothing loaded and page is still 3, so it returns to 2 and the next
			// pull-up asks for 3 again; if a pull-down has reset page to 1 in the meantime,
			// nothing changes.
			if (!loaded && requestedPage > 1 && page == requestedPage) {
				page--;
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			// Next-page loads show the list's own refreshing state instead of the dialog.
			if (!reloading) {
				listView.setRefreshing(true);
			}
		}

	}

	/**
	 * Turns the ranges response into a row of tabs, one per range.
	 */
	private class RangesCallback extends ApiResponseHandler {

		public RangesCallback(Context context) {
			super(context);
		}

		@Override
		public void onInfoString(String infoString) {
			super.onInfoString(infoString);

			ranges = new Gson().fromJson(infoString, new TypeToken<List<IntegralRangesBean>>() {
			}.getType());

			// An empty list leaves the existing tabs and bounds as they were.
			if (ranges.size() > 0) {
				// Clears the old tabs first so that a repeated response does not add a second row.
				rangeLayout.removeAllViews();
				rangeViews = new TextView[ranges.size()];
				for (int i = 0; i < ranges.size(); i++) {
					TextView tv = new TextView(IntegralActivity.this);
					rangeViews[i] = tv;

					// Label examples: floor "0" with ceiling "0" reads 全部, floor "500" with
					// ceiling "0" reads 500以上, and floor "100" with ceiling "500" reads 100-500.
					if (ranges.get(i).ceiling.equals("0") && ranges.get(i).floor.equals("0")) {
						rangeViews[i].setText("全部");
					} else if (ranges.get(i).ceiling.equals("0")) {
						rangeViews[i].setText(ranges.get(i).floor + "以上");
					} else {
						rangeViews[i].setText(ranges.get(i).floor + "-" + ranges.get(i).ceiling);
					}

					rangeViews[i].setTextColor(getResources().getColor(R.color.white));
					rangeViews[i].setBackgroundColor(getResources().getColor(R.color.bule));

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							e.a(IntegralActivity.this, true)[0] / ranges.size(),
							LinearLayout.LayoutParams.MATCH_PARENT, 17);

					// Every tab after the first gets a 1-pixel left margin, which leaves a thin
					// gap between tabs.
					if (i != 0) {
						params.setMargins(1, 0, 0, 0);
					}

					rangeViews[i].setTextSize(14);
					rangeViews[i].setLayoutParams(params);
					rangeViews[i].setGravity(Gravity.CENTER);
					// The index tag lets the shared click logic below find the tapped tab's range.
					rangeViews[i].setTag(i);
					rangeViews[i].setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Highlights the tapped tab, resets every other tab to the unselected
							// colors, and reloads page one; the bounds are stored before
							// loadFirstPage so the request carries them.
							int tag = (Integer) v.getTag();
							for (int j = 0; j < ranges.size(); j++) {
								if (tag == j) {
									floor = ranges.get(tag).floor;
									ceiling = ranges.get(tag).ceiling;
									rangeViews[tag].setTextColor(getResources().getColor(R.color.colorBlack));
									rangeViews[tag].setBackgroundColor(getResources().getColor(R.color.yellow));

									loadFirstPage();
								} else {
									rangeViews[j].setTextColor(getResources().getColor(R.color.white));
									rangeViews[j].setBackgroundColor(getResources().getColor(R.color.bule));
								}
							}
						}
					});
					// The first range is the default filter and is shown as selected.
					floor = ranges.get(0).floor;
					ceiling = ranges.get(0).ceiling;
					rangeViews[0].setTextColor(getResources().getColor(R.color.colorBlack));
					rangeViews[0].setBackgroundColor(getResources().getColor(R.color.yellow));

					rangeLayout.addView(tv);

					loadFirstPage();
				}
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			Log.e("onStart", "onStart");
		}

		@Override
		public void onFinish() {
			super.onFinish();
			Log.e("onFinish", "onFinish");
		}
	}

	private TextView xiaofeiHavingText;
	private LinearLayout xiaofeiMingxiLayout;
	private TextView xiaofeiAllText;
	private LinearLayout xiaofeiRecordLayout;
	private TextView xiaofeiUsedText;

	/**
	 * Looks up every view and wires the click and refresh listeners; onCreate runs it before
	 * updateTypeView and before any request, so later code can use these fields.
	 */
	private void bindViews() {

		consumeTab = (TextView) findViewById(R.id.xiaofei);
		consumeTab.setOnClickListener(this);

		rewardTab = (TextView) findViewById(R.id.jiangli);
		rewardTab.setOnClickListener(this);

		rewardLayout = (LinearLayout) findViewById(R.id.jiangli_layout);

		xiaofeiHavingText = (TextView) findViewById(R.id.xiaofei_haveing);

		xiaofeiMingxiLayout = (LinearLayout) findViewById(R.id.xiaofei_mingxi_layout);
		xiaofeiMingxiLayout.setOnClickListener(this);

		xiaofeiAllText = (TextView) findViewById(R.id.xiaofei_alled);

		xiaofeiRecordLayout = (LinearLayout) findViewById(R.id.xiaofei_jilu_layout);
		xiaofeiRecordLayout.setOnClickListener(this);

		xiaofeiUsedText = (TextView) findViewById(R.id.xiaofei_used);

		rangeLayout = (LinearLayout) findViewById(R.id.linear_ranges);

		listView = (PullToRefreshListView) findViewById(R.id.list);
		// Both pull directions start enabled, and updateRefreshMode narrows this after each type 1
		// page.
		listView.setMode(Mode.BOTH);
		// The (false, true) proxy sets the pull-up footer labels and the (true, false) proxy below
		// sets the pull-down header labels.
		listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
		listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
		listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
		listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
		listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新数据...");
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The label records when the list was last refreshed, as an abbreviated date and
				// time.
				String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				loadFirstPage();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Pull-up asks for the page after the current one, with the same type and range
				// bounds.
				loadNextPage();
			}
		});
		adapter = new IntegralGoodAdapter(context);
		listView.setAdapter(adapter);

		consumeLayout = (LinearLayout) findViewById(R.id.xiaofei_layout);

		havingText = (TextView) findViewById(R.id.haveing);

		mingxiLayout = (LinearLayout) findViewById(R.id.mingxi_layout);
		mingxiLayout.setOnClickListener(this);

		incomeText = (TextView) findViewById(R.id.alled);

		deductedText = (TextView) findViewById(R.id.dikoued);

		lockedText = (TextView) findViewById(R.id.duixianed);

		applyText = (TextView) findViewById(R.id.shenqing);
		applyText.setOnClickListener(this);

		recordText = (TextView) findViewById(R.id.jilu);
		recordText.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		
		case R.id.xiaofei:
			// Switching type reloads page one with the current range bounds.
			integralType = 1;
			updateTypeView();
			break;
		case R.id.jiangli:
			integralType = 2;
			updateTypeView();
			break;
		case R.id.xiaofei_mingxi_layout:
			startActivity(new Intent(context, PayIntegralActivity.class));
			break;
		case R.id.xiaofei_jilu_layout:
			startActivity(new Intent(context, IntegralOrderActivity.class));
			break;
		case R.id.mingxi_layout:
			startActivity(new Intent(context, IntegralMingXiActivity.class));
			break;
		case R.id.shenqing:
			// Taps are ignored until a type 2 response has been parsed.
			if (rewardBean == null) {
				break;
			}
			// For example, canintegral 30 against min_withdrawals 50 opens a dialog naming the
			// 50-point minimum instead of the exchange screen.
			if (rewardBean.canintegral >= rewardBean.min_withdrawals) {
				startActivity(new Intent(context, ApplyexchangeActivity.class));
			} else {
				CommonDialog.Builder builder = new CommonDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage("您的奖励积分不足以兑换(" + rewardBean.min_withdrawals + "分)");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
			break;
		case R.id.jilu:
			startActivity(new Intent(context, TXreCordActivity.class));
			break;
		}
	}

}
