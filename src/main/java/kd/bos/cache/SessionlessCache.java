package kd.bos.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.sdk.annotation.SdkPublic;

/**
 * A cache of values by key, and of typed values by type and key. The second-based overloads
 * delegate to the TimeUnit versions.
 */
@SdkPublic
public interface SessionlessCache<V> {

	/**
	 * Queues this thread's later calls until {@link #syncAndReturn()}; queued calls return null, 0
	 * or false.
	 */
	void pipelinedMode();

	void singleMode();

	/**
	 * Sends the queued calls and returns their replies in order.
	 */
	List<Object> syncAndReturn();

	void put(String key, V value);

	default void put(String key, V value, int timeoutSeconds) {
		put(key, value, timeoutSeconds, TimeUnit.SECONDS);
	}

	void put(String key, V value, int timeout, TimeUnit timeUnit);

	long inc(String key);

	default long inc(String key, int timeoutSeconds) {
		return inc(key, timeoutSeconds, TimeUnit.SECONDS);
	}

	long inc(String key, int timeout, TimeUnit timeUnit);

	long incrBy(String key, int amount);

	long decr(String key);

	default long decr(String key, int timeoutSeconds) {
		return decr(key, timeoutSeconds, TimeUnit.SECONDS);
	}

	long decr(String key, int timeout, TimeUnit timeUnit);

	void put(String type, Map<String, V> keyValues);

	default void put(String type, Map<String, V> keyValues, int timeoutSeconds) {
		put(type, keyValues, timeoutSeconds, TimeUnit.SECONDS);
	}

	void put(String type, Map<String, V> keyValues, int timeout, TimeUnit timeUnit);

	void put(String type, String key, V value);

	default void put(String type, String key, V value, int timeoutSeconds) {
		put(type, key, value, timeoutSeconds, TimeUnit.SECONDS);
	}

	void put(String type, String key, V value, int timeout, TimeUnit timeUnit);

	V get(String key);

	V get(String type, String key);

	List<V> get(String type, String[] keys);

	Map<String, V> getAll(String type);

	void remove(String key);

	void remove(String[] keys);

	void remove(String type, String key);

	void remove(String type, String[] keys);

	void removeType(String type);

	boolean contains(String key);

	boolean contains(String type, String key);

	List<String> getKeys(String type);

	List<String> getKeysWithPrefix(String type, String prefix);

	List<String> getKeysWithPrefix(String prefix);

	default void expireAfter(String keyOrType, int timeoutSeconds) {
		expireAfter(keyOrType, timeoutSeconds, TimeUnit.SECONDS);
	}

	void expireAfter(String keyOrType, int timeout, TimeUnit timeUnit);

	/**
	 * Like expireAfter, but runs at once even in pipeline mode.
	 */
	void expireAfterImmediateEffect(String keyOrType, int timeout, TimeUnit timeUnit);
}
