/*
 * Holds one tracked value: an array of description strings plus an object type and a value type.
 * It moves through a binary stream as a count, that many UTF strings, then two integer codes. The
 * static converters map each enum to a fixed code and back, throwing IllegalArgumentException for
 * anything else. MetaDataImpl uses the object-type pair for its trackable objects, so these codes
 * are part of the stored format in both classes.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class TrackingInfo
{
	/**
	 * Stream codes for object types; changing a value alters how previously written data reads
	 * back.
	 */
	static final int OBJECT_TYPE_CONTROL_OBJECT_ID = 1;
	static final int OBJECT_TYPE_CONTROL_OBJECT_DESCRIPTION = 2;
	static final int OBJECT_TYPE_HOTSPOT = 3;

	/**
	 * Value type codes; AVERAGE pairs with ProbeValueType.TIMES.
	 */
	static final int VALUE_TYPE_AVERAGE = 1;
	static final int VALUE_TYPE_COUNT = 2;
	static final int VALUE_TYPE_THROUGHPUT = 3;

	private String[] descriptions;
	private ProbeObjectType objectType = ProbeObjectType.HOTSPOT;
	private ProbeValueType valueType = ProbeValueType.COUNT;

	/**
	 * Defaults to HOTSPOT and COUNT with descriptions left null; descriptions must be set before
	 * write, which reads their length.
	 */
	public TrackingInfo()
	{
	}

	/**
	 * Rejects any null argument and stores the array as given, without copying it.
	 */
	public TrackingInfo(String[] descriptions, ProbeObjectType objectType, ProbeValueType valueType)
	{
		if (descriptions == null)
			throw new IllegalArgumentException("description is null");
		if (objectType == null)
			throw new IllegalArgumentException("objectType is null");
		if (valueType == null)
			throw new IllegalArgumentException("valueType is null");

		this.descriptions = descriptions;
		this.objectType = objectType;
		this.valueType = valueType;
	}

	public void write(DataOutput out) throws IOException
	{
		out.writeInt(descriptions.length);
		for (String description : descriptions)
			out.writeUTF(description);
		out.writeInt(getObjectTypeIntValue(objectType));
		out.writeInt(getValueTypeIntValue(valueType));
	}

	/**
	 * The version is not consulted, so this layout holds for every format passed in.
	 */
	public void read(DataInput in, int version) throws IOException
	{
		int length = in.readInt();
		descriptions = new String[length];
		for (int i = 0; i < length; i++)
			descriptions[i] = in.readUTF();
		objectType = getObjectTypeFromIntValue(in.readInt());
		valueType = getValueTypeFromIntValue(in.readInt());
	}

	public String[] getDescriptions()
	{
		return descriptions;
	}

	public ProbeObjectType getObjectType()
	{
		return objectType;
	}

	public ProbeValueType getValueType()
	{
		return valueType;
	}

	public void setDescriptions(String[] descriptions)
	{
		this.descriptions = descriptions;
	}

	public void setObjectType(ProbeObjectType objectType)
	{
		this.objectType = objectType;
	}

	public void setValueType(ProbeValueType valueType)
	{
		this.valueType = valueType;
	}

	@Override
	public String toString()
	{
		return "TrackingInfo{" +
			"description=" + (descriptions == null ? null : Arrays.asList(descriptions)) +
			", objectType=" + objectType +
			", valueType=" + valueType +
			'}';
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		TrackingInfo that = (TrackingInfo)o;

		if (!Arrays.equals(descriptions, that.descriptions))
			return false;
		if (objectType != null ? !objectType.equals(that.objectType) : that.objectType != null)
			return false;
		if (valueType != null ? !valueType.equals(that.valueType) : that.valueType != null)
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		int result;
		// Combines the same three fields that equals checks, so equal instances hash alike.
		result = (descriptions != null ? Arrays.hashCode(descriptions) : 0);
		result = 31 * result + (objectType != null ? objectType.hashCode() : 0);
		result = 31 * result + (valueType != null ? valueType.hashCode() : 0);
		return result;
	}

	/**
	 * Inverse of getValueTypeIntValue: 1 gives TIMES, 3 gives THROUGHPUT, and any other code, such
	 * as 4, throws.
	 */
	public static ProbeValueType getValueTypeFromIntValue(int t)
	{
		switch (t)
		{
		case VALUE_TYPE_AVERAGE:
			return ProbeValueType.TIMES;

		case VALUE_TYPE_COUNT:
			return ProbeValueType.COUNT;

		case VALUE_TYPE_THROUGHPUT:
			return ProbeValueType.THROUGHPUT;
		}

		throw new IllegalArgumentException("unknown value type " + t);
	}

	public static int getValueTypeIntValue(ProbeValueType type)
	{
		if (type == ProbeValueType.TIMES)
			return VALUE_TYPE_AVERAGE;
		if (type == ProbeValueType.COUNT)
			return VALUE_TYPE_COUNT;
		if (type == ProbeValueType.THROUGHPUT)
			return VALUE_TYPE_THROUGHPUT;

		throw new IllegalArgumentException("unknown value type " + type);
	}

	public static ProbeObjectType getObjectTypeFromIntValue(int t)
	{
		switch (t)
		{
		case OBJECT_TYPE_CONTROL_OBJECT_ID:
			return ProbeObjectType.CONTROL_OBJECT_FROM_ID;

		case OBJECT_TYPE_CONTROL_OBJECT_DESCRIPTION:
			return ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION;

		case OBJECT_TYPE_HOTSPOT:
			return ProbeObjectType.HOTSPOT;
		}

		throw new IllegalArgumentException("unknown object type " + t);
	}

	public static int getObjectTypeIntValue(ProbeObjectType type)
	{
		// Matches by identity; null or any other type throws, which also stops MetaDataImpl.write
		// midway.
		if (type == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION)
			return OBJECT_TYPE_CONTROL_OBJECT_DESCRIPTION;
		if (type == ProbeObjectType.CONTROL_OBJECT_FROM_ID)
			return OBJECT_TYPE_CONTROL_OBJECT_ID;
		if (type == ProbeObjectType.HOTSPOT)
			return OBJECT_TYPE_HOTSPOT;

		throw new IllegalArgumentException("unknown object type " + type);
	}
}
