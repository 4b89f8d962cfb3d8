/*
 * Wraps one memory object as a range over all its bytes, and hands ordering, equality, hashing and
 * printing straight to that object. As a result, ranges over equal objects behave as one key in
 * sorted and hashed collections.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.loc;

import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.object.MemoryObject;

/**
 * The bytes of one memory object; of(obj) is the whole object.
 */
public class MemoryRange implements Comparable<MemoryRange> {
    private final MemoryObject object;

    private MemoryRange(MemoryObject object) {
        this.object = object;
    }

    public static MemoryRange of(MemoryObject object) {
        // Each call makes a new wrapper, but equality goes by the object and not by identity.
        return new MemoryRange(object);
    }

    public MemoryObject getObject() {
        return object;
    }

    @Override
    public int compareTo(MemoryRange that) {
        return object.compareTo(that.object);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MemoryRange && object.equals(((MemoryRange) o).object);
    }

    @Override
    public int hashCode() {
        return object.hashCode();
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
