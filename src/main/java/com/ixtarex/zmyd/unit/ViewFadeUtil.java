/*
 * Cross-fades two views with each view's ViewPropertyAnimator.
 */
package com.ixtarex.zmyd.unit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class ViewFadeUtil {

    /**
     * Fades fadeInView in and fadeOutView out over duration ms. The faded-out view ends up GONE
     * with its alpha back at 1, so making it visible again shows it at once.
     */
    public static void crossFadeViews(final View fadeOutView, View fadeInView, int duration) {
        // Alpha is set to 0 before VISIBLE so the view does not flash at full opacity.
        fadeInView.setAlpha(0f);
        fadeInView.setVisibility(View.VISIBLE);
        // setListener(null) drops a listener left on this view's animator by an earlier fade-out,
        // which would otherwise hide the view when this fade-in ends.
        fadeInView.animate().alpha(1f).setDuration(duration).setListener(null);

        fadeOutView.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fadeOutView.setVisibility(View.GONE);
                fadeOutView.setAlpha(1f);
            }
        });
    }
}
