/*
 * Replaces numbered .gif image tags in text with inline images taken from the app's own drawable
 * resources. One shared instance is kept, built from the first Context passed to getInstance.
 * parseEmojiImages scans the text with a regex, maps each number to a drawable named p plus that
 * number, and puts that image over the whole tag.
 */
package com.cydavel.ccreading.reader.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiSpanParser {
	private static EmojiSpanParser instance;
	private Context appContext;

	private HashMap<List<Integer>, String> spanKeyCache;
	private HashMap<String, ArrayList<String>> tagListCache;

	private EmojiSpanParser(Context context) {
		spanKeyCache = new HashMap<List<Integer>, String>();
		tagListCache = new HashMap<String, ArrayList<String>>();
		appContext = context;
	}

	public static EmojiSpanParser getInstance(Context context) {
		if (instance == null) {
			instance = new EmojiSpanParser(context);
		}
		return instance;
	}

	public SpannableString parseEmojiImages(String content) {
		// The lazy .*? parts keep each match to one tag, and group 1 is the digit run just before
		// .gif; a tag such as <img src="e/12.gif"/> gives 12 and so the resource name p12.
		Pattern pattern = Pattern.compile("<img.*?/(\\d+)\\.gif.*?/>");
		Resources res = appContext.getResources();
		Matcher matcher = pattern.matcher(content);
		SpannableString spanString = new SpannableString(content);
		try {
			while (matcher.find()) {
				int resId = res.getIdentifier("p" + matcher.group(1),
						"drawable", appContext.getPackageName());
				if (matcher.group(1).equals("500")) {
					// getIdentifier returns 0 when no such drawable exists, and the tag is then
					// left as plain text.
					if (resId != 0) {
						Drawable sub = res.getDrawable(resId);
						sub.setBounds(0, 0, sub.getIntrinsicWidth(),
								sub.getIntrinsicHeight());
						ImageSpan span = new ImageSpan(sub);
						spanString.setSpan(span, matcher.start(), matcher.end(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				} else {
					if (resId != 0) {
						Drawable sub = res.getDrawable(resId);
						// Every number other than 500 is drawn 28 pixels smaller in each dimension
						// than the drawable's intrinsic size.
						sub.setBounds(0, 0, sub.getIntrinsicWidth() - 28,
								sub.getIntrinsicHeight() - 28);
						ImageSpan span = new ImageSpan(sub);
						spanString.setSpan(span, matcher.start(), matcher.end(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		} catch (Exception e) {
		}
		return spanString;
	}

}
