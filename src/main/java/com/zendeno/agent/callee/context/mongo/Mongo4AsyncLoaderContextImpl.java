package com.zendeno.agent.callee.context.mongo;

import com.zendeno.agent.probe.wrapper.WrapperFactory;
import com.zendeno.agent.probe.wrapper.WrapperGenerator;
import com.zendeno.agent.probe.mongo.async.Mongo4AsyncLoaderContext;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

public class Mongo4AsyncLoaderContextImpl extends Mongo4AsyncLoaderContext {
    public static final Mongo4AsyncLoaderContextImpl INSTANCE = new Mongo4AsyncLoaderContextImpl();
    private static final String unknownName = "<unknown>";
    private static final String asyncCollectionClassName = "com.mongodb.internal.async.client.AsyncMongoCollection";
    private static final Method bulkNamespaceMethod;
    private static final Method writeRequestsMethod;
    private static final Method writeTypeMethod;
    private static final Method updateFilterMethod;
    private static final Method deleteFilterMethod;
    private static final Method collectionNameMethod;
    private static final Field createIndexesNamespaceField;
    private static final Method findAndModifyNamespaceMethod;
    private static final Method findAndReplaceFilterMethod;
    private static final Method findAndDeleteFilterMethod;
    private static final Method findAndUpdateFilterMethod;
    private static final Class<?> findAndReplaceClass;
    private static final Class<?> findAndDeleteClass;
    private static final Class<?> findAndUpdateClass;
    private static final Method findFilterMethod;
    private static final Method findNamespaceMethod;
    private static final Method countFilterMethod;
    private static final Field countNamespaceField;
    private static final Method countDocumentsFilterMethod;
    private static final Field countDocumentsNamespaceField;
    private static final Field estimatedCountNamespaceField;
    private static final Method mapReduceInlineFilterMethod;
    private static final Method mapReduceInlineNamespaceMethod;
    private static final Method mapReduceToCollectionFilterMethod;
    private static final Method mapReduceToCollectionNamespaceMethod;
    private static final Method aggregatePipelineMethod;
    private static final Method aggregateNamespaceMethod;
    private static final Method aggregateToCollectionPipelineMethod;
    private static final Field aggregateToCollectionNamespaceField;
    private static final Method distinctFilterMethod;
    private static final Field distinctNamespaceField;
    private static final Field distinctFieldNameField;
    private static final Field commandReadField;
    private static final Field commandWriteField;
    private static final Field renameOriginalNamespaceField;
    private static final Field dropCollectionNamespaceField;
    private static final Field dropIndexNamespaceField;
    private static final Method collectionNamespaceMethod;
    private static final WrapperFactory callbackProbeField;

    // Each lookup may fail on driver versions lacking the class; the member then stays null.
    static {
        Method method = null;
        try {
            method = ReflectionUtil.findMethod(Class.forName(asyncCollectionClassName), "getNamespace",
                    new Class[0]).value;
        } catch (Throwable ignored) {
        }
        collectionNamespaceMethod = method;
        Class c1;
        Class c3;
        Method m1 = null;
        Method m1_1 = null;
        Method m2 = null;
        Method m3 = null;
        Method m3_1 = null;
        Method m4 = null;
        Field f1 = null;
        Method m5 = null;
        Method m5_1 = null;
        Method m6 = null;
        Class cx2 = null;
        Class cx3 = null;
        Class cx4 = null;
        Method m7 = null;
        Method m8 = null;
        Method m9 = null;
        Method m10 = null;
        Method m11 = null;
        Field f2 = null;
        Method m12 = null;
        Field f3 = null;
        Field f4 = null;
        Method m13 = null;
        Method m14 = null;
        Method m15 = null;
        Method f5 = null;
        Method m16 = null;
        Method f6 = null;
        Field fa = null;
        Method fb = null;
        Field fc = null;
        Field fd = null;

        try {
            c1 = Class.forName("com.mongodb.internal.operation.MixedBulkWriteOperation");
            m1 = ReflectionUtil.findDeclaredMethod(c1, "getNamespace", ReflectionUtil.EMPTY_CLASSES).value;
            m1_1 = ReflectionUtil.findDeclaredMethod(c1, "getWriteRequests", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }

        try {
            c3 = Class.forName("com.mongodb.internal.bulk.WriteRequest");
            m2 = ReflectionUtil.findDeclaredMethod(c3, "getType", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }
        try {
            Class c4 = Class.forName("com.mongodb.internal.bulk.UpdateRequest");
            m3 = ReflectionUtil.findDeclaredMethod(c4, "getFilter", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }
        try {
            Class c8 = Class.forName("com.mongodb.internal.bulk.DeleteRequest");
            m3_1 = ReflectionUtil.findDeclaredMethod(c8, "getFilter", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }
        try {
            Class c5 = Class.forName("com.mongodb.MongoNamespace");
            m4 = ReflectionUtil.findDeclaredMethod(c5, "getCollectionName", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }
        try {
            Class c6 = Class.forName("com.mongodb.internal.operation.CreateIndexesOperation");
            f1 = ReflectionUtil.findField(c6, "namespace").value;
        } catch (Throwable ignored) {
        }
        try {
            Class c7 = Class.forName("com.mongodb.internal.operation.BaseFindAndModifyOperation");
            m5 = ReflectionUtil.findDeclaredMethod(c7, "getNamespace", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }
        try {
            cx2 = Class.forName("com.mongodb.internal.operation.FindAndReplaceOperation");
            m5_1 = ReflectionUtil.findDeclaredMethod(cx2, "getFilter", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }
        try {
            cx3 = Class.forName("com.mongodb.internal.operation.FindAndDeleteOperation");
            m6 = ReflectionUtil.findDeclaredMethod(cx3, "getFilter", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }
        try {
            cx4 = Class.forName("com.mongodb.internal.operation.FindAndUpdateOperation");
            m7 = ReflectionUtil.findDeclaredMethod(cx4, "getFilter", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }
        try {
            Class c9 = Class.forName("com.mongodb.internal.operation.FindOperation");
            m8 = ReflectionUtil.findDeclaredMethod(c9, "getFilter", ReflectionUtil.EMPTY_CLASSES).value;
            m9 = ReflectionUtil.findDeclaredMethod(c9, "getNamespace", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }
        try {
            Class c10 = Class.forName("com.mongodb.internal.operation.CountOperation");
            m10 = ReflectionUtil.findDeclaredMethod(c10, "getFilter", ReflectionUtil.EMPTY_CLASSES).value;
            f2 = ReflectionUtil.findField(c10, "namespace").value;
        } catch (Throwable ignored) {
        }
        try {
            Class c11 = Class.forName("com.mongodb.internal.operation.CountDocumentsOperation");
            m11 = ReflectionUtil.findDeclaredMethod(c11, "getFilter", ReflectionUtil.EMPTY_CLASSES).value;
            f3 = ReflectionUtil.findField(c11, "namespace").value;
        } catch (Throwable ignored) {
        }
        try {
            Class c12 = Class.forName("com.mongodb.internal.operation.EstimatedDocumentCountOperation");
            f4 = ReflectionUtil.findField(c12, "namespace").value;
        } catch (Throwable ignored) {
        }
        try {
            Class c13 = Class.forName("com.mongodb.internal.operation.MapReduceWithInlineResultsOperation");
            m12 = ReflectionUtil.findDeclaredMethod(c13, "getFilter", ReflectionUtil.EMPTY_CLASSES).value;
            m13 = ReflectionUtil.findDeclaredMethod(c13, "getNamespace", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }
        try {
            Class c14 = Class.forName("com.mongodb.internal.operation.MapReduceToCollectionOperation");
            m14 = ReflectionUtil.findDeclaredMethod(c14, "getFilter", ReflectionUtil.EMPTY_CLASSES).value;
            m15 = ReflectionUtil.findDeclaredMethod(c14, "getNamespace", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }
        try {
            Class c15 = Class.forName("com.mongodb.internal.operation.AggregateOperationImpl");
            m16 = ReflectionUtil.findDeclaredMethod(c15, "getPipeline", ReflectionUtil.EMPTY_CLASSES).value;
            f5 = ReflectionUtil.findDeclaredMethod(c15, "getNamespace", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }
        try {
            Class c16 = Class.forName("com.mongodb.internal.operation.AggregateToCollectionOperation");
            f6 = ReflectionUtil.findDeclaredMethod(c16, "getPipeline", ReflectionUtil.EMPTY_CLASSES).value;
            fa = ReflectionUtil.findField(c16, "namespace").value;
        } catch (Throwable ignored) {
        }
        try {
            Class c17 = Class.forName("com.mongodb.internal.operation.DistinctOperation");
            fb = ReflectionUtil.findDeclaredMethod(c17, "getFilter", ReflectionUtil.EMPTY_CLASSES).value;
            fc = ReflectionUtil.findField(c17, "namespace").value;
            fd = ReflectionUtil.findField(c17, "fieldName").value;
        } catch (Throwable ignored) {
        }
        Field f9 = null;
        try {
            Class c18 = Class.forName("com.mongodb.internal.operation.CommandReadOperation");
            f9 = ReflectionUtil.findField(c18, "command").value;
        } catch (Throwable ignored) {
        }
        Field f10 = null;
        try {
            Class c19 = Class.forName("com.mongodb.internal.operation.CommandWriteOperation");
            f10 = ReflectionUtil.findField(c19, "command").value;
        } catch (Throwable ignored) {
        }
        Field f11 = null;
        try {
            Class c20 = Class.forName("com.mongodb.internal.operation.DropIndexOperation");
            f11 = ReflectionUtil.findField(c20, "namespace").value;
        } catch (Throwable ignored) {
        }
        Field f12 = null;
        try {
            Class c21 = Class.forName("com.mongodb.internal.operation.RenameCollectionOperation");
            f12 = ReflectionUtil.findField(c21, "originalNamespace").value;
        } catch (Throwable ignored) {
        }
        Field f14 = null;
        try {
            Class c23 = Class.forName("com.mongodb.internal.operation.DropCollectionOperation");
            f14 = ReflectionUtil.findField(c23, "namespace").value;
        } catch (Throwable ignored) {
        }
        bulkNamespaceMethod = m1;
        writeRequestsMethod = m1_1;
        writeTypeMethod = m2;
        updateFilterMethod = m3;
        deleteFilterMethod = m3_1;
        collectionNameMethod = m4;
        createIndexesNamespaceField = f1;
        findAndReplaceClass = cx2;
        findAndDeleteClass = cx3;
        findAndUpdateClass = cx4;
        findAndModifyNamespaceMethod = m5;
        findAndReplaceFilterMethod = m5_1;
        findAndDeleteFilterMethod = m6;
        findAndUpdateFilterMethod = m7;
        findFilterMethod = m8;
        findNamespaceMethod = m9;
        countFilterMethod = m10;
        countNamespaceField = f2;
        countDocumentsFilterMethod = m11;
        countDocumentsNamespaceField = f3;
        estimatedCountNamespaceField = f4;
        mapReduceInlineFilterMethod = m12;
        mapReduceInlineNamespaceMethod = m13;
        mapReduceToCollectionFilterMethod = m14;
        mapReduceToCollectionNamespaceMethod = m15;
        aggregatePipelineMethod = m16;
        aggregateNamespaceMethod = f5;
        aggregateToCollectionPipelineMethod = f6;
        aggregateToCollectionNamespaceField = fa;
        distinctFilterMethod = fb;
        distinctNamespaceField = fc;
        distinctFieldNameField = fd;
        commandReadField = f9;
        commandWriteField = f10;
        dropIndexNamespaceField = f11;
        renameOriginalNamespaceField = f12;
        dropCollectionNamespaceField = f14;
        WrapperFactory probe = null;
        try {
            probe = WrapperGenerator.generate(Class.forName("com.mongodb.internal.async.SingleResultCallback"),
                    "com/zendeno/agent/callee/Mongo4Callback", true,
                    WrapperGenerator.FieldMode.FINAL,
                    WrapperGenerator.FieldMode.NONE,
                    WrapperGenerator.FieldMode.FINAL,
                    true);
        } catch (Throwable ignored) {
        }
        callbackProbeField = probe;
    }

    public Mongo4AsyncLoaderContextImpl() {
        super(asyncCollectionClassName);
    }

    @Override
    public WrapperFactory getCallbackProbe() {
        return callbackProbeField;
    }

    @Override
    public String getBulkNamespace(Object operations) {
        return invokeForString(operations, bulkNamespaceMethod);
    }

    @Override
    public List<?> getWriteRequests(Object operations) {
        if (null != writeRequestsMethod) {
            try {
                List<?> writeRequests = (List<?>) writeRequestsMethod.invoke(operations, ReflectionUtil.NO_ARGS);
                if (writeRequests != null) {
                    return writeRequests;
                }
            } catch (Throwable ignored) {
            }
        }
        return Collections.emptyList();
    }

    @Override
    public String getBulkWriteType(List<?> writeRequests) {
        if (null != writeTypeMethod) {
            try {
                if (null == writeRequests || writeRequests.isEmpty()) {
                    return "BULK_WRITE";
                }
                String singleWriteType = null;
                for (Object writeRequest : writeRequests) {
                    String type = String.valueOf(writeTypeMethod.invoke(writeRequest, ReflectionUtil.NO_ARGS));
                    if (null == singleWriteType) {
                        singleWriteType = type;
                    } else if (!singleWriteType.equals(type)) {
                        return "BULK_WRITE";
                    }
                }
                if (singleWriteType != null) {
                    return singleWriteType;
                }
                return "BULK_WRITE";
            } catch (Throwable ignored) {
            }
        }
        return "BULK_WRITE";
    }

    @Override
    public String getCreateIndexesNamespace(Object operations) {
        return readFieldString(operations, createIndexesNamespaceField);
    }

    @Override
    public Object getUpdateFilter(Object updateRequest) {
        return invokeForObject(updateRequest, updateFilterMethod);
    }

    @Override
    public Object getDeleteFilter(Object deleteRequest) {
        return invokeForObject(deleteRequest, deleteFilterMethod);
    }

    @Override
    public Object getFindAndReplaceFilter(Object operations) {
        return invokeForObject(operations, findAndReplaceFilterMethod);
    }

    @Override
    public Object getFindAndDeleteFilter(Object operations) {
        return invokeForObject(operations, findAndDeleteFilterMethod);
    }

    @Override
    public Object getFindAndUpdateFilter(Object operations) {
        return invokeForObject(operations, findAndUpdateFilterMethod);
    }

    @Override
    public String getFindAndModifyNamespace(Object operations) {
        return invokeForString(operations, findAndModifyNamespaceMethod);
    }

    @Override
    public String getFindNamespace(Object operations) {
        return invokeForString(operations, findNamespaceMethod);
    }

    @Override
    public Object getFindFilter(Object operations) {
        return invokeForObject(operations, findFilterMethod);
    }

    @Override
    public String getCountNamespace(Object operations) {
        return readFieldString(operations, countNamespaceField);
    }

    @Override
    public Object getCountFilter(Object operations) {
        return invokeForObject(operations, countFilterMethod);
    }

    @Override
    public String getCountDocumentsNamespace(Object operations) {
        return readFieldString(operations, countDocumentsNamespaceField);
    }

    @Override
    public Object getCountDocumentsFilter(Object operations) {
        return invokeForObject(operations, countDocumentsFilterMethod);
    }

    @Override
    public String getEstimatedCountNamespace(Object operations) {
        return readFieldString(operations, estimatedCountNamespaceField);
    }

    @Override
    public String getMapReduceInlineNamespace(Object operations) {
        return invokeForString(operations, mapReduceInlineNamespaceMethod);
    }

    @Override
    public Object getMapReduceInlineFilter(Object operations) {
        return invokeForObject(operations, mapReduceInlineFilterMethod);
    }

    @Override
    public String getMapReduceToCollectionNamespace(Object operations) {
        return invokeForString(operations, mapReduceToCollectionNamespaceMethod);
    }

    @Override
    public Object getMapReduceToCollectionFilter(Object operations) {
        return invokeForObject(operations, mapReduceToCollectionFilterMethod);
    }

    @Override
    public Object getAggregatePipeline(Object operations) {
        return invokeForObject(operations, aggregatePipelineMethod);
    }

    @Override
    public String getAggregateNamespace(Object operations) {
        return invokeForString(operations, aggregateNamespaceMethod);
    }

    @Override
    public Object getAggregateToCollectionPipeline(Object operations) {
        return invokeForObject(operations, aggregateToCollectionPipelineMethod);
    }

    @Override
    public String getAggregateToCollectionNamespace(Object operations) {
        return readFieldString(operations, aggregateToCollectionNamespaceField);
    }

    @Override
    public Object getDistinctFilterFromOperation(Object operations) {
        return invokeForObject(operations, distinctFilterMethod);
    }

    @Override
    public String getDistinctNamespace(Object operations) {
        return readFieldString(operations, distinctNamespaceField);
    }

    @Override
    public String getDistinctFieldNameFromOperation(Object operations) {
        return (String) readFieldObject(operations, distinctFieldNameField);
    }

    @Override
    public Object getCommandRead(Object operations) {
        return readFieldObject(operations, commandReadField);
    }

    @Override
    public Object getCommandWrite(Object operations) {
        return readFieldObject(operations, commandWriteField);
    }

    @Override
    public String getDropIndexNamespace(Object operations) {
        return readFieldString(operations, dropIndexNamespaceField);
    }

    @Override
    public String getRenameCollectionNamespace(Object operations) {
        return readFieldString(operations, renameOriginalNamespaceField);
    }

    @Override
    public String getDropCollectionNamespace(Object operations) {
        return readFieldString(operations, dropCollectionNamespaceField);
    }

    @Override
    public String getOperationName(Object operations) {
        Class<?> c = operations.getClass();
        if (c == findAndDeleteClass) {
            return "findOneAndDelete";
        } else if (c == findAndUpdateClass) {
            return "findOneAndUpdate";
        } else if (c == findAndReplaceClass) {
            return "findOneAndReplace";
        } else {
            return null;
        }
    }

    private String invokeForString(Object operations, Method method) {
        if (null != method && null != collectionNameMethod) {
            try {
                return collectionNameOf(method.invoke(operations, ReflectionUtil.NO_ARGS));
            } catch (Throwable ignored) {
            }
        }
        return unknownName;
    }

    private String readFieldString(Object operations, Field field) {
        if (null != field && null != collectionNameMethod) {
            try {
                return collectionNameOf(field.get(operations));
            } catch (Throwable ignored) {
            }
        }
        return unknownName;
    }

    private String collectionNameOf(Object namespace) throws IllegalAccessException, InvocationTargetException {
        if (null != namespace) {
            return (String) collectionNameMethod.invoke(namespace, ReflectionUtil.NO_ARGS);
        } else {
            return unknownName;
        }
    }

    private static Object invokeForObject(Object operations, Method method) {
        if (method != null) {
            try {
                Object key = method.invoke(operations, ReflectionUtil.NO_ARGS);
                if (null == key) {
                    return "";
                }
                return key;
            } catch (Throwable ignored) {
            }
        }
        return "";
    }

    private static Object readFieldObject(Object operations, Field field) {
        if (null != field) {
            try {
                return field.get(operations);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    @Override
    public Object getMapReduceFilter(Object loader) {
        return null;
    }

    @Override
    public String getMapReduceNamespace(Object loader) {
        return null;
    }

    @Override
    public String getCollectionNamespace(Object loader) {
        if (null != collectionNamespaceMethod) {
            try {
                Object ns = collectionNamespaceMethod.invoke(loader, ReflectionUtil.NO_ARGS);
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
    public String getOperationsNamespace(Object loader) {
        return null;
    }

    @Override
    public Object getDistinctFilter(Object loader) {
        return null;
    }

    @Override
    public String getDistinctFieldName(Object loader) {
        return null;
    }
}
