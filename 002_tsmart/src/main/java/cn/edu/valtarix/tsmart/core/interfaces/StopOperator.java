package cn.edu.valtarix.tsmart.core.interfaces;

import cn.edu.valtarix.tsmart.core.exceptions.CPAException;

import java.util.Collection;

/**
 * Decides whether a new state is already covered by the reached states, so it need not be
 * explored.
 */
public interface StopOperator {

    boolean stop(AbstractState state, Collection<AbstractState> reached, Precision precision)
            throws CPAException, InterruptedException;
}
