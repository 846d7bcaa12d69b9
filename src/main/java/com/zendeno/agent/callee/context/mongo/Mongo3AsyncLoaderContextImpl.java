package com.zendeno.agent.callee.context.mongo;

import com.zendeno.agent.probe.wrapper.WrapperFactory;
import com.zendeno.agent.probe.wrapper.WrapperGenerator;
import com.zendeno.agent.probe.mongo.async.Mongo3AsyncLoaderContext;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Mongo3AsyncLoaderContextImpl extends Mongo3AsyncLoaderContext {
    public static final Mongo3AsyncLoaderContextImpl INSTANCE = new Mongo3AsyncLoaderContextImpl();

    public Mongo3AsyncLoaderContextImpl() {
        super(mongoCollectionClassName);
    }

    private static final String mongoCollectionClassName = "com.mongodb.async.client.MongoCollection";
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

    private static final WrapperFactory callbackProbe;

    static {
        Field f1 = null;
        Field f2 = null;
        try {
            Class c = Class.forName("com.mongodb.async.client.MapReduceIterableImpl");
            f1 = ReflectionUtil.findField(c, "filter").value;
            f2 = ReflectionUtil.findField(c, "namespace").value;
        } catch (Throwable ignored) {
        }
        mapReduceFilterField = f1;
        mapReduceNamespaceField = f2;

        Method method = null;
        try {
            method = ReflectionUtil.findMethod(Class.forName(mongoCollectionClassName), "getNamespace", new Class[0])
                    .value;
        } catch (Throwable ignored) {
        }
        getNamespaceMethod = method;

        Field fa = null;
        Field fb = null;
        Field fc = null;
        Field fd = null;
        try {
            Class c = Class.forName("com.mongodb.async.client.DistinctIterableImpl");
            fc = ReflectionUtil.findField(c, "operations").value;
            fa = ReflectionUtil.findField(c, "filter").value;
            fb = ReflectionUtil.findField(c, "fieldName").value;
            fd = ReflectionUtil.findField(c, "namespace").value;
        } catch (Throwable ignored) {
        }
        distinctFilterField = fa;
        distinctFieldNameField = fb;
        distinctOperationsField = fc;
        distinctNamespaceField = fd;

        Field fe = null;
        try {
            fe = ReflectionUtil.findField(Class.forName("com.mongodb.internal.operation.AsyncOperations"),
                    "operations").value;
        } catch (Throwable ignored) {
        }
        asyncOperationsField = fe;

        Field ff = null;
        Field ffa = null;
        Field ffb = null;
        try {
            Class c = Class.forName("com.mongodb.async.client.FindIterableImpl");
            ff = ReflectionUtil.findField(c, "filter").value;
            ffa = ReflectionUtil.findField(c, "operations").value;
            ffb = ReflectionUtil.findField(c, "namespace").value;
        } catch (Throwable ignored) {
        }
        findFilterField = ff;
        findOperationsField = ffa;
        findNamespaceField = ffb;

        Field f3 = null;
        Field f4 = null;
        try {
            Class c = Class.forName("com.mongodb.async.client.AggregateIterableImpl");
            f3 = ReflectionUtil.findField(c, "namespace").value;
            f4 = ReflectionUtil.findField(c, "pipeline").value;
        } catch (Throwable ignored) {
        }
        aggregateNamespaceField = f3;
        aggregatePipelineField = f4;

        WrapperFactory callbackProbe1 = null;
        try {
            callbackProbe1 = WrapperGenerator.generate(
                    Class.forName("com.mongodb.async.SingleResultCallback"), "com/zendeno/agent/callee/Mongo3Callback",
                    true, WrapperGenerator.FieldMode.FINAL,
                    WrapperGenerator.FieldMode.NONE,
                    WrapperGenerator.FieldMode.FINAL,
                    true);
        } catch (Throwable ignored) {
        }
        callbackProbe = callbackProbe1;
    }

    @Override
    public WrapperFactory getCallbackProbe() {
        return callbackProbe;
    }

    @Override
    public Object getMapReduceFilter(Object loader) {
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
                return (String) distinctFieldNameField.get(loader);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    @Override
    public String toNamespaceString(Object namespace) {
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
