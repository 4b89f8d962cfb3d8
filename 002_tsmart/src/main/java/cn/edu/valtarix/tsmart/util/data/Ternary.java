package cn.edu.valtarix.tsmart.util.data;

/**
 * A truth value that may be unknown.
 */
public enum Ternary {
    TRUE, FALSE, UNKNOWN;

    public static Ternary fromBoolean(boolean b) {
        return b ? TRUE : FALSE;
    }
}
