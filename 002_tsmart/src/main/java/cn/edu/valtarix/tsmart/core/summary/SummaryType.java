/*
 * Kinds of summary, function or loop; toString gives the constant's name.
 */
package cn.edu.valtarix.tsmart.core.summary;

public enum SummaryType {
  FUNCTION_SUMMARY,
  LOOP_SUMMARY;

  @Override
  public String toString() {
    return name();
  }

}
