package kd.bos.cache.tempfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileOutput;

import org.apache.commons.io.IOUtils;

/**
 * What the temp file caches share. A file's url is tempfile/expiry/id/name, where expiry is the
 * time in milliseconds after which the file is gone, and name is the file's name, URL-encoded.
 * A store only writes, reads, finds and deletes the bytes under a url.
 */
public abstract class AbstractTempFileCache implements TempFileCache {
	/**
	 * The setting whose value saveAsFullUrl puts in front of a url.
	 */
	public static final String BASE_URL_KEY = "tempfile.baseurl";

	protected abstract void write(String url, byte[] data, int timeout);

	protected abstract InputStream read(String url);

	protected abstract boolean has(String url);

	@Override
	public String saveAsUrl(String name, byte[] data, int timeout) {
		String url = "tempfile/" + (System.currentTimeMillis() + timeout * 1000L) + "/"
				+ UUID.randomUUID().toString().replace("-", "") + "/" + encode(name);
		write(url, data, timeout);
		return url;
	}

	@Override
	public String saveAsUrl(String name, InputStream inputStream, int timeout) {
		return saveAsUrl(name, readAll(inputStream), timeout);
	}

	@Override
	public String saveAsFullUrl(String name, InputStream inputStream, int timeout) {
		return saveAsFullUrl(name, readAll(inputStream), timeout);
	}

	@Override
	public String saveAsFullUrl(String name, byte[] data, int timeout) {
		return fullUrl(saveAsUrl(name, data, timeout));
	}

	@Override
	public Map<String, String> save(String name, InputStream inputStream, int timeout) {
		return save(name, readAll(inputStream), timeout);
	}

	/**
	 * Returns the url under "url" and the full url under "fullUrl".
	 */
	@Override
	public Map<String, String> save(String name, byte[] data, int timeout) {
		Map<String, String> result = new HashMap<>();
		String url = saveAsUrl(name, data, timeout);
		result.put("url", url);
		result.put("fullUrl", fullUrl(url));
		return result;
	}

	/**
	 * Returns null when the file is gone.
	 */
	@Override
	public InputStream getInputStream(String url) {
		return exists(url) ? read(url) : null;
	}

	/**
	 * An expired file is deleted here.
	 */
	@Override
	public boolean exists(String url) {
		if (Long.parseLong(url.split("/")[1]) < System.currentTimeMillis()) {
			remove(url);
			return false;
		}
		return has(url);
	}

	@Override
	public TempFileOutput newOutput(String fileName, int timeout) {
		return new TempFileOutput(this, fileName, timeout);
	}

	@Deprecated
	@Override
	public String filesZip(String zipName, String[] fileUrls, int timeout) {
		return compress(zipName, fileUrls, timeout);
	}

	/**
	 * Zips the files behind the urls, each under its name, into a new temp file. Files that are
	 * gone are left out.
	 */
	@Override
	public String compress(String zipName, String[] fileUrls, int timeout) {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (String url : fileUrls) {
				InputStream in = getInputStream(url);
				if (in != null) {
					out.putNextEntry(new ZipEntry(URLDecoder.decode(url.substring(url.lastIndexOf('/') + 1), "UTF-8")));
					out.write(readAll(in));
					out.closeEntry();
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return saveAsUrl(zipName, zip.toByteArray(), timeout);
	}

	private static String fullUrl(String url) {
		return System.getProperty(BASE_URL_KEY, "") + url;
	}

	private static String encode(String name) {
		try {
			return URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static byte[] readAll(InputStream in) {
		try (InputStream input = in) {
			return IOUtils.toByteArray(input);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
