// Stand-in for the app-locker widget library (not served here): a square grid of cells (3x3 unless
// setSize says otherwise) on which a touch drags out a pattern. getPatternString() gives the cells in the
// order touched, each as one character '1' + index, counted row by row from the top left.
package thirdparty.locker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a drag into an ordered list of grid cell indices, each cell at most once. A down event
 * clears the old pattern and starts a drag. Each move adds any cell whose inner circle, 0.35 of a
 * cell side in radius, holds a recorded or current touch point. Up ends the drag with
 * onPatternDetected, or with onPatternCleared if no cell was hit. Cells fill the largest centred
 * square inside the padding, so a 300x300 view of size 3 has cells 100 wide. Disabled input
 * refuses touches, and onDraw colours and links the touched dots blue, or red in Wrong mode.
 */
public class PatternView extends View {
    public enum DisplayMode {
        Correct, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded();

        void onPatternDetected();
    }

    private static final int COLOR_CELL = 0xFFB0B0B0;
    private static final int COLOR_CORRECT = 0xFF42A5F5;
    private static final int COLOR_WRONG = 0xFFE53935;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> pattern = new ArrayList<Integer>();
    private int size = 3;
    private boolean inputEnabled = true;
    private boolean inProgress;
    private float touchX;
    private float touchY;
    private DisplayMode displayMode = DisplayMode.Correct;
    private OnPatternListener listener;

    public PatternView(Context context) {
        super(context);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSize(int size) {
        this.size = size;
        pattern.clear();
        invalidate();
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void clearPattern() {
        pattern.clear();
        inProgress = false;
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    public String getPatternString() {
        StringBuilder sb = new StringBuilder();
        for (int index : pattern) {
            sb.append((char) ('1' + index));
        }
        return sb.toString();
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public void disableInput() {
        inputEnabled = false;
    }

    public void enableInput() {
        inputEnabled = true;
    }

    private float cellSide() {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.min(w, h) / (float) size;
    }

    private float centreX(int index) {
        float cell = cellSide();
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - cell * size) / 2f;
        return left + (index % size) * cell + cell / 2f;
    }

    private float centreY(int index) {
        float cell = cellSide();
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - cell * size) / 2f;
        return top + (index / size) * cell + cell / 2f;
    }

    /** The cell whose circle holds (x, y), or -1. */
    private int cellAt(float x, float y) {
        float reach = cellSide() * 0.35f;
        for (int i = 0; i < size * size; i++) {
            float dx = x - centreX(i);
            float dy = y - centreY(i);
            if (dx * dx + dy * dy <= reach * reach) {
                return i;
            }
        }
        return -1;
    }

    private void addCellAt(float x, float y) {
        int cell = cellAt(x, y);
        if (cell < 0 || pattern.contains(cell)) {
            return;
        }
        if (pattern.isEmpty() && listener != null) {
            listener.onPatternStart();
        }
        pattern.add(cell);
        if (listener != null) {
            listener.onPatternCellAdded();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                inProgress = true;
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    addCellAt(touchX, touchY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (inProgress) {
                    inProgress = false;
                    if (listener != null) {
                        if (pattern.isEmpty()) {
                            listener.onPatternCleared();
                        } else {
                            listener.onPatternDetected();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cellSide();
        if (cell <= 0) {
            return;
        }
        int active = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < size * size; i++) {
            paint.setColor(pattern.contains(i) ? active : COLOR_CELL);
            canvas.drawCircle(centreX(i), centreY(i), cell * 0.1f, paint);
        }

        paint.setColor(active);
        paint.setStrokeWidth(cell * 0.06f);
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < pattern.size(); i++) {
            int index = pattern.get(i);
            canvas.drawCircle(centreX(index), centreY(index), cell * 0.3f, paint);
            if (i > 0) {
                int previous = pattern.get(i - 1);
                canvas.drawLine(centreX(previous), centreY(previous), centreX(index), centreY(index), paint);
            }
        }
        if (inProgress && !pattern.isEmpty()) {
            int last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centreX(last), centreY(last), touchX, touchY, paint);
        }
    }
}
