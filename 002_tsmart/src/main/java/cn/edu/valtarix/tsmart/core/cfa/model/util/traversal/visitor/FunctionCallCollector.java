/*
 * Collects every instruction edge whose instruction is a call, in visit order. During the walk it
 * returns SKIP at summary, function-call and function-return edges, so the traversal is kept from
 * following those edges into other functions. The result is exposed as a read-only view of the
 * list.
 */
package cn.edu.valtarix.tsmart.core.cfa.model.util.traversal.visitor;

import cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst;
import cn.edu.valtarix.tsmart.core.cfa.model.AbstractSummaryEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdgeType;
import cn.edu.valtarix.tsmart.core.cfa.model.InstructionEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.util.traversal.TraversalProcess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FunctionCallCollector extends DefaultCFAVisitor {

  private final List<InstructionEdge> functionCalls = new ArrayList<>();

  /**
   * Returns a view of the live list, so edges visited later still appear in it.
   */
  public Collection<InstructionEdge> getFunctionCalls() {
    return Collections.unmodifiableCollection(functionCalls);
  }

  @Override
  public TraversalProcess visitEdge(CFAEdge pEdge) {
    // Only instruction edges are cast. A call found here is recorded and the walk continues past
    // it.
    if (pEdge.getEdgeType() == CFAEdgeType.INSTRUCTION_EDGE) {
      InstructionEdge e = (InstructionEdge) pEdge;
      if (e.getInstruction() instanceof CallInst) {
        functionCalls.add(e);
      }
    } else if (pEdge instanceof AbstractSummaryEdge
        || pEdge.getEdgeType() == CFAEdgeType.FUNCTION_CALL_EDGE
        || pEdge.getEdgeType() == CFAEdgeType.FUNCTION_RETURN_EDGE) {
      // Summary edges and call or return edges are skipped rather than followed, so a traversal
      // started in one function collects only that function's calls.
      return TraversalProcess.SKIP;
    }
    return TraversalProcess.CONTINUE;
  }
}
