package cn.edu.valtarix.tsmart.util;

/**
 * Ends the current computation on a case the code does not handle. The generic result lets a
 * caller write "return Trouble.notImplemented();" in a method of any return type.
 */
public class Trouble {

    public static <T> T notImplemented() {
        throw new UnsupportedOperationException("not implemented");
    }

    public static <T> T unexpected() {
        throw new IllegalStateException("unexpected case");
    }

    public static <T> T unexpected(String message) {
        throw new IllegalStateException(message);
    }
}
