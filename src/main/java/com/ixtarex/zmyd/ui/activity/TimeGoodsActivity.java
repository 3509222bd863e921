/*
 * Hosts a goods tab and a services tab over a ViewPager of two fragments, where which tabs and
 * pages exist depends on login state and the user's item.goods and item.service flags. The tab
 * views, pager, fragments and the latest instance are held in static fields, so the static
 * selectTab and initViews can act on the current screen. Tab taps and page swipes both go through
 * selectTab, which recolours the tabs and moves the pager. onDestroy clears the static fields only
 * when the destroyed instance is the one they refer to.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.ui.fragment.TimeGoodsFragment;
import com.ixtarex.zmyd.ui.fragment.TimeServicesFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品与服务两个选项卡
 */
public class TimeGoodsActivity extends BaseHeadActivity implements OnClickListener {

    /**
     * Static holder of the latest instance, used by the static tab methods; a newer instance
     * overwrites it, and it is cleared when that instance is destroyed.
     */
    public static Context appContext;

    private ImageView backButton;

    private TextView searchButton;

    /**
     * Static so the static tab methods can reach it; it points at the latest instance's view.
     */
    private static TextView goodsTab;

    private static TextView servicesTab;
    private TabPagerAdapter pagerAdapter;
    public static ViewPager viewPager;
    public static TimeGoodsFragment goodsFragment;
    public static TimeServicesFragment servicesFragment;

    /**
     * In this class it is used only as the starting tab passed to selectTab in onCreate.
     */
    public static int currentTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_goods);
        // Must be assigned before selectTab runs, because both static tab methods return
        // immediately while it is null.
        appContext = this;
        hideHeadArea();
        setupViews();
        selectTab(currentTab);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An older instance destroyed after a newer one was created leaves the newer instance's
        // static references in place.
        if (appContext == this) {
            appContext = null;
            goodsTab = servicesTab = null;
            viewPager = null;
            goodsFragment = null;
            servicesFragment = null;
        }
    }

    private void setupViews() {
        backButton = (ImageView) findViewById(R.id.back);
        searchButton = (TextView) findViewById(R.id.search);
        goodsTab = (TextView) findViewById(R.id.goods);
        servicesTab = (TextView) findViewById(R.id.services);
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        goodsTab.setOnClickListener(this);
        servicesTab.setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of 2 keeps every page of this at most two-page pager in memory.
        viewPager.setOffscreenPageLimit(2);
        List<Fragment> fragmentList = new ArrayList<>();
        goodsFragment = new TimeGoodsFragment();
        servicesFragment = new TimeServicesFragment();
        // A logged-in user with both flags gets both pages, with only goods gets the goods page,
        // and with only service gets the services page. With neither flag no fragment is added,
        // and both tab views keep their layout visibility. A user who is not logged in always gets
        // both pages.
        if (SessionCache.isLoggedIn()) {
            if (SessionCache.getUserInfo().item.goods && SessionCache.getUserInfo().item.service) {
                goodsTab.setVisibility(View.VISIBLE);
                servicesTab.setVisibility(View.VISIBLE);

                fragmentList.add(goodsFragment);
                fragmentList.add(servicesFragment);
            } else if (SessionCache.getUserInfo().item.goods) {
                goodsTab.setVisibility(View.VISIBLE);
                servicesTab.setVisibility(View.GONE);

                fragmentList.add(goodsFragment);
            } else if (SessionCache.getUserInfo().item.service) {
                goodsTab.setVisibility(View.GONE);
                servicesTab.setVisibility(View.VISIBLE);

                fragmentList.add(servicesFragment);
            }
        } else {
            goodsTab.setVisibility(View.VISIBLE);
            servicesTab.setVisibility(View.VISIBLE);

            fragmentList.add(goodsFragment);
            fragmentList.add(servicesFragment);
        }
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(pagerAdapter);
        // Swiping to a page calls selectTab with its index, so the tab highlight follows the
        // pager.
        viewPager.setOnPageChangeListener(pageChangeListener);

    }

    /**
     * 初始化标签的状态
     */
    public static void initViews() {
        // Does nothing without a live instance. Otherwise it resets both tabs to grey text on
        // white and assumes the tab views are set whenever appContext is.
        if (appContext == null) return;
        goodsTab.setTextColor(appContext.getResources().getColor(R.color.colorBackGroundGrey));
        goodsTab.setBackgroundColor(appContext.getResources().getColor(R.color.colorWhite));
        servicesTab.setTextColor(appContext.getResources().getColor(R.color.colorBackGroundGrey));
        servicesTab.setBackgroundColor(appContext.getResources().getColor(R.color.colorWhite));
    }

    /**
     * 更改选项卡
     */
    public static void selectTab(int position) {
        if (appContext == null) return;
        initViews();
        // Position 0 highlights goods and position 1 highlights services, and each moves the pager
        // to that index. Any other value only clears both highlights.
        switch (position) {
            case 0:
                goodsTab.setTextColor(appContext.getResources().getColor(R.color.colorWhite));
                goodsTab.setBackgroundColor(appContext.getResources().getColor(R.color.colorOrderBackGroundBlue));
                viewPager.setCurrentItem(position);
                break;
            case 1:
                servicesTab.setTextColor(appContext.getResources().getColor(R.color.colorWhite));
                servicesTab.setBackgroundColor(appContext.getResources().getColor(R.color.colorOrderBackGroundBlue));
                viewPager.setCurrentItem(position);
                break;
            default:
                break;
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            selectTab(arg0);

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search:
                Intent Intent = new Intent(appContext, SearchActivity.class);
                startActivity(Intent);
                break;
            case R.id.back:
                finish();
                break;
            case R.id.goods:
                selectTab(0);
                break;
            case R.id.services:
                selectTab(1);
                break;
            default:
                break;
        }
    }

    /**
     * Serves a fixed, prebuilt list of fragments by position. getItem returns the same instances
     * held in the static goodsFragment and servicesFragment fields.
     */
    class TabPagerAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> fragments;

        public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        // 得到每个页面
        @Override
        public Fragment getItem(int arg0) {
            return fragments.get(arg0);
        }

        // 页面数量
        @Override
        public int getCount() {
            // A null list reports zero pages instead of throwing.
            return (fragments == null) ? 0 : fragments.size();
        }


    }
}
