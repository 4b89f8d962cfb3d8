/*
 * An unknown range value, tagged as either uninitialized or assumed, that also carries a type and
 * a poison flag passed to AbstractTypedValue. It reports itself as never known, and hands join and
 * ordering checks to RangeUtil. Kinds are ordered through getKindTypeIndex, which puts
 * uninitialized before assumed.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Type;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.range.util.RangeUtil;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.AbstractTypedValue;
import cn.edu.valtarix.tsmart.util.Trouble;
import cn.edu.valtarix.tsmart.util.data.Ternary;

public class UnknownRange extends AbstractTypedValue implements IRange, Comparable<UnknownRange> {
    private final Kind kind;

    public static UnknownRange uninit(Type type, Ternary isPoison) {
        return new UnknownRange(Kind.UNINIT, type, isPoison);
    }

    public static UnknownRange assumed(Type type, Ternary isPoison) {
        return new UnknownRange(Kind.ASSUMED, type, isPoison);
    }

    /**
     * Retypes an unknown value: the kind and poison flag carry over unchanged, and only the type
     * is replaced.
     */
    public static IRange from(UnknownRange oldValue, Type tarType) {
        // TODO: why the old isPoison is used?
        return new UnknownRange(oldValue.kind, tarType, oldValue.isPoison);
    }

    public UnknownRange(Kind kind, Type type, Ternary isPoison) {
        super(type, isPoison);
        this.kind = kind;
    }

    public enum Kind {
        UNINIT, ASSUMED
    }

    public Kind getKind() {
        return kind;
    }

    public boolean isUninit() {
        return kind == Kind.UNINIT;
    }

    public boolean isAssumed() {
        return kind == Kind.ASSUMED;
    }

    @Override
    public IRange join(IRange nValue) {
        // Joining is handed to RangeUtil, with this value as the first operand.
        return RangeUtil.join(this, nValue);
    }

    @Override
    public boolean isLessOrEqual(IRange that) {
        return RangeUtil.isLessOrEqual(this, that);
    }

    @Override
    public boolean isKnown() {
        return false;
    }

    @Override
    public boolean isUnKnown() {
        return true;
    }

    @Override
    public String toDotRecordLabel() {
        return toString();
    }

    @Override
    public String toString() {
        return "UnknownRange(" + getKindType() + ")";
    }

    public String getKindType() {
        if (isAssumed()) {
            return "assumption";
        } else if (isUninit()) {
            return "uninitialized";
        } else {
            return Trouble.unexpected("no such kind ");
        }
    }

    /**
     * Uninitialized maps to 0 and assumed to 1, so an uninitialized value sorts first: uninit
     * compared with assumed gives 0 - 1 = -1.
     */
    public int getKindTypeIndex() {
        if (isAssumed()) {
            return 1;
        } else if (isUninit()) {
            return 0;
        } else {
            return Trouble.unexpected("no such kind ");
        }
    }

    @Override
    public int compareTo(UnknownRange that) {
        // The indices are only 0 or 1, so the difference stays in [-1, 1]. Two values of the same
        // kind compare as 0 whatever their type or poison flag.
        return this.getKindTypeIndex() - that.getKindTypeIndex();
    }
}
