/*
 * Handles module access for reflection and internal packages. Before reflective access is enabled
 * on a class member, the package of its declaring class is opened through ModuleHelper, and
 * package exports go through the same helper.
 */
package com.zendeno.agent;

import com.zendeno.agent.util.ModuleHelper;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;

public class Java9RuntimeSupport extends Java8RuntimeSupport {

    /**
     * "java.lang.String" gives "java.lang"; a class with no dot in its name gives null.
     */
    private static String packageNameOf(Class<?> cls) {
        String name = cls.getName();
        int pos = name.lastIndexOf('.');
        if (pos != -1) {
            return name.substring(0, pos);
        } else {
            return null;
        }
    }

    @Override
    public void setAccessibleOverride(AccessibleObject object, boolean overrideEnabled) {
        makeAccessible(object, overrideEnabled);
    }

    @Override
    public void exportPackage(Class clazz, String packageToExport) {
        ModuleHelper.addExports(clazz, packageToExport);
    }

    protected static void makeAccessible(AccessibleObject object, boolean accessible) {
        // Only Members have a declaring class to open; other objects go straight to setAccessible.
        if (object instanceof Member) {
            Class<?> cls = ((Member) object).getDeclaringClass();
            String pkg = packageNameOf(cls);
            if (pkg != null) {
                ModuleHelper.addOpens(cls, pkg);
            }
        }
        object.setAccessible(accessible);
    }
}
