/*
 * A short example of a caller: takes Caffeine's JCache provider, shares a manager and a cache
 * through JCacheUtils, and releases both, printing what it sees at each step.
 */
package org.apache.cxf.rt.security.utils;

import java.net.URI;

import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.spi.CachingProvider;

public final class JCacheUtilsExample {

    private JCacheUtilsExample() {
    }

    public static void main(String[] args) {
        CachingProvider provider = Caching.getCachingProvider(
                "com.github.benmanes.caffeine.jcache.spi.CaffeineCachingProvider");
        CacheManager manager = JCacheUtils.getCacheManager(
                provider, URI.create("jcache-utils:example"), JCacheUtilsExample.class.getClassLoader());
        System.out.println("manager " + manager.getURI() + " open: " + !manager.isClosed());

        Cache<String, Integer> cache = JCacheUtils.getOrCreate(manager, "squares", String.class, Integer.class);
        cache.put("three", 9);
        cache.put("four", 16);
        System.out.println("cache " + cache.getName() + ": three=" + cache.get("three") + ", four=" + cache.get("four"));

        JCacheUtils.release(cache);
        System.out.println("released cache, still in manager: " + (manager.getCache("squares") != null));

        JCacheUtils.releaseCacheManager(manager);
        System.out.println("released manager, closed: " + manager.isClosed());
    }
}
