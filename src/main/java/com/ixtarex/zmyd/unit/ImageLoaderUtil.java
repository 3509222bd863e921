/*
 * Displays or loads network pictures through ImageLoader with one shared set of options. The
 * library must be set up before either method is called.
 */
package com.ixtarex.zmyd.unit;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

/**
 * Loads network images through the ImageLoader set up in MyApplication.initImageLoader.
 */
public class ImageLoaderUtil {
    // Cached in memory and on disk, so rows and banners do not download the same picture again.
    private static final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * An empty or null url clears the view, so a recycled row shows no earlier picture.
     */
    public static void displayImage(String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    /**
     * Blocks until the picture is loaded, so it must run off the UI thread. Returns null when
     * loading fails.
     */
    public static Bitmap loadBitmapSync(String url, ImageSize size) {
        // size sets the dimensions the picture is decoded to, which keeps large pictures from
        // being loaded at full size.
        return ImageLoader.getInstance().loadImageSync(url, size, options);
    }
}
