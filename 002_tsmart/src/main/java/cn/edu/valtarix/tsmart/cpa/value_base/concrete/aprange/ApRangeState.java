package cn.edu.valtarix.tsmart.cpa.value_base.concrete.aprange;

import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPath;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.SubState;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range.IRange;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * The ranges of integer values named by access paths: registers and arguments (paths without
 * steps) and memory cells (paths ending in a dereference). A path without an entry may hold any
 * value of its type. Immutable: updates give a new state.
 */
public class ApRangeState implements SubState {
    private final ImmutableMap<AccessPath, IRange> ranges;

    public ApRangeState() {
        this(ImmutableMap.of());
    }

    private ApRangeState(ImmutableMap<AccessPath, IRange> ranges) {
        this.ranges = ranges;
    }

    /**
     * The range of the path, or null when nothing is known.
     */
    public IRange getRange(AccessPath ap) {
        return ranges.get(ap);
    }

    public ImmutableMap<AccessPath, IRange> getRanges() {
        return ranges;
    }

    /**
     * The path holds exactly this range from now on.
     */
    public ApRangeState strongUpdate(AccessPath ap, IRange range) {
        Map<AccessPath, IRange> next = Maps.newLinkedHashMap(ranges);
        next.put(ap, range);
        return new ApRangeState(ImmutableMap.copyOf(next));
    }

    /**
     * Forgets the paths matching the filter.
     */
    public ApRangeState forget(Predicate<AccessPath> filter) {
        return new ApRangeState(ImmutableMap.copyOf(Maps.filterKeys(ranges, ap -> !filter.apply(ap))));
    }

    /**
     * Keeps the paths known in both states, with the join of their ranges.
     */
    public ApRangeState join(ApRangeState that) {
        ImmutableMap.Builder<AccessPath, IRange> joined = ImmutableMap.builder();
        for (Map.Entry<AccessPath, IRange> e : ranges.entrySet()) {
            IRange other = that.ranges.get(e.getKey());
            if (other != null) {
                joined.put(e.getKey(), e.getValue().join(other));
            }
        }
        return new ApRangeState(joined.build());
    }

    /**
     * Every path known in that is known here with a range inside that one.
     */
    public boolean isLessOrEqual(ApRangeState that) {
        for (Map.Entry<AccessPath, IRange> e : that.ranges.entrySet()) {
            IRange mine = ranges.get(e.getKey());
            if (mine == null || !mine.isLessOrEqual(e.getValue())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApRangeState && ranges.equals(((ApRangeState) o).ranges);
    }

    @Override
    public int hashCode() {
        return ranges.hashCode();
    }

    @Override
    public String toDotRecordLabel() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<AccessPath, IRange> e : ranges.entrySet()) {
            if (!e.getKey().getSteps().isEmpty()) {
                sb.append(e.getKey()).append(" = ").append(e.getValue().toDotRecordLabel()).append("\n");
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return ranges.toString();
    }
}
