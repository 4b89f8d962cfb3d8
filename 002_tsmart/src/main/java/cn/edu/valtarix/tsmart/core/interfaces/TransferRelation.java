package cn.edu.valtarix.tsmart.core.interfaces;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Computes abstract successors. otherStates are the states of the sibling CPAs (before the edge)
 * when the CPA runs inside a composite CPA; an empty list otherwise.
 */
public interface TransferRelation {

    /**
     * Successors over all edges leaving the state's location.
     */
    Collection<? extends AbstractState> getAbstractSuccessors(
            AbstractState state, List<AbstractState> otherStates, Precision precision)
            throws CPAException, InterruptedException;

    /**
     * Successors over one edge; an empty collection when the edge cannot be taken.
     */
    Collection<? extends AbstractState> getAbstractSuccessorsForEdge(
            AbstractState state, List<AbstractState> otherStates, Precision precision, CFAEdge cfaEdge)
            throws CPAException, InterruptedException;

    /**
     * Refines a successor with the successors of the sibling CPAs. Null means the state is kept as
     * it is; an empty collection means the state is infeasible.
     */
    @Nullable
    Collection<? extends AbstractState> strengthen(
            AbstractState state, List<AbstractState> otherStates, @Nullable CFAEdge cfaEdge,
            Precision precision)
            throws CPAException, InterruptedException;
}
