/*
 * Edge from a call site to the callee's entry node, labelled with the call instruction's text and
 * paired with the summary edge built for the same call. getCalledFunction reads the callee from
 * that summary edge, while getDescription takes the name from the call instruction itself. accept
 * dispatches to the visitor's FunctionCallEdge overload.
 */
package cn.edu.valtarix.tsmart.core.cfa.model;

import cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.LlvmFunction;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;

public class FunctionCallEdge extends AbstractControlEdge {

  protected final CallInst functionCall;
  protected final FunctionSummaryEdge summaryEdge;

  public FunctionCallEdge(FileLocation pFileLocation, CFANode pPredecessor, CFANode pSuccessor,
                          CallInst pFunctionCall, FunctionSummaryEdge pSummaryEdge) {
    super(pFunctionCall.toString(), pFileLocation, pPredecessor, pSuccessor);
    functionCall = pFunctionCall;
    summaryEdge = pSummaryEdge;
  }

  @Override
  public CFAEdgeType getEdgeType() {
    return CFAEdgeType.FUNCTION_CALL_EDGE;
  }

  public CallInst getFunctionCall() {
    return functionCall;
  }

  public LlvmFunction getCalledFunction() {
    return summaryEdge.getCalledFunction();
  }

  public FunctionSummaryEdge getSummaryEdge() {
    return summaryEdge;
  }

  /**
   * The cast throws ClassCastException if the edge was built with a successor that isn't a
   * FunctionEntryNode.
   */
  @Override
  public FunctionEntryNode getSuccessor() {
    return (FunctionEntryNode) super.getSuccessor();
  }

  @Override
  public String getDescription() {
    return "call " + functionCall.getCalledFunction().getName();
  }

  @Override
  public <R, E extends CPAException> R accept(CFAEdgeVisitor<R, E> visitor) throws E {
    return visitor.visit(this);
  }
}
