package cn.edu.valtarix.tsmart.cpa.imchecker.util;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Constant;
import cn.edu.valtarix.tsmart.core.cfa.llvm.ConstantInt;
import cn.edu.valtarix.tsmart.core.cfa.llvm.ConstantPointerNull;
import cn.edu.valtarix.tsmart.core.cfa.llvm.GetElementPtrConstantExpr;
import cn.edu.valtarix.tsmart.core.cfa.llvm.GlobalObject;
import cn.edu.valtarix.tsmart.core.cfa.llvm.UnaryConstantExpr;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.cpa.imchecker.IMCheckerState;
import cn.edu.valtarix.tsmart.cpa.imchecker.value.ISpecAPValue;
import cn.edu.valtarix.tsmart.cpa.imchecker.value.ISpecConsIntValue;
import cn.edu.valtarix.tsmart.cpa.imchecker.value.ISpecValue;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPath;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.range.util.RangeUtil;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range.Range;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range.RangeInteger;

public class ISpecValueUtil {

    /**
     * The integer range of a value: a constant gives itself, a value with a range recorded in
     * the state gives that range, anything else the full signed range of its type.
     */
    public static ISpecConsIntValue buildIntSpecValue(Value value, IMCheckerState state) {
        if (value instanceof ConstantInt) {
            return new ISpecConsIntValue(new Range(new RangeInteger(((ConstantInt) value).getValue().getValue())));
        }
        if (hasAccessPath(value)) {
            AccessPath ap = ISpecAPUtil.evaluateAp(state, value, true, true);
            if (ap != null && state.getApValue(ap) != null) {
                return state.getApValue(ap);
            }
        }
        return new ISpecConsIntValue(RangeUtil.topFrom(value.getType(), true));
    }

    /**
     * The value a path action records for an operand: an integer constant (or its constant cast)
     * as its range, an integer or pointer value as its access path, and null for other values.
     */
    public static ISpecValue buildSpecValue(Value value, IMCheckerState state) {
        if (value instanceof ConstantInt) {
            return buildIntSpecValue(value, state);
        }
        // a constant cast of an integer, e.g. (char *) -1
        if (value instanceof UnaryConstantExpr && value.getOperand(0) instanceof ConstantInt) {
            return buildIntSpecValue(value.getOperand(0), state);
        }
        if (!hasAccessPath(value)) {
            return null;
        }
        AccessPath ap = ISpecAPUtil.evaluateAp(state, value, true, true);
        return ap == null ? null : new ISpecAPValue(ap);
    }

    /**
     * Integer and pointer values other than constants, and the constants that name memory.
     */
    private static boolean hasAccessPath(Value value) {
        if (!value.getType().isIntegerTy() && !value.getType().isPointerTy()) {
            return false;
        }
        return !(value instanceof Constant) || value instanceof ConstantPointerNull
                || value instanceof GlobalObject || value instanceof GetElementPtrConstantExpr;
    }
}
