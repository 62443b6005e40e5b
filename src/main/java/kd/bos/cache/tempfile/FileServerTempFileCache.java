/*
 * Maps each storage call one to one onto the attachment file service, which is fetched once when
 * the instance is built and takes the url as the file's path. Whatever that service does on a
 * missing file is what callers get.
 */
package kd.bos.cache.tempfile;

import java.io.InputStream;

import kd.bos.cache.TempFileCacheType;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

/**
 * Temp files on the attachment file server, each under its url.
 */
public class FileServerTempFileCache extends AbstractTempFileCache {
	private final FileService fileService = FileServiceFactory.getAttachmentFileService();

	@Override
	protected void write(String url, byte[] data, int timeout) {
		fileService.upload(url, data);
	}

	@Override
	protected InputStream read(String url) {
		return fileService.getInputStream(url);
	}

	@Override
	protected boolean has(String url) {
		return fileService.exists(url);
	}

	@Override
	public void remove(String url) {
		fileService.delete(url);
	}

	@Override
	public String type() {
		return TempFileCacheType.FILE_SERVER.getName();
	}
}
