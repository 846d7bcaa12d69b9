/*
 * Reads Hibernate internals by reflection so probes can describe loaders, queries, actions and
 * events. A static initializer resolves classes, fields and methods by name once and stores null
 * for each one that cannot be loaded. Each instance method then reads one of those members from
 * the object it is given. Each reflective accessor checks its member for null first and swallows
 * any throwable, returning null (or "<unknown>" from queryName), so an absent Hibernate type only
 * makes the result empty. Criteria descriptions go through HibernateCriteriaHelper, which calls
 * back into describeCriteriaImpl and describeCriterionEntry for nested criteria.
 */
package com.zendeno.agent.callee.context.persistence;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.hibernate.HibernateProbe;
import com.zendeno.agent.probe.wrapper.WrapperFactory;
import com.zendeno.agent.probe.wrapper.WrapperGenerator;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

/**
 * Holds no per-instance state, so the single INSTANCE can be shared; it is also passed as the
 * CriteriaImplProvider when criteria are described recursively.
 */
public class Hibernate4ContextImpl implements HibernateCriteriaHelper.CriteriaImplProvider, HibernateProbe.ArgumentAccessor {
    public static final Hibernate4ContextImpl INSTANCE;

    private final static Field currentStatementField;
    private final static Field entityNameField;
    private final static Method getLoadableMethod;
    private final static Method getEntityNameMethod;
    private final static Method getQueryStringMethod;
    private final static Method getSqmStatementMethod;
    private final static Method toHqlStringMethod;
    private final static Method getRoleMethod;
    /**
     * Generated wrapper factory for ExecutionContext; null when that class is absent or generation
     * fails, in which case invokeWithPayload hands back its argument unwrapped.
     */
    private final static WrapperFactory payloadProbe;
    private final static Field loaderEntityNameField;
    private final static Method getEntityMethod;
    private final static Method hqlQueryStringMethod;
    private final static Method criterionMethod;
    private final static Method criteriaEntityOrClassNameMethod;
    private final static Method criteriaAliasMethod;
    private final static Method criteriaProjectionMethod;
    private final static Method iterateSubcriteriaMethod;
    private final static Method iterateExpressionEntriesMethod;
    private final static Class<?> collectionActionClass;
    private final static Class<?> entityActionClass;
    private final static Field collectionRoleField;
    private final static Field collectionField;
    private final static Field collectionUpdateField;
    private final static Field collectionRecreateField;
    private final static Field entityActionEntityNameField;
    private final static Field entityActionInstanceField;
    private final static Field saveOrUpdateEntityField;
    private final static Field executionContextField;

    static {
        // Assigned before any lookup, so INSTANCE exists even if every later lookup fails.
        INSTANCE = new Hibernate4ContextImpl();
        // Each lookup assigns a local inside try and copies it to the final field afterwards,
        // because a static final field must be assigned exactly once whether or not the lookup
        // throws.
        WrapperFactory pp = null;
        try {
            pp = WrapperGenerator.generate(Class.forName("org.hibernate.sql.exec.spi.ExecutionContext"),
                    "com/zendeno/agent/callee/Hibernate6ExecutionContext", false,
                    WrapperGenerator.FieldMode.NONE, WrapperGenerator.FieldMode.NONE, WrapperGenerator.FieldMode.FINAL,
                    true);
        } catch (Throwable ignored) {
        }
        payloadProbe = pp;

        Field f = null;
        try {
            Class c = Class.forName("org.hibernate.sql.results.jdbc.internal.DeferredResultSetAccess");
            f = ReflectionUtil.findField(c, "executionContext").value;
        } catch (Throwable ignored) {
        }
        executionContextField = f;

        f = null;
        try {
            Class c = Class.forName("org.hibernate.engine.jdbc.batch.internal.BatchingBatch");
            f = ReflectionUtil.findField(c, "currentStatement").value;
        } catch (Throwable ignored) {
        }
        currentStatementField = f;

        f = null;
        try {
            Class c = Class.forName("org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader");
            f = ReflectionUtil.findField(c, "entityName").value;
        } catch (Throwable ignored) {
        }
        entityNameField = f;

        Method m = null;
        try {
            Class c = Class.forName("org.hibernate.loader.ast.spi.SingleEntityLoader");
            m = ReflectionUtil.findMethod(c, "getLoadable", new Class[0]).value;
        } catch (Throwable ignored) {
        }
        getLoadableMethod = m;

        m = null;
        try {
            Class c = Class.forName("org.hibernate.metamodel.mapping.EntityMappingType");
            m = ReflectionUtil.findMethod(c, "getEntityName", new Class[0]).value;
        } catch (Throwable ignored) {
        }
        getEntityNameMethod = m;

        m = null;
        try {
            Class c = Class.forName("org.hibernate.query.Query");
            m = ReflectionUtil.findMethod(c, "getQueryString", new Class[0]).value;
        } catch (Throwable ignored) {
        }
        getQueryStringMethod = m;

        m = null;
        try {
            Class c = Class.forName("org.hibernate.query.hql.spi.SqmQueryImplementor");
            m = ReflectionUtil.findMethod(c, "getSqmStatement", new Class[0]).value;
        } catch (Throwable ignored) {
        }
        getSqmStatementMethod = m;

        m = null;
        try {
            Class c = Class.forName("org.hibernate.query.sqm.tree.SqmVisitableNode");
            m = ReflectionUtil.findMethod(c, "toHqlString", new Class[0]).value;
        } catch (Throwable ignored) {
        }
        toHqlStringMethod = m;

        m = null;
        try {
            Class c = Class.forName("org.hibernate.collection.spi.PersistentCollection");
            m = ReflectionUtil.findMethod(c, "getRole", new Class[0]).value;
        } catch (Throwable ignored) {
        }
        getRoleMethod = m;

        f = null;
        // AbstractEntityLoader is tried first and EntityLoader only when that gives no field; a
        // throwable from the second lookup leaves the field null.
        try {
            try {
                Class c = Class.forName("org.hibernate.loader.entity.AbstractEntityLoader");
                f = ReflectionUtil.findField(c, "entityName").value;
            } catch (Throwable ignored) {
            }
            if (f == null) {
                Class c = Class.forName("org.hibernate.loader.entity.EntityLoader");
                f = ReflectionUtil.findField(c, "entityName").value;
            }
        } catch (Throwable ignored) {
        }
        loaderEntityNameField = f;

        m = null;
        try {
            Class c = Class.forName("org.hibernate.event.internal.DefaultFlushEntityEventListener");
            m = ReflectionUtil.findMethod(c, "getEntity", new Class[0]).value;
        } catch (Throwable ignored) {
        }
        getEntityMethod = m;

        m = null;
        // org.hibernate.Query is preferred, and org.hibernate.query.Query is loaded only when the
        // first class cannot be; getQueryString is then looked up on whichever class loaded.
        try {
            Class c;
            try {
                c = Class.forName("org.hibernate.Query");
            } catch (Throwable ignored) {
                c = Class.forName("org.hibernate.query.Query");
            }
            m = ReflectionUtil.findMethod(c, "getQueryString", new Class[0]).value;
        } catch (Throwable ignored) {
        }
        hqlQueryStringMethod = m;

        Method criteriaEntityOrClassName = null;
        Method criteriaAlias = null;
        Method criteriaProjection = null;
        Method iterateSubcriteria = null;
        Method iterateExpressionEntries = null;
        // The five CriteriaImpl methods are found in order inside one try, so a failure leaves
        // that method and all later ones null; describeCriteriaImpl needs all five and otherwise
        // returns null.
        try {
            Class c = Class.forName("org.hibernate.internal.CriteriaImpl");
            criteriaEntityOrClassName = ReflectionUtil.findMethod(c, "getEntityOrClassName", new Class[0]).value;
            criteriaAlias = ReflectionUtil.findMethod(c, "getAlias", new Class[0]).value;
            criteriaProjection = ReflectionUtil.findMethod(c, "getProjection", new Class[0]).value;
            iterateSubcriteria = ReflectionUtil.findMethod(c, "iterateSubcriteria", new Class[0]).value;
            iterateExpressionEntries = ReflectionUtil.findMethod(c, "iterateExpressionEntries", new Class[0]).value;
        } catch (Throwable ignored) {
        }
        criteriaEntityOrClassNameMethod = criteriaEntityOrClassName;
        criteriaAliasMethod = criteriaAlias;
        criteriaProjectionMethod = criteriaProjection;
        iterateSubcriteriaMethod = iterateSubcriteria;
        iterateExpressionEntriesMethod = iterateExpressionEntries;

        m = null;
        try {
            Class c = Class.forName("org.hibernate.internal.CriteriaImpl$CriterionEntry");
            m = ReflectionUtil.findMethod(c, "getCriterion", new Class[0]).value;
        } catch (Throwable ignored) {
        }
        criterionMethod = m;

        f = null;
        try {
            Class c = Class.forName("org.hibernate.event.spi.SaveOrUpdateEvent");
            f = ReflectionUtil.findField(c, "entity").value;
        } catch (Throwable ignored) {
        }
        saveOrUpdateEntityField = f;

        Class ac = null;
        Field cr = null;
        Field coll = null;
        // The class is stored before its fields are looked up, so if a field lookup throws, the
        // class stays set while that field and any later one remain null.
        try {
            ac = Class.forName("org.hibernate.action.internal.CollectionAction");
            cr = ReflectionUtil.findField(ac, "collectionRole").value;
            coll = ReflectionUtil.findField(ac, "collection").value;
        } catch (Throwable ignored) {
        }
        collectionActionClass = ac;
        collectionRoleField = cr;
        collectionField = coll;

        f = null;
        try {
            Class c = Class.forName("org.hibernate.action.internal.CollectionUpdateAction");
            f = ReflectionUtil.findField(c, "collection").value;
        } catch (Throwable ignored) {
        }
        collectionUpdateField = f;

        f = null;
        try {
            Class c = Class.forName("org.hibernate.action.internal.CollectionRecreateAction");
            f = ReflectionUtil.findField(c, "collection").value;
        } catch (Throwable ignored) {
        }
        collectionRecreateField = f;

        Class actionClass = null;
        Field inst = null;
        Field name = null;
        // instance is looked up before entityName, so a failure on instance leaves both fields
        // null while the class is still kept for the isInstance test in describeAction.
        try {
            actionClass = Class.forName("org.hibernate.action.internal.EntityAction");
            inst = ReflectionUtil.findField(actionClass, "instance").value;
            name = ReflectionUtil.findField(actionClass, "entityName").value;
        } catch (Throwable ignored) {
        }
        entityActionClass = actionClass;
        entityActionEntityNameField = name;
        entityActionInstanceField = inst;
    }

    /**
     * Wraps o with the generated ExecutionContext wrapper, passing the payload info along with
     * null and 0. Without a wrapper, o comes back unchanged. Unlike the other accessors,
     * exceptions from create reach the caller.
     */
    public Object invokeWithPayload(Object o, BasePayloadInfo payloadInfo)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        if (payloadProbe != null) {
            return payloadProbe.create(o, payloadInfo, null, 0);
        }
        return o;
    }

    /**
     * Returns the entityName field read from a load-plan entity loader. The result is null when
     * that field was not found, when o is of another type, or when the read fails.
     */
    public String queryText(Object o) {
        if (entityNameField != null) {
            try {
                return (String) entityNameField.get(o);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Reads currentStatement from a batching batch object, or gives null when the field is
     * unavailable or the read fails.
     */
    public Object unwrapResult(Object o) {
        if (currentStatementField != null) {
            try {
                return currentStatementField.get(o);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Calls getLoadable and then getEntityName on its result, so both methods must have been
     * found. A null loadable or any failure yields "<unknown>" rather than null. String.valueOf
     * turns a null entity name into "null".
     */
    public String queryName(Object o) {
        if (getLoadableMethod != null && getEntityNameMethod != null) {
            try {
                Object loadable = getLoadableMethod.invoke(o, ReflectionUtil.NO_ARGS);
                if (loadable == null) {
                    return "<unknown>";
                }
                return String.valueOf(getEntityNameMethod.invoke(loadable, ReflectionUtil.NO_ARGS));
            } catch (Throwable ignored) {
            }
        }
        return "<unknown>";
    }

    /**
     * Returns getQueryString of the query. Only when allParts is set and that string is exactly
     * "<criteria>" is it replaced with HQL rendered from the SQM statement, and only then, with
     * extractAliases set, are the alias numbers normalized. A failure inside that replacement
     * keeps "<criteria>"; a failure in getQueryString itself yields null.
     */
    public String describeTarget(Object o, boolean allParts, boolean extractAliases) {
        if (getQueryStringMethod != null) {
            try {
                String queryString = (String) getQueryStringMethod.invoke(o, ReflectionUtil.NO_ARGS);
                if (allParts && "<criteria>".equals(queryString) && getSqmStatementMethod != null &&
                        toHqlStringMethod != null) {
                    try {
                        Object sqmQuery = getSqmStatementMethod.invoke(o, ReflectionUtil.NO_ARGS);
                        if (sqmQuery != null) {
                            queryString = (String) toHqlStringMethod.invoke(sqmQuery, ReflectionUtil.NO_ARGS);
                            if (queryString != null && extractAliases) {
                                queryString = normalizeAliases(queryString);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
                return queryString;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Returns the collection role via getRole, or null.
     */
    public String sqlText(Object o) {
        if (getRoleMethod != null) {
            try {
                return (String) getRoleMethod.invoke(o, ReflectionUtil.NO_ARGS);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Reads entityName through whichever older loader class the initializer found, or gives null.
     */
    public String describeEntity(Object o) {
        if (loaderEntityNameField != null) {
            try {
                return (String) loaderEntityNameField.get(o);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Invokes the no-argument getEntity found on DefaultFlushEntityEventListener against o; null
     * if the method is missing or the call fails.
     */
    public Object unwrapProxy(Object o) {
        if (getEntityMethod != null) {
            try {
                return getEntityMethod.invoke(o, ReflectionUtil.NO_ARGS);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Returns getQueryString from whichever Query class the initializer loaded, or null.
     */
    public String describeCollection(Object o) {
        if (hqlQueryStringMethod != null) {
            try {
                return (String) hqlQueryStringMethod.invoke(o, ReflectionUtil.NO_ARGS);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Passes this as the provider, so CriteriaImpl and CriterionEntry nodes found during recursion
     * come back to the two methods below.
     */
    public String describeCriteria(Object criterion) {
        return HibernateCriteriaHelper.describeCriterion(criterion, this);
    }

    /**
     * Unwraps the criterion held by a CriterionEntry and describes it, returning null when
     * getCriterion was not found. Reflection exceptions are left to the caller; describeCriterion
     * catches them when it calls this method.
     */
    public String describeCriterionEntry(Object criterionEntry)
            throws InvocationTargetException, IllegalAccessException {
        if (criterionMethod != null) {
            return HibernateCriteriaHelper.describeCriterion(criterionMethod.invoke(criterionEntry, ReflectionUtil.NO_ARGS), this);
        }
        return null;
    }

    /**
     * Builds entity:alias, then the bracketed subcriteria list, the bracketed expression-entry
     * list and the projection text. For example, entity Person, alias p, no subcriteria, one entry
     * describing to "name=?" and no projection give "Person:p[][name=?]". A null alias or
     * projection adds nothing, and any failure gives null.
     */
    public String describeCriteriaImpl(Object criteria) {
        if (criteriaEntityOrClassNameMethod != null && criteriaAliasMethod != null &&
                criteriaProjectionMethod != null && iterateSubcriteriaMethod != null &&
                iterateExpressionEntriesMethod != null) {
            try {
                Object entityOrClassName = criteriaEntityOrClassNameMethod.invoke(criteria, ReflectionUtil.NO_ARGS);
                Object alias = criteriaAliasMethod.invoke(criteria, ReflectionUtil.NO_ARGS);
                Object projection = criteriaProjectionMethod.invoke(criteria, ReflectionUtil.NO_ARGS);
                Iterator subcriteriaIterator = (Iterator) iterateSubcriteriaMethod.invoke(criteria, ReflectionUtil.NO_ARGS);
                Iterator expressionEntriesIterator = (Iterator) iterateExpressionEntriesMethod.invoke(criteria, ReflectionUtil.NO_ARGS);
                return entityOrClassName + ":" + (alias == null ? "" : alias) +
                        HibernateCriteriaHelper.describeIterator(subcriteriaIterator, this) +
                        HibernateCriteriaHelper.describeIterator(expressionEntriesIterator, this) +
                        (projection == null ? "" : projection.toString());
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    public String describeAction(Object action) {
        try {
            // Entity actions are tested first: for one of them the entityName field is returned,
            // or null if that field was not found, without trying the collection branch.
            if (entityActionClass != null && entityActionClass.isInstance(action)) {
                if (entityActionEntityNameField != null) {
                    return (String) entityActionEntityNameField.get(action);
                }
            } else if (collectionActionClass != null && collectionActionClass.isInstance(action) &&
                    collectionRoleField != null) {
                return (String) collectionRoleField.get(action);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns the entity field of a save-or-update event, or null.
     */
    public Object getOwnerKey(Object event) {
        if (saveOrUpdateEntityField != null) {
            try {
                return saveOrUpdateEntityField.get(event);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Whenever the CollectionAction collection field was found, it is read and collectionRole is
     * ignored. Only otherwise does the role text pick a subclass field, with "Recreate" checked
     * before "Update". A null collectionRole on that path throws and ends as null.
     */
    public Object getCollectionOwner(String collectionRole, Object action) {
        try {
            if (collectionField != null) {
                return collectionField.get(action);
            }
            if (collectionRole.contains("Recreate") && collectionRecreateField != null) {
                return collectionRecreateField.get(action);
            } else if (collectionRole.contains("Update") && collectionUpdateField != null) {
                return collectionUpdateField.get(action);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns the instance field of an entity action, or null.
     */
    public Object getCollectionKey(Object action) {
        if (entityActionInstanceField != null) {
            try {
                return entityActionInstanceField.get(action);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Reads executionContext from a deferred result-set access object, or null.
     */
    public Object unwrapPayload(Object payload) {
        if (executionContextField != null) {
            try {
                return executionContextField.get(payload);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Text searched for in rendered HQL; the digits right after it are what normalizeAliases
     * rewrites.
     */
    public static final String ALIAS_PREFIX = "alias_";

    // Replaces the number after each alias prefix by 1 to 5 in order of first appearance, '?' beyond that
    private static String normalizeAliases(String queryString) {
        // The builder is created lazily, so text without the prefix is returned as the same String
        // without copying.
        try {
            int start = 0;
            int end = queryString.length();
            StringBuilder result = null;

            // Slots hold the original alias numbers in order of first appearance; zero marks a
            // free slot.
            int[] aliases = {0, 0, 0, 0, 0};

            while (start < end) {
                int prefixIndex = queryString.indexOf(ALIAS_PREFIX, start);
                if (prefixIndex != -1) {
                    if (result == null) {
                        result = new StringBuilder(end);
                    }
                    // Copies everything up to and including the prefix, then parses the characters
                    // that follow.
                    int digits = prefixIndex + ALIAS_PREFIX.length();
                    result.append(queryString, start, digits);
                    start = digits;

                    int oldValue = 0;
                    boolean minus = false;
                    // A minus is accepted only directly after the prefix, and parsing stops at the
                    // first other character, which is left for the next copy. For "alias_12 x" the
                    // value is 12 and start stops at the space.
                    while (start < end) {
                        char c = queryString.charAt(start);
                        if ('0' <= c && c <= '9') {
                            oldValue = oldValue * 10 + (c - '0');
                            start++;
                        } else if (start == digits && c == '-') {
                            minus = true;
                            start++;
                        } else {
                            break;
                        }
                    }
                    // Nothing is appended when neither a digit nor a minus followed the prefix, so
                    // "alias_x" passes through unchanged.
                    if (start > digits) {
                        if (minus) {
                            oldValue = -oldValue;
                        }
                        // For "alias_7 ... alias_3 ... alias_7" the slots become 7 and 3 and the
                        // output numbers are 1, 2, 1. A sixth distinct number, with all five slots
                        // taken, is written as '?'.
                        if (aliases[0] == 0) {
                            aliases[0] = oldValue;
                            result.append('1');
                        } else if (aliases[0] == oldValue) {
                            result.append('1');
                        } else if (aliases[1] == 0) {
                            aliases[1] = oldValue;
                            result.append('2');
                        } else if (aliases[1] == oldValue) {
                            result.append('2');
                        } else if (aliases[2] == 0) {
                            aliases[2] = oldValue;
                            result.append('3');
                        } else if (aliases[2] == oldValue) {
                            result.append('3');
                        } else if (aliases[3] == 0) {
                            aliases[3] = oldValue;
                            result.append('4');
                        } else if (aliases[3] == oldValue) {
                            result.append('4');
                        } else if (aliases[4] == 0) {
                            aliases[4] = oldValue;
                            result.append('5');
                        } else if (aliases[4] == oldValue) {
                            result.append('5');
                        } else {
                            result.append('?');
                        }
                    }
                } else {
                    // Copies the tail after the last prefix. When no prefix was found at all,
                    // result is still null and the input is returned as is.
                    if (result != null) {
                        result.append(queryString, start, end);
                    }
                    break;
                }
            }
            return result != null ? result.toString() : queryString;
        } catch (Throwable throwable) {
            // Any failure is reported to the probe handler, and the untouched input is returned
            // instead.
            ProbeHandler.handleThrowable(throwable);
        }
        return queryString;
    }
}
