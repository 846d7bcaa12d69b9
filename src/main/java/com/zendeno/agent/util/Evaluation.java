/*
 * Matches values against filters: strings by prefix, suffix, substring, equality or regular
 * expression, primitive fields by value or inclusive range, and primitive arrays by element
 * sequence. The get...Parameters factories parse filter settings once into StringParameters or
 * PrimitiveParameters, and the eval methods later apply them to a target, answering false on
 * failure instead of throwing. Script calls go to ScriptEngine, and their failures stay in
 * lastThrowable until getLastException fetches and clears them. Native getters read primitive
 * fields and report a missing field through a one-element array.
 */
package com.zendeno.agent.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Evaluation {
  /**
   * Filter types passed as filterType; PRIMITIVE_VALUE picks the single-field comparison, CONTAINS
   * through REGEXP pick string or array matching.
   */
  public static final int PRIMITIVE_VALUE = 1;
  public static final int CONTAINS = 2;
  public static final int STARTS_WITH = 3;
  public static final int ENDS_WITH = 4;
  public static final int EQUALS = 5;
  public static final int REGEXP = 6;
  public static final int EXPRESSION = 7;
  public static final int NULL_REFERENCE = 8;
  public static final int NON_NULL_REFERENCE = 9;
  public static final int INSTANCE_OF = 10;

  /**
   * Type codes for primitive fields and arrays; their values overlap those of the filter types (4
   * to 10), so the two sets must not be mixed.
   */
  public static final int ZENDENO_BOOLEAN = 4;
  public static final int ZENDENO_CHAR = 5;
  public static final int ZENDENO_FLOAT = 6;
  public static final int ZENDENO_DOUBLE = 7;
  public static final int ZENDENO_BYTE = 8;
  public static final int ZENDENO_SHORT = 9;
  public static final int ZENDENO_INT = 10;
  public static final int ZENDENO_LONG = 11;

  /**
   * Most recent failure of a script call, kept until getLastException reads and clears it.
   */
  private static Throwable lastThrowable;

  /**
   * Callers treat notFound[0] being true as "no such field" and then ignore the returned value.
   */
  private static native boolean getBooleanField(Object object, Class clazz, boolean[] notFound);

  private static native char getCharField(Object object, Class clazz, boolean[] notFound);

  private static native float getFloatField(Object object, Class clazz, boolean[] notFound);

  private static native double getDoubleField(Object object, Class clazz, boolean[] notFound);

  private static native byte getByteField(Object object, Class clazz, boolean[] notFound);

  private static native short getShortField(Object object, Class clazz, boolean[] notFound);

  private static native int getIntField(Object object, Class clazz, boolean[] notFound);

  private static native long getLongField(Object object, Class clazz, boolean[] notFound);

  /**
   * Null content never matches. With ignoreCase both sides are lowercased first, so "Foo" with
   * STARTS_WITH "fo" is true. REGEXP needs the whole content to match, as String.matches does, and
   * an unknown filter type gives false.
   */
  public static boolean compareString(String content, String value, int filterType, boolean ignoreCase) {
    if (content == null) {
      return false;
    }
    if (ignoreCase) {
      value = value.toLowerCase();
      content = content.toLowerCase();
    }
    if (filterType == STARTS_WITH) {
      return content.startsWith(value);
    } else if (filterType == ENDS_WITH) {
      return content.endsWith(value);
    } else if (filterType == CONTAINS) {
      return content.contains(value);
    } else if (filterType == EQUALS) {
      return content.equals(value);
    } else if (filterType == REGEXP) {
      return content.matches(value);
    }
    return false;
  }

  /**
   * Passes the script class bytes and the clean flag to ScriptEngine under scriptId.
   */
  static void addScriptClass(boolean clean, String scriptId, byte[] scriptClass) {
    ScriptEngine.getInstance().registerClass(clean, scriptId, scriptClass);
  }

  /**
   * A script failure is recorded for getLastException and counts as false.
   */
  static boolean evalBooleanExpression(Object scriptId, Object o) {
    try {
      return ScriptEngine.getInstance().evaluateBoolean(scriptId);
    } catch (Throwable e) {
      lastThrowable = e;
      return false;
    }
  }

  /**
   * With checkLength, a result over 1000 chars is cut to 997 chars plus "...", exactly 1000; a
   * 1500-char result becomes 1000. A failure is recorded and gives null, just like a null result.
   */
  static String runStringScript(Object scriptId, boolean checkLength) {
    try {
      String s = ScriptEngine.getInstance().evaluateString(scriptId);
      if (s == null) {
        return null;
      }
      if (!checkLength || s.length() <= 1000) {
        return s;
      }
      return s.substring(0, 997) + "...";
    } catch (Throwable e) {
      lastThrowable = e;
      return null;
    }
  }

  /**
   * Renders the stored throwable's stack trace as text, or returns null when nothing failed since
   * the last call.
   */
  static String getLastException() {
    if (lastThrowable == null) {
      return null;
    }
    StringWriter stringWriter = new StringWriter();
    PrintWriter printWriter = new PrintWriter(stringWriter);
    lastThrowable.printStackTrace(printWriter);
    // Cleared so that each failure is reported only once.
    lastThrowable = null;
    return stringWriter.toString();
  }

  /**
   * Calls toString on scriptId. An exception becomes a bracketed message, with a fixed text if the
   * exception's own toString fails too. The result is capped at 10000 chars: 9997 kept plus "...".
   */
  static String getToString(Object scriptId, Object o) {
    String str;
    try {
      str = scriptId.toString();
    } catch (Throwable e) {
      try {
        str = "[toString() threw an exception: " + e.toString() + "]";
      } catch (Throwable e1) {
        str = "[toString() threw an exception]";
      }
    }
    if (str == null) {
      return null;
    }
    if (str.length() <= 10000) {
      return str;
    }
    return str.substring(0, 9997) + "...";
  }

  static StringParameters getStringParameters(String value, int filterType, boolean ignoreCase) {
    return new StringParameters(value, filterType, ignoreCase);
  }

  /**
   * A null target, or any exception from toString or the comparison, counts as no match.
   */
  static boolean evalToString(Object scriptId, StringParameters parameters) {
    try {
      if (scriptId == null) {
        return false;
      }
      return compareString(scriptId.toString(), parameters.value, parameters.filterType, parameters.ignoreCase);
    } catch (Throwable e) {
      return false;
    }
  }

  static PrimitiveParameters getPrimitiveParameters(int type, String fromString, String toString, int filterType) {
    return new PrimitiveParameters(type, fromString, toString, filterType);
  }

  /**
   * A null target or an unparsable fromValue gives false. PRIMITIVE_VALUE compares one field.
   * Other filter types need fromValue parsed as an array and a target whose PrimitiveArrayList
   * type code equals the requested type.
   */
  static boolean evalPrimitive(Object scriptId, PrimitiveParameters parameters) {
    try {
      if (scriptId == null || parameters.fromValue == null) {
        return false;
      }
      else if (parameters.filterType == PRIMITIVE_VALUE) {
        return evalPrimitiveField(scriptId, parameters);
      }
      else {
        if (!(parameters.fromValue instanceof Object[])) {
          return false;
        }
        PrimitiveArrayList arrayList = new PrimitiveArrayList(scriptId);
        if (arrayList.getTypeCode() != parameters.type) {
          return false;
        }
        return comparePrimitiveArray(arrayList, (Object[]) parameters.fromValue, parameters.filterType);
      }
    } catch (Throwable e) {
      return false;
    }
  }

  /**
   * Booleans match on equality only. Every other type matches when the field lies in the inclusive
   * range fromValue to toValue; for example an int field 7 matches the range 5 to 10. A missing
   * field or a null toValue gives false.
   */
  private static boolean evalPrimitiveField(Object scriptId, PrimitiveParameters parameters) {
    boolean[] notFound = new boolean[1];
    Class<?> clazz = scriptId.getClass();
    switch (parameters.type) {
    case ZENDENO_BOOLEAN: {
      boolean field = getBooleanField(scriptId, clazz, notFound);
      if (notFound[0]) {
        return false;
      }
      // toValue is not consulted, since a boolean has no range.
      return field == ((Boolean) parameters.fromValue).booleanValue();
    }
    case ZENDENO_CHAR: {
      char field = getCharField(scriptId, clazz, notFound);
      if (notFound[0] || parameters.toValue == null) {
        return false;
      }
      return field >= ((Character) parameters.fromValue).charValue() && field <= ((Character) parameters.toValue).charValue();
    }
    case ZENDENO_FLOAT: {
      float field = getFloatField(scriptId, clazz, notFound);
      if (notFound[0] || parameters.toValue == null) {
        return false;
      }
      return field >= ((Number) parameters.fromValue).floatValue() && field <= ((Number) parameters.toValue).floatValue();
    }
    case ZENDENO_DOUBLE: {
      double field = getDoubleField(scriptId, clazz, notFound);
      if (notFound[0] || parameters.toValue == null) {
        return false;
      }
      return field >= ((Number) parameters.fromValue).doubleValue() && field <= ((Number) parameters.toValue).doubleValue();
    }
    case ZENDENO_BYTE: {
      byte field = getByteField(scriptId, clazz, notFound);
      if (notFound[0] || parameters.toValue == null) {
        return false;
      }
      return field >= ((Number) parameters.fromValue).byteValue() && field <= ((Number) parameters.toValue).byteValue();
    }
    case ZENDENO_SHORT: {
      short field = getShortField(scriptId, clazz, notFound);
      if (notFound[0] || parameters.toValue == null) {
        return false;
      }
      return field >= ((Number) parameters.fromValue).shortValue() && field <= ((Number) parameters.toValue).shortValue();
    }
    case ZENDENO_INT: {
      int field = getIntField(scriptId, clazz, notFound);
      if (notFound[0] || parameters.toValue == null) {
        return false;
      }
      return field >= ((Number) parameters.fromValue).intValue() && field <= ((Number) parameters.toValue).intValue();
    }
    case ZENDENO_LONG: {
      long field = getLongField(scriptId, clazz, notFound);
      if (notFound[0] || parameters.toValue == null) {
        return false;
      }
      return field >= ((Number) parameters.fromValue).longValue() && field <= ((Number) parameters.toValue).longValue();
    }
    }
    return false;
  }

  /**
   * A list shorter than the request never matches, and EQUALS also needs equal lengths. CONTAINS
   * looks for the request as a contiguous run anywhere in the list.
   */
  public static boolean comparePrimitiveArray(List list, Object[] reqElements, int filterType) {
    if (list.size() < reqElements.length) {
      return false;
    }
    if (filterType == EQUALS && list.size() != reqElements.length) {
      return false;
    }
    if (filterType == CONTAINS) {
      return indexOf(list, reqElements) > -1;
    }
    for (int i = 0; i < reqElements.length; i++) {
      Object req = reqElements[i];
      Object act = null;
      // STARTS_WITH and EQUALS compare from the front, and ENDS_WITH aligns the request with the
      // list's tail. Any other type leaves act null, so a non-null required element fails.
      if (filterType == STARTS_WITH || filterType == EQUALS) {
        act = list.get(i);
      } else if (filterType == ENDS_WITH) {
        // Example: list [1,2,3,4] with request [3,4] compares get(2)=3 and get(3)=4, so it
        // matches.
        act = list.get(list.size() - reqElements.length + i);
      }
      if (!equals(req, act)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Two nulls are equal; a null first argument never equals a non-null second; otherwise o1.equals
   * decides.
   */
  private static boolean equals(Object o1, Object o2) {
    if (o1 == null && o2 == null) {
      return true;
    }
    if (o1 == null) {
      return false;
    }
    return o1.equals(o2);
  }

  /**
   * Returns the first index where target occurs contiguously in source. An empty target gives 0;
   * an empty source with a non-empty target gives -1. Example: source [1,2,1,3], target [1,3]: at
   * 0 the second element 2 fails, the scan skips to 2, 3 matches, result 2.
   */
  private static int indexOf(List source, Object[] target) {
    int sourceCount = source.size();
    int targetCount = target.length;
    if (sourceCount == 0) {
      return targetCount == 0 ? sourceCount : -1;
    }
    if (targetCount == 0) {
      return 0;
    }
    Object first = target[0];
    // Last start index that still leaves room for the whole target.
    int max = sourceCount - targetCount;
    for (int i = 0; i <= max; i++) {
      if (!equals(source.get(i), first)) {
        // Skip ahead to the next element equal to target[0].
        while (++i <= max && !equals(source.get(i), first))
          ;
      }
      if (i <= max) {
        int j = i + 1;
        // end is one past the last source index that must match, so reaching it means all of
        // target matched.
        int end = j + targetCount - 1;
        for (int k = 1; j < end && equals(source.get(j), target[k]); j++, k++)
          ;
        if (j == end) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Parsed bounds of a primitive filter: single boxed values for PRIMITIVE_VALUE, else a typed
   * array in fromValue. A parse failure leaves the field null, which evalPrimitive treats as no
   * match.
   */
  static class PrimitiveParameters {
    int type;
    Object fromValue;
    Object toValue;
    int filterType;

    PrimitiveParameters(int type, String fromString, String toString, int filterType) {
      this.type = type;
      // filterType must be set before parse, which reads it together with type.
      this.filterType = filterType;
      fromValue = parse(fromString);
      toValue = parse(toString);
    }

    private Object parse(String s) {
      try {
        if (filterType == PRIMITIVE_VALUE) {
          return parseSingleValue(s);
        }
        else if (type == ZENDENO_CHAR) {
          Character[] arr = new Character[s.length()];
          for (int i = 0; i < arr.length; i++) {
            arr[i] = s.charAt(i);
          }
          return arr;
        }
        else {
          // Other arrays split on commas. StringTokenizer drops empty tokens, and tokens are not
          // trimmed, so in "1, 2" the token " 2" fails to parse and the whole parse yields null.
          List parsedValues = new ArrayList();
          StringTokenizer st = new StringTokenizer(s, ",");
          while (st.hasMoreTokens()) {
            String token = st.nextToken();
            parsedValues.add(parseSingleValue(token));
          }
          // getArray picks the wrapper array type, such as Integer[] for ZENDENO_INT; an unknown
          // type throws there, and parse returns null.
          return parsedValues.toArray(getArray(parsedValues.size()));
        }
      } catch (Throwable e) {
        e.printStackTrace();
        return null;
      }
    }

    private Object[] getArray(int size) {
      switch (type) {
      case ZENDENO_BOOLEAN:
        return new Boolean[size];
      case ZENDENO_CHAR:
        return new Character[size];
      case ZENDENO_FLOAT:
        return new Float[size];
      case ZENDENO_DOUBLE:
        return new Double[size];
      case ZENDENO_BYTE:
        return new Byte[size];
      case ZENDENO_SHORT:
        return new Short[size];
      case ZENDENO_INT:
        return new Integer[size];
      case ZENDENO_LONG:
        return new Long[size];
      }
      throw new IllegalArgumentException(String.valueOf(type));
    }

    /**
     * Char takes the first character, so an empty string throws, which parse turns into null.
     * Boolean.valueOf gives false for anything except "true" in any case.
     */
    private Object parseSingleValue(String s) {
      switch (type) {
      case ZENDENO_BOOLEAN:
        return Boolean.valueOf(s);
      case ZENDENO_CHAR:
        return s.charAt(0);
      case ZENDENO_FLOAT:
        return Float.valueOf(s);
      case ZENDENO_DOUBLE:
        return Double.valueOf(s);
      case ZENDENO_BYTE:
        return Byte.valueOf(s);
      case ZENDENO_SHORT:
        return Short.valueOf(s);
      case ZENDENO_INT:
        return Integer.valueOf(s);
      case ZENDENO_LONG:
        return Long.valueOf(s);
      }
      return null;
    }
  }

  /**
   * String filter settings built by getStringParameters and applied by evalToString.
   */
  static class StringParameters {
    String value;
    int filterType;
    boolean ignoreCase;

    StringParameters(String s, int filterType, boolean ignoreCase) {
      this.value = s;
      this.filterType = filterType;
      this.ignoreCase = ignoreCase;
    }
  }
}
