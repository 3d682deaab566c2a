package com.elbelor.sdk.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

/**
 * A FrameLayout that draws its children turned by a multiple of 90 degrees. PlayerView uses it
 * below API 11, where a view cannot rotate itself; for 90 and 270 the measured width and height
 * are swapped so the turned content fits.
 */
public class RotatableLayout extends FrameLayout {
	private int rotation;

	public RotatableLayout(Context context) {
		super(context);
	}

	public void setCustomRotation(int degrees) {
		rotation = ((degrees % 360) + 360) % 360;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (rotation == 90 || rotation == 270) {
			super.onMeasure(heightMeasureSpec, widthMeasureSpec);
			setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (rotation == 0) {
			super.dispatchDraw(canvas);
			return;
		}
		canvas.save();
		canvas.rotate(rotation, getWidth() / 2f, getHeight() / 2f);
		if (rotation == 90 || rotation == 270) {
			// Children were laid out in the swapped box; centre that box on this one.
			canvas.translate((getWidth() - getHeight()) / 2f, (getHeight() - getWidth()) / 2f);
		}
		super.dispatchDraw(canvas);
		canvas.restore();
	}
}
