/*
 * Keeps each temp file as a plain file whose relative path is its url, under a root folder fixed
 * when the instance is built. All four storage calls resolve the url against that root in the same
 * way, and checked IO failures come out as UncheckedIOException.
 */
package kd.bos.cache.tempfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.cache.TempFileCacheType;

/**
 * Temp files on this machine's disk, each under its url in the folder kd-tempfile under
 * java.io.tmpdir.
 */
public class DiskTempFileCache extends AbstractTempFileCache {
	private final Path root = Paths.get(System.getProperty("java.io.tmpdir"), "kd-tempfile");

	@Override
	protected void write(String url, byte[] data, int timeout) {
		try {
			Path file = root.resolve(url);
			// Parent folders are created first so that a url with slashes, such as "a/b.txt", can
			// be written, because Files.write alone fails when folder a is missing.
			Files.createDirectories(file.getParent());
			Files.write(file, data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	protected InputStream read(String url) {
		try {
			return Files.newInputStream(root.resolve(url));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	protected boolean has(String url) {
		return Files.exists(root.resolve(url));
	}

	@Override
	public void remove(String url) {
		try {
			Files.deleteIfExists(root.resolve(url));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public String type() {
		return TempFileCacheType.DISK.getName();
	}
}
