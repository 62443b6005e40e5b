/*
 * Runs the shared temp file job on the disk cache type.
 */
package kd.bos.cache.tempfile;

public class DiskTempFileCacheTest extends TempFileCacheJob {
	static {
		System.setProperty("tempfile.cachetype", "disk");
	}

	@Override
	protected String expectedType() {
		return "disk";
	}
}
