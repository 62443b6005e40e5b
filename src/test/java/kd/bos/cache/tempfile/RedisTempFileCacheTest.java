/*
 * Runs the shared temp file job on the redis cache type.
 */
package kd.bos.cache.tempfile;

public class RedisTempFileCacheTest extends TempFileCacheJob {
	static {
		System.setProperty("tempfile.cachetype", "redis");
	}

	@Override
	protected String expectedType() {
		return "redis";
	}
}
