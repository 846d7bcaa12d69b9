/*
 * Recomputes a class's default serialVersionUID with the serialization specification's hashing
 * scheme, but leaves out of the hash the members and the interface that the profiler adds to
 * classes. computeSuid writes into a DataOutputStream, in this order, the class name, its
 * modifiers, its sorted interface names, its sorted fields, any static initializer, its
 * constructors and its methods. It hashes those bytes with SHA and packs the first eight digest
 * bytes into a long. MemberEntry gives each reflected member a name and a JVM descriptor for
 * sorting. A reflectively found ObjectStreamClass method, cached in a static field, reports
 * whether a class has a static initializer.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.callee.ZendeNoCacheHolder;
import com.zendeno.agent.util.ReflectionUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Computes a class serialVersionUID according to the serialization specification,
 * ignoring the members and interfaces added by the profiler.
 */
public class SuidCalculator {

    /**
     * Holds a reflected member together with its name and descriptor. Both are computed once, so
     * the sort comparators and the writers can read them without repeated reflection.
     */
    private static class MemberEntry {
        public final Member member;
        public final String name, descriptor;

        public MemberEntry(Field f) {
            member = f;
            name = f.getName();
            descriptor = typeDescriptor(f.getType());
        }

        public MemberEntry(Constructor c) {
            member = c;
            name = c.getName();
            // A constructor descriptor always ends in a void return, so a constructor taking a
            // String gives (Ljava/lang/String;)V.
            descriptor = methodDescriptor(c.getParameterTypes(), Void.TYPE);
        }

        public MemberEntry(Method m) {
            member = m;
            name = m.getName();
            descriptor = methodDescriptor(m.getParameterTypes(), m.getReturnType());
        }
    }

    /**
     * Caches the handle to ObjectStreamClass.hasStaticInitializer. It stays null until a lookup
     * succeeds, so a failed lookup is tried again on the next call.
     */
    private static Method hasStaticInitMethod;

    /**
     * Compute the serialVersionUID of a class, using the algorithm of the serialization specification.
     */
    public static long computeSuid(Class cl) {
        // we're only computing the uid of classes that are known to be serializable
        if (!Serializable.class.isAssignableFrom(cl) || Proxy.isProxyClass(cl)) {
            // Proxy classes also get 0 here instead of a computed hash.
            return 0L;
        }

        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bout);
            ds.writeUTF(cl.getName());

            // Only the public, final, interface and abstract bits of the class modifiers enter the
            // hash.
            int flags = cl.getModifiers() & (Modifier.PUBLIC | Modifier.FINAL | Modifier.INTERFACE | Modifier.ABSTRACT);

            Method[] methods = cl.getDeclaredMethods();
            if ((flags & Modifier.INTERFACE) != 0) {
                // For an interface, ABSTRACT depends on its declared methods: any method sets it
                // and none clears it. So an empty public marker interface writes only the public
                // and interface bits.
                flags = methods.length > 0 ? flags | Modifier.ABSTRACT : flags & ~Modifier.ABSTRACT;
            }
            ds.writeInt(flags);

            // Array classes contribute no interface names.
            if (!cl.isArray()) {
                Class[] ifaces = cl.getInterfaces();
                ArrayList ifnames = new ArrayList(ifaces.length);
                for (int i = 0; i < ifaces.length; i++) {
                    // The imported cache-holder interface is skipped, so a class that implements
                    // it hashes as if it did not.
                    if (ifaces[i] != ZendeNoCacheHolder.class) {
                        ifnames.add(ifaces[i].getName());
                    }
                }
                // The names are sorted so that the hash does not depend on the order in which
                // getInterfaces reports them.
                Collections.sort(ifnames);
                Iterator it = ifnames.iterator();
                while (it.hasNext()) {
                    ds.writeUTF((String) it.next());
                }
            }

            Field[] fields = cl.getDeclaredFields();
            ArrayList fieldList = new ArrayList(fields.length);
            for (int i = 0; i < fields.length; i++) {
                MemberEntry entry = new MemberEntry(fields[i]);
                // The __ejt_transient_cache field is dropped from the hash by name.
                if (!entry.name.equals("__ejt_transient_cache")) {
                    fieldList.add(entry);
                }
            }
            // Fields are sorted by name alone.
            Collections.sort(fieldList, new Comparator() {
                public int compareEntries(MemberEntry e1, MemberEntry e2) {
                    return e1.name.compareTo(e2.name);
                }

                public int compare(Object o1, Object o2) {
                    return compareEntries((MemberEntry) o1, (MemberEntry) o2);
                }
            });

            for (Iterator it = fieldList.iterator(); it.hasNext();) {
                MemberEntry entry = (MemberEntry) it.next();
                flags = entry.member.getModifiers()
                        & (Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED | Modifier.STATIC | Modifier.FINAL
                        | Modifier.VOLATILE | Modifier.TRANSIENT);
                // private static and private transient fields are left out
                if ((flags & Modifier.PRIVATE) == 0 || (flags & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                    // Each kept field is written as its name, its masked modifiers, then its
                    // slash-form descriptor. For example, private static final long
                    // serialVersionUID is skipped, while private int count and public static int
                    // total are both written.
                    ds.writeUTF(entry.name);
                    ds.writeInt(flags);
                    ds.writeUTF(entry.descriptor);
                }
            }

            // When the class has a static initializer, a fixed <clinit> entry with STATIC and ()V
            // is written after the fields.
            if (hasStaticInitializer(cl)) {
                ds.writeUTF("<clinit>");
                ds.writeInt(Modifier.STATIC);
                ds.writeUTF("()V");
            }

            Constructor[] ctors = cl.getDeclaredConstructors();
            MemberEntry[] ctorEntries = new MemberEntry[ctors.length];
            for (int i = 0; i < ctors.length; i++) {
                ctorEntries[i] = new MemberEntry(ctors[i]);
            }
            // All constructors share the name <init>, so they are ordered by descriptor alone.
            Arrays.sort(ctorEntries, new Comparator() {
                public int compareEntries(MemberEntry e1, MemberEntry e2) {
                    return e1.descriptor.compareTo(e2.descriptor);
                }

                public int compare(Object o1, Object o2) {
                    return compareEntries((MemberEntry) o1, (MemberEntry) o2);
                }
            });
            for (int i = 0; i < ctorEntries.length; i++) {
                flags = ctorEntries[i].member.getModifiers()
                        & (Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED | Modifier.STATIC | Modifier.FINAL
                        | Modifier.SYNCHRONIZED | Modifier.NATIVE | Modifier.ABSTRACT | Modifier.STRICT);
                // Private constructors are left out of the hash.
                if ((flags & Modifier.PRIVATE) == 0) {
                    ds.writeUTF("<init>");
                    ds.writeInt(flags);
                    // Constructor and method descriptors are written with dots in place of
                    // slashes, for example (Ljava.lang.String;)V, while field descriptors keep
                    // their slashes.
                    ds.writeUTF(ctorEntries[i].descriptor.replace('/', '.'));
                }
            }

            // marker methods whose counterparts are reported as native
            List nativePropertyMarkers = new ArrayList();

            // Collects every declared method except __ejt_transient_cache. Any method whose name
            // starts with __ejt_nmp_ is also recorded as a marker for withNativeFlag.
            List methodList = new ArrayList(methods.length);
            for (int i = 0; i < methods.length; i++) {
                MemberEntry entry = new MemberEntry(methods[i]);
                if (!entry.name.equals("__ejt_transient_cache")) {
                    methodList.add(entry);
                    if (entry.name.startsWith("__ejt_nmp_")) {
                        nativePropertyMarkers.add(entry);
                    }
                }
            }
            // Methods are sorted by name, and overloads are sorted by descriptor, so foo (I)V
            // comes before foo (J)V.
            Collections.sort(methodList, new Comparator() {
                public int compareEntries(MemberEntry e1, MemberEntry e2) {
                    int res = e1.name.compareTo(e2.name);
                    if (res == 0) {
                        res = e1.descriptor.compareTo(e2.descriptor);
                    }
                    return res;
                }

                public int compare(Object o1, Object o2) {
                    return compareEntries((MemberEntry) o1, (MemberEntry) o2);
                }
            });

            for (Iterator it = methodList.iterator(); it.hasNext();) {
                MemberEntry entry = (MemberEntry) it.next();
                flags = entry.member.getModifiers()
                        & (Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED | Modifier.STATIC | Modifier.FINAL
                        | Modifier.SYNCHRONIZED | Modifier.NATIVE | Modifier.ABSTRACT | Modifier.STRICT);
                // Private methods and the __ejt_nmp_ markers themselves are not written. A method
                // that has a matching marker is written with NATIVE added to its flags.
                if ((flags & Modifier.PRIVATE) == 0 && !entry.name.startsWith("__ejt_nmp_")) {
                    ds.writeUTF(entry.name);
                    ds.writeInt(withNativeFlag(flags, entry, nativePropertyMarkers));
                    ds.writeUTF(entry.descriptor.replace('/', '.'));
                }
            }

            // The flush pushes any buffered bytes into bout before they are hashed.
            ds.flush();

            // "SHA" names SHA-1, and the digest input is the whole byte stream written above.
            byte[] md = MessageDigest.getInstance("SHA").digest(bout.toByteArray());
            long hash = 0;
            // Digest bytes 0 to 7 are packed with byte 0 in the lowest position. The loop runs
            // from byte 7 down, shifting left by 8 and or-ing in each byte masked to avoid sign
            // extension. So a digest starting 01 02 00 00 00 00 00 00 gives 0x0201.
            for (int i = Math.min(md.length, 8) - 1; i >= 0; i--) {
                hash = (hash << 8) | (md[i] & 0xFF);
            }
            return hash;

        } catch (IOException ex) {
            throw new InternalError(); // impossible
        } catch (NoSuchAlgorithmException ex) {
            // A missing SHA provider surfaces as an unchecked SecurityException that carries the
            // provider's message.
            throw new SecurityException(ex.getMessage());
        }
    }

    private static int withNativeFlag(int flags, SuidCalculator.MemberEntry entry, List nativePropertyMarkers) {
        Iterator it = nativePropertyMarkers.iterator();
        while (it.hasNext()) {
            MemberEntry nativeMarker = (MemberEntry) it.next();
            if (nativeMarker.descriptor.equals(entry.descriptor)
                    && nativeMarker.name.equals("__ejt_nmp_" + entry.name)) {

                return flags | Modifier.NATIVE;
            }
        }
        return flags;
    }

    /**
     * Finds the private hasStaticInitializer method on first use, inside a privileged block, and
     * makes it accessible. If the lookup fails, the error is printed and false is returned.
     */
    private static boolean hasStaticInitializer(Class cl) {
        if (hasStaticInitMethod == null) {
            try {
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws NoSuchMethodException {
                        hasStaticInitMethod = ObjectStreamClass.class
                                .getDeclaredMethod("hasStaticInitializer", new Class[]{Class.class});
                        ReflectionUtil.setAccessible(hasStaticInitMethod, true);
                        return null;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        try {
            // The target is a static method, so the receiver is null; the class is the single
            // argument and the Boolean result is unboxed. Any invocation failure is printed and
            // falls through to false.
            return ((Boolean) hasStaticInitMethod.invoke(null, new Object[]{cl})).booleanValue();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns JVM type signature for given class.
     */
    static String typeDescriptor(Class cl) {
        StringBuilder sbuf = new StringBuilder();
        while (cl.isArray()) {
            sbuf.append('[');
            cl = cl.getComponentType();
        }
        if (cl.isPrimitive()) {
            if (cl == Integer.TYPE) {
                sbuf.append('I');
            } else if (cl == Byte.TYPE) {
                sbuf.append('B');
            } else if (cl == Long.TYPE) {
                sbuf.append('J');
            } else if (cl == Float.TYPE) {
                sbuf.append('F');
            } else if (cl == Double.TYPE) {
                sbuf.append('D');
            } else if (cl == Short.TYPE) {
                sbuf.append('S');
            } else if (cl == Character.TYPE) {
                sbuf.append('C');
            } else if (cl == Boolean.TYPE) {
                sbuf.append('Z');
            } else if (cl == Void.TYPE) {
                sbuf.append('V');
            } else {
                // The nine branches above cover every primitive Class object, void included, so
                // this branch is not reached.
                throw new InternalError();
            }
        } else {
            sbuf.append('L').append(cl.getName().replace('.', '/')).append(';');
        }
        return sbuf.toString();
    }

    /**
     * Returns JVM type signature for given list of parameters and return type.
     */
    private static String methodDescriptor(Class<?>[] paramTypes, Class<?> retType) {
        // Puts the parameter descriptors in parentheses and appends the return descriptor, so
        // (int, String) returning boolean gives (ILjava/lang/String;)Z.
        StringBuilder sbuf = new StringBuilder();
        sbuf.append('(');
        for (Class<?> cl : paramTypes) {
            sbuf.append(typeDescriptor(cl));
        }
        sbuf.append(')');
        sbuf.append(typeDescriptor(retType));
        return sbuf.toString();
    }
}
