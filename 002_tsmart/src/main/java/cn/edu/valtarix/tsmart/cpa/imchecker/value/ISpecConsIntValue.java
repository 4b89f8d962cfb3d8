package cn.edu.valtarix.tsmart.cpa.imchecker.value;

import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range.Range;

/**
 * An integer value known to lie in a range; a constant is a one-value range.
 */
public class ISpecConsIntValue implements ISpecValue {
    private final Range range;

    public ISpecConsIntValue(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    /**
     * Ranges match when they overlap. A range matches the null path when it holds 0.
     */
    @Override
    public boolean match(ISpecValue other) {
        if (other instanceof ISpecConsIntValue) {
            return range.intersects(((ISpecConsIntValue) other).range);
        }
        return other instanceof ISpecAPValue && ((ISpecAPValue) other).isNull() && range.intersects(new Range(0L));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ISpecConsIntValue && range.equals(((ISpecConsIntValue) o).range);
    }

    @Override
    public int hashCode() {
        return range.hashCode();
    }

    @Override
    public String toString() {
        return range.toString();
    }
}
