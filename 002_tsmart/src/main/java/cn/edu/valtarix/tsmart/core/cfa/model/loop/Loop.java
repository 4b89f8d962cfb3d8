package cn.edu.valtarix.tsmart.core.cfa.model.loop;

import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;

import com.google.common.collect.ImmutableSet;

/**
 * A loop of one function: its nodes, its heads (the loop nodes entered from outside, which are also
 * its entry nodes) and its exit nodes (the nodes outside reached from inside).
 */
public class Loop {

    private final ImmutableSet<CFANode> nodes;
    private final ImmutableSet<CFANode> loopHeads;
    private final ImmutableSet<CFANode> exitNodes;

    public Loop(ImmutableSet<CFANode> pNodes, ImmutableSet<CFANode> pLoopHeads,
                ImmutableSet<CFANode> pExitNodes) {
        nodes = pNodes;
        loopHeads = pLoopHeads;
        exitNodes = pExitNodes;
    }

    public ImmutableSet<CFANode> getLoopNodes() {
        return nodes;
    }

    public ImmutableSet<CFANode> getLoopHeads() {
        return loopHeads;
    }

    public ImmutableSet<CFANode> getEntryNodes() {
        return loopHeads;
    }

    public ImmutableSet<CFANode> getExitNodes() {
        return exitNodes;
    }

    @Override
    public String toString() {
        return "Loop" + loopHeads + nodes;
    }
}
