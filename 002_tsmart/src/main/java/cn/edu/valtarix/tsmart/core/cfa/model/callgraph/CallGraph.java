package cn.edu.valtarix.tsmart.core.cfa.model.callgraph;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionCallEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.Collection;
import java.util.Optional;

/**
 * Calls between defined functions, read from the call edges of the CFA. Calls to functions that
 * are only declared, and indirect calls, are not in it.
 */
public class CallGraph {

  private final Cfa cfa;
  private final SetMultimap<FunctionEntryNode, FunctionEntryNode> callees =
      LinkedHashMultimap.create();

  public CallGraph(Cfa pCfa) {
    cfa = pCfa;
    for (FunctionEntryNode caller : cfa.getDefinedFunctionHeads()) {
      for (CFANode node : cfa.getFunctionNodes(caller.getFunctionName())) {
        for (CFAEdge edge : node.getLeavingEdges()) {
          if (edge instanceof FunctionCallEdge) {
            callees.put(caller, ((FunctionCallEdge) edge).getSuccessor());
          }
        }
      }
    }
  }

  /**
   * Functions called from the given one, each once, in the order of first call.
   */
  public Collection<FunctionEntryNode> getCallee(FunctionEntryNode caller) {
    return callees.get(caller);
  }

  /**
   * How many distinct defined functions call the given one.
   */
  public int getNumCaller(FunctionEntryNode callee) {
    int count = 0;
    for (FunctionEntryNode caller : callees.keySet()) {
      if (callees.containsEntry(caller, callee)) {
        count++;
      }
    }
    return count;
  }

  /**
   * Entry node of a defined function; empty for a declared-only or unknown name.
   */
  public Optional<FunctionEntryNode> getFunctionEntryNode(String name) {
    return Optional.ofNullable(cfa.getFunctionHead(name));
  }
}
