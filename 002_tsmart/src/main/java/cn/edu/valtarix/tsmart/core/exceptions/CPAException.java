package cn.edu.valtarix.tsmart.core.exceptions;

/**
 * Base of the checked exceptions of the analysis.
 */
public class CPAException extends Exception {

    public CPAException(String msg) {
        super(msg);
    }

    public CPAException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public CPAException(Throwable cause) {
        super(cause);
    }
}
