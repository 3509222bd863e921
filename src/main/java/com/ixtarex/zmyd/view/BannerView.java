/*
 * A FrameLayout that shows a paged image carousel with a row of indicator dots, keeping nearly all
 * of its state in static fields so that the most recently constructed instance is the one every
 * static method works on. setBanners stores the list and builds one ImageView and one dot layout
 * per entry, loads each image, then finds the ViewPager in the hosting Activity and attaches the
 * adapter and page listener. startAutoScroll runs a background task that advances currentIndex and
 * posts a message, so the handler turns the page on the handler's thread; onPageSelected writes
 * the index back and repaints the dots. The constructor must run before setBanners, and setBanners
 * before startAutoScroll, since the task reads viewPager and imageViews.
 */
package com.ixtarex.zmyd.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.BannerBean;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BannerView extends FrameLayout{
    private static BannerView instance = null;
    private static int currentIndex = 0;//当前位置
    public static List<BannerBean> bannerBeans;//图片地址
    private static Context context;
    private static List<ImageView> imageViews;//图片
    private static List<LinearLayout> dotLayouts;//点的布局
    private static ViewPager viewPager;//展示的控件
    private static ScheduledExecutorService scheduler;

    private final static boolean debugEnabled = false;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view, and the
     * scroll task posts here so page changes happen on that thread. When the index wraps to 0 the
     * jump is made without animation, so going from the last page back to the first snaps instead
     * of scrolling back across every page.
     */
    private Handler handler = new Handler() {//滚动更新
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if(currentIndex==0){
                viewPager.setCurrentItem(currentIndex, false);
            }else{
                viewPager.setCurrentItem(currentIndex);
            }
            LogUtil.logError(""+currentIndex);
            LogUtil.logError(""+(bannerBeans.size()-1));
        };
    };

    public BannerView(Context context) {
        this(context,null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reallocates the shared static lists and records this view as the instance the static methods
     * use, so constructing a second BannerView replaces the first one's state.
     */
    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLists();
        this.context=context;
        instance = this;
    }

    /**
     * Each call creates a new executor whose first tick comes after 1 second and then every 4
     * seconds; with no images the task's modulo by imageViews.size() throws ArithmeticException.
     */
    public static void startAutoScroll(){
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new ScrollTask(), 1, 4, TimeUnit.SECONDS);
    }

    /**
     * Stops further scheduled runs of the scroll task; it relies on startAutoScroll having created
     * the scheduler.
     */
    public static void stopAutoScroll(){
        scheduler.shutdown();
    }

    private void initLists(){
        bannerBeans=new ArrayList<BannerBean>();
        imageViews=new ArrayList<ImageView>();
        dotLayouts=new ArrayList<LinearLayout>();
    }

    private static void initViews(){
        // With attachToRoot true the inflater adds view_banner's contents into this view on every
        // call and returns the root, so the dot container is looked up inside the banner itself.
        View inflate=LayoutInflater.from(context).inflate(R.layout.view_banner,instance,true);
        LinearLayout dotContent=(LinearLayout)inflate.findViewById(R.id.dotsContent);
        dotContent.removeAllViews();
        imageViews.clear();
        dotLayouts.clear();
        ImageView image;
        for (int i=0;i<bannerBeans.size();i++){
            image=new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            imageViews.add(image);
            dotContent.addView(createDotView(context));
        }
        // The first dot starts highlighted to match page 0, the page the adapter shows first.
        if (dotContent.getChildCount() > 0) {
            ScaleImageView selectDots=(ScaleImageView)((LinearLayout)dotContent.getChildAt(0)).getChildAt(0);
            selectDots.setImageDrawable(instance.getResources().getDrawable(R.mipmap.ic_dot_yellow));
        }
        // Dot layouts are collected in the same order as the images, so index i in dotLayouts
        // pairs with page i, which onPageSelected depends on.
        for (int i=0;i<imageViews.size();i++){
            ImageLoaderUtil.displayImage(bannerBeans.get(i).url,imageViews.get(i));
            dotLayouts.add((LinearLayout)dotContent.getChildAt(i));
        }
        // The pager is looked up in the Activity's whole view tree, so the context must be an
        // Activity and its layout must contain R.id.viewPager.
        viewPager =(ViewPager)((Activity)context).findViewById(R.id.viewPager);
        viewPager.setFocusable(true);
        viewPager.setAdapter(new DotsAdapter());
        viewPager.setOnPageChangeListener(new PageChangeListener());
    }

    private static View createDotView(Context mContext){
        return View.inflate(mContext, R.layout.view_banner_dots, null);
    }

    public static void setBanners(List<BannerBean> banners) {
        bannerBeans = banners;
        initViews();
    }

    private static class ScrollTask implements Runnable {
        public void run() {
            synchronized (viewPager) {
                // With 3 images the index goes 0, 1, 2, 0; only the value changes here, and the
                // handler performs the actual page change.
                currentIndex = (currentIndex + 1) % imageViews.size();
                instance.handler.obtainMessage().sendToTarget();
            }
        }
    }

    private static class PageChangeListener implements ViewPager.OnPageChangeListener {
        boolean dragging=false;
        @Override
        public void onPageScrollStateChanged(int arg0) {
            switch (arg0) {
                case ViewPager.SCROLL_STATE_IDLE:
                    if ((viewPager.getCurrentItem() == (viewPager.getAdapter().getCount() - 1) && !dragging)) {
                    } else if (viewPager.getCurrentItem() == 0 && !dragging) {
                    }
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    dragging = false;
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    dragging = true;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPageScrolled(int index, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int index) {
            // Keeps the auto-scroll counter in step with manual swipes, so the next tick continues
            // from the page the user chose.
            currentIndex = index;
            ScaleImageView selectView;
            LinearLayout currentLayout;
            // Every dot is rewritten on each selection: yellow for the selected index, white for
            // all others.
            for(int i=0;i<dotLayouts.size();i++){
                if(i==index){
                    currentLayout=dotLayouts.get(index);
                    selectView =(ScaleImageView)currentLayout.getChildAt(0);
                    selectView.setImageDrawable(instance.getResources().getDrawable(R.mipmap.ic_dot_yellow));
                }else{
                    currentLayout=dotLayouts.get(i);
                    selectView =(ScaleImageView)currentLayout.getChildAt(0);
                    selectView.setImageDrawable(instance.getResources().getDrawable(R.mipmap.ic_dot_white));
                }
            }
        }
    }

    /**
     * Pages are the prebuilt ImageViews themselves, so the page count follows imageViews and
     * isViewFromObject compares by identity.
     */
    private static class DotsAdapter extends PagerAdapter {
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager)container).removeView(imageViews.get(position));
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return imageViews.size();
        }

        /**
         * The view returned here is the key object that isViewFromObject later compares against
         * the page view.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager)container).addView(imageViews.get(position));
            return imageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

}
