/*
 * Shows a set of Range styles as image rows, with at most one marked as selected. Selection lives
 * in each item's reversed flag and is mirrored in selectedPosition. selectStyle moves the flag and
 * redraws, and getView takes each row's image resource from style.end.
 */
package com.cydavel.ccreader.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.model.Range;

import java.util.ArrayList;

public class StyleAdapter extends BaseAdapter {
    /**
     * -1 means no style is selected.
     */
    private int selectedPosition = -1;
    private LayoutInflater inflater;
    private ArrayList<Range> styles;

    public StyleAdapter(Context ctx, ArrayList<Range> styles) {
        this.inflater = LayoutInflater.from(ctx);
        this.styles = styles;
        // a style already flagged in the list is the selected one, drawn or not
        for (int i = 0; i < getCount(); i++) {
            // If several items are flagged, the last one wins; for example, flags at positions 1
            // and 3 leave 3 selected.
            if (styles.get(i).reversed)
                selectedPosition = i;
        }
    }

    private View createItemView() {
        return inflater.inflate(R.layout.reader_style_item, null);
    }

    public Range getStyle(int index) {
        // Any index at or past the list size yields null.
        return index < getCount() ? styles.get(index) : null;
    }

    public void selectStyle(int position) {
        if (position != selectedPosition) {
            // The old flag is cleared first, so only the new position stays flagged; choosing the
            // already selected position changes nothing.
            if (selectedPosition != -1)
                getStyle(selectedPosition).reversed = false;
            // The position must be a valid index, because getStyle returns null past the end.
            getStyle(position).reversed = true;
            selectedPosition = position;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return styles != null ? styles.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return getStyle(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports an id of 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        StyleViewHolder holder = null;
        if (view != null) {
            holder = (StyleViewHolder) view.getTag();
        } else {
            view = createItemView();
            holder = new StyleViewHolder();
            holder.contentView = (ImageView) view.findViewById(R.id.content_iv);
            holder.selectMarkView = (ImageView) view.findViewById(R.id.select_iv);
            view.setTag(holder);
        }

        Range style = getStyle(i);
        // style.end is used as a drawable resource id.
        holder.contentView.setImageResource(style.end);
        if (style.reversed) {
            // Drawing a row re-syncs selectedPosition from the flag.
            selectedPosition = i;
            holder.selectMarkView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the mark's space, so rows line up whether or not they are selected.
            holder.selectMarkView.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    private class StyleViewHolder {
        public ImageView contentView;
        public ImageView selectMarkView;
    }
}
