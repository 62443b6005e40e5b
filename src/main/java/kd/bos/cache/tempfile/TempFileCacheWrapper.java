/*
 * Passes every TempFileCache method unchanged to the cache given at construction, with no checks,
 * caching or conversion of arguments or results. type() passes through as well, so callers see the
 * wrapped cache's own type name, such as "redis", and never a type for the wrapper.
 */
package kd.bos.cache.tempfile;

import java.io.InputStream;
import java.util.Map;

import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileOutput;

/**
 * The temp file cache that CacheFactoryImpl hands out: every call goes to the cache it wraps.
 */
public class TempFileCacheWrapper implements TempFileCache {
	/**
	 * Set once in the constructor and never replaced. A null given there is not rejected here; it
	 * shows up as a NullPointerException on the first call.
	 */
	private final TempFileCache cache;

	public TempFileCacheWrapper(TempFileCache cache) {
		this.cache = cache;
	}

	@Override
	public String saveAsUrl(String name, InputStream inputStream, int timeout) {
		return cache.saveAsUrl(name, inputStream, timeout);
	}

	@Override
	public String saveAsUrl(String name, byte[] data, int timeout) {
		return cache.saveAsUrl(name, data, timeout);
	}

	@Override
	public String saveAsFullUrl(String name, InputStream inputStream, int timeout) {
		return cache.saveAsFullUrl(name, inputStream, timeout);
	}

	@Override
	public String saveAsFullUrl(String name, byte[] data, int timeout) {
		return cache.saveAsFullUrl(name, data, timeout);
	}

	@Override
	public Map<String, String> save(String name, InputStream inputStream, int timeout) {
		return cache.save(name, inputStream, timeout);
	}

	@Override
	public Map<String, String> save(String name, byte[] data, int timeout) {
		return cache.save(name, data, timeout);
	}

	@Override
	public InputStream getInputStream(String url) {
		return cache.getInputStream(url);
	}

	@Override
	public boolean exists(String url) {
		return cache.exists(url);
	}

	@Override
	public void remove(String url) {
		cache.remove(url);
	}

	@Override
	public TempFileOutput newOutput(String fileName, int timeout) {
		return cache.newOutput(fileName, timeout);
	}

	/**
	 * Still forwarded as it is, though deprecated. The temp file tests expect its zip to hold the
	 * same entries as the zip from compress.
	 */
	@Deprecated
	@Override
	public String filesZip(String zipName, String[] fileUrls, int timeout) {
		return cache.filesZip(zipName, fileUrls, timeout);
	}

	@Override
	public String compress(String zipName, String[] fileUrls, int timeout) {
		return cache.compress(zipName, fileUrls, timeout);
	}

	@Override
	public String type() {
		return cache.type();
	}

	@Override
	public boolean supportTempToData(String tempFileUrl) {
		return cache.supportTempToData(tempFileUrl);
	}
}
