/*
 * Passes the platform's horizontal progress bar style attribute as the default style, so a bar
 * declared in a layout draws horizontally unless its attributes choose another style.
 */
package com.ixtarex.zmyd.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal bar (experience, score x 20): takes the horizontal progress style unless the layout
 * gives another one.
 */
public class MyProgressBar extends ProgressBar {

    public MyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
