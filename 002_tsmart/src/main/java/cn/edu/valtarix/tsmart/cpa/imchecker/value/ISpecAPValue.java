/*
 * Wraps an access path as a spec value. Equality and hashing go by the path alone. Matching
 * against an integer range is handed to ISpecConsIntValue, so both orders of comparison agree.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.value;

import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPath;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.NullSource;

/**
 * A value named by its access path, e.g. the pointer returned by a call of malloc.
 */
public class ISpecAPValue implements ISpecValue {
    private final AccessPath accessPath;

    public ISpecAPValue(AccessPath accessPath) {
        this.accessPath = accessPath;
    }

    public AccessPath getAccessPath() {
        return accessPath;
    }

    public boolean isNull() {
        // The null pointer is the path whose source is a NullSource; an integer range holding 0
        // matches it.
        return accessPath.getSource() instanceof NullSource;
    }

    @Override
    public boolean match(ISpecValue other) {
        if (other instanceof ISpecAPValue) {
            // Two paths match only when they are equal; no aliasing between different paths is
            // considered.
            return accessPath.equals(((ISpecAPValue) other).accessPath);
        }
        // Delegates to the range's own match, so the null path and the range [0, 0] match
        // whichever side asks.
        return other instanceof ISpecConsIntValue && ((ISpecConsIntValue) other).match(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ISpecAPValue && accessPath.equals(((ISpecAPValue) o).accessPath);
    }

    @Override
    public int hashCode() {
        return accessPath.hashCode();
    }

    @Override
    public String toString() {
        return accessPath.toString();
    }
}
