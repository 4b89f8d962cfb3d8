package cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range;

/**
 * Status of a RangeInteger: a normal number, an infinity, or one of the non-numbers.
 */
public enum IntegerStatus {
    NORM, PINF, NINF, NAN, UNDEFINED, EMPTY
}
