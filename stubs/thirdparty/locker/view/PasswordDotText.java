// Stand-in for the app-locker widget library (not served here): the text that shows the PIN typed so far as
// one filled dot per digit, in the current text colour.
package thirdparty.locker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class PasswordDotText extends TextView {
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PasswordDotText(Context context) {
        super(context);
    }

    public PasswordDotText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getText() == null ? 0 : getText().length();
        if (count == 0) {
            return;
        }
        float radius = Math.min(getTextSize() * 0.3f, getHeight() / 3f);
        float step = radius * 3f;
        float x = (getWidth() - step * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        dotPaint.setColor(getCurrentTextColor());
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * step, y, radius, dotPaint);
        }
    }
}
