/*
 * Wires the IMChecker analysis into the CPA framework. States come from IMCheckerState, successors
 * from IMCheckerTransferRelation, and the precision is a fixed singleton. The merge-sep operator
 * and an order that only accepts the same object keep every reached state apart, so each ARG path
 * ends in its own state.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker;

import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.defaults.AutomaticCPAFactory;
import cn.edu.valtarix.tsmart.core.defaults.MergeSepOperator;
import cn.edu.valtarix.tsmart.core.defaults.SingletonPrecision;
import cn.edu.valtarix.tsmart.core.defaults.StateSpacePartition;
import cn.edu.valtarix.tsmart.core.defaults.StaticPrecisionAdjustment;
import cn.edu.valtarix.tsmart.core.defaults.StopSepOperator;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractDomain;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.CPAFactory;
import cn.edu.valtarix.tsmart.core.interfaces.ConfigurableProgramAnalysis;
import cn.edu.valtarix.tsmart.core.interfaces.MergeOperator;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;
import cn.edu.valtarix.tsmart.core.interfaces.PrecisionAdjustment;
import cn.edu.valtarix.tsmart.core.interfaces.StopOperator;
import cn.edu.valtarix.tsmart.core.interfaces.TransferRelation;

/**
 * Follows the paths of one function and records on each its calls, comparisons and return as
 * path actions (IMCheckerState). Paths are never merged or covered: each state is one path.
 */
public class IMCheckerCPA implements ConfigurableProgramAnalysis {

    private static final AbstractDomain DOMAIN = new AbstractDomain() {
        @Override
        public AbstractState join(AbstractState state1, AbstractState state2) {
            // Join throws because the merge-sep operator used here does not join. A joining merge
            // operator would need a real join in its place.
            throw new UnsupportedOperationException("IMChecker paths are not joined");
        }

        @Override
        public boolean isLessOrEqual(AbstractState newState, AbstractState reachedState) {
            // Only the very same object counts as less or equal. So stop-sep stops a new state
            // only if that object is already reached, and no path is covered by another.
            return newState == reachedState;
        }
    };

    private final TransferRelation transferRelation = new IMCheckerTransferRelation();

    public static CPAFactory factory() {
        return AutomaticCPAFactory.forType(IMCheckerCPA.class);
    }

    public IMCheckerCPA() {
    }

    @Override
    public AbstractDomain getAbstractDomain() {
        return DOMAIN;
    }

    @Override
    public TransferRelation getTransferRelation() {
        return transferRelation;
    }

    @Override
    public MergeOperator getMergeOperator() {
        // Merge-sep keeps each new state separate instead of combining it with reached states at
        // the same node.
        return MergeSepOperator.getInstance();
    }

    @Override
    public StopOperator getStopOperator() {
        // A new stop operator is built on each call, always over the same identity-based domain.
        return new StopSepOperator(DOMAIN);
    }

    @Override
    public PrecisionAdjustment getPrecisionAdjustment() {
        return StaticPrecisionAdjustment.getInstance();
    }

    @Override
    public AbstractState getInitialState(CFANode node, boolean withGlobals, StateSpacePartition partition) {
        // The initial state already counts one visit of its start node, so the transfer relation's
        // per-node limit also applies to coming back to it.
        return IMCheckerState.initial(node.getNodeNumber());
    }

    @Override
    public Precision getInitialPrecision(CFANode node, StateSpacePartition partition) {
        return SingletonPrecision.getInstance();
    }
}
