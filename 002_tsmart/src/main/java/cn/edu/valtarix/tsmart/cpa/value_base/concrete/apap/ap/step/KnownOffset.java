/*
 * Holds a byte offset as a long; two offsets are equal when the numbers are, the hash comes from
 * Long.hashCode, and it prints as the plain decimal number.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.step;

/**
 * An offset in bytes that is known.
 */
public class KnownOffset extends ApOffset {
    private final long offset;

    public KnownOffset(long offset) {
        this.offset = offset;
    }

    public long getOffset() {
        return offset;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KnownOffset && ((KnownOffset) o).offset == offset;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(offset);
    }

    @Override
    public String toString() {
        return String.valueOf(offset);
    }
}
