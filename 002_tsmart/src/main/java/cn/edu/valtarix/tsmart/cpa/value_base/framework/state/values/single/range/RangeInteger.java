package cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range;

import cn.edu.valtarix.tsmart.cpa.value_base.concrete.range.util.RangeIntegers;

import com.google.common.base.Objects;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.annotation.Nonnull;

/**
 *  Arbitrary-Precision integer with status support
 *
 */
public class RangeInteger implements Comparable<RangeInteger> {
    public final static RangeInteger POSITIVE_INF = new RangeInteger(IntegerStatus.PINF);
    public final static RangeInteger NEGATIVE_INF = new RangeInteger(IntegerStatus.NINF);
    public final static RangeInteger NaN = new RangeInteger(IntegerStatus.NAN);
    public final static RangeInteger ZERO = new RangeInteger(BigInteger.ZERO);
    public final static RangeInteger ONE = new RangeInteger(BigInteger.ONE);
    public final static RangeInteger MINUSONE = new RangeInteger(BigInteger.ONE).negate();
    public final static RangeInteger UNDEFINED = new RangeInteger(IntegerStatus.UNDEFINED);
    public final static RangeInteger EMPTY = new RangeInteger(IntegerStatus.EMPTY);
    final static RangeInteger PI_LAPPROX = new RangeInteger(Math.PI);

    /**
     * value is the integer part and fraction the rest. The (BigInteger, Double) constructor keeps
     * both of one sign, and signum and compareTo rely on that by reading value first. For non-NORM
     * statuses value is zero, except after a clamped shift.
     */
    private BigInteger value;
    private IntegerStatus status;
    /**
     * isFloat is set only when the fraction is not almost zero per RangeIntegers. The long,
     * BigInteger and status constructors leave it false with fraction 0.0.
     */
    private boolean isFloat = false;
    private double fraction = 0.0;

    // Number of fractional digits kept by division.
    private static final int SCALE = 12;

    /******************************
     *                            *
     *      Constructors          *
     *                            *
     ******************************/
    public RangeInteger(long value, IntegerStatus status) {
        this.value = BigInteger.valueOf(value);
        this.status = status;
    }

    public RangeInteger(long value) {
        this.value = BigInteger.valueOf(value);
        this.status = IntegerStatus.NORM;
    }

    public RangeInteger(IntegerStatus status) {
        this.value = BigInteger.ZERO;
        this.status = status;
    }

    public RangeInteger() {
        this.value = BigInteger.ZERO;
        this.status = IntegerStatus.NORM;
    }

    public RangeInteger(Double dValue) {
        // Double.equals compares bit patterns, so unlike == the NaN test below does match NaN.
        if (dValue.equals(Double.POSITIVE_INFINITY)) {
            this.value = BigInteger.ZERO;
            this.status = IntegerStatus.PINF;
        } else if (dValue.equals(Double.NEGATIVE_INFINITY)){
            this.value = BigInteger.ZERO;
            this.status = IntegerStatus.NINF;
        } else if (dValue.equals(Double.NaN)) {
            this.value = BigInteger.ZERO;
            this.status = IntegerStatus.NAN;
        } else {
            this.status = IntegerStatus.NORM;
            // BigDecimal.valueOf goes through Double.toString, and toBigInteger truncates toward
            // zero, so 2.75 gives integer part 2.
            BigDecimal decimal = BigDecimal.valueOf(dValue);
            value = decimal.toBigInteger();
            fraction = RangeIntegers.getFraction(decimal);
            if (!RangeIntegers.isAlmostZero(fraction)) {
                isFloat = true;
            }
        }
    }

    public RangeInteger(BigDecimal decimal) {
        this.status = IntegerStatus.NORM;
        value = decimal.toBigInteger();
        fraction = RangeIntegers.getFraction(decimal);
        if (!RangeIntegers.isAlmostZero(fraction)) {
            isFloat = true;
        }
    }

    public RangeInteger(BigInteger val) {
        value = val;
        status = IntegerStatus.NORM;
    }

    public RangeInteger(BigInteger val, IntegerStatus status) {
        this.value = val;
        this.status = status;
    }

    /**
     * Adds the integer part of fractional into integer, then moves one unit between value and
     * fraction when their signs differ. add and subtract build their results here, so 2.7 + 1.6
     * arrives as 3 and 1.3 and leaves as 4 with about 0.3.
     */
    public RangeInteger(BigInteger integer, Double fractional) {
        this.status = IntegerStatus.NORM;
        BigDecimal decimal = BigDecimal.valueOf(fractional);
        value = integer.add(decimal.toBigInteger());
        fraction = RangeIntegers.getFraction(decimal);
        switch (RangeIntegers.signum(fraction)) {
            case -1:
                isFloat = true;
                // Example: value 3 with fraction -0.25 becomes 2 with 0.75, so value and fraction
                // never end up with opposite signs.
                if (value.signum() > 0) {
                    value = value.subtract(BigInteger.ONE);
                    fraction += 1;
                }
                break;
            case 1:
                isFloat = true;
                if (value.signum() < 0) {
                    value = value.add(BigInteger.ONE);
                    fraction -= 1;
                }
                break;
            default:
                isFloat = false;
                break;
        }
    }

    public IntegerStatus getStatus() {
        return status;
    }

    public BigInteger getValue() {
        return value;
    }

    public boolean isFloat() {
        return isFloat;
    }

    /**
     * A NORM value with zero integer part takes the fraction's sign, so 0.3 is positive. NaN,
     * EMPTY and UNDEFINED all throw.
     */
    public int signum() {
        switch (status) {
            case NORM:
                int intSig = value.signum();
                if (intSig != 0)
                    return intSig;
                else
                    return RangeIntegers.signum(fraction);
            case NINF:
                return -1;
            case PINF:
                return 1;
            default:
                throw new RuntimeException("NaN has no sign");
        }
    }

    /*
     * Operations Between Two Integers
     */

    /**
     * Returns a RangeInteger whose value is {@code (this + that)}.
     */
    public RangeInteger add(RangeInteger that) {
        if (status == IntegerStatus.NAN || that.status == IntegerStatus.NAN) {
            return NaN;
        }

        if (status == IntegerStatus.NORM && that.status == IntegerStatus.NORM) {
            return new RangeInteger(value.add(that.value), fraction + that.fraction);
        }

        // Reached only when neither side is NaN and one side is not NORM, so an EMPTY or UNDEFINED
        // operand makes signum throw. A NORM side counts 0 and the signs are summed, so +inf plus
        // -inf gives 0 and yields NaN, and +inf plus -5 stays +inf.
        int this_sign = status == IntegerStatus.NORM ? 0 : this.signum();
        int that_sign = that.status == IntegerStatus.NORM ? 0 : that.signum();
        int sign = this_sign + that_sign;

        if (sign > 0)
            return POSITIVE_INF;
        else if (sign < 0)
            return NEGATIVE_INF;
        else
            return NaN;
    }

    /**
     * Returns a RangeInteger whose value is {@code (this - that)}.
     */
    public RangeInteger subtract(RangeInteger that) {
        if (status == IntegerStatus.NAN || that.status == IntegerStatus.NAN) {
            return NaN;
        }

        if (status == IntegerStatus.NORM && that.status == IntegerStatus.NORM) {
            return new RangeInteger(value.subtract(that.value), fraction - that.fraction);
        }

        int this_sign = status == IntegerStatus.NORM ? 0 : this.signum();
        int that_sign = that.status == IntegerStatus.NORM ? 0 : that.signum();
        // As in add, with the signs subtracted, so +inf minus +inf gives 0 and yields NaN.
        int sign = this_sign - that_sign;

        if (sign > 0)
            return POSITIVE_INF;
        else if (sign < 0)
            return NEGATIVE_INF;
        else
            return NaN;
    }

    /**
     * Returns a RangeInteger whose value is {@code (this * that)}.
     */
    public RangeInteger multiply(RangeInteger that) {
        // NaN times an exact NORM zero is ZERO, in either operand order.
        if (status == IntegerStatus.NAN) {
            if (that.status == IntegerStatus.NORM && that.signum() == 0) {
                return ZERO;
            } else {
                return NaN;
            }
        }

        if (that.status == IntegerStatus.NAN) {
            if (status == IntegerStatus.NORM && signum() == 0) {
                return ZERO;
            } else {
                return NaN;
            }
        }

        int this_sign = this.signum();
        int that_sign = that.signum();

        if (status == IntegerStatus.NORM && that.status == IntegerStatus.NORM) {
            // Two whole numbers stay on exact BigInteger multiplication. Otherwise the product
            // goes through BigDecimal and is split again by the BigDecimal constructor.
            if (!isFloat && !that.isFloat)
                return new RangeInteger(value.multiply(that.value));
            else {
                BigDecimal x = this.decimalValue();
                BigDecimal y = that.decimalValue();
                return new RangeInteger(x.multiply(y));
            }
        } else {
            // An infinity times a NORM zero is ZERO. Otherwise the product of the signs picks the
            // infinity, e.g. +inf * -2 is -inf.
            switch (this_sign * that_sign) {
                case -1:
                    return NEGATIVE_INF;
                case 0:
                    return ZERO;
                case 1:
                    return POSITIVE_INF;
                default:
                    return NaN;
            }
        }
    }

    /**
     * Returns a RangeInteger whose value is {@code (this / that)}.
     *
     * If both are NORM, returns the quotient rounded half-up to {@code SCALE}
     * fractional digits, or NaN if that is zero.
     * A NORM value divided by an infinity is zero.
     * An infinity divided by a non-zero NORM value is an infinity with the
     * sign of the product of the signs.
     * Everything else is NaN.
     */
    public RangeInteger divide(RangeInteger that) {
        if (status == IntegerStatus.NORM) {
            if (that.status == IntegerStatus.NORM) {
                if (that.signum() == 0) {
                    return NaN;
                } else {
                    BigDecimal x = this.decimalValue();
                    BigDecimal y = that.decimalValue();
                    // The quotient is split again by the BigDecimal constructor, so 7/2 yields
                    // value 3 with isFloat true, and 1/3 becomes 0.333333333333.
                    return new RangeInteger(x.divide(y, SCALE, BigDecimal.ROUND_HALF_UP));
                }
            } else if (that.status == IntegerStatus.NINF || that.status == IntegerStatus.PINF) {
                return ZERO;
            }
        }

        // An infinity divided by NORM zero hits case 0 and is NaN. EMPTY or UNDEFINED divided by a
        // NORM value reaches signum and throws.
        if (status == IntegerStatus.NAN) return NaN;

        if (that.status == IntegerStatus.NORM) {
            int this_sign = this.signum();
            int that_sign = that.signum();

            switch (this_sign * that_sign) {
                case -1:
                    return NEGATIVE_INF;
                case 0:
                    return NaN;
                case 1:
                    return POSITIVE_INF;
            }
        }

        return NaN;
    }

    /**
     * Bitwise operations read only the integer part and drop any fraction, so 2.5 AND 3 is 2.
     */
    public RangeInteger bitwiseAnd(RangeInteger that) {
        if (status == IntegerStatus.NORM && that.status == IntegerStatus.NORM) {
            return new RangeInteger(value.and(that.value));
        }
        return NaN;
    }

    public RangeInteger bitwiseOr(RangeInteger that) {
        if (status == IntegerStatus.NORM && that.status == IntegerStatus.NORM) {
            return new RangeInteger(value.or(that.value));
        }
        return NaN;
    }

    public RangeInteger bitwiseXor(RangeInteger that) {
        if (status == IntegerStatus.NORM && that.status == IntegerStatus.NORM) {
            return new RangeInteger(value.xor(that.value));
        }
        return NaN;
    }

    /*
     * Operations that changes the status of an Int
     */

    /**
     * Returns a RangeInteger whose value is the absolute value of this
     *
     * if status is NORM, then
     *     return value.abs()
     * if not NORM, then
     *     if status is NaN, then
     *         return NaN
     *     else
     *         return PINF
     */
    public RangeInteger abs() {
        if (status == IntegerStatus.NORM) {
            // Both parts take abs, which keeps them of one sign.
            return new RangeInteger(value.abs(), Math.abs(fraction));
        } else if (status == IntegerStatus.PINF || status == IntegerStatus.NINF) {
            return POSITIVE_INF;
        } else {
            return NaN;
        }
    }

    /**
     * PINF wins over everything, NaN included. A NaN, EMPTY or UNDEFINED operand is passed over in
     * favour of the other one. On a tie between NORM values the argument is returned.
     */
    public RangeInteger max(RangeInteger that) {
        if (status == IntegerStatus.PINF || that.status == IntegerStatus.PINF)
            return POSITIVE_INF;
        switch (status) {
            case NORM:
                if (that.status == IntegerStatus.NORM) {
                    switch(value.compareTo(that.value)) {
                        case -1: return that;
                        case 1: return this;
                        default: {
                            switch (RangeIntegers.signum(fraction - that.fraction)) {
                                case 1: return this;
                                default: return that;
                            }
                        }
                    }
                } else {
                    return this;
                }
            case NINF:
                if (that.status == IntegerStatus.NORM)
                    return that;
                else
                    return NEGATIVE_INF;
            default:
                return that;
        }
    }

    /**
     * Mirror of max: NINF wins over everything and non-numeric operands are passed over. On a tie
     * between NORM values this is returned.
     */
    public RangeInteger min(RangeInteger that) {
        if (status == IntegerStatus.NINF || that.status == IntegerStatus.NINF)
            return NEGATIVE_INF;
        switch (status) {
            case NORM:
                if (that.status == IntegerStatus.NORM) {
                    switch(value.compareTo(that.value)) {
                        case -1: return this;
                        case 1: return that;
                        default: {
                            switch (RangeIntegers.signum(fraction - that.fraction)) {
                                case 1: return that;
                                default: return this;
                            }
                        }
                    }
                } else {
                    return this;
                }
            case PINF:
                if (that.status == IntegerStatus.NORM)
                    return that;
                else
                    return POSITIVE_INF;
            default:
                return that;
        }
    }

    /*
     * Operations About Integer Itself
     */

    /**
     * Returns a RangeInteger whose value is {@code (-this)}.
     */
    public RangeInteger negate() {
        if (status == IntegerStatus.NORM) {
            return new RangeInteger(value.negate(), -fraction);
        } else if (status == IntegerStatus.NINF) {
            return POSITIVE_INF;
        } else if (status == IntegerStatus.PINF) {
            return NEGATIVE_INF;
        } else {
            // EMPTY and UNDEFINED also become NaN.
            return NaN;
        }
    }

    /**
     * The result lies in [0, |that|): -7 mod 3 takes remainder -1 and adds 3 to give 2, and so
     * does -7 mod -3. An infinite divisor returns this unchanged, and any non-NORM dividend gives
     * NaN.
     */
    public RangeInteger mod(RangeInteger that) {
        if (status == IntegerStatus.NORM) {
            if (that.status == IntegerStatus.NORM) {
                if (that.signum() == 0) {
                    return NaN;
                } else {
                    BigDecimal x = this.decimalValue();
                    BigDecimal y = that.decimalValue();
                    BigDecimal remainder = x.remainder(y);
                    if (remainder.signum() < 0) {
                        remainder = remainder.add(y.abs());
                    }
                    return new RangeInteger(remainder);
                }
            } else if (that.status == IntegerStatus.NINF || that.status == IntegerStatus.PINF) {
                return this;
            }
        }
        return NaN;
    }

    public RangeInteger remainder(RangeInteger that) {
        if (status == IntegerStatus.NORM) {
            if (that.status == IntegerStatus.NORM) {
                if (that.signum() == 0) {
                    return NaN;
                } else {
                    BigDecimal x = this.decimalValue();
                    BigDecimal y = that.decimalValue();
                    // BigDecimal.remainder keeps the dividend's sign, so -7 remainder 3 is -1.
                    return new RangeInteger(x.remainder(y));
                }
            } else if (that.status == IntegerStatus.PINF) {
                return this;
            } else if (that.status == IntegerStatus.NINF) {
                return this;
            }
        }
        return NaN;
    }

    // Shift amounts outside [0, 64] are clamped and the result is marked UNDEFINED.
    public RangeInteger shiftLeft(int n) {
        // Non-NORM values come back as the same instance, unshifted.
        if (this.status != IntegerStatus.NORM) return this;
        try {
            IntegerStatus status = IntegerStatus.NORM;
            if (n < 0) {
                n = 0;
                status = IntegerStatus.UNDEFINED;
            } else if (n > 64) {
                n = 64;
                status = IntegerStatus.UNDEFINED;
            }
            // round() removes the fraction first, because BigInteger shifts act only on integers.
            return new RangeInteger(this.round().value.shiftLeft(n), status);
        } catch (ArithmeticException e) {
            // Integer overflow.
            if (value.signum() > 0)
                return POSITIVE_INF;
            else
                return NEGATIVE_INF;
        }
    }

    // Shift amounts outside [0, 64] are clamped and the result is marked UNDEFINED.
    public RangeInteger shiftRight(int n) {
        if (this.status != IntegerStatus.NORM) return this;
        try {
            IntegerStatus status = IntegerStatus.NORM;
            if (n < 0) {
                n = 0;
                status = IntegerStatus.UNDEFINED;
            } else if (n > 64) {
                n = 64;
                status = IntegerStatus.UNDEFINED;
            }
            // As in shiftLeft, the fraction is rounded away before the shift.
            return new RangeInteger(this.round().value.shiftRight(n), status);
        } catch (ArithmeticException e) {
            // Integer overflow.
            if (value.signum() > 0)
                return POSITIVE_INF;
            else
                return NEGATIVE_INF;
        }
    }

    public RangeInteger floor() {
        // value is truncated toward zero, so only a negative fraction moves down.
        if (!isFloat || signum() > 0)
            return new RangeInteger(value);
        else
            return new RangeInteger(value.subtract(BigInteger.ONE));
    }

    public RangeInteger ceil() {
        if (!isFloat || signum() < 0)
            return new RangeInteger(value);
        else
            return new RangeInteger(value.add(BigInteger.ONE));
    }

    public RangeInteger round() {
        if (!RangeIntegers.overHalf(fraction))
            return new RangeInteger(value);
        else if (RangeIntegers.signum(fraction) > 0)
            return new RangeInteger(value.add(BigInteger.ONE));
        else
            return new RangeInteger(value.subtract(BigInteger.ONE));
    }

    /**
     * Drops the fraction, since value already holds the part truncated toward zero.
     */
    public RangeInteger trunc() {
        return new RangeInteger(value);
    }

    /**
     * Returns an {@code Integer} whose value is the {@code Integer} value of
     * this {@code Integer} object.
     *
     * @return
     *      an {@code Integer} whose value is the {@code Integer} value of
     *      this {@code Integer} object. Or null if status is not NORM or the
     *      value does not fit into an {@code int}.
     */
    public Integer intValue() {
        if (status == IntegerStatus.NORM) {
            BigInteger val = value;
            BigInteger int_max = BigInteger.valueOf(Integer.MAX_VALUE);
            BigInteger int_min = BigInteger.valueOf(Integer.MIN_VALUE);
            // An out-of-range value gives null here, while longValue clamps instead. The fraction
            // is dropped.
            if (val.compareTo(int_max) <= 0 && val.compareTo(int_min) >= 0) {
                return val.intValue();
            }
        }
        return null;
    }

    /**
     * Returns an {@code Long} whose value is the {@code Long} value of
     * this {@code Long} object.
     *
     * @return
     *      an {@code Long} whose value is the {@code Long} value of
     *      this {@code Long} object. Or null if status is not NORM.
     */
    public Long longValue() {
        if (status == IntegerStatus.NORM) {
            BigInteger val = value;
            BigInteger long_min = BigInteger.valueOf(Long.MIN_VALUE);
            BigInteger long_max = BigInteger.valueOf(Long.MAX_VALUE);

            if (val.compareTo(long_max) <= 0 && val.compareTo(long_min) >= 0) {
                return val.longValue();
            }
            // Beyond the long range the result saturates: 2^63 gives Long.MAX_VALUE. The fraction
            // is dropped in every case.
            if (val.compareTo(long_max) > 0)
                return Long.MAX_VALUE;
            if (val.compareTo(long_min) < 0)
                return Long.MIN_VALUE;
        }
        return null;
    }

    /**
     * Returns an {@code Double} whose value is the {@code Double} value of
     * this {@code RangeInteger} object.
     *
     * @return
     *      an {@code Double} whose value is the {@code Double} value of
     *      this {@code RangeInteger} object. Infinities map to the matching
     *      double infinities, any other non-NORM status to 0.0.
     */
    @Nonnull
    public Double doubleValue() {
        if (status == IntegerStatus.NORM) {
            return decimalValue().doubleValue();
        } else if (status == IntegerStatus.PINF) {
            return Double.POSITIVE_INFINITY;
        } else if (status == IntegerStatus.NINF) {
            return Double.NEGATIVE_INFINITY;
        }
        return 0.0;
    }

    /**
     * Integer part plus fraction, the fraction taken via BigDecimal.valueOf and so via
     * Double.toString. Within this class it is called only for NORM values.
     */
    private BigDecimal decimalValue() {
        if (status == IntegerStatus.NORM) {
            BigDecimal integral = new BigDecimal(value);
            BigDecimal fractional = BigDecimal.valueOf(fraction);
            return integral.add(fractional);
        } else if (status == IntegerStatus.NINF) {
            return BigDecimal.valueOf(Double.NEGATIVE_INFINITY);
        } else if (status == IntegerStatus.PINF) {
            return BigDecimal.valueOf(Double.POSITIVE_INFINITY);
        } else {
            return BigDecimal.valueOf(Double.NaN);
        }
    }

    @Override
    public String toString() {
        if (status == IntegerStatus.NORM) {
            if (!isFloat)
                return value.toString();
            else
                return decimalValue().toString();
        } else if (status == IntegerStatus.NINF) {
            return "-inf";
        } else if (status == IntegerStatus.PINF) {
            return "+inf";
        } else if (status == IntegerStatus.NAN) {
            return "NaN";
        } else if (status == IntegerStatus.EMPTY) {
            return "empty";
        } else if (status == IntegerStatus.UNDEFINED){
            return "undefined";
        }
        return "not supported";
    }

    @Override
    public int compareTo(RangeInteger that) {
        // Only NaN throws here. EMPTY and UNDEFINED are compared by the rules below.
        if (status == IntegerStatus.NAN || that.status == IntegerStatus.NAN)
            throw new RuntimeException("NaN is not comparable to any other integers");

        if (status == IntegerStatus.NORM && that.status == IntegerStatus.NORM) {
            int intCompare = value.compareTo(that.value);
            if (intCompare == 0)
                return RangeIntegers.signum(fraction - that.fraction);
            else
                return intCompare;
        }

        // Equal non-NORM statuses compare equal, e.g. two +inf values.
        if (status == that.status)
            return 0;

        if (status == IntegerStatus.NINF)
            return -1;
        if (status == IntegerStatus.PINF)
            return 1;
        if (that.status == IntegerStatus.NINF)
            return 1;
        if (that.status == IntegerStatus.PINF)
            return -1;

        // Left over are NORM against EMPTY or UNDEFINED, and EMPTY against UNDEFINED; these
        // compare as 0.
        return 0;
    }

    public int compareTo(BigInteger biValue) {
        // Infinities are ordered without reading the argument. EMPTY and UNDEFINED fall through to
        // the throw, just as NaN does.
        if (status == IntegerStatus.NINF)
            return -1;
        if (status == IntegerStatus.PINF)
            return 1;
        if (status == IntegerStatus.NORM) {
            int intCompare = value.compareTo(biValue);
            if (intCompare == 0)
                return RangeIntegers.signum(fraction);
            else
                return intCompare;
        }
        throw new RuntimeException("NaN is not comparable to any other integers");
    }

    @Override
    public boolean equals(Object other) {
        if (other == null)
            return false;
        // An exact class match is required, so an instance of a subclass never equals a
        // RangeInteger.
        if (!this.getClass().equals(other.getClass()))
            return false;

        RangeInteger that = (RangeInteger) other;

        // We only test for status here and the code will not work when NaN != NaN.
        if (status != that.status)
            return false;

        // Non-NORM values of one status are equal whatever their value field holds. NORM values
        // need equal integer parts and a fraction difference of sign zero.
        return (status != IntegerStatus.NORM
                || (value.equals(that.value) && RangeIntegers.signum(fraction - that.fraction) == 0));
    }

    @Override
    public int hashCode() {
        // Only what equals compares exactly: the integer part of a NORM value, and the status.
        return Objects.hashCode(status == IntegerStatus.NORM ? value : null, status);
    }

}
