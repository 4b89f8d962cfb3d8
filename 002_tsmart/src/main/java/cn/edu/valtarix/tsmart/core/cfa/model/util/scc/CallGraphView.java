/*
 * Adapts the program's call graph to Tarjan's graph interface so strongly connected groups of
 * mutually recursive functions can be found. Vertices are the defined function heads, and
 * successors are the callees that the call graph records.
 */
package cn.edu.valtarix.tsmart.core.cfa.model.util.scc;

import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;
import cn.edu.valtarix.tsmart.util.globalinfo.CFAInfo;

import java.util.Collection;

public class CallGraphView implements TarjanVisitor.GraphView<FunctionEntryNode> {
  private final CFAInfo info;

  public CallGraphView(CFAInfo info) {
    this.info = info;
  }

  @Override
  public int numNodes() {
    return info.getCFA().getDefinedFunctions().size();
  }

  @Override
  public Collection<FunctionEntryNode> allVertices() {
    return info.getCFA().getDefinedFunctionHeads();
  }

  @Override
  public Collection<FunctionEntryNode> successor(FunctionEntryNode entry) {
    return info.getCallGraph().getCallee(entry);
  }
}
