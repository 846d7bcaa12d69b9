/*
 * Equality, hashing and string form for PayloadAccess wrappers, each based on the wrapped delegate
 * instead of the wrapper.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.wrapper.PayloadAccess;

public class WrapperDelegates {
  public static boolean equals(PayloadAccess self, Object otherObject) {
    if (self == otherObject) {
      return true;
    } else {
      Object so = self.__ejt_getDelegate();
      if (!(otherObject instanceof PayloadAccess)) {
        // A wrapper equals a non-wrapper when its delegate equals that object; for example, a
        // wrapper around "a" equals the string "a".
        return so != null && so.equals(otherObject);
      } else {
        Object oo = ((PayloadAccess) otherObject).__ejt_getDelegate();
        if (so != null) {
          return so.equals(oo);
        } else {
          // Two wrappers with null delegates are equal, and hashCode gives both 0, which keeps the
          // two methods consistent.
          return oo == null;
        }
      }
    }
  }

  public static int hashCode(PayloadAccess self) {
    Object o = self.__ejt_getDelegate();
    return o != null ? o.hashCode() : 0;
  }

  public static String toString(PayloadAccess self) {
    Object o = self.__ejt_getDelegate();
    return o != null ? o.toString() : "ejt_wrapper";
  }
}
