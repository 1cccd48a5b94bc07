/*
 * Reference-counts JCache cache managers and caches in two identity-keyed static maps, so a shared
 * instance is closed or destroyed only after its last user releases it. Callers pair each
 * getCacheManager with releaseCacheManager and each getOrCreate with release. All counting happens
 * in methods synchronized on the class, so both maps share one lock. Entries whose manager or
 * cache was closed elsewhere are purged before each acquisition and after a manager's last
 * release. Only caches created here, and managers obtained for a non-default URI, are ever torn
 * down.
 */
package org.apache.cxf.rt.security.utils;

import java.net.URI;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.configuration.Configuration;
import javax.cache.configuration.MutableConfiguration;
import javax.cache.spi.CachingProvider;

/**
 * Helper utilities for managing JCache instances.
 *
 * These methods keep track of the current users of JCache cache managers and caches.
 * If an owned cache manager or cache is not needed any more it will be closed
 * or removed from the cache manager.
 */
public final class JCacheUtils {

    /**
     * Keyed by object identity rather than equals, so each distinct cache instance has its own
     * count; the Reference keeps the manager and name needed to destroy the cache later.
     */
    private static final Map<Cache<?, ?>, Reference> CACHES = new IdentityHashMap<>();

    /**
     * Entries here hold a null name; only the owned flag and the user count matter for managers.
     */
    private static final Map<CacheManager, Reference> MANAGERS = new IdentityHashMap<>();

    private JCacheUtils() {
    }

    /**
     * Get or create a JCache {@link CacheManager}. The cache manager is cached and has to be released
     * with {@link #releaseCacheManager(CacheManager)} if not required any longer.
     *
     * @param provider the cache provider
     * @param uri the cache manager URI
     * @param classLoader the cache manager class loader
     * @return the {@link CacheManager}
     */
    public static synchronized CacheManager getCacheManager(CachingProvider provider, URI uri, ClassLoader classLoader) {
        // Drops entries for managers or caches closed outside this class, so a stale count is not
        // carried over to a later acquisition.
        purgeClosed();

        final CacheManager manager = provider.getCacheManager(uri, classLoader);
        // only managers obtained for a non-default URI are owned and closed on release
        MANAGERS.computeIfAbsent(
                manager,
                m -> new Reference(m, null, !uri.equals(provider.getDefaultURI()))).users++;
        return manager;
    }

    /**
     * Release a {@link CacheManager}. If the last user calls this method and the cache manager
     * is owned, the cache manager will be closed.
     *
     * @param manager the {@link CacheManager}
     */
    public static synchronized void releaseCacheManager(CacheManager manager) {
        Reference reference = MANAGERS.get(manager);
        // Managers never obtained here have no entry and are ignored. For example, two
        // getCacheManager calls give users 2: the first release leaves 1 and closes nothing, and
        // the second reaches 0 and removes the entry.
        if (reference != null && --reference.users == 0) {
            MANAGERS.remove(manager);
            // The isClosed check avoids closing a manager that something else already closed.
            if (reference.owned && !manager.isClosed()) {
                manager.close();
            }
            // Under the JCache standard, closing a manager also closes its caches, so this removes
            // their now-stale entries from CACHES.
            purgeClosed();
        }
    }

    /**
     * Get or create a JCache instance. The cache is cached and has to be released with
     * {@link #release(Cache)} if not required any longer.
     * <p>
     * The cache is identified by its name and its key and value types. The cache will be
     * created with default configuration if not existing.
     *
     * @param manager the cache manager
     * @param name the cache name
     * @param keyType the cache key type
     * @param valueType the cache value type
     * @param <K> the cache key type
     * @param <V> the cache value type
     * @return the {@link Cache}
     */
    public static <K, V> Cache<K, V> getOrCreate(CacheManager manager, String name, Class<K> keyType, Class<V> valueType) {
        // The identity function keeps the base configuration, which sets only the key and value
        // types.
        return getOrCreate(manager, name, keyType, valueType, Function.identity());
    }

    /**
     * Get or create a JCache instance. The cache is cached and has to be released with
     * {@link #release(Cache)} if not required any longer.
     * <p>
     * The cache is identified by its name and its key and value types. The cache will be
     * created with the customized configuration if not existing.
     *
     * @param manager the cache manager
     * @param name the cache name
     * @param keyType the cache key type
     * @param valueType the cache value type
     * @param customConfiguration apply custom configuration to the cache. If the cache
     *     already exists this method will not be called
     * @param <K> the cache key type
     * @param <V> the cache value type
     * @return the {@link Cache}
     */
    public static <K, V> Cache<K, V> getOrCreate(
            CacheManager manager,
            String name,
            Class<K> keyType,
            Class<V> valueType,
            Function<MutableConfiguration<K, V>, MutableConfiguration<K, V>> customConfiguration) {
        // The supplier defers building the configuration until a cache really has to be created.
        // Setting the types lets later typed getCache lookups find the cache.
        return getOrCreate(
                manager,
                name,
                keyType,
                valueType,
                () -> customConfiguration.apply(
                        new MutableConfiguration<K, V>().setTypes(keyType, valueType)));
    }

    /**
     * Get or create a JCache instance. The cache is cached and has to be released with
     * {@link #release(Cache)} if not required any longer.
     * <p>
     * The cache is identified by its name and its key and value types. The cache will be
     * created with the supplied configuration if not existing.
     *
     * @param manager the cache manager
     * @param name the cache name
     * @param keyType the cache key type
     * @param valueType the cache value type
     * @param configuration the configuration. If the cache
     *     already exists this supplier will not be called
     * @param <K> the cache key type
     * @param <V> the cache value type
     * @return the {@link Cache}
     */
    public static synchronized <K, V> Cache<K, V> getOrCreate(
            CacheManager manager,
            String name,
            Class<K> keyType,
            Class<V> valueType,
            Supplier<? extends Configuration<K, V>> configuration) {
        purgeClosed();

        Cache<K, V> cache = manager.getCache(name, keyType, valueType);
        // Owned is true only when this call created the cache. If the cache is already tracked,
        // computeIfAbsent keeps the existing Reference and its original flag. For example, a first
        // call creates it (owned, users 1), and a second call only raises users to 2.
        final boolean owned = cache == null;
        if (owned) {
            cache = manager.createCache(name, configuration.get());
        }
        // The creation-time Reference stores the manager and name, because release receives only
        // the cache.
        CACHES.computeIfAbsent(cache, c -> new Reference(manager, name, owned)).users++;
        return cache;
    }

    /**
     * Release a {@link Cache} resource. If the last user calls this method and the cache
     * was created here, the cache will be destroyed.
     *
     * @param cache the JCache
     */
    public static synchronized void release(Cache<?, ?> cache) {
        Reference reference = CACHES.get(cache);
        if (reference != null && --reference.users == 0) {
            CACHES.remove(cache);
            // The cache is destroyed by name through the manager recorded at creation. Nothing is
            // done once the manager or the cache has been closed.
            if (reference.owned && !reference.manager.isClosed() && !cache.isClosed()) {
                reference.manager.destroyCache(reference.name);
            }
        }
    }

    /**
     * Runs only from synchronized methods, so it modifies the maps while holding the class lock.
     */
    private static void purgeClosed() {
        CACHES.keySet().removeIf(Cache::isClosed);
        MANAGERS.keySet().removeIf(CacheManager::isClosed);
    }

    /**
     * Shared bookkeeping record for both maps: the tracked manager, the cache name, whether this
     * class may tear the instance down, and the live user count.
     */
    private static final class Reference {
        private final CacheManager manager;
        private final String name;
        private final boolean owned;
        /**
         * Changed only under the class lock; the entry is removed once the count drops to zero.
         */
        private int users;

        Reference(CacheManager manager, String name, boolean owned) {
            this.manager = manager;
            this.name = name;
            this.owned = owned;
        }
    }

}
