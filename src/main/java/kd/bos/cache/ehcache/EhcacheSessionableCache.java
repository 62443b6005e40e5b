/*
 * Keeps session values in this process: each session id maps to a ConcurrentHashMap of key to
 * value, stored in a Heap Ehcache region named sessionable, and remove drops that whole map.
 */
package kd.bos.cache.ehcache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.EhcacheStoreType;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.LocalSessionableCache;

/**
 * Local session values: a map of values per session id, kept in a Heap Ehcache region.
 */
public class EhcacheSessionableCache implements LocalSessionableCache {
	private final LocalMemoryCache sessions = new EhcacheSessionlessCache("sessionable", EhcacheStoreType.Heap);

	@Override
	@SuppressWarnings("unchecked")
	public synchronized void put(String sessionId, String key, Object value) {
		// Synchronized so that two threads storing a session's first value cannot each create a
		// map and overwrite the other's; get and remove read without the lock.
		Map<String, Object> values = (Map<String, Object>) sessions.get(sessionId);
		if (values == null) {
			values = new ConcurrentHashMap<>();
			sessions.put(sessionId, values);
		}
		values.put(key, value);
	}

	@Override
	public Object get(String sessionId, String key) {
		Map<?, ?> values = (Map<?, ?>) sessions.get(sessionId);
		return values == null ? null : values.get(key);
	}

	@Override
	public void remove(String sessionId) {
		sessions.remove(sessionId);
	}
}
