/*
 * Converts each primitive type to its wrapper object by autoboxing, and the Object overload
 * returns its argument as is, so a caller gets an Object whatever the static type of its value.
 * The compiler picks the overload from the argument's static type. The wrap and __ejt_wrap sets
 * behave identically under two names.
 */
package com.zendeno.agent.util;

public class PrimitiveWrapper {
  
  public static Boolean wrap(boolean b) {
    return b;
  }

  public static Byte wrap(byte b) {
    return b;
  }

  public static Short wrap(short s) {
    return s;
  }

  public static Integer wrap(int i) {
    return i;
  }

  public static Long wrap(long l) {
    return l;
  }

  public static Character wrap(char c) {
    return c;
  }

  public static Float wrap(float f) {
    return f;
  }

  public static Double wrap(double d) {
    return d;
  }

  public static Object wrap(Object b) {
    return b;
  }

  public static Boolean __ejt_wrap(boolean b) {
    return b;
  }

  public static Byte __ejt_wrap(byte b) {
    return b;
  }

  public static Short __ejt_wrap(short s) {
    return s;
  }

  public static Integer __ejt_wrap(int i) {
    return i;
  }

  public static Long __ejt_wrap(long l) {
    return l;
  }

  public static Character __ejt_wrap(char c) {
    return c;
  }

  public static Float __ejt_wrap(float f) {
    return f;
  }

  public static Double __ejt_wrap(double d) {
    return d;
  }

  public static Object __ejt_wrap(Object b) {
    return b;
  }
}
