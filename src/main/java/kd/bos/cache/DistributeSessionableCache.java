package kd.bos.cache;

import kd.sdk.annotation.SdkPublic;

/**
 * Distributed values kept per session id.
 */
@SdkPublic
public interface DistributeSessionableCache {
	void put(String sessionId, String key, String value);
	String get(String sessionId, String key);
	/**
	 * Drops all values of the session.
	 */
	void remove(String sessionId);
}
