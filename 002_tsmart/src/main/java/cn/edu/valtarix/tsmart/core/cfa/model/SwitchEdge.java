/*
 * Assume edge for one outgoing branch of a switch instruction: the indexed constructor builds a
 * case branch, and the other builds the default branch with index -1. Label and description depend
 * only on whether the index is negative, so every case edge of one switch reads "[TRUE]" and the
 * default reads "[DEFAULT]". The actual case is identified through getSwitchInst and the stored
 * index.
 */
package cn.edu.valtarix.tsmart.core.cfa.model;

import cn.edu.valtarix.tsmart.core.cfa.llvm.SwitchInst;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;

import com.google.common.base.Preconditions;

public class SwitchEdge extends AbstractControlEdge {

  protected final SwitchInst switchInst;
  private final int destIndex;

  protected SwitchEdge(
      SwitchInst switchInst,
      int destIndex,
      FileLocation pFileLocation,
      CFANode pPredecessor,
      CFANode pSuccessor) {
    super(conditionLabel(switchInst, destIndex), pFileLocation, pPredecessor, pSuccessor);
    // Case indices must be above zero; zero or less throws IllegalStateException, and this check
    // runs after the super call has already built the label.
    Preconditions.checkState(destIndex > 0);
    this.switchInst = switchInst;
    this.destIndex = destIndex;
  }

  protected SwitchEdge(
      SwitchInst switchInst,
      FileLocation pFileLocation,
      CFANode pPredecessor,
      CFANode pSuccessor) {
    super(conditionLabel(switchInst, -1), pFileLocation, pPredecessor, pSuccessor);
    this.switchInst = switchInst;
    this.destIndex = -1;
  }

  private static String conditionLabel(SwitchInst switchInst, int matchIndex) {
    // Any non-negative index labels "TRUE", and the default destination (-1) "DEFAULT".
    if (matchIndex < 0) {
      return "DEFAULT";
    } else {
      return "TRUE";
    }
  }

  public SwitchInst getSwitchInst() {
    return switchInst;
  }

  /**
   * True only for the edge made by the constructor without an index.
   */
  public boolean useDefaultDestination() {
    return destIndex < 0;
  }

  @Override
  public CFAEdgeType getEdgeType() {
    return CFAEdgeType.ASSUME_EDGE;
  }

  @Override
  public String getDescription() {
    return "[" + conditionLabel(switchInst, destIndex) + "]";
  }

  @Override
  public <R, E extends CPAException> R accept(CFAEdgeVisitor<R, E> visitor) throws E {
    return visitor.visit(this);
  }
}
