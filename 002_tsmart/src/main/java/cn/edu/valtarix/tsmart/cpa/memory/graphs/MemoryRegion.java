/*
 * Models one block of abstract memory as a start address, a size that may or may not be known, and
 * a content store of expressions. Reads delegate to the content. Writes build a new region around
 * the content returned by MemoryContent.writeValuesAndCopy, keeping the same start and size. cover
 * decides whether a memory range lies inside the region. isLessOrEqual gives the partial order,
 * requiring equal starts before it looks at sizes or contents. The two label methods render the
 * region as a DOT record node.
 */
package cn.edu.valtarix.tsmart.cpa.memory.graphs;

import cn.edu.valtarix.sse.common.UniqueIdGenerator;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Type;
import cn.edu.valtarix.tsmart.core.util.graph.DotRecordLabelGenerator;
import cn.edu.valtarix.tsmart.cpa.memory.exception.MemoryGraphException;
import cn.edu.valtarix.tsmart.cpa.memory.graphs.address.AllocationSite;
import cn.edu.valtarix.tsmart.cpa.memory.graphs.address.MemoryAddress;
import cn.edu.valtarix.tsmart.cpa.memory.graphs.address.MemoryOffsetInterval;
import cn.edu.valtarix.tsmart.cpa.memory.graphs.size.KnownSize;
import cn.edu.valtarix.tsmart.cpa.memory.graphs.size.MemorySize;
import cn.edu.valtarix.tsmart.cpa.memory.values.tmptypes.MgExpression;
import cn.edu.valtarix.tsmart.util.data.Ternary;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MemoryRegion implements Comparable<MemoryRegion>, PartialComparable<MemoryRegion>, DotRecordLabelGenerator {
    /**
     * Shared by every region, so all ids come from one generator; each region, including each copy
     * made by a write, draws its own id at construction.
     */
    private static final UniqueIdGenerator idGenerator = new UniqueIdGenerator();
    private final long id = idGenerator.getFreshId();

    private final MemoryAddress start;
    private final MemorySize byteSize;
    /**
     * The two-argument constructor creates fresh content with MemoryContent.create(); the
     * three-argument form stores whatever content it is handed.
     */
    private final MemoryContent content;

    private MemoryRegion(MemoryAddress start, MemorySize byteSize, MemoryContent content) {
        this.start = start;
        this.byteSize = byteSize;
        this.content = content;
    }

    private MemoryRegion(MemoryAddress start, MemorySize byteSize) {
        this.start = start;
        this.byteSize = byteSize;
        this.content = MemoryContent.create();
    }

    public static MemoryRegion of(MemoryAddress start, MemorySize byteSize, MemoryContent content) {
        return new MemoryRegion(start, byteSize, content);
    }

    public static MemoryRegion of(MemoryAddress start, MemorySize byteSize) {
        return new MemoryRegion(start, byteSize);
    }

    public static MemoryRegion ofGlobal(KnownSize byteSize) {
        return new MemoryRegion(MemoryAddress.startOfGlobal(), byteSize);
    }

    public static MemoryRegion ofHeap(AllocationSite pSite, long byteSize) {
        return new MemoryRegion(MemoryAddress.createForHeap(pSite), MemorySize.known(byteSize));
    }

    public static MemoryRegion ofHeap(AllocationSite pSite, MemorySize size) {
        return new MemoryRegion(MemoryAddress.createForHeap(pSite), size);
    }

    public MemoryAddress getStart() {
        return start;
    }

    public MemorySize getRegionSize() {
        return byteSize;
    }

    /**
     * Yields the size only when it is a KnownSize; any other MemorySize gives an absent Optional,
     * which callers must check before calling get().
     */
    public Optional<Long> getByteSize() {
        if (byteSize instanceof KnownSize) {
            return Optional.of(((KnownSize) byteSize).getSize());
        } else {
            return Optional.absent();
        }
    }

    public Ternary cover(MemoryRange range) {
        MemoryLocation loc = range.getLocation();

        // A range rooted at a different region start is reported FALSE without looking at any
        // size.
        if (this.start.equals(loc.getRegionStart())) {
            // With an explicit size, the range must fit between the start offset and the start
            // offset plus the size. Start offset 0 and size 16 with a range at accumulated offset
            // 8 of length 8 gives 16 ≤ 16, so TRUE; length 9 gives 17, so FALSE. This path relies
            // on an explicit size being a KnownSize, since get() on an absent Optional throws.
            if (!byteSize.isExplicitSize()) {
                return Ternary.fromBoolean(start.before(loc.getRegionStart()));
            }

            // bk.from ≤ lk.offset ∧ lk.offset + len ≤ bk.from + bk.to
            return Ternary.fromBoolean(start.getOffset() <= loc.getAccumulatedOffset()
                    && loc.getAccumulatedOffset() + range.getSize() <= start.getOffset() + this.getByteSize().get());
        } else {
            return Ternary.FALSE;
        }
    }

    public List<MgExpression> readValue(MemoryOffsetInterval interval, Type type) throws MemoryGraphException {
        return this.content.readValues(interval, type);
    }

    public MemoryRegion writeValuesAndCopy(MemoryOffsetInterval interval, Collection<MgExpression> values, boolean strongUpdate) throws MemoryGraphException {
        // The result keeps this region's start and size but holds the content returned by the
        // write and gets a new id of its own; strongUpdate is passed to MemoryContent unchanged.
        return of(this.start, this.byteSize, this.content.writeValuesAndCopy(interval, values, strongUpdate));
    }

    public MemoryRegion writeValueAndCopy(MemoryOffsetInterval interval, MgExpression value, boolean strongUpdate) throws MemoryGraphException {
        // Wraps the single value in a one-element list so it follows the same write path as
        // writeValuesAndCopy.
        List<MgExpression> values = Lists.newArrayList();
        values.add(value);
        return of(this.start, this.byteSize, this.content.writeValuesAndCopy(interval, values, strongUpdate));
    }

    /**
     * The location sits at the region start with the interval's start as its offset; the
     * interval's end is not used.
     */
    public MemoryLocation locationOfStart(MemoryOffsetInterval interval) {
        return MemoryLocation.of(this.start, interval.getStart());
    }

    public MemoryLocation locationOfStart(int offset) {
        return MemoryLocation.of(this.start, offset);
    }

    @Override
    public int compareTo(MemoryRegion that) {
        // Orders regions by construction id alone, so two regions with equal start, size and
        // content still compare unequal.
        return Long.compare(this.id, that.id);
    }

    @Override
    public boolean isLessOrEqual(MemoryRegion that) {
        // Regions with different starts are never ordered against each other.
        if (!this.start.equals(that.start)) return false;

        if (that.getByteSize().isPresent() && this.getByteSize().isPresent())
            return this.getByteSize().get() - that.getByteSize().get() > 0;

        // Reached when at least one size is unknown; the answer then rests entirely on the content
        // order.
        return this.content.isLessOrEqual(that.content);
    }

    @Override
    public String toString() {
        return "Region " + this.id
                + "\naddress = " + this.start.toString()
                + "\nsize = " + this.byteSize.toString()
                + "\ncontent: {"
                + this.content.toString() + "}";
    }

    @Override
    public String toDotRecordLabel() {
        // Label layout: R<id>@<base>+<offset>(<size>):, then a newline, then the content's own
        // label.
        return "R" + this.id + "@" + this.start.getBase()
                + "+" + this.start.getOffset()
                + "(" + this.byteSize.toString() + "): \n"
                + this.content.toDotRecordLabel();
    }

    /**
     * Uses the same header as the no-argument form; binding and offset are passed only to the
     * content label.
     */
    public String toDotRecordLabel(Map<String, MemoryOffsetInterval> binding, long offset) {
        return "R" + this.id + "@" + this.start.getBase()
                + "+" + this.start.getOffset()
                + "(" + this.byteSize.toString() + "): \n"
                + this.content.toDotRecordLabel(binding, offset);
    }
}
