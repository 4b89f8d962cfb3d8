package cn.edu.valtarix.tsmart.cpa.imchecker.util;

import cn.edu.valtarix.tsmart.cpa.imchecker.IMCheckerState;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecComOp;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecExpr;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecInnerOp;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecOpd;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecAssumePathAction;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecCallPathAction;
import cn.edu.valtarix.tsmart.cpa.imchecker.path.ISpecPathAction;
import cn.edu.valtarix.tsmart.cpa.imchecker.value.ISpecAPValue;
import cn.edu.valtarix.tsmart.cpa.imchecker.value.ISpecConsIntValue;
import cn.edu.valtarix.tsmart.cpa.imchecker.value.ISpecValue;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.range.util.RangeUtil;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range.Range;

/**
 * Turns spec comparisons into path actions over the values of one call.
 */
public class ISpecPathUtil {

    /**
     * The assume action a spec comparison asks for at this call, e.g. "f_arg0 == 0" gives
     * "(return value of the call) == 0". Null when an operand names no value of the call.
     */
    public static ISpecPathAction buildActionFromSpec(ISpecCallPathAction call, ISpecExpr expr, IMCheckerState state) {
        ISpecValue v1 = valueOf(expr.getOp1(), call);
        ISpecValue v2 = valueOf(expr.getOp2(), call);
        if (v1 == null || v2 == null) {
            return null;
        }
        return new ISpecAssumePathAction(call.getInst(), call.getIndex(), v1, expr.getComop(), v2);
    }

    /**
     * Whether the comparison surely holds for the call, e.g. LEN(arg1) >= arg3 with a 10-byte
     * buffer and the constant 20 does not. An integer argument has the range known at the call.
     * LEN is known for constant-size heap and stack memory; where an operand cannot be computed,
     * the comparison is taken to hold.
     */
    public static boolean satisfy(ISpecExpr expr, ISpecCallPathAction call, IMCheckerState state) {
        Range r1 = rangeOf(expr.getOp1(), call, state);
        Range r2 = rangeOf(expr.getOp2(), call, state);
        if (r1 == null || r2 == null) {
            return true;
        }
        return holds(r1, expr.getComop(), r2);
    }

    private static boolean holds(Range a, ISpecComOp op, Range b) {
        switch (op) {
            case EQ:
                return a.isSingletonRange() && a.equals(b);
            case NE:
                return !a.intersects(b);
            case GT:
                return a.getLow().compareTo(b.getHigh()) > 0;
            case GE:
                return a.getLow().compareTo(b.getHigh()) >= 0;
            case LT:
                return a.getHigh().compareTo(b.getLow()) < 0;
            default:
                return a.getHigh().compareTo(b.getLow()) <= 0;
        }
    }

    private static Range rangeOf(ISpecOpd opd, ISpecCallPathAction call, IMCheckerState state) {
        ISpecValue value = valueOf(opd, call);
        if (opd.getInnerOp() == ISpecInnerOp.LEN && value instanceof ISpecAPValue) {
            try {
                Range len = ISpecAPUtil.len(((ISpecAPValue) value).getAccessPath()).getRange();
                // the full 64-bit range stands for an unknown length
                return len.equals(RangeUtil.topFrom(64, false)) ? null : len;
            } catch (UnsupportedOperationException e) {
                // len does not handle this kind of path
                return null;
            }
        }
        if (opd.hasInnerOp()) {
            return null;
        }
        if (value instanceof ISpecConsIntValue) {
            return ((ISpecConsIntValue) value).getRange();
        }
        if (value instanceof ISpecAPValue) {
            ISpecAPValue ap = (ISpecAPValue) value;
            ISpecConsIntValue known = state.getApValueAt(call.getIndex(), ap.getAccessPath());
            return known != null ? known.getRange() : RangeUtil.topFrom(ap.getAccessPath().getType(), true);
        }
        return null;
    }

    /**
     * "f_argN" names argument N of the call (N = 0: the return value); "f_5" the constant 5.
     */
    private static ISpecValue valueOf(ISpecOpd opd, ISpecCallPathAction call) {
        String prefix = call.getCalleeName() + "_";
        if (!opd.getArgIndex().startsWith(prefix)) {
            return null;
        }
        String name = opd.getArgIndex().substring(prefix.length()).trim();
        try {
            if (name.startsWith("arg")) {
                int index = Integer.parseInt(name.substring(3));
                if (index == 0) {
                    return call.getRet();
                }
                return index > 0 && index <= call.getArgList().size() ? call.getArgList().get(index - 1) : null;
            }
            return new ISpecConsIntValue(new Range(Long.parseLong(name)));
        } catch (NumberFormatException e) {
            // neither argN nor a number
            return null;
        }
    }
}
