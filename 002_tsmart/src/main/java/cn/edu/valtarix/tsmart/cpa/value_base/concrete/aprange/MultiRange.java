/*
 * Keeps an integer's possible values as a normalized list of intervals, and builds new value sets
 * from it for casts, arithmetic, narrowing, joins and order checks. Every instance is made through
 * the private constructor, so each stored list has passed through normalize: it is sorted by low
 * bound, intervals that overlap or touch are merged, and more than eight are collapsed to their
 * hull. Arithmetic and casts send their raw interval lists through fit, which gives the whole
 * target type with poison unknown when any interval leaves that type's bounds. Joins and order
 * checks against other IRange kinds are handed to RangeUtil.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.concrete.aprange;

import cn.edu.valtarix.tsmart.core.cfa.llvm.IntegerType;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Type;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.range.util.RangeUtil;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.AbstractTypedValue;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range.IRange;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range.Range;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range.RangeInteger;
import cn.edu.valtarix.tsmart.util.data.Ternary;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.List;

/**
 * The values of an integer as a union of disjoint intervals, sorted and with no two touching.
 * Values are read as signed, except i1, which is 0 or 1. A result that leaves its type's values
 * becomes the whole type.
 */
public class MultiRange extends AbstractTypedValue implements IRange {
    /**
     * Where the ranges come from: assumed (nothing known, e.g. an argument) or computed.
     */
    public enum MulRangeSource {
        ASSUMED, COMPUTED
    }

    /**
     * More intervals than this are replaced by their hull.
     */
    private static final int MAX_RANGES = 8;

    /**
     * Normalized intervals; empty when no value is possible, for example after intersect clips
     * every interval away.
     */
    private final ImmutableList<Range> ranges;
    private final MulRangeSource source;

    private MultiRange(Type type, Ternary isPoison, List<Range> ranges, MulRangeSource source) {
        super(type, isPoison);
        // Each factory reaches this constructor, so normalize runs on every list, including the
        // lists that intersect and join build.
        this.ranges = normalize(ranges);
        this.source = source;
    }

    /**
     * The whole type as one interval, with poison and source chosen by the caller; of instead
     * always gives not-poison and COMPUTED.
     */
    public static MultiRange top(Type type, Ternary isPoison, MulRangeSource source) {
        return new MultiRange(type, isPoison, ImmutableList.of(topRange(type)), source);
    }

    public static MultiRange of(Type type, List<Range> ranges) {
        return new MultiRange(type, Ternary.FALSE, ranges, MulRangeSource.COMPUTED);
    }

    public static MultiRange of(Type type, long value) {
        return of(type, ImmutableList.of(new Range(value)));
    }

    /**
     * UNKNOWN maps to [0, 1], TRUE to 1 and FALSE to 0.
     */
    public static MultiRange ofTernary(Type type, Ternary t) {
        return t == Ternary.UNKNOWN ? of(type, ImmutableList.of(new Range(RangeInteger.ZERO, RangeInteger.ONE)))
                : of(type, t == Ternary.TRUE ? 1 : 0);
    }

    /**
     * i1 is checked first so that its whole range is [0, 1] and not the signed [-1, 0]; other
     * integers take their bit width as signed, and other types go to RangeUtil, which sizes
     * pointers by bytes and gives (-inf, +inf) for the rest.
     */
    private static Range topRange(Type type) {
        if (type instanceof IntegerType && ((IntegerType) type).getBitWidth() == 1) {
            return RangeUtil.topFrom(1, false);
        }
        if (type instanceof IntegerType) {
            return RangeUtil.topFrom(((IntegerType) type).getBitWidth(), true);
        }
        return RangeUtil.topFrom(type, true);
    }

    /**
     * Sorts by low bound, then folds each interval into the previous one when it starts no later
     * than one past that one's high, since k and k + 1 leave no gap. For example, [5, 7], [0, 3],
     * [4, 4] sorts to [0, 3], [4, 4], [5, 7]; 4 <= 3 + 1 gives [0, 4], then 5 <= 4 + 1 gives [0,
     * 7].
     */
    private static ImmutableList<Range> normalize(List<Range> input) {
        List<Range> sorted = Lists.newArrayList(input);
        sorted.sort(Comparator.comparing(Range::getLow));
        List<Range> result = Lists.newArrayList();
        for (Range r : sorted) {
            Range last = result.isEmpty() ? null : result.get(result.size() - 1);
            if (last != null && r.getLow().compareTo(last.getHigh().add(RangeInteger.ONE)) <= 0) {
                // Taking the larger high keeps a contained interval from shrinking the result: [0,
                // 9] followed by [2, 3] stays [0, 9].
                result.set(result.size() - 1, new Range(last.getLow(), last.getHigh().max(r.getHigh())));
            } else {
                result.add(r);
            }
        }
        // Past eight intervals the gaps are given up for one hull from the first low to the last
        // high: nine singletons 0, 2, ..., 16 become [0, 16].
        if (result.size() > MAX_RANGES) {
            return ImmutableList.of(new Range(result.get(0).getLow(), result.get(result.size() - 1).getHigh()));
        }
        return ImmutableList.copyOf(result);
    }

    public List<Range> getRanges() {
        return ranges;
    }

    public MulRangeSource getSource() {
        return source;
    }

    public boolean isEmpty() {
        return ranges.isEmpty();
    }

    public RangeInteger min() {
        // min and max read the first and last interval, so they need a non-empty value; on an
        // empty list ImmutableList.get throws.
        return ranges.get(0).getLow();
    }

    public RangeInteger max() {
        return ranges.get(ranges.size() - 1).getHigh();
    }

    /**
     * The same values seen as another type; the whole new type when they do not fit in it.
     */
    public MultiRange cast(Type target) {
        return fit(target, ranges);
    }

    private MultiRange fit(Type target, List<Range> values) {
        // All or nothing: if any interval leaves the target's whole range, the result is the whole
        // target with poison unknown; otherwise the intervals are kept, not poison. In i8, [110,
        // 130] has 130 > 127, so it becomes [-128, 127].
        Range top = topRange(target);
        for (Range r : values) {
            if (r.getLow().compareTo(top.getLow()) < 0 || r.getHigh().compareTo(top.getHigh()) > 0) {
                return top(target, Ternary.UNKNOWN, MulRangeSource.COMPUTED);
            }
        }
        return of(target, values);
    }

    public enum Op {
        ADD, SUB, MUL
    }

    /**
     * Interval arithmetic over each pair of intervals.
     */
    public MultiRange compute(Op op, MultiRange that) {
        // Each pair of intervals adds one result interval, so m by n inputs give up to m * n
        // pieces before normalize merges them or takes their hull.
        List<Range> result = Lists.newArrayList();
        for (Range x : ranges) {
            for (Range y : that.ranges) {
                switch (op) {
                    case ADD:
                        result.add(new Range(x.getLow().add(y.getLow()), x.getHigh().add(y.getHigh())));
                        break;
                    case SUB:
                        // Low minus the other's high and high minus the other's low: [5, 8] - [1,
                        // 2] = [3, 7].
                        result.add(new Range(x.getLow().subtract(y.getHigh()), x.getHigh().subtract(y.getLow())));
                        break;
                    default:
                        // The only op left here is MUL. It takes the least and greatest of the
                        // four corner products, because signs decide which corner is extreme: [-2,
                        // 3] * [4, 5] has corners -8, -10, 12 and 15, which gives [-10, 15].
                        RangeInteger a = x.getLow().multiply(y.getLow());
                        RangeInteger b = x.getLow().multiply(y.getHigh());
                        RangeInteger c = x.getHigh().multiply(y.getLow());
                        RangeInteger d = x.getHigh().multiply(y.getHigh());
                        result.add(new Range(a.min(b).min(c).min(d), a.max(b).max(c).max(d)));
                }
            }
        }
        // Results are checked against this value's own type, so [100, 120] + [10, 10] in i8
        // becomes the whole of i8 instead of wrapping.
        return fit(type, result);
    }

    /**
     * The values also in the given interval.
     */
    public MultiRange intersect(Range bound) {
        // Each interval is clipped to the bound and dropped when nothing is left, so the result
        // may be empty; type, poison and source carry over unchanged.
        List<Range> result = Lists.newArrayList();
        for (Range r : ranges) {
            RangeInteger low = r.getLow().max(bound.getLow());
            RangeInteger high = r.getHigh().min(bound.getHigh());
            if (low.compareTo(high) <= 0) {
                result.add(new Range(low, high));
            }
        }
        return new MultiRange(type, isPoison, result, source);
    }

    public boolean intersects(MultiRange that) {
        // Pairwise check that returns true at the first shared value; it is false when either side
        // is empty.
        for (Range x : ranges) {
            for (Range y : that.ranges) {
                if (x.intersects(y)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public IRange join(IRange nValue) {
        if (nValue instanceof MultiRange) {
            MultiRange that = (MultiRange) nValue;
            // Concatenates both lists and lets normalize merge them, so [0, 2] joined with [3, 5]
            // gives [0, 5]. Poison is kept only when both sides agree and otherwise becomes
            // unknown; differing sources give COMPUTED.
            return new MultiRange(type, isPoison == that.isPoison ? isPoison : Ternary.UNKNOWN,
                    ImmutableList.<Range>builder().addAll(ranges).addAll(that.ranges).build(),
                    source == that.source ? source : MulRangeSource.COMPUTED);
        }
        // For another IRange kind, RangeUtil returns the whole type as ASSUMED when one side is an
        // unknown.
        return RangeUtil.join(this, nValue);
    }

    /**
     * Every interval lies inside one interval of that.
     */
    @Override
    public boolean isLessOrEqual(IRange that) {
        if (!(that instanceof MultiRange)) {
            return RangeUtil.isLessOrEqual(this, that);
        }
        // Containment in a single interval of that is enough because that is normalized: its
        // intervals neither overlap nor touch, so any stretch covering two of them would include a
        // value in the gap. An empty this is below anything.
        for (Range x : ranges) {
            boolean inside = false;
            for (Range y : ((MultiRange) that).ranges) {
                inside |= y.getLow().compareTo(x.getLow()) <= 0 && x.getHigh().compareTo(y.getHigh()) <= 0;
            }
            if (!inside) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isKnown() {
        // Counts as known even when it covers the whole type.
        return true;
    }

    @Override
    public boolean isUnKnown() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Only the intervals are compared, so equal intervals with different type, poison or
        // source are equal.
        return o instanceof MultiRange && ranges.equals(((MultiRange) o).ranges);
    }

    @Override
    public int hashCode() {
        return ranges.hashCode();
    }

    @Override
    public String toDotRecordLabel() {
        return toString();
    }

    @Override
    public String toString() {
        // The empty set prints as {}; otherwise, for example, [0, 3] U 7.
        return ranges.isEmpty() ? "{}" : Joiner.on(" U ").join(ranges);
    }
}
