/*
 * Keeps a last-in-first-out stack for each thread, backed by an ArrayList whose end is the top.
 * Push, pop, peek and size all work on the calling thread's own list, which the initializer starts
 * out empty.
 */
package com.zendeno.api.agent.probe;

import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.ThreadLocalFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Stack that holds a separate list for each thread.
 */
public class ThreadLocalStack<T> {

    private ThreadLocal<ArrayList<T>> stack = RuntimeSupportHolder.getInstance().createThreadLocal(
        new ThreadLocalFactory.ThreadLocalInitializer<ArrayList<T>>() {
            @Override
            public ArrayList<T> initialValue() {
                return new ArrayList<>();
            }
        });

    public void push(T t) {
        stack.get().add(t);
    }

    /**
     * Removes the last element. On an empty stack the index is -1 and ArrayList throws
     * IndexOutOfBoundsException, so check isEmpty first.
     */
    public T pop() {
        List list = stack.get();
        return (T) list.remove(list.size() - 1);
    }

    public T peek() {
        List list = stack.get();
        return (T) list.get(list.size() - 1);
    }

    public int size() {
        return stack.get().size();
    }

    public List<T> getList() {
        return stack.get();
    }

    public boolean isEmpty() {
        return size() == 0;
    }
}
