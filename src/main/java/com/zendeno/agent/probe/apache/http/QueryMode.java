/*
 * Two modes, each with a label. fromLabel returns the mode whose label equals the given string,
 * and the supplied default when none match, including for a null label.
 */
package com.zendeno.agent.probe.apache.http;

import com.zendeno.agent.EnumNames;

public enum QueryMode {
   WITHOUT_QUERY("withoutQuery"),
   SCRIPT("script");

   private final String label;

   private QueryMode(String label) {
      this.label = label;
   }

   public String getLabel() {
      return this.label;
   }

   /**
    * Prints via EnumNames, not the label.
    */
   @Override
   public String toString() {
      return EnumNames.nameOf(this);
   }

   public static QueryMode fromLabel(String label, QueryMode defaultMode) {
      for (QueryMode current : values()) {
         if (current.label.equals(label)) {
            return current;
         }
      }

      return defaultMode;
   }
}
