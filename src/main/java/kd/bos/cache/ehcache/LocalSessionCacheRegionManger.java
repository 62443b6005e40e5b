package kd.bos.cache.ehcache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.LocalMemoryCache;

/**
 * A local cache region, holding one typed cache per type.
 */
public interface LocalSessionCacheRegionManger {

	/**
	 * Returns the type's cache, created with a default configuration if it does not exist.
	 */
	LocalMemoryCache getOrCreateCache(String type);

	/**
	 * Returns the type's cache as it is if it exists, else creates it with the configuration.
	 */
	LocalMemoryCache getOrCreateCache(String type, CacheConfigInfo cacheConfig);

	/**
	 * Drops the type's cache and its entries, and makes a new empty one with the configuration.
	 */
	LocalMemoryCache createOrReplaceCache(String type, CacheConfigInfo cacheConfig);

	/**
	 * Returns the type's cache, or null if it was never created.
	 */
	LocalMemoryCache getCache(String type);
}
