/*
 * Loads classes whose names carry the agent's reserved prefix from an in-memory map of class-file
 * bytes, and sends every other name to the standard parent-first lookup. The map is supplied after
 * construction through setClassBytes. findClass consults the map only for prefixed names, and it
 * defines each such class inside a privileged block.
 */
package com.zendeno.agent.util;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

class ByteMapClassLoader extends ClassLoader {

    /**
     * Maps class name to class-file bytes. It is null until setClassBytes is called, and while it
     * is null every prefixed name fails to load.
     */
    private Map<String, byte[]> classBytes;

    ByteMapClassLoader(ClassLoader parent) {
        super(parent);
    }

    void setClassBytes(Map<String, byte[]> classBytes) {
        this.classBytes = classBytes;
    }

    @Override
    protected Class findClass(String className) throws ClassNotFoundException {
        if (className.startsWith("com.zendeno.agent.__ZendeNo_")) {
            if (classBytes!=null && classBytes.containsKey(className)) {
                return defineClassFromBytes(className, classBytes.get(className));
            } else {
                // Prefixed names never fall back to the parent: an unset map or a missing entry
                // fails here, and the whole map is printed in the message.
                throw new ClassNotFoundException("no byte map entry for " + className + ": " + classBytes);
            }
        }
        return super.findClass(className);
    }

    private Class defineClassFromBytes(final String className, final byte[] bytes) throws ClassNotFoundException {
        try {
            // defineClass runs inside doPrivileged, so the definition does not depend on the
            // permissions of the code that triggered the load.
            return (Class) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    return defineClassAction();
                }
                public Class defineClassAction() throws ClassNotFoundException {
                    return defineClass(className, bytes, 0, bytes.length);
                }
            });
        } catch (PrivilegedActionException e) {
            throw (ClassNotFoundException) e.getException();
        }
    }
}
