/*
 * Describes one constant pool entry: its tag, its index, the owner, name and descriptor it refers
 * to, a numeric payload, and a hash computed on first use. The tag values follow the class-file
 * constant pool tags.
 */
package com.zendeno.agent.bytecode;

abstract class ConstantItem {
    static final int CLASS_TAG = 7;
    static final int FIELD_REF_TAG = 9;
    static final int METHOD_REF_TAG = 10;
    static final int INTERFACE_METHOD_REF_TAG = 11;
    static final int STRING_TAG = 8;
    static final int INTEGER_TAG = 3;
    static final int FLOAT_TAG = 4;
    static final int LONG_TAG = 5;
    static final int DOUBLE_TAG = 6;
    static final int NAME_TYPE_TAG = 12;
    static final int UTF8_TAG = 1;
    static final int METHOD_HANDLE_TAG = 15;
    static final int METHOD_TYPE_TAG = 16;
    static final int DYNAMIC_TAG = 17;
    static final int INVOKE_DYNAMIC_TAG = 18;
    static final int MODULE_TAG = 19;
    static final int PACKAGE_TAG = 20;

    static final int REFERENCE_FLAG = 64;

    static final int UNINITIALIZED_FLAG = 128;

    static final int MERGED_FLAG = 129;

    static final int KIND_FLAG_A = 130;

    static final int KIND_FLAG_B = 131;

    final int type;
    final int index;
    final String owner;
    final String name;
    final String descriptor;

    final long data;

    int hashCode;

    ConstantItem(
            final int type,
            final int index,
            final String owner,
            final String name,
            final String descriptor,
            final long data) {
        this.type = type;
        this.index = index;
        this.owner = owner;
        this.name = name;
        this.descriptor = descriptor;
        this.data = data;
    }

    int getHashCode() {
        // Zero marks the hash as not yet computed, so a descriptor whose hash is 0 is recomputed
        // on every call. Only the descriptor feeds the hash, so entries that differ only in tag,
        // owner or name share a hash.
        if (hashCode == 0) {
            hashCode = JavaType.computeHash(descriptor);
        }
        return hashCode;
    }
}
