/*
 * Supplies a display name for a constant of one enum type.
 */
package com.zendeno.agent;

public interface EnumNamer<E extends Enum<E>> {

    String nameOf(E e);
}
