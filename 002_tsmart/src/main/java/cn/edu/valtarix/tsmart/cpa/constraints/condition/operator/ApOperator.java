/*
 * Wraps an access path as one side of a condition. Equality and hash come from the access path
 * alone, so two instances over equal paths act as one key in sets and maps.
 */
package cn.edu.valtarix.tsmart.cpa.constraints.condition.operator;

import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPath;

/**
 * The value at an access path.
 */
public class ApOperator implements Operator {
    private final AccessPath accessPath;

    public ApOperator(AccessPath accessPath) {
        this.accessPath = accessPath;
    }

    @Override
    public boolean equals(Object o) {
        // An ApOperator never equals a ValueOperator, even when both name the same register.
        return o instanceof ApOperator && accessPath.equals(((ApOperator) o).accessPath);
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
