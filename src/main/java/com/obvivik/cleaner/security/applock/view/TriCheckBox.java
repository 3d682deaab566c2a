/*
 * Holds one status number, turns taps into a status change reported to the listener, and draws the
 * box from that status. Status 3 draws an outline, 1 a filled box with a tick, and any other value
 * a filled box with a dash. The box is square, centred in the padded area and sized to its shorter
 * side.
 */
package com.obvivik.cleaner.security.applock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A check box with three states: 1 all checked, 2 some checked, 3 none checked. A tap turns 1 into 3
 * and 2 or 3 into 1, and tells the listener; setCheckStatus changes the state without telling it.
 */
public class TriCheckBox extends View {

    public interface StatusChangeListener {
        void onStatusChanged(TriCheckBox box, int oldStatus, int newStatus);
    }

    private static final int COLOR_CHECKED = 0xFF1E88E5;
    private static final int COLOR_BORDER = 0xFF9E9E9E;

    /**
     * Starts as 1, so a fresh box draws as checked until setCheckStatus says otherwise.
     */
    private int checkStatus = 1;
    private StatusChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final Path mark = new Path();

    public TriCheckBox(Context context) {
        super(context);
        setClickable(true);
    }

    public TriCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setListener(StatusChangeListener listener) {
        this.listener = listener;
    }

    /**
     * No range check: a value other than 1 or 3 is kept and drawn as the dash state, and a tap on
     * it leads to 1.
     */
    public void setCheckStatus(int status) {
        if (checkStatus != status) {
            checkStatus = status;
            invalidate();
        }
    }

    @Override
    public boolean performClick() {
        int oldStatus = checkStatus;
        // 1 goes to 3; 2, 3 and any other value go to 1, so a tap never produces 2.
        checkStatus = 1 == oldStatus ? 3 : 1;
        invalidate();
        if (listener != null) {
            listener.onStatusChanged(this, oldStatus, checkStatus);
        }
        // The status listener has already run by the time super.performClick calls any
        // OnClickListener, so that listener sees the new status.
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 24 dp each way unless the parent fixes or limits the size.
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float side = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (side <= 0) {
            return;
        }
        // Example: a 48 px square with no padding gives stroke 4.8, a box from 4.8 to 43.2 and a
        // corner radius of 6; insetting the box by one stroke keeps the outline inside the view.
        float stroke = side / 10f;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - side) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - side) / 2f;
        box.set(left + stroke, top + stroke, left + side - stroke, top + side - stroke);
        float radius = side / 8f;
        paint.setStrokeWidth(stroke);
        if (3 == checkStatus) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(COLOR_BORDER);
            canvas.drawRoundRect(box, radius, radius, paint);
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(COLOR_CHECKED);
        canvas.drawRoundRect(box, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        mark.reset();
        if (1 == checkStatus) {
            // Tick points as fractions of the box: from (0.22, 0.52) down to (0.42, 0.72) and up
            // to (0.78, 0.30), with y growing downwards.
            mark.moveTo(box.left + box.width() * 0.22f, box.top + box.height() * 0.52f);
            mark.lineTo(box.left + box.width() * 0.42f, box.top + box.height() * 0.72f);
            mark.lineTo(box.left + box.width() * 0.78f, box.top + box.height() * 0.30f);
        } else {
            mark.moveTo(box.left + box.width() * 0.25f, box.centerY());
            mark.lineTo(box.right - box.width() * 0.25f, box.centerY());
        }
        canvas.drawPath(mark, paint);
    }
}
