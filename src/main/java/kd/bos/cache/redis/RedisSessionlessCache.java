/*
 * Serves the distributed cache API from a Redis server: plain values are string keys, typed values
 * are fields of a Redis hash named by the type, and lists and sets are Redis lists and sets. Every
 * call builds its command through the shared CommandObjects and hands it to run. That call sends
 * it at once on a pooled connection for the current address, or queues it when this thread has
 * called pipelinedMode, until syncAndReturn. Numeric and boolean results fall back to 0 and false
 * for queued commands. List insertion and removal use a Lua script that rebuilds the list in one
 * server call.
 */
package kd.bos.cache.redis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import redis.clients.jedis.CommandObject;
import redis.clients.jedis.CommandObjects;
import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.params.SetParams;
import redis.clients.jedis.util.SafeEncoder;

/**
 * Distributed cache on a Redis server, whose address (a Redis URI) is read from
 * redis.serversForCache.region, or redis.serversForCache when the region has none. Typed values
 * are a Redis hash named by the type. Each command is written once as a Jedis CommandObject and
 * either run at once or, in pipeline mode, queued on this thread's pipeline.
 */
public class RedisSessionlessCache implements DistributeSessionlessCache {
	/**
	 * One connection pool per address, shared by every cache on it.
	 */
	private static final Map<String, JedisPooled> pools = new ConcurrentHashMap<>();
	/**
	 * Builds each command without sending it, so one method body serves both direct and pipelined
	 * runs.
	 */
	protected static final CommandObjects commands = new CommandObjects();

	/**
	 * Moves the elements from ARGV[1] (zero-based) on, after deleting ARGV[2] of them and inserting
	 * ARGV[3...] there, keeping the key's expiry. Returns the new length.
	 */
	private static final String SPLICE_SCRIPT = "local l = redis.call('LRANGE', KEYS[1], 0, -1)\n"
			+ "local ttl = redis.call('PTTL', KEYS[1])\n"
			+ "local s, n, r = tonumber(ARGV[1]), tonumber(ARGV[2]), {}\n"
			+ "for i = 1, math.min(s, #l) do r[#r + 1] = l[i] end\n"
			+ "for i = 3, #ARGV do r[#r + 1] = ARGV[i] end\n"
			+ "for i = s + n + 1, #l do r[#r + 1] = l[i] end\n"
			+ "redis.call('DEL', KEYS[1])\n"
			+ "for i = 1, #r do redis.call('RPUSH', KEYS[1], r[i]) end\n"
			+ "if ttl > 0 and #r > 0 then redis.call('PEXPIRE', KEYS[1], ttl) end\n"
			+ "return #r";

	protected final String region;
	/**
	 * Kept per thread, so pipeline mode on one thread leaves other threads that use this same
	 * cache object running their commands at once.
	 */
	private final ThreadLocal<Pipeline> pipeline = new ThreadLocal<>();

	public RedisSessionlessCache(String region) {
		this.region = region;
	}

	/**
	 * The address is read on every call, so a changed setting takes effect at once.
	 */
	protected String getAddress() {
		// Falls back to the setting for a null region only when the region's own setting is unset;
		// a blank value does not fall back and is refused by jedis().
		String address = System.getProperty(CacheConfigKeys.getSessionlessConfigKey(region));
		return address != null ? address : System.getProperty(CacheConfigKeys.getSessionlessConfigKey(null));
	}

	private JedisPooled jedis() {
		String address = getAddress();
		if (address == null || address.trim().isEmpty()) {
			throw new KDException(BosErrorCode.nullError, "no server address for cache region " + region);
		}
		// Pools are keyed by the address text, so regions with the same address share one pool,
		// created from the Redis URI on first use.
		return pools.computeIfAbsent(address, JedisPooled::new);
	}

	/**
	 * Runs the command, or queues it in pipeline mode and returns null.
	 */
	protected <T> T run(CommandObject<T> command) {
		Pipeline queue = pipeline.get();
		if (queue == null) {
			return jedis().executeCommand(command);
		}
		// The reply arrives only through syncAndReturn, so callers get null here.
		queue.appendCommand(command);
		return null;
	}

	private int count(CommandObject<Long> command) {
		// Narrowed to int, so a reply above Integer.MAX_VALUE wraps.
		return (int) number(command);
	}

	private long number(CommandObject<Long> command) {
		Long result = run(command);
		// A queued command gives null, reported as 0.
		return result == null ? 0 : result;
	}

	private boolean flag(CommandObject<Boolean> command) {
		// Also false for a queued command.
		return Boolean.TRUE.equals(run(command));
	}

	private static String[] array(Collection<String> values) {
		return values == null ? null : values.toArray(new String[0]);
	}

	private static List<String> list(Collection<String> values) {
		return values == null ? null : new ArrayList<>(values);
	}

	private static byte[] bytes(String key) {
		return SafeEncoder.encode(key);
	}

	/**
	 * A timeout of zero or less leaves the key without expiry.
	 */
	private <T> T expiring(String key, T result, int timeout, TimeUnit timeUnit) {
		// Sent as a separate PEXPIRE in milliseconds after the write, so 2 MINUTES becomes 120000;
		// in pipeline mode it is queued right behind the write. The write's result is passed
		// through unchanged.
		if (timeout > 0) {
			run(commands.pexpire(key, timeUnit.toMillis(timeout)));
		}
		return result;
	}

	/**
	 * Example: on [a, b, c, d], start 1, deleteCount 1 and values [x] keep a, add x, skip b and
	 * keep c and d, giving [a, x, c, d] and length 4. A start at or past the length appends the
	 * values at the tail, and the key's remaining expiry is restored only when the rebuilt list is
	 * not empty.
	 */
	private int splice(String key, int start, int deleteCount, String[] values) {
		List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(start), String.valueOf(deleteCount)));
		args.addAll(Arrays.asList(values));
		Long length = (Long) run(commands.eval(SPLICE_SCRIPT, Arrays.asList(key), args));
		// The script's integer reply arrives as a Long; a queued script gives 0.
		return length == null ? 0 : length.intValue();
	}

	@Override
	public void pipelinedMode() {
		if (pipeline.get() == null) {
			// The pipeline is opened on the pool for the address read now and kept for this
			// thread; calling again while pipelined keeps the first one.
			pipeline.set(jedis().pipelined());
		}
	}

	@Override
	public void singleMode() {
		Pipeline queue = pipeline.get();
		if (queue != null) {
			// Cleared before closing, so this thread runs commands directly again even if close
			// fails.
			pipeline.remove();
			queue.close();
		}
	}

	@Override
	public List<Object> syncAndReturn() {
		Pipeline queue = pipeline.get();
		// Does not leave pipeline mode: the thread keeps queuing until singleMode. Outside
		// pipeline mode nothing is queued and the list is empty.
		return queue == null ? new ArrayList<>() : queue.syncAndReturnAll();
	}

	@Override
	public int addList(String key, String[] values) {
		return count(commands.rpush(key, values));
	}

	@Override
	public int addList(String key, String[] values, int timeout, TimeUnit timeUnit) {
		// The expiry is set after the push and covers the whole list, not just the new values.
		return expiring(key, addList(key, values), timeout, timeUnit);
	}

	@Override
	public int resetList(String key, String[] values, int timeout, TimeUnit timeUnit) {
		// Both the delete and the push go through run, so in pipeline mode they are queued in this
		// order.
		run(commands.del(key));
		return addList(key, values, timeout, timeUnit);
	}

	/**
	 * Inserts the values before the element at index.
	 */
	@Override
	public int insertList(String key, int index, String[] values) {
		// Example: inserting [x] at index 0 on [a, b] gives [x, a, b].
		return splice(key, index, 0, values);
	}

	@Override
	public void setListObject(String key, int index, String value) {
		run(commands.lset(key, index, value));
	}

	@Override
	public String[] getList(String key) {
		// In Redis range terms, 0 to -1 is the whole list.
		return getList(key, 0, -1);
	}

	/**
	 * begin and end are both inclusive, as in Redis.
	 */
	@Override
	public String[] getList(String key, int begin, int end) {
		return array(run(commands.lrange(key, begin, end)));
	}

	@Override
	public String getListObject(String key, int index) {
		return run(commands.lindex(key, index));
	}

	@Override
	public void removeListObject(String key, int index) {
		splice(key, index, 1, new String[0]);
	}

	@Override
	public void removeListObjects(String key, int begin, int end) {
		// Example: begin 1 and end 2 on [a, b, c, d] delete two elements, leaving [a, d].
		splice(key, begin, end - begin + 1, new String[0]);
	}

	@Override
	public int getListLength(String key) {
		return count(commands.llen(key));
	}

	@Override
	public int addToSet(String key, String[] values) {
		return count(commands.sadd(key, values));
	}

	@Override
	public int addToSet(String key, String[] values, int timeout, TimeUnit timeUnit) {
		return expiring(key, addToSet(key, values), timeout, timeUnit);
	}

	@Override
	public void removeSetValues(String key, String[] values) {
		run(commands.srem(key, values));
	}

	@Override
	public String[] getSetValues(String key) {
		return array(run(commands.smembers(key)));
	}

	@Override
	public int getSetLength(String key) {
		return count(commands.scard(key));
	}

	@Override
	public void put(String key, byte[] value) {
		run(commands.set(bytes(key), value));
	}

	@Override
	public void put(String key, byte[] value, int timeoutInSecond) {
		// EX takes whole seconds; a timeout of zero or less stores the value without expiry.
		if (timeoutInSecond > 0) {
			run(commands.set(bytes(key), value, SetParams.setParams().ex(timeoutInSecond)));
		} else {
			put(key, value);
		}
	}

	@Override
	public byte[] getByteValue(String key) {
		return run(commands.get(bytes(key)));
	}

	@Override
	public void hset(String key, byte[] field, byte[] value) {
		run(commands.hset(bytes(key), field, value));
	}

	@Override
	public void hset(String key, byte[] field, byte[] value, int timeoutInSecond) {
		hset(key, field, value);
		// The expiry covers the whole hash, not just this field.
		expiring(key, null, timeoutInSecond, TimeUnit.SECONDS);
	}

	@Override
	public void hmset(String key, Map<byte[], byte[]> map) {
		run(commands.hset(bytes(key), map));
	}

	@Override
	public void hmset(String key, Map<byte[], byte[]> map, int timeoutInSecond) {
		hmset(key, map);
		expiring(key, null, timeoutInSecond, TimeUnit.SECONDS);
	}

	@Override
	public byte[] hget(String key, byte[] field) {
		return run(commands.hget(bytes(key), field));
	}

	@Override
	public Map<byte[], byte[]> hgetAll(String key) {
		return run(commands.hgetAll(bytes(key)));
	}

	@Override
	public List<byte[]> hmget(String key, byte[]... fields) {
		return run(commands.hmget(bytes(key), fields));
	}

	/**
	 * Runs the script with key as KEYS[1] and the parameters as ARGV.
	 */
	@Deprecated
	@Override
	public Object eval(String script, String key, List<String> paramValues) {
		return run(commands.eval(script, Arrays.asList(key), paramValues));
	}

	@Override
	public boolean isAvailable() {
		try {
			// Always runs directly, even in pipeline mode, so it reports the server's state now; a
			// RuntimeException from the call counts as unavailable.
			return "PONG".equals(jedis().executeCommand(commands.ping()));
		} catch (RuntimeException e) {
			return false;
		}
	}

	@Override
	public void put(String key, String value) {
		run(commands.set(key, value));
	}

	@Override
	public void put(String key, String value, int timeout, TimeUnit timeUnit) {
		if (timeout > 0) {
			// PX is in milliseconds converted from the unit, so 90 SECONDS is sent as PX 90000.
			run(commands.set(key, value, SetParams.setParams().px(timeUnit.toMillis(timeout))));
		} else {
			put(key, value);
		}
	}

	@Override
	public long inc(String key) {
		return number(commands.incr(key));
	}

	@Override
	public long inc(String key, int timeout, TimeUnit timeUnit) {
		// INCR runs first, so a missing key starts from 0 and returns 1; the expiry is then reset
		// on every call with a positive timeout.
		return expiring(key, inc(key), timeout, timeUnit);
	}

	@Override
	public long incrBy(String key, int amount) {
		return number(commands.incrBy(key, amount));
	}

	@Override
	public long decr(String key) {
		return number(commands.decr(key));
	}

	@Override
	public long decr(String key, int timeout, TimeUnit timeUnit) {
		return expiring(key, decr(key), timeout, timeUnit);
	}

	@Override
	public void put(String type, Map<String, String> keyValues) {
		run(commands.hset(type, keyValues));
	}

	@Override
	public void put(String type, Map<String, String> keyValues, int timeout, TimeUnit timeUnit) {
		put(type, keyValues);
		expiring(type, null, timeout, timeUnit);
	}

	@Override
	public void put(String type, String key, String value) {
		run(commands.hset(type, key, value));
	}

	@Override
	public void put(String type, String key, String value, int timeout, TimeUnit timeUnit) {
		put(type, key, value);
		expiring(type, null, timeout, timeUnit);
	}

	@Override
	public String get(String key) {
		return run(commands.get(key));
	}

	@Override
	public String get(String type, String key) {
		return run(commands.hget(type, key));
	}

	@Override
	public List<String> get(String type, String[] keys) {
		return run(commands.hmget(type, keys));
	}

	@Override
	public Map<String, String> getAll(String type) {
		return run(commands.hgetAll(type));
	}

	@Override
	public void remove(String key) {
		run(commands.del(key));
	}

	@Override
	public void remove(String[] keys) {
		run(commands.del(keys));
	}

	@Override
	public void remove(String type, String key) {
		run(commands.hdel(type, key));
	}

	@Override
	public void remove(String type, String[] keys) {
		run(commands.hdel(type, keys));
	}

	@Override
	public void removeType(String type) {
		run(commands.del(type));
	}

	@Override
	public boolean contains(String key) {
		return flag(commands.exists(key));
	}

	@Override
	public boolean contains(String type, String key) {
		return flag(commands.hexists(type, key));
	}

	@Override
	public List<String> getKeys(String type) {
		return list(run(commands.hkeys(type)));
	}

	@Override
	public List<String> getKeysWithPrefix(String type, String prefix) {
		List<String> keys = getKeys(type);
		// Filters the hash's field names here, case-sensitively; a queued HKEYS gives null, which
		// is returned as is.
		return keys == null ? null : keys.stream().filter(k -> k.startsWith(prefix)).collect(Collectors.toList());
	}

	/**
	 * The prefix is matched literally: Redis glob characters in it are escaped.
	 */
	@Override
	public List<String> getKeysWithPrefix(String prefix) {
		// Example: prefix a*b becomes the pattern a\*b*, so only keys starting with the literal
		// text a*b match. KEYS scans the server's whole keyspace.
		return list(run(commands.keys(prefix.replaceAll("([*?\\[\\]\\\\])", "\\\\$1") + "*")));
	}

	@Override
	public void expireAfter(String keyOrType, int timeout, TimeUnit timeUnit) {
		// Unlike expiring, a timeout of zero or less is sent as is, and Redis then expires the key
		// at once.
		run(commands.pexpire(keyOrType, timeUnit.toMillis(timeout)));
	}

	@Override
	public void expireAfterImmediateEffect(String keyOrType, int timeout, TimeUnit timeUnit) {
		// Bypasses run, so it never queues and takes effect now even while this thread is
		// pipelining.
		jedis().executeCommand(commands.pexpire(keyOrType, timeUnit.toMillis(timeout)));
	}
}
