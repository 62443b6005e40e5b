package kd.bos.cache;

/**
 * Builds the factory that {@link CacheFactory#getCommonCacheFactory()} hands out.
 */
public class CacheFactoryBuilder {

	public CacheFactory build() {
		return new CacheFactoryImpl();
	}
}
