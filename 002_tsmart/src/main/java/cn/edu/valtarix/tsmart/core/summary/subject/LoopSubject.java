/*
 * Wraps a loop as a summary key; equality and hash come from the loop, while the ordering looks at
 * its heads.
 */
package cn.edu.valtarix.tsmart.core.summary.subject;

import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.loop.Loop;
import cn.edu.valtarix.tsmart.core.summary.SummarySubject;

import com.google.common.collect.Ordering;

/**
 * A loop; ordered by function name, then by its first head.
 */
public class LoopSubject implements SummarySubject<Loop>, Comparable<LoopSubject> {

  private final Loop loop;

  private LoopSubject(Loop loop) {
    this.loop = loop;
  }

  public static LoopSubject of(Loop loop) {
    return new LoopSubject(loop);
  }

  @Override
  public Loop getSubject() {
    return loop;
  }

  /**
   * The loop head with the smallest node number.
   */
  public CFANode findFirstHead() {
    // Ordering.min throws NoSuchElementException when the loop has no heads.
    return Ordering.natural().min(loop.getLoopHeads());
  }

  public String findFunctionName() {
    return findFirstHead().getFunctionName();
  }

  @Override
  public int compareTo(LoopSubject other) {
    // The first head is found again on every call, so one comparison can compute it up to four
    // times.
    int c = findFunctionName().compareTo(other.findFunctionName());
    // Ties on function name go to the nodes' natural order: the loop whose first head comes
    // earlier sorts first.
    return c != 0 ? c : findFirstHead().compareTo(other.findFirstHead());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof LoopSubject && ((LoopSubject) o).loop.equals(loop);
  }

  @Override
  public int hashCode() {
    return loop.hashCode();
  }
}
