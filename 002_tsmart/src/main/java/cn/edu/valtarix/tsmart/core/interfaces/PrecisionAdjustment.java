package cn.edu.valtarix.tsmart.core.interfaces;

import cn.edu.valtarix.tsmart.core.defaults.PrecisionAdjustmentResult;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;

import com.google.common.base.Function;
import com.google.common.base.Optional;

/**
 * Adjusts a successor and its precision before it enters the reached set. Absent means the
 * successor is dropped.
 */
public interface PrecisionAdjustment {

    Optional<PrecisionAdjustmentResult> prec(
            AbstractState state,
            Precision precision,
            ReachedSet states,
            Function<AbstractState, AbstractState> stateProjection,
            AbstractState fullState)
            throws CPAException, InterruptedException;
}
