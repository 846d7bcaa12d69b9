/*
 * Calls the native initializer and prints any Throwable instead of letting it propagate.
 */
package com.zendeno.agent.util;

class NativeSampling {
  private static void initNativeSampling() {
    try {
      initNativeSampling0();
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  private static native void initNativeSampling0();
}
