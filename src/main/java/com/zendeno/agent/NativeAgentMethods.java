/*
 * Registers a count of native methods for a class, running the replaceable INITIALIZER first and
 * throwing when the native step returns a non-zero code.
 */
package com.zendeno.agent;

/*
  Register native agent methods to a class.
 */
public class NativeAgentMethods
{
    public interface Initializer {
        void initialize();
    }

    private static native int register0(Class klass, int methodCount);

    public static void register(Class klass, int methodCount)
    {
        INITIALIZER.initialize();

        int result = register0(klass, methodCount);
        if (result != 0)
        {
            throw new RuntimeException("could not register methods for " + klass + ", id " + methodCount + ", code " + result);
        }
    }

    /**
     * Does nothing by default; volatile so a replacement is seen by every thread.
     */
    public static volatile Initializer INITIALIZER = new Initializer() {
        public void initialize() {}
    };
}
