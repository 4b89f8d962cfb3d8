/*
 * A singleton that ignores the reached set, projection and full state, and hands back the given
 * state and precision unchanged with CONTINUE.
 */
package cn.edu.valtarix.tsmart.core.defaults;

import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;
import cn.edu.valtarix.tsmart.core.interfaces.PrecisionAdjustment;
import cn.edu.valtarix.tsmart.core.interfaces.ReachedSet;

import com.google.common.base.Function;
import com.google.common.base.Optional;

/**
 * Keeps state and precision as they are.
 */
public final class StaticPrecisionAdjustment implements PrecisionAdjustment {

    private static final StaticPrecisionAdjustment INSTANCE = new StaticPrecisionAdjustment();

    private StaticPrecisionAdjustment() {
    }

    public static StaticPrecisionAdjustment getInstance() {
        return INSTANCE;
    }

    @Override
    public Optional<PrecisionAdjustmentResult> prec(
            AbstractState state,
            Precision precision,
            ReachedSet states,
            Function<AbstractState, AbstractState> stateProjection,
            AbstractState fullState) {
        // Always present: this adjustment never answers with an absent result.
        return Optional.of(
                PrecisionAdjustmentResult.create(state, precision, PrecisionAdjustmentResult.Action.CONTINUE));
    }
}
