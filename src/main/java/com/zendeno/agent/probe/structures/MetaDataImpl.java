/*
 * Collects a probe's metadata through chained setters that each return this, and moves it to and
 * from a binary stream. Value telemetries share one list and take consecutive indices from
 * telemetryCount. The count, throughput and average-duration kinds are also indexed by custom type
 * number. Sum groups map custom type numbers to a position in sumNames. write emits every field in
 * the newest layout, and read consumes the same sequence but skips blocks the given format version
 * lacks, so the order of the two methods must stay in step.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.StringTable;
import com.zendeno.agent.util.StreamArrays;
import com.zendeno.agent.util.collections.primitive.DescriptorCollector;
import com.zendeno.agent.util.collections.primitive.HashKeyValueMap;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MetaDataImpl extends ProbeMetaData
{
	/**
	 * Placeholder held in description until description(String) or read replaces it.
	 */
	public static final String MSG_NO_DESCRIPTION = "[No description set]";

	private String name;
	private String description = MSG_NO_DESCRIPTION;
	/**
	 * Set to the probe name by the named constructor; payloadName(String) overrides it.
	 */
	private String payloadName;

	private boolean payload;
	private boolean recordEvents;
	private boolean telemetry;
	private boolean controlObjectView;
	private boolean deferredOperations;
	private boolean secondaryPayloads;

	private List<AdditionalDataDescriptor> additionalControlObjectData = new ArrayList<AdditionalDataDescriptor>();
	private List<TelemetryDescriptor> telemetries = new ArrayList<TelemetryDescriptor>();
	/**
	 * Grows by one for each addSumGroup call; a custom type's sum group index is a position in
	 * this array.
	 */
	private String[] sumNames = new String[0];

	/**
	 * Next index handed to a value telemetry. read restores it from the stream so that later
	 * additions continue the numbering.
	 */
	private int telemetryCount;
	/**
	 * Counts only custom telemetries, which also take an index from telemetryCount, so it never
	 * exceeds that total through these adders.
	 */
	private int customTelemetryCount;

	private boolean annotatePayloads;
	private boolean formatPayloadOperation;
	private boolean uncappedEvents;
	private boolean untimed;
	private boolean heapWalkerControlObject;
	/**
	 * Starts true, so streams older than format 54 leave payload hotspots on; isPayloadHotspots
	 * still reports false while payload is off.
	 */
	private boolean payloadHotspots = true;

	private boolean uncappedPayloads;
	private boolean async;

	/**
	 * Being a set, the repeated adds from payload and controlObjectView store each type once.
	 */
	private final Set<ProbeObjectType> trackableObjects = new HashSet<ProbeObjectType>();

	/**
	 * Filled only by the built-in telemetry adders; neither write nor read touches it.
	 */
	private transient DescriptorCollector<TelemetryDescriptor[]> customTypeToTelemetryDescriptors =
		 new HashKeyValueMap<TelemetryDescriptor[]>();

	/**
	 * Maps a custom type number to its index in sumNames; like the map above, it is not part of
	 * the stream.
	 */
	private transient DescriptorCollector<Integer> customTypeToSumGroupIndex = new HashKeyValueMap<Integer>();

	private EventDescriptor eventMetaData = new EventDescriptor();
	/**
	 * Extra event descriptors written after all flags, read only from format 47 on.
	 */
	private List<EventDescriptor> specialEventMetaData = new ArrayList<EventDescriptor>();


	/**
	 * Leaves name null until read sets it.
	 */
	public MetaDataImpl()
	{
	}

	/**
	 * Rejects a null name and uses the name as the initial payload name too.
	 */
	public MetaDataImpl(String name)
	{
		if (name == null)
			throw new IllegalArgumentException("name must not be null");
		this.name = name;
		payloadName = name;
	}

	/**
	 * Field order here defines the stream format and must mirror read step for step; unlike read,
	 * nothing here depends on a version.
	 */
	public void write(DataOutputStream out) throws IOException
	{
		out.writeUTF(name);
		out.writeUTF(description);
		out.writeUTF(payloadName);
		out.writeUTF(eventMetaData.getOpenLabel());
		out.writeUTF(eventMetaData.getCloseLabel());
		out.writeBoolean(payload);
		out.writeBoolean(recordEvents);
		out.writeBoolean(telemetry);
		out.writeBoolean(controlObjectView);
		out.writeBoolean(deferredOperations);
		out.writeBoolean(secondaryPayloads);

		synchronized (trackableObjects)
		{
			out.writeInt(trackableObjects.size());
			// Each type goes out as its TrackingInfo integer code, which read turns back into the
			// enum.
			for (ProbeObjectType trackableObject : trackableObjects)
				out.writeInt(TrackingInfo.getObjectTypeIntValue(trackableObject));
		}

		// The kind travels as an integer code, which read turns back with codeToKind.
		out.writeInt(EventDescriptor.kindToCode(eventMetaData.getKind()));
		eventMetaData.writeDescriptors(out);

		out.writeInt(additionalControlObjectData.size());
		for (AdditionalDataDescriptor controlObjectData : additionalControlObjectData)
			controlObjectData.write(out);

		out.writeInt(telemetries.size());
		for (TelemetryDescriptor telemetry : telemetries)
			telemetry.write(out);

		// Sum names, then the event's subtype names, labels and codes, all through StreamArrays in
		// the order read expects.
		StreamArrays.writeStrings(out, sumNames);
		StreamArrays.writeStrings(out, eventMetaData.getSubtypeNames());
		StreamArrays.writeStrings(out, eventMetaData.getSubtypeLabels());
		StreamArrays.writeInts(out, eventMetaData.getSubtypeCodes());

		// Flags from later formats follow in the order read gates them: 36, then 38, 54 and 59.
		out.writeBoolean(formatPayloadOperation);
		out.writeBoolean(uncappedEvents);
		out.writeBoolean(untimed);
		out.writeBoolean(heapWalkerControlObject);
		out.writeBoolean(payloadHotspots);
		out.writeBoolean(uncappedPayloads);
		out.writeBoolean(async);

		// Special events come last, matching the version 47 block that read handles after the
		// version 59 flag.
		out.writeInt(specialEventMetaData.size());
		for (EventDescriptor e : specialEventMetaData)
			e.write(out);
	}

	// fields added in later format versions are only read if the stream version contains them
	public void read(DataInput in, String configKey, int versionNumber) throws IOException
	{
		// name is kept as read, while the description, payload name and open and close labels pass
		// through StringTable.translate.
		name = in.readUTF();
		description = StringTable.translate(in.readUTF());
		payloadName = StringTable.translate(in.readUTF());
		eventMetaData.setOpenLabel(StringTable.translate(in.readUTF()));
		eventMetaData.setCloseLabel(StringTable.translate(in.readUTF()));
		payload = in.readBoolean();
		recordEvents = in.readBoolean();
		telemetry = in.readBoolean();
		controlObjectView = in.readBoolean();
		// Streams before format 32 carry no deferred-operation, secondary-payload or
		// trackable-object data, so those keep their current values.
		if (versionNumber >= 32)
		{
			deferredOperations = in.readBoolean();
			secondaryPayloads = in.readBoolean();

			int trackableObjectCount = in.readInt();
			// An unknown code makes TrackingInfo throw IllegalArgumentException, which aborts the
			// read.
			for (int i = 0; i < trackableObjectCount; i++)
				trackableObjects.add(TrackingInfo.getObjectTypeFromIntValue(in.readInt()));
		}

		eventMetaData.setKind(EventDescriptor.codeToKind(in.readInt()));
		eventMetaData.readDescriptors(in, versionNumber);

		// Appends to the current list, so reading into an instance that already holds entries
		// keeps them alongside the new ones.
		int controlObjectDataCount = in.readInt();
		for (int i = 0; i < controlObjectDataCount; i++)
			additionalControlObjectData.add(AdditionalDataDescriptor.read(in, versionNumber));

		// The returned count becomes telemetryCount, so add calls after reading continue the
		// stream's numbering.
		telemetryCount = TelemetryDescriptor.readDescriptors(telemetries, in, versionNumber);

		sumNames = StreamArrays.readStrings(in);
		eventMetaData.setSubtypeNames(StreamArrays.readStrings(in));
		eventMetaData.setSubtypeLabels(StreamArrays.readStrings(in));
		eventMetaData.setSubtypeCodes(StreamArrays.readInts(in, false));

		// Example: version 35 with configKey builtin.PersistenceProbe sets formatPayloadOperation
		// true, version 35 with any other key leaves it unchanged, and version 36 or later takes
		// the stream value.
		if (versionNumber >= 36)
			formatPayloadOperation = in.readBoolean();
		else if ("builtin.PersistenceProbe".equals(configKey))
			formatPayloadOperation = true;
		if (versionNumber >= 38)
		{
			uncappedEvents = in.readBoolean();
			untimed = in.readBoolean();
			heapWalkerControlObject = in.readBoolean();
		}
		
		// Older streams leave payloadHotspots at its default true and uncappedPayloads false.
		if (versionNumber >= 54)
		{
			payloadHotspots = in.readBoolean();
			uncappedPayloads = in.readBoolean();
		}
		
		if (versionNumber >= 59)
		{
			async = in.readBoolean();
		}
		
		// Checked after the version 59 flag even though 47 is lower, because write puts the
		// special event list last in the stream.
		if (versionNumber >= 47)
		{
			int specialEventMetaDataSize = in.readInt();
			for (int i = 0; i < specialEventMetaDataSize; i++)
				specialEventMetaData.add(new EventDescriptor().read(in, versionNumber));
		}
	}

	public DescriptorCollector<TelemetryDescriptor[]> getCustomTypeToTelemetryDescriptors()
	{
		return customTypeToTelemetryDescriptors;
	}

	public DescriptorCollector getCustomTypeToSumGroupIndex()
	{
		return customTypeToSumGroupIndex;
	}

	/**
	 * The count, throughput and duration adders each take the next index and register the
	 * descriptor under every given custom type number.
	 */
	public ProbeMetaData addCountTelemetry(String name, int[] customTypeNumbers, String group, boolean hidden)
	{
		addBuiltInTelemetry(new TelemetryDescriptor(3,
			telemetryCount++, name, Unit.PER_SECOND, 0, group, hidden, false), customTypeNumbers);
		return this;
	}

	public ProbeMetaData addThroughputTelemetry(String name, int[] customTypeNumbers, String group, boolean hidden,
		boolean stacked)
	{
		addBuiltInTelemetry(new TelemetryDescriptor(4,
			telemetryCount++, name, Unit.BYTES, 0, group, hidden, stacked), customTypeNumbers);
		return this;
	}

	public ProbeMetaData addAverageDurationTelemetry(String name, int[] customTypeNumbers, String group, boolean hidden)
	{
		addBuiltInTelemetry(new TelemetryDescriptor(5,
			telemetryCount++, name, Unit.MICROSECONDS, 0, group, hidden, false), customTypeNumbers);
		return this;
	}

	/**
	 * Appends td to each custom type's array by copying it into one a slot longer, so type 7
	 * holding [A] becomes [A, B]. All listed types share the same descriptor object, but it enters
	 * telemetries only once. A type number repeated in customTypeNumbers gets td twice in its
	 * array, and an empty array only adds to the list.
	 */
	private void addBuiltInTelemetry(TelemetryDescriptor td, int[] customTypeNumbers)
	{
		for (int c : customTypeNumbers)
		{
			TelemetryDescriptor[] descriptors = customTypeToTelemetryDescriptors.get(c);
			if (descriptors == null)
				descriptors = new TelemetryDescriptor[1];
			else
			{
				TelemetryDescriptor[] copy = new TelemetryDescriptor[descriptors.length + 1];
				System.arraycopy(descriptors, 0, copy, 0, descriptors.length);
				descriptors = copy;
			}

			descriptors[descriptors.length - 1] = td;

			customTypeToTelemetryDescriptors.put(c, descriptors);
		}
		telemetries.add(td);
	}

	/**
	 * Uses Unit.PLAIN, is never hidden, and takes the next telemetry index.
	 */
	public ProbeMetaData addOpenControlObjectTelemetry(String name, String group)
	{
		telemetries.add(new TelemetryDescriptor(2,
			telemetryCount++, name, Unit.PLAIN, 0, group, false, false));
		return this;
	}

	/**
	 * Both custom overloads bump customTelemetryCount and telemetryCount together.
	 */
	public ProbeMetaData addCustomTelemetry(String name, Unit unit, float scaleFactor, String group, boolean hidden)
	{
		customTelemetryCount++;
		telemetries.add(new TelemetryDescriptor(1, telemetryCount++,
			name, unit, scaleFactor, group, hidden));
		return this;
	}

	/**
	 * Stores an integer scale; the deprecated float overload converts a factor to this form with
	 * getScale.
	 */
	public ProbeMetaData addCustomTelemetry(String name, Unit unit, int scale, String group, boolean hidden)
	{
		customTelemetryCount++;
		telemetries.add(new TelemetryDescriptor(1, telemetryCount++,
			name, unit, scale, group, hidden, false));
		return this;
	}

	@Override
	public ProbeMetaData addOpenControlObjectTelemetry(String name)
	{
		return addOpenControlObjectTelemetry(name, "");
	}

	@Override
	@Deprecated
	public ProbeMetaData addCustomTelemetry(String name, Unit unit, float scaleFactor)
	{
		addCustomTelemetry(name, unit, getScale(scaleFactor), "", false);
		return this;
	}

	/**
	 * Rounds the decimal exponent of the factor: 1000 gives 3, 0.01 gives -2, and 50 gives 2
	 * because log10(50) is about 1.7. Zero is special-cased to 0 because log10(0) is negative
	 * infinity; a negative factor gives NaN, which Math.round turns into 0.
	 */
	private static int getScale(float scaleFactor)
	{
		return scaleFactor == 0 ? 0 : (int)Math.round(Math.log10(scaleFactor));
	}

	@Override
	public ProbeMetaData startTelemetryGroup(String group)
	{
		return startTelemetryGroup(group, false, false);
	}

	public ProbeMetaData startTelemetryGroup(String group, boolean usePercentages, boolean stack)
	{
		return startTelemetryGroup(group, usePercentages, stack, "", false);
	}

	/**
	 * A group entry sits in the same telemetries list as the values but takes no index from
	 * telemetryCount.
	 */
	public ProbeMetaData startTelemetryGroup(String group, boolean usePercentages, boolean stack, String comment, boolean hidden)
	{
		telemetries.add(new TelemetryDescriptor(group, usePercentages, comment, hidden, stack));
		return this;
	}

	public int getCustomTelemetryCount()
	{
		return customTelemetryCount;
	}

	/**
	 * The new group's index is the old array length: with sumNames [a], adding b gives index 1,
	 * and every listed custom type maps to 1. The array is replaced, not resized, so an array
	 * returned earlier by getSumNames keeps the old contents.
	 */
	public ProbeMetaData addSumGroup(String name, int[] customTypeNumbers)
	{
		Integer customSumValueIndex = sumNames.length;
		String[] newSumNames = new String[sumNames.length + 1];
		System.arraycopy(sumNames, 0, newSumNames, 0, sumNames.length);
		newSumNames[sumNames.length] = name;
		sumNames = newSumNames;

		for (int c : customTypeNumbers)
			customTypeToSumGroupIndex.put(c, customSumValueIndex);

		return this;
	}

	public String[] getSumNames()
	{
		return sumNames;
	}

	public EventDescriptor getEventMetaData()
	{
		return eventMetaData;
	}

	@Override
	public ProbeMetaData addAdditionalData(String name, DataType type)
	{
		return addAdditionalData(name, type, false);
	}

	public ProbeMetaData addAdditionalData(String name, DataType type, boolean hidden)
	{
		eventMetaData.addDescriptor(name, type, hidden);
		return this;
	}

	@Override
	public ProbeMetaData addAdditionalControlObjectData(String name, DataType type, boolean hidden)
	{
		additionalControlObjectData.add(new AdditionalDataDescriptor(name, type, hidden, false));
		return this;
	}

	/**
	 * Returns the live list, so changes by callers alter what write serializes.
	 */
	public List<AdditionalDataDescriptor> getAdditionalControlObjectData()
	{
		return additionalControlObjectData;
	}

	public List<TelemetryDescriptor> getTelemetries()
	{
		return telemetries;
	}

	@Override
	public ProbeMetaData customTypeNames(String... names)
	{
		// Replaces the event's subtype names, which write emits right after the sum names.
		eventMetaData.setSubtypeNames(names);
		return this;
	}

	public boolean isControlObjectView()
	{
		return controlObjectView;
	}

	@Override
	public ProbeMetaData controlObjectView(boolean controlObjectView)
	{
		// Both control-object tracking types are registered whatever the flag value, so passing
		// false still leaves them in the trackable set.
		this.controlObjectView = controlObjectView;

		addTrackableObject(ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION);
		addTrackableObject(ProbeObjectType.CONTROL_OBJECT_FROM_ID);

		return this;
	}

	@Override
	public ProbeMetaData customColors(int... colors)
	{
		eventMetaData.setSubtypeCodes(colors);
		return this;
	}

	public boolean isPayload()
	{
		return payload;
	}

	@Override
	public ProbeMetaData payload(boolean payload)
	{
		this.payload = payload;

		// HOTSPOT tracking is added even when payload is false.
		addTrackableObject(ProbeObjectType.HOTSPOT);

		return this;
	}

	public boolean isRecordEvents()
	{
		return recordEvents;
	}

	@Override
	public ProbeMetaData events(boolean events)
	{
		recordEvents = events;
		return this;
	}

	public boolean isTelemetry()
	{
		return telemetry;
	}

	@Override
	public ProbeMetaData telemetry(boolean telemetry)
	{
		this.telemetry = telemetry;
		return this;
	}

	public ProbeMetaData deferredOperations(boolean deferredOperations)
	{
		this.deferredOperations = deferredOperations;
		return this;
	}

	public boolean isDeferredOperations()
	{
		return deferredOperations;
	}

	public boolean isSecondaryPayloads()
	{
		return secondaryPayloads;
	}

	public ProbeMetaData secondaryPayloads(boolean secondaryPayloads)
	{
		this.secondaryPayloads = secondaryPayloads;
		return this;
		
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public String getPayloadName()
	{
		return payloadName;
	}

	@Override
	public ProbeMetaData payloadName(String payloadName)
	{
		this.payloadName = payloadName;
		return this;
	}

	@Override
	public ProbeMetaData openTypeName(String openTypeName)
	{
		eventMetaData.setOpenLabel(openTypeName);
		return this;
	}

	@Override
	public ProbeMetaData closeTypeName(String closeTypeName)
	{
		eventMetaData.setCloseLabel(closeTypeName);
		return this;
	}

	@Override
	public ProbeMetaData description(String metaDataDescription)
	{
		description = metaDataDescription;
		return this;
	}

	/**
	 * Returns the live set that write iterates.
	 */
	public Collection getTrackableObjects()
	{
		return trackableObjects;
	}

	public ProbeMetaData addTrackableObject(ProbeObjectType trackableObjectType)
	{
		trackableObjects.add(trackableObjectType);
		return this;
	}

	@Override
	public ProbeMetaData recordOnStartup(boolean enabled)
	{
		// Ignores the flag and stores nothing.
		return this;
	}

	public boolean isAnnotatePayloads()
	{
		return annotatePayloads;
	}

	@Override
	public ProbeMetaData annotatePayloads(boolean annotatePayloads)
	{
		this.annotatePayloads = annotatePayloads;
		return this;
	}

	public int getTelemetryCount()
	{
		return telemetryCount;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		MetaDataImpl that = (MetaDataImpl)o;

		// Compares the flags, lists, sum names, names and event descriptor. It leaves out
		// description, controlObjectView, annotatePayloads, formatPayloadOperation,
		// heapWalkerControlObject, async, the trackable objects, the special events and the
		// counters, so instances differing only there are equal.
		if (uncappedEvents != that.uncappedEvents)
			return false;
		if (untimed != that.untimed)
			return false;
		if (payloadHotspots != that.payloadHotspots)
			return false;
		if (uncappedPayloads != that.uncappedPayloads)
			return false;
		if (payload != that.payload)
			return false;
		if (telemetry != that.telemetry)
			return false;
		if (deferredOperations != that.deferredOperations)
			return false;
		if (secondaryPayloads != that.secondaryPayloads)
			return false;
		if (recordEvents != that.recordEvents)
			return false;
		if (additionalControlObjectData != null ? !additionalControlObjectData.equals(that.additionalControlObjectData) :
			that.additionalControlObjectData != null)
			return false;
		if (!Arrays.equals(sumNames, that.sumNames))
			return false;
		if (name != null ? !name.equals(that.name) : that.name != null)
			return false;
		if (payloadName != null ? !payloadName.equals(that.payloadName) : that.payloadName != null)
			return false;
		if (telemetries != null ? !telemetries.equals(that.telemetries) : that.telemetries != null)
			return false;
		return eventMetaData.equals(that.eventMetaData);

	}

	@Override
	public int hashCode()
	{
		// Uses only name, which equals always requires to match, so equal instances hash alike.
		return name == null ? 0 : name.hashCode();
	}

	public boolean isFormatPayloadOperation()
	{
		return formatPayloadOperation;
	}

	public MetaDataImpl formatPayloadOperation(boolean formatPayloadOperation)
	{
		this.formatPayloadOperation = formatPayloadOperation;
		return this;
	}

	public boolean isUncappedEvents()
	{
		return uncappedEvents;
	}

	public MetaDataImpl uncappedEvents(boolean uncappedEvents)
	{
		this.uncappedEvents = uncappedEvents;
		return this;
	}

	public boolean isUntimed()
	{
		return untimed;
	}

	public MetaDataImpl untimed(boolean untimed)
	{
		this.untimed = untimed;
		return this;
	}

	public boolean isPayloadHotspots()
	{
		// Both flags must be set; with the default payloadHotspots of true, this reduces to
		// payload.
		return payload && payloadHotspots;
	}

	public MetaDataImpl payloadHotspots(boolean payloadHotspots)
	{
		this.payloadHotspots = payloadHotspots;
		return this;
	}
	
	public boolean isUncappedPayloads()
	{
		return uncappedPayloads;
	}

	public MetaDataImpl uncappedPayloads(boolean uncappedPayloads)
	{
		this.uncappedPayloads = uncappedPayloads;
		return this;
	}

	public boolean isHeapWalkerControlObject()
	{
		return heapWalkerControlObject;
	}

	public MetaDataImpl heapWalkerControlObject(boolean heapWalkerControlObject)
	{
		this.heapWalkerControlObject = heapWalkerControlObject;
		return this;
	}
	
	public void addSpecialEventMetaData(EventDescriptor eventMetaData)
	{
		// Appends without checks; write emits these entries after all flags.
		specialEventMetaData.add(eventMetaData);
	}
	
	public List<EventDescriptor> getSpecialEventMetaData()
	{
		return specialEventMetaData;
	}

	public MetaDataImpl async(boolean async)
	{
		this.async = async;
		return this;
	}

	public boolean isAsync()
	{
		return async;
	}
}
