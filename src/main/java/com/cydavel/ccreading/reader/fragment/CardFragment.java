/*
 * Inflates a card layout and gives its CardView room to raise to eight times its starting
 * elevation; getCardView returns null until onCreateView has run.
 */
package com.cydavel.ccreading.reader.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydavel.ccreader.R;

/**
 *
 * 卡片布局
 */


public class CardFragment extends Fragment {
    private CardView cardView;

    public CardFragment() {
    }

    public CardView getCardView() {
        return cardView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_adapter, container, false);
        cardView = (CardView) view.findViewById(R.id.cardView);
        // For example, a card elevation of 2 gives a maximum elevation of 16.
        cardView.setMaxCardElevation(cardView.getCardElevation() * 8);
        return view;
    }
}
