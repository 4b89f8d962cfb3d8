/*
 * Wraps a function entry node so it can serve as a summary key, with equality and hash taken from
 * the node.
 */
package cn.edu.valtarix.tsmart.core.summary.subject;

import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;
import cn.edu.valtarix.tsmart.core.summary.SummarySubject;

/**
 * A function, given by its entry node; ordered by function name.
 */
public class FunctionSubject implements SummarySubject<FunctionEntryNode>, Comparable<FunctionSubject> {

  private final FunctionEntryNode entry;

  private FunctionSubject(FunctionEntryNode entry) {
    this.entry = entry;
  }

  /**
   * Each call makes a new wrapper, but two wrappers of one node are equal, which the waitlist and
   * round counts in the summary phase depend on.
   */
  public static FunctionSubject of(FunctionEntryNode entry) {
    return new FunctionSubject(entry);
  }

  @Override
  public FunctionEntryNode getSubject() {
    return entry;
  }

  @Override
  public int compareTo(FunctionSubject other) {
    // Two distinct entries with the same function name compare as 0 but are not equal.
    return entry.getFunctionName().compareTo(other.entry.getFunctionName());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FunctionSubject && ((FunctionSubject) o).entry.equals(entry);
  }

  @Override
  public int hashCode() {
    return entry.hashCode();
  }

  @Override
  public String toString() {
    return entry.getFunctionName();
  }
}
