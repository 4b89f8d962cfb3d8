package cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl;

/**
 * The kinds of spec elements: a call of another function, a call the path must end with, a
 * comparison, and a return value.
 */
public enum ISpecElementType {
    CALL, ENDWITH, ASSUME, RETURN
}
