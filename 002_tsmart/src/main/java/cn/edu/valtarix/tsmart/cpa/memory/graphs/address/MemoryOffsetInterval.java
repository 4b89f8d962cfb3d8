/*
 * Half-open byte range [start, end) of offsets within a region, whose length is end minus start.
 * Intervals are immutable, and shift moves both ends by the same amount. cover, coveredBy and
 * overlap all reason about the last byte, end - 1. compareTo orders by start, then by end.
 */
package cn.edu.valtarix.tsmart.cpa.memory.graphs.address;

import cn.edu.valtarix.tsmart.cpa.memory.graphs.MemoryLocation;
import cn.edu.valtarix.tsmart.cpa.memory.values.tmptypes.MgExpression;

import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;

public class MemoryOffsetInterval implements Comparable<MemoryOffsetInterval> {
    private final long start;
    private final long end;

    public static MemoryOffsetInterval resolveXXX() {
        return null;
    }

    private MemoryOffsetInterval(long pStart, long pEnd) {
        this.start = pStart;
        this.end = pEnd;
    }

    public static MemoryOffsetInterval ofValue(MemoryLocation loc, MgExpression value) {
        // The interval starts at the location's offset and spans the value's byte size; for
        // example, offset 4 and a 4-byte value give [4, 8).
        return of(loc.getOffset(), loc.getOffset() + value.getByteSize());
    }

    public static MemoryOffsetInterval of(long start, long end) {
        return new MemoryOffsetInterval(start, end);
    }

    public MemoryOffsetInterval shift(long offset) {
        return new MemoryOffsetInterval(this.start + offset, this.end + offset);
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public long getLength() {
        return end - start;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(start, end);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof MemoryOffsetInterval)) return false;
        MemoryOffsetInterval that = (MemoryOffsetInterval) obj;

        return this.start == that.start && this.end == that.end;
    }

    @Override
    public String toString() {
        // Prints the last byte inclusively, so of(4, 8) shows as [4, 7].
        return "[" + start + ", " + (end - 1) + "]";
    }

    @Override
    public int compareTo(MemoryOffsetInterval that) {
        return ComparisonChain.start()
                .compare(this.start, that.start)
                .compare(this.end, that.end)
                .result();
    }

    public boolean coveredBy(MemoryOffsetInterval that) {
        // True when this interval lies inside that one: [4, 8) lies inside [0, 8) because 4 ≥ 0
        // and 7 ≤ 7.
        return this.start >= that.start && this.end - 1 <= that.end - 1;
    }

    public boolean overlapWith(MemoryOffsetInterval that) {
        return overlap(this, that);
    }

    /**
     * Containment in either direction counts as overlap; otherwise the interval that starts first
     * must reach the other's start. [0, 4) and [4, 8) fail because 3 ≥ 4 is false, while [0, 5)
     * and [4, 8) overlap.
     */
    public static boolean overlap(MemoryOffsetInterval x, MemoryOffsetInterval y) {
        if (x.cover(y)) return true;
        if (y.cover(x)) return true;
        if (x.start <= y.start) {
            return x.end - 1 >= y.start;
        } else if (x.start >= y.start) {
            return y.end - 1 >= x.start;
        }

        return false;
    }

    public boolean cover(MemoryOffsetInterval that) {
        // The mirror of coveredBy: this interval contains that one, and two equal intervals cover
        // each other.
        return this.start <= that.start && this.end - 1 >= that.end - 1;
    }
}
