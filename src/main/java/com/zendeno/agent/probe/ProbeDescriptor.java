/*
 * Identifies a probe by an integer id and a display name, and carries a flag. Equality and hashing
 * use only the id, so two descriptors with the same id and different names are equal. The three
 * highest int values back the shared CONSOLIDATED_ENTRIES, JUMP and NULL_ENTRY descriptors, and
 * write emits the id followed by a length-limited name.
 */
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

  /**
   * Integer.MAX_VALUE and the two values just below it are reserved for the shared special
   * descriptors declared below.
   */
  public static final int MAX_ID = 2147483647;
  public static final int JUMP_ID = 2147483646;
  public static final int NULL_ID = 2147483645;

  private int id;
  private String name;
  private boolean flagged;

  public static final ProbeDescriptor CONSOLIDATED_ENTRIES = new ProbeDescriptor(2147483647, "[Consolidated entries]");
  public static final ProbeDescriptor JUMP = new ProbeDescriptor(2147483646, "[Jump]");

  public static final ProbeDescriptor NULL_ENTRY = new ProbeDescriptor(2147483645, "<null>");

  public ProbeDescriptor(int id, String name)
  {
    this.id = id;
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getId() {
    return this.id;
  }

  public boolean isFlagged() {
    return this.flagged;
  }

  public void setFlagged(boolean flagged) {
    this.flagged = flagged;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if ((obj == null) || (getClass() != obj.getClass()))
      return false;

    ProbeDescriptor other = (ProbeDescriptor)obj;

    return this.id == other.id;
  }

  @Override
  public int hashCode() {
    return this.id;
  }

  public void write(DataOutput out) throws IOException {
    out.writeInt(this.id);
    writeString(out, this.name);
  }

  public static void writeString(DataOutput out, String value)
          throws IOException
  {
    // A null name is written as "<null>", and longer names are first cut to maxStringLength chars.
    // writeUTF can still fail below that limit, because its encoded form may not exceed 65535
    // bytes and one char can take up to three bytes.
    if (value == null) value = "<null>";
    try
    {
      if (value.length() > maxStringLength) {
        out.writeUTF(value.substring(0, maxStringLength));
      } else {
        out.writeUTF(value);
      }
    } catch (UTFDataFormatException e) {
      // Encoded form too long for writeUTF, write a shortened version instead
      value = JavaVersion.truncateUtf8(value);
      out.writeUTF(value);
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

  public static void setMaxStringLength(int length) {
    // Clamped to 65535, the largest byte length writeUTF can encode; smaller values are stored
    // unchanged.
    if (length > 65535)
      maxStringLength = 65535;
    else
      maxStringLength = length;
  }
}
