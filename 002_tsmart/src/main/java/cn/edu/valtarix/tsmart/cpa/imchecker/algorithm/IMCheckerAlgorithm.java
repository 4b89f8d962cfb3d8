/*
 * Runs a worklist exploration over a configurable program analysis. run pops states from the
 * reached set's waitlist one at a time, and handleState expands each with the transfer relation,
 * adjusts each successor's precision, and adds the result back to the reached set. Exploration
 * ends when the waitlist is empty or when handleState signals a stop. The returned status is fixed
 * in the constructor and does not depend on the states explored.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.algorithm;

import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.algorithm.AlgorithmStatus;
import cn.edu.valtarix.tsmart.core.algorithm.CPAAlgorithmStatistics;
import cn.edu.valtarix.tsmart.core.defaults.PrecisionAdjustmentResult;
import cn.edu.valtarix.tsmart.core.exceptions.CPAEnabledAnalysisPropertyViolationException;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractDomain;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.Algorithm;
import cn.edu.valtarix.tsmart.core.interfaces.ConfigurableProgramAnalysis;
import cn.edu.valtarix.tsmart.core.interfaces.MergeOperator;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;
import cn.edu.valtarix.tsmart.core.interfaces.PrecisionAdjustment;
import cn.edu.valtarix.tsmart.core.interfaces.ReachedSet;
import cn.edu.valtarix.tsmart.core.interfaces.Statistics;
import cn.edu.valtarix.tsmart.core.interfaces.StatisticsProvider;
import cn.edu.valtarix.tsmart.core.interfaces.StopOperator;
import cn.edu.valtarix.tsmart.core.interfaces.TransferRelation;
import cn.edu.valtarix.tsmart.util.Trouble;

import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;

public class IMCheckerAlgorithm implements Algorithm, StatisticsProvider {
    private final CPAAlgorithmStatistics stats;

    private final AbstractDomain domain;
    private final TransferRelation transferRelation;
    private final MergeOperator mergeOperator;
    private final StopOperator stopOperator;
    private final PrecisionAdjustment precisionAdjustment;
    private final LogManager logger;
    private final ShutdownNotifier shutdownNotifier;

    /**
     * Returned by every completed run; only its precise flag is set from the constructor argument.
     */
    private final AlgorithmStatus status;

    public IMCheckerAlgorithm(
            ConfigurableProgramAnalysis cpa,
            LogManager logger,
            ShutdownNotifier shutdownNotifier,
            boolean isPrecise
    ) {
        this.domain = cpa.getAbstractDomain();
        this.transferRelation = cpa.getTransferRelation();
        this.mergeOperator = cpa.getMergeOperator();
        this.stopOperator = cpa.getStopOperator();
        this.precisionAdjustment = cpa.getPrecisionAdjustment();
        this.logger = logger;
        this.shutdownNotifier = shutdownNotifier;

        this.stats = new CPAAlgorithmStatistics();

        // Example: isPrecise false turns SOUND_AND_PRECISE into a status that keeps the soundness
        // part but reports the result as imprecise.
        this.status = AlgorithmStatus.SOUND_AND_PRECISE.withPrecise(isPrecise);
    }

    @Override
    public AlgorithmStatus run(ReachedSet reachedSet)
            throws CPAException, InterruptedException, CPAEnabledAnalysisPropertyViolationException {
        return run0(reachedSet);
    }

    private AlgorithmStatus run0(ReachedSet reachedSet) throws CPAException, InterruptedException {
        while (reachedSet.hasWaitingState()) {
            // Checked once per popped state, so a shutdown request stops the loop between
            // expansions with InterruptedException rather than in the middle of one.
            shutdownNotifier.shutdownIfNecessary();

            AbstractState state = reachedSet.popFromWaitlist();
            // This is the precision the reached set stores for the popped state; it is passed to
            // both the transfer relation and precision adjustment.
            Precision precision = reachedSet.getPrecision(state);
            try {
                if (handleState(state, precision, reachedSet)) {
                    // handleState as written always returns false, so the loop actually ends only
                    // on an empty waitlist or on an exception.
                    return status;
                }
            } catch (Exception e) {
                // Puts the state back before rethrowing, so a caller that catches the exception
                // still finds it waiting instead of losing it.
                reachedSet.reAddToWaitlist(state);
                throw e;
            }
        }
        return status;
    }

    /**
     * Handle one state from the waitlist.
     *
     * @param state The current element
     * @param previousPrecision The precision of the current element
     * @param reachedSet The reached set
     * @return A flag to signal a stop
     * @throws CPAException When an error occurred
     * @throws InterruptedException When shutdown started
     */
    private boolean handleState(AbstractState state, Precision previousPrecision, ReachedSet reachedSet)
            throws CPAException, InterruptedException {
        // A fresh empty list is passed as the second argument, so the transfer relation receives
        // no other states to work with.
        Collection<? extends AbstractState> successors = transferRelation.getAbstractSuccessors(
                state,
                Lists.newArrayList(),
                previousPrecision
        );
        // consumingIterable removes each successor from the collection as it is visited, so the
        // collection is left empty; this needs a collection that supports removal.
        for (AbstractState successor: Iterables.consumingIterable(successors)) {
            // The successor is passed as its own full state with an identity projection. An absent
            // result drops that successor without adding it.
            @SuppressWarnings("unchecked")
            Optional<PrecisionAdjustmentResult> precisionAdjustmentResultOptional = precisionAdjustment.prec(
                    successor,
                    previousPrecision,
                    reachedSet,
                    Functions.identity(),
                    successor
            );
            if (!precisionAdjustmentResultOptional.isPresent()) {
                continue;
            }

            PrecisionAdjustmentResult precisionAdjustmentResult = precisionAdjustmentResultOptional.get();
            successor = precisionAdjustmentResult.abstractState();
            Precision successorPrecision = precisionAdjustmentResult.precision();
            PrecisionAdjustmentResult.Action successorAction = precisionAdjustmentResult.action();

            // A BREAK action does not stop the loop here; it is passed to Trouble.unexpected
            // instead.
            if (successorAction == PrecisionAdjustmentResult.Action.BREAK) {
                Trouble.unexpected();
            }

            // Stores the adjusted state rather than the raw successor, paired with the adjusted
            // precision.
            reachedSet.add(successor, successorPrecision);
        }

        return false;
    }

    /**
     * Hands over the single statistics object created in the constructor.
     */
    @Override
    public void collectStatistics(Collection<Statistics> statsCollection) {
        statsCollection.add(stats);
    }
}
