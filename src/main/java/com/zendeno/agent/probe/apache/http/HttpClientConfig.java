/*
 * Holds the HTTP client probe settings: how request names are built (hotspot type), which requests
 * are tracked, when a response counts as finished, and whether the full query is kept. Values come
 * from XML through loadFrom or from a preferences object through readFrom, and writeTo stores them
 * back, each alongside its default. When a mode is SCRIPT, the matching user script is loaded by
 * name, and the class-property methods describe that script's inputs and result type: a
 * ScriptContext named scriptContext and a String named url. getChangedFeatures compares against
 * the previous configuration so callers can tell which agent features need refreshing.
 */
package com.zendeno.agent.probe.apache.http;

import com.zendeno.agent.config.AgentFeature;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.scripts.HttpClientHotspotScript;
import com.zendeno.agent.scripts.HttpClientTrackingScript;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.ScriptContext;

import java.io.IOException;
import java.util.EnumSet;

public class HttpClientConfig extends ProbeConfiguration {
   private static final String FULL_QUERY_KEY = "fullQuery";
   private static final String HOTSPOT_TYPE_KEY = "hotspotType";
   private static final String TRACKING_TYPE_KEY = "trackingType";
   private static final String TIMING_KEY = "timing";
   public static final String HOTSPOT_SCRIPT_NAME = "hotspotScript";
   public static final String TRACKING_SCRIPT_NAME = "trackingScript";
   /**
    * Defaults used by the constructor and passed to writeTo alongside each current value;
    * DEFAULT_TIMING is public so HttpClientProbe can start from it before any configuration
    * arrives.
    */
   private static final QueryMode DEFAULT_HOTSPOT_TYPE = QueryMode.WITHOUT_QUERY;
   private static final TrackingMode DEFAULT_TRACKING_TYPE = TrackingMode.ALL;
   public static final ResponseTiming DEFAULT_TIMING = ResponseTiming.BODY_CONSUMED;
   private static final boolean DEFAULT_FULL_QUERY = false;
   private boolean fullQuery = false;
   private QueryMode hotspotType;
   private TrackingMode trackingType;
   private ResponseTiming timing;

   public HttpClientConfig() {
      this.hotspotType = DEFAULT_HOTSPOT_TYPE;
      this.trackingType = DEFAULT_TRACKING_TYPE;
      this.timing = DEFAULT_TIMING;
   }

   public QueryMode getHotspotType() {
      return this.hotspotType;
   }

   public void setHotspotType(QueryMode hotspotType) {
      this.hotspotType = hotspotType;
   }

   public TrackingMode getTrackingType() {
      return this.trackingType;
   }

   public void setTrackingType(TrackingMode trackingType) {
      this.trackingType = trackingType;
   }

   public ResponseTiming getTiming() {
      return this.timing;
   }

   public void setTiming(ResponseTiming timing) {
      this.timing = timing;
   }

   public boolean isFullQuery() {
      return this.fullQuery;
   }

   public void setFullQuery(boolean fullQuery) {
      this.fullQuery = fullQuery;
   }

   /**
    * Loads the hotspot script only in SCRIPT mode and otherwise returns null, which
    * HttpClientProbe treats as having no script; the name passed to loadScript equals
    * HOTSPOT_SCRIPT_NAME.
    */
   public HttpClientHotspotScript getHotspotScript() {
      return this.getHotspotType() == QueryMode.SCRIPT ? (HttpClientHotspotScript)this.loadScript("hotspotScript") : null;
   }

   /**
    * Same rule for the tracking script: the result is null unless the tracking type is SCRIPT.
    */
   public HttpClientTrackingScript getTrackingScript() {
      return this.getTrackingType() == TrackingMode.SCRIPT ? (HttpClientTrackingScript)this.loadScript("trackingScript") : null;
   }

   @Override
   public void loadFrom(XMLElement xml) throws IOException {
      // The superclass reads its own attributes first. Each lookup below passes the value already
      // held as its fallback; for timing and tracking, a missing or unknown label therefore keeps
      // the current setting.
      super.loadFrom(xml);
      this.hotspotType = QueryMode.fromLabel(xml.getStringAttribute("hotspotType", ""), this.hotspotType);
      this.trackingType = TrackingMode.fromLabel(xml.getStringAttribute("trackingType", ""), this.trackingType);
      this.timing = ResponseTiming.fromLabel(xml.getStringAttribute("timing", ""), this.timing);
      this.fullQuery = xml.getBooleanAttribute("fullQuery", this.fullQuery);
   }

   @Override
   public void readFrom(Object prefs) {
      // Mirrors loadFrom for a preferences object, but without calling the superclass, so only
      // these four settings are read here.
      this.hotspotType = QueryMode.fromLabel(this.getStringAttribute(prefs, "hotspotType", ""), this.hotspotType);
      this.trackingType = TrackingMode.fromLabel(this.getStringAttribute(prefs, "trackingType", ""), this.trackingType);
      this.timing = ResponseTiming.fromLabel(this.getStringAttribute(prefs, "timing", ""), this.timing);
      this.fullQuery = this.getBooleanAttribute(prefs, "fullQuery", this.fullQuery);
   }

   @Override
   public void writeTo(Object prefs) {
      // Each setting is written with its default as the last argument; the boolean uses false, the
      // same as DEFAULT_FULL_QUERY.
      this.setStringAttribute(prefs, "hotspotType", this.hotspotType.getLabel(), DEFAULT_HOTSPOT_TYPE.getLabel());
      this.setStringAttribute(prefs, "trackingType", this.trackingType.getLabel(), DEFAULT_TRACKING_TYPE.getLabel());
      this.setStringAttribute(prefs, "timing", this.timing.getLabel(), DEFAULT_TIMING.getLabel());
      this.setBooleanAttribute(prefs, "fullQuery", this.fullQuery, false);
   }

   @Override
   public EnumSet<AgentFeature> getChangedFeatures(ProbeConfiguration previous) {
      // A missing or differently typed previous configuration counts as a full core change.
      // Otherwise, hotspot, tracking and query changes map to CORE, and a timing change maps to
      // HTTP_CLIENT_TIMING alone. For example, switching only from bodyConsumed to initialResponse
      // yields just HTTP_CLIENT_TIMING, and identical settings yield an empty set.
      if (previous == null || this.getClass() != previous.getClass()) {
         return EnumSet.of(AgentFeature.CORE);
      } else {
         EnumSet<AgentFeature> features = EnumSet.noneOf(AgentFeature.class);
         HttpClientConfig httpClientConfig = (HttpClientConfig)previous;
         if (this.hotspotType != httpClientConfig.hotspotType || this.trackingType != httpClientConfig.trackingType || this.fullQuery != httpClientConfig.fullQuery) {
            features.add(AgentFeature.CORE);
         }

         if (this.timing != httpClientConfig.timing) {
            features.add(AgentFeature.HTTP_CLIENT_TIMING);
         }

         return features;
      }
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (o != null && this.getClass() == o.getClass()) {
         HttpClientConfig that = (HttpClientConfig)o;
         if (this.hotspotType != that.hotspotType) {
            return false;
         } else if (this.trackingType != that.trackingType) {
            return false;
         } else if (this.timing != that.timing) {
            return false;
         } else {
            return this.fullQuery == that.fullQuery;
         }
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      // Combines the four settings with the usual 31 multiplier; enum hash codes are identity
      // based, so the result is stable within one JVM run but not across runs.
      int result = this.hotspotType.hashCode();
      result = 31 * result + this.trackingType.hashCode();
      result = 31 * result + this.timing.hashCode();
      return 31 * result + (this.fullQuery ? 1 : 0);
   }

   @Override
   public String[] getClassProperties() {
      // The two script property names, equal to HOTSPOT_SCRIPT_NAME and TRACKING_SCRIPT_NAME; the
      // methods below receive one of these as classProperty.
      return new String[]{"hotspotScript", "trackingScript"};
   }

   @Override
   public String[] getCallSiteNames(String classProperty) {
      // Both scripts get the same inputs, and this array lines up by position with getTargetNames,
      // pairing ScriptContext with scriptContext and String with url.
      return new String[]{ScriptContext.class.getName(), "java.lang.String"};
   }

   @Override
   public String[] getTargetNames(String classProperty) {
      return new String[]{"scriptContext", "url"};
   }

   @Override
   public Class getTargetClass(String classProperty) {
      // The hotspot script yields a String name; any other property, including the tracking
      // script, yields a boolean.
      return "hotspotScript".equals(classProperty) ? String.class : boolean.class;
   }

   @Override
   public Class getSourceClass(String classProperty) {
      return "hotspotScript".equals(classProperty) ? HttpClientHotspotScript.class : HttpClientTrackingScript.class;
   }

   @Override
   public boolean isEnabledFor(String classProperty) {
      // A script property is enabled only while its mode is SCRIPT; other properties defer to the
      // superclass.
      if ("hotspotScript".equals(classProperty)) {
         return this.hotspotType == QueryMode.SCRIPT;
      } else {
         return "trackingScript".equals(classProperty) ? this.trackingType == TrackingMode.SCRIPT : super.isEnabledFor(classProperty);
      }
   }
}
