/*
 * Returns the reached state unchanged, ignoring the new state and the precision. Holding no state,
 * it is a singleton.
 */
package cn.edu.valtarix.tsmart.core.defaults;

import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.MergeOperator;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;

/**
 * Never merges: the reached state stays as it is.
 */
public final class MergeSepOperator implements MergeOperator {

    private static final MergeSepOperator INSTANCE = new MergeSepOperator();

    /**
     * Private, so getInstance is the only way to obtain it.
     */
    private MergeSepOperator() {
    }

    public static MergeSepOperator getInstance() {
        return INSTANCE;
    }

    @Override
    public AbstractState merge(AbstractState newState, AbstractState reachedState, Precision precision) {
        return reachedState;
    }
}
