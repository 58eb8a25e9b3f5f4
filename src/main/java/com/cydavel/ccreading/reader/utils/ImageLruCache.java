/*
 * Keeps decoded bitmaps in memory for Volley's ImageLoader. It evicts the least recently used
 * entries once their total size passes 10 MiB.
 */
package com.cydavel.ccreading.reader.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * 图片的缓存.
 */

public class ImageLruCache implements ImageLoader.ImageCache {
    /**
     * The limit is in bytes because sizeOf reports bytes. A 100 by 100 ARGB_8888 bitmap counts as
     * 400 row bytes times 100 rows, which is 40,000.
     */
    private LruCache<String, Bitmap> bitmapCache=new LruCache<String,Bitmap>(10*1024*1024){
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return sizeOfBitmap(key, value);
        }

        protected int sizeOfBitmap(String key, Bitmap value) {
            return value.getRowBytes()*value.getHeight();
        }
    };

    @Override
    public Bitmap getBitmap(String key) {
        return bitmapCache.get(key);
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        bitmapCache.put(key, bitmap);
    }
}
