package cn.edu.valtarix.tsmart.core.exceptions;

/**
 * Checked exception for failures during CFA creation and analysis.
 */
public class CPAException extends Exception {

  private static final long serialVersionUID = 1L;

  public CPAException(String msg) {
    super(msg);
  }

  public CPAException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
