/*
 * Chooses between tracking every remote request and letting a user script decide, with labels used
 * in configuration text.
 */
package com.zendeno.agent.probe.apache.http;

import com.zendeno.agent.EnumNames;

public enum TrackingMode {
   ALL("all"),
   SCRIPT("script");

   private final String label;

   /**
    * Requires an exact label match; any other text, including null, returns the fallback
    * unchanged.
    */
   public static TrackingMode fromLabel(String label, TrackingMode defaultValue) {
      for (TrackingMode sm : values()) {
         if (sm.label.equals(label)) {
            return sm;
         }
      }

      return defaultValue;
   }

   private TrackingMode(String label) {
      this.label = label;
   }

   public String getLabel() {
      return this.label;
   }

   @Override
   public String toString() {
      return EnumNames.nameOf(this);
   }
}
