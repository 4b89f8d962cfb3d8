/*
 * Edge that declares one global variable, labelled "global: " plus its name; for example a global
 * named counter gives "global: counter". accept dispatches to the visitor's GlobalDeclEdge
 * overload.
 */
package cn.edu.valtarix.tsmart.core.cfa.model;

import cn.edu.valtarix.tsmart.core.cfa.llvm.GlobalVariable;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;

public class GlobalDeclEdge extends AbstractControlEdge {

  protected final GlobalVariable globalVariable;

  public GlobalDeclEdge(
      GlobalVariable pGlobalVariable,
      FileLocation pFileLocation,
      CFANode pPredecessor,
      CFANode pSuccessor)
  {
    super("global: " + pGlobalVariable.getName(), pFileLocation, pPredecessor, pSuccessor);
    globalVariable = pGlobalVariable;
  }

  public GlobalVariable getGlobalVariable() {
    return globalVariable;
  }

  @Override
  public CFAEdgeType getEdgeType() {
    return CFAEdgeType.GLOBAL_DECL_EDGE;
  }

  @Override
  public String getDescription() {
    return getLlvmCode();
  }

  @Override
  public <R, E extends CPAException> R accept(CFAEdgeVisitor<R, E> visitor) throws E {
    return visitor.visit(this);
  }

}
