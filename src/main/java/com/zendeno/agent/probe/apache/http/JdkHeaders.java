/*
 * Sets and reads system headers on requests of the JDK's internal HttpRequestImpl through
 * reflection, behind one shared instance. The static initializer loads ReflectiveHeaders from the
 * agent jar through the platform class loader and falls back to a no-op implementation.
 * ReflectiveHeaders finds its methods once; a missing method turns the matching operation into a
 * no-op or a null result.
 */
package com.zendeno.agent.probe.apache.http;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.classloading.ClassLoading;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class JdkHeaders {
   /**
    * Never null once the class is initialized: it holds either a loaded ReflectiveHeaders or the
    * no-op fallback.
    */
   public static final JdkHeaders instance;

   public abstract void setHeader(Object httpRequest, String headerName, String headerValue);

   public abstract Map getHeaders(Object request);

   static {
      JdkHeaders headers = null;
      // Instantiates the copy of ReflectiveHeaders loaded from the agent jar rather than this one.
      // A null class or any failure in newInstance leaves headers null.
      Class implClazz = ClassLoading.loadClassFromJar(ReflectiveHeaders.class.getName(), Agent.getAgentPath(), ClassLoading.getPlatformLoader());
      if (implClazz != null) {
         try {
            headers = (JdkHeaders)implClazz.newInstance();
         } catch (Throwable throwable) {
            ProbeHandler.handleThrowable(throwable);
         }
      }

      if (headers == null) {
         // Fallback: setHeader does nothing and getHeaders returns null, so callers never need a
         // null check on instance.
         headers = new JdkHeaders() {
            @Override
            public void setHeader(Object httpRequest, String headerName, String headerValue) {
            }

            @Override
            public Map getHeaders(Object calleeRequest) {
               return null;
            }
         };
      }

      instance = headers;
   }

   public static class ReflectiveHeaders extends JdkHeaders {
      private static final Method systemHeadersBuilderMethod;
      private static final Method setHeaderMethod;
      private static final Method headersMapMethod;

      public ReflectiveHeaders() {
      }

      @Override
      public Map getHeaders(Object calleeRequest) {
         // Needs both lookups. The builder from getSystemHeadersBuilder is asked for its map, and
         // a null builder or any reflective failure returns null.
         if (systemHeadersBuilderMethod != null && headersMapMethod != null) {
            try {
               Object headersBuilder = systemHeadersBuilderMethod.invoke(calleeRequest, ReflectionUtil.NO_ARGS);
               if (headersBuilder == null) {
                  return null;
               } else {
                  return (Map)headersMapMethod.invoke(headersBuilder, ReflectionUtil.NO_ARGS);
               }
            } catch (Throwable throwable) {
               return null;
            }
         } else {
            return null;
         }
      }

      @Override
      public void setHeader(Object httpRequest, String headerName, String headerValue) {
         // Failures are swallowed, so a request of another class simply gets no header.
         if (setHeaderMethod != null) {
            try {
               setHeaderMethod.invoke(httpRequest, headerName, headerValue);
            } catch (Throwable ignored) {
            }
         }

      }

      static {
         // Each class or method that cannot be found leaves its field null, which disables only
         // the operations that use it.
         Method mySetHeaderMethod = null;
         Method mySystemHeadersBuilderMethod = null;

         try {
            Class requestImplClazz = Class.forName("jdk.internal.net.http.HttpRequestImpl");
            mySetHeaderMethod = ReflectionUtil.findMethod(requestImplClazz, "setSystemHeader", String.class, String.class).value;
            mySystemHeadersBuilderMethod = ReflectionUtil.findMethod(requestImplClazz, "getSystemHeadersBuilder").value;
         } catch (Throwable ignored) {
         }

         setHeaderMethod = mySetHeaderMethod;
         systemHeadersBuilderMethod = mySystemHeadersBuilderMethod;
         Method myHeadersMapMethod = null;

         try {
            Class headersBuilderClazz = Class.forName("jdk.internal.net.http.common.HttpHeadersBuilder");
            myHeadersMapMethod = ReflectionUtil.findMethod(headersBuilderClazz, "map").value;
         } catch (Throwable ignored) {
         }

         headersMapMethod = myHeadersMapMethod;
      }
   }
}
