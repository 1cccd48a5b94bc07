/*
 * Tests of JCacheUtils through Caffeine's JCache provider, one per job and then the release rules
 * that the jobs rest on. Each test uses its own manager URI, so the shared static counts of one
 * test do not reach another.
 */
package org.apache.cxf.rt.security.utils;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.URI;

import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.configuration.CompleteConfiguration;
import javax.cache.configuration.MutableConfiguration;
import javax.cache.spi.CachingProvider;

import org.junit.jupiter.api.Test;

/**
 * Tests each job of JCacheUtils by getting a manager or cache through it, checking what the
 * provider then holds, and releasing it again. Managers and caches are counted per acquisition, so
 * a test that acquires something twice must release it twice before it is closed or destroyed.
 * Most tests end with releaseCacheManager, which balances the manager call made at their start.
 */
class JCacheUtilsTest {

    /**
     * Looked up by fully qualified class name, so the Caffeine provider is used even if other
     * JCache providers are on the classpath.
     */
    private static final CachingProvider PROVIDER = Caching.getCachingProvider(
            "com.github.benmanes.caffeine.jcache.spi.CaffeineCachingProvider");

    private static final ClassLoader LOADER = JCacheUtilsTest.class.getClassLoader();

    /**
     * The name becomes the URI's scheme-specific part, so "shared" gives jcache-utils-test:shared,
     * and asking twice with one name yields one manager.
     */
    private static CacheManager manager(String name) {
        return JCacheUtils.getCacheManager(PROVIDER, URI.create("jcache-utils-test:" + name), LOADER);
    }

    /**
     * CompleteConfiguration is requested because it carries the key and value types and the
     * statistics and management flags that the tests assert on.
     */
    private static CompleteConfiguration<?, ?> configuration(Cache<?, ?> cache) {
        return cache.getConfiguration(CompleteConfiguration.class);
    }

    @Test
    void sharedManagerIsClosedAtItsLastRelease() {
        CacheManager manager = manager("shared");
        // The second lookup returns the same instance, and it counts as a second acquisition.
        assertSame(manager, manager("shared"));

        // The count goes from two to one here, so the manager must stay open.
        JCacheUtils.releaseCacheManager(manager);
        assertFalse(manager.isClosed());
        JCacheUtils.releaseCacheManager(manager);
        assertTrue(manager.isClosed());
    }

    @Test
    void defaultAndForeignManagersAreNeverClosed() {
        // A manager at the provider's default URI is left open by release.
        CacheManager defaultManager = JCacheUtils.getCacheManager(PROVIDER, PROVIDER.getDefaultURI(), LOADER);
        JCacheUtils.releaseCacheManager(defaultManager);
        assertFalse(defaultManager.isClosed());

        // Taken from the provider directly rather than through JCacheUtils, so release leaves it
        // open and the test closes it itself.
        CacheManager foreign = PROVIDER.getCacheManager(URI.create("jcache-utils-test:foreign"), LOADER);
        JCacheUtils.releaseCacheManager(foreign);
        assertFalse(foreign.isClosed());
        foreign.close();
    }

    @Test
    void getOrCreateWithDefaultConfiguration() {
        CacheManager manager = manager("default-configuration");
        Cache<String, Integer> cache = JCacheUtils.getOrCreate(manager, "numbers", String.class, Integer.class);
        assertEquals(String.class, configuration(cache).getKeyType());
        assertEquals(Integer.class, configuration(cache).getValueType());
        // A second call finds the existing cache and returns it instead of creating another.
        assertSame(cache, JCacheUtils.getOrCreate(manager, "numbers", String.class, Integer.class));
        JCacheUtils.releaseCacheManager(manager);
    }

    @Test
    void getOrCreateWithCustomizedConfiguration() {
        CacheManager manager = manager("customized-configuration");
        Cache<String, Integer> cache = JCacheUtils.getOrCreate(
                manager, "numbers", String.class, Integer.class, c -> c.setStatisticsEnabled(true));
        assertTrue(configuration(cache).isStatisticsEnabled());

        // A customizer that fails proves the customizer runs only when the cache is created, not
        // when it is found.
        Cache<String, Integer> again = JCacheUtils.getOrCreate(
                manager, "numbers", String.class, Integer.class, c -> fail("customized an existing cache"));
        assertSame(cache, again);
        JCacheUtils.releaseCacheManager(manager);
    }

    @Test
    void getOrCreateWithSuppliedConfiguration() {
        CacheManager manager = manager("supplied-configuration");
        Cache<String, Integer> cache = JCacheUtils.getOrCreate(manager, "numbers", String.class, Integer.class,
                () -> new MutableConfiguration<String, Integer>()
                        .setTypes(String.class, Integer.class)
                        .setManagementEnabled(true));
        assertTrue(configuration(cache).isManagementEnabled());

        // Likewise, the supplier is called only on creation, so a found cache never calls it.
        Cache<String, Integer> again = JCacheUtils.getOrCreate(manager, "numbers", String.class, Integer.class,
                () -> fail("supplied a configuration for an existing cache"));
        assertSame(cache, again);
        JCacheUtils.releaseCacheManager(manager);
    }

    @Test
    void createdCacheIsDestroyedAtItsLastRelease() {
        CacheManager manager = manager("destroy");
        Cache<String, Integer> cache = JCacheUtils.getOrCreate(manager, "numbers", String.class, Integer.class);
        // A second acquisition raises the count to two, so the first release below keeps the cache
        // and the second destroys it.
        JCacheUtils.getOrCreate(manager, "numbers", String.class, Integer.class);

        JCacheUtils.release(cache);
        assertNotNull(manager.getCache("numbers", String.class, Integer.class));
        JCacheUtils.release(cache);
        assertNull(manager.getCache("numbers", String.class, Integer.class));
        JCacheUtils.releaseCacheManager(manager);
    }

    @Test
    void preexistingUnknownAndOverReleasedCachesAreLeftAlone() {
        CacheManager manager = manager("left-alone");
        // Created on the manager directly, so JCacheUtils did not create it and release must not
        // destroy it.
        Cache<String, Integer> preexisting = manager.createCache(
                "preexisting", new MutableConfiguration<String, Integer>().setTypes(String.class, Integer.class));
        assertSame(preexisting, JCacheUtils.getOrCreate(manager, "preexisting", String.class, Integer.class));
        JCacheUtils.release(preexisting);
        assertNotNull(manager.getCache("preexisting", String.class, Integer.class));

        Cache<String, Integer> created = JCacheUtils.getOrCreate(manager, "created", String.class, Integer.class);
        // One acquisition and one release destroy the cache, so the name is free to be created
        // again below.
        JCacheUtils.release(created);
        Cache<String, Integer> recreated = manager.createCache(
                "created", new MutableConfiguration<String, Integer>().setTypes(String.class, Integer.class));
        // The stale handle has already been fully released, so this extra release must not touch
        // the new cache of the same name.
        JCacheUtils.release(created);
        // The recreated cache was never acquired through JCacheUtils, so it survives its own
        // release too.
        JCacheUtils.release(recreated);
        assertSame(recreated, manager.getCache("created", String.class, Integer.class));
        JCacheUtils.releaseCacheManager(manager);
    }

    @Test
    void releasingCachesOfAClosedManagerDoesNothing() {
        CacheManager released = manager("released");
        Cache<String, Integer> first = JCacheUtils.getOrCreate(released, "numbers", String.class, Integer.class);
        JCacheUtils.releaseCacheManager(released);
        assertTrue(released.isClosed());
        // The manager's last release closed it, and releasing one of its caches afterwards must
        // not throw.
        assertDoesNotThrow(() -> JCacheUtils.release(first));

        CacheManager closedElsewhere = manager("closed-elsewhere");
        Cache<String, Integer> second = JCacheUtils.getOrCreate(closedElsewhere, "numbers", String.class, Integer.class);
        // Closed behind JCacheUtils's back, yet releasing the cache must still not throw.
        closedElsewhere.close();
        assertDoesNotThrow(() -> JCacheUtils.release(second));
        JCacheUtils.releaseCacheManager(closedElsewhere);
    }
}
