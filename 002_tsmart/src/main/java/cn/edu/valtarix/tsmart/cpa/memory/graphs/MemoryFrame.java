package cn.edu.valtarix.tsmart.cpa.memory.graphs;

/**
 * The stack frame of one function call, kept in one region.
 */
public class MemoryFrame {
    private final MemoryRegion region;

    public MemoryFrame(MemoryRegion region) {
        this.region = region;
    }

    public MemoryRegion getRegion() {
        return region;
    }
}
