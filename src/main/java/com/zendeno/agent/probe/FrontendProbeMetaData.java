/*
 * Holds probe metadata for display on top of MetaDataImpl: the probe name, the payload type and
 * view settings such as visibility, sampling, naming and icon. An instance is either built from a
 * name, a probe name and a payload type, or created empty and filled by readFrom. readFrom reads
 * the extended MetaDataImpl part only when the stream flags it as present. compareTo sorts by
 * probe name, and resolveProbeName turns short names into full probe ids.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.BuiltinProbe;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.agent.util.collections.primitive.HashKeyValueMap;
import com.zendeno.agent.util.collections.primitive.DescriptorCollector;

import java.io.DataInput;
import java.io.IOException;

public class FrontendProbeMetaData extends MetaDataImpl
        implements Comparable
{
    public static final String PROBE_CONTROL_OBJECTS_NAME = "Control Objects";
    public static final String PROBE_CONTROL_OBJECT_NAME = "Control Object";
    private String probeName;
    private int payloadType;
    private boolean extendedMetaDataAvailable;
    private boolean visible = true;
    private boolean recordable = true;
    private boolean sampled = true;
    private boolean[] calleeEnabled = null;
    private boolean hidden = false;
    private boolean collapsed = false;
    /**
     * Both default names pass through StringTable.translate when the instance is built, so
     * translations registered afterwards do not change existing instances.
     */
    private String displayName = StringTable.translate("Control Objects");
    private String singularName = StringTable.translate("Control Object");
    private String iconName = null;

    /**
     * Lazily built map from visible position to telemetry descriptor; it is filled once, on the
     * first getVisibleTelemetry call, and never rebuilt.
     */
    private DescriptorCollector<TelemetryDescriptor> telemetryCache;
  public static String resolveProbeName(String name)
  {
    String probeId;
    // Names starting with a digit refer to script probes
    if ((name.length() > 0) && (Character.isDigit(name.charAt(0)))) {
      probeId = "script." + name;
    } else {
      // Other names are tried as built-in probes under the "builtin." prefix, so "JdbcProbe" is
      // looked up as "builtin.JdbcProbe". An empty name also lands here, because the digit check
      // needs at least one character.
      BuiltinProbe builtinProbe = BuiltinProbe.fromClassName("builtin." + name);
      if ((builtinProbe != null) && (builtinProbe != BuiltinProbe.ALL_CUSTOM))
        probeId = builtinProbe.getClassName();
      else {
        // A name that matches no built-in probe, or that matches ALL_CUSTOM, is returned
        // unchanged.
        probeId = name;
      }
    }
    return probeId;
  }

  public FrontendProbeMetaData()
  {
  }

  public FrontendProbeMetaData(String name, String probeName, int payloadType)
  {
    super(name);
    this.probeName = probeName;
    this.payloadType = payloadType;
  }

  public void readFrom(DataInput in, int version)
          throws IOException
  {
    // The stream must hold, in order, a UTF probe name, an int payload type and a boolean flag,
    // followed by the inherited extended data only when that flag is true.
    this.probeName = in.readUTF();
    this.payloadType = in.readInt();
    this.extendedMetaDataAvailable = in.readBoolean();
    if (this.extendedMetaDataAvailable)
      read(in, this.probeName, version);
  }

  /**
   * Requires both probe names to be non-null; after the no-arg constructor the name stays null
   * until readFrom sets it.
   */
  public int compareByName(FrontendProbeMetaData other)
  {
    return getProbeName().compareTo(other.getProbeName());
  }

  public TelemetryDescriptor getVisibleTelemetry(int index)
  {
    // Example: for telemetries with types 0, 3, 0, 5, index 0 maps to the second descriptor and
    // index 1 to the fourth, because type-0 entries get no index.
    if (this.telemetryCache == null) {
      this.telemetryCache = new HashKeyValueMap();
      int i = 0;
      for (TelemetryDescriptor telemetry : getTelemetries()) {
        if (telemetry.getType() != 0)
        {
          this.telemetryCache.put(i++, telemetry);
        }
      }
    }
    return this.telemetryCache.get(index);
  }

  public String getProbeName()
  {
    return this.probeName;
  }

  public int getPayloadType()
  {
    return this.payloadType;
  }

  public boolean isExtendedMetaDataAvailable()
  {
    return this.extendedMetaDataAvailable;
  }

  @Override
  public String toString()
  {
    return "FrontendProbeMetaData{probeName='" + this.probeName + '\'' +
      ", payloadType=" + this.payloadType +
      ", extendedMetaDataAvailable=" + this.extendedMetaDataAvailable +
      ", iconName =" + this.iconName +
      "} " + super.toString();
  }

  public String getEventName(int subtype)
  {
    return getEventMetaData().labelFor(subtype);
  }

  public boolean isVisible() {
    return this.visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isRecordable() {
    return this.recordable;
  }

  public void setRecordable(boolean recordable) {
    this.recordable = recordable;
  }

  public boolean isSampled() {
    return this.sampled;
  }

  public void setSampled(boolean sampled) {
    this.sampled = sampled;
  }

  public void setCalleeEnabled(boolean... calleeEnabled) {
    this.calleeEnabled = calleeEnabled;
  }

  /**
   * A null array, the default, means every callee index is enabled; once an array is set, the
   * index must lie inside it.
   */
  public boolean isCalleeEnabled(int index) {
    return this.calleeEnabled == null ? true : this.calleeEnabled[index];
  }

  public boolean isHidden() {
    return this.hidden;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  public String getDisplayName() {
    return this.displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getSingularName() {
    return this.singularName;
  }

  public void setSingularName(String singularName) {
    this.singularName = singularName;
  }

  public boolean isCollapsed() {
    return this.collapsed;
  }

  public void setCollapsed(boolean collapsed) {
    this.collapsed = collapsed;
  }

  public String getIconName() {
    return this.iconName;
  }

  public void setIconName(String iconName) {
    this.iconName = iconName;
  }

  /**
   * Accepts only FrontendProbeMetaData, since any other type fails the cast, and orders by probe
   * name.
   */
  public int compareTo(Object other)
  {
    return compareByName((FrontendProbeMetaData)other);
  }
}
