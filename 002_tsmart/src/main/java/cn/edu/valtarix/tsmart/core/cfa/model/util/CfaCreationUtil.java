package cn.edu.valtarix.tsmart.core.cfa.model.util;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * This static class provides many method to work on CFA directly.
 */
public class CfaCreationUtil {

    /**
     * Both endpoints must be set. The edge is added on both sides so that leaving and entering
     * lists stay consistent.
     */
    public static void attachEdge(CFAEdge edge) {
        CFANode src = Preconditions.checkNotNull(edge.getPredecessor());
        CFANode dst = Preconditions.checkNotNull(edge.getSuccessor());
        src.addLeavingEdge(edge);
        dst.addEnteringEdge(edge);
    }

    /**
     * Removes the edge from both endpoints, keeping the two lists consistent.
     */
    public static void detachEdge(CFAEdge edge) {
        CFANode src = Preconditions.checkNotNull(edge.getPredecessor());
        CFANode dst = Preconditions.checkNotNull(edge.getSuccessor());
        src.removeLeavingEdge(edge);
        dst.removeEnteringEdge(edge);
    }

    /**
     * Transfer all the entering edges of `src` to `dst` without changing the predecessors of them. The method will not
     * remove `src`, the caller need to do it after this call.
     *
     * @param src the source node.
     * @param dst the target node.
     */
    public static void transferEnteringEdges(CFANode src, CFANode dst) {
        // Iterates a copy, because detaching changes the node's edge list while the loop runs.
        for (CFAEdge e: ImmutableList.copyOf(src.getEnteringEdges())) {
            detachEdge(e);
            // The successor is changed between detach and attach, so the edge leaves the old node
            // and joins the new one.
            e.setSuccessor(dst);
            attachEdge(e);
        }
    }

    public static void transferLeavingEdges(CFANode src, CFANode dst) {
        for (CFAEdge e: ImmutableList.copyOf(src.getLeavingEdges())) {
            detachEdge(e);
            // The predecessor is changed between detach and attach, so the edge moves to the new
            // source.
            e.setPredecessor(dst);
            attachEdge(e);
        }
    }

    /**
     * Detach all the edges from the incident node.
     */
    public static void detachAllEdges(CFANode node) {
        // Edges are collected before any detach, because detaching changes the lists being read.
        List<CFAEdge> toRemove = Lists.newArrayList();
        Iterables.addAll(toRemove, node.allEnteringEdges());
        Iterables.addAll(toRemove, node.allLeavingEdges());
        for (CFAEdge edge: toRemove) {
            detachEdge(edge);
        }
    }
}
