/*
 * Renders chapter catalog rows, each showing a title and an optional free tag whose colors follow
 * night mode. The free tag appears only when free tags are enabled and the chapter's price string
 * is exactly "0". The title color marks the row whose position equals currentChapter. Night mode
 * starts from the stored theme and can be changed later. The setters do not refresh the list, so
 * callers must trigger a redraw themselves.
 */
package com.cydavel.ccreader.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.util.ReadTheme;
import com.cydavel.ccreading.reader.data.Chapter;

import java.util.ArrayList;

public class CatalogAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<Chapter> catalogItems;
    /**
     * Compared against the row position, so this is a zero-based index into catalogItems.
     */
    private int currentChapter;
    private boolean showFreeTags;
    private boolean paddingMode;
    private boolean nightMode;
    private Context context;

    public CatalogAdapter(Context context, ArrayList<Chapter> catalogItems, int currentChapter,
            boolean showFreeTags) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.catalogItems = catalogItems;
        this.currentChapter = currentChapter;
        this.showFreeTags = showFreeTags;
        // A theme mode of 1 counts as night, and every other value counts as day.
        nightMode = ReadTheme.getThemeMode(context) == 1;
    }

    private View createItemView() {
        return inflater.inflate(R.layout.reader_catalog_item, null);
    }

    public void setCurrentChapter(int currentChapter) {
        // Visible rows keep their old highlight until the list is redrawn.
        this.currentChapter = currentChapter;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    @Override
    public int getCount() {
        return catalogItems != null ? catalogItems.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Any position at or past the size yields null.
        return i < getCount() ? catalogItems.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the item id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        CatalogViewHolder holder = null;
        if (view != null) {
            holder = (CatalogViewHolder) view.getTag();
        } else {
            view = createItemView();
            holder = new CatalogViewHolder();
            holder.titleView = (CheckedTextView) view.findViewById(R.id.catalog_item_tv);
            holder.freeView = (TextView) view.findViewById(R.id.free_tv);
            view.setTag(holder);
        }

        // Reads the list directly, so the position must lie within catalogItems.
        Chapter chapter = catalogItems.get(i);
        holder.titleView.setText(chapter.getTitle());
        // Only the exact string "0" counts as free, and getPrice() must return a non-null value
        // because equals is called on it.
        if (showFreeTags && chapter.getPrice().equals("0")) {
            holder.freeView.setVisibility(View.VISIBLE);
            holder.freeView
                    .setBackgroundResource(nightMode ? R.drawable.ic_reader_catalog_free
                            : R.drawable.catalog_free_tv_bg);
            // The tag text color and background switch together with night mode, so the tag stays
            // readable on either theme.
            holder.freeView.setTextColor(Color.parseColor(nightMode ? "#919191" : "#f7f7f7"));
        } else {
            holder.freeView.setVisibility(View.GONE);
        }

        if (!paddingMode) {

            // For example, with currentChapter set to 5, row 5 takes catalog_current at night or
            // catalog_current_day by day, and every other row takes the normal text color.
            if (i == currentChapter) {
                holder.titleView
                        .setTextColor(context.getResources().getColor(
                                nightMode ? R.color.catalog_current : R.color.catalog_current_day));
            } else {
                // In night mode the text is opaque white.
                holder.titleView
                        .setTextColor(nightMode ? Color.WHITE : context.getResources().getColor(
                                R.color.light_black));
            }

        } else {
            holder.titleView.setTextColor(Color.BLACK); // no color depend on current theme.
            // Left, top and bottom padding come from the fields, and right padding is forced to 0.
            holder.titleView.setPadding(paddingLeft, paddingTop, 0, paddingBottom);
        }
        return view;
    }

    private class CatalogViewHolder {
        private CheckedTextView titleView;
        private TextView freeView;
    }

    /**
     * These padding values are read only in the padding-mode branch of getView.
     */
    private int paddingTop;
    private int paddingLeft;
    private int paddingBottom;
}
