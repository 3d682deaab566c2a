/*
 * Draws a back layer and a front layer of one-wavelength sine waves around the progress level,
 * each filled down to the bottom edge. The frame runnable advances a shared phase and reposts
 * itself every 30 ms while running is true. onVisibleChanged and onDetachedFromWindow set that
 * flag and drop pending frames.
 */
package com.obvivik.cleaner.security.applock.view.wave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Two sine-wave layers filled from the bottom up to the progress (0 to 100 percent of the height).
 * The waves move while onVisibleChanged was last told VISIBLE and stop otherwise.
 */
public class WaveView extends View {

    /**
     * Each frame adds 0.12 radians, so at about 33 frames a second the waves shift by about 4
     * radians per second.
     */
    private static final long FRAME_DELAY_MS = 30L;
    private static final float PHASE_STEP = 0.12f;

    private int progress;
    private int aboveWaveColor = 0xFF17E269;
    private int belowWaveColor = 0x3217E269;
    private float phase;
    private boolean running;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // A frame already queued when running turns false ends here instead of reposting.
            if (!running) {
                return;
            }
            phase += PHASE_STEP;
            invalidate();
            postDelayed(this, FRAME_DELAY_MS);
        }
    };

    public WaveView(Context context) {
        super(context);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        // Clamped to 0 to 100; at 0 onDraw draws nothing.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setmAboveWaveColor(int color) {
        aboveWaveColor = color;
        invalidate();
    }

    public void setmBlowWaveColor(int color) {
        belowWaveColor = color;
        invalidate();
    }

    /** VISIBLE starts the waves moving; any other value stops them. */
    public void onVisibleChanged(int visibility) {
        // Removing the pending frame first keeps repeated VISIBLE calls from queuing a second
        // frame loop.
        removeCallbacks(frame);
        running = VISIBLE == visibility;
        if (running) {
            postDelayed(frame, FRAME_DELAY_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        running = false;
        removeCallbacks(frame);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0 || progress <= 0) {
            return;
        }
        // Example: height 200 and progress 25 put the mean line at y = 150, with an amplitude of
        // min(10, 12 dp).
        float level = height * (1f - progress / 100f);
        float amplitude = Math.min(height / 20f, 12 * getResources().getDisplayMetrics().density);
        // The back layer is a quarter turn ahead of the front one and drawn first, so the front
        // layer paints over it where they overlap.
        drawWave(canvas, width, height, level, amplitude, phase + (float) Math.PI / 2f, belowWaveColor);
        drawWave(canvas, width, height, level, amplitude, phase, aboveWaveColor);
    }

    private void drawWave(Canvas canvas, int width, int height, float level, float amplitude, float wavePhase, int color) {
        path.reset();
        path.moveTo(0, height);
        // k makes one full sine period span the view's width.
        double k = 2 * Math.PI / width;
        for (int x = 0; x <= width; x += 4) {
            path.lineTo(x, level + amplitude * (float) Math.sin(k * x + wavePhase));
        }
        // Points are taken every 4 px; this extra point reaches the right edge when the width is
        // not a multiple of 4.
        path.lineTo(width, level + amplitude * (float) Math.sin(k * width + wavePhase));
        path.lineTo(width, height);
        path.close();
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }
}
