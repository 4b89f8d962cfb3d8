/*
 * Common type of every summary result; implementations decide equality between instances through
 * isEqualTo.
 */
package cn.edu.valtarix.tsmart.core.summary;

public interface SummaryInstance {
  public boolean isEqualTo(SummaryInstance rhs);
}
