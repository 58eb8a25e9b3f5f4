package com.cydavel.ccreading.reader.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydavel.ccreader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of image cards. The card of a page is kept while the page exists, so ShadowTransformer can
 * raise and scale it.
 */
public class CardPagerAdapter extends PagerAdapter {

	private List<CardItem> items = new ArrayList<CardItem>();
	private List<CardView> cardViews = new ArrayList<CardView>();
	private float baseElevation;

	public void addCardItem(CardItem item) {
		items.add(item);
		cardViews.add(null);
	}

	/** The resting elevation of the cards; 0 until the first card has been built. */
	public float getBaseElevation() {
		return baseElevation;
	}

	/** The card of the given page, or null while that page is not built. */
	public CardView getCardViewAt(int position) {
		return cardViews.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_adapter, container, false);
		container.addView(view);
		CardView cardView = (CardView) view.findViewById(R.id.cardView);
		((ImageView) view.findViewById(R.id.card_image)).setImageDrawable(items.get(position).getDrawable());
		if (baseElevation == 0) {
			baseElevation = cardView.getCardElevation();
		}
		cardView.setMaxCardElevation(baseElevation * 8);
		cardViews.set(position, cardView);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		cardViews.set(position, null);
	}
}
