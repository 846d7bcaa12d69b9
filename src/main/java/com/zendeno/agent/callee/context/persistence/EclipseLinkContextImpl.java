/*
 * Reads values out of EclipseLink objects by reflection for the EclipseLink probe. These include
 * the object of a modify query, a mapping's attribute name, a JPA query's internal database query,
 * its JPQL and SQL strings, and the statement and parameter lists of batch writing mechanisms. The
 * static initializer resolves each handle in its own try, so a missing class disables only the
 * accessors that need it. Each accessor returns null when its handle is missing or the reflective
 * call fails, and failures are swallowed without being reported.
 */
package com.zendeno.agent.callee.context.persistence;

import com.zendeno.agent.probe.hibernate.EclipseLinkProbe;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class EclipseLinkContextImpl implements EclipseLinkProbe.CallAdapter {
    public static final EclipseLinkContextImpl INSTANCE = new EclipseLinkContextImpl();

    private static final Class<?> objectLevelModifyClass;
    private static final Method getObjectMethod;
    private static final Method getAttributeNameMethod;
    private static final Field parametersField;
    private static final Field sqlStringsField;
    private static final Method getDatabaseQueryMethod;
    private static final Method getJpqlStringMethod;
    private static final Method getSqlStringMethod;

    static {
        // Lookup failures are ignored here and leave the handle null.
        Class clazz = null;
        Method getObjectMethodTemp = null;
        try {
            clazz = Class.forName("org.eclipse.persistence.queries.ObjectLevelModifyQuery");
            getObjectMethodTemp = ReflectionUtil.findMethod(clazz, "getObject", new Class[0]).value;
        } catch (Throwable t) {
        }
        objectLevelModifyClass = clazz;
        getObjectMethod = getObjectMethodTemp;

        Method getAttributeNameMethodTemp = null;
        try {
            getAttributeNameMethodTemp = ReflectionUtil.findMethod(Class.forName("org.eclipse.persistence.mappings.DatabaseMapping"), "getAttributeName",
                    new Class[0]).value;
        } catch (Throwable t) {
        }
        getAttributeNameMethod = getAttributeNameMethodTemp;

        Field parametersFieldTemp = null;
        try {
            parametersFieldTemp = ReflectionUtil.findField(Class.forName("org.eclipse.persistence.internal.databaseaccess.ParameterizedSQLBatchWritingMechanism"), "parameters").value;
        } catch (Throwable t) {
        }
        parametersField = parametersFieldTemp;

        Field sqlStringsFieldTemp = null;
        try {
            sqlStringsFieldTemp = ReflectionUtil.findField(Class.forName("org.eclipse.persistence.internal.databaseaccess.DynamicSQLBatchWritingMechanism"), "sqlStrings").value;
        } catch (Throwable t) {
        }
        sqlStringsField = sqlStringsFieldTemp;

        Method getDatabaseQueryMethodTemp = null;
        try {
            // QueryImpl is tried first; EJBQueryImpl is used only when QueryImpl cannot be loaded,
            // and getDatabaseQueryInternal is looked up on whichever class loaded.
            Class creatorClass;
            try {
                creatorClass = Class.forName("org.eclipse.persistence.internal.jpa.QueryImpl");
            } catch (Throwable t) {
                creatorClass = Class.forName("org.eclipse.persistence.internal.jpa.EJBQueryImpl");
            }
            getDatabaseQueryMethodTemp = ReflectionUtil.findMethod(creatorClass, "getDatabaseQueryInternal", new Class[0]).value;
        } catch (Throwable t) {
        }
        getDatabaseQueryMethod = getDatabaseQueryMethodTemp;

        Method getJpqlStringMethodTemp = null;
        Method getSqlStringMethodTemp = null;
        try {
            // Both string getters are resolved on DatabaseQuery, so extractName and extractAlias
            // expect a DatabaseQuery receiver; if getJPQLString fails, getSQLString stays null as
            // well.
            Class queryClass = Class.forName("org.eclipse.persistence.queries.DatabaseQuery");
            getJpqlStringMethodTemp = ReflectionUtil.findMethod(queryClass, "getJPQLString", new Class[0]).value;
            getSqlStringMethodTemp = ReflectionUtil.findMethod(queryClass, "getSQLString", new Class[0]).value;
        } catch (Throwable t) {
        }
        getJpqlStringMethod = getJpqlStringMethodTemp;
        getSqlStringMethod = getSqlStringMethodTemp;
    }

    @Override
    public boolean matchesCall(Object self) {
        // True for ObjectLevelModifyQuery and any subclass; false for a null self or when the
        // class did not load.
        return self != null && objectLevelModifyClass != null && objectLevelModifyClass.isAssignableFrom(self.getClass());
    }

    @Override
    public Object extractValue(Object self) {
        if (getObjectMethod != null) {
            try {
                // Calls getObject on the query; an invoke on a receiver of the wrong type throws,
                // and that becomes null.
                return getObjectMethod.invoke(self, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
            }
        }
        return null;
    }

    @Override
    public Object extractKey(Object self) {
        if (getAttributeNameMethod != null) {
            try {
                return getAttributeNameMethod.invoke(self, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
            }
        }
        return null;
    }

    @Override
    public Object extractOwner(Object self) {
        if (getDatabaseQueryMethod != null) {
            try {
                return getDatabaseQueryMethod.invoke(self, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
            }
        }
        return null;
    }

    @Override
    public String extractName(Object self) {
        if (getJpqlStringMethod != null) {
            try {
                // JPQL text of the query, or null when the call fails.
                return (String) getJpqlStringMethod.invoke(self, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
            }
        }
        return null;
    }

    @Override
    public String extractAlias(Object self) {
        if (getSqlStringMethod != null) {
            try {
                // SQL text of the same query, with the same null fallback.
                return (String) getSqlStringMethod.invoke(self, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
            }
        }
        return null;
    }

    @Override
    public ArrayList collectRows(Object rows) {
        if (sqlStringsField != null) {
            try {
                // Reads the sqlStrings list of a DynamicSQLBatchWritingMechanism; for an object of
                // another class Field.get throws, and the result is null.
                return (ArrayList) sqlStringsField.get(rows);
            } catch (Throwable t) {
            }
        }
        return null;
    }

    @Override
    public ArrayList collectParentRows(Object rows) {
        if (parametersField != null) {
            try {
                // Reads the parameters list of a ParameterizedSQLBatchWritingMechanism, with the
                // same null fallback for other classes.
                return (ArrayList) parametersField.get(rows);
            } catch (Throwable t) {
            }
        }
        return null;
    }
}
