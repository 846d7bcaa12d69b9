/*
 * Keeps pooled items in an array-backed stack whose slots keep their objects after pop, so a later
 * getPushed hands back the same instance instead of allocating; the subclass's create() is called
 * only for a slot that has never been filled.
 */
package com.zendeno.agent.probe.injected.pool;

public abstract class ObjectPool<E extends PoolItem> {
    private Object[] elementData = new Object[3];
    private int size;

    protected E getPushed() {
        ensureCapacity(size+1);
        Object rec = elementData[size];
        if (rec == null) {
            rec = elementData[size] = create();
        }
        size++;
        return (E)rec;
    }

    public E pop() {
        if (size == 0) {
            return null;
        }
        return (E) elementData[--size];
    }

    public E peek() {
        if (size == 0) {
            return null;
        }
        return (E) elementData[size-1];
    }

    public abstract E create();

    private void ensureCapacity(int minCapacity) {
        if (minCapacity - elementData.length > 0) {
            int oldCapacity = elementData.length;
            // Grows by half with at least one more slot: capacity 3 becomes 4, then 6, then 9.
            int newCapacity = oldCapacity + (oldCapacity >> 1);
            if (newCapacity - minCapacity < 0) {
                newCapacity = minCapacity;
            }
            Object[] newData = new Object[newCapacity];
            System.arraycopy(elementData, 0, newData, 0, oldCapacity);
            elementData = newData;
        }
    }
}
