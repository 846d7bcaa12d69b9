/*
 * Serializable holder that pairs an open MBean CompositeType with an array of values for one
 * composite item.
 */
package com.zendeno.agent.mbean;

import java.io.Serializable;
import java.util.Arrays;

import javax.management.openmbean.CompositeType;

public class CompositeDataWithType implements Serializable
{
    private CompositeType compositeType;
    private Object[] values;

    public CompositeDataWithType(CompositeType compositeType, Object[] values)
    {
        this.compositeType = compositeType;
        // The array is stored as given, and getValues returns that same array, so a change made
        // through either side is seen by the other.
        this.values = values;
    }

    public CompositeType getCompositeType()
    {
        return compositeType;
    }

    public Object[] getValues()
    {
        return values;
    }

    @Override
    public String toString()
    {
        return "CompositeDataWithType{" +
                "compositeType=" + compositeType +
                ", values=" + Arrays.toString(values) +
                '}';
    }
}
