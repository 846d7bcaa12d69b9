package com.zendeno.agent.mbean;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Attribute paths and attribute values as the GUI sends them. A path is the attribute name
 * followed by the keys that lead into its value, separated by dots (<code>HeapMemoryUsage.used</code>);
 * a backslash takes the next character literally. Values are converted to the type that an MBean
 * attribute or operation parameter declares.
 */
public class AttributePathParser {

    public static String[] splitPath(String path) {
        List<String> elements = new ArrayList<String>();
        StringBuilder element = new StringBuilder();
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '\\' && i + 1 < path.length()) {
                element.append(path.charAt(++i));
            } else if (c == '.') {
                elements.add(element.toString());
                element.setLength(0);
            } else {
                element.append(c);
            }
        }
        elements.add(element.toString());
        return elements.toArray(new String[0]);
    }

    /**
     * Returns the value as an instance of the named type. Values of another type are converted
     * through their string form with the type's String constructor; arrays element by element.
     */
    public static Object convertValue(Object value, String typeName) throws ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException, InstantiationException, IllegalAccessException {
        if (value == null) {
            return null;
        }
        Class<?> type = getType(typeName);
        if (type.isInstance(value)) {
            return value;
        }
        if (type.isArray() && value.getClass().isArray()) {
            int length = Array.getLength(value);
            Object array = Array.newInstance(type.getComponentType(), length);
            for (int i = 0; i < length; i++) {
                Array.set(array, i, convertValue(Array.get(value, i), type.getComponentType().getName()));
            }
            return array;
        }
        String text = value.toString();
        if (type == Character.class) {
            return text.length() > 0 ? text.charAt(0) : null;
        }
        return type.getConstructor(String.class).newInstance(text);
    }

    /** The class for a type name of an MBean signature; primitive types give their wrapper. */
    private static Class<?> getType(String typeName) throws ClassNotFoundException {
        if (typeName.equals("boolean")) return Boolean.class;
        if (typeName.equals("byte")) return Byte.class;
        if (typeName.equals("char")) return Character.class;
        if (typeName.equals("short")) return Short.class;
        if (typeName.equals("int")) return Integer.class;
        if (typeName.equals("long")) return Long.class;
        if (typeName.equals("float")) return Float.class;
        if (typeName.equals("double")) return Double.class;
        return Class.forName(typeName);
    }
}
