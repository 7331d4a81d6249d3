package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

/**
 * Sizes are counted in bytes, so maxSize is a byte budget.
 */
public class BitmapCache extends LruCache<Object, Bitmap> {
  public BitmapCache(int maxSize) {
    super(maxSize);
  }

  @Override
  @SuppressLint("NewApi")
  protected int sizeOf(Object key, Bitmap value) {
    return value.getAllocationByteCount();
  }

  @Override
  protected void entryRemoved(boolean evicted, Object key, Bitmap oldValue, Bitmap newValue) {
    // Every removed or replaced bitmap is recycled, unless it replaces itself. Callers must not keep using a bitmap after it
    // leaves the cache.
    if (oldValue != newValue) {
      oldValue.recycle();
    }
  }

}
