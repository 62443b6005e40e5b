package kd.bos.cache.ehcache;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.EhcacheStoreType;
import kd.bos.cache.LocalMemoryCache;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.impl.serialization.PlainJavaSerializer;

/**
 * A local cache region on Ehcache, with one Ehcache cache manager per region. The region is itself
 * a cache, and it holds a typed cache, also of this class, per type. Heap keeps entries in memory;
 * Disk keeps them in Ehcache's disk tier under java.io.tmpdir/kd-ehcache/region, so values must be
 * Serializable.
 */
public class EhcacheSessionlessCache implements LocalMemoryCache, LocalSessionCacheRegionManger {
	/**
	 * The bound on entries when the configuration sets none.
	 */
	private static final int DEFAULT_MAX_ITEM_SIZE = 10000;
	private static final int DISK_SIZE_MB = 256;

	private final EhcacheStoreType storeType;
	private final CacheManager manager;
	private final Map<String, EhcacheSessionlessCache> typeCaches;
	private final String alias;
	private final Cache<String, Object> cache;

	public EhcacheSessionlessCache(String region, EhcacheStoreType storeType) {
		this(storeType, createManager(region, storeType), new ConcurrentHashMap<>(), "region", new CacheConfigInfo());
	}

	private EhcacheSessionlessCache(EhcacheStoreType storeType, CacheManager manager,
			Map<String, EhcacheSessionlessCache> typeCaches, String alias, CacheConfigInfo config) {
		this.storeType = storeType;
		this.manager = manager;
		this.typeCaches = typeCaches;
		this.alias = alias;
		this.cache = manager.createCache(alias, configuration(config));
	}

	private static CacheManager createManager(String region, EhcacheStoreType storeType) {
		if (storeType == EhcacheStoreType.Disk) {
			File folder = new File(new File(System.getProperty("java.io.tmpdir"), "kd-ehcache"), region);
			return CacheManagerBuilder.newCacheManagerBuilder().with(CacheManagerBuilder.persistence(folder)).build(true);
		}
		return CacheManagerBuilder.newCacheManagerBuilder().build(true);
	}

	/**
	 * A timeout above zero expires entries after that many seconds, from their last write when
	 * time-to-live is set, else from their last access. The deprecated maxMemSize is not used.
	 */
	private CacheConfigurationBuilder<String, Object> configuration(CacheConfigInfo config) {
		ResourcePoolsBuilder pools = ResourcePoolsBuilder.heap(config.getMaxItemSize() > 0 ? config.getMaxItemSize() : DEFAULT_MAX_ITEM_SIZE);
		if (storeType == EhcacheStoreType.Disk) {
			pools = pools.disk(DISK_SIZE_MB, MemoryUnit.MB);
		}
		Duration timeout = Duration.ofSeconds(config.getTimeout());
		return CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, Object.class, pools)
				.withValueSerializer(new PlainJavaSerializer<>(getClass().getClassLoader()))
				.withExpiry(config.getTimeout() <= 0 ? ExpiryPolicyBuilder.noExpiration()
						: config.isTimeToLive() ? ExpiryPolicyBuilder.timeToLiveExpiration(timeout)
						: ExpiryPolicyBuilder.timeToIdleExpiration(timeout));
	}

	private EhcacheSessionlessCache createTypeCache(String type, CacheConfigInfo config) {
		return new EhcacheSessionlessCache(storeType, manager, typeCaches, "type-" + type, config);
	}

	@Override
	public LocalMemoryCache getOrCreateCache(String type) {
		return getOrCreateCache(type, new CacheConfigInfo());
	}

	@Override
	public LocalMemoryCache getOrCreateCache(String type, CacheConfigInfo cacheConfig) {
		return typeCaches.computeIfAbsent(type, t -> createTypeCache(t, cacheConfig));
	}

	@Override
	public LocalMemoryCache createOrReplaceCache(String type, CacheConfigInfo cacheConfig) {
		return typeCaches.compute(type, (t, old) -> {
			if (old != null) {
				manager.removeCache(old.alias);
			}
			return createTypeCache(t, cacheConfig);
		});
	}

	@Override
	public LocalMemoryCache getCache(String type) {
		return typeCaches.get(type);
	}

	@Override
	public void put(String key, Object value) {
		cache.put(key, value);
	}

	@Override
	public Object get(String key) {
		return cache.get(key);
	}

	/**
	 * Returns the keys found, with their values.
	 */
	@Override
	public Map<String, Object> get(String... keys) {
		Map<String, Object> found = new HashMap<>(cache.getAll(new HashSet<>(Arrays.asList(keys))));
		found.values().removeIf(value -> value == null);
		return found;
	}

	@Override
	public void remove(String... keys) {
		cache.removeAll(new HashSet<>(Arrays.asList(keys)));
	}

	/**
	 * Removes the fields from the Map stored at key, and stores the Map again.
	 */
	@Override
	public void removeMapFields(String key, String... fields) {
		Map<?, ?> map = (Map<?, ?>) cache.get(key);
		if (map != null) {
			map.keySet().removeAll(Arrays.asList(fields));
			cache.put(key, map);
		}
	}

	@Override
	public boolean contains(String key) {
		return cache.containsKey(key);
	}

	@Override
	public void clear() {
		cache.clear();
	}
}
