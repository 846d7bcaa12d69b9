/*
 * Caches a per-index state byte for classes, computed lazily by a native lookup on the class name.
 * The shared array starts at the size given by the zendeno.filterHolderInitialSize property
 * (default 20000). Callers must use a stable index per class, because the cache is keyed by that
 * index only. clearStates resets every entry so that the next resolveState recomputes it.
 */
package com.zendeno.agent.probe.payload2;

import com.zendeno.agent.NativeAgentMethods;

import java.util.Arrays;

public class FilterStateCache {
  public static final byte STATE_UNSET = 0;
  public static final byte STATE_INCLUDED = 1;
  public static final byte STATE_EXCLUDED = 2;
  public static final byte STATE_IGNORED = 3;
  public static final byte STATE_PREFIX_EXCLUDED = 4;
  private static final int INITIAL_SIZE;

  /**
   * Each entry starts as STATE_UNSET (0), which resolveState treats as not computed yet.
   */
  public static byte[] states;

  static {
    try {
      // Registers the native methods before getCoroutineProfiledState0 can be called. A failure is
      // printed rather than rethrown, so class initialization still completes.
      NativeAgentMethods.register(FilterStateCache.class, 10);
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
    INITIAL_SIZE = Integer.getInteger("zendeno.filterHolderInitialSize", 20000);
    states = new byte[INITIAL_SIZE];
  }

  public static void clearStates() {
    Arrays.fill(states, STATE_UNSET);
  }

  public static byte resolveState(Class clazz, int index, String[] activePrefixes) {
    byte[] s = states;
    // Grows the array once, by a factor of 1.5, when index is beyond its end. Example: 20000
    // entries become 30000, with the old states copied over.
    if (s.length <= index) {
      byte[] grown = new byte[(int) (s.length * 1.5)];
      System.arraycopy(s, 0, grown, 0, s.length);
      s = grown;
      states = s;
    }
    byte state = s[index];
    if (state == STATE_UNSET) {
      String className = clazz.getName();
      state = getCoroutineProfiledState0(className);
      // An included class whose name starts with any active prefix becomes STATE_PREFIX_EXCLUDED
      // instead. A native result of STATE_UNSET is stored as 0, so it is looked up again on the
      // next call.
      if (state == STATE_INCLUDED) {
        for (String activePrefix : activePrefixes) {
          if (className.startsWith(activePrefix)) {
            state = STATE_PREFIX_EXCLUDED;
            break;
          }
        }
      }
      s[index] = state;
    }
    return state;
  }

  private static native byte getCoroutineProfiledState0(String className);

  /**
   * Only EXCLUDED and IGNORED count as skipped. INCLUDED, PREFIX_EXCLUDED and UNSET do not.
   */
  public static boolean isSkippedState(byte state) {
    return state == STATE_EXCLUDED || state == STATE_IGNORED;
  }

}
