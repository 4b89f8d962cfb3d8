/*
 * Explores the state space by worklist steps until no waiting state is left or a precision
 * adjustment asks to stop. run pops each waiting state with its precision and passes it to
 * handleState, which walks the edges leaving the state's location, publishes the current ARG
 * state, node and edge to the global state, and computes successors edge by edge. handleSuccessor
 * then adjusts, merges and stop-checks each successor before adding it. The reached set is the
 * state that all three methods share and mutate.
 */
package cn.edu.valtarix.tsmart.core.algorithm;

import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.defaults.PrecisionAdjustmentResult;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.Algorithm;
import cn.edu.valtarix.tsmart.core.interfaces.AlgorithmIterationListener;
import cn.edu.valtarix.tsmart.core.interfaces.ConfigurableProgramAnalysis;
import cn.edu.valtarix.tsmart.core.interfaces.MergeOperator;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;
import cn.edu.valtarix.tsmart.core.interfaces.PrecisionAdjustment;
import cn.edu.valtarix.tsmart.core.interfaces.ReachedSet;
import cn.edu.valtarix.tsmart.core.interfaces.StopOperator;
import cn.edu.valtarix.tsmart.core.interfaces.TransferRelation;
import cn.edu.valtarix.tsmart.cpa.arg.ARGState;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;
import cn.edu.valtarix.tsmart.util.helper.AbstractStates;

import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import javax.annotation.Nullable;

/**
 * The worklist algorithm of configurable program analysis. It takes a waiting state, and for each
 * edge leaving its location computes the successors, adjusts their precision, merges them into
 * the reached states at the same location and adds those not covered (stop) to the reached set
 * and the waitlist. Before each edge, the global state (current ARG state, node and edge) is set
 * for the components that report findings.
 */
public class CPAAlgorithm implements Algorithm {

    private final TransferRelation transferRelation;
    private final MergeOperator mergeOperator;
    private final StopOperator stopOperator;
    private final PrecisionAdjustment precisionAdjustment;
    private final LogManager logger;
    private final ShutdownNotifier shutdownNotifier;
    /**
     * May be null; when set, it is told once after the loop, whether the waitlist emptied or the
     * loop stopped early.
     */
    private final @Nullable AlgorithmIterationListener iterationListener;

    public CPAAlgorithm(
            ConfigurableProgramAnalysis cpa,
            LogManager logger,
            ShutdownNotifier shutdownNotifier,
            @Nullable AlgorithmIterationListener iterationListener) {
        this.transferRelation = cpa.getTransferRelation();
        this.mergeOperator = cpa.getMergeOperator();
        this.stopOperator = cpa.getStopOperator();
        this.precisionAdjustment = cpa.getPrecisionAdjustment();
        this.logger = logger;
        this.shutdownNotifier = shutdownNotifier;
        this.iterationListener = iterationListener;
    }

    @Override
    public AlgorithmStatus run(ReachedSet reachedSet) throws CPAException, InterruptedException {
        while (reachedSet.hasWaitingState()) {
            // Checked once per popped state, so a shutdown request ends the run between two
            // expansions.
            shutdownNotifier.shutdownIfNecessary();
            AbstractState state = reachedSet.popFromWaitlist();
            Precision precision = reachedSet.getPrecision(state);
            if (handleState(state, precision, reachedSet)) {
                // A stop request leaves the remaining states in the waitlist of the reached set.
                break;
            }
        }
        if (iterationListener != null) {
            iterationListener.afterAlgorithmIteration(this, reachedSet);
        }
        // Reported the same way whether the loop emptied the waitlist or stopped early.
        return AlgorithmStatus.SOUND_AND_PRECISE;
    }

    /**
     * Returns true when a precision adjustment asked to stop the run.
     */
    private boolean handleState(AbstractState state, Precision precision, ReachedSet reachedSet)
            throws CPAException, InterruptedException {
        CFANode node = AbstractStates.extractLocation(state);
        // A state with no location is logged and skipped: it yields no successors but does not end
        // the run.
        if (node == null) {
            logger.log(Level.WARNING, "State without location is not expanded: " + state);
            return false;
        }
        ARGState argState = AbstractStates.extractStateByType(state, ARGState.class);
        // The edges are copied first, so the loop does not iterate the node's own collection while
        // the transfer relation runs.
        for (CFAEdge edge : ImmutableList.copyOf(node.getLeavingEdges())) {
            // Set before successors are computed, so the components that report findings during
            // the transfer see this edge's context.
            GlobalInfo.getInstance().getGlobalState().update(argState, node, edge);
            // Other states are passed as an empty list, so successors are computed from this state
            // alone.
            Collection<? extends AbstractState> successors = transferRelation
                    .getAbstractSuccessorsForEdge(state, ImmutableList.<AbstractState>of(), precision, edge);
            for (AbstractState successor : successors) {
                if (handleSuccessor(successor, precision, reachedSet)) {
                    // A stop request skips the remaining successors and edges of this state at
                    // once.
                    return true;
                }
            }
        }
        return false;
    }

    private boolean handleSuccessor(AbstractState successor, Precision precision, ReachedSet reachedSet)
            throws CPAException, InterruptedException {
        Optional<PrecisionAdjustmentResult> adjusted = precisionAdjustment.prec(
                successor, precision, reachedSet, Functions.<AbstractState>identity(), successor);
        // An absent adjustment result drops the successor; an ARG successor is also removed from
        // the ARG so no node is left behind for it.
        if (!adjusted.isPresent()) {
            if (successor instanceof ARGState) {
                ((ARGState) successor).removeFromARG();
            }
            return false;
        }
        // From here on, the adjusted state and precision replace the transfer result.
        successor = adjusted.get().abstractState();
        Precision successorPrecision = adjusted.get().precision();

        // Copied because the loop below removes and adds states in the same reached set while it
        // iterates.
        List<AbstractState> reached = ImmutableList.copyOf(reachedSet.getReached(successor));
        for (AbstractState reachedState : reached) {
            AbstractState merged = mergeOperator.merge(successor, reachedState, successorPrecision);
            // Compared by reference: returning the reached state itself means no change, and only
            // then is it kept. Otherwise the merged state replaces it, with the successor's
            // precision.
            if (merged != reachedState) {
                reachedSet.remove(reachedState);
                reachedSet.add(merged, successorPrecision);
            }
        }

        // The reached states are fetched again after merging, so a state that merge has just
        // produced can cover the successor.
        if (stopOperator.stop(successor, reachedSet.getReached(successor), successorPrecision)) {
            return false;
        }
        reachedSet.add(successor, successorPrecision);
        // Only a successor that is added can end the run; a covered one has already returned
        // false, even if its adjustment asked for BREAK.
        return adjusted.get().action() == PrecisionAdjustmentResult.Action.BREAK;
    }
}
