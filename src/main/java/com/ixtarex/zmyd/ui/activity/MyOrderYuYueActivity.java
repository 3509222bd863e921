/*
 * Booking screen with two tabs over a two-page ViewPager, kept in step by the static selectTab.
 * Tapping a tab and swiping both call selectTab. It greys both tabs via initViews, highlights the
 * chosen one and moves the pager. The views, fragments, context and instance are static: onCreate
 * fills them, and onDestroy clears them only for the instance that set them. The static methods do
 * nothing without a live activityContext.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.ui.fragment.MyServiceFinishedFragment;
import com.ixtarex.zmyd.ui.fragment.MyServiceYuyueingFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的预约
 */
public class MyOrderYuYueActivity extends BaseHeadActivity implements View.OnClickListener {
    /**
     * The views, context and instance are static so the static selectTab is reachable from
     * outside. They point to the live activity and are cleared when it is destroyed.
     */
    private static ViewPager viewPager;
    private static TextView yuyueingTab, finishedTab;
    private YuYuePagerAdapter pagerAdapter;
    private static MyServiceYuyueingFragment yuyueingFragment;
    private static MyServiceFinishedFragment finishedFragment;
    /**
     * Read only in onCreate to choose the starting tab. 0 is the yuyueing page and 1 the finished
     * page; any other value leaves both tabs grey.
     */
    public static int selectedIndex = 0;
    public static MyOrderYuYueActivity instance = null;

    private static Context activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_my_yuyue);
        activityContext = this;
        instance = this;
        setHeadTitle("我的预约", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bindViews();
        selectTab(selectedIndex);
    }

    private void bindViews() {
        yuyueingTab = (TextView) findViewById(R.id.yuyueing);
        finishedTab = (TextView) findViewById(R.id.finished);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of 2 exceeds the single neighbouring page, so both fragments stay alive while
        // swiping.
        viewPager.setOffscreenPageLimit(2);
        List<Fragment> fragments = new ArrayList<Fragment>();
        yuyueingFragment = new MyServiceYuyueingFragment();
        finishedFragment = new MyServiceFinishedFragment();

        // Position 0 is the yuyueing list and position 1 the finished list; selectTab and onClick
        // assume this order.
        fragments.add(yuyueingFragment);
        fragments.add(finishedFragment);
        pagerAdapter = new YuYuePagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        yuyueingTab.setOnClickListener(this);
        finishedTab.setOnClickListener(this);
    }

    /**
     * Clears both highlights. selectTab calls it first so that only one tab stays blue.
     */
    public static void initViews() {
        if (activityContext == null) {
            return;
        }
        yuyueingTab.setTextColor(activityContext.getResources().getColor(R.color.colorBackGroundGrey));
        yuyueingTab.setBackgroundColor(activityContext.getResources().getColor(R.color.colorWhite));
        finishedTab.setTextColor(activityContext.getResources().getColor(R.color.colorBackGroundGrey));
        finishedTab.setBackgroundColor(activityContext.getResources().getColor(R.color.colorWhite));
    }

    /**
     * Example: selectTab(1) greys both tabs, paints finishedTab white on blue and moves to page 1.
     * The resulting onPageSelected(1) repeats the same work and stops, since page 1 is already
     * showing.
     */
    public static void selectTab(int position) {
        if (activityContext == null) {
            return;
        }
        initViews();
        switch (position) {
            case 0:
                yuyueingTab.setTextColor(activityContext.getResources().getColor(R.color.colorWhite));
                yuyueingTab.setBackgroundColor(activityContext.getResources().getColor(R.color.colorOrderBackGroundBlue));
                viewPager.setCurrentItem(position);
                break;
            case 1:
                finishedTab.setTextColor(activityContext.getResources().getColor(R.color.colorWhite));
                finishedTab.setBackgroundColor(activityContext.getResources().getColor(R.color.colorOrderBackGroundBlue));
                viewPager.setCurrentItem(position);
                break;
            default:
                break;
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(final int position) {
            // Keeps the tab highlight matched to the page after a swipe.
            selectTab(position);
        }
    };

    /**
     * Hands out the two fragments from bindViews by position. getCount is 0 if the list is null.
     */
    class YuYuePagerAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> fragments;

        public YuYuePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(final int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skips clearing when a newer instance has already replaced the statics, so that instance
        // keeps working.
        if (instance == this) {
            instance = null;
            activityContext = null;
            viewPager = null;
            yuyueingTab = null;
            finishedTab = null;
            yuyueingFragment = null;
            finishedFragment = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Maps each tab's view id to its pager position.
        switch (v.getId()) {
            case R.id.finished:
                selectTab(1);
                break;
            case R.id.yuyueing:
                selectTab(0);
                break;

            default:
                break;
        }
    }
}
