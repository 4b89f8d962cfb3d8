package cn.edu.valtarix.tsmart.core.interfaces;

import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.defaults.StateSpacePartition;

/**
 * A configurable program analysis: domain, transfer relation, merge, stop and precision
 * adjustment, plus the initial state and precision at a CFA node. Implementations offer a static
 * factory() returning a CPAFactory.
 */
public interface ConfigurableProgramAnalysis {

    AbstractDomain getAbstractDomain();

    TransferRelation getTransferRelation();

    MergeOperator getMergeOperator();

    StopOperator getStopOperator();

    PrecisionAdjustment getPrecisionAdjustment();

    AbstractState getInitialState(CFANode node, boolean withGlobals, StateSpacePartition partition);

    Precision getInitialPrecision(CFANode node, StateSpacePartition partition);
}
