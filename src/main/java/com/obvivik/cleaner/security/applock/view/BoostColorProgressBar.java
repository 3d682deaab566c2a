/*
 * A View that paints a rounded progress bar in up to two segments. The setters clamp to 0..100 and
 * call invalidate, and onDraw recomputes every rectangle from the current padding and size.
 */
package com.obvivik.cleaner.security.applock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar of 0 to 100: the part of the progress up to the first level is drawn in the
 * first colour, the part above it in the second colour, over a faint track.
 */
public class BoostColorProgressBar extends View {

    /**
     * Split point between the two colours, kept in 0..100.
     */
    private int firstLevel;
    private int progress;
    /**
     * Both colours start as the same translucent white, so the bar looks single-coloured until one
     * of them is changed.
     */
    private int firstProgressColor = 0x7AFFFFFF;
    private int secondProgressColor = 0x7AFFFFFF;
    /**
     * The paint and rect are reused on every draw instead of being allocated in onDraw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public BoostColorProgressBar(Context context) {
        super(context);
    }

    public BoostColorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFirstLevel(int level) {
        firstLevel = Math.max(0, Math.min(100, level));
        invalidate();
    }

    public void setFirstProgressColor(int color) {
        firstProgressColor = color;
        invalidate();
    }

    public void setScoendProgressColor(int color) {
        secondProgressColor = color;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        // Nothing is drawn when the padding leaves no area.
        if (width <= 0 || bottom <= top) {
            return;
        }
        // A radius of half the height gives pill-shaped ends.
        float radius = (bottom - top) / 2f;
        paint.setColor(0x1FFFFFFF);
        rect.set(left, top, left + width, bottom);
        canvas.drawRoundRect(rect, radius, radius, paint);
        // For example, with width 200, firstLevel 60 and progress 80, the first segment spans
        // 0..120 and the second spans 120..160.
        int first = Math.min(progress, firstLevel);
        if (first > 0) {
            paint.setColor(firstProgressColor);
            rect.set(left, top, left + width * first / 100f, bottom);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        if (progress > firstLevel) {
            paint.setColor(secondProgressColor);
            // This branch runs only when progress is above firstLevel, so the first segment ended
            // exactly at firstLevel and the two segments meet.
            rect.set(left + width * firstLevel / 100f, top, left + width * progress / 100f, bottom);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }
}
