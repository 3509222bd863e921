/*
 * Measures the grid against an AT_MOST height limit far larger than any screen. With that limit
 * GridView reports the full height of all its rows, so an enclosing ScrollView scrolls the whole
 * grid; the width spec is passed through unchanged.
 */
package com.ixtarex.zmyd.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView for use inside a ScrollView: it measures to the full height of all its rows, so the
 * outer ScrollView does the scrolling.
 */
public class MyGridViewForScrollView extends GridView {

    public MyGridViewForScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting right by 2 keeps the size within the bits that MeasureSpec keeps for the size,
        // since its top two bits hold the mode.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
