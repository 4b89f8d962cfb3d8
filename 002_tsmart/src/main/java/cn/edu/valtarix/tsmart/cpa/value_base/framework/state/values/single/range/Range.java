package cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range;

import com.google.common.base.Objects;

/**
 * A closed integer interval [low, high]. The bounds may be infinite.
 */
public class Range {
    private final RangeInteger low;
    private final RangeInteger high;

    public Range(RangeInteger low, RangeInteger high) {
        this.low = low;
        this.high = high;
    }

    public Range(RangeInteger value) {
        this(value, value);
    }

    public Range(long value) {
        this(new RangeInteger(value));
    }

    public RangeInteger getLow() {
        return low;
    }

    public RangeInteger getHigh() {
        return high;
    }

    public boolean isSingletonRange() {
        return low.equals(high);
    }

    /**
     * Interval sum: [a, b] + [c, d] = [a + c, b + d].
     */
    public Range plus(Range that) {
        return new Range(low.add(that.low), high.add(that.high));
    }

    /**
     * Interval difference: [a, b] - [c, d] = [a - d, b - c].
     */
    public Range min(Range that) {
        return new Range(low.subtract(that.high), high.subtract(that.low));
    }

    /**
     * True when the two intervals share at least one value.
     */
    public boolean intersects(Range that) {
        return low.compareTo(that.high) <= 0 && that.low.compareTo(high) <= 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Range)) return false;
        Range range = (Range) o;
        return low.equals(range.low) && high.equals(range.high);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(low, high);
    }

    @Override
    public String toString() {
        return isSingletonRange() ? low.toString() : "[" + low + ", " + high + "]";
    }
}
