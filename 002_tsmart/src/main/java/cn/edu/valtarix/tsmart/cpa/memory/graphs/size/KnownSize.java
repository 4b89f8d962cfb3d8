/*
 * A memory size whose byte count is fixed. Instances are made within the package, for example by
 * MemorySize.known.
 */
package cn.edu.valtarix.tsmart.cpa.memory.graphs.size;

public class KnownSize extends MemorySize {
    private final long size;

    KnownSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    @Override
    public boolean isExplicitSize() {
        return true;
    }

    @Override
    public String toString() {
        return String.valueOf(size);
    }
}
