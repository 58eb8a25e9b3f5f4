package com.cydavel.ccreader.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.application.ReaderApplication;

/**
 * The reader's themes: 0 day, 1 night, 2 green, 3 paper (a bitmap background), 4 rose. The theme
 * chosen decides the page background and the colours of the text, progress bar and clock.
 */
public class ReadTheme {
	static final String PREFS = "read_config";
	private static final String KEY_THEME = "read_theme";

	private static final int[] BACKGROUND_COLORS = {0xFFF5F1E6, 0xFF1A1A1A, 0xFFCCE8CF, 0xFFE8D9B5, 0xFFF7E1E1};
	private static final int[] TEXT_COLORS = {0xFF333333, 0xFF7FA3A3, 0xFF2B3B2C, 0xFF4A3B28, 0xFF4A2B2B};
	private static final int[] PROGRESS_BG_COLORS = {0xFFD8D2C4, 0xFF333333, 0xFFA9CBAC, 0xFFCDBB92, 0xFFE7B9B9};
	private static final int[] PROGRESS_COLORS = {0xFF8C7B5A, 0xFF3FA7B5, 0xFF3E8E47, 0xFF8A6A3A, 0xFFC0504D};
	/** Bitmap backgrounds by theme; 0 means a plain colour. */
	private static final int[] BACKGROUND_DRAWABLES = {0, 0, 0, R.drawable.reader_bg_paper, 0};

	public static final int THEME_COUNT = BACKGROUND_COLORS.length;

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static int clamp(int theme) {
		return theme < 0 || theme >= THEME_COUNT ? 0 : theme;
	}

	public static int getReadTheme(Context context) {
		return prefs(context).getInt(KEY_THEME, 0);
	}

	public static void setReadTheme(Context context, int theme) {
		prefs(context).edit().putInt(KEY_THEME, clamp(theme)).apply();
	}

	/** 1 is night mode. */
	public static int getThemeMode(Context context) {
		return getReadTheme(context);
	}

	/** The theme the pages of a book are drawn with; books without their own use the app's. */
	public static int getBackground(String bookId) {
		SharedPreferences prefs = prefs(ReaderApplication.getContext());
		return prefs.getInt(KEY_THEME + "_" + bookId, prefs.getInt(KEY_THEME, 0));
	}

	/** The drawable of a theme's bitmap background, 0 for a plain colour. */
	public static int getBackground(int theme) {
		return BACKGROUND_DRAWABLES[clamp(theme)];
	}

	public static boolean isPlainColor(int theme) {
		return getBackground(theme) == 0;
	}

	public static int getBackgroundColor(int theme) {
		return BACKGROUND_COLORS[clamp(theme)];
	}

	public static int getTextColor(int theme) {
		return TEXT_COLORS[clamp(theme)];
	}

	public static int getProgressBgColor(int theme) {
		return PROGRESS_BG_COLORS[clamp(theme)];
	}

	public static int getProgressColor(int theme) {
		return PROGRESS_COLORS[clamp(theme)];
	}
}
