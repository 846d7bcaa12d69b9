/*
 * Reads Hibernate internals by reflection for the Hibernate action probe and the criteria helper.
 * It covers entity names from loaders and actions, entities from flush listeners and save events,
 * query strings, collection roles and collections, and a text form of a CriteriaImpl. The static
 * initializer resolves each group of handles in its own try, trying a second class name where the
 * first may be absent. Accessors return null when a handle is missing or a call fails;
 * describeCriterionEntry instead lets reflective exceptions reach its caller. Nested criteria are
 * described by HibernateCriteriaHelper with this object as provider.
 */
package com.zendeno.agent.callee.context.persistence;

import com.zendeno.agent.probe.hibernate.HibernateActionProbe;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

public class Hibernate3ContextImpl implements HibernateActionProbe.ValueExtractor, HibernateCriteriaHelper.CriteriaImplProvider {
    public static final Hibernate3ContextImpl INSTANCE = new Hibernate3ContextImpl();

    private static final Field entityNameField;
    private static final Method getEntityMethod;
    private static final Method getQueryStringMethod;
    private static final Method getCriterionMethod;
    private static final Method entityOrClassNameMethod;
    private static final Method getAliasMethod;
    private static final Method getProjectionMethod;
    private static final Method iterateSubcriteriaMethod;
    private static final Method iterateExpressionEntriesMethod;
    private static final Class<?> collectionActionClass;
    private static final Class<?> entityActionClass;
    private static final Field collectionRoleField;
    private static final Field collectionField;
    private static final Field collectionUpdateCollectionField;
    private static final Field collectionRecreateCollectionField;
    private static final Field entityActionNameField;
    private static final Field entityActionInstanceField;
    private static final Field saveEntityField;

    static {
        Field entityNameFieldTemp = null;
        try {
            // The inner try lets a missing AbstractEntityLoader fall through to EntityLoader; the
            // fallback also runs when the first lookup gives a null holder value.
            try {
                entityNameFieldTemp = ReflectionUtil.findField(Class.forName("org.hibernate.loader.entity.AbstractEntityLoader"), "entityName").value;
            } catch (Throwable t) {
            }
            if (entityNameFieldTemp == null) {
                entityNameFieldTemp = ReflectionUtil.findField(Class.forName("org.hibernate.loader.entity.EntityLoader"), "entityName").value;
            }
        } catch (Throwable t) {
        }
        entityNameField = entityNameFieldTemp;

        Method getEntityMethodTemp = null;
        try {
            getEntityMethodTemp = ReflectionUtil.findMethod(Class.forName("org.hibernate.event.def.DefaultFlushEntityEventListener"), "getEntity",
                    new Class[0]).value;
        } catch (Throwable t) {
        }
        getEntityMethod = getEntityMethodTemp;

        Method getQueryStringMethodTemp = null;
        try {
            Class creatorClass;
            // org.hibernate.Query is tried first; org.hibernate.query.Query is used only when that
            // class cannot be loaded.
            try {
                creatorClass = Class.forName("org.hibernate.Query");
            } catch (Throwable t) {
                creatorClass = Class.forName("org.hibernate.query.Query");
            }
            getQueryStringMethodTemp = ReflectionUtil.findMethod(creatorClass, "getQueryString", new Class[0]).value;
        } catch (Throwable t) {
        }
        getQueryStringMethod = getQueryStringMethodTemp;

        Method entityOrClassNameMethodTemp = null;
        Method getAliasMethodTemp = null;
        Method getProjectionMethodTemp = null;
        Method iterateSubcriteriaMethodTemp = null;
        Method iterateExpressionEntriesMethodTemp = null;
        // The five CriteriaImpl handles are resolved in sequence in one try, so a failure leaves
        // the remaining ones null; describeCriteriaImpl needs all five.
        try {
            Class criteriaImplClass = Class.forName("org.hibernate.impl.CriteriaImpl");
            entityOrClassNameMethodTemp = ReflectionUtil.findMethod(criteriaImplClass, "getEntityOrClassName", new Class[0]).value;
            getAliasMethodTemp = ReflectionUtil.findMethod(criteriaImplClass, "getAlias", new Class[0]).value;
            getProjectionMethodTemp = ReflectionUtil.findMethod(criteriaImplClass, "getProjection", new Class[0]).value;
            iterateSubcriteriaMethodTemp = ReflectionUtil.findMethod(criteriaImplClass, "iterateSubcriteria", new Class[0]).value;
            iterateExpressionEntriesMethodTemp = ReflectionUtil.findMethod(criteriaImplClass, "iterateExpressionEntries", new Class[0]).value;
        } catch (Throwable t) {
        }
        entityOrClassNameMethod = entityOrClassNameMethodTemp;
        getAliasMethod = getAliasMethodTemp;
        getProjectionMethod = getProjectionMethodTemp;
        iterateSubcriteriaMethod = iterateSubcriteriaMethodTemp;
        iterateExpressionEntriesMethod = iterateExpressionEntriesMethodTemp;

        Method getCriterionMethodTemp = null;
        try {
            // Resolved on the nested CriterionEntry class, independently of the CriteriaImpl group
            // above.
            getCriterionMethodTemp = ReflectionUtil.findMethod(Class.forName("org.hibernate.impl.CriteriaImpl$CriterionEntry"), "getCriterion", new Class[0]).value;
        } catch (Throwable t) {
        }
        getCriterionMethod = getCriterionMethodTemp;

        Field saveEntityFieldTemp = null;
        try {
            saveEntityFieldTemp = ReflectionUtil.findField(Class.forName("org.hibernate.event.SaveOrUpdateEvent"), "entity").value;
        } catch (Throwable t) {
        }
        saveEntityField = saveEntityFieldTemp;

        Class collectionActionClassTemp = null;
        Field collectionRoleFieldTemp = null;
        Field collectionFieldTemp = null;
        // If CollectionAction loads but a field lookup throws, the class stays set while that
        // field and any after it stay null.
        try {
            collectionActionClassTemp = Class.forName("org.hibernate.action.CollectionAction");
            collectionRoleFieldTemp = ReflectionUtil.findField(collectionActionClassTemp, "collectionRole").value;
            collectionFieldTemp = ReflectionUtil.findField(collectionActionClassTemp, "collection").value;
        } catch (Throwable t) {
        }
        collectionActionClass = collectionActionClassTemp;
        collectionRoleField = collectionRoleFieldTemp;
        collectionField = collectionFieldTemp;

        Field collectionUpdateCollectionFieldTemp = null;
        try {
            collectionUpdateCollectionFieldTemp = ReflectionUtil.findField(Class.forName("org.hibernate.action.CollectionUpdateAction"), "collection").value;
        } catch (Throwable t) {
        }
        collectionUpdateCollectionField = collectionUpdateCollectionFieldTemp;

        Field collectionRecreateCollectionFieldTemp = null;
        try {
            collectionRecreateCollectionFieldTemp = ReflectionUtil.findField(Class.forName("org.hibernate.action.CollectionRecreateAction"), "collection").value;
        } catch (Throwable t) {
        }
        collectionRecreateCollectionField = collectionRecreateCollectionFieldTemp;

        Class entityActionClassTemp = null;
        Field entityActionNameFieldTemp = null;
        Field entityActionInstanceFieldTemp = null;
        try {
            entityActionClassTemp = Class.forName("org.hibernate.action.EntityAction");
            // instance is looked up before entityName, so a failure on instance leaves entityName
            // null too, and describeAction then returns null for entity actions.
            entityActionInstanceFieldTemp = ReflectionUtil.findField(entityActionClassTemp, "instance").value;
            entityActionNameFieldTemp = ReflectionUtil.findField(entityActionClassTemp, "entityName").value;
        } catch (Throwable t) {
        }
        entityActionClass = entityActionClassTemp;
        entityActionNameField = entityActionNameFieldTemp;
        entityActionInstanceField = entityActionInstanceFieldTemp;
    }

    @Override
    public String describeEntity(Object self) {
        if (entityNameField != null) {
            try {
                // Reads the loader's entityName; null when the field is unresolved or self is not
                // a loader of the class the field came from.
                return (String) entityNameField.get(self);
            } catch (Throwable t) {
            }
        }
        return null;
    }

    @Override
    public Object unwrapProxy(Object self) {
        if (getEntityMethod != null) {
            try {
                // Calls getEntity on self; null when the method is unresolved or the call fails.
                return getEntityMethod.invoke(self, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
            }
        }
        return null;
    }

    @Override
    public String describeCollection(Object self) {
        if (getQueryStringMethod != null) {
            try {
                // Calls getQueryString on whichever Query type loaded and returns its text.
                return (String) getQueryStringMethod.invoke(self, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
            }
        }
        return null;
    }

    @Override
    public String describeCriterionEntry(Object self) throws InvocationTargetException, IllegalAccessException {
        if (getCriterionMethod != null) {
            // Takes the criterion out of the entry and describes it through the helper; exceptions
            // from getCriterion propagate instead of becoming null.
            return HibernateCriteriaHelper.describeCriterion(getCriterionMethod.invoke(self, ReflectionUtil.NO_ARGS), this);
        } else {
            return null;
        }
    }

    @Override
    public String describeCriteria(Object self) {
        // Delegates to the helper, passing this object as its CriteriaImplProvider.
        return HibernateCriteriaHelper.describeCriterion(self, this);
    }

    @Override
    public String describeCriteriaImpl(Object self) {
        // Returns null unless all five CriteriaImpl handles resolved.
        if (entityOrClassNameMethod == null || getAliasMethod == null || getProjectionMethod == null || iterateSubcriteriaMethod == null || iterateExpressionEntriesMethod == null) {
            return null;
        }
        try {
            Object entityOrClassName = entityOrClassNameMethod.invoke(self, ReflectionUtil.NO_ARGS);
            Object alias = getAliasMethod.invoke(self, ReflectionUtil.NO_ARGS);
            Object projection = getProjectionMethod.invoke(self, ReflectionUtil.NO_ARGS);
            Iterator simpleCriterionIterator = (Iterator) iterateSubcriteriaMethod.invoke(self, ReflectionUtil.NO_ARGS);
            Iterator expressionIterator = (Iterator) iterateExpressionEntriesMethod.invoke(self, ReflectionUtil.NO_ARGS);
            // The parts are joined with no separator after the colon. For example, entity name
            // Order and alias o give Order:o, followed by the two iterator descriptions and the
            // projection's text. A null alias or projection adds nothing, while a null entity name
            // is printed as null.
            return entityOrClassName + ":" +
                    (alias == null ? "" : alias) +
                    HibernateCriteriaHelper.describeIterator(simpleCriterionIterator, this) +
                    HibernateCriteriaHelper.describeIterator(expressionIterator, this) +
                    (projection == null ? "" : projection.toString());
        } catch (Throwable t) {
        }
        return null;
    }

    @Override
    public String describeAction(Object action) {
        try {
            // Entity actions are checked first and return their entityName; if that handle is
            // missing, the result is null and the collection branch is not tried.
            if (entityActionClass != null && entityActionClass.isInstance(action)) {
                if (entityActionNameField != null) {
                    return (String) entityActionNameField.get(action);
                }
                return null;
            } else if (collectionActionClass != null && collectionActionClass.isInstance(action) && collectionRoleField != null) {
                return (String) collectionRoleField.get(action);
            } else {
                return null;
            }
        } catch (Throwable t) {
            // Any failure, including a field value that is not a String, gives null.
            return null;
        }
    }

    @Override
    public Object getOwnerKey(Object saveEvent) {
        if (saveEntityField != null) {
            try {
                // Reads the entity field of a SaveOrUpdateEvent.
                return saveEntityField.get(saveEvent);
            } catch (Throwable t) {
            }
        }
        return null;
    }

    @Override
    public Object getCollectionOwner(String description, Object action) {
        try {
            // The collection field on CollectionAction takes priority. Only when it is unresolved
            // does description choose a subclass field: a description containing Recreate reads
            // CollectionRecreateAction.collection, one containing Update reads
            // CollectionUpdateAction.collection, and Recreate wins when both appear. A null
            // description throws here, which yields null.
            if (collectionField != null) {
                return collectionField.get(action);
            } else if (description.contains("Recreate") && collectionRecreateCollectionField != null) {
                return collectionRecreateCollectionField.get(action);
            } else if (description.contains("Update") && collectionUpdateCollectionField != null) {
                return collectionUpdateCollectionField.get(action);
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public Object getCollectionKey(Object action) {
        if (entityActionInstanceField != null) {
            try {
                // Reads the instance field of an EntityAction; null when the field is unresolved
                // or the read fails.
                return entityActionInstanceField.get(action);
            } catch (Throwable t) {
            }
        }
        return null;
    }
}
