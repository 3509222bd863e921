/*
 * Drives the header icon of a pull-to-refresh loading layout by rotating it. While the user pulls,
 * onPullImpl turns the icon through a matrix about the centre recorded by onLoadingDrawableSet.
 * Once refreshing starts, an endless rotate animation spins it. resetImpl stops that animation and
 * restores the identity matrix, and the pull and release hooks do nothing.
 */
package com.handmark.pulltorefresh.library.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.R;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;

/**
 * 旋转样式的刷新布局
 */
public class e extends LoadingLayout {
    static final int a = 1200; // 动画时长
    private final Animation h; // 动画
    private final Matrix i; // 图标旋转矩阵
    private final boolean l; // 下拉时是否跟随旋转

    /**
     * Stay at 0 until a non-null drawable is set, so until then the icon turns about its top-left
     * corner.
     */
    private float j, k;// 图标中心坐标

    /**
     * 构造函数
     *
     * @param context
     * @param mode            模式
     * @param scrollDirection 滚动方向
     * @param attrs           自定义属性
     */
    public e(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
        super(context, mode, scrollDirection, attrs);

        // 自定义属性，需要引用库
        l = attrs.getBoolean(R.styleable.PullToRefresh_ptrRotateDrawableWhilePulling, true);

        // 图标设置
        mHeaderImage.setScaleType(ImageView.ScaleType.MATRIX);
        // Scale type MATRIX makes the image draw through this matrix, which starts as identity and
        // is later rewritten by onPullImpl and k().
        i = new Matrix();// 旋转矩阵
        mHeaderImage.setImageMatrix(i);// 图片

        // 旋转动画
        h = new RotateAnimation(0, 720, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // With a linear interpolator, turning 0 to 720 degrees over a restarting forever gives a
        // steady 600 degrees per second.
        h.setInterpolator(new LinearInterpolator());// 插值器
        h.setDuration(a);// 时长
        h.setRepeatCount(Animation.INFINITE);// 循环
        h.setRepeatMode(Animation.RESTART);// 模式
    }

    /**
     * 记录图标中心点
     *
     * @param imageDrawable
     */
    @Override
    public void onLoadingDrawableSet(Drawable imageDrawable) {
        if (null != imageDrawable) {
            // Math.round gives whole pixels; for example, a drawable 45 pixels wide gives 23.
            j = Math.round(imageDrawable.getIntrinsicWidth() / 2f);
            k = Math.round(imageDrawable.getIntrinsicHeight() / 2f);
        }
    }

    @Override
    protected void pullToRefreshImpl() {
    }

    /**
     * 根据下拉比例旋转图标
     *
     * @param scaleOfLayout
     */
    @Override
    protected void onPullImpl(float scaleOfLayout) {
        float angle;
        // With l set, the angle grows with the pull and has no cap: scale 0.5 gives 45 degrees and
        // 2 gives 180. Otherwise it stays 0 up to half a pull, then rises to 180 at a full pull,
        // so 0.75 gives 90.
        if (l) {
            angle = scaleOfLayout * 90f;
        } else {
            angle = Math.max(0f, Math.min(180f, scaleOfLayout * 360f - 180f));
        }

        i.setRotate(angle, j, k);// 动画角度
        mHeaderImage.setImageMatrix(i);// 设置
    }

    @Override
    protected void refreshingImpl() {
        mHeaderImage.startAnimation(h);// 开始动画
    }

    @Override
    protected void releaseToRefreshImpl() {
    }

    @Override
    protected void resetImpl() {
        // Stops the spin first, then k() sets the icon back to unrotated so the next pull starts
        // from zero.
        mHeaderImage.clearAnimation(); // 清除
        k(); // 重置
    }

    @Override
    protected int getDefaultDrawableResId() {
        return R.drawable.default_ptr_rotate;// 默认刷新图
    }

    private void k() {
        if (null != i) {
            i.reset();
            mHeaderImage.setImageMatrix(i);
        }
    }
}
