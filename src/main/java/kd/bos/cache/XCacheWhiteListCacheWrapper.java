/*
 * Implements the distributed sessionless cache interface by routing each call to either a
 * Redis-backed or an XCache-backed cache for one region. Routing is decided on each call from
 * XCacheConfigManager. If XCache is not enabled for the region, everything goes to Redis; if the
 * whitelist is match-all, everything goes to XCache. Otherwise each key, or type for hash-style
 * calls, goes to XCache only when it matches the whitelist. Pipeline and sync calls follow the
 * whole-region choice only. Bulk remove and prefix key listing split or merge across both stores
 * and combine their failures into one KDException.
 */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.redis.RedisSessionlessCache;
import kd.bos.cache.redis.XCacheSessionlessCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

import redis.clients.jedis.util.SafeEncoder;

public class XCacheWhiteListCacheWrapper implements DistributeSessionlessCache {
    private final String region;
    private final DistributeSessionlessCache redisCache;
    private final DistributeSessionlessCache xcache;

    /**
     * Both backing caches are built up front, since configuration listeners can move any key
     * between them later without rebuilding this wrapper. register also makes XCacheConfigManager
     * start tracking this region's own config key.
     */
    public XCacheWhiteListCacheWrapper(String region) {
        this.region = region;
        this.redisCache = new RedisSessionlessCache(region);
        this.xcache = new XCacheSessionlessCache(region);
        XCacheConfigManager.register(region);
    }

    /**
     * Routes a single key in three steps. With XCache enabled for the region and whitelist
     * {"order_*"}, "ORDER_42" goes to xcache because matching ignores case, and "user_1" goes to
     * redisCache. With whitelist {"*"}, every key goes to xcache without any pattern checks. With
     * XCache disabled, the whitelist is not consulted. The decision is made on every call, so a
     * config change takes effect on the next operation.
     */
    private DistributeSessionlessCache chooseCache(String key) {
        if (!XCacheConfigManager.isXCacheEnabled(region)) {
            return this.redisCache;
        }
        if (XCacheConfigManager.getMatcher().isMatchAll()) {
            return this.xcache;
        }
        return XCacheConfigManager.getMatcher().isMatch(key) ? this.xcache : this.redisCache;
    }

    @Override
    public void pipelinedMode() {
        // Pipeline mode cannot be split per key, so XCache is used only when the whole region goes
        // there. With a mixed whitelist only Redis is switched into pipelined mode, and this call
        // does not touch xcache.
        if (XCacheConfigManager.isXCacheEnabled(region) && XCacheConfigManager.getMatcher().isMatchAll()) {
            xcache.pipelinedMode();
        } else {
            redisCache.pipelinedMode();
        }
    }

    @Override
    public void singleMode() {
        if (XCacheConfigManager.isXCacheEnabled(region) && XCacheConfigManager.getMatcher().isMatchAll()) {
            xcache.singleMode();
        } else {
            redisCache.singleMode();
        }
    }

    @Override
    public List<Object> syncAndReturn() {
        // Uses the same whole-region test as pipelinedMode and singleMode. The replies therefore
        // come from the cache that was put into pipelined mode, as long as the configuration has
        // not changed in between.
        return XCacheConfigManager.isXCacheEnabled(region) && XCacheConfigManager.getMatcher().isMatchAll()
                ? xcache.syncAndReturn() : redisCache.syncAndReturn();
    }

    @Override
    public int addList(String key, String[] values) {
        return chooseCache(key).addList(key, values);
    }

    @Override
    public int addList(String key, String[] values, int timeoutSeconds) {
        return chooseCache(key).addList(key, values, timeoutSeconds);
    }

    @Override
    public int addList(String key, String[] values, int timeout, TimeUnit timeUnit) {
        return chooseCache(key).addList(key, values, timeout, timeUnit);
    }

    @Override
    public int resetList(String key, String[] values, int timeout) {
        return chooseCache(key).resetList(key, values, timeout);
    }

    @Override
    public int resetList(String key, String[] values, int timeout, TimeUnit timeUnit) {
        return chooseCache(key).resetList(key, values, timeout, timeUnit);
    }

    @Override
    public int insertList(String key, int index, String[] values) {
        return chooseCache(key).insertList(key, index, values);
    }

    @Override
    public void setListObject(String key, int index, String value) {
        chooseCache(key).setListObject(key, index, value);
    }

    @Override
    public String[] getList(String key) {
        return chooseCache(key).getList(key);
    }

    @Override
    public String[] getList(String key, int index, int length) {
        return chooseCache(key).getList(key, index, length);
    }

    @Override
    public String getListObject(String key, int index) {
        return chooseCache(key).getListObject(key, index);
    }

    @Override
    public void removeListObject(String key, int index) {
        chooseCache(key).removeListObject(key, index);
    }

    @Override
    public void removeListObjects(String key, int index, int length) {
        chooseCache(key).removeListObjects(key, index, length);
    }

    @Override
    public int getListLength(String key) {
        return chooseCache(key).getListLength(key);
    }

    @Override
    public int addToSet(String key, String[] values) {
        return chooseCache(key).addToSet(key, values);
    }

    @Override
    public int addToSet(String key, String[] values, int timeoutSeconds) {
        return chooseCache(key).addToSet(key, values, timeoutSeconds);
    }

    @Override
    public int addToSet(String key, String[] values, int timeout, TimeUnit timeUnit) {
        return chooseCache(key).addToSet(key, values, timeout, timeUnit);
    }

    @Override
    public void removeSetValues(String key, String[] values) {
        chooseCache(key).removeSetValues(key, values);
    }

    @Override
    public String[] getSetValues(String key) {
        return chooseCache(key).getSetValues(key);
    }

    @Override
    public int getSetLength(String key) {
        return chooseCache(key).getSetLength(key);
    }

    @Override
    public void put(String key, byte[] value) {
        chooseCache(key).put(key, value);
    }

    @Override
    public void put(String key, byte[] value, int timeoutSeconds) {
        chooseCache(key).put(key, value, timeoutSeconds);
    }

    @Override
    public byte[] getByteValue(String key) {
        return chooseCache(key).getByteValue(key);
    }

    @Override
    public void hset(String key, byte[] field, byte[] value) {
        chooseCache(key).hset(key, field, value);
    }

    @Override
    public void hset(String key, byte[] field, byte[] value, int timeoutSeconds) {
        chooseCache(key).hset(key, field, value, timeoutSeconds);
    }

    @Override
    public void hmset(String key, Map<byte[], byte[]> hash) {
        chooseCache(key).hmset(key, hash);
    }

    @Override
    public void hmset(String key, Map<byte[], byte[]> hash, int timeoutSeconds) {
        chooseCache(key).hmset(key, hash, timeoutSeconds);
    }

    @Override
    public byte[] hget(String key, byte[] field) {
        return chooseCache(key).hget(key, field);
    }

    @Override
    public Map<byte[], byte[]> hgetAll(String key) {
        return chooseCache(key).hgetAll(key);
    }

    @Override
    public List<byte[]> hmget(String key, byte[]... fields) {
        return chooseCache(key).hmget(key, fields);
    }

    /**
     * Routed by key like the other single-key calls, so the script runs only against the store
     * chosen for that key.
     */
    @Deprecated
    @Override
    public Object eval(String lua, String key, List<String> params) {
        return chooseCache(key).eval(lua, key, params);
    }

    /**
     * In mixed mode either store may receive a key, so the wrapper reports available only when
     * both are available. When XCache is disabled or the whitelist is match-all, only the store
     * that takes all traffic is checked.
     */
    @Override
    public boolean isAvailable() {
        if (!XCacheConfigManager.isXCacheEnabled(region)) {
            return redisCache.isAvailable();
        }
        return XCacheConfigManager.getMatcher().isMatchAll()
                ? xcache.isAvailable()
                : redisCache.isAvailable() && xcache.isAvailable();
    }

    @Override
    public void put(String key, String value) {
        chooseCache(key).put(key, value);
    }

    @Override
    public void put(String key, String value, int timeoutSeconds) {
        chooseCache(key).put(key, value, timeoutSeconds);
    }

    @Override
    public void put(String key, String value, int timeout, TimeUnit timeUnit) {
        chooseCache(key).put(key, value, timeout, timeUnit);
    }

    @Override
    public long inc(String key, int timeoutSeconds) {
        return chooseCache(key).inc(key, timeoutSeconds);
    }

    @Override
    public long decr(String key, int timeout, TimeUnit timeUnit) {
        return chooseCache(key).decr(key, timeout, timeUnit);
    }

    @Override
    public long decr(String key, int timeoutSeconds) {
        return chooseCache(key).decr(key, timeoutSeconds);
    }

    @Override
    public long inc(String key, int timeout, TimeUnit timeUnit) {
        return chooseCache(key).inc(key, timeout, timeUnit);
    }

    @Override
    public long inc(String key) {
        return chooseCache(key).inc(key);
    }

    @Override
    public long incrBy(String key, int amount) {
        return chooseCache(key).incrBy(key, amount);
    }

    @Override
    public long decr(String key) {
        return chooseCache(key).decr(key);
    }

    /**
     * Hash-style calls route by type rather than by field key, so all entries of one type stay in
     * the same store. For these calls the whitelist has to match type names.
     */
    @Override
    public void put(String type, Map<String, String> keyValues) {
        chooseCache(type).put(type, keyValues);
    }

    @Override
    public void put(String type, Map<String, String> keyValues, int timeoutSeconds) {
        chooseCache(type).put(type, keyValues, timeoutSeconds);
    }

    @Override
    public void put(String type, Map<String, String> keyValues, int timeout, TimeUnit timeUnit) {
        chooseCache(type).put(type, keyValues, timeout, timeUnit);
    }

    @Override
    public void put(String type, String key, String value) {
        chooseCache(type).put(type, key, value);
    }

    @Override
    public void put(String type, String key, String value, int timeoutSeconds) {
        chooseCache(type).put(type, key, value, timeoutSeconds);
    }

    @Override
    public void put(String type, String key, String value, int timeout, TimeUnit timeUnit) {
        chooseCache(type).put(type, key, value, timeout, timeUnit);
    }

    @Override
    public String get(String key) {
        return chooseCache(key).get(key);
    }

    @Override
    public String get(String type, String key) {
        return chooseCache(type).get(type, key);
    }

    @Override
    public List<String> get(String type, String[] keys) {
        return chooseCache(type).get(type, keys);
    }

    @Override
    public Map<String, String> getAll(String type) {
        return chooseCache(type).getAll(type);
    }

    @Override
    public void remove(String key) {
        chooseCache(key).remove(key);
    }

    /**
     * Splits the keys between the two stores instead of routing them one at a time, so each store
     * gets a single bulk remove.
     */
    @Override
    public void remove(String[] keys) {
        if (keys == null || keys.length == 0) {
            return;
        }
        // When XCache is off the whitelist is not consulted, which matches chooseCache.
        if (!XCacheConfigManager.isXCacheEnabled(region)) {
            redisCache.remove(keys);
            return;
        }

        List<String> redisKeys = new ArrayList<>();
        List<String> xcacheKeys = new ArrayList<>();
        for (String key : keys) {
            // isMatch is used directly here. With a match-all whitelist it returns true for every
            // key, so all keys land in xcacheKeys, just as chooseCache would route them.
            if (XCacheConfigManager.getMatcher().isMatch(key)) {
                xcacheKeys.add(key);
            } else {
                redisKeys.add(key);
            }
        }

        // keys is non-empty here, so at least one list has entries. When one list is empty, the
        // other store gets the whole batch, and any exception it throws propagates unwrapped.
        if (redisKeys.isEmpty() || xcacheKeys.isEmpty()) {
            if (xcacheKeys.isEmpty()) {
                redisCache.remove(redisKeys.toArray(new String[redisKeys.size()]));
            } else {
                xcache.remove(xcacheKeys.toArray(new String[xcacheKeys.size()]));
            }
            return;
        }

        // Both removes are attempted even if the first one throws, so a Redis failure does not
        // leave the XCache keys in place. For example, keys {"a1","b1","a2"} with whitelist {"a*"}
        // send [b1] to Redis and [a1,a2] to XCache. If only XCache fails, the message reads total:
        // 3; redisFailed: 0; xcacheFailed: 2.
        Exception redisException = null, xcacheException = null;
        try {
            redisCache.remove(redisKeys.toArray(new String[redisKeys.size()]));
        } catch (Exception e) {
            redisException = e;
        }
        try {
            xcache.remove(xcacheKeys.toArray(new String[xcacheKeys.size()]));
        } catch (Exception e) {
            xcacheException = e;
        }
        if (redisException == null && xcacheException == null) {
            return;
        }
        String optErrorMessage = String.format("Error occurred when remove keys(total: %s; redisFailed: %s; xcacheFailed: %s)",
                keys.length, redisException != null ? redisKeys.size() : 0, xcacheException != null ? xcacheKeys.size() : 0);
        throw combineException(redisException, xcacheException, optErrorMessage);
    }

    /**
     * The error code comes from the Redis exception if it is a KDException, else from the XCache
     * exception if that one is, else it is jedisDataException. When both fail, the Redis exception
     * is the cause and the XCache one is suppressed. The exception is a KDException from XCache
     * paired with a non-KDException from Redis, where the XCache one becomes the cause. So
     * whenever either exception is a KDException, the cause is the one whose error code was taken.
     * With only one exception, it becomes the sole cause.
     */
    private static KDException combineException(Exception redisException, Exception xcacheException, String optErrorMessage) {
        ErrorCode errorCode = BosErrorCode.jedisDataException;
        if (redisException instanceof KDException) {
            errorCode = ((KDException) redisException).getErrorCode();
        } else if (xcacheException instanceof KDException) {
            errorCode = ((KDException) xcacheException).getErrorCode();
        }
        if (redisException != null && xcacheException != null) {
            Exception cause = redisException;
            Exception suppressed = xcacheException;
            if (!(redisException instanceof KDException) && xcacheException instanceof KDException) {
                cause = xcacheException;
                suppressed = redisException;
            }
            KDException exception = new KDException(cause, errorCode, new Object[]{optErrorMessage});
            exception.addSuppressed(suppressed);
            return exception;
        } else {
            return new KDException(redisException != null ? redisException : xcacheException,
                    errorCode, new Object[]{optErrorMessage});
        }
    }

    @Override
    public void remove(String type, String key) {
        chooseCache(type).remove(type, key);
    }

    @Override
    public void remove(String type, String[] keys) {
        chooseCache(type).remove(type, keys);
    }

    @Override
    public void removeType(String type) {
        // Removes the type only from the store its name routes to; the other store is not called.
        chooseCache(type).removeType(type);
    }

    @Override
    public boolean contains(String key) {
        return chooseCache(key).contains(key);
    }

    @Override
    public boolean contains(String type, String key) {
        return chooseCache(type).contains(type, key);
    }

    @Override
    public List<String> getKeys(String type) {
        return chooseCache(type).getKeys(type);
    }

    @Override
    public List<String> getKeysWithPrefix(String type, String prefix) {
        return chooseCache(type).getKeysWithPrefix(type, prefix);
    }

    /**
     * A prefix cannot be tested against the whitelist patterns. In mixed mode both stores are
     * therefore queried and their results concatenated, Redis keys first, with no de-duplication.
     */
    @Override
    public List<String> getKeysWithPrefix(String prefix) {
        if (!XCacheConfigManager.isXCacheEnabled(region)) {
            return redisCache.getKeysWithPrefix(prefix);
        }

        if (XCacheConfigManager.getMatcher().isMatchAll()) {
            return xcache.getKeysWithPrefix(prefix);
        }
        // isMatchNone is true only for a null or empty whitelist, in which case no key is routed
        // to XCache.
        if (XCacheConfigManager.getMatcher().isMatchNone()) {
            return redisCache.getKeysWithPrefix(prefix);
        }

        List<String> result = new LinkedList<>();
        Exception redisException = null, xcacheException = null;
        try {
            result.addAll(redisCache.getKeysWithPrefix(prefix));
        } catch (Exception e) {
            redisException = e;
        }
        try {
            result.addAll(xcache.getKeysWithPrefix(prefix));
        } catch (Exception e) {
            xcacheException = e;
        }
        // On any failure the partial list is discarded and the combined exception is thrown, so
        // callers never get keys from only one store.
        if (redisException == null && xcacheException == null) {
            return result;
        }
        String optErrorMessage = String.format("Error occurred when get key with prefix: %s", prefix);
        throw combineException(redisException, xcacheException, optErrorMessage);
    }

    /**
     * keyOrType is routed like a key. For a type, it must match the whitelist the same way the
     * hash-style writes did in order to reach the store that holds it.
     */
    @Override
    public void expireAfter(String keyOrType, int second) {
        chooseCache(keyOrType).expireAfter(keyOrType, second);
    }

    @Override
    public void expireAfter(String keyOrType, int timeout, TimeUnit timeUnit) {
        chooseCache(keyOrType).expireAfter(keyOrType, timeout, timeUnit);
    }

    @Override
    public void expireAfterImmediateEffect(String keyOrType, int timeout, TimeUnit timeUnit) {
        chooseCache(keyOrType).expireAfterImmediateEffect(keyOrType, timeout, timeUnit);
    }

    /**
     * Byte keys are decoded as UTF-8 by SafeEncoder only to pick the store; the original byte
     * array is what gets passed on.
     */
    @Override
    public void put(byte[] key, byte[] value, int seconds) {
        chooseCache(SafeEncoder.encode(key)).put(key, value, seconds);
    }

    @Override
    public byte[] get(byte[] key) {
        return chooseCache(SafeEncoder.encode(key)).get(key);
    }

    @Override
    public void remove(byte[] key) {
        chooseCache(SafeEncoder.encode(key)).remove(key);
    }
}
