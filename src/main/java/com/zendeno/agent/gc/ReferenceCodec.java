/*
 * Packs a reference count, a reference kind and an index into one long and extracts each part
 * again with masks. pack is the only writer, and countOf, typeOf and indexOf are its readers.
 */
package com.zendeno.agent.gc;

/**
 * Packed encoding for reference {@code (count, type, index)} triples.
 * <p>
 * Format (64 bits):
 * - bits 32-61 = count (30 bits)
 * - bits 0-31 = index (32 bits)
 * - high 2 bits = type identifier (SOFT / WEAK / FINAL / PHANTOM)
 */
public class ReferenceCodec {

   public static final long SOFT_TAG = 0L;
   public static final long WEAK_TAG = 0x4000_0000_0000_0000L;
   public static final long FINAL_TAG = 0x8000_0000_0000_0000L;
   public static final long PHANTOM_TAG = 0xC000_0000_0000_0000L;

   private static final long INDEX_MASK = 0x0000_0000_FFFFFFFFL;
   private static final long MAX_COUNT = 0x3FFF_FFFFL;
   private static final long COUNT_MASK = 0x3FFF_FFFF_0000_0000L;
   private static final long TYPE_MASK = 0xC000_0000_0000_0000L;

   public static final String SOFT_NAME = "Soft reference";
   public static final String WEAK_NAME = "Weak reference";
   public static final String FINAL_NAME = "Final reference";
   public static final String PHANTOM_NAME = "Phantom reference";

   /**
    * Pack reference metadata into a compact long.
    */
   public static long pack(int count, String type, long index) {
      // Counts above 30 bits are not truncated; the whole result becomes 0.
      if (count > MAX_COUNT) {
         return 0L;
      }
      // Indices above 32 bits are clamped to 0xFFFFFFFF so they cannot spill into the count bits.
      if (index > INDEX_MASK) {
         index = INDEX_MASK;
      }
      long countPart = (long) count << 32;
      // Example: pack(3, WEAK_NAME, 7) gives 0x4000_0003_0000_0007, from which countOf returns 3,
      // typeOf WEAK_TAG and indexOf 7.
      return countPart | typeTag(type) | index;
   }

   /**
    * Unrecognized names map to WEAK_TAG; the string switch requires a non-null type.
    */
   private static long typeTag(String type) {
      switch (type) {
         case SOFT_NAME:
            return SOFT_TAG;
         case WEAK_NAME:
            return WEAK_TAG;
         case FINAL_NAME:
            return FINAL_TAG;
         case PHANTOM_NAME:
            return PHANTOM_TAG;
         default:
            return WEAK_TAG;
      }
   }

   public static int countOf(long ref) {
      return (int) ((ref & COUNT_MASK) >> 32);
   }

   public static long typeOf(long ref) {
      return ref & TYPE_MASK;
   }

   public static long indexOf(long ref) {
      return ref & INDEX_MASK;
   }
}
