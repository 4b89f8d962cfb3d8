/*
 * Merges a new state into a reached one by the domain's join, passing the new state first and the
 * reached state second; the precision is not used.
 */
package cn.edu.valtarix.tsmart.core.defaults;

import cn.edu.valtarix.tsmart.core.exceptions.CPAException;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractDomain;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.MergeOperator;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;

/**
 * Merges by the domain's join.
 */
public class MergeJoinOperator implements MergeOperator {

    private final AbstractDomain domain;

    public MergeJoinOperator(AbstractDomain domain) {
        this.domain = domain;
    }

    @Override
    public AbstractState merge(AbstractState newState, AbstractState reachedState, Precision precision)
            throws CPAException, InterruptedException {
        return domain.join(newState, reachedState);
    }
}
