package com.cydavel.ccreading.reader.adapter;

import android.graphics.drawable.BitmapDrawable;

/**
 * One card of CardPagerAdapter: the image it shows.
 */
public class CardItem {

	private BitmapDrawable drawable;

	public CardItem(BitmapDrawable drawable) {
		this.drawable = drawable;
	}

	public BitmapDrawable getDrawable() {
		return drawable;
	}
}
