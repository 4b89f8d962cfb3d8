/*
 * Six comparison operators. toString gives the symbol that ISpecExpr searches for and splits on,
 * and isEqOrNe is true only for == and !=.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element;

public enum  ISpecComOp {
    NE("!=", true),
    EQ("==", true),
    GT(">", false),
    GE(">=", false),
    LT("<", false),
    LE("<=", false)
    ;

    private String str;
    private boolean isEqOrNe;

    ISpecComOp(String str, boolean isEqOrNe) {
        this.str = str;
        this.isEqOrNe = isEqOrNe;
    }

    @Override
    public String toString() {
        return str;
    }

    public boolean isEqOrNe() {
        return isEqOrNe;
    }
}
