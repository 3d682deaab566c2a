package com.elbelor.sdk.ui.view.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a NinePatchDrawable from a bitmap that still carries the 1-px nine-patch border (as a
 * .9.png does before aapt compiles it): black pixels on the top and left edges mark the
 * stretchable columns and rows, on the bottom and right edges the content padding. The embedded
 * images are decoded with density scaling, so a mark is any dark, mostly opaque border pixel.
 */
public final class NinePatchBitmapFactory {
	private static final int NO_COLOR = 0x00000001;

	private NinePatchBitmapFactory() {
	}

	public static Drawable createNinePatchDrawable(Resources res, Bitmap bitmap) {
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		if (width < 3 || height < 3) {
			return new BitmapDrawable(res, bitmap);
		}
		final List<Integer> xDivs = markedRanges(bitmap, true, 0);
		final List<Integer> yDivs = markedRanges(bitmap, false, 0);
		final Bitmap content = Bitmap.createBitmap(bitmap, 1, 1, width - 2, height - 2);
		if (xDivs.isEmpty() || yDivs.isEmpty()) {
			return new BitmapDrawable(res, content);
		}

		final Rect padding = new Rect();
		final List<Integer> xPad = markedRanges(bitmap, true, height - 1);
		final List<Integer> yPad = markedRanges(bitmap, false, width - 1);
		if (!xPad.isEmpty()) {
			padding.left = xPad.get(0);
			padding.right = (width - 2) - xPad.get(xPad.size() - 1);
		}
		if (!yPad.isEmpty()) {
			padding.top = yPad.get(0);
			padding.bottom = (height - 2) - yPad.get(yPad.size() - 1);
		}

		final byte[] chunk = createChunk(xDivs, yDivs, padding);
		return new NinePatchDrawable(res, content, chunk, padding, null);
	}

	/**
	 * Start/end pairs (in content coordinates) of the black runs along one border line: the row
	 * at y = line when horizontal, else the column at x = line.
	 */
	private static List<Integer> markedRanges(Bitmap bitmap, boolean horizontal, int line) {
		final List<Integer> result = new ArrayList<>();
		final int length = horizontal ? bitmap.getWidth() : bitmap.getHeight();
		boolean inRun = false;
		for (int i = 1; i < length - 1; i++) {
			final int pixel = horizontal ? bitmap.getPixel(i, line) : bitmap.getPixel(line, i);
			final boolean marked = Color.alpha(pixel) >= 0x80 && Color.red(pixel) < 0x40 && Color.green(pixel) < 0x40 && Color.blue(pixel) < 0x40;
			if (marked != inRun) {
				result.add(i - 1);
				inRun = marked;
			}
		}
		if (inRun) {
			result.add(length - 2);
		}
		return result;
	}

	/** The serialized Res_png_9patch chunk that NinePatch reads. */
	private static byte[] createChunk(List<Integer> xDivs, List<Integer> yDivs, Rect padding) {
		final int numColors = (xDivs.size() + 1) * (yDivs.size() + 1);
		final int headerSize = 32;
		final ByteBuffer buffer = ByteBuffer.allocate(headerSize + 4 * (xDivs.size() + yDivs.size() + numColors))
				.order(ByteOrder.nativeOrder());
		buffer.put((byte) 0);
		buffer.put((byte) xDivs.size());
		buffer.put((byte) yDivs.size());
		buffer.put((byte) numColors);
		buffer.putInt(headerSize);
		buffer.putInt(headerSize + 4 * xDivs.size());
		buffer.putInt(padding.left);
		buffer.putInt(padding.right);
		buffer.putInt(padding.top);
		buffer.putInt(padding.bottom);
		buffer.putInt(headerSize + 4 * (xDivs.size() + yDivs.size()));
		for (int x : xDivs) {
			buffer.putInt(x);
		}
		for (int y : yDivs) {
			buffer.putInt(y);
		}
		for (int i = 0; i < numColors; i++) {
			buffer.putInt(NO_COLOR);
		}
		return buffer.array();
	}
}
