/*
 * Holds one captured set of collector measurements (memory pools, heap and metaspace summaries,
 * phase pauses, four long arrays, flag values and extra values) and converts it to and from a
 * binary stream. write emits each part as a count followed by its items, and the DataInput
 * constructor reads them back in exactly that order. Any change to one side must be mirrored on
 * the other.
 */
package com.zendeno.agent.gc.data;

import com.zendeno.agent.mbean.ValueCodec;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GcSnapshot {

   /**
    * Shared instance with every array and map empty and compressed false, so isEmpty returns true
    * for it.
    */
   public static final GcSnapshot EMPTY = new GcSnapshot(false, new MemoryPoolRecord[0], new HeapSummary[0],
           new MetaspaceSummary[0], new PhasePause[0],
           new long[0], new long[0], new long[0], new long[0],
           Collections.emptyMap(), Collections.emptyMap());
   private final MemoryPoolRecord[] pools;
   private final HeapSummary[] heapSummaries;
   private final MetaspaceSummary[] metaspaceSummaries;
   private final PhasePause[] phasePauses;
   private final long[] durations;
   private final long[] counts;
   private final long[] sizes;
   private final long[] limits;
   private final Map<String, NamedValue> namedValues;
   private final Map<String, Object> extras;
   private final boolean compressed;

   /**
    * Each section count is checked by readSize, and nested records consume their own bytes through
    * their stream constructors; a stream that ends early surfaces as an IOException from the
    * DataInput.
    */
   public GcSnapshot(DataInput dataInputStream, int version) throws IOException {
      compressed = dataInputStream.readBoolean();
      int poolCount = readSize(dataInputStream);
      List<MemoryPoolRecord> poolList = new ArrayList<>();
      for (int i = 0; i < poolCount; i++) {
         poolList.add(new MemoryPoolRecord(dataInputStream));
      }
      pools = poolList.toArray(new MemoryPoolRecord[0]);
      int heapSummaryCount = readSize(dataInputStream);
      List<HeapSummary> heapSummaryList = new ArrayList<>();
      for (int i = 0; i < heapSummaryCount; i++) {
         heapSummaryList.add(new HeapSummary(dataInputStream, version));
      }
      heapSummaries = heapSummaryList.toArray(new HeapSummary[0]);
      int metaspaceSummaryCount = readSize(dataInputStream);
      List<MetaspaceSummary> metaspaceSummaryList = new ArrayList<>();
      for (int i = 0; i < metaspaceSummaryCount; i++) {
         metaspaceSummaryList.add(new MetaspaceSummary(dataInputStream, version));
      }
      metaspaceSummaries = metaspaceSummaryList.toArray(new MetaspaceSummary[0]);

      int phasePauseCount = readSize(dataInputStream);
      List<PhasePause> phasePauseList = new ArrayList<>();
      for (int i = 0; i < phasePauseCount; i++) {
         phasePauseList.add(new PhasePause(dataInputStream, version));
      }
      phasePauses = phasePauseList.toArray(new PhasePause[0]);

      durations = readLongArray(dataInputStream);
      counts = readLongArray(dataInputStream);
      sizes = readLongArray(dataInputStream);
      limits = readLongArray(dataInputStream);

      namedValues = readNamedValues(dataInputStream);
      extras = readExtras(dataInputStream);
   }

   /**
    * Stores the given arrays and maps as they are, without copying, so later changes by the caller
    * show through the getters.
    */
   public GcSnapshot(boolean compressed, MemoryPoolRecord[] pools, HeapSummary[] heapSummaries, MetaspaceSummary[] metaspaceSummaries, PhasePause[] phasePauses, long[] durations, long[] counts, long[] sizes, long[] limits, Map<String, NamedValue> namedValues, Map<String, Object> extras) {
      this.compressed = compressed;
      this.pools = pools;
      this.heapSummaries = heapSummaries;
      this.metaspaceSummaries = metaspaceSummaries;
      this.phasePauses = phasePauses;
      this.durations = durations;
      this.counts = counts;
      this.sizes = sizes;
      this.limits = limits;
      this.namedValues = namedValues;
      this.extras = extras;
   }

   /**
    * Counts go out with writeInt, and the four long arrays and two maps use the helpers below; map
    * keys go through writeUTF, which limits each key to 65535 encoded bytes.
    */
   public void write(DataOutputStream dataOutputStream) throws IOException {
      dataOutputStream.writeBoolean(compressed);
      dataOutputStream.writeInt(pools.length);
      for (MemoryPoolRecord pool : pools) {
         pool.write(dataOutputStream);
      }
      dataOutputStream.writeInt(heapSummaries.length);
      for (HeapSummary heapSummary : heapSummaries) {
         heapSummary.write(dataOutputStream);
      }
      dataOutputStream.writeInt(metaspaceSummaries.length);
      for (MetaspaceSummary metaspaceSummary : metaspaceSummaries) {
         metaspaceSummary.write(dataOutputStream);
      }

      dataOutputStream.writeInt(phasePauses.length);
      for (PhasePause phasePause : phasePauses) {
         phasePause.write(dataOutputStream);
      }

      writeLongArray(dataOutputStream, durations);
      writeLongArray(dataOutputStream, counts);
      writeLongArray(dataOutputStream, sizes);
      writeLongArray(dataOutputStream, limits);
      writeNamedValues(dataOutputStream, namedValues);
      writeExtras(dataOutputStream, extras);
   }

   /**
    * Returns the internal array itself; the other getters do the same for their arrays and maps.
    */
   public MemoryPoolRecord[] getPools() {
      return pools;
   }

   public HeapSummary[] getHeapSummaries() {
      return heapSummaries;
   }

   public MetaspaceSummary[] getMetaspaceSummaries() {
      return metaspaceSummaries;
   }

   public PhasePause[] getPhasePauses() {
      return phasePauses;
   }

   public long[] getDurations() {
      return durations;
   }

   public long[] getCounts() {
      return counts;
   }

   public long[] getSizes() {
      return sizes;
   }

   public long[] getLimits() {
      return limits;
   }

   public Map<String, NamedValue> getNamedValues() {
      return namedValues;
   }

   public Map<String, Object> getExtras() {
      return extras;
   }

   /**
    * All ten collections must be empty and compressed must be false; a snapshot with only
    * compressed set counts as non-empty.
    */
   public boolean isEmpty() {
      return pools.length == 0 && heapSummaries.length == 0 && metaspaceSummaries.length == 0 && phasePauses.length == 0 &&
              durations.length == 0 && counts.length == 0 && sizes.length == 0 && limits.length == 0 &&
              namedValues.isEmpty() && extras.isEmpty() && !compressed;
   }

   public boolean isCompressed() {
      return compressed;
   }

   public static void writeLongArray(DataOutput dataOutputStream, long[] array) throws IOException {
      dataOutputStream.writeInt(array.length);
      for (long i : array) {
         dataOutputStream.writeLong(i);
      }
   }

   /**
    * Capacity starts at min(size, 1024) and doubles as elements arrive instead of trusting size up
    * front, so a bogus large size fails at end of stream rather than through a huge allocation.
    */
   public static long[] readLongArray(DataInput dataInputStream) throws IOException {
      int size = readSize(dataInputStream);
      long[] result = new long[Math.min(size, 1024)];
      for (int i = 0; i < size; i++) {
         if (i == result.length) {
            // Example: for size 3000 the array grows from 1024 to 2048 at i=1024, then to
            // min(3000, 4096)=3000 at i=2048; the 2L keeps the doubling from overflowing int.
            result = Arrays.copyOf(result, (int) Math.min(size, result.length * 2L));
         }
         result[i] = dataInputStream.readLong();
      }
      return result;
   }

   /**
    * Rejects negative counts, which readInt can yield from corrupt input, with an IOException;
    * zero is allowed and gives an empty section.
    */
   private static int readSize(DataInput dataInputStream) throws IOException {
      int size = dataInputStream.readInt();
      if (size < 0) {
         throw new IOException("Invalid array size: " + size);
      }
      return size;
   }

   public static Map<String, Object> readExtras(DataInput dataInputStream) throws IOException {
      Map<String, Object> result = new HashMap<>();
      // Unlike the array sections this count skips readSize, so a negative value just yields an
      // empty map; values are decoded by ValueCodec in the order writeExtras wrote them.
      int size = dataInputStream.readInt();
      for (int i = 0; i < size; i++) {
         result.put(dataInputStream.readUTF(), ValueCodec.readValue(dataInputStream));
      }
      return result;
   }

   public static void writeExtras(DataOutput dataOutputStream, Map<String, Object> values) throws IOException {
      dataOutputStream.writeInt(values.size());
      for (Map.Entry<String, Object> entry : values.entrySet()) {
         dataOutputStream.writeUTF(entry.getKey());
         ValueCodec.writeValue(dataOutputStream, entry.getValue(), true);
      }
   }

   /**
    * Each entry is a UTF key followed by a NamedValue body; a repeated key keeps the last value
    * read.
    */
   public static Map<String, NamedValue> readNamedValues(DataInput dataInputStream) throws IOException {
      Map<String, NamedValue> result = new HashMap<>();
      int size = dataInputStream.readInt();
      for (int i = 0; i < size; i++) {
         result.put(dataInputStream.readUTF(), new NamedValue(dataInputStream));
      }
      return result;
   }

   /**
    * The written entry count is values.size(), which the readInt loop in readNamedValues relies
    * on.
    */
   public static void writeNamedValues(DataOutput dataOutputStream, Map<String, NamedValue> values) throws IOException {
      dataOutputStream.writeInt(values.size());
      for (Map.Entry<String, NamedValue> entry : values.entrySet()) {
         dataOutputStream.writeUTF(entry.getKey());
         entry.getValue().write(dataOutputStream);
      }
   }

}
