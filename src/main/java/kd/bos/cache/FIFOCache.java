package kd.bos.cache;

import kd.sdk.annotation.SdkPublic;

/**
 * A first-in first-out queue per key.
 */
@SdkPublic
public interface FIFOCache {
	void add(String key, String value);
	/**
	 * Takes the oldest value off the key's queue, or null when it is empty.
	 */
	String poll(String key);
}
