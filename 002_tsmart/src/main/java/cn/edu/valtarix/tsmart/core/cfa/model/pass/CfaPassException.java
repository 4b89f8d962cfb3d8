/*
 * Checked exception for failed CFA passes; constructors take a String.format pattern with
 * arguments, a message, or a cause whose message is reused.
 */
package cn.edu.valtarix.tsmart.core.cfa.model.pass;

public class CfaPassException extends Exception {
    public CfaPassException(String pattern, Object... args) {
        super(String.format(pattern, args));
    }

    public CfaPassException(String msg) {
        super(msg);
    }

    public CfaPassException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public CfaPassException(String msg, Throwable cause) {
        super(msg + ": " + cause.getMessage(), cause);
    }
}
