package com.cydavel.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

/**
 * Draws a page background bitmap over the area (0, 0, width, height).
 */
public class DrawUtil {
	/** Stretches the bitmap over the area. */
	public static final int MODE_STRETCH = 0;
	/** Repeats the bitmap at its own size. */
	public static final int MODE_TILE = 1;

	public static void drawBackground(Canvas canvas, Bitmap bitmap, int width, int height, int mode) {
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		if (mode == MODE_TILE) {
			paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
			canvas.drawRect(0, 0, width, height, paint);
		} else {
			canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), paint);
		}
	}
}
