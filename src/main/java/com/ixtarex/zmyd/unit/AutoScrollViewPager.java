/*
 * Moves a ViewPager forward on a timer on the main thread. scrollTask reschedules itself after
 * each step and uses the slide time returned by scrollToNextPage. startAutoScroll and
 * stopAutoScroll only add or remove that task. A DurationScroller put into ViewPager by reflection
 * lets auto steps slide at a scaled speed, while the user's swipes keep the normal one.
 */
package com.ixtarex.zmyd.unit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager that moves to the next page every interval ms while auto-scroll runs. Auto steps
 * slide autoScrollDurationFactor times slower than a swipe; from the last page it jumps back to
 * the first.
 */
public class AutoScrollViewPager extends ViewPager {
    private long interval = 1500;
    private double autoScrollDurationFactor = 1.0;
    private DurationScroller scroller;
    /**
     * Bound to the main looper, so steps and page changes always run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The next step waits for the slide of this one to end, so every page stays still for a full
     * interval.
     */
    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            // With an interval of 1500 and a slide of 600 ms, the next step comes 2100 ms later,
            // which leaves 1500 ms of standing still.
            handler.postDelayed(this, interval + scrollToNextPage());
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDurationScroller();
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setAutoScrollDurationFactor(double autoScrollDurationFactor) {
        this.autoScrollDurationFactor = autoScrollDurationFactor;
    }

    /**
     * A pending step is dropped first, so calling this again never runs two timers.
     */
    public void startAutoScroll() {
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, interval);
    }

    public void stopAutoScroll() {
        handler.removeCallbacks(scrollTask);
    }

    /**
     * Returns how long the slide it started takes, in ms.
     */
    private long scrollToNextPage() {
        PagerAdapter adapter = getAdapter();
        // With no adapter or a single page there is nothing to move to. The timer keeps running
        // and checks again each interval.
        if (adapter == null || adapter.getCount() <= 1) {
            return 0;
        }
        // With 3 pages, going from item 2 gives (2 + 1) % 3 = 0, the wrap back to the first page.
        int next = (getCurrentItem() + 1) % adapter.getCount();
        // The wrap to page 0 jumps without animation. When the scroller could not be replaced, the
        // step slides at ViewPager's own speed. Both return 0 because no scaled duration is known.
        if (next == 0 || scroller == null) {
            setCurrentItem(next, next != 0);
            return 0;
        }
        // The factor is in force only for the slide that setCurrentItem starts here. It is set
        // back to 1.0 right after, so the user's swipes are not slowed.
        scroller.factor = autoScrollDurationFactor;
        setCurrentItem(next, true);
        scroller.factor = 1.0;
        // getDuration gives the already scaled length passed to startScroll.
        return scroller.getDuration();
    }

    /**
     * ViewPager offers no setter for its scroller, so its field is replaced by one whose slides can
     * be slowed down.
     */
    private void setDurationScroller() {
        try {
            // sInterpolator is static, which is why get(null) reads it below. Reusing it keeps
            // auto slides on the same curve as normal ones.
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scroller = new DurationScroller(getContext(), (Interpolator) interpolatorField.get(null));
            scrollerField.set(this, scroller);
        } catch (Exception e) {
            Logger.logError("AutoScrollViewPager scroller: " + e);
        }
    }

    private static class DurationScroller extends Scroller {
        double factor = 1.0;

        DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // A factor of 2.0 turns a 400 ms slide into 800 ms. The cast to int drops any
            // fraction.
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
