/*
 * Implements the cache factory by creating cache instances and keeping them for reuse. The default
 * distributed and local sessionable caches are built once per factory in defaultCaches. Regional
 * distributed caches and local memory cache regions live in static maps that all instances share,
 * and each local region is used as a LocalSessionCacheRegionManger from which typed caches are
 * fetched. The temp-file cache is chosen from the tempfile.cachetype property and file-service
 * checks, built by reflection, wrapped, and held in a static field that getTempFileCache may
 * rebuild.
 */
package kd.bos.cache;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import kd.bos.cache.ehcache.EhcacheSessionableCache;
import kd.bos.cache.ehcache.EhcacheSessionlessCache;
import kd.bos.cache.ehcache.LocalSessionCacheRegionManger;
import kd.bos.cache.fifo.RedisFIFOCache;
import kd.bos.cache.redis.RedisSessionableCache;
import kd.bos.cache.redis.RedisSessionlessNoTraceCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.apache.log4j.Logger;

public class CacheFactoryImpl extends CacheFactory {
	private static Logger logger = Logger.getLogger(CacheFactoryImpl.class);

	/**
	 * Per-instance store for the three default caches, keyed by the constants below;
	 * ConcurrentHashMap.computeIfAbsent builds each one at most once.
	 */
	private Map<String, Object> defaultCaches = new ConcurrentHashMap<>();

	private static final String DEFAULT_LOCAL_SESSIONABLE_CACHE = "localSessionableCache";
	private static final String DEFAULT_DISTRIBUTE_SESSIONLESS_CACHE = "distributeSessionlessCache";
	private static final String DEFAULT_DISTRIBUTE_SESSIONABLE_CACHE = "distributeSessionableCache";

	private LocalSessionableCache getDefaultLocalSessionableCache() {
        return (LocalSessionableCache)defaultCaches.computeIfAbsent(DEFAULT_LOCAL_SESSIONABLE_CACHE, (key) -> {
                return createLocalSessionableCache();
            });
    }

	private DistributeSessionlessCache getDefaultDistributeSessionlessCache() {
        return (DistributeSessionlessCache)defaultCaches.computeIfAbsent(DEFAULT_DISTRIBUTE_SESSIONLESS_CACHE, (key) -> {
                return createDistributeSessionlessCache();
            });
    }

	private DistributeSessionableCache getDefaultDistributeSessionableCache() {
        return (DistributeSessionableCache)defaultCaches.computeIfAbsent(DEFAULT_DISTRIBUTE_SESSIONABLE_CACHE, (key) -> {
                return createDistributeSessionableCache();
            });
    }

    private DistributeSessionlessCache createDistributeSessionlessCache() {
        return createDistributeSessionlessCache(null);
    }

    /**
     * Every distributed sessionless cache built here, regional or default, is an
     * XCacheWhiteListCacheWrapper; a null region gives the default one.
     */
    private DistributeSessionlessCache createDistributeSessionlessCache(String region) {

        //默认使用白名单模式
       return new XCacheWhiteListCacheWrapper(region);
    }

    private DistributeSessionableCache createDistributeSessionableCache() {
        // When ha.component.enable is true, a database-backed wrapper is loaded by class name; any
        // failure there, such as the class being absent, falls back to Redis.
        try {
            //判断是否启用无状态容灾，如果启用容灾使用db方案，没有启用使用redis的session
            if (Boolean.getBoolean("ha.component.enable")) {
                String className = "kd.bos.cache.database.DistributeSessionCacheWrapper";
                return (DistributeSessionableCache) Class.forName(className).newInstance();
            }
            return new RedisSessionableCache();
        } catch (Exception e) {
            return new RedisSessionableCache();
        }
    }


	private LocalMemoryCache createLocalSessionlessCache(String region, EhcacheStoreType storeType) {
	    return new EhcacheSessionlessCache(region, storeType);
	}

	private LocalSessionableCache createLocalSessionableCache() {
		return new EhcacheSessionableCache();
	}

	public LocalSessionableCache getLocalSessionableCache() {
		return getDefaultLocalSessionableCache();
	}

	@Override
	public DistributeSessionlessCache getDistributeSessionlessCache() {
        return getDefaultDistributeSessionlessCache();
	}

	public DistributeSessionableCache getDistributeSessionableCache() {
		return getDefaultDistributeSessionableCache();
	}

	/**
	 * Removes the local sessionable entry keyed by the session id; errors are logged and
	 * swallowed, so they never reach the caller.
	 */
	public void sessionDestroyed(HttpSession session) {
		try {
			getLocalSessionableCache().remove(session.getId());
			logger.info("remove local session cache:" + session.getId());
		} catch (Exception t) {
			logger.error(t.getMessage(), t);
		}
	}
	
	@Override
	public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type) {
	    // Whatever createLocalSessionlessCache returns must be a LocalSessionCacheRegionManger, or
	    // this cast throws ClassCastException.
	    LocalMemoryCache cache = _$getLocalSessionlessCache(region);
	    return ((LocalSessionCacheRegionManger) cache).getOrCreateCache(type);
	}

	@Override
	public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo cacheConfig) {
		LocalMemoryCache cache = _$getLocalSessionlessCache(region);
		return ((LocalSessionCacheRegionManger) cache).getOrCreateCache(type, cacheConfig);
	}

    @Override
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo cacheConfig, EhcacheStoreType storeType) {
        // The store type becomes part of the region key, so the heap and disk caches of the same
        // region are separate managers.
        LocalMemoryCache cache = _$getLocalSessionlessCache(region, storeType);
        return ((LocalSessionCacheRegionManger) cache).getOrCreateCache(type, cacheConfig);
    }

    @Override
    public LocalMemoryCache $createOrReplaceLocalMemoryCache(final String region, final String type, final CacheConfigInfo cacheConfig) {
		LocalMemoryCache cache = _$getLocalSessionlessCache(region);
		return ((LocalSessionCacheRegionManger) cache).createOrReplaceCache(type, cacheConfig);
    }


	private LocalMemoryCache _$getLocalSessionlessCache(String region) {
		return _$getLocalSessionlessCache(region, EhcacheStoreType.Heap);
	}

    private LocalMemoryCache _$getLocalSessionlessCache(String region, EhcacheStoreType storeType) {
        // A null region throws KDException before any map lookup.
        if (null == region) {
            throw new KDException(BosErrorCode.nullError, new Object[]{"local memory cache`s region cann`t been null"});
        }
        // For example, region "r" with Disk becomes "r-Disk", while with Heap it stays "r".
        String innerRegion = makeInnerRegion(region, storeType);
        return localSessionlessCaches.computeIfAbsent(innerRegion, (k) -> createLocalSessionlessCache(innerRegion, storeType));
    }
	

	/**
	 * Static, so all factory instances share the local regions; the static block after it, which
	 * runs once this field is set, registers the map with LocalCacheMonitor.
	 */
	private static Map<String, LocalMemoryCache> localSessionlessCaches = new ConcurrentHashMap<>();
	static{
	    LocalCacheMonitor.registryCacheMap(localSessionlessCaches);
	}

	//自定义分区case
	private static Map<String, DistributeSessionlessCache> distributeSessionlessCaches = new ConcurrentHashMap<>();
	
	@Override
	public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		// A null region returns the per-instance default cache rather than an entry of the
		// regional map.
		if (region == null)
			return getDistributeSessionlessCache();
		// A lock-free read comes first; on a miss the map is locked and checked again, so each
		// region's wrapper is created only once.
		DistributeSessionlessCache cache = distributeSessionlessCaches.get(region);
		if(cache == null){
			synchronized (distributeSessionlessCaches) {
				cache = distributeSessionlessCaches.get(region);
				if(cache == null){
					cache = createDistributeSessionlessCache(region);
					distributeSessionlessCaches.put(region, cache);
				}
			}
		}
		return cache;
	}

	/**
	 * Static holder of the wrapped temp-file cache, set by each createTempFileCache call,
	 * including the one in the static block below.
	 */
	private static TempFileCache tempFileCacheInstance;
	@Override
	public TempFileCache getTempFileCache() {
		// check() may first rebuild the instance as a file-server cache, and the field is read
		// again afterwards, so the rebuilt one is returned.
		if(tempFileCacheInstance != null){
		    check();
		    return tempFileCacheInstance;
		}
		// With no instance held yet, a new one is built from the current configuration and stored.
		return createTempFileCache(getConfig());
	}

	/**
	 * 文件系统服务可用且当前配置为文件系统时，若现有临时文件缓存不是文件系统类型，则重新创建
	 */
	private void check(){
		// Once file-server creation has failed with IllegalStateException, no upgrade is attempted
		// again.
		if(!fileServerSupport){
			return;
		}
	    String usedConfig =  getConfig();
		if(!TempFileCacheType.FILE_SERVER.getName().equals(usedConfig)){
			 return;
		}
		if(TempFileCacheType.FILE_SERVER.getName().equals(tempFileCacheInstance.type())){
			return;
		}
        // The return value is discarded because createTempFileCache stores the new wrapper in
        // tempFileCacheInstance itself.
        createTempFileCache(usedConfig);
	}

	/**
	 * Declared before the static block, so its true initializer runs first and a failure during
	 * that block can then set it to false without it being reset.
	 */
	private static volatile boolean fileServerSupport = true;
	static{
		createTempFileCache(getConfig());
	}

	private static String getConfig(){
		// The default is fileserver; on that path the file-service checks run on every call, and
		// any reflection failure becomes a KDException.
		String cacheTypeConfig = System.getProperty("tempfile.cachetype", "fileserver");
		if (TempFileCacheType.FILE_SERVER.getName().equals(cacheTypeConfig)) {
			try {
				boolean hasFileServiceExt = hasFileServiceExt();
				boolean isDefault = isDefault();
				// File server is kept only when isDefault=true and hasFileServiceExt=false; any
				// other combination gives redis.
				if(!isDefault || hasFileServiceExt){
					//不属于默认云文件系统的，可能是用户接入的其他文件系统。不支持。
					cacheTypeConfig = TempFileCacheType.REDIS.getName();
					logger.warn("Cannot be configured as fileserver because of isDefault=" + isDefault + " hasFileServiceExt=" + hasFileServiceExt);
				}
			 } catch (Exception e) {
				logger.error("An error was encountered ", e);
				throw new KDException(BosErrorCode.bOSNotImplemented, new Object[]{e});
			}
		}
		return cacheTypeConfig;
	}

	/**
	 * Any name other than the redis and disk names, including an unknown one, takes the
	 * file-server path.
	 */
	private static TempFileCache createTempFileCache(String cacheTypeConfig){
		TempFileCache tempFileCache;
		String  className = "";
		try {
			if (TempFileCacheType.REDIS.getName().equals(cacheTypeConfig)) {
				tempFileCache = (TempFileCache) Class.forName(TempFileCacheType.REDIS.getClazz()).newInstance();
			} else if(TempFileCacheType.DISK.getName().equals(cacheTypeConfig)){
				tempFileCache = (TempFileCache) Class.forName(TempFileCacheType.DISK.getClazz()).newInstance();
			} else {
				tempFileCache = createFileServerTempFileCache();
			}
			// className is assigned only here, so a failure before this point reports an empty
			// class name in the KDException.
			className = TempFileCacheType.of(tempFileCache.type()).getClazz();
			logger.info("Current TempFileCache type is " + tempFileCache.type());
			// The chosen cache is wrapped in TempFileCacheWrapper, loaded by name through its
			// constructor that takes a TempFileCache.
			Constructor<?> cacheConstructor = Class.forName("kd.bos.cache.tempfile.TempFileCacheWrapper").getConstructor(TempFileCache.class);
			TempFileCache wrapper = (TempFileCache)cacheConstructor.newInstance(tempFileCache);
			// Storing the wrapper here is how check() replaces the instance it holds.
			tempFileCacheInstance = wrapper;
			return  wrapper;
		} catch (Exception t) {
			logger.error("Could not create TempFileCache ", t);
			throw new KDException(BosErrorCode.bOSNotImplemented, className, t);
		}
	}

	private static TempFileCache createFileServerTempFileCache() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		String className = TempFileCacheType.FILE_SERVER.getClazz();
		TempFileCache tempFileCache;
		// Any failure falls back to Redis, and only an IllegalStateException also clears
		// fileServerSupport, which stops later upgrades in check(); a failure loading the Redis
		// class goes to the caller.
		try {
			tempFileCache = (TempFileCache) Class.forName(className).newInstance();
		} catch (Exception e){
			//文件系统临时缓存创建失败时改用redis
			if (e instanceof IllegalStateException){
				logger.error(e.getMessage());
				fileServerSupport = false;
			}
			logger.warn("Now change to redis, because of: " + e.getMessage());
			tempFileCache = (TempFileCache) Class.forName(TempFileCacheType.REDIS.getClazz()).newInstance();
		}
		return tempFileCache;
	}

	/**
	 *是否为默认的附件文件存储
	 */
	private static boolean isDefault()throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		Class<?> cls = Class.forName("kd.bos.fileservice.FileServiceFactory");
		Method method = cls.getMethod("isDefaultAttachmentFileStorageClass");
		return (boolean) method.invoke(null);
	}
    /**
     * 是否接入了附件文件服务扩展
     */
	private static boolean hasFileServiceExt() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		Class<?> extFactory = Class.forName("kd.bos.fileservice.extension.FileServiceExtFactory");
		Method hasAttachFileServiceExt = extFactory.getMethod("hasAttachFileServiceExt");
		return (boolean)hasAttachFileServiceExt.invoke(null);
	}

	@Override
	public FIFOCache getFIFOCache() {
		// Builds a new RedisFIFOCache on every call; nothing is kept.
		return new RedisFIFOCache();
	}

	@Override
	public DistributeSessionlessCache getDistributeSessionlessCache(boolean support) {
		// support=false skips the xcache wrapper and returns a new RedisSessionlessNoTraceCache on
		// each call.
		if(support) {
            return getDistributeSessionlessCache();
		}
		return new RedisSessionlessNoTraceCache(null);
	}

	@Override
	public DistributeSessionlessCache getDistributeSessionlessCache(String region, boolean support) {
		if(support) {
            return getDistributeSessionlessCache(region);
		}
		return new RedisSessionlessNoTraceCache(region);
	}

	@Override
	public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy distributeCacheHAPolicy) {
		// Loads the HA adapter factory by class name, creates an instance of it and calls its
		// declared create(policy, region); any failure becomes a KDException naming the class.
		String className = "kd.bos.cache.ha.adapter.CacheAdapterFactoryImpl";
		try {
			Class cacheAdapterFactoryImpl = Class.forName(className);
			Method create = cacheAdapterFactoryImpl.getDeclaredMethod("create", DistributeCacheHAPolicy.class, String.class);
			return (DistributeSessionlessCache)create.invoke(cacheAdapterFactoryImpl.newInstance(), distributeCacheHAPolicy, region);
		}catch (Exception e){
			throw new KDException(BosErrorCode.bOSNotImplemented, className, e);
		}
	}

	@Override
	public LocalMemoryCache $getLocalMemoryCache(String region, String type) {
		// Always uses the heap region and delegates to getCache rather than creating the typed
		// cache.
		LocalMemoryCache cache = _$getLocalSessionlessCache(region);
		return ((LocalSessionCacheRegionManger) cache).getCache(type);
	}

	@Override
	public DistributeSessionableCache $getDistributeSessionableCache() {
		return getDefaultDistributeSessionableCache();
	}

	/**
	 * Heap keeps the plain region, so heap caches made through the overloads without a store type
	 * share one key with explicit Heap requests.
	 */
	private String makeInnerRegion(String region, EhcacheStoreType storeType) {
		if (storeType == EhcacheStoreType.Heap) {
			return region;
		}

		return region + "-" + storeType;
	}
}
