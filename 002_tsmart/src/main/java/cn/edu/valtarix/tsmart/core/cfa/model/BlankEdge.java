/*
 * Edge that carries only its raw code, source location and a free-text description, with no
 * instruction; the builder uses it for unconditional branches, switches without cases, merged
 * blank chains and the dummy edge into a function's first block.
 */
package cn.edu.valtarix.tsmart.core.cfa.model;

import cn.edu.valtarix.tsmart.core.exceptions.CPAException;

/**
 * Edge without effect, as for an unconditional branch.
 */
public class BlankEdge extends AbstractControlEdge {

  private final String description;

  public BlankEdge(String pRawCode, FileLocation pFileLocation, CFANode pPredecessor,
                   CFANode pSuccessor, String pDescription) {
    super(pRawCode, pFileLocation, pPredecessor, pSuccessor);
    description = pDescription;
  }

  @Override
  public CFAEdgeType getEdgeType() {
    return CFAEdgeType.BLANK_EDGE;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public <R, E extends CPAException> R accept(CFAEdgeVisitor<R, E> visitor) throws E {
    return visitor.visit(this);
  }
}
