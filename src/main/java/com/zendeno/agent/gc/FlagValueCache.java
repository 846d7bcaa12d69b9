/*
 * Keeps the latest value and origin of every JVM flag reported by the JFR flag events and hands
 * out a filtered view of them. Event callbacks on the streaming thread overwrite entries and drop
 * the cached view, while snapshot rebuilds the view lazily under the same lock, so both sides see
 * a consistent map.
 */
package com.zendeno.agent.gc;

import com.zendeno.agent.gc.data.NamedValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingStream;

class FlagValueCache {
  private final Map<String, NamedValue> values = new HashMap<>();
  /**
   * Null means a flag changed since the last filtering, which forces snapshot to rebuild the view.
   */
  private Map<String, NamedValue> cachedSnapshot;

  public FlagValueCache(RecordingStream rs, boolean disableStack) {
    for (String eventName : JfrEventNames.FLAG_EVENTS) {
      subscribeFlag(eventName, rs, disableStack);
    }
  }

  /**
   * Returns the filtered JVM flag values.
   *
   * @param reset Whether to return an empty map if the values have not changed since they were last filtered.
   * @return The flags and their values.
   */
  public Map<String, NamedValue> snapshot(boolean reset) {
    // cache the result, till next flag event occurs
    synchronized (values) {
      if (cachedSnapshot != null) {
        return reset ? Collections.emptyMap() : cachedSnapshot;
      }

      // The first call after a change returns the full filtered map, even when reset is true.
      cachedSnapshot = GcFlagFilter.filterEnabledFlags(values);
      return cachedSnapshot;
    }
  }

  private void subscribeFlag(String eventName, RecordingStream rs, boolean disableStack) {
    JfrCollectorBackend.enableStreamEvent(eventName, rs, disableStack);

    rs.onEvent(eventName, new Consumer<RecordedEvent>() {
      @Override
      public void accept(RecordedEvent t) {
        try {
          String name = t.getString("name");
          Object value = t.getValue("value");
          String origin = t.getString("origin");
          synchronized (values) {
            values.put(name, new NamedValue(value, origin));
            cachedSnapshot = null;
          }
        } catch (Exception e) {
          JfrCollectorBackend.logException(e);
        }
      }
    });
  }

}
