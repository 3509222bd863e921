/*
 * Lets the user pick a square crop of the shared static sourceBitmap by dragging and pinching the
 * picture under a fixed square window. One Matrix holds where the picture sits: onSizeChanged sets
 * its first value, the scale detector and one-finger moves change it with postScale and
 * postTranslate, and keepFrameCovered corrects it after each change and pushes it to the
 * ImageView. dispatchDraw paints the shade and border over the picture. clip() draws sourceBitmap
 * again with the same matrix into a bitmap cut at the frame, so the result matches what is on
 * screen. sourceBitmap must be set before the view is built, because the constructor hands it to
 * the ImageView.
 */
package com.ixtarex.zmyd.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixtarex.zmyd.unit.DensityUtil;

/**
 * Shows sourceBitmap under a square frame; the picture can be dragged and pinch-zoomed but always
 * covers the frame, and clip() returns the part inside the frame.
 */
public class ClipImageLayout extends RelativeLayout {

    /**
     * The picture to crop, handed over by the screen that starts CropImageActivity.
     */
    public static Bitmap sourceBitmap;

    private ImageView imageView;
    /**
     * Maps bitmap pixels to view coordinates; the displayed ImageView, keepFrameCovered and clip()
     * all read this one object, so they stay in step.
     */
    private Matrix matrix = new Matrix();
    /**
     * Stays empty until onSizeChanged runs; clip() and the covering checks rely on layout having
     * set it.
     */
    private RectF frame = new RectF();
    private Paint shadePaint = new Paint();
    private Paint borderPaint = new Paint();
    private ScaleGestureDetector scaleDetector;
    /**
     * Last touch position. It is updated on every event so the next ACTION_MOVE pans by the
     * difference. It is also updated during pinches, so a finger left down after a pinch does not
     * jump.
     */
    private float lastX, lastY;

    public ClipImageLayout(Context context) {
        super(context);
        imageView = new ImageView(context);
        // With the MATRIX scale type the ImageView draws with whatever matrix setImageMatrix gives
        // it, instead of fitting the picture itself.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageBitmap(sourceBitmap);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.BLACK);
        shadePaint.setColor(Color.parseColor("#99000000"));
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(DensityUtil.dpToPx(context, 1));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scales about the fingers' focus point. Each factor is relative to the previous
                // scale event, so the zoom builds up inside the matrix.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                // A pinch in can make the picture smaller than the frame; this scales it back up
                // and also pushes the new matrix to the view.
                keepFrameCovered();
                return true;
            }
        });
    }

    /**
     * The frame is the widest centred square with 20dp on each side; the picture starts scaled to
     * just cover it, centred.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: a 1080x1920 view where 20dp is 60px gives side 960 and a frame from (60, 480)
        // to (1020, 1440).
        float side = Math.min(w, h) - 2 * DensityUtil.dpToPx(getContext(), 20);
        frame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        if (sourceBitmap != null) {
            // Max, not min, so the shorter bitmap side fills the frame. A 2000x1000 bitmap with
            // side 960 gives max(0.48, 0.96) = 0.96, which makes it 1920x960.
            float scale = Math.max(side / sourceBitmap.getWidth(), side / sourceBitmap.getHeight());
            matrix.setScale(scale, scale);
            // Centres the scaled bitmap in the view, and the view's centre is also the frame's
            // centre.
            matrix.postTranslate((w - sourceBitmap.getWidth() * scale) / 2, (h - sourceBitmap.getHeight() * scale) / 2);
            imageView.setImageMatrix(matrix);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sourceBitmap == null) {
            // With no bitmap there is nothing for keepFrameCovered to measure, so touches are not
            // consumed.
            return false;
        }
        // The detector sees each event first, so isInProgress below already reflects a pinch this
        // event started.
        scaleDetector.onTouchEvent(event);
        // Only one-finger moves pan. While a pinch is in progress the pan is skipped, so the
        // picture does not slide as it scales.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && !scaleDetector.isInProgress()) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            keepFrameCovered();
        }
        // Recorded for every action, ACTION_DOWN included, so the first move is measured from the
        // touch-down point.
        lastX = event.getX();
        lastY = event.getY();
        // Returning true after ACTION_DOWN keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Scales back up and moves the picture so that no part of the frame is left uncovered.
     */
    private void keepFrameCovered() {
        // Maps the bitmap's own rectangle through the matrix to find where it sits on screen.
        RectF bounds = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        matrix.mapRect(bounds);
        if (bounds.width() < frame.width() || bounds.height() < frame.height()) {
            // Smallest factor that brings both sides up to the frame. Bounds of 800x1600 against a
            // 960 frame give max(1.2, 0.6) = 1.2, which yields 960x1920, scaled about the frame's
            // centre.
            float scale = Math.max(frame.width() / bounds.width(), frame.height() / bounds.height());
            matrix.postScale(scale, scale, frame.centerX(), frame.centerY());
            // Mapped again because the postScale moved and resized the picture.
            bounds.set(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            matrix.mapRect(bounds);
        }
        // The picture is now at least as large as the frame, so at most one edge per axis can be
        // inside it. The shift moves that edge out to the frame's edge: a left of 100 against
        // frame.left 60 shifts by -40.
        float dx = bounds.left > frame.left ? frame.left - bounds.left
                : bounds.right < frame.right ? frame.right - bounds.right : 0;
        float dy = bounds.top > frame.top ? frame.top - bounds.top
                : bounds.bottom < frame.bottom ? frame.bottom - bounds.bottom : 0;
        matrix.postTranslate(dx, dy);
        imageView.setImageMatrix(matrix);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Four shade rectangles around the frame, not one over the whole view, so the frame area
        // stays clear. They are drawn after super.dispatchDraw so they cover the picture.
        canvas.drawRect(0, 0, getWidth(), frame.top, shadePaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shadePaint);
        canvas.drawRect(frame, borderPaint);
    }

    /**
     * The picture inside the frame, at the frame's size on screen.
     */
    public Bitmap clip() {
        // The output has the frame's on-screen size in pixels, not the bitmap's own resolution.
        // The int cast drops any fractional part of the sides.
        Bitmap clipped = Bitmap.createBitmap((int) frame.width(), (int) frame.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(clipped);
        // Shifting by the frame's top-left makes that corner the new bitmap's origin. Drawing with
        // the view's matrix then lands exactly the framed part in it.
        canvas.translate(-frame.left, -frame.top);
        canvas.drawBitmap(sourceBitmap, matrix, null);
        return clipped;
    }
}
