/*
 * Drives one temp file cache from the common factory through saving by bytes, by stream and by
 * output, full urls, zipping and removal, then checks expiry. Each subclass picks the cache type
 * through tempfile.cachetype and gives the type name it expects back.
 */
package kd.bos.cache.tempfile;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileOutput;

import org.junit.Test;

/**
 * The temp file job, run by one subclass per temp file cache type: CacheFactoryImpl reads
 * tempfile.cachetype when it loads, and each test class has a JVM of its own.
 */
public abstract class TempFileCacheJob {
	private final TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

	protected abstract String expectedType();

	@Test
	public void savedFilesAreReadBackByUrl() throws IOException {
		assertEquals(expectedType(), cache.type());
		// The name contains a space, and compress must later keep it as the entry name "a b.txt".
		String url = cache.saveAsUrl("a b.txt", bytes("first"), 60);
		assertEquals("first", read(cache.getInputStream(url)));
		String streamed = cache.saveAsUrl("s.txt", new ByteArrayInputStream(bytes("second")), 60);
		assertEquals("second", read(cache.getInputStream(streamed)));
		// Set partway through the test, which expects the full urls saved after this to use it.
		System.setProperty("tempfile.baseurl", "http://localhost/");
		assertTrue(cache.saveAsFullUrl("f.txt", bytes("x"), 60).startsWith("http://localhost/tempfile/"));
		Map<String, String> saved = cache.save("m.txt", bytes("map"), 60);
		assertEquals("http://localhost/" + saved.get("url"), saved.get("fullUrl"));
		TempFileOutput output = cache.newOutput("o.txt", 60);
		output.write(bytes("written"));
		// The url is read only after close, when the written bytes are expected to be stored.
		output.close();
		assertEquals("written", read(cache.getInputStream(output.getUrl())));

		// Zip entries are named by the original file names, not by the urls.
		Map<String, String> zipped = unzip(cache.getInputStream(cache.compress("z.zip", new String[]{url, streamed}, 60)));
		assertEquals("first", zipped.get("a b.txt"));
		assertEquals("second", zipped.get("s.txt"));
		assertEquals(zipped, unzip(cache.getInputStream(cache.filesZip("z.zip", new String[]{url, streamed}, 60))));

		cache.remove(url);
		assertFalse(cache.exists(url));
		// A removed url is expected to give a null stream rather than an exception.
		assertNull(cache.getInputStream(url));
		// Removing one url leaves the other files in place.
		assertTrue(cache.exists(streamed));
	}

	@Test
	public void fileIsGoneAfterItsTimeout() throws InterruptedException {
		String url = cache.saveAsUrl("short.txt", bytes("short"), 1);
		assertTrue(cache.exists(url));
		// 1100 ms is past the 1 s timeout, so the file must be gone.
		Thread.sleep(1100);
		assertFalse(cache.exists(url));
		assertNull(cache.getInputStream(url));
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads byte by byte until read returns -1, then closes the stream.
		for (int b; (b = in.read()) >= 0; ) {
			out.write(b);
		}
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> unzip(InputStream in) throws IOException {
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// read returns -1 at the end of the current entry, so each entry's bytes are
				// collected separately under its name.
				for (int b; (b = zip.read()) >= 0; ) {
					out.write(b);
				}
				entries.put(entry.getName(), new String(out.toByteArray(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}
}
