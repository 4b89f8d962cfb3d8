package cn.edu.valtarix.tsmart.core.cfa.model.util;

import cn.edu.valtarix.tsmart.core.cfa.model.AbstractControlEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.AbstractSummaryEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdgeType;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.loop.Loop;
import cn.edu.valtarix.tsmart.core.cfa.model.loop.LoopStructure;
import cn.edu.valtarix.tsmart.util.globalinfo.CFAInfo;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;

/**
 * Static helpers for edges and nodes of the CFA.
 */
public class CFAUtils {

    public static final Predicate<CFAEdge> IS_CONTROL_EDGE =
            edge -> edge instanceof AbstractControlEdge;

    public static final Predicate<CFAEdge> IS_SUMMARY_EDGE =
            edge -> edge instanceof AbstractSummaryEdge;

    /**
     * Call and return edges, the only edges that join two functions.
     */
    public static final Predicate<CFAEdge> IS_INTER_PROC_EDGE =
            edge -> edge.getEdgeType() == CFAEdgeType.FUNCTION_CALL_EDGE
                    || edge.getEdgeType() == CFAEdgeType.FUNCTION_RETURN_EDGE;

    private static final Predicate<CFAEdge> IS_INTRA_CONTROL_EDGE =
            Predicates.and(IS_CONTROL_EDGE, Predicates.not(IS_INTER_PROC_EDGE));

    public static boolean isInterProcEdge(CFAEdge edge) {
        return IS_INTER_PROC_EDGE.apply(edge);
    }

    public static boolean isSummaryEdge(CFAEdge edge) {
        return IS_SUMMARY_EDGE.apply(edge);
    }

    /**
     * Leaving control edges that stay in the function (no summary, call or return edges).
     */
    public static FluentIterable<CFAEdge> leavingIntraControlEdge(CFANode node) {
        return FluentIterable.from(node.getLeavingEdges()).filter(IS_INTRA_CONTROL_EDGE);
    }

    public static FluentIterable<CFAEdge> enteringIntraControlEdge(CFANode node) {
        return FluentIterable.from(node.getEnteringEdges()).filter(IS_INTRA_CONTROL_EDGE);
    }

    /**
     * Successors inside the function: through every edge but call, return and loop summary
     * edges, so a call to a defined function is passed over by its summary edge.
     */
    public static FluentIterable<CFANode> intraSuccessorsOf(CFANode node) {
        return FluentIterable.from(node.getLeavingEdges())
                .filter(edge -> !isInterProcEdge(edge)
                        && edge.getEdgeType() != CFAEdgeType.LOOP_SUMMARY_EDGE)
                .transform(CFAEdge::getSuccessor);
    }

    /**
     * A node inside its function with no intra-procedural successor.
     */
    public static boolean isLocalDeadend(CFANode node) {
        return intraSuccessorsOf(node).isEmpty();
    }

    /**
     * The loops of the CFA stored in GlobalInfo; none when no CFA or no loop structure is stored.
     */
    private static ImmutableSet<Loop> loops() {
        Optional<CFAInfo> cfaInfo = GlobalInfo.getInstance().getCFAInfo();
        if (!cfaInfo.isPresent()) {
            return ImmutableSet.of();
        }
        Optional<LoopStructure> loopStructure = cfaInfo.get().getCFA().getLoopStructure();
        return loopStructure.isPresent() ? loopStructure.get().getAllLoops() : ImmutableSet.<Loop>of();
    }

    public static boolean isLoopHead(CFANode node) {
        for (Loop loop : loops()) {
            if (loop.getLoopHeads().contains(node)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNodeInLoop(CFANode node) {
        return isNodeInLoopSizeGreaterThan(node, 0);
    }

    /**
     * True when some loop holds the node and has more than size nodes.
     */
    public static boolean isNodeInLoopSizeGreaterThan(CFANode node, long size) {
        for (Loop loop : loops()) {
            if (loop.getLoopNodes().size() > size && loop.getLoopNodes().contains(node)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInSameLoop(CFANode node1, CFANode node2) {
        for (Loop loop : loops()) {
            if (loop.getLoopNodes().contains(node1) && loop.getLoopNodes().contains(node2)) {
                return true;
            }
        }
        return false;
    }
}
