/*
 * Hands out one PoolClassGenerator per distinct slot list and pool flag for a single class loader,
 * generating and defining the classes only on the first request. getOrCreate is synchronized, so
 * concurrent callers with the same key share one generator, and each new generator gets the next
 * id, giving its classes unique names.
 */
package com.zendeno.agent.probe.injected.pool;

import org.objectweb.asm.Type;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PoolClassGeneratorCache {
    private final Map<CacheKey, PoolClassGenerator> cache = new HashMap<CacheKey, PoolClassGenerator>();
    private final ClassLoader loader;
    private int nextId;

    public PoolClassGeneratorCache(ClassLoader loader) {
        this.loader = loader;
    }

    public synchronized PoolClassGenerator getOrCreate(List<Type> slots, boolean pushClass) {
        CacheKey key = new CacheKey(slots, pushClass);
        PoolClassGenerator g = cache.get(key);
        if (g == null) {
            g = new PoolClassGenerator(slots, loader, nextId++, pushClass);
            cache.put(key, g);
        }
        return g;
    }

    private static class CacheKey {
        final List<Type> types;
        final boolean withPushClass;

        public CacheKey(List<Type> types, boolean withPushClass) {
            this.types = types;
            this.withPushClass = withPushClass;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CacheKey cacheKey = (CacheKey) o;

            if (withPushClass != cacheKey.withPushClass) return false;
            // Lists compare element by element, so the same slot types in the same order map to
            // one generator; the same slots with and without a pool class get two, each with its
            // own id.
            if (!types.equals(cacheKey.types)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = types.hashCode();
            result = 31 * result + (withPushClass ? 1 : 0);
            return result;
        }
    }
}
