/*
 * Builds the system property names that locate distributed cache servers and reads the xcache
 * settings from JVM system properties. Region keys append ".region" to a base key. getXCacheUrl
 * falls back from the region key to the base key, and the whitelist is split on unescaped
 * semicolons.
 */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.StringUtils;

public class CacheConfigKeys {
    //白名单模式使用xcache
    public static final String XCACHE_SESSIONLESS   = "xcache.client.serversForCache";
    public static final String XCACHE_WHITE_LIST = "xcache.client.whitelist";
	public static final String XCACHE_ClIENT_ENABLE = "xcache.client.enable";

    public static final char XCACHE_WHITE_LIST_DELIMITER = ';';

    public static String getSessionableConfigKey() {
        return "redis.serversForSession";
    }

    /**
     * Only a null region gives the base key; any other value, even an empty one, is appended, so
     * "a" gives redis.serversForCache.a.
     */
    public static String getSessionlessConfigKey(String region) {
        String key = "redis.serversForCache";
        if (region != null) {
            key += "." + region;
        }
        return key;
    }

    /**
     * Unlike getSessionlessConfigKey, a blank region also gives the base key; "r1" gives
     * xcache.client.serversForCache.r1.
     */
    public static String getXCacheSessionlessConfigKey(String region) {
        if(null == region || region.trim().isEmpty()) {
            return XCACHE_SESSIONLESS;
        }

        return String.format("%s.%s", XCACHE_SESSIONLESS, region);
    }

    public static String getXCacheUrl(String region) {
        /**
         * xcache白名单模式时,获取地址优先获取region的配置, 如果region配置不存在则获取默认配置
         */
        String configKey = getXCacheSessionlessConfigKey(region);

        String result = System.getProperty(configKey);
        // A blank or missing region value falls back to the default key, which may itself be
        // unset, and then null is returned.
        if(null == result || result.trim().isEmpty()) {
        	configKey = getXCacheSessionlessConfigKey(null);
            result = System.getProperty(configKey);
        }
        return result;
    }
    
    public static boolean isXCacheClientEnabled() {
    	return Boolean.getBoolean(XCACHE_ClIENT_ENABLE);
    }

    /**
     * Reads only the region key, without the fallback that getXCacheUrl applies.
     */
    public static boolean hasXCacheConfiguration(String region) {
        String url = System.getProperty(CacheConfigKeys.getXCacheSessionlessConfigKey(region));
        return StringUtils.isNotEmpty(url);
    }

    public static String[] getXCacheWhiteList() {
        String whiteList = System.getProperty(XCACHE_WHITE_LIST);
        if(StringUtils.isEmpty(whiteList)) {
            return new String[]{};
        }

        // Entries are trimmed and empty ones dropped, so " a; ;b" gives [a, b].
        return splitString(whiteList, XCACHE_WHITE_LIST_DELIMITER)
                .stream()
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .toArray(String[]::new);
    }

    /**
     * 将input按照delimiter截取
     * 如果delimiter前面带\\则认为是转义不按照delimiter截取
     */
    static List<String> splitString(String input, char delimiter) {
        List<String> result = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean escape = false;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // A backslash makes the next character literal, so a\;b;c gives [a;b, c]; a lone
            // trailing backslash is dropped.
            if (escape) {
                sb.append(c);
                escape = false;
            } else {
                if (c == '\\') {
                    escape = true;
                } else if (c == delimiter) {
                    result.add(sb.toString());
                    sb.setLength(0);
                } else {
                    sb.append(c);
                }
            }
        }
        // The last piece is always added, so an empty input gives one empty string and a trailing
        // delimiter gives a trailing empty string.
        result.add(sb.toString());
        return result;
    }
}
