package cn.edu.valtarix.tsmart.cpa.memory.graphs;

import cn.edu.valtarix.tsmart.cpa.memory.graphs.address.MemoryAddress;

/**
 * A byte in memory: the start of the region it lies in and its offset from the region's base.
 */
public class MemoryLocation {
    private final MemoryAddress regionStart;
    private final long accumulatedOffset;

    private MemoryLocation(MemoryAddress regionStart, long accumulatedOffset) {
        this.regionStart = regionStart;
        this.accumulatedOffset = accumulatedOffset;
    }

    /**
     * The address itself, in the region starting at its base.
     */
    public static MemoryLocation of(MemoryAddress address) {
        return new MemoryLocation(new MemoryAddress(address.getBase(), 0), address.getOffset());
    }

    /**
     * The byte offset bytes after the region start.
     */
    public static MemoryLocation of(MemoryAddress regionStart, long offset) {
        return new MemoryLocation(regionStart, regionStart.getOffset() + offset);
    }

    public MemoryAddress getRegionStart() {
        return regionStart;
    }

    /**
     * The offset from the base.
     */
    public long getAccumulatedOffset() {
        return accumulatedOffset;
    }

    /**
     * The offset from the region start.
     */
    public long getOffset() {
        return accumulatedOffset - regionStart.getOffset();
    }
}
