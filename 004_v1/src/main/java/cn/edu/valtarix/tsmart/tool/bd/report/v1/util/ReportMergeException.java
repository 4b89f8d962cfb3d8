/*
 * Unchecked exception that ReportUtil raises when reports cannot be combined, as when no target or
 * conflicting targets are found; every constructor passes straight to RuntimeException.
 */
package cn.edu.valtarix.tsmart.tool.bd.report.v1.util;

public class ReportMergeException extends RuntimeException {
    public ReportMergeException() {
    }

    public ReportMergeException(String s) {
        super(s);
    }

    public ReportMergeException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public ReportMergeException(Throwable throwable) {
        super(throwable);
    }

    protected ReportMergeException(String s, Throwable throwable, boolean enableSuppression,
            boolean writableStackTrace) {
        super(s, throwable, enableSuppression, writableStackTrace);
    }
}
