/*
 * Summary edge for one call instruction that records the callee both as an entry node and as an
 * LlvmFunction. Its raw code is the call's text, and its description joins the called function's
 * name, " --@-- " and that text. FunctionCallEdge.getCalledFunction reads the callee from here.
 */
package cn.edu.valtarix.tsmart.core.cfa.model;

import cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.LlvmFunction;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;

import com.google.common.base.Preconditions;

public class FunctionSummaryEdge extends AbstractSummaryEdge {
  private final CallInst expression;
  private final FunctionEntryNode functionEntry;
  private final LlvmFunction calledFunction;

  public FunctionSummaryEdge(FileLocation pFileLocation, CFANode pPredecessor, CFANode pSuccessor,
                             CallInst pExpression, FunctionEntryNode pFunctionEntry,
                             LlvmFunction pCalledFunction) {
    super(pExpression.toString(), pFileLocation, pPredecessor, pSuccessor);
    expression = pExpression;
    // A null entry node fails at construction with NullPointerException; the expression and called
    // function are not checked.
    functionEntry = Preconditions.checkNotNull(pFunctionEntry);
    calledFunction = pCalledFunction;
  }

  public CallInst getExpression() {
    return expression;
  }

  public FunctionEntryNode getFunctionEntry() {
    return functionEntry;
  }

  public LlvmFunction getCalledFunction() {
    return calledFunction;
  }

  @Override
  public CFAEdgeType getEdgeType() {
    return CFAEdgeType.FUNCTION_SUMMARY_EDGE;
  }

  @Override
  public String getDescription() {
    return ""
        + (expression.getCalledFunction()).getName()
        + " --@-- "
        + getExpression()
        + "";
  }

  @Override
  public <R, E extends CPAException> R accept(CFAEdgeVisitor<R, E> visitor) throws E {
    return visitor.visit(this);
  }
}
