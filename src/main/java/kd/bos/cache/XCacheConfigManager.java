/*
 * Holds the process-wide switches that decide whether a cache region may use XCache: the client
 * enable flag, the key whitelist matcher, whether a default XCache URL exists, and a per-region
 * flag map. The static block loads the global values and then subscribes to their configuration
 * keys, so each change reloads all three together. register does the same for one region's key and
 * keeps at most one listener per region. Updates run under one lock, while readers go through the
 * volatile fields and the concurrent map without locking.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XCacheConfigManager {
    private final static Logger log = LoggerFactory.getLogger(XCacheConfigManager.class);

    /**
     * These are volatile because getMatcher and isXCacheEnabled read them without taking
     * configUpdateLock.
     */
    private static volatile WildCardMatcher matcher;
    private static volatile boolean isXClientEnabled;
    private static volatile boolean hasXCacheDefaultRegionConfig;

    private static final Lock configUpdateLock = new ReentrantLock();
    private static Map<String, Boolean> hasXCacheRegionConfigMap = new ConcurrentHashMap<>();
    private static Map<String, RegionConfigChangeListener> regionConfigChangeListenerMap = new ConcurrentHashMap<>();

    static {
        // Values are loaded before the listeners are added, so the fields are set once the class
        // is initialised, even if no change event ever fires.
        updatePublicConfig();
        registerPublicConfigListener();
    }

    public static void register(String region) {
        if (region == null) {
            return;
        }
        updateRegionConfig(region);
        registerRegionConfigListener(region);
    }

    public static WildCardMatcher getMatcher() {
        return matcher;
    }

    public static boolean isXCacheEnabled(String region) {
        return isXClientEnabled && hasRegionConfig(region);
    }

    private static boolean hasRegionConfig(String region) {
        if (region == null) {
            return hasXCacheDefaultRegionConfig;
        }
        // A non-empty default URL enables every region. Otherwise the region needs its own entry,
        // and a region that was never registered has no entry and yields false.
        return hasXCacheDefaultRegionConfig || Boolean.TRUE.equals(hasXCacheRegionConfigMap.get(region));
    }

    private static void registerPublicConfigListener() {
        ConfigurationChangeListener listener = (key, newValue) -> {
            if (log.isDebugEnabled()) {
                log.debug(String.format("XCache config: [%s] value changed to [%s]", key, newValue));
            }
            updatePublicConfig();
        };

        ConfigurationUtil.observeChange("xcache.client.enable", listener);
        ConfigurationUtil.observeChange("xcache.client.whitelist", listener);
        ConfigurationUtil.observeChange("xcache.client.serversForCache", listener);
    }

    private static void registerRegionConfigListener(String region) {
        // computeIfAbsent runs the lambda only when the region has no listener yet. Repeated
        // register calls, one per wrapper instance, therefore do not stack up observers on the
        // same key.
        regionConfigChangeListenerMap.computeIfAbsent(region, (r) -> {
            RegionConfigChangeListener listener = new RegionConfigChangeListener(r);
            ConfigurationUtil.observeChange(CacheConfigKeys.getXCacheSessionlessConfigKey(region), listener);
            return listener;
        });
    }

    private static class RegionConfigChangeListener implements ConfigurationChangeListener {

        private final String region;

        public RegionConfigChangeListener(String region) {
            this.region = region;
        }

        @Override
        public void onChange(Object key, Object newValue) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("XCache config: [%s] value changed to [%s]", key, newValue));
            }
            updateRegionConfig(region);
        }
    }

    private static void updateRegionConfig(String region) {
        configUpdateLock.lock();
        try {
            hasXCacheRegionConfigMap.put(region, CacheConfigKeys.hasXCacheConfiguration(region));
        } finally {
            configUpdateLock.unlock();
        }
    }

    private static void updatePublicConfig() {
        configUpdateLock.lock();
        try {
            matcher = WildCardMatcher.create(CacheConfigKeys.getXCacheWhiteList());
            isXClientEnabled = CacheConfigKeys.isXCacheClientEnabled();
            hasXCacheDefaultRegionConfig = StringUtils.isNotEmpty(CacheConfigKeys.getXCacheUrl(null));
        } finally {
            configUpdateLock.unlock();
        }
    }
}
