/*
 * Singleton marker for an offset that cannot be determined, created once and returned by
 * getInstance.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.step;

public class UnknownOffset extends ApOffset {
    private static final UnknownOffset INSTANCE = new UnknownOffset();

    private UnknownOffset() {

    }

    public static UnknownOffset getInstance() {
        return INSTANCE;
    }
}
