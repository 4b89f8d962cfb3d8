/*
 * Edge for one incoming value of a phi node, chosen by phiIndex; both its raw code and its
 * description come from valueLabel. For example, phi %x with incoming value text %a at that index
 * is described as "%x = [%a]".
 */
package cn.edu.valtarix.tsmart.core.cfa.model;

import cn.edu.valtarix.tsmart.core.cfa.llvm.PhiNode;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;

public class PhiEdge extends AbstractControlEdge {

  protected final PhiNode phiNode;
  protected final int phiIndex;

  protected PhiEdge(
      PhiNode phiNode,
      int phiIndex,
      FileLocation pFileLocation,
      CFANode pPredecessor,
      CFANode pSuccessor) {
    super(valueLabel(phiNode, phiIndex), pFileLocation, pPredecessor, pSuccessor);
    this.phiNode = phiNode;
    this.phiIndex = phiIndex;
  }

  /**
   * Reads the incoming value at the given index, so the index must be valid for that phi node.
   */
  private static String valueLabel(PhiNode phiNode, int phiIndex) {
    return phiNode.getIncomingValue(phiIndex).toString();
  }

  public PhiNode getPhiNode() {
    return phiNode;
  }

  public int getPhiIndex() {
    return phiIndex;
  }

  @Override
  public CFAEdgeType getEdgeType() {
    return CFAEdgeType.PHI_EDGE;
  }

  @Override
  public String getDescription() {
    return phiNode.getName() + " = [" + valueLabel(phiNode, phiIndex) + "]";
  }

  @Override
  public <R, E extends CPAException> R accept(CFAEdgeVisitor<R, E> visitor) throws E {
    return visitor.visit(this);
  }
}
