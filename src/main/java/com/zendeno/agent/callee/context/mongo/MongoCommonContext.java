/*
 * Shared reflective helpers that both async contexts use to turn a namespace, a find operation or
 * an operations holder into a collection name or a filter. The static block resolves a
 * collection-name getter on the namespace class, getNamespace and getFilter on the find operation
 * type, and the namespace field of the operations holder. Each helper returns null when its handle
 * is missing, the value read is null, or any Throwable occurs.
 */
package com.zendeno.agent.callee.context.mongo;

import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class MongoCommonContext {
    private static final Method collectionNameMethod;
    private static final Method findNamespaceMethod;
    private static final Method findFilterMethod;
    private static final Field operationsNamespaceField;

    static {
        Method mongoNamespaceCollectionNameMethod = null;
        try {
            Class c = Class.forName("com.mongodb.MongoNamespace");
            mongoNamespaceCollectionNameMethod = ReflectionUtil.findMethod(c, "getCollectionName", new Class[0]).value;
        } catch (Throwable ignored) {
        }
        collectionNameMethod = mongoNamespaceCollectionNameMethod;

        Method findOperationNamespaceMethod = null;
        Method findOperationFilterMethod = null;
        try {
            // The internal package name is tried first and the older one second. If both fail,
            // both find handles stay null.
            Class findOperationClass;
            try {
                findOperationClass = Class.forName("com.mongodb.internal.operation.FindOperation");
            } catch (Throwable t) {
                findOperationClass = Class.forName("com.mongodb.operation.FindOperation");
            }
            // If this lookup throws, getFilter is never looked up and its handle stays null as
            // well.
            findOperationNamespaceMethod = ReflectionUtil.findDeclaredMethod(findOperationClass, "getNamespace", new Class[0]).value;
            findOperationFilterMethod = ReflectionUtil.findDeclaredMethod(findOperationClass, "getFilter", new Class[0]).value;
        } catch (Throwable ignored) {
        }
        findNamespaceMethod = findOperationNamespaceMethod;
        findFilterMethod = findOperationFilterMethod;

        Field f = null;
        try {
            Class c = Class.forName("com.mongodb.internal.operation.Operations");
            f = ReflectionUtil.findField(c, "namespace").value;
        } catch (Throwable ignored) {
        }
        operationsNamespaceField = f;
    }

    public static String operationsNamespaceOf(Object operations) {
        if (null != operationsNamespaceField) {
            try {
                Object namespace = operationsNamespaceField.get(operations);
                if (null == namespace) {
                    return null;
                }
                // Chains into collectionNameOf: the holder's namespace field gives a namespace
                // object, which in turn gives the collection-name string.
                return collectionNameOf(namespace);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    public static String collectionNameOf(Object namespace) {
        if (null != collectionNameMethod) {
            try {
                // A null namespace argument makes invoke throw NullPointerException, which is
                // caught and gives null.
                Object nsString = collectionNameMethod.invoke(namespace, ReflectionUtil.NO_ARGS);
                if (null == nsString) {
                    return null;
                }
                // toString turns whatever the getter returns into text.
                return nsString.toString();
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    public static String findNamespaceOf(Object operations) {
        if (null != findNamespaceMethod) {
            try {
                Object namespace = findNamespaceMethod.invoke(operations, ReflectionUtil.NO_ARGS);
                if (null == namespace) {
                    return null;
                }
                return collectionNameOf(namespace);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    public static Object findFilterOf(Object operations) {
        if (null != findFilterMethod) {
            try {
                // Returns the filter as stored, which may be null. A receiver whose class lacks
                // the method makes the invoke throw, which also gives null.
                return findFilterMethod.invoke(operations, ReflectionUtil.NO_ARGS);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }
}
