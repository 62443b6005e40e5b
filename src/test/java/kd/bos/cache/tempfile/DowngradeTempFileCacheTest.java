package kd.bos.cache.tempfile;

import static org.junit.Assert.assertEquals;

import kd.bos.cache.CacheFactory;

import org.junit.Test;

/**
 * With the default tempfile.cachetype, an attachment storage that is not the default one gives a
 * Redis temp file cache.
 */
public class DowngradeTempFileCacheTest {

	@Test
	public void nonDefaultStorageDowngradesToRedis() {
		System.setProperty("fileservice.attachment.default", "false");
		assertEquals("redis", CacheFactory.getCommonCacheFactory().getTempFileCache().type());
	}
}
