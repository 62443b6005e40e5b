package kd.bos.cache.redis;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.DistributeSessionableCache;

/**
 * Session values on the Redis server at redis.serversForSession: one Redis hash per session id,
 * so put, get and remove(sessionId) are the typed calls of the sessionless cache.
 */
public class RedisSessionableCache extends RedisSessionlessCache implements DistributeSessionableCache {

	public RedisSessionableCache() {
		super(null);
	}

	@Override
	protected String getAddress() {
		return System.getProperty(CacheConfigKeys.getSessionableConfigKey());
	}
}
