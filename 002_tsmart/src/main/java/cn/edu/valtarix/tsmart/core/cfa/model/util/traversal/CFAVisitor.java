/*
 * Callbacks for a control-flow traversal, called for each node and edge; the returned
 * TraversalProcess decides whether the walk continues, skips, or stops.
 */
package cn.edu.valtarix.tsmart.core.cfa.model.util.traversal;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;

public interface CFAVisitor {

  TraversalProcess visitEdge(CFAEdge pEdge);

  TraversalProcess visitNode(CFANode pNode);

}
