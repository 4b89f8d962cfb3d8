package cn.edu.valtarix.tsmart.util.helper;

/**
 * Helpers for the values the CPAs work on.
 */
public final class CPAUtil {

  private CPAUtil() {
  }
}
