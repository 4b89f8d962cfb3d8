package cn.edu.valtarix.tsmart.cpa.memory.graphs.address;

/**
 * A base known before the run: the start of global or of stack memory. Known bases order before
 * heap bases.
 */
public abstract class KnownBaseAddress extends BaseAddress {
    private final MemorySource source;

    KnownBaseAddress(MemorySource source) {
        this.source = source;
    }

    @Override
    public MemorySource getSource() {
        return source;
    }

    @Override
    public int compareTo(BaseAddress other) {
        return other instanceof KnownBaseAddress ? source.compareTo(other.getSource()) : -1;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KnownBaseAddress && ((KnownBaseAddress) o).source == source;
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public String toString() {
        return source.toString();
    }
}
