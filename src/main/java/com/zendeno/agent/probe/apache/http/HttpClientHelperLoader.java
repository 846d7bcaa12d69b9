/*
 * Chooses, once at class initialization, the HttpClientHelper that the static methods below
 * forward to. When the platform loader can see java.net.http, an implementation class and its
 * companion classes are loaded from the agent jar into that loader and instantiated. Otherwise, or
 * on any failure, a no-op helper is used.
 */
package com.zendeno.agent.probe.apache.http;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.classloading.ClassLoading;
import com.zendeno.agent.util.ResultHandler;

import java.net.URI;

public class HttpClientHelperLoader {
   /**
    * Assigned only during static initialization in this class, so every call shares one helper.
    */
   private static HttpClientHelper<HttpRequestProbe.RequestInfo> helper = createHelper();

   // On Java 9+ with java.net.http present, the helper classes are loaded from the agent jar into the platform loader
   private static HttpClientHelper<HttpRequestProbe.RequestInfo> createHelper() {
      String version = System.getProperty("java.version");

      try {
         // Version strings starting with "1.", such as 1.8.0, belong to Java 8 or older and fall
         // through to the no-op helper; a value such as 17.0.2 goes on to the checks below.
         if (!version.startsWith("1.")) {
            ClassLoader platformLoader = ClassLoading.getPlatformLoader();

            try {
               // Loading HttpResponse tests whether java.net.http is visible to the platform
               // loader; if it is not, there is nothing to instrument.
               platformLoader.loadClass("java.net.http.HttpResponse");
            } catch (Throwable e) {
               return new HttpClientHelperLoader.NoopHttpClientHelper();
            }

            String jarPath = Agent.getAgentPath();
            String className = "com.zendeno.agent.JavaHttpClientHelperImpl";
            Class<?> implClass = ClassLoading.loadClassFromJar(className, jarPath, platformLoader);
            // Nested and companion classes are defined in the same platform loader as the
            // implementation, so they sit beside it there.
            ClassLoading.loadClassFromJar(className + "$BodyHandler", jarPath, platformLoader);
            ClassLoading.loadClassFromJar(className + "$InitialTimeBodyHandler", jarPath, platformLoader);
            String subscriberClassName = "com.zendeno.agent.callee.ZendeNoBodySubscriber";
            ClassLoading.loadClassFromJar(subscriberClassName, jarPath, platformLoader);
            ClassLoading.loadClassFromJar(subscriberClassName + "$Subscription", jarPath, platformLoader);
            // A null class, like any exception thrown above, ends in the no-op helper.
            if (implClass != null) {
               return (HttpClientHelper<HttpRequestProbe.RequestInfo>)implClass.newInstance();
            }
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }

      return new HttpClientHelperLoader.NoopHttpClientHelper();
   }

   public static Object wrapRequest(Object httpClient, ResultHandler<HttpRequestProbe.RequestInfo> completionHandler, HttpRequestProbe.RequestInfo requestInfo, boolean post) {
      return helper.wrapRequest(httpClient, completionHandler, requestInfo, post);
   }

   public static int getRequestId(Object originalRequest) {
      return helper.getRequestId(originalRequest);
   }

   public static URI getUri(Object originalRequest) {
      return helper.getUri(originalRequest);
   }

   public static String getMethod(Object httpRequest) {
      return helper.getMethod(httpRequest);
   }

   /**
    * Fallback when the platform HTTP client cannot be supported: it returns no URI, an empty
    * method name and id 0.
    */
   public static class NoopHttpClientHelper implements HttpClientHelper<HttpRequestProbe.RequestInfo> {
      @Override
      public URI getUri(Object httpRequest) {
         return null;
      }

      @Override
      public String getMethod(Object httpRequest) {
         return "";
      }

      @Override
      public Object wrapRequest(Object httpRequest, ResultHandler<HttpRequestProbe.RequestInfo> errorHandler, HttpRequestProbe.RequestInfo requestInfo, boolean hasBodySubscriber) {
         // Reports the request to the handler at once with no throwable and returns it unwrapped,
         // so the handler still sees the request finish.
         errorHandler.handleError(requestInfo, null);
         return httpRequest;
      }

      @Override
      public int getRequestId(Object wrappedRequest) {
         return 0;
      }
   }
}
