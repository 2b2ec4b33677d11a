package jp.talsafen.famimawifi.common;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 画像のメモリキャッシュ（シングルトン）。 <br>
 * Keyed by image name; the cache holds up to an eighth of the VM's memory and drops the least
 * recently used bitmaps first. LruCache is thread-safe, so the UI thread and ImageThread's worker
 * threads may share it.
 */
public class ImageLoader {

    private static ImageLoader instance;

    private LruCache<String, Bitmap> memoryCache;

    private ImageLoader() {
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * The cached bitmap, or null when the key is not cached.
     */
    public Bitmap getBitmapFromMemoryCache(String key) {
        return memoryCache.get(key);
    }

    /**
     * Caches the bitmap under the key. An already cached bitmap is replaced only when isOverwrite
     * is true, as in ImageUtil.saveImageToLocal.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap, boolean isOverwrite) {
        synchronized (memoryCache) {
            if (isOverwrite || memoryCache.get(key) == null) {
                memoryCache.put(key, bitmap);
            }
        }
    }
}
