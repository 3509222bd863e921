/*
 * Service-order screen with five tabs over a ViewPager of five fragments, kept in step by the
 * static selectTab. Tapping a tab and swiping a page both lead to selectTab. It first resets all
 * five tabs to grey on white through initViews, then highlights the tab for the position and moves
 * the pager there. Views, fragments, context and instance sit in static fields that onCreate fills
 * and onDestroy clears. The static methods do nothing while activityContext is null, and
 * selectedIndex decides which tab a fresh instance opens on.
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
import com.ixtarex.zmyd.ui.fragment.ServiceAwaitPayFragment;
import com.ixtarex.zmyd.ui.fragment.ServiceAwaitYuyueFragment;
import com.ixtarex.zmyd.ui.fragment.ServiceFinishedFragment;
import com.ixtarex.zmyd.ui.fragment.ServiceShouHouFragment;
import com.ixtarex.zmyd.ui.fragment.ServiceYuyueingFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务订单
 */
public class MyOrderServicesActivity extends BaseHeadActivity implements View.OnClickListener {
    /**
     * The views, context and instance are static so the static selectTab can be used from outside.
     * They refer to the last created instance until it is destroyed.
     */
    private static ViewPager viewPager;
    private static TextView awaitPayTab, awaitYuyueTab, yuyueingTab, finishedTab, shouhouTab;
    private ServiceOrderPagerAdapter pagerAdapter;
    private static ServiceAwaitPayFragment awaitPayFragment;
    private static ServiceAwaitYuyueFragment awaitYuyueFragment;
    private static ServiceYuyueingFragment yuyueingFragment;
    private static ServiceFinishedFragment finishedFragment;
    private static ServiceShouHouFragment shouhouFragment;
    /**
     * Only read in onCreate. Positions 0 to 4 are valid; any other value shows no highlighted tab
     * and leaves the pager on page 0.
     */
    public static int selectedIndex = 0;
    /**
     * The latest created instance, reset to null when that instance is destroyed.
     */
    public static MyOrderServicesActivity instance = null;
    /**
     * Doubles as the "is there a live screen" flag checked by initViews and selectTab.
     */
    private static Context activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_service);
        activityContext = this;
        instance = this;
        setHeadTitle("服务订单", new View.OnClickListener() {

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
        // Only the instance that last ran onCreate clears the statics. Otherwise an older instance
        // destroyed after a newer one started would null out views the newer one still uses.
        if (instance == this) {
            instance = null;
            activityContext = null;
            viewPager = null;
            awaitPayTab = awaitYuyueTab = yuyueingTab = finishedTab = shouhouTab = null;
            awaitPayFragment = null;
            awaitYuyueFragment = null;
            yuyueingFragment = null;
            finishedFragment = null;
            shouhouFragment = null;
        }
    }

    private void bindViews() {
        awaitPayTab = (TextView) findViewById(R.id.await_pay);
        awaitYuyueTab = (TextView) findViewById(R.id.await_yuyue);
        yuyueingTab = (TextView) findViewById(R.id.yuyueing);
        finishedTab = (TextView) findViewById(R.id.finished);
        shouhouTab = (TextView) findViewById(R.id.sh_order);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Four offscreen pages plus the current one cover all five, so no fragment is torn down
        // while the screen is open.
        viewPager.setOffscreenPageLimit(4);
        List<Fragment> fragments = new ArrayList<Fragment>();

        awaitPayFragment = new ServiceAwaitPayFragment();
        awaitYuyueFragment = new ServiceAwaitYuyueFragment();
        yuyueingFragment = new ServiceYuyueingFragment();
        finishedFragment = new ServiceFinishedFragment();
        shouhouFragment = new ServiceShouHouFragment();
        // The shouhou fragment gets an empty argument bundle, so its arguments are non-null but
        // carry no keys.
        Bundle b = new Bundle();
        shouhouFragment.setArguments(b);

        // Insertion order fixes the pager positions: awaitPay 0, awaitYuyue 1, yuyueing 2,
        // finished 3, shouhou 4. selectTab and onClick rely on this order.
        fragments.add(awaitPayFragment);
        fragments.add(awaitYuyueFragment);
        fragments.add(yuyueingFragment);
        fragments.add(finishedFragment);
        fragments.add(shouhouFragment);
        pagerAdapter = new ServiceOrderPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        awaitPayTab.setOnClickListener(this);
        awaitYuyueTab.setOnClickListener(this);
        yuyueingTab.setOnClickListener(this);
        finishedTab.setOnClickListener(this);
        shouhouTab.setOnClickListener(this);
    }

    /**
     * Resets all five tabs to the unselected colours. It must run before the highlight in
     * selectTab so that exactly one tab ends up blue.
     */
    public static void initViews() {
        if (activityContext == null) return;
        awaitPayTab.setTextColor(activityContext.getResources().getColor(R.color.colorBackGroundGrey));
        awaitPayTab.setBackgroundColor(activityContext.getResources().getColor(R.color.colorWhite));
        awaitYuyueTab.setTextColor(activityContext.getResources().getColor(R.color.colorBackGroundGrey));
        awaitYuyueTab.setBackgroundColor(activityContext.getResources().getColor(R.color.colorWhite));
        yuyueingTab.setTextColor(activityContext.getResources().getColor(R.color.colorBackGroundGrey));
        yuyueingTab.setBackgroundColor(activityContext.getResources().getColor(R.color.colorWhite));
        finishedTab.setTextColor(activityContext.getResources().getColor(R.color.colorBackGroundGrey));
        finishedTab.setBackgroundColor(activityContext.getResources().getColor(R.color.colorWhite));
        shouhouTab.setTextColor(activityContext.getResources().getColor(R.color.colorBackGroundGrey));
        shouhouTab.setBackgroundColor(activityContext.getResources().getColor(R.color.colorWhite));
    }

    /**
     * Example: selectTab(4) greys all five tabs, turns shouhouTab white on blue and moves to page
     * 4. The pager's onPageSelected then calls selectTab(4) again, which repaints the same way and
     * stops because page 4 is already current.
     */
    public static void selectTab(int position) {
        if (activityContext == null) return;
        initViews();
        switch (position) {
            case 0:
                awaitPayTab.setTextColor(activityContext.getResources().getColor(R.color.colorWhite));
                awaitPayTab.setBackgroundColor(activityContext.getResources().getColor(R.color.colorOrderBackGroundBlue));
                viewPager.setCurrentItem(position);
                break;
            case 1:
                awaitYuyueTab.setTextColor(activityContext.getResources().getColor(R.color.colorWhite));
                awaitYuyueTab.setBackgroundColor(activityContext.getResources().getColor(R.color.colorOrderBackGroundBlue));
                viewPager.setCurrentItem(position);
                break;
            case 2:
                yuyueingTab.setTextColor(activityContext.getResources().getColor(R.color.colorWhite));
                yuyueingTab.setBackgroundColor(activityContext.getResources().getColor(R.color.colorOrderBackGroundBlue));
                viewPager.setCurrentItem(position);
                break;
            case 3:
                finishedTab.setTextColor(activityContext.getResources().getColor(R.color.colorWhite));
                finishedTab.setBackgroundColor(activityContext.getResources().getColor(R.color.colorOrderBackGroundBlue));
                viewPager.setCurrentItem(position);
                break;
            case 4:
                shouhouTab.setTextColor(activityContext.getResources().getColor(R.color.colorWhite));
                shouhouTab.setBackgroundColor(activityContext.getResources().getColor(R.color.colorOrderBackGroundBlue));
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
            // Swipes reach the tabs only through this call, which keeps the highlight on the
            // visible page.
            selectTab(position);
        }
    };

    /**
     * Returns the fragments created in bindViews by index, so each page is the same instance every
     * time. getCount is 0 if the list is null.
     */
    class ServiceOrderPagerAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> fragments;

        public ServiceOrderPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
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
        // The cases are listed out of order, but each id maps to the position at which its
        // fragment was added.
        switch (v.getId()) {
            case R.id.await_pay:
                selectTab(0);
                break;
            case R.id.finished:
                selectTab(3);
                break;
            case R.id.yuyueing:
                selectTab(2);
                break;
            case R.id.await_yuyue:
                selectTab(1);
                break;
            case R.id.sh_order:
                selectTab(4);
                break;
            default:
                break;
        }
    }
}
