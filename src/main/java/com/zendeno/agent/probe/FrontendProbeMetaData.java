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
    private String displayName = StringTable.translate("Control Objects");
    private String singularName = StringTable.translate("Control Object");
    private String iconName = null;

    private DescriptorCollector<TelemetryDescriptor> telemetryCache;
  public static String resolveProbeName(String paramString)
  {
    String probeId;
    // Names starting with a digit refer to script probes
    if ((paramString.length() > 0) && (Character.isDigit(paramString.charAt(0)))) {
      probeId = "script." + paramString;
    } else {
      BuiltinProbe builtinProbe = BuiltinProbe.fromClassName("builtin." + paramString);
      if ((builtinProbe != null) && (builtinProbe != BuiltinProbe.ALL_CUSTOM))
        probeId = builtinProbe.getClassName();
      else {
        probeId = paramString;
      }
    }
    return probeId;
  }

  public FrontendProbeMetaData()
  {
  }

  public FrontendProbeMetaData(String paramString1, String paramString2, int paramInt)
  {
    super(paramString1);
    this.probeName = paramString2;
    this.payloadType = paramInt;
  }

  public void readFrom(DataInput paramDataInput, int paramInt)
          throws IOException
  {
    this.probeName = paramDataInput.readUTF();
    this.payloadType = paramDataInput.readInt();
    this.extendedMetaDataAvailable = paramDataInput.readBoolean();
    if (this.extendedMetaDataAvailable)
      read(paramDataInput, this.probeName, paramInt);
  }

  public int compareByName(FrontendProbeMetaData paramFrontendProbeMetaData)
  {
    return getProbeName().compareTo(paramFrontendProbeMetaData.getProbeName());
  }

  public TelemetryDescriptor getVisibleTelemetry(int paramInt)
  {
    if (this.telemetryCache == null) {
      this.telemetryCache = new HashKeyValueMap();
      int i = 0;
      for (TelemetryDescriptor localTelemetryDescriptor : getTelemetries()) {
        if (localTelemetryDescriptor.getType() != 0)
        {
          this.telemetryCache.put(i++, localTelemetryDescriptor);
        }
      }
    }
    return this.telemetryCache.get(paramInt);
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

  public String getEventName(int paramInt)
  {
    return getEventMetaData().labelFor(paramInt);
  }

  public boolean isVisible() {
    return this.visible;
  }

  public void setVisible(boolean paramBoolean) {
    this.visible = paramBoolean;
  }

  public boolean isRecordable() {
    return this.recordable;
  }

  public void setRecordable(boolean paramBoolean) {
    this.recordable = paramBoolean;
  }

  public boolean isSampled() {
    return this.sampled;
  }

  public void setSampled(boolean paramBoolean) {
    this.sampled = paramBoolean;
  }

  public void setCalleeEnabled(boolean... paramArrayOfBoolean) {
    this.calleeEnabled = paramArrayOfBoolean;
  }

  public boolean isCalleeEnabled(int paramInt) {
    return this.calleeEnabled == null ? true : this.calleeEnabled[paramInt];
  }

  public boolean isHidden() {
    return this.hidden;
  }

  public void setHidden(boolean paramBoolean) {
    this.hidden = paramBoolean;
  }

  public String getDisplayName() {
    return this.displayName;
  }

  public void setDisplayName(String paramString) {
    this.displayName = paramString;
  }

  public String getSingularName() {
    return this.singularName;
  }

  public void setSingularName(String paramString) {
    this.singularName = paramString;
  }

  public boolean isCollapsed() {
    return this.collapsed;
  }

  public void setCollapsed(boolean paramBoolean) {
    this.collapsed = paramBoolean;
  }

  public String getIconName() {
    return this.iconName;
  }

  public void setIconName(String paramString) {
    this.iconName = paramString;
  }

  public int compareTo(Object paramObject)
  {
    return compareByName((FrontendProbeMetaData)paramObject);
  }
}
