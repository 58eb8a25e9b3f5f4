/*
 * Backs a list of bookmark rows from a caller-supplied list, showing each bookmark's content, date
 * and title. In select mode every row also shows a checkbox, whose state comes from a map keyed by
 * row position. toggleChecked adds or removes entries in that map, and setSelectMode clears it.
 * getCheckedBookmarks hands back the bookmarks currently in the map. Rows are recycled through a
 * holder kept in each view's tag.
 */
package com.cydavel.ccreader.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.model.Bookmark;

import java.util.ArrayList;
import java.util.HashMap;

public class BookmarkAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<Bookmark> bookmarks;
    private boolean selectMode;
    /**
     * Maps a row position to the bookmark that was at that position when it was checked; a
     * position is checked exactly when it is a key here.
     */
    private HashMap<Integer, Bookmark> checkedItems;

    public BookmarkAdapter(Context context, ArrayList<Bookmark> bookmarks) {
        this.inflater = LayoutInflater.from(context);
        this.bookmarks = bookmarks;
        this.checkedItems = new HashMap<Integer, Bookmark>();
    }

    private View createItemView() {
        return inflater.inflate(R.layout.reader_bookmark_item, null);
    }

    public Bookmark getBookmark(int index) {
        // Any index at or past the list size yields null instead of reaching ArrayList.get.
        return index < getCount() ? bookmarks.get(index) : null;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // Entering or leaving select mode drops every check, so positions checked in an earlier
        // session never carry over.
        this.checkedItems.clear();
        this.notifyDataSetChanged();
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public ArrayList<Bookmark> getCheckedBookmarks() {
        // Returns null rather than an empty list when nothing is checked, so callers must test for
        // null.
        ArrayList<Bookmark> checked = null;
        if (!checkedItems.isEmpty()) {
            checked = new ArrayList<Bookmark>();
            checked.addAll(checkedItems.values());
        }
        return checked;
    }

    public void toggleChecked(int i) {
        // Calling this twice with the same position leaves the map as it was; for example,
        // toggleChecked(3) twice ends with no key 3.
        if (!checkedItems.containsKey(i)) {
            Bookmark bookmark = getBookmark(i);
            checkedItems.put(i, bookmark);
        } else {
            checkedItems.remove(i);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bookmarks != null ? bookmarks.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return getBookmark(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        BookmarkViewHolder holder = null;
        if (view != null) {
            // A recycled row already carries its holder in the tag, so its child views are reused
            // without another findViewById.
            holder = (BookmarkViewHolder) view.getTag();
        } else {
            view = createItemView();
            holder = new BookmarkViewHolder();
            holder.checkBox = (CheckBox) view.findViewById(R.id.bookmark_cb);
            holder.nameView = (TextView) view.findViewById(R.id.bookmark_name_tv);
            holder.timeView = (TextView) view.findViewById(R.id.bookmark_time_tv);
            holder.titleView = (TextView) view.findViewById(R.id.bookmark_title_tv);
            view.setTag(holder);
        }

        Bookmark bookmark = getBookmark(i);

        if (selectMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // The checked state is set in both branches because a recycled row keeps whatever
            // check it showed for its previous position.
            if (checkedItems.containsKey(i)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // All whitespace is stripped from the content before "..." is appended; for example, "a
        // b\nc" is shown as "abc...".
        holder.nameView.setText(bookmark.content.replaceAll("\\s", "") + "...");
        holder.titleView.setLines(1);
        holder.timeView.setText(bookmark.date);
        holder.titleView.setText(bookmark.title);

        return view;
    }

    private class BookmarkViewHolder {
        public CheckBox checkBox;
        public TextView titleView;
        public TextView timeView;
        public TextView nameView;
    }
}
