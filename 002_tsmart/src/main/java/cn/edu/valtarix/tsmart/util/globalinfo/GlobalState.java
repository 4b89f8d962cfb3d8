package cn.edu.valtarix.tsmart.util.globalinfo;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.cpa.arg.ARGState;

import javax.annotation.Nullable;

/**
 * Where the running analysis is: the ARG state being expanded, its node and the edge being taken.
 * The algorithm sets it before each edge; report sites read it.
 */
public class GlobalState {

    private @Nullable ARGState argState;
    private @Nullable CFANode node;
    private @Nullable CFAEdge edge;

    public void update(@Nullable ARGState pArgState, @Nullable CFANode pNode, @Nullable CFAEdge pEdge) {
        argState = pArgState;
        node = pNode;
        edge = pEdge;
    }

    public @Nullable ARGState getArgState() {
        return argState;
    }

    public @Nullable CFANode getNode() {
        return node;
    }

    public @Nullable CFAEdge getEdge() {
        return edge;
    }
}
