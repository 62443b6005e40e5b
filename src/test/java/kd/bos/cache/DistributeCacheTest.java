/*
 * Exercises the factory's default distributed sessionless cache against a live Redis, along with
 * the HA, session and FIFO caches from the same factory. The tests share one server and its key
 * space, so each test uses its own "t." keys. Some tests clear or reset their keys first; values
 * left by an earlier run can affect the tests that don't.
 */
package kd.bos.cache;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The distributed caches on the Redis server that the build points redis.serversForCache at,
 * XCache being off.
 */
public class DistributeCacheTest {
	private final CacheFactory factory = CacheFactory.getCommonCacheFactory();
	private final DistributeSessionlessCache cache = factory.getDistributeSessionlessCache();

	@Test
	public void defaultCacheKeepsEveryKindOfValue() {
		// Clears every key this test writes so counts and lists start from nothing; for example,
		// inc on t.n gives 1 only when t.n is absent.
		cache.remove(new String[]{"t.s", "t.type", "t.list", "t.set", "t.bytes", "t.hash", "t.n"});
		assertTrue(cache.isAvailable());
		cache.put("t.s", "v", 60);
		assertEquals("v", cache.get("t.s"));
		// A cache named by a region is expected to see t.s, which was written without one, so the
		// region does not split the key space here.
		assertTrue(factory.getDistributeSessionlessCache("region").contains("t.s"));
		cache.put("t.type", "k1", "v1");
		cache.put("t.type", Collections.singletonMap("k2", "v2"), 60);
		// Values come back in the order the fields were asked for, with null for a missing field
		// such as k3.
		assertEquals(Arrays.asList("v1", null), cache.get("t.type", new String[]{"k1", "k3"}));
		assertEquals(new HashSet<>(Arrays.asList("k1", "k2")), cache.getAll("t.type").keySet());
		assertEquals(Arrays.asList("k2"), cache.getKeysWithPrefix("t.type", "k2"));
		cache.remove("t.type", "k2");
		assertFalse(cache.contains("t.type", "k2"));
		assertEquals(Arrays.asList("k1"), cache.getKeys("t.type"));
		cache.removeType("t.type");
		assertTrue(cache.getAll("t.type").isEmpty());
		// Returns the list length after the push: two values give 2.
		assertEquals(2, cache.addList("t.list", new String[]{"a", "b"}, 60));
		assertArrayEquals(new String[]{"a", "b"}, cache.getList("t.list"));
		// Only new members are counted, so x given twice still adds 2.
		assertEquals(2, cache.addToSet("t.set", new String[]{"x", "y", "x"}));
		cache.removeSetValues("t.set", new String[]{"x"});
		assertArrayEquals(new String[]{"y"}, cache.getSetValues("t.set"));
		cache.put("t.bytes", new byte[]{1, 2}, 60);
		assertArrayEquals(new byte[]{1, 2}, cache.get("t.bytes".getBytes()));
		cache.hset("t.hash", new byte[]{1}, new byte[]{2}, 60);
		assertArrayEquals(new byte[]{2}, cache.hmget("t.hash", new byte[]{1}).get(0));
		// Traced: inc on an absent key gives 1, incrBy 5 gives 6, and decr gives 5.
		assertEquals(1, cache.inc("t.n"));
		assertEquals(6, cache.incrBy("t.n", 5));
		assertEquals(5, cache.decr("t.n", 60));
		assertTrue(cache.getKeysWithPrefix("t.").containsAll(Arrays.asList("t.s", "t.n", "t.list")));
		// The script gets t.s as KEYS[1] and "!" as ARGV[1], so it returns "v" joined with "!".
		assertEquals("v!", cache.eval("return redis.call('GET', KEYS[1]) .. ARGV[1]", "t.s", Arrays.asList("!")));
	}

	@Test
	public void listIndexesAreRedisIndexes() {
		cache.resetList("t.l", new String[]{"a", "b", "c", "d"}, 60);
		// [a,b,c,d] becomes [a,x,b,c,d]: x goes in before index 1, and the call returns the new
		// length, 5.
		assertEquals(5, cache.insertList("t.l", 1, new String[]{"x"}));
		// The range end is inclusive, so indexes 1 and 2 give x and b.
		assertArrayEquals(new String[]{"x", "b"}, cache.getList("t.l", 1, 2));
		// Removes indexes 1 through 2, leaving [a,c,d]. Removing index 0 then leaves [c,d], and
		// setting index 1 gives [c,e].
		cache.removeListObjects("t.l", 1, 2);
		cache.removeListObject("t.l", 0);
		cache.setListObject("t.l", 1, "e");
		assertArrayEquals(new String[]{"c", "e"}, cache.getList("t.l"));
		assertEquals("e", cache.getListObject("t.l", 1));
		assertEquals(2, cache.getListLength("t.l"));
	}

	@Test
	public void timeoutsHonourTheirTimeUnit() throws InterruptedException {
		cache.put("t.ms", "v", 300, TimeUnit.MILLISECONDS);
		cache.put("t.later", "v");
		cache.pipelinedMode();
		try {
			// The test expects this expiry to take hold even in pipelined mode, since t.later is
			// gone after the sleep.
			cache.expireAfterImmediateEffect("t.later", 300, TimeUnit.MILLISECONDS);
			cache.expireAfter("t.never", 1);
		} finally {
			// Placed in finally so the assertions below run in single mode even when a pipelined
			// call throws.
			cache.singleMode();
		}
		assertTrue(cache.contains("t.ms"));
		// 500 ms leaves a margin past both 300 ms timeouts.
		Thread.sleep(500);
		assertFalse(cache.contains("t.ms"));
		assertFalse(cache.contains("t.later"));
	}

	@Test
	public void pipelineQueuesUntilSync() {
		cache.remove("t.p");
		cache.pipelinedMode();
		try {
			cache.put("t.p", "1");
			// In pipelined mode, reads return placeholders until the sync: get gives null and inc
			// gives 0.
			assertNull(cache.get("t.p"));
			assertEquals(0, cache.inc("t.p"));
			// Results come back in call order: OK from the put, "1" from the get (which sees the
			// queued put), and 2 from the inc.
			assertEquals(Arrays.asList("OK", "1", 2L), cache.syncAndReturn());
		} finally {
			cache.singleMode();
		}
		assertEquals("2", cache.get("t.p"));
	}

	@Test
	public void haPolicyCacheKeepsValues() {
		DistributeSessionlessCache ha = factory.getDistributeSessionlessCache("ha", new DistributeCacheHAPolicy(true, true));
		ha.put("t.ha", "v");
		assertEquals("v", ha.get("t.ha"));
	}

	@Test
	public void sessionCacheKeepsValuesPerSession() {
		DistributeSessionableCache sessions = factory.$getDistributeSessionableCache();
		sessions.put("s1", "k", "v1");
		sessions.put("s2", "k", "v2");
		// Removing by session id alone drops every key of s1, while s2 keeps its own.
		sessions.remove("s1");
		assertNull(sessions.get("s1", "k"));
		assertEquals("v2", sessions.get("s2", "k"));
	}

	@Test
	public void fifoCachePollsTheOldestFirst() {
		FIFOCache fifo = factory.getFIFOCache();
		fifo.add("t.fifo", "first");
		fifo.add("t.fifo", "second");
		assertEquals("first", fifo.poll("t.fifo"));
		// A FIFOCache fetched anew from the factory sees the same queue and takes the remaining
		// item.
		assertEquals("second", factory.getFIFOCache().poll("t.fifo"));
		assertNull(fifo.poll("t.fifo"));
	}
}
