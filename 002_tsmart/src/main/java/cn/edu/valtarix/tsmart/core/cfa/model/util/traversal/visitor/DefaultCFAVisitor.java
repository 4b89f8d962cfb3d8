/*
 * Answers CONTINUE to every node and edge, so a walk driven by it follows every edge the traversal
 * does not ignore. It holds no state, so one shared instance serves all callers.
 */
package cn.edu.valtarix.tsmart.core.cfa.model.util.traversal.visitor;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.util.traversal.CFAVisitor;
import cn.edu.valtarix.tsmart.core.cfa.model.util.traversal.TraversalProcess;

/**
 * Visitor that continues everywhere; subclasses override what they need.
 */
public class DefaultCFAVisitor implements CFAVisitor {

  private static final DefaultCFAVisitor INSTANCE = new DefaultCFAVisitor();

  public static DefaultCFAVisitor getInstance() {
    return INSTANCE;
  }

  @Override
  public TraversalProcess visitEdge(CFAEdge pEdge) {
    return TraversalProcess.CONTINUE;
  }

  @Override
  public TraversalProcess visitNode(CFANode pNode) {
    return TraversalProcess.CONTINUE;
  }
}
