package com.cydavel.ccreader.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cydavel.ccreader.application.ReaderApplication;

/**
 * Stored reading settings: font size (sp), line spacing level and, through ReadTheme, the theme.
 * A ReadConfig object answers the current theme's colours for a reader view.
 */
public class ReadConfig {
	private static final String KEY_FONT_SIZE = "font_size";
	private static final String KEY_LINE_SPACING = "line_spacing";
	public static final int DEFAULT_FONT_SIZE = 18;
	public static final int MIN_FONT_SIZE = 12;
	public static final int MAX_FONT_SIZE = 36;
	/** Extra space above and below each line, in dp, by level 0..2. */
	private static final int[] LINE_SPACINGS = {3, 6, 10};

	private Context context;

	public ReadConfig(Context context) {
		this.context = context;
	}

	public int getTextColor() {
		return ReadTheme.getTextColor(getBackgroundIndex());
	}

	public int getBackgroundIndex() {
		return ReadTheme.getReadTheme(context);
	}

	public int getBackgroundColor() {
		return ReadTheme.getBackgroundColor(getBackgroundIndex());
	}

	/** Font size in sp; a book without its own size uses the app's. */
	public static int getFontSizeSp(Context context, String bookId) {
		SharedPreferences prefs = ReadTheme.prefs(context);
		return prefs.getInt(KEY_FONT_SIZE + "_" + bookId, prefs.getInt(KEY_FONT_SIZE, DEFAULT_FONT_SIZE));
	}

	/** Font size in pixels. */
	public static int getFontSize(String bookId) {
		Context context = ReaderApplication.getContext();
		return (int) (getFontSizeSp(context, bookId) * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	public static void setFontSize(Context context, int sp) {
		sp = Math.max(MIN_FONT_SIZE, Math.min(MAX_FONT_SIZE, sp));
		ReadTheme.prefs(context).edit().putInt(KEY_FONT_SIZE, sp).apply();
	}

	public static int getLineSpacingLevel(Context context) {
		return ReadTheme.prefs(context).getInt(KEY_LINE_SPACING, 1);
	}

	public static void setLineSpacingLevel(Context context, int level) {
		level = Math.max(0, Math.min(LINE_SPACINGS.length - 1, level));
		ReadTheme.prefs(context).edit().putInt(KEY_LINE_SPACING, level).apply();
	}

	/** Line spacing in pixels. */
	public static int getLineSpacing(Context context) {
		return (int) (LINE_SPACINGS[getLineSpacingLevel(context)] * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
