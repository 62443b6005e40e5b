package kd.bos.cache.fifo;

import kd.bos.cache.FIFOCache;
import kd.bos.cache.redis.RedisSessionlessCache;

/**
 * A Redis list per key on the default Redis server: values are added at the tail and polled from
 * the head.
 */
public class RedisFIFOCache extends RedisSessionlessCache implements FIFOCache {

	public RedisFIFOCache() {
		super(null);
	}

	@Override
	public void add(String key, String value) {
		addList(key, new String[]{value});
	}

	@Override
	public String poll(String key) {
		return run(commands.lpop(key));
	}
}
