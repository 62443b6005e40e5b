package kd.bos.cache.redis;

import kd.bos.cache.CacheConfigKeys;

/**
 * The Redis-protocol client pointed at the region's XCache server
 * (xcache.client.serversForCache.region, else xcache.client.serversForCache).
 */
public class XCacheSessionlessCache extends RedisSessionlessCache {

	public XCacheSessionlessCache(String region) {
		super(region);
	}

	@Override
	protected String getAddress() {
		return CacheConfigKeys.getXCacheUrl(region);
	}
}
