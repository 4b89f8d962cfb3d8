/*
 * Immutable list of component precisions, indexed by component position, with value equality over
 * the whole list.
 */
package cn.edu.valtarix.tsmart.cpa.composite;

import cn.edu.valtarix.tsmart.core.interfaces.Precision;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * One precision per component CPA.
 */
public class CompositePrecision implements Precision {

  private final ImmutableList<Precision> precisions;

  public CompositePrecision(List<Precision> precisions) {
    this.precisions = ImmutableList.copyOf(precisions);
  }

  /**
   * index follows the component order of CompositeCPA. An index out of range throws
   * IndexOutOfBoundsException.
   */
  public Precision get(int index) {
    return precisions.get(index);
  }

  @Override
  public boolean equals(Object o) {
    // Equal when both lists hold equal precisions in the same order.
    return o instanceof CompositePrecision && ((CompositePrecision) o).precisions.equals(precisions);
  }

  @Override
  public int hashCode() {
    return precisions.hashCode();
  }

  @Override
  public String toString() {
    return precisions.toString();
  }
}
