/*
 * Pairs a memory location with a byte length to describe one contiguous span of memory. The second
 * factory turns a region start plus an offset interval into such a span. toInterval maps the span
 * back to an offset interval, using the location's accumulated offset.
 */
package cn.edu.valtarix.tsmart.cpa.memory.graphs;

import cn.edu.valtarix.tsmart.cpa.memory.graphs.address.MemoryAddress;
import cn.edu.valtarix.tsmart.cpa.memory.graphs.address.MemoryOffsetInterval;

public class MemoryRange {
    private final MemoryLocation location;
    private final long size;

    private MemoryRange(MemoryLocation location, long size) {
        this.location = location;
        this.size = size;
    }

    public static MemoryRange of(MemoryLocation location, long size) {
        return new MemoryRange(location, size);
    }

    /**
     * The location is the start shifted by the interval's start, and the size is the interval's
     * length. For example, start offset 8 with interval [4, 12) gives a location at offset 12 and
     * size 8.
     */
    public static MemoryRange of(MemoryAddress start, MemoryOffsetInterval interval) {
        return of(MemoryLocation.of(start.shift(interval.getStart())), interval.getLength());
    }

    public MemoryLocation getLocation() {
        return location;
    }

    public long getSize() {
        return size;
    }

    public MemoryOffsetInterval toInterval() {
        return MemoryOffsetInterval.of(location.getAccumulatedOffset(), location.getAccumulatedOffset() + size);
    }

    @Override
    public String toString() {
        // Prints the last byte inclusively, so size 4 at accumulated offset 8 shows as [8,11].
        return "" + location.getRegionStart().getBase() + "+[" + location.getAccumulatedOffset() + "," + (location.getAccumulatedOffset() + size - 1) + "]";
    }
}
