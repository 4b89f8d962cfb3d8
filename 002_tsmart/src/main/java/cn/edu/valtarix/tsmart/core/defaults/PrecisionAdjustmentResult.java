/*
 * An immutable holder of the three values, stored as given with no null checks.
 */
package cn.edu.valtarix.tsmart.core.defaults;

import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;

/**
 * The adjusted state and precision, and whether the algorithm goes on (CONTINUE) or stops after
 * adding the state (BREAK).
 */
public final class PrecisionAdjustmentResult {

    public enum Action {
        CONTINUE,
        BREAK
    }

    private final AbstractState abstractState;
    private final Precision precision;
    private final Action action;

    /**
     * Private, so create is the only way to build one.
     */
    private PrecisionAdjustmentResult(AbstractState state, Precision precision, Action action) {
        this.abstractState = state;
        this.precision = precision;
        this.action = action;
    }

    public static PrecisionAdjustmentResult create(
            AbstractState state, Precision precision, Action action) {
        return new PrecisionAdjustmentResult(state, precision, action);
    }

    public AbstractState abstractState() {
        return abstractState;
    }

    public Precision precision() {
        return precision;
    }

    public Action action() {
        return action;
    }
}
