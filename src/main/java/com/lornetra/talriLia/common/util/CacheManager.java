package com.lornetra.talriLia.common.util;

/**
 * Interface for miscellaneous cache functions
 *
 */
public interface CacheManager {

	/**
	 * Clears all entries from cache, including persisted entries.
	 */
	public void clear();
	
	/**
	 * Returns the cached value matching the given key.
	 * 
	 * @param key Key hash to retrieve
	 * @return Cached entry, or null if no match was found
	 */
	public String get(String key);
	
	/**
	 * Purges all expired entries from cache, if supported.
	 * 
	 * @return Number of purged records
	 */
	public int purge();
	
	/**
	 * Puts the given entry in the cache.
	 * 
	 * @param key Key hash for this entry
	 * @param value Value to store
	 * @return True if successful
	 */
	public boolean put(String key, String value);
	
	/**
	 * Removes the cached entry matching the given key, if it exists.
	 * 
	 * @param key Key hash for this entry
	 * @return True if successful, false if the entry didn't exist
	 */
	public boolean remove(String key);
	
}
