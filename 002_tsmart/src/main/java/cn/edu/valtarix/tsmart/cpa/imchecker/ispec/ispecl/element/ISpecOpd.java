/*
 * One side of a comparison: an argument name qualified by the function name, plus an optional
 * inner operation wrapped around it.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element;

public class ISpecOpd {
    private String argIndex;
    private ISpecInnerOp innerOp;

    public ISpecOpd(String argIndex, ISpecInnerOp op) {
        this.argIndex = argIndex;
        this.innerOp = op;
    }

    /**
     * With fName "foo", "SIZE(arg0)" gives operation SIZE, and the argument inside the first
     * parentheses becomes "foo_arg0". Plain "arg3" becomes "foo_arg3" with no operation, and text
     * that already starts with "foo" is kept as it is.
     */
    public static ISpecOpd of(String fName, String s) {
        ISpecInnerOp op = getInnerOp(s);
        String argIndex;
        if (op == null) {
            argIndex = s;
        } else {
            argIndex = s.trim().split("\\(")[1].split("\\)")[0];
        }

        if (!argIndex.startsWith(fName)) {
            argIndex = fName + "_" + argIndex;
        }

        return new ISpecOpd(argIndex, op);
    }

    /**
     * Matches by prefix only, so whatever follows the keyword is ignored here and is parsed by the
     * caller.
     */
    private static ISpecInnerOp getInnerOp(String s) {
        if (s.startsWith(ISpecInnerOp.LEN.toString())) {
            return ISpecInnerOp.LEN;
        } else if (s.startsWith(ISpecInnerOp.SIZE.toString())) {
            return ISpecInnerOp.SIZE;
        } else if (s.startsWith(ISpecInnerOp.TYPE.toString())) {
            return ISpecInnerOp.TYPE;
        } else if (s.startsWith(ISpecInnerOp.MEMTYPE.toString())) {
            return ISpecInnerOp.MEMTYPE;
        }
        return null;
    }

    public boolean hasInnerOp() {
        return innerOp != null;
    }

    @Override
    public String toString() {
        return argIndex + (innerOp == null ? "" : " | " + innerOp.toString());
    }

    public ISpecInnerOp getISpecInnerOp() {
        return innerOp;
    }

    public String getArgIndex() {
        return argIndex;
    }

    public ISpecInnerOp getInnerOp() {
        return innerOp;
    }
}
