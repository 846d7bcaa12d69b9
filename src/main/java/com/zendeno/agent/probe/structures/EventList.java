/*
 * Record set that keeps every added event in insertion order in an ArrayList with no size limit
 * and iterates them through a read-only wrapper iterator.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.events.BaseProbeEvent;

import java.util.ArrayList;
import java.util.Iterator;

public class EventList extends RecordSet {

    final private ArrayList<BaseProbeEvent> items = new ArrayList<BaseProbeEvent>();

    @Override
    public void add(BaseProbeEvent event) {
        items.add(event);
    }

    public Iterator<BaseProbeEvent> iterator() {
        return new EventListIterator(items.iterator());
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * Returns a new empty list, not a copy of the events.
     */
    @Override
    public RecordSet copy() {
        return new EventList();
    }

    /**
     * Forwards to the list's iterator but refuses remove, so the list cannot be changed through
     * iteration.
     */
    private static class EventListIterator implements Iterator {

        private Iterator<BaseProbeEvent> delegate;

        protected EventListIterator(Iterator<BaseProbeEvent> delegate) {
            this.delegate = delegate;
        }

        public boolean hasNext() {
            return delegate.hasNext();
        }

        public BaseProbeEvent nextEntry() {
            return delegate.next();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public Object next() {
            return nextEntry();
        }
    }

}
