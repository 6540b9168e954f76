package com.weibo.messenger.utils;

/**
 * The memory cache the views keep their bitmaps in: the platform's LruCache, whose sizeOf the
 * views override to count kilobytes.
 */
public class LruCache<K, V> extends android.util.LruCache<K, V> {

	public LruCache(int maxSize) {
		super(maxSize);
	}
}
