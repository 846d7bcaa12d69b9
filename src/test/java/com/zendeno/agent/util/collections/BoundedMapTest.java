package com.zendeno.agent.util.collections;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The weak-keyed map behind ClassLoadProbe's close events, JdbcConnectionProbe's collected
 * connections and the probes' per-object caches.
 */
class BoundedMapTest {

    @Test
    void collectedKeyIsDroppedAndReportedToListener() throws InterruptedException {
        final List<String> removed = new ArrayList<String>();
        BoundedMap<Object, String> map = new BoundedMap<Object, String>().setRemovalListener(
                new BoundedMap.RemovalListener<String>() {
                    public void valueRemoved(String value) {
                        removed.add(value);
                    }
                });
        Object kept = new Object();
        Object closed = new Object();
        map.put(kept, "kept");
        map.put(closed, "closed");
        map.put(new Object(), "collected");

        // an explicit remove is not an eviction
        assertEquals("closed", map.remove(closed));
        assertTrue(removed.isEmpty());

        for (int i = 0; i < 100 && removed.isEmpty(); i++) {
            System.gc();
            Thread.sleep(20);
            map.containsKey(null); // as ClassLoadProbe.expungeStaleEntries
        }
        assertEquals(List.of("collected"), removed);
        assertEquals(1, map.size());
        assertEquals("kept", map.get(kept));
    }

    @Test
    void keysAreComparedByIdentity() {
        Map<Object, String> map = new CacheBuilder().weakKeys().buildMap();
        String a = new String("entity");
        String b = new String("entity");
        map.put(a, "a");
        map.put(b, "b");
        assertEquals(2, map.size());
        assertEquals("a", map.get(a));
        assertNull(map.get("other"));
    }
}
