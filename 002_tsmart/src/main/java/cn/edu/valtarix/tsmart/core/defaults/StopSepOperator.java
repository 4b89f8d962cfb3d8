/*
 * Stops as soon as the domain finds the new state less or equal to any single reached state. An
 * empty collection gives false, and the precision is not used.
 */
package cn.edu.valtarix.tsmart.core.defaults;

import cn.edu.valtarix.tsmart.core.exceptions.CPAException;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractDomain;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;
import cn.edu.valtarix.tsmart.core.interfaces.StopOperator;

import java.util.Collection;

/**
 * Stops when one reached state alone covers the new state.
 */
public class StopSepOperator implements StopOperator {

    private final AbstractDomain domain;

    public StopSepOperator(AbstractDomain domain) {
        this.domain = domain;
    }

    @Override
    public boolean stop(AbstractState state, Collection<AbstractState> reached, Precision precision)
            throws CPAException, InterruptedException {
        for (AbstractState reachedState : reached) {
            if (domain.isLessOrEqual(state, reachedState)) {
                return true;
            }
        }
        return false;
    }
}
