/*
 * Passes each visit to the delegate and returns its answer unchanged. A subclass overrides only
 * the call it changes and can call super to keep the delegate's decision.
 */
package cn.edu.valtarix.tsmart.core.cfa.model.util.traversal.visitor;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.util.traversal.CFAVisitor;
import cn.edu.valtarix.tsmart.core.cfa.model.util.traversal.TraversalProcess;

/**
 * Visitor that passes every call on to a delegate.
 */
public abstract class ForwardingCFAVisitor implements CFAVisitor {

  protected final CFAVisitor delegate;

  protected ForwardingCFAVisitor(CFAVisitor pDelegate) {
    delegate = pDelegate;
  }

  @Override
  public TraversalProcess visitEdge(CFAEdge pEdge) {
    return delegate.visitEdge(pEdge);
  }

  @Override
  public TraversalProcess visitNode(CFANode pNode) {
    return delegate.visitNode(pNode);
  }
}
