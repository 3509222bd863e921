/*
 * An ImageView that plays an animated GIF given as its src resource by decoding it with
 * android.graphics.Movie and drawing the frames itself in onDraw. init reads the src resource id
 * through reflection and the first styleable attribute as autoPlay; when a Movie decodes, the view
 * measures itself to the GIF's size. With autoPlay every draw renders the frame for the elapsed
 * time and invalidates again, looping forever; otherwise the first frame is shown with a centred
 * placeholder until a click plays one full cycle.
 */
package com.ixtarex.zmyd.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.ixtarex.zmyd.R;

import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Loader for Gif images
 */
public class GifImageView extends ImageView implements View.OnClickListener {
    private Movie movie;
    private long startTime;
    private int movieWidth,movieHeight;
    private boolean autoPlay;
    private boolean playing;
    private Bitmap placeholderBitmap;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GifImageView);
        // Index 0 is the first attribute declared in the GifImageView styleable; it is read before
        // getResourceId because that method recycles the array.
        boolean autoPlayAttr = a.getBoolean(0,false);
        int resId = getResourceId(a);

        if (resId != 0) {
            InputStream is = getResources().openRawResource(resId);
            movie = Movie.decodeStream(is);
            if (movie != null) {
                autoPlay = autoPlayAttr;
                // The width and height from this bitmap decode of the same stream are what
                // onMeasure reports and what the placeholder is centred against.
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                movieWidth = bitmap.getWidth();
                movieHeight = bitmap.getHeight();
                bitmap.recycle();
                // In click-to-play mode the placeholder is loaded and the view listens to its own
                // clicks to start one playback.
                if(!autoPlay){
                    placeholderBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.bg_white);
                    setOnClickListener(this);
                }
            }
        }
    }

    /**
     * Reads the TypedArray's internal mValue TypedValue by reflection; any failure returns 0,
     * which init treats as no GIF. The array is recycled in finally, so callers must not read it
     * afterwards.
     */
    public int getResourceId(TypedArray a) {// 获取src属性的资源id
        try {
            Field value = TypedArray.class.getDeclaredField("mValue");
            value.setAccessible(true);
            TypedValue typedValue = (TypedValue) value.get(a);
            return typedValue.resourceId;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The listener is registered on this view, so a click on it starts playback and the redraw
        // begins animating.
        if(v.getId()==getId()){
            playing=true;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
        }else {
            if(autoPlay){
                drawFrame(canvas);
                invalidate();
            }else {
                if(playing){
                    // drawFrame reports true once a full duration has elapsed, which ends the
                    // single play; the following redraw then falls back to the placeholder branch.
                    if(drawFrame(canvas)){
                        playing=false;
                    }
                    invalidate();
                }else {
                    movie.setTime(0);
                    movie.draw(canvas,0,0);
                    // For a 200x100 GIF and a 40x40 placeholder the offset is (80, 30), centring
                    // it over the first frame.
                    int placeX = (movieWidth-placeholderBitmap.getWidth())/2;
                    int placeY = (movieHeight-placeholderBitmap.getHeight())/2;
                    canvas.drawBitmap(placeholderBitmap,placeX,placeY,null);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (movie != null) {
            setMeasuredDimension(movieWidth, movieHeight);
        }
    }

    /**
     * A startTime of 0 means not started, so the first call anchors it, and a zero duration is
     * treated as 1000 ms. For example, with an 800 ms duration, 1000 ms after the start relTime is
     * 200 and isDone is true, and startTime is reset so the next call starts a new cycle.
     */
    public boolean drawFrame(Canvas canvas){
        long now = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = now;
        }
        int duration = movie.duration(); //获取这张gif时长(毫秒)
        if (duration == 0) {
            duration = 1000;
        }
        int relTime = (int) ((now - startTime) % duration);
        movie.setTime(relTime);
        movie.draw(canvas, 0, 0);
        boolean isDone = (now - startTime) >= duration;
        if(isDone){
            startTime = 0;
        }
        return isDone;
    }

}
