package com.lorvozo.mobilecrmclient;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import java.util.Map;

/**
 * {@link ImageCache} is a wrapper around an LruCache object from the
 * Android support library that stores image data.
 */
public final class ImageCache {
	private LruCache<String, byte[]> _cache;
	
	protected ImageCache() {
	    // The budget is in kilobytes. For example, a 64 MB heap gives 65536 KB / 8 = 8192 KB.
	    final long maxMemory = Runtime.getRuntime().maxMemory() / 1024;
        final int cacheSize = (int)(maxMemory / 8);    //Use 1/8th of the available memory
        
        _cache = new LruCache<String, byte[]>(cacheSize) {
        	@Override
        	protected int sizeOf(String key, byte[] imageBytes) {
        		//Our size is in bytes so divide by 1024 to get kilobytes
        		return imageBytes.length / 1024;
        	}
        };
	}
	
	public synchronized void addBitmapToCache(String key, byte[] imageBytes) {
		// Null data is ignored. An existing key is never replaced, so the first bytes stored for a
		// key remain.
		if (imageBytes != null && _cache.get(key) == null) {
			_cache.put(key, imageBytes);
		}
	}
	
	public synchronized byte[] getBitmapFromCache(String key) {
		return _cache.get(key);
	}
	
	public synchronized Map<String, byte[]> getSnapshot() {
		return _cache.snapshot();
	}
	
	/**
	 * Returns null for null input. It retries once after a garbage collection on OutOfMemoryError
	 * and returns null if that also fails.
	 */
	public static Bitmap byteArrToBitmap(byte[] imageBytes) {
		Bitmap b = null;
		if (imageBytes != null) {
			try {
				b = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, null);
			} catch (OutOfMemoryError oom) {
				System.gc();
				try {
					b = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, null);
				} catch (OutOfMemoryError oom1) {
				}
			}
		}
		return b;
	}
}
