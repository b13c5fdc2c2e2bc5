/*
 * Loads a remote image into an ImageView through one shared ImageLoader, which creates a single
 * AsyncImageLoader the first time it is needed. A memory-cache hit is applied at once. Otherwise
 * the image is downloaded to a disk-cache file named from the URL's hash. The callback then sets
 * the drawable and, when cache is true, also stores it in memory.
 */
package com.calroza.adsdk.imageload;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.calroza.adsdk.utils.AsyncImageLoader;
import com.calroza.adsdk.utils.StorageUtils;

import java.io.File;

/**
 * 图片加载：文件缓存在 StorageUtils.getDiskCacheDir 下，cache 为 true 时另用内存缓存
 */
public class ImageLoader {
    private static ImageLoader instance;
    private AsyncImageLoader asyncImageLoader;

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void loadImage(final String url, final ImageView imageView, final boolean cache) {
        // An empty URL or a missing view does nothing at all.
        if (TextUtils.isEmpty(url) || imageView == null) {
            return;
        }
        if (asyncImageLoader == null) {
            // The loader is built from the application context of the first view that reaches this
            // line; later calls reuse it whatever their view's context is.
            asyncImageLoader = new AsyncImageLoader(imageView.getContext().getApplicationContext());
        }
        Drawable drawable = cache ? asyncImageLoader.getDrawableFromCache(url) : null;
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
            return;
        }
        AsyncImageLoader.Item item = asyncImageLoader.new Item();
        item.webPath = url;
        // The same URL always maps to the same file name, "img_" followed by url.hashCode().
        item.localPath = new File(StorageUtils.getDiskCacheDir(imageView.getContext()), "img_" + url.hashCode()).getPath();
        item.viewCallback = new AsyncImageLoader.ViewCallback() {
            @Override
            public void imageLoaded(BitmapDrawable bitmapDrawable) {
                // A null result leaves the view unchanged and puts nothing in the memory cache.
                if (bitmapDrawable == null) {
                    return;
                }
                if (cache) {
                    asyncImageLoader.setDrawableToCache(url, bitmapDrawable);
                }
                imageView.setImageDrawable(bitmapDrawable);
            }
        };
        asyncImageLoader.loadDrawable(item, 0);
    }
}
