/*
 * Wraps an AlgorithmStatus as a CPAPhaseResult: the status passed to the constructor is stored and
 * returned unchanged by getStatus.
 */
package cn.edu.valtarix.tsmart.core.phase;

import cn.edu.valtarix.tsmart.core.algorithm.AlgorithmStatus;
import cn.edu.valtarix.tsmart.core.interfaces.CPAPhaseResult;

public class AlgorithmPhaseResult implements CPAPhaseResult {

	private final AlgorithmStatus status;

	public AlgorithmPhaseResult(AlgorithmStatus runStatus) {
		this.status = runStatus;
	}

	public AlgorithmStatus getStatus() {
		return status;
	}
}
