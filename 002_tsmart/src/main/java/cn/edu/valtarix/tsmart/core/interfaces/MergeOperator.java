package cn.edu.valtarix.tsmart.core.interfaces;

import cn.edu.valtarix.tsmart.core.exceptions.CPAException;

/**
 * Combines a new state with a reached one. Returning reachedState unchanged means no merge.
 */
public interface MergeOperator {

    AbstractState merge(AbstractState newState, AbstractState reachedState, Precision precision)
            throws CPAException, InterruptedException;
}
