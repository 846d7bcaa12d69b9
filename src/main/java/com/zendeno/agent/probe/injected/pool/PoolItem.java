/*
 * Base of every pooled element; subclasses implement clear() to reset their contents.
 */
package com.zendeno.agent.probe.injected.pool;

public abstract class PoolItem {
    public abstract void clear();
}
