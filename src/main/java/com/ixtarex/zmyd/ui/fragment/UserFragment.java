package com.ixtarex.zmyd.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.GetMessageNumberBean;
import com.ixtarex.zmyd.bean.UserInfoBean;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.activity.AddVipActivity;
import com.ixtarex.zmyd.ui.activity.BalanceActivity;
import com.ixtarex.zmyd.ui.activity.BankCardActivity;
import com.ixtarex.zmyd.ui.activity.CouponsActivity;
import com.ixtarex.zmyd.ui.activity.CustomerServiceCenterActivity;
import com.ixtarex.zmyd.ui.activity.HelpTypeActivity;
import com.ixtarex.zmyd.ui.activity.IntegralActivity;
import com.ixtarex.zmyd.ui.activity.LoginActivity;
import com.ixtarex.zmyd.ui.activity.MainActivity;
import com.ixtarex.zmyd.ui.activity.ManagerAddressActivity;
import com.ixtarex.zmyd.ui.activity.MyCollectionActivity;
import com.ixtarex.zmyd.ui.activity.MyMessageActivity;
import com.ixtarex.zmyd.ui.activity.MyOrderActivity;
import com.ixtarex.zmyd.ui.activity.MyOrderServicesActivity;
import com.ixtarex.zmyd.ui.activity.MyOrderYuYueActivity;
import com.ixtarex.zmyd.ui.activity.RegisterActivity;
import com.ixtarex.zmyd.ui.activity.SheQuMainActivity;
import com.ixtarex.zmyd.ui.activity.TaoBaoTianDiActivity;
import com.ixtarex.zmyd.ui.activity.UserInfoManagerActivity;
import com.ixtarex.zmyd.ui.activity.UserSettingActivity;
import com.ixtarex.zmyd.ui.base.BaseHeadFragment;
import com.ixtarex.zmyd.unit.DensityUtil;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;

import java.text.DecimalFormat;

/**
 * 个人中心
 */
public class UserFragment extends BaseHeadFragment implements View.OnClickListener {
    private View rootView;
    private UserInfoBean userInfo;
    private LinearLayout userLayout;
    private ImageView avatarView;
    private TextView nameText;
    private ImageView userTypeBackground;
    private TextView userTypeNameText;
    private TextView storeNameText;
    private LinearLayout notLoginLayout;
    private TextView loginText;
    private TextView registerText;
    private LinearLayout orderLayout;
    private LinearLayout orderAllLayout;
    private LinearLayout goodOrderLayout;
    private TextView goodOrderNumText;
    private LinearLayout serviceOrderLayout;
    private TextView serviceOrderNumText;
    private LinearLayout yuyueOrderLayout;
    private TextView yuyueOrderNumText;
    private LinearLayout moneyLayout;
    private LinearLayout moneyHaveLayout;
    private TextView moneyNumText;
    private LinearLayout hongbaoLayout;
    private TextView hongbaoNumText;
    private LinearLayout integralLayout;
    private TextView integralNumText;
    private LinearLayout rewardIntegralLayout;
    private TextView rewardIntegralNumText;
    private LinearLayout couponLayout;
    private LinearLayout shequLayout;
    private LinearLayout accountLayout;
    private LinearLayout addVipLayout;
    private LinearLayout myMessageLayout;
    private LinearLayout kefuLayout;
    private LinearLayout collectionLayout;
    private LinearLayout zhishiLayout;
    private LinearLayout bankLayout;
    private LinearLayout addressLayout;
    private LinearLayout settingLayout;
    private LinearLayout orderAllLayoutsBlock;
    private LinearLayout.LayoutParams layoutParams;
    private TextView messageText;
    /**
     * Set true to make the next onResume reload the profile and re-pick the logged-in or
     * logged-out layout. onResume clears it afterwards, so each request triggers one reload.
     */
    public static boolean needsRefresh = false;
    /**
     * Static handle to the latest created view's fragment. onInfoString passes it to orderLayout
     * as its click listener, so the goods-only "all orders" row routes into onClick here.
     */
    public static UserFragment currentInstance = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_user,null);
        currentInstance = UserFragment.this;
        initViews();
        bindClickListeners();
        // This registration is paired with unregisterReceiver in onDestroyView, so the receiver
        // lives only as long as this view. Register and unregister must stay on the same activity.
        getActivity().registerReceiver(loginReceiver, new IntentFilter("action_refresh_login"));
        return rootView;
    }

    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a "data" extra equal to "未登录" switches the page to the logged-out layout. Other
            // values are ignored. The comparison is made on the extra itself, so the broadcast
            // must always carry it.
            String string = intent.getStringExtra("data");
            if (string.equals("未登录")) {
                showNotLoggedIn();
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(loginReceiver);
    }

    /**
     * This resets every counter to "0" so figures from the previous account don't remain visible
     * after logout. The order block stays visible even when logged out.
     */
    private void showNotLoggedIn() {
        userLayout.setVisibility(View.GONE);
        notLoginLayout.setVisibility(View.VISIBLE);
        // 未登录状态 订单也显示
        orderAllLayout.setVisibility(View.VISIBLE);
        this.goodOrderNumText.setText("0");
        this.serviceOrderNumText.setText("0");
        this.yuyueOrderNumText.setText("0");
        this.moneyNumText.setText("0");
        this.hongbaoNumText.setText("0");
        this.integralNumText.setText("0");
        this.rewardIntegralNumText.setText("0");
    }

    /**
     * The profile is fetched only when needsRefresh is set. The unread message count is fetched on
     * every resume while logged in.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh) {
            if (SessionCache.isLoggedIn()) {
                // The profile layout is shown before the request returns, so the old values stay
                // visible until the callback fills in the new ones.
                userLayout.setVisibility(View.VISIBLE);
                notLoginLayout.setVisibility(View.GONE);
                ApiRequests.fetchUserInfo(getActivity(), new UserInfoCallback(getActivity()));
            } else {
                showNotLoggedIn();
            }
            needsRefresh = false;
        }
        if (SessionCache.isLoggedIn()) {
            ApiRequests.fetchMessageCount(getActivity(), new MessageCountCallback(getActivity()));
        }
    }

    private void initViews() {
        userLayout = (LinearLayout) rootView.findViewById(R.id.user_layout);
        avatarView = (ImageView) rootView.findViewById(R.id.user_avater);
        nameText = (TextView) rootView.findViewById(R.id.user_name);
        userTypeBackground = (ImageView) rootView.findViewById(R.id.user_type_background);
        userTypeNameText = (TextView) rootView.findViewById(R.id.user_type_name);
        storeNameText = (TextView) rootView.findViewById(R.id.store_name);
        notLoginLayout = (LinearLayout) rootView.findViewById(R.id.user_not_login);
        loginText = (TextView) rootView.findViewById(R.id.login);
        registerText = (TextView) rootView.findViewById(R.id.register);
        orderLayout = (LinearLayout) rootView.findViewById(R.id.user_order);
        // The row height is 40dp converted to pixels for the current screen. The margins on these
        // params are changed later in onInfoString.
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(getActivity(),40.0F));
        orderAllLayout = (LinearLayout) rootView.findViewById(R.id.order_all_layout);
        goodOrderLayout = (LinearLayout) rootView.findViewById(R.id.user_good_order);
        goodOrderNumText = (TextView) rootView.findViewById(R.id.user_good_order_num);
        serviceOrderLayout = (LinearLayout) rootView.findViewById(R.id.user_service_order);
        serviceOrderNumText = (TextView) rootView.findViewById(R.id.user_service_order_num);
        yuyueOrderLayout = (LinearLayout) rootView.findViewById(R.id.user_yuyue_order);
        yuyueOrderNumText = (TextView) rootView.findViewById(R.id.user_yuyue_order_num);
        moneyLayout = (LinearLayout) rootView.findViewById(R.id.user_money);
        moneyHaveLayout = (LinearLayout) rootView.findViewById(R.id.user_money_have);
        moneyNumText = (TextView) rootView.findViewById(R.id.user_money_have_number);
        hongbaoLayout = (LinearLayout) rootView.findViewById(R.id.user_hongbao);
        hongbaoNumText = (TextView) rootView.findViewById(R.id.user_hongbao_num);
        integralLayout = (LinearLayout) rootView.findViewById(R.id.user_integral);
        integralNumText = (TextView) rootView.findViewById(R.id.user_integral_num);
        rewardIntegralLayout = (LinearLayout) rootView.findViewById(R.id.user_reward_integral);
        rewardIntegralNumText = (TextView) rootView.findViewById(R.id.user_reward_integral_num);
        couponLayout = (LinearLayout) rootView.findViewById(R.id.user_coupon);
        shequLayout = (LinearLayout) rootView.findViewById(R.id.user_shequ);
        accountLayout = (LinearLayout) rootView.findViewById(R.id.user_account);
        addVipLayout = (LinearLayout) rootView.findViewById(R.id.user_add_vip);
        myMessageLayout = (LinearLayout) rootView.findViewById(R.id.user_my_message);
        kefuLayout = (LinearLayout) rootView.findViewById(R.id.user_kefu);
        collectionLayout = (LinearLayout) rootView.findViewById(R.id.user_collection);
        zhishiLayout = (LinearLayout) rootView.findViewById(R.id.user_zhishi);
        bankLayout = (LinearLayout) rootView.findViewById(R.id.user_bank);
        addressLayout = (LinearLayout) rootView.findViewById(R.id.user_address);
        settingLayout = (LinearLayout) rootView.findViewById(R.id.user_setting);
        orderAllLayoutsBlock = (LinearLayout) rootView.findViewById(R.id.order_all_layouts);
        messageText = (TextView) rootView.findViewById(R.id.message);
    }

    /**
     * orderLayout is left out here on purpose. Whether it gets a listener is decided per account
     * in onInfoString.
     */
    private void bindClickListeners() {
        userLayout.setOnClickListener(this);
        loginText.setOnClickListener(this);
        registerText.setOnClickListener(this);
        goodOrderLayout.setOnClickListener(this);
        serviceOrderLayout.setOnClickListener(this);
        yuyueOrderLayout.setOnClickListener(this);
        moneyLayout.setOnClickListener(this);
        moneyHaveLayout.setOnClickListener(this);
        hongbaoLayout.setOnClickListener(this);
        integralLayout.setOnClickListener(this);
        rewardIntegralLayout.setOnClickListener(this);
        couponLayout.setOnClickListener(this);
        shequLayout.setOnClickListener(this);
        accountLayout.setOnClickListener(this);
        addVipLayout.setOnClickListener(this);
        myMessageLayout.setOnClickListener(this);
        kefuLayout.setOnClickListener(this);
        collectionLayout.setOnClickListener(this);
        zhishiLayout.setOnClickListener(this);
        bankLayout.setOnClickListener(this);
        addressLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.register:
                startActivity(new Intent(getActivity(), RegisterActivity.class));
                break;
            case R.id.login:
                startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
            case R.id.user_layout:
                startActivityForResult(new Intent(getActivity(), UserInfoManagerActivity.class), 103);
                break;
            // Passing the login check on this entry opens nothing. Only the user_money_have entry
            // leads to BalanceActivity.
            case R.id.user_money:
                if (SessionCache.requireLogin(getActivity())) {
                }
                break;
            case R.id.user_money_have:
                if (SessionCache.requireLogin(getActivity())) {
                    startActivity(new Intent(getActivity(), BalanceActivity.class));
                }
                break;
            case R.id.user_hongbao:
                if (SessionCache.requireLogin(getActivity())) {
                    startActivity(new Intent(getActivity(), CouponsActivity.class));
                }
                break;
            case R.id.user_integral:
                if (SessionCache.requireLogin(getActivity())) {
                    // The "type" extra chooses which points list IntegralActivity shows. Here 1 is
                    // used for pay_score and 2 for the reward points entry.
                    startActivity(new Intent(getActivity(), IntegralActivity.class).putExtra("type", 1));
                }
                break;
            case R.id.user_reward_integral:
                if (SessionCache.requireLogin(getActivity())) {
                    startActivity(new Intent(getActivity(), IntegralActivity.class).putExtra("type", 2));
                }
                break;
            case R.id.user_order:
                if (SessionCache.requireLogin(getActivity())) {
                    // MyOrderActivity reads its starting tab from a static field, so the field is
                    // reset to 0 before every launch. Without the reset, the tab from the previous
                    // visit would carry over.
                    MyOrderActivity.selectedIndex = 0;
                    startActivity(new Intent(getActivity(), MyOrderActivity.class));
                }
                break;
            case R.id.user_good_order:
                if (SessionCache.requireLogin(getActivity())) {
                    MyOrderActivity.selectedIndex = 0;
                    startActivity(new Intent(getActivity(), MyOrderActivity.class));
                }
                break;
            case R.id.user_service_order:
                if (SessionCache.requireLogin(getActivity())) {
                    MyOrderServicesActivity.selectedIndex = 0;
                    startActivity(new Intent(getActivity(), MyOrderServicesActivity.class));
                }
                break;
            case R.id.user_yuyue_order:
                if (SessionCache.requireLogin(getActivity())) {
                    startActivity(new Intent(getActivity(), MyOrderYuYueActivity.class));
                }
                break;
            case R.id.user_coupon:
                if (SessionCache.requireLogin(getActivity())) {
                    startActivity(new Intent(getActivity(), TaoBaoTianDiActivity.class));
                }
                break;
            case R.id.user_shequ:
                if (SessionCache.requireLogin(getActivity())) {
                    startActivity(new Intent(getActivity(), SheQuMainActivity.class));
                }
                break;
            case R.id.user_account:
                if (SessionCache.requireLogin(getActivity())) {
                    startActivityForResult(new Intent(getActivity(), UserInfoManagerActivity.class), 103);
                }
                break;
            case R.id.user_add_vip:
                if (SessionCache.requireLogin(getActivity())) {
                    startActivity(new Intent(getActivity(), AddVipActivity.class));
                }
                break;
            case R.id.user_my_message:
                if (SessionCache.requireLogin(getActivity())) {
                    startActivity(new Intent(getActivity(), MyMessageActivity.class));
                }
                break;
            case R.id.user_kefu:
                if (SessionCache.requireLogin(getActivity())) {
                    startActivity(new Intent(getActivity(), CustomerServiceCenterActivity.class));
                }
                break;
            case R.id.user_collection:
                if (SessionCache.requireLogin(getActivity())) {
                    startActivity(new Intent(getActivity(), MyCollectionActivity.class));
                }
                break;
            case R.id.user_zhishi:
                if (SessionCache.requireLogin(getActivity())) {
                    // cat_id 0 is sent together with the title "知识库".
                    startActivity(new Intent(getActivity(), HelpTypeActivity.class).putExtra("cat_id", 0).putExtra("title", "知识库"));
                }
                break;
            case R.id.user_bank:
                if (SessionCache.requireLogin(getActivity())) {
                    startActivity(new Intent(getActivity(), BankCardActivity.class));
                }
                break;
            case R.id.user_address:
                if (SessionCache.requireLogin(getActivity())) {
                    startActivity(new Intent(getActivity(), ManagerAddressActivity.class));
                }
                break;
            case R.id.user_setting:
                if (SessionCache.requireLogin(getActivity())) {
                    startActivity(new Intent(getActivity(), UserSettingActivity.class));
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a return from UserInfoManagerActivity (request 103, opened from user_layout or
        // user_account) with result 200 forces a reload. Calling onResume directly makes the
        // reload happen now rather than on the next real resume.
        if (requestCode == 103 && resultCode == 200) {
            needsRefresh = true;
            onResume();
        }
    }

    /**
     * Loads the profile with a loading message shown, then fills in the header, counters and order
     * layout, and saves the profile into SessionCache.
     */
    class UserInfoCallback extends ApiResponseHandler {
        public UserInfoCallback(Context context) {
            super(context);
            this.withLoading("正在加载个人资料,请稍候...");
        }

        @Override
        public void onInfoString(String infoJson) {
            super.onInfoString(infoJson);
            UserInfoBean bean = new Gson().fromJson(infoJson, UserInfoBean.class);
            userInfo = bean;
            LogUtil.logError(userInfo.toString());
            if (!TextUtils.isEmpty(userInfo.avatar)) {
                ImageLoaderUtil.displayImage(userInfo.avatar, avatarView);
            } else {
                avatarView.setImageResource(R.mipmap.ic_user_avater);
            }
            nameText.setText(userInfo.user_nickname);
            // user_level arrives as a string. Levels 1-2, 3-4 and 5 each share a badge image. Any
            // other value keeps whatever badge was set before.
            switch (userInfo.user_level) {
                case "1":
                    userTypeBackground.setImageResource(R.mipmap.ic_dengji_type);
                    break;
                case "2":
                    userTypeBackground.setImageResource(R.mipmap.ic_dengji_type);
                    break;
                case "3":
                    userTypeBackground.setImageResource(R.mipmap.ic_dengji_type1);
                    break;
                case "4":
                    userTypeBackground.setImageResource(R.mipmap.ic_dengji_type1);
                    break;
                case "5":
                    userTypeBackground.setImageResource(R.mipmap.ic_dengji_type2);
                    break;
            }
            userTypeNameText.setText(userInfo.user_level_name);
            // The store line appears only when member_type is above zero. Otherwise it is hidden,
            // not emptied.
            if (userInfo.member_type > 0) {
                storeNameText.setVisibility(View.VISIBLE);
                storeNameText.setText("所属店铺：" + userInfo.store_name);
            } else {
                storeNameText.setVisibility(View.GONE);
            }
            // 商品 服务 预约
            goodOrderNumText.setText(String.valueOf(userInfo.order_count));
            serviceOrderNumText.setText(String.valueOf(userInfo.order_service_count));
            yuyueOrderNumText.setText(String.valueOf(userInfo.order_service_book_count));
            // Two decimals are always shown, with at least one integer digit. For example, 5
            // becomes "5.00" and 0.5 becomes "0.50".
            DecimalFormat decimalFormat = new DecimalFormat("##0.00");
            moneyNumText.setText(String.valueOf(decimalFormat.format(userInfo.user_money)));
            hongbaoNumText.setText(String.valueOf(userInfo.coupons_count));
            integralNumText.setText(String.valueOf(userInfo.pay_score));
            // balance is set as text directly, unlike the other counters, which go through
            // String.valueOf.
            rewardIntegralNumText.setText(userInfo.balance);
            if (SessionCache.isLoggedIn()) {
                // Which order entries appear depends on item.service and item.goods. Both true
                // shows all three counters. Service only hides the goods counter. Goods only hides
                // the counter block and turns orderLayout itself into a clickable row with a
                // background and a 10dp top margin. If both are false, no branch runs and
                // orderLayout keeps its previous look and listener.
                if (userInfo.item.service && userInfo.item.goods) {
                    orderAllLayoutsBlock.setVisibility(View.VISIBLE);
                    goodOrderLayout.setVisibility(View.VISIBLE);
                    serviceOrderLayout.setVisibility(View.VISIBLE);
                    yuyueOrderLayout.setVisibility(View.VISIBLE);
                    orderLayout.setBackgroundResource(0);
                    layoutParams.setMargins(0, 0, 0, 0);
                    orderLayout.setOnClickListener(null);

                } else if (userInfo.item.service) {
                    orderAllLayoutsBlock.setVisibility(View.VISIBLE);
                    goodOrderLayout.setVisibility(View.GONE);
                    serviceOrderLayout.setVisibility(View.VISIBLE);
                    yuyueOrderLayout.setVisibility(View.VISIBLE);
                    orderLayout.setBackgroundResource(0);
                    layoutParams.setMargins(0, 0, 0, 0);
                    orderLayout.setOnClickListener(null);
                } else if (userInfo.item.goods) {
                    orderAllLayoutsBlock.setVisibility(View.GONE);
                    orderLayout.setBackgroundResource(R.drawable.view_login_background);
                    layoutParams.setMargins(0, DensityUtil.dpToPx(getActivity(), 10.0F), 0, 0);
                    orderLayout.setOnClickListener(currentInstance);

                }
            } else {
                orderAllLayoutsBlock.setVisibility(View.VISIBLE);
                goodOrderLayout.setVisibility(View.VISIBLE);
                serviceOrderLayout.setVisibility(View.VISIBLE);
                yuyueOrderLayout.setVisibility(View.VISIBLE);
                orderLayout.setBackgroundResource(0);
                layoutParams.setMargins(0, 0, 0, 0);
                orderLayout.setOnClickListener(null);
            }
            // layoutParams is one shared object whose margins were just set by the branch above.
            // It is reapplied on every load so a change from the goods-only 10dp margin back to
            // zero takes effect. Its 40dp height was fixed once in initViews.
            orderLayout.setLayoutParams(layoutParams);
            // This saves the profile before the block below, because that block reads item through
            // SessionCache.getUserInfo() rather than the local userInfo.
            SessionCache.saveUserInfo(userInfo);
            // 更新主界面购物车入口的显示
            if (SessionCache.isLoggedIn()) {
                // This sets the shopping-car entry on MainActivity through a static view, so
                // MainActivity must have built it before this callback runs. It shows when goods
                // is enabled, hides for service only, and is left unchanged when neither is
                // enabled. When logged out it is always shown.
                if (SessionCache.getUserInfo().item.goods && SessionCache.getUserInfo().item.service) {
                    MainActivity.shoppingCarLayout.setVisibility(View.VISIBLE);
                } else if (SessionCache.getUserInfo().item.goods) {
                    MainActivity.shoppingCarLayout.setVisibility(View.VISIBLE);
                } else if (SessionCache.getUserInfo().item.service) {
                    MainActivity.shoppingCarLayout.setVisibility(View.GONE);
                }
            } else {
                MainActivity.shoppingCarLayout.setVisibility(View.VISIBLE);
            }
        }
    }

     /**
      * Unread message count. Toasts are turned off because this runs on every resume.
      */
     class MessageCountCallback extends ApiResponseHandler {
        public MessageCountCallback(Context context) {
            super(context);
            this.disableToast();
        }

        @Override
        public void onInfoString(String infoJson) {
            super.onInfoString(infoJson);
            GetMessageNumberBean bean = new Gson().fromJson(infoJson, GetMessageNumberBean.class);
            LogUtil.logError(bean.toString());
            int replyCount = bean.reply_count;
            int hudongIntent = bean.tip_count;
            int couponCount = bean.coupon_msg_count;
            // The badge shows the sum of reply, tip and coupon-message counts, for example 2 + 0 +
            // 3 = 5. A sum of zero or less hides the badge.
            int sumCount = replyCount + hudongIntent + couponCount;
            if (sumCount > 0) {
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(sumCount + "");
            } else {
                messageText.setVisibility(View.GONE);
            }
        }
    }
}
