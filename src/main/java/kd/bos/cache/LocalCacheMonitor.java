package kd.bos.cache;

import java.util.Collections;
import java.util.Map;

/**
 * Holds the process's local region caches, by region, for monitoring.
 */
public class LocalCacheMonitor {
	private static volatile Map<String, LocalMemoryCache> cacheMap = Collections.emptyMap();

	public static void registryCacheMap(Map<String, LocalMemoryCache> caches) {
		cacheMap = caches;
	}
}
