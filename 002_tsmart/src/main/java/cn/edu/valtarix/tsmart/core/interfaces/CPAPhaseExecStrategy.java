package cn.edu.valtarix.tsmart.core.interfaces;

import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhase;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhaseStatus;

import com.google.common.base.Optional;

import java.util.List;

/**
 * Decides the order in which the phases of a phase file run.
 */
public interface CPAPhaseExecStrategy {

    CPAPhaseStatus exec(List<CPAPhase> phases) throws Exception;

    /**
     * The phase running now, absent between phases.
     */
    Optional<CPAPhase> currentPhase();

    String getName();
}
