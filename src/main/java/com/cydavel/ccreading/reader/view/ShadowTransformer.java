package com.cydavel.ccreading.reader.view;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.View;

import com.cydavel.ccreading.reader.adapter.CardPagerAdapter;

/**
 * Lifts the card in front while the pager scrolls: the centred card gets the highest elevation
 * and, with scaling on, is drawn larger than its neighbours.
 */
public class ShadowTransformer implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {

	private static final float MAX_SCALE = 0.1f;

	private ViewPager viewPager;
	private CardPagerAdapter adapter;
	private boolean scalingEnabled;

	public ShadowTransformer(ViewPager viewPager, CardPagerAdapter adapter) {
		this.viewPager = viewPager;
		this.adapter = adapter;
		viewPager.addOnPageChangeListener(this);
	}

	public void enableScaling(boolean enable) {
		CardView current = adapter.getCardViewAt(viewPager.getCurrentItem());
		if (current != null) {
			float scale = enable ? 1 + MAX_SCALE : 1;
			current.setScaleX(scale);
			current.setScaleY(scale);
		}
		scalingEnabled = enable;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		float baseElevation = adapter.getBaseElevation();
		// The card leaving the centre shrinks and sinks as the next one grows and rises.
		raise(adapter.getCardViewAt(position), 1 - positionOffset, baseElevation);
		if (position + 1 < adapter.getCount()) {
			raise(adapter.getCardViewAt(position + 1), positionOffset, baseElevation);
		}
	}

	private void raise(CardView card, float amount, float baseElevation) {
		if (card == null) {
			return;
		}
		if (scalingEnabled) {
			card.setScaleX(1 + MAX_SCALE * amount);
			card.setScaleY(1 + MAX_SCALE * amount);
		}
		card.setCardElevation(baseElevation + baseElevation * 7 * amount);
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void transformPage(View page, float position) {
	}
}
