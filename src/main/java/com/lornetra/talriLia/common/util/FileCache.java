package com.lornetra.talriLia.common.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Cache manager backed by files on device storage.
 *
 */
public class FileCache implements CacheManager {
	
	/** Default maximum combined size of all cache files */
	public static final int DEFAULT_CACHE_CAPACITY	= 32 * 1024;//32K
	/** Default time to live, in milliseconds */
	public static final int DEFAULT_CACHE_TTL_MS	= 30 * 60 * 1000; //30 Minutes = 30 * 60 * 1000 ms
	private static final String TAG = FileCache.class.getSimpleName();
	
	private Context mContext;
	private File mCacheDir;
	private int mCapacity;
	private int mTtlMs;

	/** Unsupported. */
	@SuppressWarnings("unused")
	private FileCache() {}
	
	/**
	 * Creates a new instance with default capacity and TTL values.
	 * @param context local context
	 */
	public FileCache(Context context) {
		this(context, DEFAULT_CACHE_CAPACITY, DEFAULT_CACHE_TTL_MS);
	}
	
	/**
	 * Creates a new instance with the given capacity and TTL values.
	 * 
	 * @param context local context
	 * @param capacity maximum combined size of all cache files 
	 * @param ttlMs time to live, in milliseconds
	 */
	public FileCache(Context context, int capacity, int ttlMs) {
		mContext = context;
		mCapacity = capacity;
		mTtlMs = ttlMs; 
		
		mCacheDir = FileUtil.getAppDir(mContext, "remote_cache");
	}
	
	/**
	 * The capacity is compared against the total of all files. contents.length() counts chars, not
	 * encoded bytes, and an existing file for the same key is still counted although put replaces
	 * it.
	 */
	private boolean canFitInCache(String contents) {
		long size = 0L;
		File[] files = mCacheDir.listFiles();
		
		if (files != null) {
			for (File f : files) {
				size += f.length();
			}
		}
		
		return (size < mCapacity - contents.length());
	}
	
	/**
	 * Does nothing; entries on disk are kept.
	 */
	@Override
	public void clear() {
	}

	/**
	 * Gets the value with the given key from the cache.
	 * @see com.lornetra.talriLia.common.util.CacheManager#get(java.lang.String)
	 */
	@Override
	public String get(String key_url) {
		// Keys are SHA-1 hashes of the URL, giving fixed-length file names. A null hash makes get,
		// put and remove fall through to a miss.
		String cache_key = makeCacheKey(key_url);
		String result = null;
		
		if (cache_key != null) {
			File f = new File(mCacheDir, cache_key);
			if (!f.exists()) {
				Log.d(TAG, String.format("Cache miss for '%s'", key_url));
			}
			else if (f.lastModified() <= System.currentTimeMillis() - mTtlMs) {
				//Entry has expired
				Log.d(TAG, String.format("Cache expired for '%s'", key_url));
				remove(key_url);
			}
			else {
				try {
					result = FileUtil.readEntireFile(f);
					Log.d(TAG, String.format("Cache hit for '%s'", key_url));
				}
				catch (IOException e) {
					e.printStackTrace();
					// An unreadable entry is deleted so that the next put can rewrite it.
					remove(key_url);
				}
			}
		}
		
		return result;
	}
	
	private String makeCacheKey(String url) {
		String hash = null;
		
		try {
			hash = MiscUtil.getDigestSha1(url);
			Log.v(TAG, String.format("'%s' -> '%s'", url, hash));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return hash;
	}
	
	@Override
	public int purge() {
		//TODO: implement cleanup
		return 0;
	}

	/**
	 * Puts the given entry in the cache.
	 * @param key_url URL to use as the key
	 * @param contents contents to cache
	 * @return true if successful
	 * @see com.lornetra.talriLia.common.util.CacheManager#put(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean put(String key_url, String contents) {
		String cache_key = makeCacheKey(key_url);
		boolean result = false;
		
		if (cache_key != null) {
			if (!canFitInCache(contents)) {
				Log.d(TAG, String.format("Can't fit '%s' in cache", key_url));
			}
			else {
				File f = new File(mCacheDir, cache_key);
				
				try {
					if (f.exists()) {
						// The file is deleted first because appendToFile would otherwise add to
						// the old contents.
						f.delete();
					}
					
					FileUtil.appendToFile(f, contents.getBytes());
					Log.d(TAG, String.format("Added '%s' to cache", key_url));
					result = true;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}

	/**
	 * Removes the cached entry matching the given key.
	 * @param key_url URL to use as the key
	 * @see com.lornetra.talriLia.common.util.CacheManager#remove(java.lang.String)
	 */
	@Override
	public boolean remove(String key_url) {
		String cache_key = makeCacheKey(key_url);
		boolean result = false;
		
		if (cache_key != null) {
			File f = new File(mCacheDir, cache_key);
			
			if (f.exists()) {
				f.delete();
				result = true;
			}
		}
		
		return result;
	}

}
