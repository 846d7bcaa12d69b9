/*
 * Maintains a two-way mapping between probe ids and single-bit int flags, held in one static
 * INSTANCE whose monitor guards both maps and the shared dirty flag. Built-in ids get fixed low
 * bits from flagForId when the instance is built. Other ids receive bits from 20 upward through
 * allocateFlag and give them back with releaseFlag. Every change sets dirty, and writeState
 * streams the mapping as boolean-framed (id, flag) pairs that the DataInput constructor reads back
 * into a separate instance.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.util.collections.primitive.ArrayFilterDecisionCache;
import com.zendeno.agent.util.collections.primitive.FilterDecisionCache;
import com.zendeno.agent.util.collections.primitive.IntEntryIterator;
import com.zendeno.agent.util.collections.primitive.IntIterator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ProbeIdRegistry {
    public static final int FLAG_BIT_0 = 1 << 0;
    public static final int FLAG_BIT_1 = 1 << 1;
    public static final int FLAG_BIT_2 = 1 << 2;
    public static final int FLAG_BIT_3 = 1 << 3;
    public static final int FLAG_BIT_4 = 1 << 4;
    public static final int FLAG_BIT_5 = 1 << 5;
    public static final int FLAG_BIT_6 = 1 << 6;
    public static final int FLAG_BIT_7 = 1 << 7;
    public static final int FLAG_BIT_8 = 1 << 8;
    public static final int FLAG_BIT_9 = 1 << 9;
    public static final int FLAG_BIT_10 = 1 << 10;
    public static final int FLAG_BIT_11 = 1 << 11;
    public static final int FLAG_BIT_12 = 1 << 12;
    public static final int FLAG_BIT_13 = 1 << 13;
    public static final int FLAG_BIT_14 = 1 << 14;
    public static final int FLAG_BIT_15 = 1 << 15;
    private static final int FLAG_BIT_16 = 1 << 16;
    public static final int FLAG_BIT_17 = 1 << 17;
    private static final int FLAG_BIT_18 = 1 << 18;
    private static final int FLAG_BIT_19 = 1 << 19;
    private static final int FLAG_BIT_20 = 1 << 20;

    /**
     * Ids given a fixed flag by the default constructor; each one here maps to a nonzero bit in
     * flagForId, and an id mapping to 0 would simply be skipped.
     */
    private static int[] KNOWN_IDS = new int[] { -1, -2, -3, -5, -10, -11, -12, -14, -19, -32, -33, -35, -36, -37, -21,
        -47 };

    private static final ProbeIdRegistry INSTANCE = new ProbeIdRegistry();

    /**
     * Static, but read and written only under INSTANCE's monitor; every mutation and markDirty set
     * it, and only an incremental writeState clears it.
     */
    private static boolean dirty = false;

    public static void markDirty() {
        synchronized(INSTANCE) {
            dirty = true;
        }
    }

    /**
     * A full write emits the mappings alone and leaves dirty untouched. An incremental write first
     * emits dirty as a boolean, follows it with the mappings only when true and clears dirty, so
     * the reader must know which form was written.
     */
    public static void writeState(DataOutput str, boolean full) throws IOException {
        synchronized(INSTANCE) {
            if (full) {
                INSTANCE.writeMappings(str);
            } else {
                str.writeBoolean(dirty);
                if (dirty) {
                    dirty = false;
                    INSTANCE.writeMappings(str);
                }
            }
        }
    }

    /**
     * Scans bits 20 to 31 in order and takes the first whose reverse lookup is 0, so at most 12
     * ids hold dynamic flags; after bit 31 the shift yields 0, the loop ends and 0 is returned.
     * Example: with bits 20 and 21 taken, the id gets 1 << 22. Id 0 never gets a flag.
     */
    public static int allocateFlag(int probeId) {
        if (probeId == 0) return 0;

        synchronized(INSTANCE) {
            int flag = FLAG_BIT_20;
            while (flag != 0) {
                if (INSTANCE.flagToId.get(flag) == 0) {
                    INSTANCE.flagToId.put(flag, probeId);
                    INSTANCE.idToFlag.put(probeId, flag);
                    dirty = true;
                    return flag;
                }
                flag <<= 1;
            }
            return 0;
        }
    }

    /**
     * Sets dirty even when the id held no flag; a zero result from the remove means no mapping
     * existed, so flagToId is left alone.
     */
    public static void releaseFlag(int probeId) {
        if (probeId != 0) {
            synchronized(INSTANCE) {
                dirty = true;
                int flag = INSTANCE.idToFlag.remove(probeId);
                if (flag != 0) {
                    INSTANCE.flagToId.remove(flag);
                }
            }
        }
    }

    private FilterDecisionCache idToFlag = new ArrayFilterDecisionCache();
    private FilterDecisionCache flagToId = new ArrayFilterDecisionCache();

    private int[] flagsCache;

    public ProbeIdRegistry() {
        for (int probeId : KNOWN_IDS) {
            int flag = flagForId(probeId);
            if (flag != 0) {
                idToFlag.put(probeId, flag);
                flagToId.put(flag, probeId);
            }
        }
    }

    /**
     * Reads the stream produced by writeMappings: while a true marker comes first, one id and one
     * flag are read and entered in both maps, and a false marker ends the list.
     */
    public ProbeIdRegistry(DataInput str, int agentVersion) throws IOException {
        while (str.readBoolean()) {
            int probeId = str.readInt();
            int flag = str.readInt();
            idToFlag.put(probeId, flag);
            flagToId.put(flag, probeId);
        }
    }

    private void writeMappings(DataOutput str) throws IOException {
        IntEntryIterator it = idToFlag.entryIterator();
        while (it.hasNext()) {
            it.advance();
            str.writeBoolean(true);
            str.writeInt(it.key());
            str.writeInt(it.value());
        }
        str.writeBoolean(false);
    }

    public int flagOf(int probeId) {
        return idToFlag.get(probeId);
    }

    public int idOf(int flag) {
        return flagToId.get(flag);
    }

    /**
     * Fills the array with the keys of idToFlag, which are probe ids, once on the first call;
     * later calls return that same array even if mappings changed since.
     */
    public int[] getFlags() {
        if (flagsCache == null) {
            flagsCache = new int[idToFlag.size()];
            int count = 0;
            IntIterator it = idToFlag.keys().intIterator();
            while (it.hasNext()) {
                flagsCache[count++] = it.next();
            }
        }
        return flagsCache;
    }

    // fixed flags of the built-in probes
    public static int flagForId(int probeId) {
        // Fixed flags occupy bits 0 to 17 and dynamic allocation starts at bit 20, so the two
        // never overlap; id -4 and any unlisted id map to 0, meaning no fixed flag.
        switch (probeId) {
            case -47:
                return FLAG_BIT_17;
            case -37:
                return FLAG_BIT_14;
            case -36:
                return FLAG_BIT_13;
            case -35:
                return FLAG_BIT_12;
            case -33:
                return FLAG_BIT_11;
            case -32:
                return FLAG_BIT_10;
            case -21:
                return FLAG_BIT_15;
            case -19:
                return FLAG_BIT_9;
            case -14:
                return FLAG_BIT_8;
            case -12:
                return FLAG_BIT_7;
            case -11:
                return FLAG_BIT_6;
            case -10:
                return FLAG_BIT_5;
            case -5:
                return FLAG_BIT_4;
            case -4:
                return 0;
            case -3:
                return FLAG_BIT_2;
            case -2:
                return FLAG_BIT_1;
            case -1:
                return FLAG_BIT_0;
            default:
                return 0;
        }
    }
}
