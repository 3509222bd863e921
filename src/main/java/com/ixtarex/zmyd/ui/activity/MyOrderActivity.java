/*
 * Order screen with four tabs over a ViewPager of four pre-built fragments, kept in step by the
 * static selectTab. A tab tap and a swipe both end in selectTab. It paints every tab grey on white
 * through initViews, paints the chosen one white on blue and moves the pager. Views, fragments,
 * context and instance live in static fields that onCreate sets and onDestroy clears, and both
 * static methods return early while activityContext is null. selectedIndex picks the tab shown on
 * each new creation.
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
import com.ixtarex.zmyd.ui.fragment.AwaitPayFragment;
import com.ixtarex.zmyd.ui.fragment.FinishedFragment;
import com.ixtarex.zmyd.ui.fragment.ShippedFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的订单
 */
public class MyOrderActivity extends BaseHeadActivity implements View.OnClickListener {
    /**
     * The views, context and instance are static so the static selectTab can be called from
     * outside. They are valid only after onCreate of the most recent instance, until it is
     * destroyed.
     */
    private static ViewPager viewPager;
    private static TextView allPayTab, awaitPayTab, shippedTab,finishedTab;
    private OrderPagerAdapter pagerAdapter;
    private static FinishedFragment allOrdersFragment, aftersalesFragment;
    private static AwaitPayFragment awaitPayFragment;
    private static ShippedFragment shippedFragment;
    /**
     * Read only by onCreate; nothing in this class writes it. A value outside 0 to 3 leaves every
     * tab unselected and the pager on its first page.
     */
    public static int selectedIndex = 0;
    /**
     * Points to the newest created activity, or null once that one is destroyed.
     */
    public static MyOrderActivity instance = null;
    private static Context activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order);
        activityContext = this;
        instance = this;
        setHeadTitle("商品订单", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bindViews();
        selectTab(selectedIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer instance may run onCreate before the older one's onDestroy. This check stops the
        // old one from wiping the newer instance's statics.
        if (instance == this) {
            instance = null;
            activityContext = null;
            viewPager = null;
            allPayTab = awaitPayTab = shippedTab = finishedTab = null;
            allOrdersFragment = aftersalesFragment = null;
            awaitPayFragment = null;
            shippedFragment = null;
        }
    }

    private void bindViews() {
        allPayTab = (TextView) findViewById(R.id.all_pay);
        awaitPayTab = (TextView) findViewById(R.id.await_pay);
        shippedTab = (TextView) findViewById(R.id.shipped);
        finishedTab = (TextView) findViewById(R.id.finished);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of 3 with four pages keeps every fragment attached, so switching tabs does not
        // recreate them.
        viewPager.setOffscreenPageLimit(3);
        List<Fragment> fragments = new ArrayList<Fragment>();

        // Positions 0 and 3 use the same fragment class and differ only by the "type" argument,
        // "all" or "aftersales". The finished tab therefore shows the aftersales list.
        Bundle b = new Bundle();
        b.putString("type", "all");
        allOrdersFragment = new FinishedFragment();
        allOrdersFragment.setArguments(b);
        awaitPayFragment = new AwaitPayFragment();
        shippedFragment = new ShippedFragment();
        aftersalesFragment = new FinishedFragment();
        Bundle ba = new Bundle();
        ba.putString("type", "aftersales");
        aftersalesFragment.setArguments(ba);

        fragments.add(allOrdersFragment);
        fragments.add(awaitPayFragment);
        fragments.add(shippedFragment);
        fragments.add(aftersalesFragment);
        pagerAdapter = new OrderPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // The listener is a field initialised when the activity is constructed, so it is already
        // non-null here.
        viewPager.setOnPageChangeListener(pageChangeListener);
        allPayTab.setOnClickListener(this);
        awaitPayTab.setOnClickListener(this);
        shippedTab.setOnClickListener(this);
        finishedTab.setOnClickListener(this);
    }
    /**
     * Paints all four tabs as unselected. selectTab calls it first so that only one tab is
     * highlighted afterwards.
     */
    public static void initViews() {
        if (activityContext == null) return;
        allPayTab.setTextColor(activityContext.getResources().getColor(R.color.colorBackGroundGrey));
        allPayTab.setBackgroundColor(activityContext.getResources().getColor(R.color.colorWhite));
        awaitPayTab.setTextColor(activityContext.getResources().getColor(R.color.colorBackGroundGrey));
        awaitPayTab.setBackgroundColor(activityContext.getResources().getColor(R.color.colorWhite));
        shippedTab.setTextColor(activityContext.getResources().getColor(R.color.colorBackGroundGrey));
        shippedTab.setBackgroundColor(activityContext.getResources().getColor(R.color.colorWhite));
        finishedTab.setTextColor(activityContext.getResources().getColor(R.color.colorBackGroundGrey));
        finishedTab.setBackgroundColor(activityContext.getResources().getColor(R.color.colorWhite));
    }

    /**
     * Example: selectTab(2) greys all tabs, highlights shippedTab and moves the pager to page 2.
     * The pager then calls onPageSelected(2), which repeats the same painting. The repeat ends
     * there because page 2 is already current.
     */
    public static void selectTab(int position) {
        if (activityContext == null) return;
        initViews();
        switch (position) {
            case 0:
                allPayTab.setTextColor(activityContext.getResources().getColor(R.color.colorWhite));
                allPayTab.setBackgroundColor(activityContext.getResources().getColor(R.color.colorOrderBackGroundBlue));
                viewPager.setCurrentItem(position);
                break;
            case 1:
                awaitPayTab.setTextColor(activityContext.getResources().getColor(R.color.colorWhite));
                awaitPayTab.setBackgroundColor(activityContext.getResources().getColor(R.color.colorOrderBackGroundBlue));
                viewPager.setCurrentItem(position);
                break;
            case 2:
                shippedTab.setTextColor(activityContext.getResources().getColor(R.color.colorWhite));
                shippedTab.setBackgroundColor(activityContext.getResources().getColor(R.color.colorOrderBackGroundBlue));
                viewPager.setCurrentItem(position);
                break;
            case 3:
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
            // Keeps the tab highlight in step with swipes. The selectTab it calls moves the pager
            // to the page it is already on.
            selectTab(position);
        }
    };

    /**
     * Serves, by position, the fragment instances built in bindViews rather than creating new
     * ones. getCount gives 0 for a null list.
     */
    class OrderPagerAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> fragments;

        public OrderPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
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
    public void onClick(View v) {
        // Maps each tab's view id to its pager position, matching the order in which the fragments
        // were added.
        switch (v.getId()) {
            case R.id.all_pay:
                selectTab(0);
                break;
            case R.id.await_pay:
                selectTab(1);
                break;
            case R.id.shipped:
                selectTab(2);
                break;
            case R.id.finished:
                selectTab(3);
                break;

            default:
                break;
        }
    }
}
