/*
 * Lets ImageView measure first. Then, when there is a drawable with a positive intrinsic width and
 * height and the height spec is not EXACTLY, it replaces the height with the measured width scaled
 * by the image's height-to-width ratio.
 */
package com.ixtarex.zmyd.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView whose height follows its width in the proportions of its image, unless the layout
 * fixes the height.
 */
public class ScaleImageView extends ImageView {

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.EXACTLY) {
            int width = getMeasuredWidth();
            // Integer math multiplies before dividing: a 1080 px width and a 400 x 300 image give
            // 1080 * 300 / 400 = 810.
            setMeasuredDimension(width, width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
        }
    }
}
