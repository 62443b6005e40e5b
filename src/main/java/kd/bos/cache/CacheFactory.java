/*
 * Abstract entry point for obtaining caches: distributed sessionless caches by region, trace flag
 * or HA policy, local memory caches by region and type, the distributed sessionable cache, and
 * temp-file and FIFO caches. One shared factory is built lazily by CacheFactoryBuilder on the
 * first getCommonCacheFactory call.
 */
package kd.bos.cache;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class CacheFactory {

    /**
     * The field is volatile so that the double-checked locking below hands other threads a fully
     * built factory.
     */
    private volatile static CacheFactory commonCacheFactory = null;

    public static CacheFactory getCommonCacheFactory() {
        // The first check skips the lock once the factory is built. The second check, inside the
        // lock, stops two threads that both saw null from building it twice.
        if (commonCacheFactory == null) {
            synchronized (CacheFactory.class) {
                if (commonCacheFactory == null) {
                    commonCacheFactory = new CacheFactoryBuilder().build();
                }
            }
        }
        return commonCacheFactory;
    }

    public abstract DistributeSessionlessCache getDistributeSessionlessCache();
    public abstract DistributeSessionlessCache getDistributeSessionlessCache(boolean support);
    public abstract DistributeSessionlessCache getDistributeSessionlessCache(String region);
    public abstract DistributeSessionlessCache getDistributeSessionlessCache(String region, boolean support);
    public abstract DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy distributeCacheHAPolicy);

    public abstract LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type);
    public abstract LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo cacheConfig);
    public abstract LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type,
                                                                  CacheConfigInfo cacheConfig,
                                                                  EhcacheStoreType storeType);
    public abstract LocalMemoryCache $createOrReplaceLocalMemoryCache(final String region, final String type,
                                                                      final CacheConfigInfo cacheConfig);
    public abstract LocalMemoryCache $getLocalMemoryCache(String region, String type);

    public abstract DistributeSessionableCache $getDistributeSessionableCache();

    public abstract TempFileCache getTempFileCache();
    public abstract FIFOCache getFIFOCache();


}
