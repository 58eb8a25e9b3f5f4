/*
 * Serves one of two data sets, picked by the constructor that built it: a RewardItem list with
 * icons loaded by URL, or parallel arrays of drawable ids and names. Every method checks
 * rewardItems for null to choose, so count, item and view all come from the same source. The
 * highlight is fixed at position 0 on each bind, and the adapter keeps no selection of its own.
 */
package com.cydavel.ccreading.reader.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.data.RewardItem;
import com.cydavel.ccreading.reader.utils.ImageViewLoadListener;

import java.util.ArrayList;

/**
 * Cells of the reward dialog's grid: either the gifts (icon URL, name and price in coins) or the
 * monthly-ticket choices (drawable and name). The first cell starts selected, as the dialog's
 * selection does.
 */
public class RewardAdapter extends BaseAdapter {
	private Activity activity;
	private LayoutInflater inflater;
	private ArrayList<RewardItem> rewardItems;
	private ImageLoader imageLoader;
	private String type;
	private int[] icons;
	private String[] names;

	/**
	 * Array mode: icons must be at least as long as names, since names sets the count and both
	 * arrays are read at the same position.
	 */
	public RewardAdapter(Activity activity, int[] icons, String[] names) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.icons = icons;
		this.names = names;
	}

	/**
	 * List mode: a type of "reward" adds the price to each cell's text.
	 */
	public RewardAdapter(Activity activity, ArrayList<RewardItem> rewardItems, ImageLoader imageLoader, String type) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.rewardItems = rewardItems;
		this.imageLoader = imageLoader;
		this.type = type;
	}

	@Override
	public int getCount() {
		return rewardItems != null ? rewardItems.size() : names.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns a RewardItem in list mode and the name String in array mode.
		return rewardItems != null ? rewardItems.get(position) : names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.reward_grid_item, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.gv_item_img);
		TextView text = (TextView) convertView.findViewById(R.id.img_dec);
		if (rewardItems != null) {
			RewardItem item = rewardItems.get(position);
			// For type "reward", a gift named Flower costing 10 reads Flower, then a line break,
			// then 10虫币; any other type shows the name alone.
			text.setText("reward".equals(type) ? item.getName() + "\n" + item.getPrice() + "虫币" : item.getName());
			image.setImageResource(R.drawable.default_cover);
			if (item.getIcon() != null && item.getIcon().length() > 0) {
				imageLoader.get(item.getIcon(), new ImageViewLoadListener(image, item.getIcon()));
			}
		} else {
			text.setText(names[position]);
			image.setImageResource(icons[position]);
		}
		// Styling is set on every cell, not only the first, so a recycled cell never keeps the red
		// highlight.
		boolean selected = position == 0;
		image.setBackgroundResource(selected ? R.drawable.red_border_white_solid : R.drawable.gray_border_white_solid);
		text.setTextColor(activity.getResources().getColor(
				selected ? R.color.light_red : R.color.menu_btn_text_unselected));
		return convertView;
	}
}
