/*
 * Draws one filled rectangle from the left padding edge, its width being the share progress /
 * maxProgress of the padded width, capped at the full width.
 */
package com.obvivik.cleaner.security.applock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar filled from the left to progress / maxProgress, in the progress colour.
 */
public class PowerBoostProgressBar extends View {

    /**
     * A float, so progress / maxProgress in onDraw divides as float rather than truncating to a
     * whole number.
     */
    private float maxProgress = 100f;
    private int progress;
    private int progressColor = 0x7A00C858;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();

    public PowerBoostProgressBar(Context context) {
        super(context);
    }

    public PowerBoostProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxProgress(float maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 24 x 12 dp when the parent leaves the size open; resolveSize yields to an exact
        // or smaller size from the parent.
        setMeasuredDimension(resolveSize((int) (24 * density), widthMeasureSpec), resolveSize((int) (12 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Zero or negative progress, or a max of zero or less, draws nothing, which also keeps the
        // division below from dividing by zero.
        if (maxProgress <= 0 || progress <= 0) {
            return;
        }
        // Example: progress 50, max 100 and a padded width of 200 px give fraction 0.5 and a right
        // edge 100 px past the left padding; progress 150 is capped at 1 and fills all 200.
        float fraction = Math.min(1f, progress / maxProgress);
        bar.set(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) * fraction,
                getHeight() - getPaddingBottom());
        paint.setColor(progressColor);
        canvas.drawRect(bar, paint);
    }
}
