/*
 * Immutable pair of a base address and a long offset that names a position in global, stack or
 * heap memory. Every shift builds a new object and leaves the receiver untouched. Factories place
 * offset 0 at the shared global or stack base, or at a heap base made from an allocation site.
 * before and after compare offsets only within one base, while compareTo, equals and hashCode use
 * both base and offset, with the base considered first.
 */
package cn.edu.valtarix.tsmart.cpa.memory.graphs.address;

import cn.edu.valtarix.tsmart.cpa.memory.graphs.MemoryFrame;

import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;

public class MemoryAddress implements Comparable<MemoryAddress> {
    protected final BaseAddress base;
    protected final long offset;

    public MemoryAddress(BaseAddress base, long offset) {
        this.base = base;
        this.offset = offset;
    }

    public BaseAddress getBase() {
        return base;
    }

    public long getOffset() {
        return offset;
    }

    /**
     * Copies the address and then shifts the copy, giving the same result as address.shift(delta):
     * the base is kept and the offset grows by delta.
     */
    public static MemoryAddress shift(MemoryAddress address, long delta) {
        MemoryAddress copy = new MemoryAddress(address.base, address.offset);
        return copy.shift(delta);
    }

    /**
     * For example, H@E3(1)+8 shifted by -4 gives a new H@E3(1)+4, and the receiver keeps offset 8.
     */
    public MemoryAddress shift(long delta) {
        return new MemoryAddress(base, offset + delta);
    }

    public static MemoryAddress startOfGlobal() {
        return new MemoryAddress(BaseAddress.startOfGlobal(), 0);
    }

    public static MemoryAddress startOfStack() {
        return new MemoryAddress(BaseAddress.startOfStack(), 0);
    }

    public static MemoryAddress resolveForGlobal(String qualifiedName) {
        // TODO: resolve name and return the offset within global region.
        int offset = 0;
        return new MemoryAddress(BaseAddress.startOfGlobal(), offset);
    }

    public static MemoryAddress resolveForLocal(MemoryFrame frame, String qualifiedName) {
        // TODO: resolve name and return the offset within stack memory
        int offset = 0;
        return shift(frame.getRegion().getStart(), offset);
    }

    public static MemoryAddress createForHeap(AllocationSite site) {
        return new MemoryAddress(HeapBaseAddress.create(site), 0);
    }

    public boolean before(MemoryAddress that) {
        // Guava's checkArgument throws IllegalArgumentException when the bases differ, so callers
        // must make sure both addresses share a base.
        Preconditions.checkArgument(this.base.equals(that.getBase()), "only addresses of the same base can be compared");

        // The test is inclusive: equal offsets make both before and after return true.
        return this.getOffset() <= that.getOffset();
    }

    public boolean after(MemoryAddress that) {
        Preconditions.checkArgument(this.base.equals(that.getBase()), "only addresses of the same base can be compared");

        return this.getOffset() >= that.getOffset();
    }

    public boolean isGlobalAddress(){
        // Tests the base's class rather than its MemorySource tag, so global and stack bases are
        // told apart by their subclasses.
        return this.base instanceof GlobalAddress;
    }

    public boolean isHeapAddress(){
        return this.base instanceof HeapBaseAddress;
    }

    public boolean isStackAddress(){
        return this.base instanceof StackAddress;
    }

    @Override
    public int compareTo(MemoryAddress that) {
        // The base comparison decides first; offsets break ties only when the bases compare equal.
        return ComparisonChain.start()
                .compare(this.base, that.base)
                .compare(this.offset, that.offset)
                .result();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MemoryAddress)) return false;

        MemoryAddress that = (MemoryAddress) o;

        if (offset != that.offset) return false;
        return base.equals(that.base);

    }

    @Override
    public int hashCode() {
        int result = base.hashCode();
        // Folds the long offset into an int the same way Long.hashCode does, so the hash uses
        // exactly the fields that equals checks.
        result = 31 * result + (int) (offset ^ (offset >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return this.base + "+" + this.offset;
    }
}
