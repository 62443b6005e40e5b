package kd.bos.cache.redis;

/**
 * The plain Redis cache that the factory hands out when XCache routing is not wanted.
 */
public class RedisSessionlessNoTraceCache extends RedisSessionlessCache {

	public RedisSessionlessNoTraceCache(String region) {
		super(region);
	}
}
