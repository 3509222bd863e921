/*
 * Shows one purchasable service. onCreate reads the ids from the intent, builds the views and
 * requests the details, and ServiceDetailCallback then fills the banner, prices, promotion,
 * collect icon, info list and the HTML description. The current bean, the two origin ids and the
 * buy popup's price, stock and spec views are static, so the static getSpecItemId and
 * refreshStockDisplay can reach them. For the same reason, onRestart puts this instance's own bean
 * back before a lighter refresh. The bottom bar opens the store, toggles the collect state, or
 * opens a buy popup that matches the chosen specs to a spec item and passes it on to order
 * confirmation. Leaving the page returns the collect state to the caller.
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
import android.view.ViewGroup;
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
import com.ixtarex.zmyd.adapter.LevelPriceAdapter2;
import com.ixtarex.zmyd.adapter.ServiceTypeAdapter;
import com.ixtarex.zmyd.adapter.SpecItemAdapter;
import com.ixtarex.zmyd.bean.ServiceDetailsBean;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener itself for the three bottom-bar buttons registered in
 * setBottomClickListeners; every other listener is an anonymous class.
 */
public class ServiceDetailsActivity extends BaseHeadActivity implements OnClickListener {
    /**
     * Sent as the result code, not a request code, along with the type, isCollect and id extras
     * whenever the page is left by the head back action or the Back key.
     */
    public static final int SERVICE_RESULT_CODE = 1011;
    /**
     * Static, so all instances of this page share it; it is passed to getServiceDetail with
     * fromOsId and serviceId, and onRestart reloads it from this instance's intent.
     */
    private static int fromServiceId;
    /**
     * Static and shared; a value above 0 marks an upgrade from a sub-order and switches the shown
     * prices to upgrade_price.
     */
    private static int fromOsId;
    /**
     * Static bean read by the click handlers, the buy popup and the static spec helpers; it is
     * null until the first detail response, and another instance of this page can replace it.
     */
    private static ServiceDetailsBean serviceBean;
    /**
     * onRestart copies this back into serviceBean, and the countdown reads it directly.
     */
    private ServiceDetailsBean ownServiceBean; // 本页面加载的服务详情
    private BannerView banner;
    private RelativeLayout rootLayout;
    private TextView serviceNameText;// 服务命名
    private TextView couponText;// 是否优惠券
    private TextView backMoneyText, salesText;// 返利，销量
    private TextView scoreText;// 评分
    private LinearLayout promoteLayout;// 促销
    private TextView promotePriceText, promoteText;// 促销金额,促销活动名字
    private MyListViewForScrollView levelListView;// 价格列表
    private LevelPriceAdapter2 levelAdapter;// 价格适配器
    private TextView countdownText;// 促销(限时抢购)倒计时
    private MyListViewForScrollView typeListView;// 服务类型列表
    private ServiceTypeAdapter typeAdapter;// 服务类型适配器
    private LinearLayout anchorLayout;//锚点
    private LinearLayout btnBuy;// 立即购买
    private LinearLayout btnStore;// 店铺
    private LinearLayout btnCollect;// 收藏
    private ImageView collectImage;// 收藏图标
    private ImageView shareImage;
    private List<String> infoList = new ArrayList<>();// 注意事项适配集合
    /**
     * Type tag passed only to cancelCollect; collectService is called without one.
     */
    private final String sourceType = "service";
    private String redEnvelope;// 红包ID
    private PopupWindow optionsPopup;
    private PopupWindow buyPopup;
    /**
     * Static views that each showBuyPopup creates anew, so they are null until the buy popup has
     * been shown once; refreshStockDisplay and ServiceRefreshCallback write to them.
     */
    public static TextView priceText;// 价格
    public static TextView stockText;// 库存
    /**
     * getSpecItemId reads one row per spec group from this list, so it must hold the rows of the
     * popup that was last shown.
     */
    public static MyListViewForScrollView specListView;// 规格
    private TextView hot;
    /**
     * Reset to 1 each time the buy popup closes; the quantity controls that could change it are
     * hidden.
     */
    private int buyNum = 1;// 购买数量
    private MyProgressBar scoreProgressBar;//进度条
    /**
     * Static; set in setupViews and destroyed in onDestroy.
     */
    private static WebView detailWebView;//服务详情的webview
    private TextView storeNameText;// 所属门店
    /**
     * Spec item id sent to order confirmation; empty when the service has no specs or when no item
     * matches.
     */
    String specItemIds = "";// 规格id
    private int serviceId;// 服务ID
    /**
     * Gates countdownTask: while this is false, a tick that is already posted still runs once but
     * neither updates nor reposts.
     */
    private boolean countdownRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_details);
        // Defaults to -1 when the extra is absent; this is the service id requested from the
        // server.
        serviceId = getIntent().getIntExtra("id", -1);
        try {
            // Null when absent; passed on unchanged to the store page and to order confirmation.
            redEnvelope = getIntent().getStringExtra("redEnvelope");// 红包ID
        } catch (Exception e) {
        }
        try {
            // Both origin ids default to 0 when the extra is missing.
            fromServiceId = getIntent().getIntExtra("from_service_id", 0);// 个人拥有的服务ID
        } catch (Exception e) {
        }
        try {
            fromOsId = getIntent().getIntExtra("from_os_id", 0);// 子订单Id
        } catch (Exception e) {
        }
        // The head back action returns the same result as the Back key handled in onKeyDown.
        setHeadTitle("服务", new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {
                    // Before the first response serviceBean is null; the exception thrown here is
                    // caught, so the page still finishes but sets no result.
                    setResult(SERVICE_RESULT_CODE, new Intent().putExtra("type", "service").putExtra("isCollect", serviceBean.collect).putExtra("id", serviceBean.service_id));
                } catch (Exception e) {
                }
                finish();
            }
        });
        // The order matters: views must exist before listeners are attached and before the
        // response callback writes into them.
        setupViews();
        setBottomClickListeners();
        loadServiceDetail();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The static bean and origin ids may have been replaced while another instance of this
        // page was in front, so this instance's own bean and intent extras are restored before the
        // refresh.
        serviceBean = ownServiceBean;
        fromServiceId = getIntent().getIntExtra("from_service_id", 0);
        fromOsId = getIntent().getIntExtra("from_os_id", 0);
        // The refresh uses ServiceRefreshCallback, which updates only the stock, the permission
        // check and the store button, not the whole page.
        refreshServiceDetail();
    }

    /**
     * 请求服务详情
     **/
    private void loadServiceDetail() {
        // The full load: ServiceDetailCallback shows a loading message and fills every section. It
        // is also called again when the promotion countdown runs out.
        ApiRequests.getServiceDetail(context, fromServiceId, fromOsId, serviceId, new ServiceDetailCallback(context));
    }

    /**
     * 刷新服务详情
     **/
    private void refreshServiceDetail() {
        ApiRequests.getServiceDetail(context, fromServiceId, fromOsId, serviceId, new ServiceRefreshCallback(context));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending countdown ticks so none of them reach the views of a destroyed page.
        handler.removeCallbacks(countdownTask);
        // The WebView is detached from the hierarchy before destroy is called on it.
        rootLayout.removeAllViews();
        detailWebView.destroy();
    }

    private void setupViews() {
        banner = (BannerView) findViewById(R.id.banner);
        rootLayout = (RelativeLayout) findViewById(R.id.rl_);
        // 设置轮播图占满屏幕的长宽
        setViewRatio(banner, 1, 1, 1);
        banner.startAutoScroll();
        serviceNameText = (TextView) findViewById(R.id.service_name);
        couponText = (TextView) findViewById(R.id.home_good_red);
        backMoneyText = (TextView) findViewById(R.id.fanli);
        salesText = (TextView) findViewById(R.id.xiaoliang);
        scoreText = (TextView) findViewById(R.id.pingfen);
        promoteLayout = (LinearLayout) findViewById(R.id.promote_layout);
        promotePriceText = (TextView) findViewById(R.id.service_promote_price);
        promoteText = (TextView) findViewById(R.id.service_promote);
        levelListView = (MyListViewForScrollView) findViewById(R.id.list);// 不滚动
        // Both lists are disabled so their rows ignore taps; they only display data.
        levelListView.setEnabled(false);// 设置不让点击
        levelAdapter = new LevelPriceAdapter2(context);
        levelListView.setAdapter(levelAdapter);
        countdownText = (TextView) findViewById(R.id.time);
        typeListView = (MyListViewForScrollView) findViewById(R.id.service_type_list);
        typeListView.setEnabled(false);// 设置不让点击
        typeAdapter = new ServiceTypeAdapter(context);
        typeListView.setAdapter(typeAdapter);
        detailWebView = (WebView) findViewById(R.id.webview);
        detailWebView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = detailWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        anchorLayout = (LinearLayout) findViewById(R.id.layout);
        btnBuy = (LinearLayout) findViewById(R.id.btn_buy);
        // Buy stays disabled until ServiceDetailCallback enables it after the details arrive.
        btnBuy.setEnabled(false);
        btnBuy.setFocusable(false);
        TextView goumaixuzhi = (TextView) findViewById(R.id.goumaixuzhi);
        goumaixuzhi.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The notice popup is placed above anchorLayout, not above the tapped text.
                showPurchaseNotice(anchorLayout);
            }
        });
        btnStore = (LinearLayout) findViewById(R.id.btn_store);
        btnCollect = (LinearLayout) findViewById(R.id.btn_shoucang);
        collectImage = (ImageView) findViewById(R.id.image_shoucang);
        hot = (TextView) findViewById(R.id.home_good_hot);
        shareImage = (ImageView) findViewById(R.id.share_imageview);
        shareImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // serviceBean is null until the first load, so a tap before then is ignored.
                if (serviceBean == null) {
                    return;
                }
                // Only services on sale (is_on_sale 1) can be shared. ShareDialog takes its
                // context through a static field, so that field is set just before the call.
                if (serviceBean.is_on_sale == 1) {
                    ShareDialog.context = context;
                    ShareDialog.showShareDialog(serviceBean.goods_thumb, serviceBean.share_link,
                            "来自于" + serviceBean.store_name + "服务分享", serviceBean.goods_name);
                } else {
                    ToastUtils.showToast("该服务已下架", context);
                }
            }
        });
        scoreProgressBar = (MyProgressBar) findViewById(R.id.progressBar1);
        storeNameText = (TextView) findViewById(R.id.service_details_store_name);
    }

    private void setBottomClickListeners() {
        btnBuy.setOnClickListener(this);
        btnStore.setOnClickListener(this);
        btnCollect.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every bottom button does nothing until the first response has set serviceBean.
        if (serviceBean == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_store:// 点击进入门店
                startActivity(new Intent(context, StoreDetailsActivity.class).putExtra("store_id", serviceBean.store_id).putExtra("redEnvelope", redEnvelope));
                break;
            case R.id.btn_shoucang:// 点击收藏
                // Each guarded action runs only when requireLogin returns true.
                if (SessionCache.requireLogin(context)) {
                    if (serviceBean.is_on_sale == 1) {
                        // The current collect flag picks the request; the matching callback flips
                        // the flag and the icon in its onInfoString.
                        if (!serviceBean.collect) {// 收藏
                            ApiRequests.collectService(context, serviceBean.service_id, new CollectCallback(context));
                        } else {// 取消收藏
                            ApiRequests.cancelCollect(context, serviceBean.service_id, sourceType, new CancelCollectCallback(context));
                        }
                    } else {
                        ToastUtils.showToast("该服务已下架", context);
                    }
                }
                break;
            case R.id.btn_buy:// 点击立即购买
                if (SessionCache.requireLogin(context)) {
                    // State 1 is the direct-buy mode that the OK button checks. The window stays
                    // dimmed until the popup's dismiss listener restores it.
                    showBuyPopup(btnBuy, serviceBean.goods_thumb, 1);
                    setWindowAlpha(0.5f);
                }
                break;
        }
    }

    /**
     * Height uses w_ratio and width uses h_ratio, each multiplied by the screen width divided by
     * index; with equal ratios the swap has no effect.
     */
    private void setViewRatio(View v, int index, double w_ratio, double h_ratio) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.height = (int) ((MainActivity.screenWidth / index) * w_ratio);
        lp.width = (int) ((MainActivity.screenWidth / index) * h_ratio);
        v.setLayoutParams(lp);
    }

    public void initViews() {
        // Sets the flag before running the task once by hand; after that the task reposts itself
        // every second.
        countdownRunning = true;
        countdownTask.run();
    }

    /**
     * 停止倒计时
     */
    public void stopCountdown() {
        countdownRunning = false;
    }

    private Runnable countdownTask = new Runnable() {

        @Override
        public void run() {
            if (countdownRunning) {
                // The next tick is posted before this one updates. So when updateCountdown stops
                // the countdown, the posted tick still fires once and then ends without reposting.
                handler.postDelayed(this, 1000);
                // Reads this instance's ownServiceBean, not the shared static bean.
                updateCountdown(ownServiceBean.promote_end_date, countdownText);// 倒计时
            }
        }
    };

    // 计时器
    private Handler handler = new Handler();

    /**
     * 刷新倒计时,到了刷新页面
     *
     * @param endTime
     * @param countdown
     */
    private void updateCountdown(long endTime, TextView countdown) {
        // endTime is taken in seconds and scaled to milliseconds; once the remainder reaches 0 or
        // less, the countdown stops and the page reloads.
        long systemTime = 1000 * endTime - System.currentTimeMillis();
        // At zero the flag is cleared and the details are reloaded; the reload restarts the
        // countdown only if the new promotion end lies in the future.
        if (systemTime <= 0) {//说明倒计时完毕
            stopCountdown();
            loadServiceDetail();
        } else {
            // Shows whole days, then the hours, minutes and seconds of the remainder, without zero
            // padding: 90061000 ms gives 1 day and 1:1:1.
            countdown.setText("剩余时间：" + systemTime / (1000 * 60 * 60 * 24) + "天"
                    + systemTime % (1000 * 60 * 60 * 24) / (1000 * 60 * 60) + ":"
                    + systemTime % (1000 * 60 * 60 * 24) % (1000 * 60 * 60) / (1000 * 60) + ":"
                    + systemTime % (1000 * 60 * 60 * 24) % (1000 * 60 * 60) % (1000 * 60) / 1000);
        }
    }

    // 系统返回建监听
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled, not auto-repeats. The result matches the head back
        // action, and a null serviceBean is caught the same way.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            try {
                setResult(SERVICE_RESULT_CODE, new Intent().putExtra("type", "service").putExtra("isCollect", serviceBean.collect).putExtra("id", serviceBean.service_id));
            } catch (Exception e) {
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 停止图片轮播
    @Override
    protected void onStop() {
        super.onStop();
        // Stops the banner auto-scroll that setupViews started.
        banner.stopAutoScroll();
    }

    /**
     * 显示购买须知
     *
     * @param v
     */
    private void showPurchaseNotice(View v) {
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View view = View.inflate(context, R.layout.popupwindow_goumaixuzhi, null);
        TextView text = (TextView) view.findViewById(R.id.gouwuxuzhi_text);
        // Store name, phone and address come straight from serviceBean, so this needs a loaded
        // bean.
        text.setText("商家名称：" + serviceBean.store_name + "\n" + "商家电话：" + serviceBean.tel + "\n" + "商家地址：" + serviceBean.address + "\n");

        layout.addView(view);
        // 建立弹出窗体
        optionsPopup = new PopupWindow(layout, ViewGroup.LayoutParams.FILL_PARENT, 500);

        optionsPopup.setFocusable(true);
        optionsPopup.setOutsideTouchable(true);
        // With a background drawable set, the focusable popup closes when the user touches outside
        // it.
        optionsPopup.setBackgroundDrawable(new BitmapDrawable());
        // 获得点击View的位置
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // The popup's top is placed 500 pixels above the anchor's top, so its bottom edge sits on
        // the anchor.
        optionsPopup.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1] - optionsPopup.getHeight());
    }

    /**
     * 立即购买
     */
    private void showBuyPopup(View v, String imgUrl, int state) {
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View view = View.inflate(context, R.layout.popupwindow_buy, null);
        ImageView goodsImage = (ImageView) view.findViewById(R.id.good_image);
        ImageLoaderUtil.displayImage(imgUrl, goodsImage);
        priceText = (TextView) view.findViewById(R.id.good_jiage);
        // 价格
        StringBuilder specID = new StringBuilder();
        // The default choice is the first child of each spec group, joined with an underscore: ids
        // 3 and 7 give 3_7. Each group needs at least one child.
        for (int i = 0; i < serviceBean.specs.size(); i++) {
            specID.append(serviceBean.specs.get(i).child.get(0).id);
            if (i < serviceBean.specs.size() - 1) {
                specID.append("_");
            }
        }
        float realPrice = 0;
        for (int i = 0; i < serviceBean.spec_item.size(); i++) {
            // The lengths must be equal first, then every id must be one of the "_"-separated
            // tokens of the item's specs string. The last matching item wins. If none matches,
            // realPrice stays 0.
            if (serviceBean.spec_item.get(i).specs.length() == specID.toString().length()) {// 先判断两个字符串的长度是否相等，再判断长度相等的字符串的id
                // For example, 3_7 matches an item whose specs string is 7_3, but an item with
                // 3_17 is skipped because its length differs.
                int matchCount = 0;
                for (int j = 0; j < specID.toString().split("_").length; j++) {
                    if (hasSpecToken(serviceBean.spec_item.get(i).specs, specID.toString().split("_")[j])) {
                        matchCount++;
                    }
                    if (matchCount == specID.toString().split("_").length) {// 如果符合条件=规格的id
                        realPrice = serviceBean.spec_item.get(i).productprice;
                    }
                }
            }
        }

        // Price precedence: upgrade_price for an upgrade; otherwise the matched spec item's price
        // when spec items exist; otherwise final_price.
        if (fromOsId > 0) {
            priceText.setText("¥ " + serviceBean.upgrade_price);
        } else {
            if (serviceBean.spec_item.size() > 0)
                priceText.setText("¥ " + realPrice);
            else {
                priceText.setText("¥ " + serviceBean.final_price);
            }
        }

        stockText = (TextView) view.findViewById(R.id.good_num);
        // Stock codes: 0 means sold out, -1 means unlimited, and any other value is a count. For a
        // positive count with spec items present, the first item's stock replaces the service's
        // own.
        if (serviceBean.stock == 0) {
            stockText.setText("已售罄");
        } else if (serviceBean.stock == -1) {
            stockText.setText("库存(不限量)");
        } else {
            stockText.setText("库存(" + serviceBean.stock + ")");
            if (serviceBean.spec_item != null && serviceBean.spec_item.size() > 0) {
                if (serviceBean.spec_item.get(0).stock == 0) {
                    stockText.setText("已售罄");
                } else if (serviceBean.spec_item.get(0).stock == -1) {
                    stockText.setText("库存(不限量)");
                } else {
                    stockText.setText("库存(" + serviceBean.spec_item.get(0).stock + ")");
                }
            }
        }
        TextView miaoshuText = (TextView) view.findViewById(R.id.good_miaoshu);
        miaoshuText.setVisibility(View.GONE);
        ImageView closePopupImage = (ImageView) view.findViewById(R.id.btn_popupwindow_close);
        closePopupImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                buyPopup.dismiss();

            }
        });
        specListView = (MyListViewForScrollView) view.findViewById(R.id.list);// 规格列表
        SpecItemAdapter adapter = new SpecItemAdapter(context);
        specListView.setAdapter(adapter);
        // Without open_specs the list stays empty, and the OK button sends an empty spec id.
        if (serviceBean.open_specs) {
            adapter.setItems(serviceBean.specs);
        }

        ImageView dowm = (ImageView) view.findViewById(R.id.btn_dowm);// 减
        ImageView up = (ImageView) view.findViewById(R.id.btn_up);// 加
        TextView allNum = (TextView) view.findViewById(R.id.good_all_num);
        TextView numText = (TextView) view.findViewById(R.id.tv_num);// 买的数量
        // The quantity controls are hidden, so buyNum never changes from 1 here.
        dowm.setVisibility(View.GONE);
        up.setVisibility(View.GONE);
        allNum.setVisibility(View.GONE);
        numText.setVisibility(View.GONE);
        Button okButton = (Button) view.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Spec ids are read from the list rows at the moment of the tap, so the latest
                // choice in the list is the one used.
                if (serviceBean.open_specs) {// 有规格
                    specItemIds = getSpecItemId();// 规格ID
                } else {// 无规格
                    specItemIds = "";
                }
                // Login and on-sale status are checked again at confirmation. The popup closes
                // whether or not the order page opens.
                if (state == 1) {// 直接购买
                    if (SessionCache.requireLogin(context)) {
                        if (serviceBean.is_on_sale == 1) {
                            startActivity(new Intent(context, ConFirmOrderServiceActivity.class).putExtra("service_id", serviceBean.service_id).putExtra("from_os_id", serviceBean.from_os_id).putExtra("from_service_id", serviceBean.from_service_id)
                                    .putExtra("spec_item", specItemIds).putExtra("redEnvelope", redEnvelope));
                        } else {
                            ToastUtils.showToast("该服务已下架", context);
                        }
                    }
                }
                buyPopup.dismiss();

            }
        });

        layout.addView(view);
        // A full-width, content-height popup anchored to the bottom of the screen; the screen
        // location read below does not affect where it appears.
        buyPopup = new PopupWindow(layout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        buyPopup.setFocusable(true);
        buyPopup.setOutsideTouchable(true);
        buyPopup.setBackgroundDrawable(new BitmapDrawable());
        // 获得点击View的位置
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        buyPopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        buyPopup.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                // Undoes the 0.5 dimming set by the buy click and resets the quantity, whether the
                // popup is closed by the close icon or by an outside touch.
                setWindowAlpha(1f);
                buyNum = 1;
            }
        });
    }

    /**
     * Matches whole underscore-separated tokens: 1 is found in 12_1 but not in 12_3.
     */
    static boolean hasSpecToken(String specs, String id) {
        for (String token : specs.split("_")) {
            if (token.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 查出规格对应的id
     */
    public static String getSpecItemId() {
        // Reads the R.id.id text of the first N rows of specListView, where N is the number of
        // spec groups, joins them with underscores and drops the last separator. It needs the buy
        // popup to have been built and at least one spec group.
        String property = "";
        {
            for (int i = 0; i < serviceBean.specs.size(); i++) {
                property += ((TextView) specListView.getChildAt(i).findViewById(R.id.id)).getText().toString().trim() + "_";
            }
            property = property.substring(0, property.length() - 1);
            LogUtil.logError(property);
            String PrductItemId = "";
            // Uses the same length-then-token matching as showBuyPopup. The id of the last
            // matching item is returned, or an empty string when none match.
            for (int i = 0; i < serviceBean.spec_item.size(); i++) {
                if (serviceBean.spec_item.get(i).specs.length() == property.length()) {// 先判断两个字符串的长度是否相等，再判断长度相等的字符串的id
                    int matchCount = 0;
                    for (int j = 0; j < property.split("_").length; j++) {
                        if (hasSpecToken(serviceBean.spec_item.get(i).specs, property.split("_")[j])) {
                            matchCount++;
                        }
                        if (matchCount == property.split("_").length) {// 如果符合条件=规格的id
                            PrductItemId = serviceBean.spec_item.get(i).id;
                        }
                    }
                }
            }
            LogUtil.logError("规格ID = " + PrductItemId);
            return PrductItemId;
        }

    }

    /**
     * 规格商品数量的刷新
     */
    public static void refreshStockDisplay() {
        // Walks every spec item and calls getSpecItemId once per item, so the list rows are
        // re-read on each pass. The stock text uses the same 0 and -1 codes as the popup.
        for (int i = 0; i < serviceBean.spec_item.size(); i++) {
            if (serviceBean.spec_item.get(i).id == getSpecItemId()) {
                if (serviceBean.spec_item.get(i).stock == 0) {
                    stockText.setText("已售罄");
                } else if (serviceBean.spec_item.get(i).stock == -1) {
                    stockText.setText("库存(不限量)");
                } else {
                    stockText.setText("库存(" + serviceBean.spec_item.get(i).stock + ")");
                }
                // For an upgrade, the price stays at the upgrade_price set when the popup opened.
                if (fromOsId <= 0) {
                    priceText.setText("¥ " + serviceBean.spec_item.get(i).productprice);

                }
            }
        }
    }

    /**
     * 设置窗口的透明度
     */
    public void setWindowAlpha(float f) {
        // The alpha applies to the whole activity window, dimming everything behind the popup.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = f;
        getWindow().setAttributes(lp);
    }

    // 服务详情的数据回调
    class ServiceDetailCallback extends ApiResponseHandler {

        public ServiceDetailCallback(Context context) {
            super(context);
            // The loading indicator shows this text, whereas the refresh callback calls
            // enableLoading without one.
            withLoading("正在加载服务详情,请稍候...");
        }

        @Override
        public void onInfoString(String infoStr) {
            super.onInfoString(infoStr);
            // The buy button is enabled only once details exist.
            btnBuy.setEnabled(true);
            btnBuy.setFocusable(true);
            // Both the shared bean and the per-instance bean point to the fresh parse.
            serviceBean = ownServiceBean = new Gson().fromJson(infoStr, ServiceDetailsBean.class);
            LogUtil.logError(serviceBean.toString());
            if (serviceBean.service_img != null) {
                if (serviceBean.service_img.size() > 0) {
                    banner.setBanners(serviceBean.service_img);
                }
            }
            if (serviceBean.is_on_sale == 1) {
                if (serviceBean.stock == -1) {
                    serviceNameText.setText(serviceBean.goods_name + "\n库存(不限量)");
                } else if (serviceBean.stock == 0) {
                    serviceNameText.setText(serviceBean.goods_name + "\n已售罄");
                } else {
                    serviceNameText.setText(serviceBean.goods_name + "\n库存(" + serviceBean.stock + ")");
                }
            } else {
                serviceNameText.setText(serviceBean.goods_name + "(已下架)");
            }
            // With spec items the name is shown without stock, because the stock then depends on
            // the chosen spec.
            if (serviceBean.spec_item != null && serviceBean.spec_item.size() > 0) {
                serviceNameText.setText(serviceBean.goods_name);
            }
            // 是否显示优惠券标签
            if (serviceBean.has_auto_coupon) {
                couponText.setVisibility(View.VISIBLE);
            } else {
                couponText.setVisibility(View.GONE);
            }
            salesText.setText("销量：" + serviceBean.buy_count + "件");
            backMoneyText.setText("返利：" + serviceBean.back_money + "元");
            if (!TextUtils.isEmpty(serviceBean.is_promote)) {
                promoteLayout.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(serviceBean.min_price)) {
                    promotePriceText.setText("¥ " + serviceBean.final_price);
                } else {
                    promotePriceText.setText("¥ " + serviceBean.min_price + "元起");
                }
                promoteText.setText(serviceBean.is_promote);
            } else {
                promoteText.setVisibility(View.GONE);
            }
            if ("0".equals(serviceBean.is_hot)) {
                hot.setVisibility(View.GONE);
            } else {
                hot.setVisibility(View.VISIBLE);
            }
            if (fromOsId > 0) {
                // For an upgrade, every level price is replaced by upgrade_price parsed as a
                // float, so the level list shows that single price.
                for (int i = 0; i < serviceBean.level_price.size(); i++) {
                    serviceBean.level_price.get(i).price = Float.parseFloat(serviceBean.upgrade_price);
                }
            }
            levelAdapter.setPriceData(serviceBean.level_price, serviceBean.min_price, serviceBean.is_promote);
            if (SessionCache.isLoggedIn()) {
                if (serviceBean.collect) {// 收藏了
                    collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo_check);
                } else {// 没收藏
                    collectImage.setImageResource(R.mipmap.ic_start_service);
                }
            } else {
                collectImage.setImageResource(R.mipmap.ic_start_service);
            }
            if (serviceBean.is_on_sale == 1) {
                infoList.add(serviceBean.goods_name);
            } else {
                infoList.add(serviceBean.goods_name + "(已下架)");
            }
            // Validity and care-interval lines are added only for service type 2; in both lines a
            // value of 0 means unlimited.
            if (serviceBean.service_type.equals("2")) {
                if (!"0".equals(serviceBean.service_valid)) {
                    infoList.add("有效期：" + serviceBean.service_valid + "天");
                } else {
                    infoList.add("有效期：无限期");
                }
                if ("0".equals(serviceBean.service_interval)) {
                    infoList.add("护理间期：无限制");
                } else {
                    infoList.add("护理间期：" + serviceBean.service_interval + "天/次");
                }
            }
            // The price given to the type list is promote_price during a promotion, otherwise the
            // first level price.
            typeAdapter.setServiceInfo(serviceBean.service_type, serviceBean.service_time,
                    !TextUtils.isEmpty(serviceBean.is_promote) ? serviceBean.promote_price : serviceBean.level_price.get(0).price, serviceBean.use_time);
            typeAdapter.setItems(infoList);
            if (!TextUtils.isEmpty(serviceBean.is_promote)
                    && serviceBean.promote_end_date * 1000L > System.currentTimeMillis()) {
                countdownText.setVisibility(View.VISIBLE);
                updateCountdown(serviceBean.promote_end_date, countdownText);
                // updateCountdown fills in the text at once; initViews then starts the one-second
                // ticks.
                initViews();
            } else {
                countdownText.setVisibility(View.GONE);
            }

            if (serviceBean.score > 0) {
                scoreText.setText(serviceBean.score + "分");
                // The score is scaled by 20 for the bar, so 4.5 gives 90. A score of 0 or less
                // shows 5.0 and a full bar.
                scoreProgressBar.setProgress((int) (serviceBean.score * 20));
            } else {
                scoreText.setText("5.0分");
                scoreProgressBar.setProgress(100);
            }
            if (serviceBean.store_id > 0) {
                storeNameText.setText("所属店铺：" + serviceBean.store_name);
            }
            WebViewHelper webViewHelper = new WebViewHelper();
            // goods_desc is handed to WebViewHelper as a string and shown in the
            // JavaScript-enabled WebView.
            webViewHelper.setupWebView(ServiceDetailsActivity.this, detailWebView, serviceBean.goods_desc.toString());
        }
    }

    // 服务收藏
    class CollectCallback extends ApiResponseHandler {

        public CollectCallback(Context context) {
            super(context);
            withLoading("正在收藏,请稍候...");
        }

        @Override
        public void onInfoString(String infoStr) {
            super.onInfoString(infoStr);
            ToastUtils.showToast(infoStr, context);
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo_check);
            // This flag feeds the isCollect result sent back on leaving, and it decides between
            // collect and cancel on the next tap.
            serviceBean.collect = true;
        }
    }

    // 服务取消收藏
    class CancelCollectCallback extends ApiResponseHandler {

        public CancelCollectCallback(Context context) {
            super(context);
            withLoading("正在取消,请稍候..");
        }

        @Override
        public void onInfoString(String infoStr) {
            super.onInfoString(infoStr);
            ToastUtils.showToast("取消收藏", context);
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo);
            // Clearing the flag makes the next tap collect again and sends isCollect false on
            // leaving.
            serviceBean.collect = false;
        }
    }

    // 服务刷新
    class ServiceRefreshCallback extends ApiResponseHandler {

        public ServiceRefreshCallback(Context context) {
            super(context);
            // Shows the loading indicator without a custom message.
            enableLoading();
        }

        @Override
        public void onInfoString(String infoStr) {
            super.onInfoString(infoStr);
            serviceBean = ownServiceBean = new Gson().fromJson(infoStr, ServiceDetailsBean.class);
            LogUtil.logError(serviceBean.toString());
            // When isFlag is false, the page finishes, shows a toast saying the user may not buy
            // this service, clears HomeFragment's needRefresh and calls its onResume directly. The
            // rest of this method still runs.
            if (!serviceBean.isFlag) {
                finish();
                ToastUtils.showToast("你没有权限购买此服务", context);
                HomeFragment.needRefresh = false;
                HomeFragment.instance.onResume();
            }
            // 库存(购买弹窗只有显示过才存在)
            if (stockText != null) {
                // Here the popup's stock line also carries the goods name above the stock.
                if (serviceBean.stock == -1) {
                    stockText.setText(serviceBean.goods_name + "\n库存(不限量)");
                } else if (serviceBean.stock == 0) {
                    stockText.setText(serviceBean.goods_name + "\n已售罄");
                } else {
                    stockText.setText(serviceBean.goods_name + "\n库存(" + serviceBean.stock + ")");
                }
            }
            // 无规格时的库存显示
            if (serviceBean.spec_item == null || serviceBean.spec_item.size() <= 0) {
                if (serviceBean.stock == -1) {
                    serviceNameText.setText(serviceBean.goods_name + "\n库存(不限量)");
                } else if (serviceBean.stock == 0) {
                    serviceNameText.setText(serviceBean.goods_name + "\n已售罄");
                } else {
                    serviceNameText.setText(serviceBean.goods_name + "\n库存(" + serviceBean.stock + ")");
                }
            }
            // Only the refresh sets the store button's visibility; the first load leaves it as the
            // layout defines it.
            if (serviceBean.canSeeStore) {// 如果可以看店铺,能看到导航店铺的按钮
                btnStore.setVisibility(View.VISIBLE);
            } else {
                btnStore.setVisibility(View.GONE);
            }
        }
    }

}
