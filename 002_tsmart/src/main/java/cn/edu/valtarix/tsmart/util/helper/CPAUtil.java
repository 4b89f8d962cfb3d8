package cn.edu.valtarix.tsmart.util.helper;

import cn.edu.valtarix.tsmart.core.cfa.llvm.GlobalObject;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;

/**
 * Helpers for the values the CPAs work on.
 */
public final class CPAUtil {

  private CPAUtil() {
  }

  /**
   * A name that tells globals from registers and arguments: "@g" or "%3".
   */
  public static String nameOf(Value val) {
    return (val instanceof GlobalObject ? "@" : "%") + val.getName();
  }
}
