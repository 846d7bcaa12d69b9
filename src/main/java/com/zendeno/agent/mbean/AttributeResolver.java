package com.zendeno.agent.mbean;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

/**
 * Descends one step of an attribute path into an attribute value: an item of composite data, a
 * row of tabular data (by its index values, joined by commas), a map entry, or an array or list
 * element by number.
 */
public class AttributeResolver {

    public static Object resolve(Object value, String key) throws ResolveException {
        if (value instanceof CompositeData) {
            CompositeData data = (CompositeData) value;
            if (!data.containsKey(key)) {
                throw new ResolveException("no item " + key + " in " + data.getCompositeType().getTypeName());
            }
            return data.get(key);
        } else if (value instanceof TabularData) {
            TabularData table = (TabularData) value;
            for (Object index : table.keySet()) {
                if (joinIndex((List<?>) index).equals(key)) {
                    return table.get(((List<?>) index).toArray());
                }
            }
            throw new ResolveException("no row " + key + " in " + table.getTabularType().getTypeName());
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (String.valueOf(entry.getKey()).equals(key)) {
                    return entry.getValue();
                }
            }
            throw new ResolveException("no key " + key);
        } else if (value.getClass().isArray() || value instanceof List) {
            int length = value instanceof List ? ((Collection<?>) value).size() : Array.getLength(value);
            int index;
            try {
                index = Integer.parseInt(key);
            } catch (NumberFormatException e) {
                throw new ResolveException("no index: " + key);
            }
            if (index < 0 || index >= length) {
                throw new ResolveException("index " + key + " out of bounds for length " + length);
            }
            return value instanceof List ? ((List<?>) value).get(index) : Array.get(value, index);
        }
        throw new ResolveException("cannot resolve " + key + " in a value of " + value.getClass().getName());
    }

    private static String joinIndex(List<?> index) {
        StringBuilder builder = new StringBuilder();
        for (Object part : index) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(part);
        }
        return builder.toString();
    }

    public static class ResolveException extends Exception {
        public ResolveException(String message) {
            super(message);
        }
    }
}
