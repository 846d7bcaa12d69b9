package com.zendeno.agent.util.collections;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The per-thread stacks of the probes: pop with a default on an empty stack, the bound that
 * drops the oldest entry, and the long stack that keeps every entry.
 */
class BoundedListTest {

    @Test
    void boundedStackDropsOldestAndPopsDefaultWhenEmpty() {
        BoundedList<String> stack = new BoundedList<String>(3);
        assertNull(stack.pop(null));
        assertThrows(IndexOutOfBoundsException.class, stack::pop);
        for (String s : new String[] {"1", "2", "3", "4"}) {
            stack.push(s);
        }
        assertEquals(3, stack.size());
        assertEquals("4", stack.pop());
        assertEquals("3", stack.pop("d"));
        assertEquals("2", stack.pop("d"));
        assertEquals("d", stack.pop("d"));
        assertNull(stack.peek());
    }

    @Test
    void limitIsAdjustableAndIterationRunsOldestFirst() {
        BoundedList<Integer> list = new BoundedList<Integer>();
        for (int i = 0; i < 20; i++) {
            list.add(i);
        }
        assertEquals(20, list.size());
        list.setLimit(2);
        list.add(20);
        assertEquals(List.of(19, 20), new ArrayList<Integer>(list));
    }

    @Test
    void fixedBufferKeepsValuesPastItsCapacityAndPopsDefaultWhenEmpty() {
        Buffer buffer = new FixedBuffer(3);
        assertEquals(0L, buffer.pop(0L));
        for (long l = 1; l <= 4; l++) {
            buffer.push(l);
        }
        for (long l = 4; l >= 1; l--) {
            assertEquals(l, buffer.pop(0L));
        }
        assertEquals(-1L, buffer.pop(-1L));
    }
}
