package kd.bos.cache.ha.adapter;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Stand-in for the platform's HA component: hands back the region's distributed cache from the
 * common factory, with no database backup whatever the policy says.
 */
public class CacheAdapterFactoryImpl {

    public DistributeSessionlessCache create(DistributeCacheHAPolicy policy, String region) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region);
    }
}
