/*
 * Chooses whether a response counts as finished at the first response or once its body is
 * consumed, with labels used in configuration text.
 */
package com.zendeno.agent.probe.apache.http;

import com.zendeno.agent.EnumNames;

public enum ResponseTiming {
   INITIAL_RESPONSE("initialResponse"),
   BODY_CONSUMED("bodyConsumed");

   private final String label;

   /**
    * Matches labels exactly and case-sensitively and returns the fallback for null or unknown
    * text; for example, "bodyConsumed" yields BODY_CONSUMED, while "BodyConsumed" yields the
    * fallback.
    */
   public static ResponseTiming fromLabel(String label, ResponseTiming defaultValue) {
      for (ResponseTiming rt : values()) {
         if (rt.label.equals(label)) {
            return rt;
         }
      }

      return defaultValue;
   }

   private ResponseTiming(String label) {
      this.label = label;
   }

   public String getLabel() {
      return this.label;
   }

   @Override
   public String toString() {
      return EnumNames.nameOf(this);
   }

   public static boolean isBodyConsumed(ResponseTiming timing) {
      return timing == BODY_CONSUMED;
   }
}
