/*
 * Visits each control-flow node at most once and records it. It forwards the first visit of every
 * node to a delegate visitor, which is the default visitor when none is given. An optional stop
 * node is recorded but not forwarded and answers SKIP, so the walk does not go beyond it.
 */
package cn.edu.valtarix.tsmart.core.cfa.model.util.traversal.visitor;

import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.util.traversal.CFAVisitor;
import cn.edu.valtarix.tsmart.core.cfa.model.util.traversal.TraversalProcess;

import java.util.HashSet;
import java.util.Set;

public final class NodeCollectingCFAVisitor extends ForwardingCFAVisitor {

  private final Set<CFANode> visitedNodes = new HashSet<>();
  private CFANode stopVisitingNode = null;

  public NodeCollectingCFAVisitor(CFAVisitor pDelegate) {
    super(pDelegate);
  }

  public NodeCollectingCFAVisitor() {
    super(DefaultCFAVisitor.getInstance());
  }

  public NodeCollectingCFAVisitor(CFANode stopVisitingNode) {
    super(DefaultCFAVisitor.getInstance());
    this.stopVisitingNode = stopVisitingNode;
  }

  @Override
  public TraversalProcess visitNode(CFANode pNode) {
    // The add call returns false for a node seen before, which yields SKIP. The stop node is added
    // to the set before SKIP is returned.
    if (visitedNodes.add(pNode) && (stopVisitingNode == null || stopVisitingNode != pNode)) {
      return super.visitNode(pNode);
    }
    return TraversalProcess.SKIP;
  }

  /**
   * Returns the live mutable set, not a copy.
   */
  public Set<CFANode> getVisitedNodes() {
    return visitedNodes;
  }

}
