package com.zendeno.agent.callee;

import com.zendeno.agent.probe.wrapper.DelegatingWrapper;

public class WrapperDelegates {
  public static boolean equals(DelegatingWrapper self, Object otherObject) {
    if (self == otherObject) {
      return true;
    } else {
      Object so = self.__ejt_getDelegate();
      if (!(otherObject instanceof DelegatingWrapper)) {
        return so != null && so.equals(otherObject);
      } else {
        Object oo = ((DelegatingWrapper) otherObject).__ejt_getDelegate();
        if (so != null) {
          return so.equals(oo);
        } else {
          return oo == null;
        }
      }
    }
  }

  public static int hashCode(DelegatingWrapper self) {
    Object o = self.__ejt_getDelegate();
    return o != null ? o.hashCode() : 0;
  }

  public static String toString(DelegatingWrapper self) {
    Object o = self.__ejt_getDelegate();
    return o != null ? o.toString() : "ejt_wrapper";
  }
}
