package com.zendeno.agent.probe;

import com.zendeno.agent.util.JavaVersion;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.io.UTFDataFormatException;

public final class ProbeDescriptor
        implements Serializable
{
  public static final int MAX_STRING_LENGTH_DEFAULT = 8192;
  private static int maxStringLength = 8192;

  public static final int MAX_ID = 2147483647;
  public static final int JUMP_ID = 2147483646;
  public static final int NULL_ID = 2147483645;

  private int id;
  private String name;
  private boolean flagged;

  public static final ProbeDescriptor CONSOLIDATED_ENTRIES = new ProbeDescriptor(2147483647, "[Consolidated entries]");
  public static final ProbeDescriptor JUMP = new ProbeDescriptor(2147483646, "[Jump]");

  public static final ProbeDescriptor NULL_ENTRY = new ProbeDescriptor(2147483645, "<null>");

  public ProbeDescriptor(int paramInt, String paramString)
  {
    this.id = paramInt;
    this.name = paramString;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String paramString) {
    this.name = paramString;
  }

  public int getId() {
    return this.id;
  }

  public boolean isFlagged() {
    return this.flagged;
  }

  public void setFlagged(boolean paramBoolean) {
    this.flagged = paramBoolean;
  }

  @Override
  public boolean equals(Object paramObject) {
    if (this == paramObject) return true;
    if ((paramObject == null) || (getClass() != paramObject.getClass()))
      return false;

    ProbeDescriptor localProbeDescriptor = (ProbeDescriptor)paramObject;

    return this.id == localProbeDescriptor.id;
  }

  @Override
  public int hashCode() {
    return this.id;
  }

  public void write(DataOutput paramDataOutput) throws IOException {
    paramDataOutput.writeInt(this.id);
    writeString(paramDataOutput, this.name);
  }

  public static void writeString(DataOutput paramDataOutput, String paramString)
          throws IOException
  {
    if (paramString == null) paramString = "<null>";
    try
    {
      if (paramString.length() > maxStringLength) {
        paramDataOutput.writeUTF(paramString.substring(0, maxStringLength));
      } else {
        paramDataOutput.writeUTF(paramString);
      }
    } catch (UTFDataFormatException localUTFDataFormatException) {
      // Encoded form too long for writeUTF, write a shortened version instead
      paramString = JavaVersion.truncateUtf8(paramString);
      paramDataOutput.writeUTF(paramString);
    }
  }

  @Override
  public String toString()
  {
    return this.name;
  }

  public static int getMaxStringLength() {
    return maxStringLength;
  }

  public static void setMaxStringLength(int paramInt) {
    if (paramInt > 65535)
      maxStringLength = 65535;
    else
      maxStringLength = paramInt;
  }
}
