/*
 * Checks the local caches that CacheFactoryImpl hands out per region and type. It covers lookup
 * versus creation, separate heap and disk stores, replacement under a new config, time-to-live
 * versus time-to-idle expiry, and dropping a destroyed session's values. Each test uses its own
 * region, or its own types, so that entries from one test don't leak into another.
 */
package kd.bos.cache;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import kd.bos.exception.KDException;

import org.junit.Test;

/**
 * The local caches on Ehcache.
 */
public class LocalCacheTest {
	private final CacheFactoryImpl factory = (CacheFactoryImpl) CacheFactory.getCommonCacheFactory();

	@Test
	public void typedCachesKeepValuesPerRegionAndType() {
		LocalMemoryCache cache = factory.$getOrCreateLocalMemoryCache("bd", "users");
		Map<String, Object> fields = new HashMap<>();
		fields.put("a", 1);
		fields.put("b", 2);
		cache.put("map", fields);
		cache.put("one", "1");
		LocalMemoryCache again = factory.$getLocalMemoryCache("bd", "users");
		// again was fetched by the same region and type, so it sees and changes what cache put.
		// Removing field a leaves {b=2}.
		again.removeMapFields("map", "a");
		assertEquals(Collections.singletonMap("b", 2), again.get("map"));
		// A get with several keys returns a map of only the keys found, so "missing" is left out.
		assertEquals(Collections.singletonMap("one", "1"), again.get("one", "missing"));
		again.remove("one");
		assertFalse(again.contains("one"));
		again.clear();
		assertFalse(cache.contains("map"));
		// A plain lookup never creates, so an unknown type gives null. getOrCreate with a config
		// returns the instance already made.
		assertNull(factory.$getLocalMemoryCache("bd", "never"));
		assertSame(cache, factory.$getOrCreateLocalMemoryCache("bd", "users", new CacheConfigInfo()));
		// A null region is rejected with a KDException.
		assertThrows(KDException.class, () -> factory.$getOrCreateLocalMemoryCache(null, "users"));
	}

	@Test
	public void heapAndDiskOfARegionAreApart() {
		factory.$getOrCreateLocalMemoryCache("apart", "t").put("k", "heap");
		// The same region and type on the disk store is a separate cache, so it doesn't see the
		// heap entry k.
		LocalMemoryCache disk = factory.$getOrCreateLocalMemoryCache("apart", "t", new CacheConfigInfo(), EhcacheStoreType.Disk);
		assertNull(disk.get("k"));
		disk.put("k", "disk");
		// A null config is accepted here because the disk cache already exists and is just
		// returned.
		assertEquals("disk", factory.$getOrCreateLocalMemoryCache("apart", "t", null, EhcacheStoreType.Disk).get("k"));
		assertEquals("heap", factory.$getLocalMemoryCache("apart", "t").get("k"));
	}

	@Test
	public void replacedTypeStartsEmpty() {
		factory.$getOrCreateLocalMemoryCache("replace", "t").put("k", "v");
		CacheConfigInfo config = new CacheConfigInfo();
		config.setMaxItemSize(1);
		LocalMemoryCache replaced = factory.$createOrReplaceLocalMemoryCache("replace", "t", config);
		assertFalse(replaced.contains("k"));
		replaced.put("a", "1");
		replaced.put("b", "2");
		// With a maximum of one item, putting b after a leaves only one of them, so asking for
		// both gives a map of size 1.
		assertEquals(1, replaced.get("a", "b").size());
		assertSame(replaced, factory.$getLocalMemoryCache("replace", "t"));
	}

	@Test
	public void timeToLiveExpiresWhatTimeToIdleKeeps() throws InterruptedException {
		CacheConfigInfo live = new CacheConfigInfo();
		// Both caches time out after 1 second. Only this one counts from the put rather than from
		// the last access.
		live.setTimeout(1);
		live.setTimeToLive(true);
		CacheConfigInfo idle = new CacheConfigInfo();
		idle.setTimeout(1);
		LocalMemoryCache liveCache = factory.$getOrCreateLocalMemoryCache("expiry", "live", live);
		LocalMemoryCache idleCache = factory.$getOrCreateLocalMemoryCache("expiry", "idle", idle);
		liveCache.put("k", "v");
		idleCache.put("k", "v");
		// Reading every 600 ms keeps the idle entry alive past 1.8 s, because each access resets
		// its idle time. The live entry, counted from the put, has expired by then.
		for (int i = 0; i < 3; i++) {
			Thread.sleep(600);
			assertEquals("v", idleCache.get("k"));
		}
		assertNull(liveCache.get("k"));
	}

	@Test
	public void destroyedSessionLosesItsValues() {
		LocalSessionableCache sessions = factory.getLocalSessionableCache();
		sessions.put("s1", "k", "v1");
		sessions.put("s2", "k", "v2");
		// A proxy session whose every method returns "s1", so its id is s1.
		factory.sessionDestroyed((HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{HttpSession.class}, (proxy, method, args) -> "s1"));
		// A null session is passed too, and it must not throw.
		factory.sessionDestroyed(null);
		assertNull(sessions.get("s1", "k"));
		assertEquals("v2", sessions.get("s2", "k"));
	}
}
