package com.cydavel.model;

import android.graphics.Bitmap;

/**
 * An illustration: its file path and the box it declares, in pixels. The decoded bitmap is kept
 * once loaded. It takes one position in the character stream.
 */
public class ImageElement extends ContentElement {
    private String path;
    private int width;
    private int height;
    private Bitmap bitmap;

    public ImageElement(String path, int width, int height, int position) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.start = position;
        this.end = position + 1;
    }

    @Override
    public String getType() {
        return "image";
    }

    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
