/*
 * Checks how distributed cache calls are split between the regular Redis on 6379 and the XCache
 * server on 6380, by the whitelist of key patterns, and reads both servers directly through two
 * Jedis clients. System properties set once for the class turn XCache on and point the "down"
 * region at port 1, where the test expects calls to fail. Before each test, the whitelist and the
 * switch are reset through ConfigurationUtil and the keys are deleted on both servers.
 */
package kd.bos.cache;

import static org.junit.Assert.*;

import java.util.Arrays;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.ConfigurationUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.JedisPooled;

/**
 * XCache routing, with the second redis-server (6380) standing in for the XCache server.
 */
public class XCacheRoutingTest {
	private static final JedisPooled redis = new JedisPooled("redis://127.0.0.1:6379");
	private static final JedisPooled xcache = new JedisPooled("redis://127.0.0.1:6380");
	private CacheFactory factory;

	@BeforeClass
	public static void enableXCache() {
		System.setProperty("xcache.client.enable", "true");
		System.setProperty("xcache.client.serversForCache", "redis://127.0.0.1:6380");
		System.setProperty("redis.serversForCache.down", "redis://127.0.0.1:1");
	}

	@Before
	public void whitelistKeysEndingInX() {
		// whitelistedKeysGoToXCache changes both of these settings, so they are set back before
		// every test.
		ConfigurationUtil.setProperty("xcache.client.whitelist", "*.x");
		ConfigurationUtil.setProperty("xcache.client.enable", "true");
		factory = CacheFactory.getCommonCacheFactory();
		redis.del("r.a", "r.x", "r.b");
		xcache.del("r.a", "r.x", "r.b");
	}

	@Test
	public void whitelistedKeysGoToXCache() {
		DistributeSessionlessCache cache = factory.getDistributeSessionlessCache();
		cache.put("r.x", "xcache");
		cache.put("r.a", "redis");
		// r.x matches *.x and lands only on 6380, while r.a stays on 6379.
		assertEquals("xcache", xcache.get("r.x"));
		assertNull(redis.get("r.x"));
		assertEquals("redis", redis.get("r.a"));
		assertNull(xcache.get("r.a"));
		// A prefix scan gathers keys from both servers into one list.
		assertEquals(Arrays.asList("r.a", "r.x"), cache.getKeysWithPrefix("r."));
		cache.remove(new String[]{"r.a", "r.x"});
		assertFalse(redis.exists("r.a") || xcache.exists("r.x"));

		// With the pattern "*", every key goes to XCache.
		ConfigurationUtil.setProperty("xcache.client.whitelist", "*");
		cache.put("r.b", "all");
		assertEquals("all", xcache.get("r.b"));
		ConfigurationUtil.setProperty("xcache.client.enable", "false");
		// With XCache off, reads go to the regular Redis, where r.b was never written, so get
		// gives null.
		assertNull(cache.get("r.b"));
	}

	@Test
	public void unsupportedCachesStayOnRedis() {
		// A cache asked for with false is expected never to use XCache, even for r.x, which
		// matches the whitelist.
		factory.getDistributeSessionlessCache(false).put("r.x", "plain");
		assertEquals("plain", factory.getDistributeSessionlessCache("region", false).get("r.x"));
		assertEquals("plain", redis.get("r.x"));
		assertNull(xcache.get("r.x"));
	}

	@Test
	public void splitCallsReportAFailedServer() {
		DistributeSessionlessCache cache = factory.getDistributeSessionlessCache("down");
		KDException removeFailure = assertThrows(KDException.class, () -> cache.remove(new String[]{"a.x", "b", "c"}));
		// Of the three keys, a.x goes to XCache, and b and c go to the failing regular server, so
		// the message counts total 3, redisFailed 2 and xcacheFailed 0.
		assertTrue(removeFailure.getMessage(), removeFailure.getMessage().contains("total: 3; redisFailed: 2; xcacheFailed: 0"));
		assertEquals(BosErrorCode.jedisDataException, removeFailure.getErrorCode());
		KDException prefixFailure = assertThrows(KDException.class, () -> cache.getKeysWithPrefix("a"));
		// A failed prefix scan names the prefix in its message.
		assertTrue(prefixFailure.getMessage(), prefixFailure.getMessage().contains("prefix: a"));
	}

	@Test
	public void settingsAndWhitelistRules() {
		// Spaces and empty pieces are kept, and a backslash escapes the separator: " a; ;b\;c"
		// gives " a", " " and "b;c".
		assertEquals(Arrays.asList(" a", " ", "b;c"), CacheConfigKeys.splitString(" a; ;b\\;c", ';'));
		// A trailing separator yields a final empty piece.
		assertEquals(Arrays.asList("a", ""), CacheConfigKeys.splitString("a;", ';'));
		// A region with no setting of its own falls back to the shared XCache url, while region
		// "own" reads its own key.
		assertEquals("redis://127.0.0.1:6380", CacheConfigKeys.getXCacheUrl("unset"));
		System.setProperty("xcache.client.serversForCache.own", "redis://own");
		assertEquals("redis://own", CacheConfigKeys.getXCacheUrl("own"));
		// "**" matches any key, and an empty pattern list matches nothing. "?" stands for one
		// character and case is ignored, so "A?c" matches "abc". An empty pattern does not match
		// "b".
		assertTrue(WildCardMatcher.create(new String[]{"a*", "**"}).isMatch("zzz"));
		assertFalse(WildCardMatcher.create(new String[0]).isMatch("a"));
		assertTrue(WildCardMatcher.create(new String[]{"A?c"}).isMatch("abc"));
		assertFalse(WildCardMatcher.create(new String[]{"a", ""}).isMatch("b"));
	}
}
