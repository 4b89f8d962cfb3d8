package cn.edu.valtarix.tsmart.cpa.constraints.condition.operator;

/**
 * One side of a condition. Operators are equal when they stand for the same thing.
 */
public interface Operator {
}
