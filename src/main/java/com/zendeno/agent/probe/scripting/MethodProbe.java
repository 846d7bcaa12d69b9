/*
 * Dispatches one intercepted call to every listener registered for that method descriptor, so that
 * several probes can share an interception. Listeners are held in a map from descriptor to array.
 * Enter callbacks run in registration order, while exit and exception callbacks run in reverse
 * order, so callbacks nest like brackets. The whole map can be swapped out (replaceListeners,
 * reset), and the old listeners are then cleaned up. It can also be parked and restored with
 * pushListeners and popListeners.
 */
package com.zendeno.agent.probe.scripting;

import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.primitive.DescriptorCollector;
import com.zendeno.agent.util.collections.primitive.HashKeyValueMap;

/**
 * InterceptorProbe implementation for method probes, allowing the same method
 * to be intercepted multiple times.
 */
public class MethodProbe extends InterceptorProbeBase implements ProbeListener {
    private volatile DescriptorCollector<ProbeListener[]> listeners = new HashKeyValueMap();
    private DescriptorCollector<ProbeListener[]> savedListeners;

    public MethodProbe() {
        super(true);
    }

    public void cleanup() {
    }

    public void replaceListeners(DescriptorCollector<ProbeListener[]> listeners) {
        // The new map is installed before the old listeners are cleaned up, so dispatch moves to
        // the new listeners even if a cleanup fails.
        DescriptorCollector<ProbeListener[]> oldListeners = this.listeners;

        this.listeners = listeners;

        try {
            if (oldListeners != null) {
                for (ProbeListener[] allListeners : oldListeners.values()) {
                    if (allListeners != null) {
                        for (ProbeListener listener : allListeners) {
                            listener.cleanup();
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // A throwable from any cleanup is printed and not rethrown; listeners after it in that
            // iteration get no cleanup call.
            t.printStackTrace();
        }
    }

    public void reset() {
        replaceListeners(new HashKeyValueMap());
    }

    /**
     * Flushes the recorded data of every listener and keeps the listeners (SessionLoader.flushInterceptors).
     */
    public void flush() {
        for (ProbeListener[] allListeners : listeners.values()) {
            if (allListeners != null) {
                for (ProbeListener listener : allListeners) {
                    listener.cleanup();
                }
            }
        }
    }

    public void pushListeners() {
        // Saves the current map and dispatches to an empty one until popListeners; a second push
        // before a pop overwrites the saved map.
        savedListeners = listeners;
        listeners = new HashKeyValueMap();
    }

    public void popListeners() {
        // Without a saved map this does nothing, so an unmatched pop leaves the current listeners
        // in place.
        if (savedListeners != null) {
            listeners = savedListeners;
            savedListeners = null;
        }
    }

    /**
     * Add a ProbeListener to the given map.
     *
     * @param listenerMap      A map instance of ProbeListener[]
     * @param listener         The new ProbeListener
     */
    public static void addListener(DescriptorCollector<ProbeListener[]> listenerMap, int methodDescriptor, ProbeListener listener) {
        ProbeListener[] existingListeners = listenerMap.get(methodDescriptor);

        ProbeListener[] origListeners;

        if (existingListeners == null) {
            origListeners = new ProbeListener[1];
        } else {
            // A new array one slot longer is built each time, and existing arrays are not changed,
            // so an array a dispatch method has already fetched stays the same. For example, two
            // earlier listeners give a length of 3, with the new one at index 2.
            origListeners = new ProbeListener[existingListeners.length + 1];
            System.arraycopy(existingListeners, 0, origListeners, 0, existingListeners.length);
        }

        origListeners[origListeners.length - 1] = listener;

        listenerMap.put(methodDescriptor, origListeners);
    }

    public void methodEnter(Class stubbedClass, MethodContext methodContext, Object object, Object[] params, int methodDescriptor) throws Exception {
        ProbeListener[] listeners = this.listeners.get(methodDescriptor);

        if (listeners != null) {
            for (ProbeListener listener : listeners) {
                listener.methodEnter(stubbedClass, methodContext, object, params, methodDescriptor);
            }
        }
    }

    public void methodExit(Object retVal, Class stubbedClass, MethodContext methodContext, int methodDescriptor) throws Exception {
        ProbeListener[] listeners = this.listeners.get(methodDescriptor);

        if (listeners != null) {
            // Reverse order mirrors methodEnter; the last listener entered is the first to exit.
            for (int i = listeners.length - 1; i >= 0; i--) {
                listeners[i].methodExit(retVal, stubbedClass, methodContext, methodDescriptor);
            }
        }
    }

    public void methodException(Throwable t, Class stubbedClass, MethodContext methodContext, int methodDescriptor) throws Exception {
        ProbeListener[] listeners = this.listeners.get(methodDescriptor);

        if (listeners != null) {
            for (int i = listeners.length - 1; i >= 0; i--) {
                listeners[i].methodException(t, stubbedClass, methodContext, methodDescriptor);
            }
        }
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        return null;
    }
}
