/*
 * Base address for heap memory created at one allocation site. It sorts after every
 * KnownBaseAddress and orders heap bases by their sites. Equality and hashing follow the site
 * alone.
 */
package cn.edu.valtarix.tsmart.cpa.memory.graphs.address;

import com.google.common.collect.Ordering;

public class HeapBaseAddress extends BaseAddress {
    private final AllocationSite site;

    public HeapBaseAddress(AllocationSite site) {
        this.site = site;
    }

    public static HeapBaseAddress create(AllocationSite site) {
        return new HeapBaseAddress(site);
    }

    @Override
    public int compareTo(BaseAddress other) {
        if (other instanceof HeapBaseAddress) {
            HeapBaseAddress that = (HeapBaseAddress) other;
            // Delegates to AllocationSite.compareTo: the same edge object orders by sequence,
            // otherwise by edge id.
            return Ordering.natural().compare(this.site, that.site);
        } else if (other instanceof KnownBaseAddress) {
            // A heap base always compares greater than a global or stack base; any other
            // BaseAddress subclass makes this method throw UnsupportedOperationException.
            return 1;
        } else
            throw new UnsupportedOperationException("unhandled base address type:" + other.getClass().getName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HeapBaseAddress)) return false;

        HeapBaseAddress that = (HeapBaseAddress) o;

        // AllocationSite keeps Object's equals, so two heap bases are equal only when they hold
        // the same site object.
        return site.equals(that.site);
    }

    @Override
    public MemorySource getSource() {
        return MemorySource.HEAP;
    }

    @Override
    public int hashCode() {
        return site.hashCode();
    }

    @Override
    public String toString() {
        return "H@" + site;
    }
}
