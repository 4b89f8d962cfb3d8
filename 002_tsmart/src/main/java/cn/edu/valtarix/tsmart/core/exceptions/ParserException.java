package cn.edu.valtarix.tsmart.core.exceptions;

/**
 * Failure while reading the program or building its CFA.
 */
public class ParserException extends CPAException {

    public ParserException(String msg) {
        super(msg);
    }

    public ParserException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
