/*
 * Runs the shared temp file job with the default type, expecting the file server.
 */
package kd.bos.cache.tempfile;

public class FileServerTempFileCacheTest extends TempFileCacheJob {
	@Override
	protected String expectedType() {
		return "fileserver";
	}
}
