/*
 * Stands for the null pointer; any two null sources are equal whatever type they carry, so the
 * hash code is a constant to stay consistent with that equality.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Type;

/**
 * The null pointer. All null sources are equal.
 */
public class NullSource extends ApSource {

    public NullSource(Type type) {
        super(type);
    }

    @Override
    public ApSourceType getSourceType() {
        return ApSourceType.NULL;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NullSource;
    }

    @Override
    public int hashCode() {
        return 1;
    }

    @Override
    public String toString() {
        return "null";
    }
}
