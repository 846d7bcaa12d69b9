/*
 * A stack that holds at most `limit` elements: pushing onto a full stack drops the oldest element,
 * so a thread whose pushes and pops fall out of step cannot grow it without end. A limit of 0 or
 * less means no limit. Elements may be null. Iteration runs from the oldest element to the newest.
 */
package com.zendeno.agent.util.collections;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class BoundedList<T> extends AbstractCollection<T> {

    private Object[] elements;
    private int head;
    private int size;
    private int limit;

    public BoundedList() {
        this(0);
    }

    public BoundedList(int limit) {
        this.limit = limit;
        elements = new Object[limit > 0 ? limit : 8];
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Drops the oldest elements that do not fit under the new limit.
     */
    public void setLimit(int limit) {
        this.limit = limit;
        while (limit > 0 && size > limit) {
            elements[head] = null;
            head = (head + 1) % elements.length;
            size--;
        }
    }

    public void push(T element) {
        if (limit > 0 && size >= limit) {
            // drop the oldest element
            elements[head] = null;
            head = (head + 1) % elements.length;
            size--;
        }
        if (size == elements.length) {
            Object[] grown = new Object[elements.length * 2];
            for (int i = 0; i < size; i++) {
                grown[i] = elements[(head + i) % elements.length];
            }
            elements = grown;
            head = 0;
        }
        elements[(head + size) % elements.length] = element;
        size++;
    }

    @Override
    public boolean add(T element) {
        push(element);
        return true;
    }

    /**
     * Removes and returns the newest element; throws IndexOutOfBoundsException when empty.
     */
    public T pop() {
        if (size == 0) {
            throw new IndexOutOfBoundsException("empty");
        }
        int index = (head + size - 1) % elements.length;
        T element = (T) elements[index];
        elements[index] = null;
        size--;
        return element;
    }

    /**
     * Removes and returns the newest element, or returns defaultValue when empty.
     */
    public T pop(T defaultValue) {
        return size == 0 ? defaultValue : pop();
    }

    /**
     * Returns the newest element, or null when empty.
     */
    public T peek() {
        return size == 0 ? null : (T) elements[(head + size - 1) % elements.length];
    }

    /**
     * Replaces the newest element, or pushes the element when empty.
     */
    public void set(T element) {
        if (size == 0) {
            push(element);
        } else {
            elements[(head + size - 1) % elements.length] = element;
        }
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public void clear() {
        for (int i = 0; i < size; i++) {
            elements[(head + i) % elements.length] = null;
        }
        head = 0;
        size = 0;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private int index;

            public boolean hasNext() {
                return index < size;
            }

            public T next() {
                if (index >= size) {
                    throw new NoSuchElementException();
                }
                return (T) elements[(head + index++) % elements.length];
            }
        };
    }
}
