/*
 * Reads values out of OpenJPA objects by reflection, so the agent runs whether or not OpenJPA is
 * on the classpath. The static initializer resolves five no-argument accessors once, and the
 * shared INSTANCE then calls them on the objects probes pass in. Each accessor is resolved in its
 * own try, so a missing class or method nulls only that handle. Every reader returns null when its
 * accessor was not found, when the call throws, or when the result has the wrong type.
 */
package com.zendeno.agent.callee.context.persistence;

import com.zendeno.agent.probe.hibernate.OpenJpaProbe;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Method;

public class OpenJpaContextImpl implements OpenJpaProbe.ArgumentReader {

    public static final OpenJpaContextImpl INSTANCE = new OpenJpaContextImpl();
    private static final Method languageMethod;
    private static final Method managedInstanceMethod;
    private static final Method actionMethod;
    private static final Method primaryKeyMethod;
    private static final Method associationTypeMethod;

    static {
        Method lm = null;
        try {
            Class<?> queryImplClass = Class.forName("org.apache.openjpa.persistence.QueryImpl");
            lm = ReflectionUtil.findMethod(queryImplClass, "getLanguage", new Class[0]).value;
        }
        catch (Throwable e) {}
        languageMethod = lm;

        Method mm = null;
        try {
            Class<?> openjpaClass = Class.forName("org.apache.openjpa.kernel.OpenJPAStateManager");
            mm = ReflectionUtil.findMethod(openjpaClass, "getManagedInstance", new Class[0]).value;
        }
        catch (Throwable e) {}
        managedInstanceMethod = mm;

        // getPrimaryKey and getAction share one try. If Row cannot be loaded, both stay null. If
        // only getAction is missing, getPrimaryKey is still kept, because pkmm is assigned before
        // that lookup runs.
        Method am = null;
        Method pkmm = null;
        try {
            Class<?> rowClazz = Class.forName("org.apache.openjpa.jdbc.sql.Row");
            pkmm = ReflectionUtil.findMethod(rowClazz, "getPrimaryKey", new Class[0]).value;
            am = ReflectionUtil.findMethod(rowClazz, "getAction", new Class[0]).value;
        }
        catch (Throwable e) {}
        primaryKeyMethod = pkmm;
        actionMethod = am;

        Method atm = null;
        try {
            Class<?> fieldMetaDataClass = Class.forName("org.apache.openjpa.meta.FieldMetaData");
            atm = ReflectionUtil.findMethod(fieldMetaDataClass, "getAssociationType", new Class[0]).value;
        }
        catch (Throwable e) {}
        associationTypeMethod = atm;
    }

    /**
     * Returns the field's association type from FieldMetaData.getAssociationType. A non-Integer
     * result makes the cast throw, which is caught and gives null.
     */
    public Integer getOperation(Object fieldMetaData) {
        if (associationTypeMethod != null) {
            try {
                return (Integer) associationTypeMethod.invoke(fieldMetaData, ReflectionUtil.NO_ARGS);
            }
            catch (Throwable e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Returns the entity object the state manager manages, via getManagedInstance.
     */
    public Object getKey(Object stateManager) {
        if (managedInstanceMethod != null) {
            try {
                return managedInstanceMethod.invoke(stateManager, ReflectionUtil.NO_ARGS);
            }
            catch (Throwable e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Returns what QueryImpl.getLanguage reports for the query, not the query text.
     */
    public Object getSql(Object openJpaQuery) {
        if (languageMethod != null) {
            try {
                return languageMethod.invoke(openJpaQuery, ReflectionUtil.NO_ARGS);
            }
            catch (Throwable e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Returns the row's primary key via Row.getPrimaryKey.
     */
    public Object getResult(Object row) {
        if (primaryKeyMethod != null) {
            try {
                return primaryKeyMethod.invoke(row, ReflectionUtil.NO_ARGS);
            }
            catch (Throwable e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Returns the row's action code from Row.getAction as an Integer. Null covers both a missing
     * accessor and a failed call, so callers cannot tell the two apart.
     */
    public Integer getKind(Object row) {
        if (actionMethod != null) {
            try {
                return (Integer) actionMethod.invoke(row, ReflectionUtil.NO_ARGS);
            }
            catch (Throwable e) {
                return null;
            }
        }

        return null;
    }
}
