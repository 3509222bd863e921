/*
 * Hosts the app's four main pages in a ViewPager under a bottom tab bar, and after start-up
 * requests purchased goods orders and booked services that still await a rating, opening one
 * rating dialog per returned order or booking group. Tab views and fragments are held in static
 * fields so selectTab can be called statically; tab clicks, page swipes and a "refresh" broadcast
 * all go through selectTab, and clicks and the broadcast also force the page to reload through
 * refreshFragment. Each rating dialog builds one row per item, and each row's give-up toggle
 * writes straight into the item bean. Submitting reads those beans and the rows' rating bars in
 * matching order into a map, which is sent after a confirmation prompt. A second receiver logs
 * push messages, and back must be pressed twice within two seconds to exit.
 */
package com.ixtarex.zmyd.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.MyOrderBean;
import com.ixtarex.zmyd.bean.ServiceBookPinFenNoBean;
import com.ixtarex.zmyd.bean.UserInfoBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.ui.fragment.ClassFragment;
import com.ixtarex.zmyd.ui.fragment.HomeFragment;
import com.ixtarex.zmyd.ui.fragment.ShoppingFragment;
import com.ixtarex.zmyd.ui.fragment.UserFragment;
import com.ixtarex.zmyd.unit.AppUpdater;
import com.ixtarex.zmyd.unit.DensityUtil;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CommonDialog;
import com.ixtarex.zmyd.view.ScaleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseHeadActivity implements View.OnClickListener {
    /**
     * Last lists parsed from the two pending-review requests; each response replaces the previous
     * list before its dialogs are opened.
     */
    private List<ServiceBookPinFenNoBean> serviceBookList;
    private List<MyOrderBean> goodsOrderList;
    /**
     * Static so that the static selectTab and initViews can reach them; setupViews points them at
     * the views of the MainActivity that last ran it.
     */
    public static LinearLayout homeLayout;
    public static LinearLayout goodsLayout;
    public static LinearLayout shoppingCarLayout;
    public static LinearLayout roleLayout;
    public static LinearLayout myLayout;

    public static ScaleImageView homeImage;
    public static ScaleImageView goodsImage;
    public static ScaleImageView roleImage;
    public static ScaleImageView myImage;

    public static TextView homeText;
    public static TextView goodsText;
    public static TextView roleText;
    public static TextView myText;
    /**
     * Whole-display size in raw pixels, set in onCreate and used here to size the rating dialogs.
     */
    public static int screenWidth;
    public static int screenHeight;


    private PageAdapter pagerAdapter;
    public static HomeFragment homeFragment;
    public static ClassFragment classFragment;
    public static ShoppingFragment shoppingFragment;
    public static UserFragment userFragment;
    public static ViewPager viewPager;
    private IntentFilter intentFilter;
    /**
     * Tab shown when onCreate runs, defaulting to 0, the home page; selectTab reads an index but
     * never writes this field.
     */
    public static int currentTab;

    /**
     * Action and extra keys of the push-message intent that MessageReceiver filters on and reads.
     */
    public static final String MESSAGE_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
    public static final String MESSAGE_KEY = "message";
    public static final String EXTRAS_KEY = "extras";
    /**
     * Set to this activity in onCreate. Dialogs, resource lookups and requests below all go
     * through it, and AlertDialog needs an activity context to show a window.
     */
    public static Context appContext;

    /**
     * Order matters here. setupViews must run before selectTab and refreshCartBadge, because both
     * use the static views it assigns. appContext must be set before either of them, since they
     * read resources and build dialogs through it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // One filter covers both cases handled by broadcastReceiver: an init-data action whose
        // "action" extra may ask for a refresh, and the finish action.
        intentFilter = new IntentFilter();
        intentFilter.addAction("action_main_initdata");
        //增加关闭activity的回调
        intentFilter.addAction("FINISH_MAIN");
        // Registered on this activity's context rather than through LocalBroadcastManager, so it
        // receives ordinary broadcasts; onDestroy unregisters it the same way.
        this.registerReceiver(broadcastReceiver, intentFilter);

        AppUpdater appUpdater = new AppUpdater();
        appUpdater.disableLatestNotice();
        appUpdater.checkUpdate(this);

        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        appContext=this;

        hideHeadArea();
        setupViews();
        selectTab(currentTab);
        refreshCartBadge();
        registerMessageReceiver();


    }

    /**
     * Both receivers are unregistered here. messageReceiver was registered with
     * LocalBroadcastManager, not with this activity, so it is removed through that manager.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (broadcastReceiver != null) {
            this.unregisterReceiver(broadcastReceiver);
        }
        if (messageReceiver != null) {
            LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(messageReceiver);
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String befroefragments = intent.getStringExtra("action");
            // The extra is checked before the action. Any matching intent whose "action" extra is
            // "refresh" goes to the home tab and reloads, even one sent as FINISH_MAIN, so only
            // intents without that extra can finish the activity.
            if ("refresh".equals(befroefragments)) {

                selectTab(0);
                refreshFragment(0);

                // Re-requests pending reviews, so each refresh can open new rating dialogs.
                refreshCartBadge();
            } else if ("FINISH_MAIN".equals(action)) {
                Log.e("MAIN", "finish");
                finish();
            }
        }
    };

    /**
     * When logged in, starts both pending-review requests, whose callbacks open the rating
     * dialogs. It also sets the shopping-car tab's visibility from the user's item flags; when
     * logged out, the tab is shown.
     */
    private void refreshCartBadge() {
        if (SessionCache.isLoggedIn()) {

            //微关注是否需要评论的商品
            ApiRequests.getOrderList(appContext, "await_evalutaion", 1, new GoodsListCallback(appContext));

            // Service-booking request; its callback opens one dialog per returned booking group.
            ApiRequests.getServiceBooksToRate(appContext, 0, new ServiceListCallback(appContext));

            UserInfoBean userInfo = SessionCache.getUserInfo();
            if (userInfo != null && userInfo.item != null) {
                // The tab is hidden only when service is true and goods is false. If both flags
                // are false, no branch runs and the visibility stays as it was; missing user info
                // shows the tab.
                if (userInfo.item.goods && userInfo.item.service) {
                    shoppingCarLayout.setVisibility(View.VISIBLE);
                } else if (userInfo.item.goods) {
                    shoppingCarLayout.setVisibility(View.VISIBLE);
                } else if (userInfo.item.service) {
                    shoppingCarLayout.setVisibility(View.GONE);
                }
            } else {
                shoppingCarLayout.setVisibility(View.VISIBLE);
            }
        } else {
            shoppingCarLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Parses the response as a JSON array of booking groups and opens one rating dialog per group,
     * so several dialogs can stack on screen. A null or empty result opens nothing.
     */
    class ServiceListCallback extends ApiResponseHandler {

        public ServiceListCallback(Context context) {
            super(context);
            disableToast();
        }

        @Override
        public void onInfoString(String response) {
            super.onInfoString(response);
            serviceBookList = new Gson().fromJson(response, new TypeToken<List<ServiceBookPinFenNoBean>>() {
            }.getType());
            LogUtil.logError(String.valueOf(serviceBookList));

            if (serviceBookList != null && serviceBookList.size() > 0) {
                for (int i = 0; i < serviceBookList.size(); i++) {
                    showServiceCommentDialog(serviceBookList.get(i));
                }
            }

        }
    }

    /**
     * Builds a rating dialog with one row per service in the group and sizes the window to fit.
     * Close dismisses it without sending; submit goes through validation and a confirmation prompt
     * first.
     */
    private void showServiceCommentDialog(final ServiceBookPinFenNoBean serviceBook) {

        View layout = LayoutInflater.from(appContext).inflate(R.layout.alertdialog_services_comment, null);
        RelativeLayout relativeLayout = (RelativeLayout) layout.findViewById(R.id.layout);
        relativeLayout.setGravity(Gravity.CENTER);
        ImageView btn_popupwindow_close = (ImageView) layout.findViewById(R.id.btn_popupwindow_close);

         final LinearLayout servicesContent = (LinearLayout) layout.findViewById(R.id.servicesContent);

        Button btnPayNow = (Button) layout.findViewById(R.id.submit);


        // Rows are added in list order, which submitServiceComments relies on to pair child i with
        // list item i.
        for (int i = 0; i < serviceBook.list.size(); i++) {
            View child = createServiceCommentItem(appContext, serviceBook.list.get(i));
            servicesContent.addView(child);
        }


        final AlertDialog dialog = new AlertDialog.Builder(appContext).create();
        // show() runs the AlertDialog's own setup, which installs its standard layout. The custom
        // layout is put into the window afterwards so it replaces that layout instead of being
        // overwritten by it.
        dialog.show();
        dialog.getWindow().setContentView(layout);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = screenWidth - DensityUtil.dpToPx(appContext, 20.0F);
        // Height is 150 dp per row plus 140 dp for the rest, but switches to nearly full screen
        // once the rows alone exceed the screen less 100 dp. Take a 1920 px screen where dpToPx
        // gives 450 for 150, 300 for 100, 60 for 20 and 420 for 140. Two rows give 900, under
        // 1620, so 1320 px; four rows give 1800, over 1620, so 1860 px.
        int height = serviceBook.list.size() * DensityUtil.dpToPx(appContext, 150.0F);
        int maxHeight = screenHeight - DensityUtil.dpToPx(appContext, 100.0F);
        if (height > maxHeight) {
            lp.height = screenHeight - DensityUtil.dpToPx(appContext, 20.0F);
        } else
            lp.height = height + DensityUtil.dpToPx(appContext, 140.0F);
        dialog.getWindow().setAttributes(lp);

        btn_popupwindow_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭对话框
                dialog.dismiss();
            }
        });
        btnPayNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitServiceComments(serviceBook, dialog, servicesContent);
            }
        });

    }

    /**
     * Inflates one row and fills it from the bean. The give-up link flips the bean's giveUp flag,
     * so submission reads the choice from the bean, not the view. The rating area is made
     * INVISIBLE rather than GONE, so the row keeps its height.
     */
    private View createServiceCommentItem(Context context, final ServiceBookPinFenNoBean.ServiceBooksPFBean goods) {
        View child = View.inflate(context, R.layout.item_servicecomment, null);
        ImageView photo = (ImageView) child.findViewById(R.id.photo);
        TextView price = (TextView) child.findViewById(R.id.price);
        price.getPaint().setAntiAlias(true);
        TextView num = (TextView) child.findViewById(R.id.num);
        TextView detail = (TextView) child.findViewById(R.id.detail);
        TextView detail2 = (TextView) child.findViewById(R.id.detail2);

        final LinearLayout pingfenLayout = (LinearLayout) child.findViewById(R.id.pingfen_layout);
        final TextView giveup = (TextView) child.findViewById(R.id.give_up);
        TextView name = (TextView) child.findViewById(R.id.name);
        ImageLoaderUtil.displayImage(goods.service_thumb, photo);
        name.setText(goods.service_name);
        price.setText("¥ " + goods.service_amount);

        num.setText("所属第" + goods.the_time + "次服务");
        detail.setText("服务技师：" + goods.artificer_name);
        detail2.setText("服务时间：" + goods.book_time);

        giveup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                goods.giveUp = !goods.giveUp;
                if (goods.giveUp) {
                    pingfenLayout.setVisibility(View.INVISIBLE);
                    giveup.setText("评分");
                } else {
                    pingfenLayout.setVisibility(View.VISIBLE);
                    giveup.setText("放弃评分");
                }
            }
        });
        return child;
    }

    /**
     * Maps each booking id to the rounded star count as text, or to "give_up" for skipped rows. A
     * kept row whose rating rounds to 0 aborts the whole submission with a toast, and nothing is
     * sent. Repeated booking ids overwrite each other in the map.
     */
    private void submitServiceComments(ServiceBookPinFenNoBean serviceBook, AlertDialog dialog, LinearLayout servicesContent) {


        Map<Integer, String> commentMap = new HashMap<Integer, String>();
        for (int i = 0; i < serviceBook.list.size(); i++) {
            if (!serviceBook.list.get(i).giveUp) {//不放弃评论

                // Child i is taken as the row for list item i, matching the order rows were added
                // in.
                RatingBar ratingBar = (RatingBar) servicesContent.getChildAt(i).findViewById(R.id.evaluationRatingBar);

                // Math.round on the float rating: 2.5 gives 3, while 0.4 gives 0 and is rejected
                // below.
                int mRating = Math.round(ratingBar.getRating());
                String ratings = String.valueOf(mRating);

                LogUtil.logError("rating == " + mRating);
                if ("0".equals(ratings)) {
                    ToastUtils.showToast("请先评分", appContext);
                    return;
                }
                commentMap.put(serviceBook.list.get(i).book_id, ratings);
            } else {
                commentMap.put(serviceBook.list.get(i).book_id, "give_up");
            }
        }
        showServiceConfirmDialog("确定评分?", commentMap, serviceBook, dialog);
    }

    /**
     * Cancel closes only this prompt and leaves the rating dialog open for changes. Confirm sends
     * the whole map under the order id of the group's first service, and hands the rating dialog
     * to the callback to close.
     */
    private void showServiceConfirmDialog(String msg, final Map<Integer, String> map, final ServiceBookPinFenNoBean serviceBook, final AlertDialog dialog) {
        CommonDialog.Builder builder = new CommonDialog.Builder(appContext);
        builder.setTitle("提示");
        builder.setMessage(msg);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                dialogInterface.dismiss();


                ApiRequests.submitServiceRating(appContext, serviceBook.list.get(0).order_id, map, new ServiceCommentCallback(appContext, dialog));


            }
        });
        builder.create().show();
    }

    /**
     * Keeps the rating dialog so it can be closed once the reply arrives; the reply text is shown
     * as a toast. The rating dialog is dismissed only from onInfoString.
     */
    class ServiceCommentCallback extends ApiResponseHandler {
        private AlertDialog dialog;

        public ServiceCommentCallback(Context context, AlertDialog dialog) {
            super(context);
            withLoading("正在评分,请稍候...");
            this.dialog = dialog;
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            ToastUtils.showToast(info, appContext);
            dialog.dismiss();
        }
    }

    /**
     * Fills the static view fields, wires tab clicks to this activity and builds the pager. The
     * order fragments are added in fixes page indexes 0 to 3 (home, class, shopping, user), which
     * selectTab, onClick and refreshFragment all use.
     */
    private void setupViews() {
        homeLayout = (LinearLayout) findViewById(R.id.home_layout);
        goodsLayout = (LinearLayout) findViewById(R.id.goods_layout);
        // The shopping-car container gets no click listener here; only its visibility is managed,
        // in refreshCartBadge.
        shoppingCarLayout = (LinearLayout) findViewById(R.id.shoppingcar);
        roleLayout = (LinearLayout) findViewById(R.id.role_layout);
        myLayout = (LinearLayout) findViewById(R.id.my_layout);

        homeImage = (ScaleImageView) findViewById(R.id.home_image);
        goodsImage = (ScaleImageView) findViewById(R.id.goods_image);
        roleImage = (ScaleImageView) findViewById(R.id.role_image);
        myImage = (ScaleImageView) findViewById(R.id.my_image);

        homeText = (TextView) findViewById(R.id.home_text);
        goodsText = (TextView) findViewById(R.id.goods_text);
        roleText = (TextView) findViewById(R.id.role_text);
        myText = (TextView) findViewById(R.id.my_text);

        //设置监听
        homeLayout.setOnClickListener(this);
        goodsLayout.setOnClickListener(this);
        roleLayout.setOnClickListener(this);
        myLayout.setOnClickListener(this);

        //页面
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of 4 with four pages keeps every page attached while switching tabs.
        viewPager.setOffscreenPageLimit(4);

        List<Fragment> list = new ArrayList<Fragment>();
        homeFragment = new HomeFragment();
        classFragment = new ClassFragment();
        shoppingFragment = new ShoppingFragment();
        userFragment = new UserFragment();

        list.add(homeFragment);
        list.add(classFragment);
        list.add(shoppingFragment);
        list.add(userFragment);

        pagerAdapter = new PageAdapter(getSupportFragmentManager(), list);
        viewPager.setAdapter(pagerAdapter);
        // Swipes reach selectTab through this listener, so the tab bar follows the pager.
        viewPager.setOnPageChangeListener(onPageChangeListener);

    }

    /**
     * Resets all four tabs to gray text and unselected icons; selectTab calls it first so that at
     * most one tab ends up highlighted. Being static, it needs onCreate to have set appContext and
     * the view fields.
     */
    public static void initViews() {
        homeText.setTextColor(appContext.getResources().getColor(
                R.color.colorMainBottomGray));
        homeImage.setImageResource(R.mipmap.ic_main_bottom_home_not);
        goodsText.setTextColor(appContext.getResources().getColor(R.color.colorMainBottomGray));
        goodsImage.setImageResource(R.mipmap.ic_main_bottom_class_not);
        roleText.setTextColor(appContext.getResources().getColor(R.color.colorMainBottomGray));
        roleImage.setImageResource(R.mipmap.ic_main_bottom_shopingcar_not);
        myText.setTextColor(appContext.getResources().getColor(R.color.colorMainBottomGray));
        myImage.setImageResource(R.mipmap.ic_main_bottom_user_not);
    }


    /**
     * Highlights the tab for index and moves the pager there; an index outside 0 to 3 leaves every
     * tab gray and the pager where it was. When called from onPageSelected, the pager is already
     * on that page, and ViewPager ignores a move to its current item, so no second selection event
     * fires.
     */
    public static void selectTab(int index) {
        // 初始化4个和tab
        initViews();
        switch (index) {
            case 0:
                homeText.setTextColor(appContext.getResources().getColor(
                        R.color.colorMainBottomBlue));
                homeImage.setImageResource(R.mipmap.ic_main_bottom_home);
                viewPager.setCurrentItem(index);
                break;
            case 1:
                goodsText.setTextColor(appContext.getResources().getColor(
                        R.color.colorMainBottomBlue));
                goodsImage.setImageResource(R.mipmap.ic_main_bottom_class);
                viewPager.setCurrentItem(index);
                break;
            case 2:
                roleText.setTextColor(appContext.getResources().getColor(
                        R.color.colorMainBottomBlue));
                roleImage.setImageResource(R.mipmap.ic_main_bottom_shopingcar);
                viewPager.setCurrentItem(index);
                break;
            case 3:
                myText.setTextColor(appContext.getResources().getColor(
                        R.color.colorMainBottomBlue));
                myImage.setImageResource(R.mipmap.ic_main_bottom_user);
                viewPager.setCurrentItem(index);
                break;


            default:
                break;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_layout://点击首页
                selectTab(0);
                refreshFragment(0);
                break;
          case R.id.goods_layout://点击分类
                selectTab(1);
                refreshFragment(1);
                break;
            case R.id.role_layout://购物车
                selectTab(2);
                refreshFragment(2);
                break;
            case R.id.my_layout://用户中心
                selectTab(3);
                refreshFragment(3);
                break;

            default:
                break;
        }
    }

    /**
     * Sets the target fragment class's static refresh flag and calls onResume on its static
     * instance directly, so the fragment's resume code runs without any lifecycle change. Indexes
     * outside 0 to 3 do nothing.
     */
    private void refreshFragment(int index) {

        switch (index) {
            case 0:
                HomeFragment.needRefresh = true;
                HomeFragment.instance.onResume();
                break;
            case 1:
                ClassFragment.needRefresh = true;
                ClassFragment.instance.onResume();
                break;
            case 2:
                ShoppingFragment.needRefresh = true;
                ShoppingFragment.instance.onResume();
                break;
            case 3:
                UserFragment.needsRefresh = true;
                UserFragment.currentInstance.onResume();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the prebuilt fragments by position and creates none itself, so the static fragment
     * fields and the pager's pages are the same objects. A null list gives zero pages.
     */
    class PageAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> fragments;


        public PageAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;

        }

        @Override
        public Fragment getItem(int arg0) {
            return fragments.get(arg0);
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }

    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int arg0) {
            selectTab(arg0);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    /**
     * Time of the last back press that showed the exit hint; starting at 0 means the first press
     * always shows it.
     */
    private long lastBackPressTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here without calling super, and false is returned, so the base class's
        // back handling does not run from this key press; leaving goes through handleBackPress.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            return false;

        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * 处理返回键
     */
    public void handleBackPress() {
        // Two presses within 2000 ms exit. A press at 10000 ms shows the hint and stores 10000; a
        // press at 11500 ms is only 1500 ms later, so the activity finishes. A press at 12500 ms
        // would instead show the hint again.
        long now = System.currentTimeMillis();
        if (now - lastBackPressTime > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出程序",
                    Toast.LENGTH_SHORT).show();
            lastBackPressTime = now;
        } else {
            finish();
            // Ends the whole process, not just this activity.
            System.exit(0);
        }
    }

    /**
     * Same flow as ServiceListCallback but for goods orders, with a loading message while the
     * request runs; each order in the array opens its own dialog.
     */
    class GoodsListCallback extends ApiResponseHandler {

        public GoodsListCallback(Context context) {
            super(context);
            withLoading("正在加载,请稍候...");
            disableToast();
        }

        @Override
        public void onInfoString(String response) {
            super.onInfoString(response);
            goodsOrderList = new Gson().fromJson(response, new TypeToken<List<MyOrderBean>>() {
            }.getType());
            LogUtil.logError(String.valueOf(goodsOrderList));
            if (goodsOrderList != null && goodsOrderList.size() > 0) {
                for (int i = 0; i < goodsOrderList.size(); i++) {

                    showGoodsCommentDialog(goodsOrderList.get(i));
                }

            }
        }
    }

    /**
     * Mirrors showServiceCommentDialog for one goods order: one row per goods item, the same
     * show-then-set-content order, and the same height rule with the goods count in place of the
     * service count.
     */
    private void showGoodsCommentDialog(final MyOrderBean order) {

        View layout = LayoutInflater.from(appContext).inflate(R.layout.activity_gooods_comment, null);
        RelativeLayout relativeLayout = (RelativeLayout) layout.findViewById(R.id.layout);
        relativeLayout.setGravity(Gravity.CENTER);
        ImageView btn_popupwindow_close = (ImageView) layout.findViewById(R.id.btn_popupwindow_close);

        final LinearLayout goodsContent = (LinearLayout) layout.findViewById(R.id.goodsContent);

        Button btnPayNow = (Button) layout.findViewById(R.id.submit);


        for (int i = 0; i < order.goods.size(); i++) {
            View child = createGoodsCommentItem(appContext, order.goods.get(i));
            goodsContent.addView(child);
        }


        final AlertDialog dialog = new AlertDialog.Builder(appContext).create();
        dialog.show();
        dialog.getWindow().setContentView(layout);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = screenWidth - DensityUtil.dpToPx(appContext, 20.0F);
        int height = order.goods.size() * DensityUtil.dpToPx(appContext, 150.0F);
        int maxHeight = screenHeight - DensityUtil.dpToPx(appContext, 100.0F);
        if (height > maxHeight) {
            lp.height = screenHeight - DensityUtil.dpToPx(appContext, 20.0F);
        } else
            lp.height = height + DensityUtil.dpToPx(appContext, 140.0F);
        dialog.getWindow().setAttributes(lp);

        btn_popupwindow_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭对话框
                dialog.dismiss();
            }
        });
        btnPayNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitGoodsComments(order, dialog,goodsContent);
            }
        });

    }

    /**
     * Row for one goods item; its give-up link flips the bean's give_up flag the same way the
     * service rows do.
     */
    public View createGoodsCommentItem(Context context, final MyOrderBean.Goods goods) {
        View child = View.inflate(context, R.layout.item_goodscomment, null);
        ImageView photo = (ImageView) child.findViewById(R.id.photo);
        TextView name = (TextView) child.findViewById(R.id.name);
        TextView price = (TextView) child.findViewById(R.id.price);
        TextView priceOrig = (TextView) child.findViewById(R.id.orig_price);
        // setFlags replaces every paint flag with strike-through alone, which clears
        // anti-aliasing; the next line turns it back on.
        priceOrig.getPaint().setFlags(
                Paint.STRIKE_THRU_TEXT_FLAG);
        priceOrig.getPaint().setAntiAlias(true);
        TextView num = (TextView) child.findViewById(R.id.num);
        TextView detail = (TextView) child.findViewById(R.id.detail);
        final LinearLayout pingfenLayout = (LinearLayout) child.findViewById(R.id.pingfen_layout);

        final TextView giveup = (TextView) child.findViewById(R.id.give_up);

        ImageLoaderUtil.displayImage(goods.goods_thumb, photo);
        name.setText(goods.goods_name);
        detail.setText(goods.spec_item_title);
        price.setText("¥ " + goods.price);
        priceOrig.setText("原价:¥ " + goods.orig_price);

        num.setText("数量：" + goods.number);
        giveup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                goods.give_up = !goods.give_up;
                if (goods.give_up) {
                    pingfenLayout.setVisibility(View.INVISIBLE);
                    giveup.setText("评分");
                } else {
                    pingfenLayout.setVisibility(View.VISIBLE);
                    giveup.setText("放弃评分");
                }
            }
        });
        priceOrig.setVisibility(View.VISIBLE);
        return child;
    }

    /**
     * Builds the same kind of map as for services, keyed by goods id, but with no zero check: an
     * unrated row is sent as "0" instead of blocking submission.
     */
    private void submitGoodsComments(MyOrderBean order, AlertDialog dialog, LinearLayout goodsContent) {

        Map<Integer, String> commentMap = new HashMap<Integer, String>();
        for (int i = 0; i < order.goods.size(); i++) {
            if (!order.goods.get(i).give_up) {//不放弃评论
             LogUtil.logError(goodsContent.getChildCount()+"==============个数");

                RatingBar ratingBar = (RatingBar) goodsContent.getChildAt(i).findViewById(R.id.evaluationRatingBar);

                int mRating = Math.round(ratingBar.getRating());
                String ratings = String.valueOf(mRating);
                commentMap.put(order.goods.get(i).goods_id, ratings);
            } else {
                commentMap.put(order.goods.get(i).goods_id, "give_up");
            }
        }
        showGoodsConfirmDialog("确定评分?", commentMap, order, dialog);
    }

    /**
     * Cancel closes only the prompt; confirm sends the map under the order's own id and passes the
     * rating dialog to the callback to close.
     */
    private void showGoodsConfirmDialog(String msg, final Map<Integer, String> map, final MyOrderBean order, final AlertDialog dialog) {
        CommonDialog.Builder builder = new CommonDialog.Builder(appContext);
        builder.setTitle("提示");
        builder.setMessage(msg);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                dialogInterface.dismiss();

                ApiRequests.submitComment(appContext, order.order_id, map, new GoodsCommentCallback(appContext, dialog));

            }
        });
        builder.create().show();
    }

    /**
     * Toasts the reply and closes the rating dialog, as ServiceCommentCallback does.
     */
    class GoodsCommentCallback extends ApiResponseHandler {
        private AlertDialog dialog;

        public GoodsCommentCallback(Context context, AlertDialog dialog) {
            super(context);
            withLoading("正在评分,请稍候...");
            this.dialog = dialog;
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            ToastUtils.showToast(info, appContext);
            dialog.dismiss();
        }
    }

    /*****下面为推送消息处理******/
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only logs the message and any extras; any exception while reading the intent is
            // caught here and goes no further.
            try {
                if (MESSAGE_ACTION.equals(intent.getAction())) {
                    String messge = intent.getStringExtra(MESSAGE_KEY);
                    String extras = intent.getStringExtra(EXTRAS_KEY);
                    StringBuilder showMsg = new StringBuilder();
                    showMsg.append(MESSAGE_KEY + " : " + messge + "\n");
                    if (!TextUtils.isEmpty(extras)) {
                        showMsg.append(EXTRAS_KEY + " : " + extras + "\n");
                    }
                    Log.e("jpush",showMsg.toString());

                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Registers through LocalBroadcastManager, so only broadcasts sent through that manager within
     * this app arrive. The stored field lets onDestroy unregister this same instance.
     */
    public void registerMessageReceiver() {

        messageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(1000);
        filter.addAction(MESSAGE_ACTION);
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(messageReceiver, filter);
    }

    private MessageReceiver messageReceiver;
    /*****上面为推送消息处理******/
}
