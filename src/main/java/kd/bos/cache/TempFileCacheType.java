package kd.bos.cache;

/**
 * The kinds of temp file cache, by the name that the tempfile.cachetype setting takes and the class
 * that CacheFactoryImpl loads for it.
 */
public enum TempFileCacheType {
	REDIS("redis", "kd.bos.cache.tempfile.RedisTempFileCache"),
	DISK("disk", "kd.bos.cache.tempfile.DiskTempFileCache"),
	FILE_SERVER("fileserver", "kd.bos.cache.tempfile.FileServerTempFileCache");

	private final String name;
	private final String clazz;

	TempFileCacheType(String name, String clazz) {
		this.name = name;
		this.clazz = clazz;
	}

	public String getName() {
		return name;
	}

	public String getClazz() {
		return clazz;
	}

	/**
	 * @throws IllegalArgumentException when no type has that name
	 */
	public static TempFileCacheType of(String name) {
		for (TempFileCacheType type : values()) {
			if (type.name.equals(name)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown temp file cache type: " + name);
	}
}
