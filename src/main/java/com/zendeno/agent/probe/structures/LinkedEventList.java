/*
 * Record set kept as a circular doubly linked list of MethodEvents through their caller and callee
 * fields, with a sentinel head whose caller is the newest event and whose callee is the oldest.
 * With a positive capacity it works as a ring: once full, each add drops the oldest event and
 * bumps the inherited timestamp, while a capacity of 0 means unbounded. Iteration runs from newest
 * to oldest.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.MethodEvent;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class LinkedEventList extends RecordSet {

    private int size = 0;
    private int capacity = 0;
    private MethodEvent head;

    public LinkedEventList() {
        this(0);
    }

    public LinkedEventList(int capacity) {
        head = new MethodEvent();
        this.capacity = capacity;
        head.caller = head.callee = head;
    }

    /**
     * Example with capacity 2: after adding A, B, C the list holds B then C, size stays 2 and
     * iteration yields C, B. Events that are not MethodEvents fail the cast.
     */
    @Override
    public void add(BaseProbeEvent event) {
        MethodEvent methodEvent = (MethodEvent) event;
        methodEvent.caller = head.caller;
        methodEvent.callee = head;
        head.caller.callee = methodEvent;
        head.caller = methodEvent;
        if (capacity > 0 && size >= capacity) {
            timestamp++;
            head.callee = head.callee.callee;
            head.callee.caller = head;
        } else {
            size++;
        }
    }

    /**
     * Only changes the limit; existing events stay until later adds evict them, one per add.
     */
    @Override
    public void setDepth(int targetDepth) {
        capacity = targetDepth;
    }

    public LinkedEventList copyEmpty() {
        return new LinkedEventList(capacity);
    }

    public Iterator<BaseProbeEvent> iterator() {
        return new LinkedEventIterator();
    }

    @Override
    public int size() {
        return size;
    }

    public int getCapacity() {
        return capacity;
    }

    @Override
    public RecordSet copy() {
        return copyEmpty();
    }

    public class LinkedEventIterator implements Iterator {

        private MethodEvent next;
        private int index;

        /**
         * Starts at the newest event and follows caller links, stopping after size elements rather
         * than at the sentinel.
         */
        private LinkedEventIterator() {
            next = head.caller;
        }

        public boolean hasNext() {
            return index != size;
        }

        public BaseProbeEvent nextEntry() {
            if (index != size) {
                MethodEvent out = next;
                next = next.caller;
                index++;
                return out;
            } else {
                throw new NoSuchElementException();
            }
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public Object next() {
            return nextEntry();
        }
    }
}
