package com.zendeno.agent.callee.context.mongo;

import com.zendeno.agent.probe.mongo.async.MongoSyncLoaderContext;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MongoSyncLoaderContextImpl extends MongoSyncLoaderContext {
    public static final MongoSyncLoaderContextImpl INSTANCE = new MongoSyncLoaderContextImpl();

    private static final String COLLECTION_CLASS_NAME = "com.mongodb.client.MongoCollection";

    private static final Method dbCollectionGetName;
    private static final Method outMessageGetOpCode;
    private static final Method outMessageGetQuery;
    private static final Method opCodeGetValue;
    private static final Method mapReduceGetQuery;

    private static final Field mapReduceFilterField;
    private static final Field mapReduceNamespaceField;

    private static final Field distinctFilterField;
    private static final Field distinctFieldNameField;
    private static final Field distinctOperationsField;
    private static final Field distinctNamespaceField;

    private static final Field syncOperationsField;
    private static final Method getNamespaceMethod;

    private static final Field groupKeysField;
    private static final Field cursorNamespaceField;

    public MongoSyncLoaderContextImpl() {
        super(COLLECTION_CLASS_NAME);
    }

    static {
        Field mapReduceFilter = null;
        Field mapReduceNamespace = null;
        try {
            Class<?> mapReduceIterableImplClass;
            try {
                mapReduceIterableImplClass = Class.forName("com.mongodb.client.internal.MapReduceIterableImpl");
            } catch (Throwable e) {
                mapReduceIterableImplClass = Class.forName("com.mongodb.MapReduceIterableImpl");
            }
            mapReduceFilter = ReflectionUtil.findField(mapReduceIterableImplClass, "filter").value;
            mapReduceNamespace = ReflectionUtil.findField(mapReduceIterableImplClass, "namespace").value;
        } catch (Throwable ignored) {
        }
        mapReduceFilterField = mapReduceFilter;
        mapReduceNamespaceField = mapReduceNamespace;

        Field distinctFilter = null;
        Field distinctFieldName = null;
        Field distinctOperations = null;
        Field distinctNamespace = null;
        {
            try {
                Class<?> distinctIterableImplClass;
                try {
                    distinctIterableImplClass = Class.forName("com.mongodb.client.internal.DistinctIterableImpl");
                    distinctOperations = ReflectionUtil.findField(distinctIterableImplClass, "operations").value;
                } catch (Throwable e) {
                    distinctIterableImplClass = Class.forName("com.mongodb.DistinctIterableImpl");
                    distinctNamespace = ReflectionUtil.findField(distinctIterableImplClass, "namespace").value;
                }
                distinctFilter = ReflectionUtil.findField(distinctIterableImplClass, "filter").value;
                distinctFieldName = ReflectionUtil.findField(distinctIterableImplClass, "fieldName").value;
            } catch (Throwable ignored) {
            }
        }
        distinctFilterField = distinctFilter;
        distinctFieldNameField = distinctFieldName;
        distinctOperationsField = distinctOperations;
        distinctNamespaceField = distinctNamespace;

        Field syncOperations = null;
        {
            try {
                Class<?> syncOperationsClass = Class.forName("com.mongodb.internal.operation.SyncOperations");
                syncOperations = ReflectionUtil.findField(syncOperationsClass, "operations").value;
            } catch (Throwable ignored) {
            }
        }
        syncOperationsField = syncOperations;

        Method getNamespace = null;
        try {
            getNamespace = ReflectionUtil.findMethod(Class.forName(COLLECTION_CLASS_NAME), "getNamespace").value;
        } catch (Throwable ignored) {
        }
        getNamespaceMethod = getNamespace;

        Method dbCollectionName = null;
        try {
            dbCollectionName = ReflectionUtil.findMethod(Class.forName("com.mongodb.DBCollection"), "getName").value;
        } catch (Throwable ignored) {
        }
        dbCollectionGetName = dbCollectionName;

        Method outMessageOpCode = null;
        Method outMessageQuery = null;
        Method opCodeValue = null;
        try {
            Class<?> outMessageClass = Class.forName("com.mongodb.OutMessage");
            outMessageOpCode = ReflectionUtil.findMethod(outMessageClass, "getOpCode").value;
            outMessageQuery = ReflectionUtil.findMethod(outMessageClass, "getQuery").value;
            Class<?> opCodeClass = Class.forName("com.mongodb.OutMessage$OpCode");
            opCodeValue = ReflectionUtil.findMethod(opCodeClass, "getValue").value;
        } catch (Throwable ignored) {
        }
        outMessageGetOpCode = outMessageOpCode;
        outMessageGetQuery = outMessageQuery;
        opCodeGetValue = opCodeValue;

        Method mapReduceQuery = null;
        try {
            Class<?> mapReduceCommandClass = Class.forName("com.mongodb.MapReduceCommand");
            mapReduceQuery = ReflectionUtil.findMethod(mapReduceCommandClass, "getQuery").value;
        } catch (Throwable ignored) {
        }
        mapReduceGetQuery = mapReduceQuery;

        Field groupKeys = null;
        try {
            Class<?> groupCommandClass = Class.forName("com.mongodb.GroupCommand");
            groupKeys = ReflectionUtil.findField(groupCommandClass, "keys").value;
        } catch (Throwable ignored) {
        }
        groupKeysField = groupKeys;

        Field cursorNamespace = null;
        try {
            Class<?> cursorClass;
            try {
                try {
                    cursorClass = Class.forName("com.mongodb.internal.operation.CommandBatchCursor");
                } catch (Throwable e) {
                    cursorClass = Class.forName("com.mongodb.internal.operation.QueryBatchCursor");
                }
            } catch (Throwable e) {
                cursorClass = Class.forName("com.mongodb.operation.QueryBatchCursor");
            }
            cursorNamespace = ReflectionUtil.findField(cursorClass, "namespace").value;
        } catch (Throwable ignored) {
        }
        cursorNamespaceField = cursorNamespace;
    }

    @Override
    public String getCursorNamespace(Object queryBatchCursor) {
        String name = null;
        if (cursorNamespaceField != null) {
            try {
                Object namespace = cursorNamespaceField.get(queryBatchCursor);
                if (namespace == null) {
                    return null;
                }
                name = MongoCommonContext.collectionNameOf(namespace);
            } catch (Throwable ignored) {
            }
        }
        return name;
    }

    @Override
    public Object getGroupKeys(Object groupCommand) {
        if (groupKeysField != null) {
            try {
                return groupKeysField.get(groupCommand);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    @Override
    public String getOperationsNamespace(Object distinctIterableImpl) {
        try {
            if (distinctOperationsField != null && syncOperationsField != null) {
                Object operations = distinctOperationsField.get(distinctIterableImpl);
                if (operations != null) {
                    Object operation = syncOperationsField.get(operations);
                    if (operation != null) {
                        return MongoCommonContext.operationsNamespaceOf(operation);
                    }
                }
                return null;
            } else if (distinctNamespaceField != null) {
                Object namespace = distinctNamespaceField.get(distinctIterableImpl);
                if (namespace == null) {
                    return null;
                }
                return toNamespaceString(namespace);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    @Override
    public Object getDistinctFilter(Object distinctIterableImpl) {
        if (distinctFilterField != null) {
            try {
                return distinctFilterField.get(distinctIterableImpl);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    @Override
    public String getDistinctFieldName(Object distinctIterableImpl) {
        if (distinctFieldNameField != null) {
            try {
                return (String) distinctFieldNameField.get(distinctIterableImpl);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    @Override
    public String getCollectionName(Object dbCollection) {
        if (dbCollectionGetName != null) {
            try {
                Object name = dbCollectionGetName.invoke(dbCollection, ReflectionUtil.NO_ARGS);
                if (name == null) {
                    return null;
                }
                return name.toString();
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    @Override
    public Integer getOpCodeValue(Object opCode) {
        if (opCodeGetValue != null) {
            try {
                return (Integer) opCodeGetValue.invoke(opCode, ReflectionUtil.NO_ARGS);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    @Override
    public Object getOpCode(Object outMessage) {
        if (outMessageGetOpCode != null) {
            try {
                return outMessageGetOpCode.invoke(outMessage, ReflectionUtil.NO_ARGS);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    @Override
    public Object getQuery(Object outMessage) {
        if (outMessageGetQuery != null) {
            try {
                return outMessageGetQuery.invoke(outMessage, ReflectionUtil.NO_ARGS);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    @Override
    public Object getMapReduceQuery(Object mapReduceCommand) {
        if (mapReduceGetQuery != null) {
            try {
                return mapReduceGetQuery.invoke(mapReduceCommand, ReflectionUtil.NO_ARGS);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    @Override
    public Object getMapReduceFilter(Object mapReduceIterableImpl) {
        if (mapReduceFilterField != null) {
            try {
                return mapReduceFilterField.get(mapReduceIterableImpl);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    @Override
    public String getMapReduceNamespace(Object mapReduceIterableImpl) {
        if (mapReduceNamespaceField != null) {
            try {
                Object namespace = mapReduceNamespaceField.get(mapReduceIterableImpl);
                if (namespace == null) {
                    return null;
                }
                return toNamespaceString(namespace);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    @Override
    public String getCollectionNamespace(Object o) {
        if (getNamespaceMethod != null) {
            try {
                Object namespace = getNamespaceMethod.invoke(o, ReflectionUtil.NO_ARGS);
                if (namespace == null) {
                    return null;
                }
                return toNamespaceString(namespace);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    @Override
    public String toNamespaceString(Object namespaceObj) {
        return MongoCommonContext.collectionNameOf(namespaceObj);
    }

    @Override
    public String getFindNamespaceOf(Object databaseObj) {
        return MongoCommonContext.findNamespaceOf(databaseObj);
    }

    @Override
    public Object getFindFilterOf(Object delegate) {
        return MongoCommonContext.findFilterOf(delegate);
    }
}
