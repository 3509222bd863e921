/*
 * Loads a store by store_id with getStoreHome and builds the page in showStore once the reply
 * arrives. Until then storeHome is null, the collect button ignores taps and the menu entries keep
 * their layout state. isCollection is the single collect flag: the reply sets it, the collect and
 * cancel callbacks flip it, createPageIntent hands it to every sub-page, and onActivityResult
 * overwrites it with what they send back. The header back button and the hardware back key both
 * leave through finishWithResult, so the caller always gets the final state.
 */
package com.ixtarex.zmyd.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.StoreHomeBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CircleImageView;

/**
 * 店铺首页: the store header with the collect button, the store menu from getStoreHome (intro,
 * goods, services, promotions, technicians, counters), hot/new links and the in-store search.
 * The sub-pages report the collect state back (result 101, "isCollection"); on finish the state
 * goes to the caller the way MyCollectionActivity reads it.
 */
public class StoreDetailsActivity extends BaseHeadActivity {

    /**
     * One request code for every store sub-page, so a single check in onActivityResult covers them
     * all.
     */
    private static final int REQUEST_STORE_PAGE = 1;
    /**
     * Array positions match the values of searchType.
     */
    private static final String[] SEARCH_TYPES = {"商品", "服务", "技师"};

    private int storeId;
    /**
     * Passed on unchanged to every sub-page and to the search, and not otherwise read here.
     */
    private String redEnvelope;
    private StoreHomeBean storeHome;
    private boolean isCollection;
    /**
     * The collect type sent to cancelCollect and reported back to the caller.
     */
    private final String collectType = "store";

    private ImageView backgroundImage;
    private CircleImageView logoImage;
    private TextView nameText;
    private TextView codeNumberText;
    private ImageView collectImage;
    private LinearLayout collectionLayout;
    private EditText keywordInput;
    private TextView searchTypeText;
    /** 0 goods, 1 services, 2 technicians, as StoreSearchResultActivity reads it. */
    private int searchType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_details);
        // Is -1 when missing, and is still sent to getStoreHome.
        storeId = getIntent().getIntExtra("store_id", -1);
        redEnvelope = getIntent().getStringExtra("redEnvelope");
        setHeadTitle("店铺首页", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        initViews();
        ApiRequests.getStoreHome(context, storeId, new StoreHomeCallback(context));
    }

    private void initViews() {
        backgroundImage = (ImageView) findViewById(R.id.store_background);
        logoImage = (CircleImageView) findViewById(R.id.store_logo);
        nameText = (TextView) findViewById(R.id.store_name);
        codeNumberText = (TextView) findViewById(R.id.store_code_number);
        collectImage = (ImageView) findViewById(R.id.store_collect);
        collectionLayout = (LinearLayout) findViewById(R.id.collection_layout);
        // Members never see the collect button, as on the store sub-pages.
        if (SessionCache.isLoggedIn()) {
            // Logged-out users keep the layout's own visibility; only a logged-in session decides
            // it here.
            if (SessionCache.isMember()) {
                collectionLayout.setVisibility(View.GONE);
            } else {
                collectionLayout.setVisibility(View.VISIBLE);
            }
        }
        collectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing until the store has loaded. requireLogin is asked only after
                // that, and a false answer stops the tap.
                if (storeHome != null && SessionCache.requireLogin(context)) {
                    // The current flag picks the call; the flag itself changes only in the
                    // callbacks, when the server replies.
                    if (!isCollection) {
                        ApiRequests.collectStore(context, storeId, new CollectCallback(context));
                    } else {
                        ApiRequests.cancelCollect(context, storeId, collectType, new CancelCollectCallback(context));
                    }
                }
            }
        });

        keywordInput = (EditText) findViewById(R.id.keyword);
        searchTypeText = (TextView) findViewById(R.id.search_type);
        // Shows the goods label at start, matching searchType 0.
        searchTypeText.setText(SEARCH_TYPES[searchType]);
        searchTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context).setItems(SEARCH_TYPES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchType = which;
                        searchTypeText.setText(SEARCH_TYPES[which]);
                    }
                }).show();
            }
        });
        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyword = keywordInput.getText().toString().trim();
                // The keyword is trimmed, so input of only spaces counts as empty.
                if (TextUtils.isEmpty(keyword)) {
                    ToastUtils.showToast("请输入关键字", context);
                } else {
                    startActivity(new Intent(context, StoreSearchResultActivity.class).putExtra("store_id", storeId)
                            .putExtra("keyword", keyword).putExtra("searchType", searchType).putExtra("redEnvelope", redEnvelope));
                }
            }
        });
    }

    private void showStore() {
        StoreHomeBean.StoreInfoBean storeInfo = storeHome.store_info;
        // Empty image URLs leave the layout's default pictures in place.
        if (!TextUtils.isEmpty(storeInfo.imgs)) {
            ImageLoaderUtil.displayImage(storeInfo.imgs, backgroundImage);
        }
        if (!TextUtils.isEmpty(storeInfo.logo)) {
            ImageLoaderUtil.displayImage(storeInfo.logo, logoImage);
        }
        nameText.setText(storeInfo.store_name);
        codeNumberText.setText("店铺编号：" + storeInfo.code_number);
        // Drawn from isCollection, which StoreHomeCallback sets just before calling showStore.
        showCollection();

        // Intro, technicians and counters pass true, so only a null section hides them; goods and
        // services also need the store's open flags.
        showMenu(R.id.menu_index, storeHome.index, true, StoreDetailsShowActivity.class);
        showMenu(R.id.menu_goods, storeHome.goods, storeInfo.open_goods, StoreGoodActivity.class);
        showMenu(R.id.menu_service, storeHome.service, storeInfo.open_service, StoreServiceActivity.class);
        // Promotions of a goods-only store use the goods page; otherwise the goods/services tabs.
        showMenu(R.id.menu_promote, storeHome.promote_goods, storeInfo.open_goods || storeInfo.open_service,
                storeInfo.open_service ? StorePromoteGoodAndSerivceActivity.class : StorePromoteGoodActivity.class);
        showMenu(R.id.menu_technician, storeHome.technician, true, StoreTeachersActivity.class);
        showMenu(R.id.menu_shoppe, storeHome.shoppe, true, StoreShopActivity.class);

        // Hot and new links follow only the open flags, not whether a section exists. Each kind
        // shares one page, told apart by store_type hot or new.
        showHotAndNew(R.id.hot_goods, storeInfo.open_goods, StoreGoodHotAndNewActivity.class, "hot", "热门商品");
        showHotAndNew(R.id.new_goods, storeInfo.open_goods, StoreGoodHotAndNewActivity.class, "new", "新品商品");
        showHotAndNew(R.id.hot_service, storeInfo.open_service, StoreServiceHotAndNewActivity.class, "hot", "热门服务");
        showHotAndNew(R.id.new_service, storeInfo.open_service, StoreServiceHotAndNewActivity.class, "new", "新品服务");
    }

    /**
     * Binds one menu entry (name, picture, colours, description); a missing section or a part the
     * store has not opened stays hidden.
     */
    private void showMenu(int layoutId, final StoreHomeBean.StoreShowBean menu, boolean open, final Class<?> page) {
        View layout = findViewById(layoutId);
        if (menu == null || !open) {
            // GONE, so a hidden entry takes no space in the menu.
            layout.setVisibility(View.GONE);
            return;
        }
        layout.setVisibility(View.VISIBLE);
        TextView nameView = (TextView) layout.findViewById(R.id.menu_name);
        TextView contentView = (TextView) layout.findViewById(R.id.menu_content);
        nameView.setText(menu.name);
        contentView.setText(menu.content);
        if (!TextUtils.isEmpty(menu.img)) {
            ImageLoaderUtil.displayImage(menu.img, (ImageView) layout.findViewById(R.id.menu_image));
        }
        if (!TextUtils.isEmpty(menu.color)) {
            // color and fontcolor are parsed as Android colour strings, each one applied only when
            // the server sent it.
            layout.setBackgroundColor(Color.parseColor(menu.color));
        }
        if (!TextUtils.isEmpty(menu.fontcolor)) {
            nameView.setTextColor(Color.parseColor(menu.fontcolor));
            contentView.setTextColor(Color.parseColor(menu.fontcolor));
        }
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu's server-side name becomes the sub-page's title.
                startActivityForResult(createPageIntent(page, menu.name), REQUEST_STORE_PAGE);
            }
        });
    }

    private void showHotAndNew(int viewId, boolean open, final Class<?> page, final String storeType, final String title) {
        View view = findViewById(viewId);
        // The listener is set even when the view is hidden; a GONE view receives no taps.
        view.setVisibility(open ? View.VISIBLE : View.GONE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(createPageIntent(page, title).putExtra("store_type", storeType), REQUEST_STORE_PAGE);
            }
        });
    }

    /**
     * The extras every store sub-page reads.
     */
    private Intent createPageIntent(Class<?> page, String title) {
        // Reads storeHome, which is set here, because the listeners calling this are only created
        // in showStore. StoreInfo is store_info turned back into JSON for the sub-page to parse.
        return new Intent(context, page)
                .putExtra("StoreInfo", new Gson().toJson(storeHome.store_info))
                .putExtra("isCollection", isCollection)
                .putExtra("title", title)
                .putExtra("redEnvelope", redEnvelope)
                .putExtra("store_id", storeId)
                .putExtra("haveGoods", storeHome.store_info.open_goods)
                .putExtra("haveServices", storeHome.store_info.open_service);
    }

    private void showCollection() {
        if (isCollection) {
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo_check);
        } else {
            collectImage.setImageResource(R.mipmap.ic_store_shoucan_logo);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every sub-page returns its collect state under 101 when it closes.
        if (requestCode == REQUEST_STORE_PAGE && resultCode == StoreDetailsShowActivity.RESULT_COLLECTION_CHANGED
                && data != null) {
            // The current value is the default, so a reply without the extra leaves the flag
            // unchanged.
            isCollection = data.getBooleanExtra("isCollection", isCollection);
            showCollection();
        }
    }

    private void finishWithResult() {
        // Uses MyCollectionActivity's result code with the keys isCollect, type and id, which
        // differ from the isCollection key the sub-pages use.
        setResult(MyCollectionActivity.RESULT_COLLECTION_CHANGED, new Intent().putExtra("isCollect", isCollection)
                .putExtra("type", collectType).putExtra("id", storeId));
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held back key is handled. Returning true keeps the default
        // back handling from closing the screen without setting the result.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            finishWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class StoreHomeCallback extends ApiResponseHandler {

        public StoreHomeCallback(Context context) {
            super(context);
            withLoading("正在加载,请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            storeHome = new Gson().fromJson(info, StoreHomeBean.class);
            LogUtil.logError(storeHome.toString());
            // The server's collect flag sets isCollection before the page is drawn.
            isCollection = storeHome.collect;
            showStore();
        }
    }

    class CollectCallback extends ApiResponseHandler {

        public CollectCallback(Context context) {
            super(context);
            withLoading("正在收藏,请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            ToastUtils.showToast(info, StoreDetailsActivity.this.context);
            // Set here, on the server's reply, rather than when the button is tapped.
            isCollection = true;
            showCollection();
        }
    }

    class CancelCollectCallback extends ApiResponseHandler {

        public CancelCollectCallback(Context context) {
            super(context);
            withLoading("正在取消,请稍候..");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            // Shows a fixed message instead of the server's info text.
            ToastUtils.showToast("取消收藏", StoreDetailsActivity.this.context);
            isCollection = false;
            showCollection();
        }
    }
}
