// Stand-in for the app-locker widget library (not served here): draws a lock pattern (cells '1'..'9' as
// PatternView.getPatternString() gives them, row by row from the top left) into a PNG file for the
// password-reminder mail.
package thirdparty.locker.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class PatternImageHelper {
    private static final int GRID = 3;

    private PatternImageHelper() {
    }

    /** Returns the PNG's path, or "" when it could not be written. */
    public static String createImageForEmail(Context context, char[] pattern, int sizePx) {
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        float cell = sizePx / (float) GRID;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(Color.LTGRAY);
        for (int i = 0; i < GRID * GRID; i++) {
            canvas.drawCircle(centre(i % GRID, cell), centre(i / GRID, cell), cell * 0.12f, paint);
        }

        paint.setColor(0xFF1E88E5);
        paint.setStrokeWidth(cell * 0.08f);
        int previous = -1;
        for (char c : pattern) {
            int index = c - '1';
            if (index < 0 || index >= GRID * GRID) {
                continue;
            }
            float x = centre(index % GRID, cell);
            float y = centre(index / GRID, cell);
            if (previous >= 0) {
                canvas.drawLine(centre(previous % GRID, cell), centre(previous / GRID, cell), x, y, paint);
            }
            canvas.drawCircle(x, y, cell * (previous < 0 ? 0.2f : 0.15f), paint);
            previous = index;
        }

        File file = new File(context.getCacheDir(), "lock_pattern.png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return "";
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static float centre(int column, float cell) {
        return column * cell + cell / 2f;
    }
}
