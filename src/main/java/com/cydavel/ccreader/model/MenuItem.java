package com.cydavel.ccreader.model;

/**
 * One entry of the reader menu. type: 100 icon only, 101 text only, 102 icon and text.
 */
public class MenuItem {
    public String name;
    public int iconResId;
    public int textColor;
    public int type;

    public MenuItem(String name, int iconResId, int textColor, int type) {
        this.name = name;
        this.iconResId = iconResId;
        this.textColor = textColor;
        this.type = type;
    }
}
