package cn.edu.valtarix.tsmart.core.cfa.model;

import cn.edu.valtarix.tsmart.core.exceptions.CPAException;

/**
 * Return edge from the callee's exit node back to the node after the call site. It belongs to the
 * call's summary edge.
 */
public class FunctionReturnEdge extends AbstractControlEdge {

  protected final FunctionSummaryEdge summaryEdge;

  public FunctionReturnEdge(FileLocation pFileLocation, FunctionExitNode pPredecessor,
                            CFANode pSuccessor, FunctionSummaryEdge pSummaryEdge) {
    super(pSummaryEdge.getExpression().toString(), pFileLocation, pPredecessor, pSuccessor);
    summaryEdge = pSummaryEdge;
  }

  public FunctionSummaryEdge getSummaryEdge() {
    return summaryEdge;
  }

  @Override
  public FunctionExitNode getPredecessor() {
    return (FunctionExitNode) super.getPredecessor();
  }

  @Override
  public CFAEdgeType getEdgeType() {
    return CFAEdgeType.FUNCTION_RETURN_EDGE;
  }

  @Override
  public String getDescription() {
    return "return from " + summaryEdge.getFunctionEntry().getFunctionName();
  }

  @Override
  public <R, E extends CPAException> R accept(CFAEdgeVisitor<R, E> visitor) throws E {
    return visitor.visit(this);
  }
}
