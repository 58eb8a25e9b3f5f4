/*
 * Builds a drawable with a solid bgColor fill, a one-pixel borderColor stroke and corners rounded
 * by cornerRadius pixels.
 */
package com.cydavel.ccreading.reader.utils;

import android.graphics.drawable.GradientDrawable;

public class GradientDrawableFactory {

	public static GradientDrawable createRoundedDrawable(int bgColor,int borderColor,int cornerRadius){
		GradientDrawable drawable = new GradientDrawable();
		drawable.setGradientType(GradientDrawable.RECTANGLE);
		drawable.setColor(bgColor);
		drawable.setStroke(1, borderColor);
		drawable.setCornerRadius(cornerRadius);
		return drawable;
	}
	
}
