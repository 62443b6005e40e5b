/*
 * Keeps each temp file as one byte value in a Redis-backed distributed cache keyed by its url, and
 * passes the timeout to put so the entry expires with the file. read turns a missing key into a
 * null stream rather than an error.
 */
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCacheType;
import kd.bos.cache.redis.RedisSessionlessCache;

/**
 * Temp files on the default Redis server (redis.serversForCache), each under its url, expiring
 * after its timeout.
 */
public class RedisTempFileCache extends AbstractTempFileCache {
	private final DistributeSessionlessCache redis = new RedisSessionlessCache(null);

	@Override
	protected void write(String url, byte[] data, int timeout) {
		redis.put(url, data, timeout);
	}

	@Override
	protected InputStream read(String url) {
		byte[] data = redis.getByteValue(url);
		return data == null ? null : new ByteArrayInputStream(data);
	}

	@Override
	protected boolean has(String url) {
		return redis.contains(url);
	}

	@Override
	public void remove(String url) {
		redis.remove(url);
	}

	@Override
	public String type() {
		return TempFileCacheType.REDIS.getName();
	}
}
