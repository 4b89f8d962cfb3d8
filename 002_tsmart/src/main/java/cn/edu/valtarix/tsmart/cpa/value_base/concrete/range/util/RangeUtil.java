package cn.edu.valtarix.tsmart.cpa.value_base.concrete.range.util;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Type;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.aprange.MultiRange;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range.IRange;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range.Range;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range.RangeInteger;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range.UnknownRange;
import cn.edu.valtarix.tsmart.util.data.Ternary;

import java.math.BigInteger;

public class RangeUtil {

    /**
     * All values of a type: integers and pointers by their width, e.g. i8 signed gives
     * [-128, 127]. Other types give (-inf, +inf).
     */
    public static Range topFrom(Type type, boolean signed) {
        if (type.isIntegerTy() || type.isPointerTy()) {
            return topFrom((int) (type.sizeInBytes() * 8), signed);
        }
        return new Range(RangeInteger.NEGATIVE_INF, RangeInteger.POSITIVE_INF);
    }

    /**
     * All values of an integer of the given width, e.g. 8 unsigned gives [0, 255].
     */
    public static Range topFrom(int bits, boolean signed) {
        if (signed) {
            BigInteger high = BigInteger.ONE.shiftLeft(bits - 1);
            return new Range(new RangeInteger(high.negate()), new RangeInteger(high.subtract(BigInteger.ONE)));
        }
        return new Range(RangeInteger.ZERO, new RangeInteger(BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE)));
    }

    /**
     * Two unknowns of one kind stay that unknown, of two kinds become assumed; an unknown and
     * known ranges give the whole type, assumed.
     */
    public static IRange join(IRange x, IRange y) {
        if (x instanceof UnknownRange && y instanceof UnknownRange) {
            return ((UnknownRange) x).getKind() == ((UnknownRange) y).getKind() ? x
                    : UnknownRange.assumed(x.getType(), Ternary.UNKNOWN);
        }
        if (x instanceof MultiRange && y instanceof MultiRange) {
            return x.join(y);
        }
        return MultiRange.top(x.getType(), Ternary.UNKNOWN, MultiRange.MulRangeSource.ASSUMED);
    }

    /**
     * Everything is below an assumed unknown; an uninitialized one covers only itself.
     */
    public static boolean isLessOrEqual(IRange x, IRange y) {
        if (y instanceof UnknownRange) {
            return ((UnknownRange) y).isAssumed()
                    || (x instanceof UnknownRange && ((UnknownRange) x).isUninit());
        }
        if (x instanceof MultiRange && y instanceof MultiRange) {
            return x.isLessOrEqual(y);
        }
        return false;
    }
}
