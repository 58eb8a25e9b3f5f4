package com.cydavel.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws a page background bitmap over the area (0, 0, width, height).
 */
public class DrawUtil {
	/** Stretches the bitmap over the area. */
	public static final int MODE_STRETCH = 0;

	private static final Paint PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);

	public static void drawBackground(Canvas canvas, Bitmap bitmap, int width, int height, int mode) {
		canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), PAINT);
	}
}
