package cn.edu.valtarix.tsmart.core.cfa.model.util.traversal;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.util.traversal.visitor.NodeCollectingCFAVisitor;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

/**
 * Depth-first walk over leaving edges, steered by a visitor. Instances are immutable; ignore gives
 * a new traversal that does not follow the matching edges.
 */
public class CFATraversal {

    private static final CFATraversal DFS = new CFATraversal(Predicates.alwaysFalse());

    private final Predicate<? super CFAEdge> ignoredEdges;

    private CFATraversal(Predicate<? super CFAEdge> pIgnoredEdges) {
        ignoredEdges = pIgnoredEdges;
    }

    public static CFATraversal dfs() {
        return DFS;
    }

    public CFATraversal ignore(Predicate<? super CFAEdge> pEdges) {
        return new CFATraversal(Predicates.or(ignoredEdges, pEdges));
    }

    /**
     * Visits nodes and edges from start. A node may be visited more than once; SKIP on a node does
     * not follow its edges, SKIP on an edge does not follow its successor, ABORT ends the walk.
     */
    public void traverse(CFANode start, CFAVisitor visitor) {
        Deque<CFANode> toProcess = new ArrayDeque<>();
        toProcess.push(start);
        while (!toProcess.isEmpty()) {
            CFANode node = toProcess.pop();
            TraversalProcess result = visitor.visitNode(node);
            if (result == TraversalProcess.ABORT) {
                return;
            }
            if (result == TraversalProcess.SKIP) {
                continue;
            }
            for (CFAEdge edge : node.getLeavingEdges()) {
                if (ignoredEdges.apply(edge)) {
                    continue;
                }
                result = visitor.visitEdge(edge);
                if (result == TraversalProcess.ABORT) {
                    return;
                }
                if (result == TraversalProcess.CONTINUE) {
                    toProcess.push(edge.getSuccessor());
                }
            }
        }
    }

    /**
     * Like traverse, but every node and its leaving edges are visited once.
     */
    public void traverseOnce(CFANode start, CFAVisitor visitor) {
        traverse(start, new NodeCollectingCFAVisitor(visitor));
    }

    public Set<CFANode> collectNodesReachableFrom(CFANode start) {
        NodeCollectingCFAVisitor visitor = new NodeCollectingCFAVisitor();
        traverse(start, visitor);
        return visitor.getVisitedNodes();
    }
}
