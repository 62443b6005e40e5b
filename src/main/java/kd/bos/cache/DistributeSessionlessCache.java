/*
 * Contract for a distributed cache with string keys, adding list, set, byte-value and hash
 * operations to SessionlessCache. The overloads that take seconds delegate to the TimeUnit
 * variants. The default methods with byte[] keys turn those keys into strings with Jedis
 * SafeEncoder and call the string-key methods.
 */
package kd.bos.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.sdk.annotation.SdkPublic;

import redis.clients.jedis.util.SafeEncoder;

@SdkPublic
public interface DistributeSessionlessCache extends SessionlessCache<String> {

	int addList(String key, String[] value);
	/**
	 * Seconds overload, so implementations only need to supply the TimeUnit form.
	 */
	default int addList(String key, String[] value, int timeoutSeconds){
		return  addList(key,value,timeoutSeconds, TimeUnit.SECONDS);
	}
	int addList(String key, String[] value, int timeout, TimeUnit timeUnit);

	default int resetList(String key, String[] value, int timeoutSeconds) {
		return resetList(key, value, timeoutSeconds, TimeUnit.SECONDS);
	}

	int resetList(String key, String[] value, int timeout, TimeUnit timeUnit);

	int insertList(String key, int index, String[] value);

	void setListObject(String key, int index, String value);

	String[] getList(String key);

	String[] getList(String key, int begin, int end);

	String getListObject(String key, int index);


	void removeListObject(String key, int index);

	void removeListObjects(String key, int begin, int end);

	int getListLength(String key);

	int addToSet(String key, String[] value);

	default int addToSet(String key, String[] value, int timeoutSeconds){
		return addToSet(key, value, timeoutSeconds, TimeUnit.SECONDS);
	}

	int addToSet(String key, String[] value, int timeout, TimeUnit timeUnit);

	void removeSetValues(String key, String[] value);

	String[] getSetValues(String key);

	int getSetLength(String key);

	void put(String key, byte[] value);

	void put(String key, byte[] value, int timeoutInSecond);
	



	byte[] getByteValue(String key);
	void hset(String key, byte[] field,byte[] value);
	void hset(String key, byte[] field,byte[] value,int timeoutInSecond);
	void hmset(String key, Map<byte[],byte[]> map);
	void hmset(String key, Map<byte[],byte[]> map,int timeoutInSecond);
	byte[] hget(String key, byte[] field);
	Map<byte[],byte[]> hgetAll(String key);
	List<byte[]> hmget(String key, byte[]... field);

	@Deprecated
	Object eval(String script, String key,List<String> paramValues);
	/**
	 * @return 代表分布式缓存是否可用，false则不可用
	 */
	default boolean isAvailable() {
		// Returns true unless an implementation overrides it.
		return true;
	}

	/**
	 * SafeEncoder decodes the key bytes as UTF-8, so a key that is not valid UTF-8 may not map
	 * back to the same bytes.
	 */
	default void put(byte[] key, byte[] value, int timeoutInSecond) {
		put(SafeEncoder.encode(key), value, timeoutInSecond);
	}

	default byte[] get(byte[] key) {
		return getByteValue(SafeEncoder.encode(key));
	}
	/**
	 * Applies the same UTF-8 key conversion as the byte[] put and get, so it targets the same
	 * entry they use.
	 */
	default void remove(byte[] key) {
		remove(SafeEncoder.encode(key));
	}

}
