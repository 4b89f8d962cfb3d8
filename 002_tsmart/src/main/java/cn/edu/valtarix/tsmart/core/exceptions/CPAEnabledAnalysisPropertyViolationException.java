package cn.edu.valtarix.tsmart.core.exceptions;

/**
 * Raised by an analysis that found a property violation and wants the run to end there.
 */
public class CPAEnabledAnalysisPropertyViolationException extends CPAException {

    private static final long serialVersionUID = 1L;

    public CPAEnabledAnalysisPropertyViolationException(String msg) {
        super(msg);
    }
}
