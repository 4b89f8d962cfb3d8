package cn.edu.valtarix.tsmart.cpa.imchecker.value;

/**
 * A value in a path action: an access path or an integer range.
 */
public interface ISpecValue {
    /**
     * True if this value may be the other one: the same access path, overlapping ranges, or the
     * null path and the constant 0.
     */
    boolean match(ISpecValue other);
}
