/*
 * Decodes bitmaps from content URIs, files and app assets on one background thread, downsamples
 * them and keeps them in a BitmapCache keyed by the source object. Each load method queues a task
 * on the single-thread executor, so requests run one at a time in submission order. Each task
 * first asks the LoadCallback whether the work is still wanted, then decodes and reports onLoaded
 * or onError from the worker thread. Decoding takes two passes: a bounds-only pass reads the image
 * size, the SampleSizeProvider turns that size into BitmapFactory's inSampleSize, and a second
 * pass decodes the pixels. Each decode checks the cache first, using the same Uri, File or String
 * as the key.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapLoader {
    /**
     * Maps an image's full pixel size to BitmapFactory's inSampleSize; a factor of 2 halves both
     * sides, so a 4000x3000 image decodes as 2000x1500.
     */
    public interface SampleSizeProvider {
        int getSampleSize(int width, int height);
    }

    /**
     * Ignores the image size and returns the same factor for every image.
     */
    private static class FixedSampleSize implements SampleSizeProvider {
        public final int sampleSize;

        public FixedSampleSize(int sampleSize) {
            this.sampleSize = sampleSize;
        }

        @Override
        public int getSampleSize(int w, int h) {
            return sampleSize;
        }
    }

    /**
     * shouldLoad runs on the worker thread just before decoding, so the caller can skip requests
     * that are no longer needed; onLoaded and onError are called on that same thread, not on the
     * UI thread.
     */
    public interface LoadCallback {
        boolean shouldLoad(Object tag);
        void onLoaded(Object tag, Bitmap result);
        void onError(Object tag, Exception error);
    }

    private Context context;
    private BitmapCache cache;
    private ExecutorService executor;
    private SampleSizeProvider sampleSizeProvider;

    public BitmapLoader(Context context, int cacheSize) {
        this.context = context;
        this.cache = new BitmapCache(cacheSize);
        // A single worker serializes all decodes, so a queued request waits for every earlier one
        // to finish.
        this.executor = Executors.newSingleThreadExecutor();
        // The default factor of 1 decodes at full size until a provider or another factor is set.
        setSampleSize(1);
    }

    private Bitmap decodeUri(Uri uri) throws IOException, SecurityException {
        Bitmap result = getCached(uri);
        if(result == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight and allocates no pixels; it
            // consumes the stream, so a fresh stream is opened for the second pass.
            options.inJustDecodeBounds = true;
            InputStream stream = null;
            try {
                stream = context.getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(stream, null, options);
            } finally {
                if(stream != null) {
                    try {
                        stream.close();
                    } catch(Exception e) {
                        // realy do nothing
                    }
                }
            }

            // The provider sees the full-size dimensions read by the first pass.
            options.inSampleSize = sampleSizeProvider.getSampleSize(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;

            try {
                stream = context.getContentResolver().openInputStream(uri);
                result = BitmapFactory.decodeStream(stream, null, options);
            } finally {
                if(stream != null) {
                    try {
                        stream.close();
                    } catch(Exception e) {
                        // realy do nothing
                    }
                }
            }
            cache.put(uri, result);
        }
        return result;
    }

    private Bitmap decodeFile(File file) {
        Bitmap result = getCached(file);
        if(result == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Same two-pass scheme as decodeUri, but it reads the path directly, so there is no
            // stream to close.
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            options.inSampleSize = sampleSizeProvider.getSampleSize(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;

            result = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            cache.put(file, result);
        }
        return result;
    }

    private Bitmap decodeAsset(String assetPath) throws IOException {
        Bitmap result = getCached(assetPath);
        if(result == null) {
            // Unlike in decodeUri, an IOException from open propagates to loadAsset, which reports
            // it through onError.
            InputStream stream = context.getAssets().open(assetPath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try {
                BitmapFactory.decodeStream(stream, null, options);
            } finally {
                try {
                    stream.close();
                } catch(Exception e) {
                    // realy do nothing
                }
            }
            options.inSampleSize = sampleSizeProvider.getSampleSize(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;

            stream = context.getAssets().open(assetPath);
            try {
                result = BitmapFactory.decodeStream(stream, null, options);
            } finally {
                try {
                    stream.close();
                } catch(Exception e) {
                    // realy do nothing
                }
            }
            cache.put(assetPath, result);
        }

        return result;
    }

    /**
     * The key is the source object that was passed to a load method: the Uri, File or asset path
     * String.
     */
    public Bitmap getCached(Object tag) {
        return cache.get(tag);
    }

    public void loadUri(final Uri uri, final LoadCallback callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                boolean load = callback.shouldLoad(uri);
                if(load) {
                    Bitmap bitmap = null;
                    try {
                        // Any exception, including a SecurityException from the content resolver,
                        // is dropped here; the caller then gets onError with a null error.
                        bitmap = decodeUri(uri);
                    } catch(Exception e) {
                        // usually doNothing
                    }
                    if(bitmap != null) {
                        callback.onLoaded(uri, bitmap);
                    } else {
                        callback.onError(uri, null);
                    }
                }
            }
        });
    }

    public void loadFile(final File file, final LoadCallback callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                boolean load = callback.shouldLoad(file);
                if(load) {
                    // decodeFile throws no checked exceptions; a null bitmap, such as from a
                    // missing or unreadable file, becomes onError with a null error.
                    final Bitmap bitmap = decodeFile(file);
                    if(bitmap != null) {
                        callback.onLoaded(file, bitmap);
                    } else {
                        callback.onError(file, null);
                    }
                }
            }
        });
    }

    public void loadAsset(final String assetPath, final LoadCallback callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                boolean load = callback.shouldLoad(assetPath);
                if(load) {
                    try {
                        // Only an IOException goes to onError; a decode that returns null without
                        // throwing still reaches onLoaded, with a null bitmap.
                        Bitmap bitmap = decodeAsset(assetPath);
                        callback.onLoaded(assetPath, bitmap);
                    } catch(IOException e) {
                        callback.onError(assetPath, e);
                    }
                }
            }
        });
    }

    /**
     * Applies to decodes that start after this call; cached bitmaps keep the size they were
     * decoded at.
     */
    public void setSampleSizeProvider(SampleSizeProvider sampleSizeProvider) {
        this.sampleSizeProvider = sampleSizeProvider;
    }

    public void setSampleSize(int sampleSize) {
        this.sampleSizeProvider = new FixedSampleSize(sampleSize);
    }
}
