/*
 * Renders menu rows from a list of MenuItem, each with an icon, a name and a text color. The
 * item's type decides which of the icon and name are visible. Rows are recycled through a holder
 * stored in each view's tag.
 */
package com.cydavel.ccreader.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.model.MenuItem;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<MenuItem> menuItems;

    public MenuAdapter(Context ctx, ArrayList<MenuItem> menuItems) {
        this.inflater = LayoutInflater.from(ctx);
        this.menuItems = menuItems;
    }

    private View createItemView() {
        return inflater.inflate(R.layout.menu_item, null);
    }

    public MenuItem getMenuItem(int index) {
        // Any index at or past the list size yields null.
        return index < getCount() ? menuItems.get(index) : null;
    }

    @Override
    public int getCount() {
        return menuItems != null ? menuItems.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return getMenuItem(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the item id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MenuViewHolder holder = null;
        if (view != null) {
            holder = (MenuViewHolder) view.getTag();
        } else {
            view = createItemView();
            holder = new MenuViewHolder();
            holder.iconView = (ImageView) view.findViewById(R.id.menu_icon);
            holder.nameView = (TextView) view.findViewById(R.id.menu_name);
            view.setTag(holder);
        }

        MenuItem item = getMenuItem(i);
        // The icon, text and color are set for every type; the visibility switch below decides
        // which of them is shown.
        holder.iconView.setImageResource(item.iconResId);
        holder.nameView.setText(item.name);
        holder.nameView.setTextColor(item.textColor);
        // 100: icon only, 101: text only, 102: icon and text
        switch (item.type) {
        case 100:
            holder.iconView.setVisibility(View.VISIBLE);
            holder.nameView.setVisibility(View.GONE);
            break;
        case 101:
            holder.iconView.setVisibility(View.GONE);
            holder.nameView.setVisibility(View.VISIBLE);
            break;
        case 102:
            holder.iconView.setVisibility(View.VISIBLE);
            holder.nameView.setVisibility(View.VISIBLE);
            break;
        }
        return view;
    }

    private class MenuViewHolder {
        public ImageView iconView;
        public TextView nameView;
    }
}
