package com.mivorio.dev774470.app880277;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads thumbnails from the app's assets. A cached thumbnail comes back at once; any other is
 * decoded on a worker thread, scaled down to thumbnail size, cached and handed to its callback on
 * the main thread.
 */
public final class ImageLoader {
    private static final int THUMBNAIL_SIZE = 256;
    private static ImageLoader instance;

    private final AssetManager assets;
    private final Resources resources;
    private final LruCache<String, BitmapDrawable> cache;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageLoader(Context context) {
        assets = context.getAssets();
        resources = context.getResources();
        // An eighth of the memory the app may use, counted in kilobytes.
        cache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null)
            instance = new ImageLoader(context.getApplicationContext());
        return instance;
    }

    /**
     * Returns the cached drawable of the asset, or null after queueing its decode.
     */
    public BitmapDrawable load(final String assetPath, final ImageLoadCallback callback) {
        BitmapDrawable cached = cache.get(assetPath);
        if (cached != null)
            return cached;

        worker.execute(new Runnable() {
            @Override
            public void run() {
                final BitmapDrawable drawable = decode(assetPath);
                if (drawable == null)
                    return;
                cache.put(assetPath, drawable);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onImageLoaded(drawable);
                    }
                });
            }
        });
        return null;
    }

    private BitmapDrawable decode(String assetPath) {
        try {
            // The first pass reads only the size, to pick the power of two that brings the
            // image down to about thumbnail size.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = assets.open(assetPath);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= THUMBNAIL_SIZE
                    && options.outHeight / (sampleSize * 2) >= THUMBNAIL_SIZE)
                sampleSize *= 2;

            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = assets.open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return (bitmap == null) ? null : new BitmapDrawable(resources, bitmap);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
