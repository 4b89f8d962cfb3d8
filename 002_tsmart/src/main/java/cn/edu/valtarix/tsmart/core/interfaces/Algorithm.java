/*
 * Its one call runs over a reached set and returns an AlgorithmStatus. It may also throw
 * InterruptedException, and it declares the property violation exception on its own although it is
 * a CPAException.
 */
package cn.edu.valtarix.tsmart.core.interfaces;

import cn.edu.valtarix.tsmart.core.algorithm.AlgorithmStatus;
import cn.edu.valtarix.tsmart.core.exceptions.CPAEnabledAnalysisPropertyViolationException;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;

/**
 * Explores the waiting states of a reached set.
 */
public interface Algorithm {

    AlgorithmStatus run(ReachedSet reachedSet)
            throws CPAException, InterruptedException, CPAEnabledAnalysisPropertyViolationException;
}
