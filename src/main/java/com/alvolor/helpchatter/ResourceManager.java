package com.alvolor.helpchatter;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * What the chat screen holds between init and release: the images loaded for its rows.
 */
public class ResourceManager {
    private LruCache<String, Bitmap> imageCache;

    private static class SingletonHolder {
        private static final ResourceManager instance = new ResourceManager();
    }

    public static ResourceManager getInstance() {
        return SingletonHolder.instance;
    }

    /** The cache takes an eighth of the heap, counted in kilobytes. */
    public void init() {
        imageCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public void release() {
        if (imageCache != null) {
            imageCache.evictAll();
            imageCache = null;
        }
    }

    public Bitmap getImage(String url) {
        return imageCache == null ? null : imageCache.get(url);
    }

    public void putImage(String url, Bitmap bitmap) {
        if (imageCache != null && bitmap != null) {
            imageCache.put(url, bitmap);
        }
    }
}
