/*
 * Builds a lookup array from each constant's count() to the constant, sized by the largest count()
 * plus one. Unused slots stay null, and a later constant overwrites an earlier one that has the
 * same count().
 */
package com.zendeno.agent.util;

import java.lang.reflect.Array;

public class OrdinalEnums
{
    /**
     * Returns the enum constants in an array indexed by their count() value.
     */
    public static <T extends Enum & Counted> T[] byOrdinal(Class<T> enumClass)
    {
        T[] values = enumClass.getEnumConstants();
        int max = -1;
        for (T value : values)
        {
            if (value.count() > max)
            {
                max = value.count();
            }
        }
        T[] result = (T[]) Array.newInstance(enumClass, max + 1);
        for (T value : values)
        {
            result[value.count()] = value;
        }
        return result;
    }
}
