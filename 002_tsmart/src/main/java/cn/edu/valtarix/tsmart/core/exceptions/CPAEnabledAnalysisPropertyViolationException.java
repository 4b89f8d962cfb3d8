package cn.edu.valtarix.tsmart.core.exceptions;

import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;

/**
 * Raised by an analysis that found a property violation at a state and wants the run to end there.
 */
public class CPAEnabledAnalysisPropertyViolationException extends CPAException {

  private static final long serialVersionUID = 1L;

  private final transient AbstractState failureState;

  public CPAEnabledAnalysisPropertyViolationException(String msg, AbstractState failureState) {
    super(msg);
    this.failureState = failureState;
  }

  public AbstractState getFailureState() {
    return failureState;
  }
}
