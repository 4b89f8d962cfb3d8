/*
 * Holds a fixed set of loops; the count and the union of loop heads are derived from it on each
 * call.
 */
package cn.edu.valtarix.tsmart.core.cfa.model.loop;

import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;

import com.google.common.collect.ImmutableSet;

/**
 * All loops of a CFA, inner loops included.
 */
public class LoopStructure {

    private final ImmutableSet<Loop> loops;

    public LoopStructure(ImmutableSet<Loop> pLoops) {
        loops = pLoops;
    }

    public ImmutableSet<Loop> getAllLoops() {
        return loops;
    }

    public int getCount() {
        return loops.size();
    }

    /**
     * A node heading several loops appears once, since the ImmutableSet builder drops duplicates.
     */
    public ImmutableSet<CFANode> getAllLoopHeads() {
        ImmutableSet.Builder<CFANode> heads = ImmutableSet.builder();
        for (Loop loop : loops) {
            heads.addAll(loop.getLoopHeads());
        }
        return heads.build();
    }
}
