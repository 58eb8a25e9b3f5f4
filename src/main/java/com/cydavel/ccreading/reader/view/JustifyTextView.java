/*
 * Draws the text itself line by line, using the TextView's Layout only for where lines break and
 * where their baselines sit. A line that ends a paragraph is drawn left-aligned, and any other
 * line has its leftover width shared equally between its characters.
 */
package com.cydavel.ccreading.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that spreads every line but the last of a paragraph over the full width.
 */
public class JustifyTextView extends TextView {

	public JustifyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Layout layout = getLayout();
		// No layout exists before the first measure, so the stock drawing is used.
		if (layout == null) {
			super.onDraw(canvas);
			return;
		}
		TextPaint paint = getPaint();
		// Color and drawable state are set by hand because drawing through the paint skips what
		// TextView would apply.
		paint.setColor(getCurrentTextColor());
		paint.drawableState = getDrawableState();
		String text = getText().toString();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		for (int i = 0; i < layout.getLineCount(); i++) {
			String line = text.substring(layout.getLineStart(i), layout.getLineEnd(i));
			boolean paragraphEnd = i == layout.getLineCount() - 1 || line.endsWith("\n");
			line = line.replace("\n", "");
			float y = getPaddingTop() + layout.getLineBaseline(i);
			// A single character has no gap to widen, and gap would otherwise divide by zero.
			if (paragraphEnd || line.length() < 2) {
				canvas.drawText(line, getPaddingLeft(), y, paint);
			} else {
				drawJustified(canvas, line, y, width, paint);
			}
		}
	}

	private void drawJustified(Canvas canvas, String line, float y, int width, TextPaint paint) {
		// Width 300 with a line of 7 chars measuring 240 gives 60 / 6 = 10 px added after each
		// character; the last character ends near the right edge.
		float gap = (width - paint.measureText(line)) / (line.length() - 1);
		float x = getPaddingLeft();
		for (int i = 0; i < line.length(); i++) {
			String c = String.valueOf(line.charAt(i));
			canvas.drawText(c, x, y, paint);
			x += paint.measureText(c) + gap;
		}
	}
}
