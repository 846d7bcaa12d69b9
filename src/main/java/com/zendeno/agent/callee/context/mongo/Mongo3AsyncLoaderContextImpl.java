/*
 * Reads query details out of the async MongoDB driver's collection and iterable objects by
 * reflection: filters, namespaces, distinct field names and aggregation pipelines. A probe passes
 * these objects in untyped as loader arguments. The static block resolves each Field and Method
 * once. Each getter then checks its handle for null, reads it, and turns any Throwable into a null
 * result, so a class or member missing from the running driver makes that getter return null
 * instead of failing. Namespace objects become collection-name strings through MongoCommonContext,
 * and the distinct and find paths can also reach the namespace through a nested operations object.
 */
package com.zendeno.agent.callee.context.mongo;

import com.zendeno.agent.probe.wrapper.WrapperFactory;
import com.zendeno.agent.probe.wrapper.WrapperGenerator;
import com.zendeno.agent.probe.mongo.async.Mongo3AsyncLoaderContext;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Mongo3AsyncLoaderContextImpl extends Mongo3AsyncLoaderContext {
    /**
     * Built during class initialization, before the static block below has run. This is harmless
     * because the getters read the static handles only when called, after initialization has
     * finished.
     */
    public static final Mongo3AsyncLoaderContextImpl INSTANCE = new Mongo3AsyncLoaderContextImpl();

    public Mongo3AsyncLoaderContextImpl() {
        // mongoCollectionClassName is a String constant, so Java inlines it and it already has its
        // value here, even though it is declared below and INSTANCE is built first.
        super(mongoCollectionClassName);
    }

    private static final String mongoCollectionClassName = "com.mongodb.async.client.MongoCollection";
    /**
     * Each handle from here down is assigned once in the static block and is shared by all
     * instances. A handle stays null when its class or member could not be resolved, and every
     * getter tests its handle before use.
     */
    private static final Field mapReduceFilterField;
    private static final Field mapReduceNamespaceField;
    private static final Method getNamespaceMethod;
    private static final Field distinctFilterField;
    private static final Field distinctFieldNameField;
    private static final Field distinctOperationsField;
    private static final Field distinctNamespaceField;
    private static final Field asyncOperationsField;
    private static final Field findFilterField;
    private static final Field findNamespaceField;
    private static final Field findOperationsField;
    private static final Field aggregateNamespaceField;
    private static final Field aggregatePipelineField;

    /**
     * Wrapper factory for the driver's async result-callback interface. It is null when that
     * interface cannot be loaded or generation throws, and getCallbackProbe passes it on as is, so
     * callers must allow for null.
     */
    private static final WrapperFactory callbackProbe;

    static {
        // The locals collect results so each final static is assigned exactly once even when the
        // try throws. A throw on the namespace lookup keeps the filter handle already found and
        // leaves the namespace handle null.
        Field mapReduceIterableFilterField = null;
        Field mapReduceIterableNamespaceField = null;
        try {
            Class c = Class.forName("com.mongodb.async.client.MapReduceIterableImpl");
            mapReduceIterableFilterField = ReflectionUtil.findField(c, "filter").value;
            mapReduceIterableNamespaceField = ReflectionUtil.findField(c, "namespace").value;
        } catch (Throwable ignored) {
        }
        mapReduceFilterField = mapReduceIterableFilterField;
        mapReduceNamespaceField = mapReduceIterableNamespaceField;

        Method method = null;
        try {
            // Looked up on the collection class itself. getCollectionNamespace invokes it on the
            // loader, so for any other kind of object the invoke throws and that getter returns
            // null.
            method = ReflectionUtil.findMethod(Class.forName(mongoCollectionClassName), "getNamespace", new Class[0])
                    .value;
        } catch (Throwable ignored) {
        }
        getNamespaceMethod = method;

        Field distinctIterableFilterField = null;
        Field distinctIterableFieldNameField = null;
        Field distinctIterableOperationsField = null;
        Field distinctIterableNamespaceField = null;
        try {
            Class c = Class.forName("com.mongodb.async.client.DistinctIterableImpl");
            // operations is looked up first, so a distinct class that lacks the later members
            // still yields an operations handle. getOperationsNamespace prefers that handle.
            distinctIterableOperationsField = ReflectionUtil.findField(c, "operations").value;
            distinctIterableFilterField = ReflectionUtil.findField(c, "filter").value;
            distinctIterableFieldNameField = ReflectionUtil.findField(c, "fieldName").value;
            distinctIterableNamespaceField = ReflectionUtil.findField(c, "namespace").value;
        } catch (Throwable ignored) {
        }
        distinctFilterField = distinctIterableFilterField;
        distinctFieldNameField = distinctIterableFieldNameField;
        distinctOperationsField = distinctIterableOperationsField;
        distinctNamespaceField = distinctIterableNamespaceField;

        Field asyncOperationsOperationsField = null;
        try {
            // Reads the inner object held by the driver's AsyncOperations. getOperationsNamespace
            // and getFindNamespace each need this handle together with their own outer operations
            // handle before they can take the operations route.
            asyncOperationsOperationsField = ReflectionUtil.findField(Class.forName("com.mongodb.internal.operation.AsyncOperations"),
                    "operations").value;
        } catch (Throwable ignored) {
        }
        asyncOperationsField = asyncOperationsOperationsField;

        Field findIterableFilterField = null;
        Field findIterableOperationsField = null;
        Field findIterableNamespaceField = null;
        try {
            Class c = Class.forName("com.mongodb.async.client.FindIterableImpl");
            findIterableFilterField = ReflectionUtil.findField(c, "filter").value;
            findIterableOperationsField = ReflectionUtil.findField(c, "operations").value;
            findIterableNamespaceField = ReflectionUtil.findField(c, "namespace").value;
        } catch (Throwable ignored) {
        }
        findFilterField = findIterableFilterField;
        findOperationsField = findIterableOperationsField;
        findNamespaceField = findIterableNamespaceField;

        Field aggregateIterableNamespaceField = null;
        Field aggregateIterablePipelineField = null;
        try {
            Class c = Class.forName("com.mongodb.async.client.AggregateIterableImpl");
            aggregateIterableNamespaceField = ReflectionUtil.findField(c, "namespace").value;
            aggregateIterablePipelineField = ReflectionUtil.findField(c, "pipeline").value;
        } catch (Throwable ignored) {
        }
        aggregateNamespaceField = aggregateIterableNamespaceField;
        aggregatePipelineField = aggregateIterablePipelineField;

        WrapperFactory probeFactory = null;
        try {
            // If Class.forName throws here, because the callback interface is absent, generation
            // is skipped and the factory stays null.
            probeFactory = WrapperGenerator.generate(
                    Class.forName("com.mongodb.async.SingleResultCallback"), "com/zendeno/agent/callee/Mongo3Callback",
                    true, WrapperGenerator.FieldMode.FINAL,
                    WrapperGenerator.FieldMode.NONE,
                    WrapperGenerator.FieldMode.FINAL,
                    true);
        } catch (Throwable ignored) {
        }
        callbackProbe = probeFactory;
    }

    @Override
    public WrapperFactory getCallbackProbe() {
        return callbackProbe;
    }

    @Override
    public Object getMapReduceFilter(Object loader) {
        // Returns the raw filter object as stored, which may itself be null. A failed read also
        // gives null.
        if (null != mapReduceFilterField) {
            try {
                return mapReduceFilterField.get(loader);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    @Override
    public String getMapReduceNamespace(Object loader) {
        if (null != mapReduceNamespaceField) {
            try {
                // A null namespace is answered at once, so only a real namespace object reaches
                // toNamespaceString.
                Object ns = mapReduceNamespaceField.get(loader);
                if (null == ns) {
                    return null;
                }
                return toNamespaceString(ns);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    @Override
    public String getCollectionNamespace(Object loader) {
        if (null != getNamespaceMethod) {
            try {
                Object ns = getNamespaceMethod.invoke(loader, ReflectionUtil.NO_ARGS);
                if (null == ns) {
                    return null;
                }
                return toNamespaceString(ns);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    @Override
    public String getOperationsNamespace(Object loader) {
        try {
            // The operations route is taken whenever both handles exist, even if it then meets a
            // null at some step. In that case the method returns null and never falls back to the
            // namespace field. Example: operations is present but its inner AsyncOperations is
            // null, so the result is null.
            if (null != distinctOperationsField && null != asyncOperationsField) {
                Object operations = distinctOperationsField.get(loader);
                if (operations != null) {
                    Object asyncOperations = asyncOperationsField.get(operations);
                    if (asyncOperations != null) {
                        return MongoCommonContext.operationsNamespaceOf(asyncOperations);
                    }
                }
            } else if (null != distinctNamespaceField) {
                Object namespace = distinctNamespaceField.get(loader);
                if (null == namespace) {
                    return null;
                }
                return MongoCommonContext.collectionNameOf(namespace);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    @Override
    public Object getDistinctFilter(Object loader) {
        if (null != distinctFilterField) {
            try {
                return distinctFilterField.get(loader);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    @Override
    public String getDistinctFieldName(Object loader) {
        if (null != distinctFieldNameField) {
            try {
                // A non-String value makes the cast throw ClassCastException, which is caught and
                // gives null.
                return (String) distinctFieldNameField.get(loader);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    @Override
    public String toNamespaceString(Object namespace) {
        // Delegates to the shared helper, so the result is null when the collection-name handle is
        // unavailable, the invoke fails or the name is null.
        return MongoCommonContext.collectionNameOf(namespace);
    }

    @Override
    public String getFindNamespaceOf(Object operations) {
        return MongoCommonContext.findNamespaceOf(operations);
    }

    @Override
    public Object getFindFilterOf(Object operations) {
        return MongoCommonContext.findFilterOf(operations);
    }

    @Override
    public String getFindNamespace(Object loader) {
        try {
            // The order is the reverse of getOperationsNamespace. Here the direct namespace field
            // wins, and the operations chain is tried only when that field does not exist.
            if (null != findNamespaceField) {
                Object namespace = findNamespaceField.get(loader);
                if (null == namespace) {
                    return null;
                }
                return toNamespaceString(namespace);
            } else if (null != findOperationsField && null != asyncOperationsField) {
                Object operations = findOperationsField.get(loader);
                if (operations != null) {
                    Object asyncOperations = asyncOperationsField.get(operations);
                    if (asyncOperations != null) {
                        return MongoCommonContext.operationsNamespaceOf(asyncOperations);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    @Override
    public Object getFindFilter(Object loader) {
        if (null != findFilterField) {
            try {
                return findFilterField.get(loader);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    @Override
    public String getAggregateNamespace(Object loader) {
        if (null != aggregateNamespaceField) {
            try {
                Object namespace = aggregateNamespaceField.get(loader);
                if (null == namespace) {
                    return null;
                }
                // Calls the shared helper directly rather than toNamespaceString, which gives the
                // same string.
                return MongoCommonContext.collectionNameOf(namespace);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    @Override
    public Object getAggregatePipeline(Object loader) {
        if (null != aggregatePipelineField) {
            try {
                return aggregatePipelineField.get(loader);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }
}
