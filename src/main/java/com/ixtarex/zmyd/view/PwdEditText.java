/*
 * Draws a digits-only password field as six boxes with a filled dot for each typed character, and
 * calls the listener when the text reaches six characters. The constructor fixes the input type,
 * caps the length with a LengthFilter and prepares both paints. onTextChanged redraws after every
 * edit and fires the callback. onDraw draws only from the text's length, without calling super, so
 * the digits themselves are never drawn.
 */
package com.ixtarex.zmyd.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Six-box pay password field: each typed digit shows as a dot in its own box, and the listener is
 * told once all six digits are in.
 */
public class PwdEditText extends EditText {

    /**
     * The number of boxes drawn and the most characters the filter lets in.
     */
    private static final int PWD_LENGTH = 6;

    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnInputFinishListener onInputFinishListener;

    public PwdEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The LengthFilter blocks a seventh character, so the text never outgrows the box count
        // and onDraw never draws a dot past the last box.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(PWD_LENGTH)});
        setCursorVisible(false);
        setLongClickable(false);
        setBackgroundColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
        borderPaint.setColor(Color.parseColor("#a9a9a9"));
        dotPaint.setColor(Color.parseColor("#333333"));
    }

    public void setOnInputFinishListener(OnInputFinishListener onInputFinishListener) {
        this.onInputFinishListener = onInputFinishListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The 2 px leave room for the border, which is inset by 1 px on each side; a 602 px wide
        // view gives 100 px boxes.
        float boxWidth = (getWidth() - 2f) / PWD_LENGTH;
        float height = getHeight();
        canvas.drawRect(1, 1, getWidth() - 1, height - 1, borderPaint);
        for (int i = 1; i < PWD_LENGTH; i++) {
            canvas.drawLine(1 + boxWidth * i, 1, 1 + boxWidth * i, height - 1, borderPaint);
        }
        // The dot follows the smaller of box width and height: 100 px boxes in an 80 px tall view
        // give a 10 px radius.
        float radius = Math.min(boxWidth, height) / 8;
        for (int i = 0; i < getText().length(); i++) {
            // Dot i sits in the middle of box i; with 100 px boxes, i = 2 lands at x = 251.
            canvas.drawCircle(1 + boxWidth * (i + 0.5f), height / 2, radius, dotPaint);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        invalidate();
        // Fires on every change that leaves exactly six characters, so deleting one digit and
        // typing it again fires the listener a second time.
        if (onInputFinishListener != null && text.length() == PWD_LENGTH) {
            onInputFinishListener.onInputFinished(text.toString());
        }
    }

    public interface OnInputFinishListener {
        void onInputFinished(String password);
    }
}
