/*
 * Runs phases one at a time in dependency order: each round it takes a successor suggested by the
 * last finished phase if that successor is ready, or else the first ready phase found in the
 * pending set. After each success the phase's result and statistics are registered with the
 * PhaseManager. It stops at the first failing phase, setting a shared failure flag, and throws if
 * no pending phase is ready. The phase currently running is exposed through currentPhase.
 */
package cn.edu.valtarix.tsmart.core.phase.framework;

import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.interfaces.CPAPhaseExecStrategy;
import cn.edu.valtarix.tsmart.core.phase.util.PhaseUtil;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.annotation.Nullable;

public class SequentialExecStrategy implements CPAPhaseExecStrategy {

    /**
     * Maps a phase to its identifier for building the comma-separated lists in log and error
     * messages.
     */
    private Function<CPAPhase, String> PHASE_TO_ID = new Function<CPAPhase, String>() {
        @Nullable
        @Override
        public String apply(@Nullable CPAPhase input) {
            return input.getIdentifier();
        }
    };

    private final PhaseManager manager;
    private final LogManager logger;
    /**
     * Set only while runPhase is executing a phase, and null between phases.
     */
    private CPAPhase currentPhase;

    public SequentialExecStrategy(PhaseManager manager, LogManager logger) {
        this.manager = manager;
        this.logger = logger;
    }

    @Override
    public CPAPhaseStatus exec(List<CPAPhase> pPhase) throws Exception {
        // Hash-set iteration order decides which ready phase is picked when no successor was
        // recommended.
        Set<CPAPhase> pending = new HashSet<>(pPhase);
        List<CPAPhase> completed = Lists.newArrayList();

        CPAPhase recommend = null;

        while (!pending.isEmpty()) {
            CPAPhase next = null;

            // Readiness is checked again because the recommendation was made a round earlier; a
            // recommendation that is no longer ready is dropped in favour of a scan.
            if (recommend == null || ! recommend.checkReady()) {
                for (CPAPhase phase : pending) {
                    if (phase.checkReady()) {
                        next = phase;
                        break;
                    }
                }

                // No pending phase reports ready, so the loop could not make progress; the message
                // lists the phases completed so far.
                if (next == null) {
                    throw new InvalidConfigurationException(String.format("Invalid phase topology. Completed [%s]",
                            FluentIterable.from(completed).transform(PHASE_TO_ID).join(Joiner.on(',')))
                    );
                }
            } else {
                next = recommend;
                recommend = null;
            }
            pending.remove(next);
            System.out.println("<< Starting " + next.getClass().getSimpleName()
                    + "(" + next.getIdentifier() + ") Phase >>");

            currentPhase = next;
            CPAPhaseStatus status = runPhase(next);
            currentPhase = null;

            System.out.println("Phase status: " + status);
            System.out.println();

            // Execution stops at the first failure, leaving later phases unrun and their results
            // unregistered.
            if (status != CPAPhaseStatus.SUCCESS) {
                logger.log(Level.SEVERE, String.format(
                        "Fail to execute '%s' phase. Pending [%s]. Completed [%s]", next.getIdentifier(),
                        FluentIterable.from(pending).transform(PHASE_TO_ID).join(Joiner.on(',')),
                        FluentIterable.from(completed).transform(PHASE_TO_ID).join(Joiner.on(','))));
                PhaseUtil.hasFailedPhase = true;
                return status;
            }

            completed.add(next);

            // Registration happens only after success, so a failed phase leaves no entry in the
            // manager's maps.
            manager.registerPhaseResult(next, next.getResult());
            manager.registerPhaseStats(next, next.getStatistics());

            logger.log(Level.FINE, "succeed executing phase: " + next.getIdentifier());

            // Only the first successor that is unprocessed and ready is recommended; any others
            // are found by the scan in later rounds.
            for (CPAPhase p : next.getSuccessors()) {
                if (!p.isProcessed() && p.checkReady()) {
                    recommend = p;
                    break;
                }
            }
        }

        return CPAPhaseStatus.SUCCESS;
    }

    @Override
    public Optional<CPAPhase> currentPhase() {
        return Optional.fromNullable(currentPhase);
    }

    /**
     * Exceptions thrown by a phase become FAIL here, whereas exceptions from checkReady propagate
     * out of exec.
     */
    private CPAPhaseStatus runPhase(CPAPhase phase) {
        try {
            return phase.run();
        } catch (Exception e) {
            e.printStackTrace();
            return CPAPhaseStatus.FAIL;
        }
    }

    @Override
    public String getName() {
        return "Sequential Execution";
    }
}
