package com.zendeno.agent.util.collections.primitive;

import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The int and long keyed maps: negative keys, removal between colliding keys, and iteration.
 */
class PrimitiveMapsTest {

    @Test
    void intMapKeepsNegativeKeysThroughRemovalsAndGrowth() {
        DescriptorCollector<String> map = new HashKeyValueMap<String>();
        for (int i = -500; i <= 500; i++) {
            map.put(i * 64, "v" + i);
        }
        map.put(Integer.MIN_VALUE, "min");
        for (int i = -500; i <= 500; i += 2) {
            assertEquals("v" + i, map.remove(i * 64));
        }
        assertEquals(501, map.size());
        for (int i = -499; i <= 499; i += 2) {
            assertEquals("v" + i, map.get(i * 64));
        }
        assertNull(map.get(0));
        assertEquals("min", map.get(Integer.MIN_VALUE));
        assertEquals(501, new HashSet<String>(map.values()).size());

        DescriptorCollector<String> copy = new HashKeyValueMap<String>(map);
        map.clear();
        assertEquals("min", copy.get(Integer.MIN_VALUE));
        assertEquals(0, map.size());
    }

    @Test
    void intToIntMapUsesZeroForMissingAndIteratesAllEntries() {
        FilterDecisionCache cache = new ArrayFilterDecisionCache();
        for (int i = 1; i <= 100; i++) {
            cache.put(-i, i);
        }
        assertEquals(0, cache.get(5));
        assertEquals(0, cache.remove(5));
        assertEquals(7, cache.remove(-7));
        int sum = 0;
        IntEntryIterator it = cache.entryIterator();
        while (it.hasNext()) {
            it.advance();
            assertEquals(-it.key(), it.value());
            sum += it.value();
        }
        assertEquals(5050 - 7, sum);
        IntIterator keys = cache.keys().intIterator();
        int count = 0;
        while (keys.hasNext()) {
            assertTrue(keys.next() < 0);
            count++;
        }
        assertEquals(99, count);
    }

    @Test
    void longMapIteratesEntriesAndKeys() {
        LongMap<String> map = new LongMapImpl<String>();
        long[] keys = {Long.MIN_VALUE, -1L, 0L, 1L << 40, Long.MAX_VALUE};
        for (long k : keys) {
            map.put(k, "v" + k);
        }
        for (int i = 0; i < 1000; i++) {
            map.put(i * 1000003L, "x");
        }
        assertEquals("v-1", map.get(-1L));
        assertEquals("v" + Long.MIN_VALUE, map.get(Long.MIN_VALUE));

        Set<Long> seen = new HashSet<Long>();
        LongEntryIterator entries = map.entryIterator();
        while (entries.hasNext()) {
            entries.advance();
            assertEquals(map.get(entries.key()), entries.value());
            seen.add(entries.key());
        }
        assertEquals(map.size(), seen.size());

        LongSet keySet = map.keys();
        assertEquals(map.size(), keySet.size());
        assertTrue(keySet.contains(Long.MAX_VALUE));
        assertFalse(keySet.contains(2L));
        map.clear();
        assertNull(map.get(-1L));
    }
}
