package cn.edu.valtarix.tsmart.cpa.memory.graphs;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Type;
import cn.edu.valtarix.tsmart.cpa.memory.graphs.address.MemoryOffsetInterval;
import cn.edu.valtarix.tsmart.cpa.memory.values.tmptypes.MgExpression;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * The values stored in a region, by the byte interval they were written to. Immutable.
 */
public class MemoryContent {
    private final ImmutableSortedMap<MemoryOffsetInterval, ImmutableList<MgExpression>> values;

    private MemoryContent(SortedMap<MemoryOffsetInterval, ImmutableList<MgExpression>> values) {
        this.values = ImmutableSortedMap.copyOfSorted(values);
    }

    public static MemoryContent create() {
        return new MemoryContent(ImmutableSortedMap.of());
    }

    /**
     * The values written to exactly this interval; none when nothing was.
     */
    public List<MgExpression> readValues(MemoryOffsetInterval interval, Type type) {
        List<MgExpression> found = values.get(interval);
        return found == null ? ImmutableList.of() : found;
    }

    /**
     * A strong update replaces whatever overlaps the interval; a weak one adds the values to those
     * already written there.
     */
    public MemoryContent writeValuesAndCopy(MemoryOffsetInterval interval, Collection<MgExpression> nValues,
                                            boolean strongUpdate) {
        SortedMap<MemoryOffsetInterval, ImmutableList<MgExpression>> next = Maps.newTreeMap(values);
        ImmutableList.Builder<MgExpression> written = ImmutableList.builder();
        if (strongUpdate) {
            next.keySet().removeIf(i -> i.overlapWith(interval));
        } else if (next.containsKey(interval)) {
            written.addAll(next.get(interval));
        }
        next.put(interval, written.addAll(nValues).build());
        return new MemoryContent(next);
    }

    /**
     * Every value written here was also written to the same interval of that content.
     */
    public boolean isLessOrEqual(MemoryContent that) {
        for (Map.Entry<MemoryOffsetInterval, ImmutableList<MgExpression>> e : values.entrySet()) {
            List<MgExpression> other = that.values.get(e.getKey());
            if (other == null || !other.containsAll(e.getValue())) {
                return false;
            }
        }
        return true;
    }

    public String toDotRecordLabel() {
        return toDotRecordLabel(ImmutableSortedMap.of(), 0);
    }

    /**
     * One line per interval, shifted by offset, named by the binding where a name is bound to it.
     */
    public String toDotRecordLabel(Map<String, MemoryOffsetInterval> binding, long offset) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<MemoryOffsetInterval, ImmutableList<MgExpression>> e : values.entrySet()) {
            MemoryOffsetInterval shifted = e.getKey().shift(offset);
            String name = shifted.toString();
            for (Map.Entry<String, MemoryOffsetInterval> b : binding.entrySet()) {
                if (b.getValue().equals(shifted)) {
                    name = b.getKey();
                }
            }
            sb.append(name).append(" = ").append(e.getValue()).append("\n");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
