package cn.edu.valtarix.tsmart.core.exceptions;

/**
 * Failure while computing abstract successors or strengthening a state.
 */
public class CPATransferException extends CPAException {

    private static final long serialVersionUID = 1L;

    public CPATransferException(String msg) {
        super(msg);
    }

    public CPATransferException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
