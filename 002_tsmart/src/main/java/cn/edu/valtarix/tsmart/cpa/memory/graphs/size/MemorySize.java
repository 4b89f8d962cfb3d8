package cn.edu.valtarix.tsmart.cpa.memory.graphs.size;

/**
 * The size of a memory region in bytes, when it is known.
 */
public abstract class MemorySize {
    public static KnownSize known(long size) {
        return new KnownSize(size);
    }

    public abstract boolean isExplicitSize();
}
