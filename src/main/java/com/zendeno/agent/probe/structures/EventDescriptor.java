/*
 * Holds the metadata for one event type: its kind, the list of additional-data descriptors, the
 * subtype names, codes and labels, and the open and close labels, and reads and writes them as a
 * binary block. Setters return this so descriptors can be built by chaining, and addDescriptor
 * also switches the kind to FLEXIBLE. read and write use the same field order, storing the kind as
 * an int through kindToCode and codeToKind and delegating each descriptor to
 * AdditionalDataDescriptor. labelFor and findCategory map subtype numbers and event names back to
 * subtype entries.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.StringTable;
import com.zendeno.agent.probe.events.EventKind;
import com.zendeno.agent.util.StreamArrays;
import com.zendeno.api.agent.probe.DataType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventDescriptor {

    /**
     * Stream codes for the three EventKind values, shared by kindToCode and codeToKind.
     */
    private static final int CODE_1 = 1;

    private static final int CODE_2 = 2;

    private static final int CODE_3 = 3;
    
    /**
     * Replaced as a whole by setDescriptors and cleared in place by readDescriptors.
     */
    private List<AdditionalDataDescriptor> descriptors = new ArrayList<>();

    private String[] subtypeNames;

    private int[] subtypeCodes;

    private String[] subtypeLabels;

    private String openLabel = "Open";

    private String closeLabel = "Close";

    /**
     * These defaults apply until read or a setter replaces them.
     */
    private EventKind kind = EventKind.DURATION_ONLY;

    public List<AdditionalDataDescriptor> getDescriptors() {
        return descriptors;
    }

    public EventDescriptor setDescriptors(List<AdditionalDataDescriptor> descriptors) {
        this.descriptors = descriptors;
        return this;
    }

    public String[] getSubtypeNames() {
        return subtypeNames;
    }

    public EventDescriptor setSubtypeNames(String... subtypeNames) {
        this.subtypeNames = subtypeNames;
        return this;
    }

    public int[] getSubtypeCodes() {
        return subtypeCodes;
    }

    public EventDescriptor setSubtypeCodes(int... subtypeCodes) {
        this.subtypeCodes = subtypeCodes;
        return this;
    }

    public String[] getSubtypeLabels() {
        return subtypeLabels;
    }

    public EventDescriptor setSubtypeLabels(String[] subtypeLabels) {
        this.subtypeLabels = subtypeLabels;
        return this;
    }

    public String getOpenLabel() {
        return openLabel;
    }

    public EventDescriptor setOpenLabel(String openLabel) {
        this.openLabel = openLabel;
        return this;
    }

    public String getCloseLabel() {
        return closeLabel;
    }

    public EventDescriptor setCloseLabel(String closeLabel) {
        this.closeLabel = closeLabel;
        return this;
    }

    public EventKind getKind() {
        return kind;
    }

    public EventDescriptor setKind(EventKind kind) {
        this.kind = kind;
        return this;
    }

    /**
     * The descriptor is created with nested false, and the kind becomes FLEXIBLE even if another
     * kind was set before.
     */
    public EventDescriptor addDescriptor(String name, DataType dataType, boolean extended) {
        this.kind = EventKind.FLEXIBLE;
        this.descriptors.add(new AdditionalDataDescriptor(name, dataType, false, extended));
        return this;
    }

    /**
     * Clears the current list before reading, so entries from an earlier read do not survive; a
     * count of 0 leaves it empty.
     */
    public void readDescriptors(DataInput dis, int version) throws IOException {
        int descriptorCount = dis.readInt();
        descriptors.clear();
        for (int i = 0; i < descriptorCount; i++) {
            descriptors.add(AdditionalDataDescriptor.read(dis, version));
        }
    }

    /**
     * @return the index for the subtype whose name corresponds to the
     * beginning of the input string, or -1 if there is no match.
     */
    public int findCategory(String input) {
        // Because getTypeName appends ": ", the input must start with the full name followed by
        // that separator: with names GET and POST, "POST: /x" returns 1 while "POST/x" returns -1.
        // The first matching index wins.
        if (input != null && subtypeNames != null) {
            for (int i = 0; i < subtypeNames.length; i++) {
                if (input.startsWith(getTypeName(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @return the prefix that is used to name events, for events with a subtype
     * that equals number
     */
    public String getTypeName(int number) {
        if (subtypeNames != null && number >= 0 && number < subtypeNames.length) {
            return subtypeNames[number] + ": ";
        } else {
            return "";
        }
    }

    /**
     * Compares all seven fields, with arrays compared element by element; hashCode combines the
     * same fields, so equal descriptors hash alike.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        EventDescriptor that = (EventDescriptor) o;

        if (descriptors != null ? !descriptors.equals(that.descriptors) : that.descriptors != null) {
            return false;
        }
        if (!Arrays.equals(subtypeNames, that.subtypeNames)) {
            return false;
        }
        if (!Arrays.equals(subtypeCodes, that.subtypeCodes)) {
            return false;
        }
        if (!Arrays.equals(subtypeLabels, that.subtypeLabels)) {
            return false;
        }
        if (openLabel != null ? !openLabel.equals(that.openLabel) : that.openLabel != null) {
            return false;
        }
        if (closeLabel != null ? !closeLabel.equals(that.closeLabel) : that.closeLabel != null) {
            return false;
        }
        if (kind != null ? !kind.equals(that.kind) : that.kind != null) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        int result = descriptors != null ? descriptors.hashCode() : 0;
        result = 31 * result + (subtypeNames != null ? Arrays.hashCode(subtypeNames) : 0);
        result = 31 * result + (subtypeCodes != null ? Arrays.hashCode(subtypeCodes) : 0);
        result = 31 * result + (subtypeLabels != null ? Arrays.hashCode(subtypeLabels) : 0);
        result = 31 * result + (openLabel != null ? openLabel.hashCode() : 0);
        result = 31 * result + (closeLabel != null ? closeLabel.hashCode() : 0);
        result = 31 * result + (kind != null ? kind.hashCode() : 0);
        return result;
    }

    /**
     * Throws for any other kind, including null; codeToKind likewise throws for any code but 1, 2
     * and 3.
     */
    public static int kindToCode(EventKind kind) {
        if (kind == EventKind.DURATION_ONLY) {
            return CODE_1;
        }
        if (kind == EventKind.THROUGHPUT) {
            return CODE_2;
        }
        if (kind == EventKind.FLEXIBLE) {
            return CODE_3;
        }
        throw new RuntimeException("unknown type " + kind);
    }

    public static EventKind codeToKind(int code) {
        if (code == CODE_1) {
            return EventKind.DURATION_ONLY;
        }
        if (code == CODE_2) {
            return EventKind.THROUGHPUT;
        }
        if (code == CODE_3) {
            return EventKind.FLEXIBLE;
        }
        throw new RuntimeException("unknown type " + code);
    }

    /**
     * Labels pass through StringTable.translate, and the subtype arrays come last in the order
     * names, labels, codes, matching write.
     */
    public EventDescriptor read(DataInput dis, int version) throws IOException {
        openLabel = StringTable.translate(dis.readUTF());
        closeLabel = StringTable.translate(dis.readUTF());
        kind = EventDescriptor.codeToKind(dis.readInt());

        readDescriptors(dis, version);

        subtypeNames = StreamArrays.readStrings(dis);
        subtypeLabels = StreamArrays.readStrings(dis);
        subtypeCodes = StreamArrays.readInts(dis, false);
        return this;
    }

    public void write(DataOutput dos) throws IOException {
        dos.writeUTF(openLabel);
        dos.writeUTF(closeLabel);
        dos.writeInt(kindToCode(kind));

        writeDescriptors(dos);

        StreamArrays.writeStrings(dos, subtypeNames);
        StreamArrays.writeStrings(dos, subtypeLabels);
        StreamArrays.writeInts(dos, subtypeCodes);
    }

    /**
     * Writes the count first and then each descriptor, the layout readDescriptors expects.
     */
    public void writeDescriptors(DataOutput dos) throws IOException {
        dos.writeInt(descriptors.size());
        for (AdditionalDataDescriptor desc : descriptors) {
            desc.write(dos);
        }
    }
    
    /**
     * Example: 0 gives Default, 1 the open label, 2 the close label and 12 the subtype name at
     * index 2; 3 to 9 give a negative index and so the invalid-type text.
     */
    public String labelFor(int subtype) {
        switch (subtype) {
            case 0:
                return "Default";
            case 1:
                return openLabel;
            case 2:
                return closeLabel;
            default:
                // subtype indices start at 10
                return subtypeName(subtype - 10);
        }
    }

    private String subtypeName(int index) {
        if (subtypeNames != null && index >= 0 && index < subtypeNames.length) {
            return subtypeNames[index];
        } else {
            return "<invalid type " + index + ">";
        }
    }

}
