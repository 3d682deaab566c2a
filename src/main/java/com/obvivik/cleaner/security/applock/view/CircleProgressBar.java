/*
 * A View that strokes a full background ring and a progress arc in a centred square. The arc
 * starts at twelve o'clock and its length is proportional to progress. setProgressAnim stores a
 * target, and startCustomAnimation runs a ValueAnimator from the current progress to that target.
 * Each frame goes through setProgress, which clamps and invalidates. The animator is cancelled
 * when a new animation starts or when the view is detached.
 */
package com.obvivik.cleaner.security.applock.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that shows a progress of 0 to 100: a background ring and a progress arc from the top,
 * clockwise. setProgressAnim, setAnimationDuration and startCustomAnimation animate it to a value.
 */
public class CircleProgressBar extends View {

    private int progress;
    private int animTarget;
    /**
     * Duration in milliseconds, read when startCustomAnimation builds the animator.
     */
    private long animationDuration = 1000L;
    private int circlePaintColor = 0xFF00C8C3;
    private int circleProgressBgColor = 0x3D56B2BA;
    private float circleWidth;
    private ValueAnimator animator;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleProgressBar(Context context) {
        super(context);
        init();
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The default stroke is 3 dp converted to pixels, while setCircleWidth takes raw pixels.
        circleWidth = 3 * getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        // Round caps make the ends of the arc rounded.
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setCirclePaintColor(int color) {
        circlePaintColor = color;
        invalidate();
    }

    public void setCircleProgressBgColor(int color) {
        circleProgressBgColor = color;
        invalidate();
    }

    public void setCircleWidth(int width) {
        circleWidth = width;
        invalidate();
    }

    /** The value startCustomAnimation animates to. */
    public void setProgressAnim(int target) {
        animTarget = Math.max(0, Math.min(100, target));
    }

    public void setAnimationDuration(long duration) {
        animationDuration = duration;
    }

    public void startCustomAnimation() {
        // Cancelling the previous animator keeps two animators from setting progress alternately.
        if (animator != null) {
            animator.cancel();
        }
        // Starting from the current progress lets a restart continue from what is on screen.
        animator = ValueAnimator.ofInt(progress, animTarget);
        animator.setDuration(animationDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setProgress((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This stops further frame updates once the view is off screen.
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring fits the smaller side and is centred along the other.
        float size = Math.min(getWidth(), getHeight());
        if (size <= circleWidth) {
            return;
        }
        float half = circleWidth / 2f;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        // The oval is inset by half the stroke so the stroke stays inside the square. For example,
        // a 100x60 view with stroke 6 gives size 60, left 20, and an oval of 23..77 by 3..57.
        oval.set(left + half, top + half, left + size - half, top + size - half);
        paint.setStrokeWidth(circleWidth);
        paint.setColor(circleProgressBgColor);
        canvas.drawArc(oval, 0f, 360f, false, paint);
        if (progress > 0) {
            paint.setColor(circlePaintColor);
            // An angle of -90 starts at the top, and a progress of 25 sweeps 90 degrees clockwise.
            canvas.drawArc(oval, -90f, 360f * progress / 100f, false, paint);
        }
    }
}
