package kd.bos.cache;

/**
 * Values kept in this process per session id.
 */
public interface LocalSessionableCache {
	void put(String sessionId, String key, Object value);
	Object get(String sessionId, String key);
	/**
	 * Drops all values of the session, as when it is destroyed.
	 */
	void remove(String sessionId);
}
