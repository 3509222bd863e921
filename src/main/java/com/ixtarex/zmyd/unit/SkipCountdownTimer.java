/*
 * A CountDownTimer that shows the remaining whole seconds on a skip button and clicks that button
 * when the time runs out.
 */
package com.ixtarex.zmyd.unit;

import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * Counts down the splash picture on its skip button and, when time is up, leaves the splash
 * screen the way a tap on that button does.
 */
public class SkipCountdownTimer extends CountDownTimer {
    private final TextView skipButton;
    private final Activity activity;

    public SkipCountdownTimer(long millisInFuture, long countDownInterval, TextView skipButton, Activity activity) {
        super(millisInFuture, countDownInterval);
        this.skipButton = skipButton;
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Rounds up, e.g. 2500 ms shows 3s and 2000 ms shows 2s, so the label never reads 0s while
        // time remains.
        skipButton.setText("跳过 " + (millisUntilFinished + 999) / 1000 + "s");
    }

    @Override
    public void onFinish() {
        // No click happens once the activity is already finishing, so a screen that is closing is
        // not left a second time.
        if (!activity.isFinishing()) {
            skipButton.performClick();
        }
    }
}
