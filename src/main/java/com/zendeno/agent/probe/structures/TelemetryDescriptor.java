/*
 * Describes one telemetry series: its kind, slot index, display name, unit, scale factor,
 * two-character id and display flags. It is built directly or read from the wire, where
 * readDescriptors numbers every non-KIND_ZERO descriptor in order and older protocol versions get
 * defaults for later fields. write always emits the newest layout. Units map to and from integer
 * codes through unitToCode and codeToUnit. equals and hashCode compare only type, index, name,
 * unit and factor.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.StringTable;
import com.zendeno.api.agent.probe.Unit;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * Description of a telemetry as it come down the wire.
 */
public class TelemetryDescriptor
{
  /**
   * Wire codes for Unit values; they must stay stable because codeToUnit decodes streams written
   * with them.
   */
  public final static int UNIT_PLAIN = 1;
  public final static int UNIT_PERCENT = 2;
  public final static int UNIT_BYTES = 3;
  public final static int UNIT_MICROSECONDS = 4;
  public final static int UNIT_PER_SECOND = 5;
  public final static int UNIT_NANOSECONDS = 6;
  public final static int UNIT_MILLISECONDS = 7;

  /**
   * Type values; only KIND_ZERO has meaning in this class, where it forces the index to -1 on
   * read.
   */
  public final static int KIND_ZERO = 0;
  public final static int KIND_ONE = 1;
  public final static int KIND_TWO = 2;
  public final static int KIND_THREE = 3;
  public final static int KIND_FOUR = 4;
  public final static int KIND_FIVE = 5;

  private final int type;
  /**
   * Position among non-KIND_ZERO descriptors of a read list, or -1; constructors that take an
   * index keep it as given.
   */
  private final int index;
  private final String name;
  private final Unit unit;
  private final float factor;

  private final String id;
  private final boolean secondary;
  private final int decimals;
  private final boolean stacked;
  private final boolean histogram;

  /**
   * Factor-based form: decimals 0, not stacked, no histogram.
   */
  public TelemetryDescriptor(int type, int index, String name, Unit unit, float factor, String id, boolean secondary)
  {
    this(type, index, name, unit, 0, factor, id, secondary, false, false);
  }

  /**
   * Decimals-based form: factor fixed at 1 and not stacked.
   */
  public TelemetryDescriptor(int type, int index, String name, Unit unit, int decimals, String id,
                             boolean secondary, boolean histogram)
  {
    this(type, index, name, unit, decimals, 1f, id, secondary, false, histogram);
  }

  /**
   * Path form: KIND_ZERO with index -1, plain unit and factor 1; only this public constructor can
   * set stacked.
   */
  public TelemetryDescriptor(String path, boolean stacked, String id, boolean secondary, boolean histogram)
  {
    this(KIND_ZERO, -1, path, Unit.PLAIN, 0, 1f, id, secondary, stacked, histogram);
  }

  private TelemetryDescriptor(int type, int index, String name, Unit unit, int decimals, float factor, String id,
                              boolean secondary, boolean stacked, boolean histogram)
  {
    // id must be empty or exactly two characters; a null id throws NullPointerException from
    // length().
    if (!(id.length() == 0 || id.length() == 2))
    {
      throw new IllegalArgumentException("id must have length 0 or 2");
    }

    this.type = type;
    this.index = index;
    this.name = name;
    this.decimals = decimals;
    this.unit = unit;
    this.factor = factor;
    this.id = id;
    this.secondary = secondary;
    this.stacked = stacked;
    this.histogram = histogram;
  }

  /**
   * Reads in write's order, but optional parts depend on version: id and flags from 35, histogram
   * from 66, decimals from 58.
   */
  private TelemetryDescriptor(DataInput dis, int index, int version) throws IOException
  {
    this.type = dis.readInt();
    // The name is translated through StringTable when read; write sends the stored translated
    // name.
    this.name = StringTable.translate(dis.readUTF());
    this.unit = codeToUnit(dis.readInt());
    this.factor = dis.readFloat();

    if (version >= 35)
    {
      this.id = dis.readUTF();
      this.secondary = dis.readBoolean();
      this.stacked = dis.readBoolean();
    } else
    {
      // Streams before version 35 carry no id or flags, so defaults are used.
      this.id = "";
      this.secondary = false;
      this.stacked = false;
    }
    if (version >= 66)
      this.histogram = dis.readBoolean();
    else
      this.histogram = false;

      if (version >= 58)
    {
      this.decimals = dis.readInt();
    } else if (this.unit == Unit.PERCENT)
    {
      this.decimals = 2;
    } else
    {
      this.decimals = 0;
    }

    // KIND_ZERO descriptors get -1 so readDescriptors does not count them; other types keep the
    // passed index.
    this.index = (this.type == KIND_ZERO) ? -1 : index;
  }

  public String getName()
  {
    return name;
  }

  public Unit getUnit()
  {
    return unit;
  }

  public float getFactor()
  {
    return factor;
  }

  public String getId()
  {
    return id;
  }

  public int getDecimals()
  {
    return decimals;
  }

  public boolean isSecondary()
  {
    return secondary;
  }

  public boolean isStacked()
  {
    return stacked;
  }

  public boolean isHistogram()
  {
    return histogram;
  }

  public String toString()
  {
    return "TelemetryDescriptor{" +
           "type=" + type +
           ", index=" + index +
           ", name='" + name + '\'' +
           ", unit=" + unit +
           ", factor=" + factor +
           ", stacked=" + stacked +
           ", histogram=" + histogram +
           ", id='" + id + '\'' +
           '}';
  }

  /**
   * Emits every field, including histogram and decimals, matching the layout read for version 66
   * and later.
   */
  public void write(DataOutput d) throws IOException
  {
    d.writeInt(type);
    d.writeUTF(name);
    d.writeInt(unitToCode(unit));
    d.writeFloat(factor);
    d.writeUTF(id);
    d.writeBoolean(secondary);
    d.writeBoolean(stacked);
    d.writeBoolean(histogram);
    d.writeInt(decimals);
  }

  public int getType()
  {
    return type;
  }

  public int getIndex()
  {
    return index;
  }

  public static int unitToCode(Unit u)
  {
    if (u == Unit.PLAIN) return UNIT_PLAIN;
    if (u == Unit.PERCENT) return UNIT_PERCENT;
    if (u == Unit.BYTES) return UNIT_BYTES;
    if (u == Unit.NANOSECONDS) return UNIT_NANOSECONDS;
    if (u == Unit.MICROSECONDS) return UNIT_MICROSECONDS;
    if (u == Unit.MILLISECONDS) return UNIT_MILLISECONDS;
    if (u == Unit.PER_SECOND) return UNIT_PER_SECOND;
    // Any Unit outside the seven listed raises RuntimeException, as codeToUnit does for unknown
    // codes.
    throw new RuntimeException("unknown unit " + u);
  }

  public static Unit codeToUnit(int code)
  {
    if (code == UNIT_PLAIN) return Unit.PLAIN;
    if (code == UNIT_PERCENT) return Unit.PERCENT;
    if (code == UNIT_BYTES) return Unit.BYTES;
    if (code == UNIT_NANOSECONDS) return Unit.NANOSECONDS;
    if (code == UNIT_MICROSECONDS) return Unit.MICROSECONDS;
    if (code == UNIT_MILLISECONDS) return Unit.MILLISECONDS;
    if (code == UNIT_PER_SECOND) return Unit.PER_SECOND;
    throw new RuntimeException("unknown unit " + code);
  }

  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    TelemetryDescriptor that = (TelemetryDescriptor)o;

    // id, decimals and the flags are ignored, so descriptors differing only there compare equal.
    if (Float.compare(that.factor, factor) != 0) return false;
    if (type != that.type) return false;
    if (index != that.index) return false;
    if (!name.equals(that.name)) return false;
    if (!unit.equals(that.unit)) return false;

    return true;
  }

  public int hashCode()
  {
    int result = type;
    result = 31 * result + index;
    result = 31 * result + name.hashCode();
    result = 31 * result + unit.hashCode();
    // A zero factor contributes 0 and any other factor its bit pattern.
    result = 31 * result + (factor != +0.0f ? Float.floatToIntBits(factor) : 0);
    return result;
  }

  public static int readDescriptors(List<TelemetryDescriptor> descriptors, DataInput dis, int version)
      throws IOException
  {
    // Reads a count, then that many descriptors, numbering non-KIND_ZERO ones from 0 in stream
    // order; e.g. types 1, 0, 2 get indexes 0, -1, 1 and the method returns 2.
    int size = dis.readInt();
    int customId = 0;
    for (int i = 0; i < size; i++)
    {
      TelemetryDescriptor descriptor = new TelemetryDescriptor(dis, customId, version);
      if (descriptor.getIndex() >= 0)
        customId++;
      descriptors.add(descriptor);
    }
    return customId;
  }
}
