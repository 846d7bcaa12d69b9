/*
 * Lists reasons a recording can or cannot be made, each with a one-byte code for storage.
 */
package com.zendeno.agent.gc.data;

public enum RecordingAvailability {
   AVAILABLE(1),
   UNAVAILABLE_OTHER(2),
   UNAVAILABLE_IBM(3),
   UNAVAILABLE_JAVA_BELOW_17(4),
   UNAVAILABLE_JDK_JFR_MODULE_MISSING(5),
   UNAVAILABLE_OLD_SNAPSHOT(6);

   private final byte code;

   /**
    * Linear search over values; any unknown code, including 0, falls back to UNAVAILABLE_OTHER
    * rather than failing.
    */
   public static RecordingAvailability fromCode(byte code) {
      for (RecordingAvailability value : values()) {
         if (value.code == code) {
            return value;
         }
      }
      return UNAVAILABLE_OTHER;
   }

   RecordingAvailability(int code) {
      this.code = (byte) code;
   }

   public byte getCode() {
      return code;
   }
}
