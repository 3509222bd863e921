/*
 * Shows a full-screen launch screen, then after a 1500 ms delay either displays a stored splash
 * image with a skip label and countdown, or goes straight to the login or main screen.
 * StartupRunnable and the skip label's click handler use the same SharedPrefsHelper string test to
 * choose between LoginActivity and MainActivity, and both finish this activity after starting the
 * next one. showGuidePages fills the ViewPager with a PageGuideAdapter that also listens for page
 * changes and moves the highlighted dot through selectDot. countDownTimer is shared by
 * StartupRunnable, which creates it, and by the skip handler and onDestroy, which cancel it.
 */
package com.ixtarex.zmyd.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.ui.activity.LoginActivity;
import com.ixtarex.zmyd.ui.activity.MainActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.SharedPrefsHelper;
import com.ixtarex.zmyd.unit.SkipCountdownTimer;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity{
    private ViewPager viewPager;
    /**
     * Created only when a splash image is shown and null otherwise, which is why both cancel calls
     * check it first.
     */
    private SkipCountdownTimer countDownTimer;

    private RelativeLayout splashLayout;
    private ImageView splashImage;

    private ImageView dot1;
    private ImageView dot2;
    private ImageView dot3;
    private ImageView dot4;
    private ImageView dot5;

    private TextView skipButton;

    /**
     * Holds the five dots in order; only initDots reads it, while selectDot works on the dot
     * fields directly.
     */
    private List<ImageView> dotViews = new ArrayList<ImageView>();
    /**
     * Index of the dot lit at start; selectDot does not update it.
     */
    private int currentDot;

    public final String sharedPrefsName = "share_app_tag";   //SharedPreferences字段名
    /**
     * Five entries give five guide pages, matching the five dots; showGuidePages adds one blank
     * page on each side of them.
     */
    public int[] guideImages = {R.mipmap.loading3, R.mipmap.loading3, R.mipmap.loading3,
            R.mipmap.loading3, R.mipmap.loading3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, or the framework throws; with
        // the fullscreen flag the layout covers the whole screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        splashLayout = (RelativeLayout)findViewById(R.id.ll);
        viewPager = (ViewPager)findViewById(R.id.viewFlipper1);
        splashImage = (ImageView)findViewById(R.id.image);
        skipButton = (TextView)findViewById(R.id.tv_jump);

        initDots();

        // Defaults to true, so a first run with no stored FIRST key counts as first launch; either
        // branch hides the layout and posts StartupRunnable 1500 ms later.
        Boolean first = getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE).getBoolean("FIRST", true);
        if (first){
            splashLayout.setVisibility(View.GONE);

            // 延时后显示启动图或进入下一个界面
            new Handler().postDelayed(new StartupRunnable(), 1500L);
        }
        else{
            splashLayout.setVisibility(View.GONE);

            new Handler().postDelayed(new StartupRunnable(), 1500L);
        }

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // Stops the countdown that StartupRunnable handed this label and activity before
            // leaving the screen.
            if (countDownTimer != null)
                countDownTimer.cancel();
            // An empty stored string leads to LoginActivity and anything else to MainActivity;
            // StartupRunnable makes the same test.
            if (TextUtils.isEmpty(SharedPrefsHelper.getString(""))){
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
            }else
            {
                startActivity(new Intent(SplashActivity.this,MainActivity.class));
            }
            // Finishing removes the splash from the back stack, so Back from the next screen does
            // not return here.
            finish();
            }
        });

    }

    private void initDots(){
        dot1 = (ImageView) findViewById(R.id.dot1);
        dot2 = (ImageView) findViewById(R.id.dot2);
        dot3 = (ImageView) findViewById(R.id.dot3);
        dot4 = (ImageView) findViewById(R.id.dot4);
        dot5 = (ImageView) findViewById(R.id.dot5);

        // 加入到dotViews中
        dotViews.add(dot1);
        dotViews.add(dot2);
        dotViews.add(dot3);
        dotViews.add(dot4);
        dotViews.add(dot5);

        // Lights only the first dot; the other dots keep the image the layout gives them.
        currentDot = 0;
        dotViews.get(currentDot).setImageResource(R.mipmap.ic_dot_yellow);
    }

    /**
     * Turns all five dots white so that selectDot can then light exactly one.
     */
    private void resetDots(){
        dot1.setImageResource(R.mipmap.ic_dot_white);
        dot2.setImageResource(R.mipmap.ic_dot_white);
        dot3.setImageResource(R.mipmap.ic_dot_white);
        dot4.setImageResource(R.mipmap.ic_dot_white);
        dot5.setImageResource(R.mipmap.ic_dot_white);
    }

    /**
     * Positions 0 to 4 map to dot1 to dot5; any other value, such as -1 from the leading blank
     * page, leaves every dot white.
     */
    private void selectDot(int position){
        resetDots();
        switch (position){
            case 0:
                dot1.setImageResource(R.mipmap.ic_dot_yellow);
                break;
            case 1:
                dot2.setImageResource(R.mipmap.ic_dot_yellow);
                break;
            case 2:
                dot3.setImageResource(R.mipmap.ic_dot_yellow);
                break;
            case 3:
                dot4.setImageResource(R.mipmap.ic_dot_yellow);
                break;
            case 4:
                dot5.setImageResource(R.mipmap.ic_dot_yellow);
                break;
        }
    }

    /**
     * Runs on the main thread 1500 ms after onCreate. With a stored hello_img value it loads that
     * image and, one second later, shows the skip label and starts a countdown tied to it; without
     * one it opens login or the main screen and finishes at once.
     */
    class StartupRunnable implements  Runnable{
        @Override
        public void run() {
            if (!TextUtils.isEmpty(SharedPrefsHelper.getString("hello_img"))){
                ImageLoaderUtil.displayImage(SharedPrefsHelper.getString("hello_img"), splashImage);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        skipButton.setVisibility(View.VISIBLE);
                        // The timer gets 4000 and 1000 together with the skip label and this
                        // activity.
                        countDownTimer = new SkipCountdownTimer(4000, 1000, skipButton, SplashActivity.this);
                        countDownTimer.start();
                    }
                },1000);
            }else
            {
                if (TextUtils.isEmpty(SharedPrefsHelper.getString(""))){
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                }else
                {
                    startActivity(new Intent(SplashActivity.this,MainActivity.class));
                }
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the countdown if StartupRunnable created one.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    // 引导界面函数
    public void showGuidePages(){
        // 加载引导图片
        List<View> pages = new ArrayList<>();
        // Seven pages in all: one blank page, the five guide images, then one more blank page, so
        // five guideImages entries give pages.size() of 7.
        View page = null;
        LayoutInflater inflater = LayoutInflater.from(SplashActivity.this);

        // 加入一个循环过渡
        page = inflater.inflate(R.layout.activity_pageguide, null);
        pages.add(page);

        // 加入引导页
        for (int i = 0; i < guideImages.length; i++){
            page = inflater.inflate(R.layout.activity_pageguide, null);
            page.setBackgroundResource(guideImages[i]);
            pages.add(page);
            // Only the last guide page (i == 4 for five images) shows the button, which opens
            // LoginActivity and finishes the splash.
            if (i == guideImages.length - 1){
                //进入“登录”Activity的Button
                Button button = (Button)page.findViewById(R.id.button1);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                        finish();
                    }
                });
            }
        }
        //加入一个过渡页，用于循环
        page = inflater.inflate(R.layout.activity_pageguide, null);
        pages.add(page);

        PageGuideAdapter adapter = new PageGuideAdapter(pages);
        viewPager.setAdapter(adapter);
        // The adapter is also the page listener because onPageSelected needs its pages list size
        // to detect the blank end pages.
        viewPager.setOnPageChangeListener(adapter);

        // Starts on index 1, the first real guide page, past the leading blank page.
        viewPager.setCurrentItem(1);
    }

    // 继承于PagerAdpater和ViewPager.OnPagerChangeListener，为适配器
    class PageGuideAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        /**
         * Every view is inflated once up front; the pager only attaches and detaches these views
         * and never recreates them.
         */
        private List<View> pages;

        // 构造方法，参数是页面的集合
        public PageGuideAdapter(List<View> pages){
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the view itself as the page key, which isViewFromObject then matches by
            // identity.
            container.addView(pages.get(position), 0);
            return pages.get(position);
        }
       // 销毁指定位置的页面
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            // The page index minus one gives the dot index, so page 1 lights dot1 and page 5
            // lights dot5. On blank page 0 no dot is lit and the pager jumps to page 1; on
            // trailing blank page 6 (size 7) no dot is lit and it moves back to page 5.
            selectDot(position-1);

            if (position == 0){
                viewPager.setCurrentItem(1);
            }else if (position == pages.size()-1){
                viewPager.setCurrentItem(position-1);
            }
        }
    }
}
