package cn.edu.valtarix.tsmart.core.interfaces;

import cn.edu.valtarix.tsmart.core.exceptions.CPAException;

/**
 * The lattice of a CPA: join and the partial order.
 */
public interface AbstractDomain {

    /**
     * Returns a state covering both arguments.
     */
    AbstractState join(AbstractState state1, AbstractState state2)
            throws CPAException, InterruptedException;

    /**
     * True when newState describes no more concrete states than reachedState.
     */
    boolean isLessOrEqual(AbstractState newState, AbstractState reachedState)
            throws CPAException, InterruptedException;
}
