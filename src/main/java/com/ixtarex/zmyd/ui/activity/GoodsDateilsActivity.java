/*
 * Shows one product's details fetched from the server by id: banner, name, stock, level prices,
 * promotion and countdown, parameters and a web introduction. It also lets the user collect,
 * share, add to cart or buy through a bottom popup. onCreate reads the intent extras, binds views
 * and requests the details. Each reply arrives in an inner ApiResponseHandler subclass, which
 * parses the JSON into both the static goodsDetails and this instance's ownGoodsDetails and then
 * updates the views. The context, the bean, the tab views, the popup views and the order id are
 * static, so the static helpers act on whichever instance last set them; onRestart puts this
 * instance's values back. A Handler-posted runnable refreshes the promotion countdown every second
 * until the end time passes, then reloads the details.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.GoodsDescAdapter;
import com.ixtarex.zmyd.adapter.LevelPriceAdapter;
import com.ixtarex.zmyd.adapter.SpecGroupAdapter;
import com.ixtarex.zmyd.bean.GoodDetailsBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.session.ShareDialog;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.ui.fragment.HomeFragment;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.unit.WebViewHelper;
import com.ixtarex.zmyd.view.BannerView;
import com.ixtarex.zmyd.view.MyListViewForScrollView;
import com.ixtarex.zmyd.view.MyProgressBar;

import java.text.DecimalFormat;

public class GoodsDateilsActivity extends BaseHeadActivity implements OnClickListener {

	/**
	 * Static context, reassigned in onCreate and onRestart so static helpers and callbacks resolve
	 * colors and toasts against the page currently shown.
	 */
	public static Context appContext; // 上下文
	/**
	 * Shared product bean written by both detail callbacks and by onRestart; the collect callbacks
	 * flip its collect flag, and the result intent reports that flag.
	 */
	public static GoodDetailsBean goodsDetails; // 商品详情对象

	/**
	 * Read from the "from_order_data_id" extra, default 0. When above 0 the popup shows
	 * upgrade_price, every level price is overwritten with it, the cart button is hidden and
	 * initViews leaves the price text alone.
	 */
	private static int fromOrderDataId; // 订单来源id,大于0时使用升级价

	private LinearLayout contentLayout;
	private BannerView banner;
	private TextView goodsNameText; //商品名称
	private TextView returnPriceText; //返利价格
	private TextView salesText; // 销量
	private TextView scoreText; //评分
	private LinearLayout promoteLayout;
	private TextView promotePriceText; //促销价格
	private TextView promoteText; //是否在促销
	private MyListViewForScrollView specListView; //等级价格
	private LevelPriceAdapter levelPriceAdapter; //等级价格适配器
	private TextView countdownText; //倒计时

	/**
	 * Static so the static switchTab and resetTabs can restyle the tabs and swap the web view with
	 * the parameter list.
	 */
	private static TextView imageTextTab;
	private static TextView paramsTab;
	private static WebView webView; // 图文介绍
	private static MyListViewForScrollView descList; // 参数列表
	private GoodsDescAdapter descAdapter; // 参数适配器

	private TextView redTag;
	private TextView hotTag;

	private LinearLayout buyLayout; // 购买bottom
	private LinearLayout addToCartLayout; // 加入购物车

	/**
	 * Reset to 1 whenever the popup is dismissed; the minus button keeps it at 1 or more and the
	 * plus button raises it with no cap in this code.
	 */
	private int buyCount = 1; // 点击"立即购买"|"添加到购物车',弹出的窗体中的购买数量
	private LinearLayout storeLayout; // 店家icon
	private LinearLayout collectLayout; // 收藏按钮
	private ImageView shareImage;

	private RelativeLayout rootLayout;  //根视图

	private String redEnvelope;

	/**
	 * Reassigned on every showBuyPopup, so initViews and getSelectedSpecId always read the most
	 * recently built popup.
	 */
	private static TextView goodsPriceText; // 弹出窗体的商品价格
	public static TextView popupStockText; // 弹出窗体的库存
	public static MyListViewForScrollView popupSpecList; // 弹出窗体的规格筛选列表

	/**
	 * Result code sent back with extras type "good", isCollect and id when the page is left by the
	 * title button or the back key.
	 */
	public static final int RESULT_CODE_CHANGED = 1011;
	private int goodsId; // 商品ID
	/**
	 * This instance's own copy of the bean; onRestart copies it back into the static field, and
	 * the countdown reads promote_end_date from it.
	 */
	private GoodDetailsBean ownGoodsDetails; // 本页面加载的商品详情

	private PopupWindow popupWindow; // 弹出窗体

	private MyProgressBar scoreProgressBar;// 评分的进度条 ->星级
	private TextView storeNameText; // 所属店铺

	private final String itemType = "goods";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_home_goods_details);
		appContext = GoodsDateilsActivity.this;

		// Falls back to -1 when the extra is absent; the value is passed unchanged to the detail
		// request.
		goodsId = getIntent().getIntExtra("id", -1); //商品id
		try {
			// Null when the extra is missing; it is only forwarded to the store page and the order
			// confirmation page.
			redEnvelope = getIntent().getStringExtra("redEnvelope");
		} catch (Exception e) {
		}
		try {
			fromOrderDataId = getIntent().getIntExtra("from_order_data_id", 0); //订单id
		} catch (Exception e) {
		}

		setHeadTitle("商品", new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// Wrapped in try because goodsDetails is still null if no detail reply has
					// arrived yet; in that case the page finishes without a result.
					setResult(
							RESULT_CODE_CHANGED,
							new Intent().putExtra("type", "good")
									.putExtra("isCollect",
											goodsDetails.collect).putExtra("id",goodsDetails.goods_id));
				} catch (Exception e) {
				}
				GoodsDateilsActivity.this.finish();
			}
		});

		setRightImageButton(R.mipmap.ic_main_bottom_shopingcar,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						 // The cart page opens only when SessionCache.requireLogin returns true.
						 if (SessionCache.requireLogin(appContext)) {
						 // 跳转到购物车界面
						startActivity(new Intent(appContext, 
									ShoppingCarActivity.class));
						 }
					}
				});

		// setupViews must run before bindClickListeners, which attaches to views it finds, and
		// before the request, whose callback writes into those views.
		setupViews();
		bindClickListeners();
		loadGoodsDetail();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		appContext = GoodsDateilsActivity.this;
		// Another detail page may have overwritten the static bean and context, so this page's own
		// values are restored before the refresh.
		goodsDetails = ownGoodsDetails;
		fromOrderDataId = getIntent().getIntExtra("from_order_data_id", 0);
		// The refresh uses RefreshGoodsDetailCallback, which shows no loading text and updates
		// only the name, stock, purchase permission and store entry.
		reloadGoodsDetail();
	}

	/**
	 * 加载商品详情
	 */
	private void loadGoodsDetail() {
		ApiRequests.getGoodsDetail(appContext, goodsId, fromOrderDataId, new GoodsDetailCallback(appContext));
	}

	/**
	 * 重新加载商品详情
	 */
	private void reloadGoodsDetail() {
		ApiRequests.getGoodsDetail(appContext, goodsId, fromOrderDataId, new RefreshGoodsDetailCallback(appContext));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the flag and removing pending callbacks keeps the countdown runnable from
		// posting again into a destroyed page.
		stopCountdown();
		handler.removeCallbacks(countdownRunnable);
		rootLayout.removeAllViews();
		webView.destroy();
	}

	/**
	 * 初始化控件
	 */
	private void setupViews() {
		rootLayout = (RelativeLayout) findViewById(R.id.rl_);
		banner = (BannerView) findViewById(R.id.banner);
		// Scale 1 with both ratios 1.0 makes the banner a square whose side is the screen width,
		// e.g. 1080 by 1080 on a 1080-wide screen.
		adjustViewSize(banner, 1, 1.0, 1.0);
		banner.startAutoScroll();
		goodsNameText = (TextView) findViewById(R.id.good_name);
		returnPriceText = (TextView) findViewById(R.id.fanli);
		salesText = (TextView) findViewById(R.id.xiaoliang);
		scoreText = (TextView) findViewById(R.id.pingfen);
		promoteLayout = (LinearLayout) findViewById(R.id.promote_layout);
		promotePriceText = (TextView) findViewById(R.id.good_promote_price);
		promoteText = (TextView) findViewById(R.id.good_promote);
		specListView = (MyListViewForScrollView) findViewById(R.id.list);
		specListView.setEnabled(false);
		levelPriceAdapter = new LevelPriceAdapter(appContext);
		specListView.setAdapter(levelPriceAdapter);
		countdownText = (TextView) findViewById(R.id.time);
		imageTextTab = (TextView) findViewById(R.id.tuweu);
		paramsTab = (TextView) findViewById(R.id.canshu);
		redTag = (TextView) findViewById(R.id.home_good_red);
		webView = (WebView) findViewById(R.id.webview);
		// Giving the WebView its own WebViewClient keeps link navigation inside the view instead
		// of handing it to an external browser.
		webView.setWebViewClient(new WebViewClient());

		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDefaultTextEncodingName("utf-8");
		descList = (MyListViewForScrollView) findViewById(R.id.goods_descc);
		descAdapter = new GoodsDescAdapter(appContext);
		descList.setAdapter(descAdapter);
		contentLayout = (LinearLayout) findViewById(R.id.layout);
		buyLayout = (LinearLayout) findViewById(R.id.btn_buy);
		addToCartLayout = (LinearLayout) findViewById(R.id.btn_add_shopppingcar);
		addToCartLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (SessionCache.requireLogin(appContext)) {
					// With specs, the popup opens in mode 0 (add to cart) and the window is
					// dimmed; without specs, one item is added directly with an empty spec string.
					if (goodsDetails.open_specs) { // 有规格
						showBuyPopup(addToCartLayout, goodsDetails.goods_thumb, 0);
						setWindowAlpha(0.5F); // 透明度
					} else { // 无规格,直接添加购物车
						ApiRequests
								.addToCart(appContext, goodsDetails.goods_id, 1, "", new AddToCartCallback(appContext));
					}
				}
			}
		});
		storeLayout = (LinearLayout) findViewById(R.id.btn_store);
		collectLayout = (LinearLayout) findViewById(R.id.btn_shoucang);
		collectImage = (ImageView) findViewById(R.id.image_shoucang);
		shareImage = (ImageView) findViewById(R.id.share_imageview);
		hotTag = (TextView) findViewById(R.id.home_good_hot);
		shareImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The context is assigned first because showShareDialog is static and takes no
				// context argument; the share title is built as "来自于" plus the store name plus
				// "商品分享".
				ShareDialog.context = appContext;
				LogUtil.logError("conn.goods_thumb == "+goodsDetails.goods_thumb);
				LogUtil.logError("conn.share_link == "+goodsDetails.share_link);
				LogUtil.logError("conn.store_name == "+goodsDetails.store_name);
				LogUtil.logError("conn.goods_name == "+goodsDetails.goods_name);
				
				ShareDialog.showShareDialog(goodsDetails.goods_thumb,
						goodsDetails.share_link, "来自于"+goodsDetails.store_name+"商品分享", goodsDetails.goods_name);
			}
		});
		scoreProgressBar =(MyProgressBar)findViewById(R.id.progressBar1);
		storeNameText =(TextView)findViewById(R.id.good_details_store_name);
	}

	/**
	 * 调整View的大小
	 * 
	 * @param v
	 *            view
	 * @param scale
	 *            比例
	 * @param height
	 *            高比例
	 * @param width
	 *            宽比例
	 */
	private void adjustViewSize(View v, int scale, double height, double width) {
		// Each side is MainActivity.screenWidth / scale times its ratio, truncated to int; e.g.
		// width 720, scale 2 and height ratio 1.5 give a height of 540.
		LayoutParams params = v.getLayoutParams();
		params.height = (int) (MainActivity.screenWidth / scale * height);
		params.width = (int) (MainActivity.screenWidth / scale * width);
		v.setLayoutParams(params);
	}

	/**
	 * 绑定点击监听 *
	 */
	private void bindClickListeners() {
		// All five views are routed to this activity's onClick, which switches on the view id.
		imageTextTab.setOnClickListener(this);
		paramsTab.setOnClickListener(this);
		buyLayout.setOnClickListener(this);
		storeLayout.setOnClickListener(this);
		collectLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_store:
			// The store page receives the product's store_id and the redEnvelope extra passed in
			// to this page.
			startActivity(new Intent(appContext, StoreDetailsActivity.class)
					.putExtra("store_id", goodsDetails.store_id).putExtra("redEnvelope", redEnvelope));
			break;
		case R.id.btn_shoucang:
			if (SessionCache.requireLogin(appContext)) {
				// The current collect flag chooses the request; the success callback flips the
				// flag and the icon, so the next tap sends the opposite request.
				if (!goodsDetails.collect) { // 收藏
					ApiRequests.collectGoods(appContext, goodsDetails.goods_id, new CollectGoodsCallback(appContext));
				} else { // 取消收藏
					ApiRequests.cancelCollect(appContext, goodsDetails.goods_id, "goods", new UncollectGoodsCallback(appContext));
				}

			}
			break;
		case R.id.btn_buy: // 立即购买
			if (SessionCache.requireLogin(appContext)) {
				// Mode 1 makes the popup's confirm button open order confirmation instead of
				// adding to the cart.
				showBuyPopup(buyLayout, goodsDetails.goods_thumb, 1);
				setWindowAlpha(0.5F); // 透明度
			}
			break;
		case R.id.tuweu: // 商品图文介绍
			switchTab(0);
			break;
		case R.id.canshu: // 商品参数
			switchTab(1);
			break;
		default:
			break;
		}
	}

	private ImageView collectImage;

	/**
	 * 显示购买窗体
	 * 
	 * @param anchor
	 *            用于显示窗体的View
	 */
	private void showBuyPopup(View anchor, String imgUrl, int type) {
		// Copied into a final local so the confirm button's listener can read it.
		final int mode = type; //0 添加购物车 1 立即购买

		LinearLayout layout = new LinearLayout(this);
		layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		View popupWindow_view = View.inflate(appContext,
				R.layout.popupwindow_buy, null); // 创建view
		// 商品图片
		ImageView goodImage = (ImageView) popupWindow_view
				.findViewById(R.id.good_image);
		ImageLoaderUtil.displayImage(imgUrl, goodImage);
		goodsPriceText = (TextView) popupWindow_view
				.findViewById(R.id.good_jiage);
		// Builds the default spec key from the first child of each spec group, joined by "_"; e.g.
		// first children 12 and 30 give "12_30". Every group needs at least one child.
		StringBuffer specIds = new StringBuffer();
		for (int i = 0; i < goodsDetails.specs.size(); i++) {
			specIds.append(goodsDetails.specs.get(i).child.get(0).id);
			if (i < goodsDetails.specs.size() - 1) {
				specIds.append("_");
			}
		}
		// Ends as the productprice of the last spec_time entry whose specs string has the same
		// length as the key and where hasSpecToken is true for every token; it stays 0 when no
		// entry matches.
		float cost_price = 0;
		for (int i = 0; i < goodsDetails.spec_time.size(); i++) {
			if (goodsDetails.spec_time.get(i).specs.length() == specIds.toString().length()) {
				int matchTimes = 0;
				for (int j = 0; j < specIds.toString().split("_").length; j++) {
					if (ServiceDetailsActivity.hasSpecToken(goodsDetails.spec_time.get(i).specs, specIds.toString().split("_")[j])) {
						matchTimes++;
					}
					if (matchTimes == specIds.toString().split("_").length) {
						cost_price = goodsDetails.spec_time.get(i).productprice;
					}
				}
			}
		}
		// 商品价格,有订单来源时显示升级价
		if (fromOrderDataId > 0) {
			goodsPriceText.setText("¥ " + goodsDetails.upgrade_price);
		} else {
			if (goodsDetails.spec_time.size() > 0) {
				// 有规格
				goodsPriceText.setText("¥ " + cost_price);

			} else {
				// 无规格
				goodsPriceText.setText("¥ " + goodsDetails.shop_price);

			}
		}
		// 商品库存
		popupStockText = (TextView) popupWindow_view
				.findViewById(R.id.good_num);
		if (goodsDetails.open_specs) { // 有规格
			// Only the first spec_time entry is checked for zero stock. After that an exact key
			// match is searched only for two or three spec groups; other group counts leave the
			// layout's stock text as it is.
			if (goodsDetails.spec_time.get(0).stock == 0) {
				popupStockText.setText("已售罄");
			} else {
				if (goodsDetails.specs != null && goodsDetails.specs.size() == 3) { //三个规格
					String specsStr = goodsDetails.specs.get(0).child.get(0).id + "_" + goodsDetails.specs.get(1).child.get(0).id + "_" + goodsDetails.specs.get(2).child.get(0).id;
					for (int i = 0; i < goodsDetails.spec_time.size(); i++) {
						if (goodsDetails.spec_time.get(i).specs.equals(specsStr)) {
							popupStockText.setText("库存" + goodsDetails.spec_time.get(i).stock + "件");
						}
					}
				}
				if (goodsDetails.specs != null && goodsDetails.specs.size() == 2) { //两个规格
					String specsStr = goodsDetails.specs.get(0).child.get(0).id + "_" + goodsDetails.specs.get(1).child.get(0).id;
					for (int i = 0; i < goodsDetails.spec_time.size(); i++) {
						if (goodsDetails.spec_time.get(i).specs.equals(specsStr)) {
							popupStockText.setText("库存" + goodsDetails.spec_time.get(i).stock + "件");
						}
					}
				}
			}
		} else {
			if (goodsDetails.stock == 0) {
				popupStockText.setText("已售罄");
			} else {
				popupStockText.setText("库存" + goodsDetails.stock + "件");
			}
		}
		// 商品描述
		TextView goodDes = (TextView) popupWindow_view
				.findViewById(R.id.good_miaoshu);
		goodDes.setVisibility(View.GONE);
		// 关闭按钮
		ImageView close = (ImageView) popupWindow_view
				.findViewById(R.id.btn_popupwindow_close);
		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		// 商品规格
		popupSpecList = (MyListViewForScrollView) popupWindow_view
				.findViewById(R.id.list);
		SpecGroupAdapter popupSpecAdapter = new SpecGroupAdapter(appContext);
		// The spec adapter receives items only for goods with specs, so goods without specs show
		// an empty spec list.
		if (goodsDetails.open_specs) {
			popupSpecAdapter.setItems(goodsDetails.specs);
		}
		popupSpecList.setAdapter(popupSpecAdapter);
		ImageView reduce = (ImageView) popupWindow_view
				.findViewById(R.id.btn_dowm);
		ImageView plus = (ImageView) popupWindow_view
				.findViewById(R.id.btn_up);
		final TextView total = (TextView) popupWindow_view
				.findViewById(R.id.good_all_num);
		reduce.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Quantity cannot go below 1; a further tap only shows a toast.
				if (buyCount > 1) {
					buyCount--;
					total.setText(String.valueOf(buyCount));
				} else {
					ToastUtils.showToast("购买商品数量不能小于1", appContext);
				}
			}
		});
		plus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				buyCount++;
				total.setText(String.valueOf(buyCount));
			}
		});
		// 确定按钮
		Button okButton = (Button) popupWindow_view
				.findViewById(R.id.btn_ok);
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String specStr = "";
				// getSelectedSpecId reads the rows of the popup list, so it is called only while
				// the popup is showing and only for goods with specs.
				if (goodsDetails.open_specs) {
					specStr = getSelectedSpecId();
				}
				if (mode == 1) { // 立即购买
					// The order page gets the bean's own from_order_data_id, not the static order
					// id read from the intent.
					startActivity(new Intent(
							appContext,
							ConFirmOrderGoodActivity.class).putExtra(
							"goods_id", goodsDetails.goods_id).putExtra(
							"num", buyCount).putExtra("spec_item",
							specStr).putExtra("from_order_data_id",
															goodsDetails.from_order_data_id)
										.putExtra("redEnvelope",
												redEnvelope));
				} else { // 添加购物车
					ApiRequests.addToCart(appContext, goodsDetails.goods_id, buyCount, specStr, new AddToCartCallback(
							appContext));
				}
				// Dismissing after the intent or request has already read buyCount matters,
				// because onDismiss resets it to 1.
				popupWindow.dismiss();
			}
		});
		layout.addView(popupWindow_view);
		popupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Focusable lets the popup take touch and key input; outside touches are passed to it as
		// well.
		popupWindow.setFocusable(true); // 触摸弹窗
		popupWindow.setOutsideTouchable(true); // 外部可触摸
		popupWindow.setBackgroundDrawable(new BitmapDrawable()); // 背景不是全黑

		// 显示窗口
		int location[] = new int[2];
		anchor.getLocationOnScreen(location);
		// 设置Gravity，让它显示在屏幕最下方
		popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
		popupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				// Every path that opens the popup dims the window to 0.5, so the dismiss listener
				// is the single place that restores it along with the quantity.
				setWindowAlpha(1F); // 设置整个界面为不透明
				buyCount = 1; // 恢复为1
			}
		});
	}

	/**
	 * 根据选中的规格刷新弹出窗体的库存和价格
	 */
	public static void initViews() {
		for (int i = 0; i < goodsDetails.spec_time.size(); i++) {
			if (goodsDetails.spec_time.get(i).id == getSelectedSpecId()) {
				popupStockText.setText("库存" + goodsDetails.spec_time.get(i).stock + "件");
				if (fromOrderDataId <= 0) {
					goodsPriceText.setText("¥ " + goodsDetails.spec_time.get(i).productprice);
				}
			}
		}
	}

	/**
	 * 获取选中的规格ID
	 * */
	public static String getSelectedSpecId() {
		// Reads the text of each row's R.id.id view, one row per spec group, and joins them with
		// "_". It expects at least one group and one laid-out row per group.
		String str = "";
		for (int i = 0; i < goodsDetails.specs.size(); i++) {
			str += ((TextView) popupSpecList.getChildAt(i).findViewById(
					R.id.id)).getText().toString().trim()
					+ "_";
		}
		// Drops the trailing underscore; e.g. "12_30_" becomes "12_30".
		String str1 = str.substring(0, str.length() - 1);
		LogUtil.logError(str.substring(0, str.length() - 1));
		String id = "";
		for (int i = 0; i < goodsDetails.spec_time.size(); i++) {
			if (goodsDetails.spec_time.get(i).specs.length() == str1.length()) {
				int matchTimes = 0;
				for (int j = 0; j < str1.split("_").length; j++) {
					if (ServiceDetailsActivity.hasSpecToken(goodsDetails.spec_time.get(i).specs, str1.split("_")[j])) {
						matchTimes++;
					}
					// The id is taken once every token has matched; e.g. key "12_30" against an
					// entry "30_12" matches both tokens. The id of the last matching entry wins,
					// and "" is returned when none match.
					id = matchTimes == str1.split("_").length ? goodsDetails.spec_time
							.get(i).id : id;
				}
			}
		}
		LogUtil.logError("规格ID = " + id);
		return id;

	}

	/**
	 * 设置整个界面的透明度
	 * 
	 * @param f
	 *            *
	 */
	public void setWindowAlpha(float f) {
		// Changes the alpha of the whole activity window: 0.5 while the buy popup is open and 1
		// after it closes.
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.alpha = f;
		this.getWindow().setAttributes(lp);
	}

	/**
	 * 切换图文介绍与商品参数tab
	 * 
	 * @param index
	 *            0-图文介绍 1-商品参数 *
	 */
	public static void switchTab(int index) {
		// Both tabs are reset first so exactly one is highlighted; an index other than 0 or 1
		// leaves both reset and visibility unchanged.
		resetTabs();
		switch (index) {
		case 0:
			imageTextTab.setTextColor(appContext.getResources().getColor(
					R.color.colorWhite));
			imageTextTab.setBackgroundColor(appContext.getResources()
					.getColor(R.color.colorBackGroundBlue));
			webView.setVisibility(View.VISIBLE);
			descList.setVisibility(View.GONE);
			break;
		case 1:
			paramsTab.setTextColor(appContext.getResources().getColor(
					R.color.colorWhite));
			paramsTab.setBackgroundColor(appContext.getResources().getColor(
					R.color.colorBackGroundBlue));
			webView.setVisibility(View.GONE);
			descList.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * 重置所有TAB
	 */
	public static void resetTabs() {
		imageTextTab.setBackgroundColor(appContext.getResources().getColor(
				R.color.colorWhite));
		imageTextTab.setTextColor(appContext.getResources().getColor(
				R.color.colorBackGroundGrey));
		paramsTab.setBackgroundColor(appContext.getResources().getColor(
				R.color.colorWhite));
		paramsTab.setTextColor(appContext.getResources().getColor(
				R.color.colorBackGroundGrey));
	}

	/**
	 * Read by the runnable before each tick; clearing it ends the chain at its next run.
	 */
	private boolean countingDown; // 是否还在倒计时

	/**
	 * 开始计时
	 */
	public void startCountdown() {
		countingDown = true;
		// Runs one tick at once; the runnable then reposts itself every 1000 ms while the flag
		// stays true.
		countdownRunnable.run();
	}

	/**
	 * 停止计时
	 */
	public void stopCountdown() {
		// Only clears the flag; a tick already queued still runs once, sees false and does not
		// repost.
		countingDown = false;
	}

	/**
	 * 每秒刷新一次倒计时
	 */
	private Runnable countdownRunnable = new Runnable() {
		@Override
		public void run() {
			if (countingDown) {
				// The next tick is queued before the update, so when the update stops the
				// countdown, that queued tick finds the flag cleared and ends the chain.
				handler.postDelayed(this, 1000);
				updateCountdown(ownGoodsDetails.promote_end_date, countdownText);
			}
		}
	};

	/**
	 * Created during field initialization on the main thread, so posted ticks run on the UI thread
	 * and may touch views.
	 */
	private Handler handler = new Handler();

	/**
	 * 更新倒计时
	 * 
	 * @param endTime
	 *            结束时间
	 * @param view
	 *            View
	 */
	private void updateCountdown(long endTime, TextView view) {
		// endTime is in seconds and now in milliseconds; e.g. 90061000 ms left gives 1 day, 1 h, 1
		// min, 1 s and the text "剩余时间：1天1:1:1", without zero padding.
		long millisUntilFinished = endTime * 1000 - System.currentTimeMillis();
		// Reloads once the time has run out. Any positive value is split into days, hours,
		// minutes and seconds and shown.
		if (millisUntilFinished <= 0) {
			stopCountdown();
			// A full reload with its loading message; the new reply decides whether the countdown
			// restarts.
			loadGoodsDetail();
		} else {
			// 计算天、时、分、秒
			long days = millisUntilFinished / (1000 * 60 * 60 * 24);
			long hours = (millisUntilFinished - days * (1000 * 60 * 60 * 24))
					/ (1000 * 60 * 60);
			long minutes = (millisUntilFinished - days * (1000 * 60 * 60 * 24) - hours
					* (1000 * 60 * 60))
					/ (1000 * 60);
			long seconds = (millisUntilFinished - days * (1000 * 60 * 60 * 24)
					- hours * (1000 * 60 * 60) - minutes * (1000 * 60))
					/ 1000;
			view.setText("剩余时间：" + days + "天" + hours + ":" + minutes + ":"
					+ seconds);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event is handled; auto-repeat events go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			try {
				// The back key returns the same result as the title button.
				setResult(
						RESULT_CODE_CHANGED,
						new Intent().putExtra("type", "good")
								.putExtra("isCollect",
										goodsDetails.collect).putExtra("id",goodsDetails.goods_id));
			} catch (Exception e) {
			}
			GoodsDateilsActivity.this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Auto scroll starts only in setupViews, so it is not restarted when the page comes back.
		banner.stopAutoScroll();
	}

	/**
	 * 收藏商品
	 */
	class CollectGoodsCallback extends ApiResponseHandler {

		public CollectGoodsCallback(Context context) {
			super(context);
			// Shows the loading message while the collect request runs.
			withLoading("正在收藏,请稍候...");
		}

		@Override
		public void onInfoString(String info) {
			super.onInfoString(info);
			ToastUtils.showToast(info, appContext);
			collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo_check);
			// The flag is updated together with the icon so the next tap and the result intent
			// both see the new state.
			goodsDetails.collect = true;
		}
	}

	class UncollectGoodsCallback extends ApiResponseHandler {

		public UncollectGoodsCallback(Context context) {
			super(context);
			withLoading("正在取消,请稍候..");
		}

		@Override
		public void onInfoString(String info) {
			super.onInfoString(info);
			ToastUtils.showToast("取消收藏",appContext);
			// Cancelling shows ic_store_shoucan_logo, while a fresh load shows ic_start_service
			// for an item that is not collected.
			collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo);
			goodsDetails.collect = false;
		}
	}

	/**
	 * 加入购物车
	 */
	class AddToCartCallback extends ApiResponseHandler {

		public AddToCartCallback(Context context) {
			super(context);
			withLoading("正在加入购物车,请稍候...");
		}

		@Override
		public void onInfoString(String info) {
			super.onInfoString(info);
			// The server's info text is not shown; a fixed success message appears instead.
			ToastUtils.showToast("加入购物成功", appContext);
		}
	}

	/**
	 * 商品信息详情
	 */
	class GoodsDetailCallback extends ApiResponseHandler {

		public GoodsDetailCallback(Context context) {
			super(context);
			withLoading("正在加载商品详情,请稍候...");
		}

		@Override
		public void onInfoString(String info) {
			super.onInfoString(info);
			// Parsed into both fields, so the static one used by popups and the instance copy used
			// by onRestart and the countdown hold the same object.
			goodsDetails = ownGoodsDetails = new Gson().fromJson(info, GoodDetailsBean.class);
			LogUtil.logError("商品详情数据 == " + goodsDetails.toString());
			if(goodsDetails.goods_img!=null&&goodsDetails.goods_img.size()>0){
				banner.setBanners(goodsDetails.goods_img);
			}
			// 商品名称
			if (goodsDetails.open_specs) { // 有规格
					goodsNameText.setText(goodsDetails.goods_name);
			} else {
				if (goodsDetails.stock == 0) {
					goodsNameText.setText(goodsDetails.goods_name + "\n已售罄");
				} else {
					goodsNameText.setText(goodsDetails.goods_name + "\n库存("+goodsDetails.stock+")");
				}
			}
			if (goodsDetails.has_auto_coupon) {
				redTag.setVisibility(View.VISIBLE);
			} else {
				redTag.setVisibility(View.GONE);
			}
			// The hot tag shows only when is_hot is the string "1".
			if (goodsDetails.is_hot.equals("1")) {
				hotTag.setVisibility(View.VISIBLE);
			} else {
				hotTag.setVisibility(View.GONE);
			}
			// 销量
			salesText.setText("销量：" + goodsDetails.buy_count + "件");
			// 返利价格
			if("0.0".equals(goodsDetails.return_price)){
				returnPriceText.setVisibility(View.GONE);
			}
			returnPriceText.setText("返利："+goodsDetails.return_price+"元");
			// 限时抢购
			if (!TextUtils.isEmpty(goodsDetails.is_promote)) {
				promoteLayout.setVisibility(View.VISIBLE);
				if (TextUtils.isEmpty(goodsDetails.min_price)) {  
					promotePriceText.setText("¥ " + goodsDetails.shop_price);
				} else {
					promotePriceText.setText("¥ " + goodsDetails.min_price
							+ "元起");
				}
				promoteText.setText(goodsDetails.is_promote);
			} else {
				promoteText.setVisibility(View.GONE);
			}
			if (fromOrderDataId > 0) { // 升级价覆盖等级价格
				// Each level price becomes the parsed upgrade_price, e.g. "99.5" makes every row
				// 99.5, before the list reaches the adapter.
				for (int i = 0; i < goodsDetails.level_price.size(); i++) {
					goodsDetails.level_price.get(i).price = Float
							.parseFloat(goodsDetails.upgrade_price);
				}
			}

			levelPriceAdapter.setData(goodsDetails.level_price,
					goodsDetails.min_price, goodsDetails.is_promote);
			// 是否被收藏
			if (SessionCache.isLoggedIn()) {
				if (goodsDetails.collect) { // 已被收藏
					collectImage
							.setImageResource(R.mipmap.ic_store_shoucan_logo_check);
				} else { // 没有被收藏
					collectImage
							.setImageResource(R.mipmap.ic_start_service);
				}
			} else {
				collectImage.setImageResource(R.mipmap.ic_start_service);
			}

			// 设置参数
			descAdapter.setData(goodsDetails.goods_desc);
			// 设置倒计时
			if (!TextUtils.isEmpty(goodsDetails.is_promote)
					&& goodsDetails.promote_end_date * 1000L > System.currentTimeMillis()) {
				countdownText.setVisibility(View.VISIBLE);
				updateCountdown(goodsDetails.promote_end_date, countdownText);
				startCountdown();
			} else {
				countdownText.setVisibility(View.GONE);
			}
			// 设置评分
			if(goodsDetails.score>0){
				// A 0 to 5 score maps to a 0 to 100 bar; e.g. 4.5 shows "4.5分" and progress 90. A
				// score of zero or below shows "5.0分" and a full bar.
				scoreText.setText(new DecimalFormat("##0.0").format(goodsDetails.score)+"分");
				scoreProgressBar.setProgress((int)(goodsDetails.score*20));
			}else{
				scoreText.setText("5.0分");
				scoreProgressBar.setProgress(100);
			}
			
			// The store line is filled only for a positive store_id.
			if(goodsDetails.store_id >0){
				storeNameText.setText("所属店铺："+goodsDetails.store_name);
			}
			if (fromOrderDataId > 0) {
				// Goods opened from an order can only be bought, so the add-to-cart button is
				// hidden.
				addToCartLayout.setVisibility(View.GONE); //购物车按钮
			}
			WebViewHelper wvh =new WebViewHelper();
			// The introduction is turned into a string and loaded into the web view by
			// WebViewHelper.
			wvh.setupWebView(GoodsDateilsActivity.this, webView, goodsDetails.intruduction.toString());
		}
	}

	/**
	 * Used by onRestart; it has no loading message and updates only part of the page.
	 */
	class RefreshGoodsDetailCallback extends ApiResponseHandler {

		public RefreshGoodsDetailCallback(Context context) {
			super(context);
		}

		@Override
		public void onInfoString(String info) {
			super.onInfoString(info);
			goodsDetails = ownGoodsDetails = new Gson().fromJson(info, GoodDetailsBean.class);
			LogUtil.logError("商品详情数据 == " + goodsDetails.toString());
			// 商品名称
			if (goodsDetails.stock == 0) {
				goodsNameText.setText(goodsDetails.goods_name + "\n已售罄");
			} else {
				goodsNameText.setText(goodsDetails.goods_name + "\n库存("+goodsDetails.stock+")");
			}
			if(goodsDetails.spec_time!=null&&goodsDetails.spec_time.size()>0){
					goodsNameText.setText(goodsDetails.goods_name );
			}
			if (!goodsDetails.isFlag) {
				// Without purchase permission the page finishes and shows a toast. HomeFragment's
				// needRefresh is cleared and its onResume is called directly. The lines after this
				// still run.
				finish();
				ToastUtils.showToast("你没有权限购买此商品", appContext);
				HomeFragment.instance.needRefresh =false;
				HomeFragment.instance.onResume();
			}

			// 是否显示店铺入口
			if (goodsDetails.canSeeStore) {
				storeLayout
						.setVisibility(View.VISIBLE);
			} else {
				storeLayout.setVisibility(View.GONE);
			}
		}
	}
}
