/*
 * A bitmap cache for Volley's ImageLoader, keyed by URL, that weighs each bitmap by its byte size,
 * so eviction of the least recently used entries starts once their total passes a budget derived
 * from the screen size.
 */
package org.galrefen.agps21.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's image cache, holding about three screens of bitmaps.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache(Context context) {
        super(getCacheSize(context));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Bytes per row times rows, so entries are measured in the same unit, bytes, as the cache
        // size.
        return value.getRowBytes() * value.getHeight();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    private static int getCacheSize(Context context) {
        // For example, a 1080 by 1920 screen gives 1080 * 1920 * 4 * 3 = 24,883,200 bytes.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // 4 bytes per pixel
        return displayMetrics.widthPixels * displayMetrics.heightPixels * 4 * 3;
    }
}
