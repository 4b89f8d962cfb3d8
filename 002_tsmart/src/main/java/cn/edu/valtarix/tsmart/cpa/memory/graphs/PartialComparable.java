/*
 * Declares a partial-order test that reports whether one value sits at or below another.
 */
package cn.edu.valtarix.tsmart.cpa.memory.graphs;

public interface PartialComparable<T> {
    boolean isLessOrEqual(T that);
}
