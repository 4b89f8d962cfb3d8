/*
 * Parses a comparison such as "LEN(arg1) <= arg2" into two operands and an operator, and treats
 * the result as an assume element. of finds the operator, splits the text around it and has
 * ISpecOpd parse each side with the function name. The constructor then gathers the inner
 * operations used by either operand into one set.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element;

import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecElement;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecElementType;

import com.google.common.collect.Sets;

import java.util.Set;

public class ISpecExpr implements ISpecElement {

    private ISpecElementType elementType = ISpecElementType.ASSUME;

    private ISpecOpd op1;
    private ISpecComOp comop;
    private ISpecOpd op2;

    /**
     * A set, so an operation used on both sides, such as LEN on each, is recorded only once.
     */
    private Set<ISpecInnerOp> innerOpSet = Sets.newHashSet();

    public ISpecExpr(ISpecOpd op1, ISpecComOp comop, ISpecOpd op2) {
        this.op1 = op1;
        this.comop = comop;
        this.op2 = op2;
        if (op1.hasInnerOp()) {
            innerOpSet.add(op1.getISpecInnerOp());
        }
        if (op2.hasInnerOp()) {
            innerOpSet.add(op2.getISpecInnerOp());
        }
    }

    /**
     * Returns null when no operator is found. With fName "foo", "LEN(arg1) <= arg2" gives op1
     * foo_arg1 with LEN, operator LE and op2 foo_arg2.
     */
    public static ISpecExpr of(String fName, String raw) {
        ISpecComOp comop = getComOp(raw.trim());
        if (comop == null) {
            return null;
        }

        // None of the operator symbols contains a regex metacharacter, so String.split matches
        // them literally. Any text after a second occurrence of the operator is dropped.
        String[] sides = raw.split(comop.toString());
        ISpecOpd op1 = ISpecOpd.of(fName, sides[0].trim());
        ISpecOpd op2 = ISpecOpd.of(fName, sides[1].trim());
        return new ISpecExpr(op1, comop, op2);
    }

    /**
     * Two-character operators are checked before one-character ones because ">=" also contains ">"
     * and "<=" also contains "<". The first match wins.
     */
    private static ISpecComOp getComOp(String raw) {
        if (raw.contains(ISpecComOp.NE.toString())) {
            return ISpecComOp.NE;
        } else if (raw.contains(ISpecComOp.EQ.toString())) {
            return ISpecComOp.EQ;
        } else if (raw.contains(ISpecComOp.GE.toString())) {
            return ISpecComOp.GE;
        } else if (raw.contains(ISpecComOp.LE.toString())) {
            return ISpecComOp.LE;
        } else if (raw.contains(ISpecComOp.GT.toString())) {
            return ISpecComOp.GT;
        } else if (raw.contains(ISpecComOp.LT.toString())) {
            return ISpecComOp.LT;
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        return "ISpecExpr{" +
                "op1=" + op1 +
                ", comop=" + comop +
                ", op2=" + op2 +
                '}';
    }

    public boolean hasInnerOp() {
        return innerOpSet.size() > 0;
    }

    /**
     * Returns the same live set as getISpecInnerOpSet.
     */
    public Set<ISpecInnerOp> getInnerOps() {
        return innerOpSet;
    }

    public ISpecOpd getOp1() {
        return op1;
    }

    public ISpecComOp getComop() {
        return comop;
    }

    public ISpecOpd getOp2() {
        return op2;
    }

    public Set<ISpecInnerOp> getISpecInnerOpSet() {
        return innerOpSet;
    }

    @Override
    public ISpecElementType getElementType() {
        return elementType;
    }
}
