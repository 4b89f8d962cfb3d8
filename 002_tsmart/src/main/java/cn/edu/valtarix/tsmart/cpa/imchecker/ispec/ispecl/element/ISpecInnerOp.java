/*
 * Four operations an operand can apply to an argument; toString gives the keyword that ISpecOpd
 * matches as a prefix.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element;

public enum ISpecInnerOp {
    LEN("LEN"),
    TYPE("TYPE"),
    SIZE("SIZE"),
    MEMTYPE("MEMTYPE")
    ;

    private String str;

    ISpecInnerOp(String str) {
        this.str = str;
    }

    @Override
    public String toString() {
        return str;
    }
}
