package kd.bos.cache;

import java.io.ByteArrayOutputStream;

/**
 * What a caller writes a new temp file into. Closing it saves the file, after which
 * {@link #getUrl()} gives the file's url.
 */
public class TempFileOutput extends ByteArrayOutputStream {
	private final TempFileCache cache;
	private final String fileName;
	private final int timeout;
	private String url;

	public TempFileOutput(TempFileCache cache, String fileName, int timeout) {
		this.cache = cache;
		this.fileName = fileName;
		this.timeout = timeout;
	}

	@Override
	public void close() {
		if (url == null) {
			url = cache.saveAsUrl(fileName, toByteArray(), timeout);
		}
	}

	public String getUrl() {
		return url;
	}
}
