package com.velritix.ane.AirTWShare.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Memory cache of the Volley ImageLoader: an eighth of the heap, measured in kilobytes of bitmap
 * data.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageCache
{
	private static int getDefaultLruCacheSize()
	{
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		return maxMemory / 8;
	}

	public LruBitmapCache()
	{
		super(getDefaultLruCacheSize());
	}

	@Override
	protected int sizeOf(String key, Bitmap value)
	{
		return value.getRowBytes() * value.getHeight() / 1024;
	}

	@Override
	public Bitmap getBitmap(String url)
	{
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap)
	{
		put(url, bitmap);
	}
}
