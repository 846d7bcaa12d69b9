/*
 * Extracts namespaces, filters, pipelines, command documents and write-request details from the
 * operation objects built by the async driver's internal client, which a probe passes in untyped.
 * The static block resolves each Method, Field and operation Class once by reflection. Most public
 * getters then delegate to one of four private helpers, which check the handle, invoke or read it,
 * and absorb any Throwable. Namespace getters reduce a namespace object to its collection name and
 * fall back to <unknown>. Filter and pipeline getters fall back to an empty string, and command
 * and field-name getters fall back to null. The getters that take a loader work on the collection
 * object instead, and most of them return null here.
 */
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
    /**
     * Built during class initialization, before the static block runs. The getters read the static
     * handles only when called, so the instance is usable once initialization finishes.
     */
    public static final Mongo4AsyncLoaderContextImpl INSTANCE = new Mongo4AsyncLoaderContextImpl();
    /**
     * Fallback that invokeForString and readFieldString return when a handle is missing, a read or
     * invoke throws, or the namespace object is null.
     */
    private static final String unknownName = "<unknown>";
    private static final String asyncCollectionClassName = "com.mongodb.internal.async.client.AsyncMongoCollection";
    /**
     * Every handle from here down is assigned once in the static block and is null when its class
     * or member could not be resolved on the driver present at runtime.
     */
    private static final Method bulkNamespaceMethod;
    private static final Method writeRequestsMethod;
    private static final Method writeTypeMethod;
    /**
     * Invoked on single write requests taken from the list that getWriteRequests returns, not on
     * the bulk operation itself.
     */
    private static final Method updateFilterMethod;
    private static final Method deleteFilterMethod;
    /**
     * Private helpers require this handle. Without it, every getter that goes through
     * invokeForString or readFieldString returns <unknown>.
     */
    private static final Method collectionNameMethod;
    private static final Field createIndexesNamespaceField;
    private static final Method findAndModifyNamespaceMethod;
    private static final Method findAndReplaceFilterMethod;
    private static final Method findAndDeleteFilterMethod;
    private static final Method findAndUpdateFilterMethod;
    /**
     * Kept as Class objects so getOperationName can compare an operation's exact runtime class
     * with them.
     */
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
    /**
     * Factory for wrappers of the async driver's result-callback interface. It is null when that
     * interface is absent or generation throws.
     */
    private static final WrapperFactory callbackProbeField;

    // Each lookup may fail on driver versions lacking the class; the member then stays null.
    static {
        // Resolved first and stored at once. getCollectionNamespace invokes it on the loader
        // object.
        Method method = null;
        try {
            method = ReflectionUtil.findMethod(Class.forName(asyncCollectionClassName), "getNamespace",
                    new Class[0]).value;
        } catch (Throwable ignored) {
        }
        collectionNamespaceMethod = method;
        Class bulkWriteOperationClass;
        Class writeRequestClass;
        Method bulkWriteOperationNamespaceMethod = null;
        Method bulkWriteOperationRequestsMethod = null;
        Method writeRequestTypeMethod = null;
        Method updateRequestFilterMethod = null;
        Method deleteRequestFilterMethod = null;
        Method mongoNamespaceCollectionNameMethod = null;
        Field createIndexesOperationNamespaceField = null;
        Method findAndModifyOperationNamespaceMethod = null;
        Method findAndReplaceOperationFilterMethod = null;
        Method findAndDeleteOperationFilterMethod = null;
        Class findAndReplaceOperationClass = null;
        Class findAndDeleteOperationClass = null;
        Class findAndUpdateOperationClass = null;
        Method findAndUpdateOperationFilterMethod = null;
        Method findOperationFilterMethod = null;
        Method findOperationNamespaceMethod = null;
        Method countOperationFilterMethod = null;
        Method countDocumentsOperationFilterMethod = null;
        Field countOperationNamespaceField = null;
        Method mapReduceInlineOperationFilterMethod = null;
        Field countDocumentsOperationNamespaceField = null;
        Field estimatedCountOperationNamespaceField = null;
        Method mapReduceInlineOperationNamespaceMethod = null;
        Method mapReduceToCollectionOperationFilterMethod = null;
        Method mapReduceToCollectionOperationNamespaceMethod = null;
        Method aggregateOperationNamespaceMethod = null;
        Method aggregateOperationPipelineMethod = null;
        Method aggregateToCollectionOperationPipelineMethod = null;
        Field aggregateToCollectionOperationNamespaceField = null;
        Method distinctOperationFilterMethod = null;
        Field distinctOperationNamespaceField = null;
        Field distinctOperationFieldNameField = null;

        // Within one try the lookups run in order, so a throw on getWriteRequests keeps the
        // getNamespace handle already found. The same holds for every multi-member block below.
        try {
            bulkWriteOperationClass = Class.forName("com.mongodb.internal.operation.MixedBulkWriteOperation");
            bulkWriteOperationNamespaceMethod = ReflectionUtil.findDeclaredMethod(bulkWriteOperationClass, "getNamespace", ReflectionUtil.EMPTY_CLASSES).value;
            bulkWriteOperationRequestsMethod = ReflectionUtil.findDeclaredMethod(bulkWriteOperationClass, "getWriteRequests", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }

        try {
            // getType is resolved on WriteRequest, so getBulkWriteType can read only list elements
            // whose class has that method. Any other element throws inside the loop, and the whole
            // call yields BULK_WRITE.
            writeRequestClass = Class.forName("com.mongodb.internal.bulk.WriteRequest");
            writeRequestTypeMethod = ReflectionUtil.findDeclaredMethod(writeRequestClass, "getType", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }
        try {
            Class updateRequestClass = Class.forName("com.mongodb.internal.bulk.UpdateRequest");
            updateRequestFilterMethod = ReflectionUtil.findDeclaredMethod(updateRequestClass, "getFilter", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }
        try {
            Class deleteRequestClass = Class.forName("com.mongodb.internal.bulk.DeleteRequest");
            deleteRequestFilterMethod = ReflectionUtil.findDeclaredMethod(deleteRequestClass, "getFilter", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }
        try {
            // A separate getCollectionName handle from the one MongoCommonContext holds. The
            // private helpers use this one, while getCollectionNamespace and toNamespaceString use
            // the shared one.
            Class mongoNamespaceClass = Class.forName("com.mongodb.MongoNamespace");
            mongoNamespaceCollectionNameMethod = ReflectionUtil.findDeclaredMethod(mongoNamespaceClass, "getCollectionName", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }
        try {
            Class createIndexesOperationClass = Class.forName("com.mongodb.internal.operation.CreateIndexesOperation");
            createIndexesOperationNamespaceField = ReflectionUtil.findField(createIndexesOperationClass, "namespace").value;
        } catch (Throwable ignored) {
        }
        try {
            // One getNamespace handle serves getFindAndModifyNamespace for any find-and-modify
            // operation it is given. An object whose class lacks this method makes the invoke
            // throw and yields <unknown>.
            Class findAndModifyOperationClass = Class.forName("com.mongodb.internal.operation.BaseFindAndModifyOperation");
            findAndModifyOperationNamespaceMethod = ReflectionUtil.findDeclaredMethod(findAndModifyOperationClass, "getNamespace", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }
        try {
            // The class is stored before its getFilter lookup, so findAndReplaceClass is set even
            // when the filter handle stays null. The delete and update blocks below follow the
            // same pattern.
            findAndReplaceOperationClass = Class.forName("com.mongodb.internal.operation.FindAndReplaceOperation");
            findAndReplaceOperationFilterMethod = ReflectionUtil.findDeclaredMethod(findAndReplaceOperationClass, "getFilter", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }
        try {
            findAndDeleteOperationClass = Class.forName("com.mongodb.internal.operation.FindAndDeleteOperation");
            findAndDeleteOperationFilterMethod = ReflectionUtil.findDeclaredMethod(findAndDeleteOperationClass, "getFilter", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }
        try {
            findAndUpdateOperationClass = Class.forName("com.mongodb.internal.operation.FindAndUpdateOperation");
            findAndUpdateOperationFilterMethod = ReflectionUtil.findDeclaredMethod(findAndUpdateOperationClass, "getFilter", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }
        try {
            Class findOperationClass = Class.forName("com.mongodb.internal.operation.FindOperation");
            findOperationFilterMethod = ReflectionUtil.findDeclaredMethod(findOperationClass, "getFilter", ReflectionUtil.EMPTY_CLASSES).value;
            findOperationNamespaceMethod = ReflectionUtil.findDeclaredMethod(findOperationClass, "getNamespace", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }
        try {
            Class countOperationClass = Class.forName("com.mongodb.internal.operation.CountOperation");
            countOperationFilterMethod = ReflectionUtil.findDeclaredMethod(countOperationClass, "getFilter", ReflectionUtil.EMPTY_CLASSES).value;
            // The count namespace is a field rather than a getter, so getCountNamespace uses
            // readFieldString while getCountFilter uses invokeForObject.
            countOperationNamespaceField = ReflectionUtil.findField(countOperationClass, "namespace").value;
        } catch (Throwable ignored) {
        }
        try {
            Class countDocumentsOperationClass = Class.forName("com.mongodb.internal.operation.CountDocumentsOperation");
            countDocumentsOperationFilterMethod = ReflectionUtil.findDeclaredMethod(countDocumentsOperationClass, "getFilter", ReflectionUtil.EMPTY_CLASSES).value;
            countDocumentsOperationNamespaceField = ReflectionUtil.findField(countDocumentsOperationClass, "namespace").value;
        } catch (Throwable ignored) {
        }
        try {
            // Only the namespace field is resolved for this operation, and
            // getEstimatedCountNamespace has no filter counterpart.
            Class estimatedCountOperationClass = Class.forName("com.mongodb.internal.operation.EstimatedDocumentCountOperation");
            estimatedCountOperationNamespaceField = ReflectionUtil.findField(estimatedCountOperationClass, "namespace").value;
        } catch (Throwable ignored) {
        }
        try {
            Class mapReduceInlineOperationClass = Class.forName("com.mongodb.internal.operation.MapReduceWithInlineResultsOperation");
            mapReduceInlineOperationFilterMethod = ReflectionUtil.findDeclaredMethod(mapReduceInlineOperationClass, "getFilter", ReflectionUtil.EMPTY_CLASSES).value;
            mapReduceInlineOperationNamespaceMethod = ReflectionUtil.findDeclaredMethod(mapReduceInlineOperationClass, "getNamespace", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }
        try {
            Class mapReduceToCollectionOperationClass = Class.forName("com.mongodb.internal.operation.MapReduceToCollectionOperation");
            mapReduceToCollectionOperationFilterMethod = ReflectionUtil.findDeclaredMethod(mapReduceToCollectionOperationClass, "getFilter", ReflectionUtil.EMPTY_CLASSES).value;
            mapReduceToCollectionOperationNamespaceMethod = ReflectionUtil.findDeclaredMethod(mapReduceToCollectionOperationClass, "getNamespace", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }
        try {
            Class aggregateOperationClass = Class.forName("com.mongodb.internal.operation.AggregateOperationImpl");
            aggregateOperationPipelineMethod = ReflectionUtil.findDeclaredMethod(aggregateOperationClass, "getPipeline", ReflectionUtil.EMPTY_CLASSES).value;
            aggregateOperationNamespaceMethod = ReflectionUtil.findDeclaredMethod(aggregateOperationClass, "getNamespace", ReflectionUtil.EMPTY_CLASSES).value;
        } catch (Throwable ignored) {
        }
        try {
            // The pipeline comes from a getter but the namespace from a field, so
            // getAggregateToCollectionNamespace uses readFieldString while getAggregateNamespace
            // uses invokeForString.
            Class aggregateToCollectionOperationClass = Class.forName("com.mongodb.internal.operation.AggregateToCollectionOperation");
            aggregateToCollectionOperationPipelineMethod = ReflectionUtil.findDeclaredMethod(aggregateToCollectionOperationClass, "getPipeline", ReflectionUtil.EMPTY_CLASSES).value;
            aggregateToCollectionOperationNamespaceField = ReflectionUtil.findField(aggregateToCollectionOperationClass, "namespace").value;
        } catch (Throwable ignored) {
        }
        try {
            Class distinctOperationClass = Class.forName("com.mongodb.internal.operation.DistinctOperation");
            distinctOperationFilterMethod = ReflectionUtil.findDeclaredMethod(distinctOperationClass, "getFilter", ReflectionUtil.EMPTY_CLASSES).value;
            // namespace and fieldName are fields and filter is a getter. A throw on the getFilter
            // lookup leaves both field handles null.
            distinctOperationNamespaceField = ReflectionUtil.findField(distinctOperationClass, "namespace").value;
            distinctOperationFieldNameField = ReflectionUtil.findField(distinctOperationClass, "fieldName").value;
        } catch (Throwable ignored) {
        }
        Field commandReadOperationCommandField = null;
        try {
            Class commandReadOperationClass = Class.forName("com.mongodb.internal.operation.CommandReadOperation");
            // Command operations are read only for their raw command field, which getCommandRead
            // returns unchanged, or null.
            commandReadOperationCommandField = ReflectionUtil.findField(commandReadOperationClass, "command").value;
        } catch (Throwable ignored) {
        }
        Field commandWriteOperationCommandField = null;
        try {
            Class commandWriteOperationClass = Class.forName("com.mongodb.internal.operation.CommandWriteOperation");
            commandWriteOperationCommandField = ReflectionUtil.findField(commandWriteOperationClass, "command").value;
        } catch (Throwable ignored) {
        }
        Field dropIndexOperationNamespaceField = null;
        try {
            Class dropIndexOperationClass = Class.forName("com.mongodb.internal.operation.DropIndexOperation");
            dropIndexOperationNamespaceField = ReflectionUtil.findField(dropIndexOperationClass, "namespace").value;
        } catch (Throwable ignored) {
        }
        Field renameCollectionOperationOriginalNamespaceField = null;
        try {
            Class renameCollectionOperationClass = Class.forName("com.mongodb.internal.operation.RenameCollectionOperation");
            // Only the source namespace of a rename is read, from originalNamespace.
            renameCollectionOperationOriginalNamespaceField = ReflectionUtil.findField(renameCollectionOperationClass, "originalNamespace").value;
        } catch (Throwable ignored) {
        }
        Field dropCollectionOperationNamespaceField = null;
        try {
            Class dropCollectionOperationClass = Class.forName("com.mongodb.internal.operation.DropCollectionOperation");
            dropCollectionOperationNamespaceField = ReflectionUtil.findField(dropCollectionOperationClass, "namespace").value;
        } catch (Throwable ignored) {
        }
        // The locals are copied to the finals only now, after every try block, so each final
        // static is assigned exactly once whatever the lookups did.
        bulkNamespaceMethod = bulkWriteOperationNamespaceMethod;
        writeRequestsMethod = bulkWriteOperationRequestsMethod;
        writeTypeMethod = writeRequestTypeMethod;
        updateFilterMethod = updateRequestFilterMethod;
        deleteFilterMethod = deleteRequestFilterMethod;
        collectionNameMethod = mongoNamespaceCollectionNameMethod;
        createIndexesNamespaceField = createIndexesOperationNamespaceField;
        findAndReplaceClass = findAndReplaceOperationClass;
        findAndDeleteClass = findAndDeleteOperationClass;
        findAndUpdateClass = findAndUpdateOperationClass;
        findAndModifyNamespaceMethod = findAndModifyOperationNamespaceMethod;
        findAndReplaceFilterMethod = findAndReplaceOperationFilterMethod;
        findAndDeleteFilterMethod = findAndDeleteOperationFilterMethod;
        findAndUpdateFilterMethod = findAndUpdateOperationFilterMethod;
        findFilterMethod = findOperationFilterMethod;
        findNamespaceMethod = findOperationNamespaceMethod;
        countFilterMethod = countOperationFilterMethod;
        countNamespaceField = countOperationNamespaceField;
        countDocumentsFilterMethod = countDocumentsOperationFilterMethod;
        countDocumentsNamespaceField = countDocumentsOperationNamespaceField;
        estimatedCountNamespaceField = estimatedCountOperationNamespaceField;
        mapReduceInlineFilterMethod = mapReduceInlineOperationFilterMethod;
        mapReduceInlineNamespaceMethod = mapReduceInlineOperationNamespaceMethod;
        mapReduceToCollectionFilterMethod = mapReduceToCollectionOperationFilterMethod;
        mapReduceToCollectionNamespaceMethod = mapReduceToCollectionOperationNamespaceMethod;
        aggregatePipelineMethod = aggregateOperationPipelineMethod;
        aggregateNamespaceMethod = aggregateOperationNamespaceMethod;
        aggregateToCollectionPipelineMethod = aggregateToCollectionOperationPipelineMethod;
        aggregateToCollectionNamespaceField = aggregateToCollectionOperationNamespaceField;
        distinctFilterMethod = distinctOperationFilterMethod;
        distinctNamespaceField = distinctOperationNamespaceField;
        distinctFieldNameField = distinctOperationFieldNameField;
        commandReadField = commandReadOperationCommandField;
        commandWriteField = commandWriteOperationCommandField;
        dropIndexNamespaceField = dropIndexOperationNamespaceField;
        renameOriginalNamespaceField = renameCollectionOperationOriginalNamespaceField;
        dropCollectionNamespaceField = dropCollectionOperationNamespaceField;
        WrapperFactory probe = null;
        try {
            // If Class.forName throws here, because the callback interface is absent, generation
            // is skipped and the factory stays null.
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
        // asyncCollectionClassName is a String constant, so Java inlines it and its value is ready
        // even though INSTANCE is built earlier in class initialization.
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
                // Returns the driver's own list as obtained, not a copy. A missing handle, a
                // throwing invoke, a non-List result or null all lead to the shared immutable
                // empty list, so callers never get null.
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
        // The result is one type name when all requests agree and BULK_WRITE otherwise, including
        // when the handle is missing or any invoke throws. Example: three requests whose getType
        // values print as A, A, A give A; A, B, A returns BULK_WRITE as soon as B is seen, without
        // reading the third.
        if (null != writeTypeMethod) {
            try {
                // An empty or null list has no type to report.
                if (null == writeRequests || writeRequests.isEmpty()) {
                    return "BULK_WRITE";
                }
                String singleWriteType = null;
                for (Object writeRequest : writeRequests) {
                    // String.valueOf turns each type into text, so a null type becomes the text
                    // "null" and is compared like any other.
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
        // Called once per update request. A missing handle, a failed invoke or a null filter all
        // give an empty string.
        return invokeForObject(updateRequest, updateFilterMethod);
    }

    @Override
    public Object getDeleteFilter(Object deleteRequest) {
        return invokeForObject(deleteRequest, deleteFilterMethod);
    }

    @Override
    public Object getFindAndReplaceFilter(Object operations) {
        // Given a find-and-delete or find-and-update object, the invoke throws on the wrong
        // receiver and the empty string is returned.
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
        // Uses this class's FindOperation handle and falls back to <unknown>. getFindNamespaceOf
        // below reaches the same getter through MongoCommonContext but yields null on failure.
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
        // Returns null when the handle is missing or the read fails.
        return (String) readFieldObject(operations, distinctFieldNameField);
    }

    @Override
    public Object getCommandRead(Object operations) {
        // Returns the stored command as is, or null when it cannot be read.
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
        // Compares exact classes, so an instance of a subclass gets null. A handle that stayed
        // null never matches, because getClass never returns null. A null operations argument
        // throws NullPointerException here, since it is used outside any try.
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
        // Both the getter and the collection-name handle must exist. Any Throwable from either
        // invoke, including a wrong receiver type, gives <unknown>. Example: a getter that returns
        // a namespace whose collection name is orders gives orders; a getter that returns null
        // gives <unknown> from collectionNameOf.
        if (null != method && null != collectionNameMethod) {
            try {
                return collectionNameOf(method.invoke(operations, ReflectionUtil.NO_ARGS));
            } catch (Throwable ignored) {
            }
        }
        return unknownName;
    }

    /**
     * Works like invokeForString but reads a field directly, for operations that hold their
     * namespace in a field rather than behind a getter.
     */
    private String readFieldString(Object operations, Field field) {
        if (null != field && null != collectionNameMethod) {
            try {
                return collectionNameOf(field.get(operations));
            } catch (Throwable ignored) {
            }
        }
        return unknownName;
    }

    /**
     * Relies on collectionNameMethod being non-null, which both callers check first. Its checked
     * exceptions, and a ClassCastException from a non-String name, reach those callers and are
     * caught there.
     */
    private String collectionNameOf(Object namespace) throws IllegalAccessException, InvocationTargetException {
        if (null != namespace) {
            return (String) collectionNameMethod.invoke(namespace, ReflectionUtil.NO_ARGS);
        } else {
            return unknownName;
        }
    }

    /**
     * Returns an empty string rather than null for a missing handle, a failed invoke or a null
     * result, so the filter and pipeline getters always hand back a non-null object.
     */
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

    /**
     * Unlike invokeForObject, this helper gives null on failure, and a stored null is passed
     * through unchanged.
     */
    private static Object readFieldObject(Object operations, Field field) {
        if (null != field) {
            try {
                return field.get(operations);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Always null in this context. Map-reduce filters and namespaces come from operation objects
     * through getMapReduceInlineFilter and the related getters.
     */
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
        // Uses the handle found on the async collection class and MongoCommonContext's name
        // helper, so failure here gives null, not <unknown>.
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
        // Goes through MongoCommonContext, not the private collectionNameOf, so a null or
        // unreadable namespace gives null rather than <unknown>.
        return MongoCommonContext.collectionNameOf(namespace);
    }

    @Override
    public String getFindNamespaceOf(Object operations) {
        // MongoCommonContext looks for FindOperation under either of two package names, so this
        // can still work when this class's own find handles are null.
        return MongoCommonContext.findNamespaceOf(operations);
    }

    @Override
    public Object getFindFilterOf(Object operations) {
        return MongoCommonContext.findFilterOf(operations);
    }

    /**
     * Always null here, as are the two distinct getters below. Distinct details come from
     * getDistinctNamespace, getDistinctFilterFromOperation and getDistinctFieldNameFromOperation.
     */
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
