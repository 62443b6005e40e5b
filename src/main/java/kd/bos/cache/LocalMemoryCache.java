/*
 * Contract for an in-process cache from keys to objects, with multi-key get and remove and with
 * removal of fields inside a stored map.
 */
package kd.bos.cache;

import java.util.Map;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface LocalMemoryCache {
	void put(String key, Object value);
	Object get(String key);
    Map<String, Object> get(String... keys);
	void remove(String ... keys);
	void removeMapFields(String key, String... fields);
	boolean contains(String key);
	void clear();
}
