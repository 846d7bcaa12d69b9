/*
 * Lists the ways a filter pattern can match a name. Each constant has a display label, returned by
 * toString, and a numeric code used when a filter is written out. fromCode maps a code back to its
 * constant, defaulting to EQUALS.
 */
package com.zendeno.agent.probe.payload2;

public enum MatchType {
  CONTAINS("contains", MatchCodes.CONTAINS_CODE),
  STARTS_WITH("starts with", MatchCodes.STARTS_WITH_CODE),
  ENDS_WITH("ends with", MatchCodes.ENDS_WITH_CODE),
  EQUALS("equals", MatchCodes.EQUALS_CODE),
  WILDCARD("wildcard", MatchCodes.WILDCARD_CODE),
  REGEXP("regexp", MatchCodes.REGEXP_CODE);

  private final String label;
  private final int code;

  /**
   * Cached because values() builds a new array on each call.
   */
  private static final MatchType[] VALUES = values();

  MatchType(String label, int code) {
    this.label = label;
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public String toString() {
    return label;
  }

  /**
   * Linear search over the six constants. A code with no constant, such as 5 or 0, returns EQUALS.
   */
  public static MatchType fromCode(int code) {
    for (MatchType value : VALUES) {
      if (value.code == code) {
        return value;
      }
    }
    return EQUALS;
  }

  /**
   * Constants in a nested interface can be used in the enum constant arguments, which run before
   * the enum's own static fields are set.
   */
  private interface MatchCodes {
    int CONTAINS_CODE = 1;
    int STARTS_WITH_CODE = 2;
    int ENDS_WITH_CODE = 3;
    int EQUALS_CODE = 4;
    int WILDCARD_CODE = 6;
    int REGEXP_CODE = 7;
  }
}
