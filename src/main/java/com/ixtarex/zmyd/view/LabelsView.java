/*
 * Flow layout whose children are TextView labels made by setLabels and tagged with their index.
 * onMeasure and onLayout use the same wrapping rule, so the measured height matches the rows that
 * are placed. A click goes through setSelects, which updates every label, and then to the optional
 * listener.
 */
package com.ixtarex.zmyd.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.unit.DensityUtil;

import java.util.ArrayList;

/**
 * Flow layout of text labels that wrap onto new rows; one label at a time is selected (a spec
 * option), and a click selects the clicked label and tells the listener.
 */
public class LabelsView extends ViewGroup implements View.OnClickListener {

    private int spacing;
    private OnLabelClickListener onLabelClickListener;

    public LabelsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = DensityUtil.dpToPx(context, 8);
    }

    public void setLabels(ArrayList<String> labels) {
        removeAllViews();
        int padding = DensityUtil.dpToPx(getContext(), 6);
        for (int i = 0; i < labels.size(); i++) {
            TextView label = new TextView(getContext());
            label.setText(labels.get(i));
            label.setTextSize(13);
            label.setPadding(padding * 2, padding, padding * 2, padding);
            // The index tag is what onClick and setSelects use as the label's position.
            label.setTag(i);
            label.setOnClickListener(this);
            addView(label);
            // No label is selected after setLabels; the caller selects one with setSelects.
            showSelected(label, false);
        }
    }

    /**
     * Selects the label at this position and unselects all others.
     */
    public void setSelects(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // A position out of range unselects every label. The cast expects every child to be a
            // label.
            showSelected((TextView) getChildAt(i), i == position);
        }
    }

    public void setOnLabelClickListener(OnLabelClickListener onLabelClickListener) {
        this.onLabelClickListener = onLabelClickListener;
    }

    private void showSelected(TextView label, boolean selected) {
        label.setSelected(selected);
        label.setBackgroundResource(selected ? R.drawable.spec_blue : R.drawable.spec_gray);
        label.setTextColor(Color.parseColor(selected ? "#4b5996" : "#a9a9a9"));
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        setSelects(position);
        if (onLabelClickListener != null) {
            onLabelClickListener.onLabelClick(v, ((TextView) v).getText().toString(), position);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // AT_MOST caps each label at the row's width, and the height is left free.
        measureChildren(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int lineWidth = 0, lineHeight = 0, height = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A new row starts only when the current row already has a label, so a label as wide
            // as the row still gets a row of its own. Example with maxWidth 300, spacing 16 and
            // labels of 120: 0 → 136 → 272, and then 272 + 120 > 300 wraps the third label.
            if (lineWidth > 0 && lineWidth + child.getMeasuredWidth() > maxWidth) {
                height += lineHeight + spacing;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += child.getMeasuredWidth() + spacing;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
            // lineWidth carries a trailing spacing, which is taken off here.
            width = Math.max(width, lineWidth - spacing);
        }
        // Adds the last row's height, which the loop never added; rows after the first each add
        // one spacing.
        height += lineHeight + getPaddingTop() + getPaddingBottom();
        // resolveSize respects an exact or maximum size from the parent over the content size.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Same test as onMeasure, with x including the left padding and maxRight excluding the
            // right padding.
            if (x > getPaddingLeft() && x + child.getMeasuredWidth() > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + spacing;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
    }

    public interface OnLabelClickListener {
        void onLabelClick(View label, String labelText, int position);
    }
}
