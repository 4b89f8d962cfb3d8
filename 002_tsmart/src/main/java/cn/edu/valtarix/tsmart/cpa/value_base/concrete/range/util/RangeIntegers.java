package cn.edu.valtarix.tsmart.cpa.value_base.concrete.range.util;

import java.math.BigDecimal;

/**
 * Helpers for the fraction part of a RangeInteger.
 */
public class RangeIntegers {
    private static final double EPSILON = 1e-12;

    /**
     * The part of the decimal after its integer part, with the decimal's sign.
     */
    public static double getFraction(BigDecimal decimal) {
        return decimal.subtract(new BigDecimal(decimal.toBigInteger())).doubleValue();
    }

    public static boolean isAlmostZero(double d) {
        return Math.abs(d) < EPSILON;
    }

    public static int signum(double d) {
        return isAlmostZero(d) ? 0 : (d > 0 ? 1 : -1);
    }

    /**
     * True when the fraction is at least one half away from zero.
     */
    public static boolean overHalf(double d) {
        return Math.abs(d) >= 0.5 - EPSILON;
    }
}
